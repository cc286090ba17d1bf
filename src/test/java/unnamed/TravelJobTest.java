/*
 * Gives the hero item 124 and uses it from the bag. It then chooses a listed scene and checks the
 * hero's tile, direction and that the item is used up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 9: item 124 lists the scenes of jumper.s m0; choosing 云海之巅 moves there. */
public class TravelJobTest {
	@Test
	public void flyToAScene() throws Exception {
		Emu emu = Emu.start();
		emu.toTown();
		RpgGame game = emu.game();
		game.addItemAmount(124, 1);
		GameMenuJobTest.openBag(emu);
		emu.press("F");
		emu.pick("肖狗胜使用");
		// The prompt is followed by each scene name, each one ended by a bar.
		Emu.waitFor("the scenes", () -> emu.text().equals("选择场景:清水镇|云海之巅|清水镇东|"));
		emu.pick("云海之巅");
		emu.waitForMap(0);
		assertEquals(10, emu.hero().tileCol);
		assertEquals(8, emu.hero().tileRow);
		assertEquals(2, emu.hero().direction);
		assertNull(game.findItemById(124));
	}
}
