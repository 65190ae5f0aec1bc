package unnamed;

import javax.microedition.lcdui.Image;

// Starts the game once per JVM in MicroEmulator's headless host, then steps the engine by hand
final class Emulator {

	static synchronized void start() throws Exception {
		if (GameCanvas.canvas == null) {
			org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Game.the_inc_machine",
					"--propertiesjad", System.getProperty("jad")});
			for (int i = 0; i < 100 && GameCanvas.menu == null; i++) {
				Thread.sleep(50);
			}
			GameCanvas.canvas.pauseGame();
			Thread.sleep(200);
		}
	}

	// One engine update with these key bits pressed (and held), then a paint
	static void tick(int keys) {
		GameCanvas.keyLatch = keys;
		GameCanvas.heldKeys = keys;
		GameCanvas.update();
		GameCanvas.heldKeys = 0;
		paint();
	}

	static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			tick(0);
		}
	}

	static Image paint() {
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.canvas.paint(image.getGraphics());
		return image;
	}

	// The colour (RRGGBB) of one pixel of a new paint
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		paint().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
