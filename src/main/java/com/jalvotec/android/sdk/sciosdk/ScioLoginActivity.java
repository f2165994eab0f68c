package com.jalvotec.android.sdk.sciosdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvotec.android.R;
import com.jalvotec.android.ScioApi;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.config.Config;
import com.jalvotec.android.sdk.config.ScioCloudPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity that shows an authorization page to SCiO SDK users and stores the access token
 * once they have logged in.
 * Start it with startActivityForResult() and supply the following intent extras:
 * <pre>
 * {@link #INTENT_APPLICATION_ID}
 * {@link #INTENT_REDIRECT_URI}
 * {@link #INTENT_APPLICATION_SCOPE}
 * </pre>
 * <p/>
 * When the ScioLoginActivity stops (i.e. - onActivityResult() is called), you can check the result:
 * <ul>
 * <li>If the result code is {@link android.app.Activity#RESULT_OK RESULT_OK}, the user has logged in successfully
 * or left using the back button.</li>
 * <li>If the result code is {@link android.app.Activity#RESULT_CANCELED RESULT_CANCELED}, an error occurred - look at the intent extras for the following extras:
 * <ul>
 * <li>{@link #ERROR_CODE} - an integer (-1 for an error reported by the login page, otherwise an HTTP or WebView error code)</li>
 * <li>{@link #ERROR_DESCRIPTION} - a string describing what went wrong, when available.</li>
 * </ul>
 * </li>
 * </ul>
 */
@ScioApi
public class ScioLoginActivity extends Activity {
    private static final String TAG = "ScioLoginActivity";
    /**
     * Sent as-is in the query string, where each '+' stands for a space between scopes.
     */
    private static final String SCOPES = "user_profile+sdk+user_device";
    private static final Logger log = Logger.getLogger(ScioLoginActivity.class, "sdk");
    /**
     * Application ID intent extra. Use it as an extra value when calling startActivityForResult().
     */
    @ScioApi
    public static final String INTENT_APPLICATION_ID = "Application ID";

    /**
     * Redirect uri intent extra. Use it as an extra value when calling startActivityForResult().
     */
    @ScioApi
    public static final String INTENT_REDIRECT_URI = "Redirect URI";

    /**
     * Application scope intent extra. Use it as an extra value when calling startActivityForResult().
     * The login request itself always asks for the scopes 'user_profile', 'sdk' and 'user_device'.
     */
    @ScioApi
    public static final String INTENT_APPLICATION_SCOPE = "Application Scope";

    /**
     * Error code intent extra. Contains the error code of an error that occurred while logging in.
     */
    @ScioApi
    public static final String ERROR_CODE = "errorCode";

    /**
     * Error description intent extra. A string that describes what went wrong with the logging in,
     * if anything happened.
     */
    @ScioApi
    public static final String ERROR_DESCRIPTION = "errorDescription";

    private String appId;
    private String redirectUrl;
    private String scope;

    private WebView web;
    private Handler timeoutHandler;
    private View loading;
    /**
     * Index into Config.BASE_AUTH_URL of the server the next login load will use. getServerUrl()
     * advances it.
     */
    private int serverIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ScioLoginActivity::onCreate");
        setContentView(R.layout.activity_scio_login);
        initUI();
        // Order matters: initUI must run before initWebView, which uses web, and the intent data
        // must be read before loadLogin, which needs appId and redirectUrl.
        handleIntentData();
        initWebView();
        loadLogin();

    }

    @Override
    public void onBackPressed () {
        // Back press reports RESULT_OK even though no token was stored, so the result code alone
        // does not prove a login.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    private void initUI() {
        timeoutHandler = new Handler();
        loading = viewById(R.id.lytLoading);
        web = viewById(R.id.scio_sdk_web);
    }

    private void handleIntentData() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            appId = b.getString(INTENT_APPLICATION_ID);
            redirectUrl = b.getString(INTENT_REDIRECT_URI);
            scope = b.getString(INTENT_APPLICATION_SCOPE);
        }

        // appId and redirectUrl are required, and a missing one crashes the activity during
        // onCreate. scope may be null.
        if (b == null || appId == null || redirectUrl == null) {
            Log.e(TAG, "Required intent parameters are missing.");
            throw new RuntimeException("Required intent parameters are missing.");
        }
    }

    private void loadLogin() {
        try {
            // Each call moves to the next server, so every retry after a timeout tries a different
            // server in turn.
            String url = getServerUrl() + "/login";
            // response_type=token asks for the token in the redirect. redirect_uri is
            // percent-encoded because it is itself a URL.
            String urlParameters = "?response_type=token" +
                    "&client_id=" + appId +
                    "&redirect_uri=" + URLEncoder.encode(redirectUrl, "UTF-8") +
                    "&scope=" + SCOPES;
            web.loadUrl(url + urlParameters);
        } catch (UnsupportedEncodingException e) {
            // not relevant - UTF-8 is surely supported
        }
    }

    private void initWebView() {
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Intent intent = new Intent();
                intent.putExtra(ScioLoginActivity.ERROR_CODE, errorCode);
                intent.putExtra(ScioLoginActivity.ERROR_DESCRIPTION, description);
                setResult(RESULT_CANCELED, intent);
                finish();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Uri uri = Uri.parse(url.replace('#', '?'));
                // A token is accepted only on the redirect URI, so an access_token parameter on
                // any other page is ignored.
                final String accessToken = isRedirectUri(uri) ? uri.getQueryParameter("access_token") : null;
                // An error parameter is honoured on any URL, not only the redirect URI.
                String error = uri.getQueryParameter("error");

                if (accessToken != null) {
                    // Token and app id are stored before finishing, so they are persisted by the
                    // time the caller sees RESULT_OK.
                    ScioCloudPreferences prefs = new ScioCloudPreferences(ScioLoginActivity.this);
                    prefs.storeAccessToken(accessToken);
                    prefs.storeAppId(appId);

                    setResult(RESULT_OK);
                    finish();
                    return true;
                }

                if (error != null) {
                    Intent intent = new Intent();
                    intent.putExtra(ScioLoginActivity.ERROR_CODE, -1);
                    intent.putExtra(ScioLoginActivity.ERROR_DESCRIPTION, error);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    return true;
                }

                // Any other URL is first fetched off the main thread to check its status, and only
                // loaded into the WebView on 200, so a successful page is requested twice.
                // Returning true keeps the WebView from loading it in the meantime.
                final String urlConnectionReal = url;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This runs on a worker thread, so every view change has to be posted
                            // to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(true);
                                }
                            });
                            // Android forbids network calls on the main thread, which is why this
                            // request runs on its own thread.
                            Response response = new OkHttpClient().newCall(new Request.Builder().url(urlConnectionReal).get().build()).execute();

                            int code = response.code();

                            String responseStr = response.body().string();


                            if (code == 200) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoading(false);
                                        web.loadUrl(urlConnectionReal);
                                    }
                                });
                            } else {
                                // A non-200 reply whose body mentions error_type is reported with
                                // its http_status and message fields.
                                if (responseStr.contains("error_type")) {
                                    try {
                                        // Parses from the first '{' through the first '}'. If
                                        // either brace is missing, substring throws
                                        // IndexOutOfBoundsException, which is handled below.
                                        JSONObject jobj = new JSONObject(responseStr.substring(responseStr.indexOf("{"), responseStr.indexOf("}") + 1));
                                        if (jobj.has("error_type")) {
                                            Intent intent = new Intent();
                                            intent.putExtra(ScioLoginActivity.ERROR_CODE, jobj.getInt("http_status"));
                                            intent.putExtra(ScioLoginActivity.ERROR_DESCRIPTION, jobj.getString("message"));
                                            setResult(RESULT_CANCELED, intent);
                                            finishActivity();
                                        }
                                    } catch (JSONException | IndexOutOfBoundsException ex) {
                                        // A body that cannot be parsed is reported as code 500
                                        // with no description.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent();
                                                intent.putExtra(ScioLoginActivity.ERROR_CODE, 500);
                                                setResult(RESULT_CANCELED, intent);
                                                finishActivity();
                                            }
                                        });
                                    }
                                } else {
                                    // Any other non-200 reply reports the raw HTTP status with no
                                    // description.
                                    Intent intent = new Intent();
                                    intent.putExtra(ScioLoginActivity.ERROR_CODE, code);
                                    setResult(RESULT_CANCELED, intent);
                                    finishActivity();
                                }
                            }

                        } catch (IOException e) {
                            // A network failure is reported as code 500.
                            Intent intent = new Intent();
                            intent.putExtra(ScioLoginActivity.ERROR_CODE, 500);
                            setResult(RESULT_CANCELED, intent);
                            finishActivity();
                        }
                    }
                });
                t.start();
                return true;
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoading(true);
                super.onPageStarted(view, url, favicon);
                // If the page has not finished within 10 seconds, the login is reloaded from the
                // next server.
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onNoConnection();
                    }
                }, 10000);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Removes every pending callback on this handler, which cancels the timeout posted
                // in onPageStarted.
                timeoutHandler.removeCallbacksAndMessages(null);
                super.onPageFinished(view, url);
                showLoading(false);
            }
        });

        // The login page needs JavaScript to work.
        web.getSettings().setJavaScriptEnabled(true);

    }

    /**
     * Timeout callback - triggered when a page has not finished loading within 10 seconds of starting.
     */
    private void onNoConnection() {
        log.d("scio login: connection timeout!");
        // The stalled load is stopped before loadLogin starts over on the next server.
        web.stopLoading();
        loadLogin();
    }

    /**
     * The worker thread may set the result itself, but finish is always posted to the UI thread.
     */
    private void finishActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    private boolean isRedirectUri(Uri uri) {
        Uri expected = Uri.parse(redirectUrl);
        return expected.getScheme() != null && expected.getScheme().equalsIgnoreCase(uri.getScheme())
                && sameIgnoreCase(expected.getAuthority(), uri.getAuthority())
                && normalizePath(expected.getPath()).equals(normalizePath(uri.getPath()));
    }

    private static boolean sameIgnoreCase(String a, String b) {
        // Two null authorities count as equal.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * A null path becomes empty, and one trailing slash is dropped, so "/cb/" and "/cb" compare
     * equal.
     */
    private static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private void showLoading(boolean show) {
        loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Unchecked cast: a view of the wrong type throws ClassCastException where the result is
     * assigned.
     */
    private <T extends View> T viewById(int viewId) {
        return (T) findViewById(viewId);
    }

    private String getServerUrl() {
        // Returns the current server and then advances with wrap-around; with three URLs the order
        // is 0, 1, 2, 0. The index saved to preferences is the one used for this load.
        String url = Config.BASE_AUTH_URL[serverIndex];
        log.d("SCiO Login: current server: " + url);
        ScioCloudPreferences preferences = new ScioCloudPreferences(this);
        preferences.setServerIndex(serverIndex);

        serverIndex++;
        serverIndex %= Config.BASE_AUTH_URL.length;

        return url;
    }

}
