package com.zalvovel.rescuingcastle0811;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import nativegame.NativeGame;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches the main activity once per test class (its JVM), as the game runs once per process. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedGame {
    static ActivityController<AppActivity> controller;
    static AppActivity activity;

    @Before
    public void launch() {
        if (controller == null) controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    /** Runs r on the GL thread, where the game calls into Java, and waits for it. */
    static void onGL(Runnable r) throws Exception {
        FutureTask<Void> task = new FutureTask<>(r, null);
        activity.runOnGLThread(task);
        task.get(10, TimeUnit.SECONDS);
    }

    static void awaitCall(String call) throws Exception {
        awaitCalls(call, 1);
    }

    static void awaitCalls(String call, int times) throws Exception {
        await(times + " x " + call, () -> Collections.frequency(NativeGame.CALLS, call) >= times);
    }

    /** Runs the main looper until condition holds; fails after 10 s. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
