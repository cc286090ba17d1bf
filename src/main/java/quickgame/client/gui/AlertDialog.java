/*
 * Lays out a message box once, at construction, and draws it through the dialog layer. The text is
 * wrapped to the box's inner width and the box is sized to fit. The lines appear only after the
 * open animation has finished.
 */
package quickgame.client.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import quickgame.client.GameCanvas;

/** A message box in the middle of the screen, with an optional title; answered with fire or the soft keys. */
public class AlertDialog extends Dialog {

	String title;

	Vector lines = new Vector();

	int lineHeight = GameCanvas.fontHeight + 2;

	public AlertDialog(String text, String title, int lines, GameCanvas canvas) {
		this.title = title;
		width = canvas.screenWidth - 20;
		GameCanvas.wrapText(this.lines, text, width - (marginX << 1));
		int rows = Math.max(lines, this.lines.size()) + (title == null ? 0 : 1);
		height = rows * lineHeight + (marginY << 1);
		x = 10;
		y = (canvas.screenHeight - height) >> 1;
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (!isOpen()) {
			return;
		}
		int lineY = y + marginY;
		g.setFont(GameCanvas.font);
		if (title != null) {
			g.setColor(0x993300);
			g.drawString(title, x + (width >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
			lineY += lineHeight;
		}
		g.setColor(0);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x + marginX, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += lineHeight;
		}
	}
}
