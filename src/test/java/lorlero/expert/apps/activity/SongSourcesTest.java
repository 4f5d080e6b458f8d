package lorlero.expert.apps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import expert.apps.free.songs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorlero.expert.apps.AppTestCase;
import lorlero.expert.apps.cache.BackgroundTask;
import lorlero.expert.apps.cache.SongFetcher;
import lorlero.expert.apps.provider.SongPlayer;
import lorlero.expert.apps.rss.RssItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SongSourcesTest extends AppTestCase {

	@Test
	public void searchListsMatchesFromBothSourcesThenFromCache() {
		SearchSongActivity search = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		// With the field still empty, the go button starts disabled; searchFor fills the field
		// before it clicks.
		assertFalse(search.findViewById(R.id.button_go).isEnabled());
		// The query is in upper case while the loop below looks for "love" in each lower-cased
		// row, so the search must ignore case.
		List<String> rows = searchFor(search, "LOVE");
		// four from the search page, then the same four from the second source
		assertEquals(8, rows.size());
		// Rows from the search page read "number title - artist | length, size, film", with "-" as
		// the film here; the second source's rows join title and artist with a bare "-", give size
		// before length and are numbered on from 5.
		assertEquals("1 Love Runs Deep - The Night Owls | 2:40, 2.45 MB, -", rows.get(0));
		assertEquals("5 Love Runs Deep-The Night Owls | 2.45 MB, 2:40", rows.get(4));
		for (String row : rows) {
			assertTrue(row, row.toLowerCase().contains("love"));
		}

		// the query's reserved characters reach both sources as text
		assertEquals(2, searchFor(search, "tara & chand").size());

		SongFetcher.mp3SkullUrl = "http://127.0.0.1:1/mp3/";
		// the second source answers when the search page can't be read
		assertEquals(Arrays.asList("1 Summer Lights-June Harper | 2.42 MB, 2:38"), searchFor(search, "summer"));
		SongFetcher.pleerSearchUrl = "http://127.0.0.1:1/?q=##@";
		// With both sources unreachable, a fresh screen can only list the eight rows saved for the
		// earlier "LOVE" search, which the lower-case query still finds.
		SearchSongActivity again = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		assertEquals(rows, searchFor(again, "love"));

		// Removing the active network makes the screen offline: even with "love" already saved,
		// the search lists nothing and shows the could-not-fetch toast.
		shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SearchSongActivity offline = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		assertEquals(0, searchFor(offline, "love").size());
		assertEquals(offline.getString(R.string.ERR_MSG_COULD_NOT_FETCH), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previewPlaysTheSongsLinkUntilStopped() {
		SearchSongActivity search = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		searchFor(search, "summer lights");
		ListView list = (ListView) search.findViewById(R.id.listRssItems);
		String link = ((RssItem) list.getAdapter().getItem(0)).getLink();
		assertEquals(server.url() + "/songs/summer-lights.mp3", link);
		// Robolectric's media player only plays a data source that has media info registered; this
		// one lasts 180000 ms and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(180000, 0));

		// A long press on the first row, given a null view and id 0, opens the preview dialog
		// titled "title - artist".
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Summer Lights - June Harper", ((TextView) dialog.findViewById(R.id.dialogtext)).getText().toString());
		View play = dialog.findViewById(R.id.dialogImage);
		View stop = dialog.findViewById(R.id.dialogStopImage);
		View progress = dialog.findViewById(R.id.progressBar1);
		// Play shows the progress bar at once; once the player is ready the stop button appears
		// and both progress and play are hidden, which waitFor polls for.
		play.performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor(() -> stop.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.GONE, play.getVisibility());

		stop.performClick();
		assertEquals(View.VISIBLE, play.getVisibility());
		// The test requires releasePlayer to return true after stop, so a player is still held
		// once playback is stopped.
		assertTrue("released", SongPlayer.releasePlayer());
		// A second play followed by cancel must close the dialog and again leave a player to
		// release.
		play.performClick();
		dialog.findViewById(R.id.dialogButtonCancel).performClick();
		assertFalse(dialog.isShowing());
		assertTrue("released", SongPlayer.releasePlayer());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void bollywoodListsTheWholeListThenItsCache() {
		// Deleting the saved list file makes the first screen fetch the full list rather than read
		// it from the file.
		new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "bwood.json").delete();
		Activity first = Robolectric.buildActivity(BollywoodSongsActivity.class).setup().get();
		finishTasks();
		List<String> rows = rows(first);
		assertEquals(140, rows.size());
		// Numbers run from 1, so the last of 140 rows starts with "140 ".
		assertEquals("140 ", rows.get(139).substring(0, 4));

		Activity second = Robolectric.buildActivity(BollywoodSongsActivity.class).setup().get();
		finishTasks();
		List<String> cached = rows(second);
		assertEquals(99, cached.size());
		assertEquals(rows.get(0), cached.get(0));
		// Bollywood titles join title and artist with a bare "-", so the long press searches for
		// the title with no trailing space, unlike the popular list.
		assertSearchesTitleStart(second, "Sapne Ka Rang");

		// a song without title or description shows neither in a row that showed another song
		ListView list = (ListView) second.findViewById(R.id.listRssItems);
		ArrayAdapter<RssItem> songs = (ArrayAdapter<RssItem>) list.getAdapter();
		songs.add(new RssItem());
		// Row 0's view is handed back as the recycled view, so the empty song's row must clear the
		// texts that row 0 set.
		View row = songs.getView(songs.getCount() - 1, songs.getView(0, null, list), list);
		assertEquals("", text(row, R.id.txtTitle) + text(row, R.id.txtdesc));
	}

	@Test
	public void popularListsTopSongs() {
		Activity popular = Robolectric.buildActivity(PopularAlbumActivity.class).setup().get();
		finishTasks();
		List<String> rows = rows(popular);
		assertEquals(18, rows.size());
		// Popular rows show "title - artist" with the film as the details.
		assertEquals("1 Sapne Ka Rang - Meera Iyer | Jugnu", rows.get(0));
		// The part before "-" in "title - artist" keeps the space before the dash, hence the
		// trailing space in the expected query.
		assertSearchesTitleStart(popular, "Sapne Ka Rang ");
	}

	/** Long-pressing the first song opens Song Search holding the title's part before "-". */
	private static void assertSearchesTitleStart(Activity screen, String query) {
		ListView list = (ListView) screen.findViewById(R.id.listRssItems);
		// Position 0 with a null view; the started intent is read from the shadow activity instead
		// of being launched.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(SearchSongActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(query, started.getStringExtra("searchParam"));
	}

	static List<String> searchFor(SearchSongActivity search, String query) {
		((EditText) search.findViewById(R.id.input_search_query)).setText(query);
		assertTrue(search.findViewById(R.id.button_go).performClick());
		// fetchTask is null when no fetch was started; otherwise the wait lasts until its status
		// is FINISHED, so the rows are read only after the task is done.
		waitFor(() -> search.fetchTask == null || search.fetchTask.getStatus() == BackgroundTask.Status.FINISHED);
		return rows(search);
	}

	/** Each row as "number title | details", or "number title" where it has no details. */
	static List<String> rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.listRssItems);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null recycled view makes getView build a fresh row each time, so no text carries
			// over between rows.
			View row = list.getAdapter().getView(i, null, list);
			// Only rows whose layout has a txtdesc view get the " | details" part, since text
			// would fail on a missing view.
			boolean details = row.findViewById(R.id.txtdesc) != null;
			rows.add(text(row, R.id.txtNo) + " " + text(row, R.id.txtTitle) + (details ? " | " + text(row, R.id.txtdesc) : ""));
		}
		return rows;
	}

	/**
	 * findViewById gives null for a missing id, so reading its text throws a NullPointerException.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
