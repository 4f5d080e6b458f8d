// Stand-in for the support library's ActionBarActivity (not served in this form): an Activity whose
// action bar is the framework's.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

	public ActionBar getSupportActionBar() {
		return new ActionBar(getActionBar());
	}

	/**
	 * The object to keep across a configuration change; screens override it.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/**
	 * Returns the custom object itself; the support library's FragmentActivity makes this method
	 * final and wraps that object with fragment state.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}
}
