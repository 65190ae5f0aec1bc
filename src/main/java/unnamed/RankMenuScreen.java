/*
 * Runs the front-end menus as a numbered state machine whose current state is kept in the static
 * screenState. setScreen clears the previous state's images, sprites and menu items and builds the
 * new state. update then reads GameCanvas.pressedKeys once per frame to move the selection, fire
 * timers and choose the next state, and paint draws whatever setScreen and update left in the
 * fields. States 1 to 3 advance on timers and later states wait for keys; some choices pass
 * control back to the canvas by setting GameCanvas.requestedState. The network ranking view
 * (states 19 and 20) is entered from paint once PhoneNumberScreen.isSaved is set, waits for
 * ServerRequest.finished, and then draws the static rankEntries list with digit glyphs cut from a
 * strip image.
 */
package unnamed;

import Game.the_inc_machine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RankMenuScreen
{

    /**
     * Static, so the current state can be read without an instance.
     */
    public static int screenState;
    /**
     * setScreen stores the state being left here; states 4 and 6 read it to decide whether back
     * and confirm return to screen 9 or go on to the next screen.
     */
    public static int previousScreenState;
    /**
     * frameImage and frameIndexes are loaded once in enter, and every top and menu sprite group is
     * built from them with a different starting animation.
     */
    private Image frameImage;
    private int[] frameIndexes;
    /**
     * The current theme image from StatusBar; it is reloaded when state 17 switches theme, so
     * later screens tile the new one.
     */
    private Image backdropImage;
    private Image titleImage;
    private int titleX;
    private int titleY;
    /**
     * paint uses tileImage together with backgroundColor: a color other than -1 fills the screen
     * and centres tileImage once, while -1 tiles it down the screen instead.
     */
    private Image tileImage;
    private int backgroundColor;
    /**
     * Top sprites are stepped every frame in update and drawn shifted down by screenHeight-220.
     * Menu sprites are stepped or framed only by the state that uses them; index 0 usually serves
     * as the cursor and index 1 as the item frame.
     */
    private Animator[] topSprites;
    private Animator menuSprites[];
    /**
     * The absolute time at which setScreen(nextScreenState) fires; -1 means no timer, and while a
     * timer is set update skips all key handling.
     */
    private long nextEventTime;
    private int nextScreenState;
    /**
     * A fixed pool created in enter; itemCount says how many entries the current state filled, and
     * selectedIndex stays below that count.
     */
    private MenuItem[] menuItems;
    private int selectedIndex;
    private int previousSelectedIndex;
    /**
     * Set the first time a state of 5 or more is entered, so music track 0 is started once rather
     * than on each state change.
     */
    private boolean musicStarted;
    /**
     * Wrapped text for states 11 to 14 and 18. In states 11 and 12, scrollOffset and
     * visibleLineEnd bound the half-open window of painted lines, which is seven lines high.
     */
    private String textLines[];
    private int scrollOffset;
    private int visibleLineEnd;
    /**
     * The highlighted entry, 0 to 4, of state 6; it is copied into GameCanvas.language only on
     * confirm.
     */
    private int menuChoice;
    private Animator pageSprite;
    /**
     * Records of five ints read by showPartTip: two Animator constructor arguments, the animation
     * to init, the text id of the heading, and a text id appended after it. The 44 records take
     * 220 ints, and layoutIndex moves by 5, so it always points at the start of a record (0 to
     * 215).
     */
    private int layoutData[] = {
        308, 237, 1, 99, 43, 307, 236, 1, 73, 15, 
        354, 283, 1, 96, 39, 352, 281, 0, 64, 5, 
        309, 238, 0, 67, 9, 309, 238, 1, 67, 11, 
        309, 238, 2, 67, 42, 309, 238, 3, 67, 37, 
        309, 238, 4, 67, 47, 309, 238, 5, 67, 46, 
        310, 239, 0, 68, 8, 312, 241, 1, 85, 27, 
        350, 279, 0, 89, 31, 351, 280, 0, 90, 32, 
        346, 275, 1, 66, 7, 347, 276, 0, 69, 10, 
        313, 242, 0, 70, 12, 314, 243, 0, 77, 19, 
        348, 277, 0, 71, 13, 315, 244, 1, 101, 45, 
        316, 245, 1, 102, 48, 317, 246, 0, 78, 20, 
        318, 247, 0, 81, 23, 328, 257, 0, 100, 44, 
        319, 248, 0, 80, 22, 320, 249, 0, 87, 29, 
        321, 250, 0, 65, 6, 345, 274, 0, 88, 30, 
        323, 252, 0, 72, 14, 324, 253, 0, 76, 18, 
        331, 260, 0, 82, 24, 332, 261, 0, 83, 25, 
        333, 262, 1, 84, 26, 334, 263, 0, 86, 28, 
        335, 264, 0, 91, 33, 336, 265, 0, 92, 34, 
        337, 266, 0, 94, 36, 338, 267, 0, 97, 40, 
        340, 269, 0, 75, 17, 341, 270, 0, 79, 21, 
        342, 271, 0, 95, 38, 326, 255, 0, 74, 16, 
        327, 256, 0, 93, 35, 349, 278, 0, 98, 41
    };
    private Animator partSprite;
    private int layoutIndex;
    /**
     * Static, so the grid cursor of state 15 is kept across visits. The column runs 0..19 within a
     * block of 20 cells and the row 0..3 picks the block, so row*20 + column covers cells 0..79.
     */
    private static int cursorColumn = 0;
    private static int cursorRow = 0;
    /**
     * The entry shown in state 16 and the entry the state opened on; the opening entry is restored
     * when leaving with the left soft key. rankPageIndex and rankPageStart do the same for state
     * 17.
     */
    private int pageIndex;
    private int pageStart;
    private int rankPageIndex;
    private int rankPageStart;
    /**
     * When set, StatusBar.introAnimator is stepped in update and painted just above the status
     * bar.
     */
    private boolean hasOverlay;
    private Animator itemFrameSprite;
    /**
     * In state 10 this grows by one every 500 ms up to starRatings.length, and lastScrollTick
     * records when it last grew.
     */
    private int visibleItemCount;
    private long lastScrollTick;
    private int itemCount;
    /**
     * The next position handed out by addMenuItem and addTextItem: itemY goes into an item's x and
     * itemX into its y. After each item, itemY advances by itemStepY and itemX by itemStepX.
     */
    private int itemY;
    private int itemX;
    private int itemStepY;
    private int itemStepX;

    //排行榜代码区域
    public static Image numberImage;
    /**
     * Reset to 0 on entering state 20 and moved by update only while canScrollUp or canScrollDown
     * allows.
     */
    public static int scrollIndex;			//The starting index 
    /**
     * Computed once when the class initializes, so GameCanvas.screenHeight must already be set by
     * then. A height of 320 gives (320-100)/20 = 11 rows.
     */
    public static final int visibleRows = (GameCanvas.screenHeight-100) / 20;	//The number of row can display on the screen
    /**
     * drawRankList recomputes this on each call, setting it to 0 when rankEntries is null, so the
     * scroll checks in update use the count from the last painted frame.
     */
    public static int totalEntries; // Total ranks,not counting myself
    /**
     * A frame counter that drives the growing waiting text in state 19.
     */
    public int letterTick;

    /**
     * Texts for the ranking screens, used by index: 0 is the title; 1 to 3 are the column headers;
     * 4 is the waiting text; 5 prefixes the player's own rank; 7 is shown when there is no list;
     * and 8 is shown when the player's own rank is 0 or less.
     */
    public static final String labels[] = {
        "\u6392\u884c\u699c", "\u540d\u6b21", "\u624b\u673a", "\u79ef\u5206", "\u8bf7\u6c42\u4e2d...",
        "\u60a8\u7684\u6392\u540d:", "\u60a8\u7684\u79ef\u5206:", "\u83b7\u53d6\u4fe1\u606f\u5931\u8d25", "\u6ca1\u6709\u60a8\u7684\u79ef\u5206\u4fe1\u606f"
    };

    //Format: {Name1, Points1, Name2, Points2, ......, OwnRank, OwnPoints}
    public static String[] rankEntries;


    public RankMenuScreen()
    {
        musicStarted = false;
    }

    /**
     * Loads the shared sprite sheet and the theme, then enters GameCanvas.startState.
     * createMenuItems must run before setScreen because menu states write into the item pool.
     * Seven is the most items any state adds (state 7), and further adds are dropped.
     */
    public final void enter()
    {
        frameImage = GameCanvas.loadImage(367);
        frameIndexes = Animator.readData(284);
        backdropImage = StatusBar.getThemeImage();
        itemFrameSprite = new Animator(382, 292);
        createMenuItems(7);
        setScreen(GameCanvas.startState);
    }

    /**
     * The delay is relative to GameCanvas.currentTime(). update compares against the deadline each
     * frame, so the state changes on the first frame at or after it; states 1 to 3 use one second
     * each.
     */
    private void scheduleNextState(long delay, int state)
    {
        nextEventTime = GameCanvas.currentTime() + delay;
        nextScreenState = state;
    }

    private void setBackdrop(Image image, int color)
    {
        tileImage = image;
        backgroundColor = color;
    }

    /**
     * Every Animator shares the same sheet and index table but starts on a consecutive animation,
     * from start to start+count-1; for example, state 7 passes 7 and 6 for animations 7 to 12.
     */
    private void createTopSprites(Image image, int[] indexes, int start, int count)
    {
        topSprites = new Animator[count];
        for(int index = 0; index < count; index++)
        {
            topSprites[index] = new Animator(image, indexes);
            topSprites[index].init(start + index);
        }

    }

    /**
     * Built the same way as the top sprites, but update's shared loop does not step them, so each
     * state steps them or sets their frames itself.
     */
    private void createMenuSprites(Image image, int[] indexes, int start, int count)
    {
        menuSprites = new Animator[count];
        for(int index = 0; index < count; index++)
        {
            menuSprites[index] = new Animator(image, indexes);
            menuSprites[index].init(start + index);
        }

    }

    /**
     * Called only from enter, so the same item objects are reused across states; setScreen resets
     * only itemCount, and layoutMenu clears each selected flag.
     */
    private void createMenuItems(int count)
    {
        menuItems = new MenuItem[count];
        for(int index = 0; index < count; index++)
            menuItems[index] = new MenuItem();

    }

    /**
     * startX is shifted by screenHeight-220, so a layout placed for a 220-pixel-tall screen moves
     * down on taller screens. For example, state 7 on a 320-pixel screen gives 92+100=192 as the
     * first item's y, while x starts at 86 and grows by 2 per item. Every flag is cleared before
     * the one at selected is set, so exactly one item is flagged; selected must be a valid index
     * into menuItems.
     */
    private void layoutMenu(int selected, int startY, int startX, int stepY, int stepX)
    {
        itemY = startY;
        itemX = (startX + GameCanvas.screenHeight) - 220;
        itemStepY = stepY;
        itemStepX = stepX;
        for(int index = 0; index < menuItems.length; index++)
            menuItems[index].selected = false;

        selectedIndex = selected;
        menuItems[selected].selected = true;
    }

    /**
     * The text id is stored as the item's action, and states 8 and 9 dispatch on that id rather
     * than on position. Calls beyond the pool size are ignored and do not advance the layout.
     */
    private void addMenuItem(int textId, int frame)
    {
        if(itemCount == menuItems.length)
            return;
        menuItems[itemCount].action = textId;
        menuItems[itemCount].label = GameCanvas.getText(textId);
        menuItems[itemCount].frame = frame;
        menuItems[itemCount].x = itemY;
        menuItems[itemCount].y = itemX;
        itemCount++;
        itemY += itemStepY;
        itemX += itemStepX;
    }

    /**
     * Like addMenuItem but with a literal label. Action 999 matches no dispatch case, so such an
     * item can be handled only by its position, as state 7 does for index 5.
     */
    private void addTextItem(String text, int frame)
    {
        if(itemCount == menuItems.length)
            return;
        menuItems[itemCount].action = 999;
        menuItems[itemCount].label = text;
        menuItems[itemCount].frame = frame;
        menuItems[itemCount].x = itemY;
        menuItems[itemCount].y = itemX;
        itemCount++;
        itemY += itemStepY;
        itemX += itemStepX;
    }

    /**
     * An x of -1 right-aligns the image at the screen edge, and a y of -1 puts its bottom 20
     * pixels above the screen bottom. Other values centre the image on the point, with y also
     * moved down by half of screenHeight-220; for example, a y of 150 on a 320-pixel screen with a
     * 200-pixel-high image gives 150-100+50=100. Callers pass 16 + screenWidth >> 1, which Java
     * groups as (16+screenWidth)>>1, so a 240-pixel-wide screen gives 128.
     */
    private void setTitleImage(int imageId, int x, int y)
    {
        titleImage = GameCanvas.loadImage(imageId);
        if(x == -1)
            titleX = GameCanvas.screenWidth - titleImage.getWidth();
        else
            titleX = x - (titleImage.getWidth() >> 1);
        if(y == -1)
            titleY = (GameCanvas.screenHeight - titleImage.getHeight()) - 20;
        else
            titleY = (y - (titleImage.getHeight() >> 1)) + (GameCanvas.screenHeight - 220 >> 1);
    }

    /**
     * Resets the title, backdrop, sprites, item count, markers, overlay flag and timer before the
     * switch builds the new state, so none of these carry over from the old state.
     * previousScreenState must be saved before screenState is overwritten, and nextEventTime is
     * cleared so a pending timer cannot fire into the new state.
     */
    private void setScreen(int screen)
    {
        // The first entry into any state from 5 upward stops whatever ResourceLoader is playing
        // and starts track 0 with looping. Later entries skip this until state 4 clears
        // musicStarted.
        if(!musicStarted && screen >= 5)
        {
            musicStarted = true;
            ResourceLoader.stopMusic();
            GameCanvas.playMusic(0, true);
        }
        previousScreenState = screenState;
        screenState = screen;
        nextEventTime = -1L;
        titleImage = null;
        titleY = 0;
        titleX = 0;
        tileImage = null;
        backgroundColor = -1;
        topSprites = null;
        menuSprites = null;
        itemCount = 0;
        StatusBar.leftMarker = -1;
        StatusBar.rightMarker = -1;
        hasOverlay = false;
        // Collecting here lets the images just dropped be reclaimed before the switch loads the
        // new state's images.
        System.gc();
        switch(screenState)
        {
        case 1: // '\001'
            setBackdrop(GameCanvas.loadImage(356), 0xffffff);
            scheduleNextState(1000L, 2);
            break;

        // If /d.png cannot be loaded, the exception is swallowed; the state then shows only the
        // white fill and still moves on to state 3 after a second.
        case 2: // '\002'
            Image image = null;
            try
            {
                image = Image.createImage("/d.png");
            }
            catch(Exception ex) { }
            setBackdrop(image, 0xffffff);
            scheduleNextState(1000L, 3);
            break;

        case 3: // '\003'
            setBackdrop(GameCanvas.loadImage(355), 0xffffff);
            // A language of -1 means no choice is stored yet, so the chooser on screen 6 is
            // shown first.
            if(GameCanvas.language == -1)
                scheduleNextState(1000L, 6);
            else
                scheduleNextState(1000L, 4);
            break;

        // Preselects item 0 when music is on and item 1 when it is off. Both items sit in one
        // column, since stepY is 0 and itemX grows by fontHeight. The left marker is shown only
        // when this state was opened from 9, matching update, which honours the left soft key only
        // in that case.
        case 4: // '\004'
            setBackdrop(backdropImage, -1);
            createTopSprites(frameImage, frameIndexes, 0, 4);
            createMenuSprites(frameImage, frameIndexes, 4, 3);
            setTitleImage(368, -1, -1);
            layoutMenu(GameCanvas.musicOn ? 0 : 1, 92, 121, 0, GameCanvas.fontHeight);
            addMenuItem(152, 0);
            addMenuItem(103, 1);
            StatusBar.rightMarker = 0;
            if(previousScreenState == 9)
                StatusBar.leftMarker = 1;
            break;

        // menuChoice starts from the stored language, or 0 if none is stored; pageSprite holds the
        // five choices as parts 0 to 4, which paint stacks vertically.
        case 6: // '\006'
            setBackdrop(backdropImage, -1);
            createTopSprites(frameImage, frameIndexes, 3, 1);
            createMenuSprites(frameImage, frameIndexes, 4, 1);
            setTitleImage(373, -1, -1);
            StatusBar.rightMarker = 0;
            if(previousScreenState == 9)
                StatusBar.leftMarker = 1;
            menuChoice = GameCanvas.language;
            if(menuChoice == -1)
                menuChoice = 0;
            pageSprite = new Animator(377, 285);
            break;

        // The seven entries fill the whole pool. The sixth entry is a literal label with action
        // 999 and is handled through its index 5 in update.
        case 7: // '\007'
            setBackdrop(backdropImage, -1);
            createTopSprites(frameImage, frameIndexes, 7, 6);
            createMenuSprites(frameImage, frameIndexes, 4, 2);
            setTitleImage(369, -1, -1);
            layoutMenu(0, 86, 92, 2,GameCanvas.fontHeight);	//起始选中
            addMenuItem(109, 0);
            addMenuItem(56, 0);
            addMenuItem(107, 0);
            addMenuItem(57, 0);		
            addMenuItem(118, 0);
            addTextItem("\u7f51\u7edc\u6392\u540d", 0);
            addMenuItem(112, 1);
            StatusBar.rightMarker = 0;
            break;

        // update dispatches this state by text id (59, 49 and 0), so reordering these calls keeps
        // each entry's target.
        case 8: // '\b'
            setBackdrop(backdropImage, -1);
            createTopSprites(frameImage, frameIndexes, 7, 6);
            createMenuSprites(frameImage, frameIndexes, 4, 2);
            setTitleImage(369, -1, -1);
            layoutMenu(0, 86, 98, 2, GameCanvas.fontHeight);
            addMenuItem(59, 0);
            addMenuItem(49, 0);
            addMenuItem(0, 0);
            StatusBar.rightMarker = 0;
            StatusBar.leftMarker = 1;
            break;

        // update also dispatches this state by text id; for example, id 115 leads to the confirm
        // screen 18 and id 143 leads to state 16.
        case 9: // '\t'
            setBackdrop(backdropImage, -1);
            createTopSprites(frameImage, frameIndexes, 7, 6);
            createMenuSprites(frameImage, frameIndexes, 4, 2);
            setTitleImage(369, -1, -1);
            layoutMenu(0, 86, 98, 2, GameCanvas.fontHeight);
            addMenuItem(119, 0);
            addMenuItem(143, 0);
            addMenuItem(4, 0);
            addMenuItem(115, 0);
            StatusBar.rightMarker = 0;
            StatusBar.leftMarker = 1;
            break;

        // Starts with no rows shown; update then reveals one row of LevelScreen.starRatings every
        // 500 ms.
        case 10: // '\n'
            setTitleImage(375, -1, -1);
            StatusBar.rightMarker = 0;
            hasOverlay = true;
            visibleItemCount = 0;
            lastScrollTick = GameCanvas.currentTime();
            break;

        case 11: // '\013'
            setTitleImage(375, -1, -1);
            textLines = GameCanvas.wrapText(GameCanvas.getText(58), 140);
            scrollOffset = 0;
            visibleLineEnd = 7;
            StatusBar.rightMarker = 0;
            break;

        // The text starts with "v" and the MIDlet-Version application property, followed by a
        // blank line and text 1, all wrapped at 140 pixels.
        case 12: // '\f'
            setTitleImage(375, -1, -1);
            textLines = GameCanvas.wrapText((new StringBuffer()).append("v").append(GameCanvas.midlet.getAppProperty("MIDlet-Version")).append("\n\n").append(GameCanvas.getText(1)).toString(), 140);
            scrollOffset = 0;
            visibleLineEnd = 7;
            StatusBar.rightMarker = 0;
            break;

        // States 13 and 18 share this layout and differ only in their text: text 113 for state 13
        // and text 53 for state 18, wrapped at 102 pixels.
        case 13: // '\r'
        case 18: // '\022'
            setBackdrop(backdropImage, -1);
            createTopSprites(frameImage, frameIndexes, 3, 1);
            setTitleImage(376, 16 + GameCanvas.screenWidth >> 1, (0 + (GameCanvas.screenHeight - 20 >> 1)));
            hasOverlay = true;
            String text;
            if(screenState == 18)
                text = Assets.loadString(53);
            else
                text = Assets.loadString(113);
            textLines = GameCanvas.wrapText(text, 102);
            StatusBar.rightMarker = 0;
            StatusBar.leftMarker = 4;
            break;

        // Starts at the first record of layoutData; showPartTip builds partSprite and textLines
        // from it.
        case 14: // '\016'
            setBackdrop(backdropImage, -1);
            createTopSprites(frameImage, frameIndexes, 13, 5);
            createMenuSprites(frameImage, frameIndexes, 18, 2);
            setTitleImage(370, -1, -1);
            layoutIndex = 0;
            showPartTip();
            StatusBar.rightMarker = 0;
            break;

        // The title panel is loaded only on screens taller than 100 pixels. On smaller screens
        // titleX and titleY stay 0, and paint fills a plain color behind the grid.
        case 15: // '\017'
            setBackdrop(backdropImage, -1);
            createTopSprites(frameImage, frameIndexes, 20, 6);
            createMenuSprites(frameImage, frameIndexes, 26, 2);
            if(GameCanvas.screenHeight > 100)
                setTitleImage(371, -1, -1);
            StatusBar.leftMarker = 1;
            break;

        // pageIndex starts at the stored StatusBar.trackIndex, and pageStart remembers it in case
        // the choice is cancelled.
        case 16: // '\020'
            setBackdrop(backdropImage, -1);
            createTopSprites(frameImage, frameIndexes, 32, 2);
            createMenuSprites(frameImage, frameIndexes, 34, 2);
            setTitleImage(376, 16 + GameCanvas.screenWidth >> 1, (0 + (GameCanvas.screenHeight - 20 >> 1)));
            StatusBar.rightMarker = 0;
            StatusBar.leftMarker = 1;
            pageStart = pageIndex = StatusBar.trackIndex;
            hasOverlay = true;
            break;

        case 17: // '\021'
            setBackdrop(backdropImage, -1);
            createTopSprites(frameImage, frameIndexes, 28, 2);
            createMenuSprites(frameImage, frameIndexes, 30, 2);
            setTitleImage(374, 16 + GameCanvas.screenWidth >> 1, (14 + (GameCanvas.screenHeight - 20 >> 1)));
            StatusBar.leftMarker = 1;
            hasOverlay = true;
            // Same pattern as screen 16, for themes with themeLimit.
            rankPageStart = rankPageIndex = StatusBar.themeIndex;
            break;

        // Sets only the title; paint shows the waiting text and polls ServerRequest.finished each
        // frame.
        case 19: // '\023'
            setTitleImage(375, -1, -1);
            break;

        case 20: // '\024'
            setTitleImage(375, -1, -1);
            StatusBar.leftMarker = 1;
            scrollIndex = 0;
            break;
        }
        System.gc();
    }

    /**
     * Reads the five-int record at layoutIndex: ints 0 and 1 construct partSprite and int 2 picks
     * its animation. The text is the heading (int 3), text 153, a line break, then the text named
     * by int 4, wrapped at 156 pixels. It is called whenever layoutIndex changes, so textLines and
     * partSprite match the record shown.
     */
    private void showPartTip()
    {
        partSprite = new Animator(layoutData[layoutIndex], layoutData[layoutIndex + 1]);
        partSprite.init(layoutData[layoutIndex + 2]);
        String text = GameCanvas.getText(layoutData[layoutIndex + 3]);
        textLines = GameCanvas.wrapText((new StringBuffer()).append(text).append(GameCanvas.getText(153)).append("\n ").append(GameCanvas.getText(layoutData[layoutIndex + 4])).toString(), 156);
    }

    /**
     * Cells 0 to 59 are locked from bestLevel on; with bestLevel 5, cells 0 to 4 are open. Cells
     * 60 to 79 are counted from 60 against bestScore; with bestScore 2, cell 61 (61-60=1) is open
     * and cell 62 is locked.
     */
    private static boolean isRankLocked(int rank)
    {
        boolean locked = false;
        if(rank >= 60)
        {
            if(rank - 60 >= LevelScreen.bestScore)
                locked = true;
        } else
        if(rank >= LevelScreen.bestLevel)
            locked = true;
        return locked;
    }

    /**
     * Runs once per frame. It first handles the shared menu selection, sprite stepping and timer
     * check, and reaches the per-state key handling only when no timer is pending. The menu
     * selection compares pressedKeys for equality with 8 and 4, so it reacts only when that key is
     * the whole mask, while most per-state code tests single bits.
     */
    public final void update()
    {
        if(itemCount > 0)
        {
            previousSelectedIndex = selectedIndex;
            // Down past the last filled item wraps to 0, and up past 0 wraps to itemCount-1; with
            // 7 items, down from index 6 gives 0.
            if(GameCanvas.pressedKeys == 8)	//按下下键
            {
                selectedIndex++;
                if(selectedIndex == itemCount)
                    selectedIndex = 0;
            } else
            if(GameCanvas.pressedKeys == 4)	//按下上键
            {
                selectedIndex--;
                if(selectedIndex == -1)
                    selectedIndex = itemCount - 1;
            }
            // Only the two items involved have their flags swapped, which keeps exactly one item
            // selected.
            if(previousSelectedIndex != selectedIndex)
            {
                menuItems[previousSelectedIndex].selected = false;
                menuItems[selectedIndex].selected = true;
            }
        }
        if(topSprites != null)
        {
            for(int index = 0; index < topSprites.length; index++)
                topSprites[index].step();

        }
        if(hasOverlay && StatusBar.introAnimator != null)
            StatusBar.introAnimator.step();
        // No keys are read while a timer is pending; states 1 to 3 advance purely on time because
        // of this.
        if(nextEventTime != -1L)
        {
            if(GameCanvas.currentTime() >= nextEventTime)
                setScreen(nextScreenState);
        } else
        {
            switch(screenState)
            {
            // Confirming item 0 turns music on. If music was off, musicStarted is cleared so that
            // the following setScreen, to 9 or 7, restarts track 0. Either choice is saved with
            // saveRecord(1) before leaving.
            case 4: // '\004'		//Sound MUTE Page
                menuSprites[0].step();
                if(GameCanvas.pressedKeys == 64 && previousScreenState == 9)	//LEFT key Return
                {
                    setScreen(9);
                }
                if((GameCanvas.pressedKeys & 0x30) == 0)	//Fire or OK
                    return;
                if(selectedIndex == 0)
                {
                    if(!GameCanvas.musicOn)
                        musicStarted = false;
                    GameCanvas.setMusic(true);
                } else
                {
                    GameCanvas.setMusic(false);
                }
                GameCanvas.saveRecord(1);
                if(previousScreenState == 9)
                {
                    setScreen(9);
                    return;
                }
                setScreen(7);
                return;

            // Up and down move menuChoice through 0 to 4 and return at once when they wrap.
            // Confirm stores the choice as the language, switches ResourceLoader's string set and
            // saves, then goes to 9 or, on first entry, to state 4.
            case 6: // '\006'
                menuSprites[0].step();
                if(GameCanvas.pressedKeys == 64)
                {
                    if(previousScreenState == 9)
                    {
                        setScreen(9);
                        return;
                    }
                } else
                if((GameCanvas.pressedKeys & 4) != 0)
                {
                    menuChoice--;
                    if(menuChoice < 0)
                    {
                        // Five choices, 0 to 4, wrap around. The value is stored in language on
                        // confirm.
                        menuChoice = 4;
                        return;
                    }
                } else
                if((GameCanvas.pressedKeys & 8) != 0)
                {
                    menuChoice++;
                    if(menuChoice > 4)
                    {
                        menuChoice = 0;
                        return;
                    }
                } else
                if((GameCanvas.pressedKeys & 0x30) != 0) //Fire or OK
                {
                    GameCanvas.language = menuChoice;
                    ResourceLoader.setStringSetIndex(menuChoice);
                    GameCanvas.saveRecord(1);
                    if(previousScreenState == 9)
                    {
                        setScreen(9);
                        return;
                    }
                    setScreen(4);
                    return;
                }
                break;

            // Acts by position, so the order of the addMenuItem calls for state 7 in setScreen
            // must match these cases.
            case 7: // '\007'
                menuSprites[0].step();
                if((GameCanvas.pressedKeys & 0x30) == 0) //Fire or ok
                    return;
                switch(selectedIndex)
                {
                // Below level 60, the game starts in playMode 0 at currentLevel by stopping menu
                // music and asking the canvas for state 2. From level 60 on, the star summary of
                // state 10 is shown instead.
                case 0: // '\0'
                    if(LevelScreen.currentLevel < 60)
                    {
                        ResourceLoader.stopMusic();
                        LevelScreen.playMode = 0;
                        LevelScreen.levelNumber = LevelScreen.currentLevel;
                        GameCanvas.requestedState = 2;
                    } else
                    {
                        setScreen(10);
                    }
                    break;
                case 1:
                	setScreen(15);
                	break;
                case 2: // '\002'
                    setScreen(9);
                    break;

                case 3: // '\003'
                    setScreen(8);
                    break;

                case 4: // '\004'
                    setScreen(10);
                    break;

                // Index 5 is the literal item. The form opens without a state change here; paint
                // later moves to 19 once PhoneNumberScreen.isSaved is set.
                case 5: // '\005'
                    GameCanvas.showPhoneForm(0);
                    return;

                case 6: // '\006'
                    setScreen(13);
                    break;
                }
                return;

            // Dispatches on the selected item's action, which is the text id given to addMenuItem.
            case 8: // '\b'
                menuSprites[0].step();
                if((GameCanvas.pressedKeys & 0x40) != 0)
                {
                    setScreen(7);
                }
                if((GameCanvas.pressedKeys & 0x30) == 0) //Fire or ok
                    return;
                switch(menuItems[selectedIndex].action)
                {
                case 49: // '1'
                    setScreen(11);
                    break;

                case 0: // '\0'
                    setScreen(12);
                    break;

                case 59: // ';'
                    setScreen(14);
                    break;
                }
                return;

            case 9: // '\t'
                menuSprites[0].step();
                if((GameCanvas.pressedKeys & 0x40) != 0)
                {
                    setScreen(7);
                }
                if((GameCanvas.pressedKeys & 0x30) == 0) //Fire or ok
                    return;
                switch(menuItems[selectedIndex].action)
                {
                case 4: // '\004'
                    setScreen(17);
                    break;

                case 119: // 'w'
                    setScreen(4);
                    break;

                case 60: // '<'
                    setScreen(6);
                    break;

                case 143: // '\217'
                    setScreen(16);
                    break;

                case 115: // 's'
                    setScreen(18);
                    break;
                }
                return;

            // Fire returns to 7. Every 500 ms one more row is revealed, capped at
            // starRatings.length, and the tick is reset even at the cap.
            case 10: // '\n'
                if((GameCanvas.pressedKeys & 0x30) != 0) //Fire or OK
                    setScreen(7);
                if(GameCanvas.currentTime() >= lastScrollTick + 500L)
                {
                    if(visibleItemCount < LevelScreen.starRatings.length)
                        visibleItemCount++;
                    lastScrollTick = GameCanvas.currentTime();
                    return;
                }
                break;

            // The window moves one line at a time: down only while lines remain below it, and up
            // only while its end is past 7, which keeps scrollOffset at 0 or above.
            case 11: // '\013'
            case 12: // '\f'
                if((GameCanvas.pressedKeys & 0x30) != 0) //Fire or OK
                {
                    setScreen(8);
                    return;
                }
                if((GameCanvas.pressedKeys & 8) != 0)	//Down
                {
                    if(visibleLineEnd < textLines.length)
                    {
                        scrollOffset++;
                        visibleLineEnd++;
                        return;
                    }
                } else
                if((GameCanvas.pressedKeys & 4) != 0 && visibleLineEnd > 7)	//UP
                {
                    scrollOffset--;
                    visibleLineEnd--;
                    return;
                }
                break;

            // Confirm asks the canvas for state 4 through requestedState; the left soft key
            // returns to 7.
            case 13: // '\r'
                if((GameCanvas.pressedKeys & 0x40) != 0)
                    setScreen(7);
                if((GameCanvas.pressedKeys & 0x30) == 0) //Fire or ok
                    return;
                GameCanvas.requestedState = 4;
                return;

            // The two arrow sprites show frame 1 while left or right is held. Right moves to the
            // next record and wraps from the last record (215) to 0, and left wraps from 0 to 215.
            // partSprite is stepped every frame.
            case 14: // '\016'
                boolean tipChanged = false;
                menuSprites[0].setFrame((GameCanvas.heldKeys & 1) != 0 ? 1 : 0);
                menuSprites[1].setFrame((GameCanvas.heldKeys & 2) != 0 ? 1 : 0);
                if((GameCanvas.pressedKeys & 2) != 0)	//Right
                {
                    layoutIndex += 5;
                    if(layoutIndex >= layoutData.length)
                        layoutIndex = 0;
                    tipChanged = true;
                } else
                if((GameCanvas.pressedKeys & 1) != 0)	//Left
                {
                    layoutIndex -= 5;
                    if(layoutIndex < 0)
                        layoutIndex = layoutData.length - 5;
                    tipChanged = true;
                }
                if(tipChanged)
                    showPartTip();
                partSprite.step();
                if((GameCanvas.pressedKeys & 0x30) != 0) //Fire or OK
                {
                    setScreen(8);
                    return;
                }
                break;

            case 15: // '\017'
                if((GameCanvas.pressedKeys & 1) != 0) //Left
                	//Pre add = cursor - 1
                    cursorColumn--;
                else
                if((GameCanvas.pressedKeys & 2) != 0) //Right
                	//Next add = cursor + 1
                	cursorColumn++;
                else
                if((GameCanvas.pressedKeys & 4) != 0)	//Up
                {
                	//Up add = cursor -5
                    cursorColumn -= 5;
                } else
                if((GameCanvas.pressedKeys & 8) != 0)	//Down
                {
                	//Down add = cursor + 5
                    cursorColumn += 5;
                }
                // A column out of range spills into the neighbouring block of 20. Left at column 0
                // of row 1 gives -1, so the cursor goes to row 0, column 19; up at column 2 of row
                // 1 gives -3, so it goes to row 0, column 17. On row 0 a negative column clamps to
                // 0, and on row 3 a column of 20 or more clamps to 19, so down at column 17 of row
                // 3 lands on 19.
                if(cursorColumn < 0)
                {
                    if(cursorRow == 0)
                        cursorColumn = 0;
                    else
                    {
                        cursorRow--;
                        cursorColumn = 20 + cursorColumn;
                    }
                } else
                if(cursorColumn >= 20)
                {
                    if(cursorRow == 3)
                        cursorColumn = 19;
                    else
                    {
                        cursorRow++;
                        cursorColumn -= 20;
                    }
                }
                // The right marker is hidden on locked cells, and the confirm check below tests
                // the marker, so a locked cell cannot be started.
                if(isRankLocked(cursorColumn + cursorRow * 20))
                    StatusBar.rightMarker = -1;
                else
                    StatusBar.rightMarker = 0;
                if((GameCanvas.pressedKeys & 0x40) != 0)	//LEFT SOFT
                {
                    setScreen(7);
                    return;
                }
                // Starts cell row*20 + column in playMode 1; for example, row 3, column 2 starts
                // level number 62.
                if(StatusBar.rightMarker != -1 && (GameCanvas.pressedKeys & 0x30) != 0)	//Fire or OK
                {
                    ResourceLoader.stopMusic();
                    LevelScreen.playMode = 1;
                    LevelScreen.levelNumber = cursorRow * 20 + cursorColumn;
                    GameCanvas.requestedState = 2;
                    return;
                }
                break;

            // Left soft leaves to 9 and, if the shown entry differs from the one the state opened
            // on, reselects the original so its music plays again. Right and left wrap over
            // StatusBar.trackIds, and each change calls selectTrack and replays track 0 as a
            // preview. Confirm on an entry below trackLimit stores it in StatusBar.trackIndex and
            // saves.
            case 16: // '\020'
                boolean pageChanged = false;
                menuSprites[0].setFrame((GameCanvas.heldKeys & 1) != 0 ? 1 : 0);
                menuSprites[1].setFrame((GameCanvas.heldKeys & 2) != 0 ? 1 : 0);
                // Entries at or beyond trackLimit are shown but cannot be confirmed.
                if(pageIndex >= LevelScreen.trackLimit)
                    StatusBar.rightMarker = -1;
                else
                    StatusBar.rightMarker = 0;
                if((GameCanvas.pressedKeys & 0x40) != 0)	//LEFT SOFT
                {
                    setScreen(9);
                    if(pageIndex != pageStart)
                    {
                        pageIndex = pageStart;
                        pageChanged = true;
                    }
                } else
                if((GameCanvas.pressedKeys & 0x30) != 0) //Fire or OK
                {
                    if(StatusBar.rightMarker != -1)
                    {
                        setScreen(9);
                        StatusBar.trackIndex = pageIndex;
                        GameCanvas.saveRecord(1);
                    }
                } else
                if((GameCanvas.pressedKeys & 2) != 0) //Right
                {
                    pageIndex++;
                    if(pageIndex == StatusBar.trackIds.length)
                        pageIndex = 0;
                    pageChanged = true;
                } else
                if((GameCanvas.pressedKeys & 1) != 0)	//Left
                {
                    pageIndex--;
                    if(pageIndex < 0)
                        pageIndex = StatusBar.trackIds.length - 1;
                    pageChanged = true;
                }
                if(pageChanged)
                {
                    StatusBar.selectTrack(pageIndex);
                    GameCanvas.playMusic(0, true);
                    return;
                }
                break;

            // Mirrors state 16 for themes: each change calls selectTheme and reloads
            // backdropImage, so the preview shows at once. Confirm on an entry below themeLimit
            // stores it in StatusBar.themeIndex and saves.
            case 17: // '\021'
                boolean rankPageChanged = false;
                menuSprites[0].setFrame((GameCanvas.heldKeys & 1) != 0 ? 1 : 0);
                menuSprites[1].setFrame((GameCanvas.heldKeys & 2) != 0 ? 1 : 0);
                if(rankPageIndex >= LevelScreen.themeLimit)
                    StatusBar.rightMarker = -1;
                else
                    StatusBar.rightMarker = 0;
                if((GameCanvas.pressedKeys & 0x40) != 0)	//LEFT SOFT
                {
                    setScreen(9);
                    if(rankPageIndex != rankPageStart)
                    {
                        rankPageIndex = rankPageStart;
                        rankPageChanged = true;
                    }
                } else
                if((GameCanvas.pressedKeys & 0x30) != 0) //Fire or OK
                {
                    if(StatusBar.rightMarker != -1)
                    {
                        setScreen(9);
                        StatusBar.themeIndex = rankPageIndex;
                        GameCanvas.saveRecord(1);
                    }
                } else
                if((GameCanvas.pressedKeys & 2) != 0) //Right
                {
                    rankPageIndex++;
                    if(rankPageIndex == StatusBar.themeIds.length)
                        rankPageIndex = 0;
                    rankPageChanged = true;
                } else
                if((GameCanvas.pressedKeys & 1) != 0) //Left
                {
                    rankPageIndex--;
                    if(rankPageIndex < 0)
                        rankPageIndex = StatusBar.themeIds.length - 1;
                    rankPageChanged = true;
                }
                if(rankPageChanged)
                {
                    StatusBar.selectTheme(rankPageIndex);
                    backdropImage = StatusBar.getThemeImage();
                    setBackdrop(backdropImage, -1);
                    return;
                }
                break;

            // Confirm resets the LevelScreen statistics and saves them with saveRecord(2) before
            // returning to 9.
            case 18: // '\022'
                if((GameCanvas.pressedKeys & 0x40) != 0)
                    setScreen(9);
                if((GameCanvas.pressedKeys & 0x30) == 0) //Fire or ok
                    return;
                LevelScreen.resetStats();
                GameCanvas.saveRecord(2);
                setScreen(9);
                return;

            // Down and up move scrollIndex by one entry, but only while canScrollDown or
            // canScrollUp allows, based on totalEntries from the last drawRankList call.
            case 20:
                if ((GameCanvas.pressedKeys & 0x40) != 0)   //LEFT SOFT
                {
                    setScreen(7);
                    return;
                } else
                if ((GameCanvas.pressedKeys & 8) != 0)  //Down
                {
                    if(canScrollDown())
                    {
                        scrollIndex++;
                        return;
                    }
                } else
                if ((GameCanvas.pressedKeys & 4) != 0)	//Up
                    if (canScrollUp())
                    {
                        scrollIndex--;
                        return;
                    }
                break;

            default:
                return;
            }
        }
    }

    /**
     * Draws in layers: background, title and top sprites first. Then either the menu items plus a
     * per-state view when menuSprites exist, or a text-only view, and finally the status bar. It
     * also changes state: to 19 when the form was saved, and to 20 once the request has finished.
     */
    public final void paint(Graphics canvas)
    {
        // The switch to 19 (waiting for the request) happens here, and drawing for this frame is skipped.
        if(PhoneNumberScreen.isSaved)
        {
            setScreen(19);
            PhoneNumberScreen.isSaved = false;
            return;
        }
        // drawRankList and drawNumberText narrow the clip, so it is reset to the full screen at
        // the start of each frame.
        canvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if(backgroundColor != -1)
        {
            canvas.setColor(backgroundColor);
            canvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        if(tileImage != null)
            if(backgroundColor != -1)
            {
                canvas.drawImage(tileImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else
            {
                // Tiles the image from the top down, each copy centred horizontally, until the
                // screen height is covered.
                for(int y = 0; y < GameCanvas.screenHeight; y += tileImage.getHeight())
                    canvas.drawImage(tileImage, GameCanvas.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);

            }
        if(titleImage != null)
            canvas.drawImage(titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
        if(topSprites != null)
        {
            for(int index = 0; index < topSprites.length; index++)
                topSprites[index].paint(canvas, 0, GameCanvas.screenHeight - 220);

        }
        if(menuSprites != null)
        {
            if(itemCount > 0)
            {
                // A selected item uses frame+2, so frames 0 and 1 become 2 and 3. The selected row
                // also gets a highlight bar, except in state 4, and the cursor sprite is drawn at
                // x 0 on the row's y.
                for(int index = 0; index < itemCount; index++)
                {
                    int x = menuItems[index].x;
                    int y = menuItems[index].y;
                    int frame = menuItems[index].frame;
                    if(menuItems[index].selected)
                        frame += 2;
                    menuSprites[1].setFrame(frame);
                    menuSprites[1].paint(canvas, x, y);
                    if(index == selectedIndex)
                    {
                        if(screenState != 4)
                        {
                            canvas.setColor(255, 235, 163);
                            canvas.fillRect(x - 2, (y - (GameCanvas.fontHeight / 2)) - 2, (GameCanvas.screenWidth - x) + 2, GameCanvas.fontHeight + 1);
                        }
                        menuSprites[0].paint(canvas, 0, y);
                    }
                    GameCanvas.drawLabel(canvas, menuItems[index].label, x, y);
                }

            }
            switch(screenState)
            {
            // menuSprites[2] shows frame 0 while item 0 is selected and frame 1 otherwise.
            case 4: // '\004'
                if(menuItems[0].selected)
                    menuSprites[2].setFrame(0);
                else
                    menuSprites[2].setFrame(1);
                menuSprites[2].paint(canvas, 0, GameCanvas.screenHeight - 210);
                break;

            // The five parts are stacked spriteHeight+5 apart. x is screenWidth -
            // ((titleWidth+spriteWidth)>>1), since + binds tighter than >>. The cursor is drawn 10
            // pixels below the top of the chosen part.
            case 6: // '\006'
                pageSprite.selectPart(0);
                int spriteWidth = pageSprite.width;
                int spriteHeight = pageSprite.height;
                int x = GameCanvas.screenWidth - (titleImage.getWidth() + spriteWidth >> 1);
                int y = GameCanvas.screenHeight - StatusBar.barHeight - (titleImage.getHeight() >> 1) - (spriteHeight + 5 << 1);
                for(int index = 0; index < 5; index++)
                {
                    pageSprite.selectPart(index);
                    pageSprite.drawClipped(canvas, x, y);
                    if(menuChoice == index)
                        menuSprites[0].paint(canvas, 0, y + 10);
                    y += spriteHeight + 5;
                }

                break;

            // The tip text is centred on x titleX+79 and vertically around titleY+130; with 4
            // lines at a font height of 12, it starts at titleY+130-24=titleY+106.
            case 14: // '\016'
                menuSprites[0].paint(canvas, 0, GameCanvas.screenHeight - 220);
                menuSprites[1].paint(canvas, 0, GameCanvas.screenHeight - 220);
                int x1 = titleX;
                int y1 = titleY;
                partSprite.paint(canvas, x1 + 78, y1 + 32);
                x1 += 79;
                y1 += 130 - (((textLines.length * GameCanvas.fontHeight) >> 1));
                for(int index = 0; index < textLines.length; index++)
                {
                    int textWidth = GameCanvas.textWidth(textLines[index]) >>1;
                    GameCanvas.drawLabel(canvas, textLines[index], x1 - textWidth, y1);
                    y1 += GameCanvas.fontHeight;
                }

                break;
            // Shows the block of 20 cells selected by cursorRow, five cells per line over four
            // lines. On screens 100 pixels or smaller, the frames are shifted by 4 and a colored
            // fill replaces the panel.
            case 15: // '\017'
                if(GameCanvas.screenHeight > 100)
                    menuSprites[0].setFrame(2);
                else
                {
                    canvas.setColor(245, 180, 100);
                    canvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    menuSprites[0].setFrame(6);
                }
                int cellWidth = menuSprites[0].layerX;
                int cellHeight = menuSprites[0].layerY;
                int cellX = titleX + 17;
                int cellY = titleY + 30;
                int rankOffset = cursorRow * 20;
                for(int colIndex = 0; colIndex < 20;)
                {
                	// rank is negative for cells 0 to 59, which are labelled with their 1-based
                	// number, and 0 to 19 for cells 60 to 79, which are labelled with letters from
                	// 'A'. The base frame is 2, plus 4 on small screens, plus 2 for letter cells
                	// and plus 1 under the cursor; a letter cell under the cursor on a large
                	// screen therefore uses 5.
                	int rank = rankOffset + colIndex - 60;
                	int spriteFrame = 2;
                	if(GameCanvas.screenHeight <= 100)
                		spriteFrame += 4;
                	if(rank >= 0)
                		spriteFrame += 2;
                	if(colIndex == cursorColumn)
                		spriteFrame++;
                    menuSprites[0].setFrame(spriteFrame);
                    menuSprites[0].paint(canvas, cellX, cellY);
                    
                    String rankStr;
                    if(rank >= 0)
                    	rankStr = String.valueOf((char)(65 + rank));
                    else
                    	rankStr = GameCanvas.formatNumber(rankOffset + colIndex + 1);
                    // The label is centred in the cell width using the text width measured with
                    // this Graphics.
                    GameCanvas.drawString(canvas, rankStr, cellX + (cellWidth - GameCanvas.textWidth(canvas, rankStr) >> 1), (2 + cellY)+ GameCanvas.textOffset);
                    int showNumCell = 0;
                    // A second frame is drawn over the cell: 0 for a locked cell, 1 for an open
                    // numbered cell, and 1 for an open letter cell only if its bit is set in
                    // LevelScreen.unlockMask, plus 4 on small screens.
                    if(isRankLocked(rankOffset + colIndex))
                    {
                    	showNumCell = 1;
                    	spriteFrame = 0;
                    } else
                    if(rank >= 0)
                    {
                    	if((LevelScreen.unlockMask & 1 << rank) != 0)
                    	{
                    		showNumCell = 1;
                    		spriteFrame = 1;
                    	}
                    } else
                    {
                    	showNumCell = 1;
                    	spriteFrame = 1;
                    }
                    if(showNumCell != 0)
                    {
	                    if(GameCanvas.screenHeight <= 100)
	                    	spriteFrame += 4;
	                    menuSprites[0].setFrame(spriteFrame);
	                    menuSprites[0].paint(canvas, cellX, cellY);
                    }
                    colIndex++;
                    // After every fifth cell, x returns to the left edge and y moves down by the
                    // cell height plus 2; otherwise x advances by the cell width plus 3.
                    if(colIndex % 5 == 0)	//Five columns in a row 
                    {
                    	cellX = titleX + 17;
                    	cellY += cellHeight + 2;
                    } else
                    {
                    	cellX += cellWidth + 3;
                    }
                }
                
                // Marks the current block beside the grid, moving down 25 pixels per block row.
                menuSprites[1].setFrame(0);
                menuSprites[1].paint(canvas, titleX + 143, titleY + 34 + cursorRow * 25);
                break;

            // The number shown is pageIndex+1. Entries at or past trackLimit show text 61 instead
            // of text 142 with " #n". The counter reads index over total, so the third of five
            // tracks shows "3/5".
            case 16: // '\020'
                int titleBreakX = titleX;
                int titleBreakY = titleY;
                canvas.setColor(255, 235, 163);
                canvas.fillRect(titleBreakX, (titleBreakY + 64) - 12 + 2, titleImage.getWidth(), 12);
                menuSprites[0].paint(canvas, 0, GameCanvas.screenHeight - 220);
                menuSprites[1].paint(canvas, 0, GameCanvas.screenHeight - 220);
                String breakText = Assets.loadString(143);
                GameCanvas.drawLabel(canvas, breakText, (titleBreakX + 71) - (GameCanvas.textWidth(breakText) >> 1), titleBreakY + 28);
                String levelText = Assets.loadString(142);
                String levelIndex = GameCanvas.formatNumber(pageIndex + 1);
                String breakLabel;
                if(pageIndex >= LevelScreen.trackLimit)
                    breakLabel = Assets.loadString(61);
                else
                    breakLabel = (new StringBuffer()).append(levelText).append(" #").append(levelIndex).toString();
                GameCanvas.drawLabel(canvas, breakLabel, (titleBreakX + 71) - (GameCanvas.textWidth(breakLabel) >> 1), titleBreakY + 64);
                String totalPages = GameCanvas.formatNumber(StatusBar.trackIds.length);
                String pageInfo = (new StringBuffer()).append(levelIndex).append("/").append(totalPages).toString();
                GameCanvas.drawString(canvas, pageInfo, (titleBreakX + 118) - (GameCanvas.textWidth(canvas, pageInfo) >> 1), titleBreakY + 106);
                break;

            // The same layout as state 16 for themes, with text 4 as the heading, text 3 before
            // the number and themeLimit as the bound.
            case 17: // '\021'
                int rankX = titleX;
                int rankY = titleY;
                canvas.setColor(255, 235, 163);
                canvas.fillRect(rankX, (rankY + 44) - 12 + 2, titleImage.getWidth(), 12);
                menuSprites[0].paint(canvas, 0, GameCanvas.screenHeight - 220);
                menuSprites[1].paint(canvas, 0, GameCanvas.screenHeight - 220);
                String rankTitle = Assets.loadString(4);
                GameCanvas.drawLabel(canvas, rankTitle, (rankX + 72) - (GameCanvas.textWidth(rankTitle) >> 1), rankY + 22);
                String rankNumber = GameCanvas.formatNumber(rankPageIndex + 1);
                String rankLabel;
                if(rankPageIndex >= LevelScreen.themeLimit)
                    rankLabel = Assets.loadString(61);
                else
                    rankLabel = (new StringBuffer()).append(Assets.loadString(3)).append(" #").append(rankNumber).toString();
                GameCanvas.drawLabel(canvas, rankLabel, (rankX + 72) - (GameCanvas.textWidth(rankLabel) >> 1), rankY + 44);
                String rankCount = GameCanvas.formatNumber(StatusBar.themeIds.length);
                String rankInfo = (new StringBuffer()).append(rankNumber).append("/").append(rankCount).toString();
                GameCanvas.drawString(canvas, rankInfo, (rankX + 116) - (GameCanvas.textWidth(canvas, rankInfo) >> 1), rankY + 82);
                break;

            default:
                break;
            }
        } 
        else
            switch(screenState)
            {
            // Each revealed row shows frame index of itemFrameSprite and "X n" with that entry's
            // star count; rows are 26 pixels apart.
            case 10: // '\n'
                int x10 = titleX;
                int y10 = titleY;
                String title10 = Assets.loadString(54);
                GameCanvas.drawLabel(canvas, title10, (x10 + 88) - (GameCanvas.textWidth(title10) >> 1), y10 + 40);
                x10 += 88;
                y10 += 50;
                for(int index = 0; index < visibleItemCount; index++)
                {
                    itemFrameSprite.loadFrame(index);
                    itemFrameSprite.paintFrame(canvas, x10, y10);
                    int starCount = LevelScreen.starRatings[index];
                    String starCountStr = GameCanvas.formatNumber(starCount);
                    GameCanvas.drawString(canvas, (new StringBuffer()).append("X ").append(starCountStr).toString(), x10 + 26, y10 + 15);
                    y10 += 26;
                }

                break;

            case 11: // '\013'
            case 12: // '\f'
                int x11 = titleX;
                int y11 = titleY;
                String title11;
                if(screenState == 11)
                    title11 = Assets.loadString(49);
                else
                    title11 = Assets.loadString(0);
                GameCanvas.drawLabel(canvas, title11, (x11 + 88) - (GameCanvas.textWidth(title11) >> 1), y11 + 40);
                x11 += 16;
                y11 += 60;
                for(int line = scrollOffset; line < visibleLineEnd; line++)
                {
                    GameCanvas.drawLabel(canvas, textLines[line], x11, y11);
                    y11 += GameCanvas.fontHeight;
                }

                // Part 2 is drawn when more lines lie below the window and part 3 when it is
                // scrolled down. They are offset 6 pixels left and right of the centre so both can
                // show together.
                int arrowX = titleX + 88;
                int arrowY = titleY + 196;
                if(visibleLineEnd < textLines.length)
                {
                    StatusBar.markerAnimator.selectPart(2);
                    int arrowWidth = StatusBar.markerAnimator.width >> 1;
                    StatusBar.markerAnimator.drawClipped(canvas, (arrowX - arrowWidth) - 6, (arrowY - StatusBar.markerAnimator.height) + 0);
                }
                if(scrollOffset > 0)
                {
                    StatusBar.markerAnimator.selectPart(3);
                    int arrowWidth = StatusBar.markerAnimator.width >> 1;
                    StatusBar.markerAnimator.drawClipped(canvas, (arrowX - arrowWidth) + 6, (arrowY - StatusBar.markerAnimator.height) - 0);
                }
                break;

            case 13: // '\r'
            case 18: // '\022'
                int x13 = titleX;
                int y13 = titleY;
                String title13 = Assets.loadString(149);
                GameCanvas.drawLabel(canvas, title13, (x13 + 72) - (GameCanvas.textWidth(title13) >> 1), y13 + 27);
                x13 += 72;
                y13 += 46;
                for(int line = 0; line < textLines.length; line++)
                {
                    GameCanvas.drawLabel(canvas, textLines[line], x13 - (GameCanvas.textWidth(textLines[line]) >> 1), y13);
                    y13 += GameCanvas.fontHeight;
                }

                break;
            // The waiting text is cut to 3, 4, 5 and then 6 characters, each length held for four
            // frames, so its trailing characters appear in turn. x uses the full text width, so
            // the start of the text does not move. Once ServerRequest.finished is set, the state
            // changes to 20.
            case 19:
            {
                System.out.println("<ENTER MENU_DOWN_RANK>");

                int xRank = titleX;
                int yRank = titleY;
                String title = labels[0];
                GameCanvas.drawString(canvas, title, (xRank + 88) - (GameCanvas.textWidth(canvas, title) >> 1), yRank + 40);
                GameCanvas.drawString(canvas, labels[4].substring(0, 3 + (letterTick++) / 4 % 4), (xRank + 88) - (GameCanvas.textWidth(canvas, labels[4]) >> 1), GameCanvas.screenHeight >> 1);
                if (ServerRequest.finished)
                {
                    setScreen(20);
                }
                break;
            }
            case 20:
            {
                drawRankList(canvas);
                break;
            }
            }
        // The overlay animation and the status bar are drawn last, over everything else, for every
        // state above 3 except 5.
        if(screenState > 3 && screenState != 5)
        {
            if(hasOverlay && StatusBar.introAnimator != null)
                StatusBar.introAnimator.paint(canvas, 8, GameCanvas.screenHeight - StatusBar.barHeight);
            StatusBar.paint(canvas, true);
        }
        return;
    }

    /**
     * Draws the ranking: a black fill above the bottom 24 pixels, the title and three headers,
     * then up to visibleRows entries from scrollIndex, the scroll arrows and the player's own
     * line. rankEntries holds name and score pairs with the player's own rank and score as the
     * last pair, so 22 strings give 10 listed entries.
     */
    private static void drawRankList(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x00);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 24);
        GameCanvas.drawString(g, labels[0], (GameCanvas.screenWidth - GameCanvas.textWidth(g, labels[0])) >> 1, 20);

        // Draw header
        GameCanvas.drawString(g, labels[1], 5, 46);
        GameCanvas.drawString(g, labels[2], 90, 46);
        int scoreLabelX = GameCanvas.screenWidth - GameCanvas.textWidth(g, labels[3]) - 15;
        GameCanvas.drawString(g, labels[3], scoreLabelX, 46);

        // Load number image
        if (numberImage == null)
        {
            // The digit strip is loaded once and cached in the static numberImage, trying
            // /res/num.png first and /num.png second. If both fail it stays null, and loading is
            // tried again on the next frame.
            try
            {
                numberImage = Image.createImage("/res/num.png");
                System.out.println("Create Number Image From /res");
            }
            catch(Exception e) { }
        }
        if (numberImage == null)
        {
            try
            {
                numberImage = Image.createImage("/num.png");
                System.out.println("Create Number Image");
            }
            catch(Exception e)
            {
                System.out.println("Create Number Image Error!!!");
            }
        }

        // Draw rank entries
        int yStart = 56;
        totalEntries = 0;
        if (rankEntries != null)
        {
            totalEntries = (rankEntries.length >> 1) - 1; // last entry is self
            // Stops at whichever comes first, a full screen or the end of the list; rows are 20
            // pixels apart from y 56, and the number shown is entryIndex+1.
            for (int row = 0; row < visibleRows && row + scrollIndex < totalEntries; row++)
            {
                int entryIndex = row + scrollIndex;
                // Draw rank number
                drawNumberText(String.valueOf(entryIndex + 1), 10, yStart + row * 20, 7, 0, numberImage, g);

                // Draw name with its middle part masked
                String maskedName = rankEntries[entryIndex << 1].substring(0, 4) + "****"
                		+ rankEntries[entryIndex << 1].substring(rankEntries[entryIndex << 1].length() - 3, rankEntries[entryIndex << 1].length());
                // The name keeps its first four and last three characters around "****", so
                // "12345678901" becomes "1234****901"; a name shorter than four characters makes
                // substring throw. Characters other than digits, including the asterisks, are
                // drawn with glyph 10 of the strip.
                drawNumberText(maskedName, 30, yStart + row * 20, 7, 0, numberImage, g);

                // Draw score
                String scoreText = rankEntries[(entryIndex << 1) + 1];
                // Right-aligned with 8 pixels per character, although glyphs step by 7; "1250" on
                // a 240-pixel-wide screen starts at 240-32-10=198.
                int scoreWidth = 8 * scoreText.length();
                drawNumberText(scoreText, GameCanvas.screenWidth - scoreWidth - 10, yStart + row * 20, 7, 0, numberImage, g);
            }
            // Draw scroll arrows
            drawArrows(g, canScrollDown(), canScrollUp(), yStart + visibleRows * 20 - 5);

            // Draw own rank info
            int ownRank = Integer.parseInt(rankEntries[totalEntries << 1]);
            // The player's own rank is parsed from the last pair. Above 0, it is drawn in red
            // after labels[5], with the own score drawn in glyphs at the right; otherwise
            // labels[8] is shown.
            g.setColor(0xFF0000);
            g.setFont(the_inc_machine.font);
            int ownScoreWidth = 8 * rankEntries[(totalEntries << 1) + 1].length();
            if (ownRank > 0)
            {
                g.drawString(labels[5] + rankEntries[totalEntries << 1], 20, GameCanvas.screenHeight - 45, Graphics.TOP | Graphics.LEFT);
                drawNumberText(rankEntries[(totalEntries << 1) + 1], GameCanvas.screenWidth - ownScoreWidth - 10, GameCanvas.screenHeight - 43, 7, 0, numberImage, g);
            } else
            {
            	g.drawString(labels[8], 20, GameCanvas.screenHeight - 45, Graphics.TOP | Graphics.LEFT);
            }
        } else
        {
            // With no list at all, labels[7] is centred on the screen.
            GameCanvas.drawString(g, labels[7], (GameCanvas.screenWidth - GameCanvas.textWidth(g, labels[7])) >> 1, GameCanvas.screenHeight >> 1);
        }
    }

    private static void drawArrows(Graphics g, boolean showDown, boolean showUp, int y)
    {
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Arrow size
        int arrSize = 4;
        int centerX = GameCanvas.screenWidth >> 1;
        int yPos = y;

        if (showDown)
        {
            // Draw down arrow
            for (int i = 0; i < arrSize; i++)
            {
                int xStart = centerX - 10;
                g.drawLine(xStart + i, yPos + i, xStart + i + ((arrSize << 1) - 1) - i * 2, yPos + i);
            }
        }
        if (showUp)
        {
            // Draw up arrow
            for (int i = 0; i < arrSize; i++)
            {
                int xStart = centerX + 3;
                g.drawLine(xStart + ((arrSize - 1) - i), yPos + i, xStart + ((arrSize - 1 - i)) + i * 2, yPos + i);
            }
        }
    }

    /**
     * True while entries remain below the window; with 11 visible rows and 15 entries, scrollIndex
     * can grow to 4, since 4+11=15 stops it.
     */
    private static boolean canScrollDown()
    {
        if (scrollIndex + visibleRows < totalEntries)
        {
            return true;
        }
        return false;
    }

    private static boolean canScrollUp()
    {
        if (scrollIndex > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * The strip image holds glyphs charWidth wide side by side: digit d at offset d*charWidth, and
     * any other character at glyph 10. For each character, the clip is set to one cell and the
     * whole strip is drawn shifted left so only that glyph shows; '3' at x 10 with width 7 clips
     * 10 to 16 and draws the strip at 10-21=-11. The clip is left on the last cell, and drawArrows
     * and the next paint set it back to the full screen.
     */
    private static void drawNumberText(String text, int x, int y, int charWidth, int spacing, Image image, Graphics g)
    {
        int length = text.length();
        int digit = 0;
        int imgHeight = image.getHeight();

        for (int i = 0; i < length; i++)
        {
            digit = text.charAt(i) - '0';
            if (digit < 0 || digit > 9)
            {
                digit = 10;
            }
            g.setClip(x + i * (charWidth + spacing), y, charWidth, imgHeight);
            g.drawImage(image, x - digit * charWidth + i * (charWidth + spacing), y,Graphics.TOP | Graphics.LEFT);
        }
    }
}
