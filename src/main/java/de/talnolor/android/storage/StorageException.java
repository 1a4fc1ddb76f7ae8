/*
 * Checked, so callers must handle it; it carries only a message text.
 */
package de.talnolor.android.storage;

/**
 * Failure of a record store operation.
 */
public class StorageException extends Exception {

  public StorageException(String message) {
    super(message);
  }
}
