package com.facebook;

/** Stand-in for the Facebook SDK's access token: a sign-in lands through setCurrentAccessToken. */
public class AccessToken {
    private static AccessToken sCurrent;

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrent = accessToken;
    }
}
