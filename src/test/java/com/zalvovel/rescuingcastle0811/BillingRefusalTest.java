/*
 * Drives the billing code through the failures the game can meet, each begun on the GL thread as
 * the game would and checked by the calls the game hears. The activity and store persist through
 * every step, so each check rests on the state the earlier ones left.
 */
package com.zalvovel.rescuingcastle0811;

import static com.zalvovel.rescuingcastle0811.BillingTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import nativegame.NativeGame;

import org.cocos2dx.lib.iab.DDIABManager;
import org.cocos2dx.lib.iab.DDIABManagerJNI;
import org.junit.Test;

public class BillingRefusalTest extends LaunchedGame {
    @Test
    public void refusalsAndTheItemInfoRetry() throws Exception {
        // With no item info yet, the purchase fails at once: the game hears empty fields and no
        // buy screen is started.
        onGL(() -> DDIABManagerJNI.purchase("gem"));
        awaitCall("onPurchase(false, gem, , )");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        // The store sells nothing yet: the item info is asked for again 5 s later.
        onGL(() -> DDIABManagerJNI.getInfo("gem,coin"));
        // The pause lets the first request reach the still empty store before stock fills it, so
        // INFO can come only from the later retry.
        Thread.sleep(500);
        BillingTest.stock();
        awaitCall(BillingTest.INFO);
        // Once the items are known, a further request is expected to give the game an empty
        // onGetInfo().
        onGL(() -> DDIABManagerJNI.getInfo("gem,coin"));
        awaitCall("onGetInfo()");

        // The store refuses an unsold sku with code 4; the game hears a failure and the status
        // stays READY.
        onGL(() -> DDIABManagerJNI.purchase("unsold"));
        awaitCall("onPurchase(false, unsold, , )");
        assertEquals("READY", status());

        onGL(() -> DDIABManagerJNI.purchase("gem"));
        await("buy intent", () -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // A cancel carrying RESPONSE_CODE 1 reaches the game as onPurchase(false, sku, null,
        // null), with the literal text sku.
        activity.onActivityResult(DDIABManager.PURCHASE_OPERATION_CODE, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        awaitCall("onPurchase(false, sku, null, null)");
        onGL(() -> DDIABManagerJNI.purchase("gem"));
        // Running the main looper lets the new purchase's queued work happen before the second
        // cancel, which brings no Intent at all.
        shadowOf(activity.getMainLooper()).idle();
        activity.onActivityResult(DDIABManager.PURCHASE_OPERATION_CODE, Activity.RESULT_CANCELED, null);
        awaitCalls("onPurchase(false, sku, null, null)", 2);
        assertEquals("[]", DDIABManager.getInstance().getOwnedItemsInAnyThread().toString());

        onGL(() -> DDIABManagerJNI.consume("gem"));
        awaitCall("onConsume(false, gem, , )");

        // As the first payment in this class's store, coin becomes order.1; the gem purchase then
        // fails again and the owned coin is sent for validation instead.
        Intent owned = BillingTest.STORE.pay("coin");
        onGL(() -> DDIABManagerJNI.purchase("gem"));
        awaitCalls("onPurchase(false, gem, , )", 2);
        assertTrue(NativeGame.CALLS.contains("sendValiding(coin, order.1, "
                + owned.getStringExtra("INAPP_PURCHASE_DATA") + ", " + owned.getStringExtra("INAPP_DATA_SIGNATURE") + ")"));
    }
}
