package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for a Facebook Graph API request. GRAPH stands in for Facebook's servers: a test puts
 * the JSON of a graph path there; executeAsync answers from it on the main thread, with no JSON
 * for a path it lacks.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public static final Map<String, JSONObject> GRAPH = new ConcurrentHashMap<>();
    private final String mGraphPath;
    private final Callback mCallback;

    private GraphRequest(String graphPath, Callback callback) {
        mGraphPath = graphPath;
        mCallback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        GraphResponse response = new GraphResponse(GRAPH.get(mGraphPath));
        new Handler(Looper.getMainLooper()).post(() -> mCallback.onCompleted(response));
    }
}
