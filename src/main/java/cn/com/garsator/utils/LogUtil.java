/*
 * Wraps one log4j logger named "client". The static block points it at a daily-rolling UTF-8 file
 * under the program home, logging INFO and above. The path is taken from FileUtil.getAbsolutePath
 * once, when the class loads, so setting bid.home later does not move the log.
 */
package cn.com.garsator.utils;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.io.IOException;

/**
 * 日志工具，日志写在程序目录的logs下
 */
public class LogUtil {

	private static final Logger logger = Logger.getLogger("client");

	static {
		try {
			// getAbsolutePath ends with a slash, giving for example /opt/bid/logs/client.log.
			String logPath = FileUtil.getAbsolutePath() + "logs/client.log";
			DailyRollingFileAppender appender = new DailyRollingFileAppender(
					new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %m%n"), logPath, "'.'yyyy-MM-dd");
			appender.setEncoding("UTF-8");
			logger.addAppender(appender);
			logger.setLevel(Level.INFO);
		} catch (IOException e) {
			// On failure the logger runs without this file appender, and class loading still
			// succeeds.
			e.printStackTrace();
		}
	}

	public static void info(String msg) {
		logger.info(msg);
	}

	public static void error(String msg) {
		logger.error(msg);
	}

	public static void error(Throwable e) {
		logger.error(e.getMessage(), e);
	}

	public static void error(String msg, Throwable e) {
		logger.error(msg, e);
	}

	public static void errorException(Throwable e) {
		// A null throwable still logs the prefix with an empty message.
		logger.error("异常：" + (e == null ? "" : e.getMessage()), e);
	}

	/** 页面alert的内容 */
	public static void alert(String msg) {
		logger.info(msg);
	}

	/** 打印JVM内存使用情况 */
	public static void printJVMMemory() {
		Runtime rt = Runtime.getRuntime();
		// Integer division rounds each figure down to whole megabytes: 1,572,863 bytes shows as
		// 1M.
		long mb = 1024 * 1024;
		logger.info("JVM内存：最大" + rt.maxMemory() / mb + "M，已分配" + rt.totalMemory() / mb + "M，空闲"
				+ rt.freeMemory() / mb + "M");
	}
}
