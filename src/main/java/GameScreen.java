/*
 * Runs a full-screen MIDP side-scrolling game on a single GameCanvas. A thread started in
 * showNotify loops about every 62 ms: it reads keys, dispatches on nextState to the splash, menu,
 * story, score table, wipe or in-game update, then flushes the frame. Nearly all game state lives
 * in the short array entities, which is split into 32-short slots (index << 5) followed by level
 * variables from index 2944. Each frame the update methods run in a fixed order and pass data
 * through shared scratch fields such as bulletSlot, foundIndex and drawX. Maps come from level
 * resources, and high scores persist in a record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Pixel heights of the fonts below, read once in the constructor so layout code can use them
     * without calling getHeight every frame.
     */
    public int mediumFontHeight;
    public int captionFontHeight;
    public Font captionFont;
    public int bodyFontHeight;
    public Font bodyFont;
    public int headingFontHeight;
    public Font headingFont;
    public Font mediumFont;
    public int titleFontHeight;
    public Font titleFont;

    /**
     * Texts for drawWrappedText: 0 to 8 are story and help pages, 11 to 17 help headings and the
     * ending, 20 + level - 1 the hint for each level, 29 the credits page, and 31 to 41 the help
     * item pages; each entry ends with the '^' marker.
     */
    public String[] levelTitles = new String[45];

    /**
     * Pop-up texts for the centred message box: 0 on game over, 1, 2, 5, 7 and 8 from level
     * events, 3 (after a count) and 4 while fewer than six objects are placed, 6 on an extra life,
     * and 10 + entities[ghostSprite] for the mana warning.
     */
    public String[] messages = new String[12];

    /**
     * Handset-dependent codes chosen in the constructor from gameState: clearKey, keySpecial and
     * keyPause are compared with absolute raw key codes, and the gameAction values with the game
     * action that keyPressed stores.
     */
    public static int gameActionDown;
    public static int clearKey;
    public static int keySpecial;

    /**
     * Index into canvasWidths and canvasHeights that picks the logical screen size; the
     * constructor sets it to 0, so run lays everything out for 176 by 220.
     */
    public byte mode;
    public Graphics graphics;
    /**
     * The loop in run keeps going only while this field still holds the running thread, so
     * hideNotify stops it by writing null; volatile makes that write visible to the game thread.
     */
    public volatile Thread gameThread;
    /**
     * Handset profile, not a game phase: it picks the key set in the constructor, makes readInput
     * poll getKeyStates for every value except 5 (which uses stored key events instead), and with
     * 6 turns held soft keys into repeated events.
     */
    public byte gameState;
    public AstralMobile midlet;
    public static int gameActionLeft;
    public static int gameActionUp;
    public static int keyPause;
    /**
     * Row sizes of the two projectile tables: frameDataA has 5 kinds of 10 shorts for flying shots
     * in slots 65 to 73, and frameData has 3 kinds of 4 shorts for impact effects in slots 74 to
     * 81; row 0 of each table stays zero.
     */
    private static final int frameDataAWidth = 10, frameDataAHeight = 5, frameDataWidth = 4, frameDataHeight = 3;


    private short[] frameDataA = new short[frameDataAHeight * frameDataAWidth];
    private short[] frameData = new short[frameDataHeight * frameDataWidth];
    public static int gameActionRight;

	/*
	 * 屏幕类型
	 * 0:w176 xh220
	 * 1:w176 xh208
	 * 2:w128 xh160
	 * 3:w128 xh128
	 * 4:w240 xh320
	 * 5:w132 xh176
	 * 6:w130 xh130
	 * 7:w176 xh204
	 * 8:w208 xh320
	 * 9:w176 xh205
	 * 10:w240 xh300
	 * 11:w176 xh195
	 */
	public short[] canvasWidths = { 176, 176, 128, 128, 240, 132, 130, 176, 208, 176, 240, 176 };
	/**
	 * Paired by index with canvasWidths; mode selects one pair, and that pair fixes the tile
	 * counts and view size computed in run.
	 */
	public short[] canvasHeights = { 220, 208, 160, 128, 320, 176, 130, 204, 320, 205, 300, 195 };
	/**
	 * Graphics of bufferImage2, the off-screen HUD strip hudWidth by 16 pixels; drawHud redraws
	 * single items into it and copies only the changed rectangle to the screen.
	 */
	public Graphics bufferGraphics2;
	/**
	 * Graphics of the 25 by 16 cursorImage, which holds a copy of the HUD strip from x 106 so
	 * drawHud can restore that area before it draws a new shot icon.
	 */
	public Graphics g3;

	// 读取资源
	public InputStream resourceStream = null;

	// 游戏缓冲
	public Graphics[] bufferGraphics = new Graphics[2];

	// 随机数
	public Random random = new Random();

	// 存盘
	public RecordStore recordStore;

	// 缓冲图像
	public Image bufferImage = null;
	/**
	 * One image that holds every sprite; a frame is cut out of it by index through spriteOffsetX/Y
	 * and spriteWidth/Height.
	 */
	public Image spriteSheet = null;
	/**
	 * Two map buffers of viewWidth by rows * 20 pixels. renderFrame draws into
	 * bufferGraphics[layerIndex], and when the camera scrolls it copies the other buffer shifted,
	 * so only newly exposed tiles have to be drawn.
	 */
	public Image[] bufferImages = { null, null };
	/**
	 * Shared image slot: loadImage puts menu and story backdrops here, and renderFrame also uses
	 * it briefly as the source buffer while scrolling, so it is reassigned or nulled often.
	 */
	public static Image background;
	/**
	 * Borders drawn to the left and right of the map, and the strip drawn below the HUD.
	 */
	public static Image hudImage, bgImage, downArrowImage;
	/**
	 * Off-screen HUD strip, hudWidth wide and 16 pixels tall, built once in run from /p.png.
	 */
	public Image bufferImage2;
	/**
	 * Holds the raw HUD image from /p.png at first, and is then replaced by a 25 by 16 copy of
	 * part of the HUD strip.
	 */
	public Image cursorImage;

	// 图层
	public static int layerIndex = 0;

	// 瓦片重绘标记
	public static boolean needsRedraw;

	// 两侧边框宽度
	public int menuIndex = 0;

	// 地图坐标
	public static int cameraX, lastCameraX, cameraY, lastCameraY;

	// 屏幕尺寸
	private static int screenWidth, screenHeight;

	/**
	 * Raw bytes of one level file: 64 * 12 = 768 tile bytes, then 3-byte object records; the 1160
	 * bytes leave room for 130 full records.
	 */
	private static byte[] frameBytes = new byte[1160];

	// 切图信息
	private static int tickCounter;

	// 切图信息
	private static int levelTimer;

	// 游戏视图与菜单坐标
	public int playerX2, playerY2, viewWidth, viewHeight, offsetX, offsetY, hudWidth, cellCursor;

	// 下个游戏状态
	private static byte nextState = 0;

	/**
	 * In-game phase driven by updateGameState: 0 new game, 1 level intro, 2 level load, 3 playing.
	 */
	private static byte gameState2 = 0;

	/**
	 * Step counter shared by the splash, menu, score table and level intro screens. Its meaning
	 * depends on nextState, and each screen sets it when it hands over to the next one.
	 */
	private static byte exitFlag;

	/**
	 * Sub-step of the longer scripted screens (story pages, credits, level select); it is reset to
	 * 0 before each of them starts.
	 */
	private static byte hitFlag;

	// 随机数
	public static int difficulty2;

	// 随机数
	public static int hitCount2;

	// 随机数
	public static int blinkTimer;

	// 存盘数据
	public static byte currentLevel;

	// 存盘数据
	public static byte bossCode;

	/**
	 * The player's last horizontal facing (1 right, 2 left), passed to updateCamera as the scroll
	 * direction so the camera leads the way the player faces.
	 */
	public static byte colorIndex;

	// 提示文字
	public String currentMessage;

	// 是否按下确认键(状态机)
	public boolean actionHeld;

	/**
	 * Edge detector for the action key: 0 means released and 1 held. exitRequested is raised only
	 * on the step from 0 to 1, so holding the key fires a single time.
	 */
	public byte actionState;

	// 帧数控制
	public byte actionCooldown = 0;

	// 是否有键按下
	public int keyStates, actionCode, playerSlot, holdTime;

	/**
	 * Soft key event that lasts one frame, set by keyReleased: 2 for keySpecial or '0' (confirm),
	 * 1 for keyPause or code 11 (back); flushFrame clears it after each frame.
	 */
	public int bulletCount;

	// 游戏动作
	public int enemyCount;

	// 是否已初始化
	public boolean gameOver = false;

	// 锁帧率
	public long frameTime;

	/**
	 * Start time of the current frame in milliseconds; run waits out the rest of 62 ms from it.
	 */
	public long elapsedTime;

	// 标记是否按下确定键
	private static boolean exitRequested;

	// 按下后移动方向
	private static byte inputDirection;

	// 进度
	public int recordHeaderId = 1, namesRecordId = 2, scoresRecordId = 3, byteOffset;

	// 分数
	public int scoreValue;

	// 实体数据偏移
	public int spriteOffset;

	// 循环
	public int cellColumn = 0,
			cellRow = 0,
			tileX = 0,
			tileY = 0,
			tileStartX = 0,
			tileIndex = 0;

	/**
	 * Scratch registers shared by every update and draw method. Their meaning changes from method
	 * to method, so a value holds only until the next method that writes it runs.
	 */
	public int drawX, moveStep, drawY, otherY, mpValue, attackPower, deltaY2, cellType, barHeight;
	public int spriteIndex, facing, loopIndex, drawWidth, charIndex, bossHealth, bossPhase;

	/**
	 * Set to 0 or 1 and flipped once per frame in run. Many animations add it to their frame so
	 * they advance every other frame, and several checks run only on one parity.
	 */
	public int animStep2;
	/**
	 * Camera movement since the last frame, in pixels, used to shift the map buffer.
	 */
	public int deltaX = 0, deltaY = 0;

	// 地图瓦片ID
	private short[][] tileIds = new short[64][12];

	// 计数显示所用精灵
	public static short screenHeight2 = 144;

	/**
	 * 2944 = 92 * 32, the first index after entity slots 0 to 91. baseIndex2, flagBase, miscBase,
	 * extraOffset and monsterIndex all name this same base for the level variables stored at the
	 * end of entities.
	 */
	public short baseIndex2 = 2944;

	public short flagBase = 2944;

	public short miscBase = 2944;


	/**
	 * 92 slots of 32 shorts, then 108 shorts of level variables. In every slot, field 0 is x, 1 is
	 * y, 2 the sprite frame (0 gives no collision box and is used for blinking), 3 the kind (0
	 * means the slot is free), 4 facing, 5 health, 10 the state and 27 the slot that last hit it;
	 * the other fields vary by slot range.
	 */
	public short[] entities = new short[baseIndex2 + 108];

	/**
	 * Parameters per kind, 32 shorts each at kind << 5, read from /ssd. 672 entries are filled,
	 * which covers kinds 0 to 20; fields 0 and 1 are usually the walk frame range, 19 the
	 * behaviour bit flags, 25 the speed and 26 the maximum health.
	 */
	public short[] typeData = new short[704];

	/**
	 * Named cells in the level area: bombSprite non-zero shows the message box, fallSprite counts
	 * the frames it stays up, chestSprite set to 1 flashes the view for one frame, dialogFlagIndex
	 * 1 shows the pause menu, ghostSprite picks the warning text and idxWarnTimer counts that
	 * text's frames.
	 */
	public final short fallSprite = (short) (baseIndex2 + 12),

			bombSprite = (short) (baseIndex2 + 61),

			chestSprite = (short) (baseIndex2 + 84),

			dialogFlagIndex = (short) (baseIndex2 + 88),

			ghostSprite = (short) (baseIndex2 + 101),

			idxWarnTimer = (short) (baseIndex2 + 102);

	/**
	 * Effect list of 21 entries: channelPitch and channelVolume are world x and y, channelPan the
	 * sprite frame and channelTimer the remaining life, where 0 means free. addEffect fills
	 * entries 0 to 12 and updateEffects counts them down; entries 13 and up are fixed images, one
	 * per placed object.
	 */
	public static short[] channelPitch = new short[21],

			channelVolume = new short[21],

			channelPan = new short[21],

			channelTimer = new short[21],

			/*
			 * 偏移
			 */
			spriteOffsetX = new short[288],

			/*
			 * 偏移
			 */
			spriteOffsetY = new short[288];

	/**
	 * Metrics for each sprite frame, read from /imsd. clipOffsetX/Y is the point inside the frame
	 * that entity coordinates refer to, and a non-zero spriteFlag lets renderFrame mirror the
	 * frame for facing 2.
	 */
	public static byte[]
			/*
			 * X轴宽度
			 */
			spriteWidth = new byte[288],

			/*
			 * Y轴高度
			 */
			spriteHeight = new byte[288],

			/*
			 * 翻转信息
			 */
			spriteFlag = new byte[288],

			/*
			 * 底部X轴像素
			 */
			clipOffsetX = new byte[288],

			/*
			 * 底部Y轴像素
			 */
			clipOffsetY = new byte[288];

	// X,Y
	public static short[] hudPosX = { 8, 28, 39, 56, 0, 0, 76, 93, 106, 160 },
			hudPosY = { 3, 5, 5, 5, 0, 0, 3, 5, 1, 5 };

	// 主角基础指针
	/**
	 * 1568 is 49 << 5, the base of slot 49. That is the same slot passed to findCollidingEntity
	 * when bonuses are collected, and the value written into enemy field 27 by
	 * explodeNearbySprites.
	 */
	public short playerBase = 1568;

	// 菜单选择项
	public static byte currentMenu;

	// 菜单文字
	public String[] menuItems = { "高分榜", "名字", "得分", " ", " ", " ", " ", " ", " ", " ", " ", " ", " " };

	/**
	 * Five 4-letter high score names stored as indexes into alphabet, with name k at k*4 to k*4+3;
	 * the whole array is saved as one record.
	 */
	public byte[] playerLetters = { 1, 25, 5, 12, 1, 22, 7, 7, 5, 4, 10, 0, 3, 3, 3, 3, 10, 11, 9, 0, 0 };

	/*
	 * 高分榜
	 */
	public int[] highScores = { 55000, 40100, 35510, 400, 130 };

	/*
	 * 读取存盘
	 */
	public byte[] recordBuffer = new byte[30];

	// 高分榜文字坐标
	public short[] labelX = new short[13], labelY = new short[13];

	/**
	 * True when a game ended with a score good enough for the table, so the score screen opens in
	 * name-entry mode.
	 */
	public static boolean gameOver2 = false;
    public static Image spareImage;
    public static Image storedImage;
    /**
     * Screen to enter after the wipe; drawWipe copies it into nextState when the wipe ends.
     */
    private static byte animStep;
    /**
     * Number of the last level. Finishing it leads to the ending story instead of another level,
     * and its exit door first teleports the player once.
     */
    private static byte bonusLevel = 9;
    public static int frameCounter;
    public String label;
    public String currentChar;
    /**
     * Tile set of the current level, taken from difficultyMap. Values 1 and 2 choose the tile
     * image /t1.png or /t2.png and the range of solid tile ids.
     */
    public static byte difficulty;
    public int fallSpriteSlot;
    private static byte savedState;
    public int gridX = 0;
    public int gridY = 0;
    /**
     * Inclusive range of tile ids that loadLevel marks solid (tileFlags 4); defense is the lower
     * bound and expPoints the upper bound, both set per tile set in updateGameState.
     */
    public int defense;
    public int expPoints;
    public int hitCount;
    public short maxHealth;
    public short animIndex2;
    /**
     * Movement class of each map cell: under 2 gives no footing, over 1 holds an entity up, under
     * 3 lets walkers pass sideways, and 4 is solid. loadLevel fills rows 0 to 11; the extra row 12
     * lets code read the cell below the bottom row.
     */
    private byte[][] tileFlags = new byte[64][13];
    /**
     * Tile id that charging enemies (state 16) turn their cell into in tile set 2. When a hidden
     * cell of this id is revealed, it becomes a charge cell again.
     */
    public short keyTile;
    /**
     * Added to 11 and stored in tileFlags2 by level records 45 and 46 to mark hidden cells; a shot
     * reveals such a cell as tile id flag - 11, which is this value.
     */
    public byte colorOffsetA;
    public byte colorOffsetB;
    /**
     * Tile id put on the lever target cell once a lever cell (tileFlags2 8) is shot.
     */
    public byte exitTile;
    /**
     * Delayed tile swap: while enemyBSprite is set, idxDelay counts down, and then the cell at
     * (gridXSlot, gridYSlot) gets tile id bossCounter and the map is redrawn.
     */
    public final short enemyBSprite = (short) (flagBase + 70);
    public final short gridXSlot = (short) (flagBase + 71);
    public final short gridYSlot = (short) (flagBase + 72);
    public final short idxDelay = (short) (flagBase + 73);
    /**
     * Extra-life flash: while bonusFlag is 1, idxAnimTick runs 0 to 8 and barrelSprite counts the
     * flashes up to 20.
     */
    public final short bonusFlag = (short) (flagBase + 85);
    public final short barrelSprite = (short) (flagBase + 86);
    public final short idxAnimTick = (short) (flagBase + 87);
    /**
     * 1 while mana is above 175, which arms the '*' key full-screen attack.
     */
    public final short idxDanger = (short) (flagBase + 103);
    /**
     * Tile replacement table indexed by tile id. When a shot hits a solid cell whose id has a
     * non-zero entry, the cell takes that id; tile set 1 maps ids 88 to 90 to 87.
     */
    public static short[] paletteColors = new short[150];
    /**
     * First of four consecutive tile ids drawn as the 2 by 2 exit door when it opens; 0 leaves the
     * map tiles as they are.
     */
    public static byte pendingTile;
    /**
     * Tile ids written after switches: bossCounter when a delayed swap completes, bossTimer over a
     * switch cell that has been used.
     */
    public short bossCounter;
    public short bossTimer;
    /**
     * Tile set for each level number 1 to 9; indexes 0, 10 and 11 give 0.
     */
    public byte[] difficultyMap = {0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 0, 0};
    /**
     * HUD icon frame for each HUD item index.
     */
    public static short[] spriteId = {86, 0, 0, 0, 75, 0, 212, 0, 88, 0};
    /**
     * Last value drawn for each HUD item. drawHud redraws an item only when its value differs from
     * this cache, and resetState sets every entry to -2 to force a refresh.
     */
    public static int[] hudCache = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Size of each HUD item's rectangle in the strip, so only that rectangle is copied to the
     * screen.
     */
    public static short[] hudWidths = {10, 5, 22, 22, 5, 5, 10, 13, 25, 0};
    public static short[] hudHeights = {11, 8, 8, 8, 8, 8, 15, 7, 16, 8};
    public int digitWidth;
    public int digitValue;
    /**
     * Lives carried between levels: copied from the player's field 8 when a level ends, and given
     * to the player's slot by loadLevel.
     */
    public static byte playerLives;
    /**
     * Non-zero once the player can shoot. The shot upgrade sets it to 2 together with hasShield,
     * which allows a second shot with its own cooldown.
     */
    public static byte ammoCount;
    /**
     * Non-zero once the player can throw; set per level from climbTiles or by picking up slot 15.
     */
    public static byte canBoost;
    public static byte hasShield;
    /**
     * Kind given to the player's shots, which is a row of frameDataA.
     */
    public static short projectileType = 1;
    /**
     * Throwables left; the HUD caps it at 44 and each death halves it.
     */
    public static short bombCount2;
    /**
     * Mana for shooting: each shot costs ammoCost. The HUD shows up to four bars of 50 and caps it
     * at 200, and a respawn raises it to at least 50.
     */
    public static short coinCount;
    /**
     * Score of the current game; addScore gives extra lives from it.
     */
    public static int lastScore;
    /**
     * Round-robin index 0 to 12 into the effect list, used by updateEffects.
     */
    public static short bonusPoints = 0;
    /**
     * Set when the player reaches an exit; updateGameState then ends the level.
     */
    public static boolean levelDone = false;
    /**
     * Number of score-based extra lives already given, from 0 to 3.
     */
    public static byte hintCount;
    /**
     * True once the player is out of lives: the game-over message is then shown every frame until
     * the action key ends the game.
     */
    public static boolean isLoading = false;
    /**
     * Request to leave the game loop this frame; it comes from the pause menu, game over or the
     * last level.
     */
    public static boolean isSaving = false;
    public int currentCell;
    public int ammo;
    public int slotBase;
    public int bombCount;
    public int moveSpeed;
    public int actedFlag;
    public int foundIndex;
    public int bulletSlot;
    public int playerX;
    public int playerY;
    /**
     * Boolean scratch flag reused by many methods for unrelated yes/no decisions.
     */
    public static boolean canMove;
    // 64*12
    private byte[][] tileFlags2 = new byte[64][12];
    public short extraOffset = 2944;


    /**
     * Player tuning: jumpSpeed is the falling frame, grabRange the walk speed while carrying,
     * climbSpeed the standing frame, attackFrame the frame at which a charged throw is released,
     * hurtFrame the door-entry frame, centerX the frame after a door teleport, and ammoCost the
     * mana per shot.
     */
    public static short jumpSpeed = 37;
    public static short grabRange = 3;
    public static short climbSpeed = 5;
    public static short attackFrame = 48;
    public static short hurtFrame = 29;
    public static short centerX = 131;
    public static short ammoCost = 5;
    /**
     * Per level number: whether the player starts able to shoot (from level 2 on).
     */
    public byte[] solidTable = {0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Per level number: whether the player starts able to throw (from level 3 on).
     */
    public byte[] climbTiles = {0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    // =====================================================================
    //  TILE / MAP 常量
    // =====================================================================
    private static final int TILE_SIZE  = 20;
    private static final int MAP_COLS   = 64;   // 世界地图宽度（格数）
    private static final int MAP_ROWS   = 12;   // 世界地图高度（格数，y∈[0,240)）

    // 实体朝向（entities[base + 4]）
    private static final int FACING_RIGHT = 1;
    private static final int FACING_LEFT  = 2;
    private static final int FACING_UP    = 3;
    private static final int FACING_DOWN  = 4;
    public int typeId;
    public int endTimer;
    public int lastPixelX;
    public int cursorRow;
    public int distX;
    public int distY;
    public int playerOffset;
    public short moveStep2;
    /**
     * Per-cell markers: 2 is a lift stop from a level record, and 1 marks a cell holding a bomb,
     * which enemies with flag 0x800 refuse to walk into.
     */
    private byte[][]  blockMap    = new byte[MAP_COLS][MAP_ROWS];
    /**
     * Shrinking step sizes for knock-back and thrown-object slides; once the index passes the end,
     * the slide stops.
     */
    public static byte[] moveSteps = {5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 1, 1, 1};
    /**
     * Per enemy kind: the x offset (negated when facing left) and the height above the feet at
     * which the enemy's shot appears.
     */
    public byte[] itemTypes = {0, 0, 11, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] itemCounts = {0, 0, 15, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Per enemy kind: frameTable is the idle and spawn frame, attackRange the threshold for the 0
     * to 91 roll used for attacks and teleports (4 gives 5 chances in 92), chaseRangeTable the x
     * distance for attacking, attackFrame2 and approachFrame the frames for vanishing and
     * reappearing, and damageTable2 the contact damage.
     */
    public short[] frameTable = {0, 0, 105, 181, 216, 0, 0, 0, 0, 242, 0, 0, 0, 0, 0, 194, 168, 0, 233, 0};
    public byte[] attackRange = {0, 0, 4, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0};
    public byte[] chaseRangeTable = {0, 0, 100, 0, 120, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 22, 13, 0, 0, 0};
    public short[] attackFrame2 = {0, 0, 116, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public short[] approachFrame = {0, 0, 129, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] damageTable2 = {0, 0, 25, 15, 5, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 5, 5, 0, 110, 0};
    /**
     * Death effect frames per enemy kind: attackFrameTable for enemies facing left, enemyHealth
     * for the others; 0 means no effect.
     */
    public short[] enemyHealth = {0, 0, 124, 191, 240, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 210, 179, 0, 0, 0};
    public short[] attackFrameTable = {0, 0, 125, 192, 241, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 211, 180, 0, 0, 0};
    /**
     * Points per kill for each enemy kind, added by addScore.
     */
    public short[] effectId = {0, 0, 55, 20, 90, 0, 0, 0, 0, 80, 0, 0, 0, 0, 0, 85, 30, 0, 200, 0};
    /**
     * Number of orbs queued where an enemy of this kind dies.
     */
    public byte[] effectParam = {0, 0, 1, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 3, 0};
    /**
     * Number of objects placed in the socket (slot 91), from 0 to 6. capturedFlagSlot is 1 for the
     * rest of the frame after one is placed.
     */
    public final short aliveCountSlot = (short) (miscBase + 10);
    public final short capturedFlagSlot = (short) (miscBase + 11);
    /**
     * Enemies killed this level; bonus kinds 3 and 4 need at least 3 kills.
     */
    public final short batSprite = (short) (miscBase + 104);
    public Image imgNum;
    public int skyX;
    public int skyY;
    /**
     * Tile set whose image is loaded in bufferImage, so loadLevel reloads /tN.png only when the
     * set changes or the image was freed.
     */
    public static byte Backflag;
    public int recordID=1;
    /**
     * Player x from the previous updateCamera call; the camera adds xspeed only when x has
     * changed.
     */
    public int lastX;
    public int posX;
    public int targetX;
    public int posY;
    public int targetY;
    public int dataPos;
    public int scratch;
    public int curHp;
    public int monsterAddr;
    public int otherAddr;
    public int frameId;
    public int monsterDirection;
    public int monsterKind;
    public int monsterType;
    public int slotIndex;
    public short monsterSpeed;

    // 每类怪可用实体槽的起止编号
    public final short slotStart[]= {0,49,32,32,32,21,24,17,91,32,16,15,4,13,4,48,32,30,32,3,58,0};
    public final short slotEnd[]={0,49,47,47,47,23,29,20,91,47,16,15,12,13,12,48,47,31,47,3,64,0};
    /**
     * Same values as frameTable, attackRange, chaseRangeTable, enemyHealth and attackFrameTable,
     * read by updateMonster.
     */
    public short []creaEX={0,0,105,181,216,0,0,0,0,242,0,0,0,0,0,194,168,0,233,0};
    public byte [] creaDL={0,0,4,0,4,0,0,0,0,0,0,0,0,0,0,8,0,0,0,0};
    public byte [] creaJL={0,0,100,0,120,0,0,0,0,15,0,0,0,0,0,22,13,0,0,0};
    public short [] creaSL={0,0,124,191,240,0,0,0,0,0,0,0,0,0,0,210,179,0,0,0};
    public short [] creaAttackFrames={0,0,125,192,241,0,0,0,0,0,0,0,0,0,0,211,180,0,0,0};

    // 实体表之后的附加数据起点
    public short monsterIndex=2944;
    public final short markerSlot=monsterIndex;
    /**
     * Tile positions set by loadLevel: exitFlagSlot marks a walk-in exit, coinX/Y and doorX/Y are
     * switch cells whose targets are checkpoint and alt, fireX/Y is where a bonus appears, lever
     * is the cell a lever opens, and catProp is where slot 48 waits.
     */
    public final short exitFlagSlot=(short) (monsterIndex+58);
    public final short coinXSlot=(short) (monsterIndex+62);
    public final short coinYSlot=(short) (monsterIndex+63);
    public final short doorXSlot=(short) (monsterIndex+64);
    public final short doorYSlot=(short) (monsterIndex+65);
    public final short checkpointXSlot=(short) (monsterIndex+66);
    public final short checkpointYSlot=(short) (monsterIndex+67);
    public final short altXSlot=(short) (monsterIndex+68);
    public final short altYSlot=(short) (monsterIndex+69);
    public final short fireXSlot=(short) (monsterIndex+74);
    public final short fireYSlot=(short) (monsterIndex+75);
    public final short leverSlot=(short) (monsterIndex+76);
    public final short leverY=(short) (monsterIndex+77);
    public final short catPropX=(short) (monsterIndex+78);
    public final short catPropY=(short) (monsterIndex+79);
    public final short catAMoveFrame=(short) (monsterIndex+80);
    /**
     * Frame countdown shared by timed screens.
     */
    public short delayTimer;
    /**
     * Offset 0 to 19 of the wipe lines.
     */
    public short wipeOffset=0;
    public int tickCount;
    public int layerX;
    public int layerY;
    public int tempA = 0;
    public int tempB = 0;
    public int dummyTemp;
    public int dummyTempB;
    public int basePtr;
    public int basePtr2;
    public int tempDataA;
    public int moveDir;
    public int platformDelta;
    public int baseTemp;
    public int typeBase;
    public int entityKind;
    public int stopCount;

    /**
     * Row length of frameDataA.
     */
    public short animStride = 10;
    /**
     * Bomb tuning: frames playerSpeed to floorY (57 to 60) advance every 2 frames (spawnStep 1),
     * and field hudRow (19) counts to maxTime (500) before the bomb explodes into effect kind
     * spawnKind, credited to the slot stored in field dropOffset (27).
     */
    public static short playerSpeed = 57;
    public static short floorY = 60;
    public static short spawnStep = 1;
    public static short maxTime = 500;
    public static short spawnKind = 2;
    public static byte hudRow = 19;
    public static byte dropOffset = 27;

    // Scratch values of the bounding box test
    public int collType;
    public int collIndex;
    public int collBase1;
    public int collBase2;
    public int left1;
    public int left2;
    public int right1;
    public int right2;
    public int top1;
    public int top2;
    public int bottom1;
    public int bottom2;
    public static int animTimer;
    /**
     * Clock time of the last countdown second of the exit timer.
     */
    public static long lastTickTime;
    public static long frameMillis;
    /**
     * Per socket position 0 to 5: the x offset from the socket where a placed object stops, and
     * how far it rises.
     */
    public static byte[] jumpHeights = new byte[] {5, 15, 15, 25, 25, 35};
    public static byte[] enemyDelays = new byte[] {7, 12, 3, 12, 3, 7};
    /**
     * Tile x and y of the walk-in exit. keySlot becomes 1 once the last level's door has
     * teleported the player.
     */
    public final short deadSprite = (short)(baseIndex2 + 59);
    public final short doorY = (short)(baseIndex2 + 60);
    public final short keySlot = (short)(baseIndex2 + 105);
    public int speed = 1;
    public int distX2;
    public int comboTimer;
    /**
     * Main menu rows; index 3 is replaced with the current sound label.
     */
    public final String mainMenuLabels[] = {"开始", "帮助", "高分榜", "sound", "关于", "退出"};
    /**
     * Screen positions of the menu rows, filled by updateMenu.
     */
    public int itemX[] = new int[6], itemY[] = new int[6];
    public final String newGameLabels[] = {"新游戏", "继续"};
    public final String introLabels[] = {"故事背景", "跳过背景"};
    public final String continueMenu[] = {"继续", "退出"};
    public final String soundLabels[] = {"声音: 否", "声音: 是"};
    /**
     * Frames during which up and down are ignored in menus after a move.
     */
    public byte moveCooldown;
    /**
     * Frames of the animated menu cursor, advanced every other frame.
     */
    public final short animFrames[] = {256 + 10, 256 + 11, 256 + 12, 256 + 13, 256 + 10, 256 + 14, 256 + 12, 256 + 15};
    public short animIndex;
    /**
     * Icon frame for each help item page, indexed by currentMenu 1 to 11.
     */
    public final short hudFrames[] = {0, 64 + 9, 256 + 16, (16 * 3) + 6, (16 * 10) + 1, (16 * 10) + 2, (16 * 9) + 10, (16 * 9) + 11, (16 * 9) + 14, (16 * 9) + 13, (16 * 9) + 12, (16 * 9) + 15};
    /**
     * 1 when sound is on; playMusic and stopMusic do nothing while it is 0.
     */
    public int musicEnabled = 0;
    /**
     * True while a music player has been started and not yet stopped.
     */
    public boolean playStatus = false;
    public Player player;
    public VolumeControl vc;
    public int i;
    private static byte phase;
    public String _word;
    public int offset;
    public int fDrawTheScore4;
    public int fDrawTheScore;
    public int FLicznik;
    public int enemyGraphIndexTemp;
    public int tempAttackPower;
    public int heroY;
    public int enemyOffset;
    public int count3;
    public int count2;
    public int tworzInLoop;
    public int frCo;
    public int tMove;
    public int count;
    public int xx;
    public int yy;
    public static boolean graficToAdd_Enable;
    /**
     * Bonus flags: switchIndex2 is set after an extra-life bonus, leverIndex2 after the blast
     * bonus, and magnetTimer after the shot upgrade; each one stops that bonus from dropping
     * again.
     */
    public final short switchIndex2 = (short) (baseIndex2 + 81);
    public final short leverIndex2 = (short) (baseIndex2 + 82);
    public final short magnetTimer = (short) (baseIndex2 + 83);
    /**
     * powerUpIndex2 + kind is 1 while a bonus of that kind is on the map.
     */
    public final short powerUpIndex2 = (short) (baseIndex2 + 89);
    /**
     * Vertical bob steps for floating pickups. They sum to 0, so a pickup is back at its start
     * every 8 steps.
     */
    public final byte[] bobOffsets = {1, 1, -1, -1, -1, -1, 1, 1};
    /**
     * Minimum level for each bonus kind.
     */
    public final byte[] pwr1PositionsY = {1, 1, 2, 3, 3, 3};
    /**
     * Frame for each bonus kind. First and last frame are equal, so a bonus keeps one frame.
     */
    public final short[] bonusFirstFrame = {154, 155, 158, 159, 156, 157, 160};
    public final short[] bonusLastFrame = {154, 155, 158, 159, 156, 157, 160};
    /**
     * Weighted table of bonus kinds: a random index 0 to 12 gives kind 1 four times, kind 0 three
     * times, kinds 2 and 5 twice each, and kinds 3 and 4 once each.
     */
    public final short[] pwr1TimerTable = {0, 0, 0, 4, 5, 5, 1, 1, 1, 1, 2, 2, 3};
    /**
     * Bonus kinds that may be on the map only once at a time: 3, 4 and 5.
     */
    public final byte[] pwr1EnabledTable = {0, 0, 0, 1, 1, 1, 0};
    /**
     * Points given by the blast.
     */
    public short pwr1TimerStore = 100;
    public short createTimer;
    /**
     * Characters for high score names. Index 0 is a space and 41 is '_', the blank name letter;
     * there are 42 entries.
     */
    public final String[] alphabet = {" ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "R", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
            ".", "-", "&", "_"};
    public int indexOfHero;
    public int fDrawTheScore2;
    public int cursor;
    public int fDrawTheScore5;
    /**
     * Blink phase 0 to 9 of the name-entry cursor.
     */
    public short pause = 0;
    public String self;
    public String ch;
    public String acc;
    public int len;
    public static boolean showIconForText;

    public GameScreen(AstralMobile midlet) {
        // With false, key events still reach keyPressed and keyReleased in addition to
        // getKeyStates.
        super(false);
        this.midlet = midlet;
        this.setFullScreenMode(true);

        this.graphics = getGraphics();
        this.gameState = 2;//机型
        this.mode = 0;

        this.headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.captionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        this.headingFontHeight = this.headingFont.getHeight();
        this.mediumFontHeight = this.mediumFont.getHeight();
        this.bodyFontHeight = this.bodyFont.getHeight();
        this.captionFontHeight = this.captionFont.getHeight();
        this.titleFontHeight = this.titleFont.getHeight();

        //按机型设置按键码
        if (this.gameState == 1 || this.gameState == 3 || this.gameState == 2) {
            gameActionUp = 1;
            gameActionLeft = 2;
            gameActionDown = 3;
            gameActionRight = 4;
            clearKey = 5;
            keySpecial = 6;
            keyPause = 7;
        } else if (this.gameState == 4) {
            gameActionUp = 1;
            gameActionLeft = 6;
            gameActionDown = 2;
            gameActionRight = 5;
            clearKey = 20;
            keySpecial = 21;
            keyPause = 22;
        } else if (this.gameState == 5) {
            gameActionUp = 59;
            gameActionLeft = 60;
            gameActionDown = 61;
            gameActionRight = 62;
            clearKey = 26;
            keySpecial = 1;
            keyPause = 4;
        } else if (this.gameState == 6) {
            gameActionUp = 1;
            gameActionLeft = 2;
            gameActionDown = 3;
            gameActionRight = 4;
            clearKey = 5;
            keySpecial = 6;
            keyPause = 7;
        } else if (this.gameState == 8) {
            gameActionUp = 1;
            gameActionLeft = 2;
            gameActionDown = 3;
            gameActionRight = 4;
            clearKey = 5;
            keySpecial = 7;
            keyPause = 6;
        } else if (this.gameState == 9) {
            gameActionUp = 1;
            gameActionLeft = 6;
            gameActionDown = 2;
            gameActionRight = 5;
            clearKey = 20;
            keySpecial = 21;
            keyPause = 22;
        }

        // Fills rows 1 to 4 of the shot table. Each row holds the left first and last frame, the
        // right first and last frame, frame delay, speed, damage, flags (bit 1 makes a thrown
        // arc), lifetime and impact effect kind; for example, row 1 moves 9 px a frame, deals 20
        // and lives 13 frames.
        this.frameDataA[10] = 72;
        this.frameDataA[11] = 72;
        this.frameDataA[12] = 71;
        this.frameDataA[13] = 71;
        this.frameDataA[14] = 1;
        this.frameDataA[15] = 9;
        this.frameDataA[16] = 20;
        this.frameDataA[17] = 0;
        this.frameDataA[18] = 13;
        this.frameDataA[19] = 1;
        this.frameDataA[20] = 85;
        this.frameDataA[21] = 85;
        this.frameDataA[22] = 85;
        this.frameDataA[23] = 85;
        this.frameDataA[24] = 1;
        this.frameDataA[25] = 10;
        this.frameDataA[26] = 40;
        this.frameDataA[27] = 3;
        this.frameDataA[28] = 0;
        this.frameDataA[29] = 1;
        this.frameDataA[30] = 126;
        this.frameDataA[31] = 128;
        this.frameDataA[32] = 126;
        this.frameDataA[33] = 128;
        this.frameDataA[34] = 1;
        this.frameDataA[35] = 8;
        this.frameDataA[36] = 25;
        this.frameDataA[37] = 0;
        this.frameDataA[38] = 12;
        this.frameDataA[39] = 1;
        this.frameDataA[40] = 213;
        this.frameDataA[41] = 213;
        this.frameDataA[42] = 213;
        this.frameDataA[43] = 213;
        this.frameDataA[44] = 1;
        this.frameDataA[45] = 10;
        this.frameDataA[46] = 70;
        this.frameDataA[47] = 0;
        this.frameDataA[48] = 12;
        this.frameDataA[49] = 1;

        // Rows 1 and 2 of the impact table: first frame, last frame, frame delay and damage; kind
        // 2 plays frames 80 to 84 and deals 70.
        this.frameData[4] = 65;
        this.frameData[5] = 70;
        this.frameData[6] = 1;
        this.frameData[7] = 3;
        this.frameData[8] = 80;
        this.frameData[9] = 84;
        this.frameData[10] = 1;
        this.frameData[11] = 70;

        // In these texts '#' forces a line break and '^' ends the text; drawWrappedText stops only
        // at '^', so every text it draws has to contain one.
        this.levelTitles[0] = "自从吸血伯爵德古拉在黑暗之门被击败，光明大陆的各个种族开始重建家园之后，已经过了数年了。部落和联盟的英雄们重振旗鼓，开始探索黑暗之门后面未知的遥远国度。等待着这些英雄的，是敌人还是朋友？黑暗之门后面隐藏着怎样的危险和奖赏？当他们发现本以为已经被消灭的恶魔们已经归来，开始重建可怕的吸血鬼军团？";
        this.levelTitles[0] += "众所周知，诅咒之地的黑暗之门是连接到吸血鬼们的母巢恶魔城堡的，而在上次战争中，打开的黑暗之门散发的能量过于巨大，以至于开始摧毁黑暗之门，并开始向光明大陆蔓延。联盟的英雄们为了阻止家园遭到灭顶之灾，在明知自己将永远不能回到光明大陆的情况下用身体彻底摧毁了黑暗之门。";
        this.levelTitles[0] += "然而，这一切并没有结束。残余的黑暗之门碎片依然能够连接到外域，那可怕的吸血鬼母巢－恶魔城堡！不过或许在那里，我们能够见到那些为了光明大陆而奋斗的英雄们…… ^";
        this.levelTitles[1] = "在恶魔城堡的某个隐秘地带，寂静中突然传出了2位男子低促的对话声。。。 ^";
        this.levelTitles[2] = "我早告诉过你，黑暗之门被炸成了若干水晶碎片，被散布在恶魔城堡的各个角落。 ^";
        this.levelTitles[3] = "我需要先收集齐它们，然后就能彻底摧毁黑暗之门了吗？...? ^";
        this.levelTitles[4] = "吸血鬼王和他的傀儡保护着水晶碎片。你要击败门卫，收集水晶把它们放在命运之槽里。 ^";
        this.levelTitles[5] = "在放完第六个水晶后跑向门。指导你去恶魔城堡下个地下关卡。如果你一直到最后仍活着你将会和吸血鬼王单挑。 ^";
        this.levelTitles[6] = "祝你好运! ^";
        this.levelTitles[7] = "游戏目标: #在每一个关卡搜集散落在各处的水晶，并把它们安全地放回命运之槽中，以打开隐蔽的出口进入下一个场景。当走到最后的时候将出现邪恶的吸血鬼王，运用自己掌握的所有技巧战胜他。 ^";
        this.levelTitles[8] = "游戏控制: ##数字键4:向左移动; #数字键6:向右移动; #数字键2:向上爬行; #数字键8:向下爬行/进门; #数字键8:扔圣水(按得越久,扔得越远); #数字键1,3:快速扔圣水; #数字键5:射击/捡起/使用; #*键:使用灵魂燃烧; #右软键:暂停游戏. ^";
        this.levelTitles[31] = "水晶碎片: #在每一个关卡搜集散落在各处的水晶碎片，并把它们安全地放回命运之槽中。 ^";
        this.levelTitles[32] = "命运之槽: #用来存放收集的6块水晶碎片。 ^";
        this.levelTitles[33] = "手推车: #手推车是一个很有趣而且实用的道具。因为主角在背着水晶时是无法战斗的，只能放下水晶再攻击敌人，这样水晶就不可避免地会被敌人踩碎，就得重新搜集。将水晶放在手推车上就能防止敌人碰到了。 ^";
        this.levelTitles[34] = "蓝色能量石: #拾取以获得攻击技能，每发射一次消耗一格魔法值，补给来自于敌人的尸体。 ^";
        this.levelTitles[35] = "圣水瓶: #大面积攻击敌人,按得越久,扔得越远。 ^";
        this.levelTitles[36] = "能量药丸: #增加生命值的药丸。 ^";
        this.levelTitles[37] = "饰品: #增加得分。 ^";
        this.levelTitles[38] = "圣水补给: #增加圣水瓶的攻击次数。 ^";
        this.levelTitles[39] = "蓝宝石: #增加攻击射程。 ^";
        this.levelTitles[40] = "红宝石: #增加额外的生命。 ^";
        this.levelTitles[41] = "灵魂燃烧: #当魔法槽全满后，可以释放破坏力惊人的全屏攻击，但会消耗40%的生命值。 ^";
        this.levelTitles[11] = "宝物 ^";
        this.levelTitles[12] = "宝物 ^";
        this.levelTitles[13] = "几天后，恶魔城堡。。。 ^";
        this.levelTitles[14] = "这些强大的力量虽然阻挡了我到来的日期，但缺不能阻挡你的灭亡！. ^";
        this.levelTitles[15] = "你的朋友无法帮你了。现在，你的死期到来。。。 ^";
        this.levelTitles[16] = "请等等！！！ ^";
        this.levelTitles[17] = "游戏通关 ^";
        this.levelTitles[19] = "关卡 ^";
        this.levelTitles[20] = "恶魔城堡的大厅，死灵们的乐园。  ^";
        this.levelTitles[21] = "这些可怜的武士被镣铐在地下墙上。通过开启隐藏开关来解救他们。他们会助你一臂之力！ ^";
        this.levelTitles[22] = "使用隐秘门来收集齐所有水晶碎片。 ^";
        this.levelTitles[23] = "假水晶会造成伤害！通过圣水即可鉴别水晶的真伪。 ^";
        this.levelTitles[24] = "即将进入恶魔城堡的核心。一鼓作气先将这里的敌人消灭掉！ ^";
        this.levelTitles[25] = "解救受困的天使们。 ^";
        this.levelTitles[26] = "通过开启机关来瞬间移动到无法进入的地区。 ^";
        this.levelTitles[27] = "先放置水晶到命运之槽后再去访问禁锢的天使。 ^";
        this.levelTitles[28] = "最后也是最难的一关，要非常小心！！！ ^";
        this.levelTitles[29] = "灵魂(手机正版) v1.0.0 ##";
        this.levelTitles[29] += "示例游戏代理发行 #";
        this.levelTitles[29] += "发行商网站: #";
        this.levelTitles[29] += "www.publisher.example #";
        this.levelTitles[29] += "客服电话: #000-00000000 #";
        this.levelTitles[29] += "客服邮箱: #service@publisher.example #";
        this.levelTitles[29] += "版权所有: #EXAMPLE GAMES LTD ##";
        this.levelTitles[29] += "程序： #Alex Smith ##图像： #Sam Taylor ##音乐： #Chris Brown ##测试： #Pat Jones ^";

        this.messages[0] = "游戏结束";
        this.messages[1] = "找到红宝石";
        this.messages[2] = "道路解锁";
        this.messages[3] = " 水晶未找齐";
        this.messages[4] = "还差1个水晶";
        this.messages[5] = "武士自由了!";
        this.messages[6] = "额外的生命";
        this.messages[7] = "去出口!";
        this.messages[8] = "找到出口-快!";
        this.messages[10] = "灵魂燃烧被激活 [*]";
        this.messages[11] = null;
    }

	// 应用启动
	public final void showNotify() {
		// Creates the game thread only when none is registered. hideNotify clears the field, so
		// the next showNotify starts a fresh thread.
		if (this.gameThread == null) {
			this.gameThread = new Thread(this);
		}
		this.gameThread.start();
	}

	// 应用暂停
	public final void hideNotify() {
		// Clearing the reference under the monitor ends the loop in run at its next check; music
		// stops while the canvas is hidden.
		synchronized (this) {
			this.gameThread = null;
		}
		stopMusic();
	}

	/**
	 * 获取按键状态，看是否有按键按下。
	 */
	private void readInput() {

		// 上下左右
		inputDirection = 0;

		// 按下确定键
		exitRequested = false;

		// For every profile except 5, directions come from polled key states: UP_PRESSED gives 1,
		// DOWN_PRESSED 3, RIGHT_PRESSED 2 and LEFT_PRESSED 4, checked in that order, so one
		// direction counts per frame.
		if (gameState != 5) {

			// 方向
			keyStates = getKeyStates();

			if ((keyStates & 2) != 0) {
				inputDirection = 1;
			} else if ((keyStates & 64) != 0) {
				inputDirection = 3;
			} else if ((keyStates & 32) != 0) {
				inputDirection = 2;
			} else if ((keyStates & 4) != 0) {
				inputDirection = 4;
			}

			// 是否按下确认键
			if ((keyStates & 256) != 0 || playerSlot == clearKey || playerSlot == 53) {
				actionHeld = true;
			} else {
				actionHeld = false;
			}
		} else {
			// Profile 5 takes the direction from the game action that keyPressed stored (UP 1
			// gives 1, DOWN 6 gives 3, RIGHT 5 gives 2, LEFT 2 gives 4), or from the handset's own
			// codes.
			facing = Math.abs(enemyCount);

			if (enemyCount == 1 || facing == gameActionUp)
			// 上
			{
				inputDirection = 1;
			} else if (enemyCount == 6 || facing == gameActionLeft)
			// 左
			{
				inputDirection = 3;
			} else if (enemyCount == 5 || facing == gameActionRight)
			// 右
			{
				inputDirection = 2;
			} else if (enemyCount == 2 || facing == gameActionDown)
			// 下
			{
				inputDirection = 4;
			}

			if (playerSlot == clearKey || playerSlot == 53) {
				actionHeld = true;
			} else {
				actionHeld = false;
			}
		}

		// Turns the held state into one press: exitRequested is true only on the first frame of a
		// hold.
		switch (actionState) {
			case 0:
				if (actionHeld) {
					exitRequested = true;
					actionState = 1;
				}
				break;

			case 1:
				if (!actionHeld) {
					actionState = 0;
				}
				break;

			default:
				break;
		}

		// Profile 6 turns a held soft key into repeated events: holdTime is the code held, and
		// each event is followed by 6 frames of cooldown before the next.
		if (gameState == 6) {
			if (actionCooldown != 0) {
				holdTime = 0;
				actionCooldown--;
			} else {
				if (holdTime == keySpecial) {
					bulletCount = 2;
					actionCooldown = 6;
					return;
				}
				if (holdTime == keyPause) {
					bulletCount = 1;
					actionCooldown = 6;
				}
			}
		}
	}

	/**
	 * 捕获键盘上按住按键。
	 */
	public final void keyPressed(int ks) {

		// 获取按下的值。
		holdTime = playerSlot = Math.abs(ks);
		// 获取游戏动作。
		enemyCount = getGameAction(ks);
	}

	/**
	 * 捕获键盘上按住按键释放。
	 */
	public final void keyReleased(int ks) {

		// 获取松开的值。
		actionCode = Math.abs(ks);

		// Except in profile 6, releasing a soft key becomes a one-frame event: keySpecial gives 2
		// (confirm), and keyPause or code 11 gives 1 (back).
		if (gameState != 6) {
			if (actionCode == keySpecial) {
				bulletCount = 2;
			}
			if (actionCode == keyPause) {
				bulletCount = 1;
			}
			if (actionCode == 11) {
				bulletCount = 1;
			}
		}

		// Releasing '0' (code 48) also confirms, in every profile.
		if (actionCode == 48) {
			bulletCount = 2;
		}

		// Releasing the action key clears playerSlot, so readInput sees the key as released.
		if (actionCode == clearKey || actionCode == 53) {
			playerSlot = 0;
		}
		enemyCount = 0;
	}

	/**
	 * 刷新帧
	 */
	private void flushFrame() {
		// This clear makes every bulletCount event last exactly one frame.
		this.bulletCount = 0;
		flushGraphics();
	}

	public final void run() {

		// gameOver works as an initialised flag: the first run lays out the screen and loads all
		// resources, and later runs after showNotify go straight to the loop.
		if (!gameOver) {
			screenWidth = canvasWidths[mode];
			screenHeight = canvasHeights[mode];

			// 设置菜单坐标
			// 宽
			cellType = titleFont.charWidth('M');

			// 行距
			deltaY2 = titleFontHeight;
			drawX = screenWidth >> 1;
			drawY = screenHeight >> 1;

			// 高分榜（大标题,0）
			labelX[0] = (short) (drawX - (titleFont.stringWidth(menuItems[0])) / 2);
			labelY[0] = (short) (drawY - (deltaY2 * 4));

			// 名字
			labelX[1] = (short) (drawX - (cellType * 5));
			labelY[1] = (short) (drawY - (deltaY2 * 3));

			// 得分
			labelX[2] = (short) (drawX + (cellType * 1));
			labelY[2] = (short) (drawY - (deltaY2 * 3));

			labelX[3] = (short) (drawX - (cellType * 5));
			labelY[3] = (short) (drawY - (deltaY2 * 1));

			labelX[4] = (short) (drawX + (cellType * 1));
			labelY[4] = (short) (drawY - (deltaY2 * 1));

			labelX[5] = (short) (drawX - (cellType * 5));
			labelY[5] = (short) (drawY + (deltaY2 * 0));

			labelX[6] = (short) (drawX + (cellType * 1));
			labelY[6] = (short) (drawY + (deltaY2 * 0));

			labelX[7] = (short) (drawX - (cellType * 5));
			labelY[7] = (short) (drawY + (deltaY2 * 1));

			labelX[8] = (short) (drawX + (cellType * 1));
			labelY[8] = (short) (drawY + (deltaY2 * 1));

			labelX[9] = (short) (drawX - (cellType * 5));
			labelY[9] = (short) (drawY + (deltaY2 * 2));

			labelX[10] = (short) (drawX + (cellType * 1));
			labelY[10] = (short) (drawY + (deltaY2 * 2));

			labelX[11] = (short) (drawX - (cellType * 5));
			labelY[11] = (short) (drawY + (deltaY2 * 3));

			labelX[12] = (short) (drawX + (cellType * 1));
			labelY[12] = (short) (drawY + (deltaY2 * 3));

			// Visible map columns and rows of 20-pixel tiles. For 176 by 220 this gives 176/20 = 8
			// columns and 220/20 = 11 rows, reduced to 10, so the view is 160 by 200.
			tickCounter = screenWidth / 20;

			// 高度距离
			levelTimer = screenHeight / 20;

			if (levelTimer > 6) {
				levelTimer--;
			}

			// Screens 176 pixels high get 8 rows, and the row count is capped at 12, the map's
			// height.
			if (screenHeight == 176) {
				levelTimer = 8;
			}

			if (levelTimer > 12) {
				levelTimer = 12;
			}

			// With exactly 6 rows the view uses the full height minus 16 pixels for the HUD;
			// otherwise its height is rows * 20. offsetY doubles as the HUD's top edge.
			if (levelTimer == 6) {
				viewHeight = offsetY = screenHeight - 16;
			} else {
				viewHeight = offsetY = levelTimer * 20;
			}

			if (tickCounter > 12) {
				tickCounter = 12;
			}

			viewWidth = tickCounter * 20;

			hudWidth = screenWidth;
			// Centres the map view: 176 - 160 = 16 leaves 8 pixels on each side.
			playerX2 = (screenWidth - viewWidth) >> 1;
			offsetX = 0;
			playerY2 = 0;
			cellCursor = 16;

			// 创建精灵
			try {
				// Load failures are ignored here and in the loads below, which leaves the image
				// null.
				spriteSheet = Image.createImage("/ims");
			} catch (Exception e) {
			}
			try {
				resourceStream = getClass().getResourceAsStream("/imsd");
				DataInputStream imageStream = new DataInputStream(resourceStream);

				charIndex = 0;
				// Reads 277 sprite records of 9 bytes each (two shorts and five bytes); the arrays
				// have room for 288.
				while (charIndex <= 276) {
					spriteOffsetX[charIndex] = imageStream.readShort();
					spriteOffsetY[charIndex] = imageStream.readShort();
					spriteWidth[charIndex] = imageStream.readByte();
					spriteHeight[charIndex] = imageStream.readByte();
					spriteFlag[charIndex] = imageStream.readByte();
					clipOffsetX[charIndex] = imageStream.readByte();
					clipOffsetY[charIndex] = imageStream.readByte();
					charIndex++;
				}

				resourceStream.close();
				resourceStream = null;
				resourceStream = getClass().getResourceAsStream("/ssd");
				imageStream = new DataInputStream(resourceStream);

				charIndex = 0;
				// Reads 672 shorts of kind parameters, 21 kinds of 32.
				while (charIndex < 672) {
					typeData[charIndex] = imageStream.readShort();
					charIndex++;
				}

				resourceStream.close();
				resourceStream = null;
				runGc();

			} catch (Exception e) {
			}

			try {
				cursorImage = Image.createImage("/p.png");
			} catch (Exception e) {
			}

			// Builds the HUD strip from /p.png and then drops the source image.
			bufferImage2 = Image.createImage(hudWidth, cellCursor);
			bufferGraphics2 = bufferImage2.getGraphics();
			bufferGraphics2.drawImage(cursorImage, 0, 0, 20);
			cursorImage = null;

			runGc();

			// Copies the 25-pixel-wide part of the strip starting at x 106 into cursorImage, then
			// draws sprite 160 at HUD item 6's position as the empty throw icon.
			cursorImage = Image.createImage(25, 16);
			g3 = cursorImage.getGraphics();
			g3.setClip(0, 0, 25, 16);
			g3.drawImage(bufferImage2, -106, 0, 20);

			drawX = hudPosX[6];
			drawY = hudPosY[6];

			spriteIndex = 160;
			bufferGraphics2.setClip(drawX, drawY, spriteWidth[spriteIndex], spriteHeight[spriteIndex]);
			drawX -= spriteOffsetX[spriteIndex];
			drawY -= spriteOffsetY[spriteIndex];
			bufferGraphics2.drawImage(spriteSheet, drawX, drawY, 20);

			// 装载
			try {
				downArrowImage = Image.createImage("/bdown.png");
			} catch (Exception e) {
			}
			try {
				hudImage = Image.createImage("/bleft.png");
				bgImage = Image.createImage("/bright.png");
			} catch (Exception e) {
			}

			// Width of each side border around the centred map.
			menuIndex = (screenWidth - (tickCounter * 20)) >> 1;

			// 游戏初始化
			currentLevel = 1;
			// Highest level reached, kept in the header record; a new store keeps it at 1.
			bossCode = 1;

			// 初始化进度
			try {
				// Opens the store, creating it if it does not exist.
				recordStore = RecordStore.openRecordStore("astralmobile", true);
			} catch (RecordStoreException e) {
			}
			try {
				// A new store gets the header (one byte), playerLetters and the score table, in that
				// order; record IDs start at 1, matching the default IDs 1, 2 and 3 used when
				// reading.
				if (recordStore.getNumRecords() == 0) {
					recordBuffer[0] = currentLevel;
					recordHeaderId = recordStore.addRecord(recordBuffer, 0, 1);
					namesRecordId = recordStore.addRecord(playerLetters, 0, playerLetters.length);

					// Each score is stored big-endian in 4 bytes, so 5 scores fill 20 bytes;
					// 55000, for example, becomes 0, 0, 214, 216.
					byteOffset = 0;
					loopIndex = 0;
					while (loopIndex < 5) {
						scoreValue = highScores[loopIndex];
						recordBuffer[byteOffset + 0] = (byte) ((scoreValue >> 24) & 0xFF);
						recordBuffer[byteOffset + 1] = (byte) ((scoreValue >> 16) & 0xFF);
						recordBuffer[byteOffset + 2] = (byte) ((scoreValue >> 8) & 0xFF);
						recordBuffer[byteOffset + 3] = (byte) ((scoreValue >> 0) & 0xFF);
						byteOffset += 4;
						loopIndex++;
					}
					scoresRecordId = recordStore.addRecord(recordBuffer, 0, 20);
					recordStore.closeRecordStore();
				} else {

					// 读取
					try {
						// Reads the records back by IDs 1, 2 and 3; playerLetters and recordBuffer
						// take the stored arrays.
						recordBuffer = recordStore.getRecord(recordHeaderId);

						bossCode = recordBuffer[0];
						playerLetters = recordStore.getRecord(namesRecordId);
						recordBuffer = recordStore.getRecord(scoresRecordId);

						byteOffset = 0;
						loopIndex = 0;
						while (loopIndex < 5) {
							// Rebuilds each score from its 4 bytes, masking with 0xFF so bytes
							// above 127 are not sign-extended.
							scoreValue = ((recordBuffer[byteOffset + 0] & 0xFF) << 24)
									| ((recordBuffer[byteOffset + 1] & 0xFF) << 16)
									| ((recordBuffer[byteOffset + 2] & 0xFF) << 8)
									| (recordBuffer[byteOffset + 3] & 0xFF);
							highScores[loopIndex] = scoreValue;
							byteOffset += 4;
							loopIndex++;
						}
						recordStore.closeRecordStore();
					} catch (RecordStoreException e) {
						recordStore.closeRecordStore();
					}
				}
			} catch (Exception e) {
			}

			// The splash starts at its step 2, the image screens, with nextState 1.
			exitFlag = 2;

			// 首页
			nextState = 1;

			gameOver = true;
		}

		// Resuming into a game opens the pause menu first.
		if (nextState == 6) {
			entities[dialogFlagIndex] = 1;
			currentMenu = 0;
		}

		try {
			// Runs only while this thread is still the registered game thread, and builds frames
			// only while the canvas is shown.
			while (gameThread == Thread.currentThread()) {

				// 是否在最前方
				if (isShown()) {
					elapsedTime = System.currentTimeMillis();

					// 获取输入
					readInput();

					// 游戏
					if (nextState == 6) {

						// 1~4
						blinkTimer = Math.abs(random.nextInt()) % 4 + 1;

						// 0~91
						hitCount2 = Math.abs(random.nextInt()) % 92;

						// 0~1
						difficulty2 = hitCount2 & 0x1;

						updateGameState();

						// After the update, bit 2 of field 29 (on a lift) is cleared for the
						// player and for slots 21 to 23 and 32 to 47, so updatePlatforms has to
						// set it again next frame. The camera then follows the player and the
						// frame is drawn.
						if (gameState2 == 3) {
							entities[playerBase + 29] &= 0xFFFD;
							loopIndex = 21;
							while (loopIndex <= 23) {
								entities[(loopIndex << 5) + 29] &= 0xFFFD;
								loopIndex++;
							}
							loopIndex = 32;
							while (loopIndex <= 47) {
								entities[(loopIndex << 5) + 29] &= 0xFFFD;
								loopIndex++;
							}

							// Scroll step: 1 pixel plus the player kind's speed + 1 (typeData[57]
							// is field 25 of kind 1), toward the facing side.
							updateCamera(1,
									(typeData[57] + 1),
									colorIndex,
									entities[playerBase + 0],
									entities[playerBase + 1],
									false);
							renderFrame();
						}
					} else if (nextState != 0) {
						if (nextState == 1) {
							updateSplash();
						} else if (nextState == 2) {
							// 菜单
							updateMenu();
						} else if (nextState == 9) {
							updateIntro();
						} else if (nextState == 3) {
							if (gameOver2) {
								drawScoreTable(true);
							} else {
								drawScoreTable(false);
							}
						} else if (nextState == 10) {
							drawWipe();
						}
					}
					// Frame parity flips once per frame.
					animStep2 = 1 - animStep2;
					flushFrame();

					// 帧数控制
					frameTime = System.currentTimeMillis() - elapsedTime;

					// Frame pacing: a frame that took 20 ms waits 42 ms more; a frame of 62 ms or
					// longer only yields.
					if (frameTime < 62) {
						synchronized (this) {
							this.wait(62 - frameTime);
						}
					} else {
						// 让其它线程进入
						Thread.yield();
					}
				}
			}

		} catch (InterruptedException e) {
		}
	}

	// 地图绘图
	private void renderFrame() {
		// Full redraw: every visible tile plus one extra column and row, since the camera is
		// seldom tile-aligned.
		if (needsRedraw) {

			// X轴坐标
			cellColumn = cameraX / 20;
			tileX = cellColumn * 20;
			tileX -= cameraX;
			tileStartX = tileX;

			// Y轴坐标
			cellRow = cameraY / 20;
			tileY = cellRow * 20;
			tileY -= cameraY;

			drawY = 0;
			while (drawY < levelTimer + 1) {
				drawX = 0;
				while (drawX < tickCounter + 1) {
					if (cellColumn + drawX < 64 && cellRow + drawY < 12) {

						// Tile ids are 1-based and the tile image has 16 tiles per row; id 35 is
						// index 34, cut from column 2, row 2, at (40, 40).
						tileIndex = tileIds[cellColumn + drawX][cellRow + drawY] - 1;

						bufferGraphics[layerIndex].setClip(
								tileX,
								tileY,
								20, 20);
						bufferGraphics[layerIndex].drawImage(
								bufferImage,
								tileX - ((tileIndex % 16) * 20),
								tileY - ((tileIndex / 16) * 20),
								20);

					}
					tileX += 20;
					drawX++;
				}
				tileX = tileStartX;
				tileY += 20;
				drawY++;
			}

			needsRedraw = false;
		} else {
			deltaX = 0;
			deltaY = 0;

			// lastCameraX and lastCameraY hold last frame's camera position, so the delta is old
			// minus new and is positive when the camera moves left or up.
			if (lastCameraX != cameraX) {
				deltaX = lastCameraX - cameraX;
			}
			if (lastCameraY != cameraY) {
				deltaY = lastCameraY - cameraY;
			}

			if (deltaX != 0 || deltaY != 0) {

				// Scrolling: the previous buffer is drawn shifted by the delta into the other
				// buffer, so only the strip the camera newly exposes needs tiles.
				background = bufferImages[layerIndex];
				layerIndex = 1 - layerIndex;

				// 移动绘图
				bufferGraphics[layerIndex].setClip(0, 0, screenWidth, screenHeight);
				bufferGraphics[layerIndex].drawImage(background, deltaX, deltaY, 20);

				// 新露出区域的像素偏移
				int edgeOffset = 0;
				if (deltaX != 0) {

					// The exposed column is on the right when moving right (delta negative), at
					// view width + delta, and on the left when moving left.
					if (deltaX < 0) {
						edgeOffset = tickCounter * 20 + deltaX;
					} else if (deltaX > 0) {
						edgeOffset = deltaX;
					}

					cellColumn = (cameraX + edgeOffset) / 20;
					tileX = cellColumn * 20;
					tileX -= cameraX;
					cellRow = cameraY / 20;
					tileY = cellRow * 20;
					tileY -= cameraY;

					bossHealth = 0;
					mpValue = tileY;

					// bossHealth is reused here as the number of extra columns: 1 when the exposed
					// strip can cover two tiles.
					if (deltaX < 0) {
						if (tileX + 20 < playerX2 + tickCounter * 20) {
							bossHealth = 1;
						}
					} else {
						if (tileX > 0) {
							if (cellColumn > 0) {
								tileX -= 20;
								cellColumn--;
								bossHealth = 1;
							}
						}
					}

					drawX = 0;
					while (drawX <= bossHealth) {
						tileY = mpValue;
						drawY = 0;
						while (drawY < levelTimer + 1) {
							if (cellRow + drawY < 12 && cellColumn + drawX < 64) {

								tileIndex = tileIds[cellColumn][cellRow + drawY] - 1;
								bufferGraphics[layerIndex].setClip(
										tileX,
										tileY,
										20, 20);
								bufferGraphics[layerIndex].drawImage(
										bufferImage,
										tileX - ((tileIndex % 16) * 20),
										tileY - ((tileIndex / 16) * 20),
										20);
							}
							tileY += 20;
							drawY++;
						}
						tileX += 20;
						cellColumn++;
						drawX++;
					}
				}

				// 切图
				if (deltaY != 0) {
					// Same for rows: the exposed row is at the bottom when moving down and at the
					// top when moving up.
					if (deltaY < 0) {
						edgeOffset = levelTimer * 20 + deltaY;
					} else if (deltaY > 0) {
						edgeOffset = deltaY;
					}

					cellColumn = cameraX / 20;
					tileX = cellColumn * 20;
					tileX -= cameraX;
					cellRow = (cameraY + edgeOffset) / 20;
					tileY = cellRow * 20;
					tileY -= cameraY;

					// bossPhase is reused here as the number of extra rows.
					bossPhase = 0;
					mpValue = tileX;

					if (deltaY < 0) {
						if (tileY + 20 < playerY2 + levelTimer * 20) {
							bossPhase = 1;
						}
					} else {
						if (tileY > 0) {
							if (cellRow > 0) {
								tileY -= 20;
								cellRow--;
								bossPhase = 1;
							}
						}
					}

					drawY = 0;
					while (drawY <= bossPhase) {
						tileX = mpValue;
						drawX = 0;
						while (drawX < tickCounter + 1) {
							if (cellColumn + drawX < 64 && cellRow + drawY < 12) {

								tileIndex = tileIds[cellColumn + drawX][cellRow] - 1;
								bufferGraphics[layerIndex].setClip(
										tileX,
										tileY,
										20, 20);
								bufferGraphics[layerIndex].drawImage(
										bufferImage,
										tileX - ((tileIndex % 16) * 20),
										tileY - ((tileIndex / 16) * 20),
										20);
							}
							tileX += 20;
							drawX++;
						}
						tileY += 20;
						cellRow++;
						drawY++;
					}
				}
			}
		}

		// Keeps this frame's camera position so the next frame can compute its delta.
		lastCameraX = cameraX;
		lastCameraY = cameraY;

		// 主屏地图
		graphics.setClip(playerX2, playerY2, viewWidth, viewHeight);
		// Copies the map buffer into the view.
		graphics.drawImage(bufferImages[layerIndex], playerX2, playerY2, 20);

		loopIndex = 0;
		// Effects: each live entry draws its frame at its world position, shifted by the camera
		// and the frame's anchor, when it overlaps the view; a frame that reaches the view's
		// bottom is cut at viewHeight - 1.
		while (loopIndex < channelTimer.length) {
			if (channelTimer[loopIndex] > 0) {
				spriteIndex = channelPan[loopIndex];
				drawX = channelPitch[loopIndex] + playerX2;
				drawY = channelVolume[loopIndex];
				drawX -= cameraX;
				drawY -= cameraY;

				drawX -= clipOffsetX[spriteIndex];
				drawY -= clipOffsetY[spriteIndex];
				drawWidth = spriteWidth[spriteIndex];
				barHeight = spriteHeight[spriteIndex];
				if (drawX + drawWidth >= playerX2 &&
						drawX < playerX2 + viewWidth &&
						drawY + barHeight >= playerY2 &&
						drawY < playerY2 + viewHeight) {
					if (drawY + barHeight > viewHeight - 1) {
						barHeight -= drawY + barHeight - (viewHeight - 1);
					}
					graphics.setClip(drawX, drawY, drawWidth, barHeight);
					drawX -= spriteOffsetX[spriteIndex];
					drawY -= spriteOffsetY[spriteIndex];

					graphics.drawImage(spriteSheet, drawX, drawY, 20);
				}
			}
			loopIndex++;
		}

		spriteOffset = 0;

		// Entity sprites: the first 88 slots are drawn in slot order, so higher slots cover lower
		// ones; a slot is drawn when field 3 is non-zero.
		loopIndex = 2;
		while (loopIndex < 90) {
			if (entities[spriteOffset + 3] != 0) {
				spriteIndex = entities[spriteOffset + 2];
				drawX = entities[spriteOffset + 0] + playerX2;
				drawY = entities[spriteOffset + 1];
				drawWidth = spriteWidth[spriteIndex];
				barHeight = spriteHeight[spriteIndex];
				facing = entities[spriteOffset + 4];
				drawX -= cameraX;
				drawY -= cameraY;

				// Facing 2 with a mirrorable frame measures the anchor from the frame's right
				// edge.
				if (facing == 2 && spriteFlag[spriteIndex] != 0) {
					drawX = (drawX - (drawWidth - clipOffsetX[spriteIndex]));
				} else {
					drawX = (drawX - clipOffsetX[spriteIndex]);
				}

				drawY -= clipOffsetY[spriteIndex];
				if (drawX + drawWidth >= playerX2 &&
						drawX < playerX2 + viewWidth &&
						drawY + barHeight >= playerY2 &&
						drawY < playerY2 + viewHeight) {

					if (drawY + barHeight > viewHeight - 1) {
						barHeight -= drawY + barHeight - (viewHeight - 1);
					}

					// 翻转图片
					if (facing == 2 && (spriteFlag[spriteIndex] != 0)) {
						cellRow = drawY;
						cellRow -= spriteOffsetY[spriteIndex];

						cellType = 0;
						attackPower = spriteOffsetX[spriteIndex];

						charIndex = drawX;
						while (charIndex < drawX + drawWidth) {
							cellColumn = charIndex - attackPower;

							graphics.setClip(charIndex, drawY, 1, barHeight);
							graphics.drawImage(
									spriteSheet,
									cellColumn - (drawWidth - 1) + cellType,
									cellRow,
									20);

							cellType++;
							charIndex++;
						}
					} else {
						graphics.setClip(drawX, drawY, drawWidth, barHeight);
						drawX -= spriteOffsetX[spriteIndex];
						drawY -= spriteOffsetY[spriteIndex];

						graphics.drawImage(spriteSheet, drawX, drawY, 20);
					}
				}
			}
			spriteOffset += 32;
			loopIndex++;
		}

		// Exit countdown: while slot 14's field 20 is set, its field 22 (seconds left) is drawn as
		// 2 digits in the view's bottom-right corner.
		if (entities[468] != 0) {

			spriteIndex = screenHeight2;

			drawX = ((playerX2 + viewWidth) -
					(2 * (spriteWidth[spriteIndex] + 2)));
			drawY = playerY2 + viewHeight -
					(spriteHeight[spriteIndex] - 4);

			drawY -= spriteHeight[spriteIndex];

			loopIndex = entities[470];
			drawNumber(
					drawX,
					drawY,
					spriteIndex,
					2,
					loopIndex,
					graphics,
					false,
					2);
		}

		// 提示框
		if ((entities[bombSprite] != 0)) {

			drawX = playerX2 + (viewWidth >> 1);
			drawY = playerY2 + (viewHeight >> 1);

			graphics.setClip(
					0,
					0,
					screenWidth,
					screenHeight);

			drawWidth = captionFont.stringWidth(currentMessage);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(2363392);

			moveStep = drawX - (drawWidth >> 1) - 5;
			drawWidth += 10;
			otherY = drawY - 5;
			barHeight = captionFontHeight + 10;
			graphics.fillRect(moveStep, otherY, drawWidth, barHeight);

			graphics.setColor(13085812);
			graphics.drawRect(moveStep, otherY, drawWidth, barHeight);

			graphics.setColor(13085812);
			graphics.setFont(captionFont);
			graphics.drawString(
					currentMessage,
					drawX,
					drawY, 17);

			if (--entities[fallSprite] <= 0) {
				entities[bombSprite] = 0;
			}
		}

		// Warning text messages[10 + ghostSprite], drawn in red for idxWarnTimer frames.
		if (entities[idxWarnTimer] > 0) {
			entities[idxWarnTimer]--;

			drawX = playerX2 + (viewWidth >> 1);
			drawY = playerY2 + (viewHeight >> 1);

			drawWidth = captionFont.stringWidth(
					messages[10 + entities[ghostSprite]]);

			graphics.setClip(
					0,
					0,
					screenWidth,
					screenHeight);

			graphics.setColor(2363392);

			moveStep = drawX - (drawWidth >> 1) - 5;
			drawWidth += 10;
			otherY = drawY - 5;
			barHeight = captionFontHeight + 10;
			graphics.fillRect(moveStep, otherY, drawWidth, barHeight);

			graphics.setColor(13085812);
			graphics.drawRect(moveStep, otherY, drawWidth, barHeight);

			graphics.setColor(250, 0, 0);
			graphics.setFont(captionFont);
			graphics.drawString(
					messages[10 + entities[ghostSprite]],
					drawX,
					drawY, 17);
		}

		// The side borders are drawn last, so they cover sprites that spill past the view.
		barHeight = viewHeight;
		drawWidth = menuIndex;

		// 左方
		drawY = 0;
		drawX = 0;
		graphics.setClip(drawX, drawY, drawWidth, barHeight);
		graphics.drawImage(hudImage, drawX, drawY, 20);

		// 右方
		drawX = (screenWidth - menuIndex);
		graphics.setClip(drawX, drawY, drawWidth, barHeight);
		graphics.drawImage(bgImage, drawX, drawY, 20);

		// Fills the whole view with one colour for a single frame when chestSprite asks for it.
		if ((entities[chestSprite]) == 1) {
			entities[chestSprite] = 0;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(16711680);
			graphics.fillRect(playerX2, playerY2, viewWidth, viewHeight);
		}

		// The pause menu is drawn on top of the frame.
		if (entities[dialogFlagIndex] == 1) {

			drawMenu(2, 4, false);
			drawTextPair(false, true, "", "选择");

		}
	}

    /**
     * Clears every slot and level variable before a level, forces all HUD items to redraw and
     * empties the effect list.
     */
    private void resetState() {
        loopIndex = 0;
        while (loopIndex <= entities.length - 1) {
            entities[loopIndex] = 0;
            loopIndex++;
        }

        loopIndex = 0;
        while (loopIndex <= hudCache.length - 1) {
            hudCache[loopIndex] = -2;
            loopIndex++;
        }

        loopIndex = 0;
        while (loopIndex <= channelTimer.length - 1) {
            channelTimer[loopIndex] = 0;
            loopIndex++;
        }

        bonusPoints = 0;
    }

    private void fillRectWithColor(int x, int y, int width, int height, int red, int green, int blue) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(red, green, blue);
        graphics.fillRect(x, y, width, height);
    }

    private void fillScreen(int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Runs the in-game phases in order within one call, so a phase that advances gameState2 flows
     * into the next phase in the same frame.
     */
    private void updateGameState() {
        // New game: 3 lives, no weapons, 50 mana and a score of 0.
        if (gameState2 == 0) {
            background = null;
            runGc();
            playerLives = 3;
            ammoCount = 0;
            canBoost = 0;
            hasShield = 0;
            projectileType = 1;
            bombCount2 = 0;
            coinCount = 50;
            lastScore = 0;
            hintCount = 0;
            needsRedraw = true;
            gameState2 = 1;
        }

        if (gameState2 == 1) {
            updateLevelIntro();
        }

        // Level load: clears the slots, picks the tile set for the level, loads the map and
        // objects, and allocates the two scroll buffers.
        if (gameState2 == 2) {
            resetState();

            levelDone = false;
            isLoading = false;
            difficulty = difficultyMap[currentLevel];
            fillScreen(2363392);

            if (difficulty == 1) {
                defense = 57;
                expPoints = 96;
                paletteColors[88] = 87;
                paletteColors[89] = 87;
                paletteColors[90] = 87;
                colorOffsetA = 29;
                colorOffsetB = 29;
                exitTile = 29;
                pendingTile = 51;
                bossCounter = 58;
                bossTimer = 59;
                loadLevel();
            } else if (difficulty == 2) {
                defense = 105;
                expPoints = 143;
                colorOffsetA = 7;
                colorOffsetB = 32;
                exitTile = 29;
                pendingTile = 0;
                bossCounter = 135;
                bossTimer = 136;
                keyTile = 113;
                loadLevel();

                // In tile set 2, tile ids 59, 61 and 62 are solid as well as the range from
                // defense to expPoints.
                for (drawY = 0; drawY < 12; ++drawY) {
                    for (drawX = 0; drawX < 64; ++drawX) {
                        cellType = tileIds[drawX][drawY];
                        if (cellType == 59 || cellType == 61 || cellType == 62) {
                            tileFlags[drawX][drawY] = 4;
                        }
                    }
                }

            }

            try {
                bufferImages[0] = Image.createImage(viewWidth, levelTimer * 20);
                bufferGraphics[0] = bufferImages[0].getGraphics();
                bufferImages[1] = Image.createImage(viewWidth, levelTimer * 20);
                bufferGraphics[1] = bufferImages[1].getGraphics();
            } catch (Exception ex) {
            }

            gameState2 = 3;
        }

        if (gameState2 == 3) {
            cellType = 1;
            // While paused only the pause menu reacts: confirm (the action key or back) on row 0
            // restores the screen and HUD, and on row 1 leaves the game.
            if (entities[dialogFlagIndex] == 1) {
                // Dialog active, pause game logic
                if (exitRequested || bulletCount == cellType) {

                    if (currentMenu == 0) {// On dialog - Restore
                        entities[dialogFlagIndex] = 0;
                        fillScreen(2363392);
                        drawHud(true);

                    } else if (currentMenu == 1) {// On dialog - Exit
                        isSaving = true;

                    }

                }

            } else {
                // The back soft key opens the pause menu, except after game over.
                if (bulletCount == cellType && !isLoading) {// Open - Pause
                    entities[dialogFlagIndex] = 1;
                    currentMenu = 0;
                }

                // '*' (code 42) fires the armed full-screen attack: enemies near the player die,
                // mana drops to 0 and the player loses 40 health.
                if (entities[idxDanger] == 1) {
                    if (actionCode == 42) {
                        actionCode = 0;
                        explodeNearbySprites();
                        entities[idxDanger] = 0;
                        coinCount = 0;
                        entities[playerBase + 5] -= 40;
                    }
                }

                // The order matters: lifts first move their riders and set the lift bit, then the
                // player and enemies read positions and flags, and the HUD is drawn last.
                updatePlatforms();
                updatePlayer();
                updateEnemies();
                updateMonster();
                updateNpc();
                updateGameLogic();
                updateGuards();
                updateShooters();
                updateWanderers();
                updateEntities((short) 0, (short) 0, (short) 0);
                updateWalkers();
                updateSpawners();
                updateProjectiles();
                updateEffects();
                advanceSprites();
                spawnOrMoveSprites(false, (short) 0, (short) 0);
                updateFixedSprites();
                drawHud(false);

                // Delayed tile swap from a switch: the cell gets tile bossCounter once idxDelay
                // frames have passed.
                if (entities[enemyBSprite] != 0) {
                    if (entities[idxDelay] == 0) {// Time for falling sprite
                        entities[enemyBSprite] = 0;
                        gridX = entities[gridXSlot];
                        gridY = entities[gridYSlot];
                        tileIds[gridX][gridY] = bossCounter;
                        needsRedraw = true;
                    } else {// Do not fall sprite yet
                        --entities[idxDelay];
                    }
                }

                // Extra-life flash: every 9th frame animIndex2 takes the frame parity, which
                // alternates because 9 is odd, 21 times; it is then set to -1 so the icon stays
                // shown.
                if (entities[bonusFlag] == 1) {
                    if (entities[idxAnimTick] == 8) {
                        entities[idxAnimTick] = 0;
                        animIndex2 = (short) animStep2;
                        if (entities[barrelSprite] == 20) {
                            entities[barrelSprite] = 0;
                            entities[bonusFlag] = 0;
                            animIndex2 = -1;
                        } else {
                            entities[barrelSprite]++;
                        }
                    } else {
                        entities[idxAnimTick]++;
                    }
                }

                // Level done: keeps the player's lives, then either ends the game on the last
                // level or goes through the wipe to the next level's intro.
                if (levelDone == true) {
                    playerLives = (byte) entities[playerBase + 8];
                    if (currentLevel == bonusLevel) {
                        isSaving = true;
                    } else {
                        ++currentLevel;
                        fillScreen(currentLevel);
                        gameState2 = 1;
                        background = bufferImages[0];
                        background = null;
                        runGc();
                        background = bufferImages[1];
                        background = null;
                        runGc();
                        // The wipe hands back to the saved state 6, so play resumes at the level
                        // intro.
                        animStep = nextState;
                        nextState = 10;
                    }
                }
            }

            // Game over: the message is shown every frame until the action key ends the game.
            if (isLoading) {
                entities[bombSprite] = 1;
                currentMessage = messages[0];
                entities[fallSprite] = 35;
                if (exitRequested) {
                    isSaving = true;
                }
            }

            // Leaving the game records the highest level reached, frees the buffers and tile
            // image, and picks the next screen: the ending after the last level, the score table
            // when a game-over score beats the fifth entry, or else the menu.
            if (isSaving) {
                isSaving = false;
                if (currentLevel >= bossCode) {
                    bossCode = currentLevel;
                }
                background = bufferImages[0];
                background = null;
                runGc();
                background = bufferImages[1];
                background = null;
                bufferImage = null;
                runGc();
                hitFlag = 0;
                gameState2 = 0;
                if (levelDone && currentLevel == bonusLevel) {
                    nextState = 9;
                } else {
                    nextState = 2;
                }

                if (isLoading && lastScore > highScores[4]) {
                    exitFlag = 0;
                    gameOver2 = true;
                    nextState = 3;
                }
                isLoading = false;
                animStep = nextState;
                nextState = 10;
            }

        }

    }

    /**
     * A full redraw copies the HUD strip and the strip below it. Otherwise at most one changed
     * item is redrawn per call, in priority order, and only its rectangle is copied to the screen,
     * so a full refresh takes several frames.
     */
    private void drawHud(boolean fullRedraw) {
        if (fullRedraw) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(bufferImage2, offsetX, offsetY, 20);
            drawX = 0;
            drawY = offsetY + 16;
            graphics.drawImage(downArrowImage, drawX, drawY, 20);
        }

        cellType = -1;
        bufferGraphics2.setClip(0, 0, hudWidth, cellCursor);
        if (hudCache[3] != coinCount) {
            hudCache[3] = coinCount;
            cellType = 3;
            drawX = hudPosX[3];
            drawY = hudPosY[3];
            bufferGraphics2.setColor(2365981);
            bufferGraphics2.fillRect(drawX, drawY, 11, 6);
            if (coinCount > 0) {

                // Mana bar: up to 200, one bar per 50 (51 to 100 gives 2 bars). Above 175 the bar
                // turns red and arms the '*' attack, and the warning is shown once, when it arms.
                if (coinCount > 200) {
                    coinCount = 200;
                }
                loopIndex = 50;
                if (coinCount > 3 * loopIndex) {
                    drawWidth = 4;
                } else if (coinCount > 2 * loopIndex) {
                    drawWidth = 3;
                } else if (coinCount > loopIndex) {
                    drawWidth = 2;
                } else {
                    drawWidth = 1;
                }
                if (coinCount > 3 * loopIndex + loopIndex / 2) {
                    if (entities[idxDanger] == 0) {
                        entities[idxDanger] = 1;
                        entities[ghostSprite] = 0;
                        entities[idxWarnTimer] = 35;
                    }
                    bufferGraphics2.setColor(240, 0, 0);
                } else {
                    entities[idxDanger] = 0;
                    bufferGraphics2.setColor(12, 66, 212);
                }

                loopIndex = 1;
                while (loopIndex <= drawWidth) {
                    bufferGraphics2.fillRect(drawX, drawY, 2, 6);
                    drawX += 3;
                    ++loopIndex;
                }
            }
        } else if (hudCache[7] != bombCount2) {
            // Throwables are shown as 2 digits, capped at 44.
            if (bombCount2 > 44) {
                bombCount2 = 44;
            }
            hudCache[7] = bombCount2;
            cellType = 7;
            drawX = hudPosX[7];
            drawY = hudPosY[7];
            drawNumber(drawX, drawY, 90, 2, bombCount2, bufferGraphics2, true, 2);
        } else if (hudCache[2] != entities[playerBase + 5]) {
            hudCache[2] = entities[playerBase + 5];
            cellType = 2;
            drawX = hudPosX[2];
            drawY = hudPosY[2];
            bufferGraphics2.setColor(2365981);
            bufferGraphics2.fillRect(drawX, drawY, 11, 6);
            // Health bar of up to 4 bars of maxHealth/4 each, yellow at 40 or below; health above
            // the kind's maximum is cut back to it.
            if (entities[playerBase + 5] > 0) {
                attackPower = entities[playerBase + 5];
                hitCount = entities[playerBase + 3] << 5;
                maxHealth = typeData[hitCount + 26];
                if (attackPower > maxHealth) {
                    entities[playerBase + 5] = maxHealth;
                }
                loopIndex = maxHealth / 4;
                if (attackPower > 3 * loopIndex) {
                    drawWidth = 4;
                } else if (attackPower > 2 * loopIndex) {
                    drawWidth = 3;
                } else if (attackPower > loopIndex) {
                    drawWidth = 2;
                } else {
                    drawWidth = 1;
                }

                if (attackPower <= 40) {
                    bufferGraphics2.setColor(242, 222, 0);
                } else {
                    bufferGraphics2.setColor(12, 198, 84);
                }
                loopIndex = 1;
                while (loopIndex <= drawWidth) {
                    bufferGraphics2.fillRect(drawX, drawY, 2, 6);
                    drawX += 3;
                    ++loopIndex;
                }
            }
        } else if (hudCache[1] != entities[playerBase + 8]) {
            hudCache[1] = entities[playerBase + 8];
            cellType = 1;
            charIndex = entities[playerBase + 8];
            drawX = hudPosX[1];
            drawY = hudPosY[1];
            // Lives are shown as one digit, at most 9.
            if (charIndex > 9) {
                charIndex = 9;
            }
            drawNumber(drawX, drawY, 90, 2, charIndex, bufferGraphics2, true, 1);
        } else if (hudCache[8] != ammoCount) {
            hudCache[8] = ammoCount;
            cellType = 8;
            spriteIndex = spriteId[8];
            drawX = hudPosX[8];
            drawY = hudPosY[8];
            // Shot icon: without the upgrade, the smaller sprite 87 is drawn 7 px right and 1 px
            // down. The saved strip area is drawn back first so the old icon is erased.
            if (hasShield == 0) {
                drawX += 7;
                drawY += 1;
                spriteIndex = 87;
            }
            bufferGraphics2.drawImage(cursorImage, 106, 0, 20);
            if (ammoCount != 0) {
                bufferGraphics2.setClip(drawX, drawY, spriteWidth[spriteIndex], spriteHeight[spriteIndex]);
                drawX -= spriteOffsetX[spriteIndex];
                drawY -= spriteOffsetY[spriteIndex];
                bufferGraphics2.drawImage(spriteSheet, drawX, drawY, 20);
            }
        } else if (hudCache[6] != canBoost) {
            hudCache[6] = canBoost;
            cellType = 6;
            drawX = hudPosX[6];
            drawY = hudPosY[6];
            spriteIndex = spriteId[6];
            // Throw icon, or sprite 160 as the empty icon when the player cannot throw.
            if (canBoost == 0) {
                spriteIndex = 160;
            }
            bufferGraphics2.setClip(drawX, drawY, spriteWidth[spriteIndex], spriteHeight[spriteIndex]);
            drawX -= spriteOffsetX[spriteIndex];
            drawY -= spriteOffsetY[spriteIndex];
            bufferGraphics2.drawImage(spriteSheet, drawX, drawY, 20);
        } else if (hudCache[0] != animIndex2) {
            hudCache[0] = animIndex2;
            cellType = 0;
            drawX = hudPosX[0];
            drawY = hudPosY[0];
            spriteIndex = spriteId[0];
            drawWidth = spriteWidth[spriteIndex];
            barHeight = spriteHeight[spriteIndex];
            bufferGraphics2.setClip(drawX, drawY, drawWidth, barHeight);
            // Life icon used by the extra-life flash: drawn while animIndex2 is 0 or -1, blanked
            // while it is 1.
            if (animIndex2 <= 0) {
                drawX -= spriteOffsetX[spriteIndex];
                drawY -= spriteOffsetY[spriteIndex];
                bufferGraphics2.drawImage(spriteSheet, drawX, drawY, 20);
            } else {
                bufferGraphics2.setColor(2365981);
                bufferGraphics2.fillRect(drawX, drawY, drawWidth, barHeight);
            }
        } else if (hudCache[9] != lastScore && hudWidth >= 160) {// Score
            hudCache[9] = lastScore;
            cellType = 9;
            loopIndex = 6;// Score length
            drawWidth = (short) (loopIndex * (spriteWidth[90] + 2));
            hudPosX[9] = (short) (hudWidth - drawWidth - 4);
            hudWidths[9] = (short) drawWidth;
            drawX = hudPosX[9];
            drawY = hudPosY[9];
            drawNumber(drawX, drawY, 90, 2, lastScore, bufferGraphics2, true, loopIndex);
        }

        // Copies only the changed item's rectangle from the strip to the screen at the HUD's y
        // offset.
        if (cellType != -1) {
            drawX = hudPosX[cellType] + 0;
            drawY = hudPosY[cellType] + offsetY;
            barHeight = hudHeights[cellType];
            drawWidth = hudWidths[cellType];
            graphics.setClip(drawX, drawY, drawWidth, barHeight);
            graphics.drawImage(bufferImage2, drawX - hudPosX[cellType], drawY - hudPosY[cellType], 20);
        }
    }

    // Draws a number right-aligned in digitSlot places using the digit sprites starting at spriteBase
    private void drawNumber(int x, int y, int spriteBase, int spacing, int value, Graphics graphics, boolean fillBackground, int digitSlot) {
        // Negative values are drawn as 0. Digits go from the last one leftward, starting in cell
        // digitSlot - 1, so 42 in 6 cells fills cells 4 and 5 and leaves cells 0 to 3 as
        // background; digit d uses sprite spriteBase + d.
        if (value < 0) {
            value = 0;
        }
        label = "" + value;
        loopIndex = label.length();
        digitWidth = spriteWidth[spriteBase] + spacing;
        if (fillBackground) {
            graphics.setColor(2365981);
            graphics.fillRect(x, y, digitSlot * digitWidth, spriteHeight[spriteBase]);
        }
        digitSlot--;
        for (spriteIndex = loopIndex - 1; spriteIndex >= 0; spriteIndex--) {
            currentChar = label.substring(spriteIndex, spriteIndex + 1);
            digitValue = Integer.parseInt(currentChar);
            graphics.setClip(x + digitSlot * digitWidth, y, spriteWidth[spriteBase + digitValue], spriteHeight[spriteBase + digitValue]);
            graphics.drawImage(spriteSheet, x + digitSlot * digitWidth - spriteOffsetX[spriteBase + digitValue], drawY - spriteOffsetY[spriteBase + digitValue], 20);
            digitSlot--;
        }

    }

    /**
     * Player in slot 49 (playerBase), driven by the state in field 10. Field 14 holds the base
     * animation frame and field 11 an overlay offset for carrying, pushing or shooting, and at the
     * end field 2 becomes their sum. Kind 1 parameters are at typeData[32..63].
     */
    private void updatePlayer() {
        ammo = playerBase;
        hitCount = 32;
        drawX = playerX = this.entities[ammo + 0];
        tileX = drawX / 20;
        drawY = playerY = this.entities[ammo + 1];
        tileY = drawY / 20;
        facing = this.entities[ammo + 4];
        // The overlay offset is rebuilt every frame.
        this.entities[ammo + 11] = 0;
        switch (this.entities[ammo + 10]) {
            case 0: // 在开始游戏时或者刚死亡复活时
                // Spawn or respawn: a facing of 0 or 3 (climbing) becomes a random left or right,
                // frame and health come from kind 1, and weapons from the level tables.
                if (facing == 0 || facing == 3) {
                    this.entities[ammo + 4] = (short) (Math.abs(random.nextInt()) % 2 + 1);
                }
                colorIndex = (byte) this.entities[ammo + 4];

                this.entities[ammo + 14] = typeData[hitCount + 0];
                this.entities[ammo + 5] = typeData[hitCount + 26];

                ammoCount = solidTable[currentLevel];
                canBoost = climbTiles[currentLevel];

                // -1 forces the shot icon to redraw.
                hudCache[8] = -1;

                // 重新设置出生点
                if (this.entities[ammo + 0] == 0 || this.entities[ammo + 1] >= 240) {
                    this.entities[ammo + 0] = this.entities[ammo + 17];
                    this.entities[ammo + 1] = this.entities[ammo + 18];
                }
                this.entities[ammo + 11] = 0;
                this.entities[ammo + 16] = 0;
                this.entities[ammo + 15] = 0;

                // Field 9 is the team; 1 lets the player's shots hurt enemies and trigger
                // switches. The camera snaps to the spawn point.
                this.entities[ammo + 9] = 1;
                updateCamera(0, 0, 0, this.entities[ammo + 0],
                        this.entities[ammo + 1], true);

                // 切换状态
                this.entities[ammo + 10] = 1;
                // 60 frames of blinking invulnerability after spawning.
                this.entities[ammo + 30] = 60;

                this.entities[magnetTimer] = 0;

                // 每关进来至少50基础值
                if (coinCount < 50) {
                    coinCount = 50;
                }
                actionCode = 0;
                // Shows the level number in the message box for 35 frames.
                this.entities[bombSprite] = 1;
                this.entities[fallSprite] = 35;

                // show level by title
                currentMessage = "\u5173\u5361 " + currentLevel; // 关卡
                break;

            case 1: // 在主角色状态
                // On a lift (bit 2 of field 29) the player lets go of any cart.
                if ((this.entities[ammo + 29] & 0x2) != 0) {
                    this.entities[ammo + 16] = 0;
                }

                // Falling: with no footing below (tileFlags under 2) the player drops up to 6 px
                // this frame, stopping at the first cell that holds, and drifts 1 px in the facing
                // direction if that cell is open.
                cellType = tileFlags[tileX][(drawY + 1) / 20];
                if (cellType < 2 && (this.entities[ammo + 29] & 0x2) == 0) {
                    // 脚下悬空，下落
                    loopIndex = 1;
                    while (loopIndex <= 6) {
                        if (cellType < 2) {
                            this.entities[ammo + 1]++;
                            cellType = tileFlags[tileX][(this.entities[ammo + 1] + 1) / 20];
                        }
                        loopIndex++;
                    }
                    this.entities[ammo + 15] = 0;
                    this.entities[ammo + 16] = 0;
                    this.entities[ammo + 14] = jumpSpeed;

                    cellType = -2;
                    if (facing == 1) {
                        cellType = 2;
                    }
                    drawX = (this.entities[ammo + 0] + cellType) / 20;
                    drawY = this.entities[ammo + 1] / 20;
                    if (tileFlags[drawX][drawY] < 2) {
                        if (facing == 1) {
                            this.entities[ammo + 0]++;
                        }
                        if (facing == 2) {
                            this.entities[ammo + 0]--;
                        }
                    }
                    tileX = this.entities[ammo + 0] / 20;
                    tileY = (this.entities[ammo + 1] + 1) / 20;

                    // Row 12 is the extra row of tileFlags below the 12 visible rows, so reaching it
                    // means falling out of the map: health is zeroed and the 30-tick death timer
                    // starts.
                    if (tileFlags[tileX][tileY] > 1 || tileY == 12) // 落到方块上或掉出地图底部
                    {
                        if (tileY == 12) {
                            this.entities[ammo + 5] = 0;
                            this.entities[ammo + 10] = 2;
                            this.entities[ammo + 23] = 30;
                        } else {
                            this.entities[ammo + 10] = 3;
                            this.entities[ammo + 14] = typeData[hitCount + 10];
                        }
                    }
                    // Input is cancelled for the rest of the frame while falling.
                    inputDirection = -1;
                    exitRequested = false;
                    break;
                }

                // Walking uses the kind's speed, or grabRange while carrying. A wall 6 px away
                // blocks the move, and so does a ladder-top cell unless the feet are at least 13
                // px into it.
                if (inputDirection == 4) { // 左
                    moveSpeed = typeData[hitCount + 25];
                    if (this.entities[ammo + 15] != 0) {
                        moveSpeed = grabRange;
                    }
                    if (drawX - moveSpeed > 0 && tileFlags[(drawX - 6) / 20][tileY] < 3) {
                        cellType = drawY - tileY * 20;
                        if (tileFlags[tileX][tileY] != 2 || cellType >= 13) {
                            if ((this.entities[ammo + 29] & 0x2) == 0) {
                                // Walking snaps y to the bottom pixel row of the current tile: y
                                // 45 is 5 px into row 2, so 14 is added to reach 59.
                                attackPower = 19 - cellType;
                                this.entities[ammo + 1] += attackPower;
                            }

                            this.entities[ammo + 0] -= moveSpeed;
                            this.entities[ammo + 4] = 2;
                            colorIndex = 2;
                            // While pushing (field 16) the player keeps facing right even when
                            // moving left.
                            if (this.entities[ammo + 16] != 0) {
                                this.entities[ammo + 4] = 1;
                            }
                            // Walk frames cycle between fields 0 and 1 of the kind.
                            this.entities[ammo + 14]++;
                            if (this.entities[ammo + 14] > typeData[hitCount + 1]) {
                                this.entities[ammo + 14] = typeData[hitCount + 0];
                            }
                        }
                    }
                }
                if (inputDirection == 2) { // 右
                    moveSpeed = typeData[hitCount + 25];
                    if (this.entities[ammo + 15] != 0) {
                        moveSpeed = grabRange;
                    }
                    // The map is 64 tiles of 20 px, 1280 px wide.
                    if (drawX + moveSpeed < 1280 && tileFlags[(drawX + moveSpeed) / 20][tileY] < 3) {
                        cellType = drawY - tileY * 20;
                        if (tileFlags[tileX][tileY] != 2 || cellType >= 13) {
                            if ((this.entities[ammo + 29] & 0x2) == 0) {
                                attackPower = 19 - cellType;
                                this.entities[ammo + 1] += attackPower;
                            }

                            this.entities[ammo + 0] += moveSpeed;
                            this.entities[ammo + 4] = 1;
                            colorIndex = 1;

                            this.entities[ammo + 14]++;
                            if (this.entities[ammo + 14] > typeData[hitCount + 1]) {
                                this.entities[ammo + 14] = typeData[hitCount + 0];
                            }
                        }
                    }
                }

                // 上
                if (inputDirection == 1 && (this.entities[ammo + 29] & 0x2) == 0) {
                    // Climbing up needs a climbable cell above (flag over 0), a standable cell
                    // here (over 1), no cart being pushed, and x 3 to 17 px into the tile. x then
                    // snaps to the tile centre and y moves 2 px.
                    cellType = tileFlags[tileX][(drawY - 2) / 20];
                    currentCell = tileFlags[tileX][tileY];
                    deltaY2 = Math.abs(drawX / 20 * 20 - drawX);

                    if (cellType > 0 && deltaY2 > 2 && deltaY2 < 18 && currentCell > 1 && this.entities[ammo + 16] == 0) {
                        this.entities[ammo + 0] = (short) (tileX * 20 + 10);
                        this.entities[ammo + 4] = 3;
                        this.entities[ammo + 1] -= 2;

                        spriteIndex = this.entities[ammo + 14];
                        // Climb frames cycle between fields 2 and 3 of the kind, advancing every
                        // other frame.
                        if (spriteIndex < typeData[hitCount + 2] || spriteIndex > typeData[hitCount + 3] + 1) {
                            this.entities[ammo + 14] = typeData[hitCount + 2];
                        }
                        this.entities[ammo + 14] += animStep2;

                        if (this.entities[ammo + 14] > typeData[hitCount + 3]) {
                            this.entities[ammo + 14] = typeData[hitCount + 2];
                        }
                    } else { // 如果爬不上 置方向为无效方向
                        inputDirection = 0;
                    }

                    // Up on a door pad (tileFlags2 3 to 6) starts a 3-frame door entry (state 14).
                    // A pad covers two cells: the player must be more than 5 px into its first
                    // cell, and within 10 px into the second.
                    if (tileFlags2[tileX][tileY] >= 3 && tileFlags2[tileX][tileY] <= 6) {
                        canMove = false;
                        if (tileX - 1 >= 0 && tileFlags2[tileX - 1][tileY] >= 3 && tileFlags2[tileX - 1][tileY] <= 6) {
                            cellType = drawX - (tileX - 1) * 20;
                            if (cellType > 5 && cellType < 31) {
                                canMove = true;
                            }
                        } else {
                            cellType = drawX - tileX * 20;
                            if (cellType > 5) canMove = true;
                        }
                        if (this.entities[ammo + 16] == 0 && canMove) {
                            this.entities[ammo + 7] = 3;
                            this.entities[ammo + 10] = 14;
                        }
                    }
                }

                // 攻击、下
                if (inputDirection == 3 || actionCode == 49 || actionCode == 51) {
                    if ((this.entities[ammo + 29] & 0x2) == 0 && inputDirection == 3) {
                        cellType = tileFlags[tileX][(drawY + 2) / 20];
                        deltaY2 = Math.abs(drawX / 20 * 20 - drawX);

                        // Climbing down allows any non-solid cell below.
                        if (cellType < 4 && deltaY2 > 2 && deltaY2 < 18 && (this.entities[ammo + 16] == 0)) {
                            this.entities[ammo + 0] = (short) (tileX * 20 + 10);
                            this.entities[ammo + 4] = 3;
                            this.entities[ammo + 1] += 2;

                            spriteIndex = this.entities[ammo + 14];
                            if (spriteIndex < typeData[hitCount + 2] || spriteIndex > typeData[hitCount + 3] + 1) {
                                this.entities[ammo + 14] = typeData[hitCount + 2];
                            }
                            this.entities[ammo + 14] += animStep2;

                            if (this.entities[ammo + 14] > typeData[hitCount + 3]) {
                                this.entities[ammo + 14] = typeData[hitCount + 2];
                            }
                        } else {  // 如果下不去 置方向为无效方向
                            inputDirection = 0;
                        }
                    }

                    // Throwing needs a throwable, no throw cooldown (field 12) and no cart being
                    // pushed.
                    if (bombCount2 > 0 && this.entities[ammo + 12] == 0 && this.entities[ammo + 16] == 0) {
                        if (actionCode != 49 && actionCode != 51) {
                            // Charged throw (state 10) when not carrying or climbing, with
                            // throwing unlocked, a free shot slot and an open cell 20 px ahead;
                            // the throw itself is released later in state 10.
                            if (this.entities[ammo + 15] == 0 && this.entities[ammo + 4] != 3
                                    && canBoost != 0 && findFreeEntitySlot(65, 73) != -1) {
                                canMove = false;
                                if (facing == 1 && drawX + 20 < 1280 && tileFlags[(drawX + 20) / 20][tileY] < 4) {
                                    canMove = true;
                                }
                                if (facing == 2 && drawX - 20 > 0 && tileFlags[(drawX - 20) / 20][tileY] < 4) {
                                    canMove = true;
                                }

                                if (canMove) {
                                    this.entities[ammo + 13] = 0;
                                    this.entities[ammo + 14] = typeData[hitCount + 8];
                                    this.entities[ammo + 12] = 15;
                                    this.entities[ammo + 10] = 10;
                                    break;
                                }
                            }
                        } else {
                            // Quick throw with '1' or '3': a kind 2 shot with lifetime -1, which
                            // drops straight down from 6 px above the player's feet.
                            actionCode = 0;

                            foundIndex = findFreeEntitySlot(65, 73);
                            if (foundIndex != -1) {
                                this.entities[bulletSlot + 0] = (short) drawX;
                                this.entities[bulletSlot + 1] = (short) (drawY - 6);
                                this.entities[bulletSlot + 4] = (short) facing;

                                this.entities[bulletSlot + 9] = this.entities[ammo + 9];
                                this.entities[bulletSlot + 3] = 2;
                                this.entities[bulletSlot + 27] = 49;
                                this.entities[bulletSlot + 11] = -1;
                                this.entities[ammo + 12] = 15;

                                bombCount2--;
                            }
                        }
                    }
                } // 攻击、下

                // 以上均为按键输入
                if (inputDirection == 0 && this.entities[ammo + 4] != 3) {
                    this.entities[ammo + 14] = climbSpeed;
                }

                // The action key first turns slot 48 to the player's facing, then tries in order
                // to pick up an object (slots 24 to 29), touch slots 30 and 31, drop the object or
                // push a cart, and collect pickups 16 and 15; it shoots only if none of these set
                // actedFlag.
                if (exitRequested) {
                    foundIndex = findCollidingEntity(49, 48, 48);
                    if (foundIndex != 0) {
                        this.entities[(foundIndex << 5) + 4] = (short) facing;
                    }
                    actedFlag = 0;

                    // 拉机关
                    if (this.entities[ammo + 15] == 0 && this.entities[ammo + 16] == 0) {
                        this.entities[ammo + 2] = climbSpeed;

                        // Picks up an idle object (state 1) from slots 24 to 29 unless it sits in
                        // the socket (91); if another holder had it, that holder's link is
                        // cleared. The link runs both ways: the object's field 15 holds 49 and the
                        // player's field 15 the object's slot.
                        foundIndex = findCollidingEntity(49, 24, 29);
                        if (foundIndex != 0) {
                            slotBase = foundIndex << 5;

                            if (this.entities[slotBase + 15] != 91
                                    && this.entities[slotBase + 10] == 1) {

                                if (this.entities[slotBase + 15] != 0) {
                                    bombCount = this.entities[slotBase + 15] << 5;
                                    this.entities[bombCount + 15] = 0;
                                }

                                this.entities[slotBase + 15] = 49;
                                this.entities[ammo + 15] = (short) foundIndex;
                                actedFlag = 1;
                            }
                        }

                        // 碰触宝箱
                        foundIndex = findCollidingEntity(49, 30, 31);
                        if (foundIndex != 0) {
                            this.entities[(foundIndex << 5) + 28] = 1;
                            actedFlag = 1;
                        }
                    } // 以上为拉机关

                    // 放下手持机关
                    if (this.entities[ammo + 15] != 0 && actedFlag == 0) {
                        if (tileFlags[tileX][tileY] < 4) {
                            cellType = this.entities[ammo + 15];
                            slotBase = cellType << 5;
                            this.entities[ammo + 15] = 0;
                            this.entities[slotBase + 15] = 0;

                            foundIndex = findCollidingEntity(49, 21, 23);
                            if (foundIndex != 0) {
                                bombCount = foundIndex << 5;

                                this.entities[slotBase + 15] = (short) foundIndex;
                                this.entities[bombCount + 15] = (short) cellType;
                            }

                            this.entities[slotBase + 10] = 0;
                            actedFlag = 1;
                        }
                    } else {
                        // Starts pushing a cart rightward: the player must face right, stand at
                        // the cart's y, be up to 16 px left of its x and have room 13 px ahead. A
                        // second press stops pushing.
                        if (this.entities[ammo + 16] == 0 && facing == 1 && actedFlag == 0) {

                            for (int slot = 21; slot <= 23; slot++) {
                                slotBase = slot << 5;

                                if (this.entities[ammo + 5] != 0 && drawY == this.entities[slotBase + 1]
                                        && drawX > this.entities[slotBase + 0] - 16 && drawX < this.entities[slotBase + 0]
                                        && drawX + 13 < 1280 && tileFlags[(drawX + 13) / 20][tileY] < 4) {
                                    this.entities[ammo + 16] = (short) slot;
                                    actedFlag = 1;
                                    break;
                                }
                            }
                        }

                        if (this.entities[ammo + 16] != 0 && actedFlag == 0) {
                            this.entities[ammo + 16] = 0;
                            actedFlag = 1;
                        }
                    }

                    // Slot 16 pickup unlocks shooting and gives 10 mana; the slot 15 pickup below
                    // unlocks throwing and gives 4 + level/4 throwables (6 on level 8).
                    foundIndex = findCollidingEntity(49, 16, 16);
                    if (foundIndex != 0) {
                        ammoCount = 1;
                        coinCount += 10;

                        this.entities[(foundIndex << 5) + 28] = 1;
                        actedFlag = 1;
                    }

                    foundIndex = findCollidingEntity(49, 15, 15);
                    if (foundIndex != 0) {
                        canBoost = 1;
                        bombCount2 += 4 + currentLevel / 4;

                        this.entities[(foundIndex << 5) + 28] = 1;
                        actedFlag = 1;
                    }

                    // 发射
                    if (actedFlag == 0 && facing != 3 && ammoCount != 0 && coinCount > 0) {
                        if (this.entities[ammo + 19] <= 0 && this.entities[ammo + 22] <= 0 && drawX > 5) {
                            canMove = false;
                            if (facing == 1 && tileFlags[Math.min(63, (drawX + 10) / 20)][tileY] < 4) {
                                canMove = true;
                            }
                            if (facing == 2 && tileFlags[(drawX - 10) / 20][tileY] < 4) {
                                canMove = true;
                            }
                            if (canMove) {
                                foundIndex = findFreeEntitySlot(65, 73);
                                if (foundIndex != -1) {
                                    // Shots start 12 px ahead of and 12 px above the feet, owned
                                    // by slot 49 so kills credit the player.
                                    this.entities[bulletSlot + 1] = (short) (drawY - 12);
                                    if (facing == 1) {
                                        this.entities[bulletSlot + 0] = (short) (drawX + 12);
                                    }
                                    if (facing == 2) {
                                        this.entities[bulletSlot + 0] = (short) (drawX - 12);
                                    }

                                    this.entities[bulletSlot + 4] = (short) facing;
                                    this.entities[bulletSlot + 9] = this.entities[ammo + 9];
                                    this.entities[bulletSlot + 3] = projectileType;
                                    this.entities[bulletSlot + 27] = 49;

                                    coinCount -= ammoCost;
                                    if (coinCount < 0) coinCount = 0;

                                    this.entities[ammo + 22] = 3;
                                    this.entities[ammo + 19] = 12;
                                    this.entities[ammo + 11] = 14;
                                }
                            }
                        }
                        if (hasShield == 1 && this.entities[ammo + 20] <= 0 && this.entities[ammo + 22] <= 0
                                && tileX > 0) {
                            canMove = false;
                            if (facing == 1 && tileFlags[Math.min(63, (drawX + 20) / 20)][tileY] < 4) {
                                canMove = true;
                            }
                            if (facing == 2 && tileFlags[(drawX - 20) / 20][tileY] < 4) {
                                canMove = true;
                            }
                            if (canMove) {
                                foundIndex = findFreeEntitySlot(65, 73);
                                if (foundIndex != -1) {
                                    this.entities[bulletSlot + 1] = (short) (drawY - 12);

                                    if (facing == 1) {
                                        this.entities[bulletSlot + 0] = (short) (drawX + 12);
                                    }
                                    if (facing == 2) {
                                        this.entities[bulletSlot + 0] = (short) (drawX - 12);
                                    }

                                    this.entities[bulletSlot + 4] = (short) facing;
                                    this.entities[bulletSlot + 9] = this.entities[ammo + 9];
                                    this.entities[bulletSlot + 3] = projectileType;
                                    this.entities[bulletSlot + 27] = 49;

                                    coinCount -= ammoCost;
                                    if (coinCount < 0) coinCount = 0;

                                    this.entities[ammo + 22] = 3;
                                    this.entities[ammo + 20] = 12;
                                    this.entities[ammo + 11] = 14;
                                }
                            }
                        }
                    }
                }
                break;
            case 2: // 角色死亡逻辑
                // Death: after the 30-frame timer a life is lost, carried objects are dropped, the
                // shot upgrade is lost, throwables are halved, mana is reset to 50 + 5 per level
                // (70 on level 4), and the orb queue is emptied.
                if (this.entities[ammo + 23]-- == 0) {
                    // 生命值消耗
                    this.entities[ammo + 8]--;
                    this.entities[ammo + 16] = 0;
                    this.entities[ammo + 15] = 0;
                    this.entities[ammo + 11] = 0;

                    hasShield = 0;

                    bombCount2 >>= 1;

                    coinCount = (short) (50 + currentLevel * 5);

                    for (loopIndex = 0; loopIndex <= 15; loopIndex++) {
                        this.entities[extraOffset + 14 + loopIndex] = this.entities[extraOffset + 30 + loopIndex] = 0;
                    }

                    // With no lives left the game-over state 5 follows; otherwise the player
                    // respawns next frame in state 0, and the end-of-frame bookkeeping is skipped.
                    if (this.entities[ammo + 8] <= 0) {
                        // 进入游戏结束状态
                        this.entities[ammo + 10] = 5;
                        break;
                    }
                    this.entities[ammo + 10] = 0;
                    return;
                }
                break;
            case 3: // 落地
                // The landing animation runs up to field 11 of the kind, then normal play resumes.
                this.entities[ammo + 14] += animStep2;
                if (this.entities[ammo + 14] == typeData[hitCount + 11]) {
                    if (facing == 3) {
                        this.entities[ammo + 4] = 1;
                    }
                    this.entities[ammo + 10] = 1;
                }
                break;
            case 5: // 游戏结束
                // Game over: the frame is cleared once the player is below the map, and isLoading
                // is raised every frame.
                if (drawY >= 240) {
                    this.entities[ammo + 14] = 0;
                }
                isLoading = true;
                break;
            case 6:
                // After a switch teleport, counts the frame back down to field 30 of the kind,
                // then resumes.
                this.entities[ammo + 14] -= animStep2;
                if (this.entities[ammo + 14] < typeData[hitCount + 30]) {
                    this.entities[ammo + 14] = climbSpeed;
                    this.entities[ammo + 10] = 1;
                }
                break;
            case 7: // 死亡下落
                // The dying fall uses the solid test (under 4) instead of the footing test, then
                // plays the death animation up to field 13 of the kind (facing 3) or field 5
                // (sideways).
                cellType = tileFlags[tileX][(drawY + 1) / 20];
                if (cellType < 4) {
                    loopIndex = 1;
                    while (loopIndex <= 6) {
                        if (cellType < 4) {
                            this.entities[ammo + 1]++;
                            cellType = tileFlags[tileX][(this.entities[ammo + 1] + 1) / 20];
                        }
                        loopIndex++;
                    }
                } else {
                    if (facing == 3) { // 正面
                        this.entities[ammo + 14] += animStep2;
                        if (this.entities[ammo + 14] == typeData[hitCount + 13]) {
                            this.entities[ammo + 10] = 8;
                        }
                    }

                    if (facing == 1 || facing == 2) {
                        if (this.entities[ammo + 14] == typeData[hitCount + 5]) {
                            this.entities[ammo + 10] = 8;
                        } else {
                            this.entities[ammo + 14] += animStep2;
                        }
                    }
                    break;
                }
                break;
            // Starts the 30-frame death countdown.
            case 8:
                this.entities[ammo + 23] = 30;
                this.entities[ammo + 10] = 2;
                break;
            // Teleport out: animates up to field 31 of the kind, then moves to the target tile in
            // fields 25 and 26, snaps the camera and plays the reverse animation (state 6).
            case 9:
                this.entities[ammo + 14] += animStep2;
                if (this.entities[ammo + 14] > typeData[hitCount + 31]) {
                    this.entities[ammo + 14] = typeData[hitCount + 31];
                    this.entities[ammo + 0] = (short) (this.entities[ammo + 25] * 20);
                    this.entities[ammo + 1] = (short) (this.entities[ammo + 26] * 20);
                    if (this.entities[ammo + 4] == 3) {
                        this.entities[ammo + 4] = 1;
                    }
                    updateCamera(0, 0, 0, this.entities[ammo + 0],
                            this.entities[ammo + 1], true);

                    this.entities[ammo + 10] = 6;
                }
                break;
            case 10: // 攻击状态
                // Holding down while the throw winds up adds to the charge in field 13. At frame
                // attackFrame the throw flies with lifetime charge * 3, so 5 charge frames give
                // 15.
                if (inputDirection == 3) {
                    this.entities[ammo + 13]++;
                }
                this.entities[ammo + 14] += animStep2;

                if (this.entities[ammo + 14] == attackFrame) {
                    foundIndex = findFreeEntitySlot(65, 73);
                    if (foundIndex != -1) {
                        this.entities[bulletSlot + 0] = (short) drawX;
                        this.entities[bulletSlot + 1] = (short) (drawY - 12);
                        this.entities[bulletSlot + 4] = (short) facing;

                        this.entities[bulletSlot + 9] = this.entities[ammo + 9];
                        this.entities[bulletSlot + 3] = 2;
                        this.entities[bulletSlot + 27] = 49;
                        this.entities[bulletSlot + 11] = (short) (this.entities[ammo + 13] * 3);

                        bombCount2--;
                        this.entities[ammo + 10] = 12;
                    }
                }
                break;
            case 11: // 传送到目标位置
                // Door teleport: pad kind 3 to 6 picks the target pair at markerSlot + (kind - 3)
                // * 2, so pad 5 uses offsets 4 and 5; the player lands on the tile's bottom row.
                cellType = tileFlags2[tileX][tileY];
                deltaY2 = (cellType - 3) * 2;
                tileX = this.entities[markerSlot + deltaY2 + 0];
                tileY = this.entities[markerSlot + deltaY2 + 1];

                this.entities[ammo + 0] = (short) (tileX * 20);
                this.entities[ammo + 1] = (short) (tileY * 20 + 19);
                updateCamera(0, 0, 0, this.entities[ammo + 0],
                        this.entities[ammo + 1], true);

                this.entities[ammo + 14] = centerX;
                this.entities[ammo + 7] = 3;
                this.entities[ammo + 10] = 15;
                break;
            // Throw recovery until field 9 of the kind.
            case 12:
                this.entities[ammo + 14] += animStep2;
                if (this.entities[ammo + 14] == typeData[hitCount + 9]) {
                    this.entities[ammo + 10] = 1;
                }
                break;
            // Hit stun lasting field 6 frames.
            case 13:
                if (--this.entities[ammo + 6] == 0) {
                    this.entities[ammo + 10] = 1;
                }
                break;
            // Door entry countdown in field 7, then the teleport (state 11).
            case 14:
                this.entities[ammo + 14] = hurtFrame;
                if (--this.entities[ammo + 7] == 0) {
                    this.entities[ammo + 10] = 11;
                }
                break;
            // Reappearing after a door for field 7 frames.
            case 15:
                if (--this.entities[ammo + 7] == 0) {
                    this.entities[ammo + 10] = 1;
                    this.entities[ammo + 14] = climbSpeed;
                }
                break;
            // Start of a switch teleport; a shot hitting a switch cell sets this state.
            case 16:
                this.entities[ammo + 14] = typeData[hitCount + 30];
                this.entities[ammo + 16] = 0;
                this.entities[ammo + 10] = 9;
                break;
            default:
                break;
        }

        // 生命耗尽时进入死亡下落
        if (this.entities[ammo + 5] <= 0 && this.entities[ammo + 10] < 2) {
            // Facing 3 (climbing) uses the kind's field 12 death frame, sideways facings field 4.
            if (facing != 2 && facing != 1) {
                this.entities[ammo + 14] = typeData[hitCount + 12];
            } else {
                this.entities[ammo + 14] = typeData[hitCount + 4];
            }
            this.entities[ammo + 16] = 0;
            this.entities[ammo + 15] = 0;
            this.entities[ammo + 10] = 7;
        }

        // Field 27 is set by whatever hit the player; while walking normally that starts a 1-frame
        // stun and 30 frames of invulnerability.
        if (this.entities[ammo + 27] != 0) {
            this.entities[ammo + 27] = 0;

            if (this.entities[ammo + 10] == 1) {
                this.entities[ammo + 6] = 1;
                this.entities[ammo + 10] = 13;
                this.entities[ammo + 30] = 30;
            }
        }

        // 抓住机关的贴图
        if (this.entities[ammo + 15] != 0
                && (this.entities[ammo + 10] == 1 || this.entities[ammo + 10] == 11)) {
            this.entities[ammo + 11] = 7;
            if (facing == 3) {
                this.entities[ammo + 11] = 4;
            }
        }

        if (this.entities[ammo + 16] != 0) {
            this.entities[ammo + 11] = 21;
        }

        this.entities[ammo + 2] = (short) (this.entities[ammo + 14] + this.entities[ammo + 11]);

        // 无敌时间内闪烁
        if (this.entities[ammo + 30] > 0 && this.entities[ammo + 10] == 1) {
            this.entities[ammo + 30]--;
            if (animStep2 != 0) {
                this.entities[ammo + 2] = 0;
            }
        }

        // Cooldowns count down to 0.
        if (this.entities[ammo + 22] > 0) {
            this.entities[ammo + 22]--;
        }

        if (this.entities[ammo + 19] > 0) {
            this.entities[ammo + 19]--;
        }

        if (this.entities[ammo + 20] > 0) {
            this.entities[ammo + 20]--;
        }

        if (this.entities[ammo + 12] > 0) {
            this.entities[ammo + 12]--;
        }
    }

    /**
     * Enemies in slots 32 to 47, each driven by its state in field 10. playerX and playerY were
     * set by updatePlayer earlier this frame.
     */
    private void updateEnemies() {
        // ---- 更新所有敌人实体（槽位 32~47）----
        for (int i = 32; i <= 47; i++) {
            ammo = i << 5;
            typeId = entities[ammo + 3];
            if (typeId == 0) continue;   // 空槽跳过

            // 缓存常用量，减少重复读取
            drawX     = entities[ammo + 0];
            drawY     = entities[ammo + 1];
            tileX  = drawX / TILE_SIZE;
            tileY  = drawY / TILE_SIZE;
            hitCount = typeId << 5;
            facing = entities[ammo + 4];
            moveStep2 = typeData[hitCount + 25];
            // 判断是否以玩家为目标
            canMove = true;
            // Enemies without flag 4 that last targeted slot 48 (field 31 = 48) keep chasing it
            // while it lives. Those with flag 4 keep it only when more than 3 objects are placed,
            // they are not touching the player and none was placed this frame. Otherwise the
            // target is the player, and field 31 becomes 49.
            slotBase = 1536;
            if (entities[slotBase + 5] > 0 && entities[ammo + 31] == 48) {
                if ((typeData[hitCount + 19] & 4) != 0) {
                    if (entities[aliveCountSlot] > 3) {
                        foundIndex = findCollidingEntity(i, 49, 49);
                        if (foundIndex == 0 && entities[capturedFlagSlot] == 0) {
                            canMove = false;
                        }
                    }
                } else {
                    canMove = false;
                }
            }
            if (canMove) {
                // 目标=玩家
                lastPixelX = playerX;
                cursorRow = playerY;
                playerOffset = playerBase;
                distX = Math.abs(drawX - lastPixelX);
                distY = Math.abs(drawY - cursorRow);
                entities[ammo + 31] = 49;
            } else {
                // 目标=槽位 48 的实体
                lastPixelX = entities[slotBase + 0];
                cursorRow = entities[slotBase + 1];
                playerOffset = 1536;
                distX = Math.abs(drawX - entities[slotBase + 0]);
                distY = Math.abs(drawY - entities[slotBase + 1]);
            }
            // ---- 敌人状态机 ----
            switch (entities[ammo + 10]) {

                case 0: // INIT — 刷新出场
                    // Spawn: health comes from the kind, facing is 2 unless the level gave -1 for
                    // a random side, and the position comes from spawn fields 17 and 18. Field 8
                    // counts respawns left, and a slot whose count is used up is freed.
                    entities[ammo + 5] = typeData[hitCount + 26]; // 最大HP
                    // 随机面朝方向（-1=随机）
                    if (entities[ammo + 4] != -1) {
                        entities[ammo + 4] = 2; // 默认朝左
                    } else {
                        entities[ammo + 4] = (short)(Math.abs(random.nextInt()) % 2 + 1);
                    }
                    entities[ammo + 2] = frameTable[typeId]; // 出场帧
                    entities[ammo + 30] = 40;        // 出场动画倒计时（40tick）
                    // 恢复缓存位置
                    entities[ammo + 0] = entities[ammo + 17];
                    entities[ammo + 1] = entities[ammo + 18];
                    // 恢复动画帧
                    entities[ammo + 2] = typeData[hitCount];
                    entities[ammo + 9] = typeData[hitCount + 18];
                    if (entities[ammo + 8]-- <= 0) {
                        clearEntity(i);
                        break;
                    }
                    entities[ammo + 27] = 0;
                    entities[ammo + 10] = 2;  // → BORN
                    break;

                case 1: // ACTIVE — 核心 AI
                    // 攻击冷却
                    if (entities[ammo + 19] > 0) entities[ammo + 19]--;

                    // On even frames, touching slot 48 or the player deals the kind's contact
                    // damage if the target is in state 1 and not invulnerable, and a cart landing
                    // on a climbing enemy from more than half its height above, within 6 px, hurts
                    // both.
                    if (animStep2 == 0) {
                        foundIndex = findCollidingEntity(i, 48, 49);
                        if (foundIndex != 0 && entities[(foundIndex << 5) + 30] == 0
                                && entities[(foundIndex << 5) + 10] == 1) {
                            entities[(foundIndex << 5) + 27] = (short)i;
                            entities[(foundIndex << 5) + 5] -= damageTable2[typeId];
                        }
                        foundIndex = findCollidingEntity(i, 21, 23);
                        if (foundIndex != 0) {
                            slotBase = foundIndex << 5;
                            moveStep = entities[slotBase + 0];
                            otherY = entities[slotBase + 1];
                            cellType = Math.abs(moveStep - drawX);
                            deltaY2 = Math.abs(otherY - drawY);
                            spriteIndex = spriteHeight[entities[ammo + 2]];
                            if (typeId != 9 && facing == FACING_UP
                                    && drawY > otherY
                                    && cellType < 7 && deltaY2 > (spriteIndex >> 1)) {
                                entities[ammo + 29] |= 4;
                                entities[ammo + 5] -= 3;
                                entities[ammo + 27] = (short)foundIndex;
                                entities[slotBase + 5] -= 5;
                            }
                        }
                    } else {
                        // On odd frames a loose object falling onto a climbing enemy deals 80
                        // damage; any other loose object the enemy touches is marked as hit.
                        foundIndex = findCollidingEntity(i, 24, 29);
                        if (foundIndex != 0) {
                            slotBase = foundIndex << 5;
                            moveStep = entities[slotBase + 0] / TILE_SIZE;
                            otherY = (entities[slotBase + 1] + 1) / TILE_SIZE;
                            if (entities[slotBase + 15] == 0
                                    && entities[slotBase + 1] < drawY
                                    && (facing == FACING_UP || facing == FACING_DOWN)
                                    && tileFlags[moveStep][otherY] < 4) {
                                entities[ammo + 5] -= 80;
                                entities[ammo + 27] = (short)foundIndex;
                            } else if (entities[slotBase + 15] == 0) {
                                entities[slotBase + 27] = (short)i;
                            }
                        }
                    }

                    // ---- 动作决策 ----
                    if (entities[ammo + 27] != 0) {
                        // 被击中 → 保存原帧并进入受击状态
                        entities[ammo + 14] = entities[ammo + 2]; // 保存原帧
                        entities[ammo + 2] = 0;
                        entities[ammo + 31] = entities[ammo + 27];
                        entities[ammo + 10] = 4;
                        break;
                    }
                    // Teleport: an enemy without flag 0x1000 standing on a door pad, far from its
                    // target (x beyond 50 + roll, y beyond 60), vanishes for 5 frames (state 11)
                    // when the roll is within attackRange.
                    if ((typeData[hitCount + 19] & 0x1000) == 0
                            && tileFlags2[tileX][tileY] >= 3
                            && tileFlags2[tileX][tileY] <= 6
                            && distX > 50 + hitCount2
                            && distY > 60
                            && hitCount2 <= attackRange[typeId]) {
                        entities[ammo + 2] = attackFrame2[typeId];
                        entities[ammo + 7] = 5;
                        entities[ammo + 10] = 11;
                        break;
                    }
                    // On a lift the enemy holds its idle frame and skips movement.
                    if ((entities[ammo + 29] & 2) != 0) {
                        entities[ammo + 2] = frameTable[typeId];
                    } else {
                        // ---- 地形更新（重力/地面检测） ----
                        cellType = tileFlags[tileX][(drawY + 1) / TILE_SIZE];
                        if (cellType < 2) {  // 在空气中
                            // Falls up to 6 px. Still airborne ends this slot's turn; landing
                            // restores the walk frame and turns a downward climber right; reaching
                            // row 12, below the map, starts the death timer from the kind's field
                            // 15.
                            spriteIndex = 1;
                            while (spriteIndex <= 6) {
                                if (cellType < 2) {
                                    entities[ammo + 1]++;  // 每 tick 下落 1px
                                    cellType = tileFlags[tileX][(entities[ammo + 1] + 1) / TILE_SIZE];
                                }
                                spriteIndex++;
                            }
                            tileY = (entities[ammo + 1] + 1) / TILE_SIZE;
                            if (tileFlags[tileX][tileY] <= 1 && tileY != 12) {
                                continue;
                            }
                            if (tileY != 12 && entities[ammo + 5] > 0) {
                                // 着陆，恢复行走帧
                                entities[ammo + 2] = typeData[hitCount];
                                if (facing == FACING_DOWN) entities[ammo + 4] = FACING_RIGHT;
                                continue;
                            }
                            // 掉出地图底部，死亡处理
                            entities[ammo + 30] = typeData[hitCount + 15];
                            entities[ammo + 10] = 3;
                            continue;
                        }

                        // Flag 0x2000 kinds on a tileFlags2 10 cell with open cells on both sides
                        // may charge (state 16) on a roll under 5 when the target is more than 40
                        // px away.
                        if ((typeData[hitCount + 19] & 0x2000) != 0
                                && tileFlags2[tileX][tileY] == 10
                                && distX > 40
                                && hitCount2 < 5
                                && tileFlags[tileX - 1][tileY] < 4
                                && tileFlags[tileX + 1][tileY] < 4) {
                            entities[ammo + 10] = 16;     // CHARGE
                            entities[ammo + 6] = 7;
                            entities[ammo + 2] = typeData[hitCount + 12];
                            continue;
                        }

                        // An attack (state 13) needs no flag 0x4000, no cooldown, and a target
                        // that is alive and carrying nothing. Melee kinds (0x100) attack a target
                        // level within 5 px and in range ahead; others need a roll within
                        // attackRange, the target within 20 px vertically and in range ahead, and
                        // an open cell between.
                        if ((typeData[hitCount + 19] & 0x4000) == 0
                                && entities[ammo + 19] == 0
                                && entities[playerOffset + 15] == 0
                                && entities[playerOffset + 5] > 0) {
                            if ((typeData[hitCount + 19] & 0x100) != 0
                                    && (facing == FACING_LEFT || facing == FACING_RIGHT)
                                    && distY < 5
                                    && distX < chaseRangeTable[typeId]) {
                                if (facing == FACING_LEFT && lastPixelX < drawX) {
                                    entities[ammo + 10] = 13;
                                    continue;
                                }
                                if (facing == FACING_RIGHT && lastPixelX > drawX) {
                                    entities[ammo + 10] = 13;
                                    continue;
                                }
                            }
                            if (hitCount2 <= attackRange[typeId]
                                    && currentLevel > 0
                                    && distX < chaseRangeTable[typeId]
                                    && distY < 20
                                    && (facing == FACING_RIGHT || facing == FACING_LEFT)) {
                                canMove = false;
                                if (drawX < lastPixelX && facing == FACING_RIGHT && tileX + 1 < MAP_COLS
                                        && tileFlags[tileX + 1][tileY] < 4) canMove = true;
                                if (drawX > lastPixelX && facing == FACING_LEFT && tileX - 1 >= 0
                                        && tileFlags[tileX - 1][tileY] < 4) canMove = true;
                                if (canMove) {
                                    entities[ammo + 10] = 13;
                                    continue;
                                }
                            }
                        }

                        // ---- 面朝右侧的水平移动 ----
                        if (facing == FACING_RIGHT) {
                            cellType = (drawX + (8 - 2)) / TILE_SIZE;
                            // 前方没有方块，可以移动
                            if (drawX + (8 - 2) < MAP_COLS * TILE_SIZE
                                    && tileFlags[cellType][tileY] < 3
                                    && tileFlags[cellType][(entities[ammo + 1] + 1) / TILE_SIZE] > 1) {
                                // Flag 0x800 kinds do not walk into a bomb cell (blockMap 1): they
                                // turn back if the other side is clear, otherwise they wait on the
                                // idle frame.
                                if ((typeData[hitCount + 19] & 0x800) != 0
                                        && tileX + 1 < MAP_COLS
                                        && blockMap[tileX + 1][tileY] == 1) {
                                    // 尝试后退
                                    if (tileX - 1 >= 0
                                            && blockMap[tileX - 1][tileY] != 1
                                            && tileFlags[tileX - 1][tileY] < 4) {
                                        entities[ammo + 4] = FACING_LEFT; // 掉头
                                        continue;
                                    }
                                    entities[ammo + 2] = frameTable[typeId];  // 待机帧
                                    continue;
                                }
                                // 接近目标时加速
                                if ((typeData[hitCount + 19] & 0x40) != 0
                                        && lastPixelX > drawX
                                        && distY < 10
                                        && distX < typeData[hitCount + 24]) {
                                    moveStep2 += moveStep2 >> 1;
                                }
                                // 正常右移
                                entities[ammo + 0] += moveStep2;
                                // 边界反转
                                if (entities[ammo + 0] > MAP_COLS * TILE_SIZE) {
                                    entities[ammo + 0] -= moveStep2;
                                    entities[ammo + 4] = FACING_LEFT;
                                }
                                // 动画循环
                                entities[ammo + 6]++;
                                if (entities[ammo + 6] >= typeData[hitCount + 20]) {
                                    entities[ammo + 6] = 0;
                                    entities[ammo + 2]++;
                                    if (entities[ammo + 2] > typeData[hitCount + 1]) {
                                        entities[ammo + 2] = typeData[hitCount];
                                    }
                                }
                                // Target behind at the same height: on a coin flip, the enemy
                                // picked by the roll (i == hitCount2) turns within 120 px, or a
                                // flag 0x80 kind turns on a roll under 4 between 30 and 80 px.
                                if (distY < 20 && drawX > lastPixelX && difficulty2 == 1) {
                                    if (i == hitCount2 && distX < 120
                                            && (typeData[hitCount + 19] & 0x1000) == 0) {
                                        entities[ammo + 4] = FACING_LEFT;
                                    } else if ((typeData[hitCount + 19] & 0x80) != 0
                                            && hitCount2 < 4
                                            && distX < 80 && distX > 30) {
                                        entities[ammo + 4] = FACING_LEFT;
                                    }
                                }
                                // 对齐格子中央时决定是否改为纵向移动
                                else if ((typeData[hitCount + 19] & 0x4) != 0) {
                                    drawX = entities[ammo + 0];
                                    tileX = drawX / TILE_SIZE;
                                    cellType = drawX - tileX * TILE_SIZE;
                                    if (cellType >= 8 && cellType <= 11) {
                                        actedFlag = 0;
                                        endTimer = tileFlags[tileX][(entities[ammo + 1] + 1) / TILE_SIZE];
                                        if (endTimer < 4) {
                                            if (drawY < cursorRow
                                                    && (drawX == lastPixelX || distX < 50)) {
                                                entities[ammo + 4] = FACING_DOWN;
                                            } else {
                                                actedFlag = FACING_DOWN;
                                            }
                                        } else {
                                            endTimer = tileFlags[tileX][(entities[ammo + 1] - 1) / TILE_SIZE];
                                            if (endTimer == 2) {
                                                if (drawY > cursorRow
                                                        && (drawX == lastPixelX || distX < 50)) {
                                                    entities[ammo + 4] = FACING_UP;
                                                } else {
                                                    actedFlag = FACING_UP;
                                                }
                                            }
                                        }
                                        if (actedFlag != 0
                                                && (drawY != cursorRow || i == hitCount2)
                                                && (blinkTimer == 1 || blinkTimer == 2 || blinkTimer == actedFlag)) {
                                            entities[ammo + 4] = (short)blinkTimer;
                                        }
                                    }
                                }
                            } else {
                                // 面前有墙 → 转向左移
                                entities[ammo + 4] = FACING_LEFT;
                            }
                        }

                        // ---- 面朝左侧的水平移动（镜像右侧逻辑） ----
                        if (facing == FACING_LEFT) {
                            // Walking left mirrors walking right, with turn thresholds of 160 px
                            // and 40 to 80 px, a roll under 5, and no coin flip.
                            cellType = (drawX - (8 - 2)) / TILE_SIZE;
                            if (drawX - (8 - 2) > 0 && tileFlags[cellType][tileY] < 3
                                    && tileFlags[cellType][(entities[ammo + 1] + 1) / TILE_SIZE] > 1) {

                                if ((typeData[hitCount + 19] & 0x800) != 0
                                        && tileX - 1 >= 0 && blockMap[tileX - 1][tileY] == 1) {
                                    if (tileX + 1 < MAP_COLS
                                            && blockMap[tileX + 1][tileY] != 1
                                            && tileFlags[tileX + 1][tileY] < 4) {
                                        entities[ammo + 4] = FACING_RIGHT;
                                        continue;
                                    }
                                    entities[ammo + 2] = frameTable[typeId];
                                    continue;
                                }
                                if ((typeData[hitCount + 19] & 0x40) != 0
                                        && lastPixelX < drawX
                                        && distY < 10
                                        && distX < typeData[hitCount + 24]) {
                                    moveStep2 += moveStep2 >> 1;
                                }
                                entities[ammo + 0] -= moveStep2;
                                if (entities[ammo + 0] < 0) {
                                    entities[ammo + 0] += moveStep2;
                                    entities[ammo + 4] = FACING_RIGHT;
                                }
                                entities[ammo + 6]++;
                                if (entities[ammo + 6] >= typeData[hitCount + 20]) {
                                    entities[ammo + 6] = 0;
                                    entities[ammo + 2]++;
                                    if (entities[ammo + 2] > typeData[hitCount + 1]) {
                                        entities[ammo + 2] = typeData[hitCount];
                                    }
                                }

                                if (distY < 20 && drawX < lastPixelX) {
                                    if (i == hitCount2 && distX < 160
                                            && (typeData[hitCount + 19] & 0x1000) == 0) {
                                        entities[ammo + 4] = FACING_RIGHT;
                                    } else if ((typeData[hitCount + 19] & 0x80) != 0
                                            && hitCount2 < 5
                                            && distX < 80 && distX > 40) {
                                        entities[ammo + 4] = FACING_RIGHT;
                                    }
                                } else if ((typeData[hitCount + 19] & 4) != 0) {
                                    drawX = entities[ammo + 0];
                                    tileX = drawX / TILE_SIZE;
                                    cellType = drawX - tileX * TILE_SIZE;
                                    if (cellType >= 8 && cellType <= 11) {
                                        actedFlag = 0;
                                        endTimer = tileFlags[tileX][(entities[ammo + 1] + 1) / TILE_SIZE];
                                        if (endTimer < 4) {
                                            if (drawY < cursorRow
                                                    && (drawX == lastPixelX || distX < 50)) {
                                                entities[ammo + 4] = FACING_DOWN;
                                            } else {
                                                actedFlag = FACING_DOWN;
                                            }
                                        } else {
                                            endTimer = tileFlags[tileX][(entities[ammo + 1] - 1) / TILE_SIZE];
                                            if (endTimer == 2) {
                                                if (drawY > cursorRow
                                                        && (drawX == lastPixelX || distX < 50)) {
                                                    entities[ammo + 4] = FACING_UP;
                                                } else {
                                                    actedFlag = FACING_UP;
                                                }
                                            }
                                        }
                                        if (actedFlag != 0
                                                && (drawY != cursorRow || i == hitCount2)
                                                && (blinkTimer == 1 || blinkTimer == 2 || blinkTimer == actedFlag)) {
                                            entities[ammo + 4] = (short)blinkTimer;
                                        }
                                    }
                                }
                            } else {
                                entities[ammo + 4] = FACING_RIGHT;
                            }
                        }

                        // ---- 面朝上侧的垂直移动（上升） ----
                        if (facing == FACING_UP) {
                            // Climbing up 2 px a frame. At a tile's bottom row (19 px into it) the
                            // enemy chooses: on an open cell (1) it steps toward a nearby target
                            // or picks a side by coin flip, and on a ladder top (2) it turns
                            // toward a target at the same height or may take a random direction.
                            entities[ammo + 2] += animStep2;
                            // 动画帧范围检查
                            spriteIndex = entities[ammo + 2];
                            if (spriteIndex < typeData[hitCount + 2]
                                    || spriteIndex > typeData[hitCount + 3]) {
                                spriteIndex = typeData[hitCount + 2];
                            }
                            entities[ammo + 2] = (short)spriteIndex;
                            entities[ammo + 1] -= 2;
                            drawY = entities[ammo + 1];
                            tileY = drawY / TILE_SIZE;
                            endTimer = tileFlags[tileX][tileY];
                            cellType = drawY - (drawY / TILE_SIZE) * TILE_SIZE;
                            if (cellType == TILE_SIZE - 1) {
                                if (endTimer == 1) {
                                    if (distY < 20 && distX < 120 + hitCount2) {
                                        if (drawX >= lastPixelX) entities[ammo + 4] = FACING_LEFT;
                                        if (drawX <= lastPixelX) entities[ammo + 4] = FACING_RIGHT;
                                    } else if (difficulty2 == 0) {
                                        entities[ammo + 4] = FACING_LEFT;
                                    } else {
                                        entities[ammo + 4] = FACING_RIGHT;
                                    }
                                } else if (endTimer == 2) {
                                    if (drawY == cursorRow && distX < 120 + hitCount2) {
                                        if (drawX > lastPixelX) entities[ammo + 4] = FACING_LEFT;
                                        if (drawX < lastPixelX) entities[ammo + 4] = FACING_RIGHT;
                                    } else if (drawY < cursorRow
                                            && distX > 20
                                            && (blinkTimer == 1 || blinkTimer == 2 || blinkTimer == 3)) {
                                        entities[ammo + 4] = (short)blinkTimer;
                                    }
                                }
                            }
                        }

                        // ---- 面朝下侧的垂直移动（下降） ----
                        if (facing == FACING_DOWN) {
                            // Climbing down 2 px a frame. At a ladder top's bottom row it turns
                            // toward a nearby target, takes blinkTimer over a flag 3 cell, or
                            // picks a side by coin flip.
                            entities[ammo + 2] += animStep2;
                            spriteIndex = entities[ammo + 2];
                            if (spriteIndex < typeData[hitCount + 2]
                                    || spriteIndex > typeData[hitCount + 3]) {
                                spriteIndex = typeData[hitCount + 2];
                            }
                            entities[ammo + 2] = (short)spriteIndex;
                            entities[ammo + 1] += 2;
                            drawY = entities[ammo + 1];
                            tileY = drawY / TILE_SIZE;
                            endTimer = tileFlags[tileX][tileY];
                            cellType = drawY - (drawY / TILE_SIZE) * TILE_SIZE;
                            if (cellType == TILE_SIZE - 1 && endTimer == 2) {
                                if (distY < 20 && distX < 120 + hitCount2) {
                                    if (drawX >= lastPixelX) entities[ammo + 4] = FACING_LEFT;
                                    if (drawX <= lastPixelX) entities[ammo + 4] = FACING_RIGHT;
                                } else {
                                    if (tileFlags[tileX][(drawY + 1) / TILE_SIZE] == 3) {
                                        entities[ammo + 4] = (short)blinkTimer;
                                    } else if (difficulty2 == 0) {
                                        entities[ammo + 4] = FACING_LEFT;
                                    } else {
                                        entities[ammo + 4] = FACING_RIGHT;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 2: // BORN — 出场延迟
                    // Spawn blink: the frame alternates with 0 for field 30 frames, 40 at spawn.
                    if (animStep2 != 0) {
                        entities[ammo + 2] = frameTable[typeId];
                    } else {
                        entities[ammo + 2] = 0;
                    }
                    entities[ammo + 30]--;
                    if (entities[ammo + 30] == 0) {
                        // 出场完成，恢复行走帧
                        entities[ammo + 2] = typeData[hitCount];
                        entities[ammo + 10] = 1;
                    }
                    break;

                case 3: // DEAD — 死亡倒计时
                    // Dead: the frame stays 0 until field 30 reaches 0, then state 0 respawns the
                    // enemy or frees the slot.
                    entities[ammo + 2] = 0;
                    entities[ammo + 30]--;
                    if (entities[ammo + 30] == 0) {
                        entities[ammo + 10] = 0;
                    }
                    break;

                case 4: // 受击：恢复保存的动画帧
                    // Restores the frame saved on hit, after one frame with no frame shown.
                    entities[ammo + 2] = entities[ammo + 14];
                    entities[ammo + 10] = 5;
                    break;

                case 5: // 受击后等待落地再决定方向
                    // An enemy that was hit while climbing first drops to solid ground, up to 6 px
                    // a frame, before it chooses.
                    canMove = true;
                    if (facing == FACING_DOWN || facing == FACING_UP) {
                        // 检测下方是否有地面
                        cellType = tileFlags[tileX][(drawY + 1) / TILE_SIZE];
                        spriteIndex = 1;
                        while (spriteIndex <= 6) {
                            if (cellType < 4) {
                                entities[ammo + 1]++;
                                cellType = tileFlags[tileX][(entities[ammo + 1] + 1) / TILE_SIZE];
                                canMove = false;
                            } else {
                                canMove = true;
                            }
                            spriteIndex++;
                        }
                    }
                    if (canMove) {
                        entities[ammo + 10] = 1;  // 落地，恢复 ACTIVE
                        // No health left: the death animation (state 6), or the knock-back death
                        // (state 7) for flag 0x20 kinds facing sideways, unless health is exactly
                        // -999, the value set by the blast and by the exit door.
                        if (entities[ammo + 5] <= 0) {
                            entities[ammo + 2] = typeData[hitCount + 4]; // 死亡帧
                            entities[ammo + 10] = 6;
                            // 切换为击飞死亡
                            if ((typeData[hitCount + 19] & 0x20) != 0
                                    && (facing == FACING_RIGHT || facing == FACING_LEFT)
                                    && entities[ammo + 5] != -999) {
                                entities[ammo + 10] = 7;
                            }
                        } else {
                            // Still alive: the new facing depends on health as a share of the
                            // maximum, where the target is and the random rolls; with half or more
                            // the enemy mostly turns toward the target or keeps climbing, with
                            // less it mostly takes a random side.
                            cellType = typeData[hitCount + 26]; // MaxHP
                            deltaY2 = entities[ammo + 5]; // 当前HP
                            if ((typeData[hitCount + 19] & 0x1000) != 0) {
                                if ((facing == FACING_DOWN || facing == FACING_UP) && i == hitCount2) {
                                    entities[ammo + 4] = 3;
                                } else if (deltaY2 > cellType / 4) {
                                    if (drawX > lastPixelX) entities[ammo + 4] = FACING_LEFT;
                                    if (drawX < lastPixelX) entities[ammo + 4] = FACING_RIGHT;
                                } else {
                                    entities[ammo + 4] = (short)(difficulty2 + 1);
                                }
                            } else if (deltaY2 >= cellType / 2) {
                                if ((facing == FACING_DOWN || facing == FACING_UP) && distX < 20) {
                                    if ((entities[ammo + 29] & 4) != 0) {
                                        entities[ammo + 29] &= 0xFFFB; // 清除标志位 4
                                        if (i == hitCount2) {
                                            entities[ammo + 4] = 3;
                                        } else {
                                            entities[ammo + 4] = (short)(difficulty2 + 1);
                                        }
                                    } else {
                                        entities[ammo + 4] = 3;
                                    }
                                } else if (distX >= 20 + hitCount2 && entities[ammo + 27] != 49) {
                                    entities[ammo + 4] = (short)(difficulty2 + 1);
                                } else {
                                    if (drawX > lastPixelX) entities[ammo + 4] = FACING_LEFT;
                                    if (drawX < lastPixelX) entities[ammo + 4] = FACING_RIGHT;
                                }
                            } else {
                                if ((facing == FACING_UP || facing == FACING_DOWN) && hitCount2 < 5) {
                                    entities[ammo + 4] = 3;
                                } else {
                                    entities[ammo + 4] = (short)(difficulty2 + 1);
                                }
                            }
                            entities[ammo + 27] = 0;
                        }
                    }
                    break;

                case 6: // 原地死亡动画
                    // Death frames advance every field 21 frames up to field 5, then the death is
                    // settled (state 10).
                    if (entities[ammo + 7] == typeData[hitCount + 21]) {
                        entities[ammo + 7] = 0;
                        entities[ammo + 2]++;
                        if (entities[ammo + 2] >= typeData[hitCount + 5]) {
                            entities[ammo + 2] = typeData[hitCount + 5];
                            entities[ammo + 10] = 10; // → DYING_FALL
                        }
                    } else {
                        entities[ammo + 7]++;
                    }
                    break;

                case 7: // 击飞开始：背离攻击者
                    // Turns away from the attacker stored in field 27 and falls through into the
                    // flight.
                    slotBase = entities[ammo + 27] << 5;
                    moveStep = entities[slotBase + 0];
                    if (drawX > moveStep) entities[ammo + 4] = FACING_LEFT;
                    if (drawX < moveStep) entities[ammo + 4] = FACING_RIGHT;
                    facing = entities[ammo + 4];
                    entities[ammo + 28] = 0;
                    entities[ammo + 6] = 10;   // 飞出计时
                    entities[ammo + 10] = 8;
                case 8: // 击飞移动
                    // 死亡动画帧
                    if (entities[ammo + 7] == typeData[hitCount + 21]) {
                        entities[ammo + 7] = 0;
                        if (entities[ammo + 2] < typeData[hitCount + 5]) {
                            entities[ammo + 2]++;
                        }
                    } else { entities[ammo + 7]++; }
                    // Flies 6 px a frame away from the attacker for 10 frames or until a wall or
                    // map edge, then slides by the shrinking moveSteps (5, 5, 4, ...) while
                    // falling up to 8 px a frame; landing settles the death.
                    entities[ammo + 6]--;
                    // 计算飞出方向（与朝向相反）
                    if (facing == FACING_RIGHT) cellType = -6;
                    if (facing == FACING_LEFT) cellType = 6;
                    drawX = entities[ammo + 0];
                    // 撞墙或到达地图边缘
                    if (tileFlags[(drawX + cellType) / TILE_SIZE][entities[ammo + 1] / TILE_SIZE] == 4
                            || (drawX / TILE_SIZE) == 0 || (drawX / TILE_SIZE) == MAP_COLS - 1) {
                        entities[ammo + 6] = 0;
                        entities[ammo + 28] = -1;
                    }
                    // 每tick移动距离递减
                    if (entities[ammo + 6] <= 0) {
                        if (entities[ammo + 28] != -1 && entities[ammo + 28] < moveSteps.length) {
                            if (facing == FACING_RIGHT) entities[ammo + 0] -= moveSteps[entities[ammo + 28]];
                            if (facing == FACING_LEFT) entities[ammo + 0] += moveSteps[entities[ammo + 28]];
                            entities[ammo + 28]++;
                        }
                        drawX = entities[ammo + 0];
                        // 下落，落地后进入 DYING_FALL
                        for (int f2 = 1; f2 <= 8; f2++) {
                            if (entities[ammo + 1] + 1 < MAP_ROWS * TILE_SIZE
                                    && tileFlags[drawX / TILE_SIZE][(entities[ammo + 1] + 1) / TILE_SIZE] < 4) {
                                entities[ammo + 1]++;
                            } else {
                                entities[ammo + 10] = 10;
                                break;
                            }
                        }
                    } else {
                        entities[ammo + 0] += cellType;
                    }
                    break;

                case 9:
                case 10: // DYING_FALL — 死亡结算
                    // Death settle: on solid ground it leaves a death effect (chosen by facing), a
                    // random bonus and effectParam orbs, the last two unless slot 48 made the
                    // kill. It always adds the kind's points and counts the kill, then waits field
                    // 15 frames dead.
                    spriteIndex = attackFrameTable[typeId];
                    if (facing != FACING_LEFT) spriteIndex = enemyHealth[typeId];
                    if (drawY + 1 < MAP_ROWS * TILE_SIZE) {
                        canMove = true;
                        if (tileFlags[drawX / TILE_SIZE][(drawY + 1) / TILE_SIZE] <= 1)
                            canMove = false;
                        if (spriteIndex != 0 && canMove)
                            addEffect(drawX, drawY, spriteIndex, false);
                        if (entities[ammo + 27] != 48) {
                            if (canMove)
                                spawnOrMoveSprites(true, (short)drawX, (short)drawY);
                            updateEntities((short)drawX, (short)(drawY - 2), (short)effectParam[typeId]);
                        }
                    }
                    // 加分
                    addScore(effectId[typeId]);
                    entities[batSprite]++;
                    entities[ammo + 30] = typeData[hitCount + 15];
                    entities[ammo + 10] = 3;
                    break;

                case 11: // 传送：消失后移到配对位置
                    // Teleport out: after field 7 frames the enemy moves to the target tile paired
                    // with the pad, as the player does, and reappears over 5 frames.
                    if (--entities[ammo + 7] == 0) {
                        cellType = tileFlags2[tileX][tileY];
                        deltaY2 = (cellType - 3) << 1;
                        tileX = entities[markerSlot + deltaY2 + 0];
                        tileY = entities[markerSlot + deltaY2 + 1];
                        entities[ammo + 0] = (short) (tileX * TILE_SIZE);
                        entities[ammo + 1] = (short) (tileY * TILE_SIZE + TILE_SIZE - 1);
                        entities[ammo + 2]  = approachFrame[typeId];
                        entities[ammo + 7] = 5;
                        entities[ammo + 10] = 12;
                    }
                    break;

                case 12: // 传送后出现
                    // Reappears facing a nearby target or a random side.
                    if (--entities[ammo + 7] == 0) {
                        if (distY < 20 && distX < 40 + hitCount2) {
                            if (drawX > lastPixelX) entities[ammo + 4] = FACING_LEFT;
                            if (drawX < lastPixelX) entities[ammo + 4] = FACING_RIGHT;
                        } else {
                            entities[ammo + 4] = (short)(difficulty2 + 1);
                        }
                        entities[ammo + 2]  = frameTable[typeId];
                        entities[ammo + 10] = 1;
                    }
                    break;

                case 13: // 攻击开始
                    // Animated attacks (flag 0x10) start at the kind's field 10 frame and fall
                    // through.
                    if ((typeData[hitCount + 19] & 0x10) != 0) {
                        entities[ammo + 2] = typeData[hitCount + 10]; // 攻击起始帧
                    }
                    entities[ammo + 10] = 14;

                case 14: // 攻击动画中
                    // The attack lands when the animation reaches field 11, or at once for kinds
                    // without flag 0x10. Melee kinds deal field 30 damage to what they touch;
                    // others spawn a shot of kind field 27 in a free slot 65 to 73, owned by this
                    // enemy. The cooldown comes from field 28.
                    canMove = false;
                    if ((typeData[hitCount + 19] & 0x10) != 0) {
                        if (entities[ammo + 7] == typeData[hitCount + 22]) {
                            entities[ammo + 7] = 0;
                            entities[ammo + 2]++;
                            if (entities[ammo + 2] == typeData[hitCount + 11]) {
                                canMove = true;
                                entities[ammo + 10] = 15;
                            }
                        } else {
                            entities[ammo + 7]++;
                        }
                    } else {
                        canMove = true;
                        entities[ammo + 10] = 1;
                    }
                    if (canMove) {
                        entities[ammo + 19] = typeData[hitCount + 28]; // 攻击冷却
                        // 近身攻击：直接伤害碰撞到的实体
                        if ((typeData[hitCount + 19] & 0x100) != 0) {
                            foundIndex = findCollidingEntity(i, 48, 49);
                            if (foundIndex != 0) {
                                slotBase = foundIndex << 5;
                                entities[slotBase + 27] = (short)i;
                                entities[slotBase + 5] -= typeData[hitCount + 30];
                            }
                        } else {
                            // 远程攻击：发射弹丸
                            foundIndex = findFreeEntitySlot(65, 73);
                            if (foundIndex != -1) {
                                cellType = itemTypes[typeId];
                                if (facing == FACING_LEFT) cellType = -cellType;
                                entities[bulletSlot + 0] = (short)(drawX + cellType);
                                entities[bulletSlot + 1] = (short)(drawY - itemCounts[typeId]);
                                entities[bulletSlot + 4] = (short)facing;
                                entities[bulletSlot + 9] = entities[ammo + 9];
                                entities[bulletSlot + 3] = typeData[hitCount + 27];
                                entities[bulletSlot + 27] = (short)i;
                            }
                        }
                    }
                    break;

                case 15: // 攻击结束
                    entities[ammo + 2] = frameTable[typeId];
                    entities[ammo + 10] = 1;
                    break;

                case 16: // CHARGE — 在当前格生成方块并横移
                    // After the charge animation has looped field 6 times, and if no slot 21 to 49
                    // is within 30 px, the enemy turns its cell into a solid keyTile block and
                    // steps one tile away from the target (the other way if that is blocked).
                    entities[ammo + 2] += animStep2;
                    if (entities[ammo + 2] == typeData[hitCount + 13]) {
                        // 动画循环
                        entities[ammo + 2] = typeData[hitCount + 12];
                        if (--entities[ammo + 6] == 0) {
                            // 附近有其他实体时不生成
                            canMove = true;
                            for (spriteIndex = 21; spriteIndex <= 49; spriteIndex++) {
                                moveStep = entities[(spriteIndex << 5) + 0];
                                cellType = Math.abs(drawX - moveStep);
                                if (spriteIndex == i) cellType = 30;
                                if (cellType < 30) {
                                    canMove = false;
                                    break;
                                }
                            }
                            if (canMove) {
                                tileIds[tileX][tileY] = keyTile;
                                tileFlags[tileX][tileY] = 4;
                                tileFlags2[tileX][tileY] = (byte)(11 + colorOffsetB);
                                needsRedraw = true;

                                if (drawX >= lastPixelX) {
                                    facing = FACING_LEFT;
                                    if (drawX - TILE_SIZE > 0 && tileFlags[tileX - 1][tileY] < 4)
                                        cellType = -TILE_SIZE;
                                    else cellType = TILE_SIZE;
                                } else {
                                    facing = FACING_RIGHT;
                                    if (drawX + TILE_SIZE < MAP_COLS * TILE_SIZE && tileFlags[tileX + 1][tileY] < 4)
                                        cellType = TILE_SIZE;
                                    else cellType = -TILE_SIZE;
                                }
                                entities[ammo + 0] += (short)cellType;
                                entities[ammo + 4] = (short)facing;
                                entities[ammo + 2] = frameTable[typeId];
                            }
                            entities[ammo + 10] = 1;
                        }
                    }
                    break;
            }
        }

        // The placement flag lasts one pass of the enemy loop.
        entities[capturedFlagSlot] = 0;
    }
   
    private void updateMonster() {
        // Slot 48, which fights enemies 32 to 47; field offsets are written in hex.
        loopIndex=48;
        monsterAddr=loopIndex << 5;
        monsterType=entities[monsterAddr+0x03];
        if (monsterType != 0) {
            monsterKind=monsterType << 5;
            posX=entities[monsterAddr+0x00];
            posY=entities[monsterAddr+0x01];
            tileX=posX / 20;
            tileY=posY / 20;
            monsterDirection=entities[monsterAddr+0x04];
            monsterSpeed=typeData[monsterKind+0x19];
            switch (entities[monsterAddr+0x0a]) {
                case 0:
                    // Until field 28 is set it is not active. While catAMoveFrame is 0, slot 2
                    // shows its kind's field 12 frame at (catPropX, catPropY); once catAMoveFrame
                    // is set, slot 2 is cleared and slot 48 spawns.
                    if (entities[monsterAddr+0x1c] == 0) {
                        if (entities[catAMoveFrame] == 0) {
                            posX=(short) (entities[catPropX] * 20 + 10);
                            posY=(short) (entities[catPropY] * 20);
                            frameId=typeData[monsterKind+0x0c];
                            otherAddr=64;
                            entities[otherAddr+0x03]=-1;
                            entities[otherAddr+0x00]=(short) posX;
                            entities[otherAddr+0x01]=(short) posY;
                            entities[otherAddr+0x02]=(short) frameId;
                            return;
                        }
                        clearEntity(2);
                        entities[monsterAddr+0x1c]=1;
                    }
                    // Spawns 20 px right of its spawn point with the kind's health and blinks 20
                    // frames (state 7). Field 8 counts spawns, and field 13 starts the enemy scan
                    // at 32.
                    entities[monsterAddr+0x05]=typeData[monsterKind+0x1a];
                    entities[monsterAddr+0x04]=(short) (Math.abs(random.nextInt()) % 2 + 1);
                    entities[monsterAddr+0x02]=creaEX[monsterType];
                    entities[monsterAddr+0x1e]=20;
                    entities[monsterAddr+0x00]=(short) (entities[monsterAddr+0x11] + 20);
                    entities[monsterAddr+0x01]=entities[monsterAddr+0x12];
                    entities[monsterAddr+0x02]=typeData[monsterKind];
                    entities[monsterAddr+0x09]=typeData[monsterKind+0x12];
                    if (entities[monsterAddr+0x08]-- <= 0) {
                        clearEntity(48);
                        return;
                    }
                    entities[monsterAddr+0x1b]=0;
                    entities[monsterAddr+0x0a]=7;
                    entities[monsterAddr+0x0d]=32;
                    break;
                case 1:
                    break;
                case 3:
                    // Hit: the saved frame is restored, then the next state decides.
                    entities[monsterAddr+0x02]=entities[monsterAddr+0x0e];
                    entities[monsterAddr+0x0a]=4;
                    return;
                case 4:
                    // After a hit: at 0 health it dies. With half health or more it faces the
                    // attacker in field 27, which becomes its target (field 31); with less it
                    // takes a random side.
                    if (entities[monsterAddr+0x05]<=0) {
                        entities[monsterAddr+0x02]=typeData[monsterKind+0x04];
                        entities[monsterAddr+0x0a]=5;
                    } else {
                        scratch=typeData[monsterKind+0x1a];
                        curHp=entities[monsterAddr+0x05];
                        entities[monsterAddr+0x1e]=10;
                        if (curHp >= scratch / 2) {
                            if (difficulty2 + 1 != 0) {
                                entities[monsterAddr+0x1f]=entities[monsterAddr+0x1b];
                                otherAddr=entities[monsterAddr+0x1f] << 5;
                                targetX=entities[otherAddr+0x00];
                                if (targetX < posX) {
                                    entities[monsterAddr+0x04]=2;
                                }
                                if (targetX > posX) {
                                    entities[monsterAddr+0x04]=1;
                                }
                            }
                        } else {
                            entities[monsterAddr+0x04]=(short) (difficulty2 + 1);
                        }
                        entities[monsterAddr+0x0a]=1;
                    }
                    entities[monsterAddr+0x1b]=0;
                    return;
                case 5:
                    // Death frames advance every field 21 frames until field 5.
                    if (entities[monsterAddr+0x07]==typeData[monsterKind+0x15]) {
                        entities[monsterAddr+0x07]=0;
                        entities[monsterAddr+0x02]++;
                        if (entities[monsterAddr+0x02] == typeData[monsterKind+0x05]) {
                            entities[monsterAddr+0x0a]=6;
                        }
                        return;
                    }
                    entities[monsterAddr+0x07]++;
                    return;
                case 6:
                    // Death effect by facing, then it stays hidden for field 15 frames before
                    // respawning.
                    frameId=creaAttackFrames[monsterType];
                    if (monsterDirection != 2) {
                        frameId=creaSL[monsterType];
                    }
                    addEffect(posX, posY, frameId, false);
                    entities[monsterAddr+0x1e]=typeData[monsterKind+0x0f];
                    entities[monsterAddr+0x0a]=8;
                    return;
                case 7:
                    if (animStep2 != 0) {
                        entities[monsterAddr+0x02]=creaEX[monsterType];
                    } else {
                        entities[monsterAddr+0x02]=0;
                    }
                    if (--entities[monsterAddr+0x1e] == 0) {
                        entities[monsterAddr+0x02]=typeData[monsterKind];
                        entities[monsterAddr+0x0a]=1;
                    }
                    return;
                case 8:
                    entities[monsterAddr+0x02]=0;
                    // The timer taken from typeData[+0x0f] must be positive. If it is 0, the
                    // pre-decrement skips past zero and the monster stays hidden.
                    if (--entities[monsterAddr+0x1e] == 0) {
                        entities[monsterAddr+0x0a]=0;
                    }
                    return;
                case 9:
                    // Attack: frames advance every field 22 frames. At field 11 the target takes
                    // field 30 damage if touching, and cooldown field 19 is set from field 28.
                    entities[monsterAddr+0x02]=typeData[monsterKind+0x0a];
                    entities[monsterAddr+0x0a]=10;
                    // 继续执行攻击动画
                case 10:
                    if (entities[monsterAddr+0x07]==typeData[monsterKind+0x16]) {
                        entities[monsterAddr+0x07]=0;
                        entities[monsterAddr+0x02]++;
                        if (entities[monsterAddr+0x02] == typeData[monsterKind+0x0b]) {
                            entities[monsterAddr+0x13]=typeData[monsterKind+0x1c];
                            scratch=entities[monsterAddr+0x1f];
                            slotIndex=findCollidingEntity(loopIndex, scratch, scratch);
                            if (slotIndex != 0) {
                                otherAddr=slotIndex << 5;
                                entities[otherAddr+0x1b]=(short) loopIndex;
                                entities[otherAddr+0x05]-=typeData[monsterKind+0x1e];
                            }
                            entities[monsterAddr+0x0a]=11;
                        }
                        return;
                    }
                    entities[monsterAddr+0x07]++;
                    return;
                case 11:
                    entities[monsterAddr+0x02]=creaEX[monsterType];
                    entities[monsterAddr+0x0a]=1;
                    return;
                default:
                    return;
            }
            // Active (state 1): cooldowns first, then the target search, which checks one enemy
            // slot per frame (field 13 cycles 32 to 47); a live enemy on the same row within field
            // 24 becomes the target.
            if (entities[monsterAddr+0x13] > 0) {
                entities[monsterAddr+0x13]--;
            }
            if (entities[monsterAddr+0x1e] > 0) {
                entities[monsterAddr+0x1e]--;
            }
            // 依次检查32~47号实体是否进入发现范围
            if (entities[monsterAddr+0x1f] == 0) {
                entities[monsterAddr+0x0d]++;
                if (entities[monsterAddr+0x0d] > 47) {
                    entities[monsterAddr+0x0d]=32;
                }
                otherAddr=entities[monsterAddr+0x0d] << 5;
                if (entities[otherAddr+0x05]> 0) {
                    targetX=entities[otherAddr+0x00];
                    targetY=entities[otherAddr+0x01];
                    if (posY == targetY) {
                        scratch=Math.abs(posX - targetX);
                        if (scratch < typeData[monsterKind+0x18]) {
                            entities[monsterAddr+0x1f]=entities[monsterAddr+0x0d];
                        }
                    }
                }
            }
            // Hit this frame: the frame is saved and hidden, and state 3 handles it.
            if (entities[monsterAddr+0x1b] != 0) {
                entities[monsterAddr+0x0e]=entities[monsterAddr+0x02];
                entities[monsterAddr+0x02]=0;
                entities[monsterAddr+0x0a]=3;
                return;
            }
            // The target is dropped when it dies or leaves the row; when it is ahead within creaJL
            // range and there is no cooldown, slot 48 attacks.
            if (entities[monsterAddr+0x1f] > 0) {
                otherAddr=entities[monsterAddr+0x1f] << 5;
                targetX=entities[otherAddr+0x00];
                targetY=entities[otherAddr+0x01];
                distX=Math.abs(posX - targetX);
                distY=Math.abs(posY - targetY);
                if (entities[otherAddr+0x05] <= 0 || posY != targetY) {
                    entities[monsterAddr+0x1f]=0;
                    return;
                }
                if (entities[monsterAddr+0x13] == 0) {
                    scratch=creaJL[monsterType];
                    if (distX < scratch) {
                        if ((monsterDirection == 2) && (targetX < posX)) {
                            entities[monsterAddr+0x0a]=9;
                            return;
                        }
                        if ((monsterDirection == 1) && (targetX > posX)) {
                            entities[monsterAddr+0x0a]=9;
                            return;
                        }
                    }
                }
            }
            // Patrol at the kind's speed, turning at walls, ledges with no footing and the map
            // edges.
            if (monsterDirection == 1) {
                scratch=(posX + 6) / 20;
                if (posX + 6 >= 1280 || tileFlags[scratch][tileY] >= 3 || tileFlags[scratch][(entities[monsterAddr+0x01] + 1) / 20] <= 1) {
                    entities[monsterAddr+0x04]=2;
                    return;
                }
                entities[monsterAddr+0x00] += monsterSpeed;
                if (entities[monsterAddr+0x00] > 1280) {
                    entities[monsterAddr+0x00] -= monsterSpeed;
                    entities[monsterAddr+0x04]=2;
                }
                entities[monsterAddr+0x02]++;
                // Walk frames loop from typeData[+0x00] to typeData[+0x01], inclusive.
                if (entities[monsterAddr+0x02] > typeData[monsterKind+0x01]) {
                    entities[monsterAddr+0x02]=typeData[monsterKind+0x00];
                }
                if (distY == posY && posX > distX && hitCount2 < creaDL[monsterType] && distX < 160) {
                    entities[monsterAddr+0x04]=2;
                    return;
                }
            } else if (monsterDirection == 2) {
                scratch=(posX - 6) / 20;
                if (posX - 6 <= 0 || tileFlags[scratch][tileY] >= 3 || tileFlags[scratch][(entities[monsterAddr+0x01] + 1) / 20] <= 1) {
                    entities[monsterAddr+0x04]=1;
                    return;
                }
                entities[monsterAddr+0x00] -= monsterSpeed;
                if (entities[monsterAddr+0x00] < 0) {
                    entities[monsterAddr+0x00] += monsterSpeed;
                    entities[monsterAddr+0x04]=1;
                }
                entities[monsterAddr+0x02]++;
                if (entities[monsterAddr+0x02] > typeData[monsterKind+0x01]) {
                    entities[monsterAddr+0x02]=typeData[monsterKind+0x00];
                }
                if (distY == posY && posX < distX && hitCount2 < creaDL[monsterType] && distX < 150) {
                    entities[monsterAddr+0x04]=1;
                    return;
                }
            }
        }
    }

    private void updateNpc() {
        // Slot 13 (index 416) blinks and counts field 11 down from the kind's field 6. At 0 it
        // puts frame 276 into slot 2 if that slot is free; 80 frames later slot 2 is cleared and
        // the cycle starts again.
        monsterAddr=416;
        monsterType=entities[monsterAddr+0x03];        
        if (monsterType != 0) {
            monsterKind=monsterType << 5;
            switch (entities[monsterAddr+0x0a]) {
                case 0:
                    entities[monsterAddr+0x0b]=typeData[monsterKind+0x06];
                    entities[monsterAddr+0x0e]=0;
                    entities[monsterAddr+0x0a]=1;
                    break;
                case 1:
                    break;
                case 2:
                    entities[monsterAddr+0x0a]=3;
                    return;
                default:
                    return;
            }
            if (animStep2==0) {
                entities[monsterAddr+0x02]=typeData[monsterKind+0x00];
            } else {
                entities[monsterAddr+0x02]=0;
            }
            if (--entities[monsterAddr+0x0b] <= 0) {
                if (entities[monsterAddr+0x0e]==0) {
                    otherAddr=64;
                    if (entities[otherAddr+0x03]==0) {
                        entities[otherAddr+0x03]=13;
                        entities[otherAddr+0x00]=entities[monsterAddr+0x00];
                        entities[otherAddr+0x01]=entities[monsterAddr+0x01];
                        entities[otherAddr+0x02]=276;
                        entities[monsterAddr+0x0e]=1;
                    }
                } else if (++entities[monsterAddr+0x06] >= 80) {
                    entities[monsterAddr+0x06]=0;
                    clearEntity(2);
                    entities[monsterAddr+0x0a]=0;
                }
            }
            // With field 28 set, slot 2 is cleared and slot 13 drops until the cell below is
            // standable (2 or more), then shows field 3's frame and stops updating.
            if (entities[monsterAddr+0x1c]==1) {
                if (entities[monsterAddr+0x0e]==1) {
                    clearEntity(2);
                }
                // 下落直到落在地面上
                scratch=0;
                loopIndex=0;
                while (loopIndex < 240) {
                    if (scratch>=2) {
                        entities[monsterAddr+0x02]=typeData[monsterKind+0x03];
                        entities[monsterAddr+0x0a]=2;
                        return;
                    }
                    entities[monsterAddr+0x01]++;
                    scratch=tileFlags[entities[monsterAddr+0x00]/ 20][(entities[monsterAddr+0x01]+1)/ 20];
                    loopIndex++;
                }
            }
        }
    }
    
    /**
     * exitFlag steps through the intro. State 0 draws the level title and sets a 64-tick delay.
     * State 1 waits for the delay, a touch or a key event. State 2 waits for input while the level
     * text is shown. State 3 counts 16 ticks and then sets gameState2 to 2.
     */
    private void updateLevelIntro() {
        if (exitFlag == 0) {
            fillScreen(0x241000);
            graphics.setColor(0xccaf76);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.drawString("关卡 " + currentLevel, (screenWidth) >> 1, (screenHeight)>> 1, 17);
            stopMusic();
            delayTimer=64;
            exitFlag = 1;
            return;
        }
        if (exitFlag == 1) {
            // Moves on after 64 frames or on a confirm: levels with a hint text show it and wait
            // for another confirm, the others go straight to the 16-frame pause.
            if (--delayTimer == 0||bulletCount==2||exitRequested) {
                scratch=20+(currentLevel-1);
                if(levelTitles[scratch].length()>0){
                    drawWrappedText(scratch, 10, 20, 5, 5, true, 0xccaf76, true, false, false, false);
                    drawTextPair(true, false, "继续", "");
                    exitFlag = 2;
                    return;
                }
                exitFlag = 3;
                delayTimer=16;
                return;
            }
        }
        else if (exitFlag == 2) {
            if (bulletCount ==2||exitRequested) {
                fillScreen(0x241000);
                exitFlag = 3;
                delayTimer = 0x10;
                return;
            }
        }
        else if (exitFlag == 3 && --delayTimer == 0) {
            exitFlag = 0;
            gameState2 = 2;
        }
    }
 
    private void drawWipe() {
        // Draws horizontal lines every 20 px, shifted down 1 px per frame; after 20 frames the
        // screen is striped over and the saved state in animStep takes over.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x241000);
        loopIndex = 0;
        while (loopIndex < screenHeight) {
            graphics.drawLine(0, loopIndex+wipeOffset, screenWidth, loopIndex+wipeOffset);
            loopIndex+= 20;
        }
        wipeOffset++;
        if (wipeOffset == 20){
            wipeOffset =0;
            nextState = animStep;
        }
    }
    
    private void loadLevel() {
        try{
            resourceStream = GameScreen.this.getClass().getResourceAsStream("/level" + currentLevel);
            // A read may return fewer bytes than asked, so read on until the end of the file.
            for (int got = 0, n; got < frameBytes.length
                    && (n = resourceStream.read(frameBytes, got, frameBytes.length - got)) > 0; got += n) {
            }
            resourceStream.close();
        }
        catch(Exception e){}

        // Tile bytes are stored row by row: byte y * 64 + x is cell (x, y).
        dataPos=0;
        for (posY=0; posY < 12; posY++) {
            for (posX=0; posX < 64; posX++) {
                blockMap[posX][posY]=tileFlags2[posX][posY]=0;
                tileIds[posX][posY]=frameBytes[dataPos];
                // Bytes are signed; adding 128 twice turns -3 into 253, so ids run from 0 to 255.
                if(tileIds[posX][posY]<0){
                    scratch=(short)(128+tileIds[posX][posY]);
                    tileIds[posX][posY]=(short)(128+scratch);
                }
                scratch=tileIds[posX][posY];
                tileFlags[posX][posY]=0;
                // Tile ids from defense to expPoints are solid; every other cell is cleared here
                // and may be set by the records below.
                if (scratch>=defense&&scratch<=expPoints) {
                    tileFlags[posX][posY]=4;
                }
                dataPos++;
            }
        }
        // 每条记录3字节：类型,x,y；类型为-1时结束
        do {
            scratch=frameBytes[dataPos +0];
            posX=frameBytes[dataPos +1];
            posY=frameBytes[dataPos +2];
            // Kinds 1 to 29 are entities placed in the first free slot of their range; when none
            // is free the record is skipped.
            if(scratch>=1&&scratch<=29){
                monsterType=scratch*32;
                slotIndex=findFreeEntitySlot(slotStart[scratch], slotEnd[scratch]);
                if(slotIndex>=0){
                    // These writes go through bulletSlot, which the slot search leaves pointing
                    // at the slot it returns. Record coordinates are in tiles, while
                    // these spawn fields are in pixels.
                    entities[bulletSlot+0x11]=(short) (posX*20);
                    entities[bulletSlot+0x12]=(short) (posY*20);
                    // Kinds without bit 0x2 in typeData[+0x13] stand on the ground. Their y moves
                    // to the tile's bottom pixel row (+19), and types 1 and 6 are also moved right
                    // by 10 px.
                    if((typeData[monsterType+0x13]&0x2)==0){
                        if ((scratch == 1) || (scratch == 6)) {
                            entities[bulletSlot+0x11] +=10;
                        }
                        entities[bulletSlot+0x12] +=19;
                    }
                    entities[bulletSlot+0x00]=entities[bulletSlot+0x11];
                    entities[bulletSlot+0x01]=entities[bulletSlot+0x12];
                    entities[bulletSlot+0x03]=(short)scratch;
                    // Field 8 is the respawn count from the kind's field 14; the player (kind 1)
                    // gets the lives carried over instead.
                    entities[bulletSlot+0x08]=typeData[monsterType+0x0e];
                    if (scratch == 1) {
                        entities[bulletSlot+0x08]=(short) playerLives;
                    }
                    if(scratch==0x14){entities[bulletSlot+0x1c]=2;}
                }
            }
            // Other kinds set map flags or level variables at tile (x, y): 67 a lift stop, 68 to
            // 70 tileFlags 1 to 3, 37 a two-cell gate, 38 a hazard, 39 the walk-in exit, 40 the
            // exit countdown, 44 the exit door, 61/63/65/71 two-cell pads 3 to 6 with targets
            // 62/64/66/72, 45/46 hidden cells, and 41/43/48/50 switch cells.
            if (scratch ==67){blockMap[posX][posY]=2;}
            if (scratch ==68){tileFlags[posX][posY]=1;}
            if (scratch ==69){tileFlags[posX][posY]=2;}
            if (scratch ==70){tileFlags[posX][posY]=3;}  
            // The gate cells are solid until the exit door opens them and spawns a kind 18 enemy
            // behind them.
            if (scratch==0x25){
                entities[monsterIndex+0x37]=1;
                entities[monsterIndex+0x38]=(short) posX;
                entities[monsterIndex+0x39]=(short) posY;
                tileFlags[posX][posY]=4;
                tileFlags[posX+1][posY]=4;
            }
            if (scratch==0x26){
                entities[monsterIndex+0x34]=1;
                entities[monsterIndex+0x35]=(short) posX;
                entities[monsterIndex+0x36]=(short) posY;
            }
            if (scratch==0x27) {
                entities[exitFlagSlot]=1;
                entities[deadSprite]=(short) posX;
                entities[doorY]=(short) posY;
            }
            if (scratch ==0x28) {
                entities[monsterIndex+0x33]=1;
            }
            if (scratch ==0x2c) {
                entities[monsterIndex+0x31]=(short) posX;
                entities[monsterIndex+0x32]=(short) posY;
            }
            if (scratch == 61) {
                tileFlags2[posX][posY]=tileFlags2[posX+1][posY]=3;
            }
            if (scratch == 62) {
                entities[markerSlot+0]=(short) posX;
                entities[markerSlot+1]=(short) posY;
            }
            if (scratch == 63) {
                tileFlags2[posX][posY]=tileFlags2[posX+1][posY]=4;
            }
            if (scratch == 64) {
                entities[markerSlot+2]=(short) posX;
                entities[markerSlot+3]=(short) posY;
            }
            if (scratch == 65) {
                tileFlags2[posX][posY]=tileFlags2[posX+1][posY]=5;
            }
            if (scratch == 66) {
                entities[markerSlot+4]=(short) posX;
                entities[markerSlot+5]=(short) posY;
            }
            if (scratch == 71) {
                tileFlags2[posX][posY]=tileFlags2[posX+1][posY]=6;
            }
            if (scratch == 72) {
                entities[markerSlot+6]=(short) posX;
                entities[markerSlot+7]=(short) posY;
            }
            if (scratch ==52) {
                entities[coinXSlot]=(short) posX;
                entities[coinYSlot]=(short) posY;
            }
            if (scratch ==53) {
                entities[checkpointXSlot]=(short) posX;
                entities[checkpointYSlot]=(short) posY;
            }
            if (scratch ==54) {
                entities[doorXSlot]=(short) posX;
                entities[doorYSlot]=(short) posY;
            }
            if (scratch ==55) {
                entities[altXSlot]=(short) posX;
                entities[altYSlot]=(short) posY;
            }
            if (scratch ==45) {
                tileFlags2[posX][posY]=(byte) (11+colorOffsetA);
            }
            if (scratch ==46) {
                tileFlags2[posX][posY]=(byte) (11+colorOffsetB);
            }
            if (scratch ==41) {
                tileFlags2[posX][posY]=7;
            }
            if (scratch ==42) {
                entities[fireXSlot]=(short) posX;
                entities[fireYSlot]=(short) posY;
            }
            if (scratch ==43) {
                tileFlags2[posX][posY]=10;
            }
            if (scratch ==48) {
                tileFlags2[posX][posY]=8;
            }
            if (scratch ==49) {
                entities[leverSlot]=(short) posX;
                entities[leverY]=(short) posY;
            }
            if (scratch ==50) {
                tileFlags2[posX][posY]=9;
            }
            if (scratch ==0x33) {
                entities[catPropX]=(short) posX;
                entities[catPropY]=(short) posY;
            }
            dataPos+=3;
        } while (scratch != -1);

        // The tile image is kept between levels and reloaded only when the tile set changes or the
        // image was freed on leaving a game.
        if (Backflag!=difficulty||bufferImage==null) {
            if(Backflag!=difficulty)
            {
                if(bufferImage!=null){
                    bufferImage = null;
                }
                runGc();
            } 
            try {
                bufferImage = Image.createImage("/t"+new Integer(difficulty).toString() +".png");
                Backflag=difficulty;
            } catch (Exception e) {
            } 
        }
        // Full HUD redraw once the level is built.
        drawHud(true);
    }

    private void updateCamera(int dir, int xspeed, int type, int xpos,		int ypos, boolean isNoScroll) {
        // isNoScroll snaps: the camera is reset to 0 and the step becomes 1280, so the first
        // branch jumps straight to its limit.
        if (isNoScroll) {
            needsRedraw=true;
            cameraX=0;
            cameraY=0;
            dir=1280;
            type=1;
        }
        // Facing right, the camera moves right until the player is a quarter of the view from its
        // left edge; with a 160 view and x 500 a snap gives 500 - 40 = 460, clamped to at most
        // 1280 - viewWidth.
        if ((type == 1)&&(cameraX <(xpos -this.viewWidth/4))) {
            cameraX+=dir;
            if ((lastX -xpos)!= 0) {
                cameraX+=xspeed;
            }
            if(cameraX+this.viewWidth/4>xpos){
                cameraX=xpos-viewWidth/4;
            }
            if(cameraX+this.viewWidth>1280){
                cameraX=1280-this.viewWidth;
            }
        }
        // Facing left, the camera moves left until the player is three quarters of the view from
        // its left edge, never below 0.
        if ((type == 2)&&(cameraX +viewWidth > xpos +this.viewWidth/4 )) {
            cameraX -=dir;
            if ((lastX -xpos)!= 0) {
                cameraX-=xspeed;
            }
            if(cameraX+this.viewWidth/4*3<xpos){
                cameraX=xpos-viewWidth/4*3;
            }
            if(cameraX<0){
                cameraX=0;
            }
        }
        // Vertically the player sits three quarters down: a 200 view and y 219 give 219 - 150 =
        // 69, clamped to 240 - 200 = 40.
        cameraY=(ypos - viewHeight/4*3);
        if (cameraY +viewHeight> 240) {
            cameraY= 240 - viewHeight;
        }
        if (cameraY<0) {
            cameraY=0;
        }
        lastX=xpos;
    }

    // Returns the first entity in [cat_min, cat_max] whose box overlaps the given entity, or 0
    private int findCollidingEntity(int index, int cat_min, int cat_max) {
        // Boxes come from each slot's current frame and anchor, and a frame of 0 means no box for
        // the caller and for candidates. Edges are inclusive, so touching boxes collide, and the
        // caller itself is returned if it lies in the range.
        collBase1 = index << 5;
        if ((collType = entities[collBase1 + 2]) == 0) {
            return 0;
        }
        left1 = entities[collBase1 + 0] - clipOffsetX[collType];
        top1 = entities[collBase1 + 1] - clipOffsetY[collType];
        right1 = left1 + spriteWidth[collType];
        bottom1 = top1 + spriteHeight[collType];
        collIndex = cat_min;
        while (collIndex <= cat_max) {
            collBase2 = collIndex << 5;
            if ((collType = entities[collBase2 + 2]) != 0) {
                top2 = entities[collBase2 + 1] - clipOffsetY[collType];
                // Nested tests let the vertical checks reject most candidates before the
                // horizontal ones run.
                if (bottom1 >= top2) {
                    bottom2 = top2 + spriteHeight[collType];
                    if (top1 <= bottom2) {
                        left2 = entities[collBase2 + 0] - clipOffsetX[collType];
                        if (right1 >= left2) {
                            right2 = left2 + spriteWidth[collType];
                            if (left1 <= right2) {
                                return collIndex;
                            }
                        }
                    }
                }
            }
            collIndex++;
        }
        return 0;
    }

    // Returns the first unused entity in [start, end], or -1
    private int findFreeEntitySlot(int start, int end) {
        // Also leaves bulletSlot at the found slot's base (i * 32), which callers write through;
        // bulletSlot is unchanged when no slot is free.
        foundIndex = -1;
        for (int i = start; i <= end; i++) {
            if (entities[i * 32 + 3] == 0) {
                foundIndex = i;
                bulletSlot = i * 32;
                break;
            }
        }
        return foundIndex;
    }

    private void clearEntity(int index)
    {
        int base = index * 32;
        for (int i = 0; i < 32; i++) {
            entities[base++] = 0;
        }
    }

    private void updateWalkers() {
        // Shots in slots 65 to 73, with parameters from frameDataA row kind * 10. Straight shots
        // fly for their lifetime; thrown ones (flag bit 1) fly for field 11 frames, slide and
        // fall, and leave a bomb where they land. Every hit spawns an impact effect and removes
        // the shot.
        for (int j = 65; j <= 73; j++) {
            basePtr = j << 5;
            entityKind = entities[basePtr + 3];
            if (entityKind != 0) {
                baseTemp = entityKind * animStride;
                moveDir = entities[basePtr + 4];
                switch (entities[basePtr + 10]) {
                    case 0:
                        // Field 11 is the lifetime: throws set it before this point, and straight
                        // shots take it from the row.
                        if (entities[basePtr + 11] == 0) {
                            entities[basePtr + 11] = frameDataA[baseTemp + 8];
                        }
                        tempDataA = frameDataA[baseTemp + 0];
                        if (moveDir == 1) {
                            tempDataA = frameDataA[baseTemp + 2];
                        }
                        entities[basePtr + 2] = (short) tempDataA;
                        entities[basePtr + 10] = 1;
                        break;
                    case 1:
                        if (entities[basePtr + 7] == frameDataA[baseTemp + 4]) {
                            entities[basePtr + 7] = 0;
                            entities[basePtr + 2]++;
                            if (moveDir == 2) {
                                if (entities[basePtr + 2] > frameDataA[baseTemp + 1]) {
                                    entities[basePtr + 2] = frameDataA[baseTemp + 0];
                                }
                            } else if (entities[basePtr + 2] > frameDataA[baseTemp + 3]) {
                                entities[basePtr + 2] = frameDataA[baseTemp + 2];
                            }
                        } else {
                            entities[basePtr + 7]++;
                        }
                        dummyTemp = frameDataA[baseTemp + 5];
                        if ((frameDataA[baseTemp + 7] & 1) != 0) {
                            // thrown object: flies forward, then slows down and falls
                            if (entities[basePtr + 11] < 0) {
                                entities[basePtr + 12] = -1;
                            } else {
                                if (entities[basePtr + 11] > 0) {
                                    entities[basePtr + 11]--;
                                }
                                if (moveDir == 2) {
                                    dummyTemp = -dummyTemp;
                                }
                                posX = entities[basePtr + 0];
                                // A wall or the map edge ends the flight.
                                if (posX + dummyTemp < 0 || (posX + dummyTemp) / 20 > 63 || tileFlags[(posX + dummyTemp) / 20][entities[basePtr + 1] / 20] == 4) {
                                    entities[basePtr + 11] = 0;
                                    entities[basePtr + 12] = -1;
                                }
                            }
                            if (entities[basePtr + 11] > 0) {
                                entities[basePtr + 0] += dummyTemp;
                                break;
                            }
                            // Slide after the flight, moving by the moveSteps distances 5, 5, 4,
                            // 4, ...
                            if (entities[basePtr + 12] != -1 && entities[basePtr + 12] < moveSteps.length) {
                                if (moveDir == 1) {
                                    entities[basePtr + 0] += moveSteps[entities[basePtr + 12]];
                                }
                                if (moveDir == 2) {
                                    entities[basePtr + 0] -= moveSteps[entities[basePtr + 12]];
                                }
                                entities[basePtr + 12]++;
                            }
                            posX = entities[basePtr + 0];
                            int step = 1;
                            // Falls up to 6 px a frame; on landing inside the map it lays a bomb
                            // in slot 50 to 57 with the thrower's team and owner, and then ends.
                            while (step <= 6) {
                                if (entities[basePtr + 1] + 1 < 240 && tileFlags[posX / 20][(entities[basePtr + 1] + 1) / 20] < 4) {
                                    entities[basePtr + 1]++;
                                    step++;
                                    continue;
                                }
                                // landed: leave a bomb behind when still on screen
                                if (entities[basePtr + 1] + 1 < 240) {
                                    foundIndex = findFreeEntitySlot(50, 57);
                                    if (foundIndex != -1) {
                                        entities[bulletSlot + 0] = entities[basePtr + 0];
                                        entities[bulletSlot + 1] = entities[basePtr + 1];
                                        entities[bulletSlot + 9] = entities[basePtr + 9];
                                        entities[bulletSlot + 3] = -1;
                                        entities[bulletSlot + dropOffset] = entities[basePtr + 27];
                                    }
                                }
                                entities[basePtr + 10] = 2;
                                break;
                            }
                            break;
                        }
                        if (moveDir == 2) {
                            entities[basePtr + 0] -= dummyTemp;
                        }
                        if (moveDir == 1) {
                            entities[basePtr + 0] += dummyTemp;
                        }
                        // Straight shots end after their lifetime or when they leave the map.
                        if (--entities[basePtr + 11] > 0 && entities[basePtr + 0] >= 0 && entities[basePtr + 0] < 1280) {
                            break;
                        }
                        entities[basePtr + 10] = 2;
                        break;
                    case 2:
                        clearEntity(j);
                        continue;
                    default:
                        break;
                }
                int hit = 0;
                // Impact check at the shot's cell: a solid cell stops it and may change its tile
                // through paletteColors.
                tempA = entities[basePtr + 0] / 20;
                tempB = entities[basePtr + 1] / 20;
                if (tempA < 64 && tileFlags[tempA][tempB] == 4) {
                    hit = 1;
                    dummyTemp = tileIds[tempA][tempB];
                    if (paletteColors[dummyTemp] != 0) {
                        tileIds[tempA][tempB] = paletteColors[dummyTemp];
                        needsRedraw = true;
                    }
                    // Only team 1 shots trigger the two teleport switch cells, which send the
                    // player to their targets and swap the tile after a delay; the tileFlags2
                    // cells below react to any shot.
                    if (entities[basePtr + 9] == 1) {
                        if (tempA == entities[coinXSlot] && tempB == entities[coinYSlot]) {
                            if (entities[playerBase + 10] == 1) {
                                entities[playerBase + 25] = entities[checkpointXSlot];
                                entities[playerBase + 26] = entities[checkpointYSlot];
                                entities[playerBase + 10] = 16;
                                tileIds[tempA][tempB] = bossTimer;
                                entities[enemyBSprite] = 1;
                                entities[idxDelay] = 10;
                                entities[gridXSlot] = (short) tempA;
                                entities[gridYSlot] = (short) tempB;
                                needsRedraw = true;
                            }
                        } else if (tempA == entities[doorXSlot] && tempB == entities[doorYSlot] && entities[playerBase + 10] == 1) {
                            entities[playerBase + 25] = entities[altXSlot];
                            entities[playerBase + 26] = entities[altYSlot];
                            entities[playerBase + 10] = 16;
                            tileIds[tempA][tempB] = bossTimer;
                            entities[enemyBSprite] = 1;
                            entities[idxDelay] = 10;
                            entities[gridXSlot] = (short) tempA;
                            entities[gridYSlot] = (short) tempB;
                            needsRedraw = true;
                        }
                    }
                    dummyTemp = tileFlags2[tempA][tempB];
                    // Hidden cells (11 and up) become open tiles with id flag - 11; tileFlags2 7
                    // spawns a kind 4 bonus, 8 opens the lever cell, and 9 frees slot 48.
                    if (dummyTemp >= 11) {
                        // hidden tile revealed
                        tileFlags2[tempA][tempB] = 0;
                        dummyTempB = tileIds[tempA][tempB];
                        if (difficulty == 2 && dummyTempB == keyTile) {
                            tileFlags2[tempA][tempB] = 10;
                        }
                        tileIds[tempA][tempB] = (short) (dummyTemp - 11);
                        tileFlags[tempA][tempB] = 0;
                        needsRedraw = true;
                    } else if (dummyTemp == 7) {
                        tileIds[tempA][tempB] = bossTimer;
                        tileFlags2[tempA][tempB] = 0;
                        foundIndex = findFreeEntitySlot(58, 64);
                        if (foundIndex != -1) {
                            entities[bulletSlot + 28] = 4;
                            entities[bulletSlot + 3] = -1;
                            posX = entities[fireXSlot] * 20;
                            posY = entities[fireYSlot] * 20 + 19;
                            entities[bulletSlot + 0] = (short) posX;
                            entities[bulletSlot + 1] = (short) posY;
                            entities[bombSprite] = 1;
                            entities[fallSprite] = 35;
                            currentMessage = messages[1];
                        }
                        needsRedraw = true;
                    } else if (dummyTemp == 8) {
                        tileIds[tempA][tempB] = bossTimer;
                        tileFlags2[tempA][tempB] = 0;
                        tileFlags[entities[leverSlot]][entities[leverY]] = 0;
                        tileIds[entities[leverSlot]][entities[leverY]] = (short) exitTile;
                        needsRedraw = true;
                        entities[bombSprite] = 1;
                        entities[fallSprite] = 35;
                        currentMessage = messages[2];
                    } else if (dummyTemp == 9) {
                        tileIds[tempA][tempB] = bossTimer;
                        tileFlags2[tempA][tempB] = 0;
                        entities[catAMoveFrame] = 1;
                        entities[catPropX] = (short) tempA;
                        entities[catPropY] = (short) tempB;
                        needsRedraw = true;
                        fillScreen(effectId[15]);
                        entities[bombSprite] = 1;
                        entities[fallSprite] = 35;
                        currentMessage = messages[5];
                    }
                }
                // Team 8 shots hit slot 48 or the player when that target is in state 1 and not
                // invulnerable; team 1 and 7 shots hit enemies 32 to 47 that are not invulnerable
                // or charging. The hit slot's field 27 records the shot's owner.
                if (entities[basePtr + 9] == 8) {
                    foundIndex = findCollidingEntity((byte) j, 48, 49);
                    if (foundIndex != 0 && entities[(foundIndex << 5) + 30] == 0 && entities[(foundIndex << 5) + 10] == 1) {
                        basePtr2 = foundIndex * 32;
                        entities[basePtr2 + 5] -= frameDataA[baseTemp + 6];
                        entities[basePtr2 + 27] = entities[basePtr + 27];
                        hit = 1;
                    }
                }
                if (entities[basePtr + 9] == 1 || entities[basePtr + 9] == 7) {
                    foundIndex = findCollidingEntity((byte) j, 32, 47);
                    if (foundIndex != 0) {
                        basePtr2 = foundIndex << 5;
                        if (entities[basePtr2 + 30] == 0 && entities[basePtr2 + 10] != 16) {
                            entities[basePtr2 + 5] -= frameDataA[baseTemp + 6];
                            entities[basePtr2 + 27] = entities[basePtr + 27];
                            hit = 1;
                        }
                    }
                }
                // If nothing else was hit, shots cancel each other out, and lifts 17 to 20 stop
                // them.
                if (hit == 0) {
                    foundIndex = findCollidingEntity(j, 65, 73);
                    if (foundIndex != 0 && foundIndex != j) {
                        clearEntity(foundIndex);
                        hit = 1;
                    }
                    foundIndex = findCollidingEntity((byte) j, 17, 20);
                    if (foundIndex != 0) {
                        hit = 1;
                    }
                }
                if (hit == 1) {
                    // spawn the impact effect and remove the projectile
                    if (frameDataA[baseTemp + 9] != 0) {
                        foundIndex = findFreeEntitySlot(74, 81);
                        if (foundIndex != -1) {
                            entities[bulletSlot + 0] = entities[basePtr + 0];
                            entities[bulletSlot + 1] = entities[basePtr + 1];
                            entities[bulletSlot + 9] = entities[basePtr + 9];
                            entities[bulletSlot + 3] = frameDataA[baseTemp + 9];
                            entities[bulletSlot + 27] = entities[basePtr + 27];
                        }
                    }
                    clearEntity(j);
                }
            }
        }
    }

    private void updateProjectiles()
    {
        // Impact effects in slots 74 to 81, with parameters from frameData row kind * 4. Damage is
        // dealt only in state 0, the first frame; the frames then play once and the slot is freed.
        for (int projPtr = 74; projPtr <= 81; projPtr++) {
            basePtr = projPtr << 5;
            if (entities[basePtr + 3] != 0) {
                baseTemp = entities[basePtr + 3] << 2;
                switch (entities[basePtr + 10]) {
                    case 0:
                        entities[basePtr + 2] = frameData[baseTemp + 0];
                        // Team 8 effects hurt the player, while team 1 and 7 effects hurt enemies
                        // (crediting this slot) and burst slots 30 and 31.
                        if (entities[basePtr + 9] == 8) {
                            foundIndex = findCollidingEntity((byte) projPtr, 49, 49);
                            if (foundIndex != 0 && entities[(foundIndex << 5) + 30] == 0 && entities[(foundIndex << 5) + 10] == 1) {
                                basePtr2 = foundIndex << 5;
                                entities[basePtr2 + 5] -= frameData[baseTemp + 3];
                                entities[basePtr2 + 27] = entities[basePtr + 27];
                            }
                        }
                        if (entities[basePtr + 9] == 1 || entities[basePtr + 9] == 7) {
                            foundIndex = findCollidingEntity((byte) projPtr, 32, 47);
                            if (foundIndex != 0) {
                                basePtr2 = foundIndex << 5;
                                if (entities[basePtr2 + 30] == 0) {
                                    entities[basePtr2 + 5] -= frameData[baseTemp + 3];
                                    entities[basePtr2 + 27] = (short) projPtr;
                                }
                            }
                            foundIndex = findCollidingEntity((byte) projPtr, 30, 31);
                            if (foundIndex != 0) {
                                entities[(foundIndex << 5) + 28] = 1;
                            }
                        }
                        entities[basePtr + 10] = 1;
                        break;
                    case 1:
                        if (entities[basePtr + 7] == frameData[baseTemp + 2]) {
                            entities[basePtr + 7] = 0;
                            entities[basePtr + 2]++;
                            if (entities[basePtr + 2] > frameData[baseTemp + 1]) {
                                clearEntity(projPtr);
                            }
                            break;
                        }
                        entities[basePtr + 7]++;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updateSpawners()
    {
        // Bombs in slots 50 to 57: they animate, mark their cell in blockMap so some enemies avoid
        // it, and explode into impact kind spawnKind after maxTime frames or when an enemy or slot
        // 30 or 31 touches them.
        for (int projPtr = 50; projPtr <= 57; projPtr++) {
            basePtr = projPtr << 5;
            if (entities[basePtr + 3] != 0) {
                switch (entities[basePtr + 10]) {
                    case 0:
                        entities[basePtr + 2] = playerSpeed;
                        entities[basePtr + 10] = 1;
                        // falls through
                    case 1:
                        if (entities[basePtr + 7] == spawnStep) {
                            entities[basePtr + 7] = 0;
                            entities[basePtr + 2]++;
                            if (entities[basePtr + 2] > floorY) {
                                entities[basePtr + 2] = playerSpeed;
                            }
                        } else {
                            entities[basePtr + 7]++;
                        }
                        break;
                    default:
                        break;
                }
                blockMap[entities[basePtr + 0] / 20][entities[basePtr + 1] / 20] = 1;
                // explodes when its timer runs out or something touches it
                canMove = false;
                if (entities[basePtr + hudRow] == maxTime) {
                    canMove = true;
                }
                foundIndex = findCollidingEntity((byte) projPtr, 32, 47);
                if (foundIndex != 0) {
                    canMove = true;
                }
                foundIndex = findCollidingEntity((byte) projPtr, 30, 31);
                if (foundIndex != 0) {
                    canMove = true;
                }
                if (canMove) {
                    foundIndex = findFreeEntitySlot(74, 81);
                    if (foundIndex != -1) {
                        entities[bulletSlot + 0] = entities[basePtr + 0];
                        entities[bulletSlot + 1] = entities[basePtr + 1];
                        entities[bulletSlot + 9] = entities[basePtr + 9];
                        entities[bulletSlot + 3] = spawnKind;
                        entities[bulletSlot + 27] = entities[basePtr + dropOffset];
                    }
                    // The cell mark is cleared before the slot is freed.
                    blockMap[entities[basePtr + 0] / 20][entities[basePtr + 1] / 20] = 0;
                    blockMap[entities[basePtr + 0] / 20][entities[basePtr + 1] / 20] = 0;
                    clearEntity(projPtr);
                    continue;
                }
                entities[basePtr + hudRow]++;
            }
        }
    }

    private void updatePlatforms() {
        // Lifts in slots 17 to 20, with parameters from kind row 7 (typeData[224..]). A lift moves
        // vertically between the stop rows marked in its column and waits field 2 frames at each.
        baseTemp = 224;
        for (int j = 17; j <= 20; j++) {
            basePtr = j << 5;
            if (entities[basePtr + 3] != 0) {
                platformDelta = 0;
                posX = entities[basePtr + 0];
                tempA = posX / 20;
                posY = entities[basePtr + 1];
                tempB = posY / 20;
                moveDir = entities[basePtr + 4];
                switch (entities[basePtr + 10]) {
                    case 0:
                        // collect the stop rows of this column
                        blockMap[tempA][tempB] = 2;
                        stopCount = 0;
                        tempDataA = 0;
                        while (tempDataA < 12) {
                            if (blockMap[tempA][tempDataA] == 2) {
                                entities[basePtr + 21 + stopCount] = (short) tempDataA;
                                if (tempB == tempDataA) {
                                    entities[basePtr + 11] = (short) stopCount;
                                }
                                stopCount++;
                            }
                            tempDataA++;
                        }
                        entities[basePtr + 12] = (short) (stopCount - 1);
                        entities[basePtr + 2] = (short) (typeData[baseTemp + 0] + (difficulty - 1));
                        // falls through
                    case 1:
                        // pick the next stop, turning around at either end
                        if (moveDir == 0) {
                            entities[basePtr + 11]--;
                            if (entities[basePtr + 11] < 0) {
                                entities[basePtr + 11] = 1;
                                entities[basePtr + 4] = 1;
                            }
                            entities[basePtr + 20] = entities[basePtr + 21 + entities[basePtr + 11]];
                        } else {
                            entities[basePtr + 11]++;
                            if (entities[basePtr + 11] > entities[basePtr + 12]) {
                                entities[basePtr + 11] = (short) (entities[basePtr + 12] - 1);
                                entities[basePtr + 4] = 0;
                            }
                            entities[basePtr + 20] = entities[basePtr + 21 + entities[basePtr + 11]];
                        }
                        entities[basePtr + 10] = 2;
                        break;
                    case 2:
                        // Moving at field 3 px a frame, up or down.
                        if (moveDir == 0) {
                            platformDelta = -typeData[baseTemp + 3];
                        }
                        if (moveDir == 1) {
                            platformDelta = typeData[baseTemp + 3];
                        }
                        break;
                    case 3:
                        // waiting at a stop
                        entities[basePtr + 19]++;
                        if (entities[basePtr + 19] == typeData[baseTemp + 2]) {
                            entities[basePtr + 19] = 0;
                            entities[basePtr + 10] = 1;
                        }
                        break;
                    default:
                        break;
                }
                if (entities[basePtr + 10] != 3) {
                    // carry whatever stands on the platform
                    dummyTemp = posX + typeData[baseTemp + 4];
                    basePtr2 = playerBase;
                    if (entities[basePtr + 1] - 1 == entities[basePtr2 + 1] && entities[basePtr2 + 0] > posX && entities[basePtr2 + 0] < dummyTemp) {
                        entities[basePtr2 + 1] = (short) (entities[basePtr + 1] - 1 + platformDelta);
                        entities[basePtr2 + 29] |= 2;
                    }
                    tempDataA = 21;
                    while (tempDataA <= 23) {
                        basePtr2 = tempDataA * 32;
                        if (entities[basePtr2 + 5] != 0 && entities[basePtr + 1] - 1 == entities[basePtr2 + 1] && entities[basePtr2 + 0] > posX && entities[basePtr2 + 0] < dummyTemp) {
                            entities[basePtr2 + 1] = (short) (entities[basePtr + 1] - 1 + platformDelta);
                            entities[basePtr2 + 29] |= 2;
                        }
                        tempDataA++;
                    }
                    tempDataA = 32;
                    while (tempDataA <= 47) {
                        basePtr2 = tempDataA * 32;
                        if (entities[basePtr2 + 5] > 0 && entities[basePtr + 1] - 1 == entities[basePtr2 + 1] && entities[basePtr2 + 0] > posX && entities[basePtr2 + 0] < dummyTemp) {
                            typeBase = entities[basePtr2 + 3] << 5;
                            if ((typeData[typeBase + 19] & 0x400) != 0) {
                                entities[basePtr2 + 1] = (short) (entities[basePtr + 1] - 1 + platformDelta);
                                entities[basePtr2 + 29] |= 2;
                            }
                        }
                        tempDataA++;
                    }
                }
                entities[basePtr + 1] += platformDelta;
                tempB = entities[basePtr + 1] / 20;
                // stop once the target row is reached exactly
                if (tempB == entities[basePtr + 20] && entities[basePtr + 10] == 2 && entities[basePtr + 1] - tempB * 20 == 0) {
                    entities[basePtr + 10] = 3;
                }
            }
        }
    }

    private void updateWanderers()
    {
	// Carts in slots 21 to 23 (kind row 5). They rest with 70 health, the player pushes them, they
	// fall when unsupported and crush enemies below for 250, and they break when their health runs
	// out or they land after a fall.
	hitCount = 160;
	for(int index = 21; index <= 23; index++)
	{
	    ammo = index << 5;
	    if(entities[ammo + 3] != 0)
	    {
		canMove = false;
		switch(entities[ammo + 10])
		{
		case 0:
		    entities[ammo + 5] = 70;
		    entities[ammo + 2] = typeData[hitCount + 0];
		    entities[ammo + 10] = 1;

		case 1:
		    // On a lift, or against a wall or the right map edge, the cart centres on its tile and
		    // is not pushed this frame.
		    if((entities[ammo + 29] & 2) != 0)
		    {
			entities[ammo + 0] = (short)(entities[ammo + 0] / 20 * 20 + 10);
			canMove = true;
		    } else
		    {
			if(entities[ammo + 0] + 7 >= 1280 || tileFlags[(entities[ammo + 0] + 7) / 20][entities[ammo + 1] / 20] == 4)
			{
			    entities[ammo + 0] = (short)(entities[ammo + 0] / 20 * 20 + 10);
			    canMove = true;
			}
			cellType = tileFlags[entities[ammo + 0] / 20][(entities[ammo + 1] + 1) / 20];
			// With no footing it lets go of the player and of any object riding on it, and starts
			// falling.
			if(cellType < 2)
			{
			    spriteIndex = entities[playerBase + 16];
			    if(spriteIndex == index)
				entities[playerBase + 16] = 0;
			    if(entities[ammo + 15] != 0)
				entities[(entities[ammo + 15] << 5) + 15] = 0;
			    entities[ammo + 2] = typeData[hitCount + 7];
			    entities[ammo + 10] = 2;
			    canMove = true;
			}
		    }
		    break;

		case 2:
		    if(entities[ammo + 7] >= typeData[hitCount + 9])
		    {
			entities[ammo + 7] = 0;
			entities[ammo + 2]++;
			if(entities[ammo + 2] > typeData[hitCount + 8])
			    entities[ammo + 2] = typeData[hitCount + 7];
		    } else
		    {
			entities[ammo + 7]++;
		    }
		    tileX = entities[ammo + 0] / 20;
		    for(spriteIndex = 1; spriteIndex <= 6; spriteIndex++)
		    {
			// Falls up to 6 px a frame; any enemy below that it touches takes 250 damage credited
			// to this slot. Landing breaks the cart, and leaving the map removes it.
			if(entities[ammo + 1] + 1 < 240 && tileFlags[tileX][(entities[ammo + 1] + 1) / 20] < 3)
			{
			    entities[ammo + 1]++;
			    foundIndex = findCollidingEntity(index, 32, 47);
			    if(foundIndex != 0)
			    {
				slotBase = foundIndex << 5;
				if(entities[ammo + 1] < entities[slotBase + 1])
				{
				    entities[slotBase + 27] = (short)index;
				    entities[slotBase + 5] -= 250;
				}
			    }
			    continue;
			}
			if(entities[ammo + 1] + 1 < 240)
			{
			    entities[ammo + 2] = typeData[hitCount + 2];
			    entities[ammo + 10] = 3;
			} else
			{
			    clearEntity(index);
			}
		    }

		    break;

		case 3:
		    // Breaking animation, then the break effect, and the slot is freed.
		    if(entities[ammo + 7] >= typeData[hitCount + 6])
		    {
			entities[ammo + 7] = 0;
			entities[ammo + 2]++;
			if(entities[ammo + 2] > typeData[hitCount + 3])
			{
			    addEffect(entities[ammo + 0], entities[ammo + 1], typeData[hitCount + 4], false);
			    clearEntity(index);
			}
		    } else
		    {
			entities[ammo + 7]++;
		    }
		    break;
		}
		// While pushed the cart sits 13 px right of the player and animates only when its x
		// changes; with no health left it breaks.
		if(entities[ammo + 5] > 0)
		{
		    spriteIndex = entities[playerBase + 16];
		    if(canMove)
		    {
			if(spriteIndex == index)
			    entities[playerBase + 16] = 0;
		    } else
		    if(spriteIndex == index)
		    {
			entities[ammo + 0] = (short)(entities[playerBase + 0] + 13);
			drawX = entities[ammo + 0];
			if(drawX != entities[ammo + 19])
			{
			    if(entities[ammo + 20] >= typeData[hitCount + 5])
			    {
				entities[ammo + 20] = 0;
				entities[ammo + 2]++;
				if(entities[ammo + 2] == typeData[hitCount + 1])
				    entities[ammo + 2] = typeData[hitCount + 0];
			    } else
			    {
				entities[ammo + 20]++;
			    }
			}
			entities[ammo + 19] = (short)drawX;
		    }
		} else
		{
		    if(entities[playerBase + 16] == index)
			entities[playerBase + 16] = 0;
		    entities[ammo + 2] = typeData[hitCount + 2];
		    entities[ammo + 10] = 3;
		}
	    }
	}

    }

    private void updateGuards()
    {
	// Objects in slots 24 to 29 (kind row 6), held by the player (49), a cart (21 to 23) or the
	// socket (91) through the two-way link in field 15. Bit 1 of field 29 marks an object that is
	// idle this frame.
	hitCount = 192;
	for(loopIndex = 24; loopIndex <= 29; loopIndex++)
	{
	    ammo = loopIndex << 5;
	    if(entities[ammo + 3] != 0)
	    {
		entities[ammo + 29] &= 0xfffe;
		switch(entities[ammo + 10])
		{
		case 0:
		    entities[ammo + 2] = typeData[hitCount];
		    entities[ammo + 10] = 1;

		case 1:
		    entities[ammo + 29] |= 1;
		    if(entities[ammo + 15] != 0)
		    {
			slotBase = entities[ammo + 15] << 5;
			// The holder's link must point back, or the object is released and reset. Held by the
			// player it hides and follows the player; on a cart it rides 1 px right of and 9 px
			// above the cart; in the socket updateGameLogic moves it.
			if(entities[slotBase + 15] == loopIndex)
			{
			    if(entities[ammo + 15] == 49)
			    {
				entities[ammo + 2] = 0;
				entities[ammo + 0] = entities[playerBase + 0];
				entities[ammo + 1] = entities[playerBase + 1];
			    } else
			    if(entities[ammo + 15] != 91)
			    {
				if(entities[ammo + 7] == typeData[hitCount + 2])
				{
				    entities[ammo + 7] = 0;
				    entities[ammo + 2]++;
				} else
				{
				    entities[ammo + 7]++;
				}
				if(entities[ammo + 2] > typeData[hitCount + 1])
				    entities[ammo + 2] = typeData[hitCount];
				entities[ammo + 0] = (short)(entities[slotBase + 0] + 1);
				entities[ammo + 1] = (short)(entities[slotBase + 1] - 9);
			    }
			} else
			{
			    entities[ammo + 15] = 0;
			    entities[ammo + 10] = 0;
			}
		    } else
		    {
			if(entities[ammo + 7] == typeData[hitCount + 2])
			{
			    entities[ammo + 7] = 0;
			    entities[ammo + 2]++;
			} else
			{
			    entities[ammo + 7]++;
			}
			if(entities[ammo + 2] > typeData[hitCount + 1])
			    entities[ammo + 2] = typeData[hitCount];
			tileX = entities[ammo + 0] / 20;
			// A loose object falls up to 5 px a frame, and leaving the map breaks it. Being hit
			// away from its spawn point also breaks it.
			cellType = tileFlags[tileX][(entities[ammo + 1] + 1) / 20];
			if(cellType < 4)
			{
			    for(spriteIndex = 1; spriteIndex <= 5; spriteIndex++)
			    {
				entities[ammo + 1]++;
				if(entities[ammo + 1] >= 240)
				    break;
				if(tileFlags[entities[ammo + 0] / 20][(entities[ammo + 1] + 1) / 20] == 4)
				    break;
			    }

			    if(entities[ammo + 1] >= 240)
				entities[ammo + 10] = 2;
			}
			if(entities[ammo + 27] != 0)
			{
			    entities[ammo + 27] = 0;
			    if(entities[ammo + 0] != entities[ammo + 17] || entities[ammo + 1] != entities[ammo + 18])
				entities[ammo + 10] = 2;
			}
		    }
		    break;

		case 2:
		    // Breaking plays frames 3 to 4 of the row; the object then reappears at its spawn
		    // point and plays them again before it rests.
		    entities[ammo + 2] = typeData[hitCount + 3];
		    entities[ammo + 10] = 3;
		    break;

		case 3:
		    entities[ammo + 2] += animStep2;
		    if(entities[ammo + 2] > typeData[hitCount + 4])
		    {
			entities[ammo + 0] = entities[ammo + 17];
			entities[ammo + 1] = entities[ammo + 18];
			entities[ammo + 2] = typeData[hitCount + 3];
			entities[ammo + 10] = 4;
		    }
		    break;

		case 4:
		    entities[ammo + 2] += animStep2;
		    if(entities[ammo + 2] > typeData[hitCount + 4])
			entities[ammo + 10] = 0;
		    break;
		}
		entities[ammo + 27] = 0;
	    }
	}

    }

    private void updateShooters()
    {
	// Slots 30 and 31 (kind row 17) play their frames downward in the first 20 frames of each
	// 36-frame cycle. When field 28 is set they release an effect of kind field 31 and disappear.
	hitCount = 544;
	for(loopIndex = 30; loopIndex <= 31; loopIndex++)
	{
	    ammo = loopIndex << 5;
	    if(entities[ammo + 3] != 0)
	    {
		switch(entities[ammo + 10])
		{
		case 0:
		    entities[ammo + 2] = typeData[hitCount + 1];
		    entities[ammo + 9] = typeData[hitCount + 18];
		    entities[ammo + 10] = 1;
		    break;

		case 1:
		    break;

		default:
		    // Other states are not animated here.
		    continue;
		}
		if(entities[ammo + 6] < 20)
		{
		    if(entities[ammo + 7] == typeData[hitCount + 2])
		    {
			entities[ammo + 7] = 0;
			entities[ammo + 2]--;
		    } else
		    {
			entities[ammo + 7]++;
		    }
		    if(entities[ammo + 2] < typeData[hitCount + 0])
			entities[ammo + 2] = typeData[hitCount + 1];
		}
		if(entities[ammo + 6]++ >= 35)
		    entities[ammo + 6] = 0;
		if(entities[ammo + 28] == 1)
		{
		    foundIndex = findFreeEntitySlot(74, 81);
		    if(foundIndex != -1)
		    {
			entities[bulletSlot + 0] = entities[ammo + 0];
			entities[bulletSlot + 1] = entities[ammo + 1];
			entities[bulletSlot + 9] = entities[ammo + 9];
			entities[bulletSlot + 3] = typeData[hitCount + 31];
			entities[bulletSlot + 27] = (short)loopIndex;
		    }
		    clearEntity(loopIndex);
		}
	    }
	}

    }

    private void updateGameLogic()
    {
	// Hazard: within 60 px of it the player loses 10 health per frame unless invulnerable, and
	// slot 3 shows kind 19's first frame while the hazard is active.
	if(entities[baseIndex2 + 52] == 1)
	{
	    drawX = entities[baseIndex2 + 53] * 20;
	    drawY = entities[baseIndex2 + 54] * 20;
	    lastPixelX = playerX;
	    cursorRow = playerY;
	    distX = Math.abs(drawX - lastPixelX);
	    distY = Math.abs(drawY - cursorRow);
	    if(distX < 60 && distY < 60 && entities[playerBase + 30] == 0)
	    {
		entities[playerBase + 5] -= 10;
		entities[playerBase + 27] = -1;
	    }
	    if(entities[99] != 0)
		entities[98] = typeData[608];
	}
	// Standing in the walk-in exit cell ends the level.
	if(entities[exitFlagSlot] != 0)
	{
	    tileX = playerX / 20;
	    tileY = playerY / 20;
	    if(tileX == entities[deadSprite] && tileY == entities[doorY])
		levelDone = true;
	}
	// The exit door in slot 14 and the socket in slot 91 exclude each other: the socket runs only
	// while slot 14 is empty.
	ammo = 448;
	if(entities[ammo + 3] != 0)
	{
	    switch(entities[ammo + 10])
	    {
	    case 0:
		// Door opening, run once: it shows the 2 by 2 door tiles, starts a 59-second countdown if
		// the level asks for one, flashes the view, kills every enemy with -999 and no respawns,
		// opens the gate, sets field 28 on slot 13 if it is used, and shows the exit message.
		tileX = entities[baseIndex2 + 49];
		tileY = entities[baseIndex2 + 50];
		entities[ammo + 0] = (short)(tileX * 20 + 20);
		entities[ammo + 1] = (short)(tileY * 20 + 19);
		entities[ammo + 2] = 141;
		entities[ammo + 10] = 1;
		if(pendingTile > 0)
		{
		    tileIds[tileX][tileY - 1] = (short)pendingTile;
		    tileIds[tileX + 1][tileY - 1] = (byte)(pendingTile + 1);
		    tileIds[tileX][tileY] = (byte)(pendingTile + 2);
		    tileIds[tileX + 1][tileY] = (byte)(pendingTile + 3);
		    needsRedraw = true;
		}
		if(entities[baseIndex2 + 51] != 0)
		{
		    entities[ammo + 20] = 1;
		    entities[ammo + 22] = 59;
		    lastTickTime = System.currentTimeMillis();
		}
		entities[chestSprite] = 1;
		for(int index = 32; index <= 47; index++)
		{
		    slotBase = index << 5;
		    if(entities[slotBase + 3] != 0)
		    {
			entities[slotBase + 8] = 0;
			entities[slotBase + 27] = 14;
			entities[slotBase + 5] = -999;
		    }
		}

		if(entities[baseIndex2 + 52] == 1)
		{
		    entities[baseIndex2 + 52] = 0;
		    if(entities[99] != 0)
			clearEntity(3);
		}
		if(entities[baseIndex2 + 55] != 0)
		{
		    drawX = entities[baseIndex2 + 56];
		    drawY = entities[baseIndex2 + 57];
		    tileFlags[drawX][drawY] = 0;
		    tileFlags[drawX + 1][drawY] = 0;
		    tileIds[drawX][drawY] = 5;
		    tileIds[drawX + 1][drawY] = 6;
		    foundIndex = findFreeEntitySlot(32, 47);
		    if(foundIndex != -1)
		    {
			entities[bulletSlot + 3] = 18;
			entities[bulletSlot + 8] = 1;
			entities[bulletSlot + 17] = (short)(drawX * 20 + 22);
			entities[bulletSlot + 18] = (short)(drawY * 20 + 19);
			entities[bulletSlot + 4] = -1;
		    }
		}
		if(entities[419] != 0)
		    entities[444] = 1;
		entities[bombSprite] = 1;
		entities[fallSprite] = 35;
		currentMessage = messages[7];

	    case 1:
		// Open door: frames 141 to 143. Touching it ends the level, except on the last level,
		// where the first touch teleports the player to 3 tiles left of the exit cell.
		entities[ammo + 2] += animStep2;
		if(entities[ammo + 2] > 143)
		    entities[ammo + 2] = 141;
		foundIndex = findCollidingEntity(14, 49, 49);
		if(foundIndex != 0)
		    if(currentLevel == bonusLevel)
		    {
			if(entities[keySlot] == 0)
			{
			    entities[keySlot] = 1;
			    entities[playerBase + 25] = (short)(entities[deadSprite] - 3);
			    entities[playerBase + 26] = entities[doorY];
			    entities[playerBase + 10] = 16;
			}
		    } else
		    {
			levelDone = true;
		    }
		break;
	    }
	    if(entities[ammo + 20] != 0)
	    {
		// Countdown of one step per 1000 ms of clock time; at 0 the player loses all health and
		// lives, and at 29 seconds a warning appears.
		frameMillis = System.currentTimeMillis();
		if(frameMillis - lastTickTime >= 1000L)
		{
		    lastTickTime = frameMillis;
		    if(entities[ammo + 22] == 0)
		    {
			entities[playerBase + 5] = 0;
			entities[playerBase + 8] = 0;
		    } else
		    {
			entities[ammo + 22]--;
		    }
		    if(entities[ammo + 22] == 29)
		    {
			entities[bombSprite] = 1;
			entities[fallSprite] = 35;
			currentMessage = messages[8];
			return;
		    }
		}
	    }
	} else
	{
	    ammo = 2912;
	    // Socket: loopIndex is the number already placed and picks the settle position.
	    loopIndex = entities[aliveCountSlot];
	    if(entities[ammo + 3] != 0)
	    {
		switch(entities[ammo + 10])
		{
		case 0:
		    // Idle: checks one object, slot 24 + field 19, per frame (cycling 0 to 5). An idle,
		    // unheld object on the socket's row within 60 px of x + 20 is claimed (link 91) and
		    // slides toward its settle x 1 px a frame.
		    facing = 24 + entities[ammo + 19];
		    slotBase = facing << 5;
		    if((entities[slotBase + 29] & 1) != 0 && entities[slotBase + 15] == 0)
		    {
			drawX = entities[slotBase + 0];
			cellType = Math.abs(drawX - (entities[ammo + 0] + 20));
			if(cellType < 60)
			{
			    drawY = entities[slotBase + 1];
			    if(drawY == entities[ammo + 1])
			    {
				if(drawX < entities[ammo + 0] + jumpHeights[loopIndex])
				    entities[ammo + 21] = 1;
				if(drawX > entities[ammo + 0] + jumpHeights[loopIndex])
				    entities[ammo + 21] = -1;
				entities[slotBase + 15] = 91;
				entities[ammo + 15] = (short)facing;
				entities[ammo + 20] = (short)loopIndex;
				entities[ammo + 10] = 1;
			    }
			}
		    }
		    entities[ammo + 19]++;
		    if(entities[ammo + 19] > 5)
			entities[ammo + 19] = 0;
		    break;

		case 1:
		    if(entities[ammo + 15] != 0)
		    {
			slotBase = entities[ammo + 15] << 5;
			// Slides, then rises 1 px a frame until the enemyDelays height, then shows its kind's
			// field 6 frame.
			drawX = entities[ammo + 0] + jumpHeights[entities[ammo + 20]];
			moveStep = entities[slotBase + 0];
			if(drawX == moveStep)
			{
			    entities[slotBase + 1]--;
			    drawY = entities[ammo + 1] - enemyDelays[entities[ammo + 20]];
			    otherY = entities[slotBase + 1];
			    if(drawY == otherY)
			    {
				hitCount = entities[slotBase + 3] << 5;
				entities[slotBase + 2] = typeData[hitCount + 6];
				entities[ammo + 10] = 2;
			    }
			} else
			{
			    entities[slotBase + 0] += entities[ammo + 21];
			}
		    } else
		    {
			entities[ammo + 10] = 0;
		    }
		    break;

		case 2:
		    if(entities[ammo + 15] != 0)
		    {
			facing = entities[ammo + 15];
			slotBase = facing << 5;
			hitCount = entities[slotBase + 3] << 5;
			// The settle animation runs to field 7. The object then becomes a fixed image in
			// reserved effect entry 13 + count, gives 80 points and queues 3 orbs. The sixth
			// object opens the door and removes the socket; with fewer, the remaining count is
			// shown.
			entities[slotBase + 2]++;
			if(entities[slotBase + 2] > typeData[hitCount + 7])
			{
			    drawX = entities[ammo + 0] + jumpHeights[loopIndex];
			    drawY = entities[ammo + 1] - enemyDelays[loopIndex];
			    addEffect(drawX, drawY, typeData[hitCount + 9], true);
			    clearEntity(facing);
			    addScore((short)80);
			    updateEntities((short)drawX, (short)(drawY - 2), (short)3);
			    entities[aliveCountSlot]++;
			    entities[capturedFlagSlot] = 1;
			    entities[ammo + 10] = 0;
			    if(entities[aliveCountSlot] == 6)
			    {
				slotBase = 448;
				entities[slotBase + 3] = -1;
				clearEntity(91);
			    }
			    if(entities[aliveCountSlot] < 6)
			    {
				entities[bombSprite] = 1;
				entities[fallSprite] = 35;
				if(6 - entities[aliveCountSlot] > 1)
				{
				    currentMessage = (6 - entities[aliveCountSlot]) + messages[3];
				    return;
				} else
				{
				    currentMessage = messages[4];
				    return;
				}
			    }
			}
		    } else
		    {
			entities[ammo + 10] = 0;
		    }
		    break;
		}
	    }
	}
    }

    private void addEffect(int x, int y, int type, boolean reserved)
    {
	// reserved false takes the first free entry 0 to 12 with life 200 (dropped if all are busy);
	// reserved true writes entry 13 + placed count with life 1, which updateEffects never counts
	// down.
	if(!reserved)
	{
	    for(int slot = 0; slot <= 12; slot++)
		if(channelTimer[slot] == 0)
		{
		    channelTimer[slot] = 200;
		    channelPitch[slot] = (short)x;
		    channelVolume[slot] = (short)y;
		    channelPan[slot] = (short)type;
		    return;
		}

	} else
	{
	    int slot = 13 + entities[aliveCountSlot];
	    channelPitch[slot] = (short)x;
	    channelVolume[slot] = (short)y;
	    channelPan[slot] = (short)type;
	    channelTimer[slot] = 1;
	    return;
	}
    }

    private static void updateEffects()
    {
	// Counts down one entry per call in turn, so each of the 13 entries ticks every 13 frames:
	// life 200 lasts 2600 frames, about 161 s at 62 ms.
	if(channelTimer[bonusPoints] > 0)
	    channelTimer[bonusPoints]--;
	bonusPoints++;
	if(bonusPoints > 12)
	    bonusPoints = 0;
    }

    private void addScore(short points)
    {
	// Extra lives at 2000, 5000 and 20000 points, once each and in that order.
	lastScore += points;
	canMove = false;
	if(lastScore >= 2000 && hintCount == 0)
	    canMove = true;
	else
	if(lastScore >= 5000 && hintCount == 1)
	    canMove = true;
	else
	if(lastScore >= 20000 && hintCount == 2)
	    canMove = true;
	if(canMove)
	{
	    entities[playerBase + 8]++;
	    hintCount++;
	    entities[bonusFlag] = 1;
	    entities[bombSprite] = 1;
	    entities[fallSprite] = 35;
	    currentMessage = messages[6];
	}
    }

    private void updateEntities(short kind, short value, short count) {
        // with a positive count, store the pair in up to count free queue slots
        if (count > 0) {
            for (int n = 0; n <= count - 1; n++)
                for (int slot = 0; slot <= 15; slot++)
                    if (entities[baseIndex2 + 14 + slot] == 0 && entities[baseIndex2 + 30 + slot] == 0) {
                        entities[baseIndex2 + 14 + slot] = kind;
                        entities[baseIndex2 + 30 + slot] = value;
                        break;
                    }
            return;
        }
        // entities in slots 86..90 wait, then move toward the player
        for (int entity = 86; entity <= 90; entity++) {
            ammo = entity << (3 + 2);
            if (entities[ammo + 3] != 0) {
                drawX = entities[ammo + 0];
                drawY = entities[ammo + 1];
                otherY = moveStep = 0;
                // Orbs are removed while the player is dead.
                if (entities[playerBase + 5] <= 0)
                    entities[ammo + 10] = 3;
                switch (entities[ammo + 10]) {
                    case 0:
                        entities[ammo + 2] = 7 * 20;
                        entities[ammo + 10] = 1;
                        break;
                    case 1:
                        break;
                    case 2:
                        entities[ammo + 2] += animStep2;
                        if (entities[ammo + 2] > (20 * 7) - 1)
                            entities[ammo + 2] = 7 * 20;
                        // Homing: the longer axis moves up to 12 px and the other in proportion;
                        // dx 30 and dy 10 move 12 in x and 10 / (30 / 12) = 5 in y, toward 9 px
                        // above the player's feet.
                        distX2 = Math.abs(playerX - drawX);
                        comboTimer = Math.abs(playerY - 9 - drawY);
                        moveStep2 = 12;
                        if (distX2 > 0 || comboTimer > 0)
                            if (distX2 >= comboTimer) {
                                if (moveStep2 > distX2)
                                    moveStep2 = (short) distX2;
                                facing = distX2 / moveStep2;
                                otherY = comboTimer / facing;
                                moveStep = moveStep2;
                            } else {
                                if (moveStep2 > comboTimer)
                                    moveStep2 = (short) comboTimer;
                                facing = comboTimer / moveStep2;
                                moveStep = distX2 / facing;
                                otherY = moveStep2;
                            }
                        if (drawX > playerX)
                            drawX -= moveStep;
                        if (drawX < playerX)
                            drawX += moveStep;
                        if (drawY > playerY - 9)
                            drawY -= otherY;
                        if (drawY < playerY - 9)
                            drawY += otherY;
                        entities[ammo + 0] = (short) drawX;
                        entities[ammo + 1] = (short) drawY;
                        foundIndex = findCollidingEntity(entity, 49, 49);
                        // Collecting gives 25 mana (capped at 200), 10 points and 5 health.
                        if (foundIndex != 0 || (playerX == drawX && playerY - 9 == drawY)) {
                            coinCount += 25;
                            if (coinCount > 200)
                                coinCount = 200;
                            addScore((short) 10);
                            entities[playerBase + 5] += 5;
                            entities[ammo + 10] = 3;
                        }
                        continue;
                    case 3:
                        clearEntity(entity);
                        continue;
                    default:
                        continue;
                }
                // Waits 6 frames (field 6) before homing.
                entities[ammo + 2] += animStep2;
                if (entities[ammo + 2] > (20 * 7) - 1)
                    entities[ammo + 2] = 7 * 20;
                if (entities[ammo + 6] == 5)
                    entities[ammo + 10] = 2;
                else entities[ammo + 6]++;
            }
        }
        // Queue dispatcher, run every other frame: state 0 checks one queue entry per call
        // round-robin (cursor at + 13); a filled entry is held in + 46, and 10 calls later it
        // becomes an orb if a slot 86 to 90 is free.
        if (animStep2 == 1)
            switch (entities[baseIndex2 + (3 << 4)]) {
                case 0:
                    spriteIndex = entities[baseIndex2 + 13];
                    if (++entities[baseIndex2 + 13] == 16)
                        entities[baseIndex2 + 13] = 0;
                    if (entities[baseIndex2 + 14 + spriteIndex] != 0 || entities[baseIndex2 + 30 + spriteIndex] != 0) {
                        entities[baseIndex2 + 46] = (short) spriteIndex;
                        entities[baseIndex2 + 48] = 1;
                        return;
                    }
                    break;
                case 1:
                    if (entities[playerBase + 5] <= 0) {
                        entities[baseIndex2 + (3 << 4)] = 0;
                        return;
                    }
                    if (entities[baseIndex2 + 47] == 10) {
                        entities[baseIndex2 + 47] = 0;
                        findFreeEntitySlot(86, 90);
                        if (foundIndex != -1) {
                            spriteIndex = entities[baseIndex2 + 46];
                            entities[bulletSlot + 0] = entities[baseIndex2 + 14 + spriteIndex];
                            entities[bulletSlot + 1] = entities[baseIndex2 + 30 + spriteIndex];
                            entities[bulletSlot + 3] = -1;
                            entities[baseIndex2 + 14 + spriteIndex] = entities[baseIndex2 + 30 + spriteIndex] = 0;
                        }
                        entities[baseIndex2 + (3 << 4)] = 0;
                        return;
                    }
                    entities[baseIndex2 + 47]++;
                    break;
            }
    }

    private void clearScreen() {
        graphics.setClip(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());
    }

    private void updateMenu() {
        // Main menu and its sub-screens, stepped by exitFlag: 0 setup, 2 main list, 3 new game or
        // continue, 4 story or skip, 5 to 8 help pages, 10 the story, 11 level select.
        if (exitFlag == 0) {
            loadImage("title.png");
            // Items are right-aligned (anchor 24) and spaced mediumFontHeight apart with item 3
            // at mid-height plus 5. Example: height 320 and mediumFontHeight 20 give rows 105,
            // 125, 145, 165, 185, 205.
            itemX[0] = itemX[1] = itemX[2] = itemX[3] = itemX[4] = itemX[5] = drawX = screenWidth - 15;
            drawY = (screenHeight / 2) + 5;
            itemY[0] = drawY - 3 * mediumFontHeight;
            itemY[1] = drawY - 2 * mediumFontHeight;
            itemY[2] = drawY - 1 * mediumFontHeight;
            itemY[3] = drawY;
            itemY[4] = drawY + 1 * mediumFontHeight;
            itemY[5] = drawY + 2 * mediumFontHeight;
            mainMenuLabels[3] = soundLabels[musicEnabled];
            exitFlag = 1;
            if (!playStatus)
                playMusic("astralmobile.mid");
        } else if (exitFlag == 1) {
            currentMenu = 0;
            exitFlag = 2;
        } else if (exitFlag == 2) {
            drawMenu(itemX.length, 1, true);
            drawTextPair(true, false, "选择", "");
            // Confirm acts on the highlighted row: 4 shows the credits screen, 5 saves and quits,
            // 3 toggles sound, 1 opens help, 2 the high scores, and 0 starts a game.
            if (exitRequested || bulletCount == 2) {
                if (currentMenu == 4) {
                    exitFlag = 1;
                    hitFlag = 0;
                    nextState = 1;
                } else if (currentMenu == 5) {
                    // Quitting saves the highest level reached with the current names and scores.
                    saveRecords(bossCode);
                    stopMusic();
                    midlet.destroyApp(false);
                    ((MIDlet) midlet).notifyDestroyed();
                } else if (currentMenu == 3) {
                    if (musicEnabled == 1) {
                        stopMusic();
                        musicEnabled = 0;
                    } else {
                        musicEnabled = 1;
                        playMusic("astralmobile.mid");
                    }
                    mainMenuLabels[3] = soundLabels[musicEnabled];
                } else if (currentMenu == 1) {
                    clearScreen();
                    exitFlag = 5;
                } else if (currentMenu == 2) {
                    exitFlag = 0;
                    nextState = 3;
                } else if (currentMenu == 0) {
                    // Continue is offered only when the highest level reached is above 1.
                    if (bossCode > 1) {
                        currentMenu = 0;
                        exitFlag = 3;
                    } else exitFlag = 4;
                }
            }
        } else if (exitFlag == 3) {
            drawMenu(2, 2, true);
            drawTextPair(true, true, "选择", "返回");
            if (exitRequested || bulletCount == 2)
                if (currentMenu == 0) {
                    currentLevel = 1;
                    exitFlag = 4;
                } else if (currentMenu == 1) {
                    hitFlag = 0;
                    exitFlag = 11;
                }
            // Back returns to the main list.
            if (bulletCount == 1)
                exitFlag = 1;
        } else if (exitFlag == 4) {
            drawMenu(2, 3, true);
            drawTextPair(true, true, "选择", "返回");
            if (exitRequested || bulletCount == 2)
                if (currentMenu == 0) {
                    exitFlag = 10;
                    hitFlag = 0;
                } else if (currentMenu == 1) {
                    exitFlag = 0;
                    nextState = 6;
                }
            if (bulletCount == 1)
                exitFlag = 1;
        } else if (exitFlag == 5) {
            loadImage("bg.png");
            drawWrappedText(7, 10, 20, 10, 10, true, 13085812, false, true, false, false);
            exitFlag = 6;
        } else if (exitFlag == 6) {
            drawTextPair(true, false, "继续", "");
            if (bulletCount == 2) {
                drawWrappedText(8, 10, 20, 10, 10, true, 13085812, false, true, false, false);
                exitFlag = 7;
                currentMenu = 1;
            }
        } else if (exitFlag == 7) {
            drawTextPair(true, false, "继续", "");
            if (bulletCount == 2) {
                // Help pages 1 to 11: each shows a heading, an icon from hudFrames and the text
                // levelTitles[30 + page]; after page 11 one more confirm returns to the menu.
                if (currentMenu <= 5) {
                    drawWidth = captionFont.stringWidth(levelTitles[11]) >> 1;
                    drawWrappedText(11, (screenWidth / 2) - drawWidth, 20, 10, 10, true, 13085812, false, true, false, false);
                } else {
                    drawWidth = captionFont.stringWidth(levelTitles[12]) >> 1;
                    drawWrappedText(12, (screenWidth / 2) - drawWidth, 20, 10, 10, true, 13085812, false, true, false, false);
                }
                drawX = 25;
                drawY = 20 + headingFontHeight + 5;
                spriteIndex = hudFrames[currentMenu];
                drawWidth = spriteWidth[spriteIndex];
                barHeight = spriteHeight[spriteIndex];
                graphics.setClip(drawX, drawY, drawWidth, barHeight);
                graphics.drawImage(spriteSheet, drawX - spriteOffsetX[spriteIndex], drawY - spriteOffsetY[spriteIndex], 20);
                drawY += barHeight + 5;
                drawWrappedText(31 + (currentMenu - 1), 10, drawY, 10, 10, true, 13085812, false, true, false, true);
                if (currentMenu++ == 11)
                    exitFlag = 8;
            }
        } else if (exitFlag == 8) {
            drawTextPair(true, false, "继续", "");
            if (bulletCount == 2)
                exitFlag = 0;
        } else if (exitFlag == 10)
            switch (hitFlag) {
                // Story sequence: each step draws a page or picture and waits its frame count (112
                // frames is about 7 s at 62 ms) before the next step; the last step starts the
                // game.
                case 0:
                    loadImage("bg.png");
                    drawWrappedText(0, 10, 20, 10, 10, true, 13414262, false, true, false, false);
                    drawTextPair(true, false, "继续", "");
                    hitFlag++;
                    break;
                case 1:
                    if (bulletCount == 2)
                        hitFlag++;
                    break;
                case 2:
                    drawWrappedText(1, 10, 20, 10, 10, false, 13414262, false, true, false, false);
                    drawTextPair(false, true, "", "请稍后...");
                    hitFlag++;
                    delayTimer = 112;
                    break;
                case 3:
                    if (--delayTimer == 0) {
                        loadImage("anim/i1.png");
                        graphics.drawImage(background, 0, 0, 20);
                        drawTextPair(false, true, "", "请稍后...");
                        hitFlag++;
                        delayTimer = 32;
                    }
                    break;
                case 4:
                    if (--delayTimer == 0) {
                        drawWrappedText(2, 10, 20, 10, 10, false, 16777215, false, false, true, false);
                        drawTextPair(false, true, "", "请稍后...");
                        hitFlag++;
                        delayTimer = 144;
                    }
                    break;
                case 5:
                    if (--delayTimer == 0) {
                        graphics.drawImage(background, 0, 0, 20);
                        drawWrappedText(3, 10, screenHeight - 5 * headingFontHeight, 10, 10, false, 16777215, false, false, true, false);
                        drawTextPair(false, true, "", "请稍后...");
                        hitFlag++;
                        delayTimer = 80;
                    }
                    break;
                case 6:
                    if (--delayTimer == 0) {
                        loadImage("anim/i2.png");
                        graphics.drawImage(background, 0, 0, 20);
                        drawTextPair(false, true, "", "请稍后...");
                        hitFlag++;
                        delayTimer = 32;
                    }
                    break;
                case 7:
                    if (--delayTimer == 0) {
                        drawWrappedText(4, 10, 20, 10, 10, false, 16777215, false, false, true, false);
                        drawTextPair(false, true, "", "请稍后...");
                        drawTextPair(false, true, "", "请稍后...");
                        hitFlag++;
                        delayTimer = 64;
                    }
                    break;
                case 8:
                    if (--delayTimer == 0) {
                        graphics.drawImage(background, 0, 0, 20);
                        drawTextPair(false, true, "", "请稍后...");
                        hitFlag++;
                        delayTimer = 32;
                    }
                    break;
                case 9:
                    if (--delayTimer == 0) {
                        drawWrappedText(5, 10, 20, 10, 10, false, 16777215, false, false, true, false);
                        drawTextPair(false, true, "", "请稍后...");
                        hitFlag++;
                        delayTimer = 176;
                    }
                    break;
                case 10:
                    if (--delayTimer == 0) {
                        graphics.drawImage(background, 0, 0, 20);
                        drawWrappedText(6, 10, 20, 10, 10, false, 16777215, false, false, true, false);
                        drawTextPair(false, true, "", "请稍后...");
                        hitFlag++;
                        delayTimer = 64;
                    }
                    break;
                case 11:
                    if (--delayTimer == 0) {
                        clearScreen();
                        drawTextPair(false, true, "", "请稍后...");
                        hitFlag++;
                        delayTimer = 48;
                    }
                    break;
                case 12:
                    if (--delayTimer == 0) {
                        exitFlag = 0;
                        nextState = 6;
                    }
                    break;
            }
        if (exitFlag == 11)
            if (hitFlag == 0) {
                loadImage("bg.png");
                charIndex = bossCode;
                hitFlag = 1;
            } else if (hitFlag == 1) {
                // Level select: '2' (50) steps down and '8' (56) or back steps up, wrapping
                // between 1 and the highest level reached; confirm starts the chosen level.
                if (holdTime == 50) {
                    charIndex--;
                    if (charIndex == 0)
                        charIndex = bossCode;
                    holdTime = 0;
                } else if (holdTime == 56 || bulletCount == 1) {
                    charIndex++;
                    if (charIndex > bossCode)
                        charIndex = 1;
                    holdTime = 0;
                }
                graphics.drawImage(background, 0, 0, 20);
                drawTextPair(true, true, "继续", "选择");
                // Font 64, 1, 0 is proportional, bold, medium; each text is drawn twice to give a
                // 1 px shadow.
                graphics.setFont(Font.getFont(64, 1, 0));
                graphics.setColor(0);
                graphics.drawString("选择关卡", (screenWidth >> 1) + 1, ((screenHeight >> 1) - captionFontHeight) - 14, 17);
                graphics.drawString("关卡 " + charIndex, (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, 17);
                graphics.setColor(13414262);
                graphics.drawString("选择关卡", (screenWidth >> 1), ((screenHeight >> 1) - captionFontHeight) - 15, 17);
                graphics.drawString("关卡 " + charIndex, (screenWidth >> 1), (screenHeight >> 1), 17);
                if (bulletCount == 2 || exitRequested) {
                    currentLevel = (byte) charIndex;
                    exitFlag = 0;
                    nextState = 6;
                }
            }
    }

    private void drawMenu(int count, int style, boolean redraw) {
        // Draws count rows from label set style (1 main, 2 new game, 3 story, 4 pause),
        // right-aligned at itemX/itemY, highlights currentMenu with the animated cursor beside it,
        // and moves the selection with up and down, wrapping around.
        if (redraw) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(background, 0, 0, 20);
        }
        if ((animIndex += animStep2) > (animFrames.length - 1))
            animIndex = 0;
        spriteIndex = animFrames[animIndex];
        drawX = itemX[currentMenu] + 5;
        drawY = itemY[currentMenu] + 2;
        drawX -= clipOffsetX[spriteIndex];
        drawY -= clipOffsetY[spriteIndex];
        drawWidth = spriteWidth[spriteIndex];
        barHeight = spriteHeight[spriteIndex];
        graphics.setClip(drawX, drawY, drawWidth, barHeight);
        drawX -= spriteOffsetX[spriteIndex];
        drawY -= spriteOffsetY[spriteIndex];
        graphics.drawImage(spriteSheet, drawX, drawY, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(mediumFont);
        loopIndex = 0;
        while (loopIndex <= count - 1) {
            if (style == 1)
                label = mainMenuLabels[loopIndex];
            if (style == 2)
                label = newGameLabels[loopIndex];
            if (style == 3)
                label = introLabels[loopIndex];
            if (style == 4)
                label = continueMenu[loopIndex];
            graphics.setColor(0);
            // A black copy 1 px down and right gives the shadow.
            graphics.drawString(label, itemX[loopIndex] + 1, itemY[loopIndex] + 1, 24);
            if (loopIndex != currentMenu)
                graphics.setColor(16777215);
            else graphics.setColor(16449536);
            graphics.drawString(label, itemX[loopIndex], itemY[loopIndex], 24);
            loopIndex++;
        }
        // move the selection up or down, with a short repeat delay
        if (moveCooldown == 0) {
            if (inputDirection == 1) {
                if (--currentMenu < 0)
                    currentMenu = (byte) (count - 1);
                moveCooldown = 4;
            }
            if (inputDirection == 3) {
                if (++currentMenu > count - 1)
                    currentMenu = 0;
                moveCooldown = 5;
            }
        } else {
            moveCooldown--;
        }
    }

    private void updateSplash() {
        // Splash steps: 1 shows the credits until confirm, 2 to 4 show two images for 32 frames
        // each, and 5 and 6 ask about sound; steps 1 and 6 both lead to the menu.
        if (exitFlag == 0)
            return;
        if (exitFlag == 1) {
            if (hitFlag == 0) {
                hitFlag = 1;
                loadImage("bg.png");
                graphics.drawImage(background, 0, 0, 20);
                graphics.setColor(13414262);
                drawWrappedText(29, screenWidth / 2, (screenHeight / 2) - (4 * bodyFontHeight), 10, 10, true, 13414262, true, true, false, false);
                drawTextPair(true, false, "继续", "");
                return;
            }
            if (hitFlag == 1 && bulletCount == 2) {
                exitFlag = 0;
                nextState = 2;
                return;
            }
        } else if (exitFlag == 2) {
            loadImage("cmcc.png");
            graphics.drawImage(background, 0, 0, 20);
            delayTimer = 32;
            exitFlag = 3;
            return;
        } else if (exitFlag == 3) {
            if (--delayTimer == 0) {
                loadImage("publisher.png");
                graphics.drawImage(background, 0, 0, 20);
                exitFlag = 4;
                delayTimer = 32;
                return;
            }
        } else if (exitFlag == 4) {
            if (--delayTimer == 0) {
                exitFlag = 5;
                return;
            }
        } else if (exitFlag == 5) {
            clearScreen();
            graphics.setFont(mediumFont);
            graphics.setColor(16777215);
            graphics.drawString("开启声音?", screenWidth >> 1, screenHeight >> 1, 17);
            drawTextPair(true, true, "是", "否");
            exitFlag = 6;
            return;
        } else if (exitFlag == 6)
            if (bulletCount == 1 || bulletCount == 2) {
                if (bulletCount == 2) {
                    musicEnabled = 1;
                    playMusic("astralmobile.mid");
                } else musicEnabled = 0;
                clearScreen();
                exitFlag = 0;
                nextState = 2;
            }
    }

    private void drawScoreTable(boolean save1) {
        // High score screen: step 0 draws the table, first inserting lastScore when save1 is set
        // and the score reaches the fifth entry; step 2 edits the new name; step 1 waits to return
        // to the menu.
        if (exitFlag == 0) {
            loadImage("bg.png"); // draw background
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

            if (lastScore < highScores[4]) {
                save1 = false;
            }
            if (save1) {
                // find the place of the new score and shift lower entries down
                for (count2 = 0; count2 < 5; count2++) {
                    if (lastScore == highScores[count2]) {
                        indexOfHero = count2;
                        break;
                    }
                    if (lastScore <= highScores[count2]) {
                        continue;
                    }
                    indexOfHero = count2;
                    for (count3 = 4; count3 >= indexOfHero + 1; count3--) {
                        highScores[count3] = highScores[count3 - 1];
                        for (count = 0; count < 4; count++) {
                            enemyGraphIndexTemp = count3 * 4;
                            tempAttackPower = (count3 - 1) * 4;
                            playerLetters[enemyGraphIndexTemp + count] = playerLetters[tempAttackPower + count];
                        }

                    }

                    break;

                }
                // wskazal miejsce
                highScores[indexOfHero] = lastScore;
                // The new name starts as four '_' (alphabet 41).
                playerLetters[indexOfHero * 4 + 0] = 41;
                playerLetters[indexOfHero * 4 + 1] = 41;
                playerLetters[indexOfHero * 4 + 2] = 41;
                playerLetters[indexOfHero * 4 + 3] = 41;

                cursor = 0;
                exitFlag = 2; // start editing word
            } else {
                drawTextPair(true, false, "主菜单", "");
                exitFlag = 1;
            }
            // Names are built from alphabet into menuItems 3, 5, 7, ..., and scores go into 4, 6,
            // 8, ...
            for (count2 = 0; count2 < 5; count2++) {
                menuItems[3 + count2 * 2] = "";
                for (count3 = 0; count3 < 4; count3++) {
                    enemyGraphIndexTemp = count2 * 4;
                    menuItems[3 + count2 * 2] += alphabet[playerLetters[enemyGraphIndexTemp + count3]];
                }
                menuItems[3 + count2 * 2 + 1] = highScores[count2] + "";
            }
            // menu items on screen
            graphics.setFont(titleFont);
            for (count2 = 0; count2 < labelX.length; count2++) {
                fDrawTheScore4 = labelX[count2];
                fDrawTheScore = labelY[count2];
                graphics.setFont(titleFont);
                graphics.setColor(0x00000000);
                graphics.drawString(menuItems[count2], fDrawTheScore4 + 1, fDrawTheScore + 1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0x00ccaf76);
                graphics.drawString(menuItems[count2], fDrawTheScore4, fDrawTheScore, Graphics.TOP | Graphics.LEFT);
            }
        } else if (exitFlag == 1) {
            // Waits for bulletCount to be 2. Setting exitFlag to 0 makes the next visit rebuild
            // the table.
            if (bulletCount == 2) {
                exitFlag = 0;
                nextState = 2;
            }
        } else if (exitFlag == 2) {
            fDrawTheScore4 = labelX[3 + indexOfHero * 2];
            fDrawTheScore = labelY[3 + indexOfHero * 2];

            // Editing redraws only the name's area from the background each frame.
            graphics.setClip(fDrawTheScore4, fDrawTheScore, titleFont.charWidth('M') * 5, titleFontHeight);
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            // sprawdza obecne miejsce w liczbie wpisanej
            FLicznik = indexOfHero * 4;
            fDrawTheScore2 = playerLetters[FLicznik + cursor]; // aktualny wskaznik

            // Up and down cycle the letter through all 42 characters with wrap-around, and left
            // and right move the cursor within 0 to 3; each change is followed by a 3-frame delay.
            if (fDrawTheScore5 == 0) {
                if (inputDirection != 0) {
                    fDrawTheScore5 = 3;
                }
                if (inputDirection == 1) {
                    fDrawTheScore2++;
                    if (fDrawTheScore2 == alphabet.length)
                        fDrawTheScore2 = 0;
                }
                if (inputDirection == 3) {
                    fDrawTheScore2--;
                    if (fDrawTheScore2 < 0)
                        fDrawTheScore2 = alphabet.length - 1;
                }
                if (inputDirection == 4) {
                    cursor--;
                    if (cursor < 0)
                        cursor = 0;
                }
                if (inputDirection == 2) {
                    cursor++;
                    if (cursor == 4)
                        cursor = 3;
                }
            } else
                fDrawTheScore5--;

            playerLetters[FLicznik + cursor] = (byte) fDrawTheScore2;
            _word = "";
            // The current letter blinks, hidden for 5 of every 10 frames.
            pause++;
            if (pause >= 10)
                pause = 0;
            // sl1owo z wpisywanego nicku
            for (count3 = 0; count3 < 4; count3++) {
                if (count3 == cursor && pause < 5)
                    _word += " ";
                else
                    _word += alphabet[playerLetters[FLicznik + count3]];
            }

            graphics.setFont(titleFont);
            graphics.setColor(0x00000000);
            graphics.drawString(_word, fDrawTheScore4 + 1, fDrawTheScore + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0x00ccaf76);
            graphics.drawString(_word, fDrawTheScore4, fDrawTheScore, Graphics.TOP | Graphics.LEFT);

            drawTextPair(true, false, "是", "");
            // koniec menu
            if (bulletCount == 2 || exitRequested) {
                exitFlag = 0;
                gameOver2 = false;
            }
        }
    }

    private void saveRecords(byte isDisabled) {
        // Overwrites the three records made on first start: the highest level (1 byte), the names,
        // and 5 scores as 20 big-endian bytes; store errors are ignored.
        try {
            recordStore = RecordStore.openRecordStore("astralmobile", true);
            recordBuffer[0] = isDisabled;
            recordStore.setRecord(recordHeaderId, recordBuffer, 0, 1);
            recordStore.setRecord(namesRecordId, playerLetters, 0, playerLetters.length);
            // scores packed big-endian, four bytes each
            byteOffset = 0;
            for (count2 = 0; count2 < 5; count2++) {
                scoreValue = highScores[count2];
                recordBuffer[byteOffset + 0] = (byte) ((scoreValue >> 24) & 0xff);
                recordBuffer[byteOffset + 1] = (byte) ((scoreValue >> 16) & 0xff);
                recordBuffer[byteOffset + 2] = (byte) ((scoreValue >> 8) & 0xff);
                recordBuffer[byteOffset + 3] = (byte) ((scoreValue >> 0) & 0xff);
                byteOffset += 4;
            }
            recordStore.setRecord(scoresRecordId, recordBuffer, 0, 20);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    private void loadImage(String name) {
        // Drops the old backdrop and collects garbage before loading, so two full-screen images
        // are not held at once; a failed load leaves background null.
        if (background != null) {
            background = null;
        }
        runGc();
        try {
            background = Image.createImage("/" + name);
        } catch (Exception e) {
        }
    }

    private void runGc() {
        System.gc();
        Thread.yield();
    }

    private void drawTextPair(boolean left, boolean right, String text1, String text2) {
        // Soft key labels in white at the bottom-left and bottom-right corners.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(headingFont);
        graphics.setColor(0x00ffffff);
        if (left) {
            fDrawTheScore4 = 0;
            fDrawTheScore = screenHeight;
            graphics.drawString(text1, fDrawTheScore4, fDrawTheScore, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right) {
            fDrawTheScore4 = screenWidth;
            fDrawTheScore = screenHeight;
            graphics.drawString(text2, fDrawTheScore4, fDrawTheScore, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void updateIntro() {


        // hitFlag is the intro step and createTimer the number of calls that step waits. Each
        // waiting step must be entered with createTimer of at least 1, or the countdown passes 0
        // and never ends.
        switch (hitFlag) {
            case 0: {
                loadImage("bg.png"); // draw background
                drawWrappedText(13, 10, screenHeight / 2, 10, 10, true, 0x00ccaf76, true, true, false, false);
                hitFlag++;
                createTimer = 80;
                break;
            }
            case 1: {
                if (--createTimer == 0) {
                    loadImage("anim/i2.png");
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    hitFlag++;
                    createTimer = 32;
                }
                break;
            }
            case 2: {
                if (--createTimer == 0) {
                    loadImage("anim/o1.png");
                    graphics.drawImage(background, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    hitFlag++;
                    createTimer = 64;
                }
                break;
            }
            case 3: {
                if (--createTimer == 0) {
                    loadImage("anim/o2.png");
                    clearScreen();
                    graphics.drawImage(background, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    hitFlag++;
                    createTimer = 32;
                }
                break;
            }
            case 4: {
                if (--createTimer == 0) {
                    drawWrappedText(14, 10, 10, 10, 10, false, 0x00ffffff, false, false, true, false);
                    hitFlag++;
                    createTimer = 240;
                }
                break;
            }
            case 5: {
                if (--createTimer == 0) {
                    loadImage("anim/o3.png");
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    hitFlag++;
                    createTimer = 32;
                }
                break;
            }
            case 6: {
                if (--createTimer == 0) {
                    drawWrappedText(15, 10, 20, 10, 10, false, 0x00ffffff, false, false, true, false);
                    hitFlag++;
                    createTimer = 128;
                }
                break;
            }
            case 7: {
                if (--createTimer == 0) {
                    clearScreen();
                    loadImage("anim/o4.png");
                    graphics.drawImage(background, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    loadImage("anim/o2.png");
                    graphics.drawImage(background, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    drawWrappedText(16, 30, 40, 20, 20, false, 0x00ffffff, false, false, true, false);
                    hitFlag++;
                    createTimer = 48;
                }
                break;
            }
            case 8: {
                if (--createTimer == 0) {
                    loadImage("anim/o3.png");
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    hitFlag++;
                    createTimer = 16;
                }
                break;
            }
            case 9: {
                if (--createTimer == 0) {
                    fillRectWithColor(0, 0, screenWidth, screenHeight, 255, 255, 255);
                    hitFlag++;
                    createTimer = 16;
                }
                break;
            }
            case 10: {
                if (--createTimer == 0) {
                    hitFlag++;
                    createTimer = 255;
                }
                break;
            }
            case 11: {
                // Fade from white: the grey level drops by 10 per frame from 255, taking 26
                // frames.
                createTimer -= 10;

                if (createTimer > 0)
                    fillRectWithColor(0, 0, screenWidth, screenHeight, createTimer, createTimer, createTimer); // + transition from white to black
                else {
                    clearScreen();
                    hitFlag++;
                    createTimer = 48;
                }
                break;
            }
            case 12: {
                if (--createTimer == 0) {
                    loadImage("bg.png"); // draw background
                    drawWrappedText(17, 5, screenHeight / 2 - 15, 5, 5, true, 0x00ccaf76, true, true, false, false);
                    drawTextPair(false, true, "", "继续");
                    hitFlag++;
                }
                break;
            }
            case 13: {
                // This step has no timeout; it waits until bulletCount is 1.
                if (bulletCount == 1) {
                    clearScreen();
                    hitFlag++;
                    createTimer = 48;
                }
                break;
            }
            case 14: {
                if (--createTimer == 0) {
                    exitFlag = 0;
                    // After the ending, a score above the fifth entry goes to name entry,
                    // otherwise the game returns to the menu.
                    if (lastScore > highScores[4]) {
                        gameOver2 = true;
                        nextState = 3;
                    } else {
                        nextState = 2;
                    }
                }
                break;
            }
        }
    }

    private void spawnOrMoveSprites(boolean lpMoore, short b, short c) {
        // With lpMoore set, drops a bonus at (b, c) where an enemy died; otherwise updates the
        // bonuses in slots 58 to 64.
        if (lpMoore) {
            // Picks a kind from the weighted table, then vetoes kinds not unlocked, already owned,
            // below their minimum level, kind 3 on level 5, kinds 3 and 4 before 3 kills, and
            // single kinds already on the map. A veto becomes kind 1 (points) on half the rolls;
            // otherwise nothing drops.
            animTimer = Math.abs(random.nextInt()) % pwr1TimerTable.length;
            enemyGraphIndexTemp = pwr1TimerTable[animTimer];

            graficToAdd_Enable = true;
            if (enemyGraphIndexTemp == 5 && ammoCount == 0)
                graficToAdd_Enable = false;
            if (enemyGraphIndexTemp == 2 && canBoost == 0)
                graficToAdd_Enable = false;
            if (enemyGraphIndexTemp == 4 && entities[switchIndex2] == 1)
                graficToAdd_Enable = false;
            if (enemyGraphIndexTemp == 3 && entities[leverIndex2] == 1)
                graficToAdd_Enable = false;
            if (enemyGraphIndexTemp == 5 && entities[magnetTimer] == 1)
                graficToAdd_Enable = false;
            if (enemyGraphIndexTemp == 5 && hasShield == 1)
                graficToAdd_Enable = false;
            if (currentLevel < pwr1PositionsY[enemyGraphIndexTemp])
                graficToAdd_Enable = false;
            if ((enemyGraphIndexTemp == 3) && (currentLevel == 5))
                graficToAdd_Enable = false;
            if ((enemyGraphIndexTemp == 3 || enemyGraphIndexTemp == 4) && entities[batSprite] < 3)
                graficToAdd_Enable = false;
            if (pwr1EnabledTable[enemyGraphIndexTemp] == 1 && entities[powerUpIndex2 + enemyGraphIndexTemp] == 1)
                graficToAdd_Enable = false;


            if (graficToAdd_Enable == false && difficulty2 != 0) {
                enemyGraphIndexTemp = 1;
                graficToAdd_Enable = true;
            }

            if (graficToAdd_Enable) {
                tMove = findFreeEntitySlot(58, 64);

                if (tMove != -1) {
                    entities[bulletSlot + 28] = (short) enemyGraphIndexTemp;
                    entities[bulletSlot + 3] = -1;
                    entities[bulletSlot + 0] = b; // X
                    entities[bulletSlot + 1] = c; // Y
                    entities[powerUpIndex2 + enemyGraphIndexTemp] = 1;
                }
            }

        } else {
            for (int i = 58; i <= 64; i++) {
                heroY = i << 5;
                frCo = entities[heroY + 3];

                if (frCo != 0) {
                    tworzInLoop = entities[heroY + 28]; // typ bonusu
                    switch (entities[heroY + 10]) {
                        case 0: // start

                            // The bonus starts 2 px higher.
                            entities[heroY + 1] -= 2; // podbicie do gory
                            entities[heroY + 2] = bonusFirstFrame[tworzInLoop]; //grafika poczatkowa
                            entities[heroY + 10] = 1;
                            break;

                        case 1:
                            // animacja
                            entities[heroY + 2] += animStep2;
                            if (entities[heroY + 2] > bonusLastFrame[tworzInLoop])
                                entities[heroY + 2] = bonusFirstFrame[tworzInLoop];
                            // Bobs one step every other frame, with field 31 counting 0 to 1.
                            if (entities[heroY + 31] == 1) { // licznik reseta
                                entities[heroY + 31] = 0;
                                entities[heroY + 6]++; // pozycja w tab
                                if (entities[heroY + 6] > bobOffsets.length - 1)
                                    entities[heroY + 6] = 0; // reset when out of index

                                entities[heroY + 1] += bobOffsets[entities[heroY + 6]];
                            } else entities[heroY + 31]++;
                            // mozna zebrac ?
                            tMove = findCollidingEntity(i, 49, 49);
                            if (tMove != 0) {
                                if (entities[playerBase + 5] > 0) {
                                    enemyGraphIndexTemp = 24;
                                    if (tworzInLoop == 0) {
                                        entities[playerBase + 5] += 50; // + hp
                                    } else if (tworzInLoop == 1)
                                        addScore((short) 100);
                                    else if (tworzInLoop == 2) {
                                        bombCount2 += (8 + (currentLevel / 4));
                                        if (currentLevel == bonusLevel) {
                                            bombCount2 += 5;
                                        }
                                    } else if (tworzInLoop == 3) {
                                        entities[leverIndex2] = 1;
                                        explodeNearbySprites();
                                    } else if (tworzInLoop == 4) {
                                        entities[playerBase + 8]++;
                                        entities[switchIndex2] = 1;
                                        entities[bonusFlag] = 1;
                                        enemyGraphIndexTemp = 5;
                                    } else if (tworzInLoop == 5) {
                                        ammoCount = 2;
                                        hasShield = 1;
                                        coinCount += 5;
                                        entities[magnetTimer] = 1;
                                    }

                                    entities[powerUpIndex2 + tworzInLoop] = 0;
                                }
                                clearEntity(i);
                            }
                            // usuwanie bonusa
                            if (entities[heroY + 8] == 0) {
                                entities[heroY + 11]++;
                                if (entities[heroY + 11] == 1100) {
                                    entities[powerUpIndex2 + tworzInLoop] = 0;
                                    clearEntity(i);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void explodeNearbySprites() {
        // Kills every used slot 30 to 47 within 140 px horizontally and 200 px vertically of the
        // player: health -999 credited to slot 49, and field 28 set so slots 30 and 31 burst. Then
        // it adds pwr1TimerStore points and flashes the view.
        for (int i = 30; i <= 47; i++) {
            enemyOffset = i << 5;
            if (entities[enemyOffset + 3] != 0) {
                fDrawTheScore4 = entities[enemyOffset + 0];
                fDrawTheScore = entities[enemyOffset + 1];
                xx = Math.abs(fDrawTheScore4 - playerX);
                yy = Math.abs(fDrawTheScore - playerY);

                if (xx < 140 && yy < 200) {
                    entities[enemyOffset + 27] = 49;
                    entities[enemyOffset + 5] = -999; // hp
                    entities[enemyOffset + 28] = 1; // eksplodowanie
                }
            }
        }
        addScore(pwr1TimerStore);
        entities[chestSprite] = 1;
    }

    private void updateFixedSprites() {
        // Pickups in slot 16 (index 512) and slot 15 (index 480): they animate, bob while the
        // player is not touching them, and after field 28 is set stay hidden for the kind's field
        // 3 frames before they reset.
        heroY = 32 << 4;
        if (entities[heroY + 3] != 0) {
            tworzInLoop = entities[heroY + 3] << 5;
            switch (entities[heroY + 10]) {
                case 0:
                    entities[heroY + 2] = typeData[tworzInLoop]; //grafika poczatkowa
                    entities[heroY + 10] = 1;
                    // falls through to the first animation step
                case 1:
                    // animacja x
                    entities[heroY + 2] += animStep2;
                    if (entities[heroY + 2] > typeData[tworzInLoop + 1])
                        entities[heroY + 2] = typeData[tworzInLoop];
                    // move y
                    if (findCollidingEntity(16, 49, 49) == 0) {
                        // Field 31 counts up to the row's field 4 and then resets. With a value of
                        // 3, the sprite moves one step every fourth update, and only while
                        // findCollidingEntity returns 0.
                        if (entities[heroY + 31] == typeData[tworzInLoop + 4]) {
                            entities[heroY + 31] = 0;
                            entities[heroY + 6]++;
                            if (entities[heroY + 6] > bobOffsets.length - 1)
                                entities[heroY + 6] = 0;

                            entities[heroY + 1] += bobOffsets[entities[heroY + 6]];
                        } else
                            entities[heroY + 31]++;
                    }
                    if (entities[heroY + 28] == 1) {
                        entities[heroY + 28] = 0;
                        entities[heroY + 2] = 0;
                        entities[heroY + 19] = typeData[tworzInLoop + 3];

                        entities[heroY + 10] = 2;
                    }
                    break;
                case 2:
                    if (--entities[heroY + 19] <= 0)
                        entities[heroY + 10] = 0;
                    break;
                default:
                    break;
            }
        }
        heroY = 30 << 4;
        if (entities[heroY + 3] != 0) {
            tworzInLoop = entities[heroY + 3] << 5;
            switch (entities[heroY + 10]) {
                case 0:
                    entities[heroY + 2] = typeData[tworzInLoop]; //grafika poczatkowa
                    entities[heroY + 10] = 1;
                    // falls through to the first animation step
                case 1:
                    // animacja x
                    entities[heroY + 2] += animStep2;
                    if (entities[heroY + 2] > typeData[tworzInLoop + 1])
                        entities[heroY + 2] = typeData[tworzInLoop];
                    // move y
                    if (findCollidingEntity(15, 49, 49) == 0) {
                        if (entities[heroY + 31] == typeData[tworzInLoop + 4]) {
                            entities[heroY + 31] = 0;
                            entities[heroY + 6]++; // pozycja w tab
                            if (entities[heroY + 6] > bobOffsets.length - 1)
                                entities[heroY + 6] = 0; // reset when out of index

                            entities[heroY + 1] += bobOffsets[entities[heroY + 6]];
                        } else
                            entities[heroY + 31]++;
                    }
                    // skasowane - eksplozja
                    if (entities[heroY + 28] == 1) {
                        entities[heroY + 28] = 0;
                        entities[heroY + 2] = 0;
                        entities[heroY + 19] = typeData[tworzInLoop + 3];

                        entities[heroY + 10] = 2;
                    }

                    break;
                case 2:
                    if (--entities[heroY + 19] <= 0)
                        entities[heroY + 10] = 0;

                    break;
                default:
                    break;
            }
        }
    }

    private void advanceSprites() {
        // Slots 4 to 12 advance only on updates where animStep2 is 1.
        if (animStep2 == 1) {
            for (count2 = 4; count2 <= 12; count2++) {
                heroY = count2 << 5;
                if (entities[heroY + 3] != 0) {
                    frCo = entities[heroY + 3]; // index bloku
                    tworzInLoop = frCo << 5;

                    // The first update moves the position by the kind's fields 3 and 4; after
                    // that, frames advance every field 2 + 1 updates between fields 0 and 1.
                    if (entities[heroY + 10] == 0) {
                        entities[heroY + 10] = 1;
                        entities[heroY + 2] = typeData[tworzInLoop + 0]; //grafika poczatkowa
                        entities[heroY + 0] += typeData[tworzInLoop + 3]; // x
                        entities[heroY + 1] += typeData[tworzInLoop + 4]; // y
                    } else if (entities[heroY + 7] == 0) {
                        entities[heroY + 7] = typeData[tworzInLoop + 2];
                        entities[heroY + 2]++;
                        if (entities[heroY + 2] > typeData[tworzInLoop + 1]) //grafika koncowa
                            entities[heroY + 2] = typeData[tworzInLoop + 0]; //grafika poczatkowa
                    } else
                        entities[heroY + 7]--;
                }
            }
        }
    }

    private void playMusic(String name) {
        // Restarts the MIDI file from the start; setLoopCount(9) plays it 9 times in all, at level
        // 70 when the handset offers a VolumeControl.
        if (musicEnabled == 1) {
            stopMusic();
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
                player.realize();
                player.prefetch();
                player.setLoopCount(9);
                vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(70);
                }
                player.start();
                playStatus = true;
            } catch (Exception e) {
            }
        }
    }

    private void stopMusic() {
        // Stops and frees the player, then sleeps 50 ms; does nothing while sound is off or
        // nothing is playing.
        if (musicEnabled == 1 && playStatus) {
            try {
                player.stop();
                player.deallocate();
                playStatus = false;
            } catch (MediaException ex) {
                System.out.println("Muzyka nie zostala zatrzymana - zasoby nie zwolnione");
            }

            try {
                Thread.currentThread().sleep(50);
            } catch (Exception ex) {
            }
        }
    }

    // Draws levelTitles[idx] word-wrapped; '^' ends the text, '#' forces a line break.
    // Returns the y just below the last drawn line.
    private int drawWrappedText(int idx, int x, int y, int margin, int rightMargin,
            boolean paginate, int color, boolean center, boolean drawBackground, boolean keepScreen,
            boolean skipClear) {
        int offset, j, done, wordLength;
        int xStart, xEnd, yStart, yPagePull;

        // Clears to colour 0x241000 and the backdrop unless the caller keeps the screen.
        if (!skipClear && !keepScreen){
            fillScreen(0x241000);
            if(drawBackground)
                graphics.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        offset = 0;
        j = 0;
        done = 0;
        xStart = margin;
        xEnd = screenWidth - rightMargin;
        yStart = 3 + headingFontHeight;
        yPagePull = screenHeight - headingFontHeight - 5;
        acc = "";
        self = "";
        wordLength = 0;
        // Scans one chunk at a time: characters collect in self until a space, '^' or '#', or
        // until self nearly fills the line (two 'M' widths short), which also breaks text that has
        // no spaces.
        while(done==0) {
            showIconForText = false;
            char c = levelTitles[idx].charAt(offset + wordLength);
            ch = c + ("");
            if(!ch.equals("^") && !ch.equals("#")) {
                self = self + c;
            }
            wordLength++;
            len = captionFont.stringWidth(self);
            if(!ch.equals(" ") && !ch.equals("^") && !ch.equals("#") && xStart + len < xEnd - captionFont.stringWidth("MM"))
                continue;
            if(ch.equals("^")) {
                showIconForText = true;
                done = 1;
            }
            if(ch.equals("#"))
                showIconForText = true;
            // A chunk that fits joins the current line; one that does not first forces the line
            // out.
            len = captionFont.stringWidth(acc + self);
            if(x + len < xEnd) {
                acc = acc + self;
            } else {
                showIconForText = true;
                // A marker after a word that does not fit is read again on the next line.
                if(ch.equals("^") || ch.equals("#")) {
                    done = 0;
                    wordLength--;
                }
            }
            if(showIconForText) {
                graphics.setFont(captionFont);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if(center) {
                    graphics.setColor(0x000000);
                    // shadow
                    graphics.drawString(acc, screenWidth / 2 + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(color);
                    graphics.drawString(acc, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.setColor(0x000000);
                    // shadow
                    graphics.drawString(acc, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(color);
                    graphics.drawString(acc, x, y, Graphics.TOP | Graphics.LEFT);
                }
                // the word that did not fit starts the next line; one that fit was drawn
                acc = x + len < xEnd ? "" : self;
                y += headingFontHeight;
                flushFrame();
                // When the page is full, this thread polls input until a confirm release sets
                // bulletCount to 2, then starts a new page.
                if(paginate && done==0 && y + headingFontHeight > yPagePull) {
                    // page is full: wait for the player to continue, then start a new page
                    drawTextPair(true, false, "继续", "");
                    flushFrame();
                    while(this.bulletCount!=2) {
                        readInput();
                        Thread.yield();
                    }
                    if(!keepScreen){
                        fillScreen(0x241000);
                        if(drawBackground)
                            graphics.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
                    }
                    y = yStart;
                }
                x = xStart;
            }
            offset += wordLength;
            wordLength = 0;
            self = "";
        }
        return y + headingFontHeight;
    }
}
