package quickgame.client;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import quickgame.client.gui.Dialog;

/**
 * The game's screen: the off-screen buffer the screens draw into, the latched
 * key, the dialog layer drawn over the buffer and the soft-key labels.
 */
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static int fontHeight = font.getHeight();

	// half a text line: text drawn at y - textOffset is centred on y
	public static int textOffset = fontHeight >> 1;

	// icons drawn with LEFT|VCENTER at a text line's top + iconOffsetY sit in the line's middle
	public static int iconOffsetY = fontHeight >> 1;

	// labels of the soft-key ids given to setSoftKeys: 0 OK, 1 back, 3 menu
	static final String[] SOFT_KEY_LABELS = { "确定", "返回", "", "菜单" };

	// record store of the portal account: record 1 id, 2 password, 3 token
	static RecordStore accountStore;

	public int screenWidth;

	public int screenHeight;

	// screen asked for by switchScreen; the game loop switches on its next frame (-1: none)
	public byte nextScreen = -1;

	MIDlet midlet;

	Graphics buffer;

	// the last pressed key until it is read once, and the key still held down
	int latchedKey;

	int heldKey;

	// presses for the dialog layer: {Integer key, Dialog current at the press}
	Vector events = new Vector();

	byte leftSoft = -1;

	byte rightSoft = -1;

	int closingSteps;

	// the loading screen's thread refreshes too
	final Object refreshLock = new Object();

	public GameCanvas(MIDlet midlet) {
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// This is the off-screen buffer. Nothing drawn into it shows until flushGraphics.
		buffer = getGraphics();
		buffer.setFont(font);
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The outline is the text drawn four times, shifted 1 px left, right, up and down, in the
	 * outline colour. The text is then drawn in its own colour on top.
	 */
	public static void drawBorderedString(String s, int x, int y, int color, int outline, int anchor, Graphics g) {
		g.setFont(font);
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** Adds the lines of text, broken at '\n' and wherever a line grows wider than maxWidth. */
	public static void wrapText(Vector out, String text, int maxWidth) {
		int start = 0;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				out.addElement(text.substring(start, i));
				start = i + 1;
				width = 0;
				continue;
			}
			int w = font.charWidth(c);
			if (width + w > maxWidth && i > start) {
				out.addElement(text.substring(start, i));
				start = i;
				width = 0;
			}
			width += w;
		}
		out.addElement(text.substring(start));
	}

	public static void openStore() {
		try {
			accountStore = RecordStore.openRecordStore("account", true);
			// Records 1 to 3 must exist before setRecord can write them.
			while (accountStore.getNumRecords() < 3) {
				accountStore.addRecord(null, 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void closeStore() {
		try {
			accountStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		accountStore = null;
	}

	public static String loadAccountId() {
		return readAccountRecord(1);
	}

	public static String loadPassword() {
		return readAccountRecord(2);
	}

	public static void saveAccount(String id, String password) {
		writeAccountRecord(1, id);
		writeAccountRecord(2, password);
	}

	public static void setToken(String token) {
		writeAccountRecord(3, token);
	}

	/**
	 * Any failure reads as null, including a store that was never opened. An empty record also
	 * reads as null.
	 */
	static String readAccountRecord(int id) {
		try {
			byte[] data = accountStore.getRecord(id);
			return data == null ? null : new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	static void writeAccountRecord(int id, String value) {
		try {
			// A null value throws here; the exception is printed and the record is left as it was.
			byte[] data = value.getBytes("UTF-8");
			accountStore.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Graphics getBufferGraphics() {
		return buffer;
	}

	public MIDlet getMIDlet() {
		return midlet;
	}

	protected void keyPressed(int keyCode) {
		int key = toGameKey(keyCode);
		if (key != 0) {
			// The lock keeps the latched key, the held key and the queue consistent between the
			// event thread and the game loop.
			synchronized (events) {
				latchedKey = key;
				heldKey = key;
				// The dialog that was current at the press goes with it, so a press made under one
				// dialog is never delivered to the one that replaces it.
				events.addElement(new Object[] { new Integer(key), Dialog.current });
			}
		}
	}

	protected void keyReleased(int keyCode) {
		synchronized (events) {
			// Only releasing the key pressed last clears heldKey.
			if (toGameKey(keyCode) == heldKey) {
				heldKey = 0;
			}
		}
	}

	// Maps a device key to the game's key code: 2/4/6/8/5 act as the arrows and fire, other digits stay raw.
	int toGameKey(int keyCode) {
		// Game keys are single bits (1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft, 64
		// right soft), none equal to a digit's key code.
		switch (keyCode) {
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 4;
		case KEY_NUM6:
			return 8;
		case KEY_NUM5:
			return 16;
		case -6:
			return 32;
		case -7:
			return 64;
		}
		// Digits are checked before getGameAction so that digits other than 2/4/6/8/5 stay digits
		// and never turn into arrows.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		}
		return 0;
	}

	/** The key pressed since the last read, else the key held down; 0 for none. */
	public int getKey() {
		// A press is reported once. After that, a key still held is returned on every call.
		synchronized (events) {
			int key = latchedKey;
			latchedKey = 0;
			return key != 0 ? key : heldKey;
		}
	}

	/** Consumes the pressed key and the held one, so that nobody sees them again. */
	public void clearKeyState() {
		synchronized (events) {
			latchedKey = 0;
			heldKey = 0;
		}
	}

	/** Forgets all input: the keys and the presses waiting for the dialog layer. */
	public void resetInput() {
		synchronized (events) {
			latchedKey = 0;
			heldKey = 0;
			events.removeAllElements();
		}
	}

	/** Labels of the soft keys while no dialog is shown (-1: none). */
	public void setSoftKeys(byte left, byte right) {
		leftSoft = left;
		rightSoft = right;
	}

	/** Makes the dialog the current one; the one it replaces closes. */
	public void showDialog(Dialog dialog) {
		// Showing the current dialog again does not close it, and showing the closing dialog again
		// cancels its close animation.
		Dialog old = Dialog.current;
		if (old != null && old != dialog) {
			old.visible = false;
			Dialog.closing = old;
			closingSteps = 0;
		}
		if (Dialog.closing == dialog) {
			Dialog.closing = null;
		}
		Dialog.current = dialog;
		dialog.visible = true;
		// The key that opened the dialog must not act inside it as well.
		clearKeyState();
	}

	public void closeDialog() {
		Dialog old = Dialog.current;
		if (old != null) {
			old.visible = false;
			Dialog.closing = old;
			closingSteps = 0;
			Dialog.current = null;
		}
		clearKeyState();
	}

	/** The dialog that takes the keys, or null. */
	public Dialog getDialog() {
		return Dialog.current;
	}

	/** The dialog whose close animation still runs, or null. */
	public Dialog getVisibleDialog() {
		return Dialog.closing;
	}

	/**
	 * Hands the waiting presses to the current dialog, steps and draws the
	 * dialogs and the soft-key labels over the buffer, and shows the buffer.
	 */
	public void refresh() {
		// The lock keeps the loading screen's thread and the game loop from stepping the dialogs
		// at the same time.
		synchronized (refreshLock) {
			drawDialogLayer();
		}
		flushGraphics();
	}

	void drawDialogLayer() {
		Object[] event;
		while ((event = nextEvent()) != null) {
			// Presses made under another dialog, or under none, are dropped.
			if (event[1] != null && event[1] == Dialog.current) {
				Dialog.current.dispatchKey(((Integer) event[0]).intValue());
			}
		}
		Graphics g = buffer;
		g.setClip(0, 0, screenWidth, screenHeight);
		Dialog closing = Dialog.closing;
		if (closing != null) {
			// The close animation is cut off after 20 refreshes even if animate never reports it
			// done.
			if (closing.animate() || ++closingSteps > 20) {
				Dialog.closing = null;
			} else {
				closing.paint(g);
			}
		}
		Dialog current = Dialog.current;
		byte left = leftSoft;
		byte right = rightSoft;
		if (current != null) {
			current.animate();
			g.setClip(0, 0, screenWidth, screenHeight);
			current.paint(g);
			// While a popup is open, the labels shown are the popup's.
			Dialog keys = current.popup != null && current.popup.visible ? current.popup : current;
			left = keys.leftSoft;
			right = keys.rightSoft;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (left >= 0) {
			// Label ids must lie in 0..3, the range of SOFT_KEY_LABELS.
			drawBorderedString(SOFT_KEY_LABELS[left], 2, screenHeight - 1, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.LEFT, g);
		}
		if (right >= 0) {
			drawBorderedString(SOFT_KEY_LABELS[right], screenWidth - 2, screenHeight - 1, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.RIGHT, g);
		}
	}

	Object[] nextEvent() {
		synchronized (events) {
			if (events.isEmpty()) {
				return null;
			}
			Object[] event = (Object[]) events.elementAt(0);
			events.removeElementAt(0);
			return event;
		}
	}

	/** Asks the game loop for another screen on its next frame (0 main menu, 4 game). */
	public void switchScreen(byte id) {
		// This only records the request; the current screen keeps running until the game loop
		// switches.
		nextScreen = id;
	}

	/** A screen has loaded: keys pressed while it loaded are dropped. */
	public void onScreenLoaded() {
		resetInput();
	}
}
