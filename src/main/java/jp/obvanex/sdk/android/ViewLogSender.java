package jp.obvanex.sdk.android;

import java.io.IOException;

/**
 * Sends view logs to the log URL of the media's config, each on a worker thread.
 */
final class ViewLogSender {

    void send(final AdPlayer entry, final String logSetting) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MaioAds.open(logSetting + "?" + entry.queryString).close();
                    entry.sent = true;
                    LogUtil.debug("View log sent.", entry.queryString, null);
                } catch (IOException e) {
                    LogUtil.report("View log not sent.", entry.queryString, "ErroCode(view log)", e);
                }
            }
        }).start();
    }
}
