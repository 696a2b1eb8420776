/*
 * Maps one ad's cache directory and movie file name to the paths of a movie file and two PNG
 * thumbnails, and works on those files. It adds up their sizes, reports the directory's age,
 * renders the thumbnails from the movie and reads them back. The directory and name must be set
 * first, since every path joins dir with a fixed suffix. createThumbnails needs the movie on disk
 * and writes both files that loadThumbnail later decodes. getMovieFile refreshes the directory's
 * modification time, which lastModified then reports.
 */
package com.veltanex.Model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.veltanex.AdManager;
import com.veltanex.DisplayHelper;
import com.veltanex.Logger.SugarDebugLogger;
import com.veltanex.SugarUtil;
import com.veltanex.View.BitmapLoader;
import com.veltanex.exception.AdException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AdCacheFiles {

    private String dir;

    private String fileName;

    private final int flags = 0;

    public String getDir() {
        return this.dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Joins dir, "/movie" and fileName with no separator after "movie", so dir "/c/ad1" and name
     * "1" give "/c/ad1/movie1".
     */
    public String getMoviePath() {
        return this.dir + "/movie" + this.fileName;
    }

    /**
     * Builds the same string as getMoviePath for callers that hold only the two strings; the two
     * methods must stay in step or lookups will miss the file.
     */
    public static String moviePath(String dir, String filename) {
        return dir + "/movie" + filename;
    }

    /**
     * The thumbnail names are fixed, so each cache directory holds exactly one
     * landscape-or-portrait pair, whatever fileName is.
     */
    public String getThumbnailWPath() {
        return this.dir + "/thumbnailW.png";
    }

    public String getThumbnailHPath() {
        return this.dir + "/thumbnailH.png";
    }

    public void setPaths(String inDir, String inName) {
        this.dir = inDir;
        this.fileName = inName;
    }

    /**
     * A true result does not mean the movie file exists, so getMovieFile can still throw
     * FILE_NOT_FOUND afterwards.
     */
    public boolean exists() {
        boolean dirExists = !SugarUtil.isEmptyValue(this.dir);
        boolean nameExists = !SugarUtil.isEmptyValue(this.fileName);

        if (!dirExists || !nameExists) {
            return false;
        }

        // ここではディレクトリの存在チェックのみを行う
        File dirFile = new File(this.dir);

        return dirFile.exists();
    }

    /**
     * Gives the directory's time, not a file's; it returns 0 when dir is empty or the directory is
     * gone.
     */
    public long lastModified() {
        if(!SugarUtil.isEmptyValue(this.dir)) {
            File file = new File(this.dir);
            if (file.exists()) {
                return file.lastModified();
            }
        }
        return 0;
    }

    /**
     * File.length returns 0 for a missing file, so a directory holding only a 5000-byte movie
     * gives 5000.
     */
    public long totalSize() {
        long totalBytes = 0;

        File video = new File(getMoviePath());
        File thumbnailW = new File(getThumbnailWPath());
        File thumbnailH = new File(getThumbnailHPath());

        totalBytes += video.length();
        totalBytes += thumbnailW.length();
        totalBytes += thumbnailH.length();

        return totalBytes;
    }

    public boolean createThumbnails() {
        // While the manager reports blocked, no file is written, yet the call reports success.
        if (AdManager.getInstance().isBlocked()) {
            return true;
        }

        File movie = new File(getMoviePath());

        if (!movie.exists()) {
            return false;
        }

        Point screenSize = DisplayHelper.getScreenSize();
        int screenW = screenSize.x;
        int screenH = screenSize.y;

        Bitmap bitmapW;
        Bitmap bitmapH;
        // Both branches pass the shorter screen side first for bitmapW and the longer side first
        // for bitmapH: 1080x1920 and 1920x1080 both give W (1080, 1920) and H (1920, 1080).
        if (screenW < screenH) {
            bitmapW = BitmapLoader.load(movie, screenW, screenH, 0L);
            bitmapH = BitmapLoader.load(movie, screenH, screenW, 0L);
        } else {
            bitmapW = BitmapLoader.load(movie, screenH, screenW, 0L);
            bitmapH = BitmapLoader.load(movie, screenW, screenH, 0L);
        }

        boolean ret = false;
        FileOutputStream outW = null;
        FileOutputStream outH = null;

        try
        {
            outW = new FileOutputStream(new File(getThumbnailWPath()));
            outH = new FileOutputStream(new File(getThumbnailHPath()));

            // If a load returned null, compress throws here; the catch logs it and ret stays
            // false.
            bitmapW.compress(Bitmap.CompressFormat.PNG, 100, outW);
            bitmapH.compress(Bitmap.CompressFormat.PNG, 100, outH);

            // Success also needs both bitmaps to have non-zero size, checked after the PNGs are
            // already written.
            boolean validW = bitmapW.getWidth() > 0 && bitmapW.getHeight() > 0;
            boolean validH = bitmapH.getWidth() > 0 && bitmapH.getHeight() > 0;
            ret = validW && validH;

        }
        catch (Exception e)
        {
            SugarDebugLogger.printStackTrace(e);
        }
        finally
        {
            // Runs on every path, so a stream opened before an exception is still closed.
            SugarUtil.close(outW);
            SugarUtil.close(outH);
        }

        return ret;
    }

    /**
     * Throws INVALID_ARGUMENT for a null asset or an empty extension or popupBody, and
     * FILE_NOT_FOUND when the movie is not on disk.
     */
    public static File getMovieFile(AdAsset asset, String extension, String popupBody) throws AdException {
        if( asset == null || !SugarUtil.isNotEmptyValue(extension) || !SugarUtil.isNotEmptyValue(popupBody)) {
            throw new AdException(AdException.INVALID_ARGUMENT);
        }
        extension = extension.toLowerCase();

        File dest = new File(asset.getCacheFiles().getMoviePath());
        if(!dest.exists()){
            throw new AdException(AdException.FILE_NOT_FOUND);
        }

        File dir = new File(asset.getCacheFiles().getDir());
        // Touching the directory on each lookup makes lastModified report this use as the most
        // recent one.
        dir.setLastModified(System.currentTimeMillis());
        return dest;
    }

    /**
     * Returns null for a null asset, a missing file or a stream BitmapFactory cannot decode; read
     * failures are logged, not thrown.
     */
    public static Bitmap loadThumbnail(AdAsset asset, boolean isFullscreen) {
        Bitmap imageBitmap = null;

        if (asset == null) {
            return null;
        }

        File file;

        // Fullscreen reads thumbnailW.png, otherwise thumbnailH.png.
        if (isFullscreen) {
            file = new File(asset.getCacheFiles().getThumbnailWPath());
        } else {
            file = new File(asset.getCacheFiles().getThumbnailHPath());
        }

        if (!file.exists()) {
            return null;
        }

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            imageBitmap = BitmapFactory.decodeStream(fis);
        }
        catch (Exception e){
            SugarDebugLogger.printStackTrace(e);
        }
        finally
        {
            SugarUtil.close(fis);
        }

        return imageBitmap;
    }
}
