package unnamed;
public final class Settings {
	public static void playMusic(byte id, byte loop) { }
	public static void playSound(byte id) { }
	public static void pause() { }
	public static void resume() { }
	public static void setState(int state) { }
}
