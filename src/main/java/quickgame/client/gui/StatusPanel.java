/*
 * Holds a wrapped tip and the time it was last set. isShowing reports whether less than three
 * seconds have passed since then. paint draws a frame sized to the current lines whatever that
 * time, so the caller decides when to draw it.
 */
package quickgame.client.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameCanvas;

/** A tip shown for a few seconds at the top of the screen, drawn by its owner. */
public class StatusPanel {

	static final long SHOW_MILLIS = 3000;

	int screenWidth;

	String title;

	Vector lines = new Vector();

	long shownAt;

	public StatusPanel(GameCanvas canvas) {
		screenWidth = canvas.screenWidth;
	}

	/**
	 * The kind argument is not used; the tip gets no title.
	 */
	public void show(String text, int kind) {
		show(text, null);
	}

	public void show(String text, String title) {
		this.title = title;
		lines.removeAllElements();
		// Wraps to the frame's inner width: the frame spans screenWidth - 8 and loses marginX on
		// each side.
		GameCanvas.wrapText(lines, text, screenWidth - 8 - (Dialog.marginX << 1));
		shownAt = System.currentTimeMillis();
	}

	public boolean isShowing() {
		return System.currentTimeMillis() - shownAt < SHOW_MILLIS;
	}

	public void paint(Graphics g) {
		int lineHeight = GameCanvas.fontHeight + 2;
		int rows = lines.size() + (title == null ? 0 : 1);
		int y = 4 + Dialog.marginY;
		// The frame's height follows the rows: with fontHeight 14, two lines plus a title and the
		// default margin 6, it is 3 * 16 + 12 = 60.
		Dialog.drawFrame(4, 4, screenWidth - 8, rows * lineHeight + (Dialog.marginY << 1), g);
		g.setFont(GameCanvas.font);
		if (title != null) {
			g.setColor(0x993300);
			g.drawString(title, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
		g.setColor(0);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), 4 + Dialog.marginX, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
		}
	}
}
