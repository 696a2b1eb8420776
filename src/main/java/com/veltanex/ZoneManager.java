/*
 * Keeps one process-wide map from zone id to Zone and drives its ad loading. initialize fills the
 * map, giving each zone a 1-based index in list order; activate then starts scheduleDownloads,
 * which keeps up to two zones running and picks the next startable one round-robin by index,
 * repeating every 5 seconds while retry is enabled. Pausing, resuming and downloads push each
 * zone's availability to AdManager. The static queries look up a Zone by id and return false, null
 * or an empty list when it is absent. The map is null until initialize runs, so initialize must
 * come before any other call.
 */
package com.veltanex;

import android.os.Handler;

import com.veltanex.Logger.AdLogger;
import com.veltanex.Logger.SugarDebugLogger;
import com.veltanex.Model.Ad;
import com.veltanex.Model.AdType;
import com.veltanex.Model.ZoneConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZoneManager {

    /**
     * Zone id to Zone, in a ConcurrentHashMap.
     */
    private ConcurrentHashMap<String,Zone> zones;
    private boolean active;
    /**
     * Set by markStarted and cleared by activate; while it is true, setEnabled ignores calls, and
     * startIfIdle only acts when it is false.
     */
    public boolean started;
    /**
     * Background state last seen by updateBackgroundState, or set directly by setPaused.
     */
    private boolean paused;
    /**
     * Id of the zone most recently passed to startZone; findNextZone starts its search after this
     * zone's index.
     */
    private String currentZoneId;

    //コンストラクタ
    private ZoneManager(){
    }

    public static  ZoneManager getInstance(){
        // The holder class is only loaded on the first call, and class initialization by the JVM
        // creates exactly one instance.
        return InstanceHolder.instance;
    }

    private static class InstanceHolder{
        private static final ZoneManager instance= new ZoneManager();
    }

    /**
     * Clears all state and reuses the existing map. Because markStarted then sets started to true,
     * setEnabled does nothing until activate has run.
     */
    public static void initialize(List<String> zoneIds) {
        ZoneManager zm = getInstance();
        zm.active = false;
        zm.started = false;
        zm.paused = false;
        zm.currentZoneId = null;
        if (zm.zones == null) {
            zm.zones = new ConcurrentHashMap<String,Zone>();
        } else {
            zm.zones.clear();
        }

        zm.markStarted();
        zm.addZones(zoneIds);
    }

    private void markStarted() {
        getInstance().started = true;
        AdResponse.start();
    }

    private void addZones(List<String> zoneIds){
        /**
         * zoneIdを元に、ZoneConfigオブジェクトを作成。
         * そのオブジェクトを利用し、Zoneオブジェクトを作成
         */
        if (SugarUtil.isEmptyCollection(zoneIds)) return;

        // Indices start at 1 because findNextZone uses 0 to mean that no zone has started yet.
        // With a duplicate id the later put replaces the earlier zone, which leaves an index with
        // no zone. For example, ["a","b","a"] leaves only "b"=2 and "a"=3.
        int index = 1;
        for(int i = 0; i < zoneIds.size(); i++){  // 指定されたすべてのzoneIdsについてループ

            //　zoneIdを元にZoneConfigオブジェクトを作成
            ZoneConfig zoneConfig = new ZoneConfig(zoneIds.get(i));
            zoneConfig.setIndex(index);

            //　ZoneConfigオブジェクトを利用しZoneオブジェクトを作成
            Zone zone = new Zone(zoneConfig);

            ZoneManager.putZone(zoneIds.get(i), zone);

            index++;
        }
    }

    public void activate(){
        started = false;
        // Only moves from inactive to active, and only when at least one zone exists. Later calls
        // while active only reset started.
        if(!active && ZoneManager.getInstance().zones != null && ZoneManager.getInstance().zones.size() != 0){
            active = true;
            scheduleDownloads();
            resumeAll();
        }
    }

    public void deactivate(){
        active = false;
        pauseAll();
    }

    public void scheduleDownloads(){
        // This check also ends the 5-second repeat after deactivate, because the posted run sees
        // active as false.
        if(!active || !AdManager.getInstance().isInitialized()) return;

        fillDownloadSlots();

        if(AdManager.getInstance().isRetryEnabled()){
            // new Handler() posts to the calling thread's Looper, so this must be called on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleDownloads();
                }
            }, 5000);
        }
    }

    public static void putZone(String zoneId, Zone zone){
        getInstance().zones.put(zoneId, zone);
    }

    public static boolean containsZone(String zoneId){
        // ZoneManagerにzoneIdが存在しているかチェック
        return getInstance().zones.containsKey(zoneId);
    }

    public static Zone getZone(String zoneId){
        // 指定されたzoneIdに対応するZoneオブジェクトを取得
        return ZoneManager.hasNoZones() ? null : getInstance().zones.get(zoneId);
    }

    public static boolean hasNoZones(){
        return getInstance().zones.isEmpty();
    }

    public void fillDownloadSlots(){
        // Caps running zones at two, or at the zone count if that is smaller. For example, with 3
        // zones and 1 running, the loop calls startZone once. If findNextZone returns null,
        // startZone does nothing, but runCount still rises, so the loop ends.
        int maxSize  = 2;
        int runCount = getInstance().countRunning();
        if (maxSize >= zones.size()) {
            maxSize = zones.size();
        }
        while (runCount < maxSize) {
            startZone(getInstance().findNextZone());
            runCount++;
        }
    }

    public static void startZone(Zone zone){
        if(zone != null){
            // Stored before the start so that the next search rotates past this zone.
            getInstance().currentZoneId = zone.getZoneId();
            zone.start();
        }
    }

    public int countRunning(){
        int count = 0;
        for(Map.Entry<String,Zone> pairs : zones.entrySet()){
            Zone value = pairs.getValue();
            if(Zone.ZoneState.RUNNING == value.getState()){
                count = count + 1;
            }
        }

        return count;
    }

    public Zone findNextZone(){

        int startIdx = 0;
        Zone candidate;

        // The index of the zone last started; if no zone has started yet, it stays 0 and the
        // search begins at index 1.
        if(currentZoneId != null) {
            startIdx = zones.get(currentZoneId).getIndex();
        }

        int maxIdx = 0;
        for(Zone z : zones.values()){
            if(z.getIndex() > maxIdx) maxIdx = z.getIndex();
        }

        // The search wraps around. With maxIdx=3 and startIdx=2, it checks indices 3, 1 and 2, so
        // the current zone is tried last.
        for(int i=1; i<=maxIdx; i++){
            int index = startIdx + i;
            // 末尾を超えたら先頭から数え直す
            if(index > maxIdx){
                index -= maxIdx;
            }

            candidate = getZoneByIndex(index);

            if (candidate != null) {
                if (candidate.isStartable()) return candidate;
            }
        }
        return null;
    }

    /**
     * Linear scan of the map; returns null if no zone has the index.
     */
    public Zone getZoneByIndex(int index){
        for(Map.Entry<String,Zone> pairs : zones.entrySet()) {
            Zone value = pairs.getValue();
            if(value.getIndex() == index){
                return value;
            }
        }
        return null;
    }

    public static void setEnabled(boolean enabled){
        // Ignored until AdManager is initialized, and while started is true.
        if(!AdManager.getInstance().isInitialized()) return;
        if(getInstance().started) return;

        if(!enabled){
            getInstance().deactivate();
        } else {
            getInstance().activate();
        }
    }

    public static void pauseIfActive(){
        if(getInstance().active) getInstance().deactivate();
    }

    public static void startIfIdle(){
        /**
         * マネージャが入ってない時、マネージャを起動する
         */
        ZoneManager zm = getInstance();
        // markStarted runs even when activate does nothing because the map is empty, so started
        // ends up true either way.
        if(!zm.active && !zm.started){
            zm.activate();
            zm.markStarted();
        }
    }

    /**
     * Marks every zone unavailable before pausing it.
     */
    public static void pauseAll(){
        for(Map.Entry<String,Zone> pairs : getInstance().zones.entrySet()){
            Zone value = pairs.getValue();
            AdLogger.info(AdLogger.LogEvent.loadAdPaused, value.getZoneId());
            AdManager.getInstance().setAvailability(value.getZoneId(), false);
            value.pause();
        }
    }

    public static void resumeAll(){
        for(Map.Entry<String,Zone> pairs : getInstance().zones.entrySet()){
            Zone value = pairs.getValue();
            AdLogger.info(AdLogger.LogEvent.loadAdResumed, value.getZoneId());
            // A zone is reported available only when isWorkerZone is true for its id.
            AdManager.getInstance().setAvailability(value.getZoneId(), isWorkerZone(pairs.getKey()));
            value.resume();
        }
    }

    public static void updateBackgroundState(){
        ZoneManager zm = getInstance();
        boolean bgState = AdResponse.isBackground();
        // Zones are refreshed only when leaving the background after a pause; the new state is
        // stored either way.
        if(!bgState && zm.paused){
            for(Map.Entry<String,Zone> pairs : zm.zones.entrySet()){
                Zone value = pairs.getValue();
                value.refresh();
            }
        }
        zm.paused = bgState;
    }

    public static void setPaused(boolean paused){
        getInstance().paused = paused;
    }

    public static boolean isZoneReady(String zoneId){
        Zone zone = ZoneManager.getZone(zoneId);
        return zone != null ? zone.isReady() : false;
    }

    public static boolean isZoneCached(String zoneId){
        Zone zone = ZoneManager.getZone(zoneId);
        return zone != null ? zone.isCached() : false;
    }

    public static boolean isZoneShowable(String zoneId){
        Zone zone = ZoneManager.getZone(zoneId);
        return zone != null ? zone.isShowable() : false;
    }

    /**
     * Returns false when AdResponse is disabled, AdManager is not enabled, or the id is empty or
     * unknown; an unknown id also logs configureInvalidZoneId.
     */
    public static boolean isWorkerZone(String zoneId){
        boolean worker = false;

        if(AdResponse.isDisabled()){

        } else if(!AdManager.isEnabled()){

        } else {
            if(SugarUtil.isEmptyValue(zoneId)){
                // 何もしない
            } else {
                Zone zone = getZone(zoneId);
                if(!containsZone(zoneId) || zone == null){
                    AdLogger.error(AdLogger.LogEvent.configureInvalidZoneId, zoneId);
                } else {
                    worker = zone.isWorker();
                }
            }
        }
        return worker;
    }

    public static Ad fetchAd(String zoneId, AdType adType){
        Ad ad = null;
        Zone zone = getZone(zoneId);
        if(zone != null){
            ad = zone.getAd(adType);
            if(ad != null){
                // Marks the zone unavailable after it hands out its last ad, or when it returns no
                // ad at all.
                if(!zone.hasMoreAds()){
                    AdManager.getInstance().setAvailability(zoneId, false);
                }
            } else {
                AdManager.getInstance().setAvailability(zoneId, false);
            }
        }
        return ad;
    }

    public static ArrayList<String> getZoneUrls(String zoneId){
        Zone zone = getZone(zoneId);
        // Returns null for an unknown zone, whereas getZoneFiles returns an empty list.
        return zone != null ? zone.getUrls() : null;
    }

    public static List<URL> getAllAssetUrls(){
        /**
         * ConcurrentHashMapに保存されている全てのURLを取得。
         * 重複したURLは削除して、ひとつだけList型で保存
         */
        List<URL> urls = new ArrayList<URL>();
        // Keeps the first occurrence of each URL, in map iteration order; the list lookup compares
        // with URL.equals.
        for(Map.Entry<String,Zone> pairs : getInstance().zones.entrySet()) { // すべてのMap分繰り返す
            Zone value = pairs.getValue();
            for(URL url : value.getAssetUrls()){
                if(!urls.contains(url)){
                    urls.add(url); //重複しているURLがなかったら、List型の変数に追加
                }
            }
        }
        return urls;
    }

    public static List<String> getZoneIdsForUrl(URL url){
        /**
         * ConcurrentHashMapをループして、すべてのMap分繰り返す。
         * 指定されたURLを含むzoneIdがあったら、out用のListに追加
         */
        List<String> zoneIds = new ArrayList<String>();
        for(Map.Entry<String,Zone> pairs : getInstance().zones.entrySet()){
            Zone val = pairs.getValue();
            if(val.containsUrl(url)){
                zoneIds.add(val.getZoneId());
            }
        }
        return zoneIds;
    }

    public static List<String> getZoneFiles(String zoneId){
        List<String> out = new ArrayList<String>();
        Zone zone = getZone(zoneId);
        return zone != null ? zone.getFiles() : out;
    }

    public static void onAssetDownloaded(String zoneId, String assetUrl, boolean success){
        try {
            // The zoneId argument is used only in the log events. A malformed assetUrl skips both
            // the availability update and those events.
            URL url = new URL(assetUrl);
            List<String> zoneIds = getZoneIdsForUrl(url);
            for(String zid : zoneIds){
                Zone zone = ZoneManager.getZone(zid);
                // Availability is updated only for zones that have stopped downloading, and each
                // is set to its worker flag.
                if(zone != null && !zone.isDownloading()){
                    AdManager.getInstance().setAvailability(zone.getZoneId(), zone.isWorker());
                    SugarDebugLogger.d("[DEUBUG] zone=" + zone.getZoneId() + ", worker=" + zone.isWorker()); //DEBUG
                }
            }
            if(success) {
                AdLogger.info(AdLogger.LogEvent.assetDownloaded, assetUrl, zoneId);
            } else {
                AdLogger.info(AdLogger.LogEvent.assetDownloadFailed, assetUrl, zoneId);
            }
        } catch (MalformedURLException e){
            SugarDebugLogger.printStackTrace(e);
        }
    }
}
