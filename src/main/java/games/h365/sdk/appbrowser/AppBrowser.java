/*
 * An in-app browser: open a URL, optionally with headers, then destroy it.
 */
package games.h365.sdk.appbrowser;

import android.net.Uri;
import android.os.Bundle;

public interface AppBrowser {
    void destroy();
    void launchUrl(Uri uri);
    void launchUrl(Uri uri, Bundle headers);
}
