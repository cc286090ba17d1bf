/*
 * Each test builds a new game through game() and drives the bag with addItemAmount, which returns
 * the cell it filled or -1. The tests then check cells and counts with getItem(cell) and
 * findItemById. Equipping goes through moveItem, which moves the same Item object and rewrites its
 * slot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bag (inventory cells 18..117): stacking, taking out, a full bag; equipping moves items between bag and slots. */
public class BagTest {
	/**
	 * ItemDef.init binds the item requirements to this game, so every test works on its own game
	 * with the same definitions.
	 */
	static RpgGame game() {
		RpgGame game = new RpgGame();
		ItemDef.init(game);
		return game;
	}

	@Test
	public void stacksAndTakesOut() {
		RpgGame game = game();
		assertEquals(18, game.addItemAmount(15, 3));
		assertEquals("same stackable item: same cell", 18, game.addItemAmount(15, 4));
		assertEquals(7, game.getItem(18).count);
		assertEquals("a weapon takes a cell of its own", 19, game.addItemAmount(1, 1));
		assertEquals(20, game.addItemAmount(1, 1));
		// At count 97 one more fits in cell 18 (98), but the next single item opens cell 21.
		game.getItem(18).count = 97;
		assertEquals("a stack stays below its maximum (99)", 18, game.addItemAmount(15, 1));
		assertEquals(21, game.addItemAmount(15, 1));
		// Taking 98 empties cell 18 and leaves only the stack of 1 in cell 21.
		game.changeItem((byte) 15, (byte) -98);
		assertNull(game.getItem(18));
		assertEquals(1, game.findItemById(15).count);
		// The freed cell 18 is the lowest free cell again, so item 4 lands there.
		game.addItemAmount(4, 2);
		assertEquals(18, game.findItemById(4).slot);
		game.addItemAmount(4, -2);
		assertNull("a stack taken down to 0 empties its cell", game.getItem(18));
	}

	@Test
	public void fullBag() {
		RpgGame game = game();
		// 99 swords fill cells 18..116; the 5 of item 15 then take 117, the last cell.
		for (int i = 0; i < 99; i++) {
			game.addItemAmount(1, 1);
		}
		game.addItemAmount(15, 5);
		// Item 15 can still join its stack in cell 117, while items 1 and 16 would each need a
		// free cell.
		assertFalse(game.isBagFull(ItemDef.get((byte) 15), 1));
		assertTrue(game.isBagFull(ItemDef.get((byte) 1), 1));
		assertTrue(game.isBagFull(ItemDef.get((byte) 16), 1));
		assertFalse(game.hasFreeSlots(1));
		assertEquals(-1, game.addItemAmount(16, 1));
		assertNull(game.findItemById(16));
		assertEquals(117, game.addItemAmount(15, 1));
		assertEquals(6, game.getItem(117).count);
	}

	@Test
	public void equipAndUnequip() {
		RpgGame game = game();
		game.addItemAmount(1, 1);
		game.addItemAmount(5, 1);
		Item sword = game.getItem(18);
		game.moveItem(18, 3);
		assertSame(sword, game.getItem(3));
		assertEquals(3, sword.slot);
		assertNull(game.getItem(18));
		// another weapon for the same slot: the first goes back to the bag
		game.moveItem(19, 3);
		assertEquals(5, game.getItem(3).id);
		assertSame(sword, game.getItem(18));
		assertEquals(18, sword.slot);
	}
}
