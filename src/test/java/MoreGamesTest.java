/*
 * Covers the more-games portal in one run: opening it sets a visited flag that survives a reload,
 * left and right browse four entries with wrap-around, its small menu returns to browsing or
 * leaves, and 5 opens an entry's link. A proxy around the emulator makes platformRequest throw
 * ConnectionNotFoundException, checking that the game stays up and returns to the main menu. With
 * the real emulator back, opening a link sets gameState 2, which ends the run loop and the MIDlet.
 */
import java.lang.reflect.Proxy;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import static org.junit.Assert.*;

public class MoreGamesTest
{
	/**
	 * Waits for the slide to finish before checking where the portal stopped.
	 */
	static void browse(int key, int index) {
		Phone.press(key);
		Phone.waitFor(() -> MainScreen.portalMoveTimer == 0);
		assertEquals(index, MainScreen.portalIndex);
	}
	
	@Test
	public void browseTheEntriesLeaveByItsMenuThenOpenAUrlAndTheGameEnds() {
		Phone.bootToMenu(Phone.SOFT_LEFT);
		assertFalse(MainScreen.moreGamesVisited);
		Phone.openMenuItem(7);
		assertEquals(12, GameEngine.screen);
		// the "new" badge is gone for good
		assertTrue(MainScreen.moreGamesVisited);
		MainScreen.moreGamesVisited = false;
		MainScreen.loadMoreGamesFlag();
		assertTrue(MainScreen.moreGamesVisited);
		
		browse(Phone.RIGHT, 1);
		browse(Phone.RIGHT, 2);
		// URL-RF06 is "no": 5 does nothing here
		assertFalse(MainScreen.portalUrlEnabled[2]);
		Phone.pressNum(5);
		assertEquals(12, GameEngine.screen);
		browse(Phone.RIGHT, 3);
		// Right from the last entry wraps to 0.
		browse(Phone.RIGHT, 0);
		browse(Phone.LEFT, 3);
		browse(Phone.LEFT, 2);
		
		// its small menu: back to browsing, then leave
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, MainScreen.portalState);
		Phone.press(Phone.FIRE);
		assertEquals(-1, MainScreen.portalState);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.DOWN);
		assertEquals(1, MainScreen.portalState);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameEngine.screen);
		
		// a phone that cannot open the link: back in the main menu, its images loaded again
		MicroEmulator phone = MIDletBridge.getMicroEmulator();
		// Every emulator call passes through except platformRequest, which fails as on a phone
		// that cannot open links.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
			if (method.getName().equals("platformRequest"))
				throw new ConnectionNotFoundException(args[0].toString());
			return method.invoke(phone, args);
		}));
		Phone.press(Phone.FIRE);
		Phone.pressNum(5);
		assertFalse(GameEngine.exitRequested);
		Phone.waitFor(() -> GameEngine.gameState == 5 && GameEngine.screen == 0);
		MIDletBridge.setMicroEmulator(phone);
		
		Phone.openMenuItem(7);
		assertEquals(12, GameEngine.screen);
		// Reopened, the portal starts again at entry 0.
		assertEquals(0, MainScreen.portalIndex);
		Phone.pressNum(5);
		assertTrue(GameEngine.exitRequested);
		assertEquals(2, GameEngine.gameState);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GloftSSE2.instance);
	}
}
