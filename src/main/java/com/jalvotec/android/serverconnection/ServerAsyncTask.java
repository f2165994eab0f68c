/*
 * Binds SimpleAsyncTask's type argument to BaseServerResponse, leaving the task body abstract.
 */
package com.jalvotec.android.serverconnection;

import com.jalvotec.android.common.utils.SimpleAsyncTask;

public abstract class ServerAsyncTask extends SimpleAsyncTask<BaseServerResponse> {}
