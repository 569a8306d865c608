// Replacement for the Alink SDK thread helper: UI work goes to the main looper, other tasks to one worker thread.
package com.aliyun.alink.linksdk.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadTools {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "alink-worker");
        t.setDaemon(true);
        return t;
    });

    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** uiSafety true: the task runs on the main thread; false: on the SDK's worker thread. */
    public static void submitTask(Runnable task, boolean uiSafety) {
        if (uiSafety) {
            runOnUiThread(task);
        } else {
            worker.execute(task);
        }
    }
}
