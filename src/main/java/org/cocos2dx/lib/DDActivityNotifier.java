package org.cocos2dx.lib;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Hands the main activity's lifecycle events and activity results on to every registered
 * listener, in the order they registered.
 */
public class DDActivityNotifier
{
    public interface NotifyListener
    {
        void onCreate(Cocos2dxActivity activity, Bundle savedInstanceState);
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void onResume();
        void onPause();
        void onDestroy();
    }

    static private DDActivityNotifier sDDActivityNotifier = null;
    private final ArrayList<NotifyListener> mListeners = new ArrayList<NotifyListener>();
    private Cocos2dxActivity mMainActivity = null;

    static public DDActivityNotifier getInstance()
    {
        if(sDDActivityNotifier == null) sDDActivityNotifier = new DDActivityNotifier();
        return sDDActivityNotifier;
    }

    public void addListener(NotifyListener listener)
    {
        mListeners.add(listener);
    }

    public Cocos2dxActivity getMainActivity()
    {
        return mMainActivity;
    }

    /**
     * The main activity is set before the listeners hear of it, so that they can reach it.
     */
    public void onCreate(Cocos2dxActivity activity, Bundle savedInstanceState)
    {
        mMainActivity = activity;
        for(NotifyListener l : mListeners) l.onCreate(activity, savedInstanceState);
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for(NotifyListener l : mListeners) l.onActivityResult(requestCode, resultCode, data);
    }
    public void onResume()
    {
        for(NotifyListener l : mListeners) l.onResume();
    }
    public void onPause()
    {
        for(NotifyListener l : mListeners) l.onPause();
    }
    public void onDestroy()
    {
        for(NotifyListener l : mListeners) l.onDestroy();
    }
}
