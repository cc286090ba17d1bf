package unnamed;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
public final class GameMIDlet extends MIDlet {
	public Display display;
	protected void startApp() { }
	protected void pauseApp() { }
	protected void destroyApp(boolean unconditional) { }
	public void switchScreen(byte id) { }
	public void exitGame() { }
}
