/*
 * Holds the outcome of one server call as a status code and an optional BaseModel, plus a url,
 * data, request id and an extra string stored as given. Subclasses set code and model through the
 * protected setters, and every is... check reads only those two values.
 */
package com.jalvotec.android.serverconnection;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;

public abstract class BaseServerResponse {
	private static final int SUCCESS = 200;

	protected static final int PARSE_SERVER_DATA_ERROR = 399;
    /**
     * HttpRequest reports a socket timeout with this same 608.
     */
    protected static final int TIMEOUT = 608;
	protected static final int CONNECTION_ERROR = -1;
	private static final int UNAUTHORIZED = 401;

	private String url;
	private String data;
	private String xRequestId;

	/**
	 * Starts at -1, so until setCode runs the response counts as a connection error, not a
	 * success.
	 */
	private int code = CONNECTION_ERROR;
	private BaseModel model = null;
	private String hcasString;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getxRequestId() {
		return xRequestId;
	}

	public void setxRequestId(String xRequestId) {
		this.xRequestId = xRequestId;
	}

	protected void setCode(int code) {
		this.code = code;
	}

	protected void setModel(BaseModel model) {
		this.model = model;
	}

	/**
	 * The cast is unchecked, so asking for the wrong model type fails with ClassCastException
	 * where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public <T extends BaseModel> T getModel() {
		return (T) model;
	}

	public int getCode() {
		return code;
	}

	public boolean isSuccess() {
		// Any 2xx passes: 200 and 299 succeed, while 300 and -1 fail.
		return (code >= SUCCESS && code < 300);
	}

	public boolean isFail() {
		return (!isSuccess());
	}

	public boolean isError() {
		return (model != null && model instanceof BaseErrorModel);
	}

	public boolean isConnectionError() {
		return code == CONNECTION_ERROR;
	}

	public boolean isUnAuthorized() {
		return code == UNAUTHORIZED;
	}

	public boolean isParseServerDataError() {
		return code == PARSE_SERVER_DATA_ERROR;
	}

	public boolean isTimeOut() {
		return code == TIMEOUT;
	}

	public void setHcasString(String hcasString) {
		this.hcasString = hcasString;
	}

	public String getHcasString() {
		return hcasString;
	}
}
