/*
 * Callback that receives either a cached file path or a caching error.
 */
package com.jalreza.videoincentive;

public interface AdstirVideoCacheListener {
    public void cacheFailed(AdstirVideoIncentivizedError error);
    public void cacheCompleted(String path);
}
