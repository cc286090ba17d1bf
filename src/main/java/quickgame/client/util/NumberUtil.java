package quickgame.client.util;

/** Small number helpers: one-byte packing of coordinates and counts, and an integer square root. */
public class NumberUtil {
	/** The low 8 bits of v, as 0..255, for packing into a byte. */
	public static int encode(int v) {
		// For example, -1 gives 255 and 300 gives 44.
		return v & 0xFF;
	}

	/** The 0..255 value of a packed byte, whether it was read signed or not. */
	public static int decode(int v) {
		return v & 0xFF;
	}

	/** The integer square root (rounded down); 0 for v <= 0. */
	public static long sqrt(long v) {
		if (v <= 0) {
			return 0;
		}
		long root = 0;
		// bit starts at the largest power of four not above v, and one result bit is found per
		// step. For example, sqrt(10) = 3.
		long bit = 1L << 62;
		while (bit > v) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (v >= root + bit) {
				v -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}
}
