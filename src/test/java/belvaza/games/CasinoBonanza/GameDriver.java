package belvaza.games.CasinoBonanza;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: runs CasinoBonanza320 in MicroEmulator headless (memory RMS) and
 * plays it with keys sent through the emulator, as a player would.
 */
class GameDriver {
	/**
	 * Negative codes are the arrow, fire and soft keys; digit keys are sent as their characters,
	 * for example '5'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet and waits past the splash for the main menu. */
	static void start() throws Exception {
		Headless.main(new String[] { "belvaza.games.CasinoBonanza.CasinoBonanza320" });
		await("state", 1);
	}

	/** Ends the MIDlet and starts it again in the same emulator, on the same record stores. */
	static void restart() throws Exception {
		Object old = screen();
		stop();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// Waits up to 5 s (500 × 10 ms) for a new screen, so that await does not read the state of
		// the destroyed game.
		for (int i = 0; screen() == old && i < 500; i++)
			Thread.sleep(10);
		await("state", 1);
	}

	static void stop() throws Exception {
		if (MIDletBridge.getCurrentMIDlet().getClass().getSimpleName().equals("CasinoBonanza320"))
			MIDletBridge.getMIDletAccess().destroyApp(true); // not the launcher that EXIT leaves
	}

	static Object screen() {
		return display().getCurrent();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void key(int... codes) throws Exception {
		DisplayAccess display = display();
		for (int code : codes) {
			display.keyPressed(code);
			// The pauses give the game thread time to handle each key, because tests read fields
			// straight after key() returns.
			Thread.sleep(30);
			display.keyReleased(code);
			Thread.sleep(150);
		}
	}

	static Object get(String name) throws Exception {
		return get(screen(), name);
	}

	static Object get(Object game, String name) throws Exception {
		Field field = game.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(game);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void await(String name, int value) throws Exception {
		// screen() is null while the MIDlet starts up. fail throws after 120 s, which ends the
		// loop.
		for (long end = System.currentTimeMillis() + 120000; screen() == null || num(name) != value;) {
			if (System.currentTimeMillis() > end)
				fail(name + " is not " + value);
			Thread.sleep(10);
		}
	}

	/** board[col][row], as GameScreen's board layer holds it. */
	static int[][] board() throws Exception {
		TiledLayer layer = (TiledLayer) get("board");
		int[][] cells = new int[8][8];
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++)
				cells[c][r] = layer.getCell(c, r);
		return cells;
	}

	/** Dark pixels in a part of the screen, as the phone shows it. */
	static int darkPixels(int x, int y, int w, int h) {
		// Paints the current screen into an off-screen 240×320 image, so the test checks what is
		// drawn rather than the fields.
		Image image = Image.createImage(240, 320);
		display().paint(image.getGraphics());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, x, y, w, h);
		int dark = 0;
		for (int p : rgb)
			if ((p & 0xFFFFFF) < 0x404040)
				dark++;
		return dark;
	}

	static void setRecord(String store, int id, byte[] data) throws Exception {
		// false: the store must already exist; the game creates it, and the record id must be
		// there too.
		RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore(store, false);
		rs.setRecord(id, data, 0, data.length);
		rs.closeRecordStore();
	}

	static byte[] record(String store, int id) throws Exception {
		RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore(store, false);
		// The store is closed even when getRecord throws.
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Lengths of the lines of three or more, in both directions. */
	static int[] lines(int[][] b) {
		int[] found = new int[0];
		// Pass 0 runs down each column and pass 1 along each row; at index 7 the run always ends
		// at the edge.
		for (int d = 0; d < 2; d++)
			for (int a = 0; a < 8; a++)
				for (int i = 0, run = 1; i < 8; i++, run++)
					if (i == 7 || (d == 0 ? b[a][i] != b[a][i + 1] : b[i][a] != b[i + 1][a])) {
						if (run >= 3) {
							found = Arrays.copyOf(found, found.length + 1);
							found[found.length - 1] = run;
						}
						// Set to 0 because run++ makes it 1 for the next cell. For example, the
						// column 1 1 1 6 6 6 2 3 gives {3, 3}.
						run = 0;
					}
		return found;
	}

	/** Moves the cursor with the arrows to a swap that makes one line of three (or, if lines is 0, none), and swaps. */
	static void swapMaking(int lines) throws Exception {
		int[][] b = board();
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++)
				for (int d = 0; d < 2; d++) {
					int c2 = c + 1 - d, r2 = r + d;
					// Swapping two tiles of the same type changes nothing, so the pair is skipped.
					if (c2 > 7 || r2 > 7 || b[c][r] == b[c2][r2])
						continue;
					int t = b[c][r];
					b[c][r] = b[c2][r2];
					b[c2][r2] = t;
					int[] made = lines(b);
					// Puts the trial swap back, so b stays the board as shown.
					b[c2][r2] = b[c][r];
					b[c][r] = t;
					// The count covers the whole board, so the board must have no lines before the
					// swap.
					if (made.length == lines && (lines == 0 || made[0] == 3)) {
						moveCursor(c, r);
						// FIRE picks the cursor cell and the arrow gives the neighbour to swap
						// with: right for d 0, down for d 1.
						key(FIRE, d == 0 ? RIGHT : DOWN);
						return;
					}
				}
		fail("no swap makes " + lines + " line of three");
	}

	static void moveCursor(int col, int row) throws Exception {
		// The cursor wraps at 8, so the shorter way is taken. From 6 to 1, (1-6+8)%8 is 3, so it
		// goes RIGHT: 7, 0, 1.
		while (num("cursorCol") != col)
			key((col - num("cursorCol") + 8) % 8 < 4 ? RIGHT : LEFT);
		while (num("cursorRow") != row)
			key((row - num("cursorRow") + 8) % 8 < 4 ? DOWN : UP);
	}

	/** Waits for the swap, matches and refills to end. */
	static void settle() throws Exception {
		// States 10 and above are the swap, match and refill steps. There is no timeout here.
		while (num("state") >= 10)
			Thread.sleep(10);
	}

	/** START, NEW GAME on a run with no saved game, then waits for play. */
	static void newGame() throws Exception {
		key(FIRE, FIRE);
		await("state", 9);
	}

	/** Makes lines until the bar passes the top and the level summary shows. */
	static void playLevel() throws Exception {
		// One line left targetScore at 23 in JobsTest, so this loops until it passes 230.
		while (num("targetScore") <= 230) {
			swapMaking(1);
			settle();
		}
		await("state", 8);
	}
}
