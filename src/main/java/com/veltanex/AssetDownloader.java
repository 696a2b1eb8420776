/*
 * Each downloadAll call queues, on one daemon thread, every zone URL whose movie is neither on
 * disk nor already queued. The running set holds the URLs in flight and is touched only on the
 * main thread, so downloadAll must be called there. The worker writes to a .part file and renames
 * it to the movie path only when it is whole, then makes thumbnails. It posts the result back,
 * where running is cleared and ZoneManager hears of it on the main thread.
 */
package com.veltanex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.veltanex.Logger.SugarDebugLogger;
import com.veltanex.Model.AdCacheFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the zones' ad videos, each URL once, into a cache directory per URL
 * (cacheDir/veltanex/<hash of the URL>/movie<ext>), makes their thumbnails, and reports each URL to
 * ZoneManager.onAssetDownloaded on the main thread.
 */
public class AssetDownloader {

    private static final int TIMEOUT_MS = 60 * 1000;

    /**
     * A single thread, so queued downloads run one at a time; as a daemon thread it does not keep
     * the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VeltaNex-download");
        thread.setDaemon(true);
        return thread;
    });

    // Touched on the main thread only.
    private static final Set<String> running = new HashSet<>();

    /**
     * A URL whose path ends in /x/ad.MP4 gives the extension .mp4, and a last segment with no dot
     * gives an empty one. The query string is not part of getPath, so it never reaches the
     * extension.
     */
    public static AdCacheFiles cacheFiles(Context context, URL url) {
        String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        File dir = new File(context.getCacheDir(), "veltanex/" + Integer.toHexString(url.toString().hashCode()));
        AdCacheFiles files = new AdCacheFiles();
        files.setPaths(dir.getPath(), dot < 0 ? "" : name.substring(dot).toLowerCase());
        return files;
    }

    public static boolean isDownloading(URL url) {
        return running.contains(url.toString());
    }

    /**
     * Starts a download for each of the zones' URLs that is neither cached nor on its way.
     */
    public static void downloadAll() {
        Context context = AdManager.getInstance().getContext();
        for (final URL url : ZoneManager.getAllAssetUrls()) {
            final AdCacheFiles files = cacheFiles(context, url);
            // The movie file appears only through the rename in download, so its presence means a
            // whole copy is already cached.
            if (isDownloading(url) || new File(files.getMoviePath()).exists()) continue;

            List<String> zoneIds = ZoneManager.getZoneIdsForUrl(url);
            // The first zone that uses the URL is the one reported; when there is none, the empty
            // id is used.
            final String zoneId = zoneIds.isEmpty() ? "" : zoneIds.get(0);
            final Handler mainThread = new Handler(Looper.getMainLooper());
            // Added before the task is queued, so a second downloadAll call before completion
            // skips this URL.
            running.add(url.toString());
            EXECUTOR.execute(() -> {
                // Thumbnails are made only after a successful download, because && skips
                // createThumbnails when download returns false.
                final boolean success = download(url, files) && files.createThumbnails();
                mainThread.post(() -> {
                    running.remove(url.toString());
                    ZoneManager.onAssetDownloaded(zoneId, url.toString(), success);
                });
            });
        }
    }

    /**
     * The movie file appears only once it is whole.
     */
    private static boolean download(URL url, AdCacheFiles files) {
        File movie = new File(files.getMoviePath());
        File part = new File(movie.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            new File(files.getDir()).mkdirs();
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status outside 200 to 299 counts as a failure, for example 304 or 404.
            if (connection.getResponseCode() / 100 != 2) {
                SugarDebugLogger.e("download of " + url + " answered HTTP " + connection.getResponseCode());
                return false;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Closed before the rename, so every byte reaches the .part file before it takes the
            // movie's name; the close in finally then has no effect.
            out.close();
            return part.renameTo(movie);
        } catch (IOException e) {
            SugarDebugLogger.e("download of " + url + " failed: " + e);
            return false;
        } finally {
            SugarUtil.close(in);
            SugarUtil.close(out);
            if (connection != null) connection.disconnect();
        }
    }
}
