package com.jalvotec.android.sdk.sciosdk;

/**
 * One queued device operation of ScioInternalDevice: the step to run, its argument and the
 * callback that gets the result. The type of data and callback depends on the task id.
 */
class Task {
    /**
     * Fields are set directly, and nothing here checks that data and callback match the taskId.
     */
    int taskId;
    Object data;
    Object callback;
}
