/*
 * One-pass iterator over an id array handed over by the store; next indexes the id to return next.
 */
package de.talnolor.android.storage;

/**
 * Walks the record ids a store held when the cursor was made, in ascending order.
 */
public class RecordCursor {
  private int[] ids;
  private int next;

  RecordCursor(int[] ids) {
    this.ids = ids;
  }

  public boolean hasNextElement() {
    return ids != null && next < ids.length;
  }

  public int nextRecordId() {
    return ids[next++];
  }

  /**
   * Drops the array, so hasNextElement answers false from then on.
   */
  public void destroy() {
    ids = null;
  }
}
