package co.veltevia.escapegirlsroom;

import android.graphics.Bitmap;

import com.veltanex.AssetDownloader;
import com.veltanex.Model.AdCacheFiles;

import java.net.MalformedURLException;
import java.net.URL;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.AdServer;

/** The host's media info for the stand-in's VeltaNex video: its first frame, at the path where the SDK caches it. */
final class VeltanexMedia {
    static final String VIDEO_URL = AdServer.BASE + "/veltanex/media/movie.mp4";

    private VeltanexMedia() {
    }

    static AdCacheFiles cacheFiles() throws MalformedURLException {
        return AssetDownloader.cacheFiles(RuntimeEnvironment.getApplication(), new URL(VIDEO_URL));
    }

    static void add() throws MalformedURLException {
        ShadowMediaMetadataRetriever.addFrame(cacheFiles().getMoviePath(), 0, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
    }
}
