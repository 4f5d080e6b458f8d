/*
 * Prints a report of the app's start instead of asserting anything. start() finds the launcher
 * activity through the package manager's launch intent and builds it to resumed. It lets the
 * activity's background tasks finish, then prints the server address, the screen title, each grid
 * tile's text and whether an update dialog appeared.
 */
package lorlero.expert.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import expert.apps.free.songs.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start (see the README): launches the manifest's launcher activity against the
 * stand-in song server and prints what the home screen shows.
 */
public class AppStart extends AppTestCase {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is loaded by name, so the report follows whichever activity the manifest
		// declares as launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
		// Lets the home screen's background work, such as the version check, reach onPostExecute
		// before the dialog is looked for.
		finishTasks();
		System.out.println("Song server: " + server.url());
		System.out.println(launcher.getSimpleName() + " - " + home.getActionBar().getTitle());
		GridView grid = (GridView) home.findViewById(R.id.gridview1);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each tile is built fresh from the adapter, since the grid may not have laid any out.
			TextView title = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.item_text);
			System.out.println("  tile " + (i + 1) + ": " + title.getText());
		}
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(update == null ? "No update offered" : "Update offered: " + shadowOf(update).getMessage());
	}
}
