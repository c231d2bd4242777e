/*
 * 投标文件页面（bid.html）的生成投标文件部分（issue 9）。控件放在 #fileBar 中，两个模态框加在 body 下：
 * #bidFileModal 生成投标文件（分册、CA密码、文件解密密码、检测CA、生成、摇签器生成），
 * #historyModal 历史记录（打开目录、下载密码信封）。另有分册备份、恢复。
 * Java 回调：generateBidFileCall()、generateBidFileCallNew(msg, false)（BidController.generateBidFile/generateBidFileQr）。
 */

// 生成成功：文件已拷贝到所选文件夹
function generateBidFileCall() {
	$.closeModal("#bidFileModal");
	$.alert("投标文件生成成功");
	loadHistory();
}

function generateBidFileCallNew(msg, success) {
	$.alert(msg);
}

function isCustomPassword() {
	return "1" === String(appEvent.getConfigValue("isCustomPassword"));
}

function checkedTypes() {
	return $("#bidFileTypes input:checked").map(function () {
		return $(this).val();
	}).get().join(",");
}

// 打开生成投标文件对话框
function openBidFile() {
	var $types = $("#bidFileTypes").empty();
	$.each(volumeTypes(), function (i, t) {
		var c = chapterOf(t);
		var $l = $("<label></label>").appendTo($types);
		$("<input type='checkbox' checked>").val(t).appendTo($l);
		$("<span></span>").text(c ? c.get("NAME") : t).appendTo($l);
	});
	var needCa = app.whetherNeedCA();
	$("#caRow").toggle(needCa);
	$("#caName").text("");
	$("#mailerRow").toggle(isCustomPassword());
	// 没有默认密码时Java返回"null"
	var pwd = app.getDefaultMailerPassword();
	$("#mailerPassword").val(pwd == null || "null" === String(pwd) ? "" : pwd);
	$("#yqqRow").toggle("YQQCA" === String(appEvent.getConfigValue("caType")));
	$("#qrRow").toggle("ZZHL" === String(appEvent.getConfigValue("caType")));
	if (needCa) {
		// 不需PIN即可读取的证书持有人
		$("#caName").text(callJava(function () {
			return app.GetTenderName();
		}) || "");
	}
	$.openModal("#bidFileModal");
}

// 检测CA：校验PIN并显示持有人，临近到期时提示；返回持有人名称（失败为空，Java已提示原因）
function checkCa() {
	var pwd = $("#caPassword").val();
	var name = callJava(function () {
		return app.checkCaAndGetName(pwd);
	});
	$("#caName").text(name || "");
	if (!name) {
		return "";
	}
	var dead = app.getCADeadTime(pwd);
	if (dead != null && "1" === String(dead.get("compareResult"))) {
		$.alert("CA证书将于" + dead.get("caDeadlineTime") + "到期，请及时办理更新");
	}
	return name;
}

// 生成前检查：分册、CA（摇签器不检测）、各章节是否编制完成
function beforeGenerate(yqq) {
	var types = checkedTypes();
	if (!types) {
		$.alert("请选择要生成的分册");
		return null;
	}
	if (!yqq && app.whetherNeedCA() && !checkCa()) {
		return null;
	}
	var ok = callJava(function () {
		return app.checkBidCheck(types);
	});
	if (ok) {
		// 评标价：按价格分册的评标价公式算好，写入其 TenderData.xml 后再生成
		callJava(function () {
			app.calculationEvaPrice(types);
		});
	}
	// 检查时逐个加载了各分册，回到当前分册
	callJava(function () {
		app.setBidType(curType);
	});
	return ok ? types : null;
}

function generateBidFile() {
	var types = beforeGenerate(false);
	if (types) {
		var caPwd = app.whetherNeedCA() ? $("#caPassword").val() : "";
		callJava(function () {
			app.generateBidFile(types, caPwd, $("#mailerPassword").val());
		});
	}
}

function generateBidFileYQQ() {
	var types = beforeGenerate(true);
	if (types) {
		callJava(function () {
			app.generateBidFileYQQ(types, $("#caPassword").val(), $("#mailerPassword").val(),
				$("#yqqCert").val(), $("#yqqDn").val());
		});
	}
}

// 扫码（ZZHL）：扫码登录结果交给Java后生成
function generateBidFileQr() {
	var types = beforeGenerate(true);
	if (types) {
		callJava(function () {
			app.qrlogin($("#qrLogin").val());
			app.qrEncrypt($("#qrLogin").val());
			app.generateBidFileQr(types, $("#caPassword").val(), $("#mailerPassword").val());
		});
	}
}

function saveDefaultPassword() {
	var saved = callJava(function () {
		return app.updateDefaultMailerPassword($("#mailerPassword").val());
	});
	$.alert(saved != null ? "已设为默认密码" : "默认密码保存失败");
}

// 历史记录：当前分册生成过的文件（新的在前），及各分册最近一次生成的文件
function loadHistory() {
	var $list = $("#historyList").empty();
	var list = app.findHistoryList();
	if (list.size() === 0) {
		$("<tr><td colspan='3'>暂无记录</td></tr>").appendTo($list);
	}
	for (var i = 0; i < list.size(); i++) {
		var h = list.get(i);
		var path = String(h.get("FILE_PATH"));
		var $tr = $("<tr></tr>").attr("data-path", path).appendTo($list);
		$("<td></td>").text(h.get("FILE_NAME")).appendTo($tr);
		$("<td></td>").text(h.get("CREATE_TIME")).appendTo($tr);
		var $ops = $("<td></td>").appendTo($tr);
		$("<button type='button'>打开目录</button>").appendTo($ops).click(openHisDir.bind(null, path));
		$("<button type='button'>下载密码</button>").appendTo($ops).click(downPassword.bind(null, path));
	}
	var $last = $("#historyLast").empty();
	var last = app.getHistoryFile();
	$.each(volumeTypes(), function (i, t) {
		var f = last == null ? null : last.get(t);
		if (f != null) {
			var c = chapterOf(t);
			$("<div></div>").attr("data-type", t).text((c ? c.get("NAME") : t) + "：" + f.get("fileName")).appendTo($last);
		}
	});
}

function openHistory() {
	loadHistory();
	$.openModal("#historyModal");
}

function openHisDir(path) {
	callJava(function () {
		app.openHisDir(path);
	});
}

function downPassword(path) {
	callJava(function () {
		app.downPassword(path, $("#caPassword").val());
	});
}

function backupFile() {
	callJava(function () {
		app.backupFile();
	});
}

function restoreFile() {
	$.confirm("恢复将以备份文件覆盖当前分册的文件，确定吗？", function (r) {
		if (r) {
			callJava(function () {
				app.restoreFile();
			});
		}
	});
}

$(function () {
	var $bar = $("#fileBar");
	$("<button type='button' id='btnBidFile'>生成投标文件</button>").appendTo($bar).click(openBidFile);
	$("<button type='button' id='btnHistory'>历史记录</button>").appendTo($bar).click(openHistory);
	$("<button type='button' id='btnBackup'>备份</button>").appendTo($bar).click(backupFile);
	$("<button type='button' id='btnRestore'>恢复</button>").appendTo($bar).click(restoreFile);

	$("<div class='modal' id='bidFileModal'><div class='modal-box'>"
		+ "<div class='row'><b>生成投标文件</b></div>"
		+ "<div class='row'>分册：<span id='bidFileTypes'></span></div>"
		+ "<div class='row' id='caRow'>CA密码：<input type='password' id='caPassword'> "
		+ "<button type='button' id='btnCheckCa'>检测CA</button> <span id='caName'></span></div>"
		+ "<div class='row' id='mailerRow'>文件解密密码（8位）：<input type='text' id='mailerPassword' maxlength='32'> "
		+ "<button type='button' id='btnSavePassword'>设为默认密码</button></div>"
		+ "<div class='row' id='yqqRow'>摇签器证书：<input type='text' id='yqqCert'> 证书DN：<input type='text' id='yqqDn'> "
		+ "<button type='button' id='btnGenerateYQQ'>摇签器生成</button></div>"
		+ "<div class='row' id='qrRow'>扫码结果：<textarea id='qrLogin' placeholder='扫码结果(JSON)'></textarea> "
		+ "<button type='button' id='btnGenerateQr'>扫码生成</button></div>"
		+ "<div class='row'><button type='button' id='btnGenerate'>生成</button> <button type='button' data-close>关闭</button></div>"
		+ "</div></div>").appendTo("body");
	$("<div class='modal' id='historyModal'><div class='modal-box'>"
		+ "<div class='row'><b>历史记录</b></div>"
		+ "<div id='historyLast'></div>"
		+ "<table><thead><tr><th>文件名</th><th>生成时间</th><th>操作</th></tr></thead><tbody id='historyList'></tbody></table>"
		+ "<div class='row'><button type='button' data-close>关闭</button></div>"
		+ "</div></div>").appendTo("body");

	$("#btnCheckCa").click(checkCa);
	$("#btnSavePassword").click(saveDefaultPassword);
	$("#btnGenerate").click(generateBidFile);
	$("#btnGenerateYQQ").click(generateBidFileYQQ);
	$("#btnGenerateQr").click(generateBidFileQr);
});
