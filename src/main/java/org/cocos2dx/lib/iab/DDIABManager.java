/*
 * Drives Google Play in-app billing (the billing AIDL service, API version 3) for a Cocos2d-x
 * activity through one shared instance that binds the service in onCreate and unbinds it in
 * onDestroy. A status value (IDLE, REQUESTING, READY, BUYING, VALIDATING, CONSUMING) is read and
 * written on a single worker thread, recorded on the first getItemsOnWorkerThread call. Blocking
 * service calls run on short-lived threads or the UI thread and post their outcomes back through
 * the WorkThreadRunner. The expected order is setWorkerThreadRunner, onCreate, an item query that
 * reaches READY, then purchases; after a query or purchase, an owned item is sent to JNI for
 * validation, and onValidatingDoneOnWorkerThread consumes it and returns to READY.
 */
package org.cocos2dx.lib.iab;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.DDActivityNotifier;
import org.json.JSONObject;

public class DDIABManager implements DDActivityNotifier.NotifyListener{
	/**
	 * Created lazily by getInstance and registered with DDActivityNotifier at that moment, so
	 * activity lifecycle callbacks reach this one instance.
	 */
	static private DDIABManager _this = null;
	

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; each billing call
	 * dereferences it, so a call before the binding completes throws and lands in the caller's
	 * catch block.
	 */
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	private Cocos2dxActivity mActivity = null;
	
	
	/*
	 * 这些成员变量，只能在mWorkerThread线程修改
	 */
	enum IABStatus{
		/**
		 * IDLE until the first item query, REQUESTING while that query retries, READY between
		 * operations, and BUYING, VALIDATING or CONSUMING while one operation is in flight.
		 */
		IDLE
		,REQUESTING
		,READY
		,BUYING
		,VALIDATING
		,CONSUMING
		;
		public boolean isIdle(){
			return this==IDLE;
		}
		public boolean isRequesting(){
			return this==REQUESTING;
		}
		public boolean isReady(){
			return this==READY;
		}
		public boolean isBuying(){
			return this==BUYING;
		}
		public boolean isValidating(){
			return this==VALIDATING;
		}
		public boolean isConsuming(){
			return this==CONSUMING;
		}
		
		/**
		 * Transitions go through the singleton so the thread check in setStatusOnWorkerThread
		 * applies; the receiver constant is ignored, so getStatusOnWorkerThread().toReady() sets
		 * READY from any state.
		 */
		public void toIdle(){
			DDIABManager.getInstance().setStatusOnWorkerThread(IDLE);
		}
		public void toRequesting(){
			DDIABManager.getInstance().setStatusOnWorkerThread(REQUESTING);
		}
		public void toReady(){
			DDIABManager.getInstance().setStatusOnWorkerThread(READY);
		}
		public void toBuying(){
			DDIABManager.getInstance().setStatusOnWorkerThread(BUYING);
		}
		public void toValidating(){
			DDIABManager.getInstance().setStatusOnWorkerThread(VALIDATING);
		}
		public void toConsuming(){
			DDIABManager.getInstance().setStatusOnWorkerThread(CONSUMING);
		}
	}
	private IABStatus mStatus = IABStatus.IDLE;
	private void setStatusOnWorkerThread(IABStatus status){
		LogUtil.log("mWorkerThreadId="+mWorkerThreadId+",this thread="+Thread.currentThread().getId(), 1);
		LogUtil.log("old="+mStatus+"; new="+status, 1);
		// While no worker id is recorded (-1) any thread may set the status; once one is recorded,
		// a call from another thread makes assertTrue throw RuntimeException.
		assertTrue(mWorkerThreadId==-1 || Thread.currentThread().getId()==mWorkerThreadId);
		mStatus = status;
	}
	public IABStatus getStatusOnWorkerThread(){
		LogUtil.log("mWorkerThreadId="+mWorkerThreadId+",this thread="+Thread.currentThread().getId(), 1);
		assertTrue(mWorkerThreadId==-1 || Thread.currentThread().getId()==mWorkerThreadId);
		return mStatus;
	}
	
	/**
	 * Code 0 means success; this class uses -1 for its own failures and otherwise passes through
	 * the RESPONSE_CODE returned by the billing service.
	 */
	class IABResponse{
		int code = 0;
		String msg = null;
		Throwable ex = null;
		IABResponse(){
			this(0);
		}
		IABResponse(int code){
			this.code = code;
		}
		IABResponse(int code,String msg){
			this.code = code;
			this.msg = msg;
		}
		IABResponse(int code,String msg,Throwable ex){
			this.code = code;
			this.msg = msg;
			this.ex = ex;
		}
		public boolean isOK(){
			return this.code==0;
		}
		
		public String toString(){
			return "code="+code+";msg="+msg+";ex="+ex;
		}
	}
	
	public interface WorkThreadRunner{
		void runOnWorkerThread(Runnable r);
	}
	
	/////////////////////////////////////////////////
	// 这个线程，只处理queryitem，purchase,consume三个操作
	private WorkThreadRunner mWorkerThreadRunner = null;
	/**
	 * Stays -1 until the first getItemsOnWorkerThread call records the calling thread; it is never
	 * reset after that.
	 */
	private long mWorkerThreadId = -1L;
	
	
	class IABItem{
		String sku;
		String description;
		String price;
		public String toString(){
			return "sku="+sku+";desc="+description+";price="+price;
		}
	}
	
	interface IABGetItemsCallback{
		public void onGetItems(IABResponse response,Vector<IABItem> result);
	}
	public void getItemsOnWorkerThread(
		final ArrayList<String> skuList,
		final IABGetItemsCallback cb){
		if(mWorkerThreadId==-1){
			mWorkerThreadId = Thread.currentThread().getId();
			LogUtil.log("mWorkerThreadId="+mWorkerThreadId);
		}
		// A call while REQUESTING is allowed because the retry path re-enters here; once READY or
		// later the call answers -1 with an empty vector and queries nothing.
		if(getStatusOnWorkerThread().isIdle() || getStatusOnWorkerThread().isRequesting()){
			//ok
			getStatusOnWorkerThread().toRequesting();
		}
		else{
			cb.onGetItems(new IABResponse(-1,"已经请求过且请求完成"), new Vector<IABItem>());
			return;
		}

		Thread t = new Thread(){
			public void run() {
				try{
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					// Runs on a new thread because getSkuDetails blocks; the calling worker thread
					// returns at once.
					Bundle skuDetails = mService.getSkuDetails(3,  mActivity.getPackageName(), "inapp", querySkus);

					int response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) {
						final ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						final Vector<IABItem> items = new Vector<DDIABManager.IABItem>();
						Iterator<String> iter = responseList.iterator();
						while (iter.hasNext()) {
							String thisResponse = iter.next();
							JSONObject object = new JSONObject(thisResponse);
							IABItem item = new IABItem();
							item.sku      = object.getString("productId");
							item.price    = object.getString("price");
							item.description = object.getString("description");
							items.add(item);
						}
						// An empty detail list is treated like a nonzero response or an exception
						// (for example a JSON entry without "price") and falls through to the
						// retry below.
						if(items.size()!=0){
							final IABResponse fresponse = new IABResponse();
							Runnable r = new Runnable() {
								@Override
								public void run() {
									// READY is set before the callback so the callback may start a
									// purchase straight away.
									getStatusOnWorkerThread().toReady();
									cb.onGetItems(fresponse, items);
									// 一次性全部做了，让东西都预加载好。
									checkAndSendValidingInWorkerThread();
								}
							};
							runOnWorkerThread(r);
							return;
						}
					}
				}catch(Exception ex){
					LogUtil.log("ex="+ex.toString());
				}

				// 能到这里来，就是失败了。
				try{
					LogUtil.log("Sleep 5000");
					// The sleep happens on the temporary thread, then getItemsOnWorkerThread is
					// re-entered on the worker, finds REQUESTING and starts another thread; this
					// repeats with no limit until a query succeeds.
					Thread.sleep(5000);
					
					Runnable r = new Runnable() {
						@Override
						public void run() {
							getInstance().getItemsOnWorkerThread(skuList, cb);
						}
					};
					runOnWorkerThread(r);
				}catch(Exception ex){
					LogUtil.log("ex",ex);
				}
			}
		};
		t.start();
	}
	
	interface IABPurchaseCallback{
		public void onPurchase(
				IABResponse response,
				String sku,
				String orderId,
				String purchaseData,
				String purchaseSign);
	}
	
	/**
	 * Passed to startIntentSenderForResult and matched in onActivityResultOnMainThread to pick the
	 * purchase result out of other activity results.
	 */
	static public final int PURCHASE_OPERATION_CODE = 1319735597;
	/**
	 * Holds the callback of the purchase in flight; the result handler and the launch-failure path
	 * both deliver to it, and a newer purchase replaces it.
	 */
	private IABPurchaseCallback mPurchaseCallback = null;
	public void purchaseOnWorkerThread(final String sku,final IABPurchaseCallback cb){
		LogUtil.log("sku="+sku+", getStatus().isReady()="+getStatusOnWorkerThread().isReady());
		if(!getStatusOnWorkerThread().isReady()){
			LogUtil.log("!getStatus().isReady()");
			cb.onPurchase(new IABResponse(-1,"还没到Ready"), sku, "", "", "");
			return;
		}
		 
		// Any owned item not yet consumed blocks a new purchase; the call reports -1 and starts
		// validation of the first owned item instead.
		Vector<String> items = getOwnedItemsInAnyThread();
		if(items.size()>0){
			cb.onPurchase(new IABResponse(-1,"有需要Consume的数据"), sku, "", "", "");
			checkAndSendValidingInWorkerThread();
			return;
		}
		
		mPurchaseCallback = cb;
		// BUYING is set before the UI runnable is posted, so a second purchase in the meantime
		// fails the READY check.
		getStatusOnWorkerThread().toBuying();
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try{
					Bundle buyIntentBundle = mService.getBuyIntent(3, 
							mActivity.getPackageName(), 
							sku, 
							"inapp", 
							"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// Opens the Play purchase screen; the outcome comes back through
					// onActivityResult and not through this runnable.
					mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 
							PURCHASE_OPERATION_CODE, 
							new Intent(), 
							0, 
							0,
							0);
				}catch(Exception ex){
					LogUtil.log("想要onActivityResult,却是"+ex,ex);
					// This runs on the UI thread; the status belongs to the worker thread.
					runOnWorkerThread(new Runnable() {
						@Override
						public void run() {
							getStatusOnWorkerThread().toReady();
							mPurchaseCallback.onPurchase(new IABResponse(-1,"已经购买过?"), sku, "", "", "");
						}
					});
				}
			}
		};
		
		// Status stays BUYING until either the activity result or the failure runnable posts back
		// and sets READY.
		runOnUIThread(r);
	}
	
	/***********************************************
	 * 这个是onActivityResult回调过来，转到worker线程处理
	 ***********************************************/
	public void onActivityResultOnMainThread(int requestCode, int resultCode, Intent data){
		// Other request codes are ignored. resultCode is not used; only the RESPONSE_CODE extra
		// counts, and a missing extra (or a missing intent, as on cancel) reads as 0.
		if (requestCode == PURCHASE_OPERATION_CODE) {
			final Intent fdata = data != null ? data : new Intent();
			final int code = fdata.getIntExtra("RESPONSE_CODE", 0);
			final String purchaseData = fdata.getStringExtra("INAPP_PURCHASE_DATA");
			final String dataSignature = fdata.getStringExtra("INAPP_DATA_SIGNATURE");
			
			Runnable r = new Runnable() {
				@Override
				public void run() {
					int responseCode = code;
					// READY is restored before parsing so that the assertion in
					// checkAndSendValidingInWorkerThread holds on the success path.
					getStatusOnWorkerThread().toReady();
					if (responseCode == 0) {

						// Preset so that a success code whose purchase data is null or lacks
						// orderId or productId is reported as -1, not 0.
						responseCode = -1;
						try {
							JSONObject jo = new JSONObject(purchaseData);
							LogUtil.log("json="+jo);
							String orderId = jo.getString("orderId");
							String sku = jo.getString("productId");
							LogUtil.log("productId="+jo);
							
							// sku and orderId come from the returned purchase JSON, not from the
							// sku passed to purchaseOnWorkerThread.
							mPurchaseCallback.onPurchase(new IABResponse(), sku, orderId, purchaseData, dataSignature);
							
							checkAndSendValidingInWorkerThread();
							return;
						} catch (Exception e) {
							// 进入网络错误流程
						}
					}

					// These placeholders are reported when the purchase data is null or lacks the
					// fields.
					String sku = "sku";
					String orderId = "orderId";
					try {
						JSONObject jo = new JSONObject(purchaseData);
						sku = jo.getString("productId");
						orderId = jo.getString("orderId");
					} catch (Exception e) {
						// ignore
					}
					LogUtil.log("responseCode="+responseCode);
					LogUtil.log(purchaseData);
					LogUtil.log(dataSignature);
					LogUtil.log(fdata.getExtras());
					mPurchaseCallback.onPurchase(new IABResponse(responseCode,"网络或json出错?"), sku, orderId,purchaseData,dataSignature);
				}
			};
			
			runOnWorkerThread(r);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResultOnMainThread(requestCode, resultCode, data);
	}
	
	/**
	 * Returns the owned SKUs, or an empty vector on a nonzero response or any exception, so
	 * callers cannot tell a failed lookup from nothing owned.
	 */
	public Vector<String> getOwnedItemsInAnyThread(){
		Vector<String> skus = new Vector<String>();
		try{
			Bundle ownedItems = mService.getPurchases(3, mActivity.getPackageName(), "inapp", null);

			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

				for(String sku : ownedSkus){
					skus.add(sku);
				}
			}
		}catch(Exception ex){
			LogUtil.log(ex,ex);
		}
		return skus;
	}
	// 这个返回 sku, orderId, purchaseData, purchaseSign；失败时只有 sku
	public Vector<String> getPurchaseDataSignInAnyThread(String sku){
		Vector<String> ret = new Vector<String>();
		try{
			Bundle ownedItems = mService.getPurchases(3, mActivity.getPackageName(), "inapp", null);

			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				// The SKU, purchase data and signature lists are parallel, so one index picks
				// matching entries from all three.
				int pos = ownedSkus.indexOf(sku);
				if(pos!=-1){
					ret.add(sku);
					String purchaseData = purchaseDataList.get(pos);
					JSONObject jo = new JSONObject(purchaseData);
					String orderId = jo.getString("orderId");
					ret.add(orderId);
					ret.add(purchaseData);
					ret.add(signatureList.get(pos));
				}
			}
		}catch(Exception ex){
			// ignore
		}
		// Anything short of the full four entries, such as a SKU not owned or purchase data
		// without orderId, collapses to just [sku].
		if(ret.size()!=4){
			ret.clear();
			ret.add(sku);
		}
		return ret;
	}
	public void checkAndSendValidingInWorkerThread(){
		// 每次去检测是否有需要验证的
		assertTrue(getStatusOnWorkerThread().isReady());
		Vector<String> items = getOwnedItemsInAnyThread();
		if(items.size()==0){
			return;
		}
		
		// 只处理第一个
		String sku = items.firstElement();
		Vector<String> d = getPurchaseDataSignInAnyThread(sku);
		if(d.size()==4){
			// VALIDATING holds until onValidatingDoneOnWorkerThread, and purchase and consume
			// refuse to run meanwhile; when the lookup yields fewer than four entries the status
			// stays READY and nothing is sent.
			getStatusOnWorkerThread().toValidating();
			sendValidingOnWorkerThread(sku,d.get(1),d.get(2),d.get(3));
		}
	}
	public void sendValidingOnWorkerThread(String sku, String orderId, String purchaseData,String purchaseSign){
		// No reply is returned here; onValidatingDoneOnWorkerThread is the entry point that
		// continues the flow.
		DDIABManagerJNI.sendValiding(sku,orderId,purchaseData,purchaseSign);
	}
	public void onValidatingDoneOnWorkerThread(String sku){
		assertTrue(getStatusOnWorkerThread().isValidating());
		// READY is set first because consumeOnWorkerThread refuses any other state; the consume
		// result is only logged.
		getStatusOnWorkerThread().toReady();
		consumeOnWorkerThread(sku,new IABConsumeCallback() {
			@Override
			public void onConsume(IABResponse response, String sku, String orderId, String purchaseData,
					String purchaseSign) {
				LogUtil.log("onConsume="+response);
			}
		});
	}
	
	interface IABConsumeCallback{
		public void onConsume(IABResponse response,String sku,String orderId,String purchaseData,String purchaseSign);
	}
	public void consumeOnWorkerThread(final String sku, final IABConsumeCallback cb){
		if(!getStatusOnWorkerThread().isReady()){
			cb.onConsume(new IABResponse(-1,"不是ready状态"), sku, "", "", "");
			return;
		}
		
		// Stays -1 unless the service returns a nonzero code, so an unowned SKU or an exception is
		// reported as -1.
		int myResponseCode = -1;
		
		try{
			Bundle ownedItems = mService.getPurchases(3, mActivity.getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				if(ownedSkus.indexOf(sku)!=-1){
					// CONSUMING is set before the background thread starts and lasts until the
					// posted runnable sets READY again.
					getStatusOnWorkerThread().toConsuming();

					final String purchaseData = purchaseDataList.get(ownedSkus.indexOf(sku));
					LogUtil.log("java consume purchaseData="+purchaseData);
					
					JSONObject jo = new JSONObject(purchaseData);
					final String orderId = jo.getString("orderId");
					LogUtil.log("java consume orderId="+orderId);
					
					final String purchaseSign = signatureList.get(ownedSkus.indexOf(sku));
					LogUtil.log("java consume purchaseSign="+purchaseSign);
					
                    // Reads "token", falling back to "purchaseToken", and gets an empty string
                    // when neither is present.
                    final String token = jo.optString("token", jo.optString("purchaseToken"));
					// consumePurchase是同步调用，放到单独线程执行
					new Thread(){
						public void run() {
							int consumeResponse = 0;
							try{
								consumeResponse = mService.consumePurchase(3, mActivity.getPackageName(), token);
								if(consumeResponse==0){
									Runnable r = new Runnable() {
										@Override
										public void run() {
											getStatusOnWorkerThread().toReady();
											cb.onConsume(new IABResponse(),sku,orderId,purchaseData,purchaseSign);
										}
									};
									runOnWorkerThread(r);
									return;
								}
							}catch(Exception ex){
								LogUtil.log(ex,ex);
							}
							
							final int response = consumeResponse;
							Runnable r = new Runnable() {
								@Override
								public void run() {
									getStatusOnWorkerThread().toReady();
									// consumeResponse is still 0 only when consumePurchase threw, so it
									// is reported as -1.
									cb.onConsume(new IABResponse(response==0?-1:response),sku,"","","");
								}
							};
							runOnWorkerThread(r);
						};
					}.start();
					
					return;
				}
			}
			else{
				myResponseCode = response;
			}
		}catch(Exception ex){
			LogUtil.log(ex,ex);
		}
		
		// A nonzero service code is passed through; every other failure reports -1.
		int res = myResponseCode;
		if(res==0){
			res = -1;
		}else{
			res = myResponseCode;
		}
		
		// Also reached when parsing fails after toConsuming was set, so this resets CONSUMING back
		// to READY.
		getStatusOnWorkerThread().toReady();
		
		cb.onConsume(new IABResponse(res),sku,"","","");
	}
	
	/**
	 * Lazily creates the instance on first call and hooks it into activity notifications.
	 */
	static public DDIABManager getInstance(){
		if(_this==null){
			_this = new DDIABManager();
			DDActivityNotifier.getInstance().addListener(_this);
		}
		return _this;
	}
	/**
	 * May run only once; a second call, with or without the same activity, makes assertTrue throw.
	 */
	public void init(Cocos2dxActivity a){
		synchronized (this) {
			assertTrue(mActivity==null);
			mActivity = a;
		}
	}
	private DDIABManager(){
	}
	
	/**
	 * Needs setWorkerThreadRunner to have been called first, because every handoff back to the
	 * worker goes through the runner.
	 */
	public void runOnWorkerThread(Runnable r){
		mWorkerThreadRunner.runOnWorkerThread(r);
	}
	public void runOnUIThread(Runnable r){
		mActivity.runOnUiThread(r);
	}
	public void setWorkerThreadRunner(WorkThreadRunner runner){
		mWorkerThreadRunner = runner;
	}
	Cocos2dxActivity getActivity(){
		return mActivity;
	}
	
	private void assertTrue(boolean b){
		if(!b){
			 throw new RuntimeException("DDIABManager 错误");
		}
	}

	//////////////////////////////////////////////////////////
	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {		
	}

	@Override
	public void onCreate(Cocos2dxActivity activity, Bundle savedInstanceState) {
		LogUtil.log("JJJJ onCreate");
		init(activity);
		LogUtil.log("JJJJ");
		
		// Only swaps mService in and out; a status value already set is left as it stands when the
		// service disconnects.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
			}
		};
		
		//////////////////////////////////////////////////////////////
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package restricts the bind to the Play Store app, and BIND_AUTO_CREATE
		// starts the service if it is not running.
		serviceIntent.setPackage("com.android.vending");
		boolean b = mActivity.bindService(
				serviceIntent, 
				mServiceConn, Context.BIND_AUTO_CREATE);
		LogUtil.log("b="+b);
	}

	@Override
	public void onDestroy() {		
		// The binding stays until unbound, even after onServiceDisconnected clears mService.
		if (mServiceConn != null) {
			mActivity.unbindService(mServiceConn);
		}
	}
}
