package quickgame.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Reads entries of a resource pack; a pack is a folder on the classpath ("/<pack>/<name>"), one open at a time. */
public class ResourceLoader {
	/** The open pack, null when none is open. */
	public static String current;

	/**
	 * The folder is not checked here. A missing pack shows up as null results or IOExceptions from
	 * the loaders.
	 */
	public static void open(String pack) {
		current = pack;
	}

	public static void close() {
		current = null;
	}

	/** The image of the entry, or null if it is missing. */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(path(name));
		} catch (Exception e) {
			return null;
		}
	}

	/** The entry as a stream, or null if it is missing. */
	public static DataInputStream loadData(String name) {
		// getResourceAsStream gives null for a missing resource. The caller closes the returned
		// stream.
		InputStream in = ResourceLoader.class.getResourceAsStream(path(name));
		if (in == null) {
			return null;
		}
		return new DataInputStream(in);
	}

	/** The entry as UTF-8 text. */
	public static String loadText(String name) throws IOException {
		return readText(path(name));
	}

	/** The classpath resource at path as UTF-8 text. */
	public static String readText(String path) throws IOException {
		InputStream in = ResourceLoader.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("missing resource " + path);
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;
			// Reading stops at end of stream (-1).
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), "UTF-8");
		} finally {
			// The stream is closed even when reading or decoding fails.
			in.close();
		}
	}

	/** The classpath path of an entry of the open pack (of the classpath root when no pack is open). */
	private static String path(String name) {
		if (current == null) {
			return "/" + name;
		}
		// For example, pack "map1" and name "a.png" give "/map1/a.png".
		return "/" + current + "/" + name;
	}
}
