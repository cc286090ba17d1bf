package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import quickgame.client.GameCanvas;
import quickgame.client.GameScreen;
import quickgame.client.gui.Dialog;
import quickgame.client.util.Storage;

/**
 * The MIDlet: reads the global record, shows the splash screen and runs the
 * game loop, which hands each frame's key to the current screen.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

	public Display display;

	GameCanvas canvas;

	GameScreen screen;

	boolean running;

	protected void startApp() {
		if (canvas != null) {
			return;
		}
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
		Storage.open("global000", 1, null);
		RpgGame.readGlobal(Storage.readStream(1));
		Storage.close();
		display.setCurrent(canvas);
		screen = new SplashScreen();
		screen.start(canvas);
		running = true;
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	/** Leaves the current screen for screen id: 0 the main menu, 4 the game. */
	public void switchScreen(byte id) {
		screen.release();
		Dialog.clearAll();
		canvas.setSoftKeys((byte) -1, (byte) -1);
		if (id == 4) {
			screen = new RpgGame();
		} else {
			screen = new MainMenu();
		}
		screen.start(canvas);
	}

	public void exitGame() {
		destroyApp(true);
		notifyDestroyed();
	}

	/** The game loop: a screen switch asked for by the canvas, the frame's key (none while a dialog takes the keys), the dialog layer. */
	public void run() {
		while (running) {
			try {
				byte next = canvas.nextScreen;
				if (next != -1) {
					canvas.nextScreen = -1;
					switchScreen(next);
				}
				screen.update(canvas.getDialog() == null ? canvas.getKey() : 0);
				canvas.refresh();
				Thread.sleep(40);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
