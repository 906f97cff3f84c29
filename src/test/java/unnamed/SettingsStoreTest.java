/*
 * Checks that each kind of bad settings record makes load return its own negative status and fall
 * back to the default tempo of 120 instead of the saved 200. Setup saves a good record, keeps its
 * bytes and confirms that a clean load returns 0. Each test then rewrites the record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** load restores the defaults on a record that is not the one save writes. */
public class SettingsStoreTest extends MidletCase {
  private RecordStore records;
  private byte[] record;

  @Before
  public void saveSettings() throws Exception {
    SettingsStore settings = new SettingsStore();
    settings.load();
    settings.setBpm(200);
    settings.save();
    records = RecordStore.openRecordStore("AzisMetronomePersStore", false);
    record = records.getRecord(1);
    assertEquals(0, new SettingsStore().load());
  }

  private void assertDefaultsAfterLoad(int status) {
    SettingsStore settings = new SettingsStore();
    assertEquals(status, settings.load());
    assertEquals(120, settings.getBpm());
  }

  @Test
  public void recordCountNotOne() throws Exception {
    // The extra record is deleted afterwards so the store holds a single record again.
    int second = records.addRecord(record, 0, record.length);
    try {
      assertDefaultsAfterLoad(-4);
    } finally {
      records.deleteRecord(second);
    }
  }

  @Test
  public void lengthNotFifty() throws Exception {
    records.setRecord(1, record, 0, 49);
    assertDefaultsAfterLoad(-3);
  }

  @Test
  public void checksumMismatch() throws Exception {
    record[1]++;
    records.setRecord(1, record, 0, 50);
    assertDefaultsAfterLoad(-1);
  }

  @Test
  public void formatByteNotSix() throws Exception {
    // Byte 49 changes along with byte 8 so that the checksum check does not fail first, as the
    // expected -2 shows.
    record[8]--;
    record[49]--;
    records.setRecord(1, record, 0, 50);
    assertDefaultsAfterLoad(-2);
  }
}
