/*
 * Performs one blocking HTTP GET with optional headers and returns the status code plus the body
 * decoded as UTF-8. The same timeout applies to connecting and to each read, so a slow request can
 * take longer than the timeout in total. Error statuses are read from the error stream so that
 * they still come back as responses, and any IOException is logged and turned into null. The
 * connection is always disconnected afterwards. Callers must not run it on the main thread.
 */
package com.jalreza.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A blocking GET with a timeout in milliseconds. Any HTTP status comes back as a response; only a
 * connection failure or a timeout gives null.
 */
public class AdStirHttpClient {
    private final String url;
    private final int timeoutMillis;
    private final Map<String, String> headers;

    public AdStirHttpClient(String url, int timeoutMillis, Map<String, String> headers) {
        this.url = url;
        this.timeoutMillis = timeoutMillis;
        this.headers = headers;
    }

    public AdStirHttpResponse get() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read timeouts are set separately, each to the same value.
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Headers with a null value are skipped instead of being sent.
                    if (header.getValue() != null) connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            // For codes of 400 or more, getInputStream would throw, so the error stream is read
            // instead; it can be null when there is no body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                in.close();
            }
            return new AdStirHttpResponse(code, body.toString("UTF-8"));
        } catch (IOException e) {
            Log.d(e);
            return null;
        } finally {
            // Runs on success and on failure alike.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The status code and the UTF-8 body (empty when there is none).
     */
    public static class AdStirHttpResponse {
        private final int responseCode;
        private final String responseBody;

        public AdStirHttpResponse(int responseCode, String responseBody) {
            this.responseCode = responseCode;
            this.responseBody = responseBody;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getResponseBody() {
            return responseBody;
        }
    }
}
