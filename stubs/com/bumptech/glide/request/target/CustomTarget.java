// Small working replacement for Glide (served only as an AAR that needs Android's Gradle build):
// only the members the plug-ins call. It decodes the image from a file path or an http(s) URL with
// BitmapFactory, off the main thread, scales it to the override size, and answers on the main
// thread.
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

/**
 * Has no width-and-height constructor, which Glide's CustomTarget has.
 */
public abstract class CustomTarget<T> implements Target<T> {

    public abstract void onResourceReady(T resource, Transition<? super T> transition);

    public abstract void onLoadCleared(Drawable placeholder);

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
    }
}
