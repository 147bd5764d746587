// Stand-in for the Facebook SDK (a sign-in and sharing service, not rebuilt): only the members the
// plug-ins call.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public class ShareLinkContent extends ShareContent {

    /**
     * Keeps the builder itself, so setters called after build change this content, where the SDK
     * copies the values at build.
     */
    private final Builder builder;

    private ShareLinkContent(Builder builder) {
        this.builder = builder;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("link", String.valueOf(builder.contentUrl));
        bundle.putString("quote", builder.quote);
        bundle.putString("hashtag", builder.hashtag == null ? null : builder.hashtag.getHashtag());
        return bundle;
    }

    public static class Builder {
        private Uri contentUrl;
        private String quote;
        private ShareHashtag hashtag;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
