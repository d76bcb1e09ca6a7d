/*
 * Checks the normal billing path: item info reaching the game, a purchase that is validated and
 * then consumed, and a consume of an item already owned. The helpers are shared with
 * BillingRefusalTest, and every call into the billing code runs on the GL thread, which
 * AppActivity makes the billing worker thread.
 */
package com.zalvovel.rescuingcastle0811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;

import java.util.concurrent.atomic.AtomicReference;

import nativegame.NativeGame;

import org.cocos2dx.lib.iab.DDIABManager;
import org.cocos2dx.lib.iab.DDIABManagerJNI;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class BillingTest extends LaunchedGame {
    /**
     * The same store the billing code binds to, so whatever a test adds or pays for is what that
     * code sees.
     */
    static final IInAppBillingService.Stub STORE = IInAppBillingService.Stub.STORE;

    /**
     * Each stocked sku appears as id;price;description, joined by ';' in the order stock adds
     * them.
     */
    static final String INFO = "onGetInfo(gem;$1;A gem;coin;$2;A coin)";

    static void stock() throws JSONException {
        STORE.addProduct("gem", "$1", "A gem");
        STORE.addProduct("coin", "$2", "A coin");
    }

    /** The game asks for the items once; purchase and consume wait for READY. */
    static void ready() throws Exception {
        // The activity and store outlive each test in the class, so once INFO has been heard the
        // items are known and asking again is skipped.
        if (NativeGame.CALLS.contains(INFO)) return;
        stock();
        onGL(() -> DDIABManagerJNI.getInfo("gem,coin"));
        awaitCall(INFO);
    }

    static String status() throws Exception {
        AtomicReference<String> status = new AtomicReference<>();
        // Read on the GL thread, the worker thread the getter is meant for; onGL waits, so the
        // reference is set before it is read.
        onGL(() -> status.set(String.valueOf(DDIABManager.getInstance().getStatusOnWorkerThread())));
        return status.get();
    }

    @Test
    public void itemInfoReachesTheGame() throws Exception {
        ready();
        assertEquals("READY", status());
    }

    @Test
    public void purchaseIsValidatedThenConsumed() throws Exception {
        ready();
        onGL(() -> DDIABManagerJNI.purchase("gem"));
        await("buy intent", () -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals(DDIABManager.PURCHASE_OPERATION_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        Intent result = STORE.pay("gem");
        String data = result.getStringExtra("INAPP_PURCHASE_DATA");
        String sign = result.getStringExtra("INAPP_DATA_SIGNATURE");
        activity.onActivityResult(DDIABManager.PURCHASE_OPERATION_CODE, Activity.RESULT_OK, result);
        // The game first hears the purchase with its data and signature, then is asked to validate
        // it with the order id taken from that data.
        awaitCall("onPurchase(true, gem, " + data + ", " + sign + ")");
        awaitCall("sendValiding(gem, " + new JSONObject(data).getString("orderId") + ", " + data + ", " + sign + ")");
        // The item stays owned until the game reports validation done.
        assertTrue(STORE.owns("gem"));

        onGL(() -> DDIABManagerJNI.onValidatingDone("gem"));
        // Only then is the purchase consumed, after which the status returns to READY.
        await("gem consumed", () -> !STORE.owns("gem"));
        await("READY", () -> status().equals("READY"));
    }

    @Test
    public void consumeOfAnOwnedItem() throws Exception {
        ready();
        // The coin is owned before the game asks, so consume must find it among the store's
        // purchases and hand back the data and signature this payment made.
        Intent result = STORE.pay("coin");
        onGL(() -> DDIABManagerJNI.consume("coin"));
        awaitCall("onConsume(true, coin, " + result.getStringExtra("INAPP_PURCHASE_DATA") + ", "
                + result.getStringExtra("INAPP_DATA_SIGNATURE") + ")");
        assertFalse(STORE.owns("coin"));
    }
}
