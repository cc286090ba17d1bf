/*
 * Starts a war from the town map, then checks the party selection and where the hero stands
 * afterwards. Talking to the figure below the hero's start gives a question, a party selection and
 * then the war on map 13. Emptying the enemies ends the war as a victory, and the hero must return
 * to the tile and facing he had before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quickgame.client.gui.ActionMenu;
import quickgame.client.util.ConfigFile;

/** Job 8: 武师 starts war 131: the party selection, the war on the town map, then back where the hero stood. */
public class MapWarJobTest {
	@Test
	public void warFromTheMap() throws Exception {
		Emu emu = Emu.start();
		emu.toTown();
		RpgGame game = emu.game();
		game.partyMembers[1] = new Player((byte) 1, "阿福", (byte) 2, new ConfigFile("/role.s"));
		game.memberSlots[1] = 1;
		game.memberCount = 2;
		Actor.find(15).canControl = false; // the child stays home, off the way
		emu.walk("DDDD");
		assertEquals(8, emu.hero().tileRow);
		emu.press("F");
		Emu.waitFor("the question", () -> emu.text().contains("要去会会他们吗"));
		emu.press("F");
		Emu.waitFor("the party selection", () -> emu.text().contains("选择出战角色"));
		ActionMenu menu = (ActionMenu) emu.dialog();
		assertEquals("肖狗胜(必须) *", menu.getText(0));
		assertEquals("阿福 *", menu.getText(1));
		// Fire on the required hero leaves him marked; one row down, fire unmarks 阿福, so one
		// member fights.
		emu.press("F");
		assertEquals("肖狗胜(必须) *", menu.getText(0));
		emu.press("DF");
		assertEquals("阿福", menu.getText(1));
		emu.press("DF");
		Emu.waitFor("the war", () -> game.inWar && emu.dialog() instanceof ActionMenu && emu.text().contains("攻击"));
		assertEquals(13, game.mapId);
		assertEquals(1, game.warMemberCount);
		assertEquals(6, emu.hero().tileCol);
		assertEquals(11, emu.hero().tileRow);
		assertEquals(52, game.enemies[0].actorId);

		GameMap warMap = game.map;
		// With the enemy count at zero the war is won without a fight.
		game.enemyCount = 0;
		Emu.waitFor("the victory", () -> emu.text().contains("战斗胜利"));
		emu.fireWhile(() -> game.inWar);
		// Both maps have id 13, so this waits for a map object other than the war's.
		emu.waitForMap(13, warMap);
		assertEquals(12, emu.hero().tileCol);
		assertEquals(8, emu.hero().tileRow);
		assertEquals(2, emu.hero().direction);
		assertTrue(emu.hero().exp > 0 || emu.hero().stats[0] > 1);
	}
}
