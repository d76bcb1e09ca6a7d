package nativegame;

import org.cocos2dx.lib.iab.DDIABManagerJNI;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's side of DDIABManagerJNI's native methods. Validation is the game
 * server's: this never calls onValidatingDone by itself.
 */
@Implements(DDIABManagerJNI.class)
public class ShadowDDIABManagerJNI {
    @Implementation
    protected static void onGetInfo(String info) {
        NativeGame.record("onGetInfo", info);
    }

    @Implementation
    protected static void onPurchase(boolean ok, String sku, String token, String sign) {
        NativeGame.record("onPurchase", ok, sku, token, sign);
    }

    @Implementation
    protected static void onConsume(boolean ok, String sku, String token, String sign) {
        NativeGame.record("onConsume", ok, sku, token, sign);
    }

    @Implementation
    protected static void sendValiding(String sku, String orderId, String purchaseData, String sign) {
        NativeGame.record("sendValiding", sku, orderId, purchaseData, sign);
    }
}
