/*
 * The MIDlet entry point loads settings into a shared SettingsStore when constructed. startApp
 * builds a MetronomeCanvas over that store and makes it current. exit saves through destroyApp and
 * then tells the platform the MIDlet has finished. A failure in any of these steps is rethrown as
 * a RuntimeException.
 */
package com.talvara.mobi.metro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MetronomeCanvas;
import unnamed.SettingsStore;

public class AzisMetronome extends MIDlet
{
  public SettingsStore store = new SettingsStore();
  public MetronomeCanvas canvas;

  private String startupError;

  public AzisMetronome() {
    try {
      store.load();
    } catch (Exception e) {
      rethrow(e);
    }
  }

  /**
   * Joins the class, message and toString of the exception with CRLF into one unchecked exception,
   * so that the constructor and show can pass on checked failures they cannot declare.
   */
  private static void rethrow(Exception e) {
    throw new RuntimeException(
        e.getClass().toString() + ";\r\n" +
        e.getMessage() + ";\r\n" +
        e.toString()
    );
  }

  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    try {
      store.save();
      store = null;
    } catch (Exception e) {
      rethrow(e);
    }
  }

  public final void pauseApp() {
  }

  public final void startApp() throws MIDletStateChangeException {
    show();
  }

  public final void show() {
    try {
      canvas = new MetronomeCanvas(this, store);

      Display.getDisplay(this).setCurrent(canvas);
    } catch (Exception e) {
      rethrow(e);
    }
  }

  public final void exit() {
    try {
      if (startupError != null)
        throw new RuntimeException(startupError);

      // Saving has to happen here, before notifyDestroyed, because once the MIDlet reports itself
      // destroyed the platform does not call destroyApp.
      destroyApp(true);
      notifyDestroyed();

    } catch (Exception e) {
      rethrow(e);
    }
  }
}
