package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import quickgame.client.gui.TextBox;

/** Job 2: the main menu's entries in turn (continue with saves: job 10). */
public class MainMenuJobTest {
	@Test
	public void everyEntry() throws Exception {
		Emu emu = Emu.start();
		emu.toMenu();
		// This menu object stays current through entries 2 to 5; after a game, toMenu shows a new
		// one, hence the fresh cast at the exit.
		MainMenu menu = (MainMenu) emu.screen();

		// 2 sound: off is stored in global000 (version 11, 4 flags)
		emu.choose(2);
		emu.pick("关闭声音");
		Emu.waitFor("the sound list to close", () -> emu.dialog() == null);
		assertEquals(0, RpgGame.globalSaveData[0]);
		// Opened with create false, so this fails unless choosing sound off wrote the store.
		RecordStore store = RecordStore.openRecordStore("global000", false);
		// Version 11, a count of 4, then the four flags; the first flag 0 is sound off.
		assertArrayEquals(new byte[] { 11, 4, 0, 0, 0, 0 }, store.getRecord(1));
		store.closeRecordStore();

		// 3 account: OK with an empty field does nothing; OK with both stores them; they show again; cancel returns
		emu.choose(3);
		Emu.waitFor("the account form", () -> emu.midlet.display.getCurrent() instanceof Form);
		menu.accountIdField.setString("hero");
		// Password still empty: OK must leave the form showing.
		menu.commandAction(menu.okCommand, menu.accountForm);
		assertTrue(emu.midlet.display.getCurrent() instanceof Form);
		menu.passwordField.setString("secret");
		menu.commandAction(menu.okCommand, menu.accountForm);
		Emu.waitFor("the canvas", () -> emu.midlet.display.getCurrent() == emu.canvas());
		// Fire reopens the account entry, so the fields must show what OK stored.
		emu.press("F");
		Emu.waitFor("the account form", () -> emu.midlet.display.getCurrent() instanceof Form);
		assertEquals("hero", menu.accountIdField.getString());
		assertEquals("secret", menu.passwordField.getString());
		menu.commandAction(menu.cancelCommand, menu.accountForm);
		Emu.waitFor("the canvas", () -> emu.midlet.display.getCurrent() == emu.canvas());

		// 4 more games: the ad; left soft asks to visit the website (cancelled), right soft returns
		emu.choose(4);
		Emu.waitFor("the ad screen", () -> menu.state == 126);
		emu.press("A");
		Emu.waitFor("the website question", () -> emu.text().contains("访问官方网站"));
		// The first B only cancels the question; the second leaves the ad.
		emu.press("B");
		Emu.waitFor("the question to close", () -> emu.dialog() == null);
		emu.press("B");
		Emu.waitFor("the main menu", () -> menu.state == 2);

		// 5 help: fire pages, back closes
		emu.choose(5);
		Emu.waitFor("the help text", () -> emu.dialog() instanceof TextBox);
		TextBox help = (TextBox) emu.dialog();
		assertTrue(emu.text().contains("操作说明"));
		emu.press("F");
		// One fire turns to page 1; pages count from 0.
		assertEquals(1, Emu.get(help, "page"));
		emu.press("B");
		Emu.waitFor("the help to close", () -> emu.dialog() == null);

		// 0 continue without any save: a new game, the opening war 130 on map 13 with its two heroes
		emu.choose(0);
		Emu.waitFor("the opening war", () -> emu.screen() instanceof RpgGame && emu.game().inWar && emu.dialog() != null);
		RpgGame game = emu.game();
		// No save was picked, so the slot stays -1.
		assertEquals(-1, RpgGame.saveSlot);
		assertEquals(130, game.pendingWarId);
		assertEquals(13, game.mapId);
		assertEquals("柳飞花", game.partyMembers[1].name);
		assertEquals("飞天道长", game.partyMembers[2].name);

		// back to the menu through the war's options, then 1 new game: the opening war again
		emu.pick("选项");
		emu.pick("退出游戏");
		Emu.waitFor("the question", () -> emu.text().contains("确定要退出游戏"));
		emu.press("F");
		emu.toMenu();
		emu.choose(1);
		// The new game must be a new RpgGame object, not the one left from continue.
		Emu.waitFor("the opening war", () -> emu.screen() instanceof RpgGame && emu.screen() != game && emu.game().inWar);
		assertEquals(130, emu.game().pendingWarId);

		// 6 exit: the ad; left soft asks to visit the website (cancelled), right soft ends the program
		emu.pick("选项");
		emu.pick("退出游戏");
		// Fire confirms the exit question without waiting for its text as above.
		emu.press("F");
		emu.toMenu();
		emu.choose(6);
		Emu.waitFor("the exit ad", () -> ((MainMenu) emu.screen()).state == 127);
		emu.press("A");
		Emu.waitFor("the website question", () -> emu.text().contains("访问官方网站"));
		emu.press("B");
		Emu.waitFor("the question to close", () -> emu.dialog() == null);
		emu.press("B");
		Emu.waitFor("the end of the program", () -> !emu.midlet.running);
	}
}
