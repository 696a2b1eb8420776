package co.veltevia.escapegirlsroom;

import android.graphics.Bitmap;

import com.veltanex.AssetDownloader;
import com.veltanex.Model.AdCacheFiles;

import java.net.MalformedURLException;
import java.net.URL;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AdServer;

/**
 * The host's media info for the stand-in's VeltaNex video, at the path where the SDK caches it: its first frame,
 * and for the player its duration (15 s) and the time its decoder takes to prepare it (100 ms).
 */
final class VeltanexMedia {
    static final String VIDEO_URL = AdServer.BASE + "/veltanex/media/movie.mp4";
    static final int DURATION_MS = 15_000;
    static final int PREPARATION_MS = 100;

    private VeltanexMedia() {
    }

    static AdCacheFiles cacheFiles() throws MalformedURLException {
        return AssetDownloader.cacheFiles(RuntimeEnvironment.getApplication(), new URL(VIDEO_URL));
    }

    static void add() throws MalformedURLException {
        ShadowMediaMetadataRetriever.addFrame(cacheFiles().getMoviePath(), 0, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cacheFiles().getMoviePath()),
                new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARATION_MS));
    }
}
