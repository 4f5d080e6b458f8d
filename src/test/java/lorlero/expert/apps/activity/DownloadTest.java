/*
 * Drives SongDownloadActivity and SongDownloadingService together against the song server.
 * startDownload presses the screen's button, then creates the service with the intent the screen
 * asked for, because Robolectric records started services without running them. waitFor then lets
 * the download threads' posts reach the screens. Rows are found by the start of the saved name,
 * since saved names carry four digits and ".mp3". Notifications are read by id: 1 for downloads, 2
 * for failures.
 */
package lorlero.expert.apps.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import expert.apps.free.songs.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import lorlero.expert.apps.AppTestCase;
import lorlero.expert.apps.cache.AppConfig;
import lorlero.expert.apps.provider.SongDownloadingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.startapp.android.publish.StartAppAd;

public class DownloadTest extends AppTestCase {

	@Test
	public void downloadSavesSongsWithProgressAndNotifies() throws Exception {
		SearchSongActivity search = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		SongSourcesTest.searchFor(search, "love");
		// Counts interstitials instead of showing them; showAd returns false, as if none was
		// shown.
		final int[] adsShown = new int[1];
		search.ad = new StartAppAd(search) {
			@Override
			public boolean showAd() {
				adsShown[0]++;
				return false;
			}
		};
		// With the counter at 1, three downloads from the dialog must show exactly one ad.
		SearchSongActivity.adCounter = 1;
		// the Downloads screen opened from home, with no row of its own
		SongDownloadActivity watching = Robolectric.buildActivity(SongDownloadActivity.class).setup().get();
		// Each dialog press opens a Downloads screen with that result's title and link, and each
		// of these two screens starts one download.
		SongDownloadActivity first = Robolectric.buildActivity(SongDownloadActivity.class, downloadFromDialog(search, 0)).setup().get();
		startDownload(first);
		SongDownloadActivity second = Robolectric.buildActivity(SongDownloadActivity.class, downloadFromDialog(search, 1)).setup().get();
		startDownload(second);
		// an interstitial on every other download from the search dialog
		downloadFromDialog(search, 2);
		assertEquals(1, adsShown[0]);

		// The second screen's rows come from the service's whole-list broadcasts, so it shows both
		// downloads. Each completion raises the count in notification 1, first 1 then 2.
		waitFor(() -> progress(second, "LoveRunsDeep-TheNigh") == 100);
		assertEquals("1 Song downloaded", title(second, 1));
		assertEquals("Complete 100 %", status(second, "LoveRunsDeep-TheNigh"));
		waitFor(() -> progress(second, "GoldenHourLove-JuneH") == 100);
		assertEquals("2 Song downloaded", title(second, 1));
		// The screen that started the other download, and the one that started none, see the same
		// ends through the same broadcasts.
		assertEquals(100, progress(first, "GoldenHourLove-JuneH"));
		assertEquals(100, progress(watching, "LoveRunsDeep-TheNigh"));
		// The saved file must equal the served bytes exactly, so no buffer was dropped or written
		// twice.
		try (InputStream served = new URL(server.url() + "/songs/love-runs-deep.mp3").openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(file("LoveRunsDeep-TheNigh").toPath()));
		}

		PlayDownloadSongActivity play = Robolectric.buildActivity(PlayDownloadSongActivity.class).setup().get();
		// The Play Song screen loads its list in a background task, so wait for it before reading
		// rows.
		finishTasks();
		String songs = SongSourcesTest.rows(play).toString();
		assertTrue(songs, songs.contains("LoveRunsDeep-TheNigh") && songs.contains("GoldenHourLove-JuneH"));
	}

	@Test
	public void missingSongEndsFailedWithoutFile() {
		// A link for which the server has no song.
		SongDownloadActivity download = Robolectric.buildActivity(SongDownloadActivity.class, new Intent()
				.putExtra("songTitle", "Missing Song").putExtra("songUrl", server.url() + "/songs/missing-song.mp3")).setup().get();
		startDownload(download);
		// The download ends at -1, is counted in failure notification 2, and leaves no file.
		waitFor(() -> progress(download, "MissingSong") == -1);
		assertEquals("Failed -1 %", status(download, "MissingSong"));
		assertEquals("1 Song download Failed", title(download, 2));
		assertEquals(null, file("MissingSong"));
	}

	@Test
	public void savedNameTakesTheExtensionFromTheLinksPath() {
		// One link has a query after ".mp3" and one has no extension in its path. Both must give
		// the title without spaces, four digits and ".mp3".
		String[] links = { server.url() + "/songs/sapne-ka-rang.mp3?id=1", "http://localhost/get?id=5" };
		for (String link : links) {
			SongDownloadActivity download = Robolectric.buildActivity(SongDownloadActivity.class, new Intent()
					.putExtra("songTitle", "Sapne Ka Rang").putExtra("songUrl", link)).setup().get();
			download.findViewById(R.id.downloadBtn).performClick();
			// Only the service intent is read; no service runs, so nothing is downloaded.
			String name = shadowOf(download).getNextStartedService().getStringExtra("songSaveName");
			assertTrue(name, name.matches("SapneKaRang\\d{4}\\.mp3"));
		}
	}

	@Test
	public void pressesWithoutACardLeaveNoRowBehind() {
		SongDownloadActivity download = Robolectric.buildActivity(SongDownloadActivity.class, new Intent()
				.putExtra("songTitle", "Kinara Ho Gaya").putExtra("songUrl", server.url() + "/songs/kinara-ho-gaya.mp3")).setup().get();
		// Without storage, each press only shows the toast and starts no service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// more rows than this run starts downloads
		for (int i = 0; i < 20; i++) {
			download.findViewById(R.id.downloadBtn).performClick();
		}
		assertEquals("There is no external SD card available", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		startDownload(download);
		waitFor(() -> progress(download, "KinaraHoGaya") == 100);
		ListAdapter rows = ((ListView) download.findViewById(R.id.list)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// A row with no name would be a press that started nothing.
			assertNotNull(((SongDownloadActivity.DownloadEntry) rows.getItem(i)).songName);
		}
		// the full list of a service that has run one download
		LocalBroadcastManager.getInstance(download).sendBroadcast(new Intent(SongDownloadingService.PROGRESS_ACTION)
				.putExtra("oneshot", true).putExtra("position", new int[] { 0 }).putExtra("progress", new int[] { 100 })
				.putExtra("songName", new String[] { "KinaraHoGaya1234.mp3" }));
		// The whole list replaces the screen's rows, so one download in it leaves exactly one row,
		// whatever presses came before.
		assertEquals(1, rows.getCount());
	}

	@Test
	public void cancelledDownloadEndsWithoutFile() {
		SongDownloadActivity download = Robolectric.buildActivity(SongDownloadActivity.class, new Intent()
				.putExtra("songTitle", "Sapne Ka Rang").putExtra("songUrl", server.url() + "/songs/sapne-ka-rang.mp3")).setup().get();
		startDownload(download);
		// Waits until the thread is inside its read loop, where the cancel flag is checked.
		waitFor(() -> progress(download, "SapneKaRang") > 0);
		// The cancel image asks the service to cancel this row's position.
		row(download, "SapneKaRang").findViewById(R.id.downloadCancelImage).performClick();
		waitFor(() -> progress(download, "SapneKaRang") == -100);
		assertEquals("Cancel -100 %", status(download, "SapneKaRang"));
		// Polls the folder until no file with that name is left.
		waitFor(() -> file("SapneKaRang") == null);
	}

	@Test
	public void searchFinishesWhileADownloadRuns() {
		SongDownloadActivity download = Robolectric.buildActivity(SongDownloadActivity.class, new Intent()
				.putExtra("songTitle", "Zindagi Ke Paar").putExtra("songUrl", server.url() + "/songs/zindagi-ke-paar.mp3")).setup().get();
		startDownload(download);
		waitFor(() -> progress(download, "ZindagiKePaar") > 0);
		SearchSongActivity search = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		// The search returns its six results while the download is still below 100, so search work
		// doesn't wait for the download thread.
		assertEquals(6, SongSourcesTest.searchFor(search, "dil").size());
		assertTrue(progress(download, "ZindagiKePaar") < 100);
		waitFor(() -> progress(download, "ZindagiKePaar") == 100);
		assertEquals("Complete 100 %", status(download, "ZindagiKePaar"));
	}

	/** Long-presses a result and presses Download in its dialog. */
	private static Intent downloadFromDialog(SearchSongActivity search, int position) {
		ListView list = (ListView) search.findViewById(R.id.listRssItems);
		// Calls the long-press listener directly, with a null view and the id equal to the
		// position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialogDownload).performClick();
		// Download in the dialog starts SongDownloadActivity from the search screen; that intent
		// is returned so the test can build the screen.
		return shadowOf(search).getNextStartedActivity();
	}

	/** Presses the Download button, and starts the service as the system would. */
	private static void startDownload(SongDownloadActivity download) {
		download.findViewById(R.id.downloadBtn).performClick();
		Intent service = shadowOf(download).getNextStartedService();
		// startCommand(0, 1) passes flags 0 and start id 1, so onStartCommand runs once with the
		// button's intent.
		Robolectric.buildService(SongDownloadingService.class, service).create().startCommand(0, 1);
	}

	/** The progress of the screen's row for that song, or -2 when it has none. */
	private static int progress(SongDownloadActivity download, String song) {
		ListAdapter rows = ((ListView) download.findViewById(R.id.list)).getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			SongDownloadActivity.DownloadEntry entry = (SongDownloadActivity.DownloadEntry) rows.getItem(i);
			if (entry.songName != null && entry.songName.startsWith(song)) {
				return entry.progress;
			}
		}
		// -2 is outside every value a row can hold (0 to 100, -1 or -100), so waiting on a row
		// that doesn't exist never matches by accident.
		return -2;
	}

	private static View row(SongDownloadActivity download, String song) {
		ListView list = (ListView) download.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row that shows the entry's current
			// state.
			View row = list.getAdapter().getView(i, null, list);
			if (SongSourcesTest.text(row, R.id.txtSongName).startsWith(song)) {
				return row;
			}
		}
		throw new AssertionError("no row for " + song);
	}

	private static String status(SongDownloadActivity download, String song) {
		View row = row(download, song);
		// Joins the status text and the percentage text; for example "Complete" and "100 %" give
		// "Complete 100 %".
		return SongSourcesTest.text(row, R.id.taskstatus) + " " + SongSourcesTest.text(row, R.id.textView);
	}

	private static String title(Context context, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(id);
		// The title of the notification posted under that id, such as "2 Song downloaded" after
		// two completions.
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/** The downloaded file whose name starts so, or null. */
	private static File file(String song) {
		File[] files = new File(AppConfig.downloadDir).listFiles();
		// listFiles returns null when the folder doesn't exist yet, which counts as no files.
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().startsWith(song)) {
				return file;
			}
		}
		return null;
	}
}
