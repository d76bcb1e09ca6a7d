/*
 * Checks DDCBUtil's interstitials: showing one pauses the game, dismissing it resumes the game and
 * loads the next, and a failed load or a show never dismissed is followed by a new load after a
 * delay.
 */
package com.zalvovel.rescuingcastle0811;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import com.chartboost.sdk.Model.CBError;

import org.cocos2dx.lib.DDCBUtil;
import org.junit.Test;

public class InterstitialTest extends LaunchedGame {
    static final DDCBUtil CB = DDCBUtil.getInstance();

    @Test
    public void showPausesAndDismissResumesTheGame() throws Exception {
        await("first ad", CB::isLoaded);
        onGL(CB::showAd);
        await("showing", CB::isShowing);
        // The pause reaches native code through the GL thread, so it is awaited as a recorded
        // call.
        awaitCall("nativePauseOnGL()");

        CB.didDismissInterstitial("Default");
        awaitCall("nativeResumeOnGL()");
        await("next ad", CB::isLoaded);
    }

    @Test
    public void reloadRulesInDebug() throws Exception {
        await("first ad", CB::isLoaded);
        // After a failed load nothing is loaded, not even once the main looper runs; 1.1 s later
        // the ad is loaded again.
        CB.didFailToLoadInterstitial("Default", CBError.CBImpressionError.NO_AD_FOUND);
        assertFalse(CB.isLoaded());
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(CB.isLoaded());

        SystemClock.sleep(1100);
        await("reloaded ad", CB::isLoaded);

        onGL(CB::showAd);
        await("showing", CB::isShowing);
        // After 121 s of showing with no dismiss, the show is dropped and a new ad is loaded.
        SystemClock.sleep(121000);
        assertFalse(CB.isShowing());
        await("ad after a stale show", CB::isLoaded);
    }
}
