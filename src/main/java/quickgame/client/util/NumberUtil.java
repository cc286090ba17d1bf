package quickgame.client.util;
public class NumberUtil {
	public static int encode(int v) { return 0; }
	public static int decode(int v) { return 0; }
	public static long sqrt(long v) { return 0; }
}
