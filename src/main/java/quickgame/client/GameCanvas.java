package quickgame.client;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import quickgame.client.gui.Dialog;
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
	public static Font font = Font.getDefaultFont(); public static int fontHeight, textOffset, iconOffsetY;
	public int screenWidth, screenHeight; public byte nextScreen = -1;
	public GameCanvas(MIDlet midlet) { super(false); }
	public static Image loadImage(String path) { return null; }
	public static void drawBorderedString(String s, int x, int y, int color, int outline, int anchor, Graphics g) { }
	public static void wrapText(Vector out, String text, int maxWidth) { }
	public static void openStore() { } public static void closeStore() { }
	public static String loadAccountId() { return null; } public static String loadPassword() { return null; }
	public static void saveAccount(String id, String pw) { } public static void setToken(String t) { }
	public Graphics getBufferGraphics() { return getGraphics(); }
	public MIDlet getMIDlet() { return null; }
	public int getKey() { return 0; } public void clearKeyState() { } public void resetInput() { }
	public void setSoftKeys(byte l, byte r) { }
	public void showDialog(Dialog d) { } public void closeDialog() { }
	public Dialog getDialog() { return null; } public Dialog getVisibleDialog() { return null; }
	public void refresh() { } public void switchScreen(byte id) { } public void onScreenLoaded() { }
}
