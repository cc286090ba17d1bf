/*
 * Builds ConfigFile objects from a literal text and from classpath resources. Reads values back
 * with getValues (the row) and getValue (one entry) to check how each kind of line is parsed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import quickgame.client.util.ConfigFile;

/** ConfigFile: "key=v1,v2" lines of a text or a classpath resource. */
public class ConfigFileTest {
	@Test
	public void parsesLines() throws Exception {
		// One line each for a byte-order mark, CRLF, a '#' comment, a blank line, spaces around
		// key and value, no '=', an empty key, an empty value, '=' inside the value, only commas,
		// and a repeated key.
		ConfigFile config = new ConfigFile("\uFEFFa=1, 2 ,3\r\n# b=comment\n\n c = x \nnoequals\n=nokey\nd=\ne=p=q\na2=,\nf=last\nf=again");
		assertArrayEquals(new String[] { "1", "2", "3" }, config.getValues("a"));
		assertNull(config.getValues("b"));
		assertNull(config.getValues("# b"));
		assertArrayEquals(new String[] { "x" }, config.getValues("c"));
		assertNull(config.getValues("noequals"));
		assertNull(config.getValues(""));
		assertArrayEquals(new String[] { "" }, config.getValues("d"));
		assertArrayEquals(new String[] { "p=q" }, config.getValues("e"));
		assertArrayEquals(new String[] { "", "" }, config.getValues("a2"));
		// Of the two "f" lines the last one wins.
		assertArrayEquals(new String[] { "again" }, config.getValues("f"));
		assertEquals("2", config.getValue("a", 1));
		assertNull(config.getValue("a", 3));
		// An index past either end, or an unknown key, gives null rather than an exception.
		assertNull(config.getValue("a", -1));
		assertNull(config.getValue("zz", 0));
	}

	@Test
	public void readsResources() throws Exception {
		ConfigFile roles = new ConfigFile("/role.s");
		assertEquals(38, roles.getValues("阿福").length);
		assertEquals("-7", roles.getValue("阿福", 14));
		assertEquals(100, new ConfigFile("/exp.s").getValues("exp").length);
		// A resource that does not exist makes the constructor throw IOException.
		try {
			new ConfigFile("/missing.s");
			fail();
		} catch (IOException e) {
			// expected
		}
	}
}
