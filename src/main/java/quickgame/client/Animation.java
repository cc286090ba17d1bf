package quickgame.client;
import javax.microedition.lcdui.Graphics;
public class Animation {
	public int frame, frameCount, x, y;
	public static Animation load(String name, boolean role) { return null; }
	public static void preload(String name, boolean role) { }
	public static void clearCache() { }
	public void draw(int x, int y, Graphics g) { }
	public void advance() { }
	public void advanceLooping() { }
}
