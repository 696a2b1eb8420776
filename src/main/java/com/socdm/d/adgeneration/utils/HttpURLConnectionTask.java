/*
 * Runs one HTTP GET off the main thread and reports the outcome on the main thread. doInBackground
 * keeps any failure in error and returns the body decoded as UTF-8. onPostExecute then calls
 * onError when error is set, and onSuccess otherwise. The URL is taken from the constructor; the
 * strings passed to execute are not read.
 */
package com.socdm.d.adgeneration.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL in the background and hands its body (empty for an empty reply) to the listener on the main thread;
 * a connection failure or an HTTP error status goes to onError.
 */
public class HttpURLConnectionTask extends AsyncTask<String, Void, String> {
    private final String url;
    private final AsyncTaskListener<String> listener;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private Exception error;

    public HttpURLConnectionTask(String url, AsyncTaskListener<String> listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            LogUtils.d("GET " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            // A 4xx or 5xx status becomes an IOException here, so that it reaches onError the same
            // way a network failure does.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (IOException | RuntimeException e) {
            error = e;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String body) {
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onSuccess(body);
        }
    }
}
