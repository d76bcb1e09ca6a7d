package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's Graph API response. */
public class GraphResponse {
    private final JSONObject mJSONObject;

    public GraphResponse(JSONObject json) {
        mJSONObject = json;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
