package com.facebook;

/**
 * Stand-in for the Facebook SDK's profile: a sign-in lands through setCurrentProfile, which
 * tells every ProfileTracker of the change.
 */
public class Profile {
    private static Profile sCurrent;
    private final String mId;
    private final String mName;

    public Profile(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = sCurrent;
        sCurrent = profile;
        if (old == profile) return;
        for (ProfileTracker tracker : ProfileTracker.TRACKERS) tracker.onCurrentProfileChanged(old, profile);
    }
}
