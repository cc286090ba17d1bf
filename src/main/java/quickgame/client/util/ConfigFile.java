package quickgame.client.util;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import quickgame.client.ResourceLoader;

/** A text table of UTF-8 lines "key=v1,v2,...": blank lines and lines starting with '#' are skipped, values are trimmed. */
public class ConfigFile {
	private Hashtable values = new Hashtable();

	/** Reads the classpath resource when source starts with '/', otherwise parses source itself as the text. */
	public ConfigFile(String source) throws IOException {
		if (source == null) {
			throw new IOException("no config text");
		}
		// Text that starts with '/' is always taken as a path, so inline text can't begin with
		// '/'.
		if (source.startsWith("/")) {
			source = ResourceLoader.readText(source);
		}
		parse(source);
	}

	/** All values of the key, or null if the key is absent. */
	public String[] getValues(String key) {
		return (String[]) this.values.get(key);
	}

	/** Value i of the key, or null if the key is absent or has fewer values. */
	public String getValue(String key, int i) {
		String[] list = getValues(key);
		if (list == null || i < 0 || i >= list.length) {
			return null;
		}
		return list[i];
	}

	private void parse(String text) {
		int start = 0;
		int length = text.length();
		if (length > 0 && text.charAt(0) == '\uFEFF') {
			start = 1; // byte order mark
		}
		while (start < length) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = length;
			}
			// trim also removes the '\r' of CRLF line ends.
			String line = text.substring(start, end).trim();
			start = end + 1;
			// The line splits at the first '=', so values may contain '='. Lines without a key
			// before '=' are skipped.
			int equals = line.indexOf('=');
			if (line.length() == 0 || line.charAt(0) == '#' || equals <= 0) {
				continue;
			}
			// A later duplicate key replaces the earlier one, and "a=" stores a single empty
			// value.
			this.values.put(line.substring(0, equals).trim(), split(line.substring(equals + 1)));
		}
	}

	private static String[] split(String list) {
		Vector parts = new Vector();
		int start = 0;
		int comma;
		while ((comma = list.indexOf(',', start)) >= 0) {
			parts.addElement(list.substring(start, comma).trim());
			start = comma + 1;
		}
		// For example, "1, 2" gives {"1", "2"}, and a trailing comma adds an empty last value.
		parts.addElement(list.substring(start).trim());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
