/*
 * Runs the per-frame drawing and menu logic for every game state, plus two boss movement routines
 * and the storage of scores and settings. paint is the single entry point: it refuses to re-enter
 * while GameEngine.painting is set, chooses either the given Graphics or the shared 176x208 back
 * buffer, and branches on GameEngine.gameState (and, for state 5, on GameEngine.screen) to draw
 * one frame and react to the keys latched in GameEngine.keys. All state is static and shared with
 * GameEngine; menu screens use stateFrame, animCounter, transitionTimer and menuSelection to run
 * one-time setup on their first frame and to ignore keys right after a screen change. The boss
 * routines advance a Sprite's state machine by one frame and drive its part sprites by writing
 * their timer, shotTimer, counter and energy fields. High scores and options live in one 75-byte
 * record read by loadScores and rewritten by saveScores, while a second record store holds a
 * one-byte flag for the more-games page.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainScreen
{
	
	/**
	 * Index 0 is the sound question and 3 and 4 are the two quit questions, each centred at y 94;
	 * indexes 1 and 2 are the answer labels drawn in the bottom-left and bottom-right corners of
	 * every prompt.
	 */
	static final String[] promptTexts = {"Enable sound?", "Yes", "No", "Quit game?", "Quit to main menu?"};
	
	/**
	 * Each backslash ends a line for drawMultilineText, and text after the last backslash is never
	 * drawn, so every entry must end with one. Entries 0 to 3 follow portalIndex on the more-games
	 * screen; 4 and 5 are the blinking prompts for portal pages and the last page.
	 */
	static final String[] introTexts = {"Extreme urban racing\\and ultimate cars!\\", "Reclaim the throne\\of the empire!\\", "Become a World\\Champion in 2006!\\",
										"VISIT YOUR\\GAME PORTAL TO\\DOWNLOAD MORE\\NORTHWIND GAMES!\\",
										"PRESS 5\\TO GET IT!\\",
										"Press 5 to visit\\"
										};
	
	/**
	 * Cycles from 0 to 119 on the main menu and on the more-games page; a test of blinkTimer % 12
	 * < 8 shows an element for 8 of every 12 frames.
	 */
	static int blinkTimer = 0;
	/**
	 * Loaded from the "MoreGamesSave" store in state 0 and set on first entry to screen 12; while
	 * false, the main menu shows the blinking badge above the more-games label.
	 */
	static boolean moreGamesVisited = false;
	static Image moreGamesImage;
	static Image newBadgeImage;
	
	
	/**
	 * Loaded when screen 12 is entered and set back to null when the page is left or a portal link
	 * is opened, so they only take memory while that page is shown.
	 */
	static Image logoImage, leftArrowNormal, leftArrowSelected, rightArrowNormal, rightArrowSelected;
	static Image portalImage;
	static Image moreGamesMenuImage;
	/**
	 * Four entries filled from application properties on entry to screen 12; an entry counts as
	 * enabled unless the property is missing, blank, or "no" in any letter case.
	 */
	static boolean[] portalUrlEnabled;
	static String[] portalUrls;
	
	/**
	 * portalIndex is the page 0..3 (3 shows the logo instead of a portal image); portalState is -1
	 * while browsing and 0 or 1 for the two choices of the exit menu; portalMoveTimer holds the
	 * arrow highlight for 2 frames before the page changes in direction portalMoveDir (-1 or +1).
	 */
	static int portalIndex, portalState, portalMoveTimer, portalMoveDir;
	
	/**
	 * The sound question is shown on screen 0 until it is answered once; setting a quit flag to
	 * false makes the next frame show that confirmation instead of the normal screen.
	 */
	static boolean soundMenuDone = false;
	static boolean gameQuitHidden = true, menuQuitHidden = true;
	
	/**
	 * Indexed by rank on the stage-clear screen, where each 25 rank points move up one entry and
	 * 100 or more give the last.
	 */
	public static final String[] rankNames = {"Sergeant", "Captain", "Major", "Colonel", "General"};
	
	/**
	 * Cleared whenever the main menu is drawn; screen 1 uses it to tell a fresh game (reset lives,
	 * score and level) from moving on to the next level, and screen 4 uses it to restart the menu
	 * music after a game.
	 */
	static boolean gameStarted = false;
	
	/**
	 * The four key bits that must be pressed in this order on the options screen to toggle cheat
	 * mode, each press within 1000 ms of the previous one.
	 */
	static final int[] cheatKeyMasks = {256, 65536, 32768, 2048};
	static int cheatKeyIndex, cheatCooldown;
	static long cheatLastPressTime;
	
	public static boolean pendingExit = false;
	public static long screenStartTime;
	public static int transitionTimer = 0;
	public static int scrollOffset = 0;
	public static int animCounter = 0;
	public static boolean levelEndReached = false;
	public static int endingStep = 0;
	
	/**
	 * Nineteen entries, read at beamX + 9 for beamX from -9 to 9, that shorten the outer columns
	 * of the player's beam by up to 6 pixels; GameEngine.beamWidth / 2 must therefore stay at 9 or
	 * below.
	 */
	static final int[] beamWidthSteps = {6, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 6};
	/**
	 * Shared by the options screen and the controls screen, both of which use values 0 to 5 with
	 * different meanings.
	 */
	static int menuSelection = 0;
	public static int creditsScroll = 0;
	/**
	 * Sized to the full 176x208 screen; paint draws the game into it while backBufferMode is above
	 * zero, and the menu screens cache their static background in it so later frames just copy it.
	 */
	static Image backBuffer = Image.createImage(176, 208);
	
	/**
	 * Row of image 47 used as the speaker portrait in the in-game briefing box; each row is 18
	 * pixels tall.
	 */
	public static int portraitFrame;
	/**
	 * Row of the high score table being named and blinked; -1 when the last game did not reach the
	 * table.
	 */
	public static int highScoreSlot = 0;
	
	/**
	 * Position 0..2 of the letter being edited in name entry; moving past 2 with a confirm key
	 * saves the name.
	 */
	public static int nameCursor;
	public static char[] nameChars = new char[3];
	
	/**
	 * victoryScroll counts scrolled pixels and becomes -1 once the whole text has been shown;
	 * victoryLine is the first text line on screen and advances every 12 pixels; victorySlide
	 * moves the two planes 2 pixels per frame.
	 */
	public static int victoryScroll = 0;
	public static int victoryLine = 0;
	public static int victorySlide;
	
	public static long lastKeyState = 0;
	/**
	 * Frames since the current options or controls screen opened; a value of 0 triggers that
	 * screen's one-time setup and cache redraw.
	 */
	public static int stateFrame = 0;
	public static int stripeScroll = 0;
	
	/**
	 * Working copies edited on the options screen; they reach GameEngine.soundOff and
	 * GameEngine.effectsOn only when the confirm button (selection 0) is used.
	 */
	public static boolean savedSoundOff;
	public static boolean savedEffectsOn;
	
	/**
	 * Grows once per in-game frame and marks the HUD dirty whenever it hits 0 or 8 modulo 16, so
	 * the HUD is redrawn every 8 frames even without changes.
	 */
	public static int blinkCounter = 0;
	
	/**
	 * Tile index for each 8x8 cell of the menu background, 22 cells per row to cover 176 pixels;
	 * cell i is drawn at column i % 22 and row i / 22 from image 29 at source x 8 * index.
	 */
	public static byte[] backgroundTiles = {
			0, 1, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 
			4, 5, 6, 7, 15, 16, 14, 15, 16, 14, 15, 
			16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 
			10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 
			21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 
			12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 
			15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 
			19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 
			9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 
			12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 
			15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 
			19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 
			9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 
			11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 
			15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 
			19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 
			9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 
			11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 
			15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 
			19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 
			9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 
			11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 
			15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 
			19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 
			9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 
			11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 
			15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 
			19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 
			9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 
			11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 23, 24, 25, 26, 27, 28, 26, 
			27, 28, 26, 27, 28, 26, 27, 28, 26, 27, 28, 26, 27, 28, 26, 29, 30
			};
	
	/**
	 * One array per level number; empty arrays mean no briefing. Lines are shown two at a time in
	 * the briefing box, so an odd count leaves the last pair with one line.
	 */
	static final String[][] briefingMessages = {
			new String[0], new String[0],
			new String[0], new String[0], new String[0], new String[0],
			{"Beware!", "a big bomber", "approaches ...", "Its offensive power", "is really huge!"}, new String[0],
			{"This is the entrance", "to their secret base", "We must now destroy", "the guardian!"}, new String[0],
			{"The final fight", "awaits ! I know this", "boss has a weak", "point! ...Good luck!"}
			};
	
	/**
	 * Three help texts for screen 10, picked by control scheme: controlsHelpTouch for scheme 0,
	 * controlsHelpKey7 for scheme 4, and controlsHelpDefault for every other scheme.
	 */
	static final String[] controlsHelpDefault = {
			"plane movements:", "pad or keys 2, 4, 6, 8",
			"", "megaray:", "keep pad or", "5 pressed to load",
			"", "", "megabomb:", "left select key or key 0",
			"", "menu:", "right select key"
			};
	static final String[] controlsHelpTouch = {
			"plane movements:", "pad",
			"", "fire:", "any key from 0 to 9", "keep key pressed",
			"to charge beam", "", "megabomb:", "keys * and #",
			"", "menu:", "right and left select keys"
			};
	static final String[] controlsHelpKey7 = {
			"plane movements:", "pad or keys 2, 4, 6, 8",
			"", "megaray:", "keep pad or", "5 pressed to load",
			"", "", "megabomb:", "left select key or key 7",
			"", "menu:", "right select key"
			};
	
	/**
	 * The empty lines at both ends let the text scroll in from the bottom and fully off the top
	 * before the victory screen counts as finished.
	 */
	static final String[] victoryText = {"", "", "", "", "", "", "", "", "", "", "",
			"", "", "Congratulations!", "", "", "You've destroyed the", "Russian army's secret base,", "and the battle is won!", "You're A1, pilot!",
			"You're top of the tree!", "", "", "", "", "", ""
	};
	
	/**
	 * Pixel width of each glyph, starting at the space character; measureText indexes it with the
	 * character code minus the space, so the table covers only that contiguous range.
	 */
	static final byte[] charWidths = {4, 3, 5, 7, 7, 8, 7, 4, 5, 5, 7, 7, 4, 5, 3, 6,
						7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 3, 4, 7, 5,
						7, 6, 8, 7, 7, 7, 7, 7, 7, 7, 7, 5, 6, 7,
						7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
						7, 4, 6, 4, 7, 8, 4, 7, 7, 7, 7, 7, 6, 7,
						7, 3, 4, 7, 3, 7, 7, 7, 7, 7, 7, 7, 5, 7,
						7, 7, 7, 7, 7, 5, 8, 5, 6, 8
	};
	
	/**
	 * Built at class initialisation from the application property, so GloftSSE2.instance must
	 * already exist before MainScreen is first touched.
	 */
	static final String[] aboutLines = {
		"Siberian Strike", "version " + GloftSSE2.instance.getAppProperty("MIDlet-Version"),
		"copyright Northwind 2003", "", "info & support :", "www.northwind.example", "javasupport@northwind.example"};
	
	/**
	 * Shown on the credits screen as a loop: the index wraps with a modulo, and the empty strings
	 * act as spacer lines between groups.
	 */
	static final String[] creditNames = {"Nokia S60 Version:", "",
		"Code", "Alex Marlow", "", "Game Design", "Sam Keller", "", "Art Direction", "Chris Dalton", "",
		"Sound Design", "Robin Hale", "", "Project Manager", "Jordan Pike", "", "Test", "Casey Moore", "Taylor Brooks",
		"Morgan Ellis", "Drew Carter", "", "Test Coordinator", "Jamie Fowler",
		"", "", "Original Palm Team:", "", "Code", "Kim Archer",  "",
		"Game Design", "Sam Keller", "", "Graphic Design", "Chris Dalton", "", "Sound Design", "Robin Hale",
		"", "Project Manager", "Chris Dalton", "", "", "", ""
	};
	
	/**
	 * Printed on screen in debug mode; paint sets it to 100 in state 0 and 200 in state 8, and
	 * loadScores sets it to 0 when a saved record is found.
	 */
	static int debugValue = -1;
	static int auxValue = -1;
	static int auxSlot = -1;

	/**
	 * Advances the turret boss one frame. States run in order: 0 descends to y 80, 1 fires parts
	 * 4, 5, 8 and 9 while energy is above 8, 2 moves to y 60, 3 fires parts 10, 6 and 7 while
	 * energy is above 5, 4 returns to y 80, 5 fires parts 11 and 0 to 3 until energy reaches 0, 9
	 * exposes a bouncing core and 10 plays the destruction. A part is driven only while its damage
	 * is under 9, or under 4 for parts 10 and 11, so destroyed parts stay silent; boss.parts needs
	 * at least 12 entries.
	 */
	public static void updateTurretBoss(Sprite boss)
	{
		switch (boss.state) {
		case 0:
			if (boss.posY < 80)
				boss.posY += 1;
			else {
				boss.state += 1;
				// phaseDelay sets the length of each volley cycle in state 1.
				boss.phaseDelay = 40;
			}
			break;
		case 1:
			if (boss.energy > 8) {
				// At 0 each live part gets its volley timers and phaseTimer reloads to 40; on the
				// following frames every multiple of 8 fires, so 40, 32, 24, 16 and 8 give five
				// shots in a 41-frame cycle.
				if (boss.phaseTimer <= 0) {
					if (boss.parts[4].damage < 9) {
						boss.parts[4].timer = 16;
						boss.parts[4].shotTimer = 9;
					}
					if (boss.parts[5].damage < 9) {
						boss.parts[5].timer = 16;
						boss.parts[5].shotTimer = 9;
					}
					if (boss.parts[8].damage < 9) {
						boss.parts[8].timer = 12;
						boss.parts[8].shotTimer = 17;
					}
					if (boss.parts[9].damage < 9) {
						boss.parts[9].timer = 20;
						boss.parts[9].shotTimer = 17;
					}
					boss.phaseTimer = boss.phaseDelay;
				}
				else {
					if (boss.phaseTimer % 8 == 0) {
						if (boss.parts[4].damage < 9) 
							boss.parts[4].energy = -1;
						if (boss.parts[5].damage < 9)
							boss.parts[5].energy = -1;
						if (boss.parts[8].damage < 9)
							boss.parts[8].energy = -1;
						if (boss.parts[9].damage < 9)
							boss.parts[9].energy = -1;
					}
					boss.phaseTimer -= 1;
				}
				// bounce vertically between the two limits
				if (boss.posY > 74 && boss.velocity > 0) {
					boss.velocity *= -1;
				}
				else 
					if (boss.posY < 40 && boss.velocity < 0) {
					boss.velocity *= -1;
				}
				// Adds velocity / 30 with rounding, so the boss only moves one pixel per frame
				// when velocity is at least 15 or at most -16; for example y 50 with velocity 15
				// gives (1500 + 15 + 15) / 30 = 51.
				boss.posY = (short) ((30 * boss.posY + boss.velocity + 15) / 30);
			}
			else {
				// Energy at or below 8 ends the first attack phase even mid-volley.
				boss.state += 1;
			}
			break;
		case 2:
			// Moves one pixel per frame toward y 60 from either side; phaseTimer is cleared so
			// state 3 begins with its setup step.
			if (boss.posY < 60)
				boss.posY += 1;
			else 
				if (boss.posY > 60)
					boss.posY -= 1;
				else {
					boss.state += 1;
					boss.phaseTimer = 0;
				}
			break;
		case 3:
			if (boss.energy > 5) {
				// Step 0 arms parts 10, 6 and 7 once; later frames tick the side guns every 5th
				// frame and refire part 10 every 9th frame.
				switch (boss.phaseTimer) {
				case 0:
					if (boss.parts[10].damage < 4) {
						boss.parts[10].counter = 2;
						boss.parts[10].timer = 16;
						boss.parts[10].shotTimer = 99;
						boss.parts[10].energy = -1;
					}
					if (boss.parts[6].damage < 9) {
						boss.parts[6].timer = -1;
						boss.parts[6].shotTimer = 12;
					}
					if (boss.parts[7].damage < 9) {
						boss.parts[7].timer = -1;
						boss.parts[7].shotTimer = 12;
					}
					boss.phaseTimer += 1;
					break;
				default:
					// shotTimer cycles from 12 down to -7 before being reset, firing while it is
					// positive: 12 shots followed by 7 silent ticks, which at one tick per 5
					// frames is a 95-frame rhythm.
					if (boss.phaseTimer % 5 == 0) {
						if (boss.parts[6].damage < 9) {
							if (boss.parts[6].shotTimer < -6)
								boss.parts[6].shotTimer = 12;
							if (boss.parts[6].shotTimer > 0)
								boss.parts[6].energy = -1;
							boss.parts[6].shotTimer -= 1;
						}
						if (boss.parts[7].damage < 9) {
							if (boss.parts[7].shotTimer < -6)
								boss.parts[7].shotTimer = 12;
							if (boss.parts[7].shotTimer > 0)
								boss.parts[7].energy = -1;
							boss.parts[7].shotTimer -= 1;
						}
					}
					// Part 10 counts its timer up every frame while alive, independent of the
					// 5-frame tick used by the side guns.
					if (boss.parts[10].damage < 4) {
						boss.parts[10].timer += 1;
						if (boss.phaseTimer % 9 == 0) {
							boss.parts[10].shotTimer = 99;
							boss.parts[10].energy = -1;
						}
					}
					boss.phaseTimer += 1;
					break;
				}
			}
			else 
				boss.state += 1;
			break;
		case 4:
			if (boss.posY < 80)
				boss.posY += 1;
			else 
				if (boss.posY > 80)
					boss.posY -= 1;
				else {
					boss.state += 1;
					boss.phaseTimer = 0;
				}
			break;
		case 5:
			// The final attack uses all four guns 0 to 3 plus part 11, with the same 12-shot /
			// 7-pause rhythm as state 3.
			if (boss.energy > 0) {
				switch (boss.phaseTimer) {
				case 0:
					if (boss.parts[11].damage < 4) {
						boss.parts[11].counter = 2;
						boss.parts[11].timer = 16;
						boss.parts[11].shotTimer = 99;
						boss.parts[11].energy = -1;
					}
					if (boss.parts[0].damage < 9) {
						boss.parts[0].timer = -1;
						boss.parts[0].shotTimer = 12;
					}
					if (boss.parts[1].damage < 9) {
						boss.parts[1].timer = -1;
						boss.parts[1].shotTimer = 12;
					}
					if (boss.parts[2].damage < 9) {
						boss.parts[2].timer = -1;
						boss.parts[2].shotTimer = 12;
					}
					if (boss.parts[3].damage < 9) {
						boss.parts[3].timer = -1;
						boss.parts[3].shotTimer = 12;
					}
					boss.phaseTimer += 1;
					break;
				default:
					if (boss.phaseTimer % 5 == 0) {
						if (boss.parts[0].damage < 9) {
							if (boss.parts[0].shotTimer < -6)
								boss.parts[0].shotTimer = 12;
							if (boss.parts[0].shotTimer > 0)
								boss.parts[0].energy = -1;
							boss.parts[0].shotTimer -= 1;
						}
						if (boss.parts[1].damage < 9) {
							if (boss.parts[1].shotTimer < -6)
								boss.parts[1].shotTimer = 12;
							if (boss.parts[1].shotTimer > 0)
								boss.parts[1].energy = -1;
							boss.parts[1].shotTimer -= 1;
						}
						if (boss.parts[2].damage < 9) {
							if (boss.parts[2].shotTimer < -6)
								boss.parts[2].shotTimer = 12;
							if (boss.parts[2].shotTimer > 0)
								boss.parts[2].energy = -1;
							boss.parts[2].shotTimer -= 1;
						}
						if (boss.parts[3].damage < 9) {
							if (boss.parts[3].shotTimer < -6)
								boss.parts[3].shotTimer = 12;
							if (boss.parts[3].shotTimer > 0)
								boss.parts[3].energy = -1;
							boss.parts[3].shotTimer -= 1;
						}
					}
					if (boss.parts[11].damage < 4) {
						boss.parts[11].timer += 1;
						if (boss.phaseTimer % 9 == 0) {
							boss.parts[11].shotTimer = 99;
							boss.parts[11].energy = -1;
						}
					}
					boss.phaseTimer += 1;
					break;
				}
			}
			else {
				// Starting velocity for the exposed core; state 9 then raises it by one per frame
				// up to the clamp.
				boss.velocity = 13;
				boss.state = 9;
			}
			break;
		case 9:
			if (boss.hitPoints > 0) {
				boss.vulnerable = true;
				boss.velocity += 1;
				// Velocity is bounded by columns 2 and 3 of the planeStats row for the current
				// plane type, so the core's speed depends on which plane the player flies.
				boss.velocity = (short) GameEngine.clamp(boss.velocity, GameEngine.planeStats[GameEngine.planeType][2], GameEngine.planeStats[GameEngine.planeType][3]);
				if (boss.posY > 74 && boss.velocity > 0)
					boss.velocity *= -1;
				else if (boss.posY < 45 && boss.velocity < 0)
					boss.velocity *= -1;
				// Same rounding step as state 1 but with divisor 3, so the core moves one pixel
				// once velocity reaches 2 or drops to -2 and bounces between y 45 and 74.
				boss.posY = (short) ((3 * boss.posY + boss.velocity + 1) / 3);
			}
			else {
				// velocity is reused as the explosion counter of state 10, so it must start from
				// 0.
				boss.velocity = 0;
				boss.state = 10;
			}
			break;
		case 10:
			// destroyed: explosions until the counter runs out
			boss.velocity += 2;
			boss.vulnerable = false;
			GameEngine.addExplosion(boss.posX + GameEngine.randomRange(-24, 24), boss.posY + GameEngine.randomRange(-24, 24));
			GameEngine.addExplosion(boss.posX + GameEngine.randomRange(-48, 48), boss.posY + GameEngine.randomRange(-48, 48));
			GameEngine.player.posY -= 1;
			if (boss.velocity > 99) {
				GameEngine.player.state = 2;
				GameEngine.removeSprite(boss);
			}
			else {
				GameEngine.player.state = 3;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Advances the beam boss one frame. It scrolls down with the level until y 36, and each frame
	 * first resets vulnerability and image 20 so only the beam state shows image 19 and can be
	 * hit. State 0 fires parts 0 to 15 in turn, state 1 runs a 64-frame volley from parts 16 and
	 * 17, state 2 charges and fires the central beam and then returns to state 0, and state 9 is
	 * the destruction; boss.parts needs at least 18 entries.
	 */
	public static void updateBeamBoss(Sprite boss)
	{
		if (boss.posY < 36) {
			boss.posY += GameEngine.scrollStep;
		}
		else
			boss.posY = 36;
		boss.vulnerable = false;
		boss.imageId = 20;
		switch (boss.state) {
		case 0:
			if (boss.hitPoints > 0) {
				// counter walks the 16 ring parts; a part fires on 3 of every 4 frames (timer % 4
				// != 0), and after part 15 counter becomes -1 to switch to state 1.
				if (boss.counter >= 0) {
					if (boss.timer % 4 != 0) {
						if (boss.parts[boss.counter].damage < 9) {
							boss.parts[boss.counter].timer = -1;
							boss.parts[boss.counter].shotTimer = 16;
							boss.parts[boss.counter].energy = -1;
						}
						boss.counter += 1;
						if (boss.counter > 15)
							boss.counter = -1;
					}
					boss.timer -= 1;
				}
				else {
					// counter now counts the 64 frames of the volley phase.
					boss.state = 1;
					boss.counter = 64;
				}
			}
			else {
				boss.velocity = 0;
				boss.state = 9;
			}
			break;
		case 1:
			if (boss.hitPoints > 0) {
				// Losing both parts 0 and 1 skips straight to the beam; the block below still runs
				// this frame and, with counter 0, ends by setting the same state, counter and
				// timer again.
				if (boss.parts[0].damage > 8 && boss.parts[1].damage > 8) {
					boss.counter = 0;
					boss.state = 2;
					boss.timer = boss.beamLength;
				}
				// timer reloads to beamLength after each volley; between reloads parts 16 and 17
				// advance their timers every frame and refire whenever timer is a multiple of 3.
				if (boss.counter >= 0) {
					if (boss.timer <= 0) {
						if (boss.parts[16].damage < 9) {
							boss.parts[16].counter = 1;
							boss.parts[16].timer = 0;
							boss.parts[16].shotTimer = 32;
							boss.parts[16].energy = -1;
						}
						if (boss.parts[17].damage < 9) {
							boss.parts[17].counter = 1;
							boss.parts[17].timer = 0;
							boss.parts[17].shotTimer = 32;
							boss.parts[17].energy = -1;
						}
						boss.timer = boss.beamLength;
					}
					else {
						if (boss.parts[16].damage < 9) {
							boss.parts[16].timer += 1;
							if (boss.timer % 3 == 0) {
								boss.parts[16].shotTimer = 32;
								boss.parts[16].energy = -1;
							}
						}
						if (boss.parts[17].damage < 9) {
							boss.parts[17].timer += 1;
							if (boss.timer % 3 == 0) {
								boss.parts[17].shotTimer = 32;
								boss.parts[17].energy = -1;
							}
						}
						boss.timer -= 1;
					}
					// Leaves counter at 0 for the beam phase, so state 0 later restarts from part
					// 0.
					boss.counter -= 1;
					if (boss.counter <= 0) {
						boss.counter = 0;
						boss.state = 2;
						boss.timer = boss.beamLength;
					}
				}
			}
			else {
				boss.velocity = 0;
				boss.state = 9;
			}
			break;
		case 2:
			// beam attack: the beam widens while the timer goes below zero
			if (boss.hitPoints > 0) {
				boss.vulnerable = true;
				boss.firing = 1;
				boss.imageId = 19;
				// timer first counts down from beamLength to 0 as the charge, then drops 4 per
				// frame to about -beamLength while the beam hurts, then one more frame ends it;
				// for beamLength 20 that is 20 charge frames, 5 beam frames and 1 closing frame.
				if (boss.timer > 0) {
					boss.velocity = 1;
					boss.timer -= 1;
				}
				else if (boss.timer > - boss.beamLength) {
					boss.timer -= 4;
					boss.velocity = 1;
					// The beam's half-width equals -timer around x 80, so it widens as timer
					// falls; the player must also be below the boss to be hit.
					if (
						GameEngine.player.posY > boss.posY && 
						GameEngine.player.posX > 80 + boss.timer &&
						GameEngine.player.posX < 80 - boss.timer)
					{
						// Player energy is increased only when it is non-negative, invulnerability
						// has run out and the player state is 1, while the push away from the beam
						// centre applies regardless.
						if (GameEngine.player.energy >= 0 && GameEngine.invulnerableTimer <= 0 && GameEngine.player.state == 1)
							GameEngine.player.energy += 1;
						// Pushes the player 8 pixels away from the centre line at x 80 so a hit
						// player is moved out of the beam.
						if (GameEngine.player.posX < 80) 
							GameEngine.playerPush = -8;
						else
							GameEngine.playerPush = 8;
					}
				}
				else {
					boss.velocity = 0;
					boss.timer -= 1;
					if (boss.timer < - boss.beamLength) {
						boss.firing = 0;
						boss.state = 0;
					}
				}
			}
			else {
				boss.vulnerable = false;
				boss.velocity = 0;
				boss.state = 9;
			}
			break;
		case 9:
			if (boss.hitPoints > 0)
				boss.vulnerable = true;
			else {
				// imageId -1 hides the boss, since paint skips sprites with that image; velocity
				// again counts to 99 in steps of 2, giving 50 frames of explosions at random spots
				// in the play area.
				boss.imageId = -1;
				boss.vulnerable = false;
				boss.velocity += 2;
				GameEngine.addExplosion(GameEngine.randomRange(0, 160), GameEngine.randomRange(0, 160));
				GameEngine.player.posY -= 2;
				if (boss.velocity > 99) {
					GameEngine.player.state = 2;
					// Flags the sprite for removal instead of calling removeSprite as the turret
					// boss does.
					boss.removed = true;
				}
				else {
					GameEngine.player.state = 3;
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Redraws the whole HUD, covers the 160x160 play area with 20-pixel tiles from image 32 and
	 * draws the five pause items, then applies one key press. Items are cut from a word strip:
	 * image 44 for the highlighted item and image 43 for the rest, with Sound and Effects followed
	 * by their current on or off word. Called from state 1 while pauseMenu is set and from state 6
	 * over the saved back-buffer snapshot.
	 */
	public static void drawPauseMenu(Graphics g)
	{
		GameEngine.shownScore = GameEngine.score;
		String str = "";
		int tempScore = GameEngine.score;
		// Builds exactly five digits with leading zeros by repeated % 10, so higher digits are
		// dropped: 123456 shows as 23456.
		for (int i = 0; i < 5; i++) {
			str = (tempScore % 10) + str;
			tempScore /= 10;
		}
		GameEngine.drawRegion(g, 35, 0, 0, 0, 0, 176, 24);
		GameEngine.drawRegion(g, 35, 0, 184, 0, 24, 176, 24);
		// borders
		GameEngine.drawRegion(g, 36, 0, 24, 0, 0, 8, 160);
		GameEngine.drawRegion(g, 36, 168, 24, 8, 0, 8, 160);
		// planeType * 54 / 3 equals planeType * 18, the 18-pixel row of the plane icon in image
		// 47.
		GameEngine.drawRegion(g, 47, 7, 188, 0, GameEngine.planeType * 54 / 3, 66, 18);
		GameEngine.drawText(g, str, 28, 9, 0);
		int livesShown = GameEngine.lives;
		// At most four life icons and four bomb icons are drawn, right to left from x 157 and 155.
		if (GameEngine.lives > 4)
			livesShown = 4;
		for (int i = 0; i < livesShown; i++) {
			GameEngine.drawRegion(g, 45, 157 - i * 12, 8, 0, 0, 12, 9);
		}
		int bombsShown = GameEngine.bombs;
		if (GameEngine.bombs > 4)
			bombsShown = 4;
		for (int i = 0; i < bombsShown; i++) {
			GameEngine.drawRegion(g, 46, 155 - i * 10, 192, 0, 0, 10, 9);
		}
		GameEngine.drawRegion(g, 0, 10, 9, 0, 0, 12, 8);
		GameEngine.hudDirty = false;
		// 8 by 8 cells of 20 pixels cover exactly the 160x160 view; each cell is clipped to itself
		// before the image is drawn.
		for(int column = 0; column < 8; column++) {
			for(int row = 0; row < 8; row++) {
					g.setClip(0, 0, 176, 208);
					g.clipRect(GameEngine.viewX + column * 20, row * 20 + GameEngine.viewY, 20, 20);
					g.drawImage(GameEngine.images[32], GameEngine.viewX + column * 20, row * 20 + GameEngine.viewY, 0);
			}
		}
		//pause
		GameEngine.drawRegion(g, 64, GameEngine.viewX + 62, 15 + GameEngine.viewY, 179, 0, 35, 13);
		// Source x and width of each item's word in the menu strip, picked by the loop index.
		int wordX = 0, wordWidth = 0;
		for (int i = 0; i < 5; i++) {
			switch (i) {
			case 0:
				//Continue
				wordX = 0;
				wordWidth = 38;
				break;
			case 1:
				//Sound
				wordX = 507;
				wordWidth = 32;
				break;
			case 2:
				//Effects
				wordX = 235;
				wordWidth = 46;
				break;
			case 3:
				//Main Menu
				wordX = 80;
				wordWidth = 71;
				break;
			case 4:
				//Quit
				wordX = 151;
				wordWidth = 52;
				break;
			default:
				break;
			}
			// Sound and Effects are centred as label plus 8-pixel gap plus option word; for
			// Effects with "on" that is 46 + 14 + 8 = 68 pixels, giving a left margin of 46.
			if (i == 2) {
				int optionX;
				int optionWidth;
				if (GameEngine.effectsOn) {
					optionX = 203;
					optionWidth = 14;
				}
				else {
					optionX = 217;
					optionWidth = 18;
				}
				int leftMargin = (160 - (wordWidth + optionWidth + 8)) / 2;
				if (i == GameEngine.menuIndex) {
					GameEngine.drawRegion(g, 44, GameEngine.viewX + leftMargin + wordWidth + 8, 48 + i * 12 + GameEngine.viewY, optionX, 0, optionWidth, 11);
				}
				else {
					GameEngine.drawRegion(g, 43, GameEngine.viewX + leftMargin + wordWidth + 8, 48 + i * 12 + GameEngine.viewY, optionX, 0, optionWidth, 11);
				}
				GameEngine.drawRegion(g, 43, GameEngine.viewX + leftMargin, 48 + i * 12 + GameEngine.viewY, wordX, 0, wordWidth, 11);
			}
			else if (i == 1) {
				int optionX;
				int optionWidth;
				if (!GameEngine.soundOff) {
					optionX = 203;
					optionWidth = 14;
				}
				else {
					optionX = 217;
					optionWidth = 18;
				}
				int leftMargin = (160 - (wordWidth + optionWidth + 8)) / 2;
				if (i == GameEngine.menuIndex) {
					GameEngine.drawRegion(g, 44, GameEngine.viewX + leftMargin + wordWidth + 8, 48 + i * 12 + GameEngine.viewY, optionX, 0, optionWidth, 11);
				}
				else {
					GameEngine.drawRegion(g, 43, GameEngine.viewX + leftMargin + wordWidth + 8, 48 + i * 12 + GameEngine.viewY, optionX, 0, optionWidth, 11);
				}
				GameEngine.drawRegion(g, 43, GameEngine.viewX + leftMargin, 48 + i * 12 + GameEngine.viewY, wordX, 0, wordWidth, 11);
			}
			else if (i == GameEngine.menuIndex) {
				GameEngine.drawRegion(g, 44, GameEngine.viewX + (160 - wordWidth) / 2, 48 + i * 12 + GameEngine.viewY, wordX, 0, wordWidth, 11);
			}
			else {
				GameEngine.drawRegion(g, 43, GameEngine.viewX + (160 - wordWidth) / 2, 48 + i * 12 + GameEngine.viewY, wordX, 0, wordWidth, 11);
			}
		}
		// Down and up move the highlight, and any other key activates the highlighted item; the
		// index wraps to stay within 0..4 after either move.
		if ((GameEngine.keys & GameEngine.downKeys[GameEngine.keyLayout]) != 0) {
			GameEngine.menuIndex += 1;
		}
		else if ((GameEngine.keys & GameEngine.upKeys[GameEngine.keyLayout]) != 0)
			GameEngine.menuIndex -= 1;
		else if (GameEngine.keys != 0) {
			// Continue resumes play and saves settings; Main Menu and Quit only clear a flag, so
			// state 6 shows the matching confirmation on the next frame.
			switch (GameEngine.menuIndex) {
			case 0:
				GameEngine.gameState = 1;
				saveScores();
				GameEngine.playTime = 0;
				GameEngine.pauseMenu = 0;
				break;
			case 1:
				//sound
				GameEngine.soundOff = !GameEngine.soundOff;
				break;
			case 2:
				//effect
				GameEngine.effectsOn = !GameEngine.effectsOn;
				GameEngine.effectsActive = GameEngine.effectsOn;
				break;
			case 3:
				menuQuitHidden = false;
				break;
			case 4:
				gameQuitHidden = false;
				break;
			default:
				break;
			}
		}
		if (GameEngine.menuIndex >= 5) {
			GameEngine.menuIndex = 0;
		}
		if (GameEngine.menuIndex < 0) {
			GameEngine.menuIndex = 4;
		}
	}
	
	/**
	 * Writes newly exposed pixel rows into GameEngine.levelImage, which paint treats as a 160-row
	 * ring buffer drawn at a moving offset. Nothing is drawn for levels 3 and 4 or when scrollStep
	 * is 0. Tiled levels copy the rows from the block tile maps, reading map rows backward from
	 * mapPosition + 1; on level 10 at map position 3 the rows come from two 80-pixel halves of
	 * separate images.
	 */
	public static void drawScrollingBackground() {
		int startSrcRow, startCurrRow, tileType;
		if (GameEngine.level != 3 && GameEngine.level != 4) {
			if (GameEngine.scrollStep == 0)
				return;
			if (GameEngine.tiledLevel) {
				startSrcRow = GameEngine.mapPosition + 1;
				// The ring row where new pixels start; scrollY is divided by 8 to get pixels, so
				// scrollY 80 gives row 150.
				startCurrRow = ((160 - GameEngine.scrollY / 8) % 160);
				if (scrollOffset >= 160)
					scrollOffset -= 160;
				scrollOffset += GameEngine.scrollStep;
						
				int pixelsDrawn = 0;
				int srcRow, destTileRow, numPixels, srcTileRow; 
				
				Graphics g = GameEngine.levelImage.getGraphics();
				// The tileset image is fetched once per call, before the loop updates
				// tilesetIndex, so a block with a different tileset is drawn with it from the next
				// call on.
				Image tilesetImage = GameEngine.images[GameEngine.tilesetIndex];
				
				// redraw the rows of the level image that scrolled into view
				while (pixelsDrawn < GameEngine.scrollStep) {
					// The map row is clamped so reading before the start or past the end of the
					// map repeats the edge block.
					srcRow = GameEngine.clamp(startSrcRow, 0, GameEngine.mapLength - 1);
					tileType = GameEngine.blockTypes[GameEngine.mapBlocks[srcRow]];
					GameEngine.blockColumns = GameEngine.blockColumnCounts[tileType];
					GameEngine.blockRows = GameEngine.blockRowCounts[tileType];
					GameEngine.blockTiles = GameEngine.blockTileMaps[tileType];
					GameEngine.tilesetIndex = GameEngine.blockTilesets[tileType];
					// Chooses which 160-pixel screen of the block's tile map feeds these rows,
					// from the block's screens per tile map (blockRows / rows per screen), the map
					// entry and the block type's blockOffsets value.
					int block_offset = GameEngine.blockRows / (160 / GameEngine.tileHeight) - 1 - GameEngine.mapBlocks[srcRow] + GameEngine.blockOffsets[tileType];
					destTileRow = startCurrRow / GameEngine.tileHeight;
					// numPixels stops at the end of the current tile row, at scrollStep and at the
					// bottom of the buffer; with tileHeight 16, row 150 and scrollStep 4, (9 + 1)
					// * 16 - 150 = 10 is capped to 4.
					numPixels = (destTileRow + 1) * GameEngine.tileHeight - startCurrRow;
					if (numPixels > GameEngine.scrollStep) {
						numPixels = GameEngine.scrollStep;
					}
					if (numPixels + startCurrRow > 160) {
						numPixels = 160 - startCurrRow;
					}
					
					srcTileRow = destTileRow + block_offset * (160 / GameEngine.tileHeight);
					for (int i = 0; i < GameEngine.blockColumns; i++) {
						short tile = GameEngine.blockTiles[srcTileRow][i];
						// Converts the tile number to its position in a tileset grid of
						// tilesetColumns per row; the image is drawn offset by that position so
						// only the wanted tile falls inside the clip.
						int tile_x_wanted = tile % GameEngine.tilesetColumns * GameEngine.tileWidth;
						int tile_y_wanted = tile / GameEngine.tilesetColumns * GameEngine.tileHeight;
						// Scheme 2 resets the clip to the full screen and intersects it, the
						// others set the clip directly; both end with the same rectangle.
						if(GameEngine.controlScheme == 2) {
							g.setClip(0, 0, 176, 208);
							g.clipRect(i * GameEngine.tileWidth, startCurrRow, GameEngine.tileWidth, numPixels);
						}
						else
							g.setClip(i * GameEngine.tileWidth, startCurrRow, GameEngine.tileWidth, numPixels);
						g.drawImage(
								tilesetImage,
								i * GameEngine.tileWidth - tile_x_wanted,
								destTileRow * GameEngine.tileHeight - tile_y_wanted, 0);
					}
					pixelsDrawn += numPixels;
					startCurrRow += numPixels;
					// On passing the buffer's bottom the write position wraps to 0 and the source
					// moves one map row earlier, keeping the ring buffer continuous.
					if (startCurrRow >= 160) {
						startCurrRow -= 160;
						startSrcRow -= 1;
						scrollOffset = numPixels;
					}
				}
			}
			else if (GameEngine.mapPosition == 3 && GameEngine.level == 10) {
				// The strip scrollStep rows tall at the current ring row is filled from
				// groundImage on the left 80 pixels and from image 1 on the right.
				int y = 160 - GameEngine.scrollY / 8;
				int height = GameEngine.scrollStep;
				Graphics g = GameEngine.levelImage.getGraphics();
				DirectUtils.getDirectGraphics(g);
				//left
				g.setClip(0, 0, 176, 208);
				g.clipRect(0, y, 80, height);
				g.drawImage(GameEngine.groundImage, 0, 0, 0);
				//right
				g.setClip(0, 0, 176, 208);
				g.clipRect(80, y, 80, height);
				g.drawImage(GameEngine.images[1], 0, 0, 0);
			}
			return;
		}
	}
	
	/**
	 * Sums glyph widths from charWidths for text drawn with GameEngine.drawText; characters
	 * outside the table add nothing, and a single space measures 4 pixels.
	 */
	static int measureText(String str) {
		int strLen = str.length();
		int strWidth = 0;
		for (int i = 0; i < strLen; i++) {
			int idx = str.charAt(i) - ' ';
			if (idx >= 0 && idx < charWidths.length)
				strWidth += charWidths[idx];
		}
		return strWidth;
	}
	
	/**
	 * Draws the complete options screen into g, normally the back buffer, from the working copies
	 * savedEffectsOn and savedSoundOff. Selection 0 and 1 are the two bottom buttons, 2 and 3 the
	 * sound on/off words and 4 and 5 the effects on/off words; paint calls this on the first frame
	 * and whenever the selection changes.
	 */
	public static void drawOptionsMenu(Graphics g) {
		drawBackground(g);
		GameEngine.drawRegion(g, 64, 64, 11, 285, 0, 47, 13);
		GameEngine.drawRegion(g, 43, 21, 39, 235, 0, 46, 13);
		// The chosen value of each setting uses image 44 and the other uses image 43, so the row
		// shows which option is active independently of the cursor.
		if (savedEffectsOn) {
			GameEngine.drawRegion(g, 44, 20, 68, 203, 0, 14, 13);
			GameEngine.drawRegion(g, 43, 59, 68, 217, 0, 18, 13);
		}
		else {
			GameEngine.drawRegion(g, 43, 20, 68, 203, 0, 14, 13);
			GameEngine.drawRegion(g, 44, 59, 68, 217, 0, 18, 13);
		}
		GameEngine.drawRegion(g, 43, 21, 125, 507, 0, 32, 13);
		if (!savedSoundOff) {
			GameEngine.drawRegion(g, 44, 88, 125, 203, 0, 14, 13);
			GameEngine.drawRegion(g, 43, 127, 125, 217, 0, 18, 13);
		}
		else {
			GameEngine.drawRegion(g, 43, 88, 125, 203, 0, 14, 13);
			GameEngine.drawRegion(g, 44, 127, 125, 217, 0, 18, 13);
		}
		GameEngine.drawRegion(g, 7, 85, 146, 0, 0, 20, 14);
		GameEngine.drawRegion(g, 7, 124, 143, 0, 14, 20, 18);
		if (menuSelection == 0)
			GameEngine.drawRegion(g, 44, 21, 183, 281, 0, 70, 13);
		else
			GameEngine.drawRegion(g, 43, 21, 183, 281, 0, 70, 13);
		if (menuSelection == 1)
			GameEngine.drawRegion(g, 44, 117, 183, 351, 0, 36, 13);
		else
			GameEngine.drawRegion(g, 43, 117, 183, 351, 0, 36, 13);
		// The cursor arrow from image 13 is placed just left of whichever word menuSelection
		// names.
		int arrowX = 0, arrowY = 0;
		switch (menuSelection) {
			case 0:
				arrowX = 12;
				arrowY = 183;
				break;
			case 1:
				arrowX = 108;
				arrowY = 183;
				break;
			case 2:
				arrowX = 79;
				arrowY = 125;
				break;
			case 3:
				arrowX = 118;
				arrowY = 125;
				break;
			case 4:
				arrowX = 11;
				arrowY = 68;
				break;
			case 5:
				arrowX = 50;
				arrowY = 68;
				break;
			default:
				break;
		}
		GameEngine.drawRegion(g, 13, arrowX, arrowY, 7, 0, 7, 11);
	}
	
	/**
	 * Draws the six control-scheme entries into g, with the highlighted entry from one word image
	 * and the rest from another, plus the cursor arrow; entry 5 is the choice that lets the engine
	 * detect controls.
	 */
	public static void drawControlsMenu(Graphics g) {
		// The char literals are used as image indexes: '2' is 50 for normal entries and '1' is 49
		// for the selected entry.
		byte[] wordImages = {'2', '2', '2', '2', '2', '2'};
		drawBackground(g);
		wordImages[menuSelection] = '1';
		GameEngine.drawRegion(g, 64, 47, 11, 468, 0, 82, 13);
		GameEngine.drawRegion(g, wordImages[0], 73, 35, 0, 0, 29, 11);
		GameEngine.drawRegion(g, wordImages[1], 73, 60, 29, 0, 30, 11);
		GameEngine.drawRegion(g, wordImages[2], 73, 85, 59, 0, 30, 11);
		GameEngine.drawRegion(g, wordImages[3], 73, 110, 89, 0, 29, 11);
		GameEngine.drawRegion(g, wordImages[4], 68, 135, 118, 0, 40, 11);
		GameEngine.drawRegion(g, wordImages[5], 37, 160, 158, 0, 101, 11);
		int arrowX = 0, arrowY = 0;
		switch (menuSelection) {
			case 0:
				arrowX = 64;
				arrowY = 35;
				break;
			case 1:
				arrowX = 64;
				arrowY = 60;
				break;
			case 2:
				arrowX = 64;
				arrowY = 85;
				break;
			case 3:
				arrowX = 64;
				arrowY = 110;
				break;
			case 4:
				arrowX = 59;
				arrowY = 135;
				break;
			case 5:
				arrowX = 28;
				arrowY = 160;
				break;
			default:
				break;
		}
		GameEngine.drawRegion(g, 13, arrowX, arrowY, 7, 0, 7, 11);
	}
	
	/**
	 * Paints the whole screen with the 8x8 tiles of backgroundTiles, setting a full-screen clip
	 * first so an earlier clip cannot cut it.
	 */
	public static void drawBackground(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.clipRect(0, 0, 176, 208);
		for (int i = 0; i < backgroundTiles.length; i++) {
			GameEngine.drawRegion(g, 29, (i % 22) * 8, (i / 22) * 8, 8 * backgroundTiles[i], 0, 8, 8);
		}
	}
	
	/**
	 * Draws one frame and applies that frame's key input for the current game state. States used
	 * here: 0 starts up, 8 shows the loading screen, 1 runs and draws the game, 3 shows an error,
	 * 5 runs the menu screens, 6 shows the pause and quit prompts and 7 plays game over and enters
	 * the high score. Drawing goes to the back buffer while backBufferMode is above zero, which
	 * state 6 later uses as the paused background.
	 */
	public static void paint(Graphics g) {
		// Prevents re-entry; painting must be set back to false on exit, as the end of this method
		// and the early returns of state 1 do.
		if (GameEngine.painting)
			return;
		GameEngine.painting = true;
		
		GameEngine.updateTiming();
		
		// draw into the back buffer when it is in use
		Graphics bbg = g;
		if (GameEngine.backBufferMode > 0)
			bbg = backBuffer.getGraphics();
		
		switch (GameEngine.gameState) {
			// Prepares images 30, 42, 38 and 0 through manageImage, paints a white screen with a
			// strip of image 30 and moves to state 8 with the screen timer started.
			case 0:
				loadMoreGamesFlag();
				GameEngine.manageImage(30, 0);
				GameEngine.manageImage(42, 0);
				GameEngine.manageImage(38, 0);
				GameEngine.manageImage(0, 2);
				bbg.setColor(255, 255, 255);
				bbg.setClip(0, 0, 176, 208);
				bbg.clipRect(0, 0, 176, 208);
				bbg.fillRect(0, 0, 176, 208);
				
				GameEngine.drawRegion(bbg, 30, 0, 88, 0, 0, 176, 31);
				
				GameEngine.gameState = 8;
				screenStartTime = System.currentTimeMillis();
				debugValue = 100;
				break;
			case 1:
				// The HUD band is redrawn only when marked dirty or when the score changed since
				// it was last shown.
				if (GameEngine.hudDirty || GameEngine.shownScore != GameEngine.score) {
					GameEngine.shownScore = GameEngine.score;
					String score_string = "";
					int score_temp = GameEngine.score;
					for (int score_pos = 0; score_pos < 5; score_pos++) {
						score_string = score_temp % 10 + score_string;
						score_temp /= 10;
					}
					
					GameEngine.drawRegion(bbg, 35, 0, 0, 0, 0, 176, 24);
					GameEngine.drawRegion(bbg, 35, 0, 184, 0, 24, 176, 24);
					// borders
					GameEngine.drawRegion(bbg, 36, 0, 24, 0, 0, 8, 160);
					GameEngine.drawRegion(bbg, 36, 168, 24, 8, 0, 8, 160);
					GameEngine.drawRegion(bbg, 47, 7, 188, 0, GameEngine.planeType * 54 / 3, 66, 18);
					GameEngine.drawText(bbg, score_string, 28, 9, 0);
					int livesShown = GameEngine.lives;
					if (GameEngine.lives > 4)
						livesShown = 4;
					for (int i = 0; i < livesShown; i++) {
						GameEngine.drawRegion(bbg, 45, 157 - i * 12, 8, 0, 0, 12, 9);
					}
					int bombsShown = GameEngine.bombs;
					if (GameEngine.bombs > 4)
						bombsShown = 4;
					for (int i = 0; i < bombsShown; i++) {
						GameEngine.drawRegion(bbg, 46, 155 - i * 10, 192, 0, 0, 10, 9);
					}
					GameEngine.drawRegion(bbg, 0, 10, 9, 0, 0, 12, 8);
					GameEngine.hudDirty = false;
				}
				blinkCounter += 1;
				if (blinkCounter % 16 == 0 || blinkCounter % 16 == 8)
					GameEngine.hudDirty = true;
				if (GameEngine.controlScheme == 2) {
					bbg.setClip(0, 0, 176, 208);
					bbg.clipRect(GameEngine.viewX, GameEngine.viewY, 160, 160);
				}
				else
					bbg.setClip(GameEngine.viewX, GameEngine.viewY, 160, 160);
				// Runs the game logic once, or twice on even shake levels, and redraws scrolled-in
				// rows after each step.
				if (GameEngine.gameState != 6 && GameEngine.pauseMenu == 0) {
					int frames = 1;
					if (GameEngine.shakeLevel > 0 && GameEngine.shakeLevel % 2 == 0) {
						frames = 2;
					}
					try {
						int oldGameState = GameEngine.gameState;
						for (int i = 0; i < frames; i++) {
							GameEngine.updateGame();
							// Returning here skips the rest of the frame when the game has
							// switched to the ending screen or changed state, so no stale frame is
							// drawn over the new state.
							if (GameEngine.screen == 6 && GameEngine.gameState == 5) {
								GameEngine.painting = false;
								return;
							}
							drawScrollingBackground();
							if (oldGameState != GameEngine.gameState || GameEngine.stateChanged) {
								// game paused or state changed
								GameEngine.painting = false;
								return;
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					
					// The level image is drawn in 2-pixel bands, each shifted sideways by
					// waveTable scaled by shakeLevel / 15, with the part pushed off one side drawn
					// again on the other so no gap appears.
					if (GameEngine.shakeLevel > 0) {
						int currentY = 160 - GameEngine.scrollY / 8 % 160;
						int wavePhase = GameEngine.shakeLevel / 2;
						int levelY;
						// draw the level in 2-pixel lines shifted sideways by the wave table
						for (int destY = 0; destY < 160; destY = destY + 2) {
							// Bands above the ring buffer's wrap point read from the lower copy of
							// the image and bands below it from the upper copy.
							if (destY < 160 - currentY)
								levelY = GameEngine.viewY - currentY;
							else
								levelY = GameEngine.viewY - currentY + 160;
							
							wavePhase = (wavePhase + 1) % GameEngine.waveTable.length;
							int offset = GameEngine.waveTable[wavePhase] * GameEngine.shakeLevel / 15;
							if (GameEngine.controlScheme == 2) {
								bbg.setClip(0, 0, 176, 208);
								bbg.clipRect(GameEngine.viewX, destY + GameEngine.viewY, 160, 2);
							}
							else
								bbg.setClip(GameEngine.viewX, destY + GameEngine.viewY, 160, 2);
							bbg.drawImage(GameEngine.levelImage, GameEngine.viewX + offset, levelY, 0);
							if (offset > 0) {
								if (GameEngine.controlScheme == 2) {
									bbg.setClip(0, 0, 176, 208);
									bbg.clipRect(GameEngine.viewX, destY + GameEngine.viewY, offset, 2);
								}
								else
									bbg.setClip(GameEngine.viewX, destY + GameEngine.viewY, offset, 2);
								bbg.drawImage(GameEngine.levelImage, GameEngine.viewX + offset - 160, levelY, 0);
							}
							else {
								if (GameEngine.controlScheme == 2) {
									bbg.setClip(0, 0, 176, 208);
									bbg.clipRect(GameEngine.viewX + offset + 160, destY + GameEngine.viewY, -offset, 2);
								}
								else
									bbg.setClip(GameEngine.viewX + offset + 160, destY + GameEngine.viewY, -offset, 2);
								bbg.drawImage(GameEngine.levelImage, GameEngine.viewX + offset + 160, levelY, 0);
							}
							
						}
					}
					else {
						// Without shaking, drawing the ring buffer at two offsets 160 pixels apart
						// covers the whole view whatever the scroll position.
						int currentY = 160 - GameEngine.scrollY / 8 % 160;
						bbg.drawImage(GameEngine.levelImage, GameEngine.viewX, GameEngine.viewY - currentY, 0);
						bbg.drawImage(GameEngine.levelImage, GameEngine.viewX, GameEngine.viewY - currentY + 160, 0);
					}
					
					// Draws the ten sprite layers in order so later layers cover earlier ones;
					// each layer stops after layerCounts non-null sprites, and null slots are
					// skipped without counting.
					for (int layerID = 0; layerID < 10; layerID++) {
						int objectsPainted = 0;
						for (int j = 0; j < GameEngine.spriteLayers[layerID].length && objectsPainted < GameEngine.layerCounts[layerID]; j++) {
							if (GameEngine.spriteLayers[layerID][j] != null) {
								Sprite currentsprite = GameEngine.spriteLayers[layerID][j];
								Image image;
								int clipX;
								int clipY;
								int clipWidth;
								int clipHeight;
								if(currentsprite.imageId != -1) {
									// A type-50200 sprite in state 2 gets extra drawing: at timer
									// 0 or above, two red lines that close toward its centre as
									// timer grows; below 0, red 4-pixel bars spanning timer * 3 /
									// 4 on either side that fade toward the edges.
									if(currentsprite.type == 50200 && currentsprite.state == 2) {
										if(GameEngine.controlScheme == 2) {
											bbg.setClip(0, 0, 176, 208);
											bbg.clipRect(GameEngine.viewX, GameEngine.viewY, 160, 160);
										}
										else
											bbg.setClip(GameEngine.viewX, GameEngine.viewY, 160, 160);
										if(currentsprite.timer >= 0)
										{
											bbg.setColor(255, 0, 0);
											int lineX = GameEngine.viewX + currentsprite.posX + (7 - currentsprite.timer);
											bbg.drawLine(lineX, currentsprite.posY + GameEngine.viewY, lineX, GameEngine.viewY + 160);
											lineX = GameEngine.viewX + currentsprite.posX + (currentsprite.timer - 7);
											bbg.drawLine(lineX, currentsprite.posY + GameEngine.viewY, lineX, GameEngine.viewY + 160);
										} else {
											int beamLeft = currentsprite.timer * 3 / 4;
											for (int finalX = (beamLeft); finalX < (-beamLeft); finalX += 4) {
												bbg.setColor(255 - Math.abs(finalX) * 200 / 16, 0, 0);
												bbg.fillRect(GameEngine.viewX + finalX + currentsprite.posX, currentsprite.posY + GameEngine.viewY, 4, 160 + GameEngine.viewY - currentsprite.posY);
											}
										}
									}
									image = GameEngine.images[currentsprite.imageId];
									
									if(image == null) {
										GameEngine.errorMessage = "bitmap = " + currentsprite.imageId;
									}
									// Sprite positions are centres; the clip rectangle is trimmed
									// to the 160x160 play area so sprites partly off screen do not
									// draw over the HUD.
									int spriteX = currentsprite.posX - currentsprite.width / 2;
									int spriteY = currentsprite.posY - currentsprite.height / 2;
									// clip the sprite to the 160x160 play area
									if (spriteY < 0) {
										clipHeight = currentsprite.height + spriteY;
										clipY = 0;
									}
									else if(spriteY + currentsprite.height > 160) {
										clipY = spriteY;
										clipHeight = 160 - spriteY;
									}
									else {
										clipY = spriteY;
										clipHeight = currentsprite.height;
									}
									if(spriteX < 0) {
										clipWidth = currentsprite.width + spriteX;
										clipX = 0;
									}
									else if(spriteX + currentsprite.width > 160) {
										clipX = spriteX;
										clipWidth = 160 - spriteX;
									}
									else {
										clipX = spriteX;
										clipWidth = currentsprite.width;
									}
									if(GameEngine.controlScheme == 2) {
										bbg.setClip(0, 0, 176, 208);
										bbg.clipRect(clipX + GameEngine.viewX, clipY + GameEngine.viewY, clipWidth, clipHeight);
									}
									else
										bbg.setClip((clipX + GameEngine.viewX), (clipY + GameEngine.viewY), clipWidth, clipHeight);
									bbg.drawImage(image, GameEngine.viewX + spriteX - currentsprite.frameX, spriteY - currentsprite.frameY + GameEngine.viewY, 0);
								}
								objectsPainted += 1;
							}
						}
						// On level 8 from progress 55, a 90x36 strip of the level image is redrawn
						// after layer 5 so it covers the sprites of the lower layers.
						if (GameEngine.level == 8 && GameEngine.levelProgress >= 55 && layerID == 5) {
							GameEngine.drawImageRegion(bbg, GameEngine.levelImage, GameEngine.viewX + 35, GameEngine.viewY, 35, 0, 90, 36);
						}
					}
				}
				catch (Exception e) {
					// Any failure while drawing the level or sprites switches to the error screen
					// in state 3.
					GameEngine.gameState = 3;
				}
				// Debug mode writes each sprite's debugId on both sides of it.
				if (GameEngine.debugMode) {
					bbg.setClip(0, 0, 176, 208);
					bbg.clipRect(0, 0, 120, 160);
					for (int layerID = 0; layerID < 10; layerID++) {
						int objectsPainted = 0;
						for (int j = 0; j < GameEngine.spriteLayers[layerID].length && objectsPainted < GameEngine.layerCounts[layerID]; j++) {
							if (GameEngine.spriteLayers[layerID][j] != null) {
								Sprite currentsprite = GameEngine.spriteLayers[layerID][j];
								if (currentsprite.imageId != -1 && currentsprite.debugId != -1) {
									bbg.setColor(0, 0, 0);
									bbg.drawString(""+currentsprite.debugId,GameEngine.viewX + currentsprite.posX - (currentsprite.width/2) - 16,currentsprite.posY + GameEngine.viewY,0);
									bbg.drawString(""+currentsprite.debugId,GameEngine.viewX + currentsprite.posX + (currentsprite.width/2),currentsprite.posY + GameEngine.viewY,0);
								}
							}
						}
					}
				}
				// The charge bar appears from charge level 6; levels 6 to 19 map to 0 to 18
				// pixels, so charge 12 gives 6 * 18 / 13 = 8 pixels drawn as four 2-pixel segments
				// fading from yellow to red.
				if (GameEngine.chargeLevel >= 6) {
					// Energy bar
					int energy = GameEngine.clamp(GameEngine.chargeLevel - 6, 0, 13);
					bbg.setClip(0, 0, 176, 208);
					bbg.clipRect(GameEngine.viewX, GameEngine.viewY, 160, 160);
					// Background
					bbg.setColor(0, 0, 0);
					bbg.fillRect(GameEngine.viewX + 3, GameEngine.viewY + 160 - 10, 20, 5);
					// Bar
					bbg.setColor(0, 0, 0);
					int barLength = energy * 18 / 13;
					for (int barX = 0; barX < barLength; barX+=2) {
						bbg.setColor(255, 255 - 255 * barX / 18, 0);
						bbg.fillRect(GameEngine.viewX + 4 + barX, GameEngine.viewY + 160 - 9, 2, 3);
					}
				}
				// While the beam is active it is drawn one pixel column at a time, whiter at the
				// centre, and beamTimer drops by 4 per frame until 0.
				if (GameEngine.beamTimer > 0) {
					bbg.setClip(0, 0, 176, 208);
					bbg.clipRect(GameEngine.viewX, GameEngine.viewY, 160, 160);
					// Draw beam
					if (GameEngine.player.posY > 16) {
						// halfBeamWidth must be at least 1, since it divides the colour step, and
						// at most 9 to stay within beamWidthSteps.
						int halfBeamWidth = GameEngine.beamWidth / 2;
						for (int beamX = -halfBeamWidth; beamX <= halfBeamWidth; beamX++) {
							int distance = Math.abs(beamX);
							bbg.setColor(255, 255 - distance * 86 / halfBeamWidth, 255 - distance * 255 / halfBeamWidth);
							// Each column reaches from the top of the view to 16 pixels above the
							// player, minus the edge step that rounds the beam's tip.
							bbg.fillRect(GameEngine.viewX + GameEngine.player.posX + beamX, GameEngine.viewY, 1, GameEngine.player.posY - 16 - beamWidthSteps[beamX + 9]);
						}
					}
					GameEngine.beamTimer -= 4;
					if (GameEngine.beamTimer < 0)
						GameEngine.beamTimer = 0;
				}
				else {
					if (GameEngine.chargeLevel > 0) {
						int imageSize = 16;
						int glowHeight = 16;
	                    int glowY = GameEngine.player.posY - GameEngine.player.width;
						if (glowY < 0) {
							glowHeight += glowY;
							glowY = 0;
						}
	                    // Without the beam, any charge shows a 16-pixel glow above the player,
	                    // cycling frames 3, 2, 1, 0 of image 25 as chargeLevel rises, trimmed at
	                    // the top of the view.
	                    GameEngine.drawRegion(bbg, 25, GameEngine.viewX + GameEngine.player.posX - (imageSize / 2), glowY + GameEngine.viewY, (3 - GameEngine.chargeLevel % 4) * imageSize, 0, imageSize, glowHeight);
					}
				}
				if (GameEngine.debugMode) {
					bbg.setColor(255, 0, 0);
					bbg.setClip(0, 0, 176, 208);
					bbg.clipRect(0, 0, 176, 208);
					bbg.drawString("" + GameEngine.playTime, 20, 50, 0);
					bbg.drawString("" + debugValue, 20, 65, 0);
				}
				// The level must have at least one briefing line here, since the number of line
				// pairs divides briefingDuration.
				if (GameEngine.briefingShown) {
					int messageLines = (briefingMessages[GameEngine.level].length + 1) / 2;
					int lineHeight = GameEngine.briefingDuration / messageLines;
					// Two new lines are rendered into briefingImage whenever briefingTimer is
					// non-negative, then the timer is pushed back by one share of the duration;
					// the scroll step refills it, so 5 lines over a duration of 300 show three
					// pairs 100 scroll units apart.
					if (GameEngine.briefingTimer >= 0 && GameEngine.briefingLine < briefingMessages[GameEngine.level].length) {
						GameEngine.briefingTimer -= lineHeight;
						Graphics textg = GameEngine.briefingImage.getGraphics();
						textg.setColor(0, 0, 0);
						textg.setClip(0, 0, 176, 208);
						textg.clipRect(0, 0, GameEngine.briefingImage.getWidth(), GameEngine.briefingImage.getHeight());
						textg.fillRect(0, 0, GameEngine.briefingImage.getWidth(), GameEngine.briefingImage.getHeight());
						GameEngine.drawRegion(textg, 47, 5, 2, 0, 18 * portraitFrame, 26, 18);
						GameEngine.drawText(textg, briefingMessages[GameEngine.level][GameEngine.briefingLine], 35, 0, 1);
						if (GameEngine.briefingLine + 1 < briefingMessages[GameEngine.level].length)
							GameEngine.drawText(textg, briefingMessages[GameEngine.level][GameEngine.briefingLine + 1], 35, 12, 1);
						GameEngine.briefingLine += 2;
					}
					bbg.setClip(0, 0, 176, 208);
					bbg.clipRect(GameEngine.viewX, GameEngine.viewY, 160, 160);
					GameEngine.drawImageRegion(bbg, GameEngine.briefingImage, GameEngine.viewX, GameEngine.viewY + 40, 0, 0, 160, 160);
					GameEngine.briefingTimer += GameEngine.scrollStep;
				}
				// The title is centred on a width of 53 pixels, or 67 with a suffix: "LEVEL" at
				// (160 - 53) / 2 = 53 and the digit 44 pixels later.
				if (GameEngine.levelTitleShown) {
					int levelSuffix = GameEngine.levelNames[GameEngine.level][1];
					int titleWidth = 53;
					if (levelSuffix != 0)
						titleWidth += 14;
					int titleX = (160 - titleWidth) / 2;
					int titleY = GameEngine.viewY + 80;
					GameEngine.drawRegion(bbg, 64, GameEngine.viewX + 44, titleY - 16, 214, 0, 71, 13);
					// LEVEL
					GameEngine.drawRegion(bbg, 64, GameEngine.viewX + titleX, titleY, 83, 0, 35, 13);
					titleX += 44;
					// Level number
					GameEngine.drawRegion(bbg, 64, GameEngine.viewX + titleX, titleY, 0 + 9 * (GameEngine.levelNames[GameEngine.level][0] - 1), 0, 9, 13);
					titleX += 9;
					// Level letter suffix
					if (levelSuffix != 0) {
						if (levelSuffix == 1)
							GameEngine.drawRegion(bbg, 64, GameEngine.viewX + titleX, titleY, 54, 0, 14, 13);
						else
							GameEngine.drawRegion(bbg, 64, GameEngine.viewX + titleX, titleY, 68, 0, 15, 13);
					}
				}
				// Mode 2 renders two frames into the back buffer: it drops to 1 here, and the next
				// frame switches to the pause state 6 and stops using the buffer.
				if (GameEngine.backBufferMode == 1) {
					GameEngine.gameState = 6;
					GameEngine.backBufferMode = 0;
				}
				else if (GameEngine.backBufferMode == 2)
					GameEngine.backBufferMode = 1;
				
				GameEngine.drawRegion(bbg, 66, 166, 201, 0, 0, 10, 6);
				if (GameEngine.pauseMenu > 0) {
					drawPauseMenu(bbg);
					GameEngine.drawRegion(bbg, 66, 166, 201, 0, 0, 9, 6);
				}
			break;
			// Shows whichever error texts the engine has set, on a white screen.
			case 3:
				// error screen
				bbg.setClip(0, 0, 176, 208);
				bbg.clipRect(0, 0, 176, 208);
				bbg.setColor(255, 255, 255);
				bbg.fillRect(0, 0, 176, 208);
				bbg.setColor(0, 0, 0);
				if (GameEngine.errorMessage != null)
					bbg.drawString(GameEngine.errorMessage, 0, GameEngine.viewY, 0);
				if (GameEngine.errorDetail != null)
					bbg.drawString(GameEngine.errorDetail, 0, GameEngine.viewY + 20, 0);
			break;
			case 5:
				// Screen 0 is the main menu; it first shows the sound question and then any
				// pending quit confirmation before the menu itself.
				switch (GameEngine.screen) {
					case 0: {
						gameStarted = false;
						
						if (!soundMenuDone) {
							bbg.setColor(0, 0, 0);
							bbg.setClip(0, 0, 176, 208);
							bbg.fillRect(0, 0, 176, 208);
							drawBackground(bbg);
							int _prompt1X = (176 - measureText(promptTexts[0])) / 2;
							GameEngine.drawText(bbg, promptTexts[0], _prompt1X, 94, 1);
							
							GameEngine.drawText(bbg, promptTexts[1], 3, 194, 1);
							int _prompt3X = 172 - measureText(promptTexts[2]);
							GameEngine.drawText(bbg, promptTexts[2], _prompt3X, 194, 1);
							// Key bit 32 answers no and turns sound off, key bit 16 answers yes
							// and starts music 9; any other key leaves the prompt up and skips
							// drawing the menu this frame.
							if ((GameEngine.keys & 32) != 0) {
								soundMenuDone = true;
								GameEngine.soundOff = true;
							}
							else {
								if ((GameEngine.keys & 16) == 0)
									break;
								soundMenuDone = true;
								GameEngine.soundOff = false;
								GameEngine.playMusic(9);
							}
						}
						// Bit 32 dismisses the question; bit 16 moves to state 2, and any other
						// key keeps the question up.
						if (!gameQuitHidden) {
							bbg.setColor(0, 0, 0);
							bbg.setClip(0, 0, 176, 208);
							bbg.fillRect(0, 0, 176, 208);
							drawBackground(bbg);
							int _prompt1X = (176 - measureText(promptTexts[3])) / 2;
							GameEngine.drawText(bbg, promptTexts[3], _prompt1X, 94, 1);
							
							GameEngine.drawText(bbg, promptTexts[1], 3, 194, 1);
							int _prompt3X = 172 - measureText(promptTexts[2]);
							GameEngine.drawText(bbg, promptTexts[2], _prompt3X, 194, 1);
							if ((GameEngine.keys & 32) != 0)
								gameQuitHidden = true;
							else {
								if ((GameEngine.keys & 16) == 0)
									break;
								gameQuitHidden = true;
								GameEngine.gameState = 2;
							}
						}
						// The arrows sit 43 pixels from the edges, or 23 around the wider
						// more-games label, and move outward by up to 5 pixels as cursorBounce
						// cycles 0..10.
						int menuY = 170;
						int _menuSpacing = 43;
						if (GameEngine.menuIndex == 7)
							_menuSpacing -= 20;
						GameEngine.drawRegion(bbg, 38, 0, 0, 0, 0, 176, 208);
						GameEngine.drawRegion(bbg, 13, _menuSpacing - GameEngine.cursorBounce / 2, menuY, 0, 0, 7, 11);
						GameEngine.drawRegion(bbg, 13, 176 - _menuSpacing - 7 + GameEngine.cursorBounce / 2, menuY, 7, 0, 7, 11);
						GameEngine.cursorBounce += 1;
						if (GameEngine.cursorBounce > 10)
							GameEngine.cursorBounce = 0;
						// After each move, image 16 is shown in place of the item label for 4
						// frames.
						if (GameEngine.menuHintTimer > 0) {
							GameEngine.drawRegion(bbg, 16, 63, menuY, 0, 0, 50, 12);
							GameEngine.menuHintTimer -= 1;
						}
						else {
							int _cursorWidth = 0, _cursorX = 0;
							switch (GameEngine.menuIndex) {
								case 0:
									_cursorX = 387;
									_cursorWidth = 33;
									break;
								case 1:
									_cursorX = 38;
	    	 						_cursorWidth = 42;
									break;
								case 2:
									_cursorX = 632;
									_cursorWidth = 37;
									break;
								case 3:
									_cursorX = 582;
									_cursorWidth = 50;
									break;
								case 4:
									_cursorX = 420;
									_cursorWidth = 46;
									break;
								case 5:
									_cursorX = 466;
									_cursorWidth = 41;
									break;
								case 6:
									_cursorX = 151;
									_cursorWidth = 52;
									break;
								default:
									break;
							}
							// Item 7 is the more-games entry drawn from its own images; the "new"
							// badge blinks above it until the page has been visited once.
							if (GameEngine.menuIndex == 7) {
								try {
									if (moreGamesImage == null) {
										moreGamesImage = Image.createImage("/get_moregames.png");
									}
									
									blinkTimer++;
									if (blinkTimer >= 120) {
										blinkTimer = 0;
									}
									
									if (!moreGamesVisited && blinkTimer % 12 < 8) {
										if (newBadgeImage == null) {
											newBadgeImage = Image.createImage("/new.png");
										}
										GameEngine.drawImageRegion(bbg, newBadgeImage,
											(176 - newBadgeImage.getWidth()) / 2,
											menuY - newBadgeImage.getHeight() - 6,
											0, 0, newBadgeImage.getWidth(), 11);
									}
									
									GameEngine.drawImageRegion(bbg, moreGamesImage,
											(176 - moreGamesImage.getWidth()) / 2,
											menuY + 0,
											0, 0, moreGamesImage.getWidth(), 11);
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							else
								GameEngine.drawRegion(bbg, 43, (176 - _cursorWidth) / 2, menuY, _cursorX, 0, _cursorWidth, 11);
						}
						// Keys are ignored while transitionTimer is above zero, so the key that
						// closed another screen does not also trigger a menu item; the timer
						// decreases every frame and may go negative.
						if (transitionTimer <= 0) {
							if ((GameEngine.keys & GameEngine.rightKeys[GameEngine.keyLayout]) != 0)
							{
								GameEngine.menuHintTimer = 4;
								// Entry 7 sits between entries 3 and 4 when moving left or right;
								// the other entries wrap within 0..menuItemCount - 2.
								if (GameEngine.menuIndex == 3)
									GameEngine.menuIndex = 7;
								else if (GameEngine.menuIndex == 7)
									GameEngine.menuIndex = 4;
								else {
									GameEngine.menuIndex += 1;
									if (GameEngine.menuIndex == GameEngine.menuItemCount - 1)
										GameEngine.menuIndex = 0;
								}
							}
							else if ((GameEngine.keys & GameEngine.leftKeys[GameEngine.keyLayout]) != 0)
							{
								GameEngine.menuHintTimer = 4;
								if (GameEngine.menuIndex == 4)
									GameEngine.menuIndex = 7;
								else if (GameEngine.menuIndex == 7)
									GameEngine.menuIndex = 3;
								else {
									GameEngine.menuIndex -= 1;
									if (GameEngine.menuIndex < 0)
										GameEngine.menuIndex = GameEngine.menuItemCount - 1 - 1;
								}
							}
							else if (GameEngine.keys != 0) {
								// Any other key opens the screen mapped to the current entry and
								// runs that screen's setup; the entry index is reset so the next
								// screen starts at its first item.
								GameEngine.screen = GameEngine.menuScreens[GameEngine.menuIndex];
								GameEngine.menuHintTimer = 0;
								GameEngine.menuIndex = 0;
								if (GameEngine.screen == 1)
									GameEngine.menuIndex = 1;
								else if (GameEngine.screen == 4) {
									animCounter = 0;
									highScoreSlot = -1;
								}
								else if (GameEngine.screen == 11)
								{
									menuSelection = GameEngine.controlScheme;
									stateFrame = 0;
								}
								else if (GameEngine.screen == 2)
								{
									stateFrame = 0;
									savedSoundOff = GameEngine.soundOff;
									savedEffectsOn = GameEngine.effectsOn;
									menuSelection = 0;
								}
								else if (GameEngine.screen == -1)
								{
									// Screen -1 is the quit entry: it only raises the quit
									// confirmation and stays on the main menu, with 3 frames of
									// key lockout.
									gameQuitHidden = false;
									GameEngine.screen = 0;
									transitionTimer = 3;
								}
								else if (GameEngine.screen == 3)
									creditsScroll = 0;
								else if (GameEngine.screen == 12) { // more games
									// Entering the page stores the visited flag once and loads all
									// its images; a missing image only prints a message.
									GameEngine.menuIndex = 7;
									if (!moreGamesVisited) {
										moreGamesVisited = true;
										saveMoreGamesFlag();
									}
									try {
										logoImage = Image.createImage("/logo.png");
										leftArrowNormal = Image.createImage("/4blue.png");
										leftArrowSelected = Image.createImage("/4red.png");
										rightArrowNormal = Image.createImage("/6blue.png");
										rightArrowSelected = Image.createImage("/6red.png");
										portalImage = Image.createImage("/IGP0.png");
										moreGamesMenuImage = Image.createImage("/mg_menu.png");
									} catch (Exception e) { System.out.println("Load Error: image file not found"); }
									portalUrlEnabled = new boolean[4];
									portalUrls = new String[4];
									portalUrls[0] = GloftSSE2.instance.getAppProperty("URL-ASP2");
									portalUrls[1] = GloftSSE2.instance.getAppProperty("URL-PPTT");
									portalUrls[2] = GloftSSE2.instance.getAppProperty("URL-RF06");
									portalUrls[3] = GloftSSE2.instance.getAppProperty("URL-OPERATOR");
									for (int i = 0; i < 4; i++) {
										// A URL counts only if it is present, not blank and not
										// "no" in any case, so a missing property disables that
										// page's link.
										if (portalUrls[i] == null || portalUrls[i].trim().length() <= 0 || portalUrls[i].trim().toLowerCase().compareTo("no") == 0) {
											portalUrlEnabled[i] = false;
										}
										else
											portalUrlEnabled[i] = true;
									}
									portalIndex = 0;
									portalState = -1;
									portalMoveTimer = 0;
									portalMoveDir = 0;
								}
							}
						}
						transitionTimer -=1;
						GameEngine.drawRegion(bbg, 66, 166, 201, 0, 0, 9, 6);	
						break;
					}
					// Plane type 0 is used only for level 4; this screen then either starts a
					// fresh game at level 5 with 3 lives and 1 bomb or requests loading the next
					// level, and both paths wait on screen 5.
					case 1:
						if (GameEngine.level == 4)
							GameEngine.planeType = 0;
						else
							GameEngine.planeType = 1;
						if (!gameStarted) {
							// new game
							gameStarted = true;
							GameEngine.screen = 5;
							GameEngine.levelLoadPending = true;
							GameEngine.levelReset = true;
							GameEngine.lives = 3;
							GameEngine.bombs = 1;
							GameEngine.rankPoints = 0;
							GameEngine.medals = 0;
							GameEngine.bonusCount = 0;
							GameEngine.score = 0;
							GameEngine.loadProgress = 0;
							GameEngine.level = 5;
						}
						else {
							GameEngine.screen = 5;
							GameEngine.levelLoadPending = true;
							GameEngine.loadProgress = 0;
							GameEngine.levelReset = true;
							GameEngine.loading = true;
							System.gc();
						}
						GameEngine.drawRegion(bbg, 66, 166, 201, 0, 0, 10, 6);
						break;
					case 2:
						// After the cheat code, cheatCooldown counts down from 10 and every odd
						// value blacks out the screen, giving five flashes before the options
						// reappear.
						if (cheatCooldown > 0)
							cheatCooldown -= 1;
						if (cheatCooldown % 2 == 1) {
							// screen flashes after the cheat code
							bbg.setColor(0, 0, 0);
							bbg.setClip(0, 0, 176, 208);
							bbg.clipRect(0, 0, 176, 208);
							bbg.fillRect(0, 0, 176, 208);
						}
						else {
							// The first frame of the screen clears the cheat sequence so an old
							// partial entry cannot complete it.
							if (stateFrame == 0) {
								cheatKeyIndex = 0;
								cheatLastPressTime = 0;
								cheatCooldown = 0;
							}
							// Only the current mask advances the sequence; if it is not pressed
							// and more than 1000 ms passed since the last step, the sequence
							// restarts from the first key.
							if ((GameEngine.keys & cheatKeyMasks[cheatKeyIndex]) != 0) {
								cheatKeyIndex++;
								cheatLastPressTime = System.currentTimeMillis();
							}
							else if (System.currentTimeMillis() - cheatLastPressTime > 1000) {
								cheatKeyIndex = 0;
							}
							
							if (cheatKeyIndex == 4) {
								GameEngine.cheatMode = !GameEngine.cheatMode;
								cheatKeyIndex = 0;
								cheatCooldown = 10;
							}
							// The options screen is cached in the back buffer on the first frame
							// and on selection changes, then copied to the screen each frame.
							if (stateFrame == 0)
								drawOptionsMenu(backBuffer.getGraphics());
							GameEngine.drawImageRegion(bbg, backBuffer, 0, 0, 0, 0, 176, 208);
							if (savedEffectsOn) {
								for (int i = 12; i < 44; i+=16) {
									GameEngine.drawRegion(bbg, 22, 130, i + (15 - (stripeScroll % 16)), 0, 0, 2, 6);
									GameEngine.drawRegion(bbg, 22, 132, i + (15 - (stripeScroll % 16)), 0, 0, 2, 6);
								}
								stripeScroll += 6;
							}
							GameEngine.drawRegion(bbg, 6, 116, 60, 96, 32, 32, 32);
							int prevSelection = menuSelection;
							// Left and right swap between the two choices of a row by flipping bit
							// 0 (0 and 1, 2 and 3, 4 and 5).
							if ((GameEngine.keys & (GameEngine.leftKeys[GameEngine.keyLayout] | GameEngine.rightKeys[GameEngine.keyLayout])) != 0)
								menuSelection ^= 1;
							else if ((GameEngine.keys & GameEngine.upKeys[GameEngine.keyLayout]) != 0) {
								// Up moves from the buttons to the sound row and from there to the
								// effects row, landing on the currently chosen value; down goes
								// back the same way, with 2 going to 0 and 3 to 1.
								if (menuSelection < 4) {
									if (menuSelection < 2) {
										if (savedSoundOff)
											menuSelection = 3;
										else
											menuSelection = 2;
									}
									else if (savedEffectsOn)
										menuSelection = 4;
									else
										menuSelection = 5;
								}
							}
							else if ((GameEngine.keys & GameEngine.downKeys[GameEngine.keyLayout]) != 0) {
								if (menuSelection > 1) {
									if (menuSelection > 3) {
										if (savedSoundOff)
											menuSelection = 3;
										else
											menuSelection = 2;
									}
									else
										menuSelection = menuSelection - 2;
								}
							}
							else if (GameEngine.keys != 0)
							switch (menuSelection) {
								// Selection 0 applies the working copies to the engine and saves
								// them; selection 1 returns without applying them.
								case 0:
									GameEngine.screen = 0;
									transitionTimer = 1;
									GameEngine.menuIndex = 0;
						  			GameEngine.effectsOn = savedEffectsOn;
									GameEngine.soundOff = savedSoundOff;
									saveScores();
									break;
								case 1:
									GameEngine.screen = 0;
									GameEngine.menuIndex = 0;
									transitionTimer = 1;
									break;
								default:
									break;
							}
							// Landing on a value selects it at once, so moving to selection 5
							// turns effects off in the working copy.
							switch (menuSelection) {
								case 2:
									savedSoundOff = false;
									break;
								case 3:
									savedSoundOff = true;
									break;
								case 4:
									savedEffectsOn = true;
									break;
								case 5:
									savedEffectsOn = false;
									break;
								default:
									break;
							}
							if (prevSelection != menuSelection)
								drawOptionsMenu(backBuffer.getGraphics());
							stateFrame += 1;
						}
						break;
					case 3:
						// The first frame caches the background and starts the 5-second timer for
						// the about text; creditsScroll keeps counting during those 5 seconds.
						if (creditsScroll == 0) {
							drawBackground(backBuffer.getGraphics());
							screenStartTime = System.currentTimeMillis();
						}
						
						if (System.currentTimeMillis() - screenStartTime < 5000) {
							GameEngine.drawImageRegion(bbg, backBuffer, 0, 0, 0, 0, 176, 208);
							int y = (208 - aboutLines.length * 12 - 24) / 2;
							for (int i = 0; i < aboutLines.length; i++) {
								GameEngine.drawText(bbg, aboutLines[i], (176 - measureText(aboutLines[i])) / 2, y + i * 12, 1);
							}
						}
						else {
							GameEngine.drawImageRegion(bbg, backBuffer, 0, 0, 0, 0, 176, 208);
							// Fifteen 12-pixel rows scroll one pixel per frame; rows with a
							// negative index stay blank, so at creditsScroll 24 the first name
							// appears on row 13, and the list repeats through the modulo.
							int currentName = creditsScroll / 12 - 15;
							for (int i = 0; i < 15; i++) {
								if (currentName >= 0) {
									currentName %= creditNames.length;
									GameEngine.drawText(bbg, creditNames[currentName], (176 - measureText(creditNames[currentName])) / 2, 12 + i * 12 + (11 - creditsScroll % 12), 1);
								}
								currentName += 1;
							}
						}
						
						if(GameEngine.keys != 0)
						{
							GameEngine.menuIndex = 0;
							GameEngine.screen = 0;
							transitionTimer = 3;
						}
						
						creditsScroll += 1;
						GameEngine.drawRegion(bbg, 66, 166, 201, 0, 0, 10, 6);
						break;
					case 4: {
						// The background is cached on the first frame; the title then slides up 2
						// pixels per frame from y 176 and stops at y 16.
						if (animCounter == 0)
							drawBackground(backBuffer.getGraphics());
						GameEngine.drawImageRegion(bbg, backBuffer, 0, 0, 0, 0, 176, 208);
						int y = 16 + (160 - animCounter * 2);
						if (y < 16)
							y = 16;
						GameEngine.drawRegion(bbg, 64, 49, y, 332, 0, 78, 13);
						y += 22;
						// Up to eight rows, 20 pixels apart, are drawn while they stay above y
						// 188, so rows appear one by one as the title slides up.
						for (int i = 0; i < 8 && y < 188; y += 20, i++) {
							int x = 14;
							GameEngine.drawRegion(bbg, 47, x, y - 4, 0, 18, 26, 18);
							String scoreString = "";
							int scoreTemp = GameEngine.highScores[i];
							for (int k = 0; k < 5; k++) {
								scoreString = scoreTemp % 10 + scoreString;
								scoreTemp /= 10;
							}
							x = x + 33;
							// the newly entered score blinks
							if (i == highScoreSlot && animCounter % 2 == 0 || i != highScoreSlot) {
								String levelName = "lv" + GameEngine.levelNames[GameEngine.highScoreLevels[i]][0];
								if (GameEngine.levelNames[GameEngine.highScoreLevels[i]][1] == 1)
									levelName += "A";
								else if (GameEngine.levelNames[GameEngine.highScoreLevels[i]][1] == 2)
									levelName += "B";
								GameEngine.drawText(bbg, "" + GameEngine.highScoreNames[i], x, y, 1);
								x += 40;
								GameEngine.drawText(bbg, levelName, x, y, 1);
								x += 40;
								GameEngine.drawText(bbg, scoreString, x, y, 1);
							}
						}
						animCounter += 1;
						if (GameEngine.keys != 0) {
							GameEngine.screen = 0;
							transitionTimer = 3;
							GameEngine.menuIndex = 0;
							if (gameStarted)
								GameEngine.playMusic(9);
						}
						GameEngine.drawRegion(bbg, 66, 166, 201, 0, 0, 10, 6);
						break;
					}
					case 5:
						// Waits for the engine to finish loading, then starts play with a full HUD
						// redraw.
						if (!GameEngine.loading) {
							GameEngine.gameState = 1;
							GameEngine.hudDirty = true;
						}
						break;
					case 6:
						// A single pass that starts music 1 and moves on to the stage-clear
						// screen.
						GameEngine.screen = 7;
						GameEngine.playMusic(1);
						endingStep++;
						GameEngine.drawRegion(bbg, 66, 166, 201, 0, 0, 10, 6);
						break;
					case 7: {
						// stage clear statistics
						drawBackground(bbg);
						// Lists shot-down count, kill rate when enemies exist, score, rank, medal
						// count and up to four rows of medal icons.
						int y = 16;
						int lineHeight = 14;
						int medalSpacing = 12;
						int medalSize = 16;
						int margin = 16;
						GameEngine.drawText(bbg, "Stage clear!", (176 - measureText("Stage clear!")) / 2, y, 1);
						y += lineHeight;
						GameEngine.drawText(bbg, "Congratulations!", (176 - measureText("Congratulations!")) / 2, y, 1);
						y += lineHeight * 2;
						GameEngine.drawText(bbg, "* Shot Down:", margin, y, 1);
						String killsText = "" + GameEngine.kills;
						GameEngine.drawText(bbg, killsText, 176 - margin - measureText(killsText), y, 1);
						y += lineHeight;
						if (GameEngine.enemyTotal > 0) {
							GameEngine.drawText(bbg, "* Kill Rate:", margin, y, 1);
							String rateText;
							if (GameEngine.enemyTotal == 0)
								rateText = "0%";
							else
								rateText = GameEngine.kills * 100 / GameEngine.enemyTotal + "%";
							GameEngine.drawText(bbg, rateText, 176 - margin - measureText(rateText), y, 1);
							y += lineHeight;
						}
						GameEngine.drawText(bbg, "* Score:", margin, y, 1);
						String scoreText = "" + GameEngine.score;
						GameEngine.drawText(bbg, scoreText, 176 - margin - measureText(scoreText), y, 1);
						y += lineHeight;
						GameEngine.drawText(bbg, "* Rank:", margin, y, 1);
						int rank;
						// Rank bands are 25 points wide: 60 rank points fall under 75 and give
						// index 2.
						if (GameEngine.rankPoints < 25)
							rank = 0;
						else if (GameEngine.rankPoints < 50)
							rank = 1;
						else if (GameEngine.rankPoints < 75)
							rank = 2;
						else if (GameEngine.rankPoints < 100)
							rank = 3;
						else
							rank = 4;
						String rankText = rankNames[rank];
						GameEngine.drawText(bbg, rankText, 176 - margin - measureText(rankText), y, 1);
						y += lineHeight;
						GameEngine.drawText(bbg, "* Medals:", margin, y, 1);
						String medalsText = "" + GameEngine.medals;
						GameEngine.drawText(bbg, medalsText, 176 - margin - measureText(medalsText), y, 1);
						y += lineHeight + lineHeight / 6;
						// at most four rows of medal icons
						int medalsPerRow = (176 - margin * 2) / medalSpacing;
						// (176 - 32) / 12 = 12 medals per row, so at most 48 icons are drawn, with
						// rows 17 pixels apart.
						int medalCount = GameEngine.medals;
						if (medalCount > medalsPerRow * 4)
							medalCount = medalsPerRow * 4;
						// Centres a row of 12 icons: (176 - (11 * 12 + 16)) / 2 = 14.
						int medalX = (176 - ((medalsPerRow - 1) * medalSpacing + medalSize)) / 2;
						for (int i = 0; i < medalCount; i++) {
							GameEngine.drawRegion(bbg, 17, medalX + i % medalsPerRow * medalSpacing, y + i / medalsPerRow * 17, 8 * medalSize, 0, medalSize, medalSize);
						}
						if (GameEngine.keys != 0) {
							if (GameEngine.level < 11) {
								// After levels 2, 4, 5, 7 and 9 the next level goes through screen
								// 1, which also sets the plane type; other levels below 11 load
								// directly, and level 11 or higher leads to the victory screen.
								if (GameEngine.level != 2 && GameEngine.level != 4 && GameEngine.level != 5 && GameEngine.level != 7 && GameEngine.level != 9) {
									GameEngine.screen = 5;
									GameEngine.levelLoadPending = true;
									GameEngine.loadProgress = 0;
									GameEngine.levelReset = true;
									GameEngine.loading = true;
									System.gc();
								}
								else
									GameEngine.screen = 1;
							}
							else {
								GameEngine.screen = 9;
								victoryScroll = 0;
								victoryLine = 0;
								victorySlide = 0;
							}
						}
						GameEngine.drawRegion(bbg, 66, 166, 201, 0, 0, 10, 6);
						break;
					}
					case 8: {
						// high score name entry
						int textWidth;
						int lineSpace = 15;
						int y = 16;
						y += lineSpace * 8 + 20;
						int tempY = 16;
						int shieldX = 77;
						int tilesX = 76;
						// The full screen is drawn only on the first frame; both this path and
						// later frames place the name at y 156.
						if (animCounter == 0) {
							drawBackground(bbg);
							GameEngine.drawRegion(bbg, 64, 49, tempY, 332, 0, 78, 13);
							tempY += lineSpace * 3;
							textWidth = measureText("Congratulations!");
							GameEngine.drawText(bbg, "Congratulations!", (176 - textWidth) / 2, tempY, 1);
							tempY += lineSpace;
							textWidth = measureText("Your score is in the");
							GameEngine.drawText(bbg, "Your score is in the", (176 - textWidth) / 2, tempY, 1);
							tempY += lineSpace;
							String temp;
							String positionStr = "" + (highScoreSlot + 1);
							// Builds the ordinal of the 1-based position: 1st, 2nd, 3rd, and "th"
							// for every other value.
							switch (highScoreSlot + 1) {
								case 1:
									temp = positionStr + "st";
									break;
								case 2:
									temp = positionStr + "nd";
									break;
								case 3:
									temp = positionStr + "rd";
									break;
								default:
									temp = positionStr + "th";
									break;
							}
							textWidth = measureText(temp);
							GameEngine.drawText(bbg, temp, (176 - textWidth) / 2, tempY, 1);
							tempY += lineSpace;
							textWidth = measureText("position!");
							GameEngine.drawText(bbg, "position!", (176 - textWidth) / 2, tempY, 1);
							tempY += lineSpace;
							
							GameEngine.drawRegion(bbg, 47, shieldX, tempY, 0, 18 * GameEngine.planeType, 26, 18);
							tempY += 18 + 2;
							tempY += lineSpace;
							y = tempY;
						}
						// redraw the background tiles behind the name
						int sx = tilesX / 8;
						// Only the 7 by 2 block of background tiles behind the name, from column 9
						// to 15, is restored each frame before the letters are redrawn.
						int ex = (tilesX + 7 * 8) / 8;
						int sy = y / 8;
						int ey = y / 8 + 2;
						
						for (int i = sx; i < ex; i++) {
							for (int j = sy; j < ey; j++) {
								GameEngine.drawRegion(bbg, 29, i * 8, j * 8, 8 * backgroundTiles[j * 22 + i], 0, 8, 8);
							}
						}
						GameEngine.drawText(bbg, "Your name:", (176 - measureText("Your name:")) / 2, y - 12, 1);
						int x = 60;
						GameEngine.drawText(bbg, "* ", x, y, 1);
						GameEngine.drawText(bbg, " ", x + 8, y, 1);
						x += 16;
						String name = new String(nameChars, 0, nameChars.length);
						for (int i = 0; i < 3; i++) {
	   						// The letter under the cursor is hidden for 4 of every 8 frames.
	   						if (i != nameCursor || animCounter % 8 < 4)
	   							GameEngine.drawText(bbg, name.substring(i, i + 1), x, y, 1);
	   						x += 8;
	   					}
						GameEngine.drawText(bbg, " ", x, y, 1);
						GameEngine.drawText(bbg, "*", x + 8, y, 1);
						// Left and right move the cursor within 0..2; up and down cycle the letter
						// through A to Z with wrap-around.
						if ((GameEngine.keys & GameEngine.leftKeys[GameEngine.keyLayout]) != 0) {
							if (nameCursor > 0)
								nameCursor--;
						}
						else if ((GameEngine.keys & GameEngine.rightKeys[GameEngine.keyLayout]) != 0 && nameCursor < 2) {
							nameCursor++;
						}
						else if ((GameEngine.keys & GameEngine.upKeys[GameEngine.keyLayout]) != 0) {
							if (nameChars[nameCursor] == 'Z')
								nameChars[nameCursor] = 'A';
							else
								nameChars[nameCursor]++;
						}
						else if ((GameEngine.keys & GameEngine.downKeys[GameEngine.keyLayout]) != 0) {
							if (nameChars[nameCursor] == 'A')
								nameChars[nameCursor] = 'Z';
							else
								nameChars[nameCursor]--;
						}
						else if (GameEngine.keys != 0) {
							// Any other key confirms the letter; after the third the table is
							// saved and screen 4 opens.
							nameCursor++;
							if (nameCursor == 3) {
								saveScores();
								GameEngine.screen = 4;
								// -1 becomes 0 after the increment below, so the table screen
								// caches its background and restarts its slide.
								animCounter = -1;
							}
						}
						// The table entry is rewritten every frame so the saved name matches what
						// is shown.
						GameEngine.highScoreNames[highScoreSlot] = new String(nameChars);
						animCounter += 1;
						break;
					}
					case 9:
						if (victoryScroll >= 0) {
							bbg.setColor(0, 0, 0);
							bbg.setClip(0, 0, 176, 208);
							bbg.clipRect(0, 0, 176, 208);
							bbg.fillRect(0, 0, 176, 208);
							//draw planes
							GameEngine.drawRegion(bbg, 2, 20, victorySlide * 2 - 32, 128, 0, 32, 32);
							// The two planes slide in from opposite edges, 2 pixels per frame.
							GameEngine.drawRegion(bbg, 2, 124, 208 - victorySlide * 2, 0, 0, 32, 32);
							victorySlide += 1;
							
							// Draw end text
							int currentText = victoryLine;
							// Lines start victoryScroll % 12 pixels above the top and advance
							// every 12 pixels of scroll.
							int currentYPos = -(victoryScroll % 12);
							while (currentYPos < 208 && currentText < victoryText.length) {
								GameEngine.drawText(bbg, victoryText[currentText], (176 - measureText(victoryText[currentText])) / 2, currentYPos, 1);
								currentText += 1;
								currentYPos += 12;
							}
							// Once the last line fits on screen the scroll stops, victoryScroll
							// becomes -1 and a 5-second timer starts.
							if (currentText == victoryText.length) {
								// scrolled through everything
								victoryScroll = -1;
								screenStartTime = System.currentTimeMillis();
							}
							else {
								victoryScroll++;
								if (victoryScroll % 12 == 0)
									victoryLine += 1;
							}
						}
						// A key after the first 10 frames, or at the end, or 5 seconds after the
						// end moves on; gameOverTimer 10000 makes state 7 skip its animation and
						// go straight to the high score check.
						if (GameEngine.keys != 0 && (victoryScroll > 10 || victoryScroll == -1) || (victoryScroll == -1 && System.currentTimeMillis() - screenStartTime > 5000)) {
							GameEngine.gameOverTimer = 10000;
							GameEngine.gameState = 7;
							GameEngine.level = 10;
						}
						break;
					
					case 10:
						drawBackground(bbg);
						GameEngine.drawRegion(bbg, 64, 59, 9, 410, 0, 58, 13);
						// Control scheme 0 shows controlsHelpTouch, scheme 4 shows
						// controlsHelpKey7 and every other scheme shows controlsHelpDefault.
						if (GameEngine.controlScheme == 0) {
							for (int i = 0; i < controlsHelpTouch.length; i++) {
								GameEngine.drawText(bbg, controlsHelpTouch[i], (176 - measureText(controlsHelpTouch[i])) / 2, 29 + i * 12, 1);
							}
						}
						else if(GameEngine.controlScheme == 4)
						{
							for (int i = 0; i < controlsHelpKey7.length; i++) {
								GameEngine.drawText(bbg, controlsHelpKey7[i], (176 - measureText(controlsHelpKey7[i])) / 2, 29 + i * 12, 1);
							}
						}
						else {
							for (int i = 0; i < controlsHelpDefault.length; i++) {
								GameEngine.drawText(bbg, controlsHelpDefault[i], (176 - measureText(controlsHelpDefault[i])) / 2, 29 + i * 12, 1);
							}
						}
						if (GameEngine.keys != 0) {
							GameEngine.screen = 0;
							transitionTimer = 3;
						}
						GameEngine.drawRegion(bbg, 66, 166, 201, 0, 0, 10, 6);
						break;
					case 11: {
						if (stateFrame == 0)
						{
							menuSelection = GameEngine.controlScheme;
							drawControlsMenu(backBuffer.getGraphics());
						}
						GameEngine.drawImageRegion(bbg, backBuffer, 0, 0, 0, 0, 176, 208);
						int prevSelection = menuSelection;
						if ((GameEngine.keys & GameEngine.upKeys[GameEngine.keyLayout]) != 0) {
	 							menuSelection--;
	 							if (menuSelection < 0)
	 								menuSelection = 5;
						}
						else if ((GameEngine.keys & GameEngine.downKeys[GameEngine.keyLayout]) != 0) {
							menuSelection++;
							if (menuSelection > 5)
								menuSelection = 0;
						}
						else if ((GameEngine.keys & 0x101030L) != 0)
						{
							// A key in mask 0x101030 confirms: entries 0 to 4 set the control
							// scheme directly and entry 5 asks the engine to detect it, then the
							// result is saved.
							GameEngine.screen = 0;
							if (menuSelection != 5)
								GameEngine.controlScheme = menuSelection;
							else
								GameEngine.detectControls();
							saveScores();
							// Key layout follows the scheme: 0 maps to layout 0, 4 to layout 2,
							// all others to layout 1.
							if (GameEngine.controlScheme == 0)
								GameEngine.keyLayout = 0;
							else if(GameEngine.controlScheme == 4)
								GameEngine.keyLayout = 2;
							else
								GameEngine.keyLayout = 1;
							// On the very first run the menu music starts only after the controls
							// have been chosen.
							if (GameEngine.firstRun)
							{
								GameEngine.firstRun = false;
								GameEngine.playMusic(9);
							}
							transitionTimer = 3;
						}
						if (prevSelection != menuSelection)
							drawControlsMenu(backBuffer.getGraphics());
						stateFrame += 1;
						GameEngine.drawRegion(bbg, 66, 166, 201, 0, 0, 10, 6);
						break;
					}
					case 12: { // more games
						// The blink and arrow bob only advance while browsing.
						if (portalState == -1) {
							blinkTimer++;
							if (blinkTimer >= 120) {
								blinkTimer = 0;
							}
						}
						boolean arrowLeftPressed = false;
						boolean arrowRightPressed = false;
						if (portalMoveTimer > 0) {
							if (portalMoveDir < 0)
								arrowLeftPressed = true;
							else
								arrowRightPressed = true;
							
							// The page changes on the last of the 2 highlight frames, wrapping
							// within 0..3; pages 0 to 2 load their image and page 3 drops it since
							// the logo is shown instead.
							if (portalMoveTimer == 1) {
								portalIndex += portalMoveDir;
								if (portalIndex < 0)
									portalIndex = 3;
								else if (portalIndex >= 4)
									portalIndex = 0;
								
								if (portalIndex < 3) {
									try { portalImage = Image.createImage("/IGP" + portalIndex + ".png"); } catch (Exception e) { System.out.println("Load Error: image file not found"); }
								}
								else {
									portalImage = null;
								}
								
								System.gc();
							}
							
							portalMoveTimer--;
						}
						
						// vertical gradient from the middle of the screen
						int nrOfBlocks = 32;
						// With colorFrom 255 and colorTo 0 only the blue channel is non-zero; it
						// falls by 255 / 32 = 7 per block, and each block is painted above and
						// below row 104 so the gradient mirrors around the middle.
						int colorFrom = 255, colorTo = 0;
						int r_from = (colorFrom & 0x00FF0000) >> 16;
						int g_from = (colorFrom & 0x0000FF00) >> 8;
						int b_from = colorFrom & 0x000000FF;
						int r_to = (colorTo & 0x00FF0000) >> 16;
						int g_to = (colorTo & 0x0000FF00) >> 8;
						int b_to = colorTo & 0x000000FF;
						int rs = (r_from - r_to) / nrOfBlocks;
						int gs = (g_from - g_to) / nrOfBlocks;
						int bs = (b_from - b_to) / nrOfBlocks;
						int _r = r_from;
						int _g = g_from;
						int _b = b_from;
						// Each block is 208 / 32 + 1 = 7 pixels tall, one pixel more than its
						// spacing so no gaps are left between blocks.
						for (int k = 0; k < nrOfBlocks; k++) {
							bbg.setColor((_r << 16) | (_g << 8) | _b);
							bbg.fillRect(0, 104 + 104 * k / nrOfBlocks, 176, 208 / nrOfBlocks + 1);
							bbg.fillRect(0, 104 - 104 * (k + 1) / nrOfBlocks, 176, 208 / nrOfBlocks + 1);
							_r = _r - rs;
							_g = _g - gs;
							_b = _b - bs;
						}
						
						// countLines counts backslashes, which equals the number of lines drawn,
						// so the last page's four-line text is centred at 104 - 4 * 12 / 2 = 80.
						int introTextLineNumber = countLines(introTexts[portalIndex]);
						
						int textHeight = 9;
						int lineSpacing = 3;
						
						bbg.setClip(0, 0, 176, 208);
						if (portalIndex == 3) {
							bbg.drawImage(logoImage, 88, 2, Graphics.TOP | Graphics.HCENTER);
						}
						else {
							bbg.drawImage(portalImage, 88, 2, Graphics.TOP | Graphics.HCENTER);
						}
						
						// Moves the arrows 0 to 4 pixels inward and back as blinkTimer advances.
						int moveOffset = Math.abs(4 - (blinkTimer & 7));
						if (portalState == -1) {
							if (arrowLeftPressed) {
								bbg.drawImage(leftArrowSelected, 0 + moveOffset, 104, Graphics.LEFT | Graphics.VCENTER);
							}
							else
								bbg.drawImage(leftArrowNormal, 0 + moveOffset, 104, Graphics.LEFT | Graphics.VCENTER);
							if (arrowRightPressed) {
								bbg.drawImage(rightArrowSelected, 175 - moveOffset, 104, Graphics.RIGHT | Graphics.VCENTER);
							}
							else
								bbg.drawImage(rightArrowNormal, 175 - moveOffset, 104, Graphics.RIGHT | Graphics.VCENTER);
						}
						
						if (portalIndex == 3) {
							if (portalState == -1)
								drawMultilineText(bbg, introTexts[portalIndex], 88, 104 - (introTextLineNumber)*(textHeight+lineSpacing)/2);
						}
						else {
							drawMultilineText(bbg, introTexts[portalIndex], 88, 2 + portalImage.getHeight() + 2);
						}
						// The red link prompt blinks only when that page's URL is enabled; the
						// last page draws it below its centred text and the others draw it across
						// the middle.
						if (portalState == -1) {
							if (portalIndex == 3) {
								if (portalUrlEnabled[portalIndex] && blinkTimer % 12 < 8) {
									bbg.setColor(0xFFFF0000);
									bbg.setClip(0, 0, 176, 208);
									bbg.fillRect(37, 104 + 3*(textHeight+lineSpacing) - 3, 102, textHeight + 7);
									drawMultilineText(bbg, introTexts[5], 88, 104 + 3*(textHeight+lineSpacing));
								}
							}
							else if (portalUrlEnabled[portalIndex] && blinkTimer % 12 < 8) {
								bbg.setColor(0xFFFF0000);
								bbg.setClip(0, 0, 176, 208);
								bbg.fillRect(54, 104 - textHeight - 3, 68, 2*textHeight + lineSpacing + 6);
								drawMultilineText(bbg, introTexts[4], 88, 104 - textHeight);
							}
						}
						else {
							// mg_menu.png holds four frames stacked vertically; state 0 shows
							// frames 1 and 2 and state 1 shows frames 0 and 3.
							int iW = moreGamesMenuImage.getWidth();
							int iH = moreGamesMenuImage.getHeight() / 4;
							
							if (portalState == 0) {
								for (int _i = 0; _i < 9; _i++) {
									for (int _j = 0; _j < 11; _j++) {
										GameEngine.drawRegion(bbg, 32, _i * 20, _j * 20, 0, 0, 20, 20);
									}
								}
								GameEngine.drawImageRegion(bbg, moreGamesMenuImage, (176 - iW) / 2, 104 - iH - 5, 0, 1 * iH, iW, iH);
								GameEngine.drawImageRegion(bbg, moreGamesMenuImage, (176 - iW) / 2, 109, 0, 2 * iH, iW, iH);
							}
							else {
								for (int _i = 0; _i < 9; _i++) {
									for (int _j = 0; _j < 11; _j++) {
										GameEngine.drawRegion(bbg, 32, _i * 20, _j * 20, 0, 0, 20, 20);
									}
								}
								GameEngine.drawImageRegion(bbg, moreGamesMenuImage, (176 - iW) / 2, 104 - iH - 5, 0, 0 * iH, iW, iH);
								GameEngine.drawImageRegion(bbg, moreGamesMenuImage, (176 - iW) / 2, 109, 0, 3 * iH, iW, iH);
							}
						}
						
						// Browsing keys: 0x20 opens the exit menu, 0x804 and 0x2008 start a page
						// change, and 0x101000 opens the page's URL when it is enabled.
						switch (portalState) {
							case -1:
								if ((GameEngine.keys & 0x20L) != 0) {
									portalState = 0;
									break;
								}
								if ((GameEngine.keys & 0x804L) != 0) {
									portalMoveTimer = 2;
									portalMoveDir = -1;
									break;
								}
								if ((GameEngine.keys & 0x2008L) != 0) {
									portalMoveTimer = 2;
									portalMoveDir = 1;
									break;
								}
								// All image references are dropped and every engine image is
								// passed to manageImage with 1 before the platform request; on
								// success the game sets exitRequested and moves to state 2.
								if (portalUrlEnabled[portalIndex] && (GameEngine.keys & 0x101000L) != 0) {
									try {
										Thread.sleep(50);
										logoImage = null;
										leftArrowNormal = null;
										leftArrowSelected = null;
										rightArrowNormal = null;
										rightArrowSelected = null;
										portalImage = null;
										moreGamesMenuImage = null;
										portalUrlEnabled = null;
										for (int i = 0; i < GameEngine.images.length; i++) {
											GameEngine.manageImage(i, 1);
										}
										System.gc();
										Thread.sleep(50);
										
										GloftSSE2.instance.platformRequest(portalUrls[portalIndex].trim());
										
										GameEngine.exitRequested = true;
										GameEngine.gameState = 2;
										return;
									}
									catch (Exception e) {
										// On failure the engine images are passed to manageImage
										// with 0 again and the main menu is shown.
										System.out.println("Error opening browser");
										for (int i = 0; i < GameEngine.images.length; i++) {
											GameEngine.manageImage(i, 0);
										}
										GameEngine.screen = 0;
									}
								}
								break;
							// 0x101020 returns to browsing and 0x8203 toggles between the two exit
							// choices.
							case 0:
								if ((GameEngine.keys & 0x101020L) != 0) {
									portalState = -1;
									break;
								}
								if ((GameEngine.keys & 0x8203L) != 0) {
									if (portalState == 0)
										portalState = 1;
									else
										portalState = 0;
								}
								break;
							// Here 0x101020 leaves the page, releasing all its images and the URL
							// list before returning to the main menu.
							case 1:
								if ((GameEngine.keys & 0x101020L) != 0) {
									logoImage = null;
									leftArrowNormal = null;
									leftArrowSelected = null;
									rightArrowNormal = null;
									rightArrowSelected = null;
									portalImage = null;
									moreGamesMenuImage = null;
									portalUrlEnabled = null;
									portalUrls = null;
									System.gc();
									GameEngine.screen = 0;
									break;
								}
								if ((GameEngine.keys & 0x8203L) != 0) {
									if (portalState == 0)
										portalState = 1;
									else
										portalState = 0;
								}
								break;
							default:
								break;
						}
						
						break;
					}
					default:
						break;
				}
				// The indicator is drawn only when neither the sound question nor the quit
				// question is up.
				if (soundMenuDone && gameQuitHidden)
					GameEngine.drawRegion(bbg, 66, 166, 201, 0, 0, 10, 6);
				break;
			// Shows the quit-game or quit-to-menu confirmation if requested from the pause menu;
			// otherwise draws the pause menu over the back-buffer snapshot taken when the game was
			// paused.
			case 6:
				// paused game with the quit prompts
				if (!gameQuitHidden) {
					bbg.setColor(0, 0, 0);
					bbg.setClip(0, 0, 176, 208);
					bbg.fillRect(0, 0, 176, 208);
					drawBackground(bbg);
					int _prompt1X = (176 - measureText(promptTexts[3])) / 2;
					GameEngine.drawText(bbg, promptTexts[3], _prompt1X, 94, 1);
					GameEngine.drawText(bbg, promptTexts[1], 3, 194, 1);
					int _prompt3X = 172 - measureText(promptTexts[2]);
					GameEngine.drawText(bbg, promptTexts[2], _prompt3X, 194, 1);
					if ((GameEngine.keys & 0x20L) != 0) {
						gameQuitHidden = true;
						break;
					}
					// Confirming quit saves before moving to state 2.
					if ((GameEngine.keys & 0x10L) != 0) {
						gameQuitHidden = true;
						GameEngine.gameState = 2;
						saveScores();
					}
					break;
				}
				if (!menuQuitHidden) {
					bbg.setColor(0, 0, 0);
					bbg.setClip(0, 0, 176, 208);
					bbg.fillRect(0, 0, 176, 208);
					drawBackground(bbg);
					int _prompt1X = (176 - measureText(promptTexts[4])) / 2;
					GameEngine.drawText(bbg, promptTexts[4], _prompt1X, 94, 1);
					GameEngine.drawText(bbg, promptTexts[1], 3, 194, 1);
					int _prompt3X = 172 - measureText(promptTexts[2]);
					GameEngine.drawText(bbg, promptTexts[2], _prompt3X, 194, 1);
					if ((GameEngine.keys & 0x20L) != 0) {
						menuQuitHidden = true;
						break;
					}
					// Confirming return to the menu resets the game, saves and restarts the menu
					// music, with 3 frames of key lockout.
					if ((GameEngine.keys & 0x10L) != 0) {
						menuQuitHidden = true;
						GameEngine.gameState = 5;
						GameEngine.screen = 0;
						transitionTimer = 3;
						GameEngine.menuIndex = 0;
						GameEngine.resetGame();
						saveScores();
						GameEngine.playMusic(9);
					}
					break;
				}
				GameEngine.drawImageRegion(bbg, backBuffer, 0, 0, 0, 0, 176, 208);
				drawPauseMenu(bbg);
				GameEngine.drawRegion(bbg, 66, 166, 201, 0, 0, 9, 6);
				break;
			// gameOverTimer rises by one per frame; a key press ends the animation only after
			// frame 30, and it ends by itself after frame 60.
			case 7:
				// game over
				if (GameEngine.gameOverTimer <= 60 &&
					(GameEngine.keys == 0 || GameEngine.gameOverTimer <= 30)) {
					int maxSize = 80;
					int rectangleSize = GameEngine.gameOverTimer * 2;
					if(rectangleSize <= maxSize) {
						// A white square centred in the view grows 4 pixels per frame until frame
						// 40; at timer 10 it spans 40 pixels starting at x 60 of the view.
						int rectangleSX = maxSize - rectangleSize;
						int rectangleEX = rectangleSize * 2;
						int rectangleEY = rectangleEX;
						
						bbg.setColor(255, 255, 255);
						bbg.setClip(0, 0, 176, 208);
						bbg.clipRect(GameEngine.viewX + rectangleSX, rectangleSX + GameEngine.viewY, rectangleEX, rectangleEY);
						bbg.fillRect(GameEngine.viewX + rectangleSX, rectangleSX + GameEngine.viewY, rectangleEX, rectangleEY);
						GameEngine.drawRegion(bbg, 64, 57, (GameEngine.viewY + maxSize - 6), 118, 0, 61, 13);
					}
				}
				else {
					levelEndReached = true;
					int finalScore = GameEngine.score;
					GameEngine.gameState = 5;
					int highScorePosition = 0;
					// The new score goes above the first entry it strictly beats, so ties rank
					// below existing scores; beating 800 but not 900 gives position 1.
					while(highScorePosition < 8 && finalScore <= GameEngine.highScores[highScorePosition])
						highScorePosition += 1;

					if (highScorePosition < 8) {
						//New high score
						GameEngine.screen = 8;
						highScoreSlot = highScorePosition;
						// Shifts rows from 6 down to the insertion point one place lower, dropping
						// the old last row.
						for (int i = 6; i >= highScorePosition; i--) {
							GameEngine.highScoreNames[i + 1] = GameEngine.highScoreNames[i];
							GameEngine.highScoreLevels[i + 1] = GameEngine.highScoreLevels[i];
							GameEngine.highScorePlanes[i + 1] = GameEngine.highScorePlanes[i];
							GameEngine.highScores[i + 1] = GameEngine.highScores[i];
						}
						// The inserted row starts with a copy of the name that was in that slot,
						// which also seeds the three editable letters; names must have at least 3
						// characters.
						GameEngine.highScoreNames[highScorePosition] = new String(GameEngine.highScoreNames[highScorePosition]);
						GameEngine.highScorePlanes[highScorePosition] = GameEngine.planeType;
						GameEngine.highScores[highScorePosition] = finalScore;
						GameEngine.highScoreLevels[highScorePosition] = GameEngine.level;
						nameCursor = 0;
						nameChars[0] = GameEngine.highScoreNames[highScorePosition].charAt(0);
						nameChars[1] = GameEngine.highScoreNames[highScorePosition].charAt(1);
						nameChars[2] = GameEngine.highScoreNames[highScorePosition].charAt(2);
					}
					else {
						highScoreSlot = -1;
						GameEngine.screen = 4;
					}
					animCounter = 0;
				}
				GameEngine.gameOverTimer += 1;
				break;
			// The progress bar spans 109 pixels at 100 percent and is drawn in 4-pixel steps
			// fading from bright to dark red; it only appears 2 seconds after the screen opened.
			case 8:
				// loading screen
				if (System.currentTimeMillis() - screenStartTime > 2000) {
					GameEngine.drawRegion(bbg, 38, 0, 0, 0, 0, 176, 208);
					GameEngine.drawRegion(bbg, 42, 71, 168, 0, 0, 34, 9);
					// Draw preload bar
					int preload_y = 177;
					int preload_x = 33;
					int preload_length = 109 * GameEngine.loadProgress / 100;
					
					bbg.setClip(0, 0, 176, 208);
					bbg.clipRect(0, 0, 176, 208);
					for (int k = 0; k < preload_length; k+=4) {
						bbg.setColor(255 - 190 * k / preload_length, 0, 0);
						bbg.fillRect(preload_x + k, preload_y, 4, 5);
					}
				}
				debugValue = 200;
				break;
			default:
				break;
		}
		GameEngine.painting = false;
	}
	
	/**
	 * Reads record 1 of "SibScores_": eight entries of a 4-byte little-endian score, 3 name bytes,
	 * a level byte and a plane byte, then effects, sound and control-scheme bytes, 75 bytes in
	 * all. An empty store gets the defaults and a fresh record; any failure deletes the store and
	 * falls back to the defaults for scores and control scheme.
	 */
	public static void loadScores() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("SibScores_", true);
			if (rs.getNumRecords() > 0) {
				debugValue = 0;
				
				byte[] readRecord = rs.getRecord(1);
				int recordDataOffset = 0;
				
				for (int i = 0; i < 8; i++) {
					// Little-endian: a score of 1000 is stored as bytes 0xE8, 0x03, 0x00, 0x00.
					GameEngine.highScores[i] = (readRecord[recordDataOffset] & 0xff) | ((readRecord[recordDataOffset + 1] & 0xff) << 8) | ((readRecord[recordDataOffset + 2] & 0xff) << 16) | ((readRecord[recordDataOffset + 3] & 0xff) << 24);
					recordDataOffset += 4;
					GameEngine.highScoreNames[i] = new String(readRecord, recordDataOffset, 3);
					recordDataOffset += 3;
					GameEngine.highScoreLevels[i]= readRecord[recordDataOffset] & 0xff;
					recordDataOffset += 1;
					GameEngine.highScorePlanes[i] = readRecord[recordDataOffset] & 0xff;
					recordDataOffset += 1;
				}
				GameEngine.effectsOn = (readRecord[recordDataOffset] == 1);
				recordDataOffset += 1;
				// the stored sound setting is skipped
				recordDataOffset += 1;
				GameEngine.controlScheme = readRecord[recordDataOffset] & 0xff;
				recordDataOffset += 1;
			}
			else {
				// A first run sets defaults, effects off and control scheme 3, and marks firstRun
				// so the controls screen plays the menu music after the first choice.
				for (int i = 0; i < 8; i++) {
					GameEngine.highScores[i] = GameEngine.defaultScores[i];
					GameEngine.highScoreLevels[i] = GameEngine.defaultLevels[i];
					GameEngine.highScoreNames[i] = GameEngine.defaultNames[i];
					GameEngine.highScorePlanes[i] = GameEngine.defaultPlanes[i];
				}
				GameEngine.effectsOn = false;
				GameEngine.controlScheme = 3;
				GameEngine.firstRun = true;
				
				
				// 8 entries of 9 bytes plus 3 setting bytes give the same 75-byte layout that
				// saveScores writes.
				byte[] newRecord = new byte[8 * (4 + 3 + 1 + 1) + 3];
				int recordDataOffset = 0;
				for (int i = 0; i < 8; i++) {
					int _temp1 = GameEngine.highScores[i];
					newRecord[recordDataOffset] = (byte)(_temp1 & 0xff);
					newRecord[recordDataOffset + 1] = (byte)((_temp1 >> 8) & 0xff);
					newRecord[recordDataOffset + 2] = (byte)((_temp1 >> 16) & 0xff);
					newRecord[recordDataOffset + 3] = (byte)((_temp1 >> 24) & 0xff);
					recordDataOffset += 4;
					newRecord[recordDataOffset] = (byte)GameEngine.highScoreNames[i].charAt(0);
					newRecord[recordDataOffset + 1] = (byte)GameEngine.highScoreNames[i].charAt(1);
					newRecord[recordDataOffset + 2] = (byte)GameEngine.highScoreNames[i].charAt(2);
					recordDataOffset += 3;
					newRecord[recordDataOffset] = (byte)GameEngine.highScoreLevels[i];
					recordDataOffset += 1;
					newRecord[recordDataOffset] = (byte)GameEngine.highScorePlanes[i];
					recordDataOffset += 1;
				}
				if (GameEngine.effectsOn)
					newRecord[recordDataOffset] = 1;
				else
					newRecord[recordDataOffset] = 0;
				recordDataOffset += 1;
				if (GameEngine.soundOff)
					newRecord[recordDataOffset] = 1;
				else
					newRecord[recordDataOffset] = 0;
				recordDataOffset += 1;
				newRecord[recordDataOffset] = (byte)(GameEngine.controlScheme & 0xff);
				recordDataOffset += 1;
				rs.addRecord(newRecord, 0, newRecord.length);
			}
            rs.closeRecordStore();
		}
		catch (Exception ex) {
			if (rs != null)
			try {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("SibScores_");
			} catch (Exception ignored) {}
			for (int i = 0; i < 8; i++) {
				GameEngine.highScores[i] = GameEngine.defaultScores[i];
				GameEngine.highScoreLevels[i] = GameEngine.defaultLevels[i];
				GameEngine.highScoreNames[i] = GameEngine.defaultNames[i];
				GameEngine.highScorePlanes[i] = GameEngine.defaultPlanes[i];
			}
			GameEngine.controlScheme = 3;
			GameEngine.firstRun = true;
			
		}
	}
	
	/**
	 * Writes the high score table and the three settings in the 75-byte layout loadScores reads,
	 * replacing record 1 or adding it if the store is empty; every name must have at least 3
	 * characters. Failures only close the store, so the previous record stays.
	 */
	public static void saveScores() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("SibScores_", true);
			byte[] newRecord = new byte[8 * (4 + 3 + 1 + 1) + 3];
			int recordDataOffset = 0;
			for (int i = 0; i < 8; i++) {
				int _temp = GameEngine.highScores[i];
				newRecord[recordDataOffset] = (byte)(_temp & 0xff);
				newRecord[recordDataOffset + 1] = (byte)((_temp >> 8) & 0xff);
				newRecord[recordDataOffset + 2] = (byte)((_temp >> 16) & 0xff);
				newRecord[recordDataOffset + 3] = (byte)((_temp >> 24) & 0xff);
				recordDataOffset += 4;
				newRecord[recordDataOffset] = (byte)GameEngine.highScoreNames[i].charAt(0);
				newRecord[recordDataOffset + 1] = (byte)GameEngine.highScoreNames[i].charAt(1);
				newRecord[recordDataOffset + 2] = (byte)GameEngine.highScoreNames[i].charAt(2);
				recordDataOffset += 3;
				newRecord[recordDataOffset] = (byte)GameEngine.highScoreLevels[i];
				recordDataOffset += 1;
				newRecord[recordDataOffset] = (byte)(GameEngine.highScorePlanes[i]);
				recordDataOffset += 1;
			}
			if (GameEngine.effectsOn)
				newRecord[recordDataOffset] = 1;
			else
				newRecord[recordDataOffset] = 0;
			recordDataOffset += 1;
			if (GameEngine.soundOff)
				newRecord[recordDataOffset] = 1;
			else
				newRecord[recordDataOffset] = 0;
			recordDataOffset += 1;
			newRecord[recordDataOffset] = (byte)(GameEngine.controlScheme & 0xff);
			recordDataOffset += 1;
			if (rs.getNumRecords() > 0)
			    rs.setRecord(1, newRecord, 0, newRecord.length);
			else
				rs.addRecord(newRecord, 0, newRecord.length);
			rs.closeRecordStore();
		}
		catch (Exception e) {
			if (rs != null)
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {}
		}
	}
	
	/**
	 * Draws each segment before a backslash centred on x, 12 pixels apart starting at y; text
	 * after the last backslash is not drawn.
	 */
	public static void drawMultilineText(Graphics g, String str, int x, int y) {
		int last = 0;
		int l = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '\\') {
				String nextLine = str.substring(last, i);
				last = i + 1;
				GameEngine.drawText(g, nextLine, x - measureText(nextLine)/2, y + l*12, 1);
				l++;
			}
		}
	}
	
	/**
	 * Returns the number of backslashes, which is the number of lines drawMultilineText draws for
	 * the same string.
	 */
	public static int countLines(String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\\')
				count++;
		}
		return count;
	}
	
	/**
	 * Sets moreGamesVisited from record 1 of "MoreGamesSave"; a missing record makes getRecord
	 * throw, which, like any value other than 1, leaves the flag false.
	 */
	public static void loadMoreGamesFlag() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("MoreGamesSave", true);
	
			byte[] readRecord = rs.getRecord(1);
			rs.closeRecordStore();
			if (readRecord[0] == 1) {
				moreGamesVisited = true;
				return;
			}
		}
		catch (Exception ex) {
			if (rs != null)
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {}
		}
		moreGamesVisited = false;
	}
	
	/**
	 * Stores the single byte 1 as record 1 of "MoreGamesSave", replacing it if present; failures
	 * are dropped after closing the store.
	 */
	public static void saveMoreGamesFlag() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("MoreGamesSave", true);
			byte[] newRecord = new byte[1];
			newRecord[0] = 1;
			
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, newRecord, 0, newRecord.length);
			}
			else {
				rs.addRecord(newRecord, 0, newRecord.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception ex) {
			if (rs != null)
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {}
		}
	}
	
}
