// Stand-in for the support library's task-stack builder (not served in this form): hands on to the
// framework's TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class q {
	private final TaskStackBuilder stack;

	private q(TaskStackBuilder stack) {
		this.stack = stack;
	}

	public static q a(Context context) {
		return new q(TaskStackBuilder.create(context));
	}

	/** Adds the parents of the activity. */
	public q a(Class<?> activity) {
		stack.addParentStack(activity);
		return this;
	}

	/** Adds the intent on top of the stack. */
	public q a(Intent intent) {
		stack.addNextIntent(intent);
		return this;
	}

	/** The PendingIntent that starts the stack. */
	public PendingIntent b() {
		return stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
