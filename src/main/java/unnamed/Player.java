package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import quickgame.client.util.ConfigFile;
public final class Player extends Actor {
	public byte trainExp;
	public Player(byte id, String name, byte sprite, ConfigFile roles) { super(id, name, sprite, (byte) 0, (byte) 0, (byte) 2, (byte) 0); }
	public Player(DataInputStream in) throws IOException { super(in, (byte) 0); }
	public void readFrom(DataInputStream in) throws IOException { }
	public boolean canAttack() { return false; }
	public boolean canCure() { return false; }
	public boolean canPoison() { return false; }
}
