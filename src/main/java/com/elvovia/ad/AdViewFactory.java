package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * View plumbing shared by the ad views: the corner widgets (replay top-left, close top-right,
 * sound bottom-right), the countdown and text views, visibility tests, colours and animations.
 * The icons are plain placeholder images beside this class: a circle for the default set and a
 * square for the simple set, one colour per control and state.
 */
final class AdViewFactory {
    /**
     * Background of the touch blocker behind an interstitial.
     */
    static final int BACKGROUND_COLOR = Color.argb(0xB0, 0, 0, 0);

    static final Bitmap simplePauseIcon = icon("simple_pause");
    static final Bitmap simplePlayIcon = icon("simple_play");
    static final Bitmap simpleReplayIcon = icon("simple_replay");
    static final Bitmap simpleSoundOnIcon = icon("simple_sound_on");
    static final Bitmap simpleSoundOffIcon = icon("simple_sound_off");
    static final Bitmap replayIcon = icon("replay");
    static final Bitmap soundOnIcon = icon("sound_on");
    static final Bitmap soundOffIcon = icon("sound_off");
    private static final Bitmap closeIcon = icon("close");
    private static final Bitmap infoIcon = icon("info");

    private AdViewFactory() {
    }

    /**
     * A placeholder icon shipped beside this class (com/elvovia/ad/NAME.png).
     */
    private static Bitmap icon(String name) {
        try (InputStream in = AdViewFactory.class.getResourceAsStream(name + ".png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    static void removeFromParent(@Nullable View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    static void clear(FrameLayout layout) {
        layout.removeAllViews();
    }

    static void cancelAnimation(@Nullable View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }

    /**
     * Scales the view by the given factor about its centre; the callers pass the fit scale of the
     * movie.
     */
    static void setScale(View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    static void setTouchListener(View view, @Nullable View.OnTouchListener listener) {
        view.setOnTouchListener(listener);
    }

    static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Whether the view is attached to a window and shown, in a context that is not finishing.
     */
    static boolean isViewVisible(Context context, View view) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return false;
        }
        return view.getWindowToken() != null && view.isShown();
    }

    /**
     * Whether at least minArea pixels of the view are visible on screen.
     */
    static boolean isAreaVisible(View view, Rect rect, int minArea) {
        return view.getGlobalVisibleRect(rect) && rect.width() * rect.height() >= minArea;
    }

    /**
     * Parses "#RRGGBB" or "#AARRGGBB" (the leading '#' may be left out).
     */
    static int parseColor(String argb) {
        return Color.parseColor(argb.startsWith("#") ? argb : "#" + argb);
    }

    /**
     * The side of a corner element: 3/32 of the area's width.
     */
    static int getCornerOffset(int width, int height) {
        return (int) (width * 0.09375);
    }

    /**
     * Places a square element of the given size in a corner of a width x height area; the index
     * shifts it inwards past the elements already in that corner.
     */
    static FrameLayout.LayoutParams createCornerParams(Ad.AdCreative.AdCorner corner, int size, int index, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        int shift = size * index;
        boolean right = corner == Ad.AdCreative.AdCorner.TOP_RIGHT || corner == Ad.AdCreative.AdCorner.BOTTOM_RIGHT;
        boolean bottom = corner == Ad.AdCreative.AdCorner.BOTTOM_LEFT || corner == Ad.AdCreative.AdCorner.BOTTOM_RIGHT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = right ? width - size - shift : shift;
        params.topMargin = bottom ? height - size : 0;
        return params;
    }

    static ImageView createImageView(Context context) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(infoIcon);
        return view;
    }

    /**
     * The countdown text: white on a dark disc, sized to the corner element.
     */
    static TextView createTextView(Context context, int width, int height) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackground(AdViewUtils.createRoundedBackground(BACKGROUND_COLOR));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getCornerOffset(width, height) / 2f);
        return view;
    }

    /**
     * A text component of a custom layout. size is in pixels; frame draws a 1 px border in the
     * text colour; the offsets move the text inside its box.
     */
    static View createTextView(Context context, String text, @Nullable Integer size, String color, int gravity,
                               boolean frame, @Nullable Float offsetX, @Nullable Float offsetY) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(parseColor(color));
        view.setGravity(gravity);
        if (size != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        if (frame) {
            GradientDrawable border = new GradientDrawable();
            border.setStroke(1, parseColor(color));
            view.setBackground(border);
        }
        view.setPadding(offsetX != null ? offsetX.intValue() : 0, offsetY != null ? offsetY.intValue() : 0, 0, 0);
        return view;
    }

    /**
     * The replay button.
     */
    static View createTopLeftView(Context context, final AdPlayer player, final AdController controller) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(replayIcon);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.replay(player.getCurrentPosition());
            }
        });
        return view;
    }

    /**
     * The close button.
     */
    static View createTopRightView(Context context, final AdPlayer player, final AdController controller) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(closeIcon);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onClose(player.getCurrentPosition());
            }
        });
        return view;
    }

    static FrameLayout createBottomRightView(Context context, AdController controller) {
        FrameLayout layout = new FrameLayout(context);
        updateSoundButton(context, layout, controller);
        return layout;
    }

    /**
     * Fills the layout with a sound button showing the controller's sound state; a tap toggles
     * and stores it.
     */
    static void updateSoundButton(Context context, final FrameLayout layout, final AdController controller) {
        layout.removeAllViews();
        ImageView view = new ImageView(context);
        view.setImageBitmap(controller.soundOn.get() ? soundOnIcon : soundOffIcon);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.setSoundOn(!controller.soundOn.get(), layout);
            }
        });
        layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The entry animation of an interstitial, or null for NONE.
     */
    @Nullable
    static Animation createAnimation(Ad.AdCreative.AnimationSpec spec) {
        Animation animation;
        switch (spec.effectType) {
            case FADE_IN:
                animation = new AlphaAnimation(0.0f, 1.0f);
                break;
            case SCALE:
                animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                break;
            default:
                return null;
        }
        animation.setDuration(spec.lengthMs != null ? spec.lengthMs : 0L);
        return animation;
    }

    static Animation createFadeInAnimation() {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(100);
        return animation;
    }
}
