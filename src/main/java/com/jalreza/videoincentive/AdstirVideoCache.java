/*
 * Downloads a media URL once into the app's cache directory and reports the stored file path
 * through a listener. cache runs the download on a new thread, writing to a .tmp file and renaming
 * it to the final name only after the copy completes. isCached, deleteFile and deleteAll find the
 * same files through getFilename and getCachePath. Results go back through sendSuccess or
 * sendFailure, which post to the shared static handler.
 */
package com.jalreza.videoincentive;

import android.content.Context;
import android.os.Handler;

import com.jalreza.common.Log;
import com.jalreza.common.Sha1;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

public class AdstirVideoCache {
    private static final String cacheDirName = "adstir_video_insentive_cache";
    /**
     * Created during class initialization by the no-argument constructor, so it binds to the
     * Looper of the thread that first loads this class, and every listener callback runs on that
     * thread.
     */
    private static Handler handler = new Handler();

    /**
     * Returns at once; the listener later receives cacheCompleted or cacheFailed from the
     * handler's thread.
     */
    public static void cache(final Context context, final String mediaUrl, final AdstirVideoCacheListener adstirVideoCacheListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                BufferedInputStream bis = null;
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;
                File outputFile = null;

                try {
                    String filename = getFilename(mediaUrl);
                    String tempFilename = filename + ".tmp";
                    File dir = getCachePath(context);

                    // A leftover .tmp from an earlier interrupted download is removed first, even
                    // when the finished file already exists.
                    outputFile = new File(dir, tempFilename);
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    // A finished file under the final name is a cache hit and skips the network;
                    // the finally block still runs after this return.
                    File cacheFile = new File(dir, filename);
                    if (cacheFile.exists()) {
                        sendSuccess(cacheFile.toString(), adstirVideoCacheListener);

                        return;
                    }

                    // A malformed URL throws here, outside the inner try, so it reaches the outer
                    // catch and is reported as INTERNAL_ERROR.
                    URL url = new URL(mediaUrl);

                    // Only failing to open the stream maps to NETWORK_ERROR; read errors during
                    // the copy also fall to the outer catch.
                    try {
                        is = url.openStream();
                    } catch (IOException e) {
                        Log.e(e);
                        sendFailure(AdstirVideoIncentivizedError.NETWORK_ERROR, adstirVideoCacheListener);

                        return;
                    }
                    bis = new BufferedInputStream(is);

                    fos = new FileOutputStream(outputFile);
                    bos = new BufferedOutputStream(fos);
                    byte data[] = new byte[256];
                    int size = 0;

                    // read may fill fewer than 256 bytes, so only size bytes of each chunk are
                    // written.
                    while ((size = bis.read(data)) != -1) {
                        bos.write(data, 0, size);
                    }

                    // Flushing before the rename moves the buffered bytes into the file, so the
                    // renamed file holds the whole download.
                    bos.flush();

                    // The final name appears only after the full copy, so the cache-hit check and
                    // isCached do not see a file this method is still writing.
                    File cache = new File(dir, filename);
                    outputFile.renameTo(cache);

                    // Nulling each stream after closing it keeps the finally block from closing it
                    // again.
                    try {
                        if (is != null) {
                            is.close();
                            is = null;
                        }

                        if (bis != null) {
                            bis.close();
                            bis = null;
                        }

                        if (fos != null) {
                            fos.close();
                            fos = null;
                        }

                        if (bos != null) {
                            bos.close();
                            bos = null;
                        }
                    } catch(Exception e) {
                        Log.e(e);
                    }

                    // The cache-hit branch reports cacheFile.toString() instead; both are absolute
                    // paths, because getCachePath builds dir from an absolute path.
                    sendSuccess(cache.getAbsolutePath(), adstirVideoCacheListener);
                } catch (Exception e) {
                    Log.e(e);

                    // Removes the partial .tmp so a failed download leaves no half-written file
                    // behind.
                    if(outputFile != null) {
                        try {
                            if (outputFile.exists()) {
                                outputFile.delete();
                                outputFile = null;
                            }
                        } catch(Exception ee){
                            Log.e(ee);
                        }
                    }

                    sendFailure(AdstirVideoIncentivizedError.INTERNAL_ERROR, adstirVideoCacheListener);
                } finally {
                    // Runs on every exit, including both early returns, and closes whichever
                    // streams are still open.
                    try {
                        if (is != null) {
                            is.close();
                            is = null;
                        }

                        if (bis != null) {
                            bis.close();
                            bis = null;
                        }

                        if (fos != null) {
                            fos.close();
                            fos = null;
                        }

                        if (bos != null) {
                            bos.close();
                            bos = null;
                        }
                    } catch(Exception e) {
                        Log.e(e);
                    }

                }
            }
        }).start();
    }

    /**
     * A null listener is allowed; the posted runnable then does nothing.
     */
    private static void sendFailure(final AdstirVideoIncentivizedError error, final AdstirVideoCacheListener adstirVideoCacheListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adstirVideoCacheListener != null) {
                    adstirVideoCacheListener.cacheFailed(error);
                }
            }
        });
    }

    private static void sendSuccess(final String path, final AdstirVideoCacheListener adstirVideoCacheListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adstirVideoCacheListener != null) {
                    adstirVideoCacheListener.cacheCompleted(path);
                }
            }
        });
    }

    /**
     * The name from Sha1.generate links cache, isCached and deleteFile to the same file, so all
     * three must use this method.
     */
    protected static String getFilename(String url) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return Sha1.generate(url);
    }

    /**
     * Falls back to external cache storage only when getCacheDir returns null; the ignored mkdir
     * result is harmless when the directory already exists.
     */
    protected static File getCachePath(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getExternalCacheDir();
        }

        String basePath = cacheDir.getAbsolutePath();
        String storePath = basePath + "/" + cacheDirName;
        File dir = new File(storePath);
        dir.mkdir();

        return dir;
    }

    /**
     * True only when every entry, finished or .tmp, was deleted; an empty directory gives 0 == 0
     * and so true.
     */
    public static boolean deleteAll(Context context) {
        File dir = getCachePath(context);

        int total = 0;
        int deleted = 0;

        File[] files = dir.listFiles();
        total = files.length;

        for(File f : files) {
            if(f.delete()) deleted++;
        }

        return (deleted == total);
    }

    /**
     * False when no file exists for the URL, when delete fails or when any exception occurs; a
     * .tmp file is left alone.
     */
    protected static boolean deleteFile(Context context, String mediaUrl) {
        boolean result = false;

        try {
            File dir = getCachePath(context);
            String filename = getFilename(mediaUrl);
            File f = new File(dir, filename);
            result = f.delete();
        } catch(Exception e) {

        }

        return result;
    }

    /**
     * Checks only the final name, so a download still running as .tmp reports false.
     */
    public static boolean isCached(Context context, String mediaUrl) {
        boolean result = false;

        try {
            File dir = getCachePath(context);
            String filename = getFilename(mediaUrl);
            File f = new File(dir, filename);
            result = f.exists();
        } catch(Exception e) {

        }

        return result;
    }
}
