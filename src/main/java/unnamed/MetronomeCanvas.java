/*
 * Draws a metronome's screens (splash picture, main menu, typed BPM entry and scrolling credits)
 * and turns key presses into setting changes. keyPressed only stores a remapped key in pendingKey;
 * a normal-priority thread running run() asks for a repaint about every 40 ms, and paint hands the
 * frame to the drawing method for the current mode, which reads and clears that key. Menu frames
 * are built in a static off-screen image and then copied to the screen. Playback runs on a
 * separate highest-priority Ticker thread, and the menu starts and stops it through the shared
 * ticker.playing flag and setTiming. setMode sets frame to -1 so the next paint sees frame 0,
 * which the splash and credits screens use for their first drawing.
 */
package unnamed;

import com.talvara.mobi.metro.AzisMetronome;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MetronomeCanvas extends Canvas implements Runnable {
	private AzisMetronome midlet;
	private Display display;
	private SettingsStore settings;

	/**
	 * When true, paint lays a free-heap reading over the top-left corner of whatever the current
	 * mode drew.
	 */
	private boolean showMemory = false;

	/**
	 * The repaint loop in run keeps going only while this is true.
	 */
	private boolean running = true;

	private SoundPlayer soundBank;

	/**
	 * When run last asked for a repaint; it is used to keep requests at least 40 ms apart.
	 */
	private long lastFrameTime = System.currentTimeMillis();

	/**
	 * The previous Tap Tempo press; the gap between presses gives the tapped BPM.
	 */
	private long lastTapTime = System.currentTimeMillis();

	private int frame = 0; // rolling frame counter, advanced on every paint
	/**
	 * -1 means no key is waiting.
	 */
	private int pendingKey = -1; // this is the key code that is pending
									// processing in the paint loop

	private int selectedRow = 0; // our cursor row position, relative to our
									// menu
									// "window"
	private int menuOffset = 0; // index of the first visible menu item
	private String[] menuItems; // main application menu items
	/**
	 * When false, drawMenu skips the full clear and redraws only the cursor and the selected row.
	 */
	private boolean dirty = true; // if screen is needing a repaint

	private boolean bpmEntry = false; // does the BPM prompt still need drawing?
	/**
	 * 1 is the menu, 2 BPM entry, 3 credits, 4 splash; paint draws nothing of its own for any
	 * other value.
	 */
	private int mode = 4; // default program mode, currently splash screen

	/**
	 * Number built from the digits typed so far; -1 means no digit yet.
	 */
	private int typedBpm;

	/**
	 * Padded text that scrolls through the menu's status bar; null when there is nothing to show.
	 */
	private String statusMessage = null;

	/**
	 * Start of the 30-character window into statusMessage.
	 */
	private int messageOffset = 0;

	/**
	 * Time of the last scroll step, used by both the status message and the credits to step at
	 * most every 100 ms.
	 */
	private long messageTime;

	/**
	 * Scroll steps still to skip before the credits start again; set to 30, about three seconds at
	 * 100 ms per step.
	 */
	private int scrollPause = 0;

	private String credits = null;

	/**
	 * Stays -1 until the credits are first opened from the menu.
	 */
	private int creditsOffset = -1;

	private Ticker ticker = null;

	/**
	 * Static, so it is shared by every instance; the constructor sizes it to the canvas.
	 */
	private static Image backBuffer;
	private static Graphics backGraphics;

	/**
	 * The spaces on both sides make the text scroll in from blank and out to blank, and keep the
	 * string longer than the 30-character window even for an empty message, so the substring in
	 * drawMenu stays in range.
	 */
	public final void setMessage(String str) {
		final StringBuffer sb = new StringBuffer();
		sb.append("                               ");
		sb.append(str);
		sb.append("                               ");
		statusMessage = sb.toString();

		// Restarting the clock and offset makes a new message begin from its blank lead-in after
		// the 100 ms wait.
		messageTime = System.currentTimeMillis();
		messageOffset = 0;
	}

	public MetronomeCanvas(final AzisMetronome midlet,
			final SettingsStore settings) {
		this.settings = settings;
		this.midlet = midlet;
		display = Display.getDisplay(midlet);

		// The sound player is built first because the note it returns and its slot numbers are
		// used just below.
		soundBank = new SoundPlayer(display, settings);

		final String result = soundBank.getNote();
		if (result != null) {
			setMessage(result);
		}

		// A stored value of 100 is replaced with the sound player's first slot, and the second
		// sound likewise with its second slot.
		if (settings.getSoundA() == 100) {
			settings.setSoundA(soundBank.firstSlot());
		}
		if (settings.getSoundB() == 100) {
			settings.setSoundB(soundBank.secondSlot());
		}

		// Padded with spaces on both ends like setMessage, so drawCredits can slide a 30-character
		// window from blank to blank.
		final StringBuffer cred = new StringBuffer();
		cred.append("                               ");
		cred.append("Vero's Metronome ");
		cred.append("Version ");
		cred.append(midlet.getAppProperty("MIDlet-Version"));
		cred.append(" ");
		cred.append("for MIDP 1.0 (recommended version MIDP 2 ) ");
		cred.append("(C) Verovan 2008;  Made in Slovenia!     ");
		cred.append("Suggestions: ");
		cred.append("info@verovan.example     ");
		cred.append("Check for the latest version and news at: ");
		cred.append("http://software.verovan.example     . . . . .     ");
		cred.append("If you find Vero's Metronome useful, order Verovan's latest CD ");
		cred.append("at cdbaby.com/cd/verovan or ITunes. Or visit his Official Music Website ");
		cred.append("at www.verovan.example and send some fan mail :) ");
		cred.append("Also, download and play Vero's Turbo Worm, a popular improved version ");
		cred.append("of the classic Snake game! ");
		cred.append("                               ");
		credits = cred.toString();

		// Sized once, from the canvas size at construction.
		backBuffer = Image.createImage(getWidth(), getHeight());
		backGraphics = backBuffer.getGraphics();

		// Starts on the splash screen; frame becomes -1, so the first paint sees frame 0 and loads
		// the picture.
		setMode(4);

		// The splash screen does not read ticker, so painting can start before ticker is assigned
		// below.
		final Thread repaintThread = new Thread(this);
		repaintThread.setPriority(Thread.NORM_PRIORITY);
		repaintThread.start();

		// The ticker shares this canvas, the settings and the sound player, and runs at the
		// highest thread priority, above the repaint thread.
		ticker = new Ticker( this, settings, soundBank);
		final Thread tickerThread = new Thread(ticker);
		tickerThread.setPriority(Thread.MAX_PRIORITY);
		tickerThread.start();
	}

	/**
	 * Hatches the whole screen with black diagonals 2 px apart, each running down-right by the
	 * screen height, then draws a centred box four small-font lines plus one bold line tall. With
	 * a small font of 12 px and a bold font of 16 px the box is 64 px high; the label's bottom
	 * sits 24 px down and the "_" cursor starts 36 px down, the spot where drawBpmEntry later
	 * writes the digits.
	 */
	private void drawBpmPrompt(final Graphics g) {
		g.setColor(0, 0, 0);
		for (int t = -getHeight(); t < getWidth(); t += 2) {
			g.drawLine(t, 0, t + getHeight(), getHeight());
		}

		final int width = Fonts.getSmallFont().stringWidth("Enter BPM:8888");
		final int height = Fonts.getSmallFont().getHeight() * 4 + Fonts.getBoldFont().getHeight();

		final int left = (getWidth() - width) / 2;
		final int top = (getHeight() - height) / 2;

		g.fillRect(left, top, width, height);

		g.setColor(170, 170, 170);
		g.drawRect(left + 1, top + 1, width - 2, height - 2);

		g.setColor(255, 255, 255);
		g.drawString("Enter BPM:", left + width / 2, top
				+ Fonts.getSmallFont().getHeight() * 2,
				Graphics.BOTTOM | Graphics.HCENTER);
		g.setColor(255, 255, 255);
		g.setFont(Fonts.getBoldFont());
		g.drawString("_", left+ width / 2, top + Fonts.getSmallFont().getHeight()
		* 3,
		Graphics.TOP | Graphics.HCENTER);

	}

	/**
	 * frame -1 makes the next paint's frame 0, which drawSplash and drawCredits treat as their
	 * first frame; dirty forces a full menu redraw.
	 */
	private final void setMode(final int modeNumber) {
		mode = modeNumber;
		dirty = true;
		frame = -1;
	}

	public final void paint(final Graphics g) {
		frame++; // simple sequential counter. counts to 30000 frames (about 20
					// minutes at 25FPS) and loops back to 101 for new frames.

		if (frame == 30001) {
			// Restarting at 101 keeps frame away from 0 and 10, the values drawSplash acts on
			// once.
			frame = 101;
		}

		// Each mode draws itself and consumes pendingKey; only the menu always works through the
		// back buffer.
		if (mode == 2) { // BPM Entry mode
			drawBpmEntry(g);
		} else // shows normal main menu.
		if (mode == 1) {
			drawMenu(g);
		} else if (mode == 4) { // shows splash screen
			drawSplash(g);
		} else {
			if (mode == 3) { // shows credits
				drawCredits(g);
			}
		}

		// Drawn last, straight to the screen, so it sits above every mode.
		if (showMemory) {
			// show memory display in top left overlay
			g.setFont(Fonts.getSmallFont());
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, Fonts.getSmallFont().stringWidth("Mem: 88888888"),
					Fonts.getSmallFont().getHeight());
			g.setColor(255, 255, 255);
			g.drawString("Mem: "
					+ Runtime.getRuntime().freeMemory(), 0, 0,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Applies any pending key to the cursor or the selected setting, rebuilds the labels when
	 * dirty, draws into the back buffer and copies it to the screen.
	 */
	private final void drawMenu(final Graphics g) {
		// main application menu code
		final boolean wasRunning = ticker.playing;

		// skip the frame while running if no new keys are pending and the
		// menu is graphically unchanged
		if (wasRunning && !dirty && pendingKey == -1) {
			// This returns before the copy to the screen too, so a playing metronome with no input
			// costs almost nothing per frame.
			return;
		}

		if (pendingKey != -1) {
			// Any key may move the cursor or change a value, so everything is redrawn.
			dirty = true;
		}

		// determine the maximum number of rows available
		final int fittingRows = (getHeight() - (Fonts.getSmallFont().getHeight() * 2))
				/ Fonts.getDefaultFont().getHeight() - 2;

		// constrain max rows to 9
		final int maxRows = fittingRows >= 10 ? 9 : fittingRows;

		// determine any inputs
		final boolean up = pendingKey == Canvas.KEY_NUM2;
		final boolean down = pendingKey == Canvas.KEY_NUM8;

		// move the cursor, wrapping around at either end of the menu
		if (up) {
			// maxRows is the index of the last visible row, so maxRows + 1 rows show, and with ten
			// items menuOffset runs from 0 to 10 - maxRows - 1. For a 160 px screen with a 12 px
			// small font and 16 px default font: (160 - 24) / 16 - 2 = 6, so seven rows show and
			// the offset runs from 0 to 3.
			if (selectedRow <= 0 && menuOffset <= 0) {
				// Up on the first item wraps to the last: bottom row plus the largest offset gives
				// index 9.
				selectedRow = maxRows;
				menuOffset = 10 - maxRows - 1;
			} else {
				pendingKey = -1;

				// The cursor moves inside the window first; the window scrolls only when the
				// cursor is already at its edge.
				if (selectedRow > 0) {
					selectedRow--;
				} else {
					menuOffset--;
				}
			}
		} else if (down) {
			// Down on the last item wraps back to the first.
			if (selectedRow >= maxRows && menuOffset >= 10 - maxRows - 1) {
				selectedRow = 0;
				menuOffset = 0;
			} else {
				pendingKey = -1;

				if (selectedRow < maxRows) {
					selectedRow++;
				} else {
					menuOffset++;
				}
			}
		} else if (pendingKey != -1) { // any other key acts on the selected row
			// Key 4 (also LEFT) lowers a value and key 5 (also FIRE) opens typed BPM entry; any
			// other key, including RIGHT, which is mapped to 6, counts as raising it.
			final boolean leftH = pendingKey == Canvas.KEY_NUM4;
			final boolean rightH = pendingKey == Canvas.KEY_NUM5;

			// Absolute item index: 0 start/stop, 1 exit, 2 BPM, 3 tap tempo (handled in
			// keyPressed), 4 beats, 5 and 6 sounds, 7 sleep mode, 8 sound reset, 9 credits.
			final int row = menuOffset + selectedRow;
			pendingKey = -1;

			if (row == 0) {
				// Stopping is always allowed; starting needs both chosen sounds enabled. setTiming
				// gets the new state after the flag flips.
				if (ticker.playing || soundsSupported()) {
					ticker.playing = !ticker.playing;
					ticker.setTiming(ticker.playing);
				} else {
					setMessage("One or both selected sounds not supported! Change it and try again.");
				}
			} else if (row == 1) {
				midlet.exit();
			} else if (row == 2) {
				int bpm = settings.getBpm();

				if (rightH) {
					// bpmEntry makes the next paint draw the prompt once; typedBpm -1 means no
					// digit yet.
					setMode(2);
					bpmEntry = true;
					typedBpm = -1;
				} else if (leftH && bpm > 30) {
					bpm--;
					ticker.resync();
				} else if (!leftH && bpm < 299) {
					bpm++;
					ticker.resync();
				}

				// Written back even on the entry path, where it is unchanged.
				settings.setBpm(bpm);
			} else if (row == 4) {
				int beats = settings.getBeatsPerBar();

				// Beats per bar stay within 1 to 8.
				if (leftH && beats > 1) {
					beats--;
				} else if (!leftH && beats < 8) {
					beats++;
				}

				settings.setBeatsPerBar(beats);
			} else if (row == 5) {
				int sound = settings.getSoundA();

				// Steps past every slot whose name is empty; for example from slot 3, with slot 2
				// named empty, key 4 lands on slot 1.
				if (leftH && sound > 0) {
					while (soundBank.getSoundName(--sound).equals(""))
						;
				} else if (!leftH && sound < 13) {
					while (soundBank.getSoundName(++sound).equals(""))
						;
				}

				settings.setSoundA(sound);
			} else if (row == 6) {
				int sound = settings.getSoundB();

				if (leftH && sound > 0) {
					while (soundBank.getSoundName(--sound).equals(""))
						;
				} else if (!leftH && sound < 13) {
					while (soundBank.getSoundName(++sound).equals(""))
						;
				}

				settings.setSoundB(sound);
			} else if (row == 7) {
				// Switches run between sleeping out the rest of each 40 ms frame and a fixed 50 ms
				// sleep.
				settings.setSyncSleep(!settings.isSyncSleep());
			} else if (row == 8) {
				// Playback is stopped before the sound reset, and any message the reset returns is
				// scrolled.
				if (ticker.playing) {
					ticker.playing = false;
					ticker.setTiming(false);
				}

				final String result = soundBank.resetMessage();
				if (result != null) {
					setMessage(result);
				}
			} else if (row == 9) {
				ticker.playing = false;
				ticker.setTiming(false);

				// Only the first visit starts at 0; later visits resume where the credits stopped.
				if (creditsOffset < 0) {
					creditsOffset = 0;
				}

				statusMessage = null;
				// frame becomes -1, so the next paint's frame 0 is a multiple of 300 and
				// drawCredits draws the splash picture.
				setMode(3);
			}
		}

		// Read after the key handling, so a key that just started playback gets the playing layout
		// at once.
		final boolean refresh = ticker.playing;
		// Keys no branch used are consumed here so they cannot linger.
		pendingKey = -1;

		// if we're refreshing the menu, rebuild the menu labels.
		if (dirty) {
			menuItems = null;

			String sleepSetting = "Fixed";

			if (settings.isSyncSleep()) {
				sleepSetting = "Sync";
			}

			// A "#" marks where a sound row's label ends and its sound name begins, so the name
			// alone can be greyed.
			menuItems = new String[] {
					ticker.playing ? "Stop" : "Start!",
					"Exit",
					"BPM: " + settings.getBpm(),
					"Tap Tempo" ,
					"Beat: " + settings.getBeatsPerBar(),
					"DB sound: #" + soundBank.getSoundName(settings.getSoundA()),
					"UB sound: #" + soundBank.getSoundName(settings.getSoundB()),
					"Sleepmode: " + sleepSetting, "Force sound reset",
					"About Vero's Metronome" };
		}

		// and clear the entire backbuffer.
		if (dirty) {
			// Without this clear, earlier drawing stays in the back buffer and only the cursor and
			// selected row are painted over it.
			backGraphics.setColor(0, 0, 0);
			backGraphics.fillRect(0, 0, getWidth(), getHeight());
		}

		// these expressions are constant
		final int centerLine = getWidth() / 2;
		final int rowHeight = Fonts.getDefaultFont().getHeight();
		// The first item's text bottom is 1.5 rows down, so the cursor band starts half a row down
		// to enclose it.
		final int labelMidPoint = Fonts.getDefaultFont().getHeight() / 2;
		backGraphics.setFont(Fonts.getDefaultFont());

		if (!refresh) {
			// show fancy cursor window using gradient.
			for (int f = 0; f < rowHeight / 2 + 2; f++) {
				// Two lines per step, one moving down from the band's top and one up from its
				// bottom, get brighter toward the middle. With a 16 px row the step is 128 / 16 *
				// 2 = 16, giving 16 up to 160 plus a pulse of up to 120, capped at 255.
				int color = 128 / rowHeight * 2 * (f + 1);

				// A triangle wave rising 0 to 15 and back over 30 frames, about 1.2 s at the 40 ms
				// repaint pace.
				int sin = frame % 30;
				if (sin > 15) {
					sin = 30 - sin;
				}

				// pulse!
				color += sin * 8;

				if (color > 255) {
					color = 255;
				}

				// Multiplying by 256 places the value in the green byte of a 0xRRGGBB colour.
				backGraphics.setColor(color * 256);
				backGraphics.drawLine(0, labelMidPoint + selectedRow * rowHeight + f, getWidth(),
						labelMidPoint + selectedRow * rowHeight + f);

				backGraphics.drawLine(0, labelMidPoint + (selectedRow + 1)
						* rowHeight - f + 1, getWidth(),
						labelMidPoint + (selectedRow + 1) * rowHeight - f + 1);
			}

			// show top and bottom scroll arrows when more rows are hidden
			if (maxRows < 10) {
				// Each arrow is a stack of horizontal lines that widen by 1 px on each side: the
				// top one points up, the bottom one down.
				for (int line = 0; line < rowHeight / 2 - 4; line++) {
					int c = 0;

					int sin = frame % 30;
					if (sin > 15) {
						sin = 30 - sin;
					}

					// pulse!
					c = 128 + sin * 8;

					if (c > 255) {
						c = 255;
					}

					backGraphics.setColor(c * 256);
					if (menuOffset > 0) {
						// top one
						backGraphics.drawLine(getWidth() / 2 - line, line + 2,
								getWidth() / 2 + 1 + line, line + 2);
					}

					// Items lie below the window while its last index, menuOffset + maxRows, is
					// under 9.
					if (menuOffset + maxRows < 9) {
						// bottom one
						backGraphics.drawLine(getWidth() / 2 - line, 
								(maxRows + 2) * rowHeight - line, getWidth() / 2 + 1 + line, (maxRows + 2) * rowHeight
										- line);
					}
				}
			}

		} else {
			// ticker running; simple, static, functional cursor.
			backGraphics.setColor(136, 0, 0);
			// While playing, the cursor is a plain dark red bar with no pulse, and the arrows use
			// the same colour.
			backGraphics.fillRect(0, labelMidPoint + selectedRow * rowHeight, getWidth(),
					rowHeight + 2);

			// show top and bottom scroll arrows in the cursor colour.
			if (maxRows < 10) {
				for (int line = 0; line < rowHeight / 2 - 4; line++) {
					if (menuOffset > 0) {
						backGraphics.drawLine(getWidth() / 2 - line, line + 2,
								getWidth() / 2 + 1 + line, line + 2);
					}

					if (menuOffset + maxRows < 9) {
						backGraphics.drawLine(getWidth() / 2 - line, (maxRows + 2)
								* rowHeight - line, getWidth() / 2 + 1 + line, (maxRows + 2) * rowHeight
								- line);
					}
				}
			}
		}

		int itemY = rowHeight + rowHeight / 2;
		for (int t = 0; t <= maxRows; t++) {
			// On frames that are not dirty only the selected row is redrawn, over the fresh cursor
			// band.
			if (dirty || selectedRow == t) {
				final int index = menuOffset + t;

				// A sound row is greyed when its chosen slot is not enabled in the sound player.
				final boolean grayM = (index == 5 && !soundBank.isEnabled(settings.getSoundA()))
						|| (index == 6 && !soundBank.isEnabled(settings.getSoundB()));

				String text = menuItems[index];

				String textA = null;
				String textB = null;

				// For example "DB sound: #Click" gives textA "DB sound: " and textB "Click", drawn
				// together without the "#".
				if (text.indexOf("#") >= 0) {
					textA = menuItems[index].substring(0, menuItems[index].indexOf("#"));

					textB = menuItems[index].substring(
							menuItems[index].indexOf("#") + 1, menuItems[index]
									.length());
					text = textA + textB;
				}

				final int textX = centerLine
						- (backGraphics.getFont().stringWidth(text) / 2);

				// Four black copies shifted 1 px in each direction outline the selected item
				// against the cursor.
				if (selectedRow == t) {
					backGraphics.setColor(0, 0, 0);
					// if selected, draw black text outline first
					backGraphics.drawString(text, textX - 1, itemY,
							Graphics.LEFT | Graphics.BOTTOM);

					backGraphics.drawString(text, textX + 1, itemY,
							Graphics.LEFT | Graphics.BOTTOM);

					backGraphics.drawString(text, textX, itemY - 1,
							Graphics.LEFT | Graphics.BOTTOM);

					backGraphics.drawString(text, textX, itemY + 1,
							Graphics.LEFT | Graphics.BOTTOM);
				}

				if (!grayM) {
					backGraphics.setColor(255, 255, 255);
					// main text
					backGraphics.drawString(text, textX, itemY, Graphics.LEFT
							| Graphics.BOTTOM);
				} else {
					// In a greyed row the label stays white and the sound name is drawn in grey
					// right after the label's width.
					backGraphics.setColor(255, 255, 255);
					backGraphics.drawString(textA, textX, itemY, Graphics.LEFT
							| Graphics.BOTTOM);
					backGraphics.setColor(102, 102, 102);
					final int wid = backGraphics.getFont().stringWidth(textA);
					backGraphics.drawString(textB, textX + wid, itemY,
							Graphics.LEFT | Graphics.BOTTOM);
				}
			}
			itemY += rowHeight;
		}

		// render status bar
		final int barY = getHeight() - 2 * Fonts.getSmallFont().getHeight();
		backGraphics.setFont(Fonts.getSmallFont());
		if (dirty) {
			// "*** RUNNING ***" is centred as a whole, then placed in three coloured parts using
			// the widths of "*** " and "RUNNING ".
			if (refresh) {
				backGraphics.setColor(0, 0, 0);
				backGraphics.fillRect(0, barY, getWidth(),
						Fonts.getSmallFont().getHeight());
				// centred coloured asterisks and text
				final int xx = centerLine
						- (Fonts.getSmallFont().stringWidth("*** RUNNING ***") / 2);

				backGraphics.setColor(255, 0, 0);
				backGraphics.drawString("***", xx, barY, Graphics.LEFT
						| Graphics.TOP);
				backGraphics.setColor(0, 255, 0);
				backGraphics.drawString("RUNNING",
						xx + Fonts.getSmallFont().stringWidth("*** "), barY,
						Graphics.LEFT | Graphics.TOP);

				backGraphics.setColor(255, 0, 0);
				backGraphics.drawString("***",
						xx + Fonts.getSmallFont().stringWidth("*** ")
								+ Fonts.getSmallFont().stringWidth("RUNNING "),
						barY, Graphics.LEFT | Graphics.TOP);
			} else {
				backGraphics.setColor(0, 0, 0);
				backGraphics.fillRect(0, barY, getWidth(), Fonts.getSmallFont()
						.getHeight());

				backGraphics.setColor(0, 255, 0);
				backGraphics.drawString("software.verovan.example", centerLine,
						barY, Graphics.HCENTER | Graphics.TOP);
			}
		}

		// After one full draw, later frames redraw only the cursor and selected row until a key or
		// setMode sets dirty again.
		dirty = false;
		// render scrolling status message

		if (!refresh && statusMessage != null) {
			// Scrolls one character per step, at most every 100 ms and only while stopped. A
			// 70-character message ends when the offset reaches 40, after 40 steps, about four
			// seconds.
			if (System.currentTimeMillis() - messageTime >= 100) {
				backGraphics.setColor(0, 0, 0);
				backGraphics.fillRect(0, barY, getWidth(), Fonts.getSmallFont().getHeight());

				if (statusMessage != null) {
					backGraphics.setColor(255, 0, 0);
					backGraphics.drawString(statusMessage.substring(
							messageOffset, messageOffset + 30), (centerLine),
							barY, Graphics.HCENTER | Graphics.TOP);

					messageOffset++;

					if (messageOffset + 30 >= statusMessage.length()) {
						statusMessage = null;
					}
				}
				messageTime = System.currentTimeMillis();
			}
		}

		g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * The first call after entering the mode draws the prompt into the back buffer and copies it;
	 * later calls with a key redraw only the digit field, straight on the screen.
	 */
	private final void drawBpmEntry(final Graphics g) {
		if (pendingKey == -1 && !bpmEntry) {
			return;
		}

		if (bpmEntry) {
			drawBpmPrompt(backGraphics);
			g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			bpmEntry = false;
			return;
		}

		// A non-digit key leaves digit at -1 and typedBpm as it is.
		int digit = -1;

		// convert input into integers
		if (pendingKey == Canvas.KEY_NUM0) {
			digit = 0;
		} else if (pendingKey == Canvas.KEY_NUM1) {
			digit = 1;
		} else if (pendingKey == Canvas.KEY_NUM2) {
			digit = 2;
		} else if (pendingKey == Canvas.KEY_NUM3) {
			digit = 3;
		} else if (pendingKey == Canvas.KEY_NUM4) {
			digit = 4;
		} else if (pendingKey == Canvas.KEY_NUM5) {
			digit = 5;
		} else if (pendingKey == Canvas.KEY_NUM6) {
			digit = 6;
		} else if (pendingKey == Canvas.KEY_NUM7) {
			digit = 7;
		} else if (pendingKey == Canvas.KEY_NUM8) {
			digit = 8;
		} else if (pendingKey == Canvas.KEY_NUM9) {
			digit = 9;
		}

		// multiply last value by 10 and add the value.
		if (typedBpm == -1) {
			// The first key sets typedBpm even when it is no digit, which leaves it at -1. Typing
			// 1, 2, 0 gives 1, 12, then 120, which is accepted; typing 3, 5 gives 35 at once;
			// typing 0, 4, 5 gives 0, 4, then 45.
			typedBpm = digit;
		} else if (digit != -1) {
			typedBpm = typedBpm * 10 + digit;
		}

		// once the value reaches 30 or more, return to normal menu.
		if (typedBpm >= 30) {
			// Back to the menu, marked dirty, so the BPM label shows the new value.
			setMode(1);
			// alter BPM and remove any keys we might've pressed mid-read.
			settings.setBpm(typedBpm);
			pendingKey = -1;

			// re-sync metronome
			ticker.resync();

			return;
		}

		// Blanks a bold "8888_"-wide field on the "_" line and writes the digits and cursor there.
		g.setColor(0, 0, 0);

		final int width = Fonts.getBoldFont().stringWidth("Enter BPM:8888");
		final int height = Fonts.getSmallFont().getHeight() * 4 + Fonts.getBoldFont().getHeight();

		final int left = (getWidth() - width) / 2;
		final int top = (getHeight() - height) / 2;

		final int centerLine = left + width / 2;
		final int y = top + Fonts.getSmallFont().getHeight() * 3;
		final int viewWidth = Fonts.getBoldFont().stringWidth("8888_");
		final int viewHeight = Fonts.getBoldFont().getHeight();
		g.fillRect(centerLine - viewWidth / 2, y, viewWidth, viewHeight);

		g.setColor(255, 255, 255);
		g.setFont(Fonts.getBoldFont());
		g.drawString(typedBpm + "_", centerLine, y,
				Graphics.TOP | Graphics.HCENTER);

		if (pendingKey != -1) {
			pendingKey = -1;
		}
	}

	/**
	 * At frame 0 the picture is centred, with its top kept on screen; a missing resource throws a
	 * RuntimeException. Frames 0 and 10 discard keys, so a key counts only after frame 10, about
	 * 0.4 s in, and it then opens the menu.
	 */
	private final void drawSplash(final Graphics g) {
		// display splash screen
		if (frame == 0) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());

			Image splash = null;

			try {
				splash = Image
						.createImage("/com/talvara/mobi/metro/splashMet.png");
			} catch (final IOException e) {
				throw new RuntimeException(
						"Error loading Splash Pic! Please contact author.");
			}

			int x = (getWidth() - splash.getWidth()) / 2;
			int y = (getHeight() - splash.getHeight()) / 2;

			if (y < 0) {
				y = 0;
			}

			g.drawImage(splash, x, y, Graphics.LEFT | Graphics.TOP);

			pendingKey = -1;
		}

		// Version text is drawn once, outlined in black like the selected menu item.
		if (frame == 10) {
			// draw version info over the splash screen

			String msg = midlet.getAppProperty("MIDlet-Version") + " / ";
			msg += "MIDP 1.0";

			final int cX = getWidth() / 2;
			final int cY = getHeight() - 3;
			g.setFont(Fonts.getSmallFont());
			g.setColor(0, 0, 0);
			g.drawString(msg, cX, cY - 1, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString(msg, cX - 1, cY, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString(msg, cX + 1, cY, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString(msg, cX, cY + 1, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(255, 255, 255);
			g.drawString(msg, cX, cY, Graphics.BOTTOM | Graphics.HCENTER);
			pendingKey = -1;
		}

		if (frame > 10 && pendingKey != -1) {
			pendingKey = -1;
			setMode(1);
			return;
		}
	}

	/**
	 * Every 150 frames the background is redrawn, the splash picture at multiples of 300 and the
	 * second picture in between, so they alternate about every 6 s at 40 ms per frame. The credits
	 * scroll along the bottom line through the same 100 ms throttle as the status message, and any
	 * key returns to the menu, except on a redraw frame, which discards it.
	 */
	private final void drawCredits(final Graphics g) {
		final boolean splash = frame % 300 == 0;

		if (frame % 150 == 0) {
			backGraphics.setColor(0, 0, 0);
			backGraphics.fillRect(0, 0, getWidth(), getHeight());

			Image splash_pic = null;

			try {
				if (splash) {
					splash_pic = Image
							.createImage("/com/talvara/mobi/metro/splashMet.png");
				} else {
					splash_pic = Image
							.createImage("/com/talvara/mobi/metro/matchgirl.png");
				}
			} catch (final IOException e1) {
				throw new RuntimeException(
						"Error loading Splash Pic! Please contact author.");
			}

			int x = (getWidth() - splash_pic.getWidth()) / 2;
			int y = (getHeight() - splash_pic.getHeight()) / 2;

			if (y < 0) {
				y = 0;
			}

			backGraphics.drawImage(splash_pic, x, y, Graphics.LEFT | Graphics.TOP);

			g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

			pendingKey = -1;
		}

		final int barY = getHeight() - Fonts.getSmallFont().getHeight();

		final int centerLine = getWidth() / 2;

		g.setFont(Fonts.getSmallFont());

		if (System.currentTimeMillis() - messageTime >= 100) {
			if (scrollPause > 0) {
				scrollPause--;
			} else {
				g.setColor(0, 0, 0);
				g.fillRect(0, barY, getWidth(), Fonts.getSmallFont().getHeight());

				g.setColor(0, 255, 0);
				g.drawString(credits.substring(creditsOffset, creditsOffset
						+ 30), (centerLine), barY, Graphics.HCENTER
						| Graphics.TOP);
				creditsOffset++;

				// At the end the window wraps to the start and waits 30 steps before scrolling
				// again.
				if (creditsOffset + 30 >= credits.length()) {
					creditsOffset = 0;
					scrollPause = 30;
				}
			}

			messageTime = System.currentTimeMillis();
		}

		if (pendingKey != -1) {
			pendingKey = -1;
			setMode(1);
			return;
		}
	}

	private boolean soundsSupported() {
		final int soundB = settings.getSoundB();
		final int soundA = settings.getSoundA();

		// True only when the ticker reports both chosen slots enabled.
		if (ticker.isSlotEnabled(soundB) && ticker.isSlotEnabled(soundA)) {
			return true;
		}
		return false;
	}

	/**
	 * Asks for a repaint at most every 40 ms. In sync mode it sleeps out the rest of the 40 ms: 5
	 * ms of work gives a 35 ms sleep. Fixed mode always sleeps 50 ms, so frames come about every
	 * 50 ms, 20 per second instead of 25. A pass taking 40 ms or more does not sleep.
	 */
	public final void run() {
		while (running) {
			final long time = System.currentTimeMillis();
			if (time - lastFrameTime >= 40) {
				lastFrameTime = time;
				repaint();
			}

			final long timeSpent = System.currentTimeMillis() - time;

			if (timeSpent < 40) {
				try {
					if (settings.isSyncSleep()) {
						Thread.sleep(40 - timeSpent);
					} else {
						Thread.sleep(50);
					}
				} catch (final InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Game actions become number keys so the drawing code checks only numbers: UP 2, DOWN 8, LEFT
	 * 4, RIGHT 6, FIRE 5. Key codes with no matching action pass through unchanged.
	 */
	public final void keyPressed(final int keyCode) {
		int nuKeyCode = keyCode;

		if (this.getGameAction(keyCode) == Canvas.UP) {
			nuKeyCode = Canvas.KEY_NUM2;
		}

		if (this.getGameAction(keyCode) == Canvas.DOWN) {
			nuKeyCode = Canvas.KEY_NUM8;
		}

		if (this.getGameAction(keyCode) == Canvas.LEFT) {
			nuKeyCode = Canvas.KEY_NUM4;
		}

		if (this.getGameAction(keyCode) == Canvas.RIGHT) {
			nuKeyCode = Canvas.KEY_NUM6;
		}

		if (this.getGameAction(keyCode) == Canvas.FIRE) {
			nuKeyCode = Canvas.KEY_NUM5;
		}

		// Picked up and cleared by the next paint of the current mode.
		pendingKey = nuKeyCode;

		// On the Tap Tempo row any key but up or down is a tap. Taps 500 ms apart give 60000 / 500
		// = 120 BPM; a 2500 ms gap gives 24, which is ignored, but the tap time still moves so the
		// next tap is measured from this one.
		if ((selectedRow + menuOffset) == 3) {
			if (pendingKey != Canvas.KEY_NUM2 && pendingKey != Canvas.KEY_NUM8) {
				final long now = System.currentTimeMillis();
				final int bpm = 60000 / (int) (now - lastTapTime); // 60,000 ms in a minute
				lastTapTime = now;

				if (bpm >= 30 && bpm <= 299) {
					settings.setBpm(bpm);
				}
			}
		}
	}
}
