package com.elvovia.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Template of the full-screen layouts. FullScreenAdView drives them through the public side; each
 * step calls the hook that the layout fills in.
 */
abstract class FullScreenLayout extends FrameLayout {

    FullScreenLayout(Context context) {
        super(context);
    }

    /** The orientation to request for this layout, an ActivityInfo.SCREEN_ORIENTATION_ value. */
    abstract int resolveOrientation();

    abstract void onProgress(int positionMs);

    abstract void onSizeChanged(int width, int height);

    abstract void onAttach();

    abstract void clearViews();

    /** The action for a tap on the video. */
    abstract void onPrimaryAction();

    /** The action for a tap on the blank space around the video. */
    abstract void onSecondaryAction();

    /** Hides the overlays. */
    abstract void onPause();

    /** Builds the overlays again. */
    abstract void onRefresh();

    final int getScreenOrientation() {
        return resolveOrientation();
    }

    /**
     * Builds the layout; from then on a tap on the video runs the primary action.
     */
    final void prepare() {
        onAttach();
        VideoPlayerView player = findPlayer(this);
        if (player != null) {
            player.onClickCallback.set(new VideoPlayerView.ClickCallback() {
                @Override
                public void onEvent() {
                    onPrimaryAction();
                }
            });
        }
    }

    final void stop() {
        onPause();
        clearViews();
    }

    final void updateProgress(int positionMs) {
        onProgress(positionMs);
    }

    final void updateSize(int width, int height) {
        onSizeChanged(width, height);
    }

    final void onSwipeMove() {
        onPause();
    }

    final void onSwipeCancel() {
        onRefresh();
    }

    final void refresh() {
        onRefresh();
    }

    private static VideoPlayerView findPlayer(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof VideoPlayerView) {
                return (VideoPlayerView) child;
            }
            if (child instanceof ViewGroup) {
                VideoPlayerView player = findPlayer((ViewGroup) child);
                if (player != null) {
                    return player;
                }
            }
        }
        return null;
    }
}
