/*
 * Performs HTTP GET and POST requests with HttpURLConnection and wraps each result in an
 * AdRequest. Both load methods refuse non-http(s) URLs, apply configure, then hand the open
 * connection to parseResponse. parseResponse unpacks gzip or deflate bodies, decodes textual types
 * to a string and follows 3xx redirects by calling the GET load again. Any Throwable on the way
 * becomes an AdRequest built from the URL alone, and a connection once opened is disconnected in
 * finally.
 */
package com.elvovia.ad;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

final class HttpUrlConnectionClient implements AdFactory {

    private static final String className = AdFactory.class.getName();

    private final Context context;

    public HttpUrlConnectionClient(Context context) {
        this.context = context;
    }

    /**
     * Connect and read timeouts are 10000 ms each. Responses are not cached. A gzip or deflate
     * Content-Encoding is unpacked in parseResponse.
     */
    private static void configure(HttpURLConnection connection) {
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
    }

    @Override
    public final AdRequest load(String originalUrl) {
        HttpURLConnection httpClient = null;
        try {
            // Schemes other than http and https return at once with only the URL set, e.g. a file:
            // URL never opens a connection.
            if (!originalUrl.startsWith("http://")
                    && !originalUrl.startsWith("https://")) {
                return new AdRequest(originalUrl);
            }
            httpClient = (HttpURLConnection) new URL(originalUrl)
                    .openConnection();
            configure(httpClient);
            httpClient.connect();
            return parseResponse(originalUrl, httpClient);
        } catch (Throwable error) {
            return new AdRequest(originalUrl);
        } finally {
            // Also runs after a redirect, so the 3xx connection is closed only once the nested
            // load has finished.
            if (httpClient != null) {
                httpClient.disconnect();
            }
        }
    }

    private static byte[] readFully(InputStream inputStream)
            throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (; ; ) {
            int read = inputStream.read(buffer);
            // Stops on -1 at end of stream and also on a zero-length read.
            if (read <= 0) {
                break;
            }
            baos.write(buffer, 0, read);
        }
        // Closing a GZIP or Inflater wrapper also closes the connection's input stream beneath it.
        inputStream.close();
        baos.flush();
        return baos.toByteArray();
    }

    private AdRequest parseResponse(
            String originalUrl,
            HttpURLConnection httpURLConnection)
            throws IOException {
        final int responseCode = httpURLConnection.getResponseCode();
        if (200 <= responseCode && responseCode < 300) {
            final String contentType = httpURLConnection.getContentType();
            final String contentEncoding = httpURLConnection
                    .getContentEncoding();
            // gzip is tested first, so a header naming both encodings is read with GZIPInputStream
            // only.
            final boolean gzipped = contentEncoding != null
                    && contentEncoding.contains("gzip");
            final boolean deflated = contentEncoding != null
                    && contentEncoding.contains("deflate");

            byte[] data = gzipped ? readFully(new GZIPInputStream(
                    httpURLConnection.getInputStream())) : deflated ? readFully(new InflaterInputStream(
                    httpURLConnection.getInputStream())) : readFully(httpURLConnection
                    .getInputStream());

            // textual content types are decoded to a string
            if (contentType != null
                    && (contentType.contains("text/")
                    || contentType.contains("javascript")
                    || contentType.contains("ecmascript")
                    || contentType.contains("application/json"))) {
                // Matching is by substring, so application/json; charset=utf-8 counts as text;
                // every such body is decoded with Charsets.CHARSET whatever charset the header
                // names.
                String ret = new String(data, Charsets.CHARSET);
                return new AdRequest(originalUrl,
                        responseCode, contentType, ret);
            } else {
                // Binary types and any reply with no Content-Type keep the raw bytes.
                return new AdRequest(originalUrl, responseCode, contentType,
                        data);
            }

        } else if (300 <= responseCode && responseCode < 400) {
            String location = httpURLConnection.getHeaderField("Location");
            // no redirect destination
            if (location == null) {
                return new AdRequest(originalUrl, responseCode);
            }
            return load(new URL(new URL(originalUrl), location)
                    .toString());
        } else {
            // Any other status, such as 4xx or 5xx, is returned with its code and no body.
            return new AdRequest(originalUrl, responseCode);
        }
    }

    @Override
    public final AdRequest load(String originalUrl, String data) {
        HttpURLConnection httpURLConnection = null;
        try {
            if (!originalUrl.startsWith("http://")
                    && !originalUrl.startsWith("https://")) {
                return new AdRequest(originalUrl);
            }
            httpURLConnection = (HttpURLConnection) new URL(originalUrl)
                    .openConnection();
            configure(httpURLConnection);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            // A null data argument throws here and is caught below, yielding the URL-only
            // AdRequest.
            httpURLConnection.getOutputStream().write(
                    data.getBytes(Charsets.CHARSET));
            return parseResponse(originalUrl, httpURLConnection);
        } catch (Throwable e) {
            return new AdRequest(originalUrl);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

}
