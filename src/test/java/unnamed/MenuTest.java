/*
 * Drives the metronome's menu with key presses and checks what each press does to the settings,
 * the ticker and the canvas fields. Every test starts from the defaults on the first row. Key 8
 * moves down a row, key 2 moves up, keys 4 and 6 step the row's value, and key 5 acts on the row.
 * The number of 8 presses picks the row: 2 tempo, 3 tap, 4 beats per bar, 5 and 6 the two sounds,
 * 7 sleep mode, 8 force sound reset and 9 about.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends MidletCase {
  /**
   * Taken from the running midlet in each setup, so its setters change the settings the canvas
   * reads.
   */
  SettingsStore store;

  @Before
  public void restart() {
    store = midlet.store;
    // nothing is saved in this class, so load restores the defaults; a resume builds a new canvas
    store.load();
    midlet.show();
    openMenu();
  }

  /** Sets the selected row's value, presses a key and checks what the value became. */
  private void assertStep(IntConsumer set, IntSupplier get, int from, int key, int to) {
    // Setting the value straight on the store keeps each step independent of the one before.
    set.accept(from);
    press(key);
    assertEquals(to, get.getAsInt());
  }

  @Test
  public void cursorWrapsAtBothEnds() {
    press(Canvas.KEY_NUM2);
    // Up from row 0 wraps to the last row, 9, and down from there wraps back to 0.
    assertEquals(9, row());
    press(Canvas.KEY_NUM8);
    assertEquals(0, row());
  }

  @Test
  public void startPlaysTheTickerUnlessASoundIsUnsupported() {
    store.setSoundA(1); // WAV: Bell
    press(Canvas.KEY_NUM5);
    // With an unsupported sound, key 5 does not start the ticker.
    assertFalse(ticker().playing);

    store.setSoundA(10);
    press(Canvas.KEY_NUM5);
    assertTrue(ticker().playing);
    // Reaching beat 3 shows the ticker is advancing before it is stopped.
    waitFor(() -> get(ticker(), "beatIndex") == 3);

    press(Canvas.KEY_NUM5);
    assertFalse(ticker().playing);
    int beat = get(ticker(), "beatIndex");
    // Over 1.2 s a running ticker would have moved on, so an unchanged beat index shows it has
    // stopped.
    sleep(1200);
    assertEquals(beat, get(ticker(), "beatIndex"));
  }

  @Test
  public void bpmRowStepsWithinLimitsAndTakesTypedDigits() {
    pressTimes(Canvas.KEY_NUM8, 2);
    assertStep(store::setBpm, store::getBpm, 120, Canvas.KEY_NUM6, 121);
    assertStep(store::setBpm, store::getBpm, 120, Canvas.KEY_NUM4, 119);
    // 299 and 30 are the limits, and a step past either one leaves the value unchanged.
    assertStep(store::setBpm, store::getBpm, 299, Canvas.KEY_NUM6, 299);
    assertStep(store::setBpm, store::getBpm, 30, Canvas.KEY_NUM4, 30);

    // Key 5 on this row enters typing, mode 2. The pound key leaves the typed 9 and the mode as
    // they were. The next digit, 0, makes 90, stores it and returns to the menu, mode 1.
    press(Canvas.KEY_NUM5);
    press(Canvas.KEY_NUM9);
    press(Canvas.KEY_POUND);
    assertEquals(2, get(canvas, "mode"));
    assertEquals(9, get(canvas, "typedBpm"));
    press(Canvas.KEY_NUM0);
    assertEquals(1, get(canvas, "mode"));
    assertEquals(90, store.getBpm());
  }

  @Test
  public void tapTempoTakesTheGapBetweenTaps() {
    pressTimes(Canvas.KEY_NUM8, 3);
    // Keys go straight to the canvas here because press would wait for frames and lengthen the
    // gap. A 500 ms gap gives 60000 / 500 = 120 bpm, and delays only lengthen the gap, so the
    // check allows down to 90.
    canvas.keyPressed(Canvas.KEY_NUM5);
    sleep(500);
    canvas.keyPressed(Canvas.KEY_NUM5);
    int bpm = store.getBpm();
    assertTrue("bpm " + bpm, bpm >= 90 && bpm <= 120);

    store.setBpm(200);
    // A gap of 2.1 s leaves the tempo as it was set.
    sleep(2100);
    canvas.keyPressed(Canvas.KEY_NUM5);
    assertEquals(200, store.getBpm());
  }

  @Test
  public void beatsPerBarStayWithinOneToEight() {
    pressTimes(Canvas.KEY_NUM8, 4);
    assertStep(store::setBeatsPerBar, store::getBeatsPerBar, 4, Canvas.KEY_NUM6, 5);
    assertStep(store::setBeatsPerBar, store::getBeatsPerBar, 8, Canvas.KEY_NUM6, 8);
    assertStep(store::setBeatsPerBar, store::getBeatsPerBar, 1, Canvas.KEY_NUM4, 1);
  }

  @Test
  public void soundRowsStopAtTheFirstAndLastSlot() {
    pressTimes(Canvas.KEY_NUM8, 5);
    assertStopsAtFirstAndLastSlot(store::setSoundA, store::getSoundA);
    press(Canvas.KEY_NUM8);
    assertStopsAtFirstAndLastSlot(store::setSoundB, store::getSoundB);
  }

  private void assertStopsAtFirstAndLastSlot(IntConsumer set, IntSupplier get) {
    // Slots run from 0 to 13, and a step past either end stays put.
    assertStep(set, get, 12, Canvas.KEY_NUM6, 13);
    assertStep(set, get, 13, Canvas.KEY_NUM6, 13);
    assertStep(set, get, 1, Canvas.KEY_NUM4, 0);
    assertStep(set, get, 0, Canvas.KEY_NUM4, 0);
  }

  @Test
  public void sleepmodeToggles() {
    pressTimes(Canvas.KEY_NUM8, 7);
    press(Canvas.KEY_NUM5);
    // Sleep mode is on by default, so the first press turns it off.
    assertFalse(store.isSyncSleep());
    press(Canvas.KEY_NUM5);
    assertTrue(store.isSyncSleep());
  }

  @Test
  public void forceSoundResetStopsTheTicker() {
    // Row 0 starts the ticker with the default sounds.
    press(Canvas.KEY_NUM5);
    assertTrue(ticker().playing);
    pressTimes(Canvas.KEY_NUM8, 8);
    press(Canvas.KEY_NUM5);
    assertFalse(ticker().playing);
  }

  @Test
  public void aboutShowsTheCreditsUntilAKey() {
    press(Canvas.KEY_NUM2);
    press(Canvas.KEY_NUM5);
    assertEquals(3, get(canvas, "mode"));
    int[] centre = new int[1];
    ((Image) read(canvas, "backBuffer")).getRGB(centre, 0, 1, canvas.getWidth() / 2,
        canvas.getHeight() / 2, 1, 1);
    // A pixel that is not black in the middle of the back buffer shows that a picture was drawn.
    assertTrue("no picture", (centre[0] & 0xFFFFFF) != 0);
    // A growing credits offset shows the credits scrolling.
    waitFor(() -> get(canvas, "creditsOffset") > 3);
    press(Canvas.KEY_NUM0);
    assertEquals(1, get(canvas, "mode"));
  }
}
