package com.facebook.share.model;

import android.net.Uri;

/** Stand-in for the Facebook SDK's link to share. */
public final class ShareLinkContent {
    /**
     * Keeps the builder, where the SDK copies its values, so later setters change built content.
     */
    private final Builder mBuilder;

    private ShareLinkContent(Builder builder) {
        mBuilder = builder;
    }

    public String getContentTitle() {
        return mBuilder.mTitle;
    }

    public String getContentDescription() {
        return mBuilder.mDescription;
    }

    public Uri getContentUrl() {
        return mBuilder.mUrl;
    }

    public static class Builder {
        private String mTitle;
        private String mDescription;
        private Uri mUrl;

        public Builder setContentTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            mUrl = url;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
