/*
 * Receives one HttpResult; HttpClient invokes it on okhttp's thread.
 */
package games.h365.sdk;

public interface HttpCallback {
    void onCallback(HttpResult result);
}
