package com.veltanex;

import com.veltanex.Logger.AdLogger;
import com.veltanex.Model.Ad;
import com.veltanex.Model.AdPool;
import com.veltanex.Model.AdRequest;
import com.veltanex.Model.AdResponse;
import com.veltanex.Model.AdType;
import com.veltanex.Model.ZoneConfig;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One zone: loads its ads from the server into its AdPool and has their videos downloaded. It is
 * RUNNING while its request or one of its downloads runs, and loads again when its pool runs out of
 * ads or it is refreshed; a failed load is tried again on ZoneManager's next round.
 */
public class Zone implements AdRequestLoader.LoaderListener {

    public enum ZoneState {
        IDLE,
        RUNNING,
        PAUSED
    }

    private final ZoneConfig config;
    private final AdPool pool;
    private boolean loading;
    private boolean paused;
    private boolean needsLoad = true;

    public Zone(ZoneConfig config) {
        this.config = config;
        this.pool = new AdPool(config.getZoneId());
    }

    public String getZoneId() {
        return config.getZoneId();
    }

    public int getIndex() {
        return config.getIndex();
    }

    public ZoneState getState() {
        return paused ? ZoneState.PAUSED : loading || isDownloading() ? ZoneState.RUNNING : ZoneState.IDLE;
    }

    public boolean isStartable() {
        return needsLoad && getState() == ZoneState.IDLE;
    }

    public void start() {
        loading = true;
        AdRequestLoader loader = new AdRequestLoader(new AdRequest(getZoneId(), pool.getAvailableIds()));
        // The listener goes first: a refused task reports its failure inside load().
        loader.setListener(this);
        loader.load();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void refresh() {
        needsLoad = true;
    }

    @Override
    public void onLoaded(String zoneId, AdResponse response) {
        loading = false;
        needsLoad = false;
        pool.update(response);
        AssetDownloader.downloadAll();
        // With every video already cached, no download reports back, so the zone reports itself.
        if (!isDownloading()) {
            AdManager.getInstance().setAvailability(zoneId, isWorker());
        }
    }

    @Override
    public void onFailed(String zoneId, String message, boolean isLocalError) {
        loading = false;
        AdLogger.error(AdLogger.LogEvent.loadAdFailed, zoneId, message);
    }

    /**
     * The zone holds ads from the server.
     */
    public boolean isReady() {
        return !pool.getAvailable().isEmpty();
    }

    /**
     * One of the zone's ads has its video on disk.
     */
    public boolean isCached() {
        for (Ad ad : pool.getAvailable()) {
            if (isCached(ad)) return true;
        }
        return false;
    }

    /**
     * A cached ad can be shown now: no full-screen ad is on screen.
     */
    public boolean isShowable() {
        return isCached() && !AppForegroundMonitor.isFullScreenAdShowing();
    }

    /**
     * The zone can serve an ad and has no downloads left to wait for.
     */
    public boolean isWorker() {
        return isShowable() && !isDownloading();
    }

    public boolean isDownloading() {
        for (URL url : pool.getUrls()) {
            if (AssetDownloader.isDownloading(url)) return true;
        }
        return false;
    }

    public boolean hasMoreAds() {
        return isCached();
    }

    /**
     * Takes a cached ad of this type out of the pool; the zone loads again once the pool is empty.
     */
    public Ad getAd(AdType type) {
        for (Ad ad : pool.getAvailable()) {
            if (ad.getType() == type && isCached(ad)) {
                pool.remove(ad);
                if (pool.getAvailable().isEmpty()) needsLoad = true;
                return ad;
            }
        }
        return null;
    }

    public ArrayList<String> getUrls() {
        ArrayList<String> urls = new ArrayList<>();
        for (URL url : pool.getUrls()) {
            urls.add(url.toString());
        }
        return urls;
    }

    public List<URL> getAssetUrls() {
        return pool.getUrls();
    }

    public boolean containsUrl(URL url) {
        return pool.containsUrl(url);
    }

    public List<String> getFiles() {
        List<String> files = new ArrayList<>();
        for (Ad ad : pool.getAds()) {
            files.add(ad.getAsset().getCacheFiles().getMoviePath());
        }
        return files;
    }

    private static boolean isCached(Ad ad) {
        return new File(ad.getAsset().getCacheFiles().getMoviePath()).exists();
    }
}
