// Stand-in for the support library's ActionBar (not served in this form): hands on to the
// framework's action bar.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Title. */
	public void a(String title) {
		bar.setTitle(title);
	}

	/** Subtitle. */
	public void b(String subtitle) {
		bar.setSubtitle(subtitle);
	}

	/** Home shown as up. */
	public void a(boolean up) {
		bar.setDisplayHomeAsUpEnabled(up);
	}

	/** Home (the app icon) shown. */
	public void b(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}
}
