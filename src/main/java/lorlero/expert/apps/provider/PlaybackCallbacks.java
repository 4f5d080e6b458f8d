/*
 * Declares a callback for being told that an RSS item's song is ready.
 */
package lorlero.expert.apps.provider;

import lorlero.expert.apps.rss.RssItem;

public final class PlaybackCallbacks {

	public interface SongReadyListener {
		
		void onSongReady(RssItem rssItem);
		
		
	}
}
