package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.AppInviteContent;

/** Stand-in for the Facebook SDK's app invite dialog: it starts the invite screen for a result, with the app link in the Intent. */
public class AppInviteDialog {
    public static final int REQUEST_CODE = 0xFB03;

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        activity.startActivityForResult(new Intent("com.facebook.APP_INVITE")
                .putExtra("applink_url", content.getApplinkUrl()), REQUEST_CODE);
    }
}
