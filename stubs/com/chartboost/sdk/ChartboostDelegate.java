package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/** Stand-in for the Chartboost SDK's delegate: every callback does nothing unless overridden. */
public abstract class ChartboostDelegate {
    public void didCacheInterstitial(String location) {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }

    public void didDisplayInterstitial(String location) {
    }

    public void didDismissInterstitial(String location) {
    }
}
