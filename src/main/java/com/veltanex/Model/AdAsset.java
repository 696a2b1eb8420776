package com.veltanex.Model;

import com.veltanex.AdManager;
import com.veltanex.AssetDownloader;

import java.io.Serializable;
import java.net.URL;

/**
 * An ad's video, downloaded from its URL into a cache directory of its own.
 */
public class AdAsset implements Serializable {

    private final URL url;

    public AdAsset(URL url) {
        this.url = url;
    }

    public AdCacheFiles getCacheFiles() {
        return AssetDownloader.cacheFiles(AdManager.getInstance().getContext(), url);
    }
}
