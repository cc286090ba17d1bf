package quickgame.client.util;

import java.util.Vector;

/** A first-in first-out queue of objects. */
public class ActionQueue {
	private Vector items = new Vector();

	public void add(Object o) {
		this.items.addElement(o);
	}

	/** Removes and returns the oldest object, or null when the queue is empty. */
	public Object poll() {
		// An added null comes back the same way as an empty queue does.
		if (this.items.isEmpty()) {
			return null;
		}
		Object o = this.items.elementAt(0);
		this.items.removeElementAt(0);
		return o;
	}

	public boolean isEmpty() {
		return this.items.isEmpty();
	}
}
