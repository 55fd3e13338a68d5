/*
 * Keeps the signed-in token and user ids in PreferenceStorage under keys prefixed by the platform
 * name, so "H365" gives "H365_token". Token and profile are cleared separately, and getters return
 * an empty string when nothing is saved.
 */
package games.h365.sdk.auth;

import games.h365.sdk.util.PreferenceStorage;

public class UserProfileManager {
    private PreferenceStorage storage;
    private String tokenKey;
    private String userSnKey;
    private String userIdKey;

    /**
     * Only the prefix differs between platforms, so one storage file can hold several side by
     * side.
     */
    public UserProfileManager(PreferenceStorage storage, String platformName) {
        this.storage = storage;
        this.tokenKey = platformName + "_token";
        this.userSnKey = platformName + "_userSn";
        this.userIdKey = platformName + "_userId";
    }

    public String getToken() {
        return storage.getString(tokenKey);
    }

    public void saveToken(String token) {
        storage.putString(tokenKey, token);
    }

    public void clearToken() {
        storage.remove(tokenKey);
    }

    public void saveUserProfile(String userSn, String userId) {
        storage.putString(userSnKey, userSn);
        storage.putString(userIdKey, userId);
    }

    public void clearUserProfile() {
        storage.remove(userSnKey);
        storage.remove(userIdKey);
    }

    public String getUserSn() {
        return storage.getString(userSnKey);
    }

    public String getUserId() {
        return storage.getString(userIdKey);
    }
}
