/*
 * Signs the user out in one of two ways. start clears the stored token and profile and opens the
 * platform's logout page, then waits for a deep-link reply through receiveAuthentication. startAPI
 * clears the same data and calls the logout endpoint directly with the token. Both clear local
 * data before the remote step, so the device is signed out even if the platform call fails. Each
 * entry point sets the callback and profile manager that later replies use.
 */
package games.h365.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LogoutCallback;
import games.h365.sdk.PlatformConfig;
import games.h365.sdk.R;
import games.h365.sdk.activity.AuthenticationActivity;
import games.h365.sdk.api.PlatformAPI;
import games.h365.sdk.util.DeepLinkHelper;
import games.h365.sdk.util.PreferenceStorage;
import games.h365.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutManager implements AuthManager {
    private final static String TAG = "LogoutManager";

    private LogoutCallback callback;
    private PlatformConfig config;
    private String domain;
    private UserProfileManager userProfileManager;

    LogoutManager(
            PlatformConfig config,
            String domain){
        this.config = config;
        this.domain = domain;
    }

    /**
     * uuid is added to the logout page URL only when it is non-empty.
     */
    void start(Activity activity, String uuid, LogoutCallback callback) {
        this.callback = callback;

        userProfileManager = new UserProfileManager(
                new PreferenceStorage(activity,
                        config.getPlatformName()),
                config.getPlatformName());

        userProfileManager.clearToken();
        userProfileManager.clearUserProfile();

        Uri url = generateURI(activity, uuid);
        AuthenticationActivity.authenticate(activity, url);
    }

    /**
     * The token is passed in because storage is cleared before the request is sent.
     */
    void startAPI(Activity activity, String token, LogoutCallback callback) {
        this.callback = callback;

        this.userProfileManager = new UserProfileManager(
                new PreferenceStorage(activity, config.getPlatformName()),
                this.config.getPlatformName());
        
        userProfileManager.clearToken();
        userProfileManager.clearUserProfile();

        callLogout(token, getLogoutCallback());
    }

    private Uri generateURI(Activity activity, String uuid) {
        Uri.Builder url = Uri.parse(domain).buildUpon();

        String callbackURL = DeepLinkHelper.getDeepLinkURL(activity, AuthenticationActivity.CALLBACK_PATH);

        url.appendQueryParameter("logout", "true")
                .appendQueryParameter("callback", callbackURL)
                .appendQueryParameter("brand", SystemInfo.getBrand())
                .appendQueryParameter("model", SystemInfo.getModel())
                .appendQueryParameter("os", "Android")
                .appendQueryParameter("hideLogo", String.valueOf(config.getIsHideLogo()))
                .appendQueryParameter("sdkVersion", activity.getString(R.string.version));

        if (uuid != null && !uuid.isEmpty()) {
            url.appendQueryParameter("uuid", uuid);
        }

        return url.build();
    }

    /**
     * A reply without data reports failure and leaves storage as start already cleared it;
     * otherwise it clears storage again and reports success.
     */
    @Override
    public void receiveAuthentication(Intent intent) {
        Uri data = intent.getData();

        if (data == null) {
            callback.onFailure("The authentication is empty.");
            return;
        }

        userProfileManager.clearToken();
        userProfileManager.clearUserProfile();

        callback.onSuccess();
    }

    /**
     * Sends device and channel info with the token. A JSON building error is reported to the
     * LogoutCallback field, not to the HttpCallback parameter.
     */
    private void callLogout(String token, HttpCallback callback) {
        try {
            JSONObject data = new JSONObject();
            data.put("deviceBrand", SystemInfo.getBrand());
            data.put("deviceModel", SystemInfo.getModel());
            data.put("utm_source", config.getChannel());
            data.put("utm_medium", "sdk");
            data.put("os", "Android");

            PlatformAPI.logout(domain, data, token, callback);
        } catch (JSONException e) {
            this.callback.onFailure(e.getMessage());
        }
    }

    /**
     * Success means the HttpResult has an empty exception string; any other text reports a fixed
     * failure message.
     */
    private HttpCallback getLogoutCallback(){
        return new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
               if (result.exception.isEmpty()){
                   callback.onSuccess();
               }
               else {
                   callback.onFailure("Logout fails.");
               }
            }
        };
    }

}
