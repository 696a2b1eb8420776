/*
 * Keeps two in-memory maps, a timestamp per CcId and a map of CcId to score for each slot, and
 * round-trips them through line-based text. toString writes time lines of campaignId,
 * campaignVersion, creativeId and millis, then one blank line, then score lines that start with
 * slotId and end with the score. load reads that text back after clearing both maps. removeExpired
 * keeps only entries whose CcId is in the given collection. Every public method is synchronized on
 * the instance.
 */
package com.elvovia.ad;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CacheStoreImpl implements CacheStore {
    private static final String TAG = CacheStoreImpl.class.getName();
    private final Map<CcId, Long> timeMap;
    private final Map<String, Map<CcId, Integer>> scoreMap;

    CacheStoreImpl() {
        timeMap = new HashMap<CcId, Long>();
        scoreMap = new HashMap<String, Map<CcId, Integer>>();
    }

    /**
     * Removing through keySet writes through to the map; keys are gathered first so the set is not
     * changed while it is iterated.
     */
    private static void pruneKeys(Collection<CcId> candidates, final Map<CcId, ?> map) {
        Collection<CcId> keys = map.keySet();
        Set<CcId> garbageKeys = new HashSet<CcId>();
        for (CcId key : keys) {
            if (!candidates.contains(key)) {
               garbageKeys.add(key);
            }
        }
        keys.removeAll(garbageKeys);
    }

    @Override
    public synchronized Long getTime(CcId key) {
        return timeMap.get(key);
    }

    @Override
    public synchronized Map<CcId, Integer> getScores(String key) {
        return scoreMap.get(key);
    }

    @Override
    public synchronized void putTime(CcId key, Long value) {
        timeMap.put(key, value);
    }

    @Override
    public synchronized void putScores(String key, List<AdScore> values) {
        // A fresh map replaces the slot's old one, so scores missing from values are dropped; a
        // repeated ccId keeps its last score.
        Map<CcId, Integer> map = new HashMap<CcId, Integer>();
        for (AdScore score : values) {
            map.put(score.ccId, score.score);
        }
        scoreMap.put(key, map);
    }

    @Override
    public synchronized void removeExpired(Collection<CcId> ccIds) {
        // optimize cache
        pruneKeys(ccIds, timeMap);
        // optimize cache
        Collection<Map.Entry<String, Map<CcId, Integer>>> parent = scoreMap.entrySet();
        // Slots left with no scores are removed after the loop, so scoreMap is not changed while
        // it is iterated.
        Set<String> garbageKeys = new HashSet<String>();
        for (Map.Entry<String, Map<CcId, Integer>> map : parent) {
            pruneKeys(ccIds, map.getValue());
            if (map.getValue().isEmpty()) {
                garbageKeys.add(map.getKey());
            }
        }
        scoreMap.keySet().removeAll(garbageKeys);
    }

    @Override
    public synchronized void load(String data) {
        timeMap.clear();
        scoreMap.clear();
        // Both maps are already cleared, so null or empty data leaves the store empty.
        if (data == null || data.equals("")) {
            return;
        }
        // Counts the blank lines seen: 0 is the time section, 1 is the score section, and any
        // further blank line sends later lines to default, where they are ignored.
        int lastOffset = 0;
        for (String line : data.split("\n")) {
            if (line.equals("")) {
                lastOffset++;
                continue;
            } // ccId, ms
            switch (lastOffset) { // 0: time_map, 1: score_map
            case 0:
                String[] a = line.split(",");
                // A line with the wrong field count or a non-numeric field is skipped alone,
                // without stopping the load.
                if (a.length != 4) {
                    continue;
                }
                try {
                    int campaignId = Integer.parseInt(a[0].trim());
                    int campaignVersion = Integer.parseInt(a[1].trim());
                    int creativeId = Integer.parseInt(a[2].trim());
                    long millis;
                    millis = Long.parseLong(a[3].trim());
                    timeMap.put(new CcId(campaignId, campaignVersion, creativeId), millis);
                }
                catch (NumberFormatException ne) {
                    // do nothing
                }
                break;
            case 1: // ccId
                String[] b = line.split(",");
                if (b.length != 5) {
                    continue;
                }
                try {
                    String slotId = b[0].trim();
                    int campaignId = Integer.parseInt(b[1].trim());
                    int campaignVersion = Integer.parseInt(b[2].trim());
                    int creativeId = Integer.parseInt(b[3].trim());
                    int score = Integer.parseInt(b[4].trim());
                    if (!scoreMap.containsKey(slotId)) {
                        scoreMap.put(slotId, new HashMap<CcId, Integer>());
                    }
                    Map<CcId, Integer> map = scoreMap.get(slotId);
                    map.put(new CcId(campaignId, campaignVersion, creativeId), score);
                }
                catch (NumberFormatException ne) {
                    // do nothing
                }
                break;
            // add new value types here
            default:
                break;
            }
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<CcId, Long> entry : timeMap.entrySet()) {
            CcId key = entry.getKey();
            builder.append(key.campaignId).append(',');
            builder.append(key.campaignVersion).append(',');
            builder.append(key.creativeId).append(',');
            builder.append(entry.getValue().toString()).append('\n');
        }
        // load counts this separator to switch sections; with an empty time map the text starts
        // with it. HashMap iteration means the lines come out in no fixed order.
        builder.append("\n");
        for (Map.Entry<String, Map<CcId, Integer>> slotEntry : scoreMap.entrySet()) {
            String key = slotEntry.getKey();
            Map<CcId, Integer> value = slotEntry.getValue();
            for (Map.Entry<CcId, Integer> dataset : value.entrySet()) {
                CcId adIdEntry = dataset.getKey();
                builder.append(key).append(',');
                builder.append(adIdEntry.campaignId).append(',');
                builder.append(adIdEntry.campaignVersion).append(',');
                builder.append(adIdEntry.creativeId).append(',');
                builder.append(dataset.getValue().toString());
                builder.append('\n');
            }
        }
        return builder.toString();
    }
}
