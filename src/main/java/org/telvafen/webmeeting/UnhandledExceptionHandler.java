package org.telvafen.webmeeting;

import android.app.Activity;
import android.os.Process;
import android.util.Log;

/**
 * Last stop for an exception that no code caught: it is logged, the activity is closed and the
 * app's process is ended, as the platform's own handler that this one replaces does.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;

    public UnhandledExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("org.telvafen.webmeeting", "Uncaught exception in " + thread.getName(), e);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
        Process.killProcess(Process.myPid());
    }
}
