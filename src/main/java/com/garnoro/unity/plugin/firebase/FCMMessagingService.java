/*
 * Receives Firebase Cloud Messaging callbacks, turns notification messages into a system
 * notification that reopens the app, and keeps the latest registration token in a static field.
 * The token reaches mToken two ways: the platform calling onNewToken on a service instance, or the
 * static getToken asking Firebase asynchronously, and whichever finishes last wins.
 * onMessageReceived passes the title, body and data payload to sendNotification. That method
 * builds a launch PendingIntent, turns the app icon into a bitmap through getAppIcon and
 * drawableToBitmap, creates the channel on Oreo and above, and posts the notification.
 * subscribeWeather reports its outcome with a toast through the service's application context.
 */
package com.garnoro.unity.plugin.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {
	public static final String TAG = "FCMMessagingService";
	/**
	 * FCMPlugin returns this for the getFCMToken command; it stays empty until a token fetch
	 * succeeds or onNewToken runs.
	 */
	public static String mToken = "";

	public FCMMessagingService() {
	}


	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		Log.d(TAG, "Message data: " + remoteMessage.getData());
		// A data-only message has nothing to show.
		if (remoteMessage.getNotification() == null) {
			return;
		}
		Log.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
		Log.i(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());

		String notifyText = remoteMessage.getNotification().getBody();
		String notifyTitle = remoteMessage.getNotification().getTitle();

		// Stays empty when the message has no data payload; otherwise it holds the map's string
		// form, which the launched activity receives under the exData extra instead of as separate
		// keys.
		String exData = "";
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + remoteMessage.getData().toString());
			exData = remoteMessage.getData().toString();
		}
		// 附加数据
		sendNotification(notifyTitle, notifyText, exData);
	}

	/**
	 * Called if the FCM registration token is updated. This is also called when the FCM
	 * registration token is initially generated.
	 */
	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token: " + token);

		sendRegistrationToServer(token);
	}

	/**
	 * Stores the FCM registration token for later retrieval.
	 *
	 * @param token The new token.
	 */
	private void sendRegistrationToServer(String token) {
		Log.d(TAG, "Firebase sendRegistrationToServer() token=" + token);
		mToken = token;
	}

	/**
	 * Falls back to an empty ColorDrawable when the package lookup fails, so drawableToBitmap
	 * still gets a non-null drawable; since that has no intrinsic size, it becomes a 1x1 bitmap
	 * there.
	 */
	private Drawable getAppIcon() {
		PackageManager pm = getPackageManager();
		Drawable icon = null;

		try {
			icon = pm.getApplicationIcon(getPackageName());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return new ColorDrawable();
		}

		return icon;
	}

	/**
	 * Returns a BitmapDrawable's own bitmap directly; any other drawable is rendered onto a new
	 * ARGB_8888 canvas at its intrinsic size.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			if (bd.getBitmap() != null) {
				return bd.getBitmap();
			}
		}
		Bitmap bitmap;
		// Drawables without a positive intrinsic size, such as colour fills reporting -1, get a
		// 1x1 bitmap, because createBitmap rejects zero or negative dimensions.
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		// A drawable's bounds start empty, so without setBounds draw would paint nothing and the
		// bitmap would stay transparent.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param title  FCM message title.
	 * @param body   FCM message body.
	 * @param exData extra data passed to the launched activity.
	 */
	private void sendNotification(String title, String body, String exData) {
		Log.d(TAG, "sendNotification: title=" + title);
		// Every notification uses this one channel id, while the channel's display name comes from
		// the current message title.
		String channelId = "fcm_default_channel";
		String channelName = title;

		Context ctx = getApplicationContext();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.putExtra("exData", exData);
		// Activities above an existing instance of the launch activity are cleared from the task,
		// instead of a new copy being stacked on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 is shared by all notifications. ONE_SHOT lets the intent fire once, and a
		// mutability flag such as IMMUTABLE must be given when targeting Android 12 and later.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setLargeIcon(drawableToBitmap(getAppIcon()))
						.setSmallIcon(getApplicationInfo().icon)
						.setContentTitle(title)
						.setContentText(body)
						.setAutoCancel(true)
						.setSound(defaultSoundUri)
						.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Since android Oreo notification channel is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.d(TAG, "hahahahah.");
			// Calling this again with the same id adds no second channel; the system may update
			// the existing channel's name to this title.
			NotificationChannel channel = new NotificationChannel(channelId, channelName,
					NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		// The fixed id 0 means each new message replaces the previous notification instead of
		// adding another.
		notificationManager.notify(0, notificationBuilder.build());
	}


	/**
	 * 获取FireBase Token
	 */
	public static void getToken() {
		// Returns at once; mToken changes only later inside the callback, so a getFCMToken command
		// issued right after may still see the old or empty value.
		Log.d(TAG, "Firebase getToken()");
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						// On failure the previous token is kept; nothing retries here, although
						// FCMPlugin calls this again on each resume when Play services are
						// available.
						if (!task.isSuccessful()) {
							Log.w(TAG, "Fetching FCM registration token failed", task.getException());
							return;
						}

						// Get new FCM registration token
						mToken = task.getResult();
						Log.d(TAG, "Firebase Token: " + mToken);
					}
				});
	}


	public void subscribeWeather() {
		// The subscription result is only logged and shown as a toast; no field records whether
		// the device is subscribed.
		FirebaseMessaging.getInstance().subscribeToTopic("weather")
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						String msg = "fail";
						if (task.isSuccessful()) {
							msg = "success";
						}

						Log.d(TAG, msg);
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}
				});
	}
}
