/*
 * Posts two kinds of status-bar notification through the system NotificationManager, each under
 * its own fixed id, so a new post replaces the earlier one of the same kind and each kind can be
 * removed separately. startNotification opens the given activity as a launcher entry.
 * showNotification first makes sure an alert sound exists at soundPath, copying it from the app's
 * assets when absent, then posts with that sound and default vibration. stopNotification and
 * cancelNotification remove the respective ids.
 */
package com.aldelin.lib.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class NotificationUtil {

	/**
	 * startNotification posts under this id and showNotification under the next one, so the two
	 * kinds never replace each other.
	 */
	private static final int NOTIFYID = 2048;
	private final Context mContext;
	private final NotificationManager mNM;
	private final String soundPath = TQPathUtils.ExternalFilesDirROOT
			+ "tishi.wav";

	public NotificationUtil(Context context) {
		mContext = context;
		mNM = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 只会在通知区域显示图标，点击图标跳转
	 */
	public void startNotification(String title, Class<?> cls, int smallIcon,
			String content) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(mContext, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);
		Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(smallIcon).setAutoCancel(true).setTicker(title)
				.setWhen(System.currentTimeMillis()).setContentTitle(title)
				.setContentText(content).setContentIntent(pi);

		mNM.notify(NOTIFYID, builder.build());
	}

	public void showNotification(String tickerText, Class<?> cls, int smallIcon) {
		Intent mNotifyIntent = new Intent(Intent.ACTION_MAIN);
		mNotifyIntent.setClass(mContext, cls);
		mNotifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mNotifyIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		mNotifyIntent.putExtra("refresh", true);
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras,
		// including the refresh flag.
		PendingIntent pi = PendingIntent.getActivity(mContext, 0,
				mNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 提示音不存在时从assets复制一份
		File file = new File(soundPath);
		// The copy happens once, and again after a copy that failed partway.
		if (!file.exists()) {
			try {
				AssetManager assetManager = mContext.getAssets();
				InputStream inputStream = assetManager.open("tishi.wav");
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				int i = -1;
				// Copies one byte per read call, so the sound file is complete at soundPath before
				// the notification refers to it by that path.
				while ((i = inputStream.read()) != -1) {
					fileOutputStream.write(i);
				}
				fileOutputStream.flush();
				fileOutputStream.close();
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				// A partial copy is removed, so the next call copies the sound again.
				file.delete();
			}

		}

		Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(smallIcon)
				.setAutoCancel(true)
				.setTicker(tickerText)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(tickerText).setContentText("点击查看")
				.setContentIntent(pi).setSound(Uri.parse(soundPath))
				.setDefaults(Notification.DEFAULT_VIBRATE);
		// Uses NOTIFYID + 1, the id that cancelNotification removes.
		mNM.notify(NOTIFYID + 1, builder.build());
	}

	public void stopNotification() {
		if (mNM != null) {
			mNM.cancel(NOTIFYID);
		}
	}

	public void cancelNotification() {
		if (mNM != null) {
			mNM.cancel(NOTIFYID + 1);
		}
	}

}
