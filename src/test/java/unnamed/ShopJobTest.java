/*
 * Drives the emulated game into town and through the shop, setting gold and the inventory directly
 * between key presses. It checks three outcomes in order: a purchase with enough gold, a refusal
 * for too little gold, and a refusal for a full bag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: 掌柜's shop: items with prices, buying for gold, not enough gold, a full bag. */
public class ShopJobTest {
	@Test
	public void buyAtTheShop() throws Exception {
		Emu emu = Emu.start();
		emu.toTown();
		RpgGame game = emu.game();
		// 100 gold covers one item at 60 but not a second one, since 40 is below 60.
		game.gold = 100;
		emu.walk("UU");
		emu.press("F");
		Emu.waitFor("the greeting", () -> emu.text().contains("看看小店的货物"));
		emu.press("F");
		Emu.waitFor("the shop", () -> emu.dialog() instanceof ShopList && emu.text().contains("擎天香丹 价钱:60"));
		assertEquals(19, game.shopGoods.size());

		emu.press("F");
		emu.pick("购买");
		Emu.waitFor("the bought item", () -> game.findItemById(4) != null);
		// 100 - 60 = 40, so exactly the price shown for the item was taken.
		assertEquals(40, game.gold);
		assertEquals(1, game.findItemById(4).count);

		emu.press("F");
		emu.pick("购买");
		Emu.waitFor("not enough gold", () -> emu.text().contains("金钱不足"));
		emu.press("F");
		assertEquals(1, game.findItemById(4).count);

		game.gold = 1000;
		// Fills every empty slot from 18 to 117 with placeholder items so that no free slot is
		// left for the next purchase.
		for (int i = 18; i < 118; i++) {
			if (game.inventory[i] == null) {
				game.inventory[i] = new Item((byte) 1, (byte) i, (byte) 1);
			}
		}
		emu.press("RF");
		emu.pick("购买");
		Emu.waitFor("the full bag", () -> emu.text().contains("背包空间不足"));
		emu.press("F");
		assertEquals(1000, game.gold);
		// Item 15 was not added and the gold above is unchanged.
		assertTrue(game.findItemById(15) == null);
	}
}
