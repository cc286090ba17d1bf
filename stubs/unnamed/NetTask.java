package unnamed;
import quickgame.client.GameCanvas;
public final class NetTask implements Runnable {
	public NetTask(int code, int mode, GameCanvas canvas) { }
	public void run() { }
	public boolean waitResult(int timeout) { return false; }
}
