/*
 * Plays keyframe animations described by a flat array of shorts, drawing rectangles cut from one
 * image. loadSequence reads a sequence header and calls setCurrentFrame, which finds the frame's
 * part record through loadParts; drawCurrent then adds the frame's offset and drawParts draws each
 * part through selectFrame and drawFrame. advance is meant to be called once per tick to count
 * down the delay and pause and step frames forward or backward. selectFrame, loadParts and
 * setCurrentFrame all overwrite shared public fields, so drawing uses whatever they last loaded.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationPlayer {
  // Animation data
  private int[] data = null;

  // Current image data
  public Image image;
  /**
   * Never set here, so it stays 0 unless a caller sets it; it is passed unchanged as the anchor
   * argument of drawClipped.
   */
  public int flags;
  public int frameX;
  public int frameY;
  public int frameWidth;
  public int frameHeight;
  public int anchorX;
  public int anchorY;
  public int subPartCount;
  /**
   * Index in data of the first of subPartCount records, each holding three values: x offset, y
   * offset and frame number.
   */
  public int subPartsOffset;

  // Current animation frame data
  public int frameIndex = -1;
  public int sequenceId;
  public int pivotX;
  public int pivotY;
  public int sequenceWidth;
  public int frameCount;
  public int startFrame;
  public int startDelay;
  public int frameTableOffset;
  public int partIndex;

  // Delay and pause data
  public int delayReload = 0;
  public int delayCounter = 0;
  public int pauseReload = 0;
  public int pauseCounter = 0;
  private boolean visibleDuringPause = true;

  // Whether to draw this animation
  public boolean visible = true;

  public boolean reverse = false;             // Play the frames backwards
  public int flipMode;                        // 4 draws mirrored horizontally

  public AnimationPlayer(int imageIndex, int dataIndex) {
    image = GameCanvas.loadImage(imageIndex);
    data = loadData(dataIndex);
  }

  public AnimationPlayer(Image image, int[] data) {
    this.image = image;
    this.data = data;
  }

  /**
   * The first short is the value count and each following short is sign-extended into the array;
   * any read failure becomes a RuntimeException.
   */
  public static int[] loadData(int index) {
    try {
      DataInputStream input;
      int[] values = new int[(input = GameCanvas.openStream(index)).readShort()];

      for(int i = 0; i < values.length; ++i) {
         values[i] = input.readShort();
      }

      input.close();
      return values;
    } catch (Exception e) {
       throw new RuntimeException("Unable to load: " + e);
    }
  }

  public final void selectFrame(int index) {
    // Each frame rectangle takes four values, so with data[1] = 10, frame 2 reads data[18] to
    // data[21] as x, y, width and height.
    index = this.data[1] + (index << 2);
    this.frameX = this.data[index++];
    this.frameY = this.data[index++];
    this.frameWidth = this.data[index++];
    this.frameHeight = this.data[index];
  }

  public final void drawFrame(Graphics g, int x, int y) {
    Resources.drawClipped(g, image, frameX, frameY, frameWidth, frameHeight, x, y, this.flags);
  }

  public final void loadParts(int index) {
    // The table entry points at the part record; its layout is skipped, skipped, anchorX, anchorY,
    // count, then four skipped values. A record starting at 40 gives anchors from data[42] and
    // data[43], the count from data[44] and subPartsOffset 49.
    index = data[this.data[3] + index];
    index++;
    index++;
    anchorX = data[index++];
    anchorY = data[index++];
    subPartCount = data[index++];
    index++;
    index++;
    index++;
    index++;
    subPartsOffset = index;
  }

  public final void drawParts(Graphics g, int x, int y) {
    int offset = subPartsOffset;
    int id;
    // Mirrors each part about column x: with x = 100, offset 5 and width 10, the part covers 86 to
    // 95 instead of 105 to 114.
    if(flipMode == 4) {
      for(id = 0; id < subPartCount; ++id) {
        selectFrame((data[offset + 2]));
        drawFrame(g, x - (data[offset]) - frameWidth + 1, y + (data[offset + 1]));
        offset += 3;
      }
    } else {
      for(id = 0; id < subPartCount; ++id) {
        selectFrame((data[offset + 2]));
        drawFrame(g, x + (data[offset]), y + (data[offset + 1]));
        offset += 3;
      }
    }
  }

  public final void loadSequence(int index) {
    // An index at or beyond the sequence count leaves every field unchanged.
    if(index < data[4]) {
      index = data[data[5] + index];
      this.frameIndex = 0;
      this.sequenceId = this.data[index++];
      this.pivotX = this.data[index++];
      this.pivotY = this.data[index++];
      this.sequenceWidth = this.data[index++];
      this.frameCount = this.data[index++];
      // Pause in the high byte, delay in the low byte
      int packed = this.data[index];
      index++;
      // Arithmetic shift: packed 773 gives a pause of 3 and a delay of 5.
      this.startFrame = packed >> 8;
      this.startDelay = packed & 255;
      // The frame table that follows holds three values per frame: x offset, y offset and part
      // index.
      this.frameTableOffset = index;
      setCurrentFrame(0);
      setDelay(this.startDelay);
      setPause(this.startFrame, true);
    }
  }

  public final void setCurrentFrame(int frame) {
    // Reads the third value of the frame's three-value entry in the frame table.
    int offset = frame * 3;
    this.frameIndex = frame;
    this.partIndex = data[frameTableOffset + offset + 2];
    loadParts(this.partIndex);
  }

  public final void drawCurrent(Graphics g, int x, int y) {
    if(!this.visible) {
      return;
    }

    int offset;
    if(this.flipMode == 4) {
        offset = this.frameIndex*3;
        x -= data[frameTableOffset + offset];
    } else {
       offset = this.frameIndex*3;
       x += data[frameTableOffset + offset];
    }

    drawParts(g, x, y + data[frameTableOffset + offset + 1]);
  }

  private boolean advanceForward() {
      // delayCounter counts the extra ticks each frame is held before stepping.
      if(this.frameIndex < this.frameCount - 1) {

       if(this.delayCounter > 0) {
          --this.delayCounter;
       } else {
          this.delayCounter = this.delayReload;
          this.setCurrentFrame(this.frameIndex+1);
       }
    } else {
       // On the last frame the pause counts down first; each time it runs out, it is reloaded and
       // the delay is decremented once, so with pause 2 and delay 1, ticks 3 and 6 return true and
       // only tick 6 wraps to frame 0.
       if(this.pauseCounter <= 0) {
          this.pauseCounter = this.pauseReload;
          if(this.delayCounter > 0) {
             --this.delayCounter;
          } else {
             //delay over
             this.delayCounter = this.delayReload;
             setCurrentFrame(0);
             this.visible = true;
          }
          return true;
       }
       --this.pauseCounter;
       // Hides the animation during the pause when visibleDuringPause is false.
       this.visible = this.visibleDuringPause;
    }
    return false;
  }

  /**
   * Mirrors advanceForward, running from the last frame down to frame 0 and wrapping back to the
   * last.
   */
  private boolean advanceBackward() {
    if(this.frameIndex > 0) {
       if(this.delayCounter > 0) {
          --this.delayCounter;
       } else {
          this.delayCounter = this.delayReload;
          this.setCurrentFrame(this.frameIndex-1);
       }
    } else {
       if(this.pauseCounter <= 0) {
          this.pauseCounter = this.pauseReload;
          if(this.delayCounter > 0) {
             --this.delayCounter;
          } else {
             //delay over
             this.delayCounter = this.delayReload;
             //start
             setCurrentFrame(this.frameCount-1);
             this.visible = true;
          }
          return true;
       }
       --this.pauseCounter;
       this.visible = this.visibleDuringPause;
    }
    return false;
  }

  /**
   * Returns true only on the ticks where the end-of-sequence pause runs out.
   */
  public final boolean advance() {
    return this.reverse ? this.advanceBackward() : this.advanceForward();
  }

  private void setDelay(int delay) {
    this.delayCounter = delay;
    this.delayReload = delay;
  }

  private void setPause(int pause, boolean visibleDuringPause) {
    this.pauseCounter = pause;
    this.pauseReload = pause;
    this.visibleDuringPause = visibleDuringPause;
  }
}
