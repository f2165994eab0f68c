/*
 * Internal handler that gets a file header's date-time as a long, or a timeout or error.
 */
package com.jalvotec.android.sdk.callback.internal;

import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ITimeout;

public interface ScioInternalFileHeaderHandler extends ITimeout, IError {

    @Override
    void onTimeout();

    @Override
    void onError();

    void onSuccess(long dateTime);
}
