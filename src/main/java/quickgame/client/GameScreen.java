package quickgame.client;

/** A screen driven by the game loop: started once, updated every frame with the pressed key, released when left. */
public interface GameScreen {

	/**
	 * Called once, before the first update.
	 */
	void start(GameCanvas canvas);

	void update(int key);

	void release();
}
