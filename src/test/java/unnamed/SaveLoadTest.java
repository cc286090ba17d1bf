/*
 * Fills a running game with hand-set state: three members, a dismissed one, trained skills, bag
 * cells, every mission state, 200 chest flags and gold. It saves to slot 1, then switches to the
 * game screen again so that the game loads that slot, as Continue does. Each saved part is
 * compared with the loaded game. The slot's record store is also opened directly, to read the
 * dismissed member's record. A last check shows that item requirements read the loaded game's
 * party.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;

import org.junit.Test;

import quickgame.client.gui.AlertDialog;
import quickgame.client.util.ConfigFile;
import quickgame.client.util.Storage;

/** RpgGame.saveSlot then the game started again on that slot (as Continue does): everything saved comes back. */
public class SaveLoadTest {
	@Test
	public void roundTrip() throws Exception {
		Emu emu = Emu.start();
		emu.toTown();
		// The emulator is stopped before the state is set by hand.
		emu.stop();
		RpgGame game = emu.game();
		ConfigFile roles = new ConfigFile("/role.s");
		Player hero = emu.hero();
		Player afu = new Player((byte) 1, "阿福", (byte) 2, roles);
		Player liu = new Player((byte) 19, "柳飞花", (byte) 21, roles);
		game.partyMembers[1] = afu;
		game.partyMembers[2] = liu;
		game.memberSlots[1] = 1;
		game.memberSlots[2] = 19;
		game.memberCount = 3;
		game.fallenMembers = new Hashtable();
		game.fallenMembers.put(new Byte((byte) 18), new Player((byte) 18, "飞天道长", (byte) 23, roles));
		hero.stats[0] = 5;
		hero.stats[1] = 40;
		hero.hp = 42;
		hero.sp = 17;
		hero.exp = 123;
		hero.trainExp = 33;
		hero.tileCol = 9;
		hero.tileRow = 6;
		hero.direction = 3;
		afu.trainingSkill = -4;
		afu.trainingLevel = 3;
		afu.trainingProgress = 77;
		afu.learnSkill((byte) -4, (byte) 3);
		game.inventory[0] = new Item((byte) 1, (byte) 0, (byte) 1);
		game.inventory[4] = new Item((byte) 9, (byte) 4, (byte) 1);
		game.inventory[5] = new Item((byte) -4, (byte) 5, (byte) 1);
		game.addItemAmount(15, 42);
		game.addItemAmount(6, 1);
		// The cast wraps i * 7 into a byte, so negative values are saved and loaded too.
		for (int i = 0; i < 256; i++) {
			game.missionStates[i] = (byte) (i * 7);
		}
		// more than 127 opened chests (the count is one byte), one of them on this map
		game.eventFlags = new int[200];
		for (int i = 0; i < 200; i++) {
			// Flags pack map << 24, column << 16, row << 8 and 1. Entry 0 is on map 13; the others
			// spread over maps 20 to 29 with columns 0 to 19, e.g. i = 45 gives map 22, column 5.
			game.eventFlags[i] = (i == 0 ? 13 : 20 + i / 20) << 24 | (i % 20) << 16 | 2 << 8 | 1;
		}
		game.gold = 123456;

		// saveSlot runs on this thread, so a second thread waits for the saved alert and fires to
		// close it; join waits for that press.
		Thread answer = new Thread(() -> {
			Emu.waitFor("the saved message", () -> emu.dialog() instanceof AlertDialog);
			try {
				emu.press("F");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		answer.start();
		game.saveSlot(1);
		answer.join();
		assertEquals(1, RpgGame.saveSlot);
		// Saving slot 1 sets index 2 of globalSaveData.
		assertEquals(1, RpgGame.globalSaveData[2]);

		emu.midlet.switchScreen((byte) 4);
		RpgGame loaded = emu.game();
		assertEquals(13, loaded.mapId);
		assertEquals(3, loaded.memberCount);
		// -127 marks the three empty member slots.
		assertArrayEquals(new byte[] { 0, 1, 19, -127, -127, -127 }, loaded.memberSlots);
		Player hero2 = loaded.partyMembers[0];
		assertArrayEquals(hero.stats, hero2.stats);
		assertEquals(42, hero2.hp);
		assertEquals(17, hero2.sp);
		assertEquals(123, hero2.exp);
		assertEquals(33, hero2.trainExp);
		assertEquals(9, hero2.tileCol);
		assertEquals(6, hero2.tileRow);
		assertEquals(3, hero2.direction);
		Player afu2 = loaded.partyMembers[1];
		assertEquals("阿福", afu2.name);
		assertArrayEquals(afu.effectTypes, afu2.effectTypes);
		assertArrayEquals(afu.skillLevels, afu2.skillLevels);
		assertEquals(-4, afu2.trainingSkill);
		assertEquals(3, afu2.trainingLevel);
		assertEquals(77, afu2.trainingProgress);
		assertEquals("柳飞花", loaded.partyMembers[2].name);
		for (int i = 0; i < 118; i++) {
			Item a = game.inventory[i];
			Item b = loaded.inventory[i];
			assertEquals("cell " + i, a == null ? null : a.id + "x" + a.count + "@" + a.slot, b == null ? null : b.id + "x" + b.count + "@" + b.slot);
		}
		assertArrayEquals(game.missionStates, loaded.missionStates);
		assertArrayEquals(game.eventFlags, loaded.eventFlags);
		assertEquals(123456, loaded.gold);
		// the dismissed member's record stays in the slot, for item 118
		Storage.open("slot1", 21, null);
		assertEquals("飞天道长", new Player(Storage.readStream(2 + 18)).name);
		Storage.close();
		// the loaded game's items check the loaded party: with 2 members 铁甲 is refused
		loaded.memberCount = 2;
		assertFalse("铁甲's requirement reads the first game's party", ItemDef.get((byte) 10).requirement.checkConditions());
	}
}
