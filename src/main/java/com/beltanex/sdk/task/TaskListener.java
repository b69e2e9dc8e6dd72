/*
 * Reports a task's outcome by its code: success carries the platform reply, failure carries an
 * FYError.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;

/**
 * Hears how a platform task ended, on the main thread.
 */
public interface TaskListener {

    void onTaskSuccess(int code, TaskResult result);

    void onTaskFailed(int code, FYError error);
}
