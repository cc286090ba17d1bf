package quickgame.client.util;
import java.io.DataInputStream;
public class Storage {
	public static void open(String name, int records, Object unused) { }
	public static void create(String name, int records) throws Exception { }
	public static void copy(String from, String to) throws Exception { }
	public static byte[] read(int id) { return null; }
	public static DataInputStream readStream(int id) { return null; }
	public static void write(byte[] data, int id) throws Exception { }
	public static void close() { }
}
