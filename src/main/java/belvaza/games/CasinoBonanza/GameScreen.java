/*
 * Runs a match-three suit puzzle on a full-screen 240x320 GameCanvas. A thread started by start()
 * loops in run(), and each frame switches on state to draw the splash, menus, help, credits, high
 * scores or the 8x8 board, then flushes and sleeps. keyPressed mostly stores input in pendingKey
 * for run() to use on the next frame, though pause and shuffle act at once. A swap moves through
 * states 9 and 10, then either back to 9 through 11, or on to 12 and 14, cycling until no match
 * remains: resolveMatches fills columnMatches and rowMatches, scoreMatches flashes and scores
 * those runs, and refill replaces them. Progress and settings persist in one 6-byte record and
 * high scores in five 14-byte records through RecordStore, while eight MIDI players supply music
 * and effects.
 */
package belvaza.games.CasinoBonanza;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * State of the linear congruential generator in nextRandom, seeded from the clock so each
	 * launch deals a different board.
	 */
	private int randomSeed;

	/**
	 * Submenu handleMenu is driving: 0 main, 1 pause, 2 continue/new game, 3 options, 4 volume, 5
	 * vibration, 6 confirmation; it picks both the select action and the heading drawn in state 1.
	 */
	private int menuState;

	/**
	 * True while a game is suspended behind the pause menu; it changes where BACK and NO return to
	 * and which warning the confirmation screen shows.
	 */
	private boolean paused;

	private boolean vibrationsOn;

	/**
	 * Set when NEW GAME is chosen while a saved game exists, so that YES on the confirmation
	 * screen starts a fresh game instead of leaving a pause or quitting.
	 */
	private boolean confirmNewGame;

	/**
	 * Game state saved when pausing and restored by RESUME.
	 */
	private int resumeState = -1;

	private CasinoBonanza320 midlet;

	/**
	 * Highlighted entry of currentMenu; it also fixes the pointer's y as 30 * menuIndex + 110.
	 */
	private int menuIndex;

	/**
	 * Entries shown by handleMenu; an entry whose first character is '*' is neither drawn nor
	 * reachable, which is how CONTINUE and HIGHSCORES get disabled.
	 */
	private String currentMenu[];

	private String mainMenu[] = { "START", "OPTIONS", "HIGHSCORES", "HELP",
			"CREDITS", "EXIT" };

	private String continueMenu[] = { "CONTINUE", "NEW GAME", "BACK" };

	private String soundMenu[] = { "SOUNDS", "VIBRATIONS", "BACK" };

	private String volumeMenu[] = { "OFF", "LOW", "MEDIUM", "HIGH", "BACK" };

	/**
	 * The '*' placeholder at index 0 keeps ON at 1 and OFF at 2, matching the case numbers in
	 * handleMenu; confirmMenu and pauseMenu use the same layout.
	 */
	private String vibrationMenu[] = { "*", "ON", "OFF", "BACK" };

	private String confirmMenu[] = { "*", "NO", "YES" };

	private String pauseMenu[] = { "*", "RESUME", "SETTINGS", "MAIN MENU" };

	/**
	 * Time after which the bar next drains; -1 keeps draining off until the first scored match
	 * sets it 1500 ms ahead.
	 */
	private long scoreDrainTime = -1;

	/**
	 * Bar goal in pixels: scoring raises it, draining lowers it, and above 230 the level is
	 * complete.
	 */
	private int targetScore = 0;

	/**
	 * Score banked from finished levels; the HUD shows totalScore + levelScore.
	 */
	private int totalScore = 0;

	private int level = 1;

	/**
	 * Main state of the run loop: 0 splash, 1 menu, 2 credits, 3 help, 4 level setup, 5 high
	 * scores, 6 game over, 7 level intro, 8 level complete, 9 playing, 10 swap, 11 swap back, 12
	 * matched, 14 refill. States 9 and above draw and drain the HUD bar; 7 and above accept pause.
	 */
	private int state;
	
	/**
	 * Screen picture loaded lazily by states 5, 6 and 8; it is set back to null when leaving so
	 * the next screen loads its own.
	 */
	private Image overlayImage=null;

	/**
	 * 8x8 playfield of 30-pixel cells. A value v in 1..8 is tile type v (sprite frame v - 1), 0 is
	 * a blank left under a sliding swap, and values above 8 are a type shifted up by multiples of
	 * 8 to show highlighted or hidden variants.
	 */
	private TiledLayer board;

	/**
	 * Static 8x8 backdrop painted under board every frame.
	 */
	private TiledLayer tileBackground;

	private Image menuBackground;
	
	private Image titleImage;

	private Sprite selectorSprite;

	/**
	 * Carries the first sliding tile during swaps; in states 6, 7 and 8 its y coordinate also
	 * stores the sliding panel's position between frames.
	 */
	private Sprite animSpriteA;

	/**
	 * Second sliding tile during swaps; drawMenuItem also borrows it as the square behind each
	 * letter.
	 */
	private Sprite animSpriteB;

	private Sprite bigFont;

	private Sprite menuPointer;

	private Sprite smallFont;

	private Image hudImage = null;

	/**
	 * Strip of 240x20 frames: frame 0 is the top progress bar, clipped to barFill pixels wide, and
	 * frame 1 is the bottom HUD strip.
	 */
	private Sprite scoreBar = null;

	/**
	 * Current page: 0..2 in credits, 0..6 in help.
	 */
	private int helpPage = 0;

	private int boardOffsetY = 60;

	/**
	 * How many tile types are dealt; level setup sets it to 6, 7 or 8, and the initial 4 only
	 * seeds the constructor's sprites.
	 */
	private static int tileTypes = 4;

	/**
	 * Board column 0..7 under the selector.
	 */
	private int cursorCol;

	private int cursorRow;

	/**
	 * Column and row of the tile picked with FIRE, the origin of a swap.
	 */
	private int swapCol;

	private int swapRow;

	/**
	 * Sprite frames (cell value minus 1) of the tile from the swap origin (A) and from the cursor
	 * cell (B).
	 */
	private int swapTypeA;

	private int swapTypeB;

	/**
	 * True after FIRE marks a tile; the next direction then tries a swap instead of moving freely.
	 */
	private boolean selecting;

	private Graphics graphics;

	private boolean running;

	/**
	 * Frame loop for the selector while a tile is marked, stepped once per frame by nextFrame.
	 */
	private int[] selectorFrames = { 39, 47, 55, 47 };

	/**
	 * Pixels each swapped tile has moved, 0 to 30 in steps of 5, so a swap or its reversal takes
	 * six frames.
	 */
	private int swapProgress;

	/**
	 * Points earned in the current level; folded into totalScore at the next level setup or at
	 * game over.
	 */
	private int levelScore = 0;

	/**
	 * Frame counter for the current state, reset on most transitions; in states 12 and 14 it also
	 * picks the flash frame and the moment scoring happens.
	 */
	private int stateTimer = 0;

	private Font labelFont;

	private Font bodyFont;

	private Font titleFont;

	/**
	 * Runs found per column by resolveMatches: slots 0-2 hold the start row, end row and tile
	 * value of the first run, and slots 3-5 the second. Eight cells fit at most two runs of three,
	 * so six slots suffice; -1 in slot 0 or 3 means no run.
	 */
	private int[][] columnMatches = { { -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1 } };

	/**
	 * Same layout as columnMatches, indexed by row and holding column positions.
	 */
	private int[][] rowMatches = { { -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1 } };

	/**
	 * Pixel gap between letters in drawCenteredText; it grows by one per call up to 10, so
	 * headings spread out from the centre, and handleMenu resets it on each selection.
	 */
	private int textSpacing;

	// menus: -1 previous, 1 next, -5 select, other raw key codes; key state bits while playing
	private int pendingKey;

	/**
	 * Characters in a high-score name, matching bytes 0-5 of a score record.
	 */
	private static int nameLength = 6;

	/**
	 * True from game over until the name is confirmed; keyReleased edits playerName only while it
	 * holds.
	 */
	private boolean enteringName;

	private char[] playerName = { ' ', ' ', ' ', ' ', ' ', ' ', };

	/**
	 * Position in playerName being edited.
	 */
	private int nameIndex;

	/**
	 * How many times the same key was repeated on the current character, which selects the letter
	 * of that key shown.
	 */
	private int charCycle;

	private int lastKey = -1;

	/**
	 * Time after which the current character counts as final and state 6 moves nameIndex on.
	 */
	private long nameKeyDeadline;

	/**
	 * Milliseconds a character typed with one key stays editable.
	 */
	private static long nameKeyDelay = 3000;

	private RecordStore recordStore;

	/**
	 * Progress record: bytes 0-1 hold level and bytes 2-4 totalScore, both little-endian; byte 5
	 * holds volume / 33 in bits 0-1 and the vibration flag in bit 2.
	 */
	private byte[] saveData = new byte[6];

	/**
	 * Set by hideNotify so that menu music does not restart until the next menu key or selection
	 * clears it.
	 */
	private boolean musicSuspended;

	/**
	 * Sound level 0, 33, 66 or 100 passed to VolumeControl; after a reload it comes back as a
	 * multiple of 33, so HIGH becomes 99.
	 */
	private int volume = 33;

	/**
	 * Which of players[4..7] was started for the latest match; trySwap checks that player before
	 * the move sound.
	 */
	private int musicIndex;

	/**
	 * MIDI players from initMedia: 0 loops as menu music, 2 plays when a swap is undone, 3 on
	 * selector moves while selecting, and 4-7 on matches.
	 */
	private Player[] players;

	/**
	 * Builds sprites and layers from the image sheets, reads saved settings and progress, makes
	 * sure the score store holds five records and sets up audio; the game thread is not started
	 * here.
	 */
	public GameScreen(CasinoBonanza320 midlet) {
		// super(false) leaves key events flowing to keyPressed and keyReleased, which menus and
		// name entry depend on.
		super(false);
		setFullScreenMode(true);
		randomSeed = (int) System.currentTimeMillis();
		this.graphics = getGraphics();
		this.midlet = midlet;
		graphics.setColor(0x000000);
		// Clears the full 240x320 area, the screen size every clip and layout in this class
		// assumes.
		graphics.fillRect(0, 0, 240, 320);
		labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD
				| Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		currentMenu = mainMenu;
		try {
			// One 30x30 sheet supplies tile types, highlight variants, selector frames and menu
			// letter backings; frame 39 fills the board backdrop.
			Image tiles = Image.createImage("/flo.png");
			selectorSprite = new Sprite(tiles, 30, 30);
			selectorSprite.setFrameSequence(selectorFrames);
			tileBackground = new TiledLayer(8, 8, tiles, 30, 30);
			tileBackground.setPosition(0, boardOffsetY);
			tileBackground.fillCells(0, 0, 8, 8, 39);

			animSpriteA = new Sprite(tiles, 30, 30);
			animSpriteA.setFrame(nextRandom(tileTypes));

			animSpriteB = new Sprite(tiles, 30, 30);

			animSpriteB.setFrame(nextRandom(tileTypes));

			board = new TiledLayer(8, 8, tiles, 30, 30);
			board.setPosition(0, boardOffsetY);

			bigFont = new Sprite(Image.createImage("/fbig.png"), 15, 15);
			smallFont = new Sprite(Image.createImage("/fsmall.png"), 10, 10);
			menuPointer = new Sprite(Image.createImage("/pf.png"), 25, 35);

			menuBackground = Image.createImage("/m.png");
			titleImage = Image.createImage("/title.png");

		} catch (Exception e) {
			System.out.println("cant create player... " + e);
		}

		// loadProgress runs before initMedia so the stored volume is applied when the players are
		// created.
		loadProgress();
		try { // CREATE EMPTY HIGH SCORE RECORDS
			recordStore = RecordStore.openRecordStore("FloScoresDB", true);
			// Records are created only on first run: five zeroed records mean empty places, which
			// state 5 does not draw, and saveHighScore relies on ids 1 to 5 existing with 14 bytes
			// each.
			if (recordStore.getNumRecords() > 0) {
				recordStore.closeRecordStore();
			} else {
				byte data[] = new byte[14];
				recordStore.addRecord(data, 0, 14);
				recordStore.addRecord(data, 0, 14);
				recordStore.addRecord(data, 0, 14);
				recordStore.addRecord(data, 0, 14);
				recordStore.addRecord(data, 0, 14);
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("cant write into rs : " + e);
		}
		initMedia();
	}

	/**
	 * Each pass runs one frame of the current state. For states 9 and up it then drains the goal,
	 * eases barFill toward targetScore and checks for game over, before flushing the screen and
	 * sleeping 50 ms whenever the frame took less than that.
	 */
	public final void run() {
		Image lightback = null;
		try {
			// Splash images; hudImage and lightback are replaced by the in-game versions when the
			// splash ends.
			hudImage = Image.createImage("/b.png");
			lightback = Image.createImage("/lg.png");
			scoreBar = new Sprite(Image.createImage("/vine.png"), 240, 20);
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
		int i, j;
		int splashLayers = 20;
		int barFill = 0;
		String[] highScores = null;
		// The call here also marks HIGHSCORES disabled in the main menu when the score store
		// cannot be read.
		int[] totals = new int[5];
		loadHighScores(totals);
		
		while (running) {

			long time = System.currentTimeMillis();
			switch (state) {

			case 0: // SPLASH
				// For frames below 40 the strip is drawn splashLayers times, one fewer each frame;
				// frames 40 to 70 draw it once; at frame 71 the menu begins.
				stateTimer++;
				if (stateTimer < 40) {
					graphics.drawImage(lightback, 120, 160,
							Graphics.HCENTER | Graphics.VCENTER);
					for (i = splashLayers; i > 0; i--)
						for (j = 0; j < 8; j++)
							graphics.drawImage(hudImage, 120, j * 20 + 80,
									Graphics.HCENTER | Graphics.TOP);

					splashLayers--;
				} else {
					if (stateTimer >= 40 && stateTimer <= 70) {
						for (j = 0; j < 8; j++)
							graphics.drawImage(hudImage, 120, j * 20 + 80,
									Graphics.HCENTER | Graphics.TOP);

					} else {
						try {
							// From here hudImage is the top HUD and lightback the sliding panel
							// used in states 6, 7 and 8.
							hudImage = Image.createImage("/hud.png");
							lightback = Image.createImage("/ctn.png");
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}

						j = 0;
						stateTimer = 0;
						splashLayers = 0;
						currentMenu = mainMenu;
						menuState = 0;
						graphics.setClip(0, 0, 240, 320);
						state = 1;
						pendingKey = 0;
					}
				}
				break;
			case 1: // START MENU
				// Background music restarts whenever it has stopped, unless sound is off, a game
				// is paused, or hideNotify suspended it.
				if (volume > 0
						&& !paused
						&& !musicSuspended
						&& players[0].getState() != Player.STARTED) {
					try {
						players[0].start();
					} catch (MediaException e) {
						e.printStackTrace();
					}
				}
				graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(titleImage, 35, 54, Graphics.TOP | Graphics.LEFT);
				// The heading depends on the submenu; the confirmation screen adds a warning that
				// depends on whether it guards a new game or leaving a paused one.
				if (menuState == 3) {
					drawCenteredText("OPTIONS", 90);
				} else if (menuState == 5) {
					drawCenteredText("VIBRATION", 110);
				} else if (menuState == 4) {
					drawCenteredText("SOUND VOLUME", 90);
				} else if (menuState == 6) {
					if (confirmNewGame) {
						drawCenteredText("YOUR SAVED GAME", 80);
						drawCenteredText("WILL BE LOST", 105);
						
					} else if (paused) {
						drawCenteredText("YOU WILL LOSE", 90);
						drawCenteredText("CURRENT PROGRESS", 105);
						
					}
					drawCenteredText("ARE U SURE?", 130);
					
				} else if (paused) {
					
					drawCenteredText("GAME PAUSED", 120);
				}
				stateTimer++;
				handleMenu();
				break;

			case 2: // CREDITS
				if (helpPage < 0 || helpPage > 2)
					helpPage = 0;
				// The selector's x stores the scroll offset between frames. Each page is 240 px
				// wide, and x eases toward 120 - 240 * page by a fifth of the gap plus one pixel
				// per frame, which lands exactly: from 120 toward -120 the first step is 49 px.
				i = selectorSprite.getX();
				j = 120 - helpPage * 240;
				if (i < j)
					i += (j - i) / 5 + 1;
				else if (i > j)
					i -= (i - j) / 5 + 1;

				graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(titleImage, 35, 54, Graphics.TOP | Graphics.LEFT);
				selectorSprite.setPosition(i, 100);
				// Arrows and DONE appear only once the scroll has settled.
				if (i == j) {
					graphics.setColor(153, 193, 204);
					if (helpPage != 0)
						graphics.fillTriangle(22, 150, 30, 143, 30, 157);
						
					if (helpPage != 2)
						graphics.fillTriangle(218, 150, 210, 143, 210, 157);
						
					graphics.setColor(153, 193, 204);
					graphics.fillRect(0, 310, 40, 10);
					drawText("DONE", 0, 310);
				}
				graphics.setColor(0x000000);
				graphics.setFont(labelFont);
				graphics.drawString("SURVIVAL VERSION 1.0.0", i, 105,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("\u00a9 2009 ALL RIGHTS RESERVED", i, 120,
						Graphics.HCENTER | Graphics.TOP);
				if (helpPage > 0)
					graphics.drawString("CREDITS", 120, 90,
							Graphics.HCENTER | Graphics.TOP);
				graphics.setFont(bodyFont);
				graphics.drawString("PUBLISHED BY", i, 150, Graphics.HCENTER
						| Graphics.TOP);
				graphics.drawString("DEVELOPED BY", i, 195, Graphics.HCENTER
						| Graphics.TOP);
				graphics.drawString("GAME DESIGN", i + 240, 120,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("PROGRAMMER", i + 240, 180,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("ARTIST", i + 480, 120, Graphics.HCENTER
						| Graphics.TOP);
				graphics.drawString("PRODUCER", i + 480, 195, Graphics.HCENTER
						| Graphics.TOP);
				graphics.drawString("TESTER", i + 480, 240, Graphics.HCENTER
						| Graphics.TOP);
				graphics.setFont(titleFont);
				graphics.drawString("ACME STUDIO", i, 165, Graphics.HCENTER
						| Graphics.TOP);
				graphics.drawString("ACME STUDIO", i, 210, Graphics.HCENTER
						| Graphics.TOP);
				graphics.drawString("JOHN DOE", i + 240, 135,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("JANE ROE", i + 240, 195,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("ALEX SMITH", i + 480, 135,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("CHRIS BROWN", i + 480, 165,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("SAM TAYLOR", i + 480, 210,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("PAT JONES", i + 480, 255,
						Graphics.HCENTER | Graphics.TOP);

				// -6 arrives here unchanged because keyPressed passes unmapped codes through in
				// this state.
				if (pendingKey == -6) {
					graphics.setClip(0, 0, 240, 320);
					state = 1;
					helpPage = 0;
				} else if (pendingKey == 1 && helpPage < 2) {
					helpPage += pendingKey;
				} else if (pendingKey == -1 && helpPage > 0) {
					helpPage += pendingKey;
				}
				pendingKey = 0;
				break;
			case 3: // HELP
				i = selectorSprite.getX();
				// Help has seven pages, 0..6, laid out 240 px apart like the credits.
				j = 120 - helpPage * 240;
				if (i < j)
					i += (j - i) / 5 + 1;
				else if (i > j)
					i -= (i - j) / 5 + 1;

				selectorSprite.setPosition(i, 100);
				graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(titleImage, 35, 54, Graphics.TOP | Graphics.LEFT);
				if (i == j) {
					graphics.setColor(153, 193, 204);
					if (helpPage != 0)
						graphics.fillTriangle(15, 150, 22, 143, 22, 157);

					if (helpPage != 6)
						graphics.fillTriangle(225, 150, 218, 143, 218, 157);

					graphics.setColor(153, 193, 204);
					graphics.fillRect(0, 310, 40, 10);
					drawText("DONE", 0, 310);
				}
				graphics.setColor(0x000000);
				graphics.setFont(labelFont);
				graphics.drawString("Help: " + (helpPage + 1) + "/7", 120, 90,
						Graphics.HCENTER | Graphics.TOP);
				// Each text block is drawn while its own page or a neighbouring page is current,
				// so it stays visible while the view scrolls.
				if ((helpPage == 0) || (helpPage == 1)) {
					graphics.drawString("Casino Bonanza  a race to", i, 120,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("match the color & suit.", i, 135,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("In this game the user", i, 150,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("has to arrange suits", i, 165,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("in  triplets or more of", i, 180,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("the same kind of suit &", i, 195,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("colour by swapping the symbols", i,
							210, Graphics.HCENTER | Graphics.TOP);
				}
				if ((helpPage == 0) || (helpPage == 1) || (helpPage == 2)) {
					graphics.drawString("two neighboring suits", i + 240, 120,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("in the grid. If the swap", i + 240,
							135, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("does not result in a", i + 240, 150,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("triplet, the symbol", i + 240, 165,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("roll back to their", i + 240, 180,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("original place.", i + 240, 195,
							Graphics.HCENTER | Graphics.TOP);
				}
				if ((helpPage == 1) || (helpPage == 2) || (helpPage == 3)) {
					graphics.drawString("Objective:", i + 480, 120,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("When a group of 3 or", i + 480, 135,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("more same kind of", i + 480, 150,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("suits is alligned in a", i + 480, 165,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("correct position, the player",
							i + 480, 180, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("builds points and a suit bar",
							i + 480, 195, Graphics.HCENTER | Graphics.TOP);
				}
				if ((helpPage == 2) || (helpPage == 3) || (helpPage == 4)) {
					graphics.drawString("Objective:", i + 720, 120,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("can be noticed filling at the top.",
							i + 720, 135, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("The objective is to", i + 720, 150,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("ensure that the", i + 720, 165,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("Max the suit bar and progress",
							i + 720, 180, Graphics.HCENTER | Graphics.TOP);
				}
				if ((helpPage == 3) || (helpPage == 4) || (helpPage == 5)) {
					graphics.drawString("to the next level.", i + 960, 135,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("Beware, that the suit bar", i + 960,
							150, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("recedes back on the", i + 960, 165,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("top of the screen over time",
							i + 960, 180, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("if no points are being", i + 960, 195,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("scored. If the suit bar", i + 960,
							210, Graphics.HCENTER | Graphics.TOP);
				}
				if ((helpPage == 4) || (helpPage == 5) || (helpPage == 6)) {
					graphics.drawString("recedes back to the", i + 1200, 120,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("start of suit bar on the",
							i + 1200, 135, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("left edge, the game ends.",
							i + 1200, 150, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("Note: The user can press",
							i + 1200, 165, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("LSK to shuffle the", i + 1200, 180,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("suits in the grid but",
							i + 1200, 195, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("at an expense of 500 points.",
							i + 1200, 210, Graphics.HCENTER | Graphics.TOP);
				}
				if ((helpPage == 5) || (helpPage == 6) || (helpPage == 7)) {
					graphics.drawString("CONTROLS:", i + 1440, 120,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("Move Left: 4", i + 1440, 135,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("Move Right: 6", i + 1440, 150,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("Move Up: 2", i + 1440, 165,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("Move Down: 8", i + 1440, 180,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("Toggle Selection: 5", i + 1440, 195,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("Pause: RSK", i + 1440, 210,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("Shuffle: LSK", i + 1440, 225,
							Graphics.HCENTER | Graphics.TOP);
				}
				if (pendingKey == -6) {
					graphics.setClip(0, 0, 240, 320);
					state = 1;
					helpPage = 0;
				} else if (pendingKey == 1 && helpPage < 6) {
					helpPage += pendingKey;
				} else if (pendingKey == -1 && helpPage > 0) {
					helpPage += pendingKey;
				}
				pendingKey = 0;
				break;

			case 4: // START LEVEL
				// Sets up the next level: bumps level, banks levelScore, saves, picks the tile
				// count, deals a board and hands over to the intro in state 7. CONTINUE and NEW
				// GAME both arrive with level one lower than the level to play.
				cursorCol = 0;
				cursorRow = 0;
				scoreDrainTime = -1;
				if (vibrationsOn) {
					midlet.vibrate(1000);
				}
				this.level++;
				totalScore += levelScore;
				levelScore = 0;
				// Saved after the increment, so a later CONTINUE reloads this level and decrements
				// it before coming back here.
				saveProgress(true);
				targetScore = 0;
				// Example: level 19 deals 6 types, levels 20 to 39 deal 7, and 40 and above deal
				// 8.
				if (level >= 0 && level < 20) {
					tileTypes = 6;
				} else if (level >= 20 && level < 40) {
					tileTypes = 7;
				} else {
					tileTypes = 8;
				}
				// Offset 24 stores every cell three steps of 8 above its type, hidden until the
				// intro reveals it.
				shuffleBoard(24);
				// Only slots 0 and 3 need -1 for scoreMatches, so clearing the first four of the
				// six slots is enough.
				for (i = 0; i < 8; i++)
					for (j = 0; j < 4; j++) {
						columnMatches[i][j] = -1;
						rowMatches[i][j] = -1;
					}

				graphics.setClip(0, 0, 240, 320);
				scoreBar.setPosition(0, 300);
				scoreBar.setFrame(1);
				scoreBar.paint(graphics);
				state = 7;
				stateTimer = 0;
				// Starts the sliding panel below the screen; state 7 slides it up to the board.
				animSpriteA.setPosition(0, 320);
				break;
			case 5: // HIGH SCORES
				// On the first frame highScores is null, so the overlay and records are loaded;
				// drawing and key handling start on the next frame.
				if(overlayImage==null)
					try {
						overlayImage=Image.createImage("/hs.png");
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (highScores != null) {
					graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(overlayImage , 35,
							54, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(0);
					graphics.setFont(labelFont);
					// Empty places hold score 0 and are skipped.
					for (i = 0; i < 5; i++)
						if (totals[i] > 0) {
							graphics.drawString(highScores[i], 60,
									120 + i * 15, Graphics.TOP
											| Graphics.LEFT);
							graphics.drawString("" + totals[i], 180, 120 + i
									* 15, Graphics.TOP | Graphics.RIGHT);
						}
					graphics.setColor(153, 193, 204);
					graphics.fillRect(0, 310, 40, 10);
					drawText("DONE", 0, 310);
					if (pendingKey == -6) {
						menuIndex = 0;
						paused = false;
						currentMenu = mainMenu;
						menuState = 0;
						graphics.setClip(0, 0, 240, 320);
						state = 1;
						highScores = null;
						pendingKey = 0;
						overlayImage=null;
						// getKeyStates clears latched key bits so a held key does not act on the
						// next screen.
						getKeyStates();
						break;
					}
					pendingKey = 0;
					getKeyStates();
				} else {
					highScores = loadHighScores(totals);
				}

				break;
			case 6: // GAME OVER, ENTER NAME
				// The panel slides from the board top down to y 300 with the same fifth-plus-one
				// easing; name entry works only once it arrives.
				int y = animSpriteA.getY();
				i = j = 0;
				if (y < 300) {

					y += (300 - y) / 5 + 1;
				} else if (y > 300) {
					y -= (y - 300) / 5 + 1;
				}

				tileBackground.paint(graphics);
				board.paint(graphics);

				animSpriteA.setPosition(0, y);
				graphics.drawImage(lightback, 0, y - 240, 0);
				if(overlayImage==null)
					try {
						overlayImage=Image.createImage("/go.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				else
					graphics.drawImage(overlayImage, 44, y - 200, 0);
				graphics.drawImage(hudImage, 0, 0, 0);
				if (y == 300) {
					drawCenteredText("ENTER YOUR NAME", 200);
					// Auto-advance: once the current character is set and nameKeyDeadline has
					// passed, the cursor moves on, so the next key starts a fresh character.
					if (nameIndex < nameLength - 1
							&& playerName[nameIndex] != ' '
							&& nameKeyDeadline < System.currentTimeMillis()) {
						nameIndex++;
						charCycle = 0;
					}
					if (nameIndex > 0) {
						graphics.setColor(153, 193, 204);
						graphics.fillRect(160, 310, 80, 10);
						drawText("CONTINUE", 160, 310);

						graphics.fillRect(0, 310, 50, 10);
						drawText("CLEAR", 0, 310);

					}
					drawMenuItem(new String(playerName), 75, 232, false);
					drawText("_", 75 + 15 * nameIndex, 240);
					drawText("_", 75 + 15 * nameIndex + 5, 240);
					// keyReleased clears enteringName when the name is confirmed; the score is
					// then stored and the table shown.
					if (enteringName == false) {
						saveHighScore();
						enteringName = false;
						highScores = null;
						overlayImage=null;
						state = 5;
						pendingKey = 0;
					}
				}
				break;
			case 7: // GAME START
				// Intro: the panel slides from y 320 up to boardOffsetY; going from 320 to 60, the
				// first step is 53 pixels.
				y = animSpriteA.getY();
				j = boardOffsetY;
				if (y < j) {

					y += (j - y) / 5 + 1;
				} else if (y > j) {
					y -= (y - j) / 5 + 1;
				}

				tileBackground.paint(graphics);
				board.paint(graphics);

				animSpriteA.setPosition(0, y);
				graphics.drawImage(lightback, 0, y - 240, 0);
				graphics.drawImage(hudImage, 0, 0, 0);
				// For frames 0-42, six random cells per frame drop by 8 when above 8, gradually
				// revealing the board; a cell dealt at 25..32 needs three picks.
				if (y == j) {
					if (stateTimer >= 0 && stateTimer <= 42) {
						for (i = 5; i >= 0; i--) {
							j = nextRandom(8);
							y = nextRandom(8);
							int type = board.getCell(j, y);
							if (type > 8) {
								board.setCell(j, y, type - 8);
							}
						}
					} else { // remove highlights in board
						// % 8 maps any leftover offset back to 1..8, with 0 standing for type 8:
						// 16 becomes 8 and 25 becomes 1.
						for (j = 7; j >= 0; j--)
							for (i = 7; i >= 0; i--) {

								int type = board.getCell(j, i) % 8;
								if (type == 0)
									type = 8;
								board.setCell(j, i, type);
							}
						getKeyStates();
						scoreBar.setPosition(0, 300);
						scoreBar.setFrame(1);
						scoreBar.paint(graphics);
						drawMenuItem(level + "", 140, 305, false);
						graphics.setColor(0x1F700D);
						graphics.fillRect(0, boardOffsetY, 240, 240);
						board.paint(graphics);
						try {
							players[0].stop();
						} catch (MediaException e) {
							e.printStackTrace();
						}
						// Play starts with bar and goal both at 20 pixels.
						state = 9;
						barFill = 20;
						targetScore = 20;
						stateTimer = 0;
					}
					stateTimer++;
				}
				break;
			case 9:// PLAYING
				// A goal past 230 pixels completes the level.
				if (targetScore > 230) { // LEVEL COMPLETE
					graphics.setClip(0, 0, 240, 320);
					state = 8;
					animSpriteA.setPosition(0, boardOffsetY);
					getKeyStates();
					break;
					
				}
				// Read once and cleared, so one key press produces one move.
				int thisKey = pendingKey;
				pendingKey = 0;
				// PROCESS INPUT
				if (selecting) {
					selectorSprite.nextFrame();
					// While selecting, moves clamp at the edge and trySwap runs at once; at an
					// edge the cursor stays on the origin, so trySwap sees equal types and just
					// ends the selection.
					if ((thisKey & GameCanvas.UP_PRESSED) != 0) {
						if (cursorRow != 0)
							cursorRow--;
						trySwap();
					} else if ((thisKey & GameCanvas.DOWN_PRESSED) != 0) {
						if (cursorRow != 7)
							cursorRow++;
						trySwap();
					} else if ((thisKey & GameCanvas.LEFT_PRESSED) != 0) {
						if (cursorCol != 0)
							cursorCol--;
						trySwap();
					} else if ((thisKey & GameCanvas.RIGHT_PRESSED) != 0) {
						if (cursorCol != 7)
							cursorCol++;
						trySwap();
					} else if ((thisKey & GameCanvas.FIRE_PRESSED) != 0) {
						selecting = false;
					}
				} else {
					// Without a selection, FIRE marks the origin and directions wrap, so UP from
					// row 0 goes to row 7.
					if ((thisKey & GameCanvas.FIRE_PRESSED) != 0) {
						swapCol = cursorCol;
						swapRow = cursorRow;
						selecting = true;
					} else if ((thisKey & GameCanvas.UP_PRESSED) != 0) {
						if (cursorRow == 0)
							cursorRow = 7;
						else
							cursorRow--;
					} else if ((thisKey & GameCanvas.DOWN_PRESSED) != 0) {
						if (cursorRow == 7)
							cursorRow = 0;
						else
							cursorRow++;
					} else if ((thisKey & GameCanvas.LEFT_PRESSED) != 0) {
						if (cursorCol == 0)
							cursorCol = 7;
						else
							cursorCol--;
					} else if ((thisKey & GameCanvas.RIGHT_PRESSED) != 0) {
						if (cursorCol == 7)
							cursorCol = 0;
						else
							cursorCol++;

					}
				 }

				// RENDER

				j = 0 + cursorCol * 30;
				// The selector eases toward the cursor cell on both axes with the same
				// fifth-plus-one step.
				i = selectorSprite.getX();
				if (i < j)
					i += (j - i) / 5 + 1;
				else if (i > j)
					i -= (i - j) / 5 + 1;
				y = selectorSprite.getY();
				j = boardOffsetY + cursorRow * 30;
				if (y < j)
					y += (j - y) / 5 + 1;
				else if (y > j)
					y -= (y - j) / 5 + 1;

				selectorSprite.setPosition(i, y);

				tileBackground.paint(graphics);
				board.paint(graphics);
				selectorSprite.paint(graphics);
				break;
			case 10: // SWAP
				tileBackground.paint(graphics);
				board.paint(graphics);
				// The direction comes from where the cursor lies relative to the origin; A slides
				// from the origin toward the cursor and B slides the other way, swapProgress
				// pixels each.
				if (cursorCol < swapCol) { // SWAP LEFT cursor moves left
					animSpriteA.setFrame(swapTypeA);
					animSpriteA.setPosition(0 + swapCol * 30 - swapProgress,
							boardOffsetY + swapRow * 30);
					animSpriteB.setFrame(swapTypeB);
					animSpriteB.setPosition(0 + cursorCol * 30 + swapProgress,
							boardOffsetY + cursorRow * 30);
					
				} else if (cursorCol > swapCol) { // SWAP RIGHT
					animSpriteA.setFrame(swapTypeA);
					animSpriteA.setPosition(0 + swapCol * 30 + swapProgress,
							boardOffsetY + swapRow * 30);
					animSpriteB.setFrame(swapTypeB);
					animSpriteB.setPosition(0 + cursorCol * 30 - swapProgress,
							boardOffsetY + cursorRow * 30);
					

				} else if (cursorRow < swapRow) { // SWAP UP
					animSpriteA.setFrame(swapTypeA);
					animSpriteA.setPosition(0 + swapCol * 30, boardOffsetY
							+ swapRow * 30 - swapProgress);
					animSpriteB.setFrame(swapTypeB);
					animSpriteB.setPosition(0 + cursorCol * 30, boardOffsetY
							+ cursorRow * 30 + swapProgress);

				} else if (cursorRow > swapRow) { // SWAP DOWN
					animSpriteA.setFrame(swapTypeA);
					animSpriteA.setPosition(0 + swapCol * 30, boardOffsetY
							+ swapRow * 30 + swapProgress);
					animSpriteB.setFrame(swapTypeB);
					animSpriteB.setPosition(0 + cursorCol * 30, boardOffsetY
							+ cursorRow * 30 - swapProgress);

				}
				animSpriteA.paint(graphics);
				animSpriteB.paint(graphics);
				swapProgress += 5;
				// Once 30 pixels are covered the swap is written to the board; if no run of three
				// appears, it is undone through state 11.
				if (swapProgress >= 30) { // FINISH THE ANIMATION
					board.setCell(cursorCol, cursorRow, swapTypeA + 1);
					board.setCell(swapCol, swapRow, swapTypeB + 1);
					// resolveMatches(false) records the runs; scoreMatches here paints them with
					// stateTimer 0, which states 7 and 14 leave in place, and state 12 continues
					// the flash.
					if (resolveMatches(false)) { // CHECK FOR MATCHES
						scoreMatches();
						selecting = false;
						swapProgress = 0;
						graphics.setClip(0, 0, 240, 320);
						state = 12;
						if (volume > 0) {
							try {
								// One of players 4..7 is chosen at random.
								musicIndex = nextRandom(4);
								players[4 + musicIndex].start();
							} catch (MediaException e) {
								e.printStackTrace();
							}
						}
					} else { // REVERT SWAP
						if(volume>0)
							try {
								players[2].start();
							} catch (MediaException e) {
								e.printStackTrace();
							}
						swapProgress = 0;
						state = 11;
						// Cells are blanked again so that state 11 animates the tiles back over
						// empty cells.
						board.setCell(cursorCol, cursorRow, 0);
						board.setCell(swapCol, swapRow, 0);
					}
				}
				break;
			case 11: // SWAP REVERSE
				tileBackground.paint(graphics);
				board.paint(graphics);
				// Same paths as state 10 with the frames exchanged, carrying each tile back to
				// where it came from.
				if (cursorCol < swapCol) { // SWAP LEFT
					animSpriteA.setFrame(swapTypeB);
					animSpriteA.setPosition(0 + swapCol * 30 - swapProgress,
							boardOffsetY + swapRow * 30);
					animSpriteB.setFrame(swapTypeA);
					animSpriteB.setPosition(0 + cursorCol * 30 + swapProgress,
							boardOffsetY + cursorRow * 30);

				} else if (cursorCol > swapCol) { // SWAP RIGHT
					animSpriteA.setFrame(swapTypeB);
					animSpriteA.setPosition(0 + swapCol * 30 + swapProgress,
							boardOffsetY + swapRow * 30);
					animSpriteB.setFrame(swapTypeA);
					animSpriteB.setPosition(0 + cursorCol * 30 - swapProgress,
							boardOffsetY + cursorRow * 30);
					

				} else if (cursorRow < swapRow) { // SWAP UP
					animSpriteA.setFrame(swapTypeB);
					animSpriteA.setPosition(0 + swapCol * 30, boardOffsetY
							+ swapRow * 30 - swapProgress);
					animSpriteB.setFrame(swapTypeA);
					animSpriteB.setPosition(0 + cursorCol * 30, boardOffsetY
							+ cursorRow * 30 + swapProgress);

				} else if (cursorRow > swapRow) { // SWAP DOWN
					animSpriteA.setFrame(swapTypeB);
					animSpriteA.setPosition(0 + swapCol * 30, boardOffsetY
							+ swapRow * 30 + swapProgress);
					animSpriteB.setFrame(swapTypeA);
					animSpriteB.setPosition(0 + cursorCol * 30, boardOffsetY
							+ cursorRow * 30 - swapProgress);

				}
				animSpriteA.paint(graphics);
				animSpriteB.paint(graphics);
				swapProgress += 5;
				if (swapProgress >= 30) {
					// Restores the original layout: the cursor cell gets B again and the origin
					// gets A.
					board.setCell(cursorCol, cursorRow, swapTypeB + 1);
					board.setCell(swapCol, swapRow, swapTypeA + 1);
					selecting = false;
					swapProgress = 0;
					state = 9; // PLAYING
				}
				break;
			case 12: // MATCHED
				// Five calls with stateTimer 0..4 repaint the runs 8 higher each time; scoring
				// happens on the call with stateTimer 4.
				if (stateTimer < 5) {
					scoreMatches();
					stateTimer++;
				} else {
					stateTimer = 0;
					// Every cell still above 8 belonged to a run; it is replaced with a random
					// type stored 24 higher, so that refill can count it down.
					for (j = 0; j < 8; j++)
						for (i = 0; i < 8; i++) {

							int type = board.getCell(j, i);
							if (type > 8) {
								type = 1 + nextRandom(tileTypes);
								board.setCell(j, i, type + 24);
							}
						}
					state = 14; // REFILL
				}
				tileBackground.paint(graphics);
				board.paint(graphics);
				board.paint(graphics);
				break;
			case 14: // REFILL
				// Each pass lowers every cell above 8 by 8; a new tile stored at 25..32 reaches
				// 1..8 after three passes.
				if (stateTimer < 4) {
					stateTimer++;
					tileBackground.paint(graphics);
					board.paint(graphics);
					for (j = 0; j < 8; j++)
						for (i = 0; i < 8; i++) {

							int type = board.getCell(j, i);
							if (type > 8)
								board.setCell(j, i, type - 8);
						}
				} else {
					// Clears the run tables before rechecking, so runs from the last cascade are
					// not scored again.
					for (j = 0; j < 8; j++)
						for (i = 0; i < 4; i++) {
							columnMatches[j][i] = -1;
							rowMatches[j][i] = -1;
						}
					stateTimer = 0;
					// Refilled tiles may form new runs; those cascade back into state 12 until no
					// run remains.
					if (resolveMatches(false)) {
						scoreMatches();
						selecting = false;
						swapProgress = 0;
						state = 12;
					}// CAN PRODUCE MORE MATCHES
					else {
						graphics.setColor(0x1F700D);
						graphics.fillRect(0, boardOffsetY, 240, 240);
						board.paint(graphics);
						state = 9;
						
					}
				}
				break;
			case 8: // LEVEL COMPLETE
				// Music restarts here under the same conditions as in the menu.
				if (volume > 0
						&& !paused
						&& !musicSuspended
						&& players[0].getState() != Player.STARTED) {
					try {
						players[0].start();
					} catch (MediaException e) {
						e.printStackTrace();
					}
				}
				// Same panel slide as at game over, from boardOffsetY to 300, with the level
				// result drawn on it.
				y = animSpriteA.getY();
				i = j = 0;
				if (y < 300) {

					y += (300 - y) / 5 + 1;
				} else if (y > 300) {
					y -= (y - 300) / 5 + 1;
				}

				tileBackground.paint(graphics);
				board.paint(graphics);

				animSpriteA.setPosition(0, y);
				graphics.drawImage(lightback, 0, y - 240, 0);
				graphics.drawImage(hudImage, 0, 0, 0);
				graphics.setColor(0xCC6933);
				graphics.fillRect(2, 304, 55, 18);
				if(overlayImage==null)
					try {
						overlayImage=Image.createImage("/lc.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				else
					graphics.drawImage(overlayImage, 28, y - 200, 0);

				drawText("SCORED IN THIS LEVEL", 30, y - 120);
				drawMenuItem(levelScore + " POINTS", 60, y - 100, false);

				drawText("TOTAL SCORE", 30, y - 80);
				drawMenuItem(totalScore + levelScore + " POINTS", 60, y - 60,
						false);

				// Any held key, once the panel has stopped, leads to state 4, which banks
				// levelScore and starts the next level.
				if (y == 300) {

					if (getKeyStates() != 0)
						state = 4;
				}
				break;
			default:
				if (getKeyStates() != 0) {
					graphics.setClip(0, 0, 240, 320);
					state = 1;
				}
				break;
			}
			// DRAINS SCORE
			if (state >= 9) {
				// Example: at level 25 the goal loses 3 pixels every 1.5 s without scoring; from
				// level 200 on the step is level / 20 + 1 instead.
				if (scoreDrainTime != -1
						&& scoreDrainTime < System.currentTimeMillis()) {
					scoreDrainTime = System.currentTimeMillis() + 1500;
					if (level < 200) {
						targetScore -= (level / 10) + 1;
					} else
						targetScore -= (level / 20) + 1;
				}
			}
			if (state >= 9) {
				graphics.drawImage(hudImage, 0, 0,
						 0);

				// barFill chases targetScore by a fifth of the gap plus one each frame: a gap of
				// 20 gives a step of 5.
				if (barFill < targetScore) {
					i = (targetScore - barFill);
					i /= 5;
					i++;
					barFill += i;
				} else if (barFill > targetScore) {
					flushGraphics(0, 28, 240, 20);
					i = (barFill - targetScore);
					i /= 5;
					i++;
					barFill -= i;
					
				}
				// Game over: level 0 is saved so CONTINUE is disabled, levelScore is banked for
				// the high-score table, and name entry begins.
				if (barFill <= 0) // GAME OVER
				{
					this.level = 0;
					saveProgress(true);
					continueMenu[0] = "*CONTINUE";
					totalScore += levelScore;
					overlayImage=null;
					graphics.setClip(0, 0, 240, 320);
					state = 6;
					enteringName = true;
					animSpriteA.setPosition(0, boardOffsetY);
				}
				scoreBar.setPosition(0, 28);
				scoreBar.setFrame(0);
				// A clip width of barFill shows only that much of the bar frame.
				graphics.setClip(0, 28, barFill, 20);
				scoreBar.paint(graphics);
				drawMenuItem("" + (totalScore + levelScore), 105, 7, false);

				graphics.setClip(0, 0, 240, 320);
			}
			flushGraphics();

			// The sleep is a fixed 50 ms, not the remainder of the frame.
			if (System.currentTimeMillis() - time < 50) {

				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					// An interrupt ends the loop after the current pass.
					stop();
				}
			}
		}
	}

	/**
	 * Sets running before the thread begins, so run does not exit at once, then starts the game
	 * loop thread.
	 */
	protected final void start() {
		running = true;
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Clears the flag; run finishes its current frame and then returns.
	 */
	public final void stop() {
		running = false;
	}

	/**
	 * Called right after the cursor moves from the origin. Reads both tile frames and ends the
	 * selection; when the types differ it blanks both cells and enters state 10, while equal
	 * types, including the same cell, leave the board unchanged.
	 */
	private void trySwap() {
		// The move sound plays only when no match sound is still running.
		if (volume > 0 && players[4 + musicIndex].getState() != Player.STARTED)
			try {
				players[3].start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		swapTypeB = board.getCell(cursorCol, cursorRow) - 1;
		swapTypeA = board.getCell(swapCol, swapRow) - 1;
		selecting = false;
		if (swapTypeB == swapTypeA)
			return;
		state = 10;
		board.setCell(cursorCol, cursorRow, 0);
		board.setCell(swapCol, swapRow, 0);
	}

	/**
	 * Deals random types 1..tileTypes to all 64 cells, repeats resolveMatches(true) until no run
	 * of three remains, then adds frameOffset to every cell; 24 hides the board for the level
	 * intro, and 0 leaves it visible.
	 */
	private void shuffleBoard(int frameOffset) {
		int j, i;
		for (j = 0; j < 8; j++) {
			for (i = 0; i < 8; i++) {
				board.setCell(j, i, nextRandom(tileTypes) + 1);
			}
		}
		while (this.resolveMatches(true));
		for (j = 0; j < 8; j++) {
			for (i = 0; i < 8; i++) {
				board.setCell(j, i, (board.getCell(j, i) + frameOffset));
			}
		}
	}

	/**
	 * Scans each column, then each row, for three or more equal cell values. With breakLines false
	 * it stores each run's start, end and first value in columnMatches or rowMatches and reports
	 * whether any run exists. With breakLines true it only changes the third cell of each triple
	 * and returns true if it changed anything, so callers loop until it returns false.
	 */
	private boolean resolveMatches(boolean breakLines) {
		boolean matchOccurred = false;
		int start = 0;
		int end, i, j;
		int x = 0;
		// SCAN EACH COLUMN FOR MATCHES
		for (j = 0; j < 8; j++) {
			x = 0;
			// Start positions run 0..5 so that i + 2 stays on the board.
			for (i = 0; i < 6; i++) {
				int typeA = board.getCell(j, i);
				int typeB = board.getCell(j, i + 1);
				int typeC = board.getCell(j, i + 2);
				if (typeA == typeB && typeA == typeC) { // MATCH FOUND
					if (breakLines) {
						matchOccurred = true; // CHECK AGAIN
						// The third cell becomes the next type, wrapping: with 6 types, 3 becomes
						// 4 and 6 becomes 1. The change can form a new triple elsewhere, hence
						// shuffleBoard's loop.
						i = i + 2;
						try {
							board.setCell(j, i, typeA % tileTypes + 1);
						} catch (IndexOutOfBoundsException iobe) {
							board.setCell(j, i, typeA - 1);
						}
					} else {
						// Extends the run while the next cell matches; stepping past the last cell
						// makes getCell throw, which is caught below and ends a run touching the
						// edge. Example: with cells 2..7 equal, start is 2 and end is 7.
						start = i;
						i = i + 2;
						try {
							while (board.getCell(j, i) == board
									.getCell(j, i + 1)) {
								i++;
							}
						} catch (IndexOutOfBoundsException iobe) {
							System.out.println("caught " + iobe + " with i:"
									+ i);
						}
						end = i;
						matchOccurred = true; // MATCH FOUND IN A COLUMN
						// x steps by 3, so a second run in the same line fills slots 3-5.
						columnMatches[j][x] = start;
						x++;
						columnMatches[j][x] = end;
						x++;
						columnMatches[j][x] = typeA;
						x++;
						System.out.println("got it: col :" + j + " start "
								+ start + " end:" + end);

						// Runs of four or more trigger vibration.
						if ((end - start) > 2)
							if (vibrationsOn) {
								midlet.vibrate(1000);
							}
					}
					// A run ending past index 4 leaves fewer than three cells, so the line is
					// done; otherwise scanning resumes at the cell after the run.
					if (i > 4)
						break;
				}
			}
		}
		// SCAN EACH ROW FOR MATCHES
		for (j = 0; j < 8; j++) {
			x = 0;
			for (i = 0; i < 6; i++) {
				int typeA = board.getCell(i, j);
				int typeB = board.getCell(i + 1, j);
				int typeC = board.getCell(i + 2, j);
				if (typeA == typeB && typeA == typeC) { // MATCH FOUND
					if (breakLines) {
						matchOccurred = true; // CHECK AGAIN
						i = i + 2;
						try {
							board.setCell(i, j, typeA % tileTypes + 1);
						} catch (IndexOutOfBoundsException iobe) {
							board.setCell(i, j, typeA - 1);
						}
					} else {
						start = i;
						i = i + 2;
						try {
							while (board.getCell(i, j) == board
									.getCell(i + 1, j))
								i++;
						} catch (IndexOutOfBoundsException iobe) {
							System.out.println("caught " + iobe + " with j:"
									+ i);
						}
						end = i;
						matchOccurred = true; // MATCH FOUND IN A ROW
						rowMatches[j][x] = start;
						x++;
						rowMatches[j][x] = end;
						x++;
						rowMatches[j][x] = typeA;
						x++;
						System.out.println("got it: row :" + j + " start "
								+ start + " end:" + end);

						if ((end - start) > 2)
							if (vibrationsOn) {
								midlet.vibrate(1000);
							}
					}
					if (i > 4)
						break;
				}
			}
		}
		return matchOccurred;
	}

	/**
	 * For each recorded run it writes the run's cells as the run value plus 8 * stateTimer, which
	 * selects the flash frames. On the call with stateTimer 4 it replaces slot 2 or 5 with n = end
	 * - start - 1 and scores 10 * n * (n + 2): three tiles give n = 1 and 30 points, four give 80,
	 * five give 150. The cells end at n + 32, above 8, which marks them for replacement.
	 */
	private void scoreMatches() {
		int i, j;
		int combinedScore = 0;
		for (j = 0; j < 8; j++) { // FOR EVERY COLUMN
			if (columnMatches[j][0] != -1) {
				if (stateTimer == 4) {
					columnMatches[j][2] = columnMatches[j][1]
							- columnMatches[j][0] - 1;
					levelScore += 10 * columnMatches[j][2]
							* (2 + columnMatches[j][2]); // UPDATE SCORE
					// Adds one eighth of the whole levelScore so far: a first run of three lifts
					// levelScore from 0 to 30 and the goal by 3, and a second one lifts levelScore
					// to 60 and the goal by 7.
					targetScore += levelScore >> 3;

					scoreDrainTime = System.currentTimeMillis() + 1500;
				}
				for (i = columnMatches[j][0]; i <= columnMatches[j][1]; i++)
					board.setCell(j, i, columnMatches[j][2] + (8 * stateTimer));
			}
			if (columnMatches[j][3] != -1) {
				if (stateTimer == 4) {
					columnMatches[j][5] = columnMatches[j][4]
							- columnMatches[j][3] - 1;
					levelScore += 10 * columnMatches[j][5]
							* (2 + columnMatches[j][5]); // UPDATE SCORE
					targetScore += levelScore >> 3;
					scoreDrainTime = System.currentTimeMillis() + 1500;

				}
				for (i = columnMatches[j][3]; i <= columnMatches[j][4]; i++)
					board.setCell(j, i, columnMatches[j][5] + (8 * stateTimer));
			}
		}
		for (j = 0; j < 8; j++) { // FOR EVERY ROW
			if (rowMatches[j][0] != -1) {
				if (stateTimer == 4) {
					rowMatches[j][2] = rowMatches[j][1]
							- rowMatches[j][0] - 1;
					levelScore += 10 * rowMatches[j][2]
							* (2 + rowMatches[j][2]); // UPDATE SCORE
					targetScore += levelScore >> 3;
					scoreDrainTime = System.currentTimeMillis() + 1500;

				}
				for (i = rowMatches[j][0]; i <= rowMatches[j][1]; i++)
					board.setCell(i, j, rowMatches[j][2] + (8 * stateTimer));
			}

			if (rowMatches[j][3] != -1) {
				if (stateTimer == 4) {
					rowMatches[j][5] = rowMatches[j][4]
							- rowMatches[j][3] - 1;
					levelScore += 10 * rowMatches[j][5]
							* (2 + rowMatches[j][5]); // UPDATE SCORE
					targetScore += levelScore >> 3;
					scoreDrainTime = System.currentTimeMillis() + 1500;
				}
				for (i = rowMatches[j][3]; i <= rowMatches[j][4]; i++)
					board.setCell(i, j, rowMatches[j][5] + (8 * stateTimer));
			}
		}
	}

	/**
	 * Called once per frame in state 1. Applies a pending select (-5) to the current submenu, then
	 * a pending up or down (-1 or 1), then draws the entries and the animated pointer; pendingKey
	 * is always cleared.
	 */
	private void handleMenu() {
		if (pendingKey == -5) {
			// Any menu activity lifts the hideNotify suspension, so music may restart.
			musicSuspended = false;
			pendingKey = 0;
			stateTimer = 0;
			textSpacing = 0;
			switch (menuState) {
			case 0: // MAIN
				paused = false;
				switch (menuIndex) {
				case 0:
					// START opens the continue/new game submenu.
					currentMenu = continueMenu; // CONTINUE
					menuState = 2; // GO TO "CONTINUE" submenu
					break;
				case 1:
					currentMenu = soundMenu;
					menuState = 3;
					break;
				case 2:
					state = 5;
					break;
				case 3:
					state = 3;
					break;
				case 4:
					state = 2;
					break;
				// The last main entry, EXIT, asks for confirmation first.
				default:
					menuIndex = 0;
					currentMenu = confirmMenu;
					menuState = 6; // ARE YOU SURE?
					break;
				}
				break;
			case 1: // PAUSE
				switch (menuIndex) {
				// Index 0 is the '*' placeholder and does nothing.
				case 0:
					break;
				case 1:
					paused = false;
					// RESUME returns to the saved game state and redraws the bottom HUD strip that
					// the menu covered.
					state = resumeState;
					scoreBar.setPosition(0, 300);
					scoreBar.setFrame(1);
					scoreBar.paint(graphics);
					graphics.drawImage(hudImage, 0, 0,
							 0);
					drawMenuItem(level + "", 140, 305, false);
					flushGraphics();
					getKeyStates();
					break;
				case 2:
					currentMenu = soundMenu;
					menuState = 3;
					break;
				case 3:
					menuIndex = 0;
					currentMenu = confirmMenu;
					menuState = 6;
					break;
				}
				break;
			case 2: // IF HAVE SAVED GAME
				switch (menuIndex) {
				case 0: // CONTINUE
					// loadProgress restores the saved level and totalScore; the decrement cancels
					// state 4's increment, so play resumes on the saved level.
					loadProgress();
					levelScore = 0;
					this.level--;
					state = 4;
					break;
				case 1: // NEW GAME
					// A '*' on CONTINUE means no saved game, so a new game needs no confirmation;
					// level 0 becomes level 1 in state 4.
					if (continueMenu[0].charAt(0) == '*') {
						level = 0;
						levelScore = 0;
						totalScore = 0;
						state = 4;
					} else {
						// CALL FOR ALERT
						confirmNewGame = true;
						menuIndex = 0;
						currentMenu = confirmMenu;
						menuState = 6; // ARE YOU SURE?
					}
					break;
				default:
					currentMenu = mainMenu;
					menuState = 0;
					break;
				}
				break;
			case 3: // OPTIONS
				switch (menuIndex) {
				case 0:
					// Preselects the current setting: 66 / 33 gives index 2, MEDIUM.
					menuIndex = volume / 33;
					currentMenu = volumeMenu;
					menuState = 4;
					break;
				case 1:
					if (vibrationsOn)
						menuIndex = 1;
					else
						menuIndex = 2;
					currentMenu = vibrationMenu;
					menuState = 5;
					break;
				default:
					if (paused) {
						currentMenu = pauseMenu;
						menuState = 1;
					} else {
						currentMenu = mainMenu;
						menuState = 0;
					}
					break;
				}
				break;
			case 4: // VOLUME
				switch (menuIndex) {
				case 0:
					volume = 0;
					saveProgress(false);
					break;
				case 1:
					volume = 33;
					saveProgress(false);
					break;
				case 2:
					volume = 66;
					saveProgress(false);
					break;
				case 3:
					volume = 100;
					saveProgress(false);
					break;
				default:
					break;
				}
				// Reapplies the volume to every player, or stops them all at 0.
				initMedia();
				currentMenu = soundMenu;
				menuState = 3;
				break;
			case 5: // VIBRATION
				switch (menuIndex) {
				case 0: // LEAVE AS IS
					break;
				case 1:
					vibrationsOn = true;
					// A short vibration confirms the new setting.
					midlet.vibrate(1000);
					saveProgress(false);
					break;
				case 2:
					vibrationsOn = false;
					saveProgress(false);
					break;
				}
				currentMenu = soundMenu;
				menuState = 3;
				break;
			case 6: // ARE YOU SURE?
				switch (menuIndex) {
				case 1: // NO
					// NO returns to the menu that raised the question.
					if (confirmNewGame) {
						menuIndex = 0;
						currentMenu = continueMenu;
						menuState = 2;
						confirmNewGame = false;
					}
					// BACK TO GAME PAUSE PAGE
					else if (paused) {
						menuIndex = 0;
						currentMenu = pauseMenu;
						menuState = 1;
					} else {
						menuIndex = 0;
						currentMenu = mainMenu;
						menuState = 0;
					}
					break;

				case 2: // YES
					// YES starts a new game at level 1, leaves a paused game for the main menu, or
					// quits, depending on what raised the question.
					if (confirmNewGame) {
						totalScore = 0;
						levelScore = 0;
						level = 0;
						state = 4;
						confirmNewGame = false;
					} else if (paused) {
						paused = false;
						musicSuspended = false;
						currentMenu = mainMenu;
						menuState = 0;
						overlayImage=null;
					} else {
						try {
							players[0].stop();
						} catch (MediaException e) {
							e.printStackTrace();
						}
						// Clearing running ends the loop, then the MIDlet is told to shut down.
						running = false;
						midlet.destroyApp(true);
						midlet.notifyDestroyed();
					}
					break;
				}
				break;
			default:
				break;
			}
			// The index is kept when entering the volume or vibration menu, where it was preset to
			// the current setting.
			if ((menuState != 4 && menuState != 5))
				menuIndex = 0;
		}
		int i;
		if (pendingKey == -1 || pendingKey == 1) {
			musicSuspended = false;
			stateTimer = 0;
			// Steps and wraps around the list, repeating past '*' entries: up from entry 1 of
			// pauseMenu skips the placeholder and lands on MAIN MENU. Without movement, an index
			// resting on a leading placeholder moves to 1.
			do {
				menuIndex += pendingKey;
				if (menuIndex == -1)
					menuIndex = currentMenu.length - 1;
				else if (menuIndex == currentMenu.length)
					menuIndex = 0;
			} while (currentMenu[menuIndex].charAt(0) == '*');
		} else if (currentMenu[menuIndex].charAt(0) == '*' && menuIndex == 0)
			menuIndex = 1;
		for (i = 0; i < currentMenu.length; i++) {
			if (currentMenu[i].charAt(0) == '*')
				continue;
			// Each entry is centred at 15 px per character, 30 px below the previous one, starting
			// at y 120.
			drawMenuItem(currentMenu[i], 120 - ((currentMenu[i].length() * 15) / 2), (i * 30) + 120,
					i == menuIndex);
		}
		pendingKey = 0;
		// The pointer runs frames 0, 0, 1, 1, 2, 2 and then holds frame 3, restarting whenever
		// stateTimer resets.
		if((stateTimer/2)<3)
			menuPointer.setFrame(stateTimer/2);
		else
			menuPointer.setFrame(3);
		menuPointer.setPosition(20, 30 * menuIndex + 110);
		menuPointer.paint(graphics);
	}

	/**
	 * Runs on the event thread. In play states it handles pause (-7) and shuffle (-6, state 9
	 * only) at once. Otherwise it maps the key into pendingKey for run: up, down and select as -1,
	 * 1 and -5 in menus; left, right and select on the info screens; and the GameCanvas key-state
	 * bitmask during play.
	 */
	public final void keyPressed(int keyCode) {
		if (state >= 7) { // MATCH OR GAME
			if (keyCode == -7) // PAUSE
			{
				if (paused == false) {
					resumeState = state;
					currentMenu = pauseMenu;
					menuState = 1;
					menuIndex = 0;
					this.pendingKey = 0;
					graphics.setClip(0, 0, 240, 320);
					state = 1;
					paused = true;
				}

			} else if (keyCode == -6 && state == 9) // SHUFFLE
			{
				// Reshuffles without the 24 offset, so the tiles show immediately.
				shuffleBoard(0);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0x1F700D);
				graphics.fillRect(0, boardOffsetY, 240, 240);
				board.paint(graphics);
				selectorSprite.paint(graphics);
				animSpriteA.setPosition(0, boardOffsetY + 240);
				// A shuffle costs 250 points, taken from levelScore first and then from
				// totalScore, never going below zero: levelScore 100 with a total of 1000 leaves 0
				// and 850.
				levelScore -= 250;
				if (levelScore < 0) {
					totalScore += levelScore;
					levelScore = 0;
					if (totalScore < 0)
						totalScore = 0;
				}
				graphics.drawImage(hudImage, 0, 0, 0);

				drawMenuItem("" + (totalScore + levelScore), 85, 3, false);
			}
		}

		if (state == 1) { // MENU
			if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
				pendingKey = -1;
			} else if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
				pendingKey = 1;
			} else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				pendingKey = -5;
			}
		} else if (state == 2 || state == 3 || state == 5 || state == 4) { // HELP, CREDITS, HIGH SCORES
			if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
				pendingKey = -1;
			} else if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
				pendingKey = 1;
			} else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				pendingKey = -5;
			} else {
				// Other codes pass through raw, which lets -6 close these screens.
				pendingKey = keyCode;
			}

		} else if (state == 9) { // PLAY GAME
			pendingKey = getKeyStates();
		}
	}

	/**
	 * Draws a bitmap-font string centred on x 120: character i sits (i - middle) * textSpacing
	 * from the centre, so at spacing 10 "OPTIONS" (middle 3) puts O at 90, T at 120 and the last S
	 * at 150. Letters 'A' to '\\' use smallFont frames 0-27, digits use bigFont, and '_', '.', ','
	 * and '?' use fixed frames; any other character, such as a space, leaves a gap.
	 */
	private void drawCenteredText(String message, int y) {
		int i;
		int middle = message.length() / 2;
		for (i = 0; i < middle; i++) {
			char item = message.charAt(i);
			if (item >= 'A' && item <= '\\') {

				smallFont.setFrame(item - 'A');

				smallFont.setPosition(120 - (middle - i) * textSpacing, y);
				
				smallFont.paint(graphics);
			} else if (item >= '0' && item <= '9') {

				bigFont.setPosition(120 - (middle - i) * textSpacing, y - 5);
				
				bigFont.setFrame(item - 22);
				bigFont.paint(graphics);
			} else if (item == '_') {
				smallFont.setFrame(26);
				smallFont.setPosition(120 - (middle - i) * textSpacing, y);
				smallFont.paint(graphics);
			} else if (item == '?') {
				smallFont.setFrame(29);
				smallFont.setPosition(120 - (middle - i) * textSpacing, y);
				smallFont.paint(graphics);
			} else if (item == ',') {
				smallFont.setFrame(28);
				smallFont.setPosition(120 - (middle - i) * textSpacing, y);
				smallFont.paint(graphics);
			} else if (item == '.') {
				smallFont.setFrame(27);
				smallFont.setPosition(120 - (middle - i) * textSpacing, y);
				smallFont.paint(graphics);
			}
		}
		for (i = middle; i < message.length(); i++) {
			char item = message.charAt(i);
			if (item >= 'A' && item <= '\\') {

				smallFont.setFrame(item - 'A');
				
				smallFont.setPosition(120 + (i - middle) * textSpacing, y);
				smallFont.paint(graphics);
			} else if (item >= '0' && item <= '9') {

				bigFont.setPosition(120 + (i - middle) * textSpacing, y - 5);
				bigFont.setFrame(item - 22);
				bigFont.paint(graphics);
			} else if (item == '_') {
				smallFont.setFrame(26);
				smallFont.setPosition(120 + (i - middle) * textSpacing, y);
				smallFont.paint(graphics);
			} else if (item == '?') {
				smallFont.setFrame(29);
				smallFont.setPosition(120 + (i - middle) * textSpacing, y);
				smallFont.paint(graphics);
			} else if (item == ',') {
				smallFont.setFrame(28);
				smallFont.setPosition(120 + (i - middle) * textSpacing, y);
				smallFont.paint(graphics);
			} else if (item == '.') {
				smallFont.setFrame(27);
				smallFont.setPosition(120 + (i - middle) * textSpacing, y);
				smallFont.paint(graphics);
			}
		}
		if (textSpacing < 10)
			textSpacing++;
	}

	/**
	 * Draws a string left to right from (x, y) in smallFont, at 10 px per character, using the
	 * same character-to-frame rules; unmapped characters leave a gap.
	 */
	private void drawText(String message, int x, int y) {
		int i;
		for (i = 0; i < message.length(); i++) {
			char item = message.charAt(i);
			if (item >= 'A' && item <= '\\') {
				smallFont.setFrame(item - 'A');
				smallFont.setPosition(x + i * 10, y);
				smallFont.paint(graphics);
			} else if (item >= '0' && item <= '9') {
				smallFont.setPosition(x + i * 10, y);
				smallFont.setFrame(item - 22);
				smallFont.paint(graphics);
			} else if (item == '_') {
				smallFont.setPosition(x + i * 10, y);
				smallFont.setFrame(26);
				smallFont.paint(graphics);
			} else if (item == '?') {
				smallFont.setPosition(x + i * 10, y);
				smallFont.setFrame(29);
				smallFont.paint(graphics);
			} else if (item == ',') {
				smallFont.setPosition(x + i * 10, y);
				smallFont.setFrame(28);
				smallFont.paint(graphics);
			} else if (item == '.') {
				smallFont.setPosition(x + i * 10, y);
				smallFont.setFrame(27);
				smallFont.paint(graphics);
			}
		}
	}

	/**
	 * Draws a string in the big font at 15 px per character, each letter on a 30x30 backing tile
	 * whose frame marks the selected entry; characters '0' through ';' are drawn without a
	 * backing, and others are skipped. The clip is set per glyph to keep the tile in its slot and
	 * restored to the full screen at the end, which callers rely on.
	 */
	private void drawMenuItem(String message, int x, int y, boolean selected) {
		int i;
		if (selected)
			animSpriteB.setFrame(37);
		else
			animSpriteB.setFrame(45);
		for (i = 0; i < message.length(); i++) {
			char item = message.charAt(i);
			if (item >= 'A' && item <= '\\') {
				graphics.setClip(x + 15 * i - 6, y - 6, 30, 30);
				animSpriteB.setPosition(x + 15 * i - 6, y - 6);
				animSpriteB.paint(graphics);
				bigFont.setFrame(item - 'A');
				bigFont.setPosition(x + 15 * i, y);
				bigFont.paint(graphics);
			} else if (item >= '0' && item <= ';') {
				graphics.setClip(x + 15 * i, y, 15, 15);
				bigFont.setPosition(x + 15 * i, y);
				bigFont.setFrame(item - 22);
				bigFont.paint(graphics);
			}
		}
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Handles multi-tap name entry at game over: keys above 1 up to 9 cycle letters on the current
	 * character or begin a new one, -8 or -6 delete, -4 ends the current character, and -5 or -7
	 * confirm once at least one character exists.
	 */
	public final void keyReleased(int keyCode) {
		if (state == 9) // PLAYING: a key read while down stays latched
			getKeyStates();
		if (enteringName) {
			// Letters come from arithmetic on the key code: KEY_NUM2 is '2' (50), so key 2 gives
			// 50 + 15 = 65, 'A', and key 3 gives 51 + 15 + 2 = 68, 'D'; charCycle adds the step
			// within the key.
			if (keyCode > Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
				if (lastKey == keyCode && playerName[nameIndex] != ' ') {
					charCycle++;
					nameKeyDeadline = System.currentTimeMillis() + nameKeyDelay;
					lastKey = keyCode;
					switch (keyCode) {
					// Keys 7 and 9 cycle through four letters, then the digit itself, and then
					// wrap; key 8 is handled apart.
					case Canvas.KEY_NUM7: // PQRS
						if (charCycle < 4) {
							playerName[nameIndex] = (char) (keyCode + 15
									+ 2 * (keyCode - Canvas.KEY_NUM2) + charCycle);
						} else if (charCycle == 4)
							playerName[nameIndex] = (char) (keyCode);
						else {
							charCycle = 0;
							playerName[nameIndex] = (char) (keyCode + 15 + 2 * (keyCode - Canvas.KEY_NUM2));
						}
						break;
					case Canvas.KEY_NUM8:
						if (charCycle < 3) {
							playerName[nameIndex] = (char) (84 + charCycle);
						} else if (charCycle == 3)
							playerName[nameIndex] = (char) (keyCode);
						else {
							charCycle = 0;
							playerName[nameIndex] = 'T';
						}
						break;
					case Canvas.KEY_NUM9: // WXYZ
						if (charCycle < 4) {
							playerName[nameIndex] = (char) (87 + charCycle);
						} else if (charCycle == 4)
							playerName[nameIndex] = (char) (keyCode);
						else {
							charCycle = 0;
							playerName[nameIndex] = 'W';
						}
						break;
					default:
						// Three-letter keys: after the third letter comes the digit, so key 2
						// gives A, B, C, 2 and then A again.
						if (charCycle < 3) {
							playerName[nameIndex] = (char) (keyCode + 15
									+ 2 * (keyCode - Canvas.KEY_NUM2) + charCycle);
						} else if (charCycle == 3)
							playerName[nameIndex] = (char) (keyCode);
						else {
							charCycle = 0;
							playerName[nameIndex] = (char) (keyCode + 15 + 2 * (keyCode - Canvas.KEY_NUM2));
						}
						break;
					}
				} // next character
				else if (nameIndex < nameLength) {
					// A new key moves to the next slot only when the current one is filled and is
					// not the last; in the last slot it overwrites.
					if (playerName[nameIndex] != ' '
							&& nameIndex < nameLength - 1)
						nameIndex++;
					charCycle = 0;
					nameKeyDeadline = System.currentTimeMillis() + nameKeyDelay;
					lastKey = keyCode;
					switch (keyCode) {
					case Canvas.KEY_NUM1:
						playerName[nameIndex] = '-';
						break;

					case Canvas.KEY_NUM7: // PQRS
						playerName[nameIndex] = (char) (keyCode + 15 + 2 * (keyCode - Canvas.KEY_NUM2));
						break;
					case Canvas.KEY_NUM8: // TUV
						playerName[nameIndex] = 'T';
						break;
					case Canvas.KEY_NUM9: // WXYZ
						playerName[nameIndex] = 'W';
						break;
					default:
						playerName[nameIndex] = (char) (keyCode + 15 + 2 * (keyCode - Canvas.KEY_NUM2));
						break;
					}
				}

			} else if (keyCode == -8
					|| keyCode == -6) {
				// Deletion clears the current character, or, if that is already blank, clears the
				// previous one and steps back; at nameIndex 0 nothing changes.
				if (nameIndex <= 0)
					;
				else {
					if (playerName[nameIndex] != ' ') {
						playerName[nameIndex] = ' ';
						nameKeyDeadline = System.currentTimeMillis();
					} else if (nameIndex > 0) {
						playerName[nameIndex - 1] = ' ';
						nameIndex--;
						nameKeyDeadline = System.currentTimeMillis();
					}// remove prev
				}
			} // clear / left soft key removes a character
			else if (keyCode == -4) {
				// Deadline set to now and lastKey set to 0 end the current character, so the next
				// key starts a new one.
				nameKeyDeadline = System.currentTimeMillis();
				charCycle = 0;
				lastKey = 0;
			} else if (keyCode == -5 || keyCode == -7) {
				if (nameIndex >= 1) { // at least one character confirmed
					enteringName = false;
				}
			}
		}
	}

	/**
	 * Writes saveData as record 1 of FloDB, creating the record on the first save. With withLevel
	 * false only the settings byte is refreshed, and the level and score bytes keep the last
	 * loaded or saved values.
	 */
	private void saveProgress(boolean withLevel) {
		if (withLevel) {
			saveData[0] = (byte) level;
			saveData[1] = (byte) (level >>> 8);
			saveData[2] = (byte) totalScore;
			saveData[3] = (byte) (totalScore >>> 8);
			saveData[4] = (byte) (totalScore >>> 16);

		}
		saveData[5] = 0;
		// Example: volume 66 with vibration on stores 2 | 4 = 6.
		saveData[5] = (byte) (volume / 33);
		if (vibrationsOn)
			saveData[5] = (byte) (saveData[5] | 0x04);
		try {
			recordStore = RecordStore.openRecordStore("FloDB", true);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, saveData, 0, 6);
			} else {
				recordStore.addRecord(saveData, 0, 6);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("cant write into rs : " + e);
		}

	}

	/**
	 * Reads record 1 of FloDB into saveData and decodes the settings, level and score. If the
	 * store or record is missing, saveData keeps its previous contents and CONTINUE is disabled.
	 */
	private void loadProgress() {
		try {
			recordStore = RecordStore.openRecordStore("FloDB", true);
			saveData = recordStore.getRecord(1);
			recordStore.closeRecordStore();

		} catch (Exception e) {
			System.out.println("cant open recordStore" + e);
			continueMenu[0] = "*CONTINUE";
		}
		// Bits 0-1 times 33: a stored 3 gives 99.
		volume = (saveData[5] & 0x03) * 33;
		if (((saveData[5] & 0x04) == 0))
			vibrationsOn = false;
		else
			vibrationsOn = true;
		// Masking after the shift undoes Java's sign extension of bytes: bytes 0x2C and 0x01 give
		// level 300.
		level = ((saveData[1] << 8) & 0xFF00) | (saveData[0] & 0x00FF);
		if (level <= 0)
			continueMenu[0] = "*CONTINUE";
		else
			continueMenu[0] = "CONTINUE";
		totalScore = ((saveData[4] << 16) & 0xFF0000)
				| ((saveData[3] << 8) & 0x00FF00) | (saveData[2] & 0x0000FF);
	}

	/**
	 * Reads records 1-5 of FloScoresDB in rank order, returning the six-byte names and filling
	 * totals with each 24-bit little-endian score; on failure it hides HIGHSCORES in the main
	 * menu.
	 */
	private String[] loadHighScores(int[] totals) {
		String[] names = new String[5];
		try {
			recordStore = RecordStore.openRecordStore("FloScoresDB", true);
			byte[] record = recordStore.getRecord(1);
			names[0] = new String(record, 0, 6); 
			totals[0] = (record[6] & 0x000000FF)
					| ((record[7] << 8) & 0x0000FF00)
					| ((record[8] << 16) & 0x00FF0000);
			record = recordStore.getRecord(2);
			names[1] = new String(record, 0, 6); 
			totals[1] = (record[6] & 0x000000FF)
					| ((record[7] << 8) & 0x0000FF00)
					| ((record[8] << 16) & 0x00FF0000);
			record = recordStore.getRecord(3);
			names[2] = new String(record, 0, 6); 
			totals[2] = (record[6] & 0x000000FF)
					| ((record[7] << 8) & 0x0000FF00)
					| ((record[8] << 16) & 0x00FF0000);
			record = recordStore.getRecord(4);
			names[3] = new String(record, 0, 6); 
			totals[3] = (record[6] & 0x000000FF)
					| ((record[7] << 8) & 0x0000FF00)
					| ((record[8] << 16) & 0x00FF0000);
			record = recordStore.getRecord(5);
			names[4] = new String(record, 0, 6); 
			totals[4] = (record[6] & 0x000000FF)
					| ((record[7] << 8) & 0x0000FF00)
					| ((record[8] << 16) & 0x00FF0000);
			recordStore.closeRecordStore();

		} catch (Exception e) {
			System.out.println("cant open scores recordStore "
					+ e);
			mainMenu[2] = "*HIGHSCORES";
		}
		return names;
	}

	/**
	 * Inserts totalScore and playerName into the five-place table when the score beats an entry;
	 * only positive scores are considered.
	 */
	private void saveHighScore() {
		int rank = -1;
		if (totalScore <= 0)
			return;
		int j;
		int[] totals = new int[5];
		byte[][] highScores = new byte[5][];
		try {
			recordStore = RecordStore.openRecordStore("FloScoresDB", true);
			highScores[0] = recordStore.getRecord(1);
			totals[0] = (highScores[0][6] & 0x000000FF)
					| ((highScores[0][7] << 8) & 0x0000FF00)
					| ((highScores[0][8] << 16) & 0x00FF0000);
			highScores[1] = recordStore.getRecord(2);
			totals[1] = (highScores[1][6] & 0x000000FF)
					| ((highScores[1][7] << 8) & 0x0000FF00)
					| ((highScores[1][8] << 16) & 0x00FF0000);
			highScores[2] = recordStore.getRecord(3);
			totals[2] = (highScores[2][6] & 0x000000FF)
					| ((highScores[2][7] << 8) & 0x0000FF00)
					| ((highScores[2][8] << 16) & 0x00FF0000);
			highScores[3] = recordStore.getRecord(4);
			totals[3] = (highScores[3][6] & 0x000000FF)
					| ((highScores[3][7] << 8) & 0x0000FF00)
					| ((highScores[3][8] << 16) & 0x00FF0000);
			highScores[4] = recordStore.getRecord(5);
			totals[4] = (highScores[4][6] & 0x000000FF)
					| ((highScores[4][7] << 8) & 0x0000FF00)
					| ((highScores[4][8] << 16) & 0x00FF0000);

			// rank ends as the best place beaten, because the loop runs from the bottom and keeps
			// overwriting: a table of 500, 300, 0, 0, 0 with a score of 400 gives rank 1.
			for (j = 4; j >= 0; j--) {
				if (totalScore > totals[j])
					rank = j;
			}

			if (rank != -1) {
				// Shifts the entries from rank down by one place, dropping the last; the break at
				// j == 1 stops before index -1 when rank is 0.
				for (j = 4; j > rank - 1; j--) {
					System.arraycopy(highScores[j - 1], 0, highScores[j], 0, 14);
					if (j == 1)
						break;
				}
				highScores[rank][0] = (byte) playerName[0];
				highScores[rank][1] = (byte) playerName[1];
				highScores[rank][2] = (byte) playerName[2];
				highScores[rank][3] = (byte) playerName[3];
				highScores[rank][4] = (byte) playerName[4];
				highScores[rank][5] = (byte) playerName[5];
				highScores[rank][6] = (byte) totalScore;
				highScores[rank][7] = (byte) (totalScore >>> 8);
				highScores[rank][8] = (byte) (totalScore >>> 16);

				// Only the changed places are rewritten; record ids are rank + 1.
				for (j = rank; j < 5; j++) 
					recordStore.setRecord((j + 1), highScores[j], 0, 14);
				// A leading space instead of '*' re-enables HIGHSCORES after an earlier read
				// failure.
				mainMenu[2] = " HIGHSCORES";
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("cant open scores recordStore for updation"
					+ e);
			mainMenu[2] = "*HIGHSCORES";
		}
	}

	/**
	 * Creates and realizes the eight MIDI players on the first call, with players[0] looping
	 * endlessly. On each call it then sets every player's VolumeControl to volume, or stops them
	 * all when volume is 0.
	 */
	private void initMedia() {

		if (players == null) {
			String files[] = new String[] { "/tts.mid", "/err.mid", "/mv.mid",
					"/scr.mid", "/scr2.mid", "/scr3.mid", "/scr4.mid",
					"/scr5.mid" };

			players = new Player[8];

			for (int i = 0; i < players.length; i++) {
				try {
					InputStream inputStream = getClass().getResourceAsStream(
							files[i]);
					players[i] = Manager.createPlayer(inputStream,
							"audio/midi");
					players[i].realize();
				} catch (Exception e) {
					System.out.println("exception raised in initMedia " + e
							+ " with message " + e.getMessage());
				}
			}
			players[0].setLoopCount(-1);
		}

		if (volume > 0) {
			((VolumeControl) (players[0]
					.getControl("VolumeControl"))).setLevel(volume);
			((VolumeControl) (players[1]
					.getControl("VolumeControl"))).setLevel(volume);
			((VolumeControl) (players[2]
					.getControl("VolumeControl"))).setLevel(volume);
			((VolumeControl) (players[3]
					.getControl("VolumeControl"))).setLevel(volume);
			((VolumeControl) (players[4]
					.getControl("VolumeControl"))).setLevel(volume);
			((VolumeControl) (players[5]
					.getControl("VolumeControl"))).setLevel(volume);
			((VolumeControl) (players[6]
					.getControl("VolumeControl"))).setLevel(volume);
			((VolumeControl) (players[7]
					.getControl("VolumeControl"))).setLevel(volume);
		} else {
			try {
				players[0].stop();
				players[1].stop();
				players[2].stop();
				players[3].stop();
				players[4].stop();
				players[5].stop();
				players[6].stop();
				players[7].stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Advances the seed, keeps its low 24 bits and returns bits 8 to 23, a value in 0..65535,
	 * modulo max, so the result lies in 0..max-1.
	 */
	private int nextRandom(int max) {
		// xn+1=(a.xn+c) mod m
		randomSeed = (-554899859 * randomSeed + 11) & 0xffffff;
		return (randomSeed >>> 8) % max;
	}

	/**
	 * When the screen is hidden during a game, it pauses just as the pause key does, saves
	 * progress with the level, and suspends menu music until the player next uses the menu.
	 */
	public final void hideNotify() {
		if (state >= 7) { // MATCH OR GAME
			if (paused == false) {
				resumeState = state;
				currentMenu = pauseMenu;
				menuState = 1;
				menuIndex = 0;
				pendingKey = 0;
				graphics.setClip(0, 0, 240, 320);
				state = 1;
				paused = true;
				saveProgress(true);
				musicSuspended = true;
			}
		}
	}
}
