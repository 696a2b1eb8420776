package com.elvovia.ad;

import android.content.DialogInterface;

/**
 * Closes the full screen view when the dialog is dismissed.
 */
final class FullScreenAdView$4
implements DialogInterface.OnDismissListener {

    final FullScreenAdView fullScreenAdView;

    FullScreenAdView$4(FullScreenAdView fullScreenAdView) { this.fullScreenAdView = fullScreenAdView; }

    @Override
    public final void onDismiss(DialogInterface i) {
        // close() itself dismisses the dialog. Its closing flag turns this re-entrant call into a
        // no-op.
        this.fullScreenAdView.close();
    }
}
