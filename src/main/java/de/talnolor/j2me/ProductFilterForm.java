/*
 * Lets the user pick which transport products and which route type a connection search may use,
 * and turns that choice into strings for storage and requests. Config entries fill the screen with
 * preset rows, route radio items and product checkboxes; routeItems and productItems keep the
 * latter two for the selection logic. restoreSelection, applySelection and the reset and preset
 * commands set the checkboxes, while buildSelection, getSelectionIndices, getProductMask and
 * toString read them back. Accepting can save the result in the ConnectionRequest store, which the
 * constructor reads on the next build.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;
import java.util.Vector;

public final class ProductFilterForm extends ContentPage implements CommandListener {
	private Command resetCommand;
	private Command acceptCommand;

	private ChangeListener callback;
	private boolean persistSettings;
	private int callbackArg;

	private Vector routeItems;
	private Vector productItems;

	public ProductFilterForm(ChangeListener callback, int callbackArg,
			boolean persistSettings) {
		resetCommand = new Command(LocalizedTexts.translate("CNF_RESET"),
				Command.TYPE_DEFAULT, 2);
		acceptCommand = new Command(LocalizedTexts.translate("ACCEPT"),
				Command.TYPE_DEFAULT, 1);

		this.callback = callback;
		this.persistSettings = persistSettings;
		this.callbackArg = callbackArg;
		setCommandListener(this);
		addCommand(okCommand);
		addCommand(backCommand);
		addCommand(acceptCommand);
		addCommand(resetCommand);

		String progFil;
		String prod;
		Vector tabsBuffer = new Vector();

		// Festgelegte Vorgabe-Buttons
		for (int i = 0; Talnolor.config.containsKey("PRODFILTER" + i); i++) {
			// PRODFILTER0, PRODFILTER1 and so on are read until the first missing number. Each
			// entry becomes a preset row whose tag holds the first part, which the filter command
			// later passes to restoreSelection as its flag string.
			progFil = (String) Talnolor.config.get("PRODFILTER" + i);
			String[] progFilInfo = TextCodec.split(progFil, ":");

			if (progFilInfo.length >= 2) {
				SelectableTextRow item = new SelectableTextRow(LocalizedTexts
						.translate(progFilInfo[1]));
				item.setSelectMode("filter");
				item.setTag(progFilInfo[0]);
				item.setGroup("TA_PRODFILTER");
				tabsBuffer.addElement(item);
			}
		}

		// 2. Produkte auflisten
		routeItems = new Vector();
		productItems = new Vector();
		for (int i = 0; Talnolor.config.containsKey("PROD" + i); i++) {
			prod = (String) Talnolor.config.get("PROD" + i);

			String[] prodInfo = TextCodec.split(prod, ":");
			// PROD entries need at least three ':'-separated parts. A first part of 'L' makes a
			// route radio item that is given the shared routeItems vector, 'V' makes a product
			// checkbox kept in productItems, and any other kind is skipped.
			if (prodInfo.length >= 3) {
				if (prodInfo[0].equals("L")) {
					// Art der Route auswaehlen
					tabsBuffer.addElement(new RadioChoiceItem(
							LocalizedTexts.translate(prodInfo[2]),
							prodInfo[2], prodInfo[1], "", routeItems));
				} else if (prodInfo[0].equals("V")) {
					// Verkehrsmittel auswaehlen
					CheckBoxItem item = new CheckBoxItem(LocalizedTexts
							.translate(prodInfo[2]), prodInfo[2],
							prodInfo[1]);
					productItems.addElement(item);
					tabsBuffer.addElement(item);
				}
			}
		}

		int routeItem = 0;
		KeyValueStore kvs = KeyValueStore.getInstance("ConnectionRequest");
		// A missing or non-numeric saved route index leaves route 0.
		try {
			routeItem = Integer.parseInt(kvs.getString("mask"));
		} catch (Exception nfex) {
			// Standard-Route
		}

		String flag;

		// Saved flags win over the configured default. With neither, every product ends up
		// checked, because restoreSelection checks any product whose bit lies past the end of the
		// flag string.
		if (kvs.contains("flag"))
			flag = kvs.getString("flag");
		else if (Talnolor.config.containsKey("PROD_DEF_ITEMS_KEY"))
			flag = (String) Talnolor.config.get("PROD_DEF_ITEMS_KEY");
		else
			flag = "";

		restoreSelection(routeItem, flag);
		if (persistSettings) {
			SelectableTextRow textLabel = new SelectableTextRow(LocalizedTexts
					.translate("CR_VWTEXT"));
			textLabel.setSelectMode("no select");
			textLabel.setShowAllText(true);
			tabsBuffer.addElement(textLabel);
		}

		SelectableTextRow listItem = new SelectableTextRow(LocalizedTexts.translate("ACCEPT"));
		listItem.setSelectMode("ok");
		listItem.setGroup("TA_NEXT");
		tabsBuffer.addElement(listItem);

		SelectableTextRow[] tabs = new SelectableTextRow[tabsBuffer.size()];
		tabsBuffer.copyInto(tabs);
		setTabs(tabs);
		setSingleItem(new SelectableTextRow(new MenuIcon(Talnolor.logoImage),
				LocalizedTexts.translate("CR_PROD")));
	}

	/**
	 * applies selection
	 */
	public void applySelection(String value) {
		// Format as returned by getSelectionIndices: an optional two-digit route index, read only when
		// route items exist, then two-digit product indices. E.g. "010003" picks route 1 and
		// products 0 and 3. An empty value resets to the defaults.
		if (value.length() == 0) {
			onCommand(resetCommand, this);
		} else {
			// i becomes 2 only when the route prefix parses and its item exists. Otherwise the
			// whole string, from its first digit, is read as product pairs.
			int i = 0;
			try {
				if (routeItems.size() > 0) {
					( (RadioChoiceItem) routeItems.elementAt(Integer
							.parseInt(value.substring(0, 2)))).rebuildViews();
					i = 2;
				}
			} catch (Exception nfex) {
				i = 0;
			}

			// Every checked product is cleared first, so only the indices listed in value end up
			// checked.
			for (int j = 0; j < productItems.size(); j++) {
				if (((String[]) (( (CheckBoxItem) productItems.elementAt(j))
						.getTag()))[1].equals("1"))
					( (CheckBoxItem) productItems.elementAt(j))
							.setChecked(false);
			}

			// Each pair that fails to parse or is out of range is skipped on its own; a trailing
			// single digit also fails in substring and is skipped.
			while (i < value.length()) {
				try {
					( (CheckBoxItem) productItems.elementAt(Integer
							.parseInt(value.substring(i, i + 2)))).setChecked(true);
				} catch (Exception nfex) {
					// wenn es nicht geht, wird die Auswahl nicht uebernommen
				}
				i += 2;
			}
		}
	}

	/**
	 * returns the current selection as two-digit item indices
	 */
	public String getSelectionIndices() {
		int i;
		StringBuffer flag = new StringBuffer();

		// A route item counts as chosen when its tag is not null. Indices up to 9 get a leading
		// zero, which keeps every entry two digits wide for indices below 100.
		for (i = 0; i < routeItems.size(); i++) {
			boolean checked = ( (RadioChoiceItem) routeItems.elementAt(i))
					.getTag() != null;
			if (checked) {
				if (i <= 9)
					flag.append('0');
				flag.append(i);
			}
		}
		for (i = 0; i < productItems.size(); i++) {
			String[] tag = (String[]) ((CheckBoxItem) productItems.elementAt(i)).getTag();
			if (tag[1].equals("1"))	{
				if (i <= 9)
					flag.append('0');
				flag.append(i);
			}
		}
		return flag.toString();
	}

	@Override
	public void onCommand(Command command, Screen source) {
		// Back saves exactly as accept does, so leaving the form always applies the current choice
		// and, if persisting, stores it.
		if (command == backCommand)
			onCommand(acceptCommand, source);
		else if (command == resetCommand) {
			// RESET
			if (Talnolor.config.containsKey("PROD_DEF_ITEMS_KEY"))
				restoreSelection(0, (String) Talnolor.config
						.get("PROD_DEF_ITEMS_KEY"));
			else
				restoreSelection(0, "");
			invalidateView();
		} else if (command == acceptCommand
				|| (command == okCommand && getSelectedItem().getSelectMode()
						.equals("ok"))) {
			// Uebernehmen
			StringBuffer prod = new StringBuffer();
			StringBuffer flag = new StringBuffer();
			StringBuffer flags = new StringBuffer();
			// The three buffers receive the product bit mask, one '1' or '0' per product, and the
			// chosen route index. These are saved under prod, flag and mask in that order.
			buildSelection(prod, flag, flags);

			// ggf. persistent speichern
			if (persistSettings) {
				KeyValueStore kvs = KeyValueStore.getInstance("ConnectionRequest");
				kvs.putString("prod", prod.toString());
				kvs.putString("mask", flags.toString());
				kvs.putString("flag", flag.toString());
			}

			// Aufrufer benachrichtigen
			if (callback != null)
				callback.onChanged(true, callbackArg);
		}
		else if (command == okCommand
				&& getSelectedItem().getSelectMode().equals("filter")) {
			// Voreinstellung fuer Artentafel gewaehlt
			restoreSelection(0, (String) getSelectedItem().getTag());
			invalidateView();
		}
	}


	/**
	 * allows to build a selection string for the given parameters
	 * @param routeFlag receives the combined product bit mask
	 * @param routeFlags receives one '1' or '0' per product item
	 * @param productsBuf receives the index of the selected route item
	 */
	public void buildSelection(StringBuffer routeFlag, StringBuffer routeFlags, StringBuffer productsBuf) {
		// Die ausgewaehlten Flags entsprechend in 'prod' verodern
		for (int i = 0; i < productItems.size(); i++) {
			Object[] properties = new Object[1];
			properties[0] = ((CheckBoxItem) productItems.elementAt(i)).getTag();
			// Each checked product ORs its tag's bit string into the mask.
			if (((String[]) properties[0])[1].equals("1")) {
				appendFlags(routeFlag, ((String[]) properties[0])[0], '1');
				routeFlags.append("1");
			} else {
				routeFlags.append("0");
			}
		}

		int i;
		for (i = 0; i < routeItems.size(); i++) {
			String temp = (String) ((RadioChoiceItem) routeItems.elementAt(i)).getTag();
			// Only the first route with a tag applies. It clears every mask position where its bit
			// string has '0', including positions past its end, because appendFlags pads it with
			// '0'.
			if (temp != null) {
				// Einstellung fuer Tarif-Routen
				appendFlags(routeFlag, temp, '0');
				productsBuf.append(Integer.toString(i));
				break;
			}
		}

		// PROD_FIL bits are always ORed in last; without that key, the empty string leaves the
		// mask unchanged.
		if (Talnolor.config.containsKey("PROD_FIL"))
			appendFlags(routeFlag, (String) Talnolor.config.get("PROD_FIL"), '1');
		else
			appendFlags(routeFlag, "", '1');
	}

	@Override
	public String toString() {
		// Picks the shorter wording: the list of excluded items is used when it is non-empty and
		// shorter than the list of included ones.
		String t = describeSelection(true);
		String t2 = describeSelection(false);
		if (t2.length() < t.length() && t2.length() > 0)
			return t2;
		else
			return t;
	}

	private String describeSelection(boolean posFilter) {
		StringBuffer sb = new StringBuffer();
		int count = 0;

		for (int i = 0; i < routeItems.size(); i++) {
			RadioChoiceItem rci = (RadioChoiceItem) routeItems.elementAt(i);

			// With posFilter true this collects chosen routes and checked products, and with false
			// it collects the others. A product whose tag's second element is neither "1" nor "0"
			// falls into neither list.
			if ((rci.getTag() != null && posFilter)
					|| (rci.getTag() == null && !posFilter)) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(LocalizedTexts.translate(rci.getSelectMode()));
				count++;
			}
		}

		for (int i = 0; i < productItems.size(); i++) {
			CheckBoxItem cbi = (CheckBoxItem) productItems.elementAt(i);
			boolean checked = ((String[]) cbi.getTag())[1].equals("1");
			boolean unchecked = ((String[]) cbi.getTag())[1].equals("0");
			if ((checked && posFilter) || (unchecked && !posFilter)) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(LocalizedTexts.translate(cbi.getSelectMode()));
				count++;
			}
		}

		// When nothing matches, or every item matches, the list is replaced by the all or none
		// text, reversed for the negative list. Otherwise the list gets the only or not prefix.
		if (count == 0) {
			sb.setLength(0);
			sb.append(posFilter ? LocalizedTexts.translate("AB_AN_NO_PRODUCTS")
					: LocalizedTexts.translate("AB_AN_ALL_PRODUCTS"));
		}
		else if (count == routeItems.size() + productItems.size()) {
			sb.setLength(0);
			sb.append(posFilter ? LocalizedTexts.translate("AB_AN_ALL_PRODUCTS")
					: LocalizedTexts.translate("AB_AN_NO_PRODUCTS"));
		}
		else
			sb.insert(0, LocalizedTexts.translate(posFilter ? "AB_AN_NUR"
					: "AB_AN_KEIN") + " ");
		return sb.toString();
	}

	public void restoreSelection(int routeItem, String flag) {
		KeyValueStore kvs = KeyValueStore.getInstance("ConnectionRequest");

		// Der richtige Radiobutton wird ausgewaehlt
		if (routeItems.size() > 0) {
			( (RadioChoiceItem) routeItems.elementAt(routeItem))
					.rebuildViews();
		}

		for (int i = 0; i < productItems.size(); i++) {
			String prodBit = (String) ( ( (Object[]) ( (CheckBoxItem) productItems
					.elementAt(i)).getTag()))[0];
			// A product's position is the first '1' in its bit string. The product is checked when
			// that position lies past the end of flag or flag has '1' there, and unchecked
			// otherwise. For example, bits 0010 with flag 1010 end up checked, and with flag 1000
			// unchecked.
			int pos = prodBit.indexOf("1");
			if ((pos >= flag.length()) || (flag.charAt(pos) == '1'))
				( (CheckBoxItem) productItems.elementAt(i)).setChecked(true);
			else if (( (String[]) ( (CheckBoxItem) productItems
					.elementAt(i)).getTag())[1].equals("1"))
				( (CheckBoxItem) productItems.elementAt(i)).setChecked(false);
		}
	}

	/**
	 * Appends flags to the string buffer
	 * @param sb the string buffer
	 * @param flag the flag string
	 * @param set the set value to be appended 
	 */
	public void appendFlags(StringBuffer sb, String flag, char set) {
		// Both strings are first padded with '0' to the same length, then every position where
		// flag holds set is written into sb. With set '1' this ORs: sb 0100 and flag 0011 give
		// 0111. With set '0' it clears: sb 0111 and flag 1101 give 0101.
		StringBuffer buf = new StringBuffer(flag);
		for (int i=sb.length(); i < buf.length(); i++)
			sb.append('0');
		for (int i=buf.length(); i < sb.length(); i++)
			buf.append('0');
		for (int i=0; i < sb.length(); i++)	{
			if (buf.charAt(i) == set)
				sb.setCharAt(i, set);
		}
	}

	/**
	 * builds the product bit mask of the current selection.
	 * @return the product bit mask
	 */
	public String getProductMask() {
		StringBuffer mask = new StringBuffer();
		// Only the mask buffer is kept; the per-product flags and the route index are discarded.
		buildSelection(mask, new StringBuffer(), new StringBuffer());
		return mask.toString();
	}

}
