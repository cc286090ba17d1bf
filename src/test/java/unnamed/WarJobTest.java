package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the opening war: move and cancel, move, a killing attack with training and level-up, wait, the bandits' turn, cure, defeat. */
public class WarJobTest {
	@Test
	public void openingWar() throws Exception {
		Emu emu = Emu.start();
		emu.toMenu();
		emu.choose(1);
		Emu.waitFor("柳飞花's turn", () -> emu.screen() instanceof RpgGame && emu.game().inWar && emu.text().contains("用毒"));
		RpgGame game = emu.game();
		Player liu = game.partyMembers[1];
		Player dao = game.partyMembers[2];
		Enemy bandit = game.enemies[0];

		// move: the reach is highlighted; right soft puts her back on her tile
		emu.pick("移动");
		// A value above 0 marks a tile inside her reach; 0 is outside it.
		assertTrue(liu.moveGrid[9][10] > 0 && liu.moveGrid[9][11] == 0);
		emu.walk(liu, "R");
		assertEquals(8, liu.tileCol);
		// Cancelling the move returns her from column 8 to column 7.
		emu.press("B");
		Emu.waitFor("the action menu", () -> emu.text().contains("移动"));
		assertEquals(7, liu.tileCol);

		// move next to the bandit, then attack him: killed, his experience makes her level 2
		emu.pick("移动");
		emu.walk(liu, "RR");
		assertEquals(9, liu.tileCol);
		emu.press("F");
		// Once she has moved, the action menu no longer offers 移动.
		Emu.waitFor("the action menu without move", () -> emu.text().contains("攻击") && !emu.text().contains("移动"));
		// 30 HP makes sure this attack kills, so the experience and level-up follow.
		bandit.hp = 30;
		liu.trainingSkill = -2; // she trains her own skill, 20 points short of layer 2
		liu.trainingLevel = 1;
		liu.trainingProgress = 80;
		emu.pick("攻击");
		emu.pick("阴风飞花手");
		emu.press("R");
		Emu.waitFor("the training message", () -> emu.text().contains("柳飞花所修炼的武功[阴风飞花手]升到了2层"));
		emu.press("F");
		Emu.waitFor("the level-up message", () -> emu.text().contains("柳飞花的等级升到了2级"));
		assertEquals(2, liu.getSkillLevel((byte) -2));
		assertEquals(22, liu.stats[4]);
		assertNull(game.enemies[0]);
		// The killed bandit's slot becomes null, and the count drops from 2 to 1.
		assertEquals(1, game.enemyCount);
		assertEquals(2, liu.stats[0]);
		assertEquals(31, liu.stats[1]);
		emu.press("F");

		// 飞天道长 waits: +5 HP
		Emu.waitFor("飞天道长's turn", () -> emu.text().contains("治疗"));
		// Waiting heals 5: 50 becomes 55.
		dao.hp = 50;
		emu.pick("待机");
		Emu.waitFor("the next turns", () -> emu.text().contains("用毒"));
		assertEquals(55, dao.hp);

		// the other bandit has had his turn: he came closer or struck
		Enemy other = game.enemies[1];
		// The bandit starts at 11,11. A new tile or lost HP shows his turn has passed.
		assertTrue(other.tileCol != 11 || other.tileRow != 11 || liu.hp < 100 || dao.hp < 55);

		// she waits; 飞天道长, a strong healer, cures himself up to 100
		emu.pick("待机");
		Emu.waitFor("飞天道长's turn", () -> emu.text().contains("治疗"));
		// Strong enough that the cure from 99 must end at exactly 100.
		dao.stats[8] = 58;
		dao.hp = 99;
		emu.pick("治疗");
		Emu.waitFor("the target cursor", () -> emu.dialog() == null);
		Emu.sleep(200);
		emu.press("F");
		Emu.waitFor("the cure", () -> dao.hp != 99);
		assertEquals(100, dao.hp);

		// defeat: the poem, a paid revive that the payment stand-in refuses, the main menu
		game.warMemberCount = 0;
		Emu.waitFor("the defeat", () -> emu.text().contains("战斗失败"));
		// Fires through the defeat text until the revive offer appears.
		emu.fireWhile(() -> !emu.text().contains("复活"));
		emu.press("F");
		Emu.waitFor("the refusal", () -> emu.text().contains("角色已死"));
		emu.press("F");
		Emu.waitFor("the main menu", () -> emu.screen() instanceof MainMenu);
		// A new MainMenu replaces the game screen.
		assertNotEquals(game, emu.screen());
	}
}
