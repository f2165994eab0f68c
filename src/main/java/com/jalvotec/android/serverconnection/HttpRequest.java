/*
 * Builds one JSON HTTP call with OkHttp from a method, URI, optional body, bearer token and extra
 * headers, runs it synchronously and returns the status, response headers and a body stream in an
 * HttpCodeAndStream. Callers configure it through the chained setters and then call execute. The
 * public execute maps the method onto a request builder, addStandardHeaders attaches the headers,
 * and the private execute builds a fresh client, may follow one redirect by hand and unwraps gzip.
 * Every call blocks, so it has to run off Android's main thread.
 */
package com.jalvotec.android.serverconnection;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.jalvotec.android.common.serverapi.HttpCodeAndStream;
import com.jalvotec.android.common.utils.AppUtils;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.config.Config;
import com.jalvotec.android.sdk.communication.GzipRequestInterceptor;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Builds and runs one OkHttp call; failures are returned (a timeout as code 608, a failed
 * connection as null) rather than thrown.
 */
public class HttpRequest {

    public static final String X_REQUEST_ID = "X-Request-ID";
    /**
     * This header and the next two are added to every request by addStandardHeaders.
     */
    protected static final String X_SCIO_CLIENT_DEVICE_INFO = "X-SCiO-Client-DeviceInfo";
    protected static final String X_SCIO_CLIENT_VERSION = "X-SCiO-Client-Version";
    private static final String X_SCIO_TIMESTAMP = "X-CP-Client-Request-Upload-Start-Time";

    public enum Method {POST, GET, PATCH, DELETE}

    private static final Logger log = Logger.getLogger(HttpRequest.class);

    private Context context;

    private Method method;
    private String uri;
    private String data;
    private boolean isIgnoreRedirects;
    /**
     * getExtraHeaders returns this live map, so entries a caller puts there before execute are
     * sent ahead of the standard headers.
     */
    private final Map<String, String> extraHeaders = new HashMap<>();
    /**
     * Null means no Authorization header is added.
     */
    private String token = null;
    private boolean isDebug = false;

    public HttpRequest(Context context, Method method, String uri) {
        this.context = context;
        this.method = method;
        this.uri = uri;
    }

    public Map<String, String> getExtraHeaders() {
        return this.extraHeaders;
    }

    /**
     * Static factory so a call reads as one chain, for example create(context, Method.GET,
     * uri).setToken(t).execute().
     */
    public static HttpRequest create(Context context, Method method, String uri) {
        return new HttpRequest(context, method, uri);
    }

    public HttpRequest setToken(String token) {
        this.token = token;
        return this;
    }

    public HttpRequest setDebugEnabled(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    /**
     * Stores the serialized JSON text; only POST and PATCH put data into the body, while GET and
     * DELETE ignore it.
     */
    public HttpRequest setData(JSONObject js) {
        this.data = js.toString();
        return this;
    }

    public HttpRequest setData(String str) {
        this.data = str;
        return this;
    }

    /**
     * When true, OkHttp does not follow redirects and the private execute follows a single
     * Location hop itself.
     */
    public HttpRequest setIgnoreRedirects(boolean doIgnoreRedirects) {
        this.isIgnoreRedirects = doIgnoreRedirects;
        return this;
    }

    public HttpCodeAndStream execute() {
        // The timeouts from Config are taken as milliseconds.
        return execute(Config.DEFAULT_HTTP_CONNECTION_TIMEOUT, Config.DEFAULT_HTTP_SOCKET_TIMEOUT);
    }

    /**
     * Never throws: any exception is logged, and null comes back when the call itself fails (no
     * connection), so callers must check for null and then its code.
     */
    public HttpCodeAndStream execute(int connection, int socket) {

        // If anything before the call throws, this empty result is returned rather than null.
        HttpCodeAndStream result = new HttpCodeAndStream();
        try {
            String url = uri;
            if (isDebug) {
                log.d("url: " + url);
                if (data != null) {
                    log.d("data size: " + data.getBytes().length + " Bytes");
                }
                log.dl("data: " + data);
            }

            Request.Builder requestBuilder = new Request.Builder().url(url);
            // POST and PATCH send data as an application/json body; GET and DELETE send none.
            switch (method) {
                case POST:
                    requestBuilder.post(RequestBody.create(MediaType.parse("application/json"), data));
                    break;
                case PATCH:
                    requestBuilder.patch(RequestBody.create(MediaType.parse("application/json"), data));
                    break;
                case DELETE:
                    requestBuilder.delete();
                    break;
                case GET:
                    requestBuilder.get();
                    break;
                default:
                    throw new RuntimeException("method not supported: " + method);
            }

            addStandardHeaders(requestBuilder);
            result = execute(requestBuilder.build(), connection, socket);

        } catch (Exception e) {
            log.e("exception in post: " + e.getMessage(), e);
        }
        return result;
    }

    private void addStandardHeaders(Request.Builder requestBuilder) {
        // Extra headers go first, and addHeader appends rather than replaces, so an extra header
        // with a standard name is sent twice, once with each value.
        if (!extraHeaders.isEmpty()) {
            for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        requestBuilder.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        requestBuilder.addHeader(ACCEPT, APPLICATION_JSON);
        // Because Accept-Encoding is set here by hand, OkHttp does not decompress the body itself,
        // which is why the private execute unwraps gzip.
        requestBuilder.addHeader(ACCEPT_ENCODING, GZIP_ENCODING);
        requestBuilder.addHeader(X_SCIO_CLIENT_VERSION, "Android " + AppUtils.getPackageInfo(context).versionName);
        // UTC time with milliseconds and no zone suffix, taken when the headers are built, not
        // when the body is uploaded.
        requestBuilder.addHeader(X_SCIO_TIMESTAMP, asISODate(new Date()));
        requestBuilder.addHeader(X_SCIO_CLIENT_DEVICE_INFO, getDeviceInfo());

        if (token != null) {
            requestBuilder.addHeader("Authorization", "Bearer " + token);
        } else {
            if (isDebug) {
                log.d("will not add token to header - no token");
            }
        }
    }

    @NonNull
    private String getDeviceInfo() {
        // Produces OS release, a semicolon, then manufacturer, device and model separated by
        // spaces, with a trailing space.
        return Build.VERSION.RELEASE + ";" + Build.MANUFACTURER + " " + Build.DEVICE + " " + Build.MODEL + " ";
    }

    private HttpCodeAndStream execute(Request request, int connection, int socket) {
        try {
            if (isDebug) {
                Headers headers = request.headers();
                if (headers != null) {
                    for (String key : headers.names()) {
                        // keep the bearer token out of the log
                        String value = "Authorization".equalsIgnoreCase(key) ? "<hidden>" : headers.get(key);
                        log.d("header: " + key + ": " + value);
                    }
                }
                log.d("execute: " + request.method() + ", url: " + request.url().toString());
            }

            // A new client per call carries this request's redirect setting and timeouts in
            // milliseconds: connection sets the connect and read timeouts, socket sets the write
            // timeout.
            OkHttpClient client = new OkHttpClient.Builder()
                    .followRedirects(!isIgnoreRedirects)
                    .connectTimeout(connection, TimeUnit.MILLISECONDS)
                    .writeTimeout(socket, TimeUnit.MILLISECONDS)
                    .readTimeout(connection, TimeUnit.MILLISECONDS)
                    .addInterceptor(new GzipRequestInterceptor()).build();

            HttpCodeAndStream code = new HttpCodeAndStream();

            // Blocks the calling thread until the response headers arrive or a timeout throws.
            Response response = client.newCall(request).execute();

            // Response.header returns the last value for a name, so a header that is repeated
            // keeps only one value here.
            for (String key : response.headers().names()) {
                code.headers.put(key, response.header(key));
            }

            // The manual follow is exactly one hop and always a GET with no body; a Location in
            // the second response is not followed.
            if (isIgnoreRedirects && code.headers.get("Location") != null) {
                // Only spaces are escaped, so a path segment "a b" becomes "a%20b".
                String urlToRedirect = code.headers.get("Location").replaceAll(" ", "%20");
                Request redirect = request.newBuilder().url(urlToRedirect).get().build();
                // The bearer token goes only back to the host it was sent to.
                if (!redirect.url().host().equals(request.url().host())) {
                    redirect = redirect.newBuilder().removeHeader("Authorization").build();
                }
                response = client.newCall(redirect).execute();

                // The first response's headers are dropped so the result describes only the
                // response whose body is returned.
                code.headers.clear();
                for (String key : response.headers().names()) {
                    code.headers.put(key, response.header(key));
                }
            }

            code.code = response.code();
            InputStream inputStream = response.body().byteStream();
            String contentEncoding = response.header(CONTENT_ENCODING);

            // The match ignores case, so both "gzip" and "GZIP" get decoded.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase(GZIP_ENCODING)) {
                inputStream = new BufferedInputStream(new GZIPInputStream(inputStream));
            } else {
                inputStream = new BufferedInputStream(inputStream);
            }
            // The caller owns this stream and should close it, which releases the connection.
            code.inputStream = inputStream;
            return code;
        } catch (SocketTimeoutException e) {
            // A timeout becomes code 608, the value BaseServerResponse.isTimeOut checks for.
            HttpCodeAndStream code = new HttpCodeAndStream();
            code.code = 608;
            return code;
        }
        catch (Exception e) {
            // Any other failure is logged and ends in the null below.
            log.e("failed to execute request", e);
        }
        return null;
    }

    /**
     * Form-encodes the whole string as UTF-8, so "a b/c" becomes "a+b%2Fc"; if encoding throws,
     * the input comes back unchanged.
     */
    public static String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "utf8");
        } catch (Exception e) {
            log.w("url encode failed to encode:" + url + ":  return un-encoded");
            return url;
        }
    }

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCEPT = "Accept";
    private static final String ACCEPT_ENCODING = "Accept-Encoding";
    private static final String CONTENT_ENCODING = "Content-Encoding";

    private static final String APPLICATION_JSON = "application/json";
    private static final String GZIP_ENCODING = "gzip";

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    private String asISODate(Date date) {
        // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
        // between threads.
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat.format(date);
    }
}
