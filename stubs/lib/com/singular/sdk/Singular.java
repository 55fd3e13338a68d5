/*
 * Stand-in for the Singular attribution SDK (com.singular.sdk), which no registry here serves:
 * the static calls SingularManager makes. Events are kept in memory (getEvents) and logged;
 * nothing is sent to Singular. A call before init fails, as it would with no SDK set up.
 */
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class Singular {
    private static SingularConfig config;
    private static String customUserId;
    private static String deviceCustomUserId;
    private static final List<String> events = new ArrayList<>();

    public static void init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
    }

    public static void setCustomUserId(String id) {
        customUserId = id;
    }

    public static void setDeviceCustomUserId(String id) {
        deviceCustomUserId = id;
    }

    public static String getCustomUserId() {
        return customUserId;
    }

    public static boolean event(String name, Object... args) {
        return record(name + (args.length > 0 ? " " + Arrays.toString(args) : ""));
    }

    public static boolean eventJSON(String name, JSONObject args) {
        return record(name + " " + args);
    }

    private static synchronized boolean record(String event) {
        if (config == null) {
            throw new IllegalStateException("Singular is not initialised");
        }
        Log.i("Singular", config.apiKey + " user " + customUserId + ": " + event);
        events.add(event);
        return true;
    }

    public static synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
