package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import quickgame.client.ResourceLoader;

/** An item definition, and the table of all definitions read from /items.dat. */
public class ItemDef {

	// indexed by weaponType
	public static String[] typeNames = { "拳脚", "刀剑", "棍棒", "斧锤" };

	// definitions at id + 128: ids are bytes, skill books have negative ids
	private static ItemDef[] table;

	private static int loaded;

	public byte id;

	public String name;

	public String description;

	// 0 weapon, 1 armour, 2 skill book, 3 consumable, 4 quest item, 5 special
	public byte type;

	public byte weaponType;

	public byte attack;

	public byte defense;

	// restored by a consumable
	public byte hp;

	public byte sp;

	public int price;

	public byte icon;

	// 1 when items of this id share one bag cell
	public byte stackable;

	public byte maxStack;

	// conditions a member must meet to equip or train it (Trigger.checkConditions)
	public Trigger requirement;

	// reads the table once; a later call only binds the requirements to the new game
	public static void init(RpgGame game) {
		// A first read that stored no definition leaves loaded at 0, so the next call reads the
		// file again.
		if (loaded > 0) {
			for (int i = 0; i < table.length; ++i) {
				if (table[i] != null) {
					table[i].requirement.context = game;
				}
			}
			return;
		}
		// 256 entries cover every byte id: -128 at index 0, 127 at index 255.
		table = new ItemDef[256];
		loaded = 0;
		InputStream stream = ItemDef.class.getResourceAsStream("/items.dat");
		if (stream == null) {
			System.out.println("missing /items.dat");
			return;
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			int n = in.readUnsignedByte();
			for (int i = 0; i < n; ++i) {
				ItemDef def = new ItemDef();
				def.id = in.readByte();
				def.name = in.readUTF();
				def.description = in.readUTF();
				def.type = in.readByte();
				def.weaponType = in.readByte();
				def.attack = in.readByte();
				def.defense = in.readByte();
				def.hp = in.readByte();
				def.sp = in.readByte();
				def.price = in.readShort();
				def.icon = in.readByte();
				def.stackable = in.readByte();
				def.maxStack = in.readByte();
				def.requirement = new Trigger(game);
				def.requirement.readFrom(in);
				// A repeated id replaces the earlier definition; loaded counts distinct ids only.
				if (table[def.id + 128] == null) {
					++loaded;
				}
				table[def.id + 128] = def;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static int loadedCount() {
		return loaded;
	}

	public static ItemDef get(byte id) {
		if (table == null) {
			return null;
		}
		return table[id + 128];
	}

	// the icon from the pack "i", which the caller has opened
	public Image getIcon() {
		// Icon 5 loads "5.png".
		return ResourceLoader.loadImage(this.icon + ".png");
	}
}
