/*
 * Records each native DDFacebook callback in NativeGame.CALLS in place of the game's code.
 */
package nativegame;

import org.cocos2dx.lib.fb.DDFacebook;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the game's side of DDFacebook's native methods. */
@Implements(DDFacebook.class)
public class ShadowDDFacebook {
    @Implementation
    protected void onPicutreDownloaded(boolean success, String fid, byte[] data) {
        NativeGame.record("onPicutreDownloaded", success, fid, data);
    }

    @Implementation
    protected void onLoginJni() {
        NativeGame.record("onLoginJni");
    }

    @Implementation
    protected void onLogoutJni() {
        NativeGame.record("onLogoutJni");
    }

    @Implementation
    protected void onFriendsSameGameJni(boolean success, String data) {
        NativeGame.record("onFriendsSameGameJni", success, data);
    }

    @Implementation
    protected void onShareSuccessJni(boolean success) {
        NativeGame.record("onShareSuccessJni", success);
    }
}
