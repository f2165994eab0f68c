/*
 * Carries the details of a failed server call: the URL, the request data, a request id, the
 * response text and a numeric code. getMessage and getLocalizedMessage both return toString, so
 * any log or display of the message shows all five fields. The second constructor lifts these
 * values from a BaseServerResponse.
 */
package com.jalvotec.common.exceptions;

import com.jalvotec.android.serverconnection.BaseServerResponse;

public class ServerApiException extends Exception {
    private final String url;
    private final String xRequestId;
    private final String response;
    private final String data;
    private final int code;
    
    public ServerApiException(String url, String data, String xRequestId, String response, int code) {
        this.url = url;
        this.xRequestId = xRequestId;
        this.response = response;
        this.data = data;
        this.code = code;
    }

    /**
     * Maps the response's getHcasString value into the response field; a null serverResponse
     * throws NullPointerException before the other constructor runs.
     */
    public ServerApiException(BaseServerResponse serverResponse) {
        this(serverResponse.getUrl(), serverResponse.getData(), serverResponse.getxRequestId(), serverResponse.getHcasString(), serverResponse.getCode());
    }

    @Override
    public String getLocalizedMessage() {
        return toString();
    }

    @Override
    public String getMessage() {
        return toString();
    }

    @Override
    public String toString() {
        // The code is quoted like the strings, e.g. a code of 404 prints as code='404', and null
        // strings print as 'null'.
        return "ServerApiException{" +
                "url='" + url + '\'' +
                ", data='" + data + '\'' +
                ", xRequestId='" + xRequestId + '\'' +
                ", response='" + response + '\'' +
                ", code='" + code + '\'' +
                '}';
    }
}
