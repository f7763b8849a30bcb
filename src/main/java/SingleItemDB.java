import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one byte array under a name: one record store per name, holding one record.
 */
public class SingleItemDB {

  /** Returns the stored bytes, or null when nothing is stored under the name. */
  public static byte[] load(String name) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, false);
      try {
        // save makes a new store each time, so its one record has the id 1.
        return rs.getRecord(1);
      } finally {
        rs.closeRecordStore();
      }
    } catch (RecordStoreException e) {
      return null;
    }
  }

  /** Replaces what is stored under the name. */
  public static void save(String name, byte[] data) {
    delete(name);
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
    } catch (RecordStoreException e) {
    }
  }

  /** Removes what is stored under the name; silent when nothing is there. */
  public static void delete(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (RecordStoreException e) {
    }
  }
}
