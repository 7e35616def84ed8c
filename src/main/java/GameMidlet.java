import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet implements Runnable {
	public static Display display = null;

	static long lastFrameTime = System.currentTimeMillis();

	public static GameMidlet instance = null;

	/* PNG IEND chunk appended to every stored image. */
	static private final byte[] imageTerminator = { 0, 0, 0, 0, 'I', 'E', 'N',
			'D', -82, 'B', '`', -126 };

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		// The canvas is set up on every start, including a resume; the instance, display and game
		// thread only on the first.
		GameScreen.initCanvas();
		if (instance == null) {
			instance = this;

			display = Display.getDisplay(this);

			GameLogic.requestTitle();

			new Thread(this).start();
		}

		display.setCurrent(GameData.screen);
	}

	public void pauseApp() {
	}

	/**
	 * App is being destroyed, we need to at least make sure we're not going to
	 * try and use the Canvas.
	 * 
	 * @param unconditional
	 *            If false, destruction is refused.
	 * @throws MIDletStateChangeException
	 *             If destruction is not unconditional.
	 */
	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		if (!unconditional)
			throw new MIDletStateChangeException();
		// Clearing instance ends the loop in run and lets a later start set everything up again.
		instance = null;
	}

	final static public Image[] loadImages(String fname, int progress) {
		DataInputStream input = null;
		// Both are read before any image, so the bar runs from its current value up to progress:
		// from 0 to 40 over four images it reports 10, 20, 30 and 40.
		int progressSpan = progress - GameData.progress;
		int startProgress = GameData.progress;
		Image[] images = null;

		try {

			input = new DataInputStream(instance.getClass()
					.getResourceAsStream(fname));

			// The count is an unsigned byte and each length an unsigned short, so at most 255
			// images of up to 65535 bytes.
			images = new Image[input.readByte() & 0xFF];
			// One buffer serves every image, sized to the largest stored length plus room for the
			// appended terminator.
			byte[] buf = new byte[(input.readShort() & 0xFFFF)
					+ imageTerminator.length];

			for (int p = 0; p < images.length; p++) {
				int bufSize = (input.readShort() & 0xFFFF);
				// A zero length leaves that slot null.
				if (bufSize < 1)
					continue;
				// Each record gives its own start offset inside the shared buffer, so the data may
				// sit after bytes left by an earlier image.
				int bufStart = input.read();
				input.readFully(buf, bufStart, bufSize);
				images[p] = buildImage(buf, bufStart + bufSize);
				// Progress runs from the value already reached up to progress in equal steps per
				// image; skipped empty records do not report.
				GameData.setProgress(startProgress + ((progressSpan * (p + 1)) / images.length));

				// Gives other threads a turn between images.
				Thread.yield();
			}
			try {
				input.close();
			} catch (Exception e) {
			}
		} catch (Exception e1) {
			/* Resource loading failed. */
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}

			// A failure before the count is read yields an empty array; a failure part way keeps
			// the images already built.
			if (images == null)
				images = new Image[0];
		}
		return images;
	}

	final static private Image buildImage(byte[] data, int length) {
		try {
			// The terminator is written straight after the image bytes in the shared buffer,
			// overwriting whatever was there.
			System.arraycopy(imageTerminator, 0, data, length,
					imageTerminator.length);
			return Image.createImage(data, 0, length + imageTerminator.length);
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Runs until destroyApp clears instance.
		while (instance != null) {
			if (display.getCurrent() != GameData.screen) {
				sleep(100);
				// The clock is pushed forward while another screen is shown, so returning to the
				// canvas does not count the hidden time as missed frames.
				lastFrameTime += 100;
				continue;
			}

			int cycles = 0;

			final long now;
			// Here elapsed is at least 1, so at least one cycle runs.
			if ((now = System.currentTimeMillis()) > lastFrameTime) {
				int elapsed = (int) (now - lastFrameTime);
				// Each cycle is one 40 ms tick, rounded up: 100 ms late gives 1 + 99 / 40 = 3
				// cycles. Five or more resets the clock to now, so a long stall does not trigger a
				// burst of catch-up updates.
				if ((cycles = 1 + (elapsed - 1) / 40) >= 5) {
					cycles = 5;
					lastFrameTime = now;
				} else {
				lastFrameTime += cycles * 40;
				}

				if (GameLogic.currentState == 120) {
					// The state is checked on each pass, as a step may leave play; the cycles left
					// are then dropped.
					while (cycles > 0 && GameLogic.currentState == 120) {
						cycles--;

						Game.stepActors();
					}
					
					GameData.redrawNeeded = true;
				} else {
					// Stepping stops at the first false from GameLogic.update or when the cycles run out.
					while (cycles > 0 && GameLogic.update())
						cycles--;


					// Only while progress is still -128, before loading has reported.
					if (GameLogic.currentState == 1 && !GameLogic.stateChanging
							&& GameData.progress == -128) {
						Game.loadAssets();
					}

				}
			} else {
				// Ahead of schedule, so the thread waits until the next tick is due.
				sleep((int) (lastFrameTime - now));
			}

			if (GameData.redrawNeeded) {
				GameData.render();
				GameData.screen.flushGraphics();
				
				GameData.redrawNeeded=false;
			}
		}
	}

	static private void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}
}
