/*
 * Posts the task to the main looper's queue, so it always runs later on the main thread and never
 * inline, even when called from there.
 */
package com.beltanex.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, where the SIP layer and the app's callbacks live.
 */
public class BaseExecutor {

    public static void execute(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
