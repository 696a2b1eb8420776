/*
 * Shows periodically refreshed HTML ads in a WebView inside a vertical LinearLayout, with
 * subclasses supplying the request URL through getUrl. Window visibility and screen-off, screen-on
 * and unlock broadcasts drive start and stop. Each load fetches an id, then requests the URL on a
 * background thread while a watchdog thread marks failure after 10 seconds; the reply is wrapped
 * by makeHTML and shown on the handler's thread. setAdStatus lets only the first outcome of each
 * load reach the AdListener, and stop tears down the scheduler and WebView so the next start
 * rebuilds both.
 */
package com.jalreza.ad;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class BaseAdView extends LinearLayout
{
    /**
     * Optional; while null, outcomes are only logged.
     */
    private AdListener listener;
    private Context context;
    /**
     * Set by setLocation and left for subclasses to read.
     */
    protected Location location;

    /**
     * Non-null only between registerReceiver and unregisterReceiver, so the same receiver is never
     * unregistered twice.
     */
    private BroadcastReceiver receiver;
    /**
     * Bound to the looper of the thread that constructed the view; listener calls, WebView changes
     * and scheduled reloads are all posted through it.
     */
    private Handler handler;
    /**
     * Non-null while the view is running; stop nulls it, and load and setWebView check it to drop
     * work that arrives after stopping.
     */
    private ScheduledExecutorService service;
    /**
     * Replaced in both constructors by Http.getUA and sent with every ad request.
     */
    private String ua ="Android";

    public BaseAdView(Context context)
    {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        // The ad WebView is later inserted into this frame, which fills the view; popup WebViews
        // are added below it in the outer layout.
        layout = new FrameLayout(context);
        addView(layout, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ua = Http.getUA(context);

        this.context =context;
        handler =new Handler();
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        layout = new FrameLayout(context);
        addView(layout, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ua = Http.getUA(context);

        this.context =context;
        handler =new Handler();
    }

    public void setListener(AdListener listener)
    {
        this.listener =listener;
    }

    protected FrameLayout layout =null;
    private WebView wv =null;

    /**
     * Interval values are in seconds, since load schedules with TimeUnit.SECONDS; TIMEOUT is
     * passed to Http.getHttp.
     */
    private static final int MIN_INTERVAL =30;
    private static final int DEFAULT_INTERVAL =60;
    private static final int TIMEOUT =10;
    private long interval =DEFAULT_INTERVAL;
    public static final int NO_INTERVAL =0;

    public long getInterval()
    {
        return interval;
    }

    /**
     * Zero turns refreshing off; any other value at or below 30, negatives included, becomes 30.
     * For example 45 stays 45, 30 and 10 both become 30, and -5 becomes 30. A refresh already
     * scheduled keeps its old delay, so the new value applies from the next load.
     */
    public void setInterval(long interval)
    {
        if(0==interval)
            this.interval =0;
        else if(MIN_INTERVAL < interval)
            this.interval =interval;
        else if(MIN_INTERVAL < interval)
            this.interval =interval;
        else
            this.interval =MIN_INTERVAL;

        Log.i("BaseAdView interval:" +this.interval);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        // Any visibility other than VISIBLE counts as hidden and stops loading.
        if(android.view.View.VISIBLE ==visibility)
        {
            registerReceiver();
            start();
        }
        else
        {
            unregisterReceiver();
            stop();
        }
    }

    private void registerReceiver()
    {
        // Drops any earlier receiver first so repeated visibility changes never leave two
        // registered.
        if(null !=receiver)
            context.unregisterReceiver(receiver);
        receiver =null;
        receiver =new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // start's own guard makes the overlapping starts from SCREEN_ON and USER_PRESENT
                // harmless.
                if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                {
                    stop();
                }
                else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                {
                    KeyguardManager keyguardManager =(KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                    // While the lock screen is up nothing starts here; the USER_PRESENT broadcast
                    // after unlocking starts it instead.
                    if(null !=keyguardManager &&!keyguardManager.inKeyguardRestrictedInputMode())
                    {
                        start();
                    }
                }
                else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
                {
                    start();
                }
            }
        };
        IntentFilter filter =new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver()
    {
        if(null !=receiver)
            context.unregisterReceiver(receiver);
        receiver =null;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Releases the scheduler, WebView and receiver so none of them outlive the window.
        stop();
        unregisterReceiver();
        super.onDetachedFromWindow();
    }

    protected void start()
    {
        // Already running or still showing an ad, so the call is ignored; broadcasts and
        // visibility changes can therefore call start freely.
        if(null !=service || null !=wv)
            return;

        Log.i("BaseAdView start");
        // Besides timing refreshes, the scheduler's presence is the running flag that load and
        // setWebView check.
        service =Executors.newScheduledThreadPool(1);
        load();
    }

    private void load()
    {
        // A reload that fires after stop finds service null and does nothing.
        if(null ==service)
            return;

        Log.d("BaseAdView load");
        GooglePlayId.getGooglePlayId(context, new GooglePlayId.GooglePlayIdListenner() {
            @Override
            public void returnGooglePlayId(String id) {
                // Each load resets the status so setAdStatus accepts exactly one outcome for it.
                adStatus = NONE;
                final String url = getUrl(id);
                Log.d("BaseAdView url " + url);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the request as failed if nothing arrived within the timeout
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // An interrupt only ends the sleep early; the check below still
                                // runs.
                                try {
                                    Thread.sleep(10 * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Log.d("BaseAdView TIMEOUT CHECK");
                                // Example: a reply at 3 s sets RECEIVED, so this check at 10 s
                                // does nothing; a reply still pending at 10 s loses to FAILED
                                // here.
                                if (NONE == adStatus) {
                                    Log.w("BaseAdView TIMEOUT");
                                    setAdStatus(FAILED);
                                }
                            }
                        }).start();

                        // Blocks this background thread; the result is handed to the handler's
                        // thread before status or views are touched.
                        final String response = Http.getHttp(url, BaseAdView.TIMEOUT, ua);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String html = makeHTML(response);
                                // makeHTML returns null only for a null reply, so an empty reply
                                // still yields HTML but is treated as failure here.
                                if (null != response && 0 < response.length() && null != html) {
                                    setAdStatus(RECEIVED);
                                    // setWebView runs whether or not setAdStatus accepted
                                    // RECEIVED, so a reply arriving after the watchdog's FAILED is
                                    // still displayed.
                                    setWebView(html);
                                } else {
                                    setAdStatus(FAILED);
                                }
                            }
                        });
                    }
                }).start();
            }
        });
        // The next load is timed from the start of this one, not from its reply: with interval 60
        // the next request begins 60 s later even if this one is still pending. Because each load
        // schedules the next, the refresh repeats until stop shuts the scheduler down.
        if(NO_INTERVAL < interval)
        {
            Task task =new Task();
            service.schedule(task, interval, TimeUnit.SECONDS);
        }
    }

    /**
     * Subclasses build the ad request URL from the id returned by GooglePlayId.
     */
    protected abstract String getUrl(String id);
    /**
     * Outcome codes for adStatus; NONE means the current load has not been decided yet.
     */
    private static int RECEIVED =1;
    private static int FAILED =-1;
    private static int NONE =0;

    private int adStatus =NONE;
    /**
     * Synchronized because the watchdog thread and the handler's thread can both report; only the
     * first call after a reset changes the status, and later ones are ignored. Listener calls are
     * posted to the handler, so they run on its thread even when the watchdog reports.
     */
    public synchronized void setAdStatus(int status)
    {
        Log.d("BaseAdView setAdStatus " + status);
        if(NONE == adStatus)
        {
            adStatus = status;

            if (RECEIVED == adStatus) {
                Log.d("BaseAdView Loaded Ad");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) listener.onReceived(BaseAdView.this);
                    }
                });
            } else if (FAILED == adStatus) {
                Log.d("BaseAdView No fill");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) listener.onFailed(BaseAdView.this);
                    }
                });
            }
        }
    }

    /**
     * Runs on the scheduler thread and only posts load to the handler, so every load starts on the
     * handler's thread.
     */
    private class Task implements Runnable
    {
        @Override
        public void run()
        {
            Log.d("BaseAdView interval");
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    load();
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView(final String html)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A reply that arrives after stop() is dropped so start() can run again.
                if(null ==service)
                    return;
                // Created once per start and reused by later refreshes, which just load new HTML
                // into it.
                if(null ==wv)
                {
                    wv = new WebView(context);
                    // Software layer via reflection, so older API levels still work
                    try {
                        Field field = View.class.getField("LAYER_TYPE_SOFTWARE");
                        Object value = field.get(null);
                        Method method = WebView.class.getMethod("setLayerType", int.class, Paint.class);
                        method.invoke(wv, value, null);
                    } catch (Exception e) {
                        ;
                    }

                    // Multiple-window support routes links that open new windows to
                    // mWebChromeClient.onCreateWindow.
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setSupportMultipleWindows(true);

                    wv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                    wv.setHorizontalScrollBarEnabled(false);
                    wv.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                    wv.getSettings().setSupportZoom(true);
                    wv.setWebViewClient(mWebViewClient);
                    wv.setWebChromeClient(mWebChromeClient);

                    wv.getSettings().setAppCacheEnabled(true);
                    wv.getSettings().setAppCacheMaxSize(1024 * 1024);

                    // Index 0 places the ad beneath any other children of the frame.
                    layout.addView(wv, 0);
                }
                // The fixed base URL lets relative URLs in the ad markup resolve against the ad
                // server.
                wv.loadDataWithBaseURL("https://adp.ad-stir.com/", html, "text/html", "UTF8", "");
            }
        });
    }

    /**
     * Handles new windows opened by the ad: a temporary WebView is handed over through the
     * transport, and the first URL it tries to load is sent to an outside app instead. Returning
     * false when msg.obj is not a transport, or on any error, tells the WebView no window was
     * created.
     */
    private WebChromeClient mWebChromeClient =new WebChromeClient()
    {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message msg)
        {
            Log.d("BaseAdView IFRAME Click");

            boolean ret =false;
            try
            {
                if(null !=msg.obj && msg.obj instanceof WebView.WebViewTransport)
                {
                    final WebView iframeView =new WebView(context);

                    iframeView.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            boolean ret =false;
                            try
                            {
                                // Tears the temporary view down before leaving; removeView targets
                                // this LinearLayout, where it was added.
                                iframeView.stopLoading();
                                iframeView.setWebChromeClient(null);
                                iframeView.setWebViewClient(null);
                                removeView(iframeView);
                                iframeView.destroy();

                                ret =sendIntent(url, Intent.ACTION_VIEW);
                            }
                            catch(Throwable e)
                            {
                                Log.e(e);
                            }

                            return ret;
                        }
                    });

                    iframeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    // Added to the outer layout, not to the frame that holds the ad.
                    addView(iframeView);

                    WebView.WebViewTransport transport =(WebView.WebViewTransport)msg.obj;
                    transport.setWebView(iframeView);
                    // Sending the message completes the handoff of iframeView to the page that
                    // asked for the window.
                    msg.sendToTarget();
                    ret =true;
                }
            }
            catch(Throwable e)
            {
                Log.e(e);
            }

            return ret;
        }
    };

    /**
     * Every navigation inside the ad goes to an outside app; when sendIntent fails it returns
     * false and the WebView loads the URL itself.
     */
    private WebViewClient mWebViewClient = new WebViewClient()
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return sendIntent(url, Intent.ACTION_VIEW);
        }
    };

    /**
     * shutdownNow cancels any pending refresh Task; nulling service and wv resets what start
     * checks, so the next start builds a fresh scheduler and WebView.
     */
    protected void stop()
    {
        Log.i("BaseAdView stop");

        if (null != service && !service.isShutdown())
            service.shutdownNow();
        if (null != service) service = null;

        if (null != wv)
        {
            // Removed from the frame before destroy so the layout no longer holds the destroyed
            // view.
            layout.removeView(wv);
            wv.stopLoading();
            wv.setWebChromeClient(null);
            wv.setWebViewClient(null);
            wv.destroy();
            wv = null;
        }
    }

    /**
     * Returns true only if startActivity did not throw; any failure, such as no activity for the
     * URL, is logged and gives false.
     */
    protected boolean sendIntent(String url, String action)
    {
        boolean ret =false;
        try
        {
            Intent intent =new Intent(action);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
            ret =true;
        }
        catch(Throwable e)
        {
            Log.e(e);
        }
        return ret;
    }

    /**
     * Read by makeHTML when a reply arrives, so a change applies from the next loaded ad.
     */
    private boolean center =false;
    public boolean isCenter()
    {
        return center;
    }

    public void setCenter(boolean center)
    {
        this.center =center;
    }

    public void setLocation(Location location)
    {
        this.location =location;
    }

    /**
     * Wraps the ad markup in a single div inside a full page with zero margins and a fixed-scale
     * viewport; null in gives null out, which load treats as failure.
     */
    protected String makeHTML(String code)
    {
        if (null ==code)
            return null;
        StringBuilder sb =new StringBuilder();
        sb.append("<!DOCTYPE html>\n");
        sb.append("<html>\n");
        sb.append("<head>\n");
        sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
        sb.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=0\" />\n");
        sb.append("<title></title>\n");
        sb.append("<style>\n");
        sb.append("html{margin:0;padding:0;}\n");
        sb.append("body{margin:0;padding:0;}\n");
        sb.append("body > div > * {vertical-align:bottom;} \n");
        // Centers the wrapper div's content while its children keep left-aligned text.
        if(isCenter())
        {
            sb.append("body > div {text-align:center;} \n");
            sb.append("body > div > * {text-align:left;} \n");
        }
        sb.append("</style>\n");
        sb.append("</head>\n");
        sb.append("<body>");
        sb.append("<div>");
        sb.append(code);
        sb.append("</div>");
        // Briefly adds and removes a tiny element after load to force a redraw
        sb.append("<script>");
        sb.append("window.addEventListener(\"load\",function(){");
        sb.append("window.setTimeout(function(){");
        sb.append("var ele=document.createElement(\"div\");");
        sb.append("ele.style.position=\"absolute\";");
        sb.append("ele.style.top=\"0px\";");
        sb.append("ele.style.left=\"0px\";");
        sb.append("ele.style.height=\"3px\";");
        sb.append("ele.style.width=\"3px\";");
        sb.append("ele.style.background=\"black\";");
        sb.append("ele.style.opacity=\"0.05\";");
        sb.append("document.body.appendChild(ele);");
        sb.append("window.setTimeout(function(){");
        sb.append("document.body.removeChild(ele);");
        sb.append("},1000);");
        sb.append("},1000);});");
        sb.append("</script>");
        sb.append("</body>\n");
        sb.append("</html>");
        return sb.toString();
    }
}
