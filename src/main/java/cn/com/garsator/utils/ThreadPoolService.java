/*
 * Lazily builds one process-wide ThreadPoolExecutor, held in a static volatile field shared by
 * every ThreadPoolService instance. Double-checked locking ensures that concurrent first calls
 * create it only once. execute and cancel forward to that pool, and closeThreadPool shuts it down
 * and clears the field so the next getInstance builds a new pool.
 */
package cn.com.garsator.utils;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * <p>功能简介：单例线程池服务</p>
 *
 */
public class ThreadPoolService {
    private static final int DEFAULT_CORE_SIZE = 5;			//核心线程数量
    private static final int MAX_POOL_SIZE = 10;			//最大线程数量
    private static final int KEEP_ALIVE_TIME = 30;			//线程存活时间
    private static volatile ThreadPoolExecutor executor;	//创建单例的线程池

    public static ThreadPoolExecutor getInstance() {
        if (executor == null) {
            synchronized (ThreadPoolService.class) {
                ThreadFactory basicThreadFactory = new BasicThreadFactory.Builder()
                        .namingPattern("basicThreadFactory-")
                        .build();

                if (executor == null) {
                    // Because the queue's capacity is Integer.MAX_VALUE it never fills, so the
                    // pool never grows past the 5 core threads and the maximum of 10 is not
                    // reached. With core timeout allowed, all idle threads exit after 30 seconds.
                    executor = new ThreadPoolExecutor(DEFAULT_CORE_SIZE,
                            MAX_POOL_SIZE,
                            KEEP_ALIVE_TIME,
                            TimeUnit.SECONDS,
                            new LinkedBlockingDeque<>(Integer.MAX_VALUE),
                            basicThreadFactory);
                    // 允许核心线程超时
                    executor.allowCoreThreadTimeOut(true);
                }
            }
        }

        return executor;
    }

    /**
     * 执行任务
     *
     * @param runnable
     */
    public void execute(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        getInstance().execute(runnable);
    }


    /**
     * 取消任务的执行，如果任务正在执行，执行该方法不会中断任务
     * @param runnable
     */
    public void cancel(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // Only removes a task still waiting in the queue; a task already taken by a thread keeps
        // running.
        getInstance().getQueue().remove(runnable);
    }

    /**
     * 关闭线程池
     */
    public void closeThreadPool() {
        getInstance().shutdownNow();
        // shutdownNow interrupts running tasks and drops queued ones; clearing the field lets the
        // next getInstance build a fresh pool.
        executor = null;
    }


}
