package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/** Stand-in for the Facebook SDK's share dialog: it starts the share screen for a result, with the content in the Intent. */
public class ShareDialog {
    public static final int REQUEST_CODE = 0xFB02;
    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, callback, new Sharer.Result());
    }

    public void show(ShareLinkContent content) {
        mActivity.startActivityForResult(new Intent("com.facebook.SHARE")
                .putExtra("title", content.getContentTitle())
                .putExtra("description", content.getContentDescription())
                .putExtra("url", content.getContentUrl()), REQUEST_CODE);
    }
}
