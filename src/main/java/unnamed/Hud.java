package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud {
  /// Persistant state for the hud
  public static int state = 0;
  // The main hud image
  public static Image image;
  /// Image data buffer
  public static int[] buffer = new int[0];
  public static AnimationPlayer spareSprite;
  /// Current background music index
  public static int musicIndex = 0;
  /// Global background music ids
  public static int[] musicIds = {
    119
  };
  /// The background image data
  public static Image groundImage;
  /// The sprite animation to draw over the hud
  public static AnimationPlayer indicatorSprite;
  /// The hud height for drawing the background image
  public static int groundHeight;
  /// Frame for the indicator arrow on the right
  public static int rightFrame = -1;
  /// Frame for the indicator arrow on the left
  public static int leftFrame = -1;
///////////////////////////////////////////////////////////////////////////////
  public static void setState(int newState) {
    state = newState;
  }
///////////////////////////////////////////////////////////////////////////////
  public static Image getImage() {
    return image;
  }
///////////////////////////////////////////////////////////////////////////////
  public static void setMusic(int music) {
    musicIndex = music;
    // musicIds only has index 0; any other index throws before playMusic runs.
    GameCanvas.loadMusic(0, Hud.musicIds[music]);
  }
///////////////////////////////////////////////////////////////////////////////
  public static void loadResources() {
    // drawHud reads groundImage, so this must run before the first draw.
    groundImage = ResourceReader.loadImage(142);
    groundHeight = groundImage.getHeight();
    indicatorSprite = new AnimationPlayer(157, 116);
  }
///////////////////////////////////////////////////////////////////////////////
  /**
   * Drawing routine for the hud.
   */
  public static void drawHud(Graphics g, boolean selectMode) {
    // Draw background
    for(int x = 0; x < GameCanvas.screenWidth; x += Hud.groundImage.getWidth()) {
      // Tiles the ground image along the bottom edge; the last tile may extend past the right
      // side.
      g.drawImage(Hud.groundImage, x, GameCanvas.screenHeight - Hud.groundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    // Outside select mode only the ground is drawn.
    if(!selectMode) {
    return;
    }

    // -1 hides an arrow. Arrows sit one pixel in from the bottom and side: with screen width 176
    // and frame width 10, the right arrow spans x 165 to 174.
    if(rightFrame != -1) {
    // selectFrame has to come first because drawFrame uses the frame size it sets.
    Hud.indicatorSprite.selectFrame(rightFrame);
    Hud.indicatorSprite.drawFrame(g, GameCanvas.screenWidth - 1 - Hud.indicatorSprite.frameWidth, GameCanvas.screenHeight - 1 - Hud.indicatorSprite.frameHeight);
    }

    if(leftFrame != -1) {
    Hud.indicatorSprite.selectFrame(leftFrame);
    Hud.indicatorSprite.drawFrame(g, 1, GameCanvas.screenHeight - 1 - Hud.indicatorSprite.frameHeight);
    }
  }
}
