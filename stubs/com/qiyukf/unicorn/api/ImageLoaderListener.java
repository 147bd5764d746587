// Stand-in for the Qiyu customer-service SDK (a chat service, not rebuilt): only the members the
// plug-ins call.
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

public interface ImageLoaderListener {
    void onLoadComplete(Bitmap bitmap);
    void onLoadFailed(Throwable e);
}
