package com.veltanex.View;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.veltanex.Logger.SugarDebugLogger;

import java.io.File;

/**
 * Takes still frames out of cached ad videos.
 */
public class BitmapLoader {

    /**
     * The video's frame at timeUs, scaled to width x height; null when the video gives no frame.
     */
    public static Bitmap load(File video, int width, int height, long timeUs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            Bitmap frame = retriever.getFrameAtTime(timeUs);
            return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
        } catch (RuntimeException e) {
            SugarDebugLogger.e("no frame in " + video + ": " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // released or never opened
            }
        }
    }
}
