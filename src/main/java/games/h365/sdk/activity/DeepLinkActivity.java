/*
 * Entry point for deep-link URIs. It picks a target activity from the URI's last path segment,
 * forwards the full URI to it as intent data, and closes itself without showing anything. For
 * example, a URI ending in "/payment" starts PaymentActivity, and an unknown or missing segment
 * starts nothing.
 */
package games.h365.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeepLinkActivity extends Activity {
    private static String TAG = "DeepLinkActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish only marks the activity to close, so the rest of onCreate still runs and can
        // start the target.
        finish();

        Uri data = getIntent().getData();
        if (data == null) {
            return;
        }

        String lastPath = data.getLastPathSegment();
        Intent intent = null;
        if (lastPath != null && !lastPath.isEmpty()) {
            intent = createIntentByLastPath(lastPath);
        }

        if (intent != null) {
            // With SINGLE_TOP, an instance already on top receives the intent through onNewIntent
            // instead of being recreated. This is how the waiting activities get their callback.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setData(data);
            startActivity(intent);
        }
    }

    private Intent createIntentByLastPath(String path) {
        // The match is exact and case-sensitive. Unmatched segments fall through to null.
        switch (path) {
            case PaymentActivity.CALLBACK_PATH:
                return new Intent(this, PaymentActivity.class);
            case AuthenticationActivity.CALLBACK_PATH:
                return new Intent(this, AuthenticationActivity.class);
            case OpenWebPageActivity.CALLBACK_PATH:
                return new Intent(this, OpenWebPageActivity.class);
        }

        return null;
    }
}
