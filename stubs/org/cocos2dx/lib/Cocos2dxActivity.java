package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Cocos2d-x engine's activity: no renderer and no native library, only the
 * activity that the game's Java side reaches and one long-lived GL thread that runs the tasks
 * posted to it in order.
 */
public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sActivity;
    private static final ExecutorService GL_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public static Cocos2dxActivity getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
    }

    public void runOnGLThread(Runnable r) {
        GL_THREAD.execute(r);
    }
}
