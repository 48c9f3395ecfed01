/*
 * Plays one game through five tests run in name order, sharing the booted emulator and
 * GameEngine's static state. Each test picks up where the last left off, and only the first boots
 * the phone. The tests force hits, level ends and a high score by calling addShot and setting
 * engine fields directly, then watching the state that follows.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// A new game played from the main menu, with the default controls.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	/**
	 * Number of sprites in the given layer; these tests count layers 2, 4, 5 and 6.
	 */
	static int layerCount(int layer) {
		return GameEngine.layerCounts[layer];
	}
	
	@Test
	public void a_newGameMovesFiresChargesTheMegarayBombsAndScores() {
		Phone.bootToMenu(Phone.SOFT_RIGHT);
		Phone.newGame();
		assertEquals(3, GameEngine.lives);
		assertEquals(1, GameEngine.bombs);
		assertTrue(GameEngine.levelTitleShown);
		assertFalse(GameEngine.briefingShown);
		int x = GameEngine.player.posX, y = GameEngine.player.posY;
		Phone.hold(Phone.LEFT);
		// Holding for 300 ms spans several frames, while press releases at once.
		Phone.sleep(300);
		Phone.release(Phone.LEFT);
		assertTrue(GameEngine.player.posX < x);
		x = GameEngine.player.posX;
		// Number key 6 moves right and key 2 moves up, which lowers posY.
		Phone.pressNum(6);
		assertTrue(GameEngine.player.posX > x);
		Phone.pressNum(2);
		assertTrue(GameEngine.player.posY < y);
		
		Phone.press(Phone.FIRE);
		assertTrue(layerCount(5) > 0);
		// Holding FIRE builds chargeLevel; releasing once it reaches 19 resets it to 0 and fires a
		// beam 18 wide.
		Phone.hold(Phone.FIRE);
		Phone.waitFor(() -> GameEngine.chargeLevel >= 19);
		Phone.release(Phone.FIRE);
		Phone.waitFor(() -> GameEngine.chargeLevel == 0);
		assertTrue(GameEngine.beamTimer > 0);
		assertEquals(18, GameEngine.beamWidth);
		
		// the level's waves come and shoot; the megabomb (left soft key) downs them
		Phone.waitFor(() -> layerCount(2) >= 3 && GameEngine.spriteLayers[2][0] != null && GameEngine.spriteLayers[2][0].posY > 0);
		Phone.waitFor(() -> layerCount(4) > 0);
		int total = GameEngine.enemyTotal;
		assertTrue(total >= 3);
		// The single bomb must give at least three kills and 300 points, with shownScore already
		// caught up to score.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, GameEngine.bombs);
		assertTrue(GameEngine.kills >= 3);
		assertTrue(GameEngine.score >= 300);
		assertEquals(GameEngine.score, GameEngine.shownScore);
		// no bombs left: nothing happens
		Phone.pressNum(0);
		// Play goes on in state 1.
		assertEquals(0, GameEngine.bombs);
		assertEquals(1, GameEngine.gameState);
	}
	
	@Test
	public void b_aHitCostsALifeAndThePlaneComesBackUnlessTheCheatIsOn() {
		GameEngine.player.posX = 30;
		// A shot on the plane at x 30 costs a life; the plane returns at x 80 with
		// invulnerableTimer running.
		GameEngine.addShot(30, GameEngine.player.posY, 0, 0, 4);
		Phone.waitFor(() -> GameEngine.lives == 2);
		assertEquals(80, GameEngine.player.posX);
		assertTrue(GameEngine.invulnerableTimer > 0);
		// while it blinks back, and with the cheat, no hit
		GameEngine.addShot(80, GameEngine.player.posY, 0, 0, 4);
		Phone.sleep(300);
		assertEquals(2, GameEngine.lives);
		// Waiting out the timer means only cheatMode can explain the next miss; cheatMode is
		// cleared afterwards so later tests can be hit.
		Phone.waitFor(() -> GameEngine.invulnerableTimer == 0);
		GameEngine.cheatMode = true;
		GameEngine.addShot(GameEngine.player.posX, GameEngine.player.posY, 0, 0, 4);
		Phone.sleep(300);
		assertEquals(2, GameEngine.lives);
		GameEngine.cheatMode = false;
	}
	
	@Test
	public void c_pauseMenuContinuesTogglesSoundAndEffectsAndReturnsToTheMenu() {
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameEngine.gameState == 6);
		// While paused, scrollY must hold still for 300 ms.
		int scroll = GameEngine.scrollY;
		Phone.sleep(300);
		assertEquals(scroll, GameEngine.scrollY);
		Phone.press(Phone.FIRE);
		assertEquals(1, GameEngine.gameState);
		assertEquals(0, GameEngine.pauseMenu);
		
		// Pause item 1 toggles soundOff together with musicMuted, item 2 toggles effectsOn
		// together with effectsActive, and item 3 asks before returning to the menu.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameEngine.gameState == 6);
		boolean sound = GameEngine.soundOff, effects = GameEngine.effectsOn;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(!sound, GameEngine.soundOff);
		assertEquals(GameEngine.soundOff, GameEngine.musicMuted);
		Phone.press(Phone.FIRE);
		assertEquals(sound, GameEngine.soundOff);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(!effects, GameEngine.effectsOn);
		assertEquals(GameEngine.effectsOn, GameEngine.effectsActive);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse(MainScreen.menuQuitHidden);
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(MainScreen.menuQuitHidden);
		assertEquals(6, GameEngine.gameState);
		Phone.press(Phone.FIRE);
		// Confirming reaches state 5 on screen 0 with layers 2, 5 and 6 emptied.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(5, GameEngine.gameState);
		assertEquals(0, GameEngine.screen);
		assertEquals(0, layerCount(2) + layerCount(5) + layerCount(6));
	}
	
	@Test
	public void d_aLevelWithoutABossEndsWhenItsMapIsThroughAndTheNextBegins() {
		// Restarts from the menu test c left, so lives are back to 3.
		Phone.newGame();
		assertEquals(3, GameEngine.lives);
		GameEngine.cheatMode = true;
		// Jumping near the map's end finishes level 5 quickly, while cheatMode keeps the plane
		// alive until player state 2 and screen 7.
		GameEngine.mapPosition = GameEngine.mapLength - 2;
		GameEngine.scrollY = 1270;
		Phone.waitFor(() -> GameEngine.player.state == 2);
		Phone.waitFor(() -> GameEngine.screen == 7);
		assertEquals(6, GameEngine.level);
		assertTrue(GameEngine.kills <= GameEngine.enemyTotal);
		// FIRE starts level 6 with mapPosition and kills reset and a briefing running.
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameEngine.gameState == 1);
		assertEquals(6, GameEngine.level);
		assertEquals(0, GameEngine.mapPosition);
		assertEquals(0, GameEngine.kills);
		assertTrue(GameEngine.briefingShown);
		Phone.waitFor(() -> GameEngine.briefingLine == 2);
		GameEngine.cheatMode = false;
	}
	
	@Test
	public void e_lastLifeLostEndsTheGameThenTheNameIsEnteredIntoTheTable() {
		// One life, score 17000 and no invulnerability make the next shot end the game in state 7,
		// then screen 8.
		GameEngine.lives = 1;
		GameEngine.score = 17000;
		GameEngine.invulnerableTimer = 0;
		GameEngine.addShot(GameEngine.player.posX, GameEngine.player.posY, 0, 0, 4);
		Phone.waitFor(() -> GameEngine.gameState == 7);
		Phone.waitFor(() -> GameEngine.screen == 8);
		// 17000 takes slot 1, ahead of the 15000 in slot 2.
		assertEquals(1, MainScreen.highScoreSlot);
		assertEquals(15000, GameEngine.highScores[2]);
		MainScreen.nameChars[0] = 'A';
		// Letters wrap: DOWN from 'A' gives 'Z', and two UPs then give 'B'.
		Phone.press(Phone.DOWN);
		assertEquals('Z', MainScreen.nameChars[0]);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals('B', MainScreen.nameChars[0]);
		// RIGHT moves on and two FIREs store the name and level 6 in slot 1, reaching screen 4.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(4, GameEngine.screen);
		assertEquals("B", GameEngine.highScoreNames[1].substring(0, 1));
		assertEquals(6, GameEngine.highScoreLevels[1]);
		// kept: the next start reads it back
		GameEngine.highScores[1] = 0;
		// loadScores must restore 17000 over the cleared slot.
		MainScreen.loadScores();
		assertEquals(17000, GameEngine.highScores[1]);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameEngine.screen);
	}
}
