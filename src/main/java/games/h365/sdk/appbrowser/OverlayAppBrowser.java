/*
 * Shows a web page inside a modal dialog over the current activity. A launch call builds a fresh
 * WebView on the UI thread and loads the URL, with headers copied from a Bundle when given. It
 * then either shows the dialog at once or waits for the page's script to call
 * domContentLoadedCallback through the bridge object. In that waiting mode a 3-second check starts
 * the load over whenever the dialog has not yet appeared. isLaunched and isOverlayShowed stop
 * repeat launches and repeat dialogs, and closing destroys the WebView and fires the close
 * callback.
 */
package games.h365.sdk.appbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import games.h365.sdk.CloseCallback;
import games.h365.sdk.R;
import games.h365.sdk.util.WebViewCustomClient;
import games.h365.sdk.util.WebViewDeepLinkHelper;

import java.util.HashMap;
import java.util.Set;

public class OverlayAppBrowser implements AppBrowser {

    /**
     * Bridge that page script reaches as sdkOverlayWebView; WebView calls it off the UI thread, so
     * opening the dialog is posted back to the UI thread.
     */
    public class OverlayWebViewJSInterface {
        @JavascriptInterface
        public void domContentLoadedCallback() {
            Log.i(TAG, "onDomContentLoadedCallback");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOverlay();
                }
            });
        }
    }

    private static String TAG = "OverlayAppBrowser";
    private WebView webView;
    /**
     * Milliseconds that the back button stays disabled and the dialog stays uncancelable after it
     * appears; 0 enables both on the next main-loop turn.
     */
    private int showTimer = 0;
    private Activity activity;
    /**
     * Passed unchanged to WebViewCustomClient on every load.
     */
    private boolean isOpenBrowserFromUrl;
    /**
     * When true, the dialog waits for the page script to report that the DOM has loaded, instead
     * of opening right after loadUrl.
     */
    private boolean isNeedDomContentLoaded;
    /**
     * Set by the first launchUrl and cleared only by the retry timer, so launchUrl calls made
     * after the overlay has shown or closed return at once.
     */
    boolean isLaunched = false;
    boolean isOverlayShowed = false;
    CloseCallback closeActionCallback = null;

    /**
     * closeActionCallback may be null, in which case closing notifies nobody.
     */
    public OverlayAppBrowser(Activity activity, int showTimer, boolean isOpenBrowserFromUrl, boolean isNeedDomContentLoaded, CloseCallback closeActionCallback) {
        this.activity = activity;
        this.showTimer = showTimer;
        this.isOpenBrowserFromUrl = isOpenBrowserFromUrl;
        this.isNeedDomContentLoaded = isNeedDomContentLoaded;
        this.closeActionCallback = closeActionCallback;
    }

    /**
     * The back button is enabled as soon as the dialog shows (showTimer 0), and no close callback
     * is set.
     */
    public OverlayAppBrowser(Activity activity, boolean isOpenBrowserFromUrl, boolean isNeedDomContentLoaded) {
        this.activity = activity;
        this.showTimer = 0;
        this.isOpenBrowserFromUrl = isOpenBrowserFromUrl;
        this.isNeedDomContentLoaded = isNeedDomContentLoaded;
        this.closeActionCallback = null;
    }

    @Override
    public void destroy() {
        closeOverlay();
    }

    @Override
    public void launchUrl(final Uri uri) {
        // The flag is checked and set on the calling thread before any UI work, so a second call
        // made before the first finishes returns immediately.
        if (isLaunched) {
            return;
        } else {
            isLaunched = true;
        }

        String url = uri.toString();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWebViewClient(url, null);
                Log.i(TAG, "launchUrl : " + uri.toString());

                if (!isNeedDomContentLoaded) {
                    showOverlay();
                } else {
                    // Retry: if the script has not reported DOM loaded within 3000 ms, the flag is
                    // cleared and launchUrl runs again, building a new WebView and reloading. This
                    // repeats every 3 s until the overlay shows.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isOverlayShowed) {
                                isLaunched = false;
                                launchUrl(uri);
                            }
                        }
                    }, 3000);
                }
            }
        });
    }

    @Override
    public void launchUrl(final Uri uri, final Bundle headers) {
        if (isLaunched) {
            return;
        } else {
            isLaunched = true;
        }

        String url = uri.toString();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWebViewClient(url, headers);

                if (!isNeedDomContentLoaded) {
                    showOverlay();
                } else {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isOverlayShowed) {
                                isLaunched = false;
                                launchUrl(uri, headers);
                            }
                        }
                    }, 3000);
                }
            }
        });
    }

    /**
     * Creates a new WebView on each call and stores it in the field that showOverlay and
     * closeOverlay use; the JS bridge is attached before the load starts.
     */
    private void setWebViewClient(String url, Bundle headers) {
        webView = new WebView(activity);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        if (isNeedDomContentLoaded) {
            webView.addJavascriptInterface(new OverlayWebViewJSInterface(), "sdkOverlayWebView");
        }
        final WebViewDeepLinkHelper webViewDeepLinkHelper = new WebViewDeepLinkHelper(activity);
        webView.setWebViewClient(new WebViewCustomClient(webViewDeepLinkHelper, isOpenBrowserFromUrl));

        if (headers == null) {
            webView.loadUrl(url);
        } else {
            // Each Bundle key is read with getString, so a key whose value is not a String maps to
            // null.
            HashMap<String, String> headersStringMap = new HashMap<String, String>();
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                headersStringMap.put(key, headers.getString(key));
            }
            webView.loadUrl(url, headersStringMap);
        }

        webSetting();
    }

    private void webSetting() {

        // Remote debugging of WebView content is switched on only when the host app is built
        // debuggable; lookup errors are ignored.
        try {
            String packageName = activity.getPackageName();
            PackageManager manager = activity.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(packageName, 0);
            if (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        } catch (Exception ignored) {}

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * Wraps the current WebView in a dialog. isOverlayShowed makes this run only once, even if
     * both the immediate path and the JS callback reach it.
     */
    private void showOverlay() {
        if (isOverlayShowed) {
            return;
        } else {
            isOverlayShowed = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setView(webView);
        builder.setNeutralButton(activity.getString(R.string.back_to_game), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                destroy();
                dialog.cancel();
            }
        });

        // Pressing the button calls destroy and then cancel, which calls destroy again. Because
        // this runs on the UI thread, the first call has already set webView to null, so the
        // second returns early and the close callback fires once.
        AlertDialog alertDialog = builder.show();
        alertDialog.setCancelable(false);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                destroy();
            }
        });
        // The button is disabled and back-key cancel is blocked for showTimer ms, then both are
        // enabled.
        Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralButton.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.setCancelable(true);
                neutralButton.setEnabled(true);
                neutralButton.setText(activity.getString(R.string.back_to_game));
            }
        }, showTimer);

    }

    /**
     * Returns early when there is no WebView, so the close callback fires only when one existed to
     * tear down.
     */
    private void closeOverlay() {
        if (webView == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Force save session and cookie
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.flush();

                webView.stopLoading();
                webView.destroy();
                webView = null;
            }
        });

        // The callback runs on the calling thread; when that is not the UI thread, it may run
        // before the posted teardown.
        if (closeActionCallback != null) {
            closeActionCallback.onCallback();
        }
    }
}
