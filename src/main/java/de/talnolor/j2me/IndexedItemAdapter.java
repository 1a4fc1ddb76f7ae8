/*
 * Each positional accessor ignores localPos and forwards to the model with the index fixed at
 * construction, so code that walks positions 0 to getSize() minus 1 meets exactly one entry. Reads
 * and writes both go straight to the model, so column changes made here show in every view of that
 * model entry.
 */
package de.talnolor.j2me;

import java.util.Vector;

// Presents a single entry of the model as a one-item connection.
class IndexedItemAdapter extends RealtimeConnection {
    /**
     * Package-private and not final, so code in this package can point the adapter at another
     * entry. Nothing here checks its range; a bad index shows up only when the model is read.
     */
    int index;
    private TimetableModel model;
    final JourneyDetailScreen screen;

    public IndexedItemAdapter(JourneyDetailScreen screen, TimetableModel m, int i) {
        super();
        this.screen = screen;
        this.model = m;
        this.index = i;
    }

    /**
     * For example, with index 5 any localPos, 0 or 7, returns model.getArrival(5).
     */
    @Override // de.talnolor.j2me.RealtimeConnection
    public int getArrival(int localPos) {
        return this.model.getArrival(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public int getTrack(int localPos) {
        return this.model.getTrack(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public int getState(int localPos) {
        return this.model.getState(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public String getLine(int localPos) {
        return this.model.getLine(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public String getNote(int localPos) {
        return this.model.getNote(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public String getDisplayText(int localPos) {
        return this.model.getDisplayText(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public int getDelay(int localPos) {
        return this.model.getDelay(this.index);
    }

    /**
     * Only localPos is dropped; i passes through as the second coordinate, so getSubName(0, 2)
     * reads model.getSubName(index, 2).
     */
    @Override // de.talnolor.j2me.RealtimeConnection
    public String getSubName(int localPos, int i) {
        return this.model.getSubName(this.index, i);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public String getDuration(int localPos) {
        return this.model.getDuration(this.index);
    }

    /**
     * Always 1, the only valid position being 0, though other positions give the same entry.
     */
    @Override // de.talnolor.j2me.RealtimeConnection
    public int getSize() {
        return 1;
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public String getName(int localPos) {
        return this.model.getName(this.index);
    }

    /**
     * The format flag passes through unchanged along with the fixed index.
     */
    @Override // de.talnolor.j2me.RealtimeConnection
    public String getLabelFor(int localPos, boolean shortFormat) {
        return this.model.getLabelFor(this.index, shortFormat);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public String getTime(int localPos) {
        return this.model.getTime(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public String getTimeAt(int localPos) {
        return this.model.getTimeAt(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public String getDescription(int localPos) {
        return this.model.getDescription(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public int getMinValue(int localPos) {
        return this.model.getMinValue(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public boolean hasData(int localPos) {
        return this.model.hasData(this.index);
    }

    /**
     * The model takes the index last, so the arguments are passed in a different order than this
     * method takes them; the columns are stored in the model, not in the adapter.
     */
    @Override // de.talnolor.j2me.RealtimeConnection
    public void setColumns(Vector maps, int localPos) {
        this.model.setColumns(maps, this.index);
    }

    /**
     * Both vectors are stored on the model entry at the fixed index, in the order given.
     */
    @Override // de.talnolor.j2me.RealtimeConnection
    public void setColumnsWithTooltips(Vector maps, Vector maps2, int localPos) {
        this.model.setColumnsWithTooltips(maps, maps2, this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public Vector getColumns(int localPos) {
        return this.model.getColumns(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public Vector getTooltips(int localPos) {
        return this.model.getTooltips(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public int getStart(int localPos) {
        return this.model.getStart(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public int getEnd(int localPos) {
        return this.model.getEnd(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public int[] getSubItems(int localPos) {
        return this.model.getSubItems(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public int[] getSpans(int localPos) {
        return this.model.getSpans(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public int getPriority(int localPos) {
        return this.model.getPriority(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public int getMaxValue(int localPos) {
        return this.model.getMaxValue(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public int getOffset(int localPos) {
        return this.model.getOffset(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public int getExtra(int localPos) {
        return this.model.getExtra(this.index);
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public String getPlaceholder(int localPos) {
        return this.model.getPlaceholder(this.index);
    }

    /**
     * Always 0, so a caller that loops over sections finds none here.
     */
    @Override // de.talnolor.j2me.RealtimeConnection
    public int getSectionCount() {
        return 0;
    }

    @Override // de.talnolor.j2me.RealtimeConnection
    public String getTrimmedText(int localPos) {
        return this.model.getTrimmedText(this.index);
    }
}
