/*
 * 所有页面共用的交互函数（Java端经 JSInteractiveUtil / ThreadUtil 调用）：
 * $.lock() 显示遮罩锁屏，$.unLock() 解锁，$.alert(text) 提示框，$.confirm(text, fn) 确认框，
 * $.openModal(selector) / $.closeModal(selector) 打开/关闭模态框。
 * 遮罩为 class="zzc" 的元素：ThreadUtil 运行任务时把它的 z-index 设为 999，结束后设回 99。
 */
(function ($) {

	function mask() {
		var $mask = $('.zzc');
		if ($mask.length === 0) {
			$mask = $('<div class="zzc"><div class="zzc-text">正在处理，请稍候...</div></div>').appendTo('body');
		}
		return $mask;
	}

	// 后台任务运行中（遮罩 z-index 为 999）
	function taskRunning() {
		return String($('.zzc').css('z-index')) === '999';
	}

	function dialog(text, buttons) {
		var $dialog = $('<div class="dialog-bg"><div class="dialog"><div class="dialog-title">提示</div>'
			+ '<div class="dialog-text"></div><div class="dialog-btns"></div></div></div>');
		$dialog.find('.dialog-text').text(text == null ? '' : String(text));
		$.each(buttons, function (i, b) {
			$('<button type="button"></button>').text(b.text).appendTo($dialog.find('.dialog-btns')).click(function () {
				$dialog.remove();
				if (b.fn) {
					b.fn();
				}
			});
		});
		$dialog.appendTo('body');
		$dialog.find('.dialog-btns button').first().focus();
		return $dialog;
	}

	$.lock = function () {
		mask().show();
	};

	$.unLock = function () {
		mask().hide();
	};

	// 关闭提示框后解锁页面（任务仍在运行时由任务结束时解锁）
	$.alert = function (text) {
		dialog(text, [{
			text: '确定', fn: function () {
				if (!taskRunning()) {
					$.unLock();
				}
			}
		}]);
	};

	// fn(true) 确定，fn(false) 取消
	$.confirm = function (text, fn) {
		dialog(text, [{
			text: '确定', fn: function () {
				if (fn) {
					fn(true);
				}
			}
		}, {
			text: '取消', fn: function () {
				if (fn) {
					fn(false);
				}
			}
		}]);
	};

	$.openModal = function (selector) {
		$(selector).show();
	};

	$.closeModal = function (selector) {
		$(selector).hide();
	};

	$(function () {
		mask();
		// 模态框中带 data-close 的元素关闭该模态框
		$(document).on('click', '.modal [data-close]', function () {
			$(this).closest('.modal').hide();
		});
	});

})(jQuery);
