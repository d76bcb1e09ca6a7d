package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost SDK, with no ad server: a cache request caches the location, and
 * showing a cached location displays its interstitial, each told to the delegate on the main
 * thread. Closing the ad is the user's: a test calls didDismissInterstitial as the SDK would.
 */
public final class Chartboost {
    private static String sAppId;
    private static ChartboostDelegate sDelegate;
    private static final Set<String> CACHED = new HashSet<>();

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        sAppId = appId;
    }

    public static String getAppId() {
        return sAppId;
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    public static void setImpressionsUseActivities(boolean useActivities) {
    }

    public static void onCreate(Activity activity) {
    }

    public static void setAutoCacheAds(boolean autoCacheAds) {
    }

    public static void onStart(Activity activity) {
    }

    public static void cacheInterstitial(String location) {
        new Handler(Looper.getMainLooper()).post(() -> {
            CACHED.add(location);
            sDelegate.didCacheInterstitial(location);
        });
    }

    public static void showInterstitial(String location) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (CACHED.remove(location)) sDelegate.didDisplayInterstitial(location);
        });
    }
}
