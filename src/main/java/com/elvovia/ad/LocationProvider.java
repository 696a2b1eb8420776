/*
 * Supplies the most recent device location, or null before any is known.
 */
package com.elvovia.ad;

import android.location.Location;
import android.support.annotation.Nullable;

interface LocationProvider {
    /**
     * 地理情報を提供する
     *
     * @return 最も直近の位置情報。一度も利用可能になったことがなければnullが返される。
     */
    @Nullable
    Location getLocation();
}
