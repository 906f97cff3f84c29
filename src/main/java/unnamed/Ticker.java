package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class Ticker
    implements  Runnable
{
  private SettingsStore store;
  private MetronomeCanvas canvas;
  private boolean running = true;
  public boolean playing = false;
  private long lastBeatTime = System.currentTimeMillis(),
      lastTickTime = System.currentTimeMillis();

  private Timer timer;
  private TimerTask beatTask;
  private SoundPlayer player;
  private int beatIndex = 1;

  public final synchronized void beat()
  {
    // The first beat of a bar plays sound A and the others sound B.
    int sound = beatIndex == 1 ? store.getSoundA() : store.getSoundB();

    if (player.playAlert(sound) == -2) {
      playing = false;
      setTiming(false);
      canvas.setMessage(player.getMessage());
    }

    // Wraps back to 1 after beatsPerBar beats; a bar length of 0 keeps the index at 1 after each
    // beat.
    beatIndex++;
    if (beatIndex > store.getBeatsPerBar())
      beatIndex = 1;
  }

  public Ticker(MetronomeCanvas canvas, SettingsStore store, SoundPlayer player) {
    this.canvas = canvas;
    this.store = store;
    this.player = player;
  }

  public final void setTiming(boolean start)
  {
    // Starting and stopping the timer are serialized so that the timer and task fields stay
    // paired.
    synchronized (this) {
      if (start) {
        beatIndex = 1;
        if (store.isTicking()) {
          timer = new Timer();
          beatTask =
              new TimerTask() {
                public final void run() {
                  beat();
                }
              };

          // Integer milliseconds per beat, e.g. 120 bpm gives 500 ms; a bpm of 0 throws.
          int interval = 60000 / store.getBpm();
          timer.schedule(beatTask, 0L, interval);
        }
      }
      else if (store.isTicking()) {
        // Relies on the matching start having run with ticking set, otherwise the fields are null.
        beatTask.cancel();
        timer.cancel();
        beatTask = null;
        timer = null;
      }
    }
  }

  public final synchronized void resync() {
    if (!playing) return;

    // Keeps the beat position across the restart, because setTiming(true) resets it to 1; the
    // lock holds off beat(), which a restarted timer runs at once, until the position is back.
    int index = beatIndex;
    setTiming(false);
    setTiming(true);
    beatIndex = index;
  }

  public final void run()
  {
    while(running) {
      long beginTime = System.currentTimeMillis();

      // This polling loop drives beats only when timer ticking is off.
      if (!store.isTicking()) {
        if (playing) {
          if (beginTime - lastBeatTime >= 60000 / store.getBpm()) {
            lastBeatTime = beginTime;
            lastTickTime = beginTime;
            beat();
          } else if (store.isKeepAwake() && beginTime - lastTickTime >= 30000 / store.getBpm()) {
            lastTickTime = beginTime;
          }
        }
      }

      long loopTime;
      // Sleeps only if the pass took under 10 ms: the remainder when sync sleep is set, otherwise a
      // flat 50 ms.
      if ((loopTime = System.currentTimeMillis() - beginTime) < 10L) {
        try {
          if(store.isSyncSleep())
            Thread.sleep(10L - loopTime);
          else
            Thread.sleep(50L);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  public final boolean isSlotEnabled(int index)
  {
    return player.isEnabled(index);
  }
}
