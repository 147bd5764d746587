/*
 * Contract for share actions, activity-based dynamic-link handling and reading an invite deeplink.
 */
package com.garnoro.unity.plugin.base;

import android.app.Activity;

public interface IShare {

    void shared(String result);

    void sharedByFirebase(String result);

    void onFirebaseDynamicLinkResult(Activity activity);

    String getInviteDeepLink();

}
