/*
 * One static, growing list of downloads is shared by every start of the service and by
 * cancelDownload. onStartCommand appends a SongDownload thread, broadcasts the whole list and
 * starts the thread. The thread streams into its file and passes each percentage, and finally its
 * end, to the main thread through publish. publish stores the value and broadcasts it; on an end
 * it also resends the whole list, notifies, and stops the service once nothing is still running.
 * notifier and appContext are used by those steps, so they must be set before the first start.
 */
package lorlero.expert.apps.provider;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lorlero.expert.apps.cache.AppConfig;

/**
 * Downloads each started "url" into AppConfig.downloadDir under its "songSaveName", each on a
 * thread of its own beside the screens' BackgroundTasks, and reports every download to
 * SongDownloadActivity through local broadcasts of PROGRESS_ACTION. A download ends at 100
 * (complete), -1 (failed) or -100 (cancelled); a failed or cancelled one leaves no file.
 */
public class SongDownloadingService extends Service {

	public static final String PROGRESS_ACTION = "lorlero.expert.apps.provider.SongDownloadingService.PROGRESS";

	/**
	 * Set by SongDownloadActivity before any download starts.
	 */
	public static DownloadNotifier notifier;
	/**
	 * send() needs it for LocalBroadcastManager, so it must be set before the first broadcast.
	 */
	public static Context appContext;

	/**
	 * Every download this process has started, each at its row position.
	 */
	private static final List<SongDownload> downloads = new ArrayList<SongDownload>();

	/**
	 * Brings each download's progress and end to the main thread, where the screens are.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Downloads take positions in the order they start. The full list sent below then has one
		// row for each download, so every screen holds this one's row; a screen's own new row
		// ("files" - 1) may be one that started nothing, such as a press without a card.
		int position = downloads.size();
		SongDownload download = new SongDownload(intent.getStringExtra("url"), intent.getStringExtra("songSaveName"), position);
		downloads.add(download);
		sendAll();
		download.start();
		// With START_NOT_STICKY the system doesn't recreate the service after killing it, so no
		// download is restarted.
		return START_NOT_STICKY;
	}

	/**
	 * Stops the download at that row position; it then ends as cancelled.
	 */
	public static void cancelDownload(int position) {
		// Matches by position; an unknown position changes nothing. Only the download loop and the
		// line computing complete read the flag, so a download whose result is already decided
		// ends as it would have.
		for (SongDownload download : downloads) {
			if (download.position == position) {
				download.cancel();
			}
		}
	}

	private static void send(Intent intent) {
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}

	/**
	 * The "oneshot" shape: the last state of every download, so each row shows it.
	 */
	private static void sendAll() {
		// downloads is only ever appended to, so each position equals its index. The three arrays
		// line up: entry i of each describes download i.
		int[] position = new int[downloads.size()];
		int[] progress = new int[downloads.size()];
		String[] songName = new String[downloads.size()];
		for (int i = 0; i < downloads.size(); i++) {
			position[i] = downloads.get(i).position;
			progress[i] = downloads.get(i).progress;
			songName[i] = downloads.get(i).songName;
		}
		send(new Intent(PROGRESS_ACTION).putExtra("oneshot", true).putExtra("position", position)
				.putExtra("progress", progress).putExtra("songName", songName));
	}

	private void stopWhenIdle() {
		for (SongDownload download : downloads) {
			// Progress 0 to 99 means running. A just-appended download holds 0, so it counts as
			// running before its thread publishes anything.
			if (download.progress >= 0 && download.progress < 100) {
				return;
			}
		}
		stopSelf();
	}

	private final class SongDownload extends Thread {
		final String url;
		final String songName;
		final int position;
		final File file;
		/**
		 * 0 to 100 while it runs, then 100, -1 or -100.
		 */
		volatile int progress;
		/**
		 * Written on the main thread by cancelDownload and read by the download thread; volatile
		 * makes the write visible to the loop.
		 */
		volatile boolean cancelled;

		SongDownload(String url, String songName, int position) {
			this.url = url;
			this.songName = songName;
			this.position = position;
			// The path is fixed before the thread runs, so the delete on failure targets the right
			// file even when no connection was made.
			this.file = new File(AppConfig.downloadDir, songName);
		}

		void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			boolean complete = false;
			try {
				new File(AppConfig.downloadDir).mkdirs();
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				// A read that stalls for 17 seconds throws, and the download ends at -1.
				connection.setReadTimeout(17000);
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// -1 when the server sends no length. Then no percentages are published, and
					// the download counts as complete once the stream ends.
					long length = connection.getContentLength();
					long done = 0;
					int percent = 0;
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int len;
					// The flag is checked before each read of up to 8192 bytes, so a cancel takes
					// effect within one buffer.
					while (!cancelled && (len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
						done += len;
						// Publishes only when the whole percentage changes and the end isn't
						// reached. Example: 250 of 1000 bytes gives 25, while 1000 of 1000 sends
						// nothing here, so 100 only ever comes from the final publish.
						if (length > 0 && done * 100 / length != percent && done < length) {
							percent = (int) (done * 100 / length);
							publish(percent);
						}
					}
					in.close();
					out.close();
					// A stream that stops short of length, or a cancel, counts as not complete.
					complete = !cancelled && (length < 0 || done == length);
				}
				connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Also reached after any exception, so a failed or cancelled download never leaves a
			// partial file behind.
			if (!complete) {
				file.delete();
			}
			// Cancel wins over failure: a cancelled download that also hit an error ends at -100.
			publish(complete ? 100 : cancelled ? -100 : -1);
		}

		/**
		 * Sends a progress, or the end (100, -1 or -100), from the main thread.
		 */
		private void publish(final int value) {
			// progress is only written here on the main thread, where sendAll and stopWhenIdle
			// also read it, so they see the values in the order they were published.
			handler.post(new Runnable() {
				public void run() {
					progress = value;
					send(new Intent(PROGRESS_ACTION).putExtra("position", position).putExtra("progress", progress)
							.putExtra("songName", songName));
					if (value >= 0 && value < 100) {
						return;
					}
					// An end resends the whole list, so a screen that missed single updates still
					// gets the final state. -100 gets no notification.
					sendAll();
					if (value == 100) {
						notifier.notifyDownloaded(songName);
					} else if (value == -1) {
						notifier.notifyFailed(songName);
					}
					stopWhenIdle();
				}
			});
		}
	}
}
