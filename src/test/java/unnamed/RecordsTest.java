/*
 * Checks that GameCanvas.flushRecords and loadRecords keep the settings and progress fields across
 * a restart, and that confirming the reset screen writes cleared values to the records. The first
 * test writes distinct non-default values, overwrites them with defaults, reloads and compares
 * each field. It then puts music, language 0 and string set 0 back for the other tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void savedRecordsComeBackAtTheNextStart() {
		GameCanvas.musicOn = false;
		GameCanvas.language = 3;
		StatusBar.trackIndex = 2;
		StatusBar.themeIndex = 4;
		LevelScreen.currentLevel = 12;
		LevelScreen.bestLevel = 13;
		LevelScreen.bestScore = 2;
		LevelScreen.unlockMask = 5;
		LevelScreen.trackLimit = 3;
		LevelScreen.themeLimit = 4;
		LevelScreen.starRatings[4] = 6;
		GameCanvas.phoneNumber = 13800138000L;
		GameCanvas.furthestLevel = 11;
		GameCanvas.totalScore = 777;
		GameCanvas.flushRecords();

		GameCanvas.musicOn = true;
		GameCanvas.language = -1;
		StatusBar.trackIndex = StatusBar.themeIndex = 0;
		LevelScreen.currentLevel = LevelScreen.bestLevel = LevelScreen.bestScore = LevelScreen.unlockMask = 0;
		LevelScreen.trackLimit = LevelScreen.themeLimit = 1;
		LevelScreen.starRatings[4] = 0;
		// Defaults are set before loading, so each assertion can pass only if loadRecords restores
		// the saved value.
		GameCanvas.phoneNumber = GameCanvas.furthestLevel = GameCanvas.totalScore = 0;
		GameCanvas.loadRecords();

		assertFalse(GameCanvas.musicOn);
		assertEquals(3, GameCanvas.language);
		assertEquals(2, StatusBar.trackIndex);
		assertEquals(4, StatusBar.themeIndex);
		assertEquals(12, LevelScreen.currentLevel);
		assertEquals(13, LevelScreen.bestLevel);
		assertEquals(2, LevelScreen.bestScore);
		assertEquals(5, LevelScreen.unlockMask);
		assertEquals(3, LevelScreen.trackLimit);
		assertEquals(4, LevelScreen.themeLimit);
		assertEquals(6, LevelScreen.starRatings[4]);
		assertEquals(13800138000L, GameCanvas.phoneNumber);
		assertEquals(11, GameCanvas.furthestLevel);
		assertEquals(777, GameCanvas.totalScore);
		GameCanvas.musicOn = true;
		GameCanvas.language = 0;
		ResourceLoader.setStringSetIndex(0);
	}

	@Test
	public void resetStatisticsStaysCleared() {
		LevelScreen.currentLevel = 9;
		LevelScreen.starRatings[0] = 8;
		GameCanvas.paused = false;
		// OK on screen 18 confirms the reset; setting the fields again before loadRecords shows
		// the zeros come from the saved records, not from memory.
		MenuTest.open(18);
		MenuTest.keys(MenuTest.OK);
		LevelScreen.currentLevel = 9;
		LevelScreen.starRatings[0] = 8;
		GameCanvas.loadRecords();
		assertEquals(0, LevelScreen.currentLevel);
		assertEquals(0, LevelScreen.starRatings[0]);
	}
}
