/*
 * Keeps the shared state for the bottom status bar, the chosen theme image and the music track in
 * static fields. initBar must run before paint, because paint reads barImage and markerAnimator.
 * The select methods index the id tables directly, so their argument must lie within the table
 * length.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bottom status bar, chosen theme image and music track
public final class StatusBar {

	public static int themeIndex = 0;
	public static Image themeImage;
	public static int[] themeIds = {
		385, 386, 387, 388, 389, 
		390, 391, 392, 393, 394
	};
	
	public static final void selectTheme(int theme) {
		themeIndex = theme;
		themeImage = Assets.loadImage(themeIds[theme]);
	}
	
	public static Image getThemeImage() { return themeImage; }
	
	public static int trackIndex = 0;
	public static int[] trackIds = {
		295, 296, 297, 298, 299, 
		300, 301, 302, 303, 304, 
		305, 
	};

	public static Image barImage;
	public static Animator markerAnimator;
	public static int barHeight;
	/**
	 * A value of -1 hides a marker. Any other value is a part index into the marker sprite data.
	 */
	public static int leftMarker = -1;
	public static int rightMarker = -1;
	
	public static void initBar() {
		//
		// Load status bar background, load marker sprite animator
		//
		barImage = Assets.loadImage(357);
		barHeight = barImage.getHeight();
		markerAnimator = new Animator(380, 290);
	}

	public static Animator introAnimator = null;

	// Load what's needed
	public static void initIntro() {
		introAnimator = new Animator(381, 291);
		// Starts animation 0, which resets the frame, repeat and pause counters.
		introAnimator.init(0);
	}
	
	public static void selectTrack(int track) {
		trackIndex = track;
		GameCanvas.loadMusic(0, trackIds[track]);
	}
	
	// Show status bar with given background and optional markers
	public static void paint(Graphics g, boolean showMarkers) {
		// Draw background
		for (int x = 0; x < GameCanvas.screenWidth; x += barImage.getWidth()) {
			// Tiles the bar along the bottom edge in steps of its width. For example, a 40 px
			// image on a 176 px screen is drawn at x = 0, 40, 80, 120 and 160, and the last copy
			// is cut off by the screen edge.
			g.drawImage(barImage, x, GameCanvas.screenHeight - barImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		
		// Markers are optional
		if (!showMarkers) return;
		if (leftMarker != -1) {
			markerAnimator.selectPart(leftMarker);
			// selectPart must run first, since it sets the height used here to keep the marker 1
			// px above the bottom edge.
			markerAnimator.drawClipped(g, 1, GameCanvas.screenHeight-1-markerAnimator.height);
		}
		if (rightMarker != -1) {
			markerAnimator.selectPart(rightMarker);
			// Uses the selected part's width to align it 1 px in from the right edge.
			markerAnimator.drawClipped(g, GameCanvas.screenWidth - 1 - markerAnimator.width, GameCanvas.screenHeight - 1 - markerAnimator.height);
		}
	}

}
