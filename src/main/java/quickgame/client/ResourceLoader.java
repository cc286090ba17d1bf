package quickgame.client;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
public class ResourceLoader {
	public static String current;
	public static void open(String pack) { }
	public static void close() { }
	public static Image loadImage(String name) { return null; }
	public static DataInputStream loadData(String name) { return null; }
	public static String loadText(String name) throws IOException { return null; }
}
