/*
 * Keeps a whole named record store mirrored in memory. A new instance loads every record into a
 * key-to-bytes map, and all reads are served from that map. One instance per store name is cached,
 * so all callers share one map, and the delete methods drop that cache so the next getInstance
 * reloads from storage. put and remove change one record in place through its remembered id, while
 * populate and clear rebuild the store from scratch through writeIndex.
 */
package de.talnolor.j2me;

import java.util.Enumeration;
import java.util.Hashtable;

import de.talnolor.android.storage.RecordCursor;
import de.talnolor.android.storage.RecordStorage;
import de.talnolor.android.storage.StorageException;
import de.talnolor.android.storage.StoreNotFoundException;

// Key/value store on top of a record store. Each record holds the key bytes,
// a zero byte and the value bytes; the record ids are kept per key.

public final class KeyValueStore
{
  /**
   * Key to value bytes; every read is served from this copy.
   */
  private Hashtable records = new Hashtable();
  /**
   * Key to the id of the record holding it, which put and remove need to touch just that record.
   */
  private Hashtable recordIds = new Hashtable();
  private String name;
  /**
   * One instance per store name, created lazily and reset to null by both delete methods.
   */
  private static Hashtable instances;


  private KeyValueStore(String name)
  {
    this.name = name;
    // Loads the stored records at once, so a new instance starts in step with storage.
    readIndex();
  }

  /**
   * Returns the cached instance for the name, building and loading it on first request; the class
   * lock stops two threads from building two instances for one name.
   */
  public static synchronized KeyValueStore getInstance(String name)
  {
    if (instances == null)
      instances = new Hashtable();

    KeyValueStore inst = (KeyValueStore)instances.get(name);
    if (inst == null)
    {
      inst = new KeyValueStore(name);
      instances.put(name, inst);
    }
    return inst;
  }

  /**
   * Merges the given entries into memory and then rewrites the whole store; existing keys not
   * present in content are kept.
   */
  public synchronized void populate(Hashtable content)
  {
    Enumeration keys = content.keys();
    while (keys.hasMoreElements())
    {
      try
      {
        String key = (String)keys.nextElement();
        Object value = content.get(key);

        // Values are converted by trying casts in turn: a String is encoded as text, a byte[] is
        // stored as it is, and anything else is stored as the text of its toString.
        byte[] bytes;

        // try text
        try
        {
          bytes = TextCodec.encodeText((String)value);
        }
        // try byte[]
        catch (ClassCastException e1)
        {
          try
          {
            bytes = (byte[])value;
          }
          // use toString()
          catch (ClassCastException e2)
          {
            bytes = TextCodec.encodeText(value.toString());
          }
        }

        records.put( key, (Object)bytes );
      }
      catch ( Exception e )
      {
        // A failing entry is logged and skipped; the remaining entries and the rewrite still go
        // ahead.
        System.out.println("RMS-populate: Exception "+e.toString()+" caught.");
      }
    }

    writeIndex();
  }

  /**
   * Empties both maps, after which writeIndex deletes the store and reopens it empty.
   */
  public synchronized void clear()
  {
    records.clear();
    recordIds.clear();
    writeIndex();
  }

  public synchronized boolean contains(String key)
  {
    return records.containsKey(key);
  }

  /**
   * Returns the held array itself, or null for an unknown key.
   */
  public synchronized byte[] getBytes(String key)
  {
    return (byte[])records.get(key);
  }

  public synchronized String getString(String key)
  {
    byte[] rec = getBytes(key);
    return rec == null ? null : TextCodec.decodeText(rec);
  }

  public synchronized boolean isEmpty()
  {
    return records.isEmpty();
  }

  public synchronized Enumeration keys()
  {
    return records.keys();
  }


  /**
   * Storage is written before the maps. If opening or writing fails, the maps keep their old state
   * and the error surfaces as a RuntimeException.
   */
  public synchronized void put(String key, byte[] value)
  {
    RecordStorage rs = null;
    try
    {
      rs = RecordStorage.openRecordStore(name, true);

      byte[] oneByte = new byte[]{0};
      byte[] keyBytes = TextCodec.encodeText(key);
      // For example, key bytes K1 K2 and value {5, 6} give the record K1 K2 0 5 6.
      byte[] stripe = TextCodec.concatBytes(keyBytes, TextCodec.concatBytes(oneByte, value) );

      // A known key overwrites its existing record by id; a new key gets a fresh record whose id
      // is remembered.
      if (records.containsKey(key))
      {
        int id = ((Integer)recordIds.get(key)).intValue();
        rs.setRecord(id, stripe, 0, stripe.length);
      }
      else
      {
        int id = rs.addRecord(stripe, 0, stripe.length);
        recordIds.put(key, (Object)(Integer.valueOf(id)));
      }

      records.put( key, (Object)(value) );

    }
    catch ( Exception e )
    {
      throw new RuntimeException(e.toString());
    }
    finally
    {
      if (rs != null)
      {
        try { rs.close(); } catch (Exception e) { }
      }
    }
  }

  public synchronized void putString(String key, String value)
  {
    put(key, TextCodec.encodeText(value));
  }

  /**
   * Unknown keys are ignored. The maps are updated before storage, so the entry is gone from
   * memory even if the delete then fails.
   */
  public synchronized void remove(String key)
  {
    if (records.containsKey(key))
    {
      RecordStorage rs = null;
      records.remove(key);
      int id = ((Integer)recordIds.remove(key)).intValue();
      try
      {
        // The store is opened without being created; a store that no longer exists means there is
        // nothing left to delete.
        rs = RecordStorage.openRecordStore(name, false);
        rs.deleteRecord(id);
      }
      catch (StoreNotFoundException e1)
      {
      }
      catch ( Throwable e )
      {
        throw new RuntimeException(e.toString());
      }
      finally
      {
        if (rs != null)
        {
          try { rs.close(); } catch (Exception e) { }
        }
      }
    }
  }

  public synchronized int size()
  {
    return records.size();
  }

  /**
   * Deletes every listed record store, not only those opened here, and drops all cached instances;
   * a store that cannot be deleted is reported and skipped.
   */
  public static synchronized void deleteAllStores()
  {
    instances = null;

    String[] tmp = RecordStorage.listRecordStores();
    if (tmp != null)
    {
      for (int i=0; i<tmp.length; i++)
      {
        try
        {
          System.out.print("Delete RecordStore "+tmp[i]+"...");
          RecordStorage.deleteRecordStore(tmp[i]);
          System.out.println(" done");
        }
        catch (StorageException e)
        {
          System.out.println("Couldn't delete RecordStore "+tmp[i]);
        }
      }
    }

  }

  /**
   * Drops every cached instance, not just the one for this name, so later getInstance calls reload
   * from storage.
   */
  public static synchronized void deleteStore(String name)
  {
    instances = null;

    try
    {
      System.out.print("Delete RecordStore "+name+"...");
      RecordStorage.deleteRecordStore(name);
      System.out.println(" done");
    }
    catch (StorageException e)
    {
      System.out.println("Couldn't delete RecordStore "+name);
    }
  }


  /**
   * A missing store leaves both maps empty. Each record is split at its first zero byte: the bytes
   * before it are the key and the rest is the value, so a key must encode without a zero byte to
   * read back intact. A record with no zero byte is skipped.
   */
  private void readIndex()
  {
    records.clear();
    recordIds.clear();

    RecordStorage rs = null;
    RecordCursor en = null;
    try
    {
      try
      {
        rs = RecordStorage.openRecordStore(name, false);
      }
      catch ( StoreNotFoundException e1 )
      {
        return;
      }
      en = rs.enumerateRecords(null, null, false);
      while (en.hasNextElement())
      {
        int id = en.nextRecordId();
        byte[] stripe = rs.getRecord(id);
        for (int i=0; i<stripe.length; i++)
        {
          if (stripe[i] == 0)
          {
            byte[] keyBuf = TextCodec.subBytes(stripe, 0, i);
            // Steps past the separator so the value starts on the byte after it.
            i++;
            byte[] valueBuf = TextCodec.subBytes(stripe, i, stripe.length);
            String key = TextCodec.decodeText(keyBuf);
            records.put(key, valueBuf);
            recordIds.put(key, Integer.valueOf(id));
            break;
          }
        }
      }
    }
    catch ( Throwable e )
    {
      throw new RuntimeException(e.toString());
    }
    finally
    {
      if (en != null)
      {
        en.destroy();
      }
      if (rs != null)
      {
        try { rs.close(); } catch (Exception e) { }
      }
    }
  }

  /**
   * Rebuilds storage from the in-memory map: the old store is deleted, a new one is created, and
   * every entry is added again, with the new record ids replacing those in recordIds. It is called
   * only from synchronized methods, so keys() and getBytes() reenter the same lock.
   */
  private void writeIndex()
  {
    RecordStorage rs = null;
    try
    {
      try
      {
        RecordStorage.deleteRecordStore(name);
      }
      catch (StoreNotFoundException e1)
      {
      }

      rs = RecordStorage.openRecordStore(name, true);

      Enumeration keys = keys();
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        byte[] value = getBytes(key);

        byte[] oneByte = new byte[]{0};
        byte[] keyBytes = TextCodec.encodeText(key);
        byte[] stripe = TextCodec.concatBytes(keyBytes, TextCodec.concatBytes(oneByte, value) );

        int id = rs.addRecord(stripe, 0, stripe.length);
        recordIds.put(key, Integer.valueOf(id));
      }

    }
    catch ( Exception e )
    {
      throw new RuntimeException(e.toString());
    }
    finally
    {
      if (rs != null)
      {
        try { rs.close(); } catch (Exception e) { }
      }
    }
  }

}
