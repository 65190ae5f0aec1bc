package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite animation class
// Each animator simply stores the state of some animation
// (i.e. which part and frame it is on, its offsets and direction...)
// so what is drawn where and how depends on these fields and the images and data passed to it
public final class Animator {

	// Animation data, encodes sprite layout! (As used by frame stepper)
	private int[] data = null;

	public Image image;
	// Current part clipping rect dimensions
	public int originX, originY;
	public int width, height;

	// Frame data
	public int layerX, layerY;
	public int partCount;
	public int partsStart;
    
    // Animations
	public int frameIndex = -1;
	public int baseX, baseY;
	public int frameCount;
	public int frameDelay, repeatCount;
	public int dataOffset, frameStart;

	// Frame stepper
	public int repeatDefault = 0;
	public int repeatLeft = 0;

	public int pauseDefault = 0;
	public int pauseLeft = 0;

	// Show object on screen during pause
	private boolean showDuringPause = true;

	// Are we visible?
	public boolean visible = true;
	// Reverse animation playback?
	public boolean reverse = false;
	// Paint left or right facing sprite?
	public int direction;

	// Load sprite image and compiled data from file
	public Animator(int imageId, int dataId) {
		image = GameCanvas.loadImage(imageId);
		data = readData(dataId);
	}

	// Create new animator with given image and data (of sprite)
	public Animator(Image spriteImage, int[] spriteData) {
		// Image may be shared between sprites
		image = spriteImage;
		// Data is used to define behaviour and rendering for sprite
		data = spriteData;
		}

	// Load sprite data from file and return as int array
	public static final int[] readData(int dataId) {
		try {
			DataInputStream din = GameCanvas.openStream(dataId);
			// Prepare to read data
			int[] data = new int[din.readShort()];
			
			// Read and expand data
			for (int i = 0; i < data.length; i++)
				data[i] = din.readShort();
			
			// Done!
			din.close();
			return data;
		
		} catch (java.lang.Exception e) {
			throw new RuntimeException("Unable to load: " + e);
		}
	}

	// Set current animator part to given ID
	public final void selectPart(final int index) {
		int partOffset = data[1] + (index << 2);

		originX = data[partOffset++];
		originY = data[partOffset++];
		width = data[partOffset++];
		height = data[partOffset];
		}

	// Draw current animator part into given graphics context with clipping
	public final void drawClipped(Graphics g, int x, int y) {
		// Save clip rectangle
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int dx, padX;
		int dy, padY;

		if ((dx = clipX - x) < 0) {
			dx = 0;
			if ((padX = clipX + clipWidth - (x + width)) > 0)
				padX = 0;
		} else {
			padX = Math.min(0, clipX + clipWidth - (x + width)) - dx;
		}

		if ((dy = clipY - y) < 0) {
			dy = 0;
			if ((padY = clipY + clipHeight - (y + height)) > 0)
				padY = 0;
		} else {
			padY = Math.min(0, clipY + clipHeight - (y + height)) - dy;
		}

		// Set clip to intersection of clip rectangle and part
		g.setClip(x + dx, y + dy, width + padX, height + padY);
		// Draw part
		g.drawImage(image, x - originX, y - originY, Graphics.TOP | Graphics.LEFT);
		// Restore clip rect
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Load frame parts by index into parts array
	public final void loadFrame(final int frame) {
		int frameOffset = data[data[3] + frame];

		// Skip to position, extra length
		frameOffset += 2;

		layerX = data[frameOffset++];
		layerY = data[frameOffset++];

		partCount = data[frameOffset++];
		// Skip unused fields
		frameOffset++;
		frameOffset++;
		frameOffset++;
		frameOffset++;

		partsStart = frameOffset;
		}

	// Draw current frame at given position
	public final void paintFrame(Graphics g, int x, int y) {
		int partOffset = partsStart;

		if (direction == 0x02) {
			// Reverse direction
			for (int i = 0; i < partCount; i++) {
				selectPart(data[partOffset + 2]);
				// Mirror the part offset horizontally
				drawClipped(g, x - data[partOffset] - width + 1, y +
						    data[partOffset + 1]);
				partOffset += 3;
			}
		} else {
			for (int i = 0; i < partCount; i++) {
				selectPart(data[partOffset + 2]);
				drawClipped(g, (x + data[partOffset]), (y +
						    data[partOffset + 1]));
				partOffset += 3;
			}
		}
		}

	// Initialise animator for given animation
	public final void init(final int animation) {
		if (animation < data[4]) {
			int animationOffset = data[data[5] + animation];

			frameIndex = 0;

			// Skip animation .. length
			animationOffset += 2;

			// Read nums
			baseX = data[animationOffset++];
			baseY = data[animationOffset++];
			frameCount = data[animationOffset++];

			int combinedDelay = data[animationOffset++];

			// Separate combined frame delay and repeat counts
			frameDelay = combinedDelay >> 8;
			repeatCount = combinedDelay & 255;

			dataOffset = animationOffset;

			setFrame(0);

			// Setup animator
			setRepeat(repeatCount);
			setPause(frameDelay, true);
		}
	}

	// Change the current frame
	public final void setFrame(final int index) {
		int frameOffset = index * 3;

		frameIndex = index;
		frameStart = data[dataOffset + frameOffset + 2];
		loadFrame(frameStart);
		}

	// Paint animator frame at given position
	public final void paint(Graphics g, int x, int y) {
		if (!this.visible)
			return;

		int frameOffset = frameIndex * 3, dx;
		if (direction == 2) {
			dx = (x - data[dataOffset + frameOffset]);
		} else {
			dx = (x + data[dataOffset + frameOffset]);
		}

		paintFrame(g, dx, (y + data[dataOffset + frameOffset + 1]));
	}

	// Step forward
	private boolean stepForward() {
		if (frameIndex < frameCount - 1) {
			if (repeatLeft > 0) {
				repeatLeft--;
			} else {
				repeatLeft = repeatDefault;
				setFrame(frameIndex + 1);
			}
		} else {
			if (pauseLeft > 0) {
				pauseLeft--;
				visible = showDuringPause;
				return false;
			}

			pauseLeft = pauseDefault;

			if (repeatLeft > 0) {
				repeatLeft--;
			} else {
				repeatLeft = repeatDefault;
				setFrame(0);
				visible = true;
			}
			return true;
		}

		return false;
		}

	// Step backward
	private boolean stepBackward() {
		if (frameIndex > 0) {
			if (repeatLeft > 0) {
				repeatLeft--;
			} else {
				repeatLeft = repeatDefault;
				setFrame(frameIndex - 1);
			}
		} else {
			if (pauseLeft > 0) {
				pauseLeft--;
				visible = showDuringPause;
				return false;
			}

			pauseLeft = pauseDefault;

			if (repeatLeft > 0) {
				repeatLeft--;
			} else {
				repeatLeft = repeatDefault;
				setFrame(frameCount - 1);
				visible = true;
			}
			return true;
		}

		return false;
		}

	// Step to next animator frame
	public final boolean step() {
		if (reverse)
			return stepBackward();
		else
			return stepForward();
		}

	// Set number of extra ticks each frame is held
	private final void setRepeat(final int repeatCount) {
		this.repeatLeft = repeatCount;
		repeatDefault = repeatCount;
		}

	// Set number of frame ticks between final and initial frames
	private final void setPause(final int frames, final boolean showDuringPause) {
		this.pauseLeft = frames;
		this.pauseDefault = frames;
		this.showDuringPause = showDuringPause;
		}

}
