/*
 * Wraps the app's calls to the backend in one abstract base: each endpoint method builds a path
 * and a body and passes them to the patch, post, get or delete helper. It then wraps the returned
 * HttpCodeAndStream in a ServerAPIResponse. Each helper does four things: it prefixes a relative
 * path with the samples server from ServerPrefs unless the path already starts with "http",
 * attaches the stored token, adds a fresh X-Request-ID, and copies that ID, the URL and any sent
 * JSON onto the stream. ServerAPIResponse turns the stream into a code plus a model parsed by the
 * shared ModelParser, and it gives a null stream, a 608 code and a parse failure a result of their
 * own. post and get also time each call and write a debug line in which credentials and the token
 * are masked, while subclasses supply the app id, secret, scopes and a remote logging hook.
 */
package com.jalvotec.common.serverapi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.android.common.serverapi.HttpCodeAndStream;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.Performance;
import com.jalvotec.android.config.Config;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.HttpRequest;
import com.jalvotec.common.model.CollectionAttributeModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.model.ModelParser;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.utils.CommonPrefs;
import com.jalvotec.common.utils.DateUtils;
import com.jalvotec.common.utils.JSONUtils;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.common.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommonServerAPI {

    /**
     * Forced to debug level so the log.d request lines from logRequest and the parse messages in
     * ServerAPIResponse are written.
     */
    private static final Logger log = Logger.getLogger(CommonServerAPI.class).setLogLevel(Logger.LOG_LEVEL_DEBUG);

    private static final String TAG = CommonServerAPI.class.getSimpleName();

    /**
     * Used by every one-argument ServerAPIResponse built by this instance to turn response text
     * into a BaseModel; whatever it throws is reported as code 399.
     */
    private ModelParser modelParser;

    /**
     * The parser has to be non-null before any endpoint that builds a one-argument
     * ServerAPIResponse runs, because that constructor calls it for every non-null, non-timeout
     * stream.
     */
    public CommonServerAPI(ModelParser modelParser) {
        this.modelParser = modelParser;
    }

    /**
     * Sent as the scope query value in the login URL built by postLogin.
     */
    public abstract String getScopes();
    /**
     * Remote logging hook; reached only from logRequest when its withLoggly flag is true.
     */
    protected abstract void logglyRequest(Context context, String fullUrl, String requestType, String tag, String requestData, String response, long duration);

    /**
     * Sends data as a PATCH with the current token. Unlike post and get, it calls execute() with
     * no explicit timeouts and writes no request log line; when execute returns null, the caller
     * gets null with nothing attached.
     */
    protected HttpCodeAndStream patch(Context context, String relative, JSONObject data) {
        Performance.start("serverapi-patch", relative);
        // A path such as "/v1/user" becomes the samples server plus "/v1/user", while a path
        // starting with "http" is used as it is.
        String fullUrl = relative.startsWith("http") ? relative : ServerPrefs.getSamplesServer(context) + relative;

        CommonPrefs prefs = new CommonPrefs(context);
        HttpRequest request = HttpRequest.create(context, HttpRequest.Method.PATCH, fullUrl).setDebugEnabled(true).setData(data);
        request.setToken(prefs.getToken());
        // The tag is the current millis, a dash and a random UUID. It is sent as X-Request-ID and
        // stored on the stream, and ServerAPIResponse copies it from there into the response.
        String tag =  System.currentTimeMillis() + "-" + UUID.randomUUID().toString();
        request.getExtraHeaders().put("X-Request-ID", tag);

        HttpCodeAndStream stream = request.execute();
        if(stream != null){
            stream.xRequestId = tag;
            stream.url = fullUrl;
            stream.data = data.toString();
        }
        Performance.end("serverapi-patch");
        return stream;
    }

    /**
     * Default-timeout form of the main POST helper.
     */
    protected HttpCodeAndStream post(Context context, String relative, JSONObject data, boolean ignoreRedirects, boolean isbasicAuth) {
        return post(context, relative, data, ignoreRedirects, isbasicAuth, Config.DEFAULT_HTTP_CONNECTION_TIMEOUT, Config.DEFAULT_HTTP_SOCKET_TIMEOUT);
    }

    /**
     * isbasicAuth picks the old token instead of the current one, and postLogout is the caller
     * here that passes true. ignoreRedirects goes to the request, and postLogin sets it so the 302
     * carrying the token reaches its own branch.
     */
    protected HttpCodeAndStream post(Context context, String relative, JSONObject data, boolean ignoreRedirects, boolean isbasicAuth, int connectionTimeout, int socketTimeout) {
        Performance.start("serverapi-post", relative);
        String fullUrl = relative.startsWith("http") ? relative : ServerPrefs.getSamplesServer(context) + relative;

        CommonPrefs prefs = new CommonPrefs(context);
        HttpRequest request = HttpRequest.create(context, HttpRequest.Method.POST, fullUrl).setDebugEnabled(true).setData(data);
        request.setToken(isbasicAuth? prefs.getOldToken() : prefs.getToken()).setIgnoreRedirects(ignoreRedirects);
        String tag =  System.currentTimeMillis() + "-" + UUID.randomUUID().toString();
        request.getExtraHeaders().put("X-Request-ID", tag);

        // Only the span around execute is timed; the millisecond difference is passed to
        // logRequest as the duration.
        Date start = new Date();
        HttpCodeAndStream stream = request.execute(connectionTimeout, socketTimeout);
        if(stream != null){
            stream.xRequestId = tag;
            stream.url = fullUrl;
            stream.data = data.toString();
        }

        // Any exception raised while reading the body or building the log line is swallowed here,
        // so logging never changes what this method returns.
        try {
            Date end = new Date();
            String response = stream != null ? stream.asString() : "";
            // The body is logged through maskCredentials, and getRequestLogline masks the token,
            // so neither the password fields nor the token appear in this log output.
            logRequest(context, fullUrl, "POST", stream.xRequestId, maskCredentials(data), response,(end.getTime() - start.getTime()));

        } catch (Exception ex) {
            //do nothing
        }
        Performance.end("serverapi-post");
        return stream;
    }

    /**
     * Masks the three credential keys on a copy made by re-parsing data's string form, so the
     * caller's object is not changed. For example, {"username":"a","password":"x"} is logged as
     * {"username":"a","password":"***"}. If re-parsing fails, the whole body is logged as "***",
     * so none of it is printed.
     */
    private static String maskCredentials(JSONObject data) {
        try {
            JSONObject copy = new JSONObject(data.toString());
            for (String key : new String[]{"password", "old_pass", "new_pass"}) {
                if (copy.has(key)) {
                    copy.put(key, "***");
                }
            }
            return copy.toString();
        } catch (JSONException e) {
            return "***";
        }
    }

    /**
     * Builds the full URL here, and the inner post sees the "http" prefix and does not add the
     * server again. The map becomes a flat JSON object, and both flags are false, so the current
     * token is sent and redirects are not ignored.
     */
    public HttpCodeAndStream post(Context context, String path, Map<String, String> params) {
        String sampleServer = ServerPrefs.getSamplesServer(context);
        String fullUrl = path.startsWith("http") ? path : sampleServer + path;
        return post(context, fullUrl, new JSONObject(params), false, false);
    }

    /**
     * Convenience form of the main POST helper with the current token and redirects not ignored.
     */
    public HttpCodeAndStream post(Context context, String path, JSONObject json) {
        return post(context, path, json, false, false);
    }

    /**
     * Default-timeout GET used by most read endpoints below.
     */
    protected HttpCodeAndStream get(Context context, String relative) {
        return get(context, relative, Config.DEFAULT_HTTP_CONNECTION_TIMEOUT, Config.DEFAULT_HTTP_SOCKET_TIMEOUT);
    }

    /**
     * Follows the same flow as post but with no body: no data is set on the request or the stream,
     * and null goes to logRequest as the request data, so no body line is logged.
     */
    protected HttpCodeAndStream get(Context context, String relative, int connectionTimeout, int socketTimeout) {
        String fullUrl = relative.startsWith("http") ? relative : ServerPrefs.getSamplesServer(context) + relative;

        CommonPrefs prefs = new CommonPrefs(context);
        HttpRequest request = HttpRequest.create(context, HttpRequest.Method.GET, fullUrl).setDebugEnabled(true);
        request.setToken(prefs.getToken());
        String tag = System.currentTimeMillis() + "-" + UUID.randomUUID().toString();
        request.getExtraHeaders().put("X-Request-ID", tag);

        Date start = new Date();
        HttpCodeAndStream stream = request.execute(connectionTimeout, socketTimeout);
        if(stream != null){
            stream.xRequestId = tag;
            stream.url = fullUrl;
        }
        try {
            Date end = new Date();
            String response = stream != null ? stream.asString() : "";
            logRequest(context, fullUrl, "GET", stream.xRequestId, null, response, end.getTime() - start.getTime());

        } catch (Exception ex) {
            //do nothing
        }
        return stream;
    }

    /**
     * Sends a DELETE with the current token and default timeouts. Like patch it writes no request
     * log line, but it does write the full URL to the Android log under TAG.
     */
    protected HttpCodeAndStream delete(Context context, String relative) {
        Performance.start("serverapi-delete", relative);
        String fullUrl = relative.startsWith("http") ? relative : ServerPrefs.getSamplesServer(context) + relative;

        CommonPrefs prefs = new CommonPrefs(context);
        HttpRequest request = HttpRequest.create(context, HttpRequest.Method.DELETE, fullUrl).setDebugEnabled(true);
        request.setToken(prefs.getToken());
        String tag =  System.currentTimeMillis() + "-" + UUID.randomUUID().toString();
        request.getExtraHeaders().put("X-Request-ID", tag);

        Log.d(TAG, "TESTING: onDelete.  REQUEST = " + fullUrl);

        HttpCodeAndStream stream = request.execute();
        if(stream != null){
            stream.xRequestId = tag;
            stream.url = fullUrl;
        }
        Performance.end("serverapi-delete");
        return stream;
    }

    /**
     * Returns true only for a non-null stream whose code is exactly 200; any other status,
     * including other 2xx codes, counts as failure.
     */
    public boolean postUserFeedback(Context context, JSONObject data) {
        HttpCodeAndStream stream = post(context,  "/v1/user/feedback", data, false, false);
        return stream != null && stream.code == HttpURLConnection.HTTP_OK;
    }

    /**
     * Posts the client id to the auth server's logout path using the old token, because
     * isbasicAuth is true; the response is not read.
     */
    public void postLogout(Context context) {
        post(context, ServerPrefs.getAuthServer(context) + "/logout", JSONUtils.toJSONObject(Utils.toMap("client_id", getAppId())), false, true);
    }

    /**
     * Holds the result of postLogin. failed starts as true, so an untouched instance reads as
     * failed, and the noconnection and isUnAuthorized flags separate a missing network and a 404
     * from other failures.
     */
    public static class LoginResponse  {

        private boolean failed = true;
        private String token;
        private BaseErrorModel baseErrorModel;
        private boolean noconnection = false;
        private boolean isUnAuthorized = false;

        public boolean isUnAuthorized() {
            return isUnAuthorized;
        }

        public void setIsUnAuthorized(boolean isUnAuthorized) {
            this.isUnAuthorized = isUnAuthorized;
        }

        public String getToken() {
            return token;
        }

        /**
         * Also sets failed from whether the token is null; postLogin follows each setToken with
         * setFailed(false), and that later call decides the final value.
         */
        public void setToken(String token) {
            this.failed = token != null;
            this.token = token;
        }

        public BaseErrorModel getBaseErrorModel() {
            return baseErrorModel;
        }

        public void setBaseErrorModel(BaseErrorModel baseErrorModel) {
            this.baseErrorModel = baseErrorModel;
        }

        public boolean isFailed() {
            return failed;
        }

        public void setFailed(boolean failed) {
            this.failed = failed;
        }

        public boolean isNoConnection() {
            return noconnection;
        }

        public void setNoConnection(boolean noconnection) {
            this.noconnection = noconnection;
        }
    }

    /**
     * Posts username and password with the quick timeouts and with redirects ignored, then sorts
     * the outcome into one of five results. A null stream means no connection and a 404 means
     * unauthorized. A 302 gives a token parsed from Location and saved to prefs, a 200 gives the
     * token from the JSON "code" field, and any other code means failed, with the parsed error
     * model kept when there is one.
     */
    public LoginResponse postLogin(Context context, String email, String password) {
        String fullUrl = ServerPrefs.getAuthServer(context) + "/login?response_type=token&client_id=" + getAppId() + "&redirect_uri=" + URLEncoder.encode("https://internal.vendor.example/android/auth") + "&scope=" + getScopes();
        HttpCodeAndStream stream = post(context, fullUrl, JSONUtils.toJSONObject(Utils.toMap("username", email, "password", password)), true, false, Config.QUICK_HTTP_CONNECTION_TIMEOUT, Config.QUICK_HTTP_SOCKET_TIMEOUT);

        // The branches below test this wrapper's code; the body is parsed through modelParser here
        // as it is for any endpoint.
        ServerAPIResponse response = new ServerAPIResponse(stream);

        LoginResponse result = new LoginResponse();

        if (response.isConnectionError()) {
            result.setFailed(true);
            result.setNoConnection(true);
            return result;
        }

        // A 404 from the login endpoint is treated as bad credentials rather than a generic
        // failure.
        if (response.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            result.setFailed(true);
            result.setIsUnAuthorized(true);
            return result;
        }
        if (response.getCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
            // The token arrives inside the Location header's access_token parameter.
            String location = stream.headers.get("Location");

            log.d("code " + HttpURLConnection.HTTP_MOVED_TEMP + "! location received");
            // Example: for "#access_token=abc&state=x", indexOf returns 1 and skipping 13
            // characters gives 14. The next "&" is at 17, so the token is "abc"; with no later
            // "&", the rest of the string is taken.
            int start = location.indexOf("access_token");

            if (start == -1) {
                log.w("access token missing");
                result.setFailed(true);
                return result;
            }

            // skip past "access_token="
            start += "access_token".length() + 1;
            int end = location.indexOf("&", start);
            String token = end < 0 ? location.substring(start) : location.substring(start, end);

            log.d("token received");
            result.setToken(token);

            CommonPrefs prefs = new CommonPrefs(context);
            // Only this branch stores the token in CommonPrefs, and later get, patch, delete and
            // non-basic post calls read it from there.
            prefs.setToken(token);

            result.setFailed(false);
            return result;

        } else if (response.getCode() == HttpURLConnection.HTTP_OK) {
            // The 200 branch returns the "code" value without storing it; invalid JSON or a
            // missing key falls through to the failed result at the end.
            String responseString = stream.asString();
            log.d("post login response received");
            try {
                JSONObject json = new JSONObject(responseString);
                String token = json.getString("code");
                result.setToken(token);
                result.setFailed(false);
                return result;

            } catch (JSONException e) {
                //do nothing. will return failed below
            }

        } else {
            if (response.isError()) {
                // The parsed model is cast to BaseErrorModel, which ServerAPIResponse has already
                // stamped with the HTTP status.
                result.setBaseErrorModel((BaseErrorModel) response.getModel());

            } else {
                log.e("post login not 200");
            }
        }

        // Reached by the 200 case with unreadable JSON and by every status not handled above.
        result.setFailed(true);
        return result;
    }

    /**
     * Used as client_id in both the login URL and the logout body.
     */
    public abstract String getAppId();

    public abstract String getAppSecret();

    /**
     * The enum content is whatever modelParser produces from the response body.
     */
    public BaseServerResponse getEnum(Context context, String key) {
        String fullUrl = "/v1/enums/" + key;
        HttpCodeAndStream stream = get(context,  fullUrl);
        ServerAPIResponse response = new ServerAPIResponse(stream);
        return response;
    }

    /**
     * Uses the status-only constructor, so the body is logged but not parsed and the model is
     * null.
     */
    public BaseServerResponse forgotPassword(Context context, String email) {
        String fullUrl = "/v1/user/forgot-password";
        HttpCodeAndStream stream = post(context, fullUrl, Utils.toMap("username", email));
        return new ServerAPIResponse(stream, null);
    }

    /**
     * The params go to Utils.toJson, and a "birthday" entry, if present, is rewritten before the
     * PATCH.
     */
    public BaseServerResponse updateUser(Context context, String... params) {
        String fullUrl = "/v1/user";
        JSONObject json = Utils.toJson(params);
        try {
            // The birthday is expected as "year month day" separated by spaces with a zero-based
            // month, so "1990 0 15" becomes 15 January 1990 at 12:00 and is then formatted by
            // DateUtils.asISODate. Without a birthday key, getString throws JSONException and the
            // JSON is sent as built.
            String joda = json.getString("birthday");
            // Joda is initialised here, before LocalDateTime is used below.
            JodaTimeAndroid.init(context);
            String[] dateParts = joda.split(" ");
            int year = Integer.valueOf(dateParts[0]);
            // Converts the zero-based month to Joda's range of 1 to 12; for example, 11 becomes
            // December.
            int month = Integer.valueOf(dateParts[1]) + 1;
            int day = Integer.valueOf(dateParts[2]);
            LocalDateTime date = new LocalDateTime(year, month, day, 12, 0, 0);
            Date rightDate = date.toDate();
            json.put("birthday", DateUtils.asISODate(rightDate));
        } catch (JSONException ex) {
            //do nothing
        }
        HttpCodeAndStream stream = patch(context, fullUrl, json);
        return new ServerAPIResponse(stream);
    }

    /**
     * The body is a flat string map, so every value, including the i2s configuration, is sent as a
     * JSON string under the server's key names.
     */
    public BaseServerResponse validateCalibration(Context context, String deviceId, String sampleWhiteTakenAt, String sampleWhite, String sampleWhiteDark, String sampleWhiteGradient, String i2sConfig) {
        String fullUrl = "/v1/device/" + deviceId + "/user_calibration";
        HttpCodeAndStream stream = post(context, fullUrl, Utils.toMap("sampled_white_at", sampleWhiteTakenAt,
                "sample_white", sampleWhite, "sample_white_dark", sampleWhiteDark, "sample_white_gradient", sampleWhiteGradient,
                "i2s_tag_config", i2sConfig));
        return new ServerAPIResponse(stream);
    }

    /**
     * Status-only result: the body is logged but not parsed.
     */
    public BaseServerResponse activateAccount(Context context, String email) {
        String fullUrl = "/v1/user/activate-account";
        HttpCodeAndStream stream = post(context, fullUrl, Utils.toMap("username", email));
        return new ServerAPIResponse(stream, null);
    }

    /**
     * old_pass and new_pass are among the keys maskCredentials hides in the request log; only the
     * status code is kept.
     */
    public BaseServerResponse changePassword(Context context, String oldPassword, String newPassword) {
        String fullUrl = "/v1/user/change_pass";
        HttpCodeAndStream stream = post(context, fullUrl, Utils.toMap("old_pass", oldPassword, "new_pass", newPassword));
        return new ServerAPIResponse(stream, null);
    }

    /**
     * Parsed through modelParser like the other read endpoints.
     */
    public BaseServerResponse getUserFeedback(Context context) {
        String fullUrl = "/v1/user/feedback";
        HttpCodeAndStream stream = get(context, fullUrl);
        return new ServerAPIResponse(stream);
    }

    public BaseServerResponse userMe(Context context) {
        String fullUrl = "/v1/user/me";
        HttpCodeAndStream stream = get(context, fullUrl);
        return new ServerAPIResponse(stream);
    }

    /**
     * Both query values are encoded with HttpRequest.urlEncode, so characters such as "&" or
     * spaces inside a version string stay within their own parameter.
     */
    public BaseServerResponse getFirmwareUpgrade(Context context, String deviceId, String localVersions, String compressionVersion) {
        String fullUrl = "/v1/device/" + deviceId + "/firmware-upgrade?versions=" + HttpRequest.urlEncode(localVersions) + "&compression_version=" + HttpRequest.urlEncode(compressionVersion);
        HttpCodeAndStream stream = get(context, fullUrl);
        return new ServerAPIResponse(stream);
    }


    /**
     * Only the status code is kept; the body is logged but not parsed.
     */
    public BaseServerResponse signTermsAndConditions(Context context, String termsVersion) {
        String fullUrl = "/v1/user/sign-terms";
        HttpCodeAndStream stream = post(context, fullUrl, Utils.toMap("terms_version", termsVersion));
        return new ServerAPIResponse(stream, null);
    }

    /**
     * All five checksums are posted as strings, and the reply is parsed into a model.
     */
    public BaseServerResponse reportFirmwareParamsChecksum(Context context, String compressionVersion, String deviceId, String binsChecksum, String centersChecksum, String deadPixelsIndicesChecksum, String nPixelsPerBinChecksum) {
        String fullUrl = "/v1/device/" + deviceId + "/firmware-params-checksum";
        HttpCodeAndStream stream = post(context, fullUrl, Utils.toMap("compression_version", compressionVersion,
                "bins_checksum", binsChecksum, "centers_checksum", centersChecksum,
                "dead_pixels_indices_checksum", deadPixelsIndicesChecksum, "n_pixels_per_bin_checksum", nPixelsPerBinChecksum));
        return new ServerAPIResponse(stream);
    }

    /**
     * Reads the accessories for one device id and parses the reply.
     */
    public BaseServerResponse getAccessoriesSerial(Context context, String deviceId) {
        String fullUrl = "/v1/device/" + deviceId + "/accessories";
        HttpCodeAndStream stream = get(context, fullUrl);
        return new ServerAPIResponse(stream);
    }

    /**
     * An inner class, so it can reach the enclosing API's modelParser and logger.
     */
    protected class ServerAPIResponse extends BaseServerResponse {

        /**
         * Full parse path. A null stream, a 608 code, a parse failure and a normal reply each
         * leave a different combination of code, model and data.
         */
        public ServerAPIResponse(HttpCodeAndStream stream) {
            // A null stream becomes code -1 with a no_connection error model and a fixed message,
            // so callers get an error model rather than a null model.
            if (stream == null) {
                setCode(-1);
                BaseErrorModel model = new BaseErrorModel();
                model.setErrorMessage("An internet connection is required");
                model.setErrorType("no_connection");
                model.setErrorCode(-1);
                setModel(model);
                return;
            }

            // 608 is treated as a timeout: the body is not read, the string is set to "Timeout",
            // and no model is set.
            if(stream.code == 608){ // Timeout
                setCode(stream.code);
                setHcasString("Timeout");
                setData(stream.data);
                setUrl(stream.url);
                setxRequestId(stream.xRequestId);
                return;
            }

            // The status, raw text, request id, sent data and URL are copied before parsing, so
            // all of them except data survive a parse failure.
            setCode(stream.code);
            String responseString = stream.asString();
            setHcasString(responseString);
            setxRequestId(stream.xRequestId);
            setData(stream.data);
            setUrl(stream.url);

            try {
                BaseModel model = modelParser.parse(responseString);
                setModel(model);
                if (getModel() instanceof BaseErrorModel) {
                    BaseErrorModel errorModel = (BaseErrorModel) getModel();
                    // The error model's code is replaced by the HTTP status; for example, an error
                    // body returned with 400 reports 400.
                    errorModel.setErrorCode(getCode());
                    log.d("parsing error response:\n" + errorModel.toString());
                }
            } catch (Exception ex) {
                // Any parser exception becomes code 399 with a null model, and the exception text
                // replaces the sent body in data.
                setCode(399);  // parsing error
                setHcasString(responseString);
                setModel(null);
                setData(ex.toString());

                log.d("parsing Exception:\n" + ex.getMessage());
            }
        }

        /**
         * Status-only form: the caller supplies the model, and every call here passes null. A null
         * stream returns at once, leaving the response as BaseServerResponse constructed it.
         */
        public ServerAPIResponse(HttpCodeAndStream stream, BaseModel model) {
            if (stream == null) {
                return;
            }
            setCode(stream.code);
            setModel(model);
            log.d("response:\n" + stream.asString());
        }
    }

    /**
     * Uses the quick timeouts instead of the defaults.
     */
    public BaseServerResponse getRolloutConfig(Context context) {
        String fullUrl = "/v1/rollout_config";
        HttpCodeAndStream stream = get(context, fullUrl, Config.QUICK_HTTP_CONNECTION_TIMEOUT, Config.QUICK_HTTP_SOCKET_TIMEOUT);
        return new ServerAPIResponse(stream);
    }

    /**
     * Fetches all collections and parses the reply.
     */
    public BaseServerResponse getCollections(Context context) {
        String fullUrl = "/v1/collections";
        HttpCodeAndStream stream = get(context, fullUrl);
        return new ServerAPIResponse(stream);
    }

    /**
     * The JSON is built by hand so is_workshop stays a boolean. null is returned only when a put
     * throws JSONException.
     */
    public BaseServerResponse addCollection(Context context, String name, String description, boolean is_workshop, String photo, String scioVersion,
                                            String scio_version_from_device_id) {
        String fullUrl = "/v1/collections";
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("description", description);
            json.put("is_workshop", is_workshop);
            json.put("photo", photo);
            json.put("scio_version", scioVersion);
            json.put("scio_version_from_device_id", scio_version_from_device_id);

            HttpCodeAndStream stream = post(context, fullUrl, json, false, false);
            return new ServerAPIResponse(stream);
        } catch (JSONException ex) {
            //do nothing
        }
        return null;
    }

    /**
     * Sent as a PATCH to the collection's own path; null is returned only when a put throws
     * JSONException.
     */
    public BaseServerResponse editCollection(Context context, String id, String name, String description, boolean is_workshop, String photo) {
        String fullUrl = "/v1/collections/" + id;
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("description", description);
            json.put("is_workshop", is_workshop);
            json.put("photo", photo);
            HttpCodeAndStream stream = patch(context, fullUrl, json);
            return new ServerAPIResponse(stream);
        } catch (JSONException ex) {
            //do nothing
        }
        return null;
    }

    /**
     * The body comes from the attribute's getJson for this collection id.
     */
    public BaseServerResponse addAttribute(Context context, String collectionId, CollectionAttributeModel attribute) {
        String fullUrl = "/v1/collections/" + collectionId + "/attributes";
        HttpCodeAndStream stream = post(context, fullUrl, attribute.getJson(collectionId), false, false);
        return new ServerAPIResponse(stream);
    }

    /**
     * Posts the enum's JSON to the enums collection.
     */
    public BaseServerResponse addEnum(Context context, EnumModel enumModel) {
        String fullUrl = "/v1/enums";
        HttpCodeAndStream stream = post(context, fullUrl, enumModel.getJson(), false, false);
        return new ServerAPIResponse(stream);
    }

    /**
     * The id in the path comes from enumModel.getId(), and the same model supplies the PATCH body.
     */
    public BaseServerResponse editEnum(Context context, EnumModel enumModel) {
        String fullUrl = "/v1/enums/" + enumModel.getId();
        HttpCodeAndStream stream = patch(context, fullUrl, enumModel.getJson());
        return new ServerAPIResponse(stream);
    }

    public BaseServerResponse getIncrementalRecords(Context context, String collectionId, String incrementalParamOrig) {
        // prev_data is always sent: a null becomes the literal "no data", which UTF-8 encoding
        // turns into "no+data". Java guarantees UTF-8 support, so the catch below does not run for
        // this charset.
        String incrementalParam = incrementalParamOrig == null ? "no data" : incrementalParamOrig;
        try {
            incrementalParam = URLEncoder.encode(incrementalParam, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //do nothing
        }

        // The "after get" mark separates network time from the time spent building and parsing the
        // response.
        Performance.start("serverapi-getrecords", null);
        String fullUrl = "/v1/collections/" + collectionId + "/records?prev_data=" + incrementalParam;
        HttpCodeAndStream stream = get(context, fullUrl);
        Performance.mark("serverapi-getrecords", "after get");
        ServerAPIResponse toRet = new ServerAPIResponse(stream);
        Performance.end("serverapi-getrecords");
        return toRet;
    }

    /**
     * The same timed flow as the incremental fetch, but with no prev_data parameter.
     */
    public BaseServerResponse getRecords(Context context, String collectionId) {
        Performance.start("serverapi-getrecords", null);
        String fullUrl = "/v1/collections/" + collectionId + "/records";
        HttpCodeAndStream stream = get(context, fullUrl);
        Performance.mark("serverapi-getrecords", "after get");
        ServerAPIResponse toRet = new ServerAPIResponse(stream);
        Performance.end("serverapi-getrecords");
        return toRet;
    }

    /**
     * The path is built from the record's collection id and its own id; only the status code is
     * kept.
     */
    public BaseServerResponse deleteRecord(Context context, RecordModel recordModel) {
        String fullUrl = "/v1/collections/" + recordModel.getCollectionId() + "/records/" + recordModel.getId();
        HttpCodeAndStream stream = delete(context, fullUrl);
        return new ServerAPIResponse(stream, null);
    }

    /**
     * The record JSON is posted exactly as given.
     */
    public BaseServerResponse newRecord(Context context, String collectionId, JSONObject record) {
        String fullUrl = "/v1/collections/" + collectionId + "/records";
        HttpCodeAndStream stream = post(context, fullUrl, record, false, false);
        return new ServerAPIResponse(stream);
    }

    /**
     * Applies a model to one input through the apply endpoint.
     */
    public BaseServerResponse testModel(Context context, JSONObject json) {
        String fullUrl = "/v1/sdk/models/apply";
        HttpCodeAndStream stream = post(context, fullUrl, json, false, false);
        return new ServerAPIResponse(stream);
    }

    /**
     * Applies models through the apply-many endpoint with the caller's JSON.
     */
    public BaseServerResponse testModelMany(Context context, JSONObject json) {
        String fullUrl = "/v1/sdk/models/apply-many";
        HttpCodeAndStream stream = post(context, fullUrl, json, false, false);
        return new ServerAPIResponse(stream);
    }

    /**
     * Uses the "serverapi-getrecords" timer key, which getRecords, getIncrementalRecords and
     * deleteModel also use.
     */
    public BaseServerResponse getModels(Context context, String collectionId) {
        Performance.start("serverapi-getrecords", null);
        String fullUrl = "/v1/sdk/models?collection_id=" + collectionId;
        HttpCodeAndStream stream = get(context, fullUrl);
        Performance.mark("serverapi-getrecords", "after get");
        ServerAPIResponse toRet = new ServerAPIResponse(stream);
        Performance.end("serverapi-getrecords");
        return toRet;
    }

    /**
     * Sends the DELETE and parses its reply through the full constructor, under the shared
     * "serverapi-getrecords" timer.
     */
    public BaseServerResponse deleteModel(Context context, String modelId) {
        Performance.start("serverapi-getrecords", null);
        String fullUrl = "/v1/sdk/model/" + modelId;
        HttpCodeAndStream stream = delete(context, fullUrl);
        Performance.mark("serverapi-getrecords", "after get");
        ServerAPIResponse toRet = new ServerAPIResponse(stream);
        Performance.end("serverapi-getrecords");
        return toRet;
    }

    /**
     * Requests a model with a fixed preprocessing chain, sent in order as Log, Derivative of order
     * 1, then SNV, and with an empty filter list. On JSONException the stack trace is printed and
     * null is returned.
     */
    public BaseServerResponse createModel(Context context, String collectionId, String attrId) {
        String fullUrl = "/v1/sdk/models";
        JSONObject data = new JSONObject();
        try {
            data.put("collection_id", collectionId);
            data.put("target_attribute_id", attrId);
            JSONArray preProc = new JSONArray();
            JSONObject logObj = new JSONObject();
            logObj.put("name", "Log");
            JSONObject derivObj = new JSONObject();
            derivObj.put("name", "Derivative");
            derivObj.put("order", 1);
            JSONObject snvObj = new JSONObject();
            snvObj.put("name", "SNV");
            preProc.put(logObj);
            preProc.put(derivObj);
            preProc.put(snvObj);
            data.put("preproc", preProc);
            data.put("filters", new JSONArray());
            HttpCodeAndStream stream = post(context, fullUrl, data, false, false);
            return new ServerAPIResponse(stream);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Logs the scan id to the Android log, then keeps only the status code of the DELETE.
     */
    public BaseServerResponse deleteScan(Context context, String scanId) {
        String fullUrl = "/v1/consumer/scan/" + scanId;
        Log.d(TAG, "TESTING: onDeleteScan: " + scanId);
        HttpCodeAndStream stream = delete(context, fullUrl);
        return new ServerAPIResponse(stream, null);
    }

    /**
     * Fetches a job by id and parses the reply into a model.
     */
    public BaseServerResponse checkJob(Context context, String jobId) {

        String fullUrl = "/v1/jobs/" + jobId;

        HttpCodeAndStream stream = get(context, fullUrl);
        return new ServerAPIResponse(stream);
    }

    /**
     * Builds a 200 response from a string without any network call; the bytes use the platform
     * default charset, and no URL, request id or headers are set on it.
     */
    @NonNull
    protected HttpCodeAndStream getFakeResponse(String response) {
        HttpCodeAndStream fakeResponse = new HttpCodeAndStream();
        fakeResponse.code = HttpURLConnection.HTTP_OK;
        fakeResponse.inputStream = new ByteArrayInputStream(response.getBytes());
        return fakeResponse;
    }

    /**
     * Reads the version for one device id and parses the reply.
     */
    public BaseServerResponse getScioVersion(Context context, String deviceId) {
        String fullUrl = "/v1/sdk/device/" + deviceId + "/scio_version";
        HttpCodeAndStream stream = get(context, fullUrl);
        return new ServerAPIResponse(stream);
    }

    /**
     * Plain GET whose reply is parsed through modelParser.
     */
    public BaseServerResponse getVersionStatus(Context context) {
        String fullUrl = "/v1/client_version_status";
        HttpCodeAndStream stream = get(context, fullUrl);
        return new ServerAPIResponse(stream);
    }


    /**
     * Default logging that skips the remote hook; post and get both use this form, so withLoggly
     * is false for them.
     */
    protected void logRequest(Context context, String fullUrl, String requestType, String tag, String requestData, String response, long timing) {
        logRequest(context, fullUrl, requestType, tag, requestData, response, timing, false);
    }

    /**
     * Writes the request line, then the body when one is given, and forwards to logglyRequest only
     * when withLoggly is true.
     */
    protected void logRequest(Context context, String fullUrl, String requestType, String tag, String requestData, String response, long timing, boolean withLoggly) {
        String message = getRequestLogline(context, fullUrl, requestType, tag, response, timing);
        log.d(message);

        if(requestData != null){
            log.d("Request Body: " + requestData);
        }

        if(!withLoggly){
            return;
        }

        logglyRequest(context, fullUrl, requestType, tag, requestData, response, timing);
    }

    /**
     * The token is always printed as "***". response has to be non-null because its length is
     * read, and post and get pass "" when there is no stream.
     */
    protected String getRequestLogline(Context context, String fullUrl, String requestType, String tag, String response, long timing) {
        String message = "URL: " + fullUrl + "\n" +
                "Method: " + requestType + "\n" +
                "Token: ***\n" +
                "RequestID: " + tag + "\n" +
                "Duration: " + timing + "\n" +
                "Response Size:" + response.length() + "\n" +
                "Response: " + response;
        return message;
    }

}
