package com.elvovia.ad;

import android.support.annotation.Nullable;
import android.widget.FrameLayout;

/**
 * What is shown over the player once the movie has ended: built by prepare, shown by start and
 * removed by destroy.
 */
interface AdPresenter {
    void prepare();

    void start();

    void destroy();

    /**
     * The layout holding this presenter's sound button, or null when it has none.
     */
    @Nullable
    FrameLayout getSoundButtonLayout();
}
