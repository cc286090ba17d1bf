package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import quickgame.client.gui.TextBox;

/** Job 4: a talk, blocked steps, a chest, the camera, a wandering child, the jumper to map 0 and its tip. */
public class MapJobTest {
	@Test
	public void exploreTheTown() throws Exception {
		Emu emu = Emu.start();
		emu.toTown();
		RpgGame game = emu.game();
		Player hero = emu.hero();
		assertEquals("清水镇", game.map.name);
		assertEquals(1, game.memberCount);
		assertEquals(12, hero.tileCol);
		assertEquals(5, hero.tileRow);

		// the child wanders around his home (8,12)
		Actor child = Actor.find(15);
		Emu.waitFor("the child to wander", () -> child.tileCol != 8 || child.tileRow != 12);
		// Wandering keeps within 5 tiles of home on each axis.
		assertTrue(Math.abs(child.tileCol - 8) <= 5 && Math.abs(child.tileRow - 12) <= 5);

		// fire facing 王老汉: his dialogue with portrait, 1000 gold and the letter
		emu.press("F");
		Emu.waitFor("the dialogue", () -> emu.dialog() instanceof TextBox);
		assertTrue(emu.text().contains("王老汉"));
		assertNotNull(Emu.get(emu.dialog(), "face"));
		// Fire through every page; the gold and the letter are given by the time it closes.
		emu.fireWhile(() -> emu.dialog() != null);
		assertEquals(1000, game.gold);
		assertEquals(1, game.findItemById(6).count);
		assertEquals(1, game.missionStates[0]);

		// 掌柜 blocks the way up; the chest at 16,2 opens once and its tile clears
		emu.walk("UUU");
		// Three ups move one row only: 掌柜 stops the rest.
		assertEquals(4, hero.tileRow);
		emu.walk("RRRRRUUU");
		assertEquals(16, hero.tileCol);
		assertEquals(3, hero.tileRow);
		emu.press("F");
		Emu.waitFor("the chest's message", () -> emu.text().contains("飞机票"));
		emu.press("F");
		assertEquals(1, game.findItemById(124).count);
		// One int per chest: map 13 in the top byte, column 16, row 2, then 1 in the low byte.
		assertEquals(13 << 24 | 16 << 16 | 2 << 8 | 1, game.eventFlags[0]);
		// Layer 1, row 2, column 16: the chest tile is now the map's empty tile.
		assertEquals(game.map.emptyTile, ((byte[][][]) Emu.get(game.map, "layers"))[1][2][16]);
		Emu.waitFor("the message to close", () -> emu.dialog() == null);
		emu.press("F");
		Emu.sleep(300);
		// Firing at the emptied chest again adds nothing.
		assertEquals(1, game.findItemById(124).count);

		// down and along row 6 to the map's edge: the camera follows; the jumper at 1,8 leads to map 0
		int cameraX = game.cameraX;
		emu.walk("DDDDLLLLLLLLLLLLLLLLL");
		assertEquals(1, hero.tileCol);
		// The camera scrolled left after the hero.
		assertTrue(game.cameraX < cameraX);
		emu.walk("DDD");
		emu.waitForMap(0);
		assertEquals(10, emu.hero().tileCol);
		assertEquals(8, emu.hero().tileRow);
		assertEquals("云海", game.map.name);
		assertNotNull(game.cloudImages);
		Emu.waitFor("the tip", () -> game.messageShown && "温馨提示".equals(Emu.get(game.messageBox, "title")));
	}

	/** A wanderer in the map's corner still picks its moves (it hung looking for one). */
	@Test(timeout = 10000)
	public void wanderFromTheCorner() throws Exception {
		// No map is loaded here, so the static bounds are set by hand.
		Actor.mapWidth = 20;
		Actor.mapHeight = 20;
		Npc child = new Npc("child", 15, (byte) -1, (byte) 0, (byte) 0, (byte) 2, false);
		Method pick = Actor.class.getDeclaredMethod("pickRandomMove");
		pick.setAccessible(true);
		// Each of 50 picks must return; the timeout fails the test instead of hanging.
		for (int i = 0; i < 50; i++) {
			pick.invoke(child);
		}
		assertTrue(!child.actionQueue.isEmpty());
	}
}
