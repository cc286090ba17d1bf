package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Job 10: a game saved in slot 1 by one run of the program (a JVM of its
 * own, record stores as files), then Continue in a new run loads it.
 */
public class SavesJobTest {
	/** The first run: the letter and gold from 王老汉, 阿福 recruited, the 500-gold chest, sound off, saved in slot 1. */
	public static void main(String[] args) {
		try {
			firstRun();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Any failure, or a final state other than the one checked, exits 1; only a match exits 0.
		System.exit(1);
	}

	static void firstRun() throws Exception {
		Emu emu = Emu.start();
		emu.toTown();
		RpgGame game = emu.game();
		emu.press("F");
		Emu.waitFor("王老汉", () -> emu.text().contains("王老汉"));
		emu.fireWhile(() -> emu.dialog() != null);
		emu.walk("RR");
		emu.press("F");
		Emu.waitFor("阿福", () -> emu.text().contains("带上我"));
		emu.press("F");
		Emu.waitFor("the question", () -> emu.text().contains("让阿福加入队伍吗"));
		// Fire until the book has arrived and no dialog remains.
		emu.fireWhile(() -> game.findItemById(-3) == null || emu.dialog() != null);
		emu.walk("UUURRRRRU");
		emu.press("F");
		Emu.waitFor("the chest", () -> emu.text().contains("金钱500"));
		emu.press("F");
		GameMenuJobTest.system(emu, "选项");
		emu.pick("关闭声音");
		GameMenuJobTest.system(emu, "保存");
		emu.pick("存档一");
		Emu.waitFor("saved", () -> emu.text().contains("记录已经保存"));
		// 1000 gold from 王老汉 plus the 500 chest, two members, hero beside the chest at column 17.
		if (game.gold == 1500 && game.memberCount == 2 && emu.hero().tileCol == 17) {
			System.exit(0);
		}
	}

	@Test
	public void continueLoadsTheSave() throws Exception {
		File home = new File(Emu.home());
		// A JVM of its own, so the save reaches this run only through the record store files in
		// emu.home.
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Demu.home=" + home, "-cp", System.getProperty("java.class.path"), SavesJobTest.class.getName())
				.redirectErrorStream(true).redirectOutput(new File(home, "first-run.log")).start();
		// waitFor returns false if the first run is still going after 120 seconds.
		assertTrue("the first run ended", first.waitFor(120, TimeUnit.SECONDS));
		assertEquals("exit code of the first run (log: " + home + "/first-run.log)", 0, first.exitValue());

		// The same home, so this run finds the first run's stores.
		System.setProperty("emu.home", home.getPath());
		Emu emu = Emu.start();
		// Sound off comes back from the first run's global store.
		assertEquals(0, RpgGame.globalSaveData[0]);
		emu.toMenu();
		emu.choose(0);
		emu.pick("存档一");
		Emu.waitFor("the game", () -> emu.screen() instanceof RpgGame);
		RpgGame game = emu.game();
		Emu.waitFor("the town loaded", () -> game.map != null && Trigger.triggerGroups != null && Trigger.triggerGroups[0] == null);
		assertEquals(13, game.mapId);
		assertEquals(2, game.memberCount);
		assertEquals("阿福", game.partyMembers[1].name);
		assertEquals(17, emu.hero().tileCol);
		assertEquals(3, emu.hero().tileRow);
		assertEquals(1500, game.gold);
		assertEquals(1, game.findItemById(6).count);
		assertEquals(3, game.findItemById(15).count);
		assertEquals(1, game.missionStates[0]);
		// The 500-gold chest at column 17, row 2 of map 13.
		assertEquals(13 << 24 | 17 << 16 | 2 << 8 | 1, game.eventFlags[0]);
		assertEquals(game.map.emptyTile, ((byte[][][]) Emu.get(game.map, "layers"))[1][2][17]);
		assertTrue(Actor.find(1) == null);
		// the game takes the keys: no dialog left over from the menu; the opened chest stays empty
		Emu.sleep(300);
		// Empty text means no dialog is left over the game.
		assertEquals("the dialog over the loaded game", "", emu.text());
		emu.press("F");
		Emu.sleep(300);
		// Fire at the opened chest adds nothing: gold stays 1500.
		assertEquals(1500, game.gold);
	}
}
