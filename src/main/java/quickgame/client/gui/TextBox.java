package quickgame.client.gui;
import javax.microedition.lcdui.Image;
import quickgame.client.GameCanvas;
public class TextBox extends Dialog {
	public boolean closeRequested;
	public TextBox(GameCanvas c, boolean standalone) { }
	public void setText(String text, int lines, boolean b) { } public void nextPage() { } public void previousPage() { }
	public void layout() { } public void clear() { } public void setFace(Image img, byte pos) { } public boolean isFinished() { return true; }
}
