// Stand-in for the support library's ActionBar (not served in this form): hands on to the
// framework's action bar.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setTitle(String title) {
		bar.setTitle(title);
	}

	public void setSubtitle(String subtitle) {
		bar.setSubtitle(subtitle);
	}

	public void setDisplayHomeAsUpEnabled(boolean up) {
		bar.setDisplayHomeAsUpEnabled(up);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}
}
