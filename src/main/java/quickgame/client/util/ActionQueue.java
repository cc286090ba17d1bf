package quickgame.client.util;
public class ActionQueue {
	public void add(Object o) { }
	public Object poll() { return null; }
	public boolean isEmpty() { return true; }
}
