/*
 * Wraps the SCiO cloud REST API for the SDK: each call builds an OkHttp request with getUrl and
 * addCommonHeaders, runs it through an HttpHandler subclass and reports the parsed JSON to a
 * callback from the caller. Timeouts reach callbacks as code 522 and JSON failures as 999. The
 * access token, username and calibration thresholds live in preference stores. modelStateInfo is
 * state held by each instance: model-list and analyze replies replace it, and the next multi-model
 * analyze sends it back, so earlier calls shape later requests. Failures go to logError or
 * logException, which attach the stored username and the package name.
 */
package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.config.Config;
import com.jalvotec.android.logging.LogglyProvider;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeManyCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudCPModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudSCiOVersionCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudUserCallback;
import com.jalvotec.android.sdk.communication.HttpHandler;
import com.jalvotec.android.sdk.config.ScioCloudPreferences;
import com.jalvotec.android.sdk.config.ScioDevicePreferences;
import com.jalvotec.android.sdk.model.CalibrationThresholds;
import com.jalvotec.android.sdk.model.ScioCPModel;
import com.jalvotec.android.sdk.model.ScioModel;
import com.jalvotec.android.sdk.model.ScioReading;
import com.jalvotec.android.sdk.model.ScioSpectrum;
import com.jalvotec.android.sdk.model.ScioUser;
import com.jalvotec.android.sdk.model.attribute.ScioAttribute;
import com.jalvotec.android.sdk.model.attribute.ScioNumericAttribute;
import com.jalvotec.android.sdk.model.attribute.ScioStringAttribute;
import com.github.tony19.timber.loggly.LogglyTree;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Internal implementation for ScioCloud
 * <p/>
 * Attention! Not to be used outside of the SDK!
 *
 */
public class ScioInternalCloud {

    private static final Logger log = Logger.getLogger(ScioInternalCloud.class, "sdk");
    private static final String TAG = "ContentValues";

    private Context context;
    private ScioCloudPreferences preferences;
    /**
     * Sorted list saved by the last successful getModels call. It stays null until one succeeds,
     * and getStoredModel searches it by id.
     */
    private List<ScioModel> storedModelList;

    /**
     * State from the server, carried between calls. Each getModels or analyze reply replaces it,
     * and it becomes null if that reply has no state_info object. The multi-model request sends it
     * as a string, and clearScans resets it to an empty object.
     */
    private JSONObject modelStateInfo = new JSONObject();

    /**
     * 86,400,000 ms, which fits in an int. It is the minimum age before the calibration thresholds
     * are fetched again.
     */
    private static final int ONE_DAY_IN_MILLISECONDS = 1000 * 60 * 60 * 24;

    public ScioInternalCloud(Context context) {
        this(context, false);
    }

    /**
     * The preference store is built first because the background check and the threshold refresh
     * both read it. With initial true, the first such construction in the process starts a thread
     * that sets the server index to 0 and then checks the user. The static marker is set only
     * after that work is started, so later initial constructions skip it once it is set. The
     * threshold refresh runs on every construction.
     */
    public ScioInternalCloud(Context context, boolean initial) {
        this.context = context;
        this.preferences = new ScioCloudPreferences(context);

        // A Timber tree is planted each time an instance is constructed.
        Timber.plant(new LogglyTree("YOUR_LOGGLY_TOKEN"));
        if (initial && RESET_SERVER == null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    preferences.setServerIndex(0);
                    checkServerStatus();
                    RESET_SERVER = new Object();
                }
            });
            t.start();
        }
        handleUpdateCalibrationThresholds();
    }

    /**
     * Shared by the whole process: null until the background thread of an initial construction has
     * started its server check.
     */
    private static Object RESET_SERVER = null;

    /**
     * Confirms the server answers by fetching the current user and storing the username. On a 522
     * timeout it retries exactly once. Any other error, and any failure of the retry, is dropped
     * without a callback.
     */
    private void checkServerStatus() {
        getScioUser(new ScioCloudUserCallback() {

            @Override
            public void onSuccess(ScioUser user) {
                preferences.setUsername(user.getUsername());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == 522) {
                    log.d("checkServerStatus: got connection timeout!");
                    // try again:
                    getScioUser(new ScioCloudUserCallback() {

                        @Override
                        public void onSuccess(ScioUser user) {
                            preferences.setUsername(user.getUsername());
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                }
            }
        });
    }

    /**
     * True whenever any token string is stored, with no check of its validity. addCommonHeaders
     * uses the same test to decide whether to add the Authorization header.
     */
    public boolean hasAccessToken() {
        return preferences.getAccessToken() != null;
    }


    /**
     * Order matters: invalidateToken builds its logout request, Authorization header included,
     * before this method returns. The request therefore still carries the old token even though
     * the store is cleared on the next line.
     */
    public void deleteAccessToken() {
        invalidateToken();
        preferences.storeAccessToken(null);
    }

    /**
     * Posts the app id to /logout on the auth server. The reply body is ignored and failures are
     * only logged. If the JSON body cannot be built, no request is sent at all.
     */
    private void invalidateToken() {
        String json = "";
        try {
            JSONObject jas = new JSONObject();
            jas.put("client_id", preferences.getAppId());
            json = jas.toString();
        } catch (JSONException e) {
            return;
        }

        String url = getUrl("/logout", true);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                json);
        Request.Builder builder = new Request.Builder()
                .post(body)
                .url(url);
        addCommonHeaders(builder, false);

        new HttpHandler(context, builder.build()) {
            @Override
            public void onResponse(String response) {
            }

            @Override
            public void onError(Integer errorCode, String errorReason, String errorMessage) {
                logError(errorCode, "deleteAccessToken", errorMessage);
            }

            @Override
            public void onTimeout(String errorMessage) {
                logError(522, "deleteAccessToken", errorMessage);
            }
        }.execute();
    }

    /**
     * Drops the carried state, so the next multi-model analyze sends an empty state_info object.
     */
    public void clearScans() {
        modelStateInfo = new JSONObject();
    }


    /**
     * Get the SCiO model version
     *
     * @param deviceId
     * @param scioCloudSCiOVersionCallback callback
     */
    public void getScioVersion(String deviceId, final ScioCloudSCiOVersionCallback scioCloudSCiOVersionCallback) {
        // The device id is joined into the path as given, with no encoding. API version 1 is used
        // through the two-argument getUrl.
        String url = getUrl("/sdk/device/" + deviceId + "/scio_version", false);
        Request.Builder builder = new Request.Builder().get().url(url);
        addCommonHeaders(builder, true);
        new HttpHandler(context, builder.build()) {
            @Override
            public void onResponse(String response) {
                try {

                    String scioVersion = parseScioVersionResponse(response);
                    scioCloudSCiOVersionCallback.onSuccess(scioVersion);

                } catch (JSONException e) {
                    logException(e, 999, "getScioVersion");
                    scioCloudSCiOVersionCallback.onError(999, "JSONException");
                }
            }

            @Override
            public void onError(Integer errorCode, String errorReason, String errorMessage) {
                log.e("Error reading current user. msg=" + errorMessage);
                logError(errorCode, "getScioVersion", errorMessage);
                scioCloudSCiOVersionCallback.onError(errorCode, errorMessage);
            }

            @Override
            public void onTimeout(String errorMessage) {
                logError(522, "getScioVersion", errorMessage);
                scioCloudSCiOVersionCallback.onError(522, "Timeout");
            }
        }.execute();
    }


    /**
     * Fetch the current user information
     *
     * @param scioCloudUserCallback callback
     */
    public void getScioUser(final ScioCloudUserCallback scioCloudUserCallback) {
        String url = getUrl("/user/me", false);
        Request.Builder builder = new Request.Builder().get().url(url);
        addCommonHeaders(builder, true);
        new HttpHandler(context, builder.build()) {
            @Override
            public void onResponse(String response) {
                try {

                    // The username is stored before the callback runs, which keeps the field that
                    // logError and logException send current.
                    ScioUser scioUser = parseUserResponse(response);
                    preferences.setUsername(scioUser.getUsername());
                    scioCloudUserCallback.onSuccess(scioUser);

                } catch (JSONException e) {
                    logException(e, 999, "getScioUser");
                    scioCloudUserCallback.onError(999, "JSONException");
                }
            }

            @Override
            public void onError(Integer errorCode, String errorReason, String errorMessage) {
                log.e("Error reading current user. msg=" + errorMessage);
                logError(errorCode, "getScioUser", errorMessage);
                scioCloudUserCallback.onError(errorCode, errorMessage);
            }

            @Override
            public void onTimeout(String errorMessage) {
                logError(522, "getScioUser", errorMessage);
                scioCloudUserCallback.onError(522, "Timeout");
            }
        }.execute();
    }

    /**
     * Get a list of all the models available to this user.
     *
     * @param scioCloudModelsCallback callback
     */
    public void getModels(final ScioCloudModelsCallback scioCloudModelsCallback) {
        // API version 2: getUrl places the 2 between the base URL and the path.
        String url = getUrl("/sdk/models/by-client", false, 2);
        Request.Builder builder = new Request.Builder().get().url(url);
        addCommonHeaders(builder, true);
        new HttpHandler( context, builder.build()) {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d(TAG, "getModels::onResponse: " + response);
                    List<ScioModel> models = parseModelsResponse(response);
                    // Sorts by collection name ignoring case, so a model in collection "apple"
                    // comes before one in "Banana".
                    Collections.sort(models, new Comparator<ScioModel>() {
                        @Override
                        public int compare(ScioModel modelA, ScioModel modelB) {
                            return modelA.getCollectionName().compareToIgnoreCase(modelB.getCollectionName());
                        }
                    });
                    Log.d(TAG, "getModels::sorted: " + models.toString());

                    // Saved before the callback, so getStoredModel already sees the new list while
                    // onSuccess runs.
                    storedModelList = models;
                    scioCloudModelsCallback.onSuccess(models);
                } catch (JSONException e) {
                    logException(e, 999, "getModels");
                    scioCloudModelsCallback.onError(999, "JSONException");
                }
            }

            @Override
            public void onError(Integer errorCode, String errorReason, String errorMessage) {

                logError(errorCode, "getModels", errorMessage);
                scioCloudModelsCallback.onError(errorCode, errorMessage);
            }

            @Override
            public void onTimeout(String errorMessage) {
                logError(522, "getModels", errorMessage);
                scioCloudModelsCallback.onError(522, "Timeout");
            }
        }.execute();
    }

    /**
     * Get a list of all the CP models available to this user.
     *
     * @param scioCloudModelsCallback callback
     */
    public void getCPModels(final ScioCloudCPModelsCallback scioCloudModelsCallback) {
        String url = getUrl("/sdk/cp-models", false, 2);
        Request.Builder builder = new Request.Builder().get().url(url);
        addCommonHeaders(builder, true);
        new HttpHandler(context, builder.build()) {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d(TAG, "getCPModels::onResponse: " + response);
                    // Unlike getModels, a parse failure here goes to the callback without
                    // logException. The list is neither sorted nor stored.
                    List<ScioCPModel> models = parseCPModelsResponse(response);
                    scioCloudModelsCallback.onSuccess(models);
                } catch (JSONException e) {
                    scioCloudModelsCallback.onError(999, "JSONException");
                }
            }

            @Override
            public void onError(Integer errorCode, String errorReason, String errorMessage) {
                logError(errorCode, "getCPModels", errorMessage);
                scioCloudModelsCallback.onError(errorCode, errorMessage);
            }

            @Override
            public void onTimeout(String errorMessage) {
                logError(522, "getCPModels", errorMessage);
                scioCloudModelsCallback.onError(522, "Timeout");
            }
        }.execute();
    }

    /**
     * Single-model entry point; no collection id is sent. The callback gets the first model of the
     * server's results, or null when none come back.
     */
    public void analyze(ScioReading scioReading, String modelId, Map<String, Float> supplementaryData, ScioCloudAnalyzeCallback scioCloudAnalyzeCallback) {
        this.analyze(scioReading, null, modelId, supplementaryData, scioCloudAnalyzeCallback);
    }

    /**
     * Multi-model entry point through apply-many; no collection id is sent, and the request
     * carries modelStateInfo.
     */
    public void analyze(ScioReading scioReading, List<String> modelIds, ScioCloudAnalyzeManyCallback scioCloudAnalyzeCallback) {
        this.analyze(scioReading, null, modelIds, scioCloudAnalyzeCallback);
    }

    /**
     * Later requests use the new token, because addCommonHeaders reads the store each time it
     * builds headers.
     */
    public void setAccessToken(String newAccessToken) {
        preferences.storeAccessToken(newAccessToken);
    }

    /**
     * Fetches the device's calibration thresholds again at most about once a day. It only does so
     * when the config flag is on, a token is stored and the device preferences hold an aptina id.
     * The age check runs on a new thread. Example: a last update 25 hours ago gives 90,000,000 ms
     * > 86,400,000, so a fetch starts; 23 hours gives 82,800,000 and no fetch. Math.abs also
     * starts a fetch when the stored time lies more than a day in the future.
     */
    public void handleUpdateCalibrationThresholds() {
        if (Config.CHECK_CALIBRATION_THRESHOLDS) {
            // This local hides the cloud preferences field: inside this method, preferences means
            // the device store.
            final ScioDevicePreferences preferences = new ScioDevicePreferences(context);
            if (hasAccessToken() && preferences.getAptinaId() != null) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CalibrationThresholds calibrationThresholds = preferences.getCalibrationThresholds();
                        if (Math.abs(System.currentTimeMillis() - calibrationThresholds.getUpdateTime()) > ONE_DAY_IN_MILLISECONDS) {
                            getCalibrationThresholds(preferences.getAptinaId());
                        }
                    }
                });
                t.start();
            }
        }
    }

    /**
     * A missing reading or white reference fails with 405 before any JSON or network work, because
     * prepareAnalyzeJson dereferences the white reference.
     */
    private void analyze(final ScioReading scioReading, String collectionId, String modelId, Map<String, Float> supplementaryData, final ScioCloudAnalyzeCallback scioCloudAnalyzeCallback) {
        if (scioReading == null || scioReading.getWhiteReference() == null) {
            logError(405, "analyze", "Missing Scan reading or Calibration data");

            scioCloudAnalyzeCallback.onError(405, "Missing Scan reading or Calibration data");
            return;
        }

        final String json;
        try {
            json = prepareAnalyzeJson(scioReading, collectionId, modelId, supplementaryData);
        } catch (JSONException e1) {
            logException(e1, 999, "analyze");
            scioCloudAnalyzeCallback.onError(999, e1.getMessage());
            return;
        }

        String url = getUrl("/sdk/models/apply", false);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                json);
        Request.Builder builder = new Request.Builder()
                .post(body)
                .url(url);
        addCommonHeaders(builder, false);

        new HttpHandler(context, builder.build()) {
            @Override
            public void onResponse(String response) {
                log.d("analyze::onResponse: " + response);
                try {
                    JSONObject obj = new JSONObject(response);
                    // Replaced even when the key is absent, in which case optJSONObject leaves it
                    // null. The multi-model request then sends an empty object in its place.
                    modelStateInfo = obj.optJSONObject("state_info");
                    JSONArray jsonModels = obj.optJSONArray("model_results");
                    // getModels returns null rather than an empty list when there are no models,
                    // hence the null check below. A missing model_results array makes getModels
                    // throw, and the broad catch reports that as 999.
                    List<ScioModel> scioModels = getModels(jsonModels);
                    ScioModel scioResultModel = null;
                    if (scioModels != null) {
                        scioResultModel = scioModels.get(0);
                    }
                    scioCloudAnalyzeCallback.onSuccess(scioResultModel);
                } catch (Exception e) {
                    logException(e, 999, "analyze");
                    log.e("analyze::Exception:" + e.getMessage());
                    scioCloudAnalyzeCallback.onError(999, e.getMessage());
                }
            }

            @Override
            public void onError(Integer errorCode, String errorReason, String errorMessage) {
                log.d("analyze::onError:" + errorCode + " Reason=" + errorReason + " msg=" + errorMessage);
                logError(errorCode, "analyze", errorMessage);
                scioCloudAnalyzeCallback.onError(errorCode, errorMessage);
            }

            @Override
            public void onTimeout(String errorMessage) {
                logError(522, "analyze", errorMessage);
                scioCloudAnalyzeCallback.onError(522, "Timeout");
            }

        }.execute();

    }


    private void analyze(final ScioReading scioReading, String collectionId, List<String> modelsIds, final ScioCloudAnalyzeManyCallback scioCloudAnalyzeCallback) {
        if (scioReading == null || scioReading.getWhiteReference() == null) {
            logError(405, "analyze", "Missing Scan reading or Calibration");
            scioCloudAnalyzeCallback.onError(405, "Missing Scan reading or Calibration");
            return;
        }

        final String json;
        try {
            json = prepareAnalyzeJson(scioReading, collectionId, modelsIds);
        } catch (JSONException e1) {
            logException(e1, 999, "analyze");
            scioCloudAnalyzeCallback.onError(999, e1.getMessage());
            return;
        }
        String url = getUrl("/sdk/models/apply-many", false, 2);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"),
                json);
        Request.Builder builder = new Request.Builder()
                .post(body)
                .url(url);
        addCommonHeaders(builder, false);
        new HttpHandler( context, builder.build()) {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // The spectrum is removed only to keep the debug line short. state_info and
                    // model_results are read from the same object afterwards and are unaffected.
                    obj.remove("spectrum");
                    Log.d(TAG, "analyze::onResponse: " + obj.toString());
                    modelStateInfo = obj.optJSONObject("state_info");
                    JSONArray jsonModels = obj.optJSONArray("model_results");
                    List<ScioModel> scioModels = getModels(jsonModels);
                    // Passes null, not an empty list, when the reply held no models.
                    scioCloudAnalyzeCallback.onSuccess(scioModels);
                } catch (Exception e) {
                    Log.d(TAG, "analyze::Exception:" + e.getMessage());
                    logException(e, 999, "analyze");
                    scioCloudAnalyzeCallback.onError(999, e.getMessage());
                }
            }

            @Override
            public void onError(Integer errorCode, String errorReason, String errorMessage) {
                Log.d(TAG, "analyze::onError:" + errorCode + " Reason=" + errorReason + " msg=" + errorMessage);
                logError(errorCode, "analyze", errorMessage);
                scioCloudAnalyzeCallback.onError(errorCode, errorMessage);
            }

            @Override
            public void onTimeout(String errorMessage) {
                Log.d(TAG, "analyze::Timeout");
                logError(522, "analyze", errorMessage);
                scioCloudAnalyzeCallback.onError(522, "Timeout");
            }

        }.execute();
    }

    /**
     * Fetches thresholds for the given device and stores them in the device preferences. Nothing
     * reaches a caller: a parse failure, an error or a timeout is only logged.
     */
    private void getCalibrationThresholds(String scioDeviceId) {
        String url = getUrl("/device/calibration_thresholds?device_id=" + scioDeviceId, false);
        Request.Builder builder = new Request.Builder().get().url(url);
        addCommonHeaders(builder, true);
        new HttpHandler(context, builder.build()) {
            @Override
            public void onResponse(String response) {
                try {
                    CalibrationThresholds ct = parseCalibrationThresholdsResponse(response);
                    // A new device preferences instance is created inside the callback. The
                    // thresholds are stored only after a complete parse.
                    new ScioDevicePreferences(context).storeCalibrationThresholds(ct);
                } catch (JSONException e) {
                    logException(e, 999,"getCalibrationThresholds");
                }
            }
            @Override
            public void onError(Integer errorCode, String errorReason, String errorMessage) {
                logError(errorCode, "getCalibrationThresholds", errorMessage);
                log.d("getCalibrationThresholds::onError:" + errorCode + " reason=" + errorReason + " message=" + errorMessage);
            }

            @Override
            public void onTimeout(String errorMessage) {
                logError(522, "getCalibrationThresholds", errorMessage);
                log.d("getCalibrationThresholds::onTimeout");
            }
        }.execute();
    }

    /**
     * Formats in UTC to minute precision with a literal Z, so seconds are dropped and two readings
     * in the same minute get the same string. A new formatter is built on every call.
     */
    private static String asISODate(Date date) {
        final TimeZone tz = TimeZone.getTimeZone("UTC");

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Config.DEFAULT_DATE_TIME_FORMAT_LOCALE);
        df.setTimeZone(tz);

        return df.format(date);
    }

    /**
     * Reads the hardware address of wlan0, falling back to eth0, and writes each byte as two
     * upper-case hex digits followed by a colon. For bytes 0x0A and 0xFF the loop builds "0A:FF:",
     * and removing the trailing colon gives "0A:FF". A missing interface, a null address or a
     * SocketException returns the fixed default instead.
     */
    private String getMACAddress() {
        String defaultMac = "00:00:00:00:00:00";

        NetworkInterface iface = null;

        try {
            iface = NetworkInterface.getByName("wlan0");
            if (iface == null) {
                iface = NetworkInterface.getByName("eth0");
            }
            if (iface == null) {
                return defaultMac;
            }

            byte[] bytes = iface.getHardwareAddress();
            if (bytes == null) {
                return defaultMac;
            }

            StringBuilder buf = new StringBuilder();
            for (int idx = 0; idx < bytes.length; idx++) {
                buf.append(String.format("%02X:", bytes[idx]));
            }
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }

            String mac = buf.toString();
            return mac;
        } catch (SocketException e) {
            return defaultMac;
        }
    }

    /**
     * The auth flag only controls Content-Type. The POST callers pass false and get the header;
     * the GET callers pass true and do not. The Authorization header depends only on whether a
     * token is stored. Every request also gets Accept and the app's version name.
     */
    private void addCommonHeaders(Request.Builder builder, boolean auth) {
        log.d("Adding common headers");
        if (!auth) {
            builder.addHeader("Content-Type", "application/json");
        }
        builder.addHeader("Accept", "application/json");
        if (hasAccessToken()) {
            log.d("Adding access token header");
            builder.addHeader("Authorization", "Bearer " + preferences.getAccessToken());
        } else {
            log.d("No access token");
        }
        builder.addHeader("X-SCiO-Client-Version", "Android " + AppUtils.getPackageInfo(context).versionName);
    }

    /**
     * Parses a local date-time with seconds and no zone. An unparseable string yields null instead
     * of an exception.
     */
    private Date parseDate(String dateString) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            return simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    /*****************************************
     *
     *  Preparing input for API calls
     *
     *****************************************/

    private String prepareAnalyzeJson(ScioReading scioReading, String collectionId, String modelId, Map<String, Float> supplementaryData) throws JSONException {
        // Builds the body of a single-model request. The collection and model ids are sent only
        // when non-null. Then come the reading's sample, gradient and dark arrays, the same three
        // arrays from its white reference, and both timestamps formatted by asISODate. No
        // state_info is included in this variant.
        JSONObject reqObj = new JSONObject();
        reqObj.put("device_id", scioReading.getDeviceId());
        reqObj.put("i2s_tag_config", scioReading.getI2s());
        if (collectionId != null) {
            reqObj.put("collection_id", collectionId);
        }
        if (modelId != null) {
            reqObj.put("model_id", modelId);
        }
        reqObj.put("mobile_mac_address", getMACAddress());
        reqObj.put("sample", scioReading.getSample());
        reqObj.put("sample_gradient", scioReading.getSampleGradient());
        reqObj.put("sample_dark", scioReading.getDarkSample());
        reqObj.put("sampled_at", asISODate(new Date(scioReading.getTimestamp())));
        reqObj.put("sample_white", scioReading.getWhiteReference().getSample());
        reqObj.put("sample_white_gradient", scioReading.getWhiteReference().getSampleGradient());
        reqObj.put("sample_white_dark", scioReading.getWhiteReference().getDarkSample());
        reqObj.put("sampled_white_at", asISODate(new Date(scioReading.getWhiteReference().getTimestamp())));
        // Only the map's values are sent, in the map's iteration order. The keys are dropped, so
        // the server receives the inputs by position only.
        if (supplementaryData != null) {
            JSONArray additionalModelInputs = new JSONArray();
            for (Float value : supplementaryData.values()) {
                additionalModelInputs.put(value);
            }
            reqObj.put("additional_model_inputs", additionalModelInputs);
        }
        String json = reqObj.toString();
        log.d("json=" + json);
        return json;
    }

    /**
     * Sends the same reading fields as the single-model variant, plus model_ids and the carried
     * state_info as a JSON string. When modelStateInfo is null, the string of an empty object is
     * sent.
     */
    private String prepareAnalyzeJson(ScioReading scioReading, String collectionId, List<String> modelIds) throws JSONException {
        JSONObject reqObj = new JSONObject();
        reqObj.put("device_id", scioReading.getDeviceId());
        reqObj.put("i2s_tag_config", scioReading.getI2s());
        if (collectionId != null) {
            reqObj.put("collection_id", collectionId);
        }
        if (modelIds != null) {
            JSONArray ids = new JSONArray();
            for (String id : modelIds) {
                ids.put(id);
            }
            reqObj.put("model_ids", ids);
        }
        reqObj.put("mobile_mac_address", getMACAddress());
        reqObj.put("state_info", modelStateInfo != null ? modelStateInfo.toString() : new JSONObject().toString());

        reqObj.put("sampled_white_at", asISODate(new Date(scioReading.getWhiteReference().getTimestamp())));
        reqObj.put("sampled_at", asISODate(new Date(scioReading.getTimestamp())));
        // Logged before the sample arrays are added, so this debug line holds only the ids, the
        // state and the timestamps.
        Log.d(TAG, "analyze::request=" + reqObj.toString());

        reqObj.put("sample", scioReading.getSample());
        reqObj.put("sample_gradient", scioReading.getSampleGradient());
        reqObj.put("sample_dark", scioReading.getDarkSample());
        reqObj.put("sample_white", scioReading.getWhiteReference().getSample());
        reqObj.put("sample_white_gradient", scioReading.getWhiteReference().getSampleGradient());
        reqObj.put("sample_white_dark", scioReading.getWhiteReference().getDarkSample());

        String json = reqObj.toString();
        return json;
    }

    /*****************************************
     *
     *  Response parsing
     *
     *****************************************/

    private ScioSpectrum getSpectrum(JSONObject obj) throws JSONException {
        // Rebuilds the wavelength axis from start, steps and num_WL instead of reading it: start
        // 740, steps 1.5 and num_WL 3 give 740, 741.5 and 743. The amplitude array takes its
        // length from the spectrum array, so the two arrays can differ in length. Returns null
        // when there is no spectrum key.
        ScioSpectrum spectrum = null;
        if (obj.has("spectrum")) {
            JSONArray jsonSpectrum = obj.getJSONArray("spectrum");
            JSONObject jsonWavelengths = obj.getJSONObject("wavelengths");
            int jsonNumWL = jsonWavelengths.getInt("num_WL");
            int jsonSpectrumLength = jsonSpectrum.length();
            double[] wavelengths = new double[jsonNumWL];
            double[] amps = new double[jsonSpectrumLength];
            double start = jsonWavelengths.getDouble("start");
            double steps = jsonWavelengths.getDouble("steps");
            for (int i = 0; i < jsonNumWL; i++) {
                wavelengths[i] = start;
                start += steps;
            }
            for (int i = 0; i < jsonSpectrumLength; i++) {
                amps[i] = jsonSpectrum.getDouble(i);
            }
            spectrum = new ScioSpectrum(wavelengths, amps);
        }
        return spectrum;
    }

    /**
     * This method add the list of models (with results) for the `ScioResultModel` object.
     * The supplied data from the server is in JSON format.
     * The result can include zero or more such models depending on how many were applied.
     * Each model may (or may not) contain one attribute
     * (we currently support only attributes of type numeric and nominal).
     * <p/>
     * Used for /models/apply and /models/apply-many
     */
    private List<ScioModel> getModels(JSONArray jsonModels) throws JSONException, ParseException {
        // Builds one ScioModel per entry of model_results. For an aggregated model, the min and
        // stored scan counts and the result come from the aggregated object. Otherwise both counts
        // stay at 1 and the result comes from the model itself.
        List<ScioModel> scioModels = new ArrayList<ScioModel>();

        for (int i = 0; i < jsonModels.length(); i++) {
            JSONObject jsonModel = jsonModels.getJSONObject(i);
            String modelId = jsonModel.getString("model_id");
            String modelName = jsonModel.getString("model_name");
            JSONObject jsonTargetAttr = jsonModel.getJSONObject("target_attribute");
            String targetType = jsonTargetAttr.getString("type");
            boolean isClassifier;
            // A missing or non-boolean is_classifier falls back to the target type: any type but
            // numeric counts as a classifier.
            try {
                isClassifier = jsonModel.getBoolean("is_classifier");
            } catch (Exception e) {
                isClassifier = isClassifierBackwardCompatibility(targetType);
            }
            JSONObject jsonAggregated = jsonModel.optJSONObject("aggregated");
            boolean isAggregated = jsonAggregated != null;
            int minScans = 1;
            int storedScans = 1;
            if (isAggregated) {
                minScans = jsonAggregated.getInt("min_scans");
                storedScans = jsonAggregated.getInt("stored_scans");
            }
            ScioAttribute scioAttribute = null;

            // isNull is true both for an explicit null and for a missing key, so either one marks
            // the model as still waiting for more data.
            boolean nullResult = jsonModel.isNull("result");

            JSONObject jsonResult = null;
            if (isAggregated) {
                jsonResult = jsonAggregated.optJSONObject("result");
            } else {
                jsonResult = jsonModel.optJSONObject("result");
            }

            final ScioModel scioModel;
            if (!nullResult && jsonResult != null) {
                if (isClassifier) {
                    boolean isLowConfidence = jsonResult.optBoolean("low_confidence");
                    scioModel = new ScioModel(modelId, modelName, getClassificationType(isClassifier), minScans, storedScans, null, isLowConfidence, false);
                    // Each ranked result becomes a string attribute under the same target
                    // attribute id, in the server's order. optDouble turns a missing confidence
                    // into NaN.
                    JSONArray jsonRankedResults = jsonResult.getJSONArray("ranked_results");
                    for (int j = 0; j < jsonRankedResults.length(); j++) {
                        JSONObject jsonRankedResult = jsonRankedResults.getJSONObject(j);
                        Double confidence = jsonRankedResult.optDouble("confidence");
                        String name = jsonRankedResult.optString("value");
                        String id = jsonTargetAttr.getString("id");
                        ScioAttribute<String> attr = new ScioStringAttribute(id, name);
                        attr.setConfidence(confidence);
                        scioModel.getAttributes().add(attr);
                    }
                } else {

                    scioModel = new ScioModel(modelId, modelName, getClassificationType(isClassifier), minScans, storedScans, null, false, false);

                    String name = jsonResult.optString("label");
                    String id = jsonTargetAttr.getString("id");
                    // Only numeric targets produce an attribute here. Any other type leaves
                    // scioAttribute null, and the continue below drops the whole model from the
                    // list.
                    if (targetType.equalsIgnoreCase("numeric")) {
                        // if we have aggregated data, attempt to take value from there
                        if (jsonAggregated != null) {
                            Double value = jsonAggregated.optDouble("value");
                            // optDouble gives NaN for a missing aggregated value, and
                            // Double.equals treats NaN as equal to NaN, so the value becomes null.
                            // The non-aggregated branch keeps NaN as it is.
                            if (value.equals(Double.NaN)) {
                                value = null;
                            }
                            scioAttribute = new ScioNumericAttribute(id, value);
                        } else {
                            Double value = jsonResult.optDouble("value");
                            scioAttribute = new ScioNumericAttribute(id, value);
                        }
                    }


                    if (scioAttribute != null) {
                        // numeric_unit is required: getString throws when it is absent, which ends
                        // the parse of every model in the reply.
                        scioAttribute.setUnits(jsonTargetAttr.getString("numeric_unit"));
                        scioAttribute.setLabel(name);
                        scioModel.getAttributes().add(scioAttribute);
                    } else {
                        log.d("Failed to parse model attribute type=" + targetType);
                        continue;
                    }
                }
            } else if (nullResult) {
                // Not enough data yet
                scioModel = new ScioModel(modelId, modelName, getClassificationType(isClassifier), minScans, storedScans,null, false, true);
            } else {
                // result is present but not an object
                scioModel = new ScioModel(modelId, modelName, getClassificationType(isClassifier), minScans, storedScans,null, false, false);
            }
            scioModels.add(scioModel);
        }
        if (scioModels.size() == 0) {
            return null;
        } else {
            return scioModels;
        }
    }

    /**
     * Only used when is_classifier is missing. For example, "Numeric" in any letter case gives
     * false, and "nominal" gives true.
     */
    private boolean isClassifierBackwardCompatibility(String targetType) {
        return !targetType.equalsIgnoreCase("numeric");
    }

    @NonNull
    private ScioUser parseUserResponse(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);
        JSONObject userObj = jsonResponse.getJSONObject("user");
        ScioUser user = new ScioUser();
        // All three name fields are required. A missing one throws JSONException, which
        // getScioUser reports as 999.
        user.setFirstName(userObj.getString("first_name"));
        user.setLastName(userObj.getString("last_name"));
        user.setUsername(userObj.getString("username"));
        return user;
    }

    @NonNull
    private String parseScioVersionResponse(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);
        return jsonResponse.getString("scio_version");
    }

    @NonNull
    private CalibrationThresholds parseCalibrationThresholdsResponse(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);
        JSONObject calibrationThresholdsResponse = jsonResponse.getJSONObject("thresholds");
        CalibrationThresholds calibrationThresholds = new CalibrationThresholds();
        // Each threshold defaults to 0 when its key is absent, but the thresholds object itself is
        // required.
        calibrationThresholds.setScans(calibrationThresholdsResponse.optInt("scan_diff", 0));
        calibrationThresholds.setBatch(calibrationThresholdsResponse.optInt("min_scans_for_new_batch", 0));
        calibrationThresholds.setTemperature(calibrationThresholdsResponse.optInt("temp_diff", 0));
        calibrationThresholds.setTime(calibrationThresholdsResponse.optInt("time_diff", 0));
        return calibrationThresholds;
    }

    @NonNull
    private List<ScioModel> parseModelsResponse(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);

        JSONArray models = jsonResponse.getJSONArray("models");
        // Listing the models also replaces modelStateInfo, which the next multi-model analyze will
        // send.
        modelStateInfo = jsonResponse.optJSONObject("state_info");
        Log.d(TAG, "modelStateInfo = " + modelStateInfo);

        List<ScioModel> scioModels = new ArrayList<>();
        if (models != null && models.length() > 0) {
            for (int i = 0; i < models.length(); i++) {
                JSONObject jsonModel = models.getJSONObject(i);
                ScioModel.Type modelType;
                try {
                    // A missing is_classifier gives the type UNKNOWN here, whereas apply replies
                    // fall back to the target type. Stored scans start at 0, and id, name,
                    // min_scans and collection_name are required.
                    modelType = getClassificationType(jsonModel.getBoolean("is_classifier"));
                } catch (Exception e) {
                    modelType = ScioModel.Type.UNKNOWN;
                }

                scioModels.add(new ScioModel(jsonModel.getString("id"),
                        jsonModel.getString("name"),
                        modelType,
                        jsonModel.getInt("min_scans"),
                        0,
                        jsonModel.getString("collection_name"),
                        false,
                        false));
            }
        }
        return scioModels;
    }

    @NonNull
    private List<ScioCPModel> parseCPModelsResponse(String response) throws JSONException {
        JSONObject jsonResponse = new JSONObject(response);

        JSONArray models = jsonResponse.getJSONArray("models");

        List<ScioCPModel> scioModels = new ArrayList<>();
        if (models != null && models.length() > 0) {
            for (int i = 0; i < models.length(); i++) {
                JSONObject jsonModel = models.getJSONObject(i);
                ScioModel.Type modelType;
                try {
                    modelType = getClassificationType(jsonModel.getBoolean("is_classifier"));
                } catch (Exception e) {
                    modelType = ScioModel.Type.UNKNOWN;
                }

                int minScans = jsonModel.getInt("min_scans");

                // scio_versions is required and copied in order as strings. No collection name is
                // kept for CP models.
                JSONArray versions = jsonModel.getJSONArray("scio_versions");
                List<String> versionList = new ArrayList<>();
                for (int j=0; j<versions.length(); j++) {
                    versionList.add(versions.getString(j));
                }

                scioModels.add(new ScioCPModel(jsonModel.getString("id"),
                        jsonModel.getString("name"),
                        modelType,
                        minScans,
                        0,
                        false,
                        false,
                        versionList));
            }
        }
        return scioModels;
    }

    @NonNull
    private ScioModel.Type getClassificationType(boolean isClassifier) {
        return isClassifier ? ScioModel.Type.CLASSIFICATION : ScioModel.Type.ESTIMATION;
    }

    private String getUrl(String path, boolean authServer) {
        return getUrl(path, authServer, 1);
    }

    /**
     * Auth paths go right after the first auth base URL. API paths get the version number between
     * the first API base URL and the path: version 2 with "/sdk/cp-models" gives BASE_API_URL[0] +
     * "2/sdk/cp-models". Only index 0 of either array is read.
     */
    private String getUrl(String path, boolean authServer, int version) {
        String url;
        if (authServer) {
            url = Config.BASE_AUTH_URL[0] + path;
        } else {
            url = Config.BASE_API_URL[0] + version + path;
        }
        log.d("current url:" + url);
        return url;
    }

    /**
     * Linear search by exact id over the list saved by getModels; returns null when no id matches.
     */
    private ScioModel getStoredModel(String modelId) {
        for (ScioModel storedModel : storedModelList) {
            if (storedModel.getId().equals(modelId)) {
                return storedModel;
            }
        }
        return null;
    }

    public static void clearPreferences(Context context) {
        ScioCloudPreferences.clearPreferences(context);
    }

    /**
     * Logs an error for a call made without being logged in
     */
    public void logTokenError() {
        // Records code 1001 under the api name hasAccessToken for calls made before a token is
        // stored.
        logError(1001, "hasAccessToken", "Not logged in.");
    }

    /**
     * Fields to be sent on failed API call
     * @param errorCode
     * @param apiName
     */
    public void logError(Integer errorCode, String apiName, String errorMessage) {
        // The code and message go to LogglyProvider as separate arguments. The username is
        // whatever getScioUser last stored in the preferences.
        Map<String, Object> params = new HashMap<>();
        params.put("api_call", apiName);
        params.put("package_name", context.getApplicationContext().getPackageName());
        params.put("username", preferences.getUsername());
        LogglyProvider.logError(errorCode, errorMessage, params);
    }

    /**
     * Fields to be sent on exception
     * @param exception
     * @param errorCode
     * @param apiName
     */
    public void logException(Exception exception, Integer errorCode, String apiName) {
        // Unlike logError, the error code travels inside the params map as error_code, next to the
        // api name, the package name and the stored username.
        Map<String, Object> params = new HashMap<>();
        params.put("package_name", context.getApplicationContext().getPackageName());
        params.put("error_code", errorCode);
        params.put("api_call", apiName);
        params.put("username", preferences.getUsername());
        LogglyProvider.logException(exception, params);
    }
}
