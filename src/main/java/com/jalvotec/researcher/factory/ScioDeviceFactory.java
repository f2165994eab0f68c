/*
 * Creates a new ScioInternalDevice for the given context and address on every call.
 */
package com.jalvotec.researcher.factory;

import android.content.Context;

import com.jalvotec.android.sdk.sciosdk.ScioInternalDevice;

public class ScioDeviceFactory {

    public static ScioInternalDevice getScioDevice(Context context, String address) {
        return new ScioInternalDevice(context, address);
    }
}
