package lorlero.expert.apps.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorlero.expert.apps.AppTestCase;
import lorlero.expert.apps.provider.PlaybackCallbacks.SongReadyListener;
import lorlero.expert.apps.rss.RssItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTestCase {
	/**
	 * One day in milliseconds, 86,400,000, used to backdate cache files.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;
	final Context context = RuntimeEnvironment.getApplication();
	final List<RssItem> heard = new ArrayList<RssItem>();
	final SongReadyListener listener = heard::add;

	@Test
	public void recentSearchCacheKeepsElevenNewestFirst() {
		TrackStore.saveSearch("love", songs("Old Love"), context);
		TrackStore.saveSearch("rain", songs("Rain Song"), context);
		TrackStore.saveSearch("Love", songs("New Love"), context);
		// Saving "Love" replaces the "love" entry regardless of case, keeps the new spelling and
		// moves it to the front, ahead of "rain".
		assertEquals(Arrays.asList("Love", "rain"), keys());
		List<RssItem> love = TrackStore.loadSearch("LOVE", context);
		assertEquals("New Love", love.get(0).getTitle());
		assertEquals("http://songs/New Love.mp3", love.get(0).getLink());
		// loadSearch gives back the saved title and link and numbers the songs from 1, although
		// songs sets no number.
		assertEquals(1, love.get(0).getSeqNo());

		for (int i = 1; i <= 10; i++) {
			TrackStore.saveSearch("query " + i, songs("Song " + i), context);
		}
		// Ten more saves make twelve distinct keys; only the eleven newest stay, so the oldest,
		// "rain", is dropped while the newer "Love" survives.
		assertEquals(11, keys().size());
		assertEquals("query 10", keys().get(0));
		assertNull(TrackStore.loadSearch("rain", context));
		assertEquals("New Love", TrackStore.loadSearch("love", context).get(0).getTitle());

		// a query of 26 or more characters is kept under its first 24
		List<RssItem> found = SongFetcher.searchSongs("Love Runs Deep The Night Owls", "test", listener, context);
		assertEquals(2, found.size());
		// The saved key is also lower-cased, unlike the keys saveSearch kept as given, and is 24
		// characters long: "love runs deep the night".
		assertEquals("love runs deep the night", keys().get(0));
		SongFetcher.mp3SkullUrl = "http://127.0.0.1:1/mp3/";
		// With the search page unreachable, a query that shares the same first 24 characters still
		// yields two songs.
		assertEquals(2, SongFetcher.searchSongs("Love Runs Deep The Nightingale", "test", listener, context).size());
	}

	@Test
	public void parseTracksReadsTitlesDetailsAndNumbers() {
		// The two shorts are an offset for the sequence numbers and a cap on the count: 20 makes
		// the first track number 21, and the cap of 10 is never reached here.
		List<RssItem> tracks = TrackStore.parseTracks("{\"tracks\":["
				+ "{\"track\":\" Song \",\"artist\":\" Band \",\"file\":\"http://x/My Song.mp3\",\"length\":\"245\",\"size\":\"5242880\"},"
				+ "{\"track\":\"Title#$Notes\",\"file\":\"\"},"
				+ "{\"track\":\"No Size\",\"length\":\"60\"},"
				+ "{\"track\":\"Never Read\"}]}", (short) 20, (short) 10);
		// a length without a size is a JSON error: the list ends before that track
		assertEquals(2, tracks.size());
		// Track and artist are trimmed and joined with a bare "-"; spaces in the file URL become
		// %20.
		assertEquals("Song-Band", tracks.get(0).getTitle());
		assertEquals("http://x/My%20Song.mp3", tracks.get(0).getLink());
		// 245 seconds show as minutes and seconds without padding, 4:5, and 5242880 bytes as
		// 5242880 / 1048576 = 5.00 MB in the default locale's number format.
		assertEquals(String.format("%.2f", 5.0f) + " MB,   4:5", tracks.get(0).getDescription());
		assertEquals(21, tracks.get(0).getSeqNo());
		// A "#$" in the track splits it into title and description; the empty file does not stop
		// the parse.
		assertEquals("Title", tracks.get(1).getTitle());
		assertEquals("Notes", tracks.get(1).getDescription());
		assertEquals(22, tracks.get(1).getSeqNo());

		StringBuilder many = new StringBuilder("{\"tracks\":[");
		for (int i = 0; i < 200; i++) {
			many.append(i == 0 ? "" : ",").append("{\"track\":\"Song ").append(i).append("\"}");
		}
		assertEquals(200, TrackStore.parseTracks(many + "]}", (short) 0, (short) 1000).size());
		// The third argument caps the list: 200 tracks give all 200 under a cap of 1000, and 5
		// under a cap of 5.
		assertEquals(5, TrackStore.parseTracks(many + "]}", (short) 0, (short) 5).size());
		// a length that is no whole number ends the list there too
		assertEquals(1, TrackStore.parseTracks("{\"tracks\":[{\"track\":\"A\"},{\"track\":\"B\",\"length\":\"4:05\"}]}",
				(short) 0, (short) 10).size());

		File saved = new File(context.getExternalCacheDir(), "saved.json");
		// Saving the two parsed tracks and parsing the file again gives the same titles and
		// descriptions, so saveTracks writes the form that parseTracks reads.
		TrackStore.saveTracks(saved, tracks.subList(0, 2));
		List<RssItem> back = TrackStore.parseTracks(new String(readAll(saved)), (short) 0, (short) 10);
		assertEquals(2, back.size());
		assertEquals("Song-Band", back.get(0).getTitle());
		assertEquals(tracks.get(0).getDescription(), back.get(0).getDescription());
		assertEquals("Notes", back.get(1).getDescription());
	}

	@Test
	public void bollywoodListRefetchedAfterFourDaysTopSongsAfterTwo() {
		assertEquals(140, SongFetcher.loadSongCache("test", listener, context).size());
		File list = SongFetcher.getCacheFile("bwood.json", context);
		// From here the list can only come from the file, since the remote list URL cannot answer.
		SongFetcher.remoteJsonUrl = "http://127.0.0.1:1/geetlist.json";
		list.setLastModified(System.currentTimeMillis() - 3 * DAY);
		assertEquals(140, SongFetcher.loadSongCache("test", listener, context).size());
		list.setLastModified(System.currentTimeMillis() - 5 * DAY);
		// A file five days old is no longer used and the refetch fails, so nothing is listed; at
		// three days it still counted as fresh, so the limit lies between the two.
		assertEquals(0, SongFetcher.loadSongCache("test", listener, context).size());

		// the top songs come back from the file only while it is fresh
		heard.clear();
		// A fresh fetch of top songs returns an empty list yet hands all 18 to the listener.
		assertEquals(0, SongFetcher.loadPopularSongs("test", listener, context).size());
		assertEquals(18, heard.size());
		File top = SongFetcher.getCacheFile("popularrelease.json", context);
		top.setLastModified(System.currentTimeMillis() - DAY);
		assertEquals(18, SongFetcher.loadPopularSongs("test", listener, context).size());
		// A file one day old is read back and its 18 songs reach the listener again, the first
		// with the same link as before.
		assertEquals(heard.get(0).getLink(), heard.get(18).getLink());
		top.setLastModified(System.currentTimeMillis() - 3 * DAY);
		assertEquals(0, SongFetcher.loadPopularSongs("test", listener, context).size());
		// At three days the file is no longer returned and the listener hears 18 more, 18 + 18 +
		// 18 = 54 in all.
		assertEquals(54, heard.size());
	}

	@Test
	public void lastLocationIsTheNewerFix() {
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(locations).setProviderEnabled(provider, true);
			Location fix = new Location(provider);
			fix.setTime(provider.equals(LocationManager.GPS_PROVIDER) ? 1000 : 2000);
			shadowOf(locations).setLastKnownLocation(provider, fix);
		}
		// The GPS fix is at time 1000 and the network fix at 2000, so the newer network fix is
		// returned.
		assertEquals(LocationManager.NETWORK_PROVIDER, SongFetcher.getLastLocation(context).getProvider());
	}

	@Test
	public void backgroundTaskRunsOnceAndCancelSkipsPostExecute() {
		final List<String> calls = new ArrayList<String>();
		BackgroundTask<Void, Void, Void> task = new BackgroundTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void... params) {
				try {
					// The long sleep keeps the task running while the test calls execute again and
					// then cancels it.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					calls.add("interrupted");
				}
				return null;
			}

			@Override
			public void onPostExecute() {
				calls.add("post");
			}

			@Override
			public void onCancelled() {
				calls.add("cancelled");
			}
		};
		task.execute();
		try {
			// A task runs only once: a second execute throws IllegalStateException.
			task.execute();
			fail("second execute");
		} catch (IllegalStateException expected) {
		}
		waitFor(() -> true);
		// Cancelling a running task succeeds; after the tasks finish, onCancelled has run and
		// onPostExecute has not.
		assertTrue(task.cancel());
		assertTrue(task.isCancelled());
		finishTasks();
		assertTrue(calls.toString(), calls.contains("cancelled"));
		assertFalse(calls.contains("post"));
	}

	private List<String> keys() {
		List<String> keys = new ArrayList<String>();
		for (SearchEntry entry : SearchCache.loadSearches(context)) {
			keys.add(entry.searchKey);
		}
		return keys;
	}

	private static List<RssItem> songs(String title) {
		return new ArrayList<RssItem>(Arrays.asList(new RssItem(title, "desc", "http://songs/" + title + ".mp3")));
	}

	private static byte[] readAll(File file) {
		try {
			return java.nio.file.Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			// An unreadable file fails the test with an AssertionError instead of a checked
			// exception.
			throw new AssertionError(e);
		}
	}
}
