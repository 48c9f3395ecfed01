/*
 * Loads scores and starts one GameEngine thread on the first startApp, then shows that engine on
 * every resume; pause and destroy reach it through static GameEngine members.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSSE2 extends MIDlet
{
	public static GloftSSE2 instance;
	static GameEngine engine;
	
	public GloftSSE2() {
		instance = this;
	}
	
	protected void startApp() {
		// The null check stops a resume from starting a second engine thread.
		if (engine == null) {
			MainScreen.loadScores();
			engine = new GameEngine();
			new Thread(engine).start();
		}
		Display.getDisplay(this).setCurrent(engine);
	}
	
	protected void pauseApp() {
		GameEngine.pauseGame();
	}
	
	protected void destroyApp(boolean unconditional) {
		GameEngine.gameState = 2;
	}
}
