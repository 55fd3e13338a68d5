package games.h365.sdk.util;

import android.app.Activity;

/**
 * The SDK's callback links: h365sdk://{package}/{path}, matched by DeepLinkActivity's intent
 * filter, which routes by the last path segment.
 */
public class DeepLinkHelper {
    public static final String SCHEME = "h365sdk";

    public static String getDeepLinkURL(Activity activity, String path) {
        return SCHEME + "://" + activity.getPackageName() + "/" + path;
    }
}
