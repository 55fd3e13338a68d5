/*
 * Holds the signed-in user's id and serial number. The getters return an empty string instead of
 * null, and the package-private setters let only the auth package change them.
 */
package games.h365.sdk.auth;

public class AuthInfo {
    private String userId;
    private String userSn;

    public String getUserId() {
        if (userId != null){
            return userId;
        }
        return "";
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserSn() {
        if (userSn != null){
            return userSn;
        }
        return "";
    }

    void setUserSn(String userSn) {
        this.userSn = userSn;
    }

    void resetAuthInfo() {
        this.userId = "";
        this.userSn = "";
    }

}
