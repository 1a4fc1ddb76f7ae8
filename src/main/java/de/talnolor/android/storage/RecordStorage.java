/*
 * Maps the record store calls onto two SQLite tables in the database shared through
 * SQLiteFileConnector. Static methods manage stores by name. An instance carries only the store
 * name and runs each record call against the tables, so it caches no data. Store-level calls and
 * addRecord synchronize on RecordStorage.class.
 */
package de.talnolor.android.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.talnolor.android.framework.db.SQLiteFileConnector;

/**
 * J2ME-style record store kept in the app database: a store is a row of table "stores" with the
 * next record id, its records are rows of table "records". Record ids start at 1 in a new store
 * and are not reused.
 */
public class RecordStorage {
  /**
   * The key into both tables: stores.name and records.store.
   */
  private final String name;

  private RecordStorage(String name) {
    this.name = name;
  }

  /**
   * Fetched on every call, so a changed databasePath takes effect at the next operation.
   */
  private static SQLiteDatabase db() {
    return SQLiteFileConnector.getDatabase();
  }

  private static boolean exists(String name) {
    Cursor c = db().rawQuery("SELECT 1 FROM stores WHERE name = ?", new String[] { name });
    try {
      return c.moveToFirst();
    } finally {
      c.close();
    }
  }

  public static synchronized RecordStorage openRecordStore(String name, boolean create) throws StorageException {
    try {
      if (!exists(name)) {
        if (!create) {
          // StoreNotFoundException is checked, not a RuntimeException, so it passes the catch
          // below unwrapped.
          throw new StoreNotFoundException(name);
        }
        // A new store starts with next_id 1, the id its first record gets.
        db().execSQL("INSERT INTO stores (name, next_id) VALUES (?, 1)", new Object[] { name });
      }
    } catch (RuntimeException e) {
      throw new StorageException(e.toString());
    }
    return new RecordStorage(name);
  }

  /**
   * Names of all stores, or null when there are none.
   */
  public static synchronized String[] listRecordStores() {
    Cursor c = db().rawQuery("SELECT name FROM stores ORDER BY name", null);
    try {
      String[] names = new String[c.getCount()];
      for (int i = 0; c.moveToNext(); i++) {
        names[i] = c.getString(0);
      }
      return names.length == 0 ? null : names;
    } finally {
      c.close();
    }
  }

  public static synchronized void deleteRecordStore(String name) throws StorageException {
    if (!exists(name)) {
      throw new StoreNotFoundException(name);
    }
    SQLiteDatabase db = db();
    // Both deletes run in one transaction, so a failure leaves the store and its records as they
    // were.
    db.beginTransaction();
    try {
      db.execSQL("DELETE FROM records WHERE store = ?", new Object[] { name });
      db.execSQL("DELETE FROM stores WHERE name = ?", new Object[] { name });
      db.setTransactionSuccessful();
    } catch (RuntimeException e) {
      throw new StorageException(e.toString());
    } finally {
      db.endTransaction();
    }
  }

  private static byte[] copy(byte[] data, int offset, int length) {
    byte[] bytes = new byte[length];
    // A range beyond data makes arraycopy throw IndexOutOfBoundsException.
    System.arraycopy(data, offset, bytes, 0, length);
    return bytes;
  }

  public int addRecord(byte[] data, int offset, int length) throws StorageException {
    synchronized (RecordStorage.class) {
      SQLiteDatabase db = db();
      // Reading next_id, inserting the record and bumping next_id happen in one transaction under
      // the class lock, so two adds cannot get the same id. Example: a new store hands out 1, then
      // 2. Deleting record 1 leaves next_id at 3, so the next add gets 3 and 1 is not given out
      // again.
      db.beginTransaction();
      try {
        Cursor c = db.rawQuery("SELECT next_id FROM stores WHERE name = ?", new String[] { name });
        int id;
        try {
          if (!c.moveToFirst()) {
            throw new StoreNotFoundException(name);
          }
          id = c.getInt(0);
        } finally {
          c.close();
        }
        db.execSQL("INSERT INTO records (store, id, data) VALUES (?, ?, ?)",
            new Object[] { name, Integer.valueOf(id), copy(data, offset, length) });
        db.execSQL("UPDATE stores SET next_id = ? WHERE name = ?", new Object[] { Integer.valueOf(id + 1), name });
        db.setTransactionSuccessful();
        return id;
      } catch (RuntimeException e) {
        throw new StorageException(e.toString());
      } finally {
        db.endTransaction();
      }
    }
  }

  public void setRecord(int id, byte[] data, int offset, int length) throws StorageException {
    // Called only so that a missing record throws StorageException; the data it returns is
    // dropped.
    getRecord(id);
    db().execSQL("UPDATE records SET data = ? WHERE store = ? AND id = ?",
        new Object[] { copy(data, offset, length), name, Integer.valueOf(id) });
  }

  public void deleteRecord(int id) throws StorageException {
    getRecord(id);
    db().execSQL("DELETE FROM records WHERE store = ? AND id = ?", new Object[] { name, Integer.valueOf(id) });
  }

  public byte[] getRecord(int id) throws StorageException {
    Cursor c = db().rawQuery("SELECT data FROM records WHERE store = ? AND id = ?",
        new String[] { name, String.valueOf(id) });
    try {
      if (!c.moveToFirst()) {
        // A missing record gives a plain StorageException, not StoreNotFoundException, even when
        // the store itself is gone.
        throw new StorageException("no record " + id + " in " + name);
      }
      byte[] data = c.getBlob(0);
      // A NULL blob comes back as an empty array, so callers never get null.
      return data == null ? new byte[0] : data;
    } finally {
      c.close();
    }
  }

  /**
   * Filter and comparator are not supported; both are passed as null.
   */
  public RecordCursor enumerateRecords(Object filter, Object comparator, boolean keepUpdated) {
    // The ids are read once, in ascending order; records added or deleted later do not show in the
    // returned cursor.
    Cursor c = db().rawQuery("SELECT id FROM records WHERE store = ? ORDER BY id", new String[] { name });
    try {
      int[] ids = new int[c.getCount()];
      for (int i = 0; c.moveToNext(); i++) {
        ids[i] = c.getInt(0);
      }
      return new RecordCursor(ids);
    } finally {
      c.close();
    }
  }

  /**
   * Nothing to release here; the shared connection stays open for other stores.
   */
  public void close() throws StorageException {
  }
}
