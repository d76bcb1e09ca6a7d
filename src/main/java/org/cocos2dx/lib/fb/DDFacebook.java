/*
 * Connects Facebook login, profile, sharing, friend listing, invites and profile-picture download
 * to the native game code. Calls that touch SDK dialogs or the login manager are posted to the
 * main activity's UI thread, and results travel back through runOnGLThread into native methods, so
 * native code is only entered on the GL thread. getInstance registers the singleton with
 * DDActivityNotifier, which forwards activity lifecycle events; onCreate must have run before
 * login or share, because it builds the callback manager, profile tracker and share dialog. Login
 * state reaches native code through the profile tracker, and results with several values are
 * strings joined by "<!>", with "&" and "<" escaped in names.
 */
package org.cocos2dx.lib.fb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.DDActivityNotifier;
import org.cocos2dx.lib.DDUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that bridges the Facebook SDK to native code. Results reach native code on the GL
 * thread.
 */
public class DDFacebook implements DDActivityNotifier.NotifyListener
{
    static DDFacebook sDDFacebook = null;
    private DDFacebook()
    {
    }
    /**
     * The first call also registers the new instance as a lifecycle listener, so onCreate and the
     * other activity callbacks reach it only if getInstance ran before the activity was created.
     */
    public static DDFacebook getInstance()
    {
        if(sDDFacebook!=null) return sDDFacebook;
        sDDFacebook = new DDFacebook();
        DDActivityNotifier.getInstance().addListener(sDDFacebook);
        return sDDFacebook;
    }

    @Override
    public void onCreate(Cocos2dxActivity activity, Bundle savedInstanceState)
    {
        DDUtil.log();
        Activity mainActivity = DDActivityNotifier.getInstance().getMainActivity();

        // The SDK must be initialized before the callback manager, profile tracker and share
        // dialog below are created.
        FacebookSdk.sdkInitialize(mainActivity.getApplicationContext());
        DDUtil.log();
        mCallbackManager = CallbackManager.Factory.create();
        // The login callbacks do nothing; native code learns of a login or logout from the profile
        // tracker, which fires when the current profile changes.
        LoginManager.getInstance().registerCallback(mCallbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                }
                @Override
                public void onCancel() {
                }
                @Override
                public void onError(FacebookException exception) {
                }
            }
        );
        mProfileTracker = new ProfileTracker() {
            @Override protected void onCurrentProfileChanged(
                Profile oldProfile,Profile currentProfile) {
                // A null current profile means the user has logged out; any non-null profile is
                // treated as a login.
                if(currentProfile == null) {
                    DDUtil.log();
                    DDFacebook.getInstance().onLogout();
                }
                else {
                    DDUtil.log();
                    DDFacebook.getInstance().onLogin();
                }
            }
        };
        mShareDialog = new ShareDialog(mainActivity);
        // The result is reported as a boolean: true only on success, and false for both cancel and
        // error.
        mShareDialog.registerCallback(
            mCallbackManager,
            new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    DDFacebook.getInstance().onShared(true);
                }
                @Override
                public void onCancel() {
                    DDFacebook.getInstance().onShared(false);
                }
                @Override
                public void onError(FacebookException error) {
                    DDFacebook.getInstance().onShared(false);
                }
            }
        );
    }

    /**
     * Returns the Base64 SHA digest of the first package signature only, because the loop returns
     * on its first pass. The result is "unknown" when the package lookup fails, the algorithm is
     * missing or there are no signatures.
     */
    public String getKeyHash(Activity activity) {
        PackageInfo info;
        try {
            info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return "unknown";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Login and share dialogs deliver their results through the activity, so forwarding here
        // is what makes their registered callbacks fire.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onResume()
    {
        Activity mainActivity = DDActivityNotifier.getInstance().getMainActivity();
        AppEventsLogger.activateApp(mainActivity);
    }
    @Override
    public void onPause()
    {
        Activity mainActivity = DDActivityNotifier.getInstance().getMainActivity();
        AppEventsLogger.deactivateApp(mainActivity);
    }

    @Override
    public void onDestroy()
    {
    }

    CallbackManager mCallbackManager;
    ProfileTracker  mProfileTracker;
    ShareDialog mShareDialog;

    // ログインのダイアログを出す
    public void login()
    {
        // Requests read access to the public profile and friend list; the outcome arrives later
        // through the profile tracker.
        Runnable r = new Runnable() {
            public void run() {
                Activity mainActivity = DDActivityNotifier.getInstance().getMainActivity();
                LoginManager.getInstance().logInWithReadPermissions(
                    mainActivity, Arrays.asList("public_profile", "user_friends"));
            }
        };
        DDActivityNotifier.getInstance().getMainActivity().runOnUiThread(r);
    }
    public void logout()
    {
        Runnable r = new Runnable() {
            public void run() {
                LoginManager.getInstance().logOut();
            }
        };
        DDActivityNotifier.getInstance().getMainActivity().runOnUiThread(r);
    }
    // ログイン中かどうかを判定する
    public int isLogin()
    {
        int ret = 0;
        try {
            Profile p = Profile.getCurrentProfile();
            if (p != null) ret = 1;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    /**
     * The dialog is shown on the UI thread, and the result reaches native code through the share
     * callback registered in onCreate.
     */
    public void share(final String title, final String description, final String url)
    {
        Runnable r = new Runnable() {
            public void run() {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse(url))
                    .build();
                mShareDialog.show(linkContent);
            }
        };
        DDActivityNotifier.getInstance().getMainActivity().runOnUiThread(r);
    }

    // ログイン名、アイコンを取得する
    public String getLoginName()
    {
        String ret = "";
        Profile p = Profile.getCurrentProfile();
        if(p!=null) ret = p.getName();
        return ret;
    }
    /**
     * Downloads on a new thread and reports the result exactly once, through the GL thread.
     */
    public void getPicture(final String fbUserId, final String fbUserPictureUrl)
    {
        DDUtil.log();
        Runnable r = new Runnable() {
            @Override
            public void run()
            {
                DDUtil.log("fbUserId="+fbUserId);
                DDUtil.log("fbUserPictureUrl="+fbUserPictureUrl);

                InputStream input = null;
                try {
                    DDUtil.log();
                    URL url = new URL(fbUserPictureUrl);
                    DDUtil.log();
                    URLConnection urlConn = url.openConnection();
                    DDUtil.log();
                    // Sets a 5000 ms read timeout; a stalled read then throws and ends in the
                    // failure report below.
                    urlConn.setReadTimeout(5000);
                    DDUtil.log();
                    input = urlConn.getInputStream();
                    DDUtil.log();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DDUtil.log();
                    byte[] buffer = new byte[1024];
                    // Copies the response in 1024-byte chunks until read returns -1 at end of
                    // stream.
                    while (true) {
                        int count = input.read(buffer);
                        if (count == -1) {
                            break;
                        }
                        baos.write(buffer, 0, count);
                    }
                    DDUtil.log();
                    final byte[] ret = baos.toByteArray();
                    DDUtil.log("ret.length="+ret.length);
                    // JPEG signature check
                    if(ret.length > 3 && ret[0] == (byte)0xff && ret[1] == (byte)0xd8 && ret[2] == (byte)0xff) {
                        Runnable r = new Runnable() {
                            public void run() {
                                DDUtil.log();
                                DDFacebook.getInstance().onPicutreDownloaded(true, fbUserId, ret);
                            }
                        };
                        DDUtil.log();
                        DDActivityNotifier.getInstance().getMainActivity().runOnGLThread(r);
                        // Returning here still runs the finally block, so the stream is closed on
                        // success and on failure alike.
                        return;
                    }
                    Runnable r = new Runnable() {
                        public void run() {
                            DDUtil.log();
                            DDFacebook.getInstance().onPicutreDownloaded(false, fbUserId, new byte[0]);
                        }
                    };
                    DDUtil.log();
                    DDActivityNotifier.getInstance().getMainActivity().runOnGLThread(r);
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (input != null) input.close();
                    } catch (Exception ex) {
                    }
                }
                DDUtil.log();
                Runnable r = new Runnable() {
                    public void run() {
                        DDFacebook.getInstance().onPicutreDownloaded(false, fbUserId, new byte[0]);
                    }
                };
                DDActivityNotifier.getInstance().getMainActivity().runOnGLThread(r);
            }
        };
        new Thread(r).start();
    }

    /**
     * Receives the success flag, the user id passed to getPicture, and the downloaded bytes, which
     * are empty on failure.
     */
    private native void onPicutreDownloaded(boolean success, String fid, byte[] data);

    /**
     * The login and logout handlers are posted to the GL thread so that native callbacks never run
     * on the UI thread where the tracker fires.
     */
    private void onLogin()
    {
        Runnable r = new Runnable() {
            public void run() { onLoginJni(); }
        };
        DDActivityNotifier.getInstance().getMainActivity().runOnGLThread(r);
    }
    private void onLogout()
    {
        Runnable r = new Runnable() {
            public void run() { onLogoutJni(); }
        };
        DDActivityNotifier.getInstance().getMainActivity().runOnGLThread(r);
    }
    private void onShared(final boolean success)
    {
        Runnable r = new Runnable() {
            public void run() { onShareSuccessJni(success); }
        };
        DDActivityNotifier.getInstance().getMainActivity().runOnGLThread(r);
    }
    private void onFriendsSameGame(final boolean success, final String data)
    {
        Runnable r = new Runnable() {
            public void run() { onFriendsSameGameJni(success, data); }
        };
        DDActivityNotifier.getInstance().getMainActivity().runOnGLThread(r);
    }
    private native void onLoginJni();
    private native void onLogoutJni();
    private native void onFriendsSameGameJni(boolean success, String data);
    private native void onShareSuccessJni(boolean success);



    public String getCurrentUser()
    {
        String ret = "";
        Profile p = Profile.getCurrentProfile();
        if(p != null) {
            String uid = p.getId();
            // "&" is escaped before "<" so that new entities are not escaped again. For example,
            // "A&<!>B" becomes "A&amp;&lt;!>B", which can no longer be read as the "<!>" field
            // separator.
            String name = p.getName().replace("&","&amp;").replace("<","&lt;");
            String picture_url = "https://graph.facebook.com/" + p.getId() + "/picture?type=square&width=100&height=100";
            DDUtil.log("getCurrentUser()=" + picture_url);
            ret = uid + "<!>" + name + "<!>" + picture_url;
        }
        return ret;
    }


    /**
     * Fetches the "me/friends" edge, which the Graph API limits to friends who also use the app,
     * and flattens each friend into three "<!>"-joined fields. For example, two friends give
     * "1<!>A<!>url1<!>2<!>B<!>url2".
     */
    public void getSameGameFriends()
    {
        Runnable r = new Runnable() {
            public void run() {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // Without an access token no request is made and native code receives no callback.
                if(accessToken != null) {
                    GraphRequest request = GraphRequest.newGraphPathRequest(
                        accessToken, 
                        "me/friends", 
                        new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response)
                        {
                            try {
                                JSONObject json = response.getJSONObject();
                                // A response with no JSON body, such as a network error, is
                                // reported as a failure with empty data.
                                if(json == null) {
                                    DDFacebook.getInstance().onFriendsSameGame(false, "");
                                    return;
                                }

                                StringBuilder sb = new StringBuilder();
                                JSONArray array = json.getJSONArray("data");
                                for(int i=0;i<array.length();i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    final String id = obj.getString("id");
                                    // The separator goes before every field except the very first,
                                    // so the string neither starts nor ends with "<!>".
                                    if(sb.length() > 0) sb.append("<!>");
                                    sb.append(id);

                                    final String name = obj.getString("name")
                                        .replace("&","&amp;")
                                        .replace("<","&lt;");
                                    sb.append("<!>").append(name);

                                    String picture_url = "https://graph.facebook.com/" + id + "/picture?type=square&width=100&height=100";
                                    sb.append("<!>").append(picture_url);
                                }

                                DDFacebook.getInstance().onFriendsSameGame(true, sb.toString());
                            } catch(JSONException e) {
                                e.printStackTrace();
                                DDFacebook.getInstance().onFriendsSameGame(false, "");
                            }
                        }
                    });
                    Bundle params = new Bundle();
                    params.putString("fields", "id,name");
                    // Asks for up to 5000 friends in one page; later pages are not requested.
                    params.putString("limit", "5000");
                    request.setParameters(params);
                    request.executeAsync();
                }
            }
        };
        DDActivityNotifier.getInstance().getMainActivity().runOnUiThread(r);
    }

    /**
     * Shows the invite dialog only when the SDK says it can be shown; no result is reported to
     * native code either way.
     */
    public void inviteFriendsOnJni()
    {
        Runnable r = new Runnable() {
            public void run() {
                String appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
                if(AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(appLinkUrl)
                    .build();
                    AppInviteDialog.show(DDActivityNotifier.getInstance().getMainActivity(), content);
                }
            }
        };
        DDActivityNotifier.getInstance().getMainActivity().runOnUiThread(r);
    }
}
