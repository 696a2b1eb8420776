/*
 * Keeps a keyed list of ads and rebuilds it from each AdResponse. update marks every ad
 * unavailable and then re-adds each listed id, preferring the response's ad and falling back to
 * the pool's own. It then drops whatever stayed unavailable. After an update the list holds the
 * listed ads that could be found, in response order.
 */
package com.veltanex.Model;

import com.veltanex.Logger.AdLogger;
import com.veltanex.SugarUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdPool {

    public AdPool(String key) {
        this.key = key;
        this.ads = new ArrayList<>();
    }

    public String key;

    private List<Ad> ads;
    public List<Ad> getAds() {
        return ads;
    }

    public void update(AdResponse response) {
        HashMap<String, Ad> hashMap = response.getAdMap();

        // A response without an ad map leaves the pool unchanged.
        if (hashMap != null) {
            this.resetAll();

            ArrayList<String> ids = response.getAdIds();

            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                Ad ad = hashMap.get(id);

                // Pool [A,B], ids [B,C], map holding only C: B comes from the pool and C from the
                // map, both move to the end, and A is dropped, leaving [B,C].
                if (ad == null)
                    ad = this.find(id);

                this.add(ad);
            }
            this.removeUnavailable();
        }
    }

    public void resetAll() {
        if (!SugarUtil.isEmptyCollection(this.ads)) {
            for (Ad ad : this.ads)
                ad.setAvailable(false);
        }
    }

    public void removeUnavailable() {
        if (!SugarUtil.isEmptyCollection(this.ads)) {
            // Removals are collected first because removing inside the for-each loop would throw
            // ConcurrentModificationException.
            List<Ad> removes = new ArrayList<>();

            for (Ad ad : this.ads) {
                if (!ad.isAvailable())
                    removes.add(ad);
            }

            for (Ad ad : removes)
                this.ads.remove(ad);
        }
    }

    /**
     * A null ad is logged and skipped. An entry with the same id is replaced, and the new ad is
     * marked available and appended.
     */
    public void add(Ad ad) {
        if (ad == null) {
            AdLogger.logEvent(AdLogger.LogEvent.ignoreNotDownLoadedAd);
            return;
        }

        Ad duplicate = this.find(ad.getId());

        if (duplicate != null)
            this.ads.remove(duplicate);

        ad.setAvailable(true);

        this.ads.add(ad);
    }

    public List<Ad> getAvailable() {
        List<Ad> ret = new ArrayList<>();

        for (Ad ad : this.ads) {
            if (ad.isAvailable())
                ret.add(ad);
        }
        return ret;
    }

    /**
     * Returns null for an empty id or an empty list; otherwise the first ad whose id matches.
     */
    public Ad find(String id) {
        if (SugarUtil.isEmptyValue(id)) return null;
        if (SugarUtil.isEmptyCollection(this.ads)) return null;

        for (Ad ad : this.ads) {
            if (id.equals(ad.getId()))
                return ad;
        }

        return null;
    }

    public void clear() {
        this.ads.clear();
    }

    public void remove(Ad ad) {
        if (ad == null) return;

        if (this.ads.contains(ad))
            this.ads.remove(ad);
    }

    public List<String> getAvailableIds() {
        List<String> ids = new ArrayList<>();

        for (Ad ad : this.getAvailable())
            if (SugarUtil.isNotEmptyValue(ad.getId())) ids.add(ad.getId());

        return ids;
    }

    /**
     * Removes duplicates with List.contains, keeping first-seen order.
     */
    public List<URL> getUrls() {
        List<URL> urls = new ArrayList<>();
        for (Ad ad : ads) {
            URL url = ad.getUrl();
            if (!urls.contains(url)) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Compares string forms, so two URL objects with the same text match.
     */
    public boolean containsUrl(URL url) {
        for (Ad ad : ads) {
            if (url.toString().equals(ad.getUrl().toString())) {
                return true;
            }
        }
        return false;
    }
}
