/*
 * Opens a payment URI in the in-app browser, sending the payment id and service token as headers,
 * then closes on the next resume. openPaymentURL packs the URI, payment id and token into extras.
 * The first onResume validates them and launches the browser. Any later resume finishes the
 * activity. onDestroy releases the browser.
 */
package games.h365.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import games.h365.sdk.appbrowser.AppBrowser;
import games.h365.sdk.appbrowser.AppBrowserHelper;

public class PaymentActivity extends Activity {

    public static final String CALLBACK_PATH = "payment";
    private static final String EXTRA_URI = "games.platform.sdk.EXTRA_URI";
    private static final String EXTRA_PAYMENT_ID = "games.platform.sdk.EXTRA_PAYMENT_ID";
    private static final String EXTRA_SERVICE_TOKEN = "games.platform.sdk.EXTRA_SERVICE_TOKEN";
    private static final String TAG = "PaymentActivity";
    private static final String HEADER_KEY_SERVICE_TOKEN = "serviceToken";
    private static final String HEADER_KEY_PAYMENT_ID = "paymentId";
    private AppBrowser appBrowser;
    private boolean intentLaunched;

    public static void openPaymentURL(Context context, Uri uri, String paymentId, String accessToken) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_PAYMENT_ID, paymentId);
        intent.putExtra(EXTRA_SERVICE_TOKEN, accessToken);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation and never saved, so only the current instance's resumes count.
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
        // Returning from the browser, or starting with no extras, both close the activity.
        if (intentLaunched || data == null) {
            finish();
            return;
        }

        Uri uri = data.getParcelable(EXTRA_URI);
        String paymentId = data.getString(EXTRA_PAYMENT_ID);
        String accessToken = data.getString(EXTRA_SERVICE_TOKEN);
        // The URI and payment id are required. The access token is not checked and may be null
        // when passed on to the headers.
        if (uri == null || uri.equals(Uri.EMPTY) || paymentId == null || paymentId.isEmpty()) {
            finish();
            return;
        }

        intentLaunched = true;
        launch(uri, paymentId, accessToken);
    }

    private void launch(Uri uri, String paymentId, String accessToken) {
        Bundle headers = new Bundle();
        // Headers go out as "paymentId" and "serviceToken".
        headers.putString(HEADER_KEY_PAYMENT_ID, paymentId);
        headers.putString(HEADER_KEY_SERVICE_TOKEN, accessToken);

        appBrowser = AppBrowserHelper.getAppBrowser(this);
        appBrowser.launchUrl(uri, headers);
    }
}
