/*
 * Stand-in for the payment request to the operator's billing server, which can't be had here.
 * It answers "unpaid" to every request. Only a test may make it answer "paid", through answerPaid.
 */
package unnamed;

import quickgame.client.GameCanvas;

/** One payment request: run it on its own thread, then waitResult tells whether the player paid. */
public final class NetTask implements Runnable {
	/** What the stand-in answers; only a test's own call to answerPaid changes it. */
	private static boolean paid;

	private boolean finished;
	private boolean result;

	/** The request as the game makes it (buyItem: (3, 1, canvas); requestPayment: (id, 0, canvas)); the stand-in sends nothing. */
	public NetTask(int code, int mode, GameCanvas canvas) {
	}

	/** For tests only: makes every later request answer paid (true) or unpaid (false). */
	static void answerPaid(boolean answer) {
		paid = answer;
	}

	/** Answers the request and wakes up waitResult. */
	public void run() {
		synchronized (this) {
			this.result = paid;
			this.finished = true;
			notifyAll();
		}
	}

	/** Blocks until run() has answered; true when the player paid. The argument (1 at both call sites) is not used here. */
	public synchronized boolean waitResult(int unused) {
		while (!this.finished) {
			try {
				wait();
			} catch (InterruptedException e) {
				return false;
			}
		}
		return this.result;
	}
}
