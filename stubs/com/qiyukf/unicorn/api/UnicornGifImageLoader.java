// Stand-in for the Qiyu customer-service SDK (a chat service, not rebuilt): only the members the
// plug-ins call.
package com.qiyukf.unicorn.api;

import android.widget.ImageView;

public interface UnicornGifImageLoader {
    void loadGifImage(String path, ImageView imageView, String mimeType);
}
