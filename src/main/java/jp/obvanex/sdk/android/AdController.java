package jp.obvanex.sdk.android;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A creative: its campaign, its video and its page template, cached in the files directory.
 */
final class AdController {
    final String campaignId;
    final String creativeId;
    final String videoUrl;
    final String templateUrl;

    AdController(JSONObject ad) throws JSONException {
        campaignId = ad.getString("campaignId");
        creativeId = ad.getString("creativeId");
        videoUrl = ad.getString("videoUrl");
        templateUrl = ad.getString("templateUrl");
    }

    /** The cached copy of one of the creative's files. */
    File getFile(String url) {
        String name = creativeId + "-" + Uri.parse(url).getLastPathSegment();
        return new File(AppContextHolder.getFilesDirPath(), "obvanex/" + name);
    }

    /** Downloads the video and the template, unless they are cached already. */
    void cache() throws IOException {
        for (String url : new String[] {videoUrl, templateUrl}) {
            File file = getFile(url);
            if (file.exists()) {
                continue;
            }
            file.getParentFile().mkdirs();
            File part = new File(file.getPath() + ".part");
            try (InputStream in = MaioAds.open(url); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("can't cache " + file);
            }
        }
    }
}
