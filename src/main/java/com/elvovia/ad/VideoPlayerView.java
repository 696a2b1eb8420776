/*
 * Plays one video URL in a TextureView inside a fixed-size, cropped window and tracks playback for
 * its callers. attachTextureView adds the view; when its SurfaceTexture becomes available a
 * MediaPlayer is created and prepared asynchronously, and PreparedListener, CompletionListener and
 * MediaErrorListener then update the shared fields playerState, targetState, lastPosition and the
 * retry counters under lock. The player is started only in play() once canPlay holds, that is
 * after prepare and with a surface; a play() with no texture view or with targetState 0 only
 * attaches one. Events leave through callbacks held in AtomicReferences, while ProgressRunnable
 * polls the position on the main handler.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class handles video playback state and its concurrency.
 */
class VideoPlayerView extends FrameLayout {
    static final String TAG = VideoPlayerView.class.toString();
    /**
     * The same URL feeds every player this view opens, including reopens after an error.
     */
    final String videoUrl;
    /**
     * Fixed window of sizedWidth by sizedHeight; video views inside it use sizedLayoutParams, so
     * only part of the full-size video shows.
     */
    private final FrameLayout contentLayout;
    private final FrameLayout.LayoutParams sizedLayoutParams;
    /**
     * Where texture and thumbnail views are added; setUseContentLayout switches it together with
     * currentLayoutParams.
     */
    private FrameLayout currentParent;
    private FrameLayout.LayoutParams currentLayoutParams;
    /**
     * Monitor guarding the player, surface, state fields and retry counters; Java monitors are
     * reentrant, so locked methods can call helpers that lock again without blocking themselves.
     */
    final Object lock = new Object();
    @Nullable
    MediaPlayer mediaPlayer;
    // -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed
    int playerState;
    int targetState;
    /**
     * Position in ms used to resume; PreparedListener seeks to it after each prepare.
     */
    int lastPosition = 0;
    @Nullable
    private Surface surface;
    @Nullable
    private TextureView textureView;
    @Nullable
    private ImageView thumbnailView;
    private final Context context;
    /**
     * Set when the surface texture is destroyed; play() then seeks the player back to lastPosition
     * once.
     */
    boolean resumeSeekPending;
    /**
     * Set by restart() so the next successful play() fires the restart callback instead of the
     * play callback.
     */
    boolean restartRequested;
    /**
     * Set while a recovery re-opens the media player; cleared when it is prepared.
     */
    boolean resetting;
    private boolean volumeOn = true;
    /**
     * True while a ProgressRunnable is posted, which prevents a second polling loop.
     */
    boolean progressScheduled = false;
    private final Rect visibleRect = new Rect(); // tmp variable to avoid allocation
    /**
     * Decremented by MediaErrorListener and shouldRetryRender; ProgressRunnable resets both to 3
     * while playing.
     */
    int prepareRetries = 3;
    int renderRetries = 3;
    /**
     * Duration in ms from the prepared player; getCurrentPosition returns it after completion.
     */
    int duration;
    private boolean hasPlayedOnce;
    boolean completed;
    /**
     * Handler on the main looper, used for delayed view removals and progress polling.
     */
    final Handler mainHandler;

    /**
     * Holds the one-shot start task from setStartTask; typed Object, so PreparedListener runs it
     * only if it is a Runnable.
     */
    final AtomicReference<Object> loadToken = new AtomicReference<>();
    final AtomicReference<StartCallback> onStartCallback = new AtomicReference<>();
    final AtomicReference<CompleteCallback> onCompleteCallback = new AtomicReference<>();
    final AtomicReference<ClickCallback> onClickCallback = new AtomicReference<>();
    final AtomicReference<PauseCallback> onPauseCallback = new AtomicReference<>();
    final AtomicReference<PlayCallback> onPlayCallback = new AtomicReference<>();
    final AtomicReference<RestartCallback> onRestartCallback = new AtomicReference<>();
    final AtomicReference<ProgressCallback> onProgressCallback = new AtomicReference<>();
    final AtomicReference<ErrorCallback> onErrorCallback = new AtomicReference<>();

    // Events
    interface StartCallback {
        void onEvent();
    }

    /* Invoked when the video player completes the video. */
    interface CompleteCallback {
        void onEvent();
    }

    /* Invoked when the user clicks on the video. */
    interface ClickCallback {
        void onEvent();
    }

    /* Invoked when the state is paused by the app. */
    interface PauseCallback {
        void onEvent();
    }

    /* Invoked when the state is played by the app. */
    interface PlayCallback {
        void onEvent();
    }

    /* Invoked when playback starts again after a restart request. */
    interface RestartCallback {
        void onEvent();
    }

    // Monitoring callbacks
    interface ProgressCallback {
        void onEvent();
    }

    interface ErrorCallback {
        void onEvent(int what, int extra);
    }

    /**
     * @param context      context
     * @param videoUrl     video url
     * @param fullWidth    full width of the video
     * @param fullHeight   full height of the video
     * @param x            horizontal offset of the visible area within the video
     * @param y            vertical offset of the visible area within the video
     * @param sizedWidth   width of the visible frame
     * @param sizedHeight  height of the visible frame
     */
    public VideoPlayerView(
            Context context,
            String videoUrl,
            int fullWidth,
            int fullHeight,
            int x,
            int y,
            int sizedWidth,
            int sizedHeight) {
        super(context);
        this.context = context;
        this.videoUrl = videoUrl;
        contentLayout = new FrameLayout(context);
        addView(contentLayout, new FrameLayout.LayoutParams(sizedWidth, sizedHeight));
        // Example: a 400x300 video with x 50 and y 20 in a 200x150 window gets left margin -50 and
        // top margin -20, so the window's top-left corner shows the video pixel at (50, 20).
        sizedLayoutParams = new FrameLayout.LayoutParams(fullWidth, fullHeight);
        sizedLayoutParams.leftMargin = -x;
        sizedLayoutParams.topMargin = -y;
        sizedLayoutParams.rightMargin = fullWidth - x;
        sizedLayoutParams.bottomMargin = fullHeight - y;

        currentParent = contentLayout;
        currentLayoutParams = sizedLayoutParams;

        mainHandler = new Handler(Looper.getMainLooper());
        // With no player yet, reset() mainly sets the playback fields to their idle values (state
        // 0, position 0).
        reset();
    }

    /**
     * Muted means volume 0 on both channels, otherwise full volume 1.0; without a player it does
     * nothing, so each new player gets it right after creation.
     */
    void updateVolume() {
        if (mediaPlayer != null) {
            float volume = volumeOn ? 1.0f : 0f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Copies the texture view's current frame into an ImageView over the video, keeping the last
     * frame visible after pause or completion; nothing is added when there is no texture view or
     * getBitmap returns null. Clicks on it reach the click callback just like clicks on the video.
     */
    void addThumbnail() {
        Bitmap bitmap = null;
        if (textureView != null) {
            bitmap = textureView.getBitmap();
        }
        if (bitmap != null) {
            thumbnailView = new ImageView(context);
            thumbnailView.setImageBitmap(bitmap);
            thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ClickCallback callback = onClickCallback.get();
                    if (callback != null) {
                        callback.onEvent();
                    }
                }
            });
            currentParent.addView(thumbnailView, currentLayoutParams);
        }
    }

    /**
     * Resets, then releases the player. Texture views under the current parent other than the
     * current one lose their listener, so their destroy callbacks no longer touch playback, and
     * are removed 600 ms later on the main handler, so this loop's child indices are not shifted.
     * The current texture view is only dropped from the field, so a later call treats it as stale.
     */
    final void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Clean up unused texture views
        for (int i = 0; i < currentParent.getChildCount(); ++i) {
            final View child = currentParent.getChildAt(i);
            if (child instanceof TextureView && child != textureView) {
                ((TextureView) child).setSurfaceTextureListener(null);
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AdViewFactory.removeFromParent(child);
                    }
                }, 600);
            }
        }
        textureView = null;
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Must lock {@link #lock} to call this method.
     */
    final boolean isPlaying() {
        // canPlay is checked first, so mediaPlayer.isPlaying is only queried on a player in state
        // 2 to 5 that has a surface.
        return mediaPlayer != null && canPlay() && mediaPlayer.isPlaying();
    }

    /**
     * Returns whether the texture view exists or render retries remain.
     */
    final boolean shouldRetryRender() {
        synchronized (lock) {
            // Short-circuit: renderRetries only falls while there is no texture view; starting
            // from 3, the values 3, 2 and 1 still return true before false.
            return textureView != null || renderRetries-- > 0;
        }
    }

    /**
     * Adds a TextureView only when none exists and playback has not completed; the player is
     * created later, asynchronously, once the view's SurfaceTexture becomes available.
     */
    final void attachTextureView(@Nullable final Runnable onReady) {
        TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            private final String TAG = TextureView.SurfaceTextureListener.class.toString();

            @Override
            public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Replaces any earlier Surface so the new player renders into this texture.
                synchronized (lock) {
                    if (surface != null) {
                        surface.release();
                    }
                    surface = new Surface(surfaceTexture);
                }
                // Listeners are built outside the lock; onReady rides with PreparedListener and
                // runs after prepare.
                final PreparedListener preparedListener = new PreparedListener(VideoPlayerView.this, onReady);
                final MediaErrorListener mediaErrorListener = new MediaErrorListener(VideoPlayerView.this);
                final InfoListener infoListener = new InfoListener(VideoPlayerView.this);
                final CompletionListener completionListener = new CompletionListener(VideoPlayerView.this);
                final SeekCompleteListener seekCompleteListener = new SeekCompleteListener(VideoPlayerView.this);

                synchronized (lock) {
                    try {
                        mediaPlayer = new MediaPlayer();
                        updateVolume();
                        mediaPlayer.setOnPreparedListener(preparedListener);
                        mediaPlayer.setOnInfoListener(infoListener);
                        mediaPlayer.setOnCompletionListener(completionListener);
                        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
                        mediaPlayer.setOnErrorListener(mediaErrorListener);

                        mediaPlayer.setDataSource(videoUrl);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setScreenOnWhilePlaying(true);
                        // prepareAsync returns at once; PreparedListener or MediaErrorListener
                        // reports the outcome.
                        mediaPlayer.prepareAsync();
                        playerState = 1;
                    } catch (IOException ex) {
                        playerState = -1;
                        targetState = -1;
                        // Open failures reach the error callback as MEDIA_ERROR_UNKNOWN, with IO
                        // or MALFORMED as the extra.
                        onOpenFailed(MediaPlayer.MEDIA_ERROR_IO);
                    } catch (IllegalArgumentException ex) {
                        playerState = -1;
                        targetState = -1;
                        onOpenFailed(MediaPlayer.MEDIA_ERROR_MALFORMED);
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                synchronized (lock) {
                    // Pausing first fires the pause callback and keeps the last frame as a
                    // thumbnail while textureView is still set.
                    if (isPlaying()) {
                        pause();
                    }
                    // targetState 0 makes the next play() attach a new texture view instead of
                    // starting.
                    targetState = 0;
                    // Remove the texture view on the main thread.
                    final TextureView finalBackup = textureView;
                    // Removal runs later on the main thread; the captured reference survives
                    // textureView being cleared below.
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            AdViewFactory.removeFromParent(finalBackup);
                        }
                    });
                    textureView = null;
                    // The next play() seeks the new player back to lastPosition.
                    resumeSeekPending = true;
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    // Returning true leaves releasing the SurfaceTexture to the TextureView.
                    return true;
                }
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        };

        synchronized (lock) {
            // Prevents duplicate views and reopening a completed video; restart() clears completed
            // to allow it again.
            if (textureView == null && !completed) {
                textureView = new TextureView(context);
                textureView.setSurfaceTextureListener(surfaceTextureListener);
                textureView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ClickCallback callback = onClickCallback.get();
                        if (callback != null) {
                            callback.onEvent();
                        }
                    }
                });
                // Added with the current params, so it is either cropped inside contentLayout or
                // centered at full size.
                currentParent.addView(textureView, currentLayoutParams);
            }
        }
    }

    /**
     * Callers hold lock. Drops the player that could not be opened and reports the error.
     */
    private void onOpenFailed(int extra) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The error callback runs while the caller still holds lock.
        ErrorCallback callback = onErrorCallback.get();
        if (callback != null) {
            callback.onEvent(MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
        }
    }

    /**
     * The new setting applies to the live player at once and to later players through
     * updateVolume; the progress callback then fires outside the lock.
     */
    public final void setVolumeOn(boolean volumeOn) {
        synchronized (lock) {
            this.volumeOn = volumeOn;
            updateVolume();
        }
        ProgressCallback callback = onProgressCallback.get();
        if (callback != null) {
            callback.onEvent();
        }
    }

    /**
     * True restores the cropped content window; false centers video views at full size directly in
     * this view. A thumbnail that is attached moves to the new parent with the new params.
     */
    final void setUseContentLayout(boolean useContentLayout) {
        if (useContentLayout) {
            currentLayoutParams = sizedLayoutParams;
            currentParent = contentLayout;
        } else {
            currentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            currentParent = VideoPlayerView.this;
        }

        if (textureView != null && textureView.getParent() != null) {
            // Move the texture view to the new parent
            AdViewFactory.removeFromParent(textureView);
            attachTextureView(null);
        }
        if (thumbnailView != null && thumbnailView.getParent() != null) {
            // Move the thumbnail to the new parent
            AdViewFactory.removeFromParent(thumbnailView);
            currentParent.addView(thumbnailView, currentLayoutParams);
        }
    }

    public final void play() {
        boolean doInit;
        synchronized (lock) {
            // When targetState is 0 (player dropped with the surface) or there is no texture view,
            // this call only attaches a view and returns; starting needs another play() after the
            // new player is prepared.
            doInit = targetState == 0 || textureView == null;
            targetState = 3;
        }

        if (doInit) {
            attachTextureView(null);
            return;
        }

        boolean shouldNotifyStart = false;
        boolean shouldNotifyPlay = false;
        boolean shouldNotifyRestart = false;

        synchronized (lock) {
            // Does nothing while preparing, after an error, without a surface, or when the player
            // is already playing.
            if (canPlay() && !mediaPlayer.isPlaying()) {
                mediaPlayer.setSurface(surface);
                if (playerState != 1) {
                    if (resumeSeekPending) {
                        resumeSeekPending = false;
                        mediaPlayer.seekTo(lastPosition);
                    }
                }
                mediaPlayer.start();
                // The thumbnail overlay is dropped once live frames render again.
                AdViewFactory.removeFromParent(thumbnailView);
                thumbnailView = null;
                playerState = 3;

                // Callback choice: the first start ever fires start; later starts fire play; a
                // pending restart replaces play with restart. A restart requested before the first
                // start fires both start and restart.
                if (!hasPlayedOnce) {
                    hasPlayedOnce = true;
                    lastPosition = 0;
                    shouldNotifyStart = true;
                } else {
                    shouldNotifyPlay = true;
                }

                if (restartRequested) {
                    restartRequested = false;
                    shouldNotifyPlay = false;
                    shouldNotifyRestart = true;
                }
            }

            // These callbacks run while lock is still held, unlike the pause callback.
            if (shouldNotifyStart) {
                StartCallback callback = onStartCallback.get();
                if (callback != null) {
                    callback.onEvent();
                }
            }
            if (shouldNotifyPlay) {
                PlayCallback callback = onPlayCallback.get();
                if (callback != null) {
                    callback.onEvent();
                }
            }
            if (shouldNotifyRestart) {
                RestartCallback callback = onRestartCallback.get();
                if (callback != null) {
                    callback.onEvent();
                }
            }
        }
    }

    /**
     * Pauses and keeps a thumbnail only if the player is actually playing, but targetState becomes
     * 4 and the pause callback fires either way.
     */
    public final void pause() {
        synchronized (lock) {
            if (canPlay() && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                addThumbnail();
                playerState = 4;
            }
            targetState = 4;
        }
        // The callback is invoked outside of the lock.
        PauseCallback callback = onPauseCallback.get();
        if (callback != null) {
            callback.onEvent();
        }
    }

    public final boolean isVolumeOn() {
        synchronized (lock) {
            return volumeOn;
        }
    }

    /**
     * Releases the player and resets the playback state.
     */
    protected final void reset() {
        synchronized (lock) {
            releasePlayer();
            // Retry budgets, volume and callbacks keep their values; after this the next actual
            // start fires the start callback again.
            playerState = 0;
            targetState = 0;
            hasPlayedOnce = false;
            completed = false;
            resumeSeekPending = false;
            lastPosition = 0;
        }
    }

    /**
     * Releases the media player and the surface.
     */
    public final void release() {
        synchronized (lock) {
            releasePlayer();
        }
    }

    /**
     * Returns whether playback is ongoing.
     */
    public final boolean isPlayingSync() {
        synchronized (lock) {
            return isPlaying();
        }
    }

    /**
     * Returns whether the player is being prepared.
     */
    public final boolean isPreparing() {
        synchronized (lock) {
            // True only between prepareAsync and the end of preparation (state 1) while a player
            // exists.
            return mediaPlayer != null && playerState == 1;
        }
    }

    /**
     * Returns whether playback started at some point in the past.
     */
    public final boolean isStarted() {
        synchronized (lock) {
            return hasPlayedOnce;
        }
    }

    /**
     * Returns whether playback is complete.
     */
    public final boolean isCompleted() {
        synchronized (lock) {
            return completed;
        }
    }

    /**
     * Returns whether the content is ready to play.
     */
    protected final boolean isReadyToPlay() {
        synchronized (lock) {
            return canPlay();
        }
    }

    /**
     * Requires a player, a surface and a state from 2 to 5; completion releases the player, so a
     * completed view fails this until a new player is prepared.
     */
    final boolean canPlay() {
        return mediaPlayer != null && surface != null
                && playerState != -1
                && playerState != 0
                && playerState != 1;
    }

    public final boolean isVisibleOnScreen() {
        synchronized (lock) {
            return AdViewFactory.isViewVisible(context, VideoPlayerView.this);
        }
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible attaches a texture view, which does nothing if one exists or playback
        // has completed.
        if (visibility == View.VISIBLE) {
            attachTextureView(null);
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            attachTextureView(null);
        }
    }

    public final boolean isMostlyVisibleArea() {
        synchronized (lock) {
            // The threshold is half the window's pixel area with integer division, e.g. 200x150
            // gives 15000 and 201x151 gives 15175; visibleRect is reused as scratch space.
            int visibleHalfArea = contentLayout.getWidth() * contentLayout.getHeight() / 2;
            return AdViewFactory.isAreaVisible(
                    contentLayout,
                    visibleRect,
                    visibleHalfArea);
        }
    }

    public final int getCurrentPosition() {
        int result;
        synchronized (lock) {
            // A completed view reports the duration; a playing player reports its live position
            // and saves it; otherwise the saved position is returned, e.g. 12000 after a pause at
            // 12000 ms.
            if (completed) {
                result = duration;
            } else if (playerState != -1 && mediaPlayer != null
                    && mediaPlayer.isPlaying()) {
                result = lastPosition = mediaPlayer.getCurrentPosition();
            } else {
                result = lastPosition;
            }
        }
        return result;
    }

    @Nullable
    final Surface getSurface() {
        synchronized (lock) {
            return surface;
        }
    }

    /**
     * Whether a recovery has reset the player and it is not prepared again yet.
     */
    final boolean isRecovering() {
        // resetting is cleared by PreparedListener once a player is prepared.
        synchronized (lock) {
            return resetting;
        }
    }

    /**
     * Plays again from the start; after completion a new player is prepared first.
     */
    final void restart() {
        // After completion the player is gone, so canPlay fails and no seek happens; play() then
        // finds no texture view and attaches one, now allowed because completed is false, and the
        // new player prepares at position 0. The restart callback fires on the next play() that
        // actually starts.
        synchronized (lock) {
            restartRequested = true;
            completed = false;
            lastPosition = 0;
            if (canPlay()) {
                mediaPlayer.seekTo(0);
            }
        }
        play();
    }

    /**
     * The task runs once, when the player is next prepared.
     */
    final void setStartTask(@Nullable Runnable task) {
        // Replaces any task not yet run; null clears it.
        loadToken.set(task);
    }

    @Nullable
    final MediaPlayer getMediaPlayer() {
        synchronized (lock) {
            return mediaPlayer;
        }
    }
}
