package unnamed;

public interface SoundNames {
  /**
   * Indexed by slot number 0..13; SoundPlayer's arrays take this length.
   */
  static final String[] soundNames = {
    "None",
    "WAV: Bell",
    "WAV: Click",
    "WAV: Hi Conga",
    "WAV: Lo Conga",
    "MIDI: Bell",
    "MIDI: Click",
    "TONE: High",
    "TONE: Low",
    "SYS: Info",
    "SYS: Error",
    "SYS: Warning",
    "SYS: Confirmation",
    "SYS: Alarm" };
}
