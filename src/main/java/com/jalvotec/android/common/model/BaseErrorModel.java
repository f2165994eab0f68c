package com.jalvotec.android.common.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error answered by the server: {"error_type", "message", "extra_info", ...}. The whole JSON is
 * kept, since error messages are filled in from its other keys. The error code is the HTTP status
 * it came with, or -1 when there was no connection.
 */
public class BaseErrorModel extends BaseModel {

    private String errorType;
    private String errorMessage;
    private String extraInfo;
    private int errorCode;
    /**
     * JSONObject is not Serializable: it is written as its text (see writeObject).
     */
    private transient JSONObject errorJson;

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public JSONObject getErrorJson() {
        return errorJson;
    }

    public void setErrorJson(JSONObject errorJson) {
        this.errorJson = errorJson;
    }

    /**
     * The JSON text is written after the default fields, so readObject must read it back in the
     * same place. A null JSON is written as null and read back as null.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
        stream.writeObject(errorJson == null ? null : errorJson.toString());
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        String json = (String) stream.readObject();
        try {
            // Text that does not parse as JSON fails the whole read with an IOException that wraps
            // the JSONException, rather than leaving errorJson null.
            errorJson = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String toString() {
        return "BaseErrorModel{errorType=" + errorType + ", errorMessage=" + errorMessage
                + ", extraInfo=" + extraInfo + ", errorCode=" + errorCode + ", errorJson=" + errorJson + "}";
    }
}
