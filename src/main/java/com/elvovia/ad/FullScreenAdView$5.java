package com.elvovia.ad;

import android.view.WindowManager;

/**
 * Shows the full screen view. The size is recorded before showing, so the periodic task's first
 * tick sends updateSize only on a later change.
 */
final class FullScreenAdView$5 implements Runnable {
    final FullScreenAdView fullScreenAdView;

    FullScreenAdView$5(FullScreenAdView fullScreenAdView) { this.fullScreenAdView = fullScreenAdView; }

    @Override
    public final void run() {
        this.fullScreenAdView.videoPlayer.setSuspended(false);

        this.fullScreenAdView.screenWidth = this.fullScreenAdView.screenInfo.getScreenWidth();
        this.fullScreenAdView.screenHeight = this.fullScreenAdView.screenInfo.getScreenHeight();

        // Fit the video to the current screen size.
        float videoScale = AdViewUtils.fitScale(this.fullScreenAdView.adSession, this.fullScreenAdView.screenWidth, this.fullScreenAdView.screenHeight);

        this.fullScreenAdView.videoPlayer.setVideoAlpha(videoScale);
        this.fullScreenAdView.dialog.show();

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The window attributes are copied and reapplied after show(), so the dialog window exists
        // when they are set.
        lp.copyFrom(this.fullScreenAdView.dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;

        // Make the dialog fit the entire screen.
        this.fullScreenAdView.dialog.getWindow().setAttributes(lp);
    }
}
