/*
 * Exposes cloud requests (device version, user, model lists and reading analysis) by putting a
 * token check in front of each call to ScioInternalCloud. Each request method first asks whether
 * an access token exists. Without one it logs, calls the callback's onError with code 1001 and
 * "Not logged in." and returns, so the internal cloud only gets requests once a token is present.
 * Results arrive only through the supplied callbacks. The token and scan-clearing methods pass
 * straight through with no check.
 */
package com.jalvotec.android.sdk.sciosdk;

import android.content.Context;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudAnalyzeManyCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudCPModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudModelsCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudSCiOVersionCallback;
import com.jalvotec.android.sdk.callback.cloud.ScioCloudUserCallback;
import com.jalvotec.android.sdk.model.ScioReading;

import java.util.List;
import java.util.Map;

@ScioApi
public class ScioCloud {

    /**
     * Created once in the constructor and never replaced; it answers every token query and
     * performs every request.
     */
    private ScioInternalCloud internalCloud;

    /**
     * Code given to onError when a request is made without an access token.
     */
    private static final int MISSING_ACCESS_TOKEN_CODE = 1001;
    private static final String NOT_LOGGED_IN_MESSAGE = "Not logged in.";

    @ScioApi
    public ScioCloud(Context context) {
        internalCloud = new ScioInternalCloud(context, true);
    }

    @ScioApi
    public boolean hasAccessToken() {
        return internalCloud.hasAccessToken();
    }

    @ScioApi
    public void deleteAccessToken() {
        internalCloud.deleteAccessToken();
    }

    @ScioApi()
    public void clearScans() {
        internalCloud.clearScans();
    }

    @ScioApi
    public void getScioVersion(String reference, ScioCloudSCiOVersionCallback callback) {
        // Logging happens before onError, and the early return keeps the request from reaching the
        // internal cloud.
        if (!hasAccessToken()) { internalCloud.logTokenError(); callback.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE); return; }
        internalCloud.getScioVersion(reference, callback);
    }

    @ScioApi
    public void getScioUser(ScioCloudUserCallback callback) {
        if (!hasAccessToken()) { internalCloud.logTokenError(); callback.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE); return; }
        internalCloud.getScioUser(callback);
    }

    @ScioApi
    public void getModels(ScioCloudModelsCallback callback) {
        if (!hasAccessToken()) { internalCloud.logTokenError(); callback.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE); return; }
        internalCloud.getModels(callback);
    }

    @ScioApi
    public void getCPModels(ScioCloudCPModelsCallback callback) {
        if (!hasAccessToken()) { internalCloud.logTokenError(); callback.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE); return; }
        internalCloud.getCPModels(callback);
    }

    @ScioApi
    public void analyze(ScioReading reading, String modelHash, ScioCloudAnalyzeCallback callback) {
        if (!hasAccessToken()) { internalCloud.logTokenError(); callback.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE); return; }
        // Passes null for the variable map, making this the plain-model form of the four-argument
        // overload below.
        internalCloud.analyze(reading, modelHash, null, callback);
    }

    @ScioApi
    public void analyze(ScioReading reading, String cpModelHash, Map<String, Float> vars, ScioCloudAnalyzeCallback callback) {
        if (!hasAccessToken()) { internalCloud.logTokenError(); callback.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE); return; }
        internalCloud.analyze(reading, cpModelHash, vars, callback);
    }

    @ScioApi
    public void analyze(ScioReading reading, List<String> CPModelHashes, ScioCloudAnalyzeManyCallback callback) {
        if (!hasAccessToken()) { internalCloud.logTokenError(); callback.onError(MISSING_ACCESS_TOKEN_CODE, NOT_LOGGED_IN_MESSAGE); return; }
        // Analyzes one reading against a list of model hashes, with the results delivered through
        // the many-result callback.
        internalCloud.analyze(reading, CPModelHashes, callback);
    }
    
}
