package quickgame.client.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.GameCanvas;

/**
 * Text at the bottom of the screen, shown a page of lines at a time. A line
 * that starts with '#' is a heading. Paging past the last page sets
 * closeRequested for the owner.
 */
public class TextBox extends Dialog {

	public boolean closeRequested;

	String text;

	// wrapped lines; headings keep their leading '#'
	Vector lines = new Vector();

	int pageLines = 3;

	int page;

	int lineHeight = GameCanvas.fontHeight + 2;

	Image face;

	byte facePosition;

	int screenHeight;

	/**
	 * modal is not used.
	 */
	public TextBox(GameCanvas canvas, boolean modal) {
		screenHeight = canvas.screenHeight;
		x = 2;
		width = canvas.screenWidth - 4;
	}

	/**
	 * lines is the number of lines per page. reset is not used, because layout always returns to
	 * the first page.
	 */
	public void setText(String text, int lines, boolean reset) {
		this.text = text;
		pageLines = lines;
		layout();
	}

	/** Wraps the text to the box's width and sizes the box to a page; back to the first page. */
	public void layout() {
		lines.removeAllElements();
		if (text != null) {
			Vector raw = new Vector();
			GameCanvas.wrapText(raw, text, width - (marginX << 1) - GameCanvas.font.charWidth('#'));
			for (int i = 0; i < raw.size(); i++) {
				lines.addElement(raw.elementAt(i));
			}
		}
		page = 0;
		closeRequested = false;
		height = pageLines * lineHeight + (marginY << 1);
		// The box sits above the bottom text row, where the soft-key labels are drawn.
		y = screenHeight - height - GameCanvas.fontHeight - 2;
	}

	public void nextPage() {
		// For example, 7 lines at 3 per page make pages 0 to 2. nextPage on page 2 sets
		// closeRequested instead of moving on.
		if ((page + 1) * pageLines < lines.size()) {
			page++;
		} else {
			closeRequested = true;
		}
	}

	public void previousPage() {
		if (page > 0) {
			page--;
		}
	}

	public void clear() {
		text = null;
		lines.removeAllElements();
		page = 0;
	}

	/** A portrait drawn above the box, at the left (0) or at the right. */
	public void setFace(Image face, byte position) {
		this.face = face;
		facePosition = position;
	}

	/** True once the box has been closed and its close animation has ended. */
	public boolean isFinished() {
		// A box that was never shown also counts as finished.
		return !visible && current != this && closing != this;
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (!isOpen()) {
			return;
		}
		if (face != null) {
			int faceX = facePosition == 0 ? x : x + width - face.getWidth();
			// With the BOTTOM anchor at y, the portrait stands on top of the box.
			g.drawImage(face, faceX, y, Graphics.BOTTOM | Graphics.LEFT);
		}
		g.setFont(GameCanvas.font);
		int lineY = y + marginY;
		for (int i = page * pageLines; i < lines.size() && i < (page + 1) * pageLines; i++) {
			String line = (String) lines.elementAt(i);
			// Only a line that starts with '#' itself is coloured. The continuation lines of a
			// wrapped heading are drawn in black.
			if (line.startsWith("#")) {
				g.setColor(0x993300);
				line = line.substring(1);
			} else {
				g.setColor(0);
			}
			g.drawString(line, x + marginX, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += lineHeight;
		}
		// The arrow is shown while more pages follow.
		if ((page + 1) * pageLines < lines.size()) {
			g.setColor(0x993300);
			g.drawString("▼", x + width - marginX, y + height - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
