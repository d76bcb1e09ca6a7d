/*
 * Bridges native game code to DDIABManager's in-app billing. Each static entry point hands its
 * request to a manager method that works on a worker thread. Each callback wraps its result in a
 * Runnable posted with runOnGLThread, so the native onGetInfo, onPurchase and onConsume run on the
 * GL thread. getInfo also flattens the returned items into one string before handing it over.
 */
package org.cocos2dx.lib.iab;

import java.util.ArrayList;
import java.util.Vector;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DDIABManagerJNI {
	public static void getInfo(final String skus) {
		ArrayList<String> arrlist;
		arrlist = new ArrayList<String>();
		//先转换为集合：
		String[] strs = skus.split(",");//参数就是一个字符串，用来分隔字符串
		for (int i = 0; i < strs.length; i++) {
			arrlist.add(strs[i]);
		}
		
		DDIABManager.getInstance().getItemsOnWorkerThread(arrlist, new DDIABManager.IABGetItemsCallback() {
			@Override
			public void onGetItems(final DDIABManager.IABResponse response, final Vector<DDIABManager.IABItem> items) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						LogUtil.log("onGetItems IABResponse");
						if(response.isOK()){
							final StringBuilder sb = new StringBuilder();
							for (DDIABManager.IABItem item : items) {
								// Each item adds sku, price and description, and items are joined
								// with the same ';', so a reader takes fields in groups of three:
								// two items give "s1;p1;d1;s2;p2;d2".
								if(sb.length() > 0){sb.append(";");}
								sb.append(item.sku).append(";").append(item.price).append(";").append(item.description);
							}
							Runnable r = new Runnable() {
								@Override
								public void run() {
									onGetInfo(sb.toString());
								}
							};
							DDIABManager.getInstance().getActivity().runOnGLThread(r);
						}else {
							// The manager retries a failed store request itself; a refusal means the
							// items were already fetched, so asking again would never end.
							onGetInfo("");
						}
					}
				};
				DDIABManager.getInstance().getActivity().runOnGLThread(r);
			}
		});
	}

	public static void purchase(String sku) {
		// Logs the owned items before buying, for tracing only.
		LogUtil.log("sku="+sku+",Vector<String> getOwnedItems="+DDIABManager.getInstance().getOwnedItemsInAnyThread());
		
		DDIABManager.getInstance().purchaseOnWorkerThread(sku, new DDIABManager.IABPurchaseCallback() {
			@Override
			public void onPurchase(final DDIABManager.IABResponse response, final String sku, final String orderId, final String purchaseData, final String sign) {
				Runnable r = new Runnable() {
					@Override
					public void run() {						
						LogUtil.log(response.isOK() + "," + sku + "," + purchaseData + "," + sign);
						// The native token parameter receives purchaseData; orderId is logged
						// elsewhere but not passed on.
						DDIABManagerJNI.onPurchase(response.isOK(), sku, purchaseData, sign);
					}
				};
				Cocos2dxActivity.getActivity().runOnGLThread(r);
			}
		});
	}

	public static void consume(String sku) {
		DDIABManager.getInstance().consumeOnWorkerThread(sku, new DDIABManager.IABConsumeCallback() {
			@Override
			public void onConsume(final DDIABManager.IABResponse response, final String sku, final String orderId, final String purchaseData, final String sign) {				
				Runnable r = new Runnable() {
					@Override
					public void run() {
						LogUtil.log("onConsume " + response.isOK() + "," + sku + "," + orderId + "," + purchaseData + "," + sign);
						// As with purchase, orderId is only logged, and purchaseData goes in as
						// the token.
						DDIABManagerJNI.onConsume(response.isOK(), sku, purchaseData, sign);
					}
				};
				Cocos2dxActivity.getActivity().runOnGLThread(r);
			}
		});
	}
	
	public static void onValidatingDone(String sku){
		// Fire-and-forget: no callback, so nothing reports back to native code.
		DDIABManager.getInstance().onValidatingDoneOnWorkerThread(sku);
	}
	
	public static native void onGetInfo(String info);
	public static native void onPurchase(boolean ok, String sku, String token, String sign);
	public static native void onConsume(boolean ok, String sku, String token, String sign);
	public static native void sendValiding(String sku, String orderId, String purchaseData, String sign);
}
