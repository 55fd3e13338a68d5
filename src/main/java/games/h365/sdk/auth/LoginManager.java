/*
 * Runs one login. If a token is already stored, it reports success at once with isNewUser false;
 * otherwise it opens the platform login page through AuthenticationActivity with a deep-link
 * callback URL. When the platform redirects back, receiveAuthentication reads the token from the
 * callback URI and stores it, or clears the stored token and reports failure. start must run
 * before receiveAuthentication, because it sets the callback and the profile manager used there.
 */
package games.h365.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import games.h365.sdk.H365SDK;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.PlatformConfig;
import games.h365.sdk.R;
import games.h365.sdk.activity.AuthenticationActivity;
import games.h365.sdk.util.DeepLinkHelper;
import games.h365.sdk.util.PreferenceStorage;
import games.h365.sdk.util.SystemInfo;

class LoginManager implements AuthManager {
    private final static String TAG = "LoginManager";
    private final static String PATH = "login";

    private H365SDK sdk;
    private Activity activity;
    private LoginCallback callback;
    private PlatformConfig config;
    private String domain;
    private String languageCode;
    private UserProfileManager userProfileManager;

    LoginManager(
            H365SDK sdk,
            PlatformConfig config,
            String domain,
            String languageCode){
        this.sdk = sdk;
        this.config = config;
        this.domain = domain;
        this.languageCode = languageCode;
    }

    void start(Activity activity, LoginCallback callback) {
        this.activity = activity;
        this.callback = callback;

        userProfileManager = new UserProfileManager(
                new PreferenceStorage(this.activity,
                        config.getPlatformName()),
                config.getPlatformName());
        String token = userProfileManager.getToken();

        // An empty stored token counts as absent and leads to a fresh login.
        if (token != null && token.length() != 0) {
            this.callback.onSuccess(token, false);
        }
        else {
            prepareLogin(this.activity);
        }
    }

    private void prepareLogin(Activity activity) {
        Uri url = generateURI(activity);
        AuthenticationActivity.authenticate(activity, url);
    }

    /**
     * Adds service, channel, device, language and version parameters to the platform domain; the
     * callback parameter carries the app's deep link so that the result returns through
     * AuthenticationActivity.
     */
    private Uri generateURI(Activity activity) {
        Uri.Builder url = Uri.parse(domain).buildUpon();

        String callbackURL = DeepLinkHelper.getDeepLinkURL(activity, AuthenticationActivity.CALLBACK_PATH);

        url.appendQueryParameter("login", "true")
                .appendQueryParameter("merchantId", config.getMerchantId())
                .appendQueryParameter("serviceId", config.getServiceId())
                .appendQueryParameter("utm_source", config.getChannel())
                .appendQueryParameter("utm_medium", "sdk")
                .appendQueryParameter("callback", callbackURL)
                .appendQueryParameter("brand", SystemInfo.getBrand())
                .appendQueryParameter("model", SystemInfo.getModel())
                .appendQueryParameter("os", "Android")
                .appendQueryParameter("language", languageCode)
                .appendQueryParameter("hideLogo", String.valueOf(config.getIsHideLogo()))
                .appendQueryParameter("sdkVersion", activity.getString(R.string.version))
        ;

        return url.build();
    }

    @Override
    public void receiveAuthentication(Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            userProfileManager.clearToken();
            callback.onFailure("The authentication is empty.");
            return;
        }

        try {
            String token = data.getQueryParameter("token");
            // newUserInService defaults to true when absent; getBooleanQueryParameter reads
            // "false" or "0" as false and any other value as true.
            boolean isNewUser = data.getBooleanQueryParameter("newUserInService", true);

            if (token == null) {
                userProfileManager.clearToken();
                callback.onFailure("The authentication is invalid.");
                return;
            }

            userProfileManager.saveToken(token);
            // Success reports the token as read back from storage after saving it.
            callback.onSuccess(userProfileManager.getToken(), isNewUser);

        } catch (Exception e) {
            userProfileManager.clearToken();
            callback.onFailure(e.getMessage());
        }
    }
}
