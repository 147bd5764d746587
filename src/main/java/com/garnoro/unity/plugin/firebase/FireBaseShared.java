/*
 * Connects the plugin's sharing commands to FirebaseDynamicLink and remembers the deep link that
 * opened the app. init must run first to supply the activity and the link builder. shared sends a
 * locally built long link, and sharedByFirebase sends a short link made over the network.
 * onFirebaseDynamicLinkResult fills retDeepLink asynchronously, and getInviteDeepLink reads it.
 */
package com.garnoro.unity.plugin.firebase;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.garnoro.unity.plugin.base.IShare;

class FireBaseShared implements IShare {
	private String TAG = "FireBaseShared";
	private Activity mActivity = null;
	private FirebaseDynamicLink mFirebaseDynamicLink = null;
	/**
	 * Empty until a dynamic link arrives; a later check that finds no link leaves the last value
	 * in place.
	 */
	private String retDeepLink = "";

	public FireBaseShared() {
	}

	public void init(Activity activity) {
		mActivity = activity;
		mFirebaseDynamicLink = new FirebaseDynamicLink();
	}

	@Override
	public void shared(String configure) {
		mFirebaseDynamicLink.shareLongLink(mActivity, configure);
	}

	@Override
	public void sharedByFirebase(String configure) {
		mFirebaseDynamicLink.shareShortLink(mActivity, configure);
	}

	@Override
	public void onFirebaseDynamicLinkResult(Activity activity) {
		Log.i(TAG, "onFirebaseDynamicLinkResult");
		// Both listeners are tied to the activity, so they are removed when it stops and a result
		// arriving after that is ignored.
		FirebaseDynamicLinks.getInstance().getDynamicLink(activity.getIntent())
				.addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
					@Override
					public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
						Uri deepLink = null;
						if (pendingDynamicLinkData != null) {
							deepLink = pendingDynamicLinkData.getLink();
						}
						if (deepLink != null) {
							Log.w(TAG, "深层连接 " + deepLink.toString());
							retDeepLink = deepLink.toString();
						} else {
							Log.w(TAG, "深层连接无法获取");
						}
					}
				})
				.addOnFailureListener(activity, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.w(TAG, "分享深层链接失败" + e.toString());
					}
				});

	}

	@Override
	public String getInviteDeepLink() {
		return retDeepLink;
	}
}
