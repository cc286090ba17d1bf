package quickgame.client.gui;

import javax.microedition.lcdui.Graphics;

import quickgame.client.Animation;
import quickgame.client.GameCanvas;

/**
 * A window of the dialog layer: a framed box that opens and closes with a
 * short animation, takes the keys while it is the current dialog and hands
 * fire and the soft keys to its listener.
 */
public class Dialog {

	public static int marginX = 6;

	public static int marginY = 6;

	// the selection cursor shared by all windows
	public static Animation cursor = Animation.load("cursor", false);

	// the dialog that takes the keys, and the one whose close animation still runs
	public static Dialog current;

	public static Dialog closing;

	public int x;

	public int y;

	public int width;

	public int height;

	// target state of the open/close animation
	public boolean visible;

	// soft-key label ids (GameCanvas) of this dialog; -1 disables the key
	public byte leftSoft = 0;

	public byte rightSoft = 1;

	// a child that takes the keys while it is visible
	public Dialog popup;

	protected DialogListener listener;

	// height shown by the open/close animation
	protected int shownHeight;

	public static void drawFrame(int x, int y, int w, int h, Graphics g) {
		// A closed dialog, whose shownHeight is 0, draws nothing.
		if (w <= 0 || h <= 0) {
			return;
		}
		g.setColor(0xFFF5DC);
		g.fillRect(x, y, w, h);
		g.setColor(0x663300);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	public static Animation getCursor() {
		return cursor;
	}

	/** Loads the shared window graphics again, after Animation.clearCache(). */
	public static void reloadSprites() {
		cursor = Animation.load("cursor", false);
	}

	/** Forgets the dialogs of the last screen. */
	public static void clearAll() {
		current = null;
		closing = null;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setListener(DialogListener listener) {
		this.listener = listener;
	}

	public void setSoftKeys(byte left, byte right) {
		leftSoft = left;
		rightSoft = right;
	}

	public void setPopup(Dialog popup) {
		this.popup = popup;
	}

	/** Opens (true) or closes the dialog; the canvas shows the change on its next refresh. */
	public void activate(boolean show, GameCanvas canvas) {
		// Only the target state changes here. current and closing are set by GameCanvas.showDialog
		// and closeDialog, and canvas is not used.
		visible = show;
	}

	/** One step of the open/close animation; true once the target state is reached. */
	public boolean animate() {
		int target = visible ? height : 0;
		// Each step covers a third of the height plus 1, so opening takes about three steps. For
		// example, a height of 90 goes 0, 31, 62, 90.
		int step = height / 3 + 1;
		if (shownHeight < target) {
			shownHeight = Math.min(target, shownHeight + step);
		} else if (shownHeight > target) {
			shownHeight = Math.max(target, shownHeight - step);
		}
		return shownHeight == target;
	}

	/** Draws the frame at its animated height; subclasses draw their content once it is fully open. */
	public void paint(Graphics g) {
		// The frame grows from its vertical centre: the top moves down by half the height still
		// hidden.
		drawFrame(x, y + ((height - shownHeight) >> 1), width, shownHeight, g);
	}

	/** Keys other than fire and the soft keys. */
	public void handleKey(int key) {
	}

	/** Routes a key: to the visible popup, else fire and the soft keys to the listener, the rest to handleKey. */
	public void dispatchKey(int key) {
		// A visible popup takes every key, fire and the soft keys included.
		if (popup != null && popup.visible) {
			popup.dispatchKey(key);
		} else if (key == 16) {
			if (listener != null) {
				listener.onFire(this);
			}
		} else if (key == 32) {
			// A soft key set to -1 reaches neither the listener nor handleKey.
			if (leftSoft != -1 && listener != null) {
				listener.onAccept(this);
			}
		} else if (key == 64) {
			if (rightSoft != -1 && listener != null) {
				listener.onCancel(this);
			}
		} else {
			handleKey(key);
		}
	}

	/** True once the open animation has finished. */
	protected boolean isOpen() {
		return visible && shownHeight == height;
	}
}
