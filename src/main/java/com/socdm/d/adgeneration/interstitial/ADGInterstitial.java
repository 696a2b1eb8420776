package com.socdm.d.adgeneration.interstitial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.socdm.d.adgeneration.ADG;

/**
 * An interstitial slot: start loads its ad, show shows it (a child adapter's ad through its network, an HTML ad
 * full screen with a close button) and the listener's onCloseInterstitial tells when it has closed.
 */
public class ADGInterstitial extends ADG {

    public ADGInterstitial(Context context) {
        super(context, true);
    }

    public void show() {
        if (startChild() || !isLoaded()) {
            return;
        }
        final FrameLayout frame = new FrameLayout(getContext());
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Button close = new Button(getContext());
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(frame);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                frame.removeView(ADGInterstitial.this);
                closeInterstitial();
            }
        });
        dialog.show();
    }
}
