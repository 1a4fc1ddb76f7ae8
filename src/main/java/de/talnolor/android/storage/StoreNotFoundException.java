/*
 * Its message is the store name, and catching StorageException also catches this.
 */
package de.talnolor.android.storage;

/**
 * The named record store does not exist.
 */
public class StoreNotFoundException extends StorageException {

  public StoreNotFoundException(String name) {
    super(name);
  }
}
