/*
 * Posts status-bar notifications that count song downloads and failed downloads; tapping one opens
 * PlayDownloadSongActivity above the parent stack declared for SearchSongActivity. The Context
 * constructor builds one shared Notification.Builder, creating a channel on Android 8 and later,
 * and both notify methods rewrite its title, text and number before posting. Downloads and
 * failures post under separate ids, so each keeps its own entry. The no-argument constructor
 * leaves the manager and builder null, so callers must use the Context constructor.
 */
package lorlero.expert.apps.provider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;

import lorlero.expert.apps.activity.PlayDownloadSongActivity;
import lorlero.expert.apps.activity.SearchSongActivity;

public final class DownloadNotifier {
	
	/**
	 * Distinct ids mean each new post replaces the earlier post of the same kind, not the other
	 * kind.
	 */
	int downloadedNotificationId = 1;
	int failedNotificationId = 2;
	
	/**
	 * Counts run from construction and are never reset, so the titles show totals for this
	 * instance.
	 */
	private int downloadedCount = 0;
	
	private int failedCount = 0;
	private NotificationManager notificationManager;
	private Context context;
	private Notification.Builder builder;
	
	public DownloadNotifier() {
	}
	public DownloadNotifier(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// From Android 8 on, a notification shows only through a channel.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(
					new NotificationChannel("downloads", "Downloads", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "downloads");
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
		// This title is only a start value, since both notify methods set their own title before
		// posting.
		builder.setContentTitle("1 Song Downloaded").setAutoCancel(true);
		builder.setShowWhen(true);
		
		Intent resultIntent = new Intent(this.context, PlayDownloadSongActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.from(this.context);
		
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(SearchSongActivity.class);
		
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent for every post.
		builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		
	}
	public void notifyDownloaded(String songName) {
		
		downloadedCount++;
		
		// For example, the third download posts "3 Song downloaded" with number 3 under id 1,
		// replacing the second.
		builder.setContentText("Recent: " + songName).setContentTitle(downloadedCount + " Song downloaded").setNumber(downloadedCount);
		notificationManager.notify(downloadedNotificationId, builder.build());
		
	}
	public void notifyFailed(final String string) {
		failedCount++;
		
		// Failures post under id 2, so a failure never hides the download count.
		builder.setContentText("Recent Failed: " + string).setContentTitle(failedCount + " Song download Failed").setNumber(failedCount);
		notificationManager.notify(failedNotificationId, builder.build());
	}
}
