// Stand-in for the support library's notification builder (not served in this form): n.d hands on
// to the framework's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class n {

	public static class d {
		private static final String CHANNEL = "downloads";
		private final Notification.Builder builder;

		public d(Context context) {
			if (Build.VERSION.SDK_INT >= 26) {
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
						new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL);
			} else {
				builder = new Notification.Builder(context);
			}
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
		}

		/** Content title. */
		public d a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** Content text. */
		public d b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Number shown beside the notification. */
		public d a(int number) {
			builder.setNumber(number);
			return this;
		}

		/** Intent sent when the notification is tapped. */
		public d a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		/** Closes the notification when it is tapped. */
		public d a() {
			builder.setAutoCancel(true);
			return this;
		}

		/** Shows the time of the notification. */
		public d b() {
			builder.setShowWhen(true);
			return this;
		}

		/** Builds the notification. */
		public Notification c() {
			return builder.build();
		}
	}
}
