/*
 * Static device facts: brand and model from Build, the ANDROID_ID secure setting for the calling
 * app, and two ids that are always empty strings.
 */
package games.h365.sdk.util;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

public class SystemInfo {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Settings.Secure.getString returns null when the setting is absent.
     */
    public static String getSSAID(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The advertising id comes from Google Play services, which this build does not carry, so it
     * is empty.
     */
    public static String getGAID() {
        return "";
    }

    /**
     * The app set id also comes from Google Play services: empty here.
     */
    public static String getAppSetId() {
        return "";
    }
}
