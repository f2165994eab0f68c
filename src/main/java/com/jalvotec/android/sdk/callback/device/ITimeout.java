/*
 * Timeout signal with no arguments, shared by the device handlers.
 */
package com.jalvotec.android.sdk.callback.device;

public interface ITimeout {
    void onTimeout();
}
