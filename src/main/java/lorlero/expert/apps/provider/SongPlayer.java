/*
 * Plays one song at a time through a single static MediaPlayer shared by all callers: either a
 * file under AppConfig.musicDir or an RssItem's link. The static prepared flag gates loading. Each
 * play method loads a song only while the flag is false and returns false when it loads one. It
 * returns true if a song is already loaded. releasePlayer frees the player and clears the flag, so
 * it must run before another song can load, and ensurePlayer builds a new player after a release.
 */
package lorlero.expert.apps.provider;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;

import lorlero.expert.apps.cache.AppConfig;
import lorlero.expert.apps.rss.RssItem;

public final class SongPlayer {

	private static MediaPlayer player;
	private static boolean prepared;
	static {
		player = new MediaPlayer();
	}

	public SongPlayer() {
	}

	private static void ensurePlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
	}

	public static boolean playUrl(String songName, Context context, final ImageView playIcon, final ProgressBar progress) throws IOException {
		if (!prepared) {
			ensurePlayer();
			// A song that failed to load leaves its source set, so the player is cleared first.
			player.reset();
			Uri uri = Uri.parse(AppConfig.musicDir + "/" + songName);
			System.out.println(AppConfig.musicDir + "/" + songName);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(context, uri);
			player.prepare();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					progress.setVisibility(View.GONE);
					playIcon.setVisibility(View.VISIBLE);
					mp.start();

				}
			});
			prepared = true;
			return false;
		} else {
			return true;
		}

	}

	public static boolean playSong(final ImageView playIcon, final ProgressBar progress, RssItem rssItem) throws IOException {
		if (!prepared) {
			ensurePlayer();
			player.reset();
			player.setDataSource(rssItem.getLink());

			// prepareAsync returns at once, so the listener below hides the progress bar, shows
			// the icon and starts playback when the stream is ready.
			player.prepareAsync();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					progress.setVisibility(View.GONE);
					playIcon.setVisibility(View.VISIBLE);
					mp.start();

				}
			});
			// The flag is set before preparation finishes, so a second call during loading returns
			// true.
			prepared = true;
			return false;
		} else {
			return true;
		}
	}

	public static boolean releasePlayer() {
		// It returns true when nothing was loaded, and false after the player is freed.
		if (prepared && player != null) {
			player.release();
			player = null;
			prepared = false;
			return false;
		} else {
			return true;
		}
	}
}
