// Small working replacement for Glide (served only as an AAR that needs Android's Gradle build):
// only the members the plug-ins call. It decodes the image from a file path or an http(s) URL with
// BitmapFactory, off the main thread, scales it to the override size, and answers on the main
// thread.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestBuilder<T> {

    private String model;
    private int width = Target.SIZE_ORIGINAL;
    private int height = Target.SIZE_ORIGINAL;

    public RequestBuilder<T> load(String model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<T> override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Returns nothing and, without override, keeps the decoded size, where Glide sizes the image
     * to the view.
     */
    public void into(final ImageView view) {
        decode(bitmap -> {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void into(final CustomTarget<T> target) {
        decode(bitmap -> {
            if (bitmap != null) {
                target.onResourceReady((T) bitmap, null);
            } else {
                target.onLoadFailed(null);
            }
        });
    }

    private interface Result {
        void deliver(Bitmap bitmap);
    }

    /**
     * Each request gets a new thread with no cache or cancellation, unlike Glide.
     */
    private void decode(final Result result) {
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = decode();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap decoded = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> result.deliver(decoded));
        }).start();
    }

    private Bitmap decode() throws Exception {
        if (model == null) {
            return null;
        }
        Bitmap bitmap;
        if (model.startsWith("http://") || model.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(model).openConnection();
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } else {
            bitmap = BitmapFactory.decodeFile(model.startsWith("file://") ? model.substring(7) : model);
        }
        // Stretches the bitmap to exactly width by height, where Glide keeps the aspect ratio when
        // it downsamples.
        if (bitmap != null && width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }
}
