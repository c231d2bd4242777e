/*
 * 投标文件编制页面（bid.html），app 为 BidController。
 * 分册与章节树、主PDF（上传/显示/另存/查看/删除/合并表单/签章/确认）、评标条款与PDF页关联、附件。
 * Java 回调：initMainPdfDiv(uuid)、uplodeFileCallBack()、clickTitleDom()、pdfSealSave(uuid)，
 * 显示PDF时 initPdf(n, w, h, page)、reloadPdf(page, b64, path, w, h, evicted)、reloadPdf(page, b64)、reloadPdfs('1,2')。
 */
var curType = null; // 当前分册（TENDER_TYPE）
var curNode = null; // 当前章节节点
var pdfPageCount = 0; // 当前显示的PDF页数，0为未显示
var curPage = 1;

// Java方法抛出的异常在页面中提示
function callJava(fn) {
	try {
		return fn();
	} catch (e) {
		$.alert(String(e && e.message ? e.message : e).replace(/^[\w.$]+(Exception|Error): /, ""));
	}
}

// ---------------- 分册与章节树 ----------------

// 本标段的分册：目标文件（DB）只在标段有目标文件时显示
function volumeTypes() {
	var types = JSON.parse(app.getTenderChapterName());
	var isDb = app.getIsDb();
	return $.grep(types, function (t) {
		return t !== "DB" || "1" === isDb;
	});
}

function chapterOf(type) {
	var chapters = app.getChaptersJson().get("CHAPTERS");
	for (var i = 0; i < chapters.size(); i++) {
		if (type === String(chapters.get(i).get("TENDER_TYPE"))) {
			return chapters.get(i);
		}
	}
	return null;
}

function loadVolumes() {
	var $v = $("#volumes").empty();
	$.each(volumeTypes(), function (i, t) {
		var c = chapterOf(t);
		$("<button type='button'></button>").text(c ? c.get("NAME") : t).attr("data-type", t)
			.toggleClass("cur", t === curType).appendTo($v).click(function () {
				switchVolume(t);
			});
	});
}

// 切换分册：关闭正在显示的PDF，加载该分册的数据
function switchVolume(type) {
	closePdf();
	callJava(function () {
		app.setBidType(type);
	});
	curType = type;
	curNode = null;
	$(".area").hide();
	loadVolumes();
	loadTree();
}

function loadTree() {
	var $tree = $("#chapterTree").empty();
	var c = chapterOf(curType);
	if (!c) {
		return;
	}
	var zTree = c.get("zTree");
	for (var i = 0; i < zTree.size(); i++) {
		var n = zTree.get(i);
		var node = {
			id: String(n.get("id")),
			name: String(n.get("name")),
			nodeType: n.get("nodeType") == null ? "" : String(n.get("nodeType")),
			sheetType: n.get("sheetType") == null ? "" : String(n.get("sheetType")),
			formType: n.get("formType") == null ? "" : String(n.get("formType")),
			isAddRows: n.get("isAddRows") == null ? "" : String(n.get("isAddRows")),
			isComplete: "1" === String(n.get("isComplete"))
		};
		var $n = $("<div></div>").text(node.name).attr("data-id", node.id);
		if ("D" === String(n.get("nodeTypez"))) {
			$n.addClass("dir");
		} else {
			$n.addClass("cha").click(clickNode.bind(null, node));
			if (node.isComplete) {
				$("<img>").attr("src", n.get("icon")).attr("title", "已完成").appendTo($n);
			}
			if (curNode && curNode.id === node.id) {
				$n.addClass("cur");
			}
		}
		$n.appendTo($tree);
	}
}

// 点击章节：A 表单、B/E 主PDF（E 暗标）、C 附件、其它按表单显示
function clickNode(node) {
	closePdf();
	curNode = node;
	$("#chapterTree .cha").removeClass("cur");
	$("#chapterTree [data-id='" + node.id + "']").addClass("cur");
	$(".area").hide();
	if ("B" === node.nodeType || "E" === node.nodeType) {
		$("#pdfArea").show();
		showPdf(node.id);
	} else if ("C" === node.nodeType) {
		$("#attachArea").show();
		showAttach();
	} else {
		$("#formArea").show();
		showForm(node);
	}
}

// 重新读取当前分册的数据（保存后Java端内存中的数据未刷新）并刷新章节树
function reloadVolume() {
	callJava(function () {
		app.loadTenderDataXml(curType);
	});
	loadTree();
}

// 重新显示当前章节（恢复备份后由Java调用）
function clickTitleDom() {
	reloadVolume();
	if (curNode) {
		clickNode(curNode);
	}
}

// ---------------- 主PDF ----------------

function showPdf(uuid) {
	var info = app.getData().getMainPdfData(uuid);
	$("#pdfName").text(curNode.name);
	$("#pdfPages").empty();
	$("#pageCount").text(0);
	$("#pageNo").val("");
	var none = info == null || info.get("FILE_NAME") == null;
	// 一个节点只有一个主PDF：已上传时先删除再上传
	$("#btnUploadPdf").toggle(none);
	if (none) {
		$("#pdfInfo").text("未上传PDF");
	} else {
		$("#pdfInfo").text(info.get("FILE_NAME") + "  " + info.get("FILE_SIZE")
			+ ("1" === String(info.get("IS_SIGNED")) ? "  已签章" : "")
			+ ("1" === String(info.get("IS_COMPLETE")) ? "  已确认" : ""));
		callJava(function () {
			app.openPdf("1", uuid);
		});
	}
	loadEva();
}

// 合并表单、签章后由Java调用：重新加载数据并显示该PDF
function initMainPdfDiv(uuid) {
	if (curNode && curNode.id === uuid) {
		reloadVolume();
		clickNode(curNode);
	}
}

// 签章窗口保存后由PDFController调用
function pdfSealSave(uuid) {
	app.pdfSealSave(uuid);
}

function closePdf() {
	if (pdfPageCount > 0) {
		pdfPageCount = 0;
		callJava(function () {
			app.closeBidPdf();
		});
	}
	$("#pdfPages").empty();
}

// PDF打开后：页数、第一页宽高（磅）、要显示的页
function initPdf(n, w, h, page) {
	pdfPageCount = n;
	$("#pageCount").text(n);
	var $pages = $("#pdfPages").empty();
	for (var i = 1; i <= n; i++) {
		$("<div class='pdf-page'></div>").attr("data-page", i).css("height", Math.round(600 * h / w) + "px")
			.append($("<img>").hide()).appendTo($pages);
	}
	goPage(page);
}

function pageDiv(page) {
	return $("#pdfPages .pdf-page[data-page='" + page + "']");
}

// 某页的图片（144 DPI 的 jpg）；evicted 为缓存中移出的页
function reloadPdf(page, b64, path, w, h, evicted) {
	if (b64 && b64 !== "null") {
		var $div = pageDiv(page);
		$div.css("height", "auto").find("img").attr("src", "data:image/jpeg;base64," + b64).show();
	}
	if (evicted && evicted !== "null") {
		pageDiv(evicted).find("img").removeAttr("src").hide();
	}
}

// 签章后需重新加载的页：清除图片，显示到时再加载
function reloadPdfs(pages) {
	$.each(String(pages).split(","), function (i, p) {
		pageDiv(p).find("img").removeAttr("src").hide();
	});
	loadVisiblePages();
}

function goPage(page) {
	page = parseInt(page, 10);
	if (!(page >= 1 && page <= pdfPageCount)) {
		$.alert("请填写正确的页码");
		return;
	}
	curPage = page;
	$("#pageNo").val(page);
	var $box = $("#pdfPages");
	$box.scrollTop($box.scrollTop() + pageDiv(page).position().top);
	callJava(function () {
		app.refreshCurrPage(page);
	});
}

// 滚动时加载看得到的页
function loadVisiblePages() {
	if (pdfPageCount === 0) {
		return;
	}
	var $box = $("#pdfPages");
	var height = $box.height();
	var first = 0;
	$box.find(".pdf-page").each(function () {
		var top = $(this).position().top;
		if (top + $(this).outerHeight() > 0 && top < height) {
			var p = parseInt($(this).attr("data-page"), 10);
			if (!first) {
				first = p;
			}
			if (!$(this).find("img").attr("src")) {
				app.loadPdf(p);
			}
		}
	});
	if (first) {
		curPage = first;
		$("#pageNo").val(first);
	}
}

function uploadPdf() {
	var ok = callJava(function () {
		return app.uploadMainPdf(curNode.id);
	});
	if (ok) {
		loadTree();
		showPdf(curNode.id);
	}
}

function deletePdf() {
	$.confirm("确定删除该PDF吗？删除后其评标条款关联也一并删除。", function (r) {
		if (r) {
			pdfPageCount = 0;
			var ok = callJava(function () {
				return app.deleteMainPdf(curNode.id);
			});
			if (ok) {
				loadTree();
				showPdf(curNode.id);
			}
		}
	});
}

function finishPdf() {
	if (callJava(function () {
		return app.finishMainPdf(curNode.id);
	})) {
		reloadVolume();
		showPdf(curNode.id);
	}
}

// ---------------- 评标条款关联 ----------------

function loadEva() {
	var $list = $("#evaList").empty();
	if ("2" === String(app.getPackageMap().get("isRelateEva"))) {
		$("#evaBox").hide();
		return;
	}
	$("#evaBox").show();
	var items = JSON.parse(app.getData().getEvaItemData());
	$.each(items, function (i, item) {
		if (item.id === "-1") {
			return;
		}
		var $item = $("<div></div>").attr("data-code", item.CODE)
			.css("padding-left", (item.SEQ.split(".").length - 1) * 12 + "px");
		$("<span></span>").text(item.SEQ + " " + item.name).appendTo($item);
		if (item.icon) {
			$("<img>").attr("src", item.icon).appendTo($item);
		}
		if ("1" === item.ISLEAF) {
			$("<button type='button'>关联当前页</button>").appendTo($item).click(function () {
				addRelation(item.CODE);
			});
			var links = app.getRelation(item.CODE);
			for (var j = 0; j < links.size(); j++) {
				var link = links.get(j);
				var $link = $("<div class='link'></div>").appendTo($item);
				$("<a href='javascript:;'></a>").text(link.get("TENDER_TYPE") + " 第" + link.get("PAGE_NUMBER") + "页")
					.appendTo($link).click(goPage.bind(null, link.get("PAGE_NUMBER")));
				$("<button type='button'>删除</button>").appendTo($link)
					.click(deleteRelation.bind(null, link.get("PAGE_NUMBER"), item.CODE, link.get("TENDER_TYPE")));
			}
		}
		$item.appendTo($list);
	});
}

function addRelation(code) {
	if (pdfPageCount === 0) {
		$.alert("请先上传PDF");
		return;
	}
	if (callJava(function () {
		return app.addRelationNode(String(curPage), code, curNode.id);
	})) {
		loadEva();
	}
}

function deleteRelation(page, code, type) {
	callJava(function () {
		app.deleteRelation(page, code, type);
	});
	loadEva();
}

function finishRelation() {
	callJava(function () {
		app.finishRelation();
	});
	reloadVolume();
	loadEva();
}

// ---------------- 附件 ----------------

function showAttach() {
	$("#attachName").text(curNode.name);
	$("#attachPath").text(app.getPath(curType));
	var $list = $("#attachList").empty();
	var files = app.queryUploadFile(curType);
	if (files.size() === 0) {
		$("<tr><td colspan='2'>暂无附件</td></tr>").appendTo($list);
	}
	for (var i = 0; i < files.size(); i++) {
		var name = String(files.get(i));
		var $tr = $("<tr></tr>").attr("data-name", name).appendTo($list);
		$("<td></td>").text(name).appendTo($tr);
		var $ops = $("<td></td>").appendTo($tr);
		$("<button type='button'>另存为</button>").appendTo($ops).click(saveAttach.bind(null, name));
		$("<button type='button'>删除</button>").appendTo($ops).click(deleteAttach.bind(null, name));
	}
}

// 添加附件完成后由Java调用
function uplodeFileCallBack() {
	reloadVolume();
	if (curNode && "C" === curNode.nodeType) {
		showAttach();
	}
}

function addAttach() {
	callJava(function () {
		app.choiceBidFile(curType, app.getData().getPackageId(), curNode.id);
	});
}

function deleteAttach(name) {
	$.confirm("确定删除附件“" + name + "”吗？", function (r) {
		if (r) {
			callJava(function () {
				app.deleteUploadFile(curType, name, curNode.id);
			});
			uplodeFileCallBack();
		}
	});
}

// 附件编制完成（添加、删除附件后章节为未完成）
function finishAttach() {
	callJava(function () {
		app.finishForm(curNode.id, "1");
	});
	reloadVolume();
}

function saveAttach(name) {
	callJava(function () {
		app.saveAsUploadFile(curType, name);
	});
}

// ---------------- 页面初始化 ----------------

$(function () {
	$("#title").text(app.getTitle());
	$("#btnBack").click(function () {
		closePdf();
		callJava(function () {
			app.backAppMain();
		});
	});
	$("#btnUploadPdf").click(uploadPdf);
	$("#btnDownPdf").click(function () {
		callJava(function () {
			app.downMainPdf(curNode.id);
		});
	});
	$("#btnViewPdf").click(function () {
		callJava(function () {
			app.viewMainPdf(curNode.id);
		});
	});
	$("#btnDeletePdf").click(deletePdf);
	$("#btnMergeForm").click(function () {
		closePdf();
		callJava(function () {
			app.mergeForm(curNode.id);
		});
	});
	$("#btnSealPdf").click(function () {
		closePdf();
		callJava(function () {
			app.sealMainPdf(0, curNode.id);
		});
	});
	$("#btnFinishPdf").click(finishPdf);
	$("#btnGoPage").click(function () {
		goPage($("#pageNo").val());
	});
	$("#btnRefreshPage").click(function () {
		goPage(curPage);
	});
	$("#btnClosePdf").click(closePdf);
	$("#pdfPages").scroll(loadVisiblePages);
	$("#btnFinishRelation").click(finishRelation);
	$("#btnAddAttach").click(addAttach);
	$("#btnFinishAttach").click(finishAttach);
	switchVolume(volumeTypes()[0]);
});
