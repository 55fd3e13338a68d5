/*
 * Stand-in for the Matomo analytics SDK (see Matomo.java): keeps the user id and the events
 * tracked with it, in order.
 */
package org.matomo.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private final String apiUrl;
    private final int siteId;
    private String userId;
    private final List<String> events = new ArrayList<>();

    Tracker(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public Tracker setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public synchronized void track(String category, String action, String name) {
        String event = category + "/" + action + "/" + name;
        Log.i("Matomo", apiUrl + " site " + siteId + " user " + userId + ": " + event);
        events.add(event);
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
