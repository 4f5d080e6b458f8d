/*
 * Pairs a bitmap thumbnail with its title; both are set in the constructor and have no setters.
 */
package lorlero.expert.apps.rss;

import android.graphics.Bitmap;

public final class ThumbnailItem {
	private String title;
	private Bitmap thumbnail;

	public ThumbnailItem(Bitmap thumbnail, String title) {
		this.title = title;
		this.thumbnail = thumbnail;
	}

	public final String getTitle() {
		return title;
	}

	public final Bitmap getThumbnail() {
		return thumbnail;
	}
}
