package unnamed;
import javax.microedition.lcdui.Image;
public class ItemDef {
	public static String[] typeNames = {"拳脚", "刀剑", "棍棒", "斧锤"};
	public byte id; public String name, description; public byte type, weaponType, attack, defense, hp, sp;
	public int price; public byte icon, stackable, maxStack; public Trigger requirement;
	public static void init(RpgGame game) { }
	public static int loadedCount() { return 0; }
	public static ItemDef get(byte id) { return null; }
	public Image getIcon() { return null; }
}
