/*
 * Base class for the app's Robolectric tests. @Before points every address at one shared
 * SongServer and resets the state that tests change. waitFor and finishTasks let a test wait for
 * work that ends on the main thread.
 */
package lorlero.expert.apps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import lorlero.expert.apps.cache.AppConfig;
import lorlero.expert.apps.cache.BackgroundTask;
import lorlero.expert.apps.cache.SongFetcher;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import songserver.SongServer;

/**
 * Runs the app under Robolectric against the stand-in song server, with the storage mounted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Started once, then reused by every later test in the JVM.
	 */
	protected static SongServer server;

	@Before
	public void useServer() throws IOException {
		if (server == null) {
			server = SongServer.start(0);
		}
		// Redone before each test because tests overwrite these static addresses, as
		// HomeActivityTest does with versionUrl.
		pointAppAt(server);
		// startOffersNothingForSameVersionOrBadReply treats 1 as the installed version;
		// startOffersNewerVersion raises it to 2.
		server.setVersionCode(1);
		AppConfig.lastSearchQuery = null;
		// Downloads need mounted storage, and pressesWithoutACardLeaveNoRowBehind unmounts it
		// partway through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The settings that point every address of the app at the server. */
	public static void pointAppAt(SongServer server) {
		SongFetcher.mp3SkullUrl = server.url() + "/mp3/";
		SongFetcher.pleerSearchUrl = server.url() + "/browser-extension/search?q=##@&limit=20";
		SongFetcher.popularSongsUrl = server.url();
		SongFetcher.remoteJsonUrl = server.url() + "/geet/geetlist.json";
		SongFetcher.versionUrl = server.url() + "/version.json";
	}

	/** Delivers the main thread's messages until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs the main looper's queued messages, such as download progress posted
			// through the service's handler, before each check. The 10 ms sleep gives other
			// threads time between checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails once 20 seconds pass without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the background tasks started so far have ended and told the screens. */
	public static void finishTasks() {
		// A one-element array lets the task set a flag that the lambda reads; a plain local
		// couldn't be changed, since lambdas need effectively final variables.
		final boolean[] done = new boolean[1];
		new BackgroundTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void... params) {
				return null;
			}

			@Override
			public void onPostExecute() {
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0]);
	}
}
