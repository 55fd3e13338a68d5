/*
 * Opens a URI once in the in-app browser, optionally sending a service token as a request header,
 * and closes the activity on the next resume. openWebPage puts the URI and token into extras. The
 * first onResume validates them and launches the browser. Any later resume, such as returning from
 * the browser, finishes the activity.
 */
package games.h365.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import games.h365.sdk.appbrowser.AppBrowser;
import games.h365.sdk.appbrowser.AppBrowserHelper;

public class OpenWebPageActivity extends Activity {

    public static final String CALLBACK_PATH = "openWebPage";
    private static final String EXTRA_URI = "games.platform.sdk.EXTRA_URI";
    private static final String EXTRA_SERVICE_TOKEN = "games.platform.sdk.EXTRA_SERVICE_TOKEN";
    private static final String TAG = "OpenWebPageActivity";
    private static final String HEADER_KEY_SERVICE_TOKEN = "serviceToken";
    private AppBrowser appBrowser;
    private boolean intentLaunched;

    public static void openWebPage(Context context, Uri uri, String serviceToken) {
        Intent intent = new Intent(context, OpenWebPageActivity.class);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_SERVICE_TOKEN, serviceToken);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current for the next onResume.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is not restored from saved state, so a recreated instance holding the same
        // intent launches the browser again.
        intentLaunched = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        handleResumeIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appBrowser != null) {
            appBrowser.destroy();
            appBrowser = null;
        }
    }

    private void handleResumeIntent(Intent intent) {
        Bundle data = intent.getExtras();
        // Launched already or no extras: there is nothing left to show, so the activity closes.
        if (intentLaunched || data == null) {
            finish();
            return;
        }

        Uri uri = data.getParcelable(EXTRA_URI);
        String accessToken = data.getString(EXTRA_SERVICE_TOKEN);
        if (uri == null || uri.equals(Uri.EMPTY)) {
            finish();
            return;
        }

        intentLaunched = true;
        // A null or empty token means a plain launch with no headers.
        if (accessToken == null || accessToken.isEmpty()) {
            launch(uri);
        } else {
            launch(uri, accessToken);
        }
    }

    private void launch(Uri uri) {
        appBrowser = AppBrowserHelper.getAppBrowser(this);
        appBrowser.launchUrl(uri);
    }

    private void launch(Uri uri, String accessToken) {
        Bundle headers = new Bundle();
        // The token is sent under the header key "serviceToken".
        headers.putString(HEADER_KEY_SERVICE_TOKEN, accessToken);

        appBrowser = AppBrowserHelper.getAppBrowser(this);
        appBrowser.launchUrl(uri, headers);
    }

}
