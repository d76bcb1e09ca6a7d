package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the Facebook SDK's ProfileTracker: it hears every change of the current profile. */
public abstract class ProfileTracker {
    static final List<ProfileTracker> TRACKERS = new CopyOnWriteArrayList<>();

    public ProfileTracker() {
        TRACKERS.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);
}
