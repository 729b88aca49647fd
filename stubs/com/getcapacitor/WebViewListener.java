// Stand-in for Capacitor's WebViewListener: hears the bridge's WebView events.
package com.getcapacitor;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

public abstract class WebViewListener {

    /** Returns true when the loss of the WebView's renderer was handled. */
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        return false;
    }
}
