/*
 * Answers the sound prompt with the right soft key, leaving sound off and no music player. Then,
 * from the main menu, it dismisses the quit question once and confirms it on a second try, which
 * ends the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class QuitTest
{
	@Test
	public void soundNoThenQuitAsksNoReturnsAndYesEndsTheMidlet() {
		Phone.bootToMenu(Phone.SOFT_RIGHT);
		assertTrue(GameEngine.soundOff);
		assertNull(GameEngine.musicPlayer);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertFalse(MainScreen.gameQuitHidden);
		// A second FIRE leaves the question open.
		Phone.press(Phone.FIRE);
		assertFalse(MainScreen.gameQuitHidden);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(MainScreen.gameQuitHidden);
		assertEquals(5, GameEngine.gameState);
		// The menu ignores browsing until its transition ends.
		Phone.waitFor(() -> MainScreen.transitionTimer <= 0);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(2, GameEngine.gameState);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GloftSSE2.instance);
	}
}
