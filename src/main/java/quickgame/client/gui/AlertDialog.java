package quickgame.client.gui;
import quickgame.client.GameCanvas;
public class AlertDialog extends Dialog {
	public AlertDialog(String text, String title, int lines, GameCanvas c) { }
}
