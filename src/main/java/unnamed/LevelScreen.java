/*
 * Runs one level of a placement puzzle: loadLevel reads a level resource into a circular entity
 * list with a sentinel head, the player takes hidden pieces from a carousel and moves, rotates or
 * resizes them on an 8-pixel grid under collision and map-bound checks, then a timed turn runs and
 * every goal-flagged entity is checked. update and paint both switch on one numbered state, and
 * the state field is only assigned in setState, which rebuilds menus, texts and soft-key markers
 * on entry. While the pause menu is open it takes all input ahead of the state machine. Camera
 * position, progress, ranks and unlocks are static fields; the camera is clamped at the end of
 * update and handed to GameCanvas.setCamera, and progress is written through
 * GameCanvas.saveRecord.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 关卡主循环屏幕类 - 管理单个关卡内的所有游戏逻辑
public final class LevelScreen
{
    /**
     * update and paint both branch on this value, and paint treats any value below 4 as the
     * pre-turn phase in which goal entities get the target arrow sprite.
     */
    private int state; // 当前游戏状态（如：放置、运动、结算等）
    private Image markerImage; // 标记图片资源
    public boolean tutorialMode; // 是否为教程模式
    private Image overlayImage; // 覆盖层图片（用于菜单等）
    private Animator arrowSprites; // 左右箭头精灵
    private Animator targetArrow; // 目标上方的标记精灵
    private Image blockedImage; // 阻挡标记图片
    private Image rotateImage; // 旋转按钮图片
    private Image sizeHImage; // 横向尺寸按钮图片
    private Image sizeVImage; // 纵向尺寸按钮图片
    /**
     * The sentinel has type -1 and is never updated or drawn. Logic loops walk prev starting from
     * entityList.prev, which visits entities in load order; paint walks next, so it draws them in
     * the reverse order.
     */
    public Entity entityList; // 实体链表头节点（循环链表）
    /**
     * The piece the player acts on in states 1 and 3, or null when nothing is deployed. State 1
     * browses to it, state 3 moves, resizes and rotates it, and the camera follows it on scrolling
     * axes.
     */
    private Entity selectedEntity; // 当前正在操作的实体
    /**
     * Set to the piece being moved when it overlaps a visible entity, leaves the map or, in the
     * tutorial, strays from its origin. It is cleared at the start of each movement check and on
     * cancel, and paint uses it to pick the red blocked look or the blue normal one.
     */
    private Entity blockedEntity; // 因碰撞而无法移动的实体
    /**
     * Rebuilt on entering state 1 from pieces with bit 0x20 and on entering state 2 from entities
     * with bit 0x10 or 0x40, in load order in both cases; menuIndex indexes it.
     */
    private Entity[] menuEntities; // 菜单中可选的实体数组
    private int menuIndex; // 当前菜单项索引
    /**
     * Grows the selection rectangle by this many pixels on every side. paint advances it once per
     * frame in states 1 and 3 and wraps it from 4 back to 0.
     */
    private int pulseFrame = 0; // 闪烁动画帧
    /**
     * paint toggles this every 400 ms in state 3 to choose which half of the two-frame button
     * images is shown.
     */
    private boolean flipFlag = false; // 翻转标志，用于按钮动画
    private long lastToggleTime; // 上次切换动画的时间
    /**
     * Loaded from maxTurns on entering state 4 and decremented once per update. The turn is judged
     * when it drops below zero, so a value of 60 gives 61 update calls, and pressing select sets
     * it to 0 so the turn ends on that same frame.
     */
    private int turnTimer; // 回合计时器
    private int maxTurns; // 回合总时长
    /**
     * Map size in pixels. Entity positions are fixed-point with 8 fractional bits, so bounds are
     * compared against mapWidth << 8; a 120-pixel map spans x values 0 to 30720.
     */
    public int mapWidth; // 地图宽度（像素）
    public int mapHeight; // 地图高度（像素）
    /**
     * Result of the last judged turn. It stays true after a win, so a replay started from state 10
     * skips the check and goes straight back to state 10 when the timer runs out. setState(7)
     * reads it to choose the banner.
     */
    private boolean solved; // 本回合是否过关
    /**
     * Set in state 8 only while the campaign has a further level; proceedNext reloads the list
     * when it is true.
     */
    private boolean hasNewLevel; // 是否包含下一关
    /**
     * Incremented on each entry to state 7 and held at 5. State 8 uses comboCount - 1 as the star
     * slot and the sprite part, so it must be at least 1 there; state 8 can only be reached after
     * state 7 has run.
     */
    private int comboCount; // 尝试次数（最多5）
    private Animator upgradePanel; // 面板边角装饰精灵
    /**
     * Rows 0 to 4 of the pause menu, 80 and 81 for the two confirmation pages, and 82 for the help
     * page. At 80 and above, up and down no longer move the highlight, and drawMenuPanel shows
     * messageLines instead of the rows.
     */
    private int menuOption; // 当前菜单选项
    /**
     * Soft-key markers that were in force when the pause menu opened; row 0 puts them back when
     * the game resumes.
     */
    private int savedRightMarker;
    private int savedLeftMarker; // 保存的当前状态，用于菜单返回
    public static boolean gamePaused; // 游戏暂停标志
    /**
     * Uses frame set 1 for a win and for state 10, and set 0 for a failed turn. Every use is
     * null-checked, so the banner still works without it.
     */
    private Animator actionButton; // 操作按钮精灵
    private String statusText; // 状态提示文本
    private Image splashImage; // 开场/提示图片
    private String[] messageLines; // 多行文本（教程提示等）
    /**
     * Every setState call clears this, and only the text-panel and result states set it again. It
     * gates both stepping and painting of StatusBar.introAnimator.
     */
    private boolean needsRedraw; // 是否显示底部提示精灵
    private Image panelImage; // 信息面板图片
    private Animator progressSprite; // 进度显示精灵
    private Animator stepSprite; // 步骤提示精灵
    /**
     * Absolute time one second after entering state 8; paint draws progressSprite only once
     * currentTime reaches it.
     */
    private long revealTime; // 结果面板延迟显示时间
    /**
     * True when the map plus its 8-pixel frame does not fit that axis of the view. In that case
     * the camera starts at -8, scrolls with held keys, follows the selected piece and is clamped
     * at the end of update. When false, the map is centred and the camera stays put.
     */
    public static boolean cameraClampX; // 摄像机在X轴是否可跟地图内容滚动
    public static boolean cameraClampY; // 摄像机在Y轴是否可跟地图内容滚动
    /**
     * World-to-screen offset: a point at world x is drawn at x - cameraX. It is negative when the
     * map is centred; a 120-pixel map on a 176-pixel screen gives cameraX = -28, which leaves 28
     * pixels of margin on each side.
     */
    public static int cameraX; // 摄像机X坐标（世界坐标系）
    public static int cameraY; // 摄像机Y坐标（世界坐标系）
    /**
     * setState(17) fills this with the level-score and total-score lines that state 17 draws.
     */
    public String[] resultLines = new String[2]; // 结果数据
    /**
     * Advanced on each state-18 paint. The length 3 + animTick / 4 % 4 makes the upload text grow
     * from 3 to 6 characters, one step every fourth frame, and then repeat.
     */
    public int animTick;
    /**
     * Indices 2 and 3 prefix the two result lines, 0 and 1 are drawn on the score page, and 0 and
     * 4 appear on the upload page, where 4 is cut to a growing prefix.
     */
    public static final String[] labels = {"\u79ef\u5206\u4e0a\u4f20", "\u4e0a\u4f20\u5f53\u524d\u5f97\u5206?",
            "\u5f53\u524d\u5f97\u5206:", "\u603b\u79ef\u5206:", "\u4e0a\u4f20\u4e2d..."};
    /**
     * Index 0 is drawn when ServerRequest.inProgress is true, and index 1 otherwise.
     */
    public static final String[] uploadResults = {"\u4e0a\u4f20\u6210\u529f", "\u4e0a\u4f20\u5931\u8d25"};
    /**
     * 0 is the campaign, and only the campaign records star counts and ranks, raises the limits
     * and advances levelNumber. Other values only set a bit in unlockMask and leave the level
     * screen after a win.
     */
    public static int playMode; // 游戏模式
    /**
     * Campaign progress. It is set to levelNumber after a campaign win, raising bestLevel along
     * with it, and resetStats clears it.
     */
    public static int currentLevel = 0;
    /**
     * Index of the level being played; its data is the triple starting at levelNumber * 3. State 8
     * advances it in campaign mode before proceedNext loads the next level. A value of 0 with
     * playMode 0 turns on the tutorial.
     */
    public static int levelNumber = 0;
    // 关卡数据，每三个一组 0:关卡资源, 1:简介文本, 2:回合时长
    public static int[] levelData = {155, 122, 80, 156, 127, 60, 157, 131, 60, 158, 126, 60, 159, 131, 60, 167, 140, 60, 168,
            131, 60, 162, 130, 60, 193, 137, 100, 189, 138, 60, 177, 132, 100, 166, 120, 80, 169, 131, 210, 170, 139,
            60, 188, 130, 60, 176, 120, 120, 160, 125, 60, 172, 120, 60, 171, 120, 80, 174, 120, 100, 161, 126, 60, 163,
            129, 80, 178, 120, 100, 164, 121, 60, 180, 141, 100, 165, 136, 60, 173, 134, 70, 175, 124, 100, 187, 141,
            80, 185, 135, 160, 186, 129, 100, 190, 128, 80, 224, 123, 180, 192, 120, 110, 221, 141, 220, 182, 126, 90,
            183, 126, 100, 194, 132, 280, 196, 131, 140, 184, 126, 100, 179, 131, 80, 191, 126, 120, 195, 136, 100, 206,
            132, 100, 207, 126, 100, 197, 134, 80, 198, 141, 100, 199, 132, 120, 200, 131, 120, 209, 130, 100, 215, 126,
            120, 216, 131, 120, 203, 122, 100, 204, 131, 130, 201, 127, 100, 211, 131, 100, 208, 131, 160, 210, 124,
            150, 202, 131, 170, 205, 122, 180, 214, 122, 160, 212, 131, 100, 213, 134, 160, 222, 129, 340, 220, 122,
            200, 217, 122, 240, 223, 126, 150, 218, 137, 60, 219, 128, 80, 225, 122, 160, 227, 123, 140, 181, 120, 120,
            230, 129, 160, 228, 131, 150, 231, 123, 280, 229, 130, 160, 232, 127, 280, 226, 122, 190, 233, 131, 200,
            234, 133, 220};
    /**
     * A nonzero value after state 8 means something new was earned. Leaving the score page then
     * goes through state 9, which lists one line per set bit.
     */
    private int rewardFlags; // 新纪录标志位 (1, 2, 4)
    public static int bestLevel = 0; // 最高关卡进度
    /**
     * Highest rank reached, from 0 up to the 20 that setState(8) allows. State 9 shows it as a
     * letter, with rank 1 as 'A' and rank 3 as 'C'.
     */
    public static int bestScore = 0; // 最佳评级
    /**
     * Bit levelNumber - 60 is set when a level at index 60 or above is won outside the campaign;
     * index 62 sets bit 2, value 4.
     */
    public static int unlockMask = 0; // 额外关卡完成掩码
    /**
     * Highest unlocked entries of StatusBar.trackIds and themeIds. State 8 raises them to rank +
     * 1, never beyond the length of each table.
     */
    public static int trackLimit = 1;
    public static int themeLimit = 1;
    /**
     * starRatings[k] counts campaign wins that took k + 1 judged turns, and index 4 also covers
     * wins that took five or more. The score in state 8 weights index 0 by 3, indices 1 to 3 by 2,
     * and index 4 by 0.
     */
    public static int[] starRatings = new int[5]; // 星级计数
    // 道具类型到字符串ID的映射
    public static int[] typeToString = {64, 96, -1, 99, 73, 96, 99, 67, 68, -1, 85, 89, 90, 66, 69, 70, 77, 71, 101, 102, 78, 81,
            100, 80, -1, 87, 87, 87, 65, 88, -1, -1, 72, 76, 82, -1, 83, 84, 86, 91, 92, 94, 97, -1, 75, 79, 95, 74, 93,
            98};
    /**
     * Position of the resetIterator and nextEntity walk. Because it is shared, only one such walk
     * can run at a time.
     */
    private Entity iterCursor; // 遍历用游标
    /**
     * Created on first use with one slot per key pair; getString fills a slot the first time its
     * text is requested.
     */
    public String[] cachedStrings; // 字符串缓存
    /**
     * Pairs of text id and cache slot. For example, 153 maps to slot 2, so the pause menu fetches
     * that text once and reuses it on every frame.
     */
    public int[] stringKeys = {117, 0, 119, 1, 153, 2, 106, 3, 105, 4, 104, 5, 63, 6, 112, 7}; // 字符串ID到缓存槽位的映射

    /**
     * Does nothing while GameCanvas.paused is set. Otherwise it clears campaign progress and star
     * counts but keeps bestLevel, bestScore, the two limits and unlockMask.
     */
    public static void resetStats()
    {
        if (GameCanvas.paused) { return; }
        currentLevel = 0; // 清空当前关卡通关记录
        for (int index = 0; index < starRatings.length; index++)
        {
            starRatings[index] = 0;
        }
    }

    /**
     * Raises every progress value to the ceiling the rest of the class checks against: 60 is where
     * campaign progression stops, 20 is the top rank setState(8) accepts, and the two limits cover
     * the whole track and theme tables.
     */
    public static void initLimits()
    {
        bestLevel = 60;
        bestScore = 20;
        themeLimit = StatusBar.themeIds.length;
        trackLimit = StatusBar.trackIds.length;
    }

    // 加载所有图片资源
    public final void loadImages()
    {
        // update steps targetArrow, and paint uses arrowSprites, upgradePanel and progressSprite
        // without null checks, so this must run before either of them. overlayImage, splashImage,
        // panelImage, actionButton and stepSprite are tested for null where they are used and are
        // replaced by drawn rectangles or skipped.
        blockedImage = Assets.loadImage(362);
        rotateImage = Assets.loadImage(363);
        sizeHImage = Assets.loadImage(364);
        sizeVImage = Assets.loadImage(365);
        Assets.loadImage(366);
        upgradePanel = new Animator(384, 294);
        arrowSprites = new Animator(360, 287);
        targetArrow = new Animator(361, 288);
        // The target arrow always uses animation 0, and update steps it on every unpaused frame.
        targetArrow.init(0);
        markerImage = Assets.loadImage(358);
        overlayImage = Assets.loadImage(359);
        panelImage = Assets.loadImage(376);
        progressSprite = new Animator(382, 292);
        stepSprite = new Animator(383, 293);
        actionButton = new Animator(379, 289);
        splashImage = Assets.loadImage(372);

        // Music starts only after the images are in memory, on the currently chosen track.
        StatusBar.selectTrack(StatusBar.trackIndex);
        GameCanvas.playMusic(0, true);
    }

    /**
     * 初始化并开始当前关卡。
     * 加载新关卡实体、场景布局等，进入关卡介绍状态（状态5）。
     */
    public final void startLevel()
    {
        // The old list is replaced here rather than emptied; proceedNext calls clearEntities
        // before this, so the old entities are removed first.
        selectedEntity = null;
        // A fresh sentinel of type -1 linked to itself is the empty ring that loadLevel appends
        // to.
        entityList = new Entity(-1);
        entityList.next = entityList.prev = entityList;

        // System.gc asks the VM to collect before and after the load, when the dropped list and
        // the parsing objects are no longer referenced.
        System.gc();
        loadLevel(levelData[levelNumber * 3]);
        System.gc();

        // maxTurns is the third value of the triple. comboCount and rewardFlags start at 0, so the
        // first judged turn makes comboCount 1.
        maxTurns = levelData[levelNumber * 3 + 2];
        comboCount = 0;
        rewardFlags = 0;
        GameCanvas.attempts = 0;
        hasNewLevel = false;
        solved = false;
        gamePaused = false;

        // Only the campaign's first level takes the guided path 5, 6, 2, 13, 3, 15, 16, 4. On that
        // path a placement must end on the marker drawn at the piece's level-file position.
        if (playMode == 0 && levelNumber == 0)
        {
            tutorialMode = true;
        }
        else
        {
            tutorialMode = false;
        }

        setState(5); // 进入关卡描述状态
    }

    /**
     * Undoes a turn in two backward walks over the list. Entities of types 30, 31, 35, 43, 50, 98
     * and 99 are removed. Every other entity goes back to originX/originY (its level-file spot, or
     * where its placement was last confirmed), gets savedLink back and loses bit 16, one of the
     * two bits that hide an entity from update, paint and nextEntity.
     */
    private void finishTurn()
    {
        // 把实体复位到记录的初始状态
        Entity current = entityList.prev;
        while (current != entityList)
        {
            switch (current.type)
            {
                case 30:
                case 31:
                case 35:
                case 43:
                case 50:
                case 98:
                case 99:
                    // The walk continues from the removed entity's prev link.
                    current.remove();
                    break;
                default:
                    current.prevX = current.x = current.originX;
                    current.prevY = current.y = current.originY;
                    current.linkedEntity = current.savedLink;
                    current.flags &= ~16;
            }
            current = current.prev;
        }

        // Animation states are reset in a separate pass, only after every kept entity has its
        // position and link restored.
        current = entityList.prev;
        while (current != entityList)
        {
            switch (current.type)
            {
                case 30:
                case 31:
                case 35:
                case 43:
                case 50:
                case 98:
                case 99:
                    break;
                default:
                    current.setAnimState( (byte) 0);
            }
            current = current.prev;
        }
    }

    /**
     * 将实体插入到头节点之后，遍历时最后访问到。
     * @param item 要添加的实体。
     */
    public final void addEntity(Entity item)
    {
        // The item's own links are set first and then used to patch its neighbours, so these four
        // writes must stay in this order. loadLevel adds through this method, which leaves
        // entities in load order for backward walks from entityList.prev.
        item.next = entityList.next;
        item.prev = entityList;
        item.next.prev = item;
        item.prev.next = item;
    }

    /**
     * 将实体插入到头节点之前，遍历时最先访问到。
     * @param item 要添加的实体。
     */
    public final void addEntityFirst(Entity item)
    {
        // The same splice, done on the sentinel's prev side, so the new entity becomes
        // entityList.prev, where every backward walk starts.
        item.next = entityList;
        item.prev = entityList.prev;
        item.next.prev = item;
        item.prev.next = item;
    }

    /**
     * Calls remove on each entity while walking backward from the first-loaded one, then links the
     * sentinel to itself so the ring reads as empty.
     */
    public final void clearEntities()
    {
        Entity current;
        for (current = entityList.prev; current != entityList; current = current.prev)
        {
            current.remove();
        }
        entityList.next = entityList.prev = entityList;
    }

    // 从指定关卡取出实体，载入
    private void loadLevel(int levelIndex)
    {
        // Reads, in order, the map width and height, an entity count, and then for each entity: a
        // type byte, x and y shorts, shape, flags, a link short, a payload length and that many
        // payload bytes. Each record is read in full even when its type is 51 or more and skipped,
        // which keeps the next record aligned.
        try
        {
            Assets reader = new Assets(levelIndex);
            // 加载场景大小
            mapWidth = reader.readShort();
            mapHeight = reader.readShort();
            // 加载场景实体
            short entityCount = reader.readShort();
            for (int index = 0; index < entityCount; index++)
            {
                int type = reader.readUnsignedByte();
                short x = reader.readShort();
                short y = reader.readShort();
                byte shape = reader.readByte();
                int flags = reader.readUnsignedByte();
                short linkedId = reader.readShort();
                short payloadSize = reader.readShort();
                byte[] payload = null;
                // A zero length leaves payload null rather than an empty array.
                if (payloadSize != 0)
                {
                    payload = new byte[payloadSize];
                    reader.read(payload);
                }
                // 只处理类型小于51的实体
                if (type < 51)
                {
                    // Sprites are loaded only for the types that appear in the level.
                    Sprite.SPRITES[type].load();

                    // 必要的附加实体
                    switch (type)
                    {
                        // Types 14, 32, 33, 34, 37, 40 and 41 also need sprites of type 30, 31, 35
                        // or 43 loaded with them; finishTurn removes entities of those four types
                        // when a turn is undone.
                        case 14:
                        case 33:
                        case 34:
                        case 41:
                            Sprite.SPRITES[30].load();
                            break;
                        case 32:
                        case 37:
                            Sprite.SPRITES[35].load();
                            break;
                        case 40:
                            Sprite.SPRITES[30].load();
                            Sprite.SPRITES[31].load();
                            Sprite.SPRITES[43].load();
                            break;
                    }

                    Entity entity;
                    // 创建实体
                    entity = new Entity(type);
                    // Level coordinates are whole pixels and are stored in fixed point with 8
                    // fractional bits, so x 40 becomes 10240.
                    entity.x = x << 8;
                    entity.y = y << 8;
                    entity.flags = flags;
                    entity.payload = payload;
                    entity.shape = shape;
                    // The link index is parked in hops until every entity is in the list. The byte
                    // cast keeps only values from -1 to 127 unchanged.
                    entity.hops = (byte) linkedId;
                    addEntity(entity);
                }
            }

            // 引用联结实体
            Entity current;
            Entity linked;
            // Resolves each link index to an entity by counting in load order from the
            // first-loaded entity: index 0 is that entity and index 2 is the third kept record.
            // Skipped records of type 51 or more are not counted. The count is used up in place,
            // so afterwards hops is 0 for linked entities and -1 for the rest.
            current = entityList.prev;
            while (current != entityList)
            {
                if (current.hops != -1)
                {
                    linked = entityList.prev;
                    while (current.hops != 0)
                    {
                        linked = linked.prev;
                        current.hops--;
                    }
                    current.linkedEntity = linked;
                }
                current = current.prev;
            }

            // 记录原状态
            current = entityList.prev;
            while (current != entityList)
            {
                current.originX = current.x;
                current.originY = current.y;
                current.savedLink = current.linkedEntity;
                current.setAnimState( (byte) 0);
                current = current.prev;
            }

        }
        catch (Exception ex)
        {
        }

        // An exception from the reader ends loading without any message, and the camera setup
        // below runs either way. If the map plus its two 8-pixel borders fills the width,
        // scrolling is enabled and the view starts at the left border. Otherwise the map is
        // centred: screenWidth 176 and mapWidth 120 give cameraX -28. Shift binds more loosely
        // than minus, so the difference is halved before it is negated.
        if (GameCanvas.screenWidth <= mapWidth + 16)
        {
            cameraClampX = true;
            cameraX = -8;
        }
        else
        {
            cameraClampX = false;
            cameraX = -(GameCanvas.screenWidth - mapWidth >> 1);
        }
        // The vertical test uses the height above the status bar: screenHeight 208, barHeight 20
        // and mapHeight 160 leave 28 spare pixels, so cameraY becomes -14.
        if (GameCanvas.screenHeight - StatusBar.barHeight <= mapHeight + 16)
        {
            cameraClampY = true;
            cameraY = -8;
        }
        else
        {
            cameraClampY = false;
            cameraY = -(GameCanvas.screenHeight - StatusBar.barHeight - mapHeight >> 1);
        }
    }

    /**
     * Starts a nextEntity walk at the sentinel.
     */
    public final void resetIterator() { iterCursor = entityList; }

    /**
     * Moves the shared cursor backward, skipping entities with bit 0x10 or 0x40, and returns null
     * when the cursor comes back to the sentinel. A further call then starts over from the first
     * entity.
     */
    public final Entity nextEntity()
    {
        do
        {
            iterCursor = iterCursor.prev;
        } while ( (iterCursor.flags & 0x50) != 0 && iterCursor != entityList);
        if (iterCursor != entityList)
        {
            return iterCursor;
        }
        return null;
    }

    /**
     * Stateless form of nextEntity: returns the next visible entity after current in load order,
     * or null at the end. Passing entityList gives the first visible entity.
     */
    public final Entity nextEntityAfter(Entity current)
    {
        do
        {
            current = current.prev;
        } while ( (current.flags & 0x50) != 0 && current != entityList);
        if (current != entityList)
        {
            return current;
        }
        return null;
    }

    /**
     * 设置游戏状态机的状态。
     * 每个状态对应游戏循环中的不同行为模式。
     * 此方法还负责在状态切换时初始化该状态所需的UI元素和输入处理。
     * @param newState 新状态码，如1为菜单选择，2为移动菜单，4为倒计时等。
     */
    private void setState(int newState)
    {
        // Every change first hides both soft-key markers and the intro animation, and each case
        // then turns on what it needs. Only states 1 to 4 set leftMarker to 2, which is what lets
        // update open the pause menu. State 18 has no case, so entering it only clears the
        // markers.
        StatusBar.leftMarker = -1;
        StatusBar.rightMarker = -1;
        needsRedraw = false;
        state = newState;
        switch (state)
        {
            case 1: // 在已部署实体间切换
                StatusBar.leftMarker = 2;
                // With no deployed piece, only the left marker is shown and menuEntities keeps its
                // previous contents.
                if (selectedEntity == null) { return; }
                StatusBar.rightMarker = 0;
                // Two passes count and then fill the array of deployed pieces (bit 0x20). The
                // search that follows has no bound, so selectedEntity must carry bit 0x20 whenever
                // this state is entered with a selection.
                int count = 0;
                Entity current = entityList.prev;
                while (current != entityList)
                {
                    if ( (current.flags & 32) != 0)
                    {
                        count++;
                    }
                    current = current.prev;
                }
                menuEntities = new Entity[count];
                int fill = 0;
                current = entityList.prev;
                while (current != entityList)
                {
                    if ( (current.flags & 32) != 0)
                    {
                        menuEntities[fill++] = current;
                    }
                    current = current.prev;
                }
                menuIndex = 0;
                while (menuEntities[menuIndex] != selectedEntity)
                {
                    menuIndex++;
                }
                break;
            case 2: // 选择实体待移动
                menuIndex = 0;
                // 计算可移动实体数
                count = 0;
                // Collects every entity hidden by bit 0x10 or 0x40, which are the pieces not on
                // the map, and puts each back to its default orientation for the carousel. Pieces
                // with any of bits 0 to 2 lose their size, animState and shape, while type 50 only
                // has its size reset.
                current = entityList.prev;
                while (current != entityList)
                {
                    if ( (current.flags & 80) != 0)
                    {
                        count++;
                    }

                    current = current.prev;
                }
                menuEntities = new Entity[count];
                fill = 0;
                current = entityList.prev;
                while (current != entityList)
                {
                    if ( (current.flags & 80) != 0)
                    {
                        // 重置方向
                        if ( (current.flags & 7) != 0)
                        {
                            current.setSize(0);
                            current.animState = 0;
                            current.shape = 0;
                        }
                        else if (current.type == 50)
                        {
                            current.setSize(0);
                        }
                        current.setAnimState( (byte) 0);

                        menuEntities[fill++] = current;
                    }
                    current = current.prev;
                }
                StatusBar.rightMarker = 0;
                StatusBar.leftMarker = 2;
                break;
            case 3: // 移动选中的实体
                // Type 50 is shown at size 1 while it is being moved and returns to size 0 when
                // the carousel is rebuilt.
                if (selectedEntity.type == 50)
                {
                    selectedEntity.setSize(1);
                }
                // Starts the 400 ms timer that paint uses to flip the button images.
                lastToggleTime = GameCanvas.currentTime();
                StatusBar.rightMarker = 0;
                StatusBar.leftMarker = 2;
                break;
            case 4: // 运行回合
                // Every visible entity gets animation state 1, which starts the turn; pieces still
                // in stock stay idle.
                current = entityList.prev;
                while (current != entityList)
                {
                    if ( (current.flags & 80) == 0)
                    {
                        current.setAnimState( (byte) 1);
                    }

                    current = current.prev;
                }
                turnTimer = maxTurns;
                StatusBar.rightMarker = 0;
                StatusBar.leftMarker = 2;
                break;
            case 5: // 进入关卡
                // The level's intro text id is the middle value of its triple.
                messageLines = GameCanvas.wrapText(Assets.loadString(levelData[levelNumber * 3 + 1]), 116);
                needsRedraw = true;
                StatusBar.rightMarker = 0;
                break;
            case 6:
                // 加载说明文本
                messageLines = GameCanvas.wrapText(Assets.loadString(144), 116);
                needsRedraw = true;
                break;
            case 7: // 结算回合
                if (solved)
                {
                    if (actionButton != null)
                    {
                        actionButton.init(1);
                    }
                    statusText = GameCanvas.getText(151);
                }
                else
                {
                    if (actionButton != null)
                    {
                        actionButton.init(0);
                    }
                    statusText = GameCanvas.getText(62);
                }

                // comboCount stops at 5 but GameCanvas.attempts keeps counting: a sixth judged
                // turn leaves comboCount at 5 and makes attempts 6.
                if (comboCount < 5)
                {
                    comboCount++;
                }
                GameCanvas.attempts++;
                StatusBar.rightMarker = 0;
                break;
            case 8: // 记录成绩
                if (playMode == 0)
                {
                    // 记录星级
                    starRatings[comboCount - 1]++;

                    // 计算得分
                    int score = 0;
                    // Weighted sum of the star counts: 3 per one-try win, 2 per win taking two to
                    // four tries, and nothing for five or more. Four one-try wins and three
                    // two-try wins give 12 + 6 = 18, so the rank is 18 / 6 = 3.
                    for (int i = 0; i < 5; i++) {
                        switch (i)
                        {
                            case 0: score += starRatings[i] * 3; break;
                            case 1:
                            case 2:
                            case 3: score += starRatings[i] * 2; break;
                            case 4: score += starRatings[i] * 0; break;
                        }
                    }
                    int rank = score / 6;
                    // 记录最高评级
                    if (rank > bestScore && rank <= 20)
                    {
                        bestScore = rank;
                        rewardFlags |= 1;
                    }
                    // trackLimit and themeLimit are compared against rank + 1, each bounded by the
                    // length of its own table.
                    rank++;
                    // Continuing the example, rank 3 becomes 4, which raises trackLimit from 1 to
                    // 4 and sets bit 2 only if trackIds has at least 4 entries.
                    if (rank > trackLimit && rank <= StatusBar.trackIds.length)
                    {
                        trackLimit = rank;
                        rewardFlags |= 2;
                    }
                    if (rank > themeLimit && rank <= StatusBar.themeIds.length) {
                        themeLimit = rank;
                        rewardFlags |= 4;
                    }
                    // 推进游戏记录
                    if (++levelNumber <= 60)
                    {
                        // Winning index 59 moves levelNumber to 60. That still updates
                        // currentLevel and bestLevel but leaves hasNewLevel false, so proceedNext
                        // shows the closing text of state 11.
                        currentLevel = levelNumber;
                        // 记录最大进度
                        if (bestLevel < currentLevel)
                        {
                            bestLevel = currentLevel;
                        }
                        if (levelNumber < 60)
                        {
                            hasNewLevel = true;
                        }
                    }
                }
                else
                {
                    // 记录额外关卡的完成情况
                    if (levelNumber >= 60)
                    {
                        // Outside the campaign, levelNumber is not advanced and hasNewLevel stays
                        // false, so proceedNext leaves the level screen.
                        unlockMask |= 1 << levelNumber - 60;
                    }
                }
                // Both record sets are saved in either mode.
                GameCanvas.saveRecord(1);
                GameCanvas.saveRecord(2);
                // The part and the frame set follow the try count: one try selects part 6, and
                // five tries select part 10.
                progressSprite.selectPart(6 + comboCount - 1);
                if (stepSprite != null)
                {
                    stepSprite.init(comboCount - 1);
                }
                revealTime = GameCanvas.currentTime() + 1000L;
                needsRedraw = true;
                StatusBar.rightMarker = 0;
                break;
            case 9:
                needsRedraw = true;
                StatusBar.rightMarker = 0;
                break;
            case 10:
                if (actionButton != null)
                {
                    actionButton.init(1);
                }
                statusText = GameCanvas.getText(114);
                StatusBar.rightMarker = 0;
                // State 10 sets leftMarker to 4 rather than 2, so the 0x40 key there goes to
                // scoring instead of opening the pause menu.
                StatusBar.leftMarker = 4;
                break;
            case 11:
                messageLines = GameCanvas.wrapText(Assets.loadString(51), 116);
                needsRedraw = true;

                StatusBar.rightMarker = 0;
                break;
            case 13:
                messageLines = GameCanvas.wrapText(Assets.loadString(145), 116);
                needsRedraw = true;
                StatusBar.rightMarker = 0;
                break;
            case 15:
                messageLines = GameCanvas.wrapText(Assets.loadString(147), 116);
                needsRedraw = true;
                StatusBar.rightMarker = 0;
                break;
            case 16:
                messageLines = GameCanvas.wrapText(Assets.loadString(146), 116);
                needsRedraw = true;
                break;
            case 17: // 显示成绩
                StatusBar.rightMarker = 0;
                StatusBar.leftMarker = 4;
                // levelScore is reset as soon as its line is built, so entering state 17 again
                // shows 0 for it. Both values are also written to standard output with tags.
                resultLines[0] = new StringBuffer().append(labels[2]).append(
                        GameCanvas.levelScore).toString();
                System.out.println("<m_s_curLevScore>" + GameCanvas.levelScore);
                resultLines[1] = new StringBuffer().append(labels[3]).append(
                        GameCanvas.totalScore).toString();
                System.out.println("<m_s_score>" + GameCanvas.totalScore);
                GameCanvas.levelScore = 0;
                break;
            case 19: // 成绩上传结果
                StatusBar.rightMarker = 0;
                break;
        }
    }

    /**
     * Moves the camera 16 pixels per frame, on scrolling axes only. Held bits 0x01 and 0x04 lower
     * cameraX and cameraY, 0x02 and 0x08 raise them, and the first bit of each pair wins when both
     * are held. No limits are applied here; update clamps the result at its end.
     */
    private static void adjustCameraByKeys()
    {
        if (cameraClampX)
        {
            if ( (GameCanvas.heldKeys & 0x01) != 0)
            {
                cameraX -= 16;
            } else

            if ( (GameCanvas.heldKeys & 0x02) != 0)
            {
                cameraX += 16;
            }
        }
        if (cameraClampY)
        {
            if ( (GameCanvas.heldKeys & 0x04) != 0)
            {
                cameraY -= 16;

            } else

            if ( (GameCanvas.heldKeys & 0x08) != 0)
            {
                cameraY += 16;
            }
        }
    }

    /**
     * Up and down wrap the highlight over rows 0 to 4 and are ignored on the pages at 80 and
     * above. Select acts on the current value: row 0 resumes and restores the saved markers, row 1
     * toggles music and saves record 1, rows 2 to 4 open pages 82, 80 and 81, pages 80 and 81 ask
     * GameCanvas for another screen, and page 82 returns to row 2. Key 0x40 backs out of pages 80
     * and 81 to rows 3 and 4.
     */
    private void handleMenuInput()
    {
        // 处理关卡内菜单输入
        if (menuOption < 80)
        {
            if ((GameCanvas.pressedKeys & 0x04) != 0)
            { // 上
                menuOption--;
                if (menuOption < 0)
                {
                    menuOption = 4;
                }
            }
            else if ((GameCanvas.pressedKeys & 0x08) != 0) {
                // 下
                menuOption++;
                if (menuOption > 4)
                {
                    menuOption = 0;
                }
            }

        }

        if ((GameCanvas.pressedKeys & 0x0030) != 0) {
            // Each select press first shows only the right marker; rows 3 and 4 then add
            // leftMarker 4 for the back key of their confirmation page.
            StatusBar.rightMarker = 0;
            StatusBar.leftMarker = -1;
            switch (menuOption)
            {
                case 0:
                    // 继续游戏
                    StatusBar.rightMarker = savedRightMarker;
                    StatusBar.leftMarker = savedLeftMarker;
                    GameCanvas.resumeMusic();
                    gamePaused = false;
                    GameCanvas.clearPaused();
                    break;
                case 1:
                    GameCanvas.setMusic(! GameCanvas.musicOn);
                    GameCanvas.saveRecord(1);
                    break;
                    // 进入帮助页面
                case 2:
                    messageLines = GameCanvas.wrapText(
                        new StringBuffer().append(Assets.loadString(104)).append(GameCanvas.getText(153)).append("\n\n").append(Assets.loadString(levelData[levelNumber * 3 + 1])).toString(), 116);
                    menuOption = 82;
                    break;
                case 3:
                    messageLines = GameCanvas.wrapText(new StringBuffer().append(Assets.loadString(149)).append("\n\n").append(Assets.loadString(52)).toString(),
                        116);
                    StatusBar.leftMarker = 4;
                    menuOption = 80;
                    break;
                case 4:
                    messageLines = GameCanvas.wrapText(new StringBuffer().append(Assets.loadString(149)).append("\n\n").append(Assets.loadString(113)).toString(),
                        116);
                    StatusBar.leftMarker = 4;
                    menuOption = 81;
                    break;
                case 80:
                    GameCanvas.requestedState = 1;
                    GameCanvas.startState = 7;
                    break;
                case 81:
                    GameCanvas.requestedState = 4;
                    break;
                    // 从帮助页面返回
                case 82:
                    menuOption = 2;
                    break;
            }
        } else if ((GameCanvas.pressedKeys & 0x0040) != 0) {
            // 从确认页面返回菜单
            StatusBar.rightMarker = 0;
            StatusBar.leftMarker = -1;
            switch (menuOption)
            {
                case 80:
                    menuOption = 3;
                    break;
                case 81:
                    menuOption = 4;
                    break;
            }
        }
    }

    /**
     * 进入下一关，或结束当前流程
     */
    private void proceedNext()
    {
        // levelNumber was already advanced in state 8, so startLevel loads the next triple once
        // the old entities are removed.
        if (hasNewLevel)
        {
            clearEntities();
            startLevel();
        }
        else
        {
            // With no further level, the campaign shows its closing text, while other modes hand
            // control to GameCanvas state 1 with startState 15.
            if (playMode == 0)
            {
                setState(11);
            }
            else
            {
                GameCanvas.requestedState = 1;
                GameCanvas.startState = 15;
            }
        }
    }

    /**
     * 每帧逻辑更新，处理输入、状态机和摄像机。
     */
    public final void update()
    {
        // The pause menu can only open while leftMarker is 2, which only states 1 to 4 set.
        // Because gamePaused is checked right after this, the menu handler sees the same 0x40
        // press, which at menuOption 0 only sets the markers again.
        if (StatusBar.leftMarker == 2 && (GameCanvas.pressedKeys & 0x40) != 0)
        {
            GameCanvas.pauseMusic();
            gamePaused = true;
            menuOption = 0;
            // 记录当前状态
            savedRightMarker = StatusBar.rightMarker;
            savedLeftMarker = StatusBar.leftMarker;
            StatusBar.rightMarker = 0;
            StatusBar.leftMarker = -1;
            GameCanvas.startPause();
        }
        // 暂停时只处理菜单输入
        if (gamePaused)
        {
            // While paused, nothing else runs: no entity updates, no camera clamp and no setCamera
            // call.
            handleMenuInput();
            return;
        }

        // Stepping is gated by the same flag that paint uses to draw the intro animation.
        if (needsRedraw && StatusBar.introAnimator != null)
        {
            StatusBar.introAnimator.step();
        }
        targetArrow.step();

        switch (state)
        {
            case 1: // 在已部署实体间切换
                // Key 0x100 opens the stock carousel and 0x80 starts the turn. Both take priority
                // over browsing, which needs a deployed piece.
                adjustCameraByKeys();
                if ( (GameCanvas.pressedKeys & 0x0100) != 0)
                {
                    setState(2);
                }
                else if ( (GameCanvas.pressedKeys & 0x80) != 0)
                {
                    setState(4);
                }
                else if (selectedEntity != null)
                {
                    // 可选实体循环
                    boolean valid = false;
                    // Browsing wraps both ways, so from index 0 the back key selects the last
                    // deployed piece. The camera then jumps to centre the new choice on scrolling
                    // axes, and the final clamp keeps it inside the frame.
                    if ( (GameCanvas.pressedKeys & 0x600) != 0)
                    {
                        menuIndex--;
                        if (menuIndex < 0)
                        {
                            menuIndex = menuEntities.length - 1;
                        }
                        valid = true;
                    }
                    else if ( (GameCanvas.pressedKeys & 0x2800) != 0)
                    {
                        menuIndex++; // 循环浏览
                        if (menuIndex == menuEntities.length)
                        {
                            menuIndex = 0;
                        }
                        valid = true;
                    }
                    else if ((GameCanvas.pressedKeys & 0x0030) != 0)
                    {
                        setState(3);
                    }
                    if (valid)
                    {
                        selectedEntity = menuEntities[menuIndex];
                        if (cameraClampX)
                        {
                            cameraX = (selectedEntity.x >> 8) - (GameCanvas.screenWidth >> 1);
                        }
                        if (cameraClampY)
                        {
                            cameraY = (selectedEntity.y >> 8) - (GameCanvas.screenHeight >> 1);
                        }
                    }
                }

                break;

            case 2: // 选择要放置的实体
                // Browsing compares pressedKeys for equality, so it only reacts to a lone press,
                // and it stops at either end instead of wrapping.
                if (GameCanvas.pressedKeys == 0x01 && menuIndex > 0)
                { // 实体索引向前
                    menuIndex--;
                }
                else if (GameCanvas.pressedKeys == 0x02
                    && menuIndex < menuEntities.length - 1)
                { // 实体索引向后
                    menuIndex++;
                }
                else if ( (GameCanvas.pressedKeys & 0x0030) != 0)
                {
                    // With an empty stock, select returns to state 1 without picking anything.
                    if (menuEntities.length == 0)
                    {
                        setState(1);
                        break;
                    }
                    selectedEntity = menuEntities[menuIndex]; // 选定实体
                    // 放在屏幕中心，对齐到8像素网格
                    int actualX = cameraX + (GameCanvas.screenWidth >> 1);
                    int actualY = cameraY + (GameCanvas.screenHeight >> 1);
                    int roundedX = actualX - actualX % 8;
                    int roundedY = actualY - actualY % 8;
                    selectedEntity.x = roundedX << 8;
                    selectedEntity.y = roundedY << 8;
                    // 标记为已部署
                    selectedEntity.flags &= ~0x40;
                    selectedEntity.flags |= 0x20;
                    if (tutorialMode)
                    {
                        setState(13);
                    }
                    else
                    {
                        setState(3);
                    }
                }
                else if (GameCanvas.pressedKeys == 256)
                {
                    setState(1);
                }
                break;

            case 3:
                // Key 2048 pressed alone cancels the placement: the piece goes back to the stock,
                // and the first deployed piece in load order, or null, becomes the selection.
                if (GameCanvas.pressedKeys == 2048)
                {
                    // 取消部署，改为选中第一个已部署实体
                    blockedEntity = null;
                    selectedEntity.flags &= ~0x20;
                    selectedEntity.flags |= 0x40;
                    selectedEntity = null;
                    Entity current = entityList.prev;
                    while (current != entityList
                        && selectedEntity == null)
                    {
                        if ( (current.flags & 0x20) != 0)
                        {
                            selectedEntity = current;
                        }
                        current = current.prev;
                    }
                    setState(1);
                }
                else if (GameCanvas.pressedKeys == 512)
                {
                    // Resize needs bit 0x02 and rotate needs bit 0x01 or 0x04. Frames that resize
                    // or rotate skip the collision pass, which runs again on the next frame.
                    if ( (selectedEntity.flags & 0x02) != 0)
                    {
                        selectedEntity.resize();
                    }
                }
                else if (GameCanvas.pressedKeys == 1024)
                {
                    if ( (selectedEntity.flags & 0x05) != 0)
                    {
                        selectedEntity.rotate();
                    }
                }
                else
                { // 移动选中的实体
                    // Moves one 8-pixel step (2048 in fixed point) per frame in one direction, and
                    // only if the sprite edge stays inside the map. On a 120-pixel map, the right
                    // edge must be at 112 pixels or less before a move right.
                    if ( (GameCanvas.heldKeys & 0x01) != 0)
                    {
                        if (selectedEntity.x - selectedEntity.halfWidth >= 2048)
                        {
                            selectedEntity.x -= 2048;
                        }
                    }
                    else if ( (GameCanvas.heldKeys & 0x02) != 0)
                    {
                        if (selectedEntity.x + selectedEntity.halfWidth <= mapWidth - 8 << 8)
                        {
                            selectedEntity.x += 2048;
                        }
                    }
                    else if ( (GameCanvas.heldKeys & 0x04) != 0)
                    {
                        if (selectedEntity.y - selectedEntity.halfHeight >= 2048)
                        {
                            selectedEntity.y -= 2048;
                        }
                    }
                    else if ( (GameCanvas.heldKeys & 0x08) != 0)
                    {
                        if (selectedEntity.y + selectedEntity.halfHeight <= mapHeight - 8 << 8)
                        {
                            selectedEntity.y += 2048;
                        }
                    }
                    // Type 1 is tested through its two hitboxes, so they are moved to match its
                    // new position first.
                    if (selectedEntity.type == 1)
                    {
                        selectedEntity.placeHitboxes();
                    }
                    // 检查与其他实体的碰撞
                    blockedEntity = null;
                    // Collision is rechecked on every frame, even without movement, against each
                    // visible entity with a sprite other than the piece itself, through
                    // GameCanvas.level's shared iterator. A type 1 piece also ignores its own
                    // hitboxes.
                    boolean collision = false;
                    GameCanvas.level.resetIterator();
                    Entity target;
                    while ((target = GameCanvas.level.nextEntity()) != null)
                    {
                        if (selectedEntity != target && target.sprite != null)
                        {
                            if (selectedEntity.type == 1)
                            {
                                // 类型1只检查其两个碰撞盒
                                if (target != selectedEntity.leftHitbox
                                    && target != selectedEntity.rightHitbox)
                                {
                                    if (selectedEntity.leftHitbox.collidesWith(target)
                                    || selectedEntity.rightHitbox.collidesWith(target))
                                    {
                                        collision = true;
                                    }
                                }
                            }
                            else if (selectedEntity.collidesWith(target))
                            {
                                collision = true;
                            }
                        }
                    }
                    // 防止将实体移动到边界外
                    if (selectedEntity.x - selectedEntity.halfWidth < 0)
                    {
                        collision = true;
                    }
                    else if (selectedEntity.x + selectedEntity.halfWidth > mapWidth << 8)
                    {
                        collision = true;
                    }
                    else if (selectedEntity.y - selectedEntity.halfHeight < 0)
                    {
                        collision = true;
                    }
                    else if (selectedEntity.y + selectedEntity.halfHeight > mapHeight << 8)
                    {
                        collision = true;
                    }
                    // In the tutorial, a spot more than 1024 (4 pixels) from the level-file
                    // position on either axis counts as blocked, so the piece must sit on its
                    // marker.
                    if (tutorialMode)
                    {
                        // 不允许移动过远
                        if (Math.abs(selectedEntity.x - selectedEntity.originX) > 1024
                        || Math.abs(selectedEntity.y - selectedEntity.originY) > 1024)
                        {
                            collision = true;
                        }
                    }
                    if (collision)
                    {
                        // While the piece is blocked, the right marker is hidden and select is not
                        // checked, so a blocked placement cannot be confirmed.
                        blockedEntity = selectedEntity;
                        StatusBar.rightMarker = -1;
                    }
                    else
                    {
                        if (tutorialMode)
                        {
                            // The tutorial moves on as soon as the piece reaches a legal spot,
                            // without a select press.
                            setState(15);
                        }
                        else if ((GameCanvas.pressedKeys & 0x0030) != 0)
                        {
                            // Confirming makes the current spot the piece's origin, so finishTurn
                            // returns it here after a failed turn.
                            selectedEntity.prevX = selectedEntity.originX = selectedEntity.x;
                            selectedEntity.prevY = selectedEntity.originY = selectedEntity.y;
                            setState(1);
                        }
                        StatusBar.rightMarker = 0;
                    }
                }

                // The selection can be null after a cancel with nothing deployed.
                if (selectedEntity != null)
                {
                    // 移动摄像机，追踪选中实体
                    if (cameraClampX)
                    {
                        cameraX = (selectedEntity.x >> 8) - (GameCanvas.screenWidth >> 1);
                    }
                    if (cameraClampY)
                    {
                        cameraY = (selectedEntity.y >> 8) - (GameCanvas.screenHeight >> 1);
                    }
                }
                break;

            case 4: // 运行回合
                adjustCameraByKeys();
                if ( (GameCanvas.pressedKeys & 0x0030) != 0)
                { // 立即结束回合
                    turnTimer = 0;
                }
                if (--turnTimer < 0)
                {
                    // The level passes when each goal entity (bit 0x80) is in mode 2 or has bit
                    // 16, and no goal of type 38 still has a linked entity. With no goal entities,
                    // the turn passes.
                    if (!solved)
                    {
                        solved = true;
                        Entity current = entityList.prev;
                        while (current != entityList)
                        {
                            if ( (current.flags & 0x80) != 0)
                            {
                                if (current.mode != 2 && (current.flags & 16) == 0)
                                {
                                    solved = false;
                                }
                                else if (current.type == 38 && current.linkedEntity != null)
                                {
                                    solved = false;
                                }
                            }
                            current = current.prev;
                        }
                        // setState(7) reads solved, so the check must be complete before this
                        // call.
                        setState(7);
                        if (solved)
                        {
                            // A win clears the entity cache, reports rank type 3 with this level,
                            // and saves record 3 when the level is beyond furthestLevel or no
                            // level is stored yet.
                            GameCanvas.clearEntitiesCache();
                            GameCanvas.setRankType(3);
                            GameCanvas.setRankLevel(levelNumber);
                            if (GameCanvas.furthestLevel < levelNumber
                                || GameCanvas.furthestLevel == 0)
                            {
                                GameCanvas.furthestLevel = levelNumber;
                                GameCanvas.saveRecord(3);
                            }
                        }
                    }
                    else
                    {
                        // A replay after a win returns to state 10 without judging again.
                        setState(10);
                    }
                }
                break;

            case 5: // 关卡介绍，确认后开始
                if ( (GameCanvas.pressedKeys & 0x0030) == 0)
                    break;
                // Records are flushed when the intro is dismissed and after each failed turn.
                GameCanvas.flushRecords();
                if (tutorialMode)
                {
                    setState(6);
                }
                else
                {
                    setState(1);
                }
                break;

            case 6:
                if ( (GameCanvas.pressedKeys & 0x0100) == 0)
                    break;
                setState(2); // 进入实体选择菜单
                break;

            case 7: // 回合结算
                adjustCameraByKeys();
                if (actionButton != null)
                {
                    actionButton.step();
                }
                if ( (GameCanvas.pressedKeys & 0x0030) != 0)
                {
                    // A win goes on to the replay-or-score choice of state 10; a failure resets
                    // the pieces and returns to arranging them.
                    if (solved)
                    {
                        setState(10);
                    }
                    else
                    {
                        finishTurn();
                        setState(1);
                        GameCanvas.flushRecords();
                    }
                }
                break;

            case 8: // 关卡完成
                if (stepSprite != null)
                {
                    stepSprite.step();
                }
                if ( (GameCanvas.pressedKeys & 0x0030) == 0)
                    break;
                setState(17);
                break;

            case 9: // 新纪录显示
                if ( (GameCanvas.pressedKeys & 0x0030) == 0)
                    break;
                proceedNext();
                break;

            case 10:
                adjustCameraByKeys();
                if (actionButton != null)
                {
                    actionButton.step();
                }
                // Select replays the winning arrangement from the start; 0x40 goes on to scoring.
                if ( (GameCanvas.pressedKeys & 0x0030) != 0)
                {
                    finishTurn();
                    setState(4);
                }
                else if ( (GameCanvas.pressedKeys & 0x0040) != 0)
                {
                    setState(8);
                }
                break;

            case 11:
                if ( (GameCanvas.pressedKeys & 0x0030) == 0)
                    break;
                // Closing the campaign hands control to GameCanvas state 1 with startState 10.
                GameCanvas.requestedState = 1;
                GameCanvas.startState = 10;
                break;
            case 13: // 教程确认部署的提示
                if ( (GameCanvas.pressedKeys & 0x30) == 0)
                    break;
                setState(3);
                break;
                // 教程提示
            case 15:
                if ( (GameCanvas.pressedKeys & 0x30) == 0)
                    break;
                setState(16);
                break;

            case 16:
                // The last tutorial page waits for the same 0x80 key that starts a turn from state
                // 1.
                if ( (GameCanvas.pressedKeys & 0x0080) == 0)
                    break;
                setState(4);
                break;

            case 17: // 成绩页面
                // Key 0x20 here clears PhoneNumberScreen.isSaved before showing the upload form. Key 0x40 skips
                // ahead to records or the next level.
                if ( (GameCanvas.pressedKeys & 0x0020) != 0) {
                    PhoneNumberScreen.isSaved = false;
                    GameCanvas.showPhoneForm(1);
                    break;
                }
                if ( (GameCanvas.pressedKeys & 0x0040) != 0) {
                    if (rewardFlags != 0) {
                        setState(9);
                        break;
                    }
                    proceedNext();
                }
                break;

            case 19: // 上传结果界面
                // Key 0x20 leaves the upload result, going through state 9 when something new was
                // earned.
                if ( (GameCanvas.pressedKeys & 0x0020) != 0) {
                    if (rewardFlags != 0) {
                        setState(9);
                    } else {
                        proceedNext();
                    }
                }
                break;
        }

        // Visible entities are updated in load order after the state logic, in every unpaused
        // state.
        for (Entity entity = entityList.prev; entity != entityList; entity = entity.prev) {
            if ((entity.flags & 0x50) == 0) {
                entity.update();
            }
        }

        // 矫正摄像机坐标
        if (cameraClampX) {
            // The 8-pixel frame sets the limit at both ends: a 240-pixel map on a 176-pixel screen
            // allows cameraX from -8 to 72. The vertical limit uses the height above the status
            // bar.
            if (cameraX < -8) {
                cameraX = -8;
            }
            else if (cameraX + GameCanvas.screenWidth > mapWidth + 8)
            {
                cameraX = mapWidth + 8 - GameCanvas.screenWidth;
            }
        }
        if (cameraClampY) {
            if (cameraY < -8) {
                cameraY = -8;
            }
            else if (cameraY + (GameCanvas.screenHeight - StatusBar.barHeight) > mapHeight + 8)
            {
                cameraY = mapHeight + 8 - (GameCanvas.screenHeight - StatusBar.barHeight);
            }
        }

        // GameCanvas receives the negated camera as its drawing offset.
        GameCanvas.setCamera(-cameraX, -cameraY);
    }

    /**
     * Maps a text id to its cache slot through stringKeys and fetches the text only the first time
     * it is requested.
     */
    private String getString(int index) {
        if (cachedStrings == null) {
            cachedStrings = new String[stringKeys.length / 2];
        }
        int i = 0;
        for (int idx = 0; idx < stringKeys.length; idx += 2) {
            if (stringKeys[idx] == index) {
                i = stringKeys[idx + 1];
                break;
            }
        }
        if (cachedStrings[i] == null) {
            cachedStrings[i] = GameCanvas.getText(index);
        }
        return cachedStrings[i];
    }

    /**
     * 绘制暂停菜单或帮助信息面板。
     * 根据menuOption渲染不同内容：若为80以下显示菜单选项，否则显示帮助文本。
     * @param graphics 图形上下文。
     */
    private void drawMenuPanel(Graphics graphics)
    {
        String lineText;
        // 绘制菜单面板背景边框
        int panelWidth = 140;
        int panelHeight = 140;
        // Shift binds more loosely than minus, so this is (screenWidth - 140) / 2; the vertical
        // centre leaves out 20 pixels at the bottom.
        int panelX = GameCanvas.screenWidth - panelWidth >> 1;
        int panelY = GameCanvas.screenHeight - 20 - panelHeight >> 1;
        graphics.setColor(0xBA7C52);
        graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        graphics.setColor(0x331A10);
        graphics.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
        graphics.setColor(0xFFB14A);
        graphics.drawRect(panelX + 1, panelY + 1, panelWidth - 3, panelHeight - 3);
        // 绘制装饰边角
        upgradePanel.selectPart(0);
        upgradePanel.drawClipped(graphics, panelX + 2, panelY + 2);
        upgradePanel.selectPart(1);
        upgradePanel.drawClipped(graphics, panelX + panelWidth - upgradePanel.width - 2, panelY + 2);
        upgradePanel.selectPart(2);
        upgradePanel.drawClipped(graphics, panelX + 2, panelY + panelHeight - upgradePanel.height - 2);
        upgradePanel.selectPart(3);
        upgradePanel.drawClipped(graphics, panelX + panelWidth - upgradePanel.width - 2, panelY + panelHeight - upgradePanel.height - 2);

        if (menuOption < 80)
        {
            // 绘制选项
            int lineY = panelY + (panelHeight / 2 - (GameCanvas.fontHeight << 1));
            // Rows start two font heights above the panel middle and are one font height apart.
            // The highlight bar starts half a font height plus 2 pixels above row menuOption's y
            // and is one pixel taller than a row.
            graphics.setColor(0xFFEBA3);
            graphics.fillRect(panelX + 10, lineY - GameCanvas.fontHeight / 2 - 2 + menuOption * GameCanvas.fontHeight, 120, GameCanvas.fontHeight + 1);
            lineText = getString(117);
            GameCanvas.drawLabel(graphics, lineText, GameCanvas.screenWidth - GameCanvas.textWidth(lineText) >> 1, lineY + GameCanvas.fontHeight * 0);
            // The music row joins texts 119 and 153 and a space, followed by 106 when music is on
            // or 105 when it is off.
            String prefix = new StringBuffer().append(getString(119)).append(getString(153)).append(" ").toString();
            if (GameCanvas.musicOn)
            {
                lineText = new StringBuffer().append(prefix).append(getString(106)).toString();
            }
            else
            {
                lineText = new StringBuffer().append(prefix).append(getString(105)).toString();
            }
            GameCanvas.drawLabel(graphics, lineText, GameCanvas.screenWidth - GameCanvas.textWidth(lineText) >> 1, lineY + GameCanvas.fontHeight * 1);
            lineText = getString(104);
            GameCanvas.drawLabel(graphics, lineText, GameCanvas.screenWidth - GameCanvas.textWidth(lineText) >> 1, lineY + GameCanvas.fontHeight * 2);
            lineText = getString(63);
            GameCanvas.drawLabel(graphics, lineText, GameCanvas.screenWidth - GameCanvas.textWidth(lineText) >> 1, lineY + GameCanvas.fontHeight * 3);
            lineText = getString(112);
            GameCanvas.drawLabel(graphics, lineText, GameCanvas.screenWidth - GameCanvas.textWidth(lineText) >> 1, lineY + GameCanvas.fontHeight * 4);
        }
        else
        {
            // 绘制帮助文本
            int textLineY = GameCanvas.screenWidth >> 1;
            // Page text is centred on the whole screen: textLineY is the horizontal centre each
            // line is centred on, and the lines start half their total height above the middle of
            // the screen.
            int startY = GameCanvas.screenHeight - messageLines.length * GameCanvas.fontHeight >> 1;
            for (int lineIndex = 0; lineIndex < messageLines.length; lineIndex++)
            {
                GameCanvas.drawLabel(graphics, messageLines[lineIndex], textLineY - (GameCanvas.textWidth(messageLines[lineIndex]) >> 1), startY);
                startY += GameCanvas.fontHeight;
            }
        }
    }

    /**
     * 绘制带边框的 panel（宽 108，高 96）
     */
    private static void drawPanelBackground(Graphics graphics, int x, int y) {
        // A one-pixel dark frame around a 106 by 94 fill, used wherever the panel image is
        // missing.
        graphics.setColor(0x371105);
        graphics.fillRect(x, y, 108, 96);
        graphics.setColor(0xF5B464);
        graphics.fillRect(x + 1, y + 1, 106, 94);
    }

    /**
     * 绘制整个关卡游戏界面。
     * 包括：背景、覆盖层、所有实体、标记、选中框等。
     * 根据游戏状态不同，渲染内容不同。
     * @param graphics 图形绘制上下文。
     */
    public final void paint(Graphics graphics)
    {
        // 地图区域（含8像素边框）
        int left = -LevelScreen.cameraX - 8;
        // Screen-space rectangle of the map including its 8-pixel frame.
        int top = -LevelScreen.cameraY - 8;
        int width = mapWidth + 16 - 1;
        int height = mapHeight + 16 - 1;
        // 先用固定颜色填充背景
        graphics.setClip(0, 0, GameCanvas.screenWidth,
            GameCanvas.screenHeight - StatusBar.barHeight);
        // Everything above the status bar is first filled with the frame colour; drawing is then
        // clipped to the map area for the world and the entities.
        graphics.setColor(0x6F3316);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        graphics.setClip(left, top, width, height);
        GameCanvas.renderWorld(graphics);
        // 教程模式下在原位置绘制标记
        if (tutorialMode)
        {
            // Tutorial markers go at the level-file spot of every piece, whether in stock or
            // deployed, one pixel below that spot.
            for (Entity entity = entityList.next; entity != entityList; entity = entity.next)
            {
                if ((entity.flags & 0x60) != 0)
                {
                    graphics.drawImage(markerImage, (entity.originX >> 8) - cameraX, (entity.originY >> 8) - cameraY + 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // 绘制实体
        for (Entity entity = entityList.next; entity != entityList; entity = entity.next)
        {
            // Walking next draws in the reverse of update's order, so the last-loaded entity is
            // drawn first.
            if ((entity.flags & 0x50) == 0)
            {
                entity.draw(graphics);
            }
        }
        // 回合开始前在目标上方绘制标记
        if (state < 4)
        {
            // Before a turn starts, a target arrow sits at the top edge of each visible goal
            // entity.
            for (Entity entity = entityList.next; entity != entityList; entity = entity.next)
            {
                if ((entity.flags & 0x50) == 0 && (entity.flags & 0x80) != 0)
                {
                    targetArrow.paint(graphics, (entity.x >> 8) - cameraX,
                        (entity.y >> 8) - cameraY - (entity.halfHeight >> 8));
                }
            }
        }

        // The clip is lifted before the piece being placed is drawn a second time, so it shows
        // over the frame.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // 移动中的实体画在最上层
        if (state == 3)
        {
            selectedEntity.draw(graphics);
        }

        // 绘制地图边框
        left = -LevelScreen.cameraX - 8;
        top = -LevelScreen.cameraY - 8;
        int regionWidth = mapWidth + 16 - 1;
        int regionHeight = mapHeight + 16 - 1;
        // The frame is eight nested one-pixel rectangles, each one pixel inside the last and
        // coloured by its ring index; ring 7 is the one just outside the map.
        for (int thickness = 0; thickness < 8; thickness++)
        {
            switch (thickness)
            {
                case 1:
                case 2:
                    graphics.setColor(0xBA7F52);
                    break;
                case 3:
                case 6:
                    graphics.setColor(0xAD6839);
                    break;
                case 4:
                    graphics.setColor(0x331A10);
                    break;
                default:
                    graphics.setColor(0x6F3316);
                    break;
            }
            graphics.drawRect(left, top, regionWidth, regionHeight);
            left++;
            top++;
            regionWidth -= 2;
            regionHeight -= 2;
        }

        switch (state)
        {
            case 1: // 绘制选中框（动画）
                if (selectedEntity == null)
                    break;
                // Green rectangle around the selected sprite's base size, grown by pulseFrame on
                // each side; the value cycles from 0 to 4, one step per paint.
                graphics.setColor(0, 255, 0);
                graphics.drawRect((selectedEntity.x >> 8) - cameraX - (selectedEntity.sprite.baseX >> 1) - pulseFrame, (selectedEntity.y >> 8) - cameraY - (selectedEntity.sprite.baseY >> 1) - pulseFrame, selectedEntity.sprite.baseX + (
                    pulseFrame << 1), selectedEntity.sprite.baseY + (pulseFrame << 1));
                pulseFrame++;
                if (pulseFrame > 4)
                {
                    pulseFrame = 0;
                }
                break;

            case 2: // 实体选择菜单
                // Without the overlay image, a 47-pixel band with a 45-pixel fill is drawn in its
                // place.
                if (overlayImage != null)
                {
                    graphics.drawImage(overlayImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                else
                {
                    graphics.setColor(0x38362F);
                    graphics.fillRect(0, GameCanvas.screenHeight - 47 >> 1, GameCanvas.screenWidth, 47);
                    graphics.setColor(0xBA7C52);
                    graphics.fillRect(0, GameCanvas.screenHeight - 45 >> 1, GameCanvas.screenWidth, 45);
                }
                // 绘制左右箭头
                int centerX = GameCanvas.screenWidth >> 1;
                int centerY = GameCanvas.screenHeight >> 1;
                // Each arrow shows frame 1 while its direction key is held.
                arrowSprites.init(0);
                arrowSprites.setFrame( (GameCanvas.heldKeys & 0x01) != 0 ? 1 : 0);
                arrowSprites.paint(graphics, centerX - 46, centerY);
                arrowSprites.init(1);
                arrowSprites.setFrame( (GameCanvas.heldKeys & 0x02) != 0 ? 1 : 0);
                arrowSprites.paint(graphics, centerX + 46, centerY);
                if (menuEntities.length == 0)
                {
                    String str = Assets.loadString(50);
                    GameCanvas.drawLabel(graphics, str, GameCanvas.screenWidth - GameCanvas.textWidth(str) >> 1, GameCanvas.screenHeight + GameCanvas.textOffset
                        >> 1);
                }
                else
                {

                    // 绘制当前候选实体
                    graphics.setColor(0x00000000);
                    graphics.fillRect(GameCanvas.screenWidth - 68 >> 1, GameCanvas.screenHeight - 47 >> 1, 68, 47);
                    graphics.setColor(0x78AEFF);
                    graphics.fillRect(GameCanvas.screenWidth - 68 + 2 >> 1, GameCanvas.screenHeight - 45 >> 1, 66, 45);

                    // The candidate entity itself is moved to the view centre in world
                    // coordinates, so its own draw lands in the middle of the box; placing it in
                    // state 2 sets its position again.
                    menuEntities[menuIndex].x = (cameraX + (GameCanvas.screenWidth >> 1)) << 8;
                    menuEntities[menuIndex].y = (cameraY + (GameCanvas.screenHeight >> 1)) << 8;
                    menuEntities[menuIndex].draw(graphics);
                    // 绘制当前序号和总数
                    String s = new StringBuffer().append(GameCanvas.formatNumber(menuIndex + 1)).append("/").append(GameCanvas.formatNumber(menuEntities.length)).toString();
                    // The 1-based index over the count is drawn in the bottom-right corner of the
                    // box.
                    GameCanvas.drawString(graphics, s, (GameCanvas.screenWidth + 68 >> 1) - GameCanvas.textWidth(graphics, s) - 2, (GameCanvas.screenHeight + 47 >> 1) - 2);

                    // 绘制窗口
                    int panelX = GameCanvas.screenWidth - 140 >> 1;
                    // The name window sits at a fixed y of 144, is 40 pixels tall, and does not
                    // follow the screen height.
                    graphics.setColor(0xBA7C52);
                    graphics.fillRect(panelX, 144, 140, 40);
                    graphics.setColor(0x331A10);
                    graphics.drawRect(panelX, 144, 139, 39);
                    graphics.setColor(0xFFB14A);
                    graphics.drawRect(panelX + 1, 145, 137, 37);
                    // 边角装饰
                    upgradePanel.selectPart(0);
                    upgradePanel.drawClipped(graphics, panelX + 2, 146);
                    upgradePanel.selectPart(1);
                    upgradePanel.drawClipped(graphics, panelX + 140 - upgradePanel.width - 2, 146);
                    upgradePanel.selectPart(2);
                    upgradePanel.drawClipped(graphics, panelX + 2, 184 - upgradePanel.height - 2);
                    upgradePanel.selectPart(3);
                    upgradePanel.drawClipped(graphics, panelX + 140 - upgradePanel.width - 2, 184 - upgradePanel.height - 2);
                    // 绘制标签
                    int labelIndex;
                    // Types mapped to -1 get no name.
                    if ( (labelIndex = typeToString[menuEntities[menuIndex].type]) != -1)
                    {
                        String str = GameCanvas.getText(labelIndex);
                        GameCanvas.drawLabel(graphics, str, GameCanvas.screenWidth - GameCanvas.textWidth(str) >> 1, 168);
                    }
                }

                break;

            case 3: // 绘制正在移动的实体
                // The button images switch halves every 400 ms.
                if (GameCanvas.currentTime() > lastToggleTime + 400L)
                {
                    flipFlag = !flipFlag;
                    lastToggleTime = GameCanvas.currentTime();
                }
                int entityX = (selectedEntity.x >> 8) - cameraX;
                int entityY = (selectedEntity.y >> 8) - cameraY;
                // 左上按钮
                if ( (selectedEntity.flags & 0x02) != 0)
                {
                    // The resize button sits at the sprite's top-left corner; the vertical image
                    // is used only when bit 0x01 is set and animState is 3.
                    Image image;
                    if ( (selectedEntity.flags & 0x01) != 0
                        && selectedEntity.animState == 3)
                    {
                        image = sizeVImage;
                    }
                    else
                    {
                        image = sizeHImage;
                    }
                    // Each button image holds two frames side by side. The clip shows one
                    // half-width frame, and flipFlag shifts the image left by that half so the
                    // second frame shows. For a 32-pixel image the clip is 16 wide, and the frame
                    // is centred on the corner by moving it 8 pixels left.
                    int imageHalfWidth = image.getWidth() >> 1;
                    int imageLeft = entityX - 4 - (selectedEntity.sprite.baseX >> 1) - (imageHalfWidth >> 1);
                    int imageTop = entityY - 4 - (selectedEntity.sprite.baseY >> 1) - (image.getHeight() >> 1);
                    graphics.setClip(imageLeft, imageTop, imageHalfWidth, image.getHeight());
                    graphics.drawImage(image,
                        imageLeft - (flipFlag ? imageHalfWidth : 0),
                        imageTop, Graphics.TOP | Graphics.LEFT);
                }
                // 左下按钮
                if ( (selectedEntity.flags & 0x05) != 0)
                {
                    // The rotate button uses the same two-frame scheme at the bottom-left corner.
                    int imageHalfWidth = rotateImage.getWidth() >> 1;
                    int imageLeft = entityX - 4 - (selectedEntity.sprite.baseX >> 1) - (imageHalfWidth >> 1);
                    int imageTop = entityY + 4 + (selectedEntity.sprite.baseY >> 1) - (rotateImage.getHeight() >> 1);
                    graphics.setClip(imageLeft, imageTop, imageHalfWidth, rotateImage.getHeight());
                    graphics.drawImage(rotateImage,
                        imageLeft - (flipFlag ? imageHalfWidth : 0),
                        imageTop, Graphics.TOP | Graphics.LEFT);
                }
                // 阻挡标记
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Type 50 shows the blocked image and a red box when it is not blocked, and every
                // other type shows them when it is blocked.
                if ( (selectedEntity.type == 50 && blockedEntity == null)
                    || (selectedEntity.type != 50 && blockedEntity != null))
                {
                    graphics.drawImage(blockedImage, entityX, entityY, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.setColor(255, 0, 0);
                }
                else
                {
                    graphics.setColor(0, 0, 255);
                }

                graphics.drawRect(entityX - (selectedEntity.sprite.baseX >> 1) - pulseFrame,
                    entityY - (selectedEntity.sprite.baseY >> 1) - pulseFrame,
                    selectedEntity.sprite.baseX + (pulseFrame << 1),
                    selectedEntity.sprite.baseY + (pulseFrame << 1));
                pulseFrame++;
                if (pulseFrame > 4)
                {
                    pulseFrame = 0;
                }
                break;

            case 5: // 关卡介绍
            case 6:
            case 13:
            case 14:
            case 15:
            case 16:
            {
                int y;
                int x;
                // Text panels use the splash image, or the 108 by 96 drawn panel when the image is
                // missing; the text is centred on x + 72 starting at y + 42.
                if (splashImage != null)
                {
                    x = GameCanvas.screenWidth - splashImage.getWidth() >> 1;
                    y = GameCanvas.screenHeight - splashImage.getHeight() - 18 >> 1;
                    graphics.drawImage(splashImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    x = GameCanvas.screenWidth - 108 >> 1;
                    y = GameCanvas.screenHeight - 96 >> 1;
                    drawPanelBackground(graphics, x, y);
                }
                // 关卡编号
                if (state == 5)
                {
                    // Only the intro shows the level as n/total, where the total is
                    // levelData.length / 3.
                    String lineText = new StringBuffer().append(GameCanvas.formatNumber(levelNumber + 1)).append("/").append(GameCanvas.formatNumber(levelData.length / 3)).toString();
                    GameCanvas.drawString(graphics, lineText, x + 32 - (GameCanvas.textWidth(graphics, lineText) >> 1), y + 29);
                }
                x += 72;
                y += 42;
                for (int index = 0; index < messageLines.length; index++)
                {
                    GameCanvas.drawLabel(graphics, messageLines[index], x - (GameCanvas.textWidth(messageLines[index]) >> 1), y);
                    y += GameCanvas.fontHeight;
                }
            }
            break;

            case 7:
            case 10:
            {
                // 缺乏资源图片的回退方式
                int y;
                // The banner sits 16 pixels below the screen centre, and the action button is
                // drawn on the overlay's top edge.
                int x = GameCanvas.screenWidth >> 1;
                y = (GameCanvas.screenHeight >> 1) + 16;
                if (overlayImage != null)
                {
                    graphics.drawImage(overlayImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    if (actionButton != null)
                    {
                        actionButton.paint(graphics, x, y - (overlayImage.getHeight() >> 1));
                    }
                }
                else
                {
                    graphics.setColor(0x38362F);
                    graphics.fillRect(0, y - 23, GameCanvas.screenWidth, 47);
                    graphics.setColor(0xBA7C52);
                    graphics.fillRect(0, y - (47 - 2) / 2, GameCanvas.screenWidth, 45);
                }
                // 提示文本
                GameCanvas.drawLabel(graphics, statusText, x - (GameCanvas.textWidth(statusText) >> 1), y + (GameCanvas.textOffset >> 1));
            }
            break;

            case 8: // 关卡完成分数
            {
                int y;
                int x;
                if (panelImage != null)
                {
                    x = GameCanvas.screenWidth - panelImage.getWidth() >> 1;
                    y = GameCanvas.screenHeight - panelImage.getHeight() - 18 >> 1;
                    graphics.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    x = GameCanvas.screenWidth - 108 >> 1;
                    y = GameCanvas.screenHeight - 96 >> 1;
                    drawPanelBackground(graphics, x, y);
                }
                String str = Assets.loadString(116);
                GameCanvas.drawLabel(graphics, str, x + 72 - (GameCanvas.textWidth(str) >> 1), y + 27);
                // 延迟一秒显示
                if (GameCanvas.currentTime() >= revealTime)
                {
                    // The try-count part appears one second after scoring, at the time stored in
                    // revealTime.
                    progressSprite.drawClipped(graphics, x + 12, y + 32);
                }
                if (stepSprite != null)
                {
                    stepSprite.paint(graphics, x + 94, y + 68);
                }
            }
            break;

            case 9: // 获得新记录文字的显示
            {
                int y;
                int x;
                if (panelImage != null)
                {
                    x = GameCanvas.screenWidth - panelImage.getWidth() >> 1;
                    y = GameCanvas.screenHeight - panelImage.getHeight() - 18 >> 1;
                    graphics.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    x = GameCanvas.screenWidth - 108 >> 1;
                    y = GameCanvas.screenHeight - 96 >> 1;
                    drawPanelBackground(graphics, x, y);
                }
                String str = Assets.loadString(148);
                GameCanvas.drawLabel(graphics, str, x + 72 - (
                    GameCanvas.textWidth(str) >> 1), y + 28);
                x += 72;
                y += 42;
                if ( (rewardFlags & 1) != 0)
                {
                    // One line per reward bit, each a font height apart: the rank as a letter
                    // (bestScore 3 shows 'C'), then the new track number and theme number.
                    String lineText = new StringBuffer().append(Assets.loadString(111)).append(" #").append( (char) (65 + bestScore - 1)).toString();
                    GameCanvas.drawLabel(graphics, lineText, x - (
                        GameCanvas.textWidth(lineText) >> 1), y);
                    y += GameCanvas.fontHeight;
                }
                if ( (rewardFlags & 2) != 0)
                {
                    String lineText = new StringBuffer().append(Assets.loadString(142)).append(" #").append(GameCanvas.formatNumber(trackLimit)).toString();
                    GameCanvas.drawLabel(graphics, lineText, x - (
                        GameCanvas.textWidth(lineText) >> 1), y);
                    y += GameCanvas.fontHeight;
                }
                if ( (rewardFlags & 4) != 0)
                {
                    String lineText = new StringBuffer().append(Assets.loadString(3)).append(" #").append(GameCanvas.formatNumber(themeLimit)).toString();
                    GameCanvas.drawLabel(graphics, lineText, x - (
                        GameCanvas.textWidth(lineText) >> 1), y);
                }
            }
            break;

            case 11:
            {
                int y;
                int x;
                if (panelImage != null)
                {
                    x = GameCanvas.screenWidth - panelImage.getWidth() >> 1;
                    y = GameCanvas.screenHeight - panelImage.getHeight() - 18 >> 1;
                    graphics.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    x = GameCanvas.screenWidth - 108 >> 1;
                    y = GameCanvas.screenHeight - 96 >> 1;
                    drawPanelBackground(graphics, x, y);
                }
                String str = Assets.loadString(150);
                GameCanvas.drawLabel(graphics, str, x + 72 - (
                    GameCanvas.textWidth(str) >> 1), y + 28);
                x += 72;
                y += 42;
                for (int index = 0; index < messageLines.length; index++)
                {
                    GameCanvas.drawLabel(graphics, messageLines[index], x - (GameCanvas.textWidth(messageLines[index]) >> 1), y);
                    y += GameCanvas.fontHeight;
                }
                break;
            }

            case 17: // 成绩页面
                // Once PhoneNumberScreen.isSaved is set, this paint switches to state 18 and returns,
                // skipping the status bar for this frame.
                if (PhoneNumberScreen.isSaved)
                {
                    // 开始上传
                    setState(18);
                    PhoneNumberScreen.isSaved = false;
                    return;
                }
                {
                    int y;
                    int x;
                    if (panelImage != null)
                    {
                        x = GameCanvas.screenWidth - panelImage.getWidth() >> 1;
                        // Here the -18 and +18 cancel, so this panel is centred on the full screen
                        // height, and the lines below are placed from the screen middle rather
                        // than from the panel.
                        y = GameCanvas.screenHeight - panelImage.getHeight() - 18 +  18 >> 1;
                        graphics.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        x = GameCanvas.screenWidth - 108 >> 1;
                        y = GameCanvas.screenHeight - 96 >> 1;
                        drawPanelBackground(graphics, x, y);
                    }
                    int labelY = (GameCanvas.screenHeight >> 1) - 20;
                    GameCanvas.drawString(graphics, labels[0], x + 70 - (GameCanvas.textWidth(graphics, labels[0]) >> 1), y + 30);
                    GameCanvas.drawString(graphics, resultLines[0], x + 70 - (GameCanvas.textWidth(graphics, resultLines[0]) >> 1), labelY + 5);
                    GameCanvas.drawString(graphics, resultLines[1], x + 70 - (GameCanvas.textWidth(graphics, resultLines[1]) >> 1), labelY + 25);
                    GameCanvas.drawString(graphics, labels[1], x + 70 - (GameCanvas.textWidth(graphics, labels[1]) >> 1), labelY + 45);
                }
                break;

            case 18: // 正在上传成绩
            {
                int y;
                int x;
                if (panelImage != null)
                {
                    x = GameCanvas.screenWidth - panelImage.getWidth() >> 1;
                    y = GameCanvas.screenHeight - panelImage.getHeight() - 18 >> 1;
                    graphics.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    x = GameCanvas.screenWidth - 108 >> 1;
                    y = GameCanvas.screenHeight - 96 >> 1;
                    drawPanelBackground(graphics, x, y);
                }
                GameCanvas.drawString(graphics, labels[0], x + 70 - (
                    GameCanvas.textWidth(graphics, labels[0]) >> 1), y + 34);
                // 根据tick逐个显示末尾的点
                GameCanvas.drawString(graphics, labels[4].substring(0
                    , 3 + animTick++ / 4 % 4), x + 70 - (GameCanvas.textWidth(graphics, labels[4]) >> 1), GameCanvas.screenHeight >> 1);
            }
            // 上传结束后显示结果
            if (ServerRequest.finished)
            {
                // paint moves on to state 19 once ServerRequest.finished is set, and the next
                // frame draws the result.
                setState(19);
                break;
            }
            break;
            case 19: // 上传结果
            {
                if (panelImage != null)
                {
                    int x = GameCanvas.screenWidth - panelImage.getWidth() >> 1;
                    int y = GameCanvas.screenHeight - panelImage.getHeight() - 18 >> 1;
                    graphics.drawImage(panelImage, x,
                        y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    drawPanelBackground(graphics, GameCanvas.screenWidth - 108 >> 1, GameCanvas.screenHeight - 96 >> 1);
                }
                // Which result line shows depends only on ServerRequest.inProgress.
                int index = ServerRequest.inProgress ? 0 : 1;
                GameCanvas.drawString(graphics, uploadResults[index], GameCanvas.screenWidth - GameCanvas.textWidth(graphics, uploadResults[index] ) >> 1, GameCanvas.screenHeight >> 1);
            }
            break;
        }

        // needsRedraw also decides whether update steps introAnimator, so animation and drawing stay
        // in step.
        if (needsRedraw) {
            if (StatusBar.introAnimator != null) { StatusBar.introAnimator.paint(graphics, 8, GameCanvas.screenHeight - StatusBar.barHeight); }
        }

        // 暂停时绘制暂停菜单
        if (gamePaused)
        {
            // The pause panel is drawn over everything except the status bar, which is painted
            // last.
            drawMenuPanel(graphics);
        }

        StatusBar.paint(graphics, true);
    }
}
