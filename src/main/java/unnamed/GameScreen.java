/*
 * Runs the menu screens as a state machine built from three calls: setState clears every
 * per-screen field and then sets up the new screen's background, label, sprites, icons and items,
 * update reads GameCanvas.pressedKeys each tick to move the selection or change state, and render
 * draws whatever the current state left set up. Timed splash screens store a deadline and a
 * follow-up state, and update only waits for them. The music and skin pickers keep a working index
 * and a saved copy so that backing out restores the earlier choice. init must run before the other
 * methods because it loads the shared overlay image, the frame data and the pool of items that
 * later states reuse.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu screens: state machine for logos, main menu, options, level select,
// music/skin selection, statistics and text pages.
public final class GameScreen
{
 /**
  * Current screen id; previousState holds the id that was current before the last setState, which
  * lets states 4 and 6 return to state 9 instead of their usual target.
  */
 public static int state;
 public static int previousState;

 /**
  * Shared atlas for every sprite and icon player built here; render also draws parts of it
  * directly when showOverlay is set.
  */
 private Image overlayImage;
 private Image labelImage;
 /**
  * Top-left corner of labelImage, computed by setLabel.
  */
 private int labelX;
 private int labelY;

 /**
  * A bgColor of -1 means the image is tiled down the screen over a sky-blue fill; any other colour
  * fills the screen and the image is drawn once, centred.
  */
 private Image bgImage;
 private int bgColor;
 private AnimationPlayer[] sprites;
 private AnimationPlayer[] icons;
 /**
  * Frame data from loadData(112), passed to every AnimationPlayer that is built from overlayImage.
  */
 private int[] tileIds;

 private Image previewImage;
 /**
  * Fixed pool of six entries created once in init; itemCount is how many of them the current state
  * uses, and itemX/itemY give where the next addItem places its entry.
  */
 private MenuItem[] items;
 private int itemCount;
 private int itemX;
 private int itemY;
 private int itemStepX;
 private int itemStepY;
 private int selectedIndex;
 private int lastSelectedIndex;

 /**
  * -1 means no timed transition is pending.
  */
 private long deadline;
 private int nextState;

 /**
  * Once set, later state changes no longer restart the menu music; state 4 clears it again when
  * music is switched back on.
  */
 private boolean tutorialShown=false;

 private int optionIndex;
 private AnimationPlayer optionSprite;

 /**
  * Static, so the level-grid cursor and page stay as they were between visits; the page is 0 or 1
  * and each page holds 20 levels.
  */
 private static int levelCursor=0;
 private static int levelPage=0;

 /**
  * Working and saved track indices for the music picker (state 16); the skin indices below do the
  * same job for state 17.
  */
 private int levelIndex;
 private int savedLevelIndex;
 private int skinIndex;
 private int savedSkinIndex;

 /**
  * When set, Hud.spareSprite is advanced in update and drawn in render.
  */
 private boolean showHero;
 public boolean showOverlay=false;

 /**
  * Wrapped text; the lines from lineOffset up to, but not including, lineEnd are shown, which is a
  * window of six lines.
  */
 private String[] lines;
 private int lineOffset;
 private int lineEnd;

 private AnimationPlayer cursorSprite;

 /**
  * Number of star-rating rows shown so far on the statistics screen; it grows by one every 500 ms,
  * measured from lastTick.
  */
 private int recordCount;
 private long lastTick;
 public final void init()
 {
  // The loads must come before setState, because the starting state may build players from
  // overlayImage and tileIds.
  overlayImage=GameCanvas.loadImage(150);
  tileIds=AnimationPlayer.loadData(112);
  previewImage=Hud.getImage();
  cursorSprite=new AnimationPlayer(158,117);
  createItems(6);
  setState(GameCanvas.startState);
 }

 /**
  * For example, scheduleNext(1000, 3) at time T sets the deadline to T+1000, and update then
  * switches to state 3 on the first tick at or after that time.
  */
 private void scheduleNext(long delay,int next)
 {
  deadline=(GameCanvas.currentTime()+delay);
  nextState=next;
 }
 private void setBackground(Image image,int color)
 {
  bgImage=image;
  bgColor=color;
 }
 /**
  * Builds one player for each sequence from start to start+count-1, all sharing the same image and
  * frame data.
  */
 private void createSprites(Image image,int[] frames,int start,int count)
 {
  sprites=new AnimationPlayer[count];
  for(int i=0;i<count;i++)
  {
   sprites[i]=new AnimationPlayer(image,frames);
   sprites[i].loadSequence(start+i);
  }
 }
 /**
  * Same as createSprites but fills icons; icons[0] draws the item frames and grid cells, and
  * icons[1] is the second indicator used by states 4, 16 and 17.
  */
 private void createIcons(Image image,int[] frames,int start,int count)
 {
  icons=new AnimationPlayer[count];
  for(int i=0;i<count;i++)
  {
   icons[i]=new AnimationPlayer(image,frames);
   icons[i].loadSequence(start+i);
  }
 }
 private void createItems(int count)
 {
  items=new MenuItem[count];
  for(int i=0;i<count;i++)
  {
   items[i]=new MenuItem();
  }
 }
 /**
  * Positions are designed for a 128 px tall screen and shifted down by the extra height, so y 49
  * on a 160 px screen becomes 81. Every entry in the pool is deselected, not only the ones in use,
  * and selected must be below items.length.
  */
 private void setItemLayout(int selected,int x,int y,int stepX,int stepY)
 {
  itemX=x;
  itemY=y+GameCanvas.screenHeight-128;
  itemStepX=stepX;
  itemStepY=stepY;
  for(int i=0;i<items.length;i++)
  {
   items[i].selected=false;
  }
  selectedIndex=selected;
  items[selected].selected=true;
 }
 /**
  * Entries beyond the pool size are ignored without notice; each accepted entry moves the next
  * position on by the step values.
  */
 private void addItem(int action,int frame)
 {
  if(itemCount==items.length)
  {
   return;
  }
  items[itemCount].action=action;
  items[itemCount].label=GameCanvas.getText(action);
  items[itemCount].frame=frame;
  items[itemCount].x=itemX;
  items[itemCount].y=itemY;
  itemCount++;
  itemX+=itemStepX;
  itemY+=itemStepY;
 }
 /**
  * An x or y of -1 aligns the label to the right edge, or 14 px above the bottom. Any other value
  * is taken as the label's centre, with y also shifted by half the height above 128; for example,
  * a 100 px wide image at x 64 gets labelX 14.
  */
 private void setLabel(int image,int x,int y)
 {
  labelImage=GameCanvas.loadImage(image);
  if(x==-1)
  {
   labelX=GameCanvas.screenWidth-labelImage.getWidth();
  }
  else
  {
   labelX=x-(labelImage.getWidth()>>1);
  }
  if(y==-1)
  {
   labelY=GameCanvas.screenHeight-labelImage.getHeight()-14;
  }
  else
  {
   labelY=y-(labelImage.getHeight()>>1)+((GameCanvas.screenHeight-128)>>1);
  }
 }
 /**
  * Every per-screen field is reset before the switch, so each case starts from a blank screen, and
  * a state with no case shows only the default background.
  */
 private void setState(int newState)
 {
  // The first time a state of 5 or higher is entered, the menu music is restarted; after that this
  // is skipped until tutorialShown is cleared.
  if(!tutorialShown&&newState>=5)
  {
   tutorialShown=true;
   ResourceLoader.stopMusic();
   GameCanvas.playMusic(0,true);
  }
  previousState=state;
  state=newState;
  deadline=-1L;
  labelImage=null;
  labelY=0;
  labelX=0;
  bgImage=null;
  bgColor=-1;
  sprites=null;
  icons=null;
  itemCount=0;
  Hud.leftFrame=-1;
  Hud.rightFrame=-1;
  showHero=false;
  System.gc();
  showOverlay=false;
  switch(state)
  {
   // Splash screen: white fill with a centred image, then state 3 after one second.
   case 1:
   {
    setBackground(GameCanvas.loadImage(141),16777215);
    scheduleNext(1000L,3);
   }
   break;
   case 2:
   {
    Image image0=null;

    // If the resource cannot be loaded, the image stays null and only the white fill is drawn
    // before the timer moves on.
    try
    {
     image0=Image.createImage("/d.png");
    }
    catch(Exception e0)
    {
    }

    setBackground(image0,16777215);
    scheduleNext(1000L,3);
   }
   break;
   case 3:
   {
    setBackground(GameCanvas.loadImage(140),16777215);
    scheduleNext(1000L,4);
   }
   break;
   // Music on/off prompt; the first selected entry follows the current GameCanvas.musicOn.
   case 4:
   {
    setBackground(previewImage,-1);
    createSprites(overlayImage,tileIds,0,1);
    createIcons(overlayImage,tileIds,3,2);
    setLabel(151,-1,-1);
    setItemLayout((GameCanvas.musicOn?0:1),69,49,0,GameCanvas.fontHeight);
    addItem(69,0);
    addItem(20,1);
    Hud.rightFrame=0;
    // The left softkey appears only when the prompt was opened from state 9, the only case in
    // which update honours key 64 here.
    if(previousState==9)
    {
     Hud.leftFrame=1;
    }
   }
   break;
   // Music picker: the working index starts from Hud.musicIndex, and the saved copy is restored if
   // the user backs out.
   case 6:
   case 16:
   {
    setBackground(previewImage,-1);
    setLabel(155,(GameCanvas.screenWidth+12>>1),(GameCanvas.screenHeight-14>>1)+0);
    Hud.rightFrame=0;
    Hud.leftFrame=1;
    savedLevelIndex=levelIndex=Hud.musicIndex;
    showHero=true;
   }
   break;
   // Main menu with six entries; update dispatches on their position, so the order of the addItem
   // calls matters.
   case 7:
   {
    setBackground(previewImage,-1);
    showOverlay=true;
    createIcons(overlayImage,tileIds,1,1);
    setLabel(152,-1,-1);
    setItemLayout(0,60,20,1,GameCanvas.fontHeight);
    addItem(26,0);
    addItem(12,0);
    addItem(24,0);
    addItem(13,0);
    addItem(35,0);
    addItem(29,1);
    Hud.rightFrame=0;
   }
   break;
   // Submenu whose two entries lead to text pages 12 and 11 through their action ids.
   case 8:
   {
    setBackground(previewImage,-1);
    createSprites(overlayImage,tileIds,0,1);
    createIcons(overlayImage,tileIds,1,1);
    setLabel(152,-1,-1);
    setItemLayout(0,60,45,1,GameCanvas.fontHeight);
    addItem(5,0);
    addItem(0,0);
    Hud.rightFrame=0;
    Hud.leftFrame=1;
   }
   break;
   // Settings submenu; update dispatches on action ids, where 36 opens state 4 and 32 opens state
   // 18.
   case 9:
   {
    setBackground(previewImage,-1);
    createSprites(overlayImage,tileIds,0,1);
    createIcons(overlayImage,tileIds,1,1);
    setLabel(152,-1,-1);
    setItemLayout(0,60,45,1,GameCanvas.fontHeight);
    addItem(36,0);
    addItem(32,0);
    Hud.rightFrame=0;
    Hud.leftFrame=1;
   }
   break;
   // Statistics: recordCount starts at 0 so that the rows appear one at a time.
   case 10:
   {
    setLabel(154,(GameCanvas.screenWidth>>1),-1);
    Hud.rightFrame=0;
    showHero=true;
    recordCount=0;
    lastTick=GameCanvas.currentTime();
   }
   break;
   // Wraps text 14 to a width of 106 and shows its first six lines.
   case 11:
   {
    setLabel(154,(GameCanvas.screenWidth>>1),-1);
    lines=GameCanvas.wrapText(GameCanvas.getText(14),106);
    lineOffset=0;
    lineEnd=6;
    Hud.rightFrame=0;
   }
   break;
   case 12:
   {
    setLabel(154,(GameCanvas.screenWidth>>1),-1);
    // Version string built from the MIDlet-Version application property, then a blank line, then
    // text 1.
    lines=GameCanvas.wrapText(new StringBuffer().append("v").append(GameCanvas.midlet.getAppProperty("MIDlet-Version")).append("\n\n").append(GameCanvas.getText(1)).toString(),106);
    lineOffset=0;
    lineEnd=6;
    Hud.rightFrame=0;
   }
   break;
   // Confirmation page; state 18 shows text 9 and state 13 shows text 30, wrapped to a width of
   // 88.
   case 13:
   case 18:
   {
    setBackground(previewImage,-1);
    setLabel(155,(GameCanvas.screenWidth>>1),(GameCanvas.screenHeight-14>>1)+0);
    showHero=true;
    String text=(state==18?GameCanvas.getText(9):GameCanvas.getText(30));
    lines=GameCanvas.wrapText(text,88);
    Hud.rightFrame=0;
    Hud.leftFrame=4;
   }
   break;
   case 15:
   {
    setBackground(previewImage,-1);
    createIcons(overlayImage,tileIds,2,1);
    // On screens 100 px tall or less no label is loaded, so labelX and labelY stay 0 and render
    // draws the grid from the top-left over its own fill.
    if(GameCanvas.screenHeight>100)
    {
     setLabel(153,-1,-1);
    }
    Hud.leftFrame=1;
   }
   break;
   // Skin picker: the working index starts from Hud.state, and the saved copy is restored if the
   // user backs out.
   case 17:
   {
    setBackground(previewImage,-1);
    Hud.leftFrame=1;
    savedSkinIndex=skinIndex=Hud.state;
    showHero=true;
   }
   break;
  }
  System.gc();
 }
 // Levels from 20 on are bonus levels, counted separately.
 private static boolean isLevelLocked(int level)
 {
  // Levels 0 to 19 open below LevelScreen.bestLevel; level 20+n opens while n is below
  // LevelScreen.bestScore. With bestLevel 5 and bestScore 2, levels 0-4, 20 and 21 are open.
  boolean locked=false;
  if(level>=20)
  {
   if((level-20)>=LevelScreen.bestScore)
   {
    locked=true;
   }
  }
  else
  {
   if(level>=LevelScreen.bestLevel)
   {
    locked=true;
   }
  }
  return locked;
 }
 public final void update()
 {
  // The list keys are compared with ==, so the selection moves only when key 8 or key 4 is the
  // only key pressed, and it wraps at both ends.
  if(itemCount>0)
  {
   lastSelectedIndex=selectedIndex;
   if(GameCanvas.pressedKeys==8)
   {
    selectedIndex++;
    if(selectedIndex==itemCount)
    {
     selectedIndex=0;
    }
   }
   else
   if(GameCanvas.pressedKeys==4)
   {
    selectedIndex--;
    if(selectedIndex==-1)
    {
     selectedIndex=(itemCount-1);
    }
   }
   // Only the two entries whose state changed have their selected flag updated.
   if(lastSelectedIndex!=selectedIndex)
   {
    items[lastSelectedIndex].selected=false;
    items[selectedIndex].selected=true;
   }
  }
  if(sprites!=null)
  {
   for(int i=0;i<sprites.length;i++)
   {
    sprites[i].advance();
   }
  }
  if((showHero)&&(Hud.spareSprite!=null))
  {
   Hud.spareSprite.advance();
  }
  // While a timed transition is pending, all key handling is skipped, whether or not the deadline
  // has just passed.
  if(deadline!=-1L)
  {
   if(GameCanvas.currentTime()>=deadline)
   {
    setState(nextState);
   }
   return;
  }
  switch(state)
  {
   case 4:
    if(GameCanvas.pressedKeys==64&&previousState==9)
    {
     setState(9);
    }
    // Any key in mask 48 confirms the highlighted choice.
    if((GameCanvas.pressedKeys&48)==0)
    {
     return;
    }
    // Turning music on while it was off clears tutorialShown, so the following setState (to 9 or
    // 7, both 5 or higher) restarts the music.
    if(selectedIndex==0)
    {
     if(!(GameCanvas.musicOn))
     {
      tutorialShown=false;
     }
     GameCanvas.setMusic(true);
    }
    else
    {
     GameCanvas.setMusic(false);
    }
    GameCanvas.saveRecord(1);
    if(previousState==9)
    {
     setState(9);
     return;
    }
    setState(7);
    return;
   // optionIndex cycles through 0 to 4, and the return on wrap-around skips the confirm check for
   // that tick.
   case 6:
   if(GameCanvas.pressedKeys==64&&previousState==9)
   {
    setState(9);
    return;
   }
   if((GameCanvas.pressedKeys&4)!=0)
   {
    optionIndex--;
    if(optionIndex<0)
    {
     optionIndex=4;
     return;
    }
   }
   else
   if((GameCanvas.pressedKeys&8)!=0)
   {
    optionIndex++;
    if(optionIndex>4)
    {
     optionIndex=0;
     return;
    }
   }
   else
   if((GameCanvas.pressedKeys&48)!=0)
   {
    GameCanvas.saveRecord(1);
    if(previousState==9)
    {
     setState(9);
     return;
    }
    setState(4);
    return;
   }
   break;
   case 7:
   {
    if((GameCanvas.pressedKeys&48)==0)
    {
     return;
    }
    // Dispatches on the entry's position in the menu, not on its action id.
    switch(selectedIndex)
    {
     case 0:
     {
      // Below 20, the current level is started in playMode 0 by asking GameCanvas for state 2;
      // otherwise the statistics screen opens.
      if(LevelScreen.currentLevel<20)
      {
       ResourceLoader.stopMusic();
       LevelScreen.playMode=0;
       LevelScreen.levelNumber=LevelScreen.currentLevel;
       GameCanvas.requestedState=2;
      }
      else
      {
       setState(10);
      }
     }
     break;
     case 1:
     {
      setState(15);
     }
     break;
     case 2:
     {
      setState(9);
     }
     break;
     case 3:
     {
      setState(8);
     }
     break;
     case 4:
     {
      setState(10);
     }
     break;
     case 5:
     {
      setState(13);
     }
     break;
    }
    return;
   }
   case 8:
   if((GameCanvas.pressedKeys&64)!=0)
   {
    setState(7);
   }
   if((GameCanvas.pressedKeys&48)==0)
   {
    return;
   }
   // Action ids with no case here, such as those of items the state did not add, do nothing.
   switch(items[selectedIndex].action)
   {
    case 0:
    {
     setState(12);
    }
    break;
    case 5:
    {
     setState(11);
    }
    break;
    case 15:
    {
     setState(14);
    }
    break;
   }
   return;
   case 9:
   if((GameCanvas.pressedKeys&64)!=0)
   {
    setState(7);
   }
   if((GameCanvas.pressedKeys&48)==0)
   {
    return;
   }
   switch(items[selectedIndex].action)
   {
    case 4:
    {
     setState(17);
    }
    break;
    case 16:
    {
     setState(6);
    }
    break;
    case 32:
    {
     setState(18);
    }
    break;
    case 36:
    {
     setState(4);
    }
    break;
    case 60:
    {
     setState(16);
    }
    break;
   }
   return;
   case 10:
   if((GameCanvas.pressedKeys&48)!=0)
   {
    setState(7);
   }
   // Shows one more row every 500 ms until every starRatings entry is shown; after 1.5 s, three
   // rows are visible.
   if(GameCanvas.currentTime()>=(lastTick+500L))
   {
    if(recordCount<LevelScreen.starRatings.length)
    {
     recordCount++;
    }
    lastTick=GameCanvas.currentTime();
    return;
   }
   break;
   case 11:
   case 12:
   // Text pages return to submenu 8; key 8 scrolls only while lines remain past the window, and
   // key 4 only while the window is not at the top.
   if((GameCanvas.pressedKeys&48)!=0)
   {
    setState(8);
    return;
   }
   else
   if((GameCanvas.pressedKeys&8)!=0)
   {
    if(lineEnd<lines.length)
    {
     lineOffset++;
     lineEnd++;
     return;
    }
   }
   else
   if((GameCanvas.pressedKeys&4)!=0)
   {
    if(lineEnd>6)
    {
     lineOffset--;
     lineEnd--;
    }
   }
   break;
   case 13:
   if((GameCanvas.pressedKeys&64)!=0)
   {
    setState(7);
   }
   if((GameCanvas.pressedKeys&48)==0)
   {
    return;
   }
   // Confirming asks GameCanvas for state 4.
   GameCanvas.requestedState=4;
   return;
   case 15:
   // Keys 1 and 2 move one cell, and keys 4 and 8 move five cells, which is one row of the
   // five-column grid.
   if((GameCanvas.pressedKeys&1)!=0)
   {
    levelCursor--;
   }
   else
   if((GameCanvas.pressedKeys&2)!=0)
   {
    levelCursor++;
   }
   else
   if((GameCanvas.pressedKeys&4)!=0)
   {
    levelCursor-=5;
   }
   else
   if((GameCanvas.pressedKeys&8)!=0)
   {
    levelCursor+=5;
   }
   // The cursor is clamped to 0..19 below page 0 and past page 1; between them it spills into the
   // other page, e.g. cursor 17 plus 5 on page 0 becomes 2 on page 1.
   if(levelCursor<0)
   {
    if(levelPage==0)
    {
     levelCursor=0;
    }
    else
    {
     levelPage--;
     levelCursor=20+levelCursor;
    }
   }
   else
   if(levelCursor>=20)
   {
    if(levelPage==1)
    {
     levelCursor=19;
    }
    else
    {
     levelPage++;
     levelCursor-=20;
    }
   }
   // Absolute level is page*20+cursor, so page 1 with cursor 3 is level 23, which is bonus level
   // 3. A locked level hides the right softkey, and confirming works only while that softkey is
   // shown.
   if(isLevelLocked(levelCursor+levelPage*20))
   {
    Hud.rightFrame=-1;
   }
   else
   {
    Hud.rightFrame=0;
   }
   if((GameCanvas.pressedKeys&64)!=0)
   {
    setState(7);
   }
   else
   if(Hud.rightFrame!=-1)
   {
    if((GameCanvas.pressedKeys&48)!=0)
    {
     ResourceLoader.stopMusic();
     LevelScreen.playMode=1;
     LevelScreen.levelNumber=(levelPage*20+levelCursor);
     GameCanvas.requestedState=2;
    }
   }
   break;
   case 16:
   {
    // The two arrow icons show frame 1 while key 1 or key 2 is held.
    icons[0].setCurrentFrame(((GameCanvas.heldKeys&1)!=0?1:0));
    icons[1].setCurrentFrame(((GameCanvas.heldKeys&2)!=0?1:0));
    // Entries at or above LevelScreen.trackLimit are locked; they can be previewed but not confirmed.
    if(levelIndex>=LevelScreen.trackLimit)
    {
     Hud.rightFrame=-1;
    }
    else
    {
     Hud.rightFrame=0;
    }
    boolean changed=false;
    // Backing out restores the saved track and, if it differs, the change block below plays it
    // again after the state switch.
    if((GameCanvas.pressedKeys&64)!=0)
    {
     setState(9);
     if(levelIndex!=savedLevelIndex)
     {
      levelIndex=savedLevelIndex;
      changed=true;
     }
    }
    else
    if((GameCanvas.pressedKeys&48)!=0)
    {
     // Confirming stores the track in Hud.musicIndex and saves it with record 1, but only for
     // tracks below LevelScreen.trackLimit.
     if(Hud.rightFrame!=-1)
     {
      setState(9);
      Hud.musicIndex=levelIndex;
      GameCanvas.saveRecord(1);
     }
    }
    else
    if((GameCanvas.pressedKeys&2)!=0)
    {
     // Keys 2 and 1 step through Hud.musicIds with wrap-around, and each step previews the track
     // straight away.
     levelIndex++;
     if(levelIndex==Hud.musicIds.length)
     {
      levelIndex=0;
     }
     changed=true;
    }
    else
    if((GameCanvas.pressedKeys&1)!=0)
    {
     levelIndex--;
     if(levelIndex<0)
     {
      levelIndex=Hud.musicIds.length-1;
     }
     changed=true;
    }
    if(changed)
    {
     Hud.setMusic(levelIndex);
     GameCanvas.playMusic(0,true);
     return;
    }
   }
   break;
   case 17:
   {
    // Same flow as the music picker, but stepping through Hud.buffer and storing the result in
    // Hud.state, with LevelScreen.themeLimit as the lock bound.
    icons[0].setCurrentFrame(((GameCanvas.heldKeys&1)!=0?1:0));
    icons[1].setCurrentFrame(((GameCanvas.heldKeys&2)!=0?1:0));
    if(skinIndex>=LevelScreen.themeLimit)
    {
     Hud.rightFrame=-1;
    }
    else
    {
     Hud.rightFrame=0;
    }
    boolean changed=false;
    if((GameCanvas.pressedKeys&64)!=0)
    {
     setState(9);
     if(skinIndex!=savedSkinIndex)
     {
      skinIndex=savedSkinIndex;
      changed=true;
     }
    }
    else
    if((GameCanvas.pressedKeys&48)!=0)
    {
     if(Hud.rightFrame!=-1)
     {
      setState(9);
      Hud.state=skinIndex;
      GameCanvas.saveRecord(1);
     }
    }
    else
    if((GameCanvas.pressedKeys&2)!=0)
    {
     skinIndex++;
     if(skinIndex==Hud.buffer.length)
     {
      skinIndex=0;
     }
     changed=true;
    }
    else
    if((GameCanvas.pressedKeys&1)!=0)
    {
     skinIndex--;
     if(skinIndex<0)
     {
      skinIndex=(Hud.buffer.length-1);
     }
     changed=true;
    }
    if(changed)
    {
     // Reloading previewImage and the background shows the new skin straight away.
     Hud.setState(skinIndex);
     previewImage=Hud.getImage();
     setBackground(previewImage,-1);
     return;
    }
   }
   break;
   case 18:
   if((GameCanvas.pressedKeys&64)!=0)
   {
    setState(9);
   }
   if((GameCanvas.pressedKeys&48)==0)
   {
    return;
   }
   // Confirming resets the statistics, saves them with record 2, and returns to settings.
   LevelScreen.resetStats();
   GameCanvas.saveRecord(2);
   setState(9);
   return;
  }
 }
 public final void render(Graphics graphics)
 {
  // Layers are drawn in order: fill, background image, label, sprites, overlay, then the items
  // with per-state extras or the text pages, and last the hero and HUD.
  graphics.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
  if(bgColor!=-1)
  {
   graphics.setColor(bgColor);
   graphics.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
  }
  else
  {
   graphics.setColor(120,174,255);
   graphics.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
  }
  if(bgImage!=null)
  {
   if(bgColor!=-1)
   {
    graphics.drawImage(bgImage,(GameCanvas.screenWidth>>1),(GameCanvas.screenHeight>>1),Graphics.HCENTER|Graphics.VCENTER);
   }
   else
   {
    // Tiles the image down from y 0 in steps of its height; a 64 px image on a 160 px screen is
    // drawn at 0, 64 and 128.
    for(int y=0;y<GameCanvas.screenHeight;y+=bgImage.getHeight())
    {
     graphics.drawImage(bgImage,(GameCanvas.screenWidth>>1),y,Graphics.TOP|Graphics.HCENTER);
    }
   }
  }
  if(labelImage!=null)
  {
   graphics.drawImage(labelImage,labelX,labelY,Graphics.TOP|Graphics.LEFT);
  }
  if(sprites!=null)
  {
   for(int i=0;i<sprites.length;i++)
   {
    sprites[i].drawCurrent(graphics,0,(GameCanvas.screenHeight-128));
   }
  }
  if(showOverlay)
  {
   // Draws two clipped areas of overlayImage at its own coordinates, then puts back the clip that
   // was saved.
   int cx=graphics.getClipX();
   int cy=graphics.getClipY();
   int cw=graphics.getClipWidth();
   int ch=graphics.getClipHeight();
   graphics.setClip(0,0,41,38);
   graphics.drawImage(overlayImage,0,0,Graphics.TOP|Graphics.LEFT);
   graphics.setClip(41,9,16,28);
   graphics.drawImage(overlayImage,0,0,Graphics.TOP|Graphics.LEFT);
   graphics.setClip(cx,cy,cw,ch);
  }
  // Items and per-state extras are drawn only when the state created icons; the text-only states
  // are handled in the else branch.
  if(icons!=null)
  {
   if(itemCount>0)
   {
    for(int i=0;i<itemCount;i++)
    {
     int ix=items[i].x;
     int iy=items[i].y;
     int frame=items[i].frame;
     if(items[i].selected)
     {
      // A selected entry uses the frame two higher, so frame 1 becomes 3.
      frame+=2;
     }
     icons[0].setCurrentFrame(frame);
     icons[0].drawCurrent(graphics,ix,iy);
     // The highlight bar behind the selected label is left out in state 4, where icons[1] shows
     // the choice instead.
     if(i==selectedIndex&&state!=4)
     {
      graphics.setColor(255,235,163);
      graphics.fillRect((ix-1),(iy-GameCanvas.fontHeight/2-2),(GameCanvas.screenWidth-ix+1),GameCanvas.fontHeight+1);
     }
     GameCanvas.drawLabel(graphics,items[i].label,ix,iy);
    }
   }
   switch(state)
   {
    case 4:
    // icons[1] shows frame 0 while the first entry (music on) is selected, and frame 1 otherwise.
    if(items[0].selected)
    {
     icons[1].setCurrentFrame(0);
    }
    else
    {
     icons[1].setCurrentFrame(1);
    }
    icons[1].drawCurrent(graphics,0,(GameCanvas.screenHeight-128));
    break;
    case 6:
    {
     optionSprite.selectFrame(0);
     int w=optionSprite.frameWidth,h=optionSprite.frameHeight;
     int x=GameCanvas.screenWidth-(labelImage.getWidth()+w>>1);
     int y=GameCanvas.screenHeight-Hud.groundHeight-(labelImage.getHeight()>>1)-((h+2)<<1);
     for(int i=0;i<5;i++)
     {
      optionSprite.selectFrame(i);
      optionSprite.drawFrame(graphics,x,y);
      y+=h+2;
     }
    }
    break;
    case 15:
    {
     if(GameCanvas.screenHeight>100)
     {
      icons[0].setCurrentFrame(2);
     }
     else
     {
      graphics.setColor(245,180,100);
      graphics.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
      icons[0].setCurrentFrame(6);
     }
     // The cell step comes from icons[0]'s anchor after the frame is set, and the grid is 4 rows
     // of 5 cells, each 1 px apart.
     int sw=icons[0].anchorX;
     int sh=icons[0].anchorY;
     int sx=(labelX+9);
     int sy=(labelY+15);
     int base=levelPage*20;
     int i=0;
     do
     {
      // Negative for normal levels, otherwise the bonus level number.
      int bonus=base+i-20;
      // The cell frame is 2, plus 4 on screens of 100 px or less, plus 2 for bonus cells, plus 1
      // under the cursor; a bonus cell under the cursor on a small screen uses frame 9.
      int frame=2;
      if(GameCanvas.screenHeight<=100)
      {
       frame+=4;
      }
      if(bonus>=0)
      {
       frame+=2;
      }
      if(i==levelCursor)
      {
       frame++;
      }
      icons[0].setCurrentFrame(frame);
      icons[0].drawCurrent(graphics,sx,sy);
      String text;
      if(bonus>=0)
      {
       // Bonus cells are labelled with letters from 'A', so bonus 0 shows "A"; normal cells show
       // their 1-based number.
       text=String.valueOf((char)(65+bonus));
      }
      else
      {
       text=GameCanvas.formatNumber(base+i+1);
      }
      GameCanvas.drawString(graphics,text,(sx+(sw-GameCanvas.textWidth(graphics,text)>>1)),(sy-2+GameCanvas.textOffset));
      // Second layer drawn over the cell: frame 0 for locked levels, and frame 1 for open normal
      // levels or for open bonus levels whose bit is set in LevelScreen.unlockMask, each plus 4 on
      // small screens.
      boolean show=false;
      if(isLevelLocked(base+i))
      {
       frame=0;
       show=true;
      }
      else
      {
       if(bonus>=0)
       {
        if((LevelScreen.unlockMask&(1<<bonus))!=0)
        {
         frame=1;
         show=true;
        }
       }
       else
       {
        frame=1;
        show=true;
       }
      }
      if(show)
      {
       if(GameCanvas.screenHeight<=100)
       {
        frame+=4;
       }
       icons[0].setCurrentFrame(frame);
       icons[0].drawCurrent(graphics,sx,sy);
      }
      i++;
      // After every fifth cell, drawing moves back to the row start and down one row.
      if(i%5==0)
      {
       sx=(labelX+9);
       sy+=sh+1;
      }
      else
      {
       sx+=sw+1;
      }
     }
     while(i<20);
    }
    break;
    case 16:
    {
     // Text positions are fixed offsets from the label: the title centred at x+53, the name at
     // x+53 on a highlight strip, and the counter at x+82.
     int x=labelX,y=labelY;
     graphics.setColor(255,235,163);
     graphics.fillRect(x,(y+47-10+1),labelImage.getWidth(),10);
     icons[0].drawCurrent(graphics,0,(GameCanvas.screenHeight-128));
     icons[1].drawCurrent(graphics,0,(GameCanvas.screenHeight-128));
     String text=GameCanvas.getText(60);
     GameCanvas.drawString(graphics,text,(x+53-(GameCanvas.textWidth(graphics,text)>>1)),(y+19));
     String name=GameCanvas.getText(59);
     String number=GameCanvas.formatNumber(levelIndex+1);
     // Locked entries show GameCanvas.getText(17) in place of the name, but the counter still shows their
     // number.
     if(levelIndex>=LevelScreen.trackLimit)
     {
      text=GameCanvas.getText(17);
     }
     else
     {
      text=new StringBuffer().append(name).append(" #").append(number).toString();
     }
     GameCanvas.drawString(graphics,text,(x+53-(GameCanvas.textWidth(graphics,text)>>1)),(y+47));
     String total=GameCanvas.formatNumber(Hud.musicIds.length);
     // Counter of the form "3/8", where the second number is the length of Hud.musicIds.
     text=new StringBuffer().append(number).append("/").append(total).toString();
     GameCanvas.drawString(graphics,text,(x+82-(GameCanvas.textWidth(graphics,text)>>1)),(y+78));
    }
    break;
    case 17:
    {
     // Same layout as the music picker, using the skin texts and Hud.buffer.length as the total.
     int x=labelX,y=labelY;
     graphics.setColor(255,235,163);
     graphics.fillRect(x,(y+47-10+1),labelImage.getWidth(),10);
     icons[0].drawCurrent(graphics,0,(GameCanvas.screenHeight-128));
     icons[1].drawCurrent(graphics,0,(GameCanvas.screenHeight-128));
     String text=GameCanvas.getText(4);
     GameCanvas.drawString(graphics,text,(x+53-(GameCanvas.textWidth(graphics,text)>>1)),(y+19));
     String number=GameCanvas.formatNumber(skinIndex+1);
     if(skinIndex>=LevelScreen.themeLimit)
     {
      text=GameCanvas.getText(17);
     }
     else
     {
      text=new StringBuffer().append(GameCanvas.getText(3)).append(" #").append(number).toString();
     }
     GameCanvas.drawString(graphics,text,(x+53-(GameCanvas.textWidth(graphics,text)>>1)),(y+47));
     text=new StringBuffer().append(number).append("/").append(GameCanvas.formatNumber(Hud.buffer.length)).toString();
     GameCanvas.drawString(graphics,text,(x+82-(GameCanvas.textWidth(graphics,text)>>1)),(y+78));
    }
    break;
   }
  }
  else
  {
   switch(state)
   {
    case 10:
    {
     int x=labelX,y=labelY;
     String text=GameCanvas.getText(10);
     GameCanvas.drawLabel(graphics,text,(x+63-(GameCanvas.textWidth(text)>>1)),(y+15));
     x+=68;
     y+=22;
     // One row for each revealed rating, 17 px apart: the icon parts for record i, then "X" and
     // its value.
     for(int i=0;i<recordCount;i++)
     {
      cursorSprite.loadParts(i);
      cursorSprite.drawParts(graphics,x,y);
      GameCanvas.drawString(graphics,new StringBuffer().append("X ").append(GameCanvas.formatNumber(LevelScreen.starRatings[i])).toString(),(x+17),(y+11));
      y+=17;
     }
    }
    break;
    case 11:
    case 12:
    {
     int x=labelX,y=labelY;
     String text=(state==11?GameCanvas.getText(5):GameCanvas.getText(0));
     GameCanvas.drawLabel(graphics,text,(x+64-(GameCanvas.textWidth(text)>>1)),(y+15));
     x+=11;
     y+=29;
     // Only the six-line window is drawn, starting 29 px below the label.
     for(int i=lineOffset;i<lineEnd;i++)
     {
      GameCanvas.drawLabel(graphics,lines[i],x,y);
      y+=GameCanvas.fontHeight;
     }
     x=(labelX+120);
     y=(labelY+106);
     // Scroll arrows
     if(lineEnd<lines.length)
     {
      // One arrow frame marks lines below the window and another marks lines above it, both drawn
      // near labelX+120, labelY+106.
      Hud.indicatorSprite.selectFrame(2);
      int half=Hud.indicatorSprite.frameWidth>>1;
      Hud.indicatorSprite.drawFrame(graphics,(x-half-0),(y-Hud.indicatorSprite.frameHeight+5));
     }
     if(lineOffset>0)
     {
      Hud.indicatorSprite.selectFrame(3);
      int half=Hud.indicatorSprite.frameWidth>>1;
      Hud.indicatorSprite.drawFrame(graphics,(x-half+0),(y-Hud.indicatorSprite.frameHeight-5));
     }
    }
    break;
    case 13:
    case 18:
    {
     int x=labelX;
     int y=labelY;
     String text=GameCanvas.getText(66);
     GameCanvas.drawLabel(graphics,text,(x+55-(GameCanvas.textWidth(text)>>1)),(y+20));
     x+=55;
     y+=39;
     // Each line is centred on labelX+55.
     for(int i=0;i<lines.length;i++)
     {
      GameCanvas.drawLabel(graphics,lines[i],(x-(GameCanvas.textWidth(lines[i])>>1)),y);
      y+=GameCanvas.fontHeight;
     }
    }
    break;
   }
  }
  // Hero and HUD are drawn for every state above 3 except 5, so splash states 1 to 3 show only
  // their background.
  if(state>3&&state!=5)
  {
   if(showHero&&Hud.spareSprite!=null)
   {
    Hud.spareSprite.drawCurrent(graphics,4,(GameCanvas.screenHeight-Hud.groundHeight));
   }
   Hud.drawHud(graphics,true);
  }
 }
}
