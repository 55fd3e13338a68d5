/*
 * Handles sign-in, sign-out, token validation and user queries against the platform API. The token
 * and user profile are kept in PreferenceStorage keyed by platform name, and each access reads
 * them through a new UserProfileManager. login and logout put their manager in a static slot so
 * that deliverAuthentication can hand it the returning deep-link Intent once. validate caches its
 * first successful result in memory and replays it until logout clears the cache.
 */
package games.h365.sdk.auth;

import android.app.Activity;
import android.content.Intent;

import games.h365.sdk.H365SDK;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.LogoutCallback;
import games.h365.sdk.PlatformConfig;
import games.h365.sdk.R;
import games.h365.sdk.api.PlatformAPI;
import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.util.PreferenceStorage;
import games.h365.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthProvider {

    private Activity activity;
    private DataAnalystManager dataAnalystManager;
    private PlatformConfig config;
    private PreferenceStorage storage;
    /**
     * The one pending flow waiting for a deep-link reply. It is static so the Intent can be routed
     * without an instance, and a new login or logout replaces the previous flow.
     */
    private static AuthManager authManagerInstance;
    /**
     * Set only when a validate response carries a non-empty userSn; cleared by logout.
     */
    private HttpResult validateCallbackResult = null;
    private AuthInfo authInfo = new AuthInfo();

    public AuthProvider(Activity activity, DataAnalystManager dataAnalystManager, PlatformConfig config) {
        this.activity = activity;
        this.dataAnalystManager = dataAnalystManager;
        this.config = config;
        this.storage = new PreferenceStorage(this.activity, this.config.getPlatformName());
    }

    /**
     * Delivers at most once: the slot is cleared after the hand-over, so a second Intent for the
     * same flow is dropped.
     */
    public static void deliverAuthentication(Intent intent) {
        if (authManagerInstance == null) {
            return;
        }
        authManagerInstance.receiveAuthentication(intent);
        authManagerInstance = null;
    }

    public void login(H365SDK sdk, String platformDomain, String languageCode, Activity activity, LoginCallback loginCallback) {
        LoginManager loginManager = new LoginManager(sdk, config, platformDomain, languageCode);
        authManagerInstance = loginManager;
        loginManager.start(activity, loginCallback);
    }

    /**
     * Fails without any network call when no token is stored. Otherwise the in-memory user state
     * is reset before the API call, so it is gone even if the server logout fails.
     */
    public void logout(String platformDomain, LogoutCallback callback) {
        String token = getToken(activity);
        if (token == null || token.isEmpty()) {
            callback.onFailure("token is null or empty");
            return;
        }

        LogoutManager logoutManager = new LogoutManager(config, platformDomain);
        authManagerInstance = logoutManager;
        validateCallbackResult = null;
        authInfo.resetAuthInfo();
        logoutManager.startAPI(activity, token, callback);
    }

    /**
     * Returns the cached result directly when there is one. Otherwise it posts service and device
     * info with the token to getUserInfo and wraps the caller's callback.
     */
    public void validate(String platformDomain, String token, HttpCallback callback) {
        HttpCallback processCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                // On a response, reads data.uuid and data.userSn, stores them in authInfo and in
                // preferences, and reports a validate step to analytics. Only a non-empty userSn
                // counts as success and is cached. The caller's callback always gets the raw
                // result, null included, whether or not parsing worked.
                if (result != null) {
                    String userSn = "";
                    try {
                        // A missing data object, uuid or userSn throws JSONException, which is
                        // logged as a failed step; authInfo keeps its earlier values because both
                        // setters come after both reads.
                        JSONObject resData =  new JSONObject(result.data).getJSONObject("data");
                        String userId = resData.getString("uuid");
                        userSn = resData.getString("userSn");

                        authInfo.setUserId(userId);
                        authInfo.setUserSn(userSn);

                        UserProfileManager userProfileManager = new UserProfileManager(
                                new PreferenceStorage(activity, config.getPlatformName()), config.getPlatformName());
                        userProfileManager.saveUserProfile(userSn,userId);

                        if ( userSn != null && !userSn.isEmpty()) {
                            // The event name is the lowercased platform name plus _sdk_validate;
                            // for example, platform name ABC gives abc_sdk_validate.
                            dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_validate", config.getPlatformName().toLowerCase()), String.format("%s_sdk_validate", config.getPlatformName().toLowerCase()), true);
                            dataAnalystManager.setCustomerUserId(userSn);
                            dataAnalystManager.gameStartEvent();
                            validateCallbackResult = result;
                        } else {
                            dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_validate", config.getPlatformName().toLowerCase()), String.format("%s_sdk_validate", config.getPlatformName().toLowerCase()), false);
                        }

                    } catch (JSONException e) {
                        dataAnalystManager.stepCompletionEvent(String.format("%s_sdk_validate", config.getPlatformName().toLowerCase()), String.format("%s_sdk_validate", config.getPlatformName().toLowerCase()), false);
                    }
                }
                callback.onCallback(result);
            }
        };

        if (validateCallbackResult == null) {
            try {
                JSONObject data = new JSONObject();
                data.put("merchantId", config.getMerchantId());
                data.put("serviceId", config.getServiceId());
                data.put("utm_source", config.getChannel());
                data.put("utm_medium", "sdk");
                data.put("deviceBrand", SystemInfo.getBrand());
                data.put("deviceModel", SystemInfo.getModel());
                data.put("os", "Android");
                data.put("sdkVersion", activity.getString(R.string.version));

                PlatformAPI.getUserInfo(platformDomain, token, data, processCallback);
            } catch (JSONException e) {
                // An error while building the JSON comes back as an HttpResult whose exception
                // holds the message and whose data is left unset.
                HttpResult errorResult = new HttpResult();
                errorResult.exception = e.getMessage();
                callback.onCallback(errorResult);
            }
        } else {
            callback.onCallback(validateCallbackResult);
        }
    }

    /**
     * Returns an "Invalid Token" error result without calling the API when no token is stored;
     * otherwise it passes getUser's result through unchanged.
     */
    public void GetUser(String platformDomain, Activity activity, HttpCallback callback) {
        String token = getToken(activity);
    
        if (token == null || token.isEmpty()) {
            HttpResult errorResult = new HttpResult();
            errorResult.data = null;
            errorResult.exception = "Invalid Token";
            callback.onCallback(errorResult);
            return;
        }
         
        PlatformAPI.getUser(platformDomain, token, new HttpCallback() {
                @Override
                public void onCallback(HttpResult result) {
                    callback.onCallback(result);
                }
            });
        }

    /**
     * Same token check and pass-through as GetUser, for the notification endpoint.
     */
    public void GetUserNotification(String platformDomain, Activity activity, HttpCallback callback) {
        String token = getToken(activity);
    
        if (token == null || token.isEmpty()) {
            HttpResult errorResult = new HttpResult();
            errorResult.data = null;
            errorResult.exception = "Invalid Token";
            callback.onCallback(errorResult);
            
            return;
        }
            
        PlatformAPI.getUserNotification(platformDomain, token, new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                callback.onCallback(result);
            }
        });
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    /**
     * Each read builds a fresh UserProfileManager over the given activity's preferences, so it
     * returns whatever login or logout last stored.
     */
    public String getToken(Activity activity) {
        UserProfileManager userProfileManager = new UserProfileManager(new PreferenceStorage(activity, config.getPlatformName()), config.getPlatformName());
        return userProfileManager.getToken();
    }

    public String getUserSn(Activity activity) {
        UserProfileManager userProfileManager = new UserProfileManager(new PreferenceStorage(activity, config.getPlatformName()), config.getPlatformName());
        return userProfileManager.getUserSn();
    }

    public String getUserId(Activity activity) {
        UserProfileManager userProfileManager = new UserProfileManager(new PreferenceStorage(activity, config.getPlatformName()), config.getPlatformName());
        return userProfileManager.getUserId();
    }

}
