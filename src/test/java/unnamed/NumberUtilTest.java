package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import quickgame.client.util.NumberUtil;

/** NumberUtil: one-byte packing of coordinates and counts (chests, saves) and the square root of camera slides. */
public class NumberUtilTest {
	@Test
	public void encodeDecodeThroughASignedByte() throws Exception {
		for (int v = 0; v < 256; v++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// writeByte keeps the low 8 bits and readByte sign-extends, so decode must bring every
			// value back to 0..255.
			new DataOutputStream(bytes).writeByte(NumberUtil.encode(v));
			byte read = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())).readByte();
			assertEquals(v, NumberUtil.decode(read));
		}
		// an opened chest's flag, packed as RpgGame.openChest does and read back as applyMapEvents does
		int flag = 13 << 24 | NumberUtil.encode(200) << 16 | NumberUtil.encode(17) << 8 | 1;
		// The & 0xFF keeps one byte after each shift.
		assertEquals(200, NumberUtil.decode(flag >> 16 & 0xFF));
		assertEquals(17, NumberUtil.decode(flag >> 8 & 0xFF));
		assertEquals(13, flag >> 24 & 0xFF);
	}

	@Test
	public void squareRoot() {
		assertEquals(0, NumberUtil.sqrt(0));
		// A negative input gives 0.
		assertEquals(0, NumberUtil.sqrt(-9));
		assertEquals(1, NumberUtil.sqrt(3));
		assertEquals(2, NumberUtil.sqrt(4));
		assertEquals(99, NumberUtil.sqrt(9999));
		assertEquals(100, NumberUtil.sqrt(10000));
		// Floor root: 3037000499² fits in a long, 3037000500² is past Long.MAX_VALUE.
		assertEquals(3037000499L, NumberUtil.sqrt(Long.MAX_VALUE));
	}
}
