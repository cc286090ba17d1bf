/*
 * Starts the emulator and follows the splash screen to the title and then the main menu. It checks
 * that MainMenu.state goes from 1 to 2 along the way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the splash logo animation, the title screen, then the main menu of 7 entries. */
public class StartJobTest {
	@Test
	public void splashTitleAndMenu() throws Exception {
		Emu emu = Emu.start();
		assertTrue(emu.screen() instanceof SplashScreen);
		SplashScreen splash = (SplashScreen) emu.screen();
		// The second test also ends the wait if the splash has already been replaced, so a fast
		// splash cannot stall it.
		Emu.waitFor("the logo frames", () -> splash.frameCounter > 15 || emu.screen() != splash);
		Emu.waitFor("the title screen", () -> emu.screen() instanceof MainMenu && ((MainMenu) emu.screen()).state == 1);
		MainMenu menu = (MainMenu) emu.screen();
		// Key 9 moves the menu from the title state 1 to the menu state 2.
		emu.press("9");
		Emu.waitFor("the main menu", () -> menu.state == 2);
		assertEquals(7, menu.itemCount);
	}
}
