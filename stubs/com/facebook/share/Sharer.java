package com.facebook.share;

/** Stand-in for the Facebook SDK's sharer. */
public interface Sharer {
    final class Result {
    }
}
