/*
 * Tests the Play Song screen on real files: listing, moving songs out of the download folder,
 * playing, deleting and setting a ringtone. Each test starts with both folders emptied, writes
 * small files, builds the screen and waits with finishTasks for its list to load. choose then
 * opens the first song's long-press dialog and presses one operation.
 */
package lorlero.expert.apps.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import expert.apps.free.songs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorlero.expert.apps.AppTestCase;
import lorlero.expert.apps.cache.AppConfig;
import lorlero.expert.apps.provider.SongPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlayDownloadSongActivityTest extends AppTestCase {
	/**
	 * Listed songs are read from here, and songs in downloads are moved here when the screen
	 * loads.
	 */
	final File music = new File(AppConfig.musicDir);
	final File downloads = new File(AppConfig.downloadDir);

	@Before
	public void emptyFolders() {
		downloads.mkdirs();
		for (File folder : new File[] { downloads, music }) {
			for (File file : folder.listFiles()) {
				file.delete();
			}
		}
		downloads.mkdirs();
	}

	@Test
	public void listsSongsMovedFromDownloads() throws IOException {
		PlayDownloadSongActivity empty = Robolectric.buildActivity(PlayDownloadSongActivity.class).setup().get();
		finishTasks();
		// With both folders empty, the no-files message is shown.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.nofilemsg).getVisibility());

		downloads.mkdirs();
		write(new File(downloads, "TumSe1234.mp3"));
		write(new File(music, "OldSong5678.mp3"));
		// Of the five files only TumSe1234.mp3 and OldSong5678.mp3 may be listed. So a .txt file,
		// a name with no number and an upper-case extension each stay out.
		write(new File(music, "notes.txt"));
		write(new File(music, "NoNumber.mp3"));
		write(new File(music, "Loud0001.MP3"));
		PlayDownloadSongActivity play = Robolectric.buildActivity(PlayDownloadSongActivity.class).setup().get();
		finishTasks();
		List<String> rows = SongSourcesTest.rows(play);
		// Rows are numbered by position ("1 ", then "2 ") and the listing order isn't fixed, so
		// after sorting either numbering is accepted.
		rows.sort(null);
		assertTrue(rows.toString(), rows.equals(Arrays.asList("1 OldSong5678.mp3", "2 TumSe1234.mp3"))
				|| rows.equals(Arrays.asList("1 TumSe1234.mp3", "2 OldSong5678.mp3")));
		// The downloaded song was moved, not copied, into the music folder.
		assertFalse(new File(downloads, "TumSe1234.mp3").exists());
		assertTrue(new File(music, "TumSe1234.mp3").exists());
		assertEquals(View.GONE, play.findViewById(R.id.nofilemsg).getVisibility());
	}

	@Test
	public void playsTheSongUntilStopped() throws IOException {
		File song = write(new File(music, "PlayMe1234.mp3"));
		PlayDownloadSongActivity play = Robolectric.buildActivity(PlayDownloadSongActivity.class).setup().get();
		finishTasks();
		// Robolectric's media player only prepares sources that have registered info; this one
		// lasts 180000 ms and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play, Uri.parse(song.getPath())),
				new ShadowMediaPlayer.MediaInfo(180000, 0));
		choose(play, R.id.playops);
		Dialog player = ShadowDialog.getLatestDialog();
		assertEquals("PlayMe1234.mp3", SongSourcesTest.text(player.findViewById(R.id.dialogtext).getRootView(), R.id.dialogtext));
		View stop = player.findViewById(R.id.dialogStopImage);
		// The stop image appears once playback starts, and the progress bar is then hidden.
		waitFor(() -> stop.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, player.findViewById(R.id.progressBar1).getVisibility());
		stop.performClick();
		assertEquals(View.VISIBLE, player.findViewById(R.id.dialogImage).getVisibility());
		// releasePlayer must return true after stop, and again after playing and cancelling the
		// dialog.
		assertTrue("released", SongPlayer.releasePlayer());
		player.findViewById(R.id.dialogImage).performClick();
		player.findViewById(R.id.dialogButtonCancel).performClick();
		assertTrue("released", SongPlayer.releasePlayer());
	}

	@Test
	public void deleteRemovesTheSong() throws IOException {
		write(new File(music, "Gone1234.mp3"));
		write(new File(music, "Stays1234.mp3"));
		PlayDownloadSongActivity play = Robolectric.buildActivity(PlayDownloadSongActivity.class).setup().get();
		finishTasks();
		// Rows start with their number and a space, so substring(2) leaves the first row's file
		// name.
		String title = SongSourcesTest.rows(play).get(0).substring(2);
		choose(play, R.id.deleteops);
		// The delete and the refreshed list finish in background work, so wait before checking.
		finishTasks();
		assertFalse(new File(music, title).exists());
		assertEquals(1, SongSourcesTest.rows(play).size());
		assertEquals("Song deleted :" + title, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsTheSongAsRingtone() throws IOException {
		File song = write(new File(music, "Ring1234.mp3"));
		// Registered under the media store authority, so the screen's insert lands in this
		// provider.
		MediaStandIn media = Robolectric.buildContentProvider(MediaStandIn.class).create(MediaStore.AUTHORITY).get();
		PlayDownloadSongActivity play = Robolectric.buildActivity(PlayDownloadSongActivity.class).setup().get();
		finishTasks();
		choose(play, R.id.ringtoneops);
		assertEquals(1, media.rows.size());
		ContentValues entry = media.rows.get(0);
		assertEquals(song.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(true, entry.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		// The default ringtone must be the URI that insert returned.
		assertEquals(media.uris.get(0), RingtoneManager.getActualDefaultRingtoneUri(play, RingtoneManager.TYPE_RINGTONE));
		assertEquals("Song[Ring1234.mp3] is set as ringtone successfully ", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The device's media store where apps give a file's path, as on the older Android versions that
	 * the app supports; Robolectric's own accepts no path.
	 */
	public static final class MediaStandIn extends ContentProvider {
		/**
		 * Inserted values and the URIs handed back for them, kept in the same order.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();
		final List<Uri> uris = new ArrayList<Uri>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids count from 1: the first insert returns the table URI with 1 appended.
			uris.add(ContentUris.withAppendedId(uri, rows.size()));
			return uris.get(uris.size() - 1);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/mpeg";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Long-presses the first song and picks the operation. */
	private static void choose(PlayDownloadSongActivity play, int operation) {
		ListView list = (ListView) play.findViewById(R.id.listRssItems);
		// Long-presses row 0 through the listener itself, with a null view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(operation).performClick();
	}

	private static File write(File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Three bytes are written, so the file exists and isn't empty.
			out.write(new byte[] { 1, 2, 3 });
		}
		return file;
	}
}
