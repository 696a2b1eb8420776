/*
 * Stores ad responses, ad item media, shared resources and SDK settings as files in one
 * app-private directory, using a marker scheme so that interrupted writes are detected.
 * saveWithMarker writes and syncs a file, then writes an empty marker named with "_SUCCESS"
 * appended. isSaved requires both files, and readFile refuses and deletes any file that lacks its
 * marker. readFile, writeFile, deleteFile and isSaved each check the name with isInStorageDir
 * first. getEntries rebuilds the ad list from saved response files and prunes item files whose
 * response is gone.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * 広告のキャッシュを担うクラス
 * キャッシュは"com.elvovia.ad"内に保存される
 */
class FileCacheStore implements AdDataSource {
    private static final String TAG = FileCacheStore.class.getName();
    private final Context context;
    private final JsonParser parser;

    /**
     * Files live under getFilesDir()/com.elvovia.ad. A file counts as saved only when both it
     * and a file with the same name plus "_SUCCESS" exist.
     */
    public FileCacheStore(Context context, JsonParser parser) {
        this.context = context;
        this.parser = parser;
    }

    /**
     * ファイルを書き、成功したらマーカーファイルを作る。失敗した場合は書いたファイルを削除する。
     */
    private Outcome saveWithMarker(byte[] body, String fileName) {
        // 古いマーカーを先に消してから、ファイルを書く。
        deleteFile(fileName);
        Outcome outcome = writeFile(body, fileName);

        // A failed write is deleted along with any marker, so nothing half-written remains. The
        // marker is written only after the file has been synced, so a present marker means the
        // file is complete.
        if (!outcome.ok) {
            deleteFile(fileName);
            return outcome;
        }
        // 成功フラグとなるマーカーファイルを作る
        outcome = writeFile(new byte[0], fileName + "_SUCCESS");
        // If the marker cannot be written, the data file is deleted too, so the name reads as
        // absent rather than as an unmarked leftover.
        if (!outcome.ok) {
            deleteFile(fileName);
            return outcome;
        }
        outcome = Outcome.success();
        return outcome;
    }

    /**
     * For example, ots "a1" gives "a1.response.json"; getEntries finds these files by their
     * "response.json" suffix.
     */
    private static String responseFileName(String ots) {
        return ots + ".response.json";
    }

    /**
     * fileName指定したファイルをリードする
     */
    private Future<byte[]> readFile(String fileName) {
        FileInputStream fileInputStream = null;
        Future<byte[]> result;

        try {
            // A name that escapes the directory is rejected before anything is touched. A file
            // lacking its marker is deleted before the failure is returned, so leftovers from an
            // interrupted save are cleaned up on the first read.
            if (!isInStorageDir(fileName)) {
                throw new IOException("invalid file name.");
            }
            if (!isSaved(fileName)) {
                deleteFile(fileName);
                throw new IOException("file is not saved properly.");
            }

            fileInputStream = new FileInputStream(getFile(fileName));

            final byte[] buf = new byte[(int)fileInputStream.getChannel().size()];

            // 一度に読む
            fileInputStream.read(buf);
            result = Future.success(buf);

        } catch (IOException e) {
            Log.getStackTraceString(e);

            // Any IOException, including the two thrown above, becomes a STORAGE_ERROR failure;
            // the cause is not carried in the result.
            result = Future.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);

        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                Log.getStackTraceString(e);
                result = Future.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }

        return result;
    }

    /**
     * fileNameで指定したファイルにbodyを保存する。
     */
    private Outcome writeFile(byte[] body, String fileName) {
        FileOutputStream fileOutputStream = null;
        Outcome result;

        try {
            if (!isInStorageDir(fileName)) {
                throw new IOException("invalid file name.");
            }
            File file = getFile(fileName);
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(body);

            // The file is made readable by all users. If that flag cannot be set, the call fails
            // with STORAGE_ERROR and skips the sync, even though the bytes were already written.
            if (!file.setReadable(true, /* ownerOnly = */ false)) {
                result = Outcome.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
            } else {
                // ディスクに永続化する
                fileOutputStream.flush();
                // The sync has to finish before success is returned, because saveWithMarker writes
                // the marker only after this success.
                fileOutputStream.getFD().sync();
                result = Outcome.success();
            }

        } catch (IOException e) {
            Log.getStackTraceString(e);
            result = Outcome.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);

        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }

            } catch (IOException e) {
                Log.getStackTraceString(e);
                // A failed close replaces even an earlier success with a failure, the same as in
                // readFile.
                result = Outcome.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }
        return result;
    }

    /**
     * fileName指定したファイルとそのサクセスファイルを削除する
     */
    private void deleteFile(String fileName) {
        // A name whose file or marker would fall outside the storage directory is ignored without
        // error.
        if (!isInStorageDir(fileName) || !isInStorageDir(fileName + "_SUCCESS")) {
            return;
        }
        // The marker is deleted first, so if deleting the file then fails or is interrupted, the
        // remaining file is unmarked and isSaved already reports it absent. The return values of
        // delete are ignored.
        getFile(fileName + "_SUCCESS").delete();
        getFile(fileName).delete();
    }

    /**
     * fileNameで指定したファイルが保存されているかチェックする
     */
    private boolean isSaved(String fileName) {
        if (!isInStorageDir(fileName) || !isInStorageDir(fileName + "_SUCCESS")) {
            return false;
        }
        // Both files must exist; for example, "a1.response.json" left alone by an interrupted save
        // counts as not saved.
        return getFile(fileName + "_SUCCESS").exists() && getFile(fileName).exists();
    }

    /**
     * fileNameで指定したファイルがストレージディレクトリ内にあるかチェックする
     */
    private boolean isInStorageDir(String fileName) {
        try {
            String base = getStorageDir().getCanonicalPath();
            String path = getFile(fileName).getCanonicalPath();
            // Canonical paths resolve ".." and symlinks. The trailing separator rejects the
            // directory itself and siblings sharing its prefix, e.g. "com.elvovia.ad2/x". Any
            // error counts as outside.
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            Log.getStackTraceString(e);
            return false;
        }
    }

    private File getFile(String fileName) {
        return new File(getStorageDir(), fileName);
    }

    private File getStorageDir() {
        // Created only by createStorageDir. Nothing else here creates it.
        return new File(context.getFilesDir(), "com.elvovia.ad");
    }

    /////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    @Override
    public final Outcome createStorageDir() {
        File ret = getStorageDir();
        if (ret.exists()) {
            return Outcome.success();
        }
        // The directory gets read and search permission for all users, write for the owner only.
        // Any failing step, including mkdirs, yields STORAGE_ERROR.
        if (!ret.mkdirs() ||
                !ret.setReadable(true, /* ownerOnly = */ false) ||
                !ret.setWritable(true, /* ownerOnly = */ true) ||
                !ret.setExecutable(true, /* ownerOnly = */ false)) {
            return Outcome.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
        }
        return Outcome.success();
    }

    @Override
    public final Outcome useStoredSharedResource(Ad.AdMeta meta) {
        // The whole file is read only to confirm that it is marked and readable. The bytes are
        // dropped, and only the absolute path is recorded in meta, together with isTotal.
        String fileName = sharedResourceFileName(meta);
        Future<byte[]> readResult = readFile(fileName);
        if (!readResult.ok) {
            return Outcome.failure(readResult.error);
        }
        meta.localPath = getFile(fileName).getAbsolutePath();
        meta.isTotal = true;
        return Outcome.success();
    }

    @Override
    public final Outcome saveSharedResource(Ad.AdMeta meta, byte[] data) {
        String fileName = sharedResourceFileName(meta);
        // On success, meta gets the same localPath and isTotal that useStoredSharedResource would
        // set, so a fresh download and a cached copy look the same.
        Outcome outcome = saveWithMarker(data, fileName);
        if (!outcome.ok) {
            return Outcome.failure(outcome.error);
        }
        meta.localPath = getFile(fileName).getAbsolutePath();
        meta.isTotal = true;
        return Outcome.success();
    }

    @Override
    public final Outcome useStoredFiles(Ad ad) {

        // Items are checked before shared resources, and the loop stops at the first failure;
        // earlier entries keep the localPath already set on them.
        for (Ad.AdItem item : ad.getAdItems()) {
            Outcome outcome = useStoredAdItem(ad, item);
            if (!outcome.ok) {
                return outcome;
            }
        }

        for (Ad.AdMeta meta : ad.getAdMetas()) {
            Outcome outcome = useStoredSharedResource(meta);
            if (!outcome.ok) {
                return outcome;
            }
        }

        return Outcome.success();
    }

    @Override
    public final Outcome useStoredAdItem(Ad ad, Ad.AdItem item) {
        String fileName = adItemFileName(ad, item);
        Future<byte[]> readResult = readFile(fileName);
        if (!readResult.ok) {
            return Outcome.failure(readResult.error);
        }
        item.localPath = getFile(fileName).getAbsolutePath();
        item.isTotal = true;
        return Outcome.success();
    }

    @Override
    public final Outcome saveAdItem(Ad ad, Ad.AdItem item, byte[] data) {
        final String fileName = adItemFileName(ad, item);
        final Outcome saveResult = saveWithMarker(data, fileName);
        if (!saveResult.ok) {
            return Outcome.failure(saveResult.error);
        }
        item.localPath = getFile(fileName).getAbsolutePath();
        item.isTotal = true;
        return Outcome.success();
    }

    @Override
    public final Outcome saveMediaConfig(MediaConfig config) {
        // The old file and marker are removed first, so a failed save leaves nothing stale.
        // getBytes here and new String in readMediaConfig both use the platform default charset.
        deleteFile("media_config.json");
        return saveWithMarker(config.jsonString.getBytes(), "media_config.json");
    }

    @Override
    public final Outcome saveSoundSetting(@NonNull SoundSetting soundSetting) {
        // The setting is stored as its toString text, and readSoundSetting returns that text
        // unchanged, with no parsing here.
        deleteFile("user_config.txt");
        return saveWithMarker(soundSetting.toString().getBytes(), "user_config.txt");
    }

    @Override
    public final Outcome saveCacheStore(CacheStore cacheStore) {
        deleteFile("ad_mutable_meta_data.csv");
        return saveWithMarker(cacheStore.toString().getBytes(), "ad_mutable_meta_data.csv");

    }

    @Override
    public final Outcome reset() {
        // If the version file reads and its trimmed text equals the built-in version string,
        // storage is left untouched. A missing or unreadable version file falls through to the
        // wipe.
        final Future<byte[]> readResult = readFile("sdk.version");
        if (readResult.ok) {
            String currentSdkVersion = new String(readResult.value);
            if (currentSdkVersion.trim().equals("20170810")){
                return Outcome.success();
            }
        }
        // Only top-level entries are listed. The sound settings file and its marker are kept and
        // everything else is deleted. The first failed delete stops the loop with STORAGE_ERROR,
        // leaving the earlier deletions done and no new version file.
        final File[] list = getStorageDir().listFiles();
        for (File file : list) {
            // ユーザー設定は消さない
            if (file.getName().equals("user_config.txt") || file.getName().equals("user_config.txt" + "_SUCCESS")) {
                continue;
            }
            if (!file.delete()) {
                return Outcome.failure(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }
        // sdkバージョンを保存
        return saveWithMarker("20170810".getBytes(), "sdk.version");
    }

    @Override
    public final boolean hasSharedResource(Ad.AdMeta meta) {
        return isSaved(sharedResourceFileName(meta));
    }

    @Override
    public final boolean hasAd(Ad ad) {
        // Returns true only when every item and every shared resource has both its file and its
        // marker; an ad with no items and no metas counts as present.
        for (Ad.AdItem item : ad.getAdItems()) {
            if (!hasAdItem(ad, item)) {
                return false;
            }
        }
        for (Ad.AdMeta meta : ad.getAdMetas()) {
            if (!hasSharedResource(meta)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean hasAdItem(Ad ad, Ad.AdItem item) {
        return isSaved(adItemFileName(ad, item));
    }

    @Override
    public final Future<String> readMediaConfig() {
        Future<String> result;

        // A missing or unmarked file is not an error and yields a success holding an empty string.
        // A marked but unreadable file yields the read's failure code.
        if (!isSaved("media_config.json")) {
            result = Future.success("");

        } else {
            Future<byte[]> readResult = readFile("media_config.json");
            if (!readResult.ok) {
                result = Future.failure(readResult.error);

            } else {
                result = Future.success(new String(readResult.value));
            }
        }
        return result;
    }

    @Override
    public final Outcome saveAdResponse(Ad ad) {
        // Unlike the settings savers, there is no explicit delete before this, but saveWithMarker
        // removes the old file and marker itself.
        return saveWithMarker(ad.jsonString.getBytes(), responseFileName(ad.ots));
    }

    @Override
    public final String sharedResourceFileName(Ad.AdMeta meta) {
        // For example, resourceId "r1" with extension "png" or ".png" gives "resource.r1.png". The
        // "resource." prefix keeps these files out of the orphan pruning in getEntries.
        String filename = meta.resourceId;
        String ext = meta.extension;
        if (!ext.startsWith(".")) {
            ext = "." + ext;
        }
        return "resource." + filename + ext;
    }

    @Override
    public final String adItemFileName(Ad ad, Ad.AdItem item) {
        // For example, ots "a1", a url whose hashCode is 99 and extension "mp4" give "a1.99.mp4";
        // a negative hash keeps its minus sign, as in "a1.-5.mp4".
        String filename = ad.ots + "." + item.url.hashCode();
        String ext = item.extension;
        if (!ext.startsWith(".")) {
            ext = "." + ext;
        }
        return filename + ext;

    }

    @Override
    public final Future<String> readSoundSetting() {
        Future<String> result;

        // Follows the same absent-means-empty rule as readMediaConfig.
        if (!isSaved("user_config.txt")) {
            result = Future.success("");

        } else {
            Future<byte[]> readResult = readFile("user_config.txt");
            if (!readResult.ok) {
                result = Future.failure(readResult.error);

            } else {
                result = Future.success(new String(readResult.value));
            }
        }
        return result;
    }

    @Override
    public final void removeAd(Ad ad) {
        // Removes only the response file and its marker; the ad's item files remain until
        // getEntries prunes them as orphans.
        deleteFile(responseFileName(ad.ots));
    }

    @Override
    public final Future<String> readCacheStore() {
        Future<String> result;

        if (!isSaved("ad_mutable_meta_data.csv")) {
            result = Future.success("");

        } else {
            Future<byte[]> readResult = readFile("ad_mutable_meta_data.csv");
            if (!readResult.ok) {
                result = Future.failure(readResult.error);

            } else {
                result = Future.success(new String(readResult.value));
            }
        }
        return result;
    }

    /**
     * 広告に紐づくレスポンスファイルと各アイテムのファイル、成功ファイルを削除する
     */
    @Override
    public final void deleteAd(Ad ad) {
        // Shared resource files are not removed here, and getEntries never prunes them either.
        deleteFile(responseFileName(ad.ots));
        for (Ad.AdItem item : ad.getAdItems()) {
            String fileName = adItemFileName(ad, item);
            deleteFile(fileName);
        }
    }

    @Override
    public final Future<AdData> getEntries() {
        AdData adResponse = new AdData();
        adResponse.ads = new ArrayList<>();

        // Makes one pass over the directory. Response files are parsed into the result, and
        // settings files, markers and shared resources are kept. Any other file is treated as an
        // ad item and deleted when its ots has no saved response.
        final File[] list = getStorageDir().listFiles();
        for (File file : list) {
            final String fileName = file.getName();
            if (fileName.endsWith("response.json")) {
                final Future<byte[]> readResult = readFile(fileName);
                if (!readResult.ok) {
                    // A response that fails to read or parse is deleted along with its marker, so
                    // it is dropped instead of being retried on every scan.
                    deleteFile(fileName);
                } else {
                    try {
                        Ad ad = parser.parseAd(new String(readResult.value));
                        adResponse.ads.add(ad);
                    } catch (JSONException e) {
                        Log.getStackTraceString(e);
                        deleteFile(fileName);
                    }
                }
            } else if (fileName.equals("sdk.version") ||
                    fileName.equals("media_config.json") ||
                    fileName.equals("user_config.txt") ||
                    fileName.equals("media_user_attribute.txt") ||
                    fileName.equals("ad_mutable_meta_data.csv") ||
                    fileName.endsWith("_SUCCESS")) {
                continue;
            } else if (fileName.startsWith("resource.")) {
                continue;
            } else {
                // レスポンスファイルが無い広告のファイルを削除する
                String ots = fileName.substring(0, fileName.indexOf('.'));
                if (!isSaved(responseFileName(ots))) {
                    deleteFile(fileName);
                }
            }
        }
        // Returns success even when every response was dropped; bad entries only shorten the list.
        return Future.success(adResponse);
    }
}
