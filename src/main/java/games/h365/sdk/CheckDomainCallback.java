/*
 * Single-method callback that receives a domain as a string.
 */
package games.h365.sdk;

public interface CheckDomainCallback {
    void onCallback(String domain);
}
