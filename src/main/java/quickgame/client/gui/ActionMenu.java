package quickgame.client.gui;
import javax.microedition.lcdui.Image;
import quickgame.client.GameCanvas;
public class ActionMenu extends Dialog {
	public ActionMenu(String[] labels, Image[] icons, String title, byte[] ids, GameCanvas c) { }
	public ActionMenu(String[] labels, boolean[] disabled, Image[] icons, String title, byte[] ids, GameCanvas c) { }
	public void setVisibleRows(int n) { } public int getItemCount() { return 0; }
	public int getSelectedIndex() { return 0; } public void setSelectedIndex(int i) { }
	public byte getSelectedId() { return 0; } public String getSelectedText() { return null; }
	public String getText(int i) { return null; } public void setText(String s, int i) { }
	public void setWidth(int w) { } public int getWidth() { return 0; } public int getHeight() { return 0; } public int getX() { return 0; }
	public void reset() { }
}
