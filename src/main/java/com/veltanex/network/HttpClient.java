/*
 * Makes one blocking HTTP call. request opens the connection, writes params as a UTF-8 JSON body,
 * then reads the reply text through read: from the input stream on a 2xx status, else from the
 * error stream. The outcome goes into an HttpResponse, where error marks an IOException and
 * success marks a 2xx status. The connection is disconnected in the finally block whether or not
 * the call threw.
 */
package com.veltanex.network;

import com.veltanex.SugarUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Makes the SDK's HTTP calls: JSON out, text back.
 */
public class HttpClient {

    public interface ResponseListener {
        void onResponse(HttpResponse response);
    }

    public enum HttpMethod {
        POST
    }

    /**
     * Sends params as a JSON body and waits for the answer; call it off the main thread.
     */
    public static HttpResponse request(String url, HttpMethod method, JSONObject params, int connectTimeout, int readTimeout) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            SugarUtil.close(out);

            int status = connection.getResponseCode();
            // Dividing by 100 groups statuses by their first digit: 204 gives 2 and counts as
            // success, 404 gives 4 and does not.
            response.success = status / 100 == 2;
            InputStream in = response.success ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream returns null when the server sent no body, so body then stays empty.
            response.body = in == null ? "" : read(in);
            if (!response.success) {
                response.errorMessage = "HTTP " + status;
            }
        } catch (IOException e) {
            response.error = true;
            // An IOException from the connect, the write, a timeout or the read sets error and
            // leaves success false.
            response.errorMessage = e.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return response;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            SugarUtil.close(in);
        }
    }
}
