/*
 * Tests play a level to its end and continue it after a restart, set sound and vibration options,
 * clear a column holding two runs, and open the credits, all through keys. They check GameScreen
 * fields and the save record FloDB 1, where byte 0 holds the level, bytes 2 and 3 the total
 * (little-endian), the low two bits of byte 5 the volume and bit 0x04 the vibration setting.
 */
package belvaza.games.CasinoBonanza;

import static belvaza.games.CasinoBonanza.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The jobs that the mended slips in GameScreen had broken. */
public class MendsTest {

	@After
	public void tearDown() throws Exception {
		stop();
	}

	@Test
	public void levelCompleteStartsNextLevelAndContinuesAfterRestart() throws Exception {
		start();
		newGame();
		// playLevel scores until targetScore passes 230 and the level summary (state 8) shows;
		// FIRE then starts level 2 and adds the level's points to the total.
		playLevel();
		int points = num("levelScore");
		key(FIRE);
		await("state", 9);
		assertEquals(2, num("level"));
		assertEquals(points, num("totalScore"));
		assertEquals(0, num("levelScore"));

		restart();
		key(FIRE, FIRE); // START, CONTINUE
		await("state", 9);
		assertEquals(2, num("level"));
		assertEquals(points, num("totalScore"));
		byte[] save = record("FloDB", 1);
		assertEquals(2, save[0]);
		assertEquals(points, (save[2] & 0xFF) | (save[3] & 0xFF) << 8);

		// Points scored on level 2 before quitting to the main menu must not reach the total when
		// the game is continued.
		swapMaking(1);
		settle();
		key(RIGHT_SOFT, DOWN, DOWN, FIRE, DOWN, FIRE); // PAUSE, MAIN MENU, YES
		key(FIRE, FIRE); // START, CONTINUE: the quit level's points are not counted
		await("state", 9);
		assertEquals(2, num("level"));
		assertEquals(points, num("totalScore"));
	}

	@Test
	public void soundVolumeStartsAndStopsTheTitleMusic() throws Exception {
		start();
		// players[0] is the title music; it plays at LOW volume and stops at OFF.
		Player title = ((Player[]) get("players"))[0];
		key(DOWN, FIRE, FIRE, DOWN, FIRE); // OPTIONS, SOUNDS, LOW
		Thread.sleep(300);
		assertEquals(Player.STARTED, title.getState());
		assertEquals(1, record("FloDB", 1)[5] & 0x03);
		key(FIRE, UP, FIRE); // SOUNDS, OFF
		Thread.sleep(300);
		assertTrue(title.getState() != Player.STARTED);
		assertEquals(0, record("FloDB", 1)[5] & 0x03);
	}

	@Test
	public void twoMatchesInOneLineBothScoreAndGo() throws Exception {
		start();
		newGame();
		TiledLayer board = (TiledLayer) get("board");
		// The other columns get (c + 2r) % 6 + 1, e.g. column 1 reads 2 4 6 2 4 6 2 4, so no run
		// of three forms outside column 0 before or after the swap.
		int[] column = { 1, 1, 6, 1, 6, 6, 2, 3 };
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++)
				board.setCell(c, r, c == 0 ? column[r] : (c + 2 * r) % 6 + 1);
		moveCursor(0, 2);
		key(FIRE, DOWN); // rows 2 and 3 swap: 1 1 1 6 6 6 2 3
		await("state", 14);
		// Two runs of three score 30 each.
		assertEquals(60, num("levelScore"));
		int[] after = board()[0];
		// While state is 14, rows 0 to 5 hold tile numbers above 8, past the six types, and rows 6
		// and 7 keep 2 and 3.
		for (int r = 0; r < 6; r++)
			assertTrue("row " + r + " is removed", after[r] > 8);
		assertEquals(2, after[6]);
		assertEquals(3, after[7]);
	}

	@Test
	public void vibrationMenuOpensOnTheCurrentChoice() throws Exception {
		start();
		key(DOWN, FIRE, DOWN, FIRE, FIRE); // OPTIONS, VIBRATIONS, select at once
		// Selecting at once keeps the current choice, OFF, so the menu must have opened on it.
		assertEquals(false, get("vibrationsOn"));
		key(DOWN, FIRE, UP, FIRE); // VIBRATIONS, ON
		assertEquals(true, get("vibrationsOn"));
		assertEquals(0x04, record("FloDB", 1)[5] & 0x04);
	}

	@Test
	public void creditsOpenFromMainMenu() throws Exception {
		start();
		key(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(2, num("state"));
		key(RIGHT);
		// The credits turn pages with the same helpPage counter as help.
		assertEquals(1, num("helpPage"));
		key(LEFT_SOFT);
		assertEquals(1, num("state"));
		assertEquals(0, num("menuState"));
	}
}
