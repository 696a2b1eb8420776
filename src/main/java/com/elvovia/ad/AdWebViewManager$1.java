package com.elvovia.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * Polls whether the web view is attached and at least half in view, and reports changes to the
 * page as a JavaScript flag.
 */
final class AdWebViewManager$1
  implements Runnable
{
  /**
   * Starts false, so the first viewable tick sends true; a view that is never viewable gets no
   * message.
   */
  private boolean wasViewable = false;
  final AdWebViewManager manager;
  final WebView view;
  
  AdWebViewManager$1(AdWebViewManager manager, WebView view)
  {
    this.manager = manager;
    this.view = view;
  }
  
  /**
   * Always reposts itself on the main-looper handler every 200 ms, so it keeps running until
   * removed from that handler.
   */
  @Override
  public final void run()
  {
    Context context = view.getContext();
    boolean attached = (context != null) && AdViewFactory.isViewVisible(context, view);
    boolean inViewport = false;
    ViewParent parent = view.getParent();
    if ((parent != null) && (parent instanceof ViewGroup))
    {
      // threshold: half of the web view's own area
      int cutOff = (view.getWidth() * view.getHeight()) / 2;
      // The cutOff uses integer division. Example: a 1080 x 1920 view gives 1036800.
      inViewport = AdViewFactory.isAreaVisible(view, manager.viewRect, cutOff);
    }
    boolean viewable = attached && inViewport;
    // notify the page only when the viewability changes
    if (viewable && !wasViewable) {
      view.loadUrl("javascript:window.five__document_viewable = true;");
    } else if (!viewable && wasViewable) {
      view.loadUrl("javascript:window.five__document_viewable = false;");
    }
    wasViewable = viewable;
    // check again later
    manager.handler.postDelayed(this, 200L);
  }
}
