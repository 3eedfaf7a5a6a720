package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash reporting kit (outside code that can't be had here): what
 * would be sent with crash reports is written to the Android log instead.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static String userIdentifier;
    private static String userName;

    @Override
    protected void onStart() {
        Log.i(TAG, "Crash reporting to the log");
    }

    public static void log(String msg) {
        Log.i(TAG, "[" + userIdentifier + "|" + userName + "] " + msg);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "User identifier: " + identifier);
    }

    public static void setUserName(String name) {
        userName = name;
        Log.i(TAG, "User name: " + name);
    }
}
