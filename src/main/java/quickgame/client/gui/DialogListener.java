package quickgame.client.gui;

/** Receives the fire and soft-key presses of a dialog. */
public interface DialogListener {

	/** The left soft key was pressed. */
	void onAccept(Dialog dialog);

	/** The right soft key was pressed. */
	void onCancel(Dialog dialog);

	/** The fire key was pressed. */
	void onFire(Dialog dialog);
}
