/*
 * Offers three link variants that follow one flow: parse a JSON config into DynamicLinkConfig,
 * build a link around its deep link and domain prefix, then share it through shareDynamicLink. The
 * simple and long variants build the URI locally and share it at once; the short variant asks
 * Firebase to shorten the link and shares it from the callback. The simple variant sets only
 * default Android parameters and the iOS bundle id. The long and short variants add the package
 * name, fallback URL, App Store id and social preview title and description, with different
 * minimum versions.
 */
package com.garnoro.unity.plugin.firebase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

/**
 * Builds Firebase dynamic links from a DynamicLinkConfig and opens the system share chooser with
 * them.
 */
public class FirebaseDynamicLink {
	private String TAG = "FireBaseShared DL";

	public Uri createSimpleLink(Activity activity, DynamicLinkConfig dyCfg) {
		// 创建最简单的动态链接
		FirebaseDynamicLinks firebaseDynamicLinks = FirebaseDynamicLinks.getInstance();

		// Uri.parse does not check the string, so an invalid deepLink is passed on as it is.
		Uri deepLinkUrl = Uri.parse(dyCfg.deepLink);
		DynamicLink.Builder builderDynamicLink = firebaseDynamicLinks.createDynamicLink()
				.setLink(deepLinkUrl)
				.setDomainUriPrefix(dyCfg.uriPrefix);
		//Android Params
		DynamicLink.AndroidParameters aParams = new DynamicLink.AndroidParameters.Builder()
				.build();
		builderDynamicLink.setAndroidParameters(aParams);
		// Apart from deepLink and uriPrefix, iosBundleID is the only config value this variant
		// uses.
		DynamicLink.IosParameters iParams = new DynamicLink.IosParameters.Builder(dyCfg.iosBundleID).build();
		builderDynamicLink.setIosParameters(iParams);
		// Built locally with no network call, so the URI is available immediately.
		DynamicLink dynamicLink = builderDynamicLink.buildDynamicLink();
		return dynamicLink.getUri();
	}

	public Uri createLongLink(Activity activity, DynamicLinkConfig dyCfg) {
		// 创建长动态链接
		FirebaseDynamicLinks firebaseDynamicLinks = FirebaseDynamicLinks.getInstance();

		Uri deepLinkUrl = Uri.parse(dyCfg.deepLink);
		DynamicLink.Builder builderDynamicLink = firebaseDynamicLinks.createDynamicLink()
				.setLink(deepLinkUrl)
				.setDomainUriPrefix(dyCfg.uriPrefix);
		//Android Params
		DynamicLink.AndroidParameters aParams = new DynamicLink.AndroidParameters.Builder(activity.getPackageName())
				.setFallbackUrl(Uri.parse(dyCfg.fallbackLink))
				.setMinimumVersion(0)
				.build();
		// Minimum version 0 accepts any installed app version, and users without the app open
		// fallbackLink instead.
		builderDynamicLink.setAndroidParameters(aParams);

		//Ios Params
		DynamicLink.IosParameters iParams = new DynamicLink.IosParameters.Builder(dyCfg.iosBundleID)
				.setAppStoreId(dyCfg.appStoreID)
				.setMinimumVersion("1.0.1")
				.build();
		// The iOS minimum version is fixed at 1.0.1 here, while short links leave it unset.
		builderDynamicLink.setIosParameters(iParams);

		//Social Params
		DynamicLink.SocialMetaTagParameters sParams = new DynamicLink.SocialMetaTagParameters.Builder()
				.setTitle(dyCfg.socialTitle)
				.setDescription(dyCfg.socialDesc)
				.build();
		builderDynamicLink.setSocialMetaTagParameters(sParams);


		DynamicLink dynamicLink = builderDynamicLink.buildDynamicLink();
		return dynamicLink.getUri();
	}

	/**
	 * Needs a network round trip. Sharing happens only in the success callback; a failed request
	 * is logged and not shared.
	 */
	public void createShortLink(final Activity activity, final DynamicLinkConfig dyCfg) {
		// 创建短动态链接并分享
		FirebaseDynamicLinks firebaseDynamicLinks = FirebaseDynamicLinks.getInstance();

		Uri deepLinkUrl = Uri.parse(dyCfg.deepLink);
		DynamicLink.Builder builderDynamicLink = firebaseDynamicLinks.createDynamicLink()
				.setLink(deepLinkUrl)
				.setDomainUriPrefix(dyCfg.uriPrefix);
		//Android Params
		DynamicLink.AndroidParameters aParams = new DynamicLink.AndroidParameters.Builder(activity.getPackageName())
				.setFallbackUrl(Uri.parse(dyCfg.fallbackLink))
				.setMinimumVersion(21)
				.build();
		// Unlike the long link, this one requires minimum app version code 21 on Android.
		builderDynamicLink.setAndroidParameters(aParams);

		//Ios Params
		DynamicLink.IosParameters iParams = new DynamicLink.IosParameters.Builder(dyCfg.iosBundleID)
				.setAppStoreId(dyCfg.appStoreID)
				.build();
		builderDynamicLink.setIosParameters(iParams);

		//Social Params
		DynamicLink.SocialMetaTagParameters sParams = new DynamicLink.SocialMetaTagParameters.Builder()
				.setTitle(dyCfg.socialTitle)
				.setDescription(dyCfg.socialDesc)
				.build();
		builderDynamicLink.setSocialMetaTagParameters(sParams);

		// Registered with the activity, so the callback runs on the main thread and is dropped if
		// the activity stops first, in which case nothing is shared.
		builderDynamicLink.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
				.addOnCompleteListener(activity, new OnCompleteListener<ShortDynamicLink>() {
					@Override
					public void onComplete(Task<ShortDynamicLink> task) {
						// getResult is read only inside the success branch, where the task is
						// known to hold a result.
						if (task.isSuccessful()) {
							// Short link created
							Uri shortLink = task.getResult().getShortLink();
							Log.i(TAG, "生成的短动态链接: " + shortLink.toString());
							Log.i(TAG, "生成的短动态预览链接: " + task.getResult().getPreviewLink());
							shareDynamicLink(activity, dyCfg.shareTitle, shortLink);

						} else {
							Log.e(TAG, "short link failed", task.getException());
						}
					}
				});
	}

	/**
	 * Building and sharing happen synchronously, so the share chooser is requested before this
	 * method returns.
	 */
	public void shareSimpleLink(Activity activity, String jsonStr) {
		DynamicLinkConfig cfg = DynamicLinkConfig.parseJsonCfg(jsonStr);
		Uri link = createSimpleLink(activity, cfg);
		Log.i(TAG, "生成的默认动态链接: " + link.toString());
		shareDynamicLink(activity, cfg.shareTitle, link);
	}

	public void shareLongLink(Activity activity, String jsonStr) {
		DynamicLinkConfig cfg = DynamicLinkConfig.parseJsonCfg(jsonStr);
		Uri link = createLongLink(activity, cfg);
		Log.i(TAG, "生成的长动态链接: " + link.toString());
		shareDynamicLink(activity, cfg.shareTitle, link);
	}


	/**
	 * Returns before anything is shared; the chooser appears later, and only if shortening
	 * succeeds.
	 */
	public void shareShortLink(Activity activity, String jsonStr) {
		DynamicLinkConfig cfg = DynamicLinkConfig.parseJsonCfg(jsonStr);
		createShortLink(activity, cfg);
	}

	/**
	 * The shared text is the title, a newline, then the link; for a title "Join me" the receiving
	 * app gets "Join me" on one line and the URL on the next, and the same title heads the
	 * chooser.
	 */
	private void shareDynamicLink(Activity activity, String title, Uri link) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + link.toString());
		activity.startActivity(Intent.createChooser(sendIntent, title));
	}

}
