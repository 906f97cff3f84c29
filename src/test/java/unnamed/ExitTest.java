package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.talvara.mobi.metro.AzisMetronome;

public class ExitTest extends MidletCase {
  @Test
  public void exitSavesTheSettingsForTheNextStart() {
    openMenu();
    pressTimes(Canvas.KEY_NUM8, 2);
    // On the tempo row, 6 lifts the default 120 to 121.
    press(Canvas.KEY_NUM6);
    // Row 1 is the one where 5 exits.
    press(Canvas.KEY_NUM2);
    // Exit leaves the canvas unpainted, so this key is not waited for like the others
    canvas.keyPressed(Canvas.KEY_NUM5);
    waitFor(() -> midlet.store == null);

    assertEquals(121, new AzisMetronome().store.getBpm());
  }
}
