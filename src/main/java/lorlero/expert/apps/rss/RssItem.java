/*
 * Holds one feed item's title, description, link, author, category and a short sequence number,
 * with plain getters and setters and no checks. Fields a constructor doesn't take stay null, and
 * seqNo stays 0.
 */
package lorlero.expert.apps.rss;

public final class RssItem {
	private String category;
	private String title;
	private String author;
	private String description;
	private String link;

	public RssItem() {

	}
	/**
	 * A short, so values range from -32768 to 32767.
	 */
	private short seqNo;

	public RssItem(final String title, final short seqNo) {
		this.title = title;
		this.seqNo = seqNo;
	}

	public RssItem(final String title, final String description, final String link) {
		this.title = title;
		this.description = description;
		this.link = link;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(final String title) {
		this.title = title;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(final String description) {
		this.description = description;
	}

	public final String getLink() {
		return link;
	}

	public final void setLink(final String link) {
		this.link = link;
	}

	public final short getSeqNo() {
		return seqNo;
	}

	public final void setSeqNo(final short seqNo) {
		this.seqNo = seqNo;
	}

	public final String getAuthor() {
		return author;
	}

	public final void setAuthor(final String author) {
		this.author = author;
	}

	public final String getCategory() {
		return category;
	}

	public final void setCategory(final String category) {
		this.category = category;
	}

	@Override
	public final String toString() {
		// Author and category are left out of this text.
		return " { " + "itemTitle :" + title + ", itemDescription :" + description + ", itemLink : " + link + ", itemSeqNo : " + seqNo + "}";
	}

}
