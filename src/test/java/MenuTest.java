/*
 * Walks the menus of one start in name order, each test leaving the screen and settings the next
 * expects: boot and loading, the sound prompt, main-menu browsing, options with the 1984 cheat,
 * controls, help, about, high scores, then saving and reloading through the record store. Phone
 * drives the device by key presses and waits.
 */
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// The menus, in the order a player meets them in one start.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@Test
	public void a_startShowsLogoThenFillsTheLoadingBarThenAsksForSound() {
		Phone.boot();
		Phone.waitFor(() -> GameEngine.gameState == 8);
		Phone.waitFor(() -> GameEngine.loadProgress > 0);
		// Caught mid-load, and only after the logo's 2 seconds.
		assertTrue(GameEngine.loadProgress < 100);
		assertTrue(System.currentTimeMillis() - MainScreen.screenStartTime > 2000);
		Phone.waitFor(() -> GameEngine.gameState == 5);
		assertEquals(0, GameEngine.screen);
		assertEquals(100, GameEngine.loadProgress);
		assertFalse(MainScreen.soundMenuDone);
	}
	
	@Test
	public void b_soundPromptYesSwitchesTheSoundOnAndPlaysTheTitleTune() {
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(MainScreen.soundMenuDone);
		assertFalse(GameEngine.soundOff);
		assertEquals(0, GameEngine.screen);
		// this machine has no sound device: the player is asked for, not heard
		assertEquals(9, GameEngine.musicId);
		assertFalse(GameEngine.musicMuted);
		Phone.waitFor(() -> MainScreen.transitionTimer <= 0);
	}
	
	@Test
	public void c_mainMenuBrowsesAllItemsWithMoreGamesBetweenThreeAndFour() {
		// Indices met pressing right from item 0: item 7 sits between 3 and 4, and the last step
		// wraps to 0.
		int[] right = {1, 2, 3, 7, 4, 5, 6, 0};
		for (int i = 0; i < right.length; i++) {
			Phone.press(Phone.RIGHT);
			assertEquals(right[i], GameEngine.menuIndex);
		}
		Phone.press(Phone.LEFT);
		assertEquals(6, GameEngine.menuIndex);
		// 4 steps left like the pad.
		Phone.pressNum(4);
		assertEquals(5, GameEngine.menuIndex);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(7, GameEngine.menuIndex);
		Phone.press(Phone.LEFT);
		assertEquals(3, GameEngine.menuIndex);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		// Three more lefts reach item 0 and stay on the main menu.
		assertEquals(0, GameEngine.screen);
	}
	
	@Test
	public void d_optionsOkKeepsTheChoicesBackDropsThemAnd1984TogglesTheCheat() {
		Phone.openMenuItem(1);
		assertEquals(2, GameEngine.screen);
		// effects on, sound on, OK
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.UP);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// Up and down walk the rows, right changes one; the down presses end on OK, selection 0.
		assertEquals(0, MainScreen.menuSelection);
		assertTrue(MainScreen.savedEffectsOn);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameEngine.screen);
		assertTrue(GameEngine.effectsOn);
		
		// effects off, then Back: dropped
		Phone.openMenuItem(1);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		assertFalse(MainScreen.savedEffectsOn);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		// Selection 1 is Back, which restores effectsOn.
		assertEquals(1, MainScreen.menuSelection);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameEngine.screen);
		assertTrue(GameEngine.effectsOn);
		
		// from the sound row, 1-9-8-4 within a second a key
		Phone.openMenuItem(1);
		// cheatMode is compared with its value on entry rather than a fixed one.
		boolean cheat = GameEngine.cheatMode;
		Phone.press(Phone.UP);
		Phone.pressNum(1);
		Phone.pressNum(9);
		Phone.pressNum(8);
		Phone.pressNum(4);
		assertEquals(!cheat, GameEngine.cheatMode);
		assertTrue(MainScreen.cheatCooldown > 0);
		// too slow: no cheat
		Phone.waitFor(() -> MainScreen.cheatCooldown == 0);
		Phone.press(Phone.UP);
		Phone.pressNum(1);
		Phone.pressNum(9);
		// A 1.2 s gap between 9 and 8 breaks the code, so the cheat stays as the first toggle left
		// it.
		Phone.sleep(1200);
		Phone.pressNum(8);
		Phone.pressNum(4);
		assertEquals(!cheat, GameEngine.cheatMode);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameEngine.screen);
	}
	
	@Test
	public void e_controlsPicksASchemeOrDetectsOneAndTheLayoutFollows() {
		Phone.openMenuItem(3);
		assertEquals(11, GameEngine.screen);
		// The menu opens on the current scheme, 3.
		assertEquals(3, MainScreen.menuSelection);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameEngine.screen);
		assertEquals(0, GameEngine.controlScheme);
		// Scheme 0 brings layout 0 and scheme 4 below brings layout 2, the same mapping the
		// constructor uses.
		assertEquals(0, GameEngine.keyLayout);
		
		Phone.openMenuItem(3);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(4, GameEngine.controlScheme);
		assertEquals(2, GameEngine.keyLayout);
		
		Phone.openMenuItem(3);
		Phone.press(Phone.DOWN);
		// Ends on scheme 3 with layout 1, the scheme detectControls picks on a device that names
		// the left soft key.
		Phone.pressNum(5);
		assertEquals(3, GameEngine.controlScheme);
		assertEquals(1, GameEngine.keyLayout);
	}
	
	@Test
	public void f_helpShowsUntilAKey() {
		Phone.openMenuItem(5);
		assertEquals(10, GameEngine.screen);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameEngine.screen);
	}
	
	@Test
	public void g_aboutShowsTheVersionThenTheCredits() {
		assertEquals("version 1.0.0", MainScreen.aboutLines[1]);
		Phone.openMenuItem(2);
		assertEquals(3, GameEngine.screen);
		// The credits begin scrolling only after about 5 seconds on the screen.
		Phone.sleep(5500);
		int scrolled = MainScreen.creditsScroll;
		Phone.sleep(300);
		assertTrue(MainScreen.creditsScroll > scrolled);
		assertTrue(System.currentTimeMillis() - MainScreen.screenStartTime > 5000);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameEngine.screen);
	}
	
	@Test
	public void h_highScoresShowTheDefaultTableOnAFirstStart() {
		Phone.openMenuItem(4);
		assertEquals(4, GameEngine.screen);
		// Nothing saved yet, so the defaults fill the table.
		assertArrayEquals(GameEngine.defaultScores, GameEngine.highScores);
		assertArrayEquals(GameEngine.defaultNames, GameEngine.highScoreNames);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameEngine.screen);
	}
	
	@Test
	public void i_scoresAndSettingsAreKeptAndAnUnreadableStoreFallsBack() throws Exception {
		// what the last start saved comes back at the next start's loadScores
		GameEngine.highScores[0] = 31337;
		GameEngine.highScoreNames[0] = "ZED";
		GameEngine.controlScheme = 2;
		// Saved with effectsOn still true from test d, which loadScores must bring back.
		MainScreen.saveScores();
		GameEngine.highScores[0] = 0;
		GameEngine.highScoreNames[0] = "AAA";
		GameEngine.effectsOn = false;
		GameEngine.controlScheme = 1;
		MainScreen.loadScores();
		assertEquals(31337, GameEngine.highScores[0]);
		assertEquals("ZED", GameEngine.highScoreNames[0]);
		assertTrue(GameEngine.effectsOn);
		assertEquals(2, GameEngine.controlScheme);
		
		// Record 1 overwritten with three bytes; loadScores then falls back to the default table
		// and scheme 3.
		RecordStore rs = RecordStore.openRecordStore("SibScores_", true);
		rs.setRecord(1, new byte[] {1, 2, 3}, 0, 3);
		rs.closeRecordStore();
		MainScreen.loadScores();
		assertArrayEquals(GameEngine.defaultScores, GameEngine.highScores);
		assertEquals(3, GameEngine.controlScheme);
	}
}
