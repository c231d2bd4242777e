/*
 * 投标文件页面（bid.html）的表单部分（issue 8）。
 * bid.js 点击表单节点（NODE_TYPE A）时调用 showForm(node)，表单显示在 #formArea 中。
 * Java 回调：loadFormDatas(7个字符串)（BidController.appendData）、newCallback()（BidController.choiceFile）。
 */
function showForm(node) {
	$("#formArea").text(node.name);
}

function loadFormDatas(colHtml, titleTrHtml, dataTrHtml, hbHtml, id1, id2, colgroup) {
}

function newCallback() {
}
