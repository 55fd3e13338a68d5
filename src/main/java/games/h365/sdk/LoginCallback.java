/*
 * Login outcome: a token and new-user flag, or an error message.
 */
package games.h365.sdk;

public interface LoginCallback {
    void onSuccess(String token, boolean isNewUser);
    void onFailure(String error);
}
