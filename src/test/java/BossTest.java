/*
 * Plays the game through both boss fights and the finish, with Phone driving the emulated device
 * by key presses and waits. The tests run in name order and share all state: b starts from the
 * statistics screen a leaves, and c relies on the game b finishes. cheatMode keeps lives from
 * dropping, endLevel skips the scrolling, and shoot replaces aiming by dropping motionless shots
 * onto a target.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// Levels 6 and 10 played to their bosses, then the victory.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest
{
	// the plane's shots, as many as hits wanted, on a sprite
	static void shoot(Sprite target, int hits) {
		// Speed-0 shots sit on the target and hit on the next update; a 150 ms pause after every 8
		// lets frames use them up, staying under the 16 slots of layer 5, where addSprite would
		// drop extra shots.
		for (int i = 0; i < hits; i++) {
			GameEngine.addShot(target.posX, target.posY, 0, 0, 5);
			if (i % 8 == 7 || i == hits - 1)
				Phone.sleep(150);
		}
	}
	
	static void shootParts(int[] parts) {
		// Nine hits down any part.
		for (int i = 0; i < parts.length; i++)
			shoot(GameEngine.boss.parts[parts[i]], 9);
	}
	
	static void endLevel() {
		// Puts the scroll 10 eighths before the last screen, which the run reaches within a frame
		// or two at any level's speed.
		GameEngine.mapPosition = GameEngine.mapLength - 2;
		GameEngine.scrollY = 1270;
	}
	
	@Test
	public void a_theTurretBossFiresInThreePhasesThenItsCoreFallsAndTheStageEnds() {
		Phone.bootToMenu(Phone.SOFT_RIGHT);
		Phone.newGame();
		GameEngine.cheatMode = true;
		endLevel();
		Phone.waitFor(() -> GameEngine.screen == 7);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameEngine.gameState == 1 && GameEngine.level == 6);
		endLevel();
		Phone.waitFor(() -> GameEngine.boss != null);
		Sprite boss = GameEngine.boss;
		assertEquals(50100, boss.type);
		assertEquals(12, boss.parts.length);
		Phone.waitFor(() -> boss.state == 1);
		Phone.waitFor(() -> GameEngine.layerCounts[4] > 0);
		
		// the core takes no hit while its turrets stand
		shoot(boss, 3);
		// Still 30: the core is not yet vulnerable and refuses the shots.
		assertEquals(30, boss.hitPoints);
		shoot(boss.parts[4], 8);
		assertEquals(8, boss.parts[4].damage);
		// Eight hits leave the 9-hit part standing, so energy keeps all 12; the ninth drops it to
		// 11.
		assertEquals(12, boss.energy);
		shoot(boss.parts[4], 1);
		assertEquals(11, boss.energy);
		shootParts(new int[] {5, 8, 9});
		Phone.waitFor(() -> boss.state == 3);
		shootParts(new int[] {6, 7});
		shoot(boss.parts[10], 4);
		// Seven parts down, part 10 needing only 4 hits: 12 - 7 = 5.
		assertEquals(5, boss.energy);
		Phone.waitFor(() -> boss.state == 5);
		shootParts(new int[] {0, 1, 2, 3, 11});
		// With all 12 parts down the core turns vulnerable, and 30 hits empty its hitPoints.
		Phone.waitFor(() -> boss.vulnerable);
		shoot(boss, 30);
		Phone.waitFor(() -> GameEngine.player.state == 3);
		Phone.waitFor(() -> GameEngine.screen == 7);
		assertEquals(7, GameEngine.level);
		assertEquals(0, GameEngine.layerCounts[3]);
	}
	
	@Test
	public void b_theBeamBossHurtsAndPushesWithItsBeamWhichIsWhenItCanBeHit() {
		// Set while the statistics screen is up, so the next key starts level 9.
		GameEngine.level = 9;
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameEngine.gameState == 1 && GameEngine.level == 9);
		endLevel();
		Phone.waitFor(() -> GameEngine.screen == 7);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameEngine.gameState == 1 && GameEngine.level == 10);
		// Level 10's map has 4 screens, so position 3 is the last and raises the beam boss.
		GameEngine.mapPosition = 3;
		Phone.waitFor(() -> GameEngine.boss != null);
		Sprite boss = GameEngine.boss;
		assertEquals(50200, boss.type);
		assertEquals(18, boss.parts.length);
		Phone.waitFor(() -> GameEngine.layerCounts[4] > 0);
		shoot(boss, 3);
		assertEquals(20, boss.hitPoints);
		
		shootParts(new int[] {0, 1});
		Phone.waitFor(() -> boss.state == 2 && boss.timer < 0);
		// The plane is made hittable and moved 4 pixels off centre, where the beam catches it once
		// cheatMode is lifted.
		GameEngine.invulnerableTimer = 0;
		GameEngine.player.posX = 84;
		int lives = GameEngine.lives;
		GameEngine.cheatMode = false;
		Phone.waitFor(() -> GameEngine.lives < lives);
		GameEngine.cheatMode = true;
		// back at 80, the beam shoves the blinking plane aside
		Phone.waitFor(() -> GameEngine.player.posX > 80);
		assertEquals(lives - 1, GameEngine.lives);
		Phone.waitFor(() -> boss.state == 2 && boss.vulnerable);
		// The beam boss has 20 hitPoints.
		shoot(boss, 20);
		Phone.waitFor(() -> GameEngine.screen == 7);
		assertTrue(boss.removed);
		assertEquals(11, GameEngine.level);
	}
	
	@Test
	public void c_afterTheLastLevelTheVictoryTextThenTheScoreTable() {
		// 30000 beats the default top score of 20000, so the new entry takes slot 0.
		GameEngine.score = 30000;
		Phone.press(Phone.FIRE);
		assertEquals(9, GameEngine.screen);
		Phone.waitFor(() -> MainScreen.victoryScroll > 10);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameEngine.screen == 8);
		assertEquals(0, MainScreen.highScoreSlot);
		assertEquals(10, GameEngine.highScoreLevels[0]);
	}
}
