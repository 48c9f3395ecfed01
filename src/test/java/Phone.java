import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Boots the game in MicroEmulator's headless phone, as the README's start does, and presses its keys.
public class Phone
{
	/**
	 * Key codes as the game's canvas gets them for the soft keys, fire and arrows; digits go
	 * through pressNum.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	
	interface Condition { boolean holds(); }
	
	static void boot() {
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GloftSSE2", "--propertiesjad", "SiberianStrike.jad"});
	}
	
	// through the start to the main menu, the sound prompt answered
	static void bootToMenu(int soundAnswer) {
		boot();
		// State 5 with screen 0 is when the sound prompt first takes a key.
		waitFor(() -> GameEngine.gameState == 5 && GameEngine.screen == 0);
		press(soundAnswer);
		// Keys pressed before the transition ends would be lost, so wait it out.
		waitFor(() -> MainScreen.soundMenuDone && MainScreen.transitionTimer <= 0);
	}
	
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
	
	static void hold(int keyCode) {
		display().keyPressed(keyCode);
	}
	
	static void release(int keyCode) {
		display().keyReleased(keyCode);
	}
	
	// one press, then the frames that act on it
	static void press(int keyCode) {
		hold(keyCode);
		release(keyCode);
		// Gives the game frames to handle the press before the caller asserts on its state.
		sleep(250);
	}
	
	static void pressNum(int n) {
		press(Canvas.KEY_NUM0 + n);
	}
	
	// from the main menu, once it takes keys: browse right to the item and open it
	static void openMenuItem(int item) {
		waitFor(() -> MainScreen.transitionTimer <= 0);
		// Capped at 8 presses so an unreachable item fails the assert below instead of looping
		// forever.
		for (int i = 0; i < 8 && GameEngine.menuIndex != item; i++)
			press(RIGHT);
		assertTrue("menu item " + item, GameEngine.menuIndex == item && GameEngine.screen == 0);
		press(FIRE);
	}
	
	static void newGame() {
		openMenuItem(0);
		waitFor(() -> GameEngine.gameState == 1 && GameEngine.level == 5);
	}
	
	static void waitFor(Condition condition) {
		// Every wait fails the test after 30 seconds rather than hanging the build.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}
	
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {}
	}
}
