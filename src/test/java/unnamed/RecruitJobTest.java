/*
 * Recruits 阿福 on the town map and then makes him leave through another villager's script. The test
 * walks right to him, answers yes, and reads each message in turn: the welcome, then his fruit and
 * his book. It then checks the party, the bag and that his map actor is gone. A second walk and
 * talk ends with him removed from the party and mission 1 set to 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 7: 阿福 joins after a yes, with his starting items; 李大娘's script makes him leave (home, mission 1 = 1). */
public class RecruitJobTest {
	@Test
	public void joinAndLeave() throws Exception {
		Emu emu = Emu.start();
		emu.toTown();
		RpgGame game = emu.game();
		emu.walk("RR");
		emu.press("F");
		Emu.waitFor("his words", () -> emu.text().contains("带上我"));
		emu.press("F");
		Emu.waitFor("the question", () -> emu.text().contains("让阿福加入队伍吗"));
		emu.press("F");
		Emu.waitFor("the welcome", () -> emu.text().contains("阿福已加入你的队伍"));
		emu.press("F");
		Emu.waitFor("the fruit", () -> emu.text().contains("获得人参果3个"));
		emu.press("F");
		Emu.waitFor("the book", () -> emu.text().contains("获得七步杀1本"));
		emu.press("F");
		assertEquals(2, game.memberCount);
		assertEquals(1, game.memberSlots[1]);
		assertEquals("阿福", game.partyMembers[1].name);
		assertEquals(3, game.findItemById(15).count);
		assertEquals(1, game.findItemById(-3).count);
		// After joining he is no longer an actor on the map.
		assertNull(Actor.find(1));

		// 李大娘 (8,7), spoken to from 8,6
		Emu.waitFor("the map", () -> emu.dialog() == null);
		emu.walk("DDLLLLLLD");
		emu.press("F");
		Emu.waitFor("her call", () -> emu.text().contains("回家吃饭"));
		emu.press("F");
		Emu.waitFor("the farewell", () -> emu.text().contains("阿福离开了队伍"));
		emu.press("F");
		// The script's end is seen when mission 1 is set and no dialog is left.
		Emu.waitFor("the end of her script", () -> game.missionStates[1] == 1 && emu.dialog() == null);
		assertEquals(1, game.memberCount);
		assertNull(game.partyMembers[1]);
		// Leaving does not put his actor back on the map.
		assertNull("he went home", Actor.find(1));
	}
}
