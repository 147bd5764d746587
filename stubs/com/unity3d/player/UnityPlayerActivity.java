// Stand-in for Unity's UnityPlayerActivity (the engine is the host and is not rebuilt): it makes
// itself UnityPlayer.currentActivity and shows an empty content view that plugins can add to.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        UnityPlayer.currentActivity = this;
        setContentView(new FrameLayout(this));
    }
}
