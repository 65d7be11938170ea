/*
 * Shows status messages as a single notification through a lazily created, process-wide instance
 * that holds a context and the NotificationManager. Both createNotification overloads first
 * register the channel on Android O and later. They then build a notification with a fixed title
 * and icon, cancel the current one and post under the same id, so each call replaces the last.
 * cancelNofitications clears them.
 */
package com.evbefen.irienvoy.driver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class UsbNotification {
	private Context mApplicationContext;
	private NotificationManager mNotificationManager;
	/**
	 * Both overloads post and cancel under this one id, so at most one notification from this
	 * class is shown at a time.
	 */
	private int mNotificationId = 0xFF;
	private final String NOTIFICATION_CHANNEL_ID = "evbefen";
	private static UsbNotification instance = null;

	// Private constructor prevents instantiation from other classes
	private UsbNotification(Context applicationContext) {
		mApplicationContext = applicationContext;
		mNotificationManager = (NotificationManager) mApplicationContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static synchronized UsbNotification getInstance(Context context) {
		// Only the context from the first call is kept; contexts passed on later calls are
		// ignored. The method is synchronized, so concurrent first calls still create one
		// instance.
		if (instance == null) {
			instance = new UsbNotification(context);
		}
		return instance;
	}

	/**
	 * The singleton cannot be cloned.
	 */
	@Override
	public Object clone()
	throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	public void createNotification(String info) {
		// Build a new notification according to the parameter
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists with the same values does nothing, so
			// repeating this on every call is harmless.
			NotificationChannel notificationChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, "EvbeFen Inc.",
					NotificationManager.IMPORTANCE_DEFAULT);
			// Configure the notification channel.
			notificationChannel.setDescription("EvbeFen");
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mApplicationContext, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_menu_view)
				.setContentTitle("EvbeFen Inc.").setAutoCancel(true)
				.setOnlyAlertOnce(true)

				.setContentText(info);
		// setOnlyAlertOnce skips the alert when the notification is already showing; cancelling
		// first makes each call post anew and alert again.
		mNotificationManager.cancel(mNotificationId);
		// Notify
		mNotificationManager.notify(mNotificationId, mBuilder.build());
	}
	
	/**
	 * On Android O and later the channel's sound governs, so the sound Uri set on the builder
	 * takes effect only on older versions.
	 */
	public void createNotification(String str,Uri notification) {
		// Build a new notification according to the parameter
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, "EvbeFen Inc.",
					NotificationManager.IMPORTANCE_DEFAULT);
			// Configure the notification channel.
			notificationChannel.setDescription("EvbeFen");
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mApplicationContext, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_menu_view)
				.setContentTitle("EvbeFen Inc.").setAutoCancel(true).
				setSound(notification).
				setOnlyAlertOnce(true)
				.setContentText(str);
		mNotificationManager.cancel(mNotificationId);
		mNotificationManager.notify(mNotificationId, mBuilder.build());
	}

	public void cancelNofitications() {
		// cancelAll removes every notification this app has posted, not only the one under
		// mNotificationId.
		mNotificationManager.cancelAll();
	}
}
