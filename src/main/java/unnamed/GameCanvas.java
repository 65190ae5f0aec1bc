/*
 * Hosts the game on one Canvas. A thread started by startGame calls update, repaint and
 * serviceRepaints about every 66 ms until pauseGame or destroyGame clears the thread field. Each
 * update moves the presses latched by keyPressed into pressedKeys, steps whichever of menu or
 * level is set (menu first), then acts on requestedState, so a screen asks for a switch by setting
 * that field and the switch happens after its own step. Static fields hold what the screens share:
 * keys, font metrics, language, scores, music switch and camera. Settings, progress and player
 * data persist as three records in one record store, written by saveRecord and read in the
 * constructor through loadRecords.
 */
package unnamed;

import Game.the_inc_machine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The engine: the MIDlet's canvas, its update/paint loop, keys, text, resources, music and records
public final class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas canvas;
	public static the_inc_machine midlet;
	public static int screenWidth, screenHeight;

	// Key bits pressed since the last update, and held now
	public static int pressedKeys, heldKeys;
	/**
	 * Filled by keyPressed between updates and moved into pressedKeys at the start of each update;
	 * package-visible, and the test emulator writes it before calling update.
	 */
	static int keyLatch;
	/**
	 * Releases that keyReleased put off, applied to heldKeys only after the next screen step.
	 */
	private static int releasedKeys;

	public static int fontHeight, textOffset;
	public static boolean musicOn = true;
	// Menu screen to open, and the requested state: 1 menu, 2 play LevelScreen.levelNumber, 4 quit
	public static int startState = 1;
	public static int requestedState;
	// Chosen language 0-4, -1 until chosen
	public static int language = -1;

	public static LevelScreen level;
	static RankMenuScreen menu;
	public static int attempts, levelScore, totalScore, furthestLevel;
	private static int rankType;
	public static boolean paused;
	public static long phoneNumber;
	public static boolean phoneInputActive;
	private static PhoneNumberScreen phoneScreen;
	/**
	 * Pixel offset stored by setCamera and read only by renderWorld to line the tile grid up with
	 * the map.
	 */
	private static int cameraX, cameraY;

	/**
	 * The loop runs while this field still names the running thread; setting it to null ends the
	 * loop after its current pass without interrupting it.
	 */
	private Thread thread;

	public GameCanvas(the_inc_machine m) {
		canvas = this;
		midlet = m;
		// JAD properties, when present, replace the ranking hosts; when absent, ServerRequest
		// keeps whatever it already holds.
		if (m.getAppProperty("Rank-Proxy") != null) ServerRequest.proxyHost = m.getAppProperty("Rank-Proxy");
		if (m.getAppProperty("Rank-Server") != null) ServerRequest.serverHost = m.getAppProperty("Rank-Server");
		ResourceLoader.setFullScreen(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		fontHeight = the_inc_machine.font.getHeight();
		textOffset = the_inc_machine.font.getBaselinePosition();
		StatusBar.initBar();
		StatusBar.initIntro();
		ResourceLoader.allocateCache(1);
		// Records must load first: the language, theme and track indexes applied next come from
		// them.
		loadRecords();
		// -1 means no language chosen yet, so the string set is left as it is.
		if (language != -1) {
			ResourceLoader.setStringSetIndex(language);
		}
		StatusBar.selectTheme(StatusBar.themeIndex);
		StatusBar.selectTrack(StatusBar.trackIndex);
		startState = 1;
		// The first update acts on state 1 and builds the menu screen.
		requestedState = 1;
	}

	public final void startGame() {
		Display.getDisplay(midlet).setCurrent(this);
		// After pauseGame the field is null, so the next startGame starts a fresh loop thread;
		// otherwise the running one is kept.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public final void pauseGame() {
		thread = null;
		ResourceLoader.stopMusic();
	}

	public final void destroyGame() {
		thread = null;
		ResourceLoader.stopMusic();
	}

	public final void run() {
		Thread self = Thread.currentThread();
		while (thread == self) {
			long start = System.currentTimeMillis();
			// Updates wait while the phone number form is up
			if (!phoneInputActive) {
				update();
				repaint();
				// serviceRepaints returns only once the pending paint has run, so the next update
				// never overlaps a paint.
				serviceRepaints();
			}
			// A 66 ms frame budget, about 15 updates a second: a 30 ms update sleeps 36 ms, while
			// a 64 ms update still sleeps 5, so the loop always yields.
			long wait = 66 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException ex) {}
		}
	}

	// One step of the current screen, then the requested screen change
	static void update() {
		// Clearing the latch here means each press is seen by exactly one update.
		pressedKeys = keyLatch;
		keyLatch = 0;
		if (menu != null) {
			menu.update();
		} else if (level != null) {
			level.update();
		}
		// Deferred releases drop out only now, so a tap shorter than a frame still counts as held
		// during the step that saw its press.
		heldKeys &= ~releasedKeys;
		releasedKeys = 0;
		// Read and cleared before acting, so a request made while the new screen is built (by
		// enter or startLevel) is kept for the next update.
		int state = requestedState;
		requestedState = 0;
		switch (state) {
			case 1:
				level = null;
				paused = false;
				menu = new RankMenuScreen();
				menu.enter();
				break;
			case 2:
				menu = null;
				level = new LevelScreen();
				level.loadImages();
				level.startLevel();
				break;
			case 4:
				midlet.quit();
				break;
		}
	}

	protected final void paint(Graphics g) {
		if (menu != null) {
			menu.paint(g);
		} else if (level != null) {
			level.paint(g);
		}
	}

	/**
	 * Codes matched first win over getGameAction, so 1, 3, 7, 9, star and pound give their own
	 * bits even where a phone also maps them to game actions; an unmatched key gives 0, which the
	 * OR in keyPressed leaves without effect.
	 */
	private static int keyBit(int keyCode) {
		switch (keyCode) {
			case -7: return 0x20;
			case -6: return 0x40;
			case KEY_POUND: return 0x80;
			case KEY_STAR: return 0x100;
			case KEY_NUM1: return 0x200;
			case KEY_NUM3: return 0x400;
			case KEY_NUM7: return 0x800;
			case KEY_NUM9: return 0x2000;
		}
		switch (canvas.getGameAction(keyCode)) {
			case LEFT: return 0x01;
			case RIGHT: return 0x02;
			case UP: return 0x04;
			case DOWN: return 0x08;
			case FIRE: return 0x10;
		}
		return 0;
	}

	protected final void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		// The latch records the press for the next update; heldKeys keeps the bit until
		// keyReleased clears it.
		keyLatch |= bit;
		heldKeys |= bit;
	}

	// A key released before the update that sees its press stays held for that update
	protected final void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		if ((keyLatch & bit) != 0) {
			releasedKeys |= bit;
		} else {
			heldKeys &= ~bit;
		}
	}

	// Text

	public static String getText(int id) {
		return ResourceLoader.readString(id);
	}

	// Splits on line breaks, then wherever a line would grow wider than width, at a space if it has one
	public static String[] wrapText(String s, int width) {
		Vector lines = new Vector();
		int start = 0, space = -1;
		// Running to i == length adds the last line: an empty string gives one empty line, and a
		// trailing newline gives an empty last line.
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '\n') {
				lines.addElement(s.substring(start, i));
				start = i + 1;
				space = -1;
			} else if (s.charAt(i) == ' ') {
				space = i;
			} else if (i > start && textWidth(s.substring(start, i + 1)) > width) {
				// Breaks at the last space if one follows start, dropping the space; with none the
				// line ends before the character that overflowed. Trace with a width that fits
				// five characters and "ab cd ef": at 'e' the text "ab cd e" is too wide, so "ab
				// cd" is added and the next line starts at 'e', giving "ab cd" and "ef". The i >
				// start test keeps at least one character on each line.
				int end = space > start ? space : i;
				lines.addElement(s.substring(start, end));
				start = space > start ? space + 1 : i;
				space = -1;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// Draws s with its left edge at x, centred on y
	public static void drawLabel(Graphics g, String s, int x, int y) {
		g.setFont(the_inc_machine.font);
		g.setColor(0);
		// Moves the top up by half the font height: a 14-pixel font at y = 50 draws its top at 43.
		g.drawString(s, x, y - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
	}

	// Draws s in white with a dark shadow, its left edge at x and its baseline on y
	public static void drawString(Graphics g, String s, int x, int y) {
		g.setFont(the_inc_machine.font);
		g.setColor(0);
		// The shadow goes first, one pixel down and right, so the white text is drawn over it.
		g.drawString(s, x + 1, y + 1, Graphics.BASELINE | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, Graphics.BASELINE | Graphics.LEFT);
	}

	public static int textWidth(String s) {
		return the_inc_machine.font.stringWidth(s);
	}

	public static int textWidth(Graphics g, String s) {
		return textWidth(s);
	}

	public static String formatNumber(int n) {
		return String.valueOf(n);
	}

	// Resources

	public static Image loadImage(int id) {
		return ResourceLoader.readImage(id);
	}

	public static DataInputStream openStream(int id) {
		return new DataInputStream(new ByteArrayInputStream(ResourceLoader.readData(id)));
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	// Music

	public static void loadMusic(int slot, int id) {
		ResourceLoader.cacheData(ResourceLoader.readData(id));
	}

	/**
	 * Does nothing while music is off, so callers need not check musicOn.
	 */
	public static void playMusic(int slot, boolean loop) {
		if (musicOn) {
			ResourceLoader.playCached(slot, loop);
		}
	}

	public static void setMusic(boolean on) {
		musicOn = on;
		// Turning music on only sets the flag; playback starts again at the next playMusic call,
		// as resumeMusic makes.
		if (!on) {
			ResourceLoader.stopMusic();
		}
	}

	// Records: 1 settings, 2 progress, 3 player

	public static void saveRecord(int n) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			switch (n) {
				case 1:
					out.writeBoolean(musicOn);
					out.writeInt(language);
					out.writeInt(StatusBar.trackIndex);
					out.writeInt(StatusBar.themeIndex);
					break;
				case 2:
					out.writeInt(LevelScreen.currentLevel);
					out.writeInt(LevelScreen.bestLevel);
					out.writeInt(LevelScreen.bestScore);
					out.writeInt(LevelScreen.unlockMask);
					out.writeInt(LevelScreen.trackLimit);
					out.writeInt(LevelScreen.themeLimit);
					// One int per rating, so the record's size follows starRatings.length; if that
					// length changes, an older record no longer lines up and loadRecords stops at
					// the exception, keeping the fields read so far.
					for (int i = 0; i < LevelScreen.starRatings.length; i++) {
						out.writeInt(LevelScreen.starRatings[i]);
					}
					break;
				case 3:
					out.writeLong(phoneNumber);
					out.writeInt(furthestLevel);
					out.writeInt(totalScore);
					break;
			}
			byte[] data = bytes.toByteArray();
			// Created on first use; any failure here or below drops the save silently and the
			// values in memory stay as they are.
			RecordStore store = RecordStore.openRecordStore("the_inc_machine", true);
			// Record IDs in a new store start at 1 and rise by one per addRecord, so empty records
			// are added until ID n exists: saving record 3 into a new store first adds IDs 1, 2
			// and 3.
			while (store.getNextRecordID() <= n) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(n, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ex) {}
	}

	public static void flushRecords() {
		saveRecord(1);
		saveRecord(2);
		saveRecord(3);
	}

	static void loadRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("the_inc_machine", true);
			// Reads only IDs that exist, up to 3; a record saveRecord added empty reads back as
			// null and is skipped, so its fields keep their starting values.
			for (int n = 1; n < store.getNextRecordID() && n <= 3; n++) {
				byte[] data = store.getRecord(n);
				if (data == null) continue;
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				switch (n) {
					case 1:
						musicOn = in.readBoolean();
						language = in.readInt();
						StatusBar.trackIndex = in.readInt();
						StatusBar.themeIndex = in.readInt();
						break;
					case 2:
						LevelScreen.currentLevel = in.readInt();
						LevelScreen.bestLevel = in.readInt();
						LevelScreen.bestScore = in.readInt();
						LevelScreen.unlockMask = in.readInt();
						LevelScreen.trackLimit = in.readInt();
						LevelScreen.themeLimit = in.readInt();
						for (int i = 0; i < LevelScreen.starRatings.length; i++) {
							LevelScreen.starRatings[i] = in.readInt();
						}
						break;
					case 3:
						phoneNumber = in.readLong();
						furthestLevel = in.readInt();
						totalScore = in.readInt();
						break;
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {}
	}

	// Level hooks

	public static void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	// Tiles the theme image over the clipped map area, fixed to the map
	public static void renderWorld(Graphics g) {
		Image tile = StatusBar.getThemeImage();
		if (tile == null) return;
		int w = tile.getWidth(), h = tile.getHeight();
		int clipX = g.getClipX(), clipY = g.getClipY();
		// The first tile column at or left of the clip edge that lines up with cameraX; the double
		// modulo keeps the offset in 0..w-1 even when clipX - cameraX is negative. With w = 16,
		// clipX = 0 and cameraX = 5: (-5 % 16 + 16) % 16 = 11, so drawing starts at -11 and a tile
		// edge falls on 5.
		int startX = clipX - ((clipX - cameraX) % w + w) % w;
		int startY = clipY - ((clipY - cameraY) % h + h) % h;
		for (int y = startY; y < clipY + g.getClipHeight(); y += h) {
			for (int x = startX; x < clipX + g.getClipWidth(); x += w) {
				g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static void clearEntitiesCache() {
		// Unloads every sprite slot that is set; the Entity constructor loads its slot again when
		// a part of that type is made.
		for (int i = 0; i < Sprite.SPRITES.length; i++) {
			if (Sprite.SPRITES[i] != null) {
				Sprite.SPRITES[i].unload();
			}
		}
	}

	public static void setRankType(int n) {
		rankType = n;
	}

	// Scores a solved level: more for later levels, less for each extra attempt
	public static void setRankLevel(int level) {
		// Depends on setRankType having run, as rankType 0 scores nothing. Level 4, rankType 3,
		// two attempts: 5 * 3 * 10 / 2 = 75; zero attempts count as one, and integer division
		// rounds down.
		levelScore = (level + 1) * rankType * 10 / (attempts > 0 ? attempts : 1);
		totalScore += levelScore;
	}

	public static void pauseMusic() {
		ResourceLoader.stopMusic();
	}

	public static void resumeMusic() {
		playMusic(0, true);
	}

	public static void startPause() {
		paused = true;
	}

	public static void clearPaused() {
		paused = false;
	}

	// Shows the phone number form for request n: 0 ranking, 1 score upload
	public static void showPhoneForm(int n) {
		phoneInputActive = true;
		// The form is built on first use and reused afterwards; the loop skips updates and paints
		// while phoneInputActive is set.
		if (phoneScreen == null) {
			phoneScreen = new PhoneNumberScreen(midlet);
		}
		phoneScreen.showPhoneForm(n);
	}
}
