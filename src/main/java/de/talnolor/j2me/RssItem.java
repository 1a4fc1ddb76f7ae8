/*
 * Holds one news item's texts, link and date, which RssChannel fills while parsing or reading its
 * store; its list row shows only the title.
 */
package de.talnolor.j2me;

/**
 * One unread news item of an RssChannel. date is the pubDate in millis, -1 when it has none.
 */
public final class RssItem {
	String title = "";
	String description = "";
	String link = null;
	long date = -1;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public SelectableTextRow createListItem() {
		return new SelectableTextRow(title);
	}
}
