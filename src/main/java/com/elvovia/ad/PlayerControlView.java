/*
 * Builds a rounded media control bar for a full-screen ad video and keeps it in step with
 * playback. The constructor reads the duration and current position from the FullScreenAdView,
 * picks an icon set and sizes the bar from the screen width. It lays out one row: optional left
 * buttons, elapsed time, a seek bar that takes the spare width, total time and optional right
 * buttons. The owner then calls updateProgress and updateTime as playback advances, and updateTime
 * also re-picks every button icon from the controller's state. A drag on the seek bar reaches the
 * SeekListener only when the finger lifts.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class PlayerControlView extends FrameLayout {
    private static final String TAG = PlayerControlView.class.getName();
    /**
     * Pairs each button view with the enum value that created it, either a ControlButtonType or a
     * ControlButtonKind, so updateTime can re-pick its icon through chooseIcon.
     */
    private final List<Pair<Object, ImageView>> controlIcons = new ArrayList<>();
    private final FullScreenAdView playbackController;
    private final SeekBar seekBar;
    private final Context context;
    private final TextView elapsedTimeView;
    /**
     * Captured once in the constructor. Progress and elapsed time are scaled against it, so later
     * changes to the duration are not seen.
     */
    private final int totalTimeMs;
    private final Bitmap pauseBitmap;
    private final Bitmap playBitmap;
    private final Bitmap replayBitmap;
    private final Bitmap soundOnBitmap;
    private final Bitmap soundOffBitmap;
    /**
     * True from a user drag reported by onProgressChanged on a seekable bar until the next
     * onStopTrackingTouch, which reads it and resets it.
     */
    boolean seeking;
    /**
     * Size ratios for the whole bar. The constructor replaces the aspect ratio for the current
     * orientation with the one matching the height actually used.
     */
    final Ad.AdPolicy.AdPosition sizeRatio;
    PlayerControlView(
            Context context,
            FullScreenAdView fullScreenAdView,
            DeviceInfo deviceInfo,
            Ad.AdPolicy.AdSeekBarSpec seekBarSpec,
            SeekListener seekListener) {

        super(context);
        this.context = context;
        this.playbackController = fullScreenAdView;
        this.totalTimeMs = this.playbackController.getVideoDuration();
        // Read once, so the seek bar and elapsed time start at the current playback position
        // rather than at zero.
        int currentMillis = this.playbackController.videoPlayer.getCurrentPosition();

        // create / load icon images
        if (seekBarSpec.newsSuiteHackUseLargeButton) {
            // simple, flat icons.
            pauseBitmap = AdViewFactory.simplePauseIcon;
            // Large-button mode takes all five icons from AdViewFactory's flat set. The other
            // branch takes play and pause from platform resources and the rest from AdViewFactory.
            playBitmap = AdViewFactory.simplePlayIcon;
            replayBitmap = AdViewFactory.simpleReplayIcon;
            soundOnBitmap = AdViewFactory.simpleSoundOnIcon;
            soundOffBitmap = AdViewFactory.simpleSoundOffIcon;
        } else {
            // default icons
            pauseBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_pause);
            playBitmap = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_media_play);
            replayBitmap = AdViewFactory.replayIcon;
            soundOnBitmap = AdViewFactory.soundOnIcon;
            soundOffBitmap = AdViewFactory.soundOffIcon;
        }

        // create seek bar
        final int SEEKBAR_MAX = 100;
        // The bar runs from 0 to 100, so its progress is a percentage of the duration. Example:
        // 15000 ms of 60000 ms gives 100 * 15000 / 60000 = 25; multiplying before dividing keeps
        // integer precision.
        seekBar = new SeekBar(context);
        seekBar.setMax(SEEKBAR_MAX);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores progress changes made in code and any change on a non-seekable bar, so
                // only a real drag counts as a seek.
                if (seekBarSpec.seekable && fromUser) {
                    // remember the dragged position, so that we can
                    // use it in onStopTrackingTouch()
                    seeking = true;
                    this.progress = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // remove animation, so that we can see the seekbar works.
                Animation existing = getAnimation();
                // The listener is removed before cancel so that no end callback attached to this
                // view's animation runs when the drag cancels it. clearAnimation then detaches the
                // animation so the bar stays visible during the drag.
                if (null != existing) {
                    existing.setAnimationListener(null);
                    existing.cancel();
                }
                clearAnimation();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // After a drag, the stored drag value is reported; otherwise the bar's own
                // progress is sent with fromUser false. The listener receives the 0 to 100
                // progress value, not milliseconds.
                final int progress = seeking ? this.progress : seekBar.getProgress();
                final boolean fromUser = seeking;
                seeking = false;
                seekListener.onSeek(seekBar, progress, fromUser);
            }
        });
        seekBar.setProgress(SEEKBAR_MAX * currentMillis / totalTimeMs);
        // create elapsed time
        elapsedTimeView = new TextView(context);
        // The elapsed and total labels share formatTime, so both read as mm:ss.
        elapsedTimeView.setText(formatTime(currentMillis));
        elapsedTimeView.setTextColor(Color.WHITE);
        elapsedTimeView.setGravity(Gravity.CENTER);
        elapsedTimeView.setSingleLine();

        // create total time
        final TextView totalTimeView = new TextView(context);
        totalTimeView.setText(formatTime(totalTimeMs));
        totalTimeView.setTextColor(Color.WHITE);
        totalTimeView.setGravity(Gravity.CENTER);
        totalTimeView.setSingleLine();

        // compute the bar height and the icon size from the screen size.
        sizeRatio = new Ad.AdPolicy.AdPosition();

        // Default bar is 90 % of the screen width, with a height of about 11.1 % of that width in
        // portrait and 1/16 of it in landscape.
        sizeRatio.portraitWidth = 0.9;
        sizeRatio.portraitAspectRatio = 0.111;
        sizeRatio.landscapeWidth = 0.9;
        sizeRatio.landscapeAspectRatio = 1 / 16.0;

        final int orientation = deviceInfo.getOrientation();
        final int screenWidth = deviceInfo.getScreenWidth();
        deviceInfo.getScreenHeight();

        // In large-button mode the minimum is 10/9 of 48 dp, so an icon still shows at 48 dp after
        // taking 9/10 of iconSize; otherwise the minimum is 0. Example: if dpToPx(48) returns 144,
        // the minimum is 160.
        final int minimumIconSize = (10 * (seekBarSpec.newsSuiteHackUseLargeButton ? deviceInfo.dpToPx(48) : 0)) / 9;
        int height, iconSize;
        if (orientation == Orientation.PORTRAIT) {
            // Height is the largest of three values: the progress drawable's minimum height, the
            // ratio-based height and the icon minimum. Example: screenWidth 1080 gives (int)(1080
            // * 0.9 * 0.111) = 107, which the 160 minimum raises to 160.
            height = Math.max(Math.max(seekBar.getProgressDrawable().getMinimumHeight(), (int)(screenWidth * sizeRatio.portraitWidth * sizeRatio.portraitAspectRatio)), minimumIconSize);
            // iconSize is a tenth of the bar width (972 / 10 = 97 in the example) but never below
            // the minimum. The aspect ratio written next is height over bar width, for example 160
            // / 972 ≈ 0.165, so sizeRatio matches the real height.
            iconSize = Math.max((int)(screenWidth * sizeRatio.portraitWidth) / 10, minimumIconSize);
            // hack: overwrite the size ratio.
            sizeRatio.portraitAspectRatio = height / (screenWidth * sizeRatio.portraitWidth);
        } else {
            // Landscape repeats the same steps with the 1/16 ratio. Example: screenWidth 1920
            // gives a 1728 px bar and a height of (int)(1728 / 16) = 108.
            height = Math.max(Math.max(seekBar.getProgressDrawable().getMinimumHeight(), (int)(screenWidth * sizeRatio.landscapeWidth * sizeRatio.landscapeAspectRatio)), minimumIconSize);
            iconSize = Math.max((int)(screenWidth * sizeRatio.landscapeWidth) / 10, minimumIconSize);
            // hack: overwrite the size ratio.
            sizeRatio.landscapeAspectRatio = height / (screenWidth * sizeRatio.landscapeWidth);
        }

        // SeekBar.getThumb exists only from Jelly Bean on, so older releases size the seek bar row
        // to the bar height instead of the thumb.
        int thumbHeight = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                ? seekBar.getThumb().getIntrinsicHeight() : height;

        // add control view
        LinearLayout llSpecialControlButtons = null;
        // Left buttons keep the spec order. An unlisted type, or a button without an icon bitmap,
        // is skipped.
        if (null != seekBarSpec.leftElements && seekBarSpec.leftElements.size() > 0) {
            llSpecialControlButtons = new LinearLayout(context);
            llSpecialControlButtons.setOrientation(LinearLayout.HORIZONTAL);
            llSpecialControlButtons.setGravity(Gravity.CENTER_VERTICAL);
            for (int i = 0; i < seekBarSpec.leftElements.size(); ++i) {
                final Ad.AdPolicy.ControlButtonType controlButtonType = seekBarSpec.leftElements.get(i);
                ImageView control = null;
                switch (controlButtonType) {
                    case PAUSE_RESUME:
                        control = createPauseButton();
                        break;
                    case TOGGLE_SOUND:
                        control = createSoundButton();
                        break;
                }
                if (null != control) {
                    controlIcons.add(Pair.of(controlButtonType, control));
                    // Each icon takes 9/10 of iconSize with iconSize/20 margin on every side,
                    // which adds up to about iconSize per button. Example: iconSize 160 gives a
                    // 144 px icon with 8 px margins, 160 in total.
                    final LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(iconSize * 9 / 10, iconSize * 9 / 10);
                    layoutParam.setMargins(iconSize / 20, iconSize / 20, iconSize / 20, iconSize / 20);
                    llSpecialControlButtons.addView(control, layoutParam);
                }
            }
        }

        // add click button (action button)
        LinearLayout llClickButtons = null;
        if (null != seekBarSpec.rightElements && seekBarSpec.rightElements.size() > 0) {
            llClickButtons = new LinearLayout(context);
            llClickButtons.setOrientation(LinearLayout.HORIZONTAL);
            llClickButtons.setGravity(Gravity.CENTER_VERTICAL);
            // Right elements are walked from last to first, so the last listed kind ends up
            // leftmost in its row.
            for (int i = seekBarSpec.rightElements.size() - 1; i >= 0; --i) {
                final Ad.AdPolicy.ControlButtonKind controlButtonKind = seekBarSpec.rightElements.get(i);
                ImageView control = null;
                switch (controlButtonKind) {
                    case PAUSE_RESUME:
                        control = createPauseButton();
                        break;
                    case TOGGLE_SOUND:
                        control = createSoundButton();
                        break;
                }
                if (null != control) {
                    controlIcons.add(Pair.of(controlButtonKind, control));
                    final LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(iconSize * 9 / 10, iconSize * 9 / 10);
                    layoutParam.setMargins(iconSize / 20, iconSize / 20, iconSize / 20, iconSize / 20);
                    llClickButtons.addView(control, layoutParam);
                }
            }
        }

        // Children are added left to right in the order below. Only the seek bar has weight 1, so
        // it absorbs whatever width the labels and buttons leave.
        LinearLayout mainView = new LinearLayout(context);
        mainView.setOrientation(LinearLayout.HORIZONTAL);
        mainView.setGravity(Gravity.CENTER);


        // add special control buttons to the layout
        if (null != llSpecialControlButtons) {
            final LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mainView.addView(llSpecialControlButtons, layoutParam);
        }

        // add elapsed time to the layout.
        mainView.addView(elapsedTimeView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));


        // add seekbar to the layout
        mainView.addView(seekBar,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbHeight, 1f));

        // add total time to the layout.
        mainView.addView(totalTimeView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));

        // add click buttons to the layout
        if (null != llClickButtons) {
            mainView.addView(llClickButtons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The background colour comes from the spec and uses the same 5 px rounded shape as
        // overlay elements.
        AdViewFactory.setBackground(this, AdViewUtils.createRoundedBackground(AdViewFactory.parseColor(seekBarSpec.backgroundColorArgb)));
    }
    /**
     * Computes both candidate icons from the controller's current state, then returns the one for
     * this button, accepting either enum type. While the secondary layout is shown, the
     * pause/resume button always shows replay. Returns null for an unhandled value or when the
     * chosen bitmap is null.
     */
    @Nullable
    private Bitmap chooseIcon(final Object controlButton) {
        final Bitmap pausePlayIcon;
        if (playbackController.hasSecondaryLayout()) {
            pausePlayIcon = replayBitmap;
        } else {
            pausePlayIcon = playbackController.videoPlayer.isPlaying()
                    ? pauseBitmap : playBitmap;
        }

        // The sound icon keys off playbackController.isSoundOn(), while the pause icon keys off
        // videoPlayer.isPlaying().
        final Bitmap toggleSoundIcon = playbackController.isSoundOn()
                ? soundOnBitmap : soundOffBitmap;

        if (controlButton instanceof Ad.AdPolicy.ControlButtonType) {
            switch((Ad.AdPolicy.ControlButtonType)controlButton) {
                case PAUSE_RESUME:
                    return pausePlayIcon;
                case TOGGLE_SOUND:
                    return toggleSoundIcon;
            }
        }
        if (controlButton instanceof Ad.AdPolicy.ControlButtonKind) {
            switch((Ad.AdPolicy.ControlButtonKind)controlButton) {
                case PAUSE_RESUME:
                    return pausePlayIcon;
                case TOGGLE_SOUND:
                    return toggleSoundIcon;
            }
        }
        return null;
    }
    /**
     * Builds the pause/resume button, or returns null when no icon is available. A click replays
     * when the secondary layout is shown and toggles play/pause otherwise. The click does not
     * change the icon itself; it changes on the next updateTime.
     */
    @Nullable
    private ImageView createPauseButton() {
        final Bitmap bitmap = chooseIcon(Ad.AdPolicy.ControlButtonType.PAUSE_RESUME);

        if (null == bitmap) {
            return null;
        }
        final ImageView pauseView = new ImageView(context);
        pauseView.setImageBitmap(bitmap);
        pauseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playbackController.hasSecondaryLayout()) {
                    playbackController.replay();
                } else {
                    playbackController.togglePlayPause();
                }
            }
        });
        return pauseView;
    }
    /**
     * Builds the sound toggle, or returns null when no icon is available. As with the pause
     * button, the new icon appears only on the next updateTime.
     */
    @Nullable
    private ImageView createSoundButton() {
        final Bitmap bitmap = chooseIcon(Ad.AdPolicy.ControlButtonType.TOGGLE_SOUND);

        if (null == bitmap) {
            return null;
        }
        final ImageView pauseView = new ImageView(context);
        pauseView.setImageBitmap(bitmap);
        pauseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the sound to the negation of the same value that chooses the sound icon, so
                // the click and the icon stay consistent.
                playbackController.setSoundOn(!playbackController.isSoundOn());
            }
        });
        return pauseView;
    }

    /**
     * Truncates to whole seconds, then splits them into minutes and seconds. Example: 125500 ms
     * gives 125 s, printed as "02:05". Minutes are not wrapped into hours, so 100 minutes prints
     * three digits.
     */
    private static String formatTime(int millis) {
        final int totalSeconds = millis / 1000;
        final int minutes = totalSeconds / 60;
        final int seconds = totalSeconds - minutes * 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
    /**
     * Uses the same 0 to 100 scaling as the constructor, against the stored total. Example: 45000
     * of 60000 ms sets the bar to 75.
     */
    final void updateProgress(int currentMillis) {
        seekBar.setProgress(seekBar.getMax() * currentMillis / totalTimeMs);
    }
    /**
     * Refreshes the label and re-picks every control icon, so the icons follow state changes made
     * by clicks or by the controller. A null icon leaves the old image in place.
     */
    final void updateTime(int currentMillis) {
        elapsedTimeView.setText(formatTime(currentMillis));
        for (final Pair<Object, ImageView> icon : controlIcons) {
            final Bitmap bitmap = chooseIcon(icon.first);
            if (null != bitmap) {
                icon.second.setImageBitmap(bitmap);
            }
        }
    }
    /**
     * Receives the result when a touch on the bar ends. fromUser is true only when a user drag was
     * recorded on a seekable bar.
     */
    interface SeekListener {
        void onSeek(SeekBar seekBar, int positionMillis, boolean fromUser);
    }
}
