package quickgame.client.gui;
import javax.microedition.lcdui.Graphics;
import quickgame.client.GameCanvas;
public class StatusPanel {
	public StatusPanel(GameCanvas c) { }
	public void show(String text, int kind) { } public void show(String text, String title) { }
	public void paint(Graphics g) { } public boolean isShowing() { return false; }
}
