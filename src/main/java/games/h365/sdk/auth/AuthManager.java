/*
 * Takes an incoming Intent that carries authentication data.
 */
package games.h365.sdk.auth;

import android.content.Intent;

public interface AuthManager {
    void receiveAuthentication(Intent intent);
}
