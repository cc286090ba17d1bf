package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/** An owned stack of items: a copy of the definition with its inventory slot and count. */
public final class Item extends ItemDef {

	public byte slot;

	public byte count;

	/**
	 * The definition's fields are copied by assignment, so the requirement Trigger object is
	 * shared with the definition.
	 */
	public Item(byte id, byte slot, byte count) {
		this.id = id;
		this.slot = slot;
		this.count = count;
		ItemDef def = ItemDef.get(id);
		if (def == null) {
			// unknown id (e.g. an old save): a consumable without effect, so it can be used up or dropped
			this.name = "";
			this.description = "";
			this.type = 3;
			return;
		}
		this.name = def.name;
		this.description = def.description;
		this.type = def.type;
		this.weaponType = def.weaponType;
		this.attack = def.attack;
		this.defense = def.defense;
		this.hp = def.hp;
		this.sp = def.sp;
		this.price = def.price;
		this.icon = def.icon;
		this.stackable = def.stackable;
		this.maxStack = def.maxStack;
		this.requirement = def.requirement;
	}

	// the layout RpgGame.loadSlot reads back
	public void write(DataOutputStream out) throws IOException {
		// Three bytes per stack: id, slot, count.
		out.writeByte(this.id);
		out.writeByte(this.slot);
		out.writeByte(this.count);
	}
}
