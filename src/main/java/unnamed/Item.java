package unnamed;
import java.io.DataOutputStream;
import java.io.IOException;
public final class Item extends ItemDef {
	public byte slot, count;
	public Item(byte id, byte slot, byte count) { }
	public void write(DataOutputStream out) throws IOException { }
}
