/*
 * Buys two pay-shop cells with the payment answer set to paid. It checks that each purchase's
 * items are added and that gold, which starts at zero, is not touched.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pay shop grants what was bought only when the payment answers paid (jobs 3 and 5: unpaid grants nothing). */
public class PaymentTest {
	@Test
	public void paidPurchasesAreAdded() throws Exception {
		Emu emu = Emu.start();
		emu.toTown();
		RpgGame game = emu.game();
		// The paid answer is reset in the finally block, so later tests see unpaid again.
		NetTask.answerPaid(true);
		try {
			buy(emu, "");
			Emu.waitFor("脑黑金", () -> game.findItemById(117) != null);
			assertEquals("a pack of 8", 8, game.findItemById(117).count);
			buy(emu, "DRR");
			Emu.waitFor("出行礼包", () -> game.findItemById(93) != null);
			assertEquals(1, game.findItemById(93).count);
		} finally {
			NetTask.answerPaid(false);
		}
		assertEquals(0, game.gold);
	}

	/**
	 * An empty cell string buys the first cell; "DRR" moves to another cell before fire.
	 */
	static void buy(Emu emu, String cell) throws Exception {
		Emu.waitFor("the map", () -> emu.dialog() == null);
		emu.press("0");
		Emu.waitFor("the pay shop", () -> emu.dialog() instanceof ShopList && (Integer) Emu.get(emu.dialog(), "scrollY") == 0);
		emu.press(cell + "F");
		emu.pick("购买");
		Emu.waitFor("the question", () -> emu.text().contains("2元"));
		emu.press("F");
	}
}
