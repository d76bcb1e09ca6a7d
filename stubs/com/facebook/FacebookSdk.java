package com.facebook;

import android.content.Context;

/** Stand-in for the Facebook SDK's entry point: it only keeps the context it was initialised with. */
public final class FacebookSdk {
    private static Context sContext;

    public static void sdkInitialize(Context context) {
        sContext = context;
    }

    public static boolean isInitialized() {
        return sContext != null;
    }
}
