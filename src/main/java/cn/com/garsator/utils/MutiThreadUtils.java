/*
 * Runs a subclass instance, cast to Runnable, on its own non-daemon thread, which keeps the JVM
 * alive until that thread ends.
 */
package cn.com.garsator.utils;

import javafx.concurrent.Service;

public abstract class MutiThreadUtils extends Service<Object> {
    public void start() {
        Thread thread = new Thread((Runnable) this);
        //指定线程为非守护线程
        thread.setDaemon(false);
        thread.start();
    }
}
