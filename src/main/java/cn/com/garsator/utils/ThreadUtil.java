/*
 * Base class for JavaFX background tasks that update the embedded web page. Subclasses supply
 * call(), and start() queues the task on the shared ThreadPoolService pool. JavaFX invokes
 * running, succeeded and failed on its application thread, where MainApp.webEngine scripts may
 * run. Running can lock the page, raise the zzc elements and run beforeMethod; success or failure
 * unlocks and runs callJsMethod, and a failure also alerts the exception message.
 */
package cn.com.garsator.utils;

import cn.com.garsator.MainApp;

import javafx.concurrent.Task;

/**
 * 提供线程工具类,每个线程可以有个callJsMethod JavaScript回调函数.<br>
 * 如果需要锁屏提示操作,需要lockFlag==true.<br>
 * 调用start()执行操作.<br>
 * 通过setCallJsMethod()方法对回调方法进行赋值.<br>
 * 示例:
 * <pre><code>
 * ThreadUtil mytask = new ThreadUtil(true){
 *		public Object call(){
 *			//模拟运行过程
 *			sleep(10*1000);
 *			return 1;
 *		}
 *	}
 *	mytask.setCallJsMethod("showAlert()");
 *	mytask.start();
 * <code/><pre/>
 * <br/>
 * 异常处理小心:<br/>
 * <1>获取异常: this.getException()<br/>
 * <2>方案: 根据异常做一定处理.<br/>
 * <3>成功或失败后都会执行callJsMethod.
 */
public abstract class ThreadUtil extends Task<Object> {
	/**
	 * 是否显示提示窗口.
	 */
	private boolean lockFlag;
	/**
	 * 完成后执行的JavaScript回调方法.
	 */
	private String callJsMethod;
	//设置线程池
	private static ThreadPoolService ts;

	private String beforeMethod = null;
	/**
	 * 初始化线程.
	 * @param lockFlag 是否显示提示窗口
	 */
	public ThreadUtil(boolean lockFlag) {
		this.lockFlag = lockFlag;
	}

	@Override
	public void running() {
		if(lockFlag){
			// Puts elements with class zzc at z-index 999; succeeded and failed set them back to
			// 99.
			MainApp.webEngine.executeScript("$('.zzc').css('z-index', 999)");
			JSInteractiveUtil.lock();
		}
		if(beforeMethod != null){
			MainApp.webEngine.executeScript(beforeMethod);
		}
	}

	//方法执行完毕
	@Override
	public void succeeded() {
		//回归页面,执行回调方法
		if(callJsMethod != null) {
			try{
				MainApp.webEngine.executeScript(callJsMethod);
			}catch (Exception e) {
				e.printStackTrace();
				LogUtil.error("callJsMethod:"+callJsMethod);
				LogUtil.error("callJsMethod 加载错误！请联系管理员.");
			}
		}
		//解锁页面
		MainApp.webEngine.executeScript("$('.zzc').css('z-index', 99)");
		// Unlocks even when lockFlag was false, so each finished task resets the page lock.
		JSInteractiveUtil.unLock();
	}

	@Override
	public void failed() {
		// Unlike succeeded, an error thrown by the callJsMethod script here is not caught.
		JSInteractiveUtil.unLock();
		MainApp.webEngine.executeScript("$('.zzc').css('z-index', 99)");
		Throwable exp = getException();
		if(exp != null) {
			exp.printStackTrace();
			AlertUtil.alert(exp.getMessage());
		}
		// 回归页面,执行回调方法,如果有的
		if(callJsMethod != null)MainApp.webEngine.executeScript(callJsMethod);
	}

	/**
	 * 初始化线程池,添加线程到线程池.
	 */
	public void start() {
		// Any ThreadPoolService instance reaches the same static executor, so even a second
		// instance created here would still use one pool.
		if(ts == null){
			ts = new ThreadPoolService();
		}
		ts.execute(this);
	}

	public void setCallJsMethod(String callJsMethod) {
		this.callJsMethod = callJsMethod;
	}

	public void setBeforeMethod(String beforeMethod) {
		this.beforeMethod = beforeMethod;
	}

	/**
	 * Shuts down the shared pool; a later start() builds a new one through getInstance.
	 */
	public static void closeThreadPool(){
		if(ts != null){
			ts.closeThreadPool();
		}
	}
}
