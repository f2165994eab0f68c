/*
 * Internal handler whose success passes a file name without its extension.
 */
package com.jalvotec.android.sdk.callback.internal;

import com.jalvotec.android.sdk.callback.device.IError;
import com.jalvotec.android.sdk.callback.device.ITimeout;

public interface ScioInternalFileListHandler extends ITimeout, IError {

    @Override
    void onTimeout();

    @Override
    void onError();

    void onSuccess(String fileNameWithoutExtension);
}
