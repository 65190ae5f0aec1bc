/*
 * Drives the game menu through the emulator and checks the screen state, language, music, level
 * and option fields it leaves behind. Each test starts with open, which sets a start screen and
 * ticks once, so it does not depend on where an earlier test stopped. keys runs whole engine
 * ticks, while press calls the menu update directly and takes back the requested state, so a test
 * can read the request and stay in the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	/**
	 * Bit masks for GameCanvas.pressedKeys; keys passes one mask per tick, so a series of presses
	 * becomes a series of ticks.
	 */
	static final int LEFT = 0x01, RIGHT = 0x02, UP = 0x04, DOWN = 0x08, OK = 0x20, BACK = 0x40;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@After
	public void chinese() {
		ResourceLoader.setStringSetIndex(0);
	}

	// Opens the menu on a screen, as the engine does when a level ends
	static void open(int screen) {
		GameCanvas.startState = screen;
		GameCanvas.requestedState = 1;
		Emulator.tick(0);
		assertEquals(screen, RankMenuScreen.screenState);
	}

	// Presses keys on the menu without letting the engine act on a requested state
	static int press(int keys) {
		GameCanvas.pressedKeys = keys;
		GameCanvas.menu.update();
		int state = GameCanvas.requestedState;
		// Clearing the request stops the next tick from switching state, so later presses still
		// reach this menu.
		GameCanvas.requestedState = 0;
		return state;
	}

	static void keys(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			Emulator.tick(keys[i]);
		}
	}

	@Test
	public void firstStartShowsLogosLanguageMusicThenMainMenu() throws Exception {
		GameCanvas.language = -1;
		open(1);
		StringBuffer screens = new StringBuffer("1");
		int secondLogo = 0xFFFFFF;
		// Ticks OK every 50 ms, at most 100 times, until screen 6, appending each new state;
		// "1236" means screens 1, 2, 3 and 6 came in that order with none skipped.
		for (int i = 0; i < 100 && RankMenuScreen.screenState != 6; i++) {
			Thread.sleep(50);
			int before = RankMenuScreen.screenState;
			Emulator.tick(OK);
			if (RankMenuScreen.screenState != before) screens.append(RankMenuScreen.screenState);
			if (RankMenuScreen.screenState == 2) secondLogo = Emulator.pixel(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
		}
		assertEquals("1236", screens.toString());
		assertTrue(secondLogo != 0xFFFFFF);
		// One DOWN on screen 6 selects language 1 and leads to screen 4; OK there turns music on
		// and reaches 7.
		keys(DOWN, OK);
		assertEquals(1, GameCanvas.language);
		assertEquals(4, RankMenuScreen.screenState);
		keys(OK);
		assertTrue(GameCanvas.musicOn);
		assertEquals(7, RankMenuScreen.screenState);
	}

	@Test
	public void chosenLanguageShowsInTheTexts() {
		Hashtable seen = new Hashtable();
		for (int flag = 0; flag < 5; flag++) {
			GameCanvas.language = -1;
			open(6);
			for (int i = 0; i < 5 + flag; i++) keys(DOWN);
			keys(OK);
			assertEquals(flag, GameCanvas.language);
			// Every text id from 0 to 153 must be non-empty in each set; texts 109 and 58 joined
			// are table keys, so a size of 5 shows each language has different wording.
			for (int id = 0; id <= 153; id++) {
				assertFalse("text " + id + " of set " + flag, GameCanvas.getText(id).length() == 0);
			}
			seen.put(GameCanvas.getText(109) + GameCanvas.getText(58), "");
		}
		assertEquals(5, seen.size());
	}

	@Test
	public void mainMenuOpensEachScreen() {
		LevelScreen.currentLevel = 3;
		open(7);
		assertEquals(2, press(OK));
		assertEquals(3, LevelScreen.levelNumber);
		assertEquals(0, LevelScreen.playMode);
		int[] screens = {15, 9, 8, 10};
		for (int i = 0; i < screens.length; i++) {
			open(7);
			for (int j = 0; j <= i; j++) keys(DOWN);
			keys(OK);
			assertEquals(screens[i], RankMenuScreen.screenState);
		}
		// Exit asks first: back returns, confirm quits
		open(7);
		keys(UP, OK);
		assertEquals(13, RankMenuScreen.screenState);
		keys(BACK);
		assertEquals(7, RankMenuScreen.screenState);
		keys(UP, OK);
		assertEquals(4, press(OK));
	}

	@Test
	public void puzzleGridMovesAndKeepsLockedCellsClosed() {
		LevelScreen.bestLevel = 2;
		LevelScreen.bestScore = 1;
		open(15);
		// With bestLevel 2 and bestScore 1, two RIGHT steps after seventeen UP presses reach a
		// cell with rightMarker -1, where OK requests nothing, while twelve DOWN and two LEFT
		// reach one with 0, where OK starts level 60 in playMode 1.
		for (int i = 0; i < 17; i++) keys(UP);
		assertEquals(0, StatusBar.rightMarker);
		keys(RIGHT, RIGHT);
		assertEquals(-1, StatusBar.rightMarker);
		assertEquals(0, press(OK));
		keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, LEFT, LEFT);
		assertEquals(0, StatusBar.rightMarker);
		assertEquals(2, press(OK));
		assertEquals(60, LevelScreen.levelNumber);
		assertEquals(1, LevelScreen.playMode);
		keys(RIGHT);
		assertEquals(-1, StatusBar.rightMarker);
		keys(BACK);
		assertEquals(7, RankMenuScreen.screenState);
	}

	@Test
	public void optionsSetMusicTrackThemeAndResetStatistics() {
		open(9);
		keys(OK, DOWN, OK);
		assertFalse(GameCanvas.musicOn);
		assertEquals(9, RankMenuScreen.screenState);
		keys(OK, UP, OK);
		assertTrue(GameCanvas.musicOn);

		// Tracks and themes past the unlocked ones can be browsed but not chosen; back restores
		LevelScreen.trackLimit = 2;
		LevelScreen.themeLimit = 1;
		// With trackLimit 2, one RIGHT switches to track 1 at once; two more go past the limit,
		// where OK opens screen 16 instead of choosing.
		keys(DOWN, OK, RIGHT);
		assertEquals(1, StatusBar.trackIndex);
		keys(RIGHT, RIGHT, OK);
		assertEquals(16, RankMenuScreen.screenState);
		keys(BACK);
		assertEquals(0, StatusBar.trackIndex);
		keys(DOWN, OK, RIGHT, OK);
		assertEquals(1, StatusBar.trackIndex);

		Object backdrop = StatusBar.getThemeImage();
		// Browsing themes changes the image getThemeImage returns; with themeLimit 1, OK on the
		// next theme stays on 17.
		keys(DOWN, DOWN, OK, RIGHT);
		assertEquals(17, RankMenuScreen.screenState);
		assertNotSame(backdrop, StatusBar.getThemeImage());
		keys(OK);
		assertEquals(17, RankMenuScreen.screenState);
		keys(BACK);
		assertEquals(0, StatusBar.themeIndex);
		assertEquals(9, RankMenuScreen.screenState);

		LevelScreen.currentLevel = 7;
		LevelScreen.starRatings[2] = 4;
		// The first reset is cancelled with BACK and keeps level 7; OK then OK confirms it and
		// clears both the level and the star rating.
		keys(UP, OK, BACK);
		assertEquals(7, LevelScreen.currentLevel);
		keys(UP, OK, OK);
		assertEquals(0, LevelScreen.currentLevel);
		assertEquals(0, LevelScreen.starRatings[2]);
		assertEquals(9, RankMenuScreen.screenState);
	}

	@Test
	public void helpBrowsesPartsAndScrollsTexts() throws Exception {
		open(8);
		keys(OK, RIGHT, RIGHT, LEFT, LEFT, LEFT, OK);
		assertEquals(8, RankMenuScreen.screenState);
		keys(DOWN, OK);
		assertEquals(11, RankMenuScreen.screenState);
		keys(DOWN, DOWN, UP);
		assertEquals(new Integer(1), field("scrollOffset"));
		keys(OK);
		assertEquals(8, RankMenuScreen.screenState);
		keys(DOWN, DOWN, OK);
		assertEquals(12, RankMenuScreen.screenState);
		assertEquals("v1.0.0", ((String[]) field("textLines"))[0]);
	}

	/**
	 * Reads a private RankMenuScreen field, through reflection, from GameCanvas.menu, the instance
	 * the engine updates.
	 */
	static Object field(String name) throws Exception {
		java.lang.reflect.Field field = RankMenuScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(GameCanvas.menu);
	}
}
