/*
 * 投标文件页面（bid.html）的生成投标文件部分（issue 9）。控件放在 #fileBar 中。
 * Java 回调：generateBidFileCall()、generateBidFileCallNew(msg, false)（BidController.generateBidFile/generateBidFileQr）。
 */
function generateBidFileCall() {
}

function generateBidFileCallNew(msg, success) {
	$.alert(msg);
}
