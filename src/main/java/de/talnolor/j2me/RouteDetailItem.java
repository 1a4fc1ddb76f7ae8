/*
 * Adapts one route detail record to the TimetableModel interface as a model of size 1 that is
 * always loaded. The index-based getters ignore their index and each return one stored field.
 * Optional rows added through addRow are String triples. getType numbers them from 1, and
 * getProduct, getOperator and getDestination read slot rowIndex - 1.
 */
package de.talnolor.j2me;

import java.util.Vector;

public class RouteDetailItem extends TimetableModel {
    private String title;
    private String subtitle;
    private String key;
    private String summary;
    private String label;
    private String link;
    private String caption;
    private String[] extras;
    private String tag;
    private String description;
    private String footer;

    private int detailLevel;
    private int iconRes;
    private int rowCount;
    private int state;

    private Vector rows;

    public RouteDetailItem(String title, String subtitle, String key, String summary, int time, int rowCount, String label, int state, String link,
                           String caption, String[] extras, String tag, String description, String footer, int detailLevel, int iconRes) {
        // The initial values of state and footer are overwritten further down. The time argument
        // is stored in the inherited current field, not in this class.
        this.state = -1;
        this.footer = null;
        this.title = title;
        this.subtitle = subtitle;
        this.detailLevel = detailLevel;
        this.iconRes = iconRes;
        this.key = key;
        this.summary = summary;
        super.current = time;
        this.rowCount = rowCount;
        this.label = label;
        this.state = state;
        this.link = link;
        this.caption = caption;
        this.extras = extras;
        this.tag = tag;
        this.description = description;
        this.footer = footer;
    }

    @Override
    public String getTitle() {
        return caption;
    }

    @Override
    public int getArrival(int index) {
        return rowCount;
    }

    @Override
    public int getState(int index) {
        return 2;
    }

    /**
     * Returns the subtitle, the same value as getDuration.
     */
    @Override
    public String getLine(int index) {
        return getDuration(0);
    }

    @Override
    public String getNote(int index) {
        return tag;
    }

    @Override
    public String getDisplayText(int index) {
        return description == null ? super.getDisplayText(index) : description;
    }

    /**
     * Reports the number of extra strings; getSubName reads them by subIndex and throws if extras
     * is null.
     */
    @Override
    public int getDelay(int index) {
        return extras == null ? 0 : extras.length;
    }

    @Override
    public String getSubName(int index, int subIndex) {
        return extras[subIndex];
    }

    @Override
    public String getTime(int index) {
        return summary;
    }

    @Override
    public String getTimeAt(int index) {
        return title;
    }

    @Override
    public int getExtra(int index) {
        return detailLevel;
    }

    @Override
    public String getDuration(int index) {
        return subtitle;
    }

    @Override
    public int getOffset(int index) {
        return iconRes;
    }

    @Override
    public String getName(int index) {
        return extractName(key);
    }

    @Override
    public String getDescription(int index) {
        return padName(key);
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public int getMode() {
        return state;
    }

    @Override
    public String getLabel() {
        return link;
    }

    /**
     * Maps state to a total: -2 stays -2, a positive state becomes 5, and 0, -1 or any other
     * negative state becomes 0. For example, state 3 gives 5.
     */
    @Override
    public int getTotal() {
        return state != -2 ? state > 0 ? 5 : 0 : -2;
    }

    @Override
    public String getLabelFor(int index, boolean isRequest) {
        return label;
    }

    /**
     * With two rows, indexes 0 and 1 map to types 1 and 2, index 2 maps to 0, and any index maps
     * to 0 when there are no rows.
     */
    @Override
    public int getType(int index) {
        return rows != null && rows.size() != 0 && index != rows.size() ? index + 1 : 0;
    }

    /**
     * Rows are expected to hold at least three fields: product, operator and destination.
     */
    public void addRow(String[] row) {
        if (rows == null) {
            rows = new Vector();
        }
        rows.addElement(row);
    }

    /**
     * rowIndex is the 1-based value from getType, so 1 reads the first row.
     */
    @Override
    public String getProduct(int rowIndex) {
        return ((String[]) rows.elementAt(rowIndex - 1))[0];
    }

    @Override
    public String getOperator(int rowIndex) {
        return ((String[]) rows.elementAt(rowIndex - 1))[1];
    }

    @Override
    public String getDestination(int rowIndex) {
        return ((String[]) rows.elementAt(rowIndex - 1))[2];
    }

    @Override
    public String getInfo(int index) {
        return footer;
    }
}
