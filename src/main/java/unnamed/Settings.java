package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The game's music and sound, played from "/snd/<id>.mid"; every failure (no file, no audio device) is ignored. */
public final class Settings {
	/** The sound id that stops the music. */
	private static final byte STOP = 10;

	/**
	 * Both players and the flag are changed only under the class lock.
	 */
	private static Player music;
	private static Player sound;
	private static boolean paused;

	/** Plays music id, `loop` times (-1 forever), in place of the current music. */
	public static synchronized void playMusic(byte id, byte loop) {
		// The old music is closed first, so two tunes never play together.
		close(music);
		paused = false;
		music = start(id, loop == 0 ? 1 : loop); // a loop count of 0 is not allowed
	}

	/** Plays sound id once; id 10 stops the music instead. */
	public static synchronized void playSound(byte id) {
		if (id == STOP) {
			close(music);
			music = null;
			paused = false;
			return;
		}
		close(sound);
		sound = start(id, 1);
	}

	/** Holds the music while the game waits for a payment. */
	public static synchronized void pause() {
		try {
			// Only music that is playing is held; paused tells resume to restart it.
			if (music != null && music.getState() == Player.STARTED) {
				music.stop();
				paused = true;
			}
		} catch (Throwable e) {
			// no audio
		}
	}

	/** Goes on with the music held by pause(). */
	public static synchronized void resume() {
		// playMusic or the stop sound in between clears paused, so nothing restarts.
		if (paused && music != null) {
			paused = false;
			try {
				music.start();
			} catch (Throwable e) {
				// no audio
			}
		}
	}

	/** Called with 2 on every map load; the game's audio needs nothing from it. */
	public static void setState(int state) {
	}

	private static Player start(byte id, int loop) {
		Player player = null;
		InputStream in = null;
		try {
			in = Settings.class.getResourceAsStream("/snd/" + id + ".mid");
			if (in == null) {
				return null;
			}
			player = Manager.createPlayer(in, "audio/midi");
			if (player == null) {
				return null;
			}
			player.realize();
			player.prefetch();
			// The loop count is set before start, since MMAPI rejects it on a started player.
			player.setLoopCount(loop);
			player.start();
			return player;
		} catch (Throwable e) {
			if (player == null && in != null) {
				try {
					in.close(); // no player took the stream
				} catch (IOException x) {
					// already gone
				}
			}
			// A player that failed part-way is closed to free its resources.
			close(player);
			return null;
		}
	}

	private static void close(Player player) {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
				// no audio
			}
		}
	}
}
