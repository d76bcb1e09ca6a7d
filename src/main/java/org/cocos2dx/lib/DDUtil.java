package org.cocos2dx.lib;

import android.util.Log;

import com.zalvovel.rescuingcastle0811.BuildConfig;

/**
 * Logging, the build's debug flag, and the calls into the game that the ad code needs.
 */
public class DDUtil
{
    static private final String TAG = "DDUtil";
    static private DDUtil sDDUtil = null;

    static public DDUtil getInstance()
    {
        if(sDDUtil == null) sDDUtil = new DDUtil();
        return sDDUtil;
    }

    static public boolean isDebug()
    {
        return BuildConfig.DEBUG;
    }

    /**
     * Logs a trace point: the caller's class.method:line.
     */
    static public void log()
    {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        log(caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }
    static public void log(String msg)
    {
        Log.d(TAG, msg);
    }

    // Called on the UI thread; the game is paused and resumed on the GL thread.
    public void pauseOnUI()
    {
        Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
            public void run() { nativePauseOnGL(); }
        });
    }
    public void resumeOnUI()
    {
        Cocos2dxActivity.getActivity().runOnGLThread(new Runnable() {
            public void run() { nativeResumeOnGL(); }
        });
    }

    public native String nativeGetCBAppIDOnUI();
    public native String nativeGetCBAppSignatureOnUI();
    private native void nativePauseOnGL();
    private native void nativeResumeOnGL();
}
