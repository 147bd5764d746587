// Small working replacement for Glide (served only as an AAR that needs Android's Gradle build):
// only the members the plug-ins call. It decodes the image from a file path or an http(s) URL with
// BitmapFactory, off the main thread, scales it to the override size, and answers on the main
// thread.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

/**
 * Declares only onLoadFailed, where Glide's Target declares more callbacks.
 */
public interface Target<R> {

    int SIZE_ORIGINAL = Integer.MIN_VALUE;

    void onLoadFailed(Drawable errorDrawable);
}
