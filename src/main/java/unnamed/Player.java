package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import quickgame.client.util.ConfigFile;

/** A party member (side 0), built from its role.s row or read back from its save record. */
public final class Player extends Actor {

	// practice of the basic skill (slot 0); no initialiser: readFrom fills it
	// inside the super constructor, before field initialisers would run
	public byte trainExp;

	public Player(byte id, String name, byte sprite, ConfigFile roles) {
		super(id, name, sprite, (byte) 0, (byte) 0, (byte) 2, (byte) 0);
		// role.s: [0..13] stats, [14..21] skill ids, [22..29] skill levels,
		// [30..37] starting items (read by RpgGame.inviteRole)
		String[] values = roles.getValues(name);
		// A name with no row keeps default stats; a non-numeric field throws
		// NumberFormatException.
		if (values != null) {
			for (int i = 0; i < 14; ++i) {
				this.stats[i] = Byte.parseByte(values[i]);
			}
			for (int i = 0; i < 8; ++i) {
				this.effectTypes[i] = Byte.parseByte(values[14 + i]);
				this.skillLevels[i] = Byte.parseByte(values[22 + i]);
			}
		}
		this.hp = 100;
		this.sp = 100;
	}

	public Player(DataInputStream in) throws IOException {
		super(in, (byte) 0);
	}

	// the mirror of write
	public void readFrom(DataInputStream in) throws IOException {
		// Accepts version -11 and below.
		if (in.readByte() > -11) {
			throw new IOException("not a player record");
		}
		// The order must match write field for field.
		this.actorId = in.readByte();
		this.name = in.readUTF();
		this.spriteSet = in.readByte();
		this.skin = in.readByte();
		this.tileCol = in.readByte();
		this.tileRow = in.readByte();
		this.direction = in.readByte();
		this.trainExp = in.readByte();
		this.restore(in);
	}

	// RpgGame reads the first three fields: version (<= -11), id, name
	public void write(DataOutputStream out) throws IOException {
		out.writeByte(-11);
		out.writeByte(this.actorId);
		out.writeUTF(this.name);
		out.writeByte(this.spriteSet);
		out.writeByte(this.skin);
		out.writeByte(this.tileCol);
		out.writeByte(this.tileRow);
		out.writeByte(this.direction);
		out.writeByte(this.trainExp);
		// The Actor part comes last; readFrom reads it back with restore.
		super.write(out);
	}

	public boolean canAttack() {
		// Attack needs a non-zero first effect type.
		return this.effectTypes[0] != 0;
	}

	public boolean canCure() {
		return this.stats[8] >= 10;
	}

	public boolean canPoison() {
		return this.stats[9] >= 10;
	}
}
