package quickgame.client.util;
import java.io.IOException;
public class ConfigFile {
	public ConfigFile(String source) throws IOException { }
	public String[] getValues(String key) { return null; }
	public String getValue(String key, int index) { return null; }
}
