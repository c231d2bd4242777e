/*
 * * 投标文件页面（bid.html）的表单部分。
 * bid.js 点击表单节点（NODE_TYPE A）时调用 showForm(node)，表单显示在 #formArea 中。
 * Java 回调：loadFormDatas(7个字符串)（BidController.appendData）、newCallback()（BidController.choiceFile）。
 *
 * 三种表单：
 *  - 开标一览表（SHEET_TYPE 10/50，不可增加行）：一行输入框，checkKbAFrom 校验后 submitPriceData 保存，报价显示大写；
 *  - 合并列表单（FORM_TYPE B）：表格上方的合并列输入框，checkPriceFromB 校验后 submitPriceDataTwo 保存；
 *  - 其余表单：表格（appendData → loadFormDatas），增加/修改/删除行，合计，完成（或确认币种），Excel 导出导入。
 */

/** 当前显示的表单 */
var curForm = null;

/** 节点属性：节点可以是 JS 对象，也可以是 Java 的 Map（JSONObject） */
function formNodeAttr(node, key) {
	if (node == null) {
		return null;
	}
	if (node[key] !== undefined && typeof node[key] !== 'function') {
		return node[key];
	}
	if (typeof node.get === 'function') {
		var v = node.get(key);
		return v == null ? null : String(v);
	}
	return null;
}

/** 在当前分册的章节树（getChaptersJson）中找表单节点 */
function findFormNode(uuid) {
	var chapters = app.getChaptersJson().get('CHAPTERS');
	for (var i = 0; i < chapters.size(); i++) {
		var tree = chapters.get(i).get('zTree');
		for (var j = 0; j < tree.size(); j++) {
			if (String(tree.get(j).get('id')) === uuid) {
				return tree.get(j);
			}
		}
	}
	return null;
}

/** 显示表单 */
function showForm(node) {
	var uuid = String(formNodeAttr(node, 'id'));
	var treeNode = findFormNode(uuid) || node;
	curForm = {
		uuid: uuid,
		name: formNodeAttr(treeNode, 'name'),
		sheetType: formNodeAttr(treeNode, 'sheetType'),
		formType: formNodeAttr(treeNode, 'formType'),
		isAddRows: formNodeAttr(treeNode, 'isAddRows'),
		isComplete: formNodeAttr(treeNode, 'isComplete'),
		seq: null
	};
	var $area = $('#formArea').empty().show();
	// 不是表单的节点只显示名称
	if (formNodeAttr(treeNode, 'nodeType') !== 'A') {
		$area.text(curForm.name);
		return;
	}
	// 列名重复的表单不显示（Java 端已提示）
	if (app.checkRepeatColnum(uuid)) {
		return;
	}
	app.setTitleData(uuid);
	$area.append('<div class="form-head"><b class="form-name"></b> <span class="form-state"></span></div>');
	$area.find('.form-name').text(curForm.name);
	showFormState();
	var remark = null;
	try {
		remark = app.getFormRemark(uuid);
	} catch (e) {
		remark = null;
	}
	if (remark) {
		$('<div class="form-remark"></div>').html(remark).appendTo($area);
	}
	if (curForm.formType !== 'B' && curForm.isAddRows !== '1' && (curForm.sheetType === '10' || curForm.sheetType === '50')) {
		showSummaryForm($area);
	} else {
		showRowsForm($area);
	}
}

function showFormState() {
	$('#formArea .form-state').text(curForm.isComplete === '1' ? '（已完成）' : '（未完成）');
}

/** 重新读取表单完成状态 */
function refreshFormState() {
	// setTitleData 同时取回 Java 端最新的数据（finishForm、finishBidFile 之后）
	app.setTitleData(curForm.uuid);
	var node = findFormNode(curForm.uuid);
	curForm.isComplete = formNodeAttr(node, 'isComplete');
	showFormState();
	// 章节树上的完成图标（bid.js）
	if (typeof loadTree === 'function') {
		loadTree();
	}
}

/** 表头信息（setTitleData 之后） */
function formTitles() {
	var list = app.getData().getTitleData();
	var titles = [];
	for (var i = 0; i < list.size(); i++) {
		var m = list.get(i);
		titles.push({
			code: String(m.get('COL_CODE')), name: String(m.get('COL_NAME')), type: String(m.get('COL_TYPE')),
			must: m.get('IS_MUST'), canEdit: m.get('CAN_EDIT'), hidden: m.get('HIDDEN_FIELD'),
			merge: m.get('IS_MERGE'), join: m.get('IS_JOIN'), options: m.get('OPTIONS') || '',
			gs: m.get('GS') || '', unit: m.get('UNIT') || m.get('CURRENCY_UNIT') || ''
		});
	}
	return titles;
}

/** 某行各列的值 {COL_CODE: VALUE}（setTitleData 之后） */
function formRowValues(seq) {
	var values = {};
	var row = app.getData().getDataList().get(seq);
	if (row != null) {
		for (var i = 0; i < row.size(); i++) {
			var v = row.get(i).get('VALUE');
			values[String(row.get(i).get('COL_CODE'))] = v == null ? '' : String(v);
		}
	}
	return values;
}

/** 一览表各列第一行的单元格 {COL_CODE: {VALUE, RELATE_FROM_CODE}}（setTitleData 之后） */
function formFirstRowCells() {
	var cells = {};
	var content = app.getData().getFormContentData();
	for (var i = 0; i < content.size(); i++) {
		var code = String(content.get(i).get('COL_CODE'));
		if (cells[code] === undefined) {
			var v = content.get(i).get('VALUE');
			var r = content.get(i).get('RELATE_FROM_CODE');
			cells[code] = { value: v == null ? '' : String(v), relate: r == null ? '' : String(r) };
		}
	}
	return cells;
}

/** 一个输入框（下拉列 DD 为下拉框） */
function formInput(t, value, readOnly) {
	var $in;
	if (t.type === 'DD' && !readOnly) {
		$in = $('<select></select>').append('<option value=""></option>');
		$.each(t.options.substring(1).split('#'), function (i, o) {
			$('<option></option>').val(o).text(o).appendTo($in);
		});
	} else {
		$in = $('<input type="text">');
		if (readOnly) {
			$in.attr('readOnly', 'true').addClass('readonly');
		}
	}
	$in.attr('name', 'priceNameInput').attr('colCode', t.code).val(value);
	if (t.gs) {
		$in.attr('gs', t.gs);
	}
	return $in;
}

/** 计算公式列：${列代码} 换成本行输入的值 */
function calcFormulas($box) {
	$box.find('input[gs]').each(function () {
		var $gs = $(this);
		var gs = $gs.attr('gs');
		var colCode = $gs.attr('colCode');
		if (!gs) {
			return;
		}
		var ok = true;
		var expr = gs.replace(/\$\{([^}]*)\}/g, function (m, code) {
			var v = $.trim($box.find('[colCode="' + code + '"]').val());
			if (v === '' || isNaN(Number(v))) {
				ok = v === '';
				return '0';
			}
			return '(' + v + ')';
		});
		if (!ok) {
			$gs.val('');
			return;
		}
		var r = Number(new Function('return (' + expr + ');')());
		$gs.val(isFinite(r) ? roundToCol(colCode, r) : '');
	});
}

/** 按列的小数位取整：金额列（非万元）2位，其余6位 */
function roundToCol(colCode, r) {
	var t = $.grep(curForm.titles, function (x) { return x.code === colCode; })[0];
	var scale = t && t.type === 'MN' && t.unit !== '1' ? 2 : 6;
	return String(Number(Number(r).toFixed(scale)));
}

/** 当前表单的列（校验、保存时按表头顺序） */
function formColList($box) {
	var list = [];
	$box.find('[name=priceNameInput]').each(function () {
		list.push({ COL_CODE: $(this).attr('colCode'), VALUE: $.trim($(this).val()) });
	});
	return list;
}

/* ---------------------------------- 开标一览表 ---------------------------------- */

function showSummaryForm($area) {
	var uuid = curForm.uuid;
	curForm.titles = formTitles();
	var tip = app.getTsControlPrice(uuid);
	if (tip) {
		$('<div class="form-control-price"></div>').text(tip).appendTo($area);
	}
	showControlPriceList($area);
	var $box = $('<div id="summaryBox"></div>').appendTo($area);
	if (app.isFlexTableHeader(uuid)) {
		// 多级表头：Java 生成整张表
		$box.html(app.generalComplexTableHtml(uuid));
		$box.find('input[name=priceNameInput]').each(function () {
			if ($(this).attr('gs')) {
				$(this).attr('readOnly', 'true').addClass('readonly');
			}
		});
	} else {
		var cells = formFirstRowCells();
		// 显示的列（不含隐藏列）
		var codes = app.getColCodeList(uuid);
		var shown = {};
		for (var i = 0; i < codes.size(); i++) {
			shown[String(codes.get(i))] = true;
		}
		var $table = $('<table class="form-table"><thead><tr></tr></thead><tbody><tr></tr></tbody></table>').appendTo($box);
		$.each(curForm.titles, function (i, t) {
			if (!shown[t.code]) {
				return;
			}
			var cell = cells[t.code] || { value: '', relate: '' };
			var $th = $('<th></th>').text(t.name).append(t.must === '1' ? '<font color="red">*</font>' : '').appendTo($table.find('thead tr'));
			if (cell.relate) {
				// 取其它表单合计的列（同多级表头中 Java 生成的“计算”按钮）
				$(' <button class="btn btn-blue" id="gsjsBj">计算</button>').attr('for', cell.relate).attr('conCode', t.code).appendTo($th);
			}
			var readOnly = t.canEdit === '0' || t.gs !== '';
			$('<td></td>').append(formInput(t, cell.value, readOnly)).appendTo($table.find('tbody tr'));
		});
	}
	$area.append('<div class="form-rmb">大写：<span id="priceRmb"></span></div>');
	$area.append('<div class="form-bar"><button type="button" id="btnSubmitPrice">保存</button> '
		+ '<button type="button" id="btnExportExcel">导出Excel</button> '
		+ '<button type="button" id="btnImportExcel">导入Excel</button></div>');
	calcFormulas($box);
	showPriceRmb();
	$box.on('input change', 'input,select', function () {
		calcFormulas($box);
		showPriceRmb();
	});
	$box.on('click', '#gsjsBj', function () {
		// 按其它表单的合计计算本列
		var code = $(this).attr('conCode');
		var v = app.findHjPrices($(this).attr('for'), code);
		if (v != null) {
			$box.find('[name=priceNameInput][colCode="' + code + '"]').val(roundToCol(code, v)).change();
		}
	});
	$('#btnSubmitPrice').click(submitSummary);
	bindExcelButtons();
}

/** 控制价列表（有控制价时） */
function showControlPriceList($area) {
	if (app.isControlPrice(curForm.uuid) !== '1') {
		return;
	}
	var list = app.findControlPriceList(curForm.uuid);
	var $t = $('<table class="form-table control-price-list"></table>').appendTo($area);
	for (var i = 0; i < list.size(); i++) {
		var $tr = $('<tr></tr>').appendTo($t);
		for (var j = 0; j < list.get(i).size(); j++) {
			$(i === 0 ? '<th></th>' : '<td></td>').text(list.get(i).get(j)).appendTo($tr);
		}
	}
}

/** 报价列（参与开标的金额列）的值 */
function summaryPriceTitle() {
	return $.grep(curForm.titles, function (t) { return t.join === '1' && t.type === 'MN'; })[0];
}

function showPriceRmb() {
	var t = summaryPriceTitle();
	var v = t ? $.trim($('#summaryBox [colCode="' + t.code + '"]').val()) : '';
	if (v === '' || isNaN(Number(v)) || !app.volidatePrice(v)) {
		$('#priceRmb').text('');
		return;
	}
	if (t.unit === '1') {
		// 万元
		v = String(Number((Number(v) * 10000).toFixed(2)));
	}
	$('#priceRmb').text(app.price2RMB(v));
}

function submitSummary() {
	var uuid = curForm.uuid;
	var $box = $('#summaryBox');
	calcFormulas($box);
	var colList = formColList($box);
	// 报价格式：整数最多13位，小数最多6位
	for (var i = 0; i < colList.length; i++) {
		var t = $.grep(curForm.titles, function (x) { return x.code === colList[i].COL_CODE; })[0];
		if (t && t.join === '1' && colList[i].VALUE !== '' && !app.volidatePrice(colList[i].VALUE)) {
			$.alert('[' + t.name + ']的值[' + colList[i].VALUE + ']格式不正确,整数位最多13位,小数位最多6位');
			return;
		}
	}
	var json = JSON.stringify({ colList: colList });
	if (!app.checkKbAFrom(uuid, json)) {
		return;
	}
	if (app.submitPriceData(uuid, json)) {
		showPriceRmb();
		refreshFormState();
	}
}

/* ---------------------------------- 表格表单 ---------------------------------- */

function showRowsForm($area) {
	var uuid = curForm.uuid;
	curForm.titles = formTitles();
	curForm.seq = null;
	$area.append('<div id="formHb"></div>');
	var bar = '<div class="form-bar">';
	if (curForm.isAddRows === '1') {
		bar += '<button type="button" id="btnAddRow">添加行</button> <button type="button" id="btnAddSonRow">添加子行</button> ';
	}
	bar += '<button type="button" id="btnEditRow">修改行</button> ';
	if (curForm.isAddRows === '1') {
		bar += '<button type="button" id="btnDeleteRow">删除行</button> ';
	}
	bar += '<button type="button" id="btnExportExcel">导出Excel</button> <button type="button" id="btnImportExcel">导入Excel</button> ';
	var bz = app.getBzSelect(uuid);
	if (bz.size() > 0) {
		bar += '币种：<select id="bzSelect"></select> <button type="button" id="btnFinishBz">确认完成</button>';
	} else {
		bar += '<button type="button" id="btnFinishForm">完成</button>';
	}
	bar += ' <span id="rowInfo"></span></div>';
	$area.append(bar);
	for (var i = 0; i < bz.size(); i++) {
		$('<option></option>').val(bz.get(i).get(0)).text(bz.get(i).get(1)).appendTo('#bzSelect');
	}
	var selected = app.getSelectBz(uuid);
	if (selected) {
		$('#bzSelect').val(selected);
	}
	$area.append('<div id="rowEditor" style="display:none"></div>');
	$area.append('<table class="form-table" id="formTable"><colgroup id="formCols"></colgroup>'
		+ '<thead id="formThead"></thead><tbody id="formTbody"></tbody></table>');
	$('#btnAddRow').click(function () { addFormRow(false); });
	$('#btnAddSonRow').click(function () { addFormRow(true); });
	$('#btnEditRow').click(editFormRow);
	$('#btnDeleteRow').click(deleteFormRow);
	$('#btnFinishForm').click(function () {
		app.finishForm(uuid, '1');
		refreshFormState();
	});
	$('#btnFinishBz').click(function () {
		app.finishBidFile(uuid, $('#bzSelect').val());
		refreshFormState();
	});
	bindExcelButtons();
	app.appendData(uuid, 'formThead', 'formTbody', 'formCols', Math.max($area.width(), 600));
}

/** Java 回调（BidController.appendData）：填入表格 */
function loadFormDatas(colHtml, titleTrHtml, dataTrHtml, hbHtml, id1, id2, colgroup) {
	$('#' + colgroup).html(colHtml);
	$('#' + id1).html(titleTrHtml);
	$('#' + id2).html(dataTrHtml);
	var $hb = $('#formHb').html(hbHtml);
	if (hbHtml && $.trim(hbHtml) !== '') {
		if (curForm.formType === 'B') {
			$hb.append(' <button type="button" id="btnSaveHb">保存</button>');
			$('#btnSaveHb').click(submitMergeCols);
		} else {
			// 合并列的值写入表单所有行
			$hb.find('input[name=hbTd]').change(function () {
				app.saveHbCol(curForm.uuid, $(this).attr('col'), $.trim($(this).val()));
			});
		}
	}
	$('#' + id2).find('tr[seq]').click(function () {
		selectFormRow($(this).attr('seq'));
	});
	if (curForm.seq != null) {
		selectFormRow(curForm.seq);
	}
}

function selectFormRow(seq) {
	var $tr = $('#formTbody tr[seq="' + seq + '"]');
	if ($tr.length === 0) {
		curForm.seq = null;
		$('#rowInfo').text('');
		return;
	}
	curForm.seq = seq;
	$('#formTbody tr').removeClass('selected');
	$tr.addClass('selected');
	var bring = app.getIsBringForSeq(curForm.uuid, seq) === '1';
	$('#rowInfo').text('已选序号[' + seq + ']' + (bring ? '（招标提供）' : ''));
}

/** 合并列表单保存 */
function submitMergeCols() {
	var arr = [];
	$('#formHb input[name=hbTd]').each(function () {
		arr.push({ COL_CODE: $(this).attr('col'), VALUE: $.trim($(this).val()) });
	});
	var json = JSON.stringify(arr);
	if (app.checkPriceFromB(curForm.uuid, json) && app.submitPriceDataTwo(curForm.uuid, json)) {
		reloadForm();
	}
}

function lastDataSeq() {
	var seqs = $('#formTbody tr[seq]');
	return seqs.length ? seqs.last().attr('seq') : null;
}

/** 下一个序号（末节加1），用作新行插入位置：插在它前一个序号的行之后 */
function nextSeq(seq) {
	var i = seq.lastIndexOf('.');
	return seq.substring(0, i + 1) + (parseInt(seq.substring(i + 1), 10) + 1);
}

/** 增加行（isSon 为子行） */
function addFormRow(isSon) {
	var sel = curForm.seq || lastDataSeq();
	if (sel == null) {
		$.alert('请先选择一行');
		return;
	}
	var newSeq;
	try {
		newSeq = app.getMaxSequence(curForm.uuid, sel, isSon);
	} catch (e) {
		$.alert(e.message || String(e));
		return;
	}
	// 新行放在所选行的最后一个子行之后
	var index = nextSeq(app.selectMaxSonSeq(curForm.uuid, sel));
	openRowEditor(newSeq, index, '1', {}, false);
}

function editFormRow() {
	if (curForm.seq == null) {
		$.alert('请先选择一行');
		return;
	}
	app.setTitleData(curForm.uuid);
	var bring = app.getIsBringForSeq(curForm.uuid, curForm.seq) === '1';
	openRowEditor(curForm.seq, curForm.seq, '2', formRowValues(curForm.seq), bring);
}

/** 行编辑框：type 1 新增，2 修改 */
function openRowEditor(seq, index, type, values, bring) {
	var $ed = $('#rowEditor').empty().show();
	$ed.append($('<div class="editor-title"></div>').text((type === '1' ? '新增行 序号 ' : '修改行 序号 ') + seq));
	var $fields = $('<table class="form-table"></table>').appendTo($ed);
	$.each(curForm.titles, function (i, t) {
		var value = values[t.code] || '';
		if (t.code === 'itemSeq') {
			value = seq;
		}
		if (t.merge === '1') {
			var hb = $('#formHb input[name=hbTd][col="' + t.code + '"]').val();
			value = hb == null ? value : hb;
		}
		var readOnly = t.code === 'itemSeq' || t.gs !== '' || (bring && t.canEdit === '0');
		var $in = formInput(t, value, readOnly);
		var $tr = $('<tr></tr>').appendTo($fields);
		if (t.hidden === '1' || t.merge === '1') {
			$tr.hide();
		}
		$('<th></th>').text(t.name).append(t.must === '1' ? '<font color="red">*</font>' : '').appendTo($tr);
		$('<td></td>').append($in).appendTo($tr);
	});
	$ed.append('<div class="form-bar"><button type="button" id="btnSaveRow">保存</button> '
		+ '<button type="button" id="btnCancelRow">取消</button></div>');
	calcFormulas($fields);
	$fields.on('input change', 'input,select', function () {
		calcFormulas($fields);
	});
	$('#btnCancelRow').click(function () {
		$ed.empty().hide();
	});
	$('#btnSaveRow').click(function () {
		calcFormulas($fields);
		var json = JSON.stringify({ seqCode: seq, colList: formColList($fields) });
		if (app.submitOneRow(index, curForm.uuid, json, type)) {
			curForm.seq = seq;
			$ed.empty().hide();
			reloadForm();
		}
	});
}

function deleteFormRow() {
	var seq = curForm.seq;
	if (seq == null) {
		$.alert('请先选择一行');
		return;
	}
	if (!app.ifDelete(seq, curForm.uuid)) {
		$.alert('序号为[' + seq + ']的行是招标提供的,不能删除');
		return;
	}
	$.confirm('确定删除序号为[' + seq + ']的行及其子行?', function (ok) {
		if (ok && app.deleteOneRow(seq, curForm.uuid)) {
			curForm.seq = null;
			reloadForm();
		}
	});
}

/** 重新读取表格（保存、删除、导入之后） */
function reloadForm() {
	app.setTitleData(curForm.uuid);
	curForm.titles = formTitles();
	refreshFormState();
	app.appendData(curForm.uuid, 'formThead', 'formTbody', 'formCols', Math.max($('#formArea').width(), 600));
}

/* ---------------------------------- Excel ---------------------------------- */

function bindExcelButtons() {
	$('#btnExportExcel').click(function () {
		app.exportExcel(curForm.uuid);
	});
	$('#btnImportExcel').click(function () {
		var path = app.choiceFile('*.xls', curForm.uuid, '0', false);
		if (path) {
			app.choiceFile('*.xls', curForm.uuid, path, false);
		}
	});
}

/** Java 回调（BidController.choiceFile 导入之后）：重新显示表单 */
function newCallback() {
	if (curForm != null) {
		showForm({ id: curForm.uuid });
		refreshFormState();
	}
}
