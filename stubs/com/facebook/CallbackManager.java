package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * Stand-in for the Facebook SDK's CallbackManager: hands an activity result to the callback
 * registered for its request code; OK is a success, CANCELED a cancel, anything else an error.
 */
public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, IntConsumer> mCallbacks = new HashMap<>();

    public <RESULT> void register(int requestCode, FacebookCallback<RESULT> callback, RESULT success) {
        mCallbacks.put(requestCode, resultCode -> {
            if (resultCode == Activity.RESULT_OK) callback.onSuccess(success);
            else if (resultCode == Activity.RESULT_CANCELED) callback.onCancel();
            else callback.onError(new FacebookException("result code " + resultCode));
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        IntConsumer callback = mCallbacks.get(requestCode);
        if (callback != null) callback.accept(resultCode);
        return callback != null;
    }
}
