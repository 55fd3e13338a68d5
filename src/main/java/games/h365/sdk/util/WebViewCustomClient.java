/*
 * The callback-link check runs first, so the SDK's link reaches the app even when
 * isOpenBrowserFromUrl is set. Ordinary links either leave the WebView or load inside it.
 */
package games.h365.sdk.util;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The overlay browser's client: the SDK's callback link goes back to the app, any other link opens
 * in the system browser when isOpenBrowserFromUrl is set, else in the overlay itself.
 */
public class WebViewCustomClient extends WebViewClient {
    private WebViewDeepLinkHelper deepLinkHelper;
    private boolean isOpenBrowserFromUrl;

    public WebViewCustomClient(WebViewDeepLinkHelper deepLinkHelper, boolean isOpenBrowserFromUrl) {
        this.deepLinkHelper = deepLinkHelper;
        this.isOpenBrowserFromUrl = isOpenBrowserFromUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (deepLinkHelper.handleDeepLink(request.getUrl())) {
            return true;
        }
        if (isOpenBrowserFromUrl) {
            deepLinkHelper.sendViewIntent(request.getUrl());
            return true;
        }
        return false;
    }
}
