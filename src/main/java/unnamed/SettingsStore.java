/*
 * Keeps the metronome settings in one 50-byte array, stored as record 1 of a single RMS record
 * store. load opens the store and checks the record's length, the byte-sum checksum in byte 49 and
 * the marker 6 in byte 8. Any mismatch or exception rebuilds the defaults through reset and
 * returns a negative code. The accessors read and write fixed offsets: byte 0 holds flag bits,
 * bytes 1–2 the BPM high byte first, byte 3 beats per bar, bytes 4–5 slots and bytes 6–7 sound
 * indices. data stays null until load runs, so load must come before any accessor or save.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
  private RecordStore recordStore;
  private byte[] data;

  // Returns 0 on success; negative codes mean defaults were restored
  public final int load() {
    try {
      int loadStatus = 0;
      if (recordStore == null)
        recordStore = RecordStore.openRecordStore("AzisMetronomePersStore", true);
      // Exactly one record is expected; an empty store on first run, or a store with several
      // records, gives the defaults and -4.
      if(recordStore.getNumRecords() != 1) {
        reset();
        loadStatus = -4;
      }
      else {
        ByteArrayInputStream byteArrayInputStream;
        // Checks that the record is exactly 50 bytes before copying it, so a record of any other
        // length never fills data.
        if ((byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1))).available() != 50) {
          reset();
          loadStatus = -3;
        }
        else {
          data = new byte[ 50 ];
          byteArrayInputStream.read(data, 0, 50);
          if(data[49] != checksum()) {
            reset();
            loadStatus = -1;
          }
          else if(data[8] != 6) {
            reset();
            loadStatus = -2;
          }
        }
        byteArrayInputStream.close();
      }
      return loadStatus;
    } catch (Throwable t) {
      reset();
      return -5;
    }
  }

  private final void reset()
  {
    data = null;
    data = new byte[ 50 ];
    data[0] = data[1] = data[2] = 0;
    data[3] = data[4] = data[5] = data[6] = data[7] = 0;
    data[8] = 6;
    data[9] = data[10] = data[11] = data[12] = data[13] = data[14] = data[15] = 0;
    data[16] = data[17] = data[18] = data[19] = data[20] = data[21] = data[22] = data[23] = 0;
    data[24] = data[25] = data[26] = data[27] = data[28] = data[29] = data[30] = data[31] = 0;
    data[32] = data[33] = data[34] = data[35] = data[36] = data[37] = data[38] = data[39] = 0;
    data[40] = data[41] = data[42] = data[43] = data[44] = data[45] = data[46] = data[47] = data[48] = data[49] = 0;

    // The defaults are 120 BPM, 4 beats per bar, slots 0 and 4, sound 100 for both A and B, and
    // only the syncSleep flag set.
    setBpm(120);
    setBeatsPerBar(4);
    setSlotA(0);
    setSlotB(4);
    setSoundA(100);
    setSoundB(100);
    setTicking(false);
    setSyncSleep(true);
    setPulse(false);
    setKeepAwake(false);
  }

  public final void save()
  {
    try {
      // The checksum is refreshed before writing so that the next load passes its check; all
      // failures while writing are silently dropped.
      data[49] = checksum();
      if (recordStore == null)
        recordStore = RecordStore.openRecordStore("AzisMetronomePersStore", true);
      // The first save adds the record, which becomes ID 1 in a fresh store; later saves overwrite
      // record 1 in place.
      if(recordStore.getNumRecords() == 0)
        recordStore.addRecord(data, 0, data.length);
      else
        recordStore.setRecord(1, data, 0, data.length);
    } catch (Throwable t) { }
  }

  // Byte sum of the first 49 bytes, stored in the last byte
  private final byte checksum() {
    // The byte sum wraps modulo 256; the defaults sum to 4+120+4+4+100+100+6=338, so 82 is stored.
    byte v = 0;
    for(int index = 0; index < 49; index++)
      v += data[index];
    return v;
  }

  private static int toUnsigned(byte v) {
    // Reads a stored byte as 0..255, so that -1 becomes 255.
    return v < 0 ? v + 256 : v;
  }

  private static byte withBit(byte b, int index, boolean bit)
  {
    byte mask = (byte) (1 << index);
    if (bit) b = (byte) (b | mask);
    else b = (byte) (b ^ b & mask);
    return b;
  }

  private static boolean getBit(byte b, int index) {
    if ((b & (byte) (1 << index)) > 0) return true;
    return false;
  }

  private void setTicking(boolean value)
  {
    // Flags live in byte 0: bit 0 ticking, 2 syncSleep, 3 pulse, 4 keepAwake.
    data[ 0 ] = withBit(data[0], 0, value);
  }

  public final boolean isTicking() {
    return getBit(data[ 0 ], 0);
  }

  public final void setSyncSleep(boolean value) {
    data[ 0 ] = withBit(data[0], 2, value);
  }

  public final boolean isSyncSleep() {
    return getBit(data[ 0 ], 2);
  }

  private void setPulse(boolean value) {
    data[ 0 ] = withBit(data[0], 3, value);
  }

  private void setKeepAwake(boolean value) {
    data[ 0 ] = withBit(data[0], 4, value);
  }

  public final boolean isKeepAwake() {
    return getBit(data[ 0 ], 4);
  }

  public final void setBpm(int bpm) {
    // Big-endian split: 300 stores 1 in byte 1 and 44 in byte 2, and getBpm rebuilds 1*256+44=300.
    data[ 1 ] = (byte) ((bpm & 0xFF00) / 256);
    data[ 2 ] = (byte) (bpm & 255);
  }

  public final int getBpm() {
    return toUnsigned(data[ 1 ]) * 256 + toUnsigned(data[ 2 ]);
  }

  public final void setBeatsPerBar(int bpb) {
    data[ 3 ] = (byte) bpb;
  }

  public final int getBeatsPerBar() {
    return toUnsigned(data[ 3 ]);
  }

  private void setSlotA(int slot) {
    data[ 4 ] = (byte) slot;
  }

  private void setSlotB(int slot) {
    data[ 5 ] = (byte) slot;
  }

  public final void setSoundA(int sound) {
    data[ 6 ] = (byte) sound;
  }

  public final int getSoundA() {
    return toUnsigned(data[ 6 ]);
  }

  public final void setSoundB(int sound) {
    data[ 7 ] = (byte) sound;
  }

  public final int getSoundB() {
    return toUnsigned(data[ 7 ]);
  }
}
