/*
 * Callback told whether the saved domain works; H365SDK only logs the answer.
 */
package games.h365.sdk;

public interface CheckSavedDomainAvailableCallback {
    void onCallback(boolean available);
}
