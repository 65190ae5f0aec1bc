package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Slots with no sprite hold null, so check an entry before use. Image and data ids rise together,
 * one per filled slot.
 */
public final class SpriteEntry {
  /// Global image id for loading
  public final int imageIndex;
  /// Global data id for loading
  public final int dataIndex;
  /// The actual image data
  public Image image;
  /// The keyframe information
  public int[] frameData;
  /// Table list of sprites with corresponding global image id and data id for
  /// loading
  public static final SpriteEntry[] entries = {
    /* +  0 */ null,
    /* +  1 */ null,
    /* +  2 */ null,
    /* +  3 */ new SpriteEntry(120, 92),
    /* +  4 */ new SpriteEntry(121, 93),
    /* +  5 */ null,
    /* +  6 */ new SpriteEntry(122, 94),
    /* +  7 */ new SpriteEntry(123, 95),
    /* +  8 */ new SpriteEntry(124, 96),
    /* +  9 */ new SpriteEntry(125, 97),
    /* + 10 */ new SpriteEntry(126, 98),
    /* + 11 */ null,
    /* + 12 */ null,
    /* + 13 */ null,
    /* + 14 */ null,
    /* + 15 */ new SpriteEntry(127, 99),
    /* + 16 */ new SpriteEntry(128, 100),
    /* + 17 */ null,
    /* + 18 */ new SpriteEntry(129, 101),
    /* + 19 */ new SpriteEntry(130, 102),
    /* + 20 */ new SpriteEntry(131, 103),
    /* + 21 */ new SpriteEntry(132, 104),
    /* + 22 */ null,
    /* + 23 */ new SpriteEntry(133, 105),
    /* + 24 */ null,
    /* + 25 */ null,
    /* + 26 */ null,
    /* + 27 */ new SpriteEntry(134, 106),
    /* + 28 */ new SpriteEntry(135, 107),
    /* + 29 */ null,
    /* + 30 */ new SpriteEntry(136, 108),
    /* + 31 */ null,
    /* + 32 */ new SpriteEntry(137, 109),
    /* + 33 */ new SpriteEntry(138, 110),
    /* + 34 */ null,
    /* + 35 */ new SpriteEntry(139, 111),
    /* + 36 */ null,
    /* + 37 */ null,
    /* + 38 */ null,
    /* + 39 */ null,
    /* + 40 */ null,
    /* + 41 */ null,
    /* + 42 */ null,
    /* + 43 */ null,
    /* + 44 */ null,
    /* + 45 */ null,
    /* + 46 */ null,
    /* + 47 */ null,
    /* + 48 */ null,
    /* + 49 */ null,
    /* + 50 */ null
  };
///////////////////////////////////////////////////////////////////////////////
  private SpriteEntry(int imageIndex, int dataIndex) {
    this.imageIndex = imageIndex;
    this.dataIndex = dataIndex;
  }
///////////////////////////////////////////////////////////////////////////////
  /**
   * Load the image and its keyframe information if not loaded yet. Call
   * unload once you are finished to free the memory.
   */
  public final void load() {
    // A null image doubles as the not-loaded flag, so calls after a successful load do nothing; if
    // loadImage returns null, the next call loads both again.
    if(image == null) {
      image = GameCanvas.loadImage(imageIndex);
      frameData = AnimationPlayer.loadData(dataIndex);
    }
  }
///////////////////////////////////////////////////////////////////////////////
  /**
   * Unload the image and keyframe data to free memory resources.
   */
  public final void unload() {
    // Clears both fields together so load treats the entry as unloaded. Players made by
    // createAnimation keep their own references, so the memory is only released once they are gone
    // too.
    image = null;
    frameData = null;
  }
///////////////////////////////////////////////////////////////////////////////
  /**
   * Create a new animation player from this sprite entry.
   */
  public final AnimationPlayer createAnimation() {
    // The player shares this entry's image and array rather than copying them. Call load first, or
    // the player holds null data.
    return new AnimationPlayer(image, frameData);
  }
}
