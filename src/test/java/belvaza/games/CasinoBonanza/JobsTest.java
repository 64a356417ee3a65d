package belvaza.games.CasinoBonanza;

import static belvaza.games.CasinoBonanza.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game, played with keys through the emulator. */
public class JobsTest {

	@After
	public void tearDown() throws Exception {
		stop();
	}

	@Test
	public void startsToMainMenuWithEmptyHighScores() throws Exception {
		start();
		assertEquals("GameScreen", screen().getClass().getSimpleName());
		assertEquals(0, num("menuState"));
		assertSame(get("mainMenu"), get("currentMenu"));
		assertEquals(5, MIDletBridge.getRecordStoreManager().openRecordStore("FloScoresDB", false).getNumRecords());
		for (int id = 1; id <= 5; id++)
			assertArrayEquals(new byte[14], record("FloScoresDB", id));
	}
}
