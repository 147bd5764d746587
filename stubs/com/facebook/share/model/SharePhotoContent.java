// Stand-in for the Facebook SDK (a sign-in and sharing service, not rebuilt): only the members the
// plug-ins call.
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    @Override
    public Bundle toBundle() {
        ArrayList<String> urls = new ArrayList<>();
        int bitmaps = 0;
        for (SharePhoto photo : photos) {
            if (photo.imageUrl != null) {
                urls.add(photo.imageUrl.toString());
            } else if (photo.bitmap != null) {
                // Bitmap photos are only counted and never reach the share screen, where the SDK
                // shares them.
                bitmaps++;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("photo_urls", urls);
        bundle.putInt("photo_bitmaps", bitmaps);
        return bundle;
    }

    public static class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(photos);
        }
    }
}
