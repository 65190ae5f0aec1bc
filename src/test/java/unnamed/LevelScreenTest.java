/*
 * Drives whole puzzles through the engine in the emulator, one key bit set per update, and reads
 * LevelScreen's private state, selected part and fields by reflection. play starts a level through
 * the same requested-state path the menus use, place takes each bin part out and sets it on its
 * solution spot with keys, and run starts the machine and waits out state 4 before checking for
 * the solved status text. The tests cover the tutorial, failure and reset, scoring and replay,
 * puzzle select, the pause menu, the end after puzzle sixty and a pass over eighty puzzles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelScreenTest {

	/**
	 * The bits GameCanvas.keyBit gives: OK and BACK the two soft-key bits, RUN pound, BIN star,
	 * SIZE key 1, TURN key 3, TO_BIN key 7.
	 */
	static final int LEFT = 0x01, RIGHT = 0x02, UP = 0x04, DOWN = 0x08, OK = 0x20, BACK = 0x40, RUN = 0x80, BIN = 0x100,
			SIZE = 0x200, TURN = 0x400, TO_BIN = 0x800;

	// Bin parts' solution spots per level: x,y[,size step[,turned]] for each bin part in file order, - left in the bin
	static final String SOLUTIONS = "96,112|112,152|48,168 56,168|120,64|40,112,0,1|80,96|72,168|72,136|88,48|40,136|16,168"
			+ "|48,24 112,72|80,136,0,1|48,112 120,112,0,1|40,96,0,2|40,80 88,88|56,168|32,104 88,128|80,80 -|24,144|128,104,1,2"
			+ "|80,160|136,112|96,112,2|16,144|72,136 208,168 216,168|88,168 -|40,96,0,2 240,80 -|144,144|56,168 -|24,48,0,1"
			+ "|80,80 - 208,168 216,168|120,64 200,112,0,1|136,144|120,132,0,1 -|32,104,1,2|40,64,0,1|40,144 -|80,136|88,104 -"
			+ "|56,168 -|136,104,1,2|40,96,0,2 232,168|144,168|112,64|72,168 -|24,144|104,168|120,112|64,136,1|32,104,1,2 -"
			+ "|40,152 40,136 -|64,112,0,1|40,144|48,152|88,168|80,136,0,1 -|72,136 240,80 -|48,168 56,168 200,112,0,1|136,112"
			+ "|112,136,0,1|120,152 120,136 -|120,136|80,160 184,48,0,1|96,112,2|48,136|72,104,0,1 -|72,48|80,80 - 232,168"
			+ "|104,112,0,1|128,104,1,2 208,168 216,168|120,80 72,88|136,48|120,144|40,64,0,1 240,136,0,1|64,136,1 200,96,0,2"
			+ "|- 40,144|64,112,2,1|40,152 40,136 - 200,144|48,168 56,168 240,80 - 400,160";

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	static void keys(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			Emulator.tick(keys[i]);
		}
	}

	/**
	 * Reads whichever level is current, not necessarily the one a test holds.
	 */
	static int state() throws Exception {
		Field f = LevelScreen.class.getDeclaredField("state");
		f.setAccessible(true);
		return f.getInt(GameCanvas.level);
	}

	// Starts level n (0-based) as the menus do, past its intro
	static LevelScreen play(int mode, int n) {
		LevelScreen.playMode = mode;
		LevelScreen.levelNumber = n;
		GameCanvas.requestedState = 2;
		// The empty update acts on the requested switch to state 2 and builds the level; OK then
		// dismisses the intro.
		keys(0, OK);
		return GameCanvas.level;
	}

	// Places the bin parts at the level's solution spots with keys, as a player does
	static void place(int n) throws Exception {
		// Entry n is field n of the |-split: index 2 gives "48,168 56,168", two parts. A "-" only
		// counts as skipped, and each later part needs that many RIGHT presses in the bin to pass
		// the parts left there.
		String[] parts = SOLUTIONS.split("\\|")[n].split(" ");
		int skipped = 0;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("-")) {
				skipped++;
				continue;
			}
			// Padding makes size step and turn 0 when an entry gives only x,y: "96,112" becomes
			// 96, 112, 0, 0.
			String[] v = (parts[i] + ",0,0").split(",");
			keys(BIN);
			for (int j = 0; j < skipped; j++) keys(RIGHT);
			keys(OK);
			// The test expects state 3 once a part is in hand and 1 once it is set down.
			assertEquals(3, state());
			for (int j = Integer.parseInt(v[2]); j > 0; j--) keys(SIZE);
			if (!v[3].equals("0")) keys(TURN);
			moveTo(Integer.parseInt(v[0]), Integer.parseInt(v[1]));
			keys(OK);
			assertEquals("level " + (n + 1) + " part " + i, 1, state());
		}
	}

	// Moves the part in hand to x,y (pixels) a step a key, then lets the level check the spot
	static void moveTo(int x, int y) throws Exception {
		Entity e = selected();
		// The 60-press cap ends the loop if steps never land exactly on x, leaving the later
		// asserts to fail.
		for (int i = 0; i < 60 && e.x != x << 8; i++) keys(e.x < x << 8 ? RIGHT : LEFT);
		for (int i = 0; i < 60 && e.y != y << 8; i++) keys(e.y < y << 8 ? DOWN : UP);
		keys(0);
	}

	static Entity selected() throws Exception {
		Field f = LevelScreen.class.getDeclaredField("selectedEntity");
		f.setAccessible(true);
		return (Entity) f.get(GameCanvas.level);
	}

	// Runs the machine to the end of the turn; true if solved
	static boolean run(LevelScreen l) throws Exception {
		keys(RUN);
		while (state() == 4) keys(0);
		// Solved only if the same level is still current, in state 7, with string 151 as its
		// status text; any other ending counts as unsolved.
		return GameCanvas.level == l && state() == 7 && GameCanvas.getText(151).equals(field("statusText"));
	}

	static Object field(String name) throws Exception {
		Field f = LevelScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(GameCanvas.level);
	}

	static int count(LevelScreen l, int type) {
		int n = 0;
		// Walks the ring backwards from the sentinel entityList until it comes round to it.
		for (Entity e = l.entityList.prev; e != l.entityList; e = e.prev) {
			if (e.type == type) n++;
		}
		return n;
	}

	@Test
	public void tutorialOnPuzzleOneIsSolvedByKeys() throws Exception {
		LevelScreen l = play(0, 0);
		assertTrue(l.tutorialMode);
		assertEquals(6, state());
		keys(BIN, OK);
		assertEquals(13, state());
		keys(OK);
		Entity ramp = selected();
		assertEquals(3, state());
		// Blocked until it sits on its marker
		assertEquals(0, ramp.originX - ramp.x & 2047);
		assertEquals(0, ramp.originY - ramp.y & 2047);
		int y = ramp.originY >> 8;
		// Stops 8 pixels above the marker; the single DOWN below lands it exactly there.
		moveTo(ramp.originX >> 8, y - 8);
		assertEquals(3, state());
		keys(DOWN);
		assertEquals(ramp.originX, ramp.x);
		assertEquals(ramp.originY, ramp.y);
		assertEquals(15, state());
		keys(OK, RUN);
		assertEquals(4, state());
		assertTrue(run(l));
		// The ball stays in the basket
		Entity ball = l.entityList.prev, basket = ball.prev;
		assertTrue(Math.abs(ball.x - basket.x) < basket.halfWidth);
	}

	@Test
	public void failureRestoresTheLayout() throws Exception {
		LevelScreen l = play(1, 1);
		// Taken from the bin and put back
		keys(BIN, OK);
		Entity candle = selected();
		keys(TO_BIN);
		assertEquals(1, state());
		// 0x40 set and 0x20 clear; Entity's loops skip parts with 0x40, so a binned part takes no
		// part in a run.
		assertEquals(0x40, candle.flags & 0x60);
		keys(BIN, OK, UP, UP, UP, UP, OK);
		assertEquals(candle, selected());
		int x = candle.x, y = candle.y;
		assertTrue(!run(l));
		assertEquals(1, count(l, 35));
		keys(OK);
		assertEquals(1, state());
		// The reset removes every flame and boom made during the run.
		assertEquals(0, count(l, 35) + count(l, 30));
		for (Entity e = l.entityList.prev; e != l.entityList; e = e.prev) {
			assertEquals(e.originX, e.x);
			assertEquals(e.originY, e.y);
			assertEquals(0, e.flags & 0x10);
			assertEquals(0, e.mode);
		}
		assertEquals(x, candle.x);
		assertEquals(y, candle.y);
		// Try again: moved onto its spot it works
		keys(OK);
		moveTo(112, 152);
		keys(OK);
		assertTrue(run(l));
	}

	@Test
	public void successReplaysThenStarsRecordsAndNextPuzzle() throws Exception {
		LevelScreen l = play(0, 2);
		place(2);
		int score = GameCanvas.totalScore;
		assertTrue(run(l));
		assertTrue(GameCanvas.totalScore > score);
		keys(OK);
		assertEquals(10, state());
		// Replay from the restored layout
		keys(OK);
		assertEquals(4, state());
		while (state() == 4) keys(0);
		assertEquals(10, state());
		keys(BACK);
		assertEquals(8, state());
		assertEquals(3, LevelScreen.currentLevel);
		keys(OK);
		assertEquals(17, state());
		keys(BACK);
		if (state() == 9) keys(OK);
		assertEquals(5, state());
		assertEquals(3, LevelScreen.levelNumber);
	}

	@Test
	public void puzzleSelectReplaysASolvedAndABonusPuzzle() throws Exception {
		LevelScreen.bestLevel = 5;
		LevelScreen.bestScore = 1;
		int[] moves = {RIGHT, DOWN};
		for (int k = 0; k < 2; k++) {
			GameCanvas.startState = 15;
			GameCanvas.requestedState = 1;
			keys(0);
			for (int i = 0; i < 17; i++) keys(UP);
			for (int i = 0; i < (k == 0 ? 1 : 12); i++) keys(moves[k]);
			keys(OK, 0, OK);
			// k = 0 picks index 1 with one RIGHT; k = 1 picks index 60 with twelve DOWN.
			int n = k == 0 ? 1 : 60;
			assertEquals(n, LevelScreen.levelNumber);
			assertEquals(1, LevelScreen.playMode);
			LevelScreen l = GameCanvas.level;
			place(n);
			assertTrue(run(l));
			keys(OK, BACK, OK, BACK);
			if (GameCanvas.level != null && state() == 9) keys(OK);
			assertNull(GameCanvas.level);
			assertEquals(15, RankMenuScreen.screenState);
		}
		assertEquals(1, LevelScreen.unlockMask & 1);
	}

	@Test
	public void pauseMenuOptions() throws Exception {
		LevelScreen l = play(1, 3);
		boolean music = GameCanvas.musicOn;
		keys(BACK);
		assertTrue(LevelScreen.gamePaused && GameCanvas.paused);
		keys(OK);
		assertTrue(!LevelScreen.gamePaused && !GameCanvas.paused);
		assertEquals(2, StatusBar.leftMarker);
		keys(BACK, DOWN, OK);
		assertEquals(!music, GameCanvas.musicOn);
		keys(OK);
		assertEquals(music, GameCanvas.musicOn);
		// Help, then back to the list
		keys(DOWN, OK);
		assertEquals(82, field("menuOption"));
		keys(OK);
		assertEquals(2, field("menuOption"));
		// Main menu and quit: each asks, back returns to the list
		for (int option = 3; option <= 4; option++) {
			keys(DOWN, OK);
			assertEquals(77 + option, field("menuOption"));
			keys(BACK);
			assertEquals(option, field("menuOption"));
		}
		keys(OK);
		// Pressing OK through pressedKeys and calling the level's update directly lets the quit
		// request be checked and cleared before GameCanvas.update acts on state 4 and calls
		// midlet.quit.
		GameCanvas.pressedKeys = OK;
		l.update();
		assertEquals(4, GameCanvas.requestedState);
		GameCanvas.requestedState = 0;
		keys(BACK, UP, OK, OK);
		assertNull(GameCanvas.level);
		assertEquals(7, RankMenuScreen.screenState);
	}

	@Test
	public void afterPuzzleSixtyTheEndTextThenStatistics() throws Exception {
		LevelScreen l = play(0, 59);
		place(59);
		assertTrue(run(l));
		keys(OK, BACK, OK, BACK);
		if (state() == 9) keys(OK);
		assertEquals(11, state());
		assertEquals(60, LevelScreen.currentLevel);
		keys(OK);
		assertNull(GameCanvas.level);
		assertEquals(10, RankMenuScreen.screenState);
	}

	@Test
	public void everyPuzzleLoadsAndIsSolvedFromItsBin() throws Exception {
		String failed = "";
		// Failures collect as "level: message", so one run reports every failing puzzle rather
		// than stopping at the first.
		for (int n = 0; n < 80; n++) {
			LevelScreen l = play(1, n);
			try {
				assertTrue("empty", l.entityList.next != l.entityList);
				// A puzzle must not solve before its parts are placed; OK then dismisses the
				// failed run.
				assertTrue("solved unplaced", !run(l));
				keys(OK);
				place(n);
				assertTrue("unsolved", run(l));
			} catch (AssertionError e) {
				failed += " " + (n + 1) + ": " + e.getMessage();
			}
		}
		assertEquals("", failed);
	}
}
