/*
 * Base class that callers extend to send one request and receive its outcome. It holds the request
 * and the redirect flag; execute passes itself to a new AsyncHttpTask, which later calls
 * onResponse, onTimeout, onError or onRedirect.
 */
package com.jalvotec.android.sdk.communication;

import android.content.Context;

import okhttp3.Request;

public abstract class HttpHandler {

    private Request httpUriRequest;
	private Context context;
    boolean isFollowRedirect;

    public HttpHandler(Context context, Request httpUriRequest) {
        this(context, httpUriRequest, true);
    }

    public HttpHandler( Context context,Request httpUriRequest, boolean isFollowRedirect) {
        this.httpUriRequest = httpUriRequest;
        this.context = context;
        this.isFollowRedirect = isFollowRedirect;
    }


    public abstract void onResponse(String response);
    public abstract void onTimeout(String timeout);
    public abstract void onError(Integer statusCode, String reasonPhrase, String responseBody);
    /**
     * By default a 302 result is ignored.
     */
    public void onRedirect(String url){};

    public Request getRequest() {
        return httpUriRequest;
    }

	/**
	 * An AsyncTask runs only once, so a new task is created on every call.
	 */
	public void execute() {
		AsyncHttpTask task = new AsyncHttpTask(context,this, isFollowRedirect);
		task.execute();
	}

}
