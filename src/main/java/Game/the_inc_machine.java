/*
 * Ties the game canvas to the MIDlet lifecycle: startApp builds one GameCanvas on first launch and
 * starts it on every call, pauseApp pauses it, and an unconditional destroy tears it down.
 */
package Game;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class the_inc_machine extends MIDlet {

	public static GameCanvas game = null;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public final void startApp() {
		if (game == null) {
			game = new GameCanvas(this);
		}
		game.startGame();
	}

	public final void pauseApp() {
		if (game != null) {
			game.pauseGame();
		}
	}

	public final void destroyApp( boolean unconditional) {
		// A conditional destroy leaves the game running and keeps the canvas.
		if (unconditional) {
			game.destroyGame();
			game = null;
		}
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
