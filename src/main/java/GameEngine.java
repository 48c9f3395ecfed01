/*
 * Runs a vertical-scrolling shooter on a MIDP canvas: a thread loop latches the keys, loads images
 * and levels a step a frame, and repaints about every 66 ms, with painting handed to MainScreen.
 * All state lives in static fields shared with MainScreen and the tests. During play, updateGame
 * scrolls the map and spawns waves or a boss. It then moves the plane through updatePlayer and
 * moves and collides every other sprite in updateSprites. Sprites sit in fixed-size layer arrays
 * filled by addSprite and emptied by removeSprite. Setting levelLoadPending starts a level build,
 * which loadLevel spreads over a few frames before it resets the layers and places the plane.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameEngine extends Canvas implements Runnable
{
	// key bits: pad, soft keys, NUM0..NUM9 (0x80 << n), STAR, POUND, pad centre
	static long keys, heldKeys, newKeys;
	/**
	 * Indexed by keyLayout: layout 0 takes only the pad, layouts 1 and 2 add a digit found by the
	 * 0x80 << n rule, so 0x201 is pad up plus 2, and likewise down adds 8, left 4 and right 6.
	 */
	static final int[] upKeys = {0x1, 0x201, 0x201};
	static final int[] downKeys = {0x2, 0x8002, 0x8002};
	static final int[] leftKeys = {0x4, 0x804, 0x804};
	static final int[] rightKeys = {0x8, 0x2008, 0x2008};
	// by control scheme 0..4
	static final int[] fireKeys = {0x1ff80, 0x101000, 0x101000, 0x101000, 0x101000};
	/**
	 * Scheme 0 bombs with star or pound, schemes 1 to 3 with the left soft key or 0, scheme 4 with
	 * the left soft key or 7.
	 */
	static final int[] bombKeys = {0x60000, 0x90, 0x90, 0x90, 0x4010};
	/**
	 * Scheme 0 pauses with either soft key, the others with the right soft key alone.
	 */
	static final int[] menuKeys = {0x30, 0x20, 0x20, 0x20, 0x20};
	/**
	 * Follows controlScheme: 0 gives 0, 4 gives 2, the rest 1, as the constructor sets it.
	 */
	static int keyLayout = 1;
	static int controlScheme = 3;
	
	static int gameState = 0;
	static int screen = 0;
	static boolean painting, stateChanged, debugMode, firstRun, exitRequested;
	static String errorMessage, errorDetail;
	static int menuIndex, menuHintTimer, cursorBounce;
	static final int menuItemCount = 8;
	/**
	 * Screen shown for each main-menu item index.
	 */
	static final int[] menuScreens = {1, 2, 3, 11, 4, 10, -1, 12};
	static boolean soundOff = true, effectsOn, effectsActive, cheatMode;
	
	static Image[] images = new Image[67];
	/**
	 * Starting at the end leaves the run loop's one-image-a-frame loader idle until manageImage
	 * mode 2 winds it back.
	 */
	static int imageLoadIndex = images.length;
	static int loadProgress;
	static Player musicPlayer;
	static int musicId = -1;
	/**
	 * Mute state the current tune was started with; when soundOff differs, the run loop restarts
	 * musicId under the new setting.
	 */
	static boolean musicMuted = true;
	static long playTime, lastFrameTime;
	
	/**
	 * The table is kept as parallel arrays, one index per rank.
	 */
	static int[] highScores = new int[8];
	static int[] highScoreLevels = new int[8];
	static int[] highScorePlanes = new int[8];
	static String[] highScoreNames = new String[8];
	static final int[] defaultScores = {20000, 15000, 10000, 8000, 6000, 4000, 2000, 1000};
	static final int[] defaultLevels = {10, 9, 8, 7, 6, 6, 5, 5};
	static final String[] defaultNames = {"NWD", "ALX", "SAM", "CHR", "ROB", "JOR", "CAS", "TAY"};
	static final int[] defaultPlanes = {1, 1, 1, 1, 1, 1, 1, 1};
	// {number, suffix: 0 none, 1 A, 2 B}
	static final int[][] levelNames = {{1, 0}, {2, 0}, {3, 0}, {4, 1}, {4, 2}, {5, 1}, {5, 2}, {6, 1}, {6, 2}, {7, 1}, {7, 2}};
	
	static final int viewX = 8, viewY = 24;
	static int level, lives, bombs, score, shownScore, kills, enemyTotal, rankPoints, medals, bonusCount;
	static boolean levelLoadPending, levelReset, loading, hudDirty, levelTitleShown;
	static int pauseMenu, backBufferMode, gameOverTimer;
	static boolean briefingShown;
	static Image briefingImage;
	static int briefingTimer, briefingLine, briefingDuration = 240;
	
	// the level: a 160x160 ring of map screens
	static Image levelImage, groundImage;
	static boolean tiledLevel;
	/**
	 * scrollY counts eighths of a pixel within the current map screen, 0 to 1279; scrollStep holds
	 * the whole pixels scrolled in the last frame; mapPosition indexes mapBlocks.
	 */
	static int scrollY, scrollStep, scrollSpeed, mapPosition, mapLength, levelProgress;
	static byte[] mapBlocks;
	static final int tileWidth = 16, tileHeight = 16, tilesetColumns = 8;
	static int tilesetIndex = 12;
	static int blockColumns, blockRows;
	static short[][] blockTiles;
	// map screen ids 0..2 are the three screens of block type 0, bottom one first
	static final int[] blockTypes = {0, 0, 0};
	static final int[] blockColumnCounts = {10};
	static final int[] blockRowCounts = {30};
	static final int[] blockTilesets = {12};
	static final int[] blockOffsets = {0};
	static final short[][][] blockTileMaps = new short[1][30][10];
	// levels 5..10: map screens, scroll speed in eighths of a pixel, enemy waves (0 fighters, 1 sweepers, 2 ground guns)
	static final byte[][] levelMaps = {{0, 1, 2, 1, 0, 2, 1, 0}, {0, 2, 1, 2, 0, 1}, {1, 0, 2, 0, 1, 2, 0, 1},
			{2, 1, 0, 1, 2, 0}, {0, 1, 2, 0, 2, 1, 0, 2}, {0, 0, 0, 0}};
	/**
	 * Like levelMaps and levelWaves, indexed by level - 5.
	 */
	static final int[] scrollSpeeds = {8, 8, 10, 10, 12, 8};
	static final byte[][] levelWaves = {{0, 1, 0, 2}, {1, 0, 2, 1}, {0, 2, 1, 1, 0}, {2, 1, 0, 2}, {1, 1, 2, 0, 2}, {0, 1}};
	/**
	 * waveIndex picks the next entry of the level's wave list, cycling; nextWaveAt is the scroll
	 * distance in pixels that releases it, 80 apart.
	 */
	static int waveIndex, nextWaveAt;
	
	// width, height, energy, speedX, speedY, score
	static final int[][] enemyStats = {{20, 20, 1, 0, 3, 100}, {20, 20, 2, 2, 2, 150}, {20, 20, 4, 0, 0, 300}};
	// speed, shot speed, lower and upper velocity limits
	static final int[][] planeStats = {{3, 8, -3, 3}, {4, 8, -4, 4}};
	static int planeType = 1;
	static Sprite player = new Sprite();
	static Sprite boss;
	/**
	 * chargeLevel counts frames with fire held, up to 19; playerPush is a sideways shift applied
	 * and zeroed on the next plane move; invulnerableTimer and shakeLevel count down one a frame
	 * in updateGame.
	 */
	static int chargeLevel, beamTimer, beamWidth, invulnerableTimer, playerPush, shakeLevel;
	static final int[] waveTable = {0, 4, 7, 9, 10, 9, 7, 4, 0, -4, -7, -9, -10, -9, -7, -4};
	// where each boss part sits on its boss
	static final int[] turretPartOffsets = {-45, -6, -15, -6, 15, -6, 45, -6, -45, 14, 45, 14,
			-15, 24, 15, 24, -20, -26, 20, -26, -30, 8, 30, 8};
	/**
	 * Same (x, y) pair layout as the turret table: 18 parts for the beam boss against the turret
	 * boss's 12.
	 */
	static final int[] beamPartOffsets = {-60, 4, -48, 4, -36, 4, -24, 4, 24, 4, 36, 4, 48, 4, 60, 4,
			-60, 16, -48, 16, -36, 16, -24, 16, 24, 16, 36, 16, 48, 16, 60, 16, -14, 24, 14, 24};
	
	// layers: 2 enemies, 3 boss and parts, 4 enemy shots, 5 shots, 6 plane, 7 explosions
	static final int[] layerSizes = {0, 0, 24, 20, 40, 16, 1, 24, 0, 0};
	/**
	 * A null slot is free; layerCounts tracks how many slots of each layer are filled.
	 */
	static Sprite[][] spriteLayers = new Sprite[10][];
	static int[] layerCounts = new int[10];
	static Random random = new Random();
	
	static {
		for (int i = 0; i < 10; i++)
			spriteLayers[i] = new Sprite[layerSizes[i]];
		// Fills the one block type with a repeating pattern; % 64 keeps each index within 64
		// tiles, e.g. row 2, column 1 gives 17.
		for (int row = 0; row < 30; row++)
			for (int col = 0; col < 10; col++)
				blockTileMaps[0][row][col] = (short) ((row * 7 + col * 3) % 64);
	}
	
	/**
	 * Creates the 160x160 level buffer and the 160x28 briefing buffer and derives keyLayout from
	 * the scheme.
	 */
	public GameEngine() {
		setFullScreenMode(true);
		levelImage = Image.createImage(160, 160);
		briefingImage = Image.createImage(160, 28);
		keyLayout = controlScheme == 0 ? 0 : controlScheme == 4 ? 2 : 1;
	}
	
	public void run() {
		// Loops until gameState becomes 2, then stops the music and destroys the MIDlet.
		while (gameState != 2) {
			long frameStart = System.currentTimeMillis();
			// Swaps in the presses gathered since the last frame under the same lock as
			// keyPressed, so a press arriving mid-frame is never lost or counted twice.
			synchronized (this) {
				keys = newKeys;
				newKeys = 0;
			}
			if (gameState == 8 && frameStart - MainScreen.screenStartTime > 2000) {
				// the logo has been shown: load the images one a frame under the loading bar
				manageImage(imageLoadIndex, 0);
				imageLoadIndex += 1;
				// e.g. after loading image 33, imageLoadIndex is 34 and progress is 34 * 100 / 67
				// = 50.
				loadProgress = imageLoadIndex * 100 / images.length;
				if (imageLoadIndex >= images.length) {
					// All 67 images are in: switch to the menu state on screen 0.
					gameState = 5;
					screen = 0;
					MainScreen.transitionTimer = 3;
				}
			}
			if (levelLoadPending || loading)
				loadLevel();
			// Restarts the current tune whenever the sound option has changed since it was
			// started.
			if (soundOff != musicMuted)
				playMusic(musicId);
			repaint();
			serviceRepaints();
			// Sleeps out the rest of a 66 ms frame, but at least 1 ms so a slow frame still
			// yields.
			long wait = 66 - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e) {}
		}
		stopMusic();
		GloftSSE2.instance.destroyApp(true);
		GloftSSE2.instance.notifyDestroyed();
	}
	
	protected void paint(Graphics g) {
		MainScreen.paint(g);
	}
	
	/**
	 * Sets the bit in both masks: newKeys lets a tap shorter than a frame still reach the next
	 * frame's keys, and heldKeys tracks what stays down.
	 */
	protected synchronized void keyPressed(int keyCode) {
		long bit = keyBit(keyCode);
		newKeys |= bit;
		heldKeys |= bit;
	}
	
	/**
	 * Clears only the held bit; the press stays in newKeys until the run loop takes it.
	 */
	protected synchronized void keyReleased(int keyCode) {
		heldKeys &= ~keyBit(keyCode);
	}
	
	/**
	 * Pauses play whenever the canvas loses the screen.
	 */
	protected void hideNotify() {
		pauseGame();
	}
	
	/**
	 * Maps a key code to one bit: digits first as 0x80 << n (5 gives 0x1000), then star, pound and
	 * the soft keys -6 and -7, then the device's game actions; a code that fits none, or one
	 * getGameAction rejects with IllegalArgumentException, gives 0.
	 */
	long keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 0x80 << (keyCode - KEY_NUM0);
		switch (keyCode) {
			case KEY_STAR:
				return 0x20000;
			case KEY_POUND:
				return 0x40000;
			case -6:
				return 0x10;
			case -7:
				return 0x20;
			default:
				break;
		}
		try {
			switch (getGameAction(keyCode)) {
				case UP:
					return 0x1;
				case DOWN:
					return 0x2;
				case LEFT:
					return 0x4;
				case RIGHT:
					return 0x8;
				case FIRE:
					return 0x100000;
				default:
					break;
			}
		}
		catch (IllegalArgumentException e) {}
		return 0;
	}
	
	static void detectControls() {
		// a device that reports the left soft key gets the default scheme, others pad and number keys
		try {
			// getKeyName throws on a code the device does not know, which drops to scheme 0.
			GloftSSE2.engine.getKeyName(-6);
			controlScheme = 3;
		}
		catch (Exception e) {
			controlScheme = 0;
		}
	}
	
	static void pauseGame() {
		// Opens the pause menu only during play and only if it is not already open.
		if (gameState == 1 && pauseMenu == 0) {
			pauseMenu = 1;
			backBufferMode = 2;
			menuIndex = 0;
		}
	}
	
	/**
	 * Mode 0 loads /id.png unless already held and on failure records the error and switches to
	 * state 3; mode 1 drops the image; any other mode restarts the run loop's loader from id.
	 */
	static void manageImage(int id, int mode) {
		if (mode == 0) {
			if (images[id] == null)
				try {
					images[id] = Image.createImage("/" + id + ".png");
				}
				catch (Exception e) {
					errorMessage = "image " + id;
					errorDetail = e.toString();
					gameState = 3;
				}
		}
		else if (mode == 1)
			images[id] = null;
		else {
			imageLoadIndex = id;
			loadProgress = 0;
		}
	}
	
	static void drawRegion(Graphics g, int imageId, int x, int y, int srcX, int srcY, int width, int height) {
		drawImageRegion(g, images[imageId], x, y, srcX, srcY, width, height);
	}
	
	/**
	 * Clips to the destination rectangle and draws the whole image shifted so the source corner
	 * lands at (x, y): with srcX 16 and x 40 the image is drawn at 24. Scheme 2 first limits the
	 * clip to a 176x208 screen.
	 */
	static void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		if (controlScheme == 2) {
			g.setClip(0, 0, 176, 208);
			g.clipRect(x, y, width, height);
		}
		else
			g.setClip(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, 0);
	}
	
	static void drawText(Graphics g, String str, int x, int y, int font) {
		// bitmap fonts 0 and 1: images 33 and 34, one 8x10 cell a character from ' '
		for (int i = 0; i < str.length(); i++) {
			int idx = str.charAt(i) - ' ';
			if (idx >= 0 && idx < MainScreen.charWidths.length) {
				drawRegion(g, 33 + font, x, y, idx * 8, 0, MainScreen.charWidths[idx], 10);
				x += MainScreen.charWidths[idx];
			}
		}
	}
	
	static void updateTiming() {
		long now = System.currentTimeMillis();
		// Adds time only while playing, and skips the first call, where lastFrameTime is still 0.
		if (gameState == 1 && lastFrameTime > 0)
			playTime += now - lastFrameTime;
		lastFrameTime = now;
	}
	
	static void playMusic(int id) {
		// Records the id and mute state even when nothing plays, so the run loop can restart the
		// tune once sound is switched on.
		stopMusic();
		musicId = id;
		musicMuted = soundOff;
		if (soundOff || id < 0)
			return;
		try {
			musicPlayer = Manager.createPlayer(GameEngine.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
			// -1 loops the tune until stopMusic closes it; any failure leaves no player.
			musicPlayer.setLoopCount(-1);
			musicPlayer.start();
		}
		catch (Exception e) {
			musicPlayer = null;
		}
	}
	
	static void stopMusic() {
		if (musicPlayer != null)
			musicPlayer.close();
		musicPlayer = null;
	}
	
	static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}
	
	static int randomRange(int min, int max) {
		// Both ends inclusive: randomRange(10, 40) has 31 outcomes.
		return min + random.nextInt(max - min + 1);
	}
	
	/**
	 * Takes the first free slot and records its layer; returns false without adding when the layer
	 * is full.
	 */
	static boolean addSprite(Sprite s, int layer) {
		for (int i = 0; i < spriteLayers[layer].length; i++) {
			if (spriteLayers[layer][i] == null) {
				spriteLayers[layer][i] = s;
				s.layer = layer;
				layerCounts[layer] += 1;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Marks the sprite and its parts removed, then clears its slot, so code still holding the
	 * reference can see it is gone.
	 */
	static void removeSprite(Sprite s) {
		s.removed = true;
		if (s.parts != null)
			for (int i = 0; i < s.parts.length; i++)
				removeSprite(s.parts[i]);
		for (int i = 0; i < spriteLayers[s.layer].length; i++) {
			if (spriteLayers[s.layer][i] == s) {
				spriteLayers[s.layer][i] = null;
				layerCounts[s.layer] -= 1;
			}
		}
	}
	
	static Sprite newSprite(int type, int x, int y, int width, int height, int imageId) {
		Sprite s = new Sprite();
		s.type = type;
		s.posX = (short) x;
		s.posY = (short) y;
		s.width = width;
		s.height = height;
		s.imageId = imageId;
		return s;
	}
	
	static void addExplosion(int x, int y) {
		// An eight-frame explosion that updateSprites animates and then removes.
		Sprite s = newSprite(102, x, y, 16, 16, 9);
		s.timer = 8;
		addSprite(s, 7);
	}
	
	static void addShot(int x, int y, int speedX, int speedY, int layer) {
		// Layer 5 gets the plane's 4x8 shots of type 100, any other layer enemy 6x6 shots of type
		// 101.
		Sprite s = newSprite(layer == 5 ? 100 : 101, x, y, layer == 5 ? 4 : 6, layer == 5 ? 8 : 6, layer == 5 ? 4 : 8);
		s.speedX = speedX;
		s.speedY = speedY;
		addSprite(s, layer);
	}
	
	static void fireAt(Sprite from, int direction) {
		// direction in 64 steps, 0 right, 16 down; -1 aims at the plane
		double dx = Math.cos(Math.PI * direction / 32), dy = Math.sin(Math.PI * direction / 32);
		if (direction == -1) {
			dx = player.posX - from.posX;
			dy = player.posY - from.posY;
			// The 0.01 keeps the division finite when the shooter sits on the plane.
			double length = Math.sqrt(dx * dx + dy * dy) + 0.01;
			dx /= length;
			dy /= length;
		}
		// Speed 4 along the direction, rounded: direction 8 has cos and sin 0.707, giving (3, 3);
		// direction 16 gives (0, 4).
		addShot(from.posX, from.posY, (int) Math.floor(dx * 4 + 0.5), (int) Math.floor(dy * 4 + 0.5), 4);
	}
	
	static boolean overlaps(Sprite a, Sprite b) {
		// Centre-based box test: a 20-wide enemy and the 24-wide plane overlap on x when their
		// centres are under 22 pixels apart.
		return Math.abs(a.posX - b.posX) * 2 < a.width + b.width && Math.abs(a.posY - b.posY) * 2 < a.height + b.height;
	}
	
	/**
	 * Empties every layer and clears boss, pause and weapon state.
	 */
	static void resetGame() {
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < spriteLayers[i].length; j++)
				spriteLayers[i][j] = null;
			layerCounts[i] = 0;
		}
		boss = null;
		pauseMenu = 0;
		backBufferMode = 0;
		chargeLevel = 0;
		beamTimer = 0;
		shakeLevel = 0;
		playerPush = 0;
		briefingShown = false;
		levelTitleShown = false;
	}
	
	/**
	 * The first call turns levelLoadPending into loading and zeroes progress; later calls add 25
	 * each, and the fourth of those, at 100, builds the level.
	 */
	static void loadLevel() {
		if (levelLoadPending) {
			levelLoadPending = false;
			loading = true;
			loadProgress = 0;
			return;
		}
		loadProgress += 25;
		if (loadProgress < 100)
			return;
		resetGame();
		// Only levels 5 to 10 have a row here.
		mapBlocks = levelMaps[level - 5];
		mapLength = mapBlocks.length;
		scrollSpeed = scrollSpeeds[level - 5];
		// Level 10 has no tiled ground.
		tiledLevel = level != 10;
		groundImage = images[1];
		Graphics g = levelImage.getGraphics();
		g.setClip(0, 0, 160, 160);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 160, 160);
		scrollY = 0;
		tilesetIndex = 12;
		if (tiledLevel) {
			// the first screen: the rows that scroll in from map screen 0
			mapPosition = -1;
			scrollStep = 160;
			MainScreen.drawScrollingBackground();
		}
		// The real start: position 0, nothing scrolled yet, first wave 80 pixels in.
		mapPosition = 0;
		scrollStep = 0;
		levelProgress = 0;
		waveIndex = 0;
		nextWaveAt = 80;
		// A fresh plane at (80, 140) replaces the old reference, which resetGame already dropped
		// from layer 6.
		player = newSprite(99, 80, 140, 24, 24, 3);
		player.state = 1;
		addSprite(player, 6);
		invulnerableTimer = 0;
		// Kill and enemy counts reset only when levelReset asks, so they can run across levels.
		if (levelReset) {
			levelReset = false;
			kills = 0;
			enemyTotal = 0;
		}
		// The briefing shows only when the level has messages.
		briefingShown = MainScreen.briefingMessages[level].length > 0;
		briefingTimer = 0;
		briefingLine = 0;
		levelTitleShown = true;
		effectsActive = effectsOn;
		playTime = 0;
		playMusic(0);
		loading = false;
	}
	
	static void updateGame() {
		// A pause key opens the pause menu and swallows this frame's presses.
		if ((keys & menuKeys[controlScheme]) != 0) {
			pauseGame();
			keys = 0;
			return;
		}
		int oldY = scrollY / 8;
		scrollY += scrollSpeed;
		// 1280 eighths is one 160-pixel map screen.
		if (scrollY >= 1280) {
			scrollY -= 1280;
			mapPosition += 1;
		}
		// Pixels scrolled this frame, safe across the wrap: from scrollY 1275 at speed 8 the old
		// row is 159, the new value wraps to 3, row 0, and (0 - 159 + 160) % 160 = 1.
		scrollStep = (scrollY / 8 - oldY + 160) % 160;
		int distance = mapPosition * 160 + scrollY / 8;
		// Percent of the way to the last screen: level 5 has 8 screens, so 1120 pixels, and 560
		// pixels in gives 50.
		levelProgress = clamp(distance * 100 / ((mapLength - 1) * 160), 0, 100);
		levelTitleShown = distance < 50;
		if (briefingShown && briefingTimer >= 0 && briefingLine >= MainScreen.briefingMessages[level].length)
			briefingShown = false;
		if (shakeLevel > 0)
			shakeLevel -= 1;
		if (invulnerableTimer > 0)
			invulnerableTimer -= 1;
		// Waves come until the last screen; there levels 6, 8 and 10 raise a boss once, and other
		// levels send the plane flying off.
		if (mapPosition < mapLength - 1) {
			if (distance >= nextWaveAt)
				spawnWave();
		}
		else if (level == 6 || level == 8 || level == 10) {
			if (boss == null)
				spawnBoss();
		}
		else if (player.state == 1)
			player.state = 2;
		updatePlayer();
		// The plane leaving past the top ends the level.
		if (gameState == 1 && player.state == 2 && player.posY < -16) {
			// level done: the statistics, then the next level
			gameState = 5;
			screen = 6;
			level += 1;
			return;
		}
		updateSprites();
	}
	
	/**
	 * Types cycle through the level's list and sides alternate, even waves on side 1; types 0 and
	 * 1 send three enemies, type 2 two. Sweepers start off one edge, at -12, -28, -44 or 172, 188,
	 * 204; the others line up outward from x 80, e.g. 90, 115, 140 on side 1, each 24 pixels
	 * higher.
	 */
	static void spawnWave() {
		byte[] waves = levelWaves[level - 5];
		int type = waves[waveIndex % waves.length];
		int side = waveIndex % 2 == 0 ? 1 : -1;
		for (int i = 0; i < 3 - type / 2; i++) {
			int x = type == 1 ? (side > 0 ? -12 - 16 * i : 172 + 16 * i) : 80 + side * (10 + 25 * i);
			Sprite e = newSprite(type, x, -12 - 24 * i, enemyStats[type][0], enemyStats[type][1], 5);
			e.frameX = type * 20;
			e.energy = enemyStats[type][2];
			e.speedX = enemyStats[type][3] * side;
			e.speedY = enemyStats[type][4];
			e.shotTimer = randomRange(10, 40);
			// Only enemies that found a slot are counted.
			if (addSprite(e, 2))
				enemyTotal += 1;
		}
		waveIndex += 1;
		nextWaveAt += 80;
	}
	
	static void spawnBoss() {
		// Every level but 10 gets the turret boss.
		boolean turret = level != 10;
		int[] offsets = turret ? turretPartOffsets : beamPartOffsets;
		if (turret) {
			boss = newSprite(50100, 80, -40, 96, 64, 10);
			boss.velocity = 30;
			boss.hitPoints = 30;
		}
		else {
			boss = newSprite(50200, 80, -24, 136, 40, 20);
			boss.beamLength = 64;
			boss.hitPoints = 20;
		}
		boss.parts = new Sprite[offsets.length / 2];
		// energy counts standing parts, 12 or 18, and hurt lowers it as each falls.
		boss.energy = boss.parts.length;
		for (int i = 0; i < boss.parts.length; i++) {
			// Parts enter layer 3 before the boss; turret parts 10 and 11 fall after 4 hits, every
			// other part after 9.
			Sprite part = newSprite(50300, 80 + offsets[i * 2], boss.posY + offsets[i * 2 + 1], 16, 16, 11);
			// hits a part takes before it is down
			part.hitPoints = turret && i >= 10 ? 4 : 9;
			boss.parts[i] = part;
			addSprite(part, 3);
		}
		addSprite(boss, 3);
	}
	
	static void updatePlayer() {
		// Outside normal flight, state 1, the plane only climbs 4 pixels a frame, and only in
		// state 2.
		if (player.state != 1) {
			chargeLevel = 0;
			if (player.state == 2)
				player.posY -= 4;
			return;
		}
		// Reads held keys plus this frame's presses, so a tap between frames still moves the plane
		// once.
		long held = heldKeys | keys;
		int speed = planeStats[planeType][0];
		if ((held & leftKeys[keyLayout]) != 0)
			player.posX -= speed;
		if ((held & rightKeys[keyLayout]) != 0)
			player.posX += speed;
		if ((held & upKeys[keyLayout]) != 0)
			player.posY -= speed;
		if ((held & downKeys[keyLayout]) != 0)
			player.posY += speed;
		// The outside push is applied once, then zeroed; x and y stay within 12 to 148.
		player.posX = (short) clamp(player.posX + playerPush, 12, 148);
		player.posY = (short) clamp(player.posY, 12, 148);
		playerPush = 0;
		// A shot comes only on a new press; holding builds charge instead.
		if ((keys & fireKeys[controlScheme]) != 0)
			addShot(player.posX, player.posY - 12, 0, -planeStats[planeType][1], 5);
		if ((heldKeys & fireKeys[controlScheme]) != 0) {
			if (chargeLevel < 19)
				chargeLevel += 1;
		}
		else {
			// Release after at least 6 frames of charge fires the megaray: charge 6 gives width 2,
			// the cap of 19 gives 2 + 13 * 16 / 13 = 18.
			if (chargeLevel >= 6) {
				// megaray, as wide as the charge
				beamWidth = 2 + (chargeLevel - 6) * 16 / 13;
				beamTimer = 40;
			}
			chargeLevel = 0;
		}
		// A bomb clears enemy shots and deals 5 to every enemy, boss and boss part.
		if ((keys & bombKeys[controlScheme]) != 0 && bombs > 0) {
			bombs -= 1;
			hudDirty = true;
			if (effectsActive)
				shakeLevel = 30;
			for (int layer = 2; layer < 5; layer++)
				for (int i = 0; i < spriteLayers[layer].length; i++)
					if (spriteLayers[layer][i] != null) {
						if (layer == 4)
							removeSprite(spriteLayers[layer][i]);
						else
							hurt(spriteLayers[layer][i], 5);
					}
		}
		if (player.energy > 0) {
			// the beam boss's beam
			player.energy = 0;
			hitPlayer();
		}
	}
	
	static void hitPlayer() {
		// No loss under cheat, while invulnerable, or outside normal flight.
		if (cheatMode || invulnerableTimer > 0 || player.state != 1)
			return;
		addExplosion(player.posX, player.posY);
		lives -= 1;
		hudDirty = true;
		chargeLevel = 0;
		if (lives <= 0) {
			gameState = 7;
			gameOverTimer = 0;
		}
		else {
			player.posX = 80;
			player.posY = 140;
			// About three seconds of grace at 66 ms a frame.
			invulnerableTimer = 45;
		}
	}
	
	// returns whether the sprite took the hit
	static boolean hurt(Sprite s, int amount) {
		// A downed part refuses hits so shots pass it, and damage stops at hitPoints: a 9-hit part
		// after 8 shots has damage 8, and the ninth downs it, hides it and lowers boss.energy by
		// one.
		if (s.type == 50300) {
			if (s.damage >= s.hitPoints)
				return false;
			s.damage = Math.min(s.damage + amount, s.hitPoints);
			if (s.damage >= s.hitPoints) {
				s.imageId = -1;
				s.energy = 0;
				boss.energy -= 1;
				score += 500;
				medals += 1;
				addExplosion(s.posX, s.posY);
			}
		}
		else if (s.type >= 50000) {
			// A boss core takes hits only while vulnerable and alive; hitPoints stops at 0, so the
			// kill bonus is paid once.
			if (!s.vulnerable || s.hitPoints <= 0)
				return false;
			s.hitPoints = Math.max(s.hitPoints - amount, 0);
			if (s.hitPoints == 0) {
				score += 5000;
				rankPoints += 10;
			}
		}
		else {
			// Ordinary enemies score by type from enemyStats, and ground guns also give a medal.
			s.energy -= amount;
			if (s.energy <= 0) {
				kills += 1;
				rankPoints += 1;
				score += enemyStats[s.type][5];
				if (s.type == 2)
					medals += 1;
				addExplosion(s.posX, s.posY);
				removeSprite(s);
			}
		}
		return true;
	}
	
	static void updateSprites() {
		if (boss != null && !boss.removed) {
			// Parts are pinned to the boss with the same offset table each frame before the boss
			// logic runs.
			int[] offsets = boss.type == 50100 ? turretPartOffsets : beamPartOffsets;
			for (int i = 0; i < boss.parts.length; i++) {
				Sprite part = boss.parts[i];
				part.posX = (short) (boss.posX + offsets[i * 2]);
				part.posY = (short) (boss.posY + offsets[i * 2 + 1]);
				if (part.energy == -1) {
					// the boss told this part to fire: counter shots spread round the circle
					part.energy = 0;
					// e.g. counter 4 and timer 0 fire at 0, 16, 32 and 48: right, down, left, up;
					// timer -1 aims each shot at the plane.
					for (int k = 0; k < Math.max(part.counter, 1); k++)
						fireAt(part, part.timer == -1 ? -1 : part.timer + k * 64 / Math.max(part.counter, 1));
				}
			}
			if (boss.type == 50100)
				MainScreen.updateTurretBoss(boss);
			else
				MainScreen.updateBeamBoss(boss);
			if (boss.removed)
				removeSprite(boss);
		}
		for (int layer = 2; layer < 8; layer++) {
			for (int i = 0; i < spriteLayers[layer].length; i++) {
				Sprite s = spriteLayers[layer][i];
				// The boss layer is moved above and the plane by updatePlayer, so both are
				// skipped.
				if (s == null || layer == 3 || layer == 6)
					continue;
				s.posX += s.speedX;
				s.posY += s.speedY;
				// Ground guns also ride the scrolling ground.
				if (s.type == 2)
					s.posY += scrollStep;
				if (layer == 7) {
					s.timer -= 1;
					// From timer 8 the frame sits at x 0 for one game frame, then 16, 32 and 48
					// for two each, and the sprite goes at 0.
					s.frameX = (8 - s.timer) / 2 * 16;
					if (s.timer <= 0)
						removeSprite(s);
					continue;
				}
				// Anything more than 80 pixels beyond the 160-pixel area is dropped.
				if (s.posY < -80 || s.posY > 240 || s.posX < -80 || s.posX > 240) {
					removeSprite(s);
					continue;
				}
				if (layer == 2) {
					s.shotTimer -= 1;
					// Enemies fire only between y 0 and 110, then wait 30 to 60 frames.
					if (s.shotTimer <= 0 && s.posY > 0 && s.posY < 110) {
						fireAt(s, -1);
						s.shotTimer = randomRange(30, 60);
					}
					// Ramming costs the plane a life and deals 10 to the enemy.
					if (player.state == 1 && overlaps(s, player)) {
						hitPlayer();
						hurt(s, 10);
					}
				}
				else if (layer == 4 && player.state == 1 && overlaps(s, player)) {
					removeSprite(s);
					hitPlayer();
				}
				else if (layer == 5)
					for (int target = 2; target < 4; target++)
						for (int j = 0; j < spriteLayers[target].length; j++) {
							Sprite t = spriteLayers[target][j];
							// The slot check stops a shot already spent on an earlier target;
							// downed parts, imageId -1, are skipped, and a shot whose hit is
							// refused flies on.
							if (spriteLayers[5][i] != null && t != null && t.imageId != -1 && overlaps(s, t) && hurt(t, 1))
								removeSprite(s);
						}
			}
		}
		if (beamTimer > 0) {
			// the megaray hurts all that stands in its column
			for (int layer = 2; layer < 4; layer++)
				for (int i = 0; i < spriteLayers[layer].length; i++) {
					Sprite t = spriteLayers[layer][i];
					// Each frame it hits everything above the plane whose box meets the beam
					// column, |dx| * 2 < beamWidth + width.
					if (t != null && t.posY < player.posY && Math.abs(t.posX - player.posX) * 2 < beamWidth + t.width)
						hurt(t, 1);
				}
		}
	}
}
