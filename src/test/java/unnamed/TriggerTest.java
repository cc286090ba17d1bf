/*
 * Checks Trigger against a fresh RpgGame whose only party member is the hero. It reads the game's
 * binary scripts, compares decoded records, and calls each condition and action type through small
 * helpers. Trigger.triggerGroups is static and is filled by the reads, so the later record lookups
 * use what the last read left.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import quickgame.client.util.ConfigFile;

/** Trigger scripts: reading the game's binary scripts, and the condition and action indexes reaching their rules. */
public class TriggerTest {
	RpgGame game;
	/**
	 * The party's only member, in slot 0; tile conditions and stat actions act on it.
	 */
	Player hero;

	@Before
	public void setUp() throws Exception {
		game = new RpgGame();
		ItemDef.init(game);
		// Six slots with one filled, so member-count conditions see a party of one.
		game.partyMembers = new Player[6];
		hero = new Player((byte) 0, "肖狗胜", (byte) -1, new ConfigFile("/role.s"));
		game.partyMembers[0] = hero;
	}

	/**
	 * Boxed types matter: Vector equality compares elements with equals, so a Byte 10 never
	 * matches an Integer 10.
	 */
	static Vector args(Object... values) {
		return new Vector(Arrays.asList(values));
	}

	/**
	 * Wraps one condition type and its argument list into one-element arrays, so each call tests a
	 * single rule.
	 */
	boolean when(int type, Object... values) {
		return Trigger.evaluateConditions(new int[] { type }, new Vector[] { args(values) }, game);
	}

	void run(int type, Object... values) {
		Trigger.executeActions(new int[] { type }, new Vector[] { args(values) }, game, null);
	}

	@Test
	public void readsTheGamesScripts() throws Exception {
		// After each read, in.read() returning -1 shows the reader consumed the whole stream, no
		// more and no less.
		for (String name : new String[] { "/ms/s13.dat", "/ms/s0.dat", "/ws/ws130.dat", "/ws/ws131.dat" }) {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
			Trigger.readTriggers(in, game);
			assertEquals(name + " read to its end", -1, in.read());
			assertTrue(Trigger.triggerGroups.length >= 4);
			// no script's shop sells the pay shop's goods (93..99, 117..127) for gold
			for (Trigger[] group : Trigger.triggerGroups) {
				for (Trigger t : group) {
					for (int a = 0; a < t.actionTypes.length; a++) {
						// Only action type 5 carries a Byte item id first; every other action
						// yields 0, which passes.
						int id = t.actionTypes[a] == 5 ? ((Byte) t.actionArgs[a].elementAt(0)).intValue() : 0;
						// Passes for ids below 93 or from 100 to 116.
						assertTrue(name + " sells pay item " + id, id < 93 || id > 99 && id < 117);
					}
				}
			}
		}
		// Reloads s13 so that the record indexes below refer to that script.
		Trigger.load(new DataInputStream(getClass().getResourceAsStream("/ms/s13.dat")), game);
		// 王老汉's first talk: talking to 10 and mission 0 at 0; dialogue, gold, the letter, mission 0 to 1, end, tip
		Trigger first = Trigger.triggerGroups[1][2];
		assertArrayEquals(new int[] { 2, 4 }, first.conditionTypes);
		assertEquals(args((byte) 10), first.conditionArgs[0]);
		assertEquals(args((short) 0, (byte) 0), first.conditionArgs[1]);
		assertArrayEquals(new int[] { 3, 26, 25, 7, 4, 0 }, first.actionTypes);
		assertEquals((byte) 10, first.actionArgs[0].elementAt(0));
		// This amount is an Integer, unlike the Byte arguments beside it.
		assertEquals(1000, first.actionArgs[1].elementAt(0));
		assertEquals(args((byte) 6, (byte) 1), first.actionArgs[2]);
		// the chest at 16,2: openChest(x, y, kind, item, count)
		assertEquals(args((short) 16, (short) 2, (byte) 1, (short) 124, (short) 1), Trigger.triggerGroups[1][0].conditionArgs[0]);
		// the jumpers of jumper.s join group 3: on 1,8 go to map 0 at 10,8 facing down
		int before = Trigger.triggerGroups[3].length;
		// Jumpers are appended after group 3's existing records, so index before is the first one
		// added.
		game.loadMapJumpers(13);
		Trigger jumper = Trigger.triggerGroups[3][before];
		assertArrayEquals(new int[] { 1 }, jumper.conditionTypes);
		assertEquals(args(1, 8), jumper.conditionArgs[0]);
		assertEquals(args((byte) 0, (byte) 10, (byte) 8, (byte) 2), jumper.actionArgs[0]);
		// an item's requirement is a trigger record too: 铁甲 needs 3 members
		assertArrayEquals(new int[] { 18 }, ItemDef.get((byte) 10).requirement.conditionTypes);
	}

	@Test
	public void conditionsReachTheirRules() {
		assertTrue(when(0, (byte) 0));
		hero.tileCol = 3;
		hero.tileRow = 4;
		// Standing on 3,4 is not enough until game.atTile is set.
		assertFalse("only after a step", when(1, 3, 4));
		game.atTile = true;
		assertTrue(when(1, 3, 4));
		assertFalse(when(1, 3, 5));

		game.missionStates[7] = 2;
		assertTrue(when(4, (short) 7, (byte) 2));
		assertFalse(when(4, (short) 7, (byte) 1));
		// With state 2, these cases fit type 10 as state below the argument and type 11 as state
		// above it.
		assertTrue(when(10, (short) 7, (byte) 3));
		assertFalse(when(10, (short) 7, (byte) 2));
		assertTrue(when(11, (short) 7, (byte) 1));
		assertFalse(when(11, (short) 7, (byte) 2));

		assertTrue(when(5, (byte) 0));
		assertFalse(when(5, (byte) 1));
		assertTrue(when(6, (byte) 1));
		// With one member, type 18 holds for 1 but not 2, and type 19 holds for 2 but not 1.
		assertTrue(when(18, (byte) 1));
		assertFalse(when(18, (byte) 2));
		assertTrue(when(19, (byte) 2));
		assertFalse(when(19, (byte) 1));

		// Type 16 needs the exact count; type 14 below holds for 2 but not for 3.
		assertTrue("count 0: the item is absent", when(16, (byte) 15, (byte) 0));
		game.addItemAmount(15, 2);
		assertFalse(when(16, (byte) 15, (byte) 0));
		assertTrue(when(16, (byte) 15, (byte) 2));
		assertTrue(when(14, (byte) 15, (byte) 2));
		assertFalse(when(14, (byte) 15, (byte) 3));

		game.inventory[0] = new Item((byte) 1, (byte) 0, (byte) 1);
		assertTrue(when(17, (byte) 0, (byte) 1));
		assertFalse(when(17, (byte) 0, (byte) 2));

		// all conditions of a trigger must hold
		assertFalse(Trigger.evaluateConditions(new int[] { 5, 18 }, new Vector[] { args((byte) 0), args((byte) 2) }, game));
	}

	@Test
	public void actionsReachTheirRules() {
		run(7, (short) 9, (byte) 4);
		assertEquals(4, game.missionStates[9]);
		run(26, 250);
		assertEquals(250, game.gold);
		run(25, (byte) 15, (byte) 3);
		assertEquals(3, game.findItemById(15).count);
		// Removing all three clears the item, so no entry is found.
		run(25, (byte) 15, (byte) -3);
		assertNull(game.findItemById(15));
		run(33, (byte) 0, (byte) 0, (byte) 5);
		assertEquals(45, hero.stats[3]);
		// Mode 1 puts the value in directly, while mode 0 above gave 45.
		run(33, (byte) 0, (byte) 1, (byte) 20);
		assertEquals(20, hero.stats[3]);
		run(37, (short) 200, (byte) 6, (byte) 10);
		assertEquals(12, game.missionStates[6]);
		run(37, (short) 300, (byte) 6, (byte) 10);
		assertEquals(11, game.missionStates[6]);

		// a trigger fires its actions only when its conditions hold
		Trigger trigger = new Trigger(new int[] { 4 }, new Vector[] { args((short) 9, (byte) 4) }, new int[] { 26 },
				new Vector[] { args(50) }, game);
		// Mission 9 is still 4 from the first action, so the condition holds: 250 + 50 = 300.
		assertTrue(trigger.tryFire());
		assertEquals(300, game.gold);
		// With the condition false, the action does not run and the gold stays at 300.
		game.missionStates[9] = 0;
		assertFalse(trigger.tryFire());
		assertEquals(300, game.gold);
	}
}
