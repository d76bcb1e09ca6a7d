/*
 * Tracks the load state of a single Chartboost interstitial at the "Default" location and decides
 * when to ask the SDK to cache a new one. SDK delegate callbacks record each status change with a
 * timestamp, and every public status query first runs checkReload, which restarts loading when too
 * much time has passed since the last change. onCreate has to run before onStart or showAd,
 * because it starts the SDK and registers this object as its delegate. Showing and dismissing an
 * ad pause and resume the game through DDUtil.
 */
package org.cocos2dx.lib;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class DDCBUtil extends ChartboostDelegate
{
    /**
     * Lazily created shared instance; it is created on first use, not when the class loads.
     */
    static private DDCBUtil sDDCBUtil = null;

    enum CBStatus { Failed, Showing, Loading, Loaded, }
    private CBStatus mStatus = CBStatus.Failed;
    private double getNowTime() { return System.currentTimeMillis() / 1000.0; }
    /**
     * Seconds since the epoch at the last status change; -1 means no status has been set yet, so
     * the first checkReload always starts a load.
     */
    private double mActionTime = -1;


    static public DDCBUtil getInstance()
    {
        if(sDDCBUtil == null) sDDCBUtil = new DDCBUtil();
        return sDDCBUtil;
    }

    /**
     * Loaded status never triggers a reload in either branch. In debug builds a failure is retried
     * after 1 second; in release builds it waits the same 120 seconds as any other non-Loaded
     * state. For example, with Failed set at t=100, a debug check at t=101.5 reloads, while a
     * release check first reloads after t=220.
     */
    void checkReload()
    {
        double now = getNowTime();
        if(DDUtil.isDebug()) {
            if (mActionTime == -1.0
                    || (mStatus == CBStatus.Failed && now - mActionTime > 1.0)
                    || (mStatus != CBStatus.Loaded && now - mActionTime > 60.0 * 2))
            {                
                DDUtil.log("check need Reload()");
                setLoading();
                Chartboost.cacheInterstitial("Default");
            }
        } else {
            if(mActionTime == -1.0
                || (mStatus != CBStatus.Loaded && now - mActionTime > 60.0 * 2))
            {
                DDUtil.log("check need Reload()");
                this.setLoading();
                Chartboost.cacheInterstitial("Default");
            }
        }
    }
    private boolean isStatus(CBStatus status)
    {
        this.checkReload();
        return mStatus == status;
    }
    /**
     * Every transition resets the timer, so the timeouts in checkReload count from the most recent
     * change, not from the first load request.
     */
    private void setStatus(CBStatus status)
    {
        mStatus = status;
        mActionTime = getNowTime();
    }
    private boolean isFailed() { this.checkReload(); return this.isStatus(CBStatus.Failed); }
    public boolean isShowing() { this.checkReload(); return this.isStatus(CBStatus.Showing); }
    private boolean isLoading() { this.checkReload(); return this.isStatus(CBStatus.Loading); }
    public boolean isLoaded() { this.checkReload(); return this.isStatus(CBStatus.Loaded); }

    private void setFailed() { this.setStatus(CBStatus.Failed); }
    void setLoading() { this.setStatus(CBStatus.Loading); }
    void setLoaded()  { this.setStatus(CBStatus.Loaded); }
    void setShowing() { this.setStatus(CBStatus.Showing); }

    // ChartboostDelegate method
    @Override
    public void didDisplayInterstitial(String location)
    {
        DDUtil.log("didDisplayInterstitial()"+location);
        this.setShowing();
        // 広告表示開始
        DDUtil.getInstance().pauseOnUI();
    }
    @Override
    public void didCacheInterstitial(String location)
    {
        DDUtil.log("didCacheInterstitial()"+location);
        this.setLoaded();
    }
    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
    {
        DDUtil.log("didFailToLoadInterstitial()"+location+"error="+error.toString());
        this.setFailed();
    }

    // ChartboostDelegate method
    @Override
    public void didDismissInterstitial(String location)
    {
        DDUtil.log("didDismissInterstitial()"+location);
        // 広告表示終了
        DDUtil.getInstance().resumeOnUI();
        // isLoading runs checkReload first, which may already have started a new cache request;
        // testing the status afterwards avoids issuing a second one.
        if(this.isLoading() == false) {
            this.setLoading();
            Chartboost.cacheInterstitial("Default");
        }
    }

    private Activity activity_ = null;

    // Activity method
    public void onCreate(Activity activity)
    {
        activity_ = activity;

        DDUtil.getInstance().nativeGetCBAppIDOnUI();
        Chartboost.startWithAppId(activity, 
            DDUtil.getInstance().nativeGetCBAppIDOnUI(), 
            DDUtil.getInstance().nativeGetCBAppSignatureOnUI());

        Chartboost.setDelegate(this);
        Chartboost.setImpressionsUseActivities(true);
        Chartboost.onCreate(activity);
        // With auto caching off, ads are cached only by the explicit cacheInterstitial calls in
        // this class, which keeps mStatus in step with the SDK.
        Chartboost.setAutoCacheAds(false);
    }
    public void onStart()
    {
        Chartboost.onStart(activity_);
        this.checkReload();
    }

    /**
     * Status is set to Showing before the SDK call, so isShowing reports true at once;
     * didDisplayInterstitial later sets it again and restarts the timer.
     */
    public void showAd()
    {
        this.setShowing();
        Chartboost.showInterstitial("Default");
    }
}
