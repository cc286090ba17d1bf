package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import quickgame.client.GameCanvas;
import quickgame.client.GameScreen;
import quickgame.client.gui.ActionMenu;
import quickgame.client.gui.Dialog;

/**
 * Runs unnamed.GameMIDlet in MicroEmulator without a window (record stores
 * as files under a temporary user.home), feeds keys to its canvas and waits
 * for the game's state. Surefire starts a new JVM for each test class.
 */
final class Emu {
	GameMIDlet midlet;

	static Emu start() throws Exception {
		// The home folder is chosen once per JVM, so saves written by one start survive a later
		// start in the same test class.
		if (System.getProperty("emu.home") == null) {
			System.setProperty("emu.home", home());
		}
		// MicroEmulator keeps its record stores under user.home.
		System.setProperty("user.home", System.getProperty("emu.home"));
		System.setProperty("java.awt.headless", "true");
		// The system class loader makes the MIDlet's classes the test's own, so the casts to
		// GameMIDlet and RpgGame work; the device is 240x320.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
				"unnamed.GameMIDlet" });
		Emu emu = new Emu();
		// Waits for the running flag so the game loop has started before keys are sent.
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
				&& ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).running);
		emu.midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		return emu;
	}

	/** A new temporary folder for the record stores, deleted when the JVM ends. */
	static String home() throws Exception {
		File home = Files.createTempDirectory("emu").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(home)));
		return home.getPath();
	}

	/**
	 * Children first, since File.delete does not remove a non-empty folder.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	GameCanvas canvas() {
		return midlet.canvas;
	}

	GameScreen screen() {
		return midlet.screen;
	}

	RpgGame game() {
		return (RpgGame) midlet.screen;
	}

	Player hero() {
		return game().partyMembers[game().currentIndex];
	}

	Dialog dialog() {
		return canvas().getDialog();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 10 ms for at most 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Presses and releases each key (U D L R arrows, F fire, A left soft, B
	 * right soft, digits as themselves) and waits until the game has read it.
	 */
	void press(String keys) throws Exception {
		Method down = GameCanvas.class.getDeclaredMethod("keyPressed", int.class);
		Method up = GameCanvas.class.getDeclaredMethod("keyReleased", int.class);
		down.setAccessible(true);
		up.setAccessible(true);
		for (char c : keys.toCharArray()) {
			// Arrows map to the digit keys 2 8 4 6, fire to 5, soft keys to -6 and -7; other
			// characters pass their own code.
			int code = "UDLRFAB".indexOf(c) >= 0 ? new int[] { '2', '8', '4', '6', '5', -6, -7 }["UDLRFAB".indexOf(c)] : c;
			down.invoke(canvas(), code);
			up.invoke(canvas(), code);
			// Waits up to 300 ms until the canvas has no queued event and no latched key, then 60
			// ms more so the next press is not merged with this one.
			long end = System.currentTimeMillis() + 300;
			while ((((Vector) get(canvas(), "events")).size() > 0 || (Integer) get(canvas(), "latchedKey") != 0)
					&& System.currentTimeMillis() < end) {
				sleep(5);
			}
			sleep(60);
		}
	}

	/** Presses fire as long as the condition holds (dialogue pages, messages). */
	void fireWhile(BooleanSupplier condition) throws Exception {
		for (int i = 0; condition.getAsBoolean(); i++) {
			if (i == 40) {
				throw new AssertionError("still waiting after 40 presses of fire: " + text());
			}
			press("F");
			sleep(100);
		}
	}

	/** The text of the current dialog: title, entries or lines. */
	String text() {
		Dialog d = dialog();
		if (d == null) {
			return "";
		}
		// An open popup takes precedence over its parent dialog.
		if (d.popup != null && d.popup.visible) {
			d = d.popup;
		}
		StringBuilder s = new StringBuilder();
		if (d instanceof ActionMenu) {
			ActionMenu m = (ActionMenu) d;
			s.append(get(m, "title")).append(':');
			for (int i = 0; i < m.getItemCount(); i++) {
				s.append(m.getText(i)).append('|');
			}
		} else if (d instanceof ShopList) {
			s.append(String.join("", (Vector<String>) get(get(d, "infoPanel"), "lines")));
		} else if (!(d instanceof ItemDetailPanel || d instanceof SkillWindow)) {
			s.append(String.join("", (Vector<String>) get(d, "lines")));
		}
		return s.toString();
	}

	/** Moves the selection of the current menu (or its open popup) down to the entry with the label, and selects it. */
	void pick(String label) throws Exception {
		// Menus appear after the key that opens them has been handled, so the label is awaited
		// first.
		waitFor(label, () -> text().contains(label));
		Dialog d = dialog().popup != null && dialog().popup.visible ? dialog().popup : dialog();
		ActionMenu menu = (ActionMenu) d;
		for (int i = 0; !menu.getSelectedText().contains(label); i++) {
			// More presses than entries means the selection wrapped without a match.
			if (i > menu.getItemCount()) {
				throw new AssertionError(label + " not in " + text());
			}
			press("D");
		}
		press("F");
	}

	static Object get(Object o, String name) {
		try {
			// Walks up the superclasses to reach private fields declared in a parent; fails after
			// Object.
			for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					if (c.getSuperclass() == null) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** From the splash screen to the main menu (state 2). */
	void toMenu() throws Exception {
		waitFor("the title screen", () -> screen() instanceof MainMenu && ((MainMenu) screen()).state == 1);
		press("5");
		waitFor("the main menu", () -> ((MainMenu) screen()).state == 2);
	}

	/** Moves the main menu's selection to the entry and selects it. */
	void choose(int entry) throws Exception {
		while (MainMenu.selectedItem != entry) {
			press(MainMenu.selectedItem < entry ? "D" : "U");
		}
		press("F");
	}

	/** Main menu, new game, the opening war won at once (no bandits left), then the hero alone in town. */
	void toTown() throws Exception {
		toMenu();
		choose(1);
		waitFor("the opening war", () -> screen() instanceof RpgGame && game().inWar && dialog() instanceof ActionMenu);
		// No enemies left ends the opening war as won.
		game().enemyCount = 0;
		waitFor("the victory", () -> dialog() != null && text().contains("战斗胜利"));
		fireWhile(() -> game().inWar);
		waitForMap(13);
	}

	/** Waits until the map is loaded, its script's start has run and no dialog is open. */
	void waitForMap(int mapId) {
		waitForMap(mapId, null);
	}

	/** The same, once the map has replaced the old one. */
	void waitForMap(int mapId, GameMap old) {
		// The old map is passed so a reload of the same map id still waits for the new one.
		waitFor("map " + mapId, () -> !game().inWar && game().map != null && game().map != old && game().mapId == mapId && game().partyMembers != null
				&& hero() != null && hero().state == 0 && Trigger.triggerGroups != null && Trigger.triggerGroups[0] == null
				&& dialog() == null);
	}

	/** Walks (or turns) the hero: one key press a step, each step finished before the next. */
	void walk(String dirs) throws Exception {
		walk(hero(), dirs);
	}

	void walk(Actor actor, String dirs) throws Exception {
		for (char c : dirs.toCharArray()) {
			press(String.valueOf(c));
			waitFor("a step", () -> actor.state == 0);
		}
	}

	/** Ends the game loop, so that a test can call the game's code on its own thread. */
	void stop() {
		midlet.running = false;
		// Joins the thread running GameMIDlet.run for at most 5 s, so the loop no longer touches
		// game state.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("unnamed.GameMIDlet") && e.getMethodName().equals("run")) {
					try {
						t.join(5000);
					} catch (InterruptedException x) {
						throw new RuntimeException(x);
					}
				}
			}
		}
	}
}
