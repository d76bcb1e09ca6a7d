package com.facebook.appevents;

import android.content.Context;

/** Stand-in for the Facebook SDK's app events: it only keeps whether the app is active. */
public class AppEventsLogger {
    private static boolean sActive;

    public static void activateApp(Context context) {
        sActive = true;
    }

    public static void deactivateApp(Context context) {
        sActive = false;
    }

    public static boolean isActive() {
        return sActive;
    }
}
