/*
 * A single no-argument action, executed through execute().
 */
package com.jalvotec.android.sdk.callback.device;

import com.jalvotec.android.ScioApi;

@ScioApi
public interface ScioDeviceCallback {

    @ScioApi
    void execute();
}
