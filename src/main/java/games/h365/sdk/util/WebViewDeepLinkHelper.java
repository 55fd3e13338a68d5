/*
 * Sends links out of the overlay WebView as VIEW intents started from the given activity.
 */
package games.h365.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WebViewDeepLinkHelper {
    private Activity activity;

    public WebViewDeepLinkHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Hands a link to the SDK's callback to the app as a VIEW intent; other links are left alone.
     */
    public boolean handleDeepLink(Uri uri) {
        if (!uri.toString().startsWith(DeepLinkHelper.getDeepLinkURL(activity, ""))) {
            return false;
        }
        sendViewIntent(uri);
        return true;
    }

    public void sendViewIntent(Uri uri) {
        // Throws ActivityNotFoundException when no app handles the link.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
