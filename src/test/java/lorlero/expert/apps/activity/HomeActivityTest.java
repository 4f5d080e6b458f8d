/*
 * Checks that each home tile and each screen's options menu opens the right screen, store page or
 * share intent. It also checks that the start-up version check offers an update only for a newer
 * version. Each expected target is a screen class, the MARKET address or an intent action, and
 * assertOpens tells them apart.
 */
package lorlero.expert.apps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import expert.apps.free.songs.R;

import lorlero.expert.apps.AppTestCase;
import lorlero.expert.apps.cache.SongFetcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeActivityTest extends AppTestCase {
	/**
	 * The same store address that VersionChecker builds from the package name.
	 */
	static final String MARKET = "market://details?id=expert.apps.free.songs";

	@Test
	public void eachTileOpensItsScreen() {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.gridview1);
		String[] titles = { "Song Search", "Bollywood", "Popular", "Play Song", "Downloads", "Rate Us", "About Us", "Share" };
		// Read by index alongside titles: tile i must open opens[i].
		Object[] opens = { SearchSongActivity.class, BollywoodSongsActivity.class, PopularAlbumActivity.class,
				PlayDownloadSongActivity.class, SongDownloadActivity.class, MARKET, AboutusActivity.class, Intent.ACTION_SEND };
		assertEquals(titles.length, grid.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			assertEquals(titles[i], ((TextView) tile.findViewById(R.id.item_text)).getText().toString());
			// performItemClick runs the grid's item listener as a tap on tile i would.
			grid.performItemClick(tile, i, i);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertOpens(opens[i], started);
			// Tile 7 is Share, whose intent must also carry the app's text as plain text.
			if (i == 7) {
				assertEquals("text/plain", started.getType());
				assertEquals(true, started.getStringExtra(Intent.EXTRA_TEXT).contains("'Free New Songs Download' app"));
			}
		}
	}

	@Test
	public void eachMenuItemOpensItsScreen() {
		// Arguments alternate: a menu item id, then what selecting that item must open.
		checkMenu(SearchSongActivity.class, R.id.rate_app_item, MARKET, R.id.share_menu_item, Intent.ACTION_SEND,
				R.id.play_song_item, PlayDownloadSongActivity.class, R.id.download, SongDownloadActivity.class,
				R.id.aboutus_menu_item, AboutusActivity.class);
		for (Class<? extends Activity> screen : new Class[] { BollywoodSongsActivity.class, PopularAlbumActivity.class }) {
			checkMenu(screen, R.id.rate_app_item, MARKET, R.id.share_menu_item, Intent.ACTION_SEND, R.id.download,
					SongDownloadActivity.class, R.id.aboutus_menu_item, AboutusActivity.class, R.id.search,
					SearchSongActivity.class);
		}
		// Play Song's menu has Share, but its screen has no case for it.
		checkMenu(PlayDownloadSongActivity.class, R.id.rate_app_item, MARKET, R.id.share_menu_item, null, R.id.download,
				SongDownloadActivity.class, R.id.aboutus_menu_item, AboutusActivity.class, R.id.search,
				SearchSongActivity.class);
		checkMenu(SongDownloadActivity.class, R.id.play_song_item, PlayDownloadSongActivity.class, R.id.rate_app_item,
				MARKET, R.id.aboutus_menu_item, AboutusActivity.class, R.id.search, SearchSongActivity.class);
	}

	@Test
	public void startOffersNewerVersion() {
		// One above the installed version, so the check must offer the update.
		server.setVersionCode(2);
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Lets the version check's fetch and onPostExecute finish before the dialog is looked for.
		finishTasks();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper once so the button's click takes effect before the started intent
		// is read.
		waitFor(() -> true);
		assertOpens(MARKET, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void startOffersNothingForSameVersionOrBadReply() {
		// First start: the server answers 1, the same as the installed version.
		Robolectric.buildActivity(HomeActivity.class).setup();
		finishTasks();
		// Second start: this address doesn't return the version JSON, so parsing fails and
		// newestCode stays 0.
		SongFetcher.versionUrl = server.url() + "/";
		Robolectric.buildActivity(HomeActivity.class).setup();
		finishTasks();
		// Neither start may have shown an alert dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void checkMenu(Class<? extends Activity> screen, Object... items) {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		// PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		// The menu must hold exactly one item per pair, so an extra or missing item fails here.
		assertEquals(screen.getSimpleName(), items.length / 2, menu.size());
		for (int i = 0; i < items.length; i += 2) {
			activity.onOptionsItemSelected(menu.findItem((Integer) items[i]));
			// A null expectation asserts that selecting the item started nothing.
			assertOpens(items[i + 1], shadowOf(activity).getNextStartedActivity());
		}
		// Lets tasks the screen started finish before the next screen is built.
		finishTasks();
	}

	/** The intent starts that screen, or has that action or address. */
	static void assertOpens(Object expected, Intent started) {
		// null means nothing started; a Class is matched by name; MARKET needs ACTION_VIEW with
		// that data; any other string is matched against the intent's action.
		if (expected == null) {
			assertNull(started);
		} else if (expected instanceof Class) {
			assertEquals(((Class<?>) expected).getName(), started.getComponent().getClassName());
		} else if (expected.equals(MARKET)) {
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(MARKET, started.getDataString());
		} else {
			assertEquals(expected, started.getAction());
		}
	}
}
