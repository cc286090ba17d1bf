package quickgame.client.gui;
import javax.microedition.lcdui.Graphics;
import quickgame.client.Animation;
import quickgame.client.GameCanvas;
public class Dialog {
	public static int marginX = 6, marginY = 6; public static Animation cursor;
	public int x, y, width, height; public boolean visible;
	public static void drawFrame(int x, int y, int w, int h, Graphics g) { }
	public static Animation getCursor() { return cursor; }
	public static void reloadSprites() { } public static void clearAll() { }
	public void setSize(int w, int h) { } public void setPosition(int x, int y) { }
	public void setListener(DialogListener l) { } public void setSoftKeys(byte l, byte r) { }
	public void setPopup(Dialog d) { } public void activate(boolean show, GameCanvas c) { }
	public boolean animate() { return true; } public void paint(Graphics g) { } public void handleKey(int key) { }
}
