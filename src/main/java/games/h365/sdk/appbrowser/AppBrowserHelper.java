/*
 * Factory for the browser that shows the SDK's pages; each call builds a new instance.
 */
package games.h365.sdk.appbrowser;

import android.app.Activity;

public class AppBrowserHelper {

    /**
     * The SDK's pages open in the overlay browser, which stays in the overlay for other links and
     * shows itself at once.
     */
    public static AppBrowser getAppBrowser(Activity activity) {
        return new OverlayAppBrowser(activity, false, false);
    }
}
