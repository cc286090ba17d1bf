package quickgame.client.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameCanvas;

/** A vertical list of labelled entries with an optional title row; up and down move the selection. */
public class ActionMenu extends Dialog {

	String[] labels;

	// greyed entries, which can't be accepted
	boolean[] disabled;

	String title;

	byte[] ids;

	int selected;

	// first entry shown when the list is longer than its rows
	int top;

	// rows shown, the title row included
	int rows;

	int rowHeight = GameCanvas.fontHeight + 4;

	int screenWidth;

	int screenHeight;

	public ActionMenu(String[] labels, Image[] icons, String title, byte[] ids, GameCanvas canvas) {
		this(labels, null, icons, title, ids, canvas);
	}

	public ActionMenu(String[] labels, boolean[] disabled, Image[] icons, String title, byte[] ids, GameCanvas canvas) {
		this.labels = labels;
		this.disabled = disabled;
		this.title = title;
		this.ids = ids;
		screenWidth = canvas.screenWidth;
		screenHeight = canvas.screenHeight;
		int w = title == null ? 0 : GameCanvas.font.stringWidth(title);
		for (int i = 0; i < labels.length; i++) {
			w = Math.max(w, GameCanvas.font.stringWidth(labels[i]));
		}
		// The 8 px are the 4 px text inset (lineX) on each side, added to the widest of the title
		// and the labels.
		setWidth(w + (marginX << 1) + 8);
		// The menu starts with a row for every entry. A smaller setVisibleRows makes the list
		// scroll.
		setVisibleRows(labels.length + (title == null ? 0 : 1));
	}

	/** Rows shown, the title row included; the menu is centred again. */
	public void setVisibleRows(int rows) {
		this.rows = rows;
		height = rows * rowHeight + (marginY << 1);
		// For example, a height of 100 on a 320 px screen gives y = 110.
		y = (screenHeight - height) >> 1;
	}

	public void setWidth(int width) {
		this.width = width;
		x = (screenWidth - width) >> 1;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getX() {
		return x;
	}

	public int getItemCount() {
		return labels.length;
	}

	public int getSelectedIndex() {
		return selected;
	}

	public void setSelectedIndex(int index) {
		selected = index;
	}

	/** The id of the selected entry (its index when the menu has no ids). */
	public byte getSelectedId() {
		// When present, ids must hold one entry per label.
		return ids == null ? (byte) selected : ids[selected];
	}

	public String getSelectedText() {
		return getText(selected);
	}

	public String getText(int index) {
		return labels[index];
	}

	public void setText(String text, int index) {
		labels[index] = text;
	}

	/** Back to the first entry, closed, before the menu is opened again as a popup. */
	public void reset() {
		selected = 0;
		top = 0;
		// With shownHeight at 0, the open animation plays again.
		shownHeight = 0;
	}

	public void handleKey(int key) {
		if (key == 1) {
			// Up and down wrap around at both ends.
			selected = selected == 0 ? labels.length - 1 : selected - 1;
		} else if (key == 2) {
			selected = selected == labels.length - 1 ? 0 : selected + 1;
		}
	}

	public void dispatchKey(int key) {
		// Fire and the left soft key do nothing on a greyed entry, unless a visible popup is the
		// one taking the key.
		if ((key == 16 || key == 32) && disabled != null && disabled[selected] && (popup == null || !popup.visible)) {
			return;
		}
		super.dispatchKey(key);
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (!isOpen()) {
			return;
		}
		int lineX = x + marginX + 4;
		int lineY = y + marginY;
		int itemRows = rows;
		g.setFont(GameCanvas.font);
		if (title != null) {
			g.setColor(0x993300);
			g.drawString(title, x + (width >> 1), lineY + 2, Graphics.TOP | Graphics.HCENTER);
			lineY += rowHeight;
			itemRows--;
		}
		// top follows the selection during painting so it always stays in view. For example, with
		// 3 item rows and entry 5 selected, top becomes 3.
		if (selected < top) {
			top = selected;
		} else if (selected >= top + itemRows) {
			top = selected - itemRows + 1;
		}
		for (int i = top; i < labels.length && i < top + itemRows; i++) {
			if (i == selected) {
				g.setColor(0xCCCCCC);
				g.fillRect(x + marginX, lineY, width - (marginX << 1), rowHeight);
			}
			g.setColor(disabled != null && disabled[i] ? 0x999999 : 0);
			g.drawString(labels[i], lineX, lineY + 2, Graphics.TOP | Graphics.LEFT);
			lineY += rowHeight;
		}
	}
}
