package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends MidletCase {
  @Test
  public void newStoreGetsDefaultsAndAKeyAfterTheSplashOpensTheMenu() {
    SettingsStore store = midlet.store;
    // A fresh record store, as each class's JVM starts with, yields these defaults.
    assertEquals(120, store.getBpm());
    assertEquals(4, store.getBeatsPerBar());
    // the sound player's first and second slots in MIDP 1 mode: SYS: Error and SYS: Info
    assertEquals(10, store.getSoundA());
    assertEquals(9, store.getSoundB());
    assertTrue(store.isSyncSleep());
    // the splash and the credits show it
    assertEquals("1.0.0", midlet.getAppProperty("MIDlet-Version"));

    // Asserts that a key after the splash reaches the menu.
    openMenu();
  }
}
