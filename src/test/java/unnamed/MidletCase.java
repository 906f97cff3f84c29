package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.talvara.mobi.metro.AzisMetronome;

/**
 * Runs the suite in MicroEmulator without a window, as its users' phones run it, and presses
 * keys on its canvas. Each test class gets its own JVM (see the pom), so its own record store.
 */
public abstract class MidletCase {
  /**
   * Static because the MIDlet is started once per class and shared by its tests.
   */
  static AzisMetronome midlet;
  MetronomeCanvas canvas;

  @BeforeClass
  public static void startSuite() {
    Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
        "src/main/midlet/MANIFEST.MF", AzisMetronome.class.getName()});
    // The canvas must exist too, as openMenu reads it at once.
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof AzisMetronome
        && ((AzisMetronome) MIDletBridge.getCurrentMIDlet()).canvas != null);
    midlet = (AzisMetronome) MIDletBridge.getCurrentMIDlet();
  }

  /** Takes the canvas shown now past its splash screen into the menu, on its first row. */
  void openMenu() {
    canvas = midlet.canvas;
    // Ten frames give the paint loop time to show the splash before the key.
    waitFor(() -> get(canvas, "frame") > 10);
    press(Canvas.KEY_NUM0);
    assertEquals(1, get(canvas, "mode"));
  }

  /** Presses a key and waits until the canvas's paint loop has acted on it. */
  void press(int key) {
    canvas.keyPressed(key);
    // -1 means the paint loop has taken the key.
    waitFor(() -> get(canvas, "pendingKey") == -1);
    // The first frame change may be the frame already under way; the second ensures a whole frame
    // ran after the key.
    for (int i = 0; i < 2; i++) {
      int frame = get(canvas, "frame");
      waitFor(() -> get(canvas, "frame") != frame);
    }
  }

  void pressTimes(int key, int times) {
    for (int i = 0; i < times; i++)
      press(key);
  }

  int row() {
    // Adds the scroll position so rows count from the top of the whole menu.
    return get(canvas, "selectedRow") + get(canvas, "menuOffset");
  }

  Ticker ticker() {
    return (Ticker) read(canvas, "ticker");
  }

  static int get(Object o, String name) {
    return ((Integer) read(o, name)).intValue();
  }

  static Object read(Object o, String name) {
    try {
      // Only fields declared on the object's own class are found.
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void waitFor(BooleanSupplier condition) {
    // Polls every 5 ms and fails the test after 10 s.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(5);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
