package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play store's in-app billing service (version 3), which cannot be had here.
 * Stub is the store itself: it sells the products a test adds, and nothing is owned until a
 * test's own call pays for a sku.
 */
public interface IInAppBillingService {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    class Stub implements IInAppBillingService {
        public static final Stub STORE = new Stub();
        private final Map<String, JSONObject> mProducts = new LinkedHashMap<>();
        // sku -> {purchase data, signature, purchase token}
        private final Map<String, String[]> mOwned = new LinkedHashMap<>();
        private int mOrders = 0;

        /** Robolectric binds with a null binder; every binding reaches the one store. */
        public static IInAppBillingService asInterface(IBinder binder) {
            // Any binder, null included, gives the one store here, unlike the AIDL-generated
            // asInterface, which returns null for a null binder.
            return STORE;
        }

        public synchronized void addProduct(String sku, String price, String description) throws JSONException {
            mProducts.put(sku, new JSONObject().put("productId", sku).put("price", price).put("description", description));
        }

        /** A test's own payment: the sku is owned, and the Intent is what the purchase screen returns. */
        public synchronized Intent pay(String sku) throws JSONException {
            mOrders++;
            String token = "token." + mOrders;
            String data = new JSONObject().put("orderId", "order." + mOrders).put("productId", sku)
                    .put("purchaseToken", token).toString();
            String signature = "signature." + mOrders;
            mOwned.put(sku, new String[] {data, signature, token});
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
        }

        public synchronized boolean owns(String sku) {
            return mOwned.containsKey(sku);
        }

        /**
         * apiVersion and packageName are ignored by every method here, while the Play service
         * checks the version and can answer with an error code.
         */
        @Override
        public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (mProducts.containsKey(sku)) details.add(mProducts.get(sku).toString());
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            if (!mProducts.containsKey(sku)) {
                answer.putInt("RESPONSE_CODE", 4);
                return answer;
            }
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(Cocos2dxActivity.getActivity(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String[] purchase : mOwned.values()) {
                data.add(purchase[0]);
                signatures.add(purchase[1]);
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwned.keySet()));
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
                if (owned.getValue()[2].equals(purchaseToken)) {
                    mOwned.remove(owned.getKey());
                    return 0;
                }
            }
            return 8;
        }
    }
}
