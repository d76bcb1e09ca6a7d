/*
 * Checks what launching the activity sets up and what pausing it ends: billing bound to the store,
 * Facebook initialised, Chartboost started with the app id asked of native code and a first
 * interstitial loaded, and app events active only until the pause.
 */
package com.zalvovel.rescuingcastle0811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.IInAppBillingService;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import nativegame.NativeGame;

import org.cocos2dx.lib.DDCBUtil;
import org.cocos2dx.lib.iab.DDIABManager;
import org.junit.Test;

public class StartTest extends LaunchedGame {
    @Test
    public void startJoinsBillingFacebookAndChartboost() throws Exception {
        IInAppBillingService.Stub.STORE.addProduct("gem", "$1", "A gem");
        IInAppBillingService.Stub.STORE.pay("gem");
        // The gem is paid for after launch, so the owned list reflects the store at the time it is
        // asked.
        assertEquals("[gem]", DDIABManager.getInstance().getOwnedItemsInAnyThread().toString());

        assertTrue(FacebookSdk.isInitialized());
        assertTrue(NativeGame.CALLS.contains("nativeGetCBAppIDOnUI()"));
        assertEquals("stand-in-app-id", Chartboost.getAppId());
        await("the first interstitial", () -> DDCBUtil.getInstance().isLoaded());

        assertTrue(AppEventsLogger.isActive());
        // Pausing the activity turns app event logging off.
        controller.pause();
        assertFalse(AppEventsLogger.isActive());
        controller.stop().destroy();
    }
}
