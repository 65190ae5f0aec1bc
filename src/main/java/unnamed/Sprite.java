package unnamed;

import javax.microedition.lcdui.Image;

// Sprite resource pair: an image and its frame data, loaded on demand
public final class Sprite {

	// Image and data resource ids are used to load image and frame data
	public final int imageId, dataId;
	// But when they get loaded we'll need these too
	public Image image;
	public int[] frameData;

	private Sprite(int imageId, int dataId) {
		this.imageId = imageId;
		this.dataId = dataId;
	}

	// Load frame image and data
	public final void load() {
		if (image == null) {
			image = GameCanvas.loadImage(imageId);
			frameData = Animator.readData(dataId);
		}
	}

	// Destroy frame image and data
	public final void unload() {
		image = null;
		frameData = null;
	}

	// Create an animator sharing this sprite's image and data
	public final Animator createAnimator() {
		return new Animator(image, frameData);
	}
	
	public static final Sprite[] SPRITES = {
		new Sprite(352, 281), new Sprite(353, 282), null, 
		new Sprite(306, 235), new Sprite(307, 236), new Sprite(354, 283), 
		new Sprite(308, 237), new Sprite(309, 238), new Sprite(310, 239), new Sprite(311, 240), 
		new Sprite(312, 241), new Sprite(350, 279), new Sprite(351, 280), new Sprite(346, 275), 
		new Sprite(347, 276), new Sprite(313, 242), new Sprite(314, 243), new Sprite(348, 277), 
		new Sprite(315, 244), new Sprite(316, 245), new Sprite(317, 246), new Sprite(318, 247), 
		new Sprite(328, 257), new Sprite(319, 248), new Sprite(329, 258), new Sprite(343, 272), 
		new Sprite(344, 273), new Sprite(320, 249), new Sprite(321, 250), new Sprite(345, 274), 
		new Sprite(322, 251), new Sprite(330, 259), new Sprite(323, 252), new Sprite(324, 253), new Sprite(331, 260), 
		new Sprite(325, 254), new Sprite(332, 261), new Sprite(333, 262), new Sprite(334, 263), new Sprite(335, 264), 
		new Sprite(336, 265), new Sprite(337, 266), new Sprite(338, 267), new Sprite(339, 268), new Sprite(340, 269), 
		new Sprite(341, 270), new Sprite(342, 271), new Sprite(326, 255), new Sprite(327, 256), 
		new Sprite(349, 278), null
	};

}
