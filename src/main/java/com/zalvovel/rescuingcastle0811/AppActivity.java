package com.zalvovel.rescuingcastle0811;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.DDActivityNotifier;
import org.cocos2dx.lib.DDCBUtil;
import org.cocos2dx.lib.fb.DDFacebook;
import org.cocos2dx.lib.iab.DDIABManager;

/**
 * The game's main activity: joins billing, Facebook and Chartboost to its lifecycle. It is
 * created once per process, as DDIABManager.init allows only one onCreate.
 */
public class AppActivity extends Cocos2dxActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The game calls getInfo, purchase and consume on the GL thread, so it is the worker thread.
        DDIABManager.getInstance().setWorkerThreadRunner(new DDIABManager.WorkThreadRunner() {
            @Override
            public void runOnWorkerThread(Runnable r) { runOnGLThread(r); }
        });
        // Both register with the notifier when first touched.
        DDFacebook.getInstance();
        DDActivityNotifier.getInstance().onCreate(this, savedInstanceState);
        DDCBUtil.getInstance().onCreate(this);
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        DDCBUtil.getInstance().onStart();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        DDActivityNotifier.getInstance().onResume();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        DDActivityNotifier.getInstance().onPause();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        DDActivityNotifier.getInstance().onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        DDActivityNotifier.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
