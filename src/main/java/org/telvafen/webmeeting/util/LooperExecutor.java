package org.telvafen.webmeeting.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

/**
 * Runs tasks one at a time, in the order they were posted, on a thread of its own with a Looper.
 */
public class LooperExecutor extends Thread implements Executor {
    private final Object looperStartedEvent = new Object();
    private Handler handler = null;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (looperStartedEvent) {
            handler = new Handler();
            looperStartedEvent.notify();
        }
        Looper.loop();
    }

    // Starts the thread and waits until its Looper takes tasks.
    public synchronized void requestStart() {
        if (handler != null)
            return;
        setDaemon(true);
        start();
        synchronized (looperStartedEvent) {
            while (handler == null) {
                try {
                    looperStartedEvent.wait();
                } catch (InterruptedException e) {
                    Log.e("org.telvafen.webmeeting", "Can not start looper thread");
                }
            }
        }
    }

    // Ends the thread once the task running now is done; later tasks are dropped.
    public void requestStop() {
        handler.getLooper().quit();
    }

    // A task given on the executor's own thread runs at once, so a running task can wait on it.
    @Override
    public void execute(Runnable runnable) {
        if (Thread.currentThread() == this)
            runnable.run();
        else
            handler.post(runnable);
    }

    public void executeDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
