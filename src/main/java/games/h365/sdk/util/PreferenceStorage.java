/*
 * Wraps a private SharedPreferences file opened by name. A missing key reads as an empty string,
 * so absent and empty values cannot be told apart. Every write uses commit, which finishes on the
 * calling thread before returning.
 */
package games.h365.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStorage {
    private SharedPreferences preferences;

    public PreferenceStorage(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
