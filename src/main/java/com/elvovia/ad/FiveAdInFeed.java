/*
 * Shows an in-feed ad inside a FrameLayout. loadAd takes the slot's ad from the shared ad store,
 * scales the creative's template to the view width, renders the template HTML in a transparent
 * WebView and creates an AdPlayer for the scaled movie area. Click, close and replay links in the
 * HTML point at fixed macro URLs, which the WebViewClient catches and turns into AdController
 * calls. The AdController owns the load state, sound setting and event listener; the shared
 * components come from AdSdk.getInstance() when the view is constructed.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class FiveAdInFeed extends FrameLayout implements FiveAdInterface {
    private static final String TAG = FiveAdInFeed.class.toString();
    private static final FiveAdFormat FORMAT = FiveAdFormat.IN_FEED;

    private final AdComponents components;
    private final Context context;
    private final int adWidth;
    /**
     * Stays 0 until loadAd derives it from the template's aspect ratio; getLogicalHeight reports
     * it only once the state is LOADED.
     */
    private int adHeight = 0;

    final AdController controller;
    @Nullable AdPlayer player;

    @Nullable private FiveAdListener listener = null;

    /**
     * 使用できないコンストラクタです. 常に{@link IllegalArgumentException}を投げます.
     * @param context アクティビティー
     */
    public FiveAdInFeed(Context context) {
        super(context);
        throw new IllegalArgumentException("please use other constructor.");
    }

    /**
     * 横幅を320dp相当として広告を表示するコンストラクタです.
     * @param context アクティビティー
     * @param slot_id スロットID
     */
    public FiveAdInFeed(Context context, String slot_id) {
        this(context, slot_id, 0);
    }

    /**
     * 固定の横幅サイズで表示しようとするコンストラクタです.
     * 0を指定した場合は320dp相当の横幅になります.
     * @param context アクティビティー
     * @param slot_id スロットID
     * @param screenWidthPx 固定の横幅(ピクセル単位)
     */
    public FiveAdInFeed(Context context, String slot_id, int screenWidthPx) {
        this(context, slot_id, screenWidthPx, AdSdk.getInstance().components);
    }

    private FiveAdInFeed(Context context, String slot_id, int screenWidthPx,
                         AdComponents components) {
        super(context);
        this.context = context;
        this.components = components;
        // A width of 0 selects 320dp; for example, at a screen density of 2.0 this gives 640
        // pixels, and any nonzero width is used as given.
        this.adWidth = (screenWidthPx == 0 ?
                (int)(320f * this.components.deviceInfo.getScreenDensity()) :
                screenWidthPx);
        this.controller = new AdController(context,
                slot_id,
                this,
                this.components.adStore,
                this.components.urlBuilder,
                this.components.requestSender,
                this.components.networkError,
                this.components.networkChecked);
    }

    @Override
    public void loadAd() {
        // If the controller declines to start, the load is abandoned before the view is touched.
        if (!controller.start()) {
            return;
        }
        // Adをロードするコード
        // Check config
        Either<FiveAdListener.ErrorCode, Ad> slotCheckResult =
                this.components.adStore.get(FORMAT, this.getSlotId());
        // A left value carries the store's error code and is passed to the controller without a
        // message.
        if (slotCheckResult.isLeft()) {
            controller.onError(slotCheckResult.left, null);
            return;
        }
        Ad ad = slotCheckResult.right;
        // A right value can still be null; that case is reported as an internal error.
        if (ad == null) {
            controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": selectToShow(" + FORMAT + ", " + getSlotId() + ") chose ad" + ad +
                            ", but config is corrupted.");
            return;
        }

        // このビューとサイズが一致するプレイヤーをつくる。
        Ad.AdCreative creative = AdLookup.findByCcId(ad, getSlotId());
        // The creative is looked up by slot id and must carry an in-feed template, because the
        // sizing and the HTML below depend on it.
        if (creative == null || creative.inFeedConfig == null) {
            controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": selectToShow(" + FORMAT + ", " + getSlotId() + ") chose ad" + ad +
                            ", but config is corrupted.");
            return;
        }
        Ad.AdCreative.InFeedConfig template = creative.inFeedConfig;
        // Keeps the template's aspect ratio with integer division, so the template width and
        // height must be nonzero; for example, a 300x250 template at a width of 640 gives 640 *
        // 250 / 300 = 533.
        this.adHeight = this.adWidth * template.height / template.width;
        int adSizeWidth = ad.movieSize.width;
        int adSizeHeight = ad.movieSize.height;
        // The movie size is scaled horizontally by the width factor and vertically by the height
        // factor. With a 160x90 movie, a 300x250 template and a 640x533 view, resizedW = 160 * 640
        // / 300 = 341 and resizedH = 533 * 90 / 250 = 191.
        int resizedW = adSizeWidth * this.adWidth / template.width;
        int resizedH = this.adHeight * adSizeHeight / template.height;
        // Passes the whole view size, the movie area at the template's movieX/movieY scaled to the
        // view, and then the resized movie size with an area of that size at the origin.
        SizedAd sizedAd = new SizedAd(
                ad,
                FORMAT,
                new SizedAd.SizePx(this.adWidth, this.adHeight),
                new SizedAd.AreaPx(
                        template.movieX * this.adWidth / template.width,
                        template.movieY * this.adHeight / template.height,
                        resizedW,
                        resizedH
                ),
                new SizedAd.SizePx(
                        resizedW,
                        resizedH),
                new SizedAd.AreaPx(0, 0, resizedW, resizedH));

        Ad.AdCreative.InFeedConfig adTemplate = creative.inFeedConfig;
        this.setBackgroundColor(Color.TRANSPARENT);

        WebView webView = new WebView(this.context);
        webView.setLayoutParams(new FrameLayout.LayoutParams(this.adWidth, this.adHeight));
        // Zero margin and padding make the template markup start at the view's top-left corner.
        String html = new StringBuffer()
                .append("<html><head>")
                .append("<meta charset='utf-8' />")
                .append("</head><body style='margin:0;padding:0'>")
                .append(buildHtml(adTemplate.html, ad.previewImage, adTemplate))
                .append("</body></html>")
                .toString();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // The initial scale is a percentage that fits the template width to the view; for example,
        // 640 * 100 / 300 = 213.
        webView.setInitialScale(this.adWidth * 100 / adTemplate.width);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType only exists from Honeycomb onward, which is why it is guarded by the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // 長押しを無効化する
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // マクロURLへの遷移をフックしてコントローラーに通知する
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the three macro URLs are consumed; any other URL returns false, so the
                // WebView loads it itself. If no player exists yet, position 0 is reported.
                boolean result = false;
                if (url.equals("https://macro.ads.example/click")) {
                    controller.onClick(player != null ? player.getCurrentPosition() : 0);
                    result = true;
                } else if (url.equals("https://macro.ads.example/close")) {
                    controller.onClose(player != null ? player.getCurrentPosition() : 0);
                    result = true;
                } else if (url.equals("https://macro.ads.example/replay")) {
                    controller.replay(player != null ? player.getCurrentPosition() : 0);
                    result = true;
                }
                return result;
            }
        });
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        addView(webView);

        // The player is created after the WebView has been added, using the same scaled SizedAd
        // and the shared controller.
        player = new AdPlayer(this.context, sizedAd, null, this, controller);

        ViewGroup.LayoutParams params = this.getLayoutParams();
        // Reuses existing layout params or creates new ones, and sets them to the computed ad size
        // so the parent lays this view out at that size.
        if (params == null) {
            params = new ViewGroup.LayoutParams(this.adWidth, this.adHeight);
        } else {
            params.width = this.adWidth;
            params.height = this.adHeight;
        }
        this.setLayoutParams(params);

        // The controller is told about the load before it is handed the player.
        controller.onLoad(sizedAd);
        controller.onPlayerReady(player);
    }

    @Override
    public void enableSound(boolean enable) {
        controller.setSoundOn(enable);
    }

    @Override
    public String getAdParameter() {
        return controller.getAdParameter();
    }

    @Override
    public FiveAdListener getListener() {
        return this.listener;
    }

    /**
     * ビューの高さがまだ0で広告がロード済みの場合は、計算された広告の高さを返します.
     */
    public int getLogicalHeight() {
        // Before the first layout the view's height is 0; once the ad is loaded, the height
        // computed in loadAd is reported in its place.
        int h = this.getHeight();
        if (h == 0 && this.getState() == FiveAdState.LOADED) {
            h = this.adHeight;
        }
        return h;
    }

    /**
     * ビューの幅がまだ0で広告がロード済みの場合は、広告の横幅を返します.
     */
    public int getLogicalWidth() {
        int w = this.getWidth();
        if (w == 0 && this.getState() == FiveAdState.LOADED) {
            w = this.adWidth;
        }
        return w;
    }

    @Override
    public String getSlotId() {
        return this.controller.slotId;
    }

    @Override
    public FiveAdState getState() {
        return controller.getState();
    }

    @Override
    public boolean isSoundEnabled() {
        return controller.soundOn.get();
    }

    @Override
    public void setListener(FiveAdListener listener) {
        // The raw listener is kept for getListener, while the controller receives a dispatcher
        // that wraps this view and the listener; calling this again replaces both.
        this.listener = listener;
        controller.setListener(new AdEventDispatcher(this, this.listener));
    }

    private static String buildHtml(String adHtml, @Nullable Ad.AdItem item,
                                    Ad.AdCreative.InFeedConfig template) {
        String result = adHtml;
        if (item != null && item.url != null) {
            result = result.replace("{{image}}", item.url);
        }
        result = result.replace("{{click-url}}", "https://macro.ads.example/click");
        result = result.replace("{{close-url}}", "https://macro.ads.example/close");
        result = result.replace("{{replay-url}}", "https://macro.ads.example/replay");
        result = result.replace("{{description}}",
                template.descriptionText == null ? "" : template.descriptionText);
        result = result.replace("{{button}}",
                template.buttonText == null ? "" : template.buttonText);

        if (template.sharedResources != null) {
            for (Ad.AdMeta meta : template.sharedResources) {
                result = result.replace("{{resource:" + meta.resourceId + "}}", "file://" + meta.localPath);
            }
        }
        return result;
    }
}
