/*
 * No-argument callback, used as a bare signal without any result.
 */
package games.h365.sdk;

public interface CloseCallback {
    void onCallback();
}
