/*
 * Logout outcome: plain success, or failure with an error message.
 */
package games.h365.sdk;

public interface LogoutCallback {
    void onSuccess();
    void onFailure(String error);
}
