/*
 * Shows an install prompt as a modal AlertDialog. prepare must run first: it builds the dialog
 * from DialogInfo, and start only shows it once it exists. The install button reports a click to
 * the AdController, and the back button or back key reports a cancel, each with the player's
 * current position; destroy closes whatever is still on screen.
 */
package com.elvovia.ad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

final class InstallDialogPresenter implements AdPresenter {

    private final Context context;
    private final SizedAd sizedAd;
    final AdPlayer adInstance;
    private final FrameLayout containerLayout;
    private final FrameLayout overlayLayout;
    final AdController listener;
    /**
     * Null until prepare builds it; start and destroy do nothing while it is null.
     */
    @Nullable
    private Dialog dialog;
    private final Ad.AdCreative.DialogInfo dialogInfo;

    InstallDialogPresenter(Context context,
                                  SizedAd sizedAd,
                                  AdPlayer adInstance,
                                  FrameLayout containerLayout,
                                  FrameLayout overlayLayout,
                                  AdController listener,
                                  Ad.AdCreative.DialogInfo dialogInfo) {
        this.context = context;
        this.sizedAd = sizedAd;
        this.adInstance = adInstance;
        this.containerLayout = containerLayout;
        this.overlayLayout = overlayLayout;
        this.listener = listener;
        this.dialogInfo = dialogInfo;
    }

    @Override
    public final FrameLayout getSoundButtonLayout() {
        // This presenter offers no sound control, so callers get null.
        return null;
    }

    @Override
    public final void start() {
        if (this.dialog != null) {
            this.dialog.show();
        }
    }

    /**
     * The buttons and the back key close the dialog themselves; any dialog still showing is closed
     * here.
     */
    @Override
    public final void destroy() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    @Override
    public final void prepare() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // Title and description have no fallback, unlike the two button labels below.
        builder.setTitle(this.dialogInfo.titleText);
        TextView message = new TextView(this.context);
        message.setText(this.dialogInfo.descriptionText);
        // The description is shown in a plain TextView set as the dialog's custom view.
        builder.setView(message);
        builder.setPositiveButton(
                this.dialogInfo.installButtonText != null
                        ? this.dialogInfo.installButtonText : "Install",
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // The position is read from the player at click time, not when the dialog
                        // was built.
                        InstallDialogPresenter.this.listener.onClick(InstallDialogPresenter.this.adInstance.getCurrentPosition());
                    }
                });
        builder.setNegativeButton(
                this.dialogInfo.backButtonText != null
                        ? this.dialogInfo.backButtonText : "Cancell",
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        InstallDialogPresenter.this.listener.onCancel(InstallDialogPresenter.this.adInstance.getCurrentPosition());
                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Other keys return false so the dialog handles them as usual.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // The key is consumed, so the dialog is dismissed here explicitly and onCancel is
                // reported as for the negative button.
                dialogInterface.dismiss();
                InstallDialogPresenter.this.listener.onCancel(InstallDialogPresenter.this.adInstance.getCurrentPosition());
                return true;
            }
        });
        this.dialog = builder.create();
        // Touches outside the dialog are ignored, leaving the buttons and the back key as the ways
        // to close it.
        this.dialog.setCanceledOnTouchOutside(false);
    }

}
