/*
 * Single-method callback that receives a downloaded config as a string.
 */
package games.h365.sdk;

public interface DownloadConfigCallback {
    void onCallback(String config);
}
