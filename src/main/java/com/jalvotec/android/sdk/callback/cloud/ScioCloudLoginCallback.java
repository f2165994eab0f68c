/*
 * Sign-in callback that can also pass a list of permission strings to approve.
 */
package com.jalvotec.android.sdk.callback.cloud;

import java.util.List;

public interface ScioCloudLoginCallback {
    void onApprovePermissions(List<String> list);

    void onSuccess();

    void onError(int errorCode, String message);
}
