/*
 * Opens an in-app browser at an authorize URI and, once the flow comes back to this activity,
 * hands the returned intent to AuthProvider and closes. authenticate packs the URI into an extra
 * and starts the activity. onResume then runs a two-step state machine over intentLaunched and
 * authenticationDelivered: the first resume launches the browser, and a later resume delivers the
 * current intent and finishes. onNewIntent swaps in the callback intent so that later resume reads
 * it. onDestroy releases the browser.
 */
package games.h365.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import games.h365.sdk.appbrowser.AppBrowser;
import games.h365.sdk.appbrowser.AppBrowserHelper;
import games.h365.sdk.auth.AuthProvider;

public class AuthenticationActivity extends Activity {
    public static final String CALLBACK_PATH = "auth";
    private static final String EXTRA_AUTHORIZE_URI = "games.platform.sdk.activity.EXTRA_AUTHORIZE_URI";
    private static final String EXTRA_INTENT_LAUNCHED = "games.platform.sdk.activity.EXTRA_INTENT_LAUNCHED";
    private static final String TAG = "AuthenticationActivity";
    private AppBrowser appBrowser;
    /**
     * intentLaunched is set once the browser has been opened. authenticationDelivered stops a
     * second delivery if onResume runs again before finish takes effect.
     */
    private boolean intentLaunched, authenticationDelivered = false;

    public static void authenticate(Context context, Uri authorizeUri) {
        Intent intent = new Intent(context, AuthenticationActivity.class);
        intent.putExtra(EXTRA_AUTHORIZE_URI, authorizeUri);
        // Clears any activities stacked above an existing instance of this activity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would still return the original launch intent,
        // and the callback data would never reach deliverAuthentication.
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the launched flag if the activity was recreated, so a recreated instance
            // does not open the browser a second time.
            intentLaunched = savedInstanceState.getBoolean(EXTRA_INTENT_LAUNCHED, false);
        }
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
        /*
         * Not launched yet and no extras: nothing to authenticate
         */
        if (!intentLaunched && data == null) {
            // Error
            finish();
            return;
        }

        if (!intentLaunched) {
            Uri uri = data.getParcelable(EXTRA_AUTHORIZE_URI);
            if (uri == null || uri.equals(Uri.EMPTY)) {
                // error
                finish();
                return;
            }

            intentLaunched = true;
            launchAuthentication(uri);
        } else if (!authenticationDelivered) {
            deliverAuthentication(intent);
            finish();
        }
    }

    private void launchAuthentication(Uri authorizeUri) {
        appBrowser = AppBrowserHelper.getAppBrowser(this);
        appBrowser.launchUrl(authorizeUri);
    }

    private void deliverAuthentication(Intent intent) {
        authenticationDelivered = true;
        AuthProvider.deliverAuthentication(intent);
    }
}
