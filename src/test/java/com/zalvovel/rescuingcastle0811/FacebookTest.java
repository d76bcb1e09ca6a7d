/*
 * Checks the Facebook bridge DDFacebook: login and logout, sharing and its results, picture
 * downloads, the friend list, the invite screen and the key hash. Calls from the game run on the
 * GL thread, and results are checked by the native calls recorded in NativeGame.CALLS. Screens
 * DDFacebook opens are read back from the activity's instrumentation by started, and awaitOnGL
 * proves a result reaches the game only through the GL thread by keeping that thread busy while
 * the result is produced.
 */
package com.zalvovel.rescuingcastle0811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import nativegame.NativeGame;

import org.cocos2dx.lib.fb.DDFacebook;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class FacebookTest extends LaunchedGame {
    /**
     * One DDFacebook for all tests, the same instance AppActivity touched at start.
     */
    static final DDFacebook FB = DDFacebook.getInstance();
    /**
     * The suffix appended to each user's graph address to form the picture URL in getCurrentUser
     * and the friend list.
     */
    static final String PICTURE = "/picture?type=square&width=100&height=100";

    /** The screen that DDFacebook started for a result, with the request code it expects back. */
    static Intent started(int requestCode) throws Exception {
        // The activity, launched in the first test, records its screens in that test's instrumentation.
        Object instrumentation = Shadow.extract(ReflectionHelpers.getField(activity, "mInstrumentation"));
        AtomicReference<ShadowActivity.IntentForResult> screen = new AtomicReference<>();
        // Polls until a screen has been started, since the request may be made after the call
        // returns.
        await("screen " + requestCode, () -> {
            screen.set(ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult"));
            return screen.get() != null;
        });
        assertEquals(requestCode, screen.get().requestCode);
        return screen.get().intent;
    }

    /** Native code hears of call only on the GL thread, so not while a task holds that thread. */
    static void awaitOnGL(Runnable trigger, String call) throws Exception {
        // A task that blocks until the latch is released keeps the GL thread busy.
        CountDownLatch held = new CountDownLatch(1);
        activity.runOnGLThread(() -> {
            try { held.await(); } catch (InterruptedException e) { }
        });
        try {
            trigger.run();
            // Background work and the main looper get time to finish, yet the call must not be
            // seen while the GL thread is held.
            Thread.sleep(500);
            shadowOf(activity.getMainLooper()).idle();
            assertFalse(call + " off the GL thread", NativeGame.CALLS.contains(call));
        } finally {
            // Released in finally so a failed check does not leave the GL thread blocked for later
            // tests.
            held.countDown();
        }
        // Once the thread is free, the queued call must reach the game.
        awaitCall(call);
    }

    @Test
    public void loginUserAndLogout() throws Exception {
        // Login opens the login screen asking for public_profile and user_friends; until a profile
        // arrives the user counts as logged out.
        onGL(FB::login);
        assertEquals("[public_profile, user_friends]",
                started(LoginManager.REQUEST_CODE).getStringArrayListExtra("permissions").toString());
        assertEquals(0, FB.isLogin());

        // Setting a current profile completes the login: the game hears onLoginJni and isLogin
        // turns 1.
        Profile.setCurrentProfile(new Profile("42", "Tom & <Jerry>"));
        awaitCall("onLoginJni()");
        assertEquals(1, FB.isLogin());
        assertEquals("Tom & <Jerry>", FB.getLoginName());
        // getCurrentUser joins id, name and picture URL with <!>; in the name & becomes &amp; and
        // < becomes &lt; while > stays, whereas getLoginName gives the name unescaped.
        assertEquals("42<!>Tom &amp; &lt;Jerry><!>https://graph.facebook.com/42" + PICTURE, FB.getCurrentUser());

        onGL(FB::logout);
        awaitCall("onLogoutJni()");
        assertEquals(0, FB.isLogin());
    }

    @Test
    public void shareAndItsCancel() throws Exception {
        // The share screen carries title, description and url as extras.
        onGL(() -> FB.share("Castle", "Saved it", "https://example.com/castle"));
        Intent screen = started(ShareDialog.REQUEST_CODE);
        assertEquals("Castle|Saved it|https://example.com/castle", screen.getStringExtra("title") + "|"
                + screen.getStringExtra("description") + "|" + screen.getParcelableExtra("url"));
        // RESULT_OK reports success; RESULT_CANCELED and any other code, here RESULT_FIRST_USER,
        // both report false, so the false count goes from 1 to 2.
        activity.onActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        awaitCall("onShareSuccessJni(true)");
        activity.onActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        awaitCalls("onShareSuccessJni(false)", 1);
        activity.onActivityResult(ShareDialog.REQUEST_CODE, Activity.RESULT_FIRST_USER, null);
        awaitCalls("onShareSuccessJni(false)", 2);
    }

    @Test
    public void pictureAndItsFailures() throws Exception {
        // A local server on a free port: /me.jpg answers five fixed bytes and any other path the
        // text <html>.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/me.jpg")
                    ? new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0} : "<html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            onGL(() -> FB.getPicture("1", url + "/me.jpg"));
            // The last number is the byte count: 5 for the image body, 0 on failure.
            awaitCall("onPicutreDownloaded(true, 1, 5)");
            onGL(() -> FB.getPicture("2", url + "/me.html"));
            awaitCall("onPicutreDownloaded(false, 2, 0)");
        } finally {
            server.stop(0);
        }
        // With the server stopped, the third download cannot connect, and its failure too must
        // reach the game only on the GL thread.
        awaitOnGL(() -> FB.getPicture("3", url + "/me.jpg"), "onPicutreDownloaded(false, 3, 0)");
    }

    @Test
    public void friendsAndTheirFailures() throws Exception {
        // A current token is present and the graph answers me/friends with two friends.
        AccessToken.setCurrentAccessToken(new AccessToken());
        GraphRequest.GRAPH.put("me/friends", new JSONObject("{\"data\":[{\"id\":\"1\",\"name\":\"Ann\"},"
                + "{\"id\":\"2\",\"name\":\"Bob & <Co>\"}]}"));
        // Friends follow one another, each as id, escaped name and picture URL, all joined by <!>.
        awaitOnGL(FB::getSameGameFriends, "onFriendsSameGameJni(true, 1<!>Ann<!>https://graph.facebook.com/1"
                + PICTURE + "<!>2<!>Bob &amp; &lt;Co><!>https://graph.facebook.com/2" + PICTURE + ")");

        // An answer without data is a failure with an empty list, and so is no answer at all; the
        // count goes from 1 to 2.
        GraphRequest.GRAPH.put("me/friends", new JSONObject("{\"summary\":{}}"));
        onGL(FB::getSameGameFriends);
        awaitCalls("onFriendsSameGameJni(false, )", 1);
        GraphRequest.GRAPH.remove("me/friends");
        onGL(FB::getSameGameFriends);
        awaitCalls("onFriendsSameGameJni(false, )", 2);

        // With no token nothing reaches the game, even after the main looper runs twice.
        AccessToken.setCurrentAccessToken(null);
        int calls = NativeGame.CALLS.size();
        onGL(FB::getSameGameFriends);
        shadowOf(activity.getMainLooper()).idle();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(calls, NativeGame.CALLS.size());
    }

    @Test
    public void invite() throws Exception {
        onGL(FB::inviteFriendsOnJni);
        // The invite screen is started with the app link in its applink_url extra.
        assertEquals("https://fb.me/YOUR_APP_LINK_ID", started(AppInviteDialog.REQUEST_CODE).getStringExtra("applink_url"));
    }

    @Test
    public void keyHash() throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // With no signatures the key hash is unknown.
        info.signatures = new Signature[0];
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertEquals("unknown", FB.getKeyHash(activity));

        // With one signature it is the Base64 of the certificate's SHA-1 digest plus a newline:
        // the 20-byte digest gives 28 characters, then the newline.
        byte[] certificate = {1, 2, 3, 4};
        info.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate)) + "\n",
                FB.getKeyHash(activity));
    }
}
