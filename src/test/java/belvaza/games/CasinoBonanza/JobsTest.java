/*
 * Each test starts the game in the headless emulator, sends key codes through GameDriver and then
 * checks GameScreen's private fields (state, menuState, level, scores, cursor, name entry) by
 * reflection, along with the record stores FloScoresDB and FloDB. The asserts tie the numbers to
 * screens: state 1 is the menus, 9 is play, 14 is a match being cleared, 6 is name entry, 5 is
 * high scores and 3 is help. tearDown destroys the game MIDlet after each test so the next start
 * begins a new one.
 */
package belvaza.games.CasinoBonanza;

import static belvaza.games.CasinoBonanza.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of the game, played with keys through the emulator. Level
 * complete is played in MendsTest, with the saved game it leaves.
 */
public class JobsTest {

	@After
	public void tearDown() throws Exception {
		// stop only destroys a running CasinoBonanza320, so the test that exits to another MIDlet
		// also ends cleanly.
		stop();
	}

	@Test
	public void startsToMainMenuWithEmptyHighScores() throws Exception {
		start();
		assertEquals("GameScreen", screen().getClass().getSimpleName());
		assertEquals(0, num("menuState"));
		assertSame(get("mainMenu"), get("currentMenu"));
		// On a first start the score store holds five slots, and each is 14 zero bytes.
		assertEquals(5, MIDletBridge.getRecordStoreManager().openRecordStore("FloScoresDB", false).getNumRecords());
		for (int id = 1; id <= 5; id++)
			assertArrayEquals(new byte[14], record("FloScoresDB", id));
	}

	@Test
	public void newGameSwapsAndScoresLines() throws Exception {
		start();
		newGame();
		assertEquals(1, num("level"));
		int[][] before = board();
		assertTypesAndNoLines(before);
		// The cursor wraps at every edge: from column 0, row 0, UP and LEFT reach 7,7, and RIGHT
		// and DOWN come back.
		key(UP, LEFT);
		assertEquals(7, num("cursorCol"));
		assertEquals(7, num("cursorRow"));
		key(RIGHT, DOWN);
		assertEquals(0, num("cursorCol"));
		assertEquals(0, num("cursorRow"));

		// A swap that makes no line is undone, so the board equals the copy taken before and
		// nothing is scored.
		swapMaking(0);
		settle();
		assertTrue(Arrays.deepEquals(before, board()));
		assertEquals(0, num("levelScore"));

		swapMaking(1);
		// State 14 is caught before refills finish; one line of three gives 30 points and
		// targetScore then reads 23.
		await("state", 14);
		assertEquals(30, num("levelScore"));
		assertEquals(23, num("targetScore"));
		settle();
		assertTypesAndNoLines(board());

		restart(); // the level in play is saved: NEW GAME asks first
		// START, DOWN, FIRE picks NEW GAME; with a level saved this opens the yes/no menu 6, whose
		// first choice is NO and returns to the start menu 2.
		key(FIRE, DOWN, FIRE);
		assertEquals(6, num("menuState"));
		key(FIRE); // NO
		assertEquals(2, num("menuState"));
		key(DOWN, FIRE, DOWN, FIRE); // NEW GAME, YES
		await("state", 9);
		// YES drops the saved level, so play starts again at level 1 with no total.
		assertEquals(1, num("level"));
		assertEquals(0, num("totalScore"));
	}

	/**
	 * Every cell must be one of the six types 1 to 6, and lines finds no run of three in either
	 * direction.
	 */
	private static void assertTypesAndNoLines(int[][] board) {
		for (int[] column : board)
			for (int type : column)
				assertTrue("type " + type, type >= 1 && type <= 6);
		assertEquals(0, lines(board).length);
	}

	@Test
	public void shuffleCostsTheLevelScoreButNeverTheTotalBelowZero() throws Exception {
		start();
		newGame();
		swapMaking(1);
		settle();
		assertTrue(num("levelScore") > 0);
		int[][] before = board();
		// LEFT_SOFT in play shuffles into a new board without lines and clears levelScore, while
		// the total, already 0 on level 1, stays at 0.
		key(LEFT_SOFT);
		assertFalse(Arrays.deepEquals(before, board()));
		assertTypesAndNoLines(board());
		assertEquals(0, num("levelScore"));
		assertEquals(0, num("totalScore"));
	}

	@Test
	public void pauseResumesSettingsAndQuitsToMainMenu() throws Exception {
		start();
		newGame();
		int[][] before = board();
		key(RIGHT_SOFT);
		assertEquals(1, num("state"));
		assertEquals(1, num("menuState"));
		key(FIRE); // RESUME
		assertEquals(9, num("state"));
		assertTrue(Arrays.deepEquals(before, board()));
		assertEquals(0, num("levelScore"));

		key(RIGHT_SOFT, DOWN, FIRE); // SETTINGS
		assertEquals(3, num("menuState"));
		key(DOWN, DOWN, FIRE); // BACK
		assertEquals(1, num("menuState"));
		key(DOWN, DOWN, FIRE); // MAIN MENU
		assertEquals(6, num("menuState"));
		key(FIRE); // NO
		assertEquals(1, num("menuState"));
		key(DOWN, DOWN, FIRE, DOWN, FIRE); // MAIN MENU, YES
		assertEquals(1, num("state"));
		assertEquals(0, num("menuState"));
		assertEquals(false, get("paused"));

		newGame();
		// Zeroing the save first means a 1 in byte 0 afterwards can only come from hideNotify,
		// which pauses the game and stores the level.
		setRecord("FloDB", 1, new byte[6]);
		screen().getClass().getMethod("hideNotify").invoke(screen());
		assertEquals(1, num("state"));
		assertEquals(1, num("menuState"));
		assertEquals(1, record("FloDB", 1)[0]);
	}

	@Test
	public void gameOverTakesANameAndStoresTheTotalInOrder() throws Exception {
		start();
		setRecord("FloScoresDB", 1, score("ACE   ", 99999));
		setRecord("FloScoresDB", 2, score("BOB   ", 1));
		newGame();
		swapMaking(1);
		await("state", 6); // the bar drains
		int total = num("totalScore");
		// Pressing 5 three times cycles to L; after '2', LEFT_SOFT and '3' the name reads LD, so
		// LEFT_SOFT removed the letter that '2' had begun.
		key('5', '5', '5');
		assertEquals("L", new String((char[]) get("playerName")).trim());
		key('2', LEFT_SOFT, '3');
		assertEquals("LD", new String((char[]) get("playerName")).trim());
		// After about three idle seconds the pending letter is kept and nameIndex moves past it to
		// 2.
		Thread.sleep(3200);
		assertEquals(2, num("nameIndex"));
		key(RIGHT_SOFT); // CONTINUE
		assertEquals(5, num("state"));
		// The new total is placed in order between 99999 and 1, which moves BOB down to slot 3.
		assertArrayEquals(score("ACE   ", 99999), record("FloScoresDB", 1));
		assertArrayEquals(score("LD    ", total), record("FloScoresDB", 2));
		assertArrayEquals(score("BOB   ", 1), record("FloScoresDB", 3));

		key(LEFT_SOFT); // DONE
		newGame();
		swapMaking(1);
		settle();
		key(LEFT_SOFT); // the shuffle takes the total to 0
		await("state", 6);
		key('5', '6', RIGHT_SOFT);
		await("state", 5);
		// A total of 0 is not stored: slot 2 keeps LD and slot 4 stays empty.
		assertArrayEquals(score("LD    ", total), record("FloScoresDB", 2));
		assertArrayEquals(new byte[14], record("FloScoresDB", 4));
	}

	/**
	 * The record is six name bytes, then the total in three little-endian bytes at 6 to 8,
	 * zero-padded to 14; 500 gives 0xF4, 0x01, 0x00.
	 */
	private static byte[] score(String name, int total) {
		byte[] data = Arrays.copyOf(name.getBytes(), 14);
		data[6] = (byte) total;
		data[7] = (byte) (total >>> 8);
		data[8] = (byte) (total >>> 16);
		return data;
	}

	@Test
	public void highScoresShowTheStoredTotals() throws Exception {
		start();
		setRecord("FloScoresDB", 1, score("ACE   ", 500));
		key(DOWN, DOWN, FIRE);
		assertEquals(5, num("state"));
		// With one slot filled, only the first text row has dark pixels and the rows below have
		// none.
		assertTrue(darkPixels(60, 120, 120, 15) > 0);
		assertEquals(0, darkPixels(60, 135, 120, 60));
		key(LEFT_SOFT);
		assertEquals(1, num("state"));
		assertEquals(0, num("menuState"));
	}

	@Test
	public void helpTurnsSevenPages() throws Exception {
		start();
		key(DOWN, DOWN, DOWN, FIRE);
		assertEquals(3, num("state"));
		// LEFT on page 0 stays there and seven RIGHT presses stop at page 6, so the pages are held
		// to 0 through 6.
		key(LEFT);
		assertEquals(0, num("helpPage"));
		key(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals(6, num("helpPage"));
		key(LEFT);
		assertEquals(5, num("helpPage"));
		key(LEFT_SOFT);
		assertEquals(1, num("state"));
	}

	@Test
	public void exitAsksThenDestroysTheMidlet() throws Exception {
		start();
		Object game = screen();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// UP from the first main-menu item wraps to EXIT.
		key(UP, FIRE); // EXIT
		assertEquals(6, num("menuState"));
		key(FIRE); // NO
		assertEquals(0, num("menuState"));
		key(UP, FIRE, DOWN, FIRE); // EXIT, YES
		// After YES the old screen's running flag is false and a different MIDlet is current.
		assertEquals(false, get(game, "running"));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
