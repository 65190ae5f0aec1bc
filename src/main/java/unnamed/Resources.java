/*
 * Maps global resource ids to JAR paths and reads strings, raw data and images through one shared
 * static stream, and also plays MIDI data and keeps a small cache of byte arrays for it. Each
 * loader constructs a throwaway Resources whose constructor only replaces the static stream, then
 * reads from it and closes it, so two loads must not run at the same time. Data ids start at 72
 * and image ids at 120. Music is played by calling initCache, storing bytes with cacheData, then
 * passing the returned slot to playCached.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Resources {

  // data resource
  private static DataInputStream stream = null;
  // string bank index
  private static int stringBank = 0;
  /**
   * Indexed by resource id minus 72, so id 72 is Light01.sen and id 119 is music_01.mid.
   */
  public static String[] dataPaths = {
      "/res/Light01.sen",       //  0
      "/res/Light02.sen",       //  1
      "/res/Light03.sen",       //  2
      "/res/Light04.sen",       //  3
      "/res/Light05.sen",       //  4
      "/res/Light06.sen",       //  5
      "/res/Light07.sen",       //  6
      "/res/Light08.sen",       //  7
      "/res/Light09.sen",       //  8
      "/res/Light10.sen",       //  9
      "/res/Light11.sen",       //  10
      "/res/Light12.sen",       //  11
      "/res/Light13.sen",       //  12
      "/res/Light14.sen",       //  13
      "/res/Light15.sen",       //  14
      "/res/Light16.sen",       //  15
      "/res/Light17.sen",       //  16
      "/res/Light18.sen",       //  17
      "/res/Light19.sen",       //  18
      "/res/Light20.sen",       //  19
      "/res/wall_brick.ani",    //  20
      "/res/wall_caution.ani",  //  21
      "/res/wall_wood.ani",     //  22
      "/res/ball.ani",          //  23
      "/res/rope_balloon.ani",  //  24
      "/res/rope_boatcleat.ani",//  25
      "/res/rope_hedgetrimmers.ani",//26
      "/res/misc_box.ani",      //  27
      "/res/misc_eggtimer.ani", //  28
      "/res/misc_springboard.ani",//29
      "/res/misc_thumbtack.ani",//  30
      "/res/electric_fan.ani",  //  31
      "/res/electric_outlet.ani",//  32
      "/res/electric_switch.ani",//  33
      "/res/laser_red.ani",     //  34
      "/res/laser_mirror.ani",  //  35
      "/res/flame_boom.ani",    //  36
      "/res/flame_candle.ani",  //  37
      "/res/flame_dynamite.ani",//  38
      "/res/flame_flame.ani",   //  39
      "/res/menu.ani",          //  40
      "/res/font.font",         //  41
      "/res/select_arrow.ani",  //  42
      "/res/target_arrow.ani",  //  43
      "/res/softkey.ani",       //  44
      "/res/ranking_a.ani",     //  45
      "/res/pause.ani",         //  46
      "/res/music_01.mid"       //  47
  };

  /**
   * Indexed by image id minus 120, so id 120 is wall_brick.png and id 159 is pause.png.
   */
  public static String[] imagePaths = {
      "/res/wall_brick.png",       //  0
      "/res/wall_caution.png",     //  1
      "/res/wall_wood.png",        //  2
      "/res/ball.png",             //  3
      "/res/rope_balloon.png",     //  4
      "/res/rope_boatcleat.png",   //  5
      "/res/rope_hedgetrimmers.png",//6
      "/res/misc_box.png",         //  7
      "/res/misc_eggtimer.png",    //  8
      "/res/misc_springboard.png", //  9
      "/res/misc_thumbtack.png",   //  10
      "/res/electric_fan.png",     //  11
      "/res/electric_outlet.png",  //  12
      "/res/electric_switch.png",  //  13
      "/res/laser_red.png",        //  14
      "/res/laser_mirror.png",     //  15
      "/res/flame_boom.png",       //  16
      "/res/flame_candle.png",     //  17
      "/res/flame_dynamite.png",   //  18
      "/res/flame_flame.png",      //  19
      "/res/mig.png",              //  20
      "/res/vivendi.png",          //  21
      "/res/board.png",            //  22
      "/res/select_arrow.png",     //  23
      "/res/target_arrow.png",     //  24
      "/res/icon_cross.png",       //  25
      "/res/icon_rotate.png",      //  26
      "/res/icon_sizeH.png",       //  27
      "/res/icon_sizeV.png",       //  28
      "/res/icon_trash.png",       //  29
      "/res/menu.png",             //  30
      "/res/menu_board1.png",      //  31
      "/res/menu_board2.png",      //  32
      "/res/menu_board4.png",      //  33
      "/res/menu_board9.png",      //  34
      "/res/menu_board10.png",     //  35
      "/res/font.png",             //  36
      "/res/softkey.png",          //  37
      "/res/ranking_a.png",        //  38
      "/res/pause.png"             //  39
  };

  /**
   * When false, playMidi returns -1 without touching the player.
   */
  private static boolean soundEnabled = true;
  private static Player midiPlayer;

  private static byte[][] cachedData;
  private static int cacheCount = 0;
  private static int cacheCapacity = 0;

///////////////////////////////////////////////////////////////////////////////
// LOAD HANDLER, opens the named resource as the shared stream
///////////////////////////////////////////////////////////////////////////////
  private Resources(String sResName) {
    // If this throws, the previous stream stays in place and the caller reads from it.
    try {
      stream = new DataInputStream(getClass().getResourceAsStream(sResName));
    } catch (Exception e) {}
  }
///////////////////////////////////////////////////////////////////////////////
// LOAD STRINGS
///////////////////////////////////////////////////////////////////////////////
  /**
   * Loads a string from the binary string resources file.
   */
  public static String loadString(int stringIndex) {
    // Any failure leaves the empty string as the result.
    String text = "";
    try {
        // Iterate over the string table and build the string

        String stringFileName = "/res/Strings" + (stringBank + 1) + ".res";
        new Resources(stringFileName);
        // Entries are stored one after another, each as an unsigned big-endian length followed by
        // that many bytes, so index 2 skips two entries.
        for (int i = 0; i < stringIndex; ++i) {
            // Skip unwanted field
            int strlen = stream.readUnsignedShort();
            stream.skipBytes(strlen);
        }

        // Get the string length
        int strlen = stream.readUnsignedShort();
        byte[] bytedata = new byte[strlen];

        // Load the string data
        for (int i = 0; i < strlen; ++i) {
            bytedata[i] = stream.readByte();
        }
        stream.close();

        // Decode the string
        try {
            // An odd byte count makes decodeString read past the end and throw, and the bytes are
            // then decoded with the platform default encoding instead.
            text = decodeString(bytedata);
        } catch (Exception e2) {
            text = new String(bytedata);
        }
    } catch (Exception e) {}
    return text;
  }
///////////////////////////////////////////////////////////////////////////////
  /**
   * Decodes little-endian 16-bit characters, dropping carriage returns.
   */
  private static String decodeString(byte[] bytedata) {
      StringBuffer destination = new StringBuffer();
      int length = bytedata.length;
      int index = 0;
      while(index < length) {
          // Low byte first: bytes 0x41, 0x00 give 'A'. The char cast keeps only 16 bits, so sign
          // extension of the high byte has no effect.
          int ch = (bytedata[index] & 255) | (bytedata[index + 1] << 8);
          if(ch != 13) {
              destination.append(((char)ch));
          }
          index += 2;
      }
      return destination.toString();
  }
///////////////////////////////////////////////////////////////////////////////
// LOAD GAME DATA
///////////////////////////////////////////////////////////////////////////////
  public static byte[] loadData(int resourceID) {
    try {
      // An id outside 72 to 119 throws here and loadData returns null.
      new Resources(dataPaths[resourceID - 72]);
      // Marking before counting lets reset rewind to the start without reopening the resource.
      stream.mark(Integer.MAX_VALUE);

      // Calculate size of file
      int total = 0;
      // Reads one byte at a time only to learn the size, because the file is read in full
      // afterwards.
      while (stream.read() != -1) {
        total += 1;
      }
      if (stream.markSupported()) {
        // Rewind the stream
        stream.reset();
      } else {
        // Marks are not supported, so close the stream and reopen it
        stream.close();
        new Resources(dataPaths[resourceID - 72]);
      }

      // Return the data
      byte[] data = new byte[total];
      stream.readFully(data);
      stream.close();
      return data;
    } catch (Exception e) {
      // Any failure, including a bad id or short read, gives null.
      return null;
    }
  }
///////////////////////////////////////////////////////////////////////////////
// LOAD GAME IMAGES
///////////////////////////////////////////////////////////////////////////////
  /**
   * Load image data from a resource.
   */
  public static Image loadImage(int imageID) {
    Image image = null;
    try {
      // An id outside 120 to 159 throws, and null is returned.
      new Resources(imagePaths[imageID - 120]);
      stream.mark(Integer.MAX_VALUE);

      // Calculate size of file
      int total = 0;
      // Measures the file by skipping chunks until a skip comes back short: a 5000-byte file gives
      // 2056 + 2056 + 888.
      while (true) {
        int skip = stream.skipBytes(2056);
        total += skip;
        if(skip == 2056) {
          continue;
        } else break;
      }

      if (stream.markSupported()) {
        // Rewind the stream
        stream.reset();
      } else {
        // Marks are not supported, so close the stream and reopen it
        stream.close();
        new Resources(imagePaths[imageID - 120]);
      }

      // Return the data
      byte[] bytedata = new byte[total];
      stream.readFully(bytedata);
      stream.close();
      // Decodes the bytes in an image format the platform supports; a decoding failure also ends
      // in null.
      image = Image.createImage(bytedata, 0, bytedata.length);
    } catch(Exception e) {}
    return image;
  }
///////////////////////////////////////////////////////////////////////////////
// SET SCREEN MODE
///////////////////////////////////////////////////////////////////////////////
  public static void setFullScreen(boolean fullScreenMode) {
    GameCanvas.canvas.setFullScreenMode(fullScreenMode);
  }
///////////////////////////////////////////////////////////////////////////////
// PLAY MUSIC
///////////////////////////////////////////////////////////////////////////////
  private static int playMidi(byte[] midiData, boolean mode) {
    // Returns -1 when sound is off and 0 otherwise, even if creating or starting the player
    // failed.
    if (!soundEnabled) return -1;

    // Stop previous midi if needed
    try {
      // Releases the previous player before creating a new one, so only one is active at a time.
      if (midiPlayer != null && midiPlayer.getState() != Player.CLOSED) {
        midiPlayer.stop();
        midiPlayer.deallocate();
        midiPlayer.close();
      }
    } catch (Exception ex) { }

    // Play the new one
    try {
      midiPlayer = Manager.createPlayer(new ByteArrayInputStream(midiData), "audio/midi");
      // A loop count of -1 repeats until stopped, while 1 plays once.
      if(mode) {
        midiPlayer.setLoopCount(-1);
      } else {
        midiPlayer.setLoopCount(1);
      }
      midiPlayer.start();
    } catch (Exception ex) { }
    return 0;
  }
///////////////////////////////////////////////////////////////////////////////
// STOP MUSIC
///////////////////////////////////////////////////////////////////////////////
  private static void stopMidi() {
    // Keeps the reference after closing; playMidi checks for the CLOSED state before stopping it
    // again.
    if (midiPlayer != null) {
      try {
        midiPlayer.stop();
        midiPlayer.deallocate();
        midiPlayer.close();
      } catch (Exception ex) { }
    }
  }
///////////////////////////////////////////////////////////////////////////////
// MUSIC CACHE HANDLER
///////////////////////////////////////////////////////////////////////////////
  public static int initCache(int maxCount) {
    // Replaces any earlier cache array, dropping everything stored in it.
    cacheCapacity = maxCount;
    cacheCount = 0;
    cachedData = new byte[maxCount][];
    return 0;
  }
///////////////////////////////////////////////////////////////////////////////
  public static int cacheData(byte[] midiData) {

    // Returns the slot used: with capacity 2, successive calls return 0, 1, 1, 1, and each call
    // after the second replaces slot 1.
    if (cacheCount < cacheCapacity) {
      cachedData[cacheCount] = midiData;
      ++cacheCount;
    } else {
      // Cache full: overwrite the last slot
      cachedData[cacheCount - 1] = midiData;
    }

    return cacheCount - 1;
  }
///////////////////////////////////////////////////////////////////////////////
  public static int clearCache() {
    // Clears only the used slots and keeps the array, so the capacity stays the same.
    for (int i = 0; i < cacheCount; ++i) {
      cachedData[i] = null;
    }
    cacheCount = 0;
    return 0;
  }
///////////////////////////////////////////////////////////////////////////////
// WRAPPER FUNCTIONS
///////////////////////////////////////////////////////////////////////////////
  public static int playCached(int index, boolean mode) {
    // The index must be a slot returned by cacheData since the last clear; playMidi's result is
    // ignored and 0 is always returned.
    playMidi(cachedData[index], mode);
    return 0;
  }
///////////////////////////////////////////////////////////////////////////////
  public static int stopMusic() {
    stopMidi();
    return 0;
  }
///////////////////////////////////////////////////////////////////////////////
  /**
   * Draws the given region of an image at the destination point, clipped to
   * the screen and to the current clip region, which is restored afterwards.
   */
  public static void drawClipped(Graphics g, Image image, int imgStartX, int imgStartY, int imgWidth, int imgHeight, int destStartX, int destStartY, int layout) {
    // Intersects the destination rectangle with the canvas bounds and the current clip, then draws
    // the whole image shifted so only the requested region shows. A 10 by 10 region at (16, 8)
    // drawn at (100, 50) clips to 100..110 by 50..60 and places the image at (84, 42).
    int destX0 = destStartX;
    int destY0 = destStartY;
    int destX1 = Math.min(GameCanvas.canvas.getWidth(), (destStartX + imgWidth));
    int destY1 = Math.min(GameCanvas.canvas.getHeight(), (destStartY + imgHeight));

    // Save current clip region
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipW = g.getClipWidth();
    int oldClipH = g.getClipHeight();

    // Compute up-to-date clip region
    if(destX0 < oldClipX) destX0 = oldClipX;
    if(destX1 > (oldClipX + oldClipW)) destX1 = (oldClipX + oldClipW);
    if(destY0 < oldClipY) destY0 = oldClipY;
    if(destY1 > (oldClipY + oldClipH)) destY1 = (oldClipY + oldClipH);

    // Set new image clip region
    g.setClip(destX0, destY0, destX1 - destX0, destY1 - destY0);
    // The shift only lines the region up with the destination when layout is TOP | LEFT or 0,
    // which MIDP treats the same way.
    g.drawImage(image, destStartX - imgStartX, destStartY - imgStartY, layout);

    // Set old clip region
    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
  }
}
