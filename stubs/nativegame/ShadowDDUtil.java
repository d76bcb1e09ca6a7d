package nativegame;

import org.cocos2dx.lib.DDUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the game's side of DDUtil's native methods; the Chartboost app is a stand-in too. */
@Implements(DDUtil.class)
public class ShadowDDUtil {
    @Implementation
    protected String nativeGetCBAppIDOnUI() {
        NativeGame.record("nativeGetCBAppIDOnUI");
        return "stand-in-app-id";
    }

    @Implementation
    protected String nativeGetCBAppSignatureOnUI() {
        NativeGame.record("nativeGetCBAppSignatureOnUI");
        return "stand-in-app-signature";
    }

    @Implementation
    protected void nativePauseOnGL() {
        NativeGame.record("nativePauseOnGL");
    }

    @Implementation
    protected void nativeResumeOnGL() {
        NativeGame.record("nativeResumeOnGL");
    }
}
