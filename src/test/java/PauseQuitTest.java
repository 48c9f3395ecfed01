/*
 * Starts a new game with sound answered by the left soft key, then pauses into game state 6. It
 * checks that the pause menu's quit question can be dismissed and then confirmed, which ends the
 * MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class PauseQuitTest
{
	@Test
	public void quitFromThePauseMenuAsksThenEndsTheMidlet() {
		Phone.bootToMenu(Phone.SOFT_LEFT);
		Phone.newGame();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameEngine.gameState == 6);
		// UP must land on item 4, the quit item.
		Phone.press(Phone.UP);
		assertEquals(4, GameEngine.menuIndex);
		Phone.press(Phone.FIRE);
		assertFalse(MainScreen.gameQuitHidden);
		// The right soft key closes the question but keeps the game paused.
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(MainScreen.gameQuitHidden);
		assertEquals(6, GameEngine.gameState);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(2, GameEngine.gameState);
		// The MIDlet has ended once the emulator's current MIDlet is no longer the game's
		// instance.
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GloftSSE2.instance);
	}
}
