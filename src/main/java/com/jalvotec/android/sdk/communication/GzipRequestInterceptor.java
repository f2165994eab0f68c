/*
 * An OkHttp interceptor that rebuilds an eligible request with an extra header and a wrapping
 * body, so the payload is compressed while OkHttp streams it to the network instead of being
 * compressed up front. The wrapped body keeps the original media type and reports no length,
 * because the compressed size is only known after writing.
 */
package com.jalvotec.android.sdk.communication;

import com.jalvotec.android.config.Config;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Compresses request bodies with gzip when Config.GZIPED_REQUEST_ENABLED is set. Requests without
 * a body, or that already name a Content-Encoding, go out unchanged.
 */
public class GzipRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // The header check keeps a body that is already encoded from being compressed a second
        // time; a request without a body has nothing to compress.
        if (!Config.GZIPED_REQUEST_ENABLED || originalRequest.body() == null
                || originalRequest.header(Config.HTTP_HEADER_CONTENT_ENCODING) != null) {
            return chain.proceed(originalRequest);
        }

        // The method and the original body's media type are kept; only the header and the body
        // change.
        Request compressedRequest = originalRequest.newBuilder()
                .header(Config.HTTP_HEADER_CONTENT_ENCODING, Config.HTTP_HEADER_GZIP_ENCODING)
                .method(originalRequest.method(), gzip(originalRequest.body()))
                .build();
        return chain.proceed(compressedRequest);
    }

    private RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // the compressed length is not known before writing
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Bytes written into gzipSink are compressed and passed on to the sink OkHttp
                // supplied.
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing flushes the last compressed bytes and writes the gzip trailer; without
                // it the receiver would get a truncated stream.
                gzipSink.close();
            }
        };
    }
}
