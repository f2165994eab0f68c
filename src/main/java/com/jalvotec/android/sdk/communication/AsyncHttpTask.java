/*
 * Runs one HTTP request from an HttpHandler on an AsyncTask worker thread using OkHttp, then
 * reports the outcome to that handler on the UI thread. doInBackground stores the status code and
 * message in fields and returns a text result. onPostExecute reads those fields to choose exactly
 * one handler callback. Timeouts and other exceptions are marked with the codes 666 and null so
 * the callback step can tell them apart from real statuses.
 */
package com.jalvotec.android.sdk.communication;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvotec.android.common.utils.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AsyncHttpTask extends AsyncTask<String, Void, String> {
	private HttpHandler httpHandler;
	private Context context;
	private Response httpResponse;
	private Integer resCode;
	private String resReason;
	/**
	 * Public and not final, so changing it affects every task started afterwards; 10000 ms is used
	 * separately as the connect, write and read timeout.
	 */
	public static int QUICK_HTTP_CONNECTION_TIMEOUT = 10000;
	private static final Logger log = Logger.getLogger(AsyncHttpTask.class);
    private boolean isFollowRedirect = false;


	public AsyncHttpTask(Context context, HttpHandler httpHandler, boolean isFollowRedirect) {
		super();
		this.httpHandler = httpHandler;
		this.context = context;
        this.isFollowRedirect = isFollowRedirect;
	}

	@Override
	protected String doInBackground(String... params) {
		String res = "";
		try {
			// A new client is built per task so each one gets this task's redirect setting.
			OkHttpClient client =
					new OkHttpClient.Builder().followRedirects(isFollowRedirect).
							connectTimeout(QUICK_HTTP_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS).
							writeTimeout(QUICK_HTTP_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS).
							readTimeout(QUICK_HTTP_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS).
							addInterceptor(new GzipRequestInterceptor()).
							build();
			httpResponse = client.newCall(httpHandler.getRequest()).execute();
			resCode = httpResponse.code();
			resReason = httpResponse.message();
			// The whole body is read into memory as a string before the redirect check.
			res = httpResponse.body().string();
			// The result changes here only for a 302 when redirects are not followed.
			res = handleLogin(res, client);

		}
		catch(SocketTimeoutException e){
			resReason = "timeout";
			// 666 sends onPostExecute down its timeout branch; this catch must come before the
			// general one, because SocketTimeoutException is a subclass of Exception and Java
			// rejects a catch that can never be reached.
			resCode = 666;
			res = e.getClass() + ": " + e.getMessage();
		}
		catch (Exception e) {
			log.d("----> EXCEPTION <----- e=" + e.toString());
			// resCode is cleared so the error always goes out as 999, never as a response or
			// redirect.
			resCode = null;
			res = e.getClass() + ": " + e.getMessage();
		}

		return res;
	}

	private String handleLogin(String res, OkHttpClient client) throws IOException {
		// Only 302 is handled; resCode was set just above, so unboxing it here cannot hit null.
		if(resCode == 302) {
			String loginsrv = httpResponse.header("Location");
            if (!isFollowRedirect && loginsrv != null) {
                // For example, "/a b" becomes "/a%20b".
                loginsrv = loginsrv.replaceAll(" ", "%20");
                Request getUriRequest = new Request.Builder().url(loginsrv).get().build();
                httpResponse = client.newCall(getUriRequest).execute();
                resCode = httpResponse.code();
                resReason = httpResponse.message();
                // The result becomes the second response's Location header, which may be null, and
                // that response's body is not read. If the first request got a 302 and the second
                // also returns 302 with Location X, the handler later receives onRedirect(X).
                res = httpResponse.header("Location");
            }
		}
		return res;
	}

	@Override
	protected void onPostExecute(String res) {
		// A null code means an exception was caught, so the handler gets 999 with an empty reason
		// and the exception text as body.
		if (resCode == null) {
			httpHandler.onError(999, "", res);
            return;
        }

		if (resCode == 666) {
			httpHandler.onTimeout(res);
            return;
        }

		if (resCode >= 200 && resCode < 300) {
			httpHandler.onResponse(res);
            return;
        }

		if (resCode == 302) {
            httpHandler.onRedirect(res);
            return;
        }


		httpHandler.onError(resCode, resReason, res);
		return;
	}
}
