/*
 * Stand-in for the Matomo analytics SDK (org.matomo.sdk), which no registry here serves: the
 * members DataAnalystManager calls. Tracked events stay in memory (Tracker.getEvents) and are
 * logged; nothing is sent to a Matomo server.
 */
package org.matomo.sdk;

import android.content.Context;

public class Matomo {
    private static Matomo instance;

    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo();
        }
        return instance;
    }
}
