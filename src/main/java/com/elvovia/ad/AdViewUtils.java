/*
 * Static helpers that build, place and hide ad overlay views inside a FrameLayout. Element views
 * are built from ad policy data, sized by createLayoutParams from a screen-width ratio and
 * positioned by applyAnchor. Tap handling uses a map from each view to its display mode.
 * showTapViews either attaches every on-tap view with a fade-in or fades all of them out.
 * fadeOutAfter, after an optional wait, fades a view over 100 ms and then detaches it on the main
 * thread. removeViews cancels and detaches a whole collection, then empties it.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collection;
import java.util.Map;

/**
 * Holds only static methods; nothing in it keeps state between calls.
 */
final class AdViewUtils {
    /** calculate suitable scale for fitting given movie to the given size. */
    static float fitScale(SizedAd clip, int width, int height) {
        // Takes the smaller of the two axis ratios so the whole movie fits inside width by height
        // with its aspect kept, and the float cast avoids integer division. Example: a 1920x1080
        // movie in a 1080x1920 area gives min(0.5625, 1.78) = 0.5625, so the width is the limit.
        return Math.min(((float)width) / clip.movieSize.width, ((float)height) / clip.movieSize.height);
    }
    static int getScreenOrientation(Activity activity, Ad.AdPolicy.AdKind adKind) {
        // screen orientation to request for the given ad kind.
        WindowManager window = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        // Rotation is read from the default display at call time, so FIX_TO_CURRENT_ORIENTATION
        // locks whatever rotation the device has when this runs.
        final int rotation = window.getDefaultDisplay().getRotation();

        int screenOrientation;
        switch(adKind) {
            // Each of the four rotations maps to the matching fixed orientation; for example,
            // ROTATION_270 gives reverse landscape. Any other value falls back to portrait.
            case FIX_TO_CURRENT_ORIENTATION:
                switch (rotation) {
                    case Surface.ROTATION_0:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_90:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_270:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    default:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                }
                break;
            // Keeps the reverse variant only when the device is already upside down
            // (ROTATION_180). Every other rotation, including the landscape ones, requests normal
            // portrait.
            case FIX_TO_PORTRAIT:
                switch (rotation) {
                    case Surface.ROTATION_180:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    default:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                }
                break;
            // Mirrors the portrait case: only ROTATION_270 keeps reverse landscape, and all other
            // rotations request normal landscape.
            case FIX_TO_LANDSCAPE:
                switch (rotation) {
                    case Surface.ROTATION_270:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    default:
                        screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                }
                break;
            // UNSPECIFIED leaves the choice to the system, and any kind not listed gets the same
            // result.
            case FOLLOW_TO_DEVICE_ORIENTATION:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            default:
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }

        return screenOrientation;
    }

    static GradientDrawable createRoundedBackground(int color) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is in pixels, so corners stay 5 px at any density. Each call returns a fresh
        // drawable, which callers may change further, for example by adding a stroke as
        // createElementView does.
        drawable.setCornerRadius(5);
        return drawable;
    }
    @Nullable
    static View createElementView(final Context context, final Ad.AdPolicy.AdElement element) {
        // Returns null when the element has no payload for its type, when an image element has
        // neither resource, or when BitmapFactory.decodeFile cannot decode the file and returns
        // null. Callers must check for null.
        switch(element.objectType) {
            case TEXT:
                if (null != element.text) {
                    final Ad.AdPolicy.TextElement text = element.text;
                    final TextView textView = new TextView(context);
                    textView.setText(text.buttonText);
                    textView.setTextColor(AdViewFactory.parseColor(text.buttonTextColor));
                    final GradientDrawable gradientDrawable = createRoundedBackground(AdViewFactory.parseColor(text.backgroundColorArgb));
                    // The 1 px border reuses the text colour, so the outline always matches the
                    // label.
                    gradientDrawable.setStroke(1, AdViewFactory.parseColor(text.buttonTextColor));
                    textView.setBackgroundDrawable(gradientDrawable);
                    textView.setGravity(Gravity.CENTER);
                    return textView;
                }
                break;
            case IMAGE:
                if (null != element.resourceOrImage) {
                    final Ad.ImageContent image = element.resourceOrImage;
                    final ImageView imageView = new ImageView(context);
                    final Bitmap bitmap;
                    // The shared resource wins when both are present; the non-shared one is only a
                    // fallback.
                    if (image.sharedResource != null) {
                        bitmap = BitmapFactory.decodeFile(image.sharedResource.localPath);
                    } else if (image.nonSharedResource != null) {
                        bitmap = BitmapFactory.decodeFile(image.nonSharedResource.localPath);
                    } else {
                        bitmap = null;
                    }
                    if (null != bitmap) {
                        imageView.setImageBitmap(bitmap);
                        return imageView;
                    }
                }
                break;
        }
        return null;
    }
    /**
     * Width is a fraction of the screen width, and height is width times the aspect ratio; the int
     * casts truncate both. Example: screenWidth 1080, portraitWidth 0.9 and portraitAspectRatio
     * 0.111 give 972 x 107. Any orientation other than PORTRAIT uses the landscape fields.
     */
    static FrameLayout.LayoutParams createLayoutParams(int orientation, Ad.AdPolicy.AdPosition sizeRatio, int screenWidth) {
        final int width, height;
        if (orientation == Orientation.PORTRAIT) {
            width = (int)(screenWidth * sizeRatio.portraitWidth);
            height = (int)(width * sizeRatio.portraitAspectRatio);
        } else {
            width = (int)(screenWidth * sizeRatio.landscapeWidth);
            height = (int)(width * sizeRatio.landscapeAspectRatio);
        }
        return new FrameLayout.LayoutParams(width, height);
    }

    static void fadeOutAfter(final View view, int waitMillis) {
        // wait for the given time, fade the view out, then remove it.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Any running animation is cancelled first, so the new wait-and-fade sequence starts from
        // a known state.
        AdViewFactory.cancelAnimation(view);

        // we need 'final' modifier here so that the closure can
        // refer the object inside.
        final Animation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        // The fade itself always lasts 100 ms, whatever waitMillis is.
        fadeOutAnim.setDuration(100);
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Detaching is posted to the main looper rather than done inside the callback, so
                // the view leaves its parent only after the animation callback has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AdViewFactory.removeFromParent(view);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (waitMillis == 0) {
            view.startAnimation(fadeOutAnim);
        } else {
            // An alpha animation from 1.0 to 1.0 changes nothing on screen and acts only as a
            // waitMillis timer; its end posts the real fade. Example: fadeOutAfter(v, 3000) keeps
            // v fully visible for 3 s, fades it over 100 ms, then removes it.
            final Animation waitingAnimation = new AlphaAnimation(1.0f, 1.0f);
            waitingAnimation.setDuration(waitMillis);
            waitingAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // fade out the view.
                            view.startAnimation(fadeOutAnim);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // start the waiting animation before fading out
            view.startAnimation(waitingAnimation);
        }
    }

    /**
     * Sets params.gravity for each of the nine anchors. A value outside the listed cases leaves
     * the existing gravity untouched, and a null gravity makes the switch throw
     * NullPointerException.
     */
    static void applyAnchor(FrameLayout.LayoutParams params, Ad.AdPolicy.AdGravity gravity) {
        switch (gravity) {
            case TOP_LEFT:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case TOP_CENTER:
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case TOP_RIGHT:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case MIDDLE_LEFT:
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case MIDDLE_CENTER:
                params.gravity = Gravity.CENTER;
                break;
            case MIDDLE_RIGHT:
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case BOTTOM_LEFT:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case BOTTOM_CENTER:
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case BOTTOM_RIGHT:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
    }

    /**
     * Each view's animation is cancelled before the view is detached. The collection is cleared
     * only after the loop, because removing inside the for-each would break the iteration, so the
     * collection must be mutable.
     */
    static void removeViews(Collection<View> views) {
        for (View element : views) {
            final View view = element;
            AdViewFactory.cancelAnimation(view);
            AdViewFactory.removeFromParent(view);
        }
        views.clear();
    }

    /**
     * The animation is cancelled before the map lookup, so a view with no display mode, or with a
     * mode other than ON_TAP, is still stopped before the method returns.
     */
    static void showTappedView(Map<View, Ad.AdPolicy.AdDisplayMode> displayConfigs, View view, FrameLayout parent, Ad.AdPolicy.AdStickyOverlay stickyOverlay) {
        if (null == view) {
            return;
        }
        // stop any running animation first.
        AdViewFactory.cancelAnimation(view);
        final Ad.AdPolicy.AdDisplayMode displayMode = displayConfigs.get(view);
        if (null == displayMode) {
            return;
        }
        switch (displayMode) {
            case ON_TAP:
                // The view is attached and faded in only when it has no parent. A repeat tap on a
                // view already shown therefore does not add it twice, but it still restarts the
                // hide timer below.
                if (null == view.getParent()) {
                    // attach the view to the parent.
                    parent.addView(view);
                    // start the fade-in animation.
                    view.startAnimation(AdViewFactory.createFadeInAnimation());
                }
                // fadeOutAfter first calls cancelAnimation on the view, which affects the fade-in
                // just started, then waits hideWhenIdleMs before fading the view and detaching it.
                if (null != stickyOverlay && null != stickyOverlay.hideWhenIdleMs) {
                    // fade out after the specified time elapsed.
                    AdViewUtils.fadeOutAfter(view, stickyOverlay.hideWhenIdleMs);
                }
                break;
        }
    }
    /**
     * Works as a toggle for the ON_TAP views. Example: take view A (ON_TAP, detached) and view B
     * (ON_TAP, attached). B sets all to false, so the second loop fades out both A and B. If
     * neither were attached, every entry would go through showTappedView, which only attaches the
     * ON_TAP ones.
     */
    static void showTapViews(Map<View, Ad.AdPolicy.AdDisplayMode> displayConfigs, FrameLayout parent, Ad.AdPolicy.AdStickyOverlay stickyOverlay) {
        // if no on-tap view is attached, show all of them;
        // otherwise fade out the on-tap views.
        boolean all = true;
        for (Map.Entry<View, Ad.AdPolicy.AdDisplayMode> entry : displayConfigs.entrySet()) {
            final View view = entry.getKey();
            if (entry.getValue() == Ad.AdPolicy.AdDisplayMode.ON_TAP && view.getParent() != null) {
                all = false;
            }
            // Stops scanning at the first attached ON_TAP view, since one is enough to choose
            // fade-out.
            if (!all) {
                break;
            }
        }
        if (all) {
            for (final View element : displayConfigs.keySet()) {
                final View view = element;
                AdViewUtils.showTappedView(displayConfigs, view, parent, stickyOverlay);
            }
            return;
        }
        for (Map.Entry<View, Ad.AdPolicy.AdDisplayMode> entry : displayConfigs.entrySet()) {
            final View view = entry.getKey();
            if (entry.getValue() == Ad.AdPolicy.AdDisplayMode.ON_TAP) {
                // A wait of zero starts the 100 ms fade at once, after which each view is
                // detached.
                fadeOutAfter(view, 0);
            }
        }
    }
}
