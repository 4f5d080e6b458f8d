package lorlero.expert.apps.provider;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.n;
import android.support.v4.app.q;

import lorlero.expert.apps.activity.PlayDownloadSongActivity;
import lorlero.expert.apps.activity.SearchSongActivity;

/**
 * One shared builder serves both notifications, so each call overwrites the text the other set.
 */
public final class DownloadNotifier {
	
	/**
	 * Separate IDs keep success and failure notifications apart; notifying again with an ID
	 * replaces its earlier notification.
	 */
	int downloadedNotificationId = 1;
	int failedNotificationId = 2;
	
	private int downloadedCount = 0;
	
	private int failedCount = 0;
	private NotificationManager notificationManager;
	private Context context;
	private n.d builder;
	
	public DownloadNotifier() {
	}
	public DownloadNotifier(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		builder = new n.d(context).a("1 Song Downloaded").a();
		builder.b();
		
		Intent resultIntent = new Intent(this.context, PlayDownloadSongActivity.class);
		q stackBuilder = q.a(this.context);
		
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.a(SearchSongActivity.class);
		
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.a(resultIntent);
		
		builder.a(stackBuilder.b());
		
	}
	public void notifyDownloaded(String songName) {
		
		// Counts run for this notifier's lifetime, so a third success shows "3 Song downloaded".
		downloadedCount++;
		
		builder.b("Recent: " + songName).a(downloadedCount + " Song downloaded").a(downloadedCount);
		notificationManager.notify(downloadedNotificationId, builder.c());
		
	}
	public void notifyFailed(final String string) {
		failedCount++;
		
		builder.b("Recent Failed: " + string).a(failedCount + " Song download Failed").a(failedCount);
		notificationManager.notify(failedNotificationId, builder.c());
	}
}
