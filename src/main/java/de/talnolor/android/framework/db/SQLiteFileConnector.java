/*
 * Keeps one shared SQLiteDatabase for the process and makes sure it holds the stores and records
 * tables.
 */
package de.talnolor.android.framework.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import de.talnolor.android.app.BaseMapActivity;

/**
 * Opens the app database talnolor_android.db that holds all record stores: the file set in
 * databasePath (on external storage), or the internal database path when that is null.
 */
public class SQLiteFileConnector {
  public static File databasePath = null;

  private static SQLiteDatabase db;
  private static File dbFile;

  /**
   * The open database; it is opened again when databasePath has changed since.
   */
  public static synchronized SQLiteDatabase getDatabase() {
    File file = databasePath != null ? databasePath
        : BaseMapActivity.activity.getDatabasePath("talnolor_android.db");
    // File.equals compares paths, so pointing databasePath elsewhere closes the old connection and
    // opens the new file.
    if (db == null || !file.equals(dbFile)) {
      if (db != null) {
        db.close();
      }
      // Missing parent directories, for example on external storage, are created first so that the
      // open can succeed.
      file.getParentFile().mkdirs();
      db = SQLiteDatabase.openOrCreateDatabase(file, null);
      dbFile = file;
      // IF NOT EXISTS lets these run on every reopen and gives a fresh file its schema at once.
      db.execSQL("CREATE TABLE IF NOT EXISTS stores (name TEXT PRIMARY KEY, next_id INTEGER NOT NULL)");
      db.execSQL("CREATE TABLE IF NOT EXISTS records (store TEXT NOT NULL, id INTEGER NOT NULL,"
          + " data BLOB, PRIMARY KEY (store, id))");
    }
    return db;
  }
}
