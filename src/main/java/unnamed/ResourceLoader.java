/*
 * Loads packed resources from the JAR and plays MIDI music. Strings come from a length-prefixed
 * table in /res/StringsN.res, raw data from dataPaths and images from imagePaths, with each id
 * offset into its table. Every loader opens its file through the private constructor, which
 * replaces the shared static reader, so loads must not overlap. MIDI byte arrays are kept in a
 * fixed-size cache filled by cacheData, and a cached slot is played through a single shared
 * Player.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ResourceLoader {

	/**
	 * Constructing an instance only serves to open resource s into the static reader. The instance
	 * itself is discarded, and open errors are swallowed.
	 */
	private ResourceLoader(String s) {
		try {
			reader = new DataInputStream(getClass().getResourceAsStream(s));
		} catch (Exception ex) {
		}
	}

	public static void setStringSetIndex(int index) {
		stringSetIndex = index;
	}

	/**
	 * Returns "" if anything fails, such as a missing file or an id past the end of the table.
	 */
	public static String readString(int id) {
		String res = "";
		try {
			// stringSetIndex 0 reads /res/Strings1.res, and index 1 reads /res/Strings2.res.
			String path = "/res/Strings" + (stringSetIndex + 1) + ".res";
			new ResourceLoader(path);
			// Each entry is an unsigned 16-bit length followed by that many bytes. For id 2, two
			// entries are skipped before the wanted one is read.
			for (int i = 0; i < id; i++) {
				int len = reader.readUnsignedShort();
				reader.skipBytes(len);
			}
			byte buf[] = new byte[reader.readUnsignedShort()];
			for (int i = 0; i < buf.length; i++) buf[i] = reader.readByte();
			reader.close();
			// If decoding throws, for example on an odd byte count, the raw bytes are turned into
			// a String with the platform encoding.
			try {
				res = decodeChars(buf);
			} catch (Exception ex) {
				res = new String(buf);
			}
		} catch (Exception ex) {}
		return res;
	}

	// Decodes little-endian 16-bit characters, dropping carriage returns
	private static String decodeChars(byte[] chars) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0, l = chars.length; i < l; i++) {
			// Pairs are read low byte first, so the bytes 0x41, 0x00 give 'A'. i advances by two
			// per character through this ++i and the loop's i++.
			int c = chars[i] & 0xff | chars[i + 1] << 8;
			if (c != '\r') buf.append((char) c);
			++i;
		}
		return buf.toString();
	}

	/**
	 * Ids start at 155, so id 155 loads /res/Puzzle_001.sen. Any failure returns null.
	 */
	public static byte[] readData(int id) {
		try {
			new ResourceLoader(dataPaths[ id - 155]);
			// The whole stream is read once to count its bytes, then rewound and read again into
			// an array of exactly that size.
			reader.mark(Integer.MAX_VALUE);
			int len = 0;
			while (true) {
				if (reader.read() == -1) break;
				len++;
			}
			if (reader.markSupported()) reader.reset();
			else {
				reader.close();
				new ResourceLoader(dataPaths[ id - 155]);
			}

			byte buf[] = new byte[len];
			reader.readFully(buf);
			reader.close();
			return buf;
		} catch (Exception ex) {}
		return null;
	}

	/**
	 * Ids start at 306, so id 306 loads /res/wall_brick.png. Null is returned if loading or
	 * decoding fails.
	 */
	public static Image readImage(int id) {
		byte buf[] = null;
		Image img = null;
		try {
			new ResourceLoader(imagePaths[ id - 306]);
			reader.mark(Integer.MAX_VALUE);
			int len = 0;
			int tmp = 0;
			// measure the resource length by skipping through it
			while (true) {
				// Skips in steps of 2056 and stops at the first short step. For a 5000-byte file
				// the steps are 2056, 2056 and 888, giving len 5000.
				tmp = reader.skipBytes(2056);
				len += tmp;
				if (tmp != 2056) break;
			}

			if (reader.markSupported()) reader.reset();
			else {
				reader.close();
				new ResourceLoader(imagePaths[ id - 306]);
			}

			buf = new byte[len];
			reader.readFully(buf);
			reader.close();
			// The byte count must equal the file size, because createImage decodes the full array
			// as one image.
			img = Image.createImage(buf, 0, buf.length);
		} catch (Exception ex) {}
		return img;
	}

	public static void setFullScreen(boolean b) {
		GameCanvas.canvas.setFullScreenMode(b);
	}

	/**
	 * Returns -1 only when music is disabled. Otherwise it returns 0, even if the player could not
	 * be created or started.
	 */
	private static int playMidi(byte buf[], boolean loop) {
		if (musicEnabled == false) return -1;
		try {
			// The previous player is stopped and released before a new one is created, so at most
			// one is held at a time.
			if (midiPlayer != null && midiPlayer.getState() != Player.CLOSED) {
				midiPlayer.stop();
				midiPlayer.deallocate();
				midiPlayer.close();
			}
		} catch (Exception ex) {}
		try {
			midiPlayer = Manager.createPlayer(new ByteArrayInputStream(buf), "audio/midi");
			// A loop count of -1 makes the player repeat until it is stopped.
			if (loop) midiPlayer.setLoopCount(-1);
			else midiPlayer.setLoopCount(1);
			midiPlayer.start();
		} catch (Exception ex) {}
		return 0;
	}

	private static void stopMidi() {
		try {
			if (midiPlayer != null) {
				midiPlayer.stop();
				midiPlayer.deallocate();
				midiPlayer.close();
			}
		} catch (Exception ex) {}
	}

	/**
	 * Replaces the cache array without resetting cacheUsed, so clearCache should be called first
	 * when reallocating.
	 */
	public static int allocateCache(int size) {
		cacheSize = size;
		cache = new byte[cacheSize][];
		return 0;
	}

	/**
	 * Returns the slot index of the data for use with playCached. Once all slots are taken, each
	 * new entry overwrites the last slot. With a size of 2, three calls return 0, 1 and 1.
	 */
	public static int cacheData(byte data[]) {
		if (cacheUsed < cacheSize) {
			cache[cacheUsed] = data;
			cacheUsed++;
		} else {
			cache[cacheUsed - 1] = data;
		}
		return cacheUsed - 1;
	}

	/**
	 * Nulls only the used slots and keeps the array, so the same size can be filled again.
	 */
	public static int clearCache() {
		for (int i = 0; i < cacheUsed; i++) cache[i] = null;
		cacheUsed = 0;
		return 0;
	}

	/**
	 * i must be an index returned by cacheData since the last clearCache.
	 */
	public static int playCached(int i, boolean loop) {
		playMidi(cache[i], loop);
		return 0;
	}

	public static int stopMusic() {
		stopMidi();
		return 0;
	}

	/**
	 * Index i corresponds to id i + 155 in readData.
	 */
	public static String dataPaths[] = { "/res/Puzzle_001.sen", "/res/Puzzle_002.sen", "/res/Puzzle_003.sen", "/res/Puzzle_004.sen", "/res/Puzzle_005.sen", "/res/Puzzle_006.sen",
			"/res/Puzzle_007.sen", "/res/Puzzle_008.sen", "/res/Puzzle_009.sen", "/res/Puzzle_010.sen", "/res/Puzzle_011.sen", "/res/Puzzle_012.sen", "/res/Puzzle_013.sen",
			"/res/Puzzle_014.sen", "/res/Puzzle_015.sen", "/res/Puzzle_016.sen", "/res/Puzzle_017.sen", "/res/Puzzle_018.sen", "/res/Puzzle_019.sen", "/res/Puzzle_020.sen",
			"/res/Puzzle_021.sen", "/res/Puzzle_022.sen", "/res/Puzzle_023.sen", "/res/Puzzle_024.sen", "/res/Puzzle_025.sen", "/res/Puzzle_026.sen", "/res/Puzzle_027.sen",
			"/res/Puzzle_028.sen", "/res/Puzzle_029.sen", "/res/Puzzle_030.sen", "/res/Puzzle_031.sen", "/res/Puzzle_032.sen", "/res/Puzzle_033.sen", "/res/Puzzle_034.sen",
			"/res/Puzzle_035.sen", "/res/Puzzle_036.sen", "/res/Puzzle_037.sen", "/res/Puzzle_038.sen", "/res/Puzzle_039.sen", "/res/Puzzle_040.sen", "/res/Puzzle_041.sen",
			"/res/Puzzle_042.sen", "/res/Puzzle_043.sen", "/res/Puzzle_044.sen", "/res/Puzzle_045.sen", "/res/Puzzle_046.sen", "/res/Puzzle_047.sen", "/res/Puzzle_048.sen",
			"/res/Puzzle_049.sen", "/res/Puzzle_050.sen", "/res/Puzzle_051.sen", "/res/Puzzle_052.sen", "/res/Puzzle_053.sen", "/res/Puzzle_054.sen", "/res/Puzzle_055.sen",
			"/res/Puzzle_056.sen", "/res/Puzzle_057.sen", "/res/Puzzle_058.sen", "/res/Puzzle_059.sen", "/res/Puzzle_060.sen", "/res/Puzzle_061.sen", "/res/Puzzle_062.sen",
			"/res/Puzzle_063.sen", "/res/Puzzle_064.sen", "/res/Puzzle_065.sen", "/res/Puzzle_066.sen", "/res/Puzzle_067.sen", "/res/Puzzle_068.sen", "/res/Puzzle_069.sen",
			"/res/Puzzle_070.sen", "/res/Puzzle_071.sen", "/res/Puzzle_072.sen", "/res/Puzzle_073.sen", "/res/Puzzle_074.sen", "/res/Puzzle_075.sen", "/res/Puzzle_076.sen",
			"/res/Puzzle_077.sen", "/res/Puzzle_078.sen", "/res/Puzzle_079.sen", "/res/Puzzle_080.sen", "/res/wall_brick.ani", "/res/wall_caution.ani", "/res/wall_wood.ani", "/res/ball.ani",
			"/res/rope_balloon.ani", "/res/rope_boatcleat.ani", "/res/rope_hedgetrimmers.ani", "/res/misc_box.ani", "/res/misc_eggtimer.ani", "/res/misc_springboard.ani",
			"/res/misc_thumbtack.ani", "/res/electric_fan.ani", "/res/electric_outlet.ani", "/res/electric_switch.ani", "/res/laser_red.ani", "/res/laser_mirror.ani", "/res/flame_boom.ani",
			"/res/flame_candle.ani", "/res/flame_dynamite.ani", "/res/flame_flame.ani", "/res/critter_cheese.ani", "/res/critter_mouse.ani", "/res/electric_solarpanel.ani",
			"/res/electric_toaster.ani", "/res/flame_burst.ani", "/res/flame_explosives.ani", "/res/flame_flashlight.ani", "/res/flame_flintandtinder.ani", "/res/flame_hotairballoon.ani",
			"/res/flame_magnifyingglass.ani", "/res/flame_missile.ani", "/res/flame_nitro.ani", "/res/flame_remotecontrol.ani", "/res/flame_wick.ani", "/res/gear_conveyorbelt.ani",
			"/res/gear_motor.ani", "/res/gear_pinwheel.ani", "/res/laser_blue.ani", "/res/laser_green.ani", "/res/laser_outlet.ani", "/res/misc_antigrav.ani", "/res/misc_blimp.ani",
			"/res/misc_glove.ani", "/res/misc_robot.ani", "/res/rope_laundrybasket.ani", "/res/rope_leakybucket.ani", "/res/wall_accel.ani", "/res/wall_angle.ani", "/res/wall_pipe.ani",
			"/res/menu.ani", "/res/flags.ani", "/res/font.font", "/res/select_arrow.ani", "/res/target_arrow.ani", "/res/result.ani", "/res/softkey.ani", "/res/doc.ani", "/res/ranking_a.ani",
			"/res/ranking_b.ani", "/res/pause.ani", "/res/music_01.mid", "/res/music_02.mid", "/res/music_03.mid", "/res/music_04.mid", "/res/music_06.mid", "/res/music_07.mid",
			"/res/music_08.mid", "/res/music_10.mid", "/res/music_12.mid", "/res/music_13.mid", "/res/music_18.mid" };

	/**
	 * Index i corresponds to id i + 306 in readImage.
	 */
	public static String imagePaths[] = { "/res/wall_brick.png", "/res/wall_caution.png", "/res/wall_wood.png", "/res/ball.png", "/res/rope_balloon.png", "/res/rope_boatcleat.png",
			"/res/rope_hedgetrimmers.png", "/res/misc_box.png", "/res/misc_eggtimer.png", "/res/misc_springboard.png", "/res/misc_thumbtack.png", "/res/electric_fan.png",
			"/res/electric_outlet.png", "/res/electric_switch.png", "/res/laser_red.png", "/res/laser_mirror.png", "/res/flame_boom.png", "/res/flame_candle.png", "/res/flame_dynamite.png",
			"/res/flame_flame.png", "/res/critter_cheese.png", "/res/critter_mouse.png", "/res/electric_solarpanel.png", "/res/electric_toaster.png", "/res/flame_burst.png",
			"/res/flame_explosives.png", "/res/flame_flashlight.png", "/res/flame_flintandtinder.png", "/res/flame_hotairballoon.png", "/res/flame_magnifyingglass.png", "/res/flame_missile.png",
			"/res/flame_nitro.png", "/res/flame_remotecontrol.png", "/res/flame_wick.png", "/res/gear_conveyorbelt.png", "/res/gear_motor.png", "/res/gear_pinwheel.png", "/res/laser_blue.png",
			"/res/laser_green.png", "/res/laser_outlet.png", "/res/misc_antigrav.png", "/res/misc_blimp.png", "/res/misc_glove.png", "/res/misc_robot.png", "/res/rope_laundrybasket.png",
			"/res/rope_leakybucket.png", "/res/wall_accel.png", "/res/wall_angle.png", "/res/wall_pipe.png", "/res/mig.png", "/res/vivendi.png", "/res/board.png", "/res/red_circle.png",
			"/res/select_back.png", "/res/select_arrow.png", "/res/target_arrow.png", "/res/icon_cross.png", "/res/icon_rotate.png", "/res/icon_sizeH.png", "/res/icon_sizeV.png",
			"/res/icon_trash.png", "/res/menu.png", "/res/menu_board1.png", "/res/menu_board2.png", "/res/menu_board3.png", "/res/menu_board4.png", "/res/menu_board5.png", "/res/menu_board6.png",
			"/res/menu_board7.png", "/res/menu_board9.png", "/res/menu_board10.png", "/res/flags.png", "/res/font.png", "/res/result.png", "/res/softkey.png", "/res/doc.png", "/res/ranking_a.png",
			"/res/ranking_b.png", "/res/pause.png", "/res/tile01.png", "/res/tile02.png", "/res/tile03.png", "/res/tile04.png", "/res/tile05.png", "/res/tile06.png", "/res/tile07.png",
			"/res/tile08.png", "/res/tile09.png", "/res/tile10.png" };
	/**
	 * Checked only in playMidi. When it is false, nothing new starts, but a player that is already
	 * running keeps playing.
	 */
	private static boolean musicEnabled = true;

	private static Player midiPlayer;
	private static byte[] cache[];
	private static int cacheUsed = 0;
	private static int cacheSize = 0;
	private static int stringSetIndex = 0;
	/**
	 * Shared by all loaders and replaced by each new constructor call.
	 */
	private static DataInputStream reader = null;
}
