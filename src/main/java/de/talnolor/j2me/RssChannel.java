/*
 * Keeps one RSS channel's settings and unread items and stores both under the channel id, in
 * "rsschannels" and "rssitems". save writes the settings and setId reads them back in the same
 * field order; getItems reads the items lazily and save(true) writes them. load downloads the feed
 * and passes it to XmlParser, which calls handle for each element. New items collect in newItems
 * and are then put before the unread ones, and lastDate moves to the newest pubDate seen.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A news channel of the channel list. Its settings are stored under its id in "rsschannels", its
 * unread items in "rssitems". load() fetches the RSS feed at link and adds the items newer than the
 * newest pubDate seen before (undated items when their link is not listed yet).
 */
public final class RssChannel implements ActionHandler {
	private String id;
	private String link;
	private String title;
	private String description = "";
	String iconUrl = null;
	private Image icon = null;
	private boolean fixed = false, subscribed = false, enabled = true, locked = false;
	private int position = 0;
	/**
	 * Newest pubDate in millis from earlier loads; an item dated after it counts as new.
	 */
	private long lastDate = 0;
	/**
	 * Unread items; null until the stored ones are read again after reset().
	 */
	private Vector items = null;
	/**
	 * newItems and newest are only used while load runs the parser.
	 */
	private Vector newItems;
	private RssItem parsedItem;
	private long newest;

	public RssChannel(String id, String link, String title) {
		this.id = id;
		this.link = link;
		this.title = title;
	}

	/**
	 * Loads all stored channels, ordered by position.
	 */
	public static Vector loadAll() {
		Vector v = new Vector();
		KeyValueStore store = KeyValueStore.getInstance("rsschannels");
		for (Enumeration e = store.keys(); e.hasMoreElements();) {
			// Link and title stay empty when no settings are stored under the key.
			RssChannel c = new RssChannel("", "", "");
			c.setId((String) e.nextElement());
			int i = 0;
			// A channel goes after every channel whose position is equal or lower, so equal
			// positions keep enumeration order. Example: positions 2, 0, 2 load as 0, 2, 2.
			while (i < v.size() && ((RssChannel) v.elementAt(i)).position <= c.position)
				i++;
			v.insertElementAt(c, i);
		}
		return v;
	}

	/**
	 * Stores exactly the given channels; the others are removed with their items.
	 */
	public static void saveAll(Vector channels) {
		KeyValueStore store = KeyValueStore.getInstance("rsschannels");
		Hashtable keep = new Hashtable();
		for (int i = 0; i < channels.size(); i++) {
			RssChannel c = (RssChannel) channels.elementAt(i);
			// Saved without items, so each channel's stored unread items stay as they are.
			keep.put(c.id, c);
			c.save(false);
		}
		// The keys are copied first, so entries are removed only after the store's key enumeration
		// has finished.
		Vector keys = new Vector();
		for (Enumeration e = store.keys(); e.hasMoreElements();)
			keys.addElement(e.nextElement());
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			if (!keep.containsKey(key)) {
				store.remove(key);
				KeyValueStore.getInstance("rssitems").remove(key);
			}
		}
	}

	/**
	 * Takes over the stored settings of this id, if there are any.
	 */
	public void setId(String id) {
		this.id = id;
		// The read order below must match the write order in save; a change to one needs the same
		// change in the other.
		byte[] b = KeyValueStore.getInstance("rsschannels").getBytes(id);
		if (b == null)
			return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			link = in.readUTF();
			fixed = in.readBoolean();
			subscribed = in.readBoolean();
			enabled = in.readBoolean();
			locked = in.readBoolean();
			position = in.readInt();
			iconUrl = in.readUTF();
			// An empty string stands for no icon, because save writes a null iconUrl as "".
			if (iconUrl.length() == 0)
				iconUrl = null;
			title = in.readUTF();
			description = in.readUTF();
			lastDate = in.readLong();
		} catch (IOException e) {
		}
	}

	/**
	 * Stores the settings, and the unread items too when withItems is set and they are loaded.
	 */
	public void save(boolean withItems) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeUTF(link);
			out.writeBoolean(fixed);
			out.writeBoolean(subscribed);
			out.writeBoolean(enabled);
			out.writeBoolean(locked);
			out.writeInt(position);
			out.writeUTF(iconUrl == null ? "" : iconUrl);
			out.writeUTF(title);
			out.writeUTF(description);
			out.writeLong(lastDate);
			KeyValueStore.getInstance("rsschannels").put(id, bos.toByteArray());
			// Items not read since the last reset are left in the store as they were.
			if (withItems && items != null) {
				// reset empties bos while out keeps writing into it, so the item record starts at
				// its first byte. The layout is the count, then title, description, link ("" for
				// none) and date per item, as getItems reads it.
				bos.reset();
				out.writeInt(items.size());
				for (int i = 0; i < items.size(); i++) {
					RssItem item = (RssItem) items.elementAt(i);
					out.writeUTF(item.title);
					out.writeUTF(item.description);
					out.writeUTF(item.link == null ? "" : item.link);
					out.writeLong(item.date);
				}
				KeyValueStore.getInstance("rssitems").put(id, bos.toByteArray());
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Fetches the feed and puts its new items before the unread ones.
	 */
	public void load(ExtendedEditor progress) throws ConnectionException {
		// A failing download throws before any field changes, so the items and lastDate stay as
		// they were.
		byte[] data = InternetControl.downloadBytes(link, progress);
		newItems = new Vector();
		newest = lastDate;
		new XmlParser(this).parse(data);
		// The earlier unread items follow the new ones, so the items of each load come first.
		Vector old = getItems();
		for (int i = 0; i < old.size(); i++)
			newItems.addElement(old.elementAt(i));
		items = newItems;
		lastDate = newest;
		// The icon is fetched at most once per instance; a failed fetch is ignored and tried again
		// on the next load.
		if (icon == null && iconUrl != null) {
			try {
				byte[] b = InternetControl.downloadBytes(iconUrl, progress);
				icon = Image.fromBytes(b, 0, b.length);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onBegin() {
	}

	@Override
	public boolean handle(String elem, Hashtable attribs, boolean last, String text) {
		if (elem.equals("item")) {
			parsedItem = new RssItem();
		} else if (elem.equals("/item") && parsedItem != null) {
			// An undated item is new only when its link is not among the unread items, and dated
			// items are compared only with lastDate. Example: with lastDate 1000, items dated
			// 1200, 900 and -1 add the first, skip the second and add the third unless its link is
			// listed; newest becomes 1200.
			boolean known = false;
			Vector old = getItems();
			for (int i = 0; i < old.size(); i++)
				known |= parsedItem.link != null && parsedItem.link.equals(((RssItem) old.elementAt(i)).link);
			if (parsedItem.date > lastDate || (parsedItem.date < 0 && !known))
				newItems.addElement(parsedItem);
			newest = Math.max(newest, parsedItem.date);
			parsedItem = null;
		} else if (text != null && parsedItem != null) {
			if (elem.equals("title"))
				parsedItem.title = text.trim();
			else if (elem.equals("description"))
				parsedItem.description = text.trim();
			else if (elem.equals("link"))
				parsedItem.link = text.trim();
			else if (elem.equals("pubDate"))
				parsedItem.date = CalendarDate.parseDate(text.trim());
		} else if (text != null && elem.equals("title")) {
			title = text.trim();
		} else if (text != null && elem.equals("description")) {
			description = text.trim();
		}
		return false;
	}

	@Override
	public void onFinish() {
	}

	private Vector getItems() {
		if (items == null) {
			// A stored record that ends early keeps the items read before the break.
			items = new Vector();
			byte[] b = KeyValueStore.getInstance("rssitems").getBytes(id);
			if (b != null) {
				try {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
					for (int n = in.readInt(); n > 0; n--) {
						RssItem item = new RssItem();
						item.title = in.readUTF();
						item.description = in.readUTF();
						item.link = in.readUTF();
						if (item.link.length() == 0)
							item.link = null;
						item.date = in.readLong();
						items.addElement(item);
					}
				} catch (IOException e) {
				}
			}
		}
		return items;
	}

	/**
	 * Drops the items from memory; they are read from the store again when needed.
	 */
	public void reset() {
		// Changes such as removeItem are lost unless save(true) ran before this call.
		items = null;
	}

	public int getItemCount() {
		return getItems().size();
	}

	/**
	 * null when i is out of range.
	 */
	public RssItem getItem(int i) {
		Vector v = getItems();
		return i >= 0 && i < v.size() ? (RssItem) v.elementAt(i) : null;
	}

	public void removeItem(RssItem item) {
		getItems().removeElement(item);
	}

	public SelectableTextRow createListItem() {
		return new SelectableTextRow(getName(), description);
	}

	/**
	 * The feed title, or the id while the feed was never loaded.
	 */
	public String getName() {
		return title.length() > 0 ? title : id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The icon fetched from iconUrl by load(), or null.
	 */
	public Image getIcon() {
		return icon;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public boolean isFixed() {
		return fixed;
	}

	/** A fixed channel counts as subscribed: it is always loaded and cannot be unsubscribed. */
	public boolean isSubscribed() {
		return subscribed || fixed;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
