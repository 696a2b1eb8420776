/*
 * Lays a custom ad creative over a video player by scaling each component from the layout's design
 * coordinates to this view's pixel width, with height following the layout's aspect ratio. setup
 * stores the player, layout and callbacks, and must run before addComponents or findComponentAt
 * return anything. addComponents builds text, image, HTML and frame-cycling image views on demand
 * and re-adds them in z order, keeping only those whose display conditions pass for the player's
 * current state. Taps map to the topmost matching click region. createLayoutInfo and
 * updateLayoutInfo compute the movie area and crop geometry into a SizedAd, and animation frames
 * run on a main-looper handler that pauses on detach and resumes on attach.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * A view which show layout information.
 */
class CustomLayoutView extends FrameLayout {
    private static final String TAG = CustomLayoutView.class.getName();

    /**
     * Passed as the format of every SizedAd that createLayoutInfo builds.
     */
    private static final FiveAdFormat FORMAT = FiveAdFormat.CUSTOM_LAYOUT;

    // The view width
    private final int viewWidth;

    // The view height
    private int viewHeight = 0;

    /**
     * Used to construct every child view this class creates.
     */
    final Context context;
    /**
     * Bound to the main looper, so animation frames run on the UI thread; all frame posts go
     * through it so attach and detach can cancel them.
     */
    final Handler handler;

    /**
     * Creates a CustomLayoutView to show layout information
     *
     * @param context Context to work with
     */
    public CustomLayoutView(Context context, int adUnitSizeDp) {
        // Reads device components from AdSdk.getInstance(), which supplies the screen density for
        // the default width.
        this(context, adUnitSizeDp, AdSdk.getInstance().components);
    }

    private CustomLayoutView(Context context, int adUnitSizeDp, AdComponents adComponents) {
        super(context);
        this.context = context;

        // Default to 320dp when no width is given
        if (adUnitSizeDp == 0) {
            // For example, a density of 2.0 gives 640 pixels.
            viewWidth = (int) (320.0F * adComponents.deviceInfo.getScreenDensity());
        } else {
            // A nonzero value is stored directly as the width, with no density scaling.
            viewWidth = adUnitSizeDp;
        }
        this.handler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * The holder of layout information
     */
    private @Nullable Ad.AdCreative.CustomLayoutConfig layout;

    /**
     * The video player
     */
    private @Nullable AdPlayer player;

    /**
     * Displayed size in pixels; findComponentAt scales click regions by it, separately from
     * viewWidth and viewHeight.
     */
    private @Nullable SizedAd.SizePx layoutSize;

    /**
     * Required once an HTML component is built, or addComponents throws.
     */
    private @Nullable HtmlBinder.ClickCallback htmlClickCallback;
    /**
     * When non-null, onInterceptTouchEvent claims every touch for this view.
     */
    private @Nullable TouchHandler.SwipeCallback touchCallback;

    /**
     * Check if a visibility condition for a component is met or not
     *
     * @param displayCondition The visibility condition
     * @return Whether the component should be displayed or not
     */
    private boolean checkDisplayCondition(int positionMs, Ad.AdCreative.DisplayCondition displayCondition) {
        // Without a player every condition fails, so conditioned components and click regions stay
        // hidden until setup.
        if (player == null) {
            return false;
        }
        // With no timeRange there is no time restriction. For START_END the start is inclusive,
        // the end exclusive, a null end is open-ended and a null start always fails: with 1000 to
        // 3000 ms, position 1000 passes and 3000 fails.
        if (displayCondition.timeRange != null) {
            Ad.TimeRange timing = displayCondition.timeRange;
            switch(displayCondition.timeRange.timeRangeType) {
                case START_END:
                    if (timing.startPlayTimeMs != null && positionMs >= timing.startPlayTimeMs &&
                            (timing.endPlayTimeMs == null || timing.endPlayTimeMs > positionMs)) {
                        break;
                    } else {
                        return false;
                    }
                // The view-through cases depend only on player.isCompleted(), not on position.
                case BEFORE_VIEW_THROUGH:
                    if (!player.isCompleted()) {
                        break;
                    } else {
                        return false;
                    }
                case AFTER_VIEW_THROUGH:
                    if (player.isCompleted()) {
                        break;
                    } else {
                        return false;
                    }
                // Visible from the inclusive start time until playback completes; a null start
                // hides it.
                case START_MS_TO_BEFORE_VIEW_THROUGH:
                    if (timing.startPlayTimeMs != null &&
                            positionMs >= timing.startPlayTimeMs &&
                            !player.isCompleted()) {
                        break;
                    } else {
                        return false;
                    }
                case ALL_TIME:
                    // Do nothing
                    break;
                // Unknown range types hide the component.
                default:
                    return false;
            }
        }
        // Time, sound and playback checks are combined with AND: the first failing check returns
        // false immediately.
        switch(displayCondition.soundCondition) {
            case ONLY_WHEN_ENABLED:
                if (player.isVolumeOn()) {
                    break;
                } else {
                    return false;
                }
            case ONLY_WHEN_DISABLED:
                if (!player.isVolumeOn()) {
                    break;
                } else {
                    return false;
                }
            case ALWAYS:
                // Do nothing
                break;
            default:
                return false;
        }

        switch(displayCondition.playbackCondition) {
            case ONLY_WHEN_PLAYING:
                if (player.isPlaying()) {
                    break;
                } else {
                    return false;
                }
            case ONLY_WHEN_PAUSED:
                if (!player.isPlaying()) {
                    break;
                } else {
                    return false;
                }
            case ALWAYS:
                // Do nothing
                break;
            default:
                return false;
        }
        // Reached only when every check passed or was unrestricted.
        return true;
    }

    /**
     * Get the view's width at the Ad size.
     */
    public final int getViewWidth(FiveAdState fiveAdState) {
        // getWidth() is 0 before the first layout pass; in the LOADED state the computed width is
        // returned instead, and in any other state the 0 is returned as is.
        int width = getWidth();
        if (width == 0 && fiveAdState == FiveAdState.LOADED) {
            return viewWidth;
        } else {
            return width;
        }
    }

    /**
     * Get the view's height at the Ad size.
     */
    public final int getViewHeight(FiveAdState fiveAdState) {
        // viewHeight itself stays 0 until setup, createLayoutInfo or updateLayoutInfo computes it.
        int height = getHeight();
        if (height == 0 && fiveAdState == FiveAdState.LOADED) {
            return viewHeight;
        } else {
            return height;
        }
    }

    /**
     * Get the component on that view (x, y)
     *
     * @param x the x-coordinate on this view
     * @param y the y-coordinate on this view
     * @return the uppermost component on (x, y)
     */
    @Nullable
    public final Ad.AdCreative.CustomLayoutClickConfig findComponentAt(
            int positionMs, List<Ad.AdCreative.CustomLayoutClickConfig> events, float x, float y) {
        // Returns null until setup has supplied all three values.
        if (layout == null || player == null || layoutSize == null) {
            return null;
        }
        Ad.AdCreative.CustomLayoutClickConfig selectedEvent = null;
        // display/layout size ratio
        double ratioWidth = (double)layoutSize.width / (double)layout.width;
        double ratioHeight = (double)layoutSize.height / (double)layout.height;
        // Both edges are inclusive, and a strictly higher zIndex wins, so among equal zIndex
        // values the earlier event in the list is kept.
        for (Ad.AdCreative.CustomLayoutClickConfig event : events) {
            if (event.condition != null && !checkDisplayCondition(positionMs, event.condition)) {
                continue;
            }
            if (x >= event.x * ratioWidth &&
                    x <= (event.x + event.width) * ratioWidth &&
                    y >= event.y * ratioHeight &&
                    y <= (event.y + event.height) * ratioHeight &&
                    (selectedEvent == null || selectedEvent.zIndex < event.zIndex)) {
                selectedEvent = event;
            }
        }
        return selectedEvent;
    }

    public final SizedAd createLayoutInfo(@Nullable Ad ad, @Nullable Ad.AdCreative creative) {
        // Returns null when there is no creative or no custom layout config.
        if (creative == null) {
            return null;
        }
        @Nullable Ad.AdCreative.CustomLayoutConfig metadata = creative.customLayoutConfig;
        if (metadata == null) {
            return null;
        }
        @Nullable Ad.AdCreative.Component movieComponent = null;
        // If several MOVIE components exist, the last one in the list is used.
        for (Ad.AdCreative.Component component : metadata.objects) {
            if (component.object.objectType == Ad.AdCreative.ComponentType.MOVIE) {
                movieComponent = component;
            }
        }
        // Without a movie there is nothing to size, so no SizedAd is produced.
        if (movieComponent == null || movieComponent.object.movie == null) {
            return null;
        }

        // Also updates this view's viewHeight. Integer division truncates: viewWidth 640 with a
        // 320 by 180 layout gives 360.
        viewHeight = viewWidth * metadata.height / metadata.width;
        // The entire area to render an ad
        SizedAd.SizePx adUnitSize = new SizedAd.SizePx(viewWidth, viewHeight);

        // The movie display area.
        SizedAd.AreaPx movieUnitArea = new SizedAd.AreaPx(
                (viewWidth * movieComponent.x) / metadata.width,
                (viewHeight * movieComponent.y) / metadata.height,
                (viewWidth * movieComponent.width) / metadata.width,
                (viewHeight * movieComponent.height) / metadata.height);

        // The movie area above scales design x and width by viewWidth/metadata.width and y and
        // height by viewHeight/metadata.height.
        SizedAd.SizePx movieSize;
        SizedAd.AreaPx cropArea;
        Ad.AdCreative.Crop crop = movieComponent.object.movie.cropConfig;
        // Without a crop the movie's source size is scaled by the layout ratio and the crop area
        // covers the whole movie: a 320 by 180 movie in a 320 by 180 layout shown at 640 by 360
        // becomes 640 by 360.
        if (crop == null) {
            int w = (ad.movieSize.width * adUnitSize.width) / metadata.width;
            int h = (ad.movieSize.height * adUnitSize.height) / metadata.height;
            movieSize = new SizedAd.SizePx(w, h);
            cropArea = new SizedAd.AreaPx(0, 0, movieSize.width, movieSize.height);
        } else {
            // With a crop, both the movie and the crop rectangle are scaled so that the crop fills
            // the movie area. For a movie width of 1280, crop width 640, component width 320,
            // layout width 320 and unit width 640, the factor is 1, so the movie stays 1280 wide
            // and the crop stays 640, equal to the movie area width.
            movieSize = new SizedAd.SizePx(
                    (ad.movieSize.width * adUnitSize.width * movieComponent.width) /
                    (metadata.width * crop.width),
                    (ad.movieSize.height * adUnitSize.height * movieComponent.height) /
                    (metadata.height * crop.height));
            cropArea = new SizedAd.AreaPx(
                    (crop.x*adUnitSize.width*movieComponent.width)/
                    (metadata.width*crop.width),
                    (crop.y*adUnitSize.height*movieComponent.height)/
                    (metadata.height*crop.height),
                    (crop.width*adUnitSize.width*movieComponent.width)/
                    (metadata.width*crop.width),
                    (crop.height*adUnitSize.height*movieComponent.height)/
                    (metadata.height*crop.height));
        }
        return new SizedAd(ad, FORMAT, adUnitSize, movieUnitArea, movieSize, cropArea);
    }

    /**
     * Repeats createLayoutInfo's geometry but writes it into an existing SizedAd; with no movie
     * component it returns and leaves sizedAd unchanged. Both methods use the same formulas, so a
     * change to one needs the same change in the other.
     */
    public final void updateLayoutInfo(SizedAd sizedAd, Ad.AdCreative.CustomLayoutConfig metadata) {
        Ad.AdCreative.Component movieComponent = null;
        for (Ad.AdCreative.Component component : metadata.objects) {
            if (component.object.objectType == Ad.AdCreative.ComponentType.MOVIE) {
                movieComponent = component;
            }
        }
        if (movieComponent == null || movieComponent.object.movie == null) {
            return;
        }

        // Also refreshes this view's viewHeight for the new layout.
        viewHeight = viewWidth * metadata.height / metadata.width;
        // The entire area to render an ad
        SizedAd.SizePx adUnitSize = new SizedAd.SizePx(viewWidth, viewHeight);

        // The movie display area.
        SizedAd.AreaPx movieUnitArea = new SizedAd.AreaPx(
                (viewWidth * movieComponent.x) / metadata.width,
                (viewHeight * movieComponent.y) / metadata.height,
                (viewWidth * movieComponent.width) / metadata.width,
                (viewHeight * movieComponent.height) / metadata.height);

        SizedAd.SizePx movieSize;
        SizedAd.AreaPx cropArea;
        Ad.AdCreative.Crop crop = movieComponent.object.movie.cropConfig;
        if (crop == null) {
            int w = (sizedAd.ad.movieSize.width * adUnitSize.width) / metadata.width;
            int h = (sizedAd.ad.movieSize.height * adUnitSize.height) / metadata.height;
            movieSize = new SizedAd.SizePx(w, h);
            cropArea = new SizedAd.AreaPx(0, 0, movieSize.width, movieSize.height);
        } else {
            movieSize = new SizedAd.SizePx(
                    (sizedAd.ad.movieSize.width * adUnitSize.width * movieComponent.width) /
                    (metadata.width * crop.width),
                    (sizedAd.ad.movieSize.height * adUnitSize.height * movieComponent.height) /
                    (metadata.height * crop.height));
            cropArea = new SizedAd.AreaPx(
                    (crop.x*adUnitSize.width*movieComponent.width)/
                    (metadata.width*crop.width),
                    (crop.y*adUnitSize.height*movieComponent.height)/
                    (metadata.height*crop.height),
                    (crop.width*adUnitSize.width*movieComponent.width)/
                    (metadata.width*crop.width),
                    (crop.height*adUnitSize.height*movieComponent.height)/
                    (metadata.height*crop.height));
        }

        // The fields are overwritten in place, so every holder of this SizedAd sees the new sizes.
        sizedAd.adUnitSize = adUnitSize;
        sizedAd.movieUnitArea = movieUnitArea;
        sizedAd.movieSize = movieSize;
        sizedAd.cropArea = cropArea;
    }

    /**
     * The holder of component views built based on the metadata.
     */
    private final HashMap<Ad.AdCreative.Component, View> viewsByComponent = new HashMap<>();

    /**
     * The animated image runnables created for components, and whether this view is attached.
     */
    private final List<AnimatedImageRunnable> animatedImageRunnables = new ArrayList<>();
    /**
     * Read by each AnimatedImageRunnable to decide whether to schedule its next frame.
     */
    private boolean attached;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Removing callbacks first keeps a re-attach from posting the same runnable twice.
        // Runnables whose index already ran past the last frame stay stopped, and the others
        // resume after one period.
        for (AnimatedImageRunnable r : animatedImageRunnables) {
            handler.removeCallbacks(r);
            if (r.index < r.animatedImage.images.size()) {
                handler.postDelayed(r, r.animatedImage.peroidMs);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before the callbacks are cancelled, so a frame cannot schedule another while
        // detached.
        attached = false;
        for (AnimatedImageRunnable r : animatedImageRunnables) {
            handler.removeCallbacks(r);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Shows one frame at a time in its container. The images array caches a lazily built ImageView
     * per frame, and index is the next frame to show.
     */
    final class AnimatedImageRunnable implements Runnable {
        final CustomLayoutView layoutView;
        final Ad.AdCreative.AnimatedImage animatedImage;
        final FrameLayout container;
        private final ImageView[] images;
        private int index;

        AnimatedImageRunnable(
                CustomLayoutView layoutView, Ad.AdCreative.AnimatedImage animatedImage, FrameLayout container) {
            this.layoutView = layoutView;
            this.animatedImage = animatedImage;
            this.container = container;
            this.images = new ImageView[animatedImage.images.size()];
            this.index = 0;
        }

        public final void run() {
            // Each frame's bitmap is decoded only on its first display and reused on later cycles.
            ImageView image = images[index];
            if (image == null) {
                String filePath = null;
                Ad.ImageContent frame = animatedImage.images.get(index);
                // A shared resource path is preferred over a non-shared one. A frame with neither
                // returns without advancing index or rescheduling, so the animation stops on that
                // frame.
                if (frame.sharedResource != null) {
                    filePath = frame.sharedResource.localPath;
                } else if (frame.nonSharedResource != null) {
                    filePath = frame.nonSharedResource.localPath;
                } else {
                    // just ignore for now
                    return;
                }
                image = new ImageView(context);
                image.setImageBitmap(BitmapFactory.decodeFile(filePath));
                images[index] = image;
            }

            // Removes the previously shown frame before the next one is added to fill the
            // container.
            for (int i = 0; i < container.getChildCount(); i++) {
                AdViewFactory.removeFromParent(container.getChildAt(i));
            }
            container.addView(image, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // A repeating animation wraps to 0. A non-repeating one leaves index equal to the
            // frame count, which stops scheduling here and in onAttachedToWindow.
            ++index;
            if (index >= animatedImage.images.size() && animatedImage.repeated) {
                index = 0;
            }
            if (index < animatedImage.images.size() && layoutView.attached) {
                layoutView.handler.postDelayed(this, animatedImage.peroidMs);
            }
        }
    }

    /**
     * Add views for AdCreative component.
     *
     * @param positionMs Playback position in milliseconds.
     * @param skippable whether the ad is skippable.
     */
    public final void addComponents(int positionMs, boolean skippable) {
        // Does nothing until setup has set the layout and a nonzero viewHeight.
        if (layout == null || viewHeight == 0) {
            return;
        }

        // Hide all previous displayed components
        for (View v : viewsByComponent.values()) {
            // Views are only detached; they stay in viewsByComponent, so later calls reuse them
            // instead of rebuilding.
            AdViewFactory.removeFromParent(v);
        }

        // Add or show components by their z order
        Collections.sort(layout.objects, new Comparator<Ad.AdCreative.Component>() {
            @Override
            public int compare(Ad.AdCreative.Component c1, Ad.AdCreative.Component c2) {
                // Sorts the layout's own list in place by ascending zIndex, so views added later
                // draw on top of earlier ones.
                return c1.zIndex - c2.zIndex;
            }
        });
        for (Ad.AdCreative.Component component : layout.objects) {
            // A component whose condition fails is not re-added in this pass, which hides it.
            if (component.condition != null &&
                    !checkDisplayCondition(positionMs, component.condition)) {
                continue;
            }
            View componentView = viewsByComponent.get(component);
            if (componentView == null) {
                String filePath;
                switch (component.object.objectType) {
                    case TEXT:
                        if (component.object.text != null) {
                            Ad.AdCreative.TextStyle ts = component.object.text;
                            // Each "<br>" in the text becomes a line break.
                            String text = ts.text.replace("<br>", "\n");
                            int gravity;
                            switch (ts.gravity) {
                                case CENTER:
                                    gravity = Gravity.CENTER;
                                    break;
                                case START:
                                    gravity = Gravity.START;
                                    break;
                                case END:
                                    gravity = Gravity.END;
                                    break;
                                default:
                                    // Any gravity other than CENTER, START or END aborts with an
                                    // exception.
                                    throw new RuntimeException("Unsupported gravity " + ts.gravity);

                            }
                            // Horizontal spacing and vertical offset are both scaled by
                            // viewWidth/layout.width: an offset of 10 in a 320-wide layout shown
                            // 640 wide becomes 20 pixels.
                            componentView = AdViewFactory.createTextView(
                                    context,
                                    text,
                                    ts.fontSize,
                                    ts.textColorArgb,
                                    gravity,
                                    ts.isRenderFrame,
                                    (ts.tvsHackHorizontalSpace != null && layout != null) ?
                                            ((float)ts.tvsHackHorizontalSpace * (float)viewWidth / (float)layout.width) :
                                            null,
                                    (ts.offsetY != null && layout != null) ?
                                            ((float)ts.offsetY * (float)viewWidth / (float)layout.width) :
                                            null);
                        }
                        break;
                    case IMAGE:
                        if (component.object.resourceOrImage != null) {
                            Ad.ImageContent ic = component.object.resourceOrImage;
                            if (ic.sharedResource != null) {
                                filePath = ic.sharedResource.localPath;
                            } else if (ic.nonSharedResource != null) {
                                filePath = ic.nonSharedResource.localPath;
                            } else {
                                // just ignore for now
                                break;
                            }
                            // FIT_XY stretches the bitmap to fill the component's box exactly.
                            componentView = new ImageView(context);
                            ((ImageView) componentView).setImageBitmap(BitmapFactory.decodeFile(filePath));
                            ((ImageView) componentView).setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        break;

                    // A movie adds no view of its own; the existing player is raised above earlier
                    // views unless the ad is skippable.
                    case MOVIE:
                        // Bring the movie player to the front
                        if (player != null && !skippable) {
                            player.bringToFront();
                        }
                        break;
                    case HTML:
                        if (component.object.html != null) {
                            Ad.AdCreative.HtmlContent h = component.object.html;
                            // HTML components need the click callback passed to setup.
                            if (htmlClickCallback == null) {
                                throw new RuntimeException("mHtmlClickCallback must not be null");
                            }
                            WebView webView = new WebView(context);
                            componentView = webView;
                            HtmlBinder.bind(webView, h, null, htmlClickCallback);
                            webView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case ANIMATED_IMAGE:
                        if (component.object.animatedImage != null) {
                            Ad.AdCreative.AnimatedImage animatedImage = component.object.animatedImage;
                            // An animated image with no frames gets no view.
                            if (animatedImage.images.size() == 0) {
                                break;
                            }
                            FrameLayout animView = new FrameLayout(context);
                            componentView = animView;
                            // Registered so attach and detach can control it, then run once now to
                            // show the first frame and schedule the next.
                            AnimatedImageRunnable animRunnable = new AnimatedImageRunnable(this, animatedImage, animView);
                            animatedImageRunnables.add(animRunnable);
                            animRunnable.run();
                        }
                        break;

                    default:
                }
                // Only built views are cached, so a component that produced nothing is tried again
                // on the next call.
                if (componentView != null) {
                    viewsByComponent.put(component, componentView);
                }
            }
            if (componentView != null) {
                // Calculate its layout parameters to fit the view and add it as a child.
                int width;
                // Text with a vertical offset wraps its content horizontally
                if (component.object.objectType == Ad.AdCreative.ComponentType.TEXT &&
                        component.object.text != null &&
                        component.object.text.offsetY != null) {
                    // Text with a vertical offset keeps its natural width instead of the scaled
                    // component width.
                    width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // For example, a component width of 160 in a 320-wide layout shown 640 wide
                    // gives 320 pixels.
                    width = component.width * viewWidth / layout.width;
                }
                LayoutParams layoutParams = new LayoutParams(width, component.height * viewHeight / layout.height);
                layoutParams.leftMargin = component.x * viewWidth / layout.width;
                layoutParams.topMargin = component.y * viewHeight / layout.height;
                addView(componentView, layoutParams);
            }
        }
    }

    /**
     * Receives the matched click region and the playback position at the time of the tap.
     */
    interface ItemClickListener {
        void onComponentClick(Ad.AdCreative.CustomLayoutClickConfig event, int positionMs);
    }

    /**
     * Must run before addComponents and findComponentAt, which both depend on the state stored
     * here.
     */
    public final void setup(AdPlayer player, SizedAd.SizePx layoutSize, Ad.AdCreative.CustomLayoutConfig layout,
                            @Nullable HtmlBinder.ClickCallback htmlClickCallback, final ItemClickListener itemClickListener,
                            @Nullable TouchHandler.SwipeCallback swipeCallback) {
        this.player = player;
        this.layoutSize = layoutSize;
        this.layout = layout;
        this.htmlClickCallback = htmlClickCallback;
        this.touchCallback = swipeCallback;

        // Same aspect-ratio height as createLayoutInfo, truncated by integer division.
        viewHeight = viewWidth * layout.height / layout.width;
        this.setClickable(true);
        final CustomLayoutView self = this;
        // define click action when a component is clicked
        TouchHandler.TapCallback tapCallback = new TouchHandler.TapCallback() {
            @Override
            public void onTap(float x, float y) {
                // Fields are read at tap time, so a later setup call changes which layout and
                // player are used.
                if (CustomLayoutView.this.layout != null && CustomLayoutView.this.player != null) {
                    int curr = CustomLayoutView.this.player.getCurrentPosition();
                    Ad.AdCreative.CustomLayoutClickConfig event =
                            findComponentAt(curr, CustomLayoutView.this.layout.clicks, x, y);
                    if (event != null) {
                        itemClickListener.onComponentClick(event, curr);
                    }
                }
            }
        };
        // Taps are resolved through findComponentAt, and swipes go to the optional swipe callback.
        this.setOnTouchListener(new TouchHandler(self, tapCallback, swipeCallback));
        this.setBackgroundColor(Color.TRANSPARENT);

        // Keeps any params already set by a parent and only overrides the size, so the view is
        // fixed at the computed width and height.
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(viewWidth, viewHeight);
        } else {
            layoutParams.width = viewWidth;
            layoutParams.height = viewHeight;
        }
        this.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes touches away from child views, such as web views, when a click region is under the
        // touch or whenever a swipe callback is set.
        if (layout == null || player == null) {
            return false;
        }
        int curr = player.getCurrentPosition();
        Ad.AdCreative.CustomLayoutClickConfig event = findComponentAt(curr, layout.clicks, ev.getX(), ev.getY());
        return (event != null) || (touchCallback != null);
    }
}
