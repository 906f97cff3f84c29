/*
 * Plays beat sounds through MIDP 1 AlertType system sounds only. The enabled and active arrays are
 * sized to soundNames and mark slots 0 and 9–13 as usable, which leaves the WAV, MIDI and tone
 * slots off. playAlert returns -1 for any slot outside 9–13 and 0 after playing one.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class SoundPlayer implements SoundNames {
  public boolean[] enabled, active;
  public Display display;
  public String message;

  public SoundPlayer(Display display, SettingsStore store) {
    message = "";

    this.display = display;

    enabled = new boolean[ soundNames.length ];
    enabled[0] = true;
    enabled[9] = enabled[10] = enabled[11] = enabled[12] = enabled[13] = true;
    active = new boolean[ soundNames.length ];
    active[0] = true;
    active[9] = active[10] = active[11] = active[12] = active[13] = true;
  }

  public final String getSoundName(int s) {
    return soundNames[s];
  }

  public final String getNote() {
    return null;
  }

  public final int playAlert(int s) {
    if(!isAlertIndex(s)) return -1;

    return playAlertSound(s);
  }

  private static boolean isAlertIndex(int index) {
    return index >= 9 && index <= 13;
  }

  private int playAlertSound(int index) {
    // Maps slots 9–13 to INFO, ERROR, WARNING, CONFIRMATION and ALARM, in the same order as the
    // soundNames entries.
    if(index == 9) AlertType.INFO.playSound(display);
    else if(index == 10) AlertType.ERROR.playSound(display);
    else if(index == 11) AlertType.WARNING.playSound(display);
    else if(index == 12) AlertType.CONFIRMATION.playSound(display);
    else if(index == 13) AlertType.ALARM.playSound(display);
    return 0;
  }

  public final boolean isEnabled(int s) {
    return enabled[s];
  }

  public final String getMessage() {
    return message;
  }

  /**
   * Tries slot 1, then 7, then 10; with the flags as the constructor sets them, 1 and 7 are off,
   * so this returns 10.
   */
  public final int firstSlot() {
    int slot = 1;
    if(!enabled[1] || !active[1]) slot = 7;
    if(!enabled[slot] || !active[slot]) slot = 10;
    return slot;
  }

  /**
   * Tries slot 2, then 8, then 9; with the constructor's flags this returns 9.
   */
  public final int secondSlot() {
    int slot = 2;
    if(!enabled[2] || !active[2]) slot = 8;
    if(!enabled[slot] || !active[slot]) slot = 9;
    return slot;
  }

  public final String resetMessage() {
    return "No players to reset in MIDP 1 mode.";
  }
}
