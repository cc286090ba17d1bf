package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import quickgame.client.util.ConfigFile;

/** Job 5: the game menu's entries in turn: bag, role window, skills, party, system (save, item 118, load, sound), pay shop, quit. */
public class GameMenuJobTest {
	/**
	 * One test, since each step relies on what the earlier ones left: bag contents, party, saved
	 * slot.
	 */
	@Test
	public void everyEntry() throws Exception {
		Emu emu = Emu.start();
		emu.toTown();
		RpgGame game = emu.game();
		Player hero = emu.hero();
		// a second member and a bag to work with: bag cells 0..7
		Player afu = new Player((byte) 1, "阿福", (byte) 2, new ConfigFile("/role.s"));
		game.partyMembers[1] = afu;
		game.memberSlots[1] = 1;
		game.memberCount = 2;
		// The order fixes each item's bag cell, which the runs of R presses below count on.
		int[] ids = { 1, 10, -4, 15, 126, 6, 120, 118 };
		for (int id : ids) {
			game.addItemAmount(id, id == 15 ? 2 : 1);
		}
		int gold = game.gold;

		// 物品: equip a weapon; the armour's requirement (3 members) refuses it
		openBag(emu);
		emu.press("F");
		emu.pick("肖狗胜使用");
		Emu.waitFor("the sword in the hero's hand", () -> game.getItem(0) != null && game.getItem(0).id == 1);
		emu.press("RF");
		emu.pick("肖狗胜使用");
		Emu.waitFor("the refusal", () -> emu.text().contains("你不能装备该物品"));
		emu.press("F");
		assertNull(game.getItem(1));
		// a skill book for 阿福 to train, a fruit for the hero's HP
		emu.press("RF");
		emu.pick("阿福使用");
		Emu.waitFor("the book in 阿福's hand", () -> game.getItem(5) != null && afu.trainingSkill == -4);
		hero.hp = 50;
		emu.press("RF");
		emu.pick("肖狗胜使用");
		Emu.waitFor("a fruit eaten", () -> game.findItemById(15).count == 1);
		// The fruit gives 30 HP: 50 becomes 80.
		assertEquals(80, hero.hp);
		// specials: the bank card gives 100 gold, 神功速成 raises 阿福's training
		openBag(emu);
		emu.press("RRRRF");
		emu.pick("肖狗胜使用");
		Emu.waitFor("the gold message", () -> emu.text().contains("获得金钱100"));
		emu.press("F");
		assertEquals(gold + 100, game.gold);
		openBag(emu);
		emu.press("RRRRRRF");
		emu.pick("阿福使用");
		Emu.waitFor("the skill message", () -> emu.text().contains("阿福学会了兰花指"));
		emu.press("F");
		assertEquals(1, afu.getSkillLevel((byte) -4));
		// throw away: the letter (quest item) is refused, the fruit goes
		openBag(emu);
		emu.press("RRRRRF");
		emu.pick("丢弃");
		Emu.waitFor("the refusal", () -> emu.text().contains("该物品不能丢弃"));
		emu.press("F");
		emu.press("LLF");
		emu.pick("丢弃");
		Emu.waitFor("the question", () -> emu.text().contains("你确定要丢弃"));
		emu.press("F");
		Emu.waitFor("the fruit gone", () -> game.findItemById(15) == null);
		assertEquals(1, game.findItemById(6).count);

		// 人物资料: the role window counts the sword; its slot menu shows the text or unequips
		emu.press("B");
		emu.pick("人物资料");
		emu.pick("肖狗胜");
		Emu.waitFor("the role window", () -> emu.dialog() instanceof ItemDetailPanel);
		ItemDetailPanel window = (ItemDetailPanel) emu.dialog();
		// Attack 34 plus the sword's 5.
		assertEquals("39", ((String[]) Emu.get(window, "valueTexts"))[4]);
		emu.press("F");
		emu.pick("装备信息");
		Emu.waitFor("the sword's text", () -> Emu.get(Emu.get(window, "textBox"), "lines").toString().contains("铁剑"));
		emu.press("F");
		emu.pick("卸载");
		Emu.waitFor("the sword back in the bag", () -> game.getItem(0) == null && game.findItemById(1) != null);

		// 技能: 阿福 trains 兰花指; the basic skill can't be forgotten, 兰花指 can
		emu.press("BB");
		emu.pick("技能");
		emu.pick("阿福");
		Emu.waitFor("the skill window", () -> emu.dialog() instanceof SkillWindow);
		// trainingLevel 1 shows as layer 2 with progress 0.
		assertEquals("兰花指2层  0/100", Emu.get(emu.dialog(), "title"));
		emu.press("FF");
		Emu.waitFor("the refusal", () -> emu.text().contains("不能忘记基本功"));
		emu.press("F");
		emu.press("DFF");
		Emu.waitFor("兰花指 forgotten", () -> afu.effectTypes[1] == 0);
		assertEquals(0, afu.trainingLevel);

		// 队伍: the hero can't be dismissed; 阿福 leaves, his book returns to the bag
		emu.press("BB");
		emu.pick("队伍");
		emu.pick("肖狗胜");
		Emu.waitFor("the refusal", () -> emu.text().contains("连我你也想T"));
		emu.press("F");
		Emu.waitFor("the menu closed", () -> emu.dialog() == null);
		emu.press("A");
		emu.pick("队伍");
		emu.pick("阿福");
		Emu.waitFor("the question", () -> emu.text().contains("离开队伍"));
		emu.press("F");
		Emu.waitFor("the farewell", () -> emu.text().contains("你先回去吧"));
		emu.press("F");
		Emu.waitFor("阿福 gone", () -> game.memberCount == 1);
		assertEquals(-4, game.findItemById(-4).id);
		// A dismissed member is kept under his id.
		assertSame(afu, game.fallenMembers.get(new Byte((byte) 1)));
		// declining to overwrite a used slot keeps him for the next save
		RpgGame.globalSaveData[1] = 1;
		system(emu, "保存");
		emu.pick("存档一");
		Emu.waitFor("the overwrite question", () -> emu.text().contains("覆盖"));
		emu.press("B");
		Emu.waitFor("the save menu", () -> emu.text().contains("保存游戏"));
		Emu.sleep(200);
		assertSame(afu, game.fallenMembers.get(new Byte((byte) 1)));
		RpgGame.globalSaveData[1] = 0;
		emu.press("BB");

		// 系统: save to slot 1; item 118 invites the saved, dismissed 阿福 back; saving again asks first
		system(emu, "保存");
		emu.pick("存档一");
		Emu.waitFor("saved", () -> emu.text().contains("记录已经保存"));
		emu.press("F");
		// Slot one is index 0.
		assertEquals(0, RpgGame.saveSlot);
		openBag(emu);
		emu.press("RRRRRRRF");
		emu.pick("肖狗胜使用");
		emu.pick("阿福");
		Emu.waitFor("the question", () -> emu.text().contains("邀请阿福"));
		emu.press("F");
		Emu.waitFor("the welcome", () -> emu.text().contains("阿福已加入你的队伍"));
		emu.press("F");
		assertEquals("阿福", game.partyMembers[1].name);
		system(emu, "保存");
		emu.pick("存档一");
		Emu.waitFor("the overwrite question", () -> emu.text().contains("覆盖"));
		emu.press("F");
		Emu.waitFor("saved", () -> emu.text().contains("记录已经保存"));
		emu.press("F");

		// 系统: load slot 1 (saved with the party of two); sound off
		game.gold = 0;
		GameMap before = game.map;
		system(emu, "载入");
		emu.pick("存档一");
		Emu.waitFor("another map", () -> game.map != before && game.map != null);
		emu.waitForMap(13);
		assertEquals(2, game.memberCount);
		assertEquals(gold + 100, game.gold);
		system(emu, "选项");
		emu.pick("关闭声音");
		Emu.waitFor("sound off", () -> RpgGame.globalSaveData[0] == 0);

		// 拉阔商城 (key 0): buying asks to pay; the payment stand-in answers unpaid, nothing is added
		Emu.waitFor("the menu closed", () -> emu.dialog() == null);
		emu.press("0");
		Emu.waitFor("the pay shop", () -> emu.dialog() instanceof ShopList && game.payMode);
		// its cells have grey backgrounds, not white ones after the first
		Emu.waitFor("the shop open", () -> (Integer) Emu.get(emu.dialog(), "scrollY") == 0);
		Image shot = Image.createImage(240, 320);
		emu.dialog().paint(shot.getGraphics());
		int[] pixel = new int[1];
		// A point 5 px into the second cell must be grey 0x888888; the mask drops alpha.
		shot.getRGB(pixel, 0, 1, (Integer) Emu.get(emu.dialog(), "gridX") + 5 + (Integer) Emu.get(emu.dialog(), "cellWidth"),
				(Integer) Emu.get(emu.dialog(), "gridY"), 1, 1);
		assertEquals(0x888888, pixel[0] & 0xffffff);
		emu.press("F");
		emu.pick("购买");
		Emu.waitFor("the question", () -> emu.text().contains("2元"));
		emu.press("F");
		Emu.waitFor("the shop closed", () -> emu.dialog() == null && !game.payMode);
		// Nothing is added when the purchase is not paid.
		assertNull(game.findItemById(117));

		// 系统: quit to the main menu
		system(emu, "退出游戏");
		Emu.waitFor("the question", () -> emu.text().contains("确定要退出"));
		emu.press("F");
		Emu.waitFor("the main menu", () -> emu.screen() instanceof MainMenu);
	}

	static void openBag(Emu emu) throws Exception {
		Emu.waitFor("the map", () -> emu.dialog() == null);
		emu.press("A");
		emu.pick("物品");
		Emu.waitFor("the bag", () -> emu.dialog() instanceof ShopList && (Integer) Emu.get(emu.dialog(), "scrollY") == 0);
	}

	static void system(Emu emu, String entry) throws Exception {
		Emu.waitFor("the map", () -> emu.dialog() == null);
		emu.press("A");
		emu.pick("系统");
		emu.pick(entry);
	}
}
