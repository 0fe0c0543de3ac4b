import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that owns the game thread, state dispatch, tile-map scrolling, sprite drawing and the
 * record store; one loop pass is one frame of at most about 16 per second.
 */
public final class GameScreen extends GameCanvas implements Runnable {

	// 主线程：管理游戏主循环
	public volatile Thread gameThread;

	// 游戏状态
	public byte gameState, mode;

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
	 * Indexed by mode, which must stay within 0..11 to match both tables.
	 */
	public short[] canvasHeights = { 220, 208, 160, 128, 320, 176, 130, 204, 320, 205, 300, 195 };

	// 图形上下文
	public Graphics graphics;
	public Graphics g2;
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
	public Image spriteSheet = null;
	public Image[] bufferImages = { null, null };
	public static Image background;
	public static Image hudImage, bgImage, downArrowImage;
	public Image bufferImage2;
	public Image cursorImage;

	// 图层
	public static int layerIndex = 0;

	// 瓦片重绘标记
	public static boolean needsRedraw;

	// 两侧边框宽度
	public int menuIndex = 0;

	// 地图坐标
	public static int cameraX, keyPressed, cameraY, lastCameraY;

	// 屏幕尺寸
	private static int screenWidth, screenHeight;

	private static byte[] frameBytes = new byte[1160];

	// 切图信息
	private static int tickCounter;

	// 切图信息
	private static int levelTimer;

	// 游戏视图与菜单坐标
	public int playerX2, playerY2, tick, viewHeight, offsetX, offsetY, hudWidth, cellCursor;

	// 下个游戏状态
	private static byte nextState = 0;

	private static byte gameState2 = 0;

	private static byte exitFlag;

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

	public static byte colorIndex;

	// 提示文字
	public String currentMessage;

	public String[] messages = new String[12];

	// 是否按下确认键(状态机)
	public boolean actionHeld;

	public byte actionState;

	// 帧数控制
	public byte actionCooldown = 0;

	// 是否有键按下
	public int keyStates, actionCode, playerSlot, holdTime;

	public int bulletCount;

	// 游戏动作
	public int enemyCount;

	// 是否已初始化
	public boolean gameOver = false;

	// 锁帧率
	public long frameTime;

	public long elapsedTime;

	// 标记是否按下确定键
	private static boolean exitRequested;

	// 按下后移动方向
	private static byte inputDirection;

	// 菜单使用字体
	public Font captionFont, titleFont;

	// 字体间隔
	public int captionFontHeight;

	// 切图高度
	public int clipHeight;

	// 进度
	public int recordHeaderId = 1, progressRecordId = 2, recordNameId = 3, byteOffset;

	// 分数
	public int scoreValue;

	// SOFTKEY
	public static int gameActionUp, gameActionLeft, gameActionDown, gameActionRight;

	public static int clearKey, keySpecial, keyPause;

	// 实体数据偏移
	public int spriteOffset;

	// 循环
	public int cellColumn = 0,
			cellRow = 0,
			tileX = 0,
			tileY = 0,
			tileStartX = 0,
			tileIndex = 0;

	public int drawX, moveStep, drawY, otherY, mpValue, attackPower, deltaY2, cellType, barHeight;
	public int spriteIndex, facing, loopIndex, drawWidth, charIndex, bossHealth, bossPhase;

	public int animStep2;
	public int deltaX = 0, deltaY = 0;

	// 地图瓦片ID
	private short[][] tileIds = new short[64][12];

	// 计数显示所用精灵
	public static short screenHeight2 = 144;

	/**
	 * Entity data in 32-short slots; slot n starts at n << 5, so playerBase 1568 is slot 49.
	 */
	public short[] entities = new short[baseIndex2 + 108];

	public short[] typeData = new short[704];

	public final short fallSprite = (short) (baseIndex2 + 12),

			bombSprite = (short) (baseIndex2 + 61),

			chestSprite = (short) (baseIndex2 + 84),

			dialogFlagIndex = (short) (baseIndex2 + 88),

			ghostSprite = (short) (baseIndex2 + 101),

			idxWarnTimer = (short) (baseIndex2 + 102);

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
	public short playerBase = 1568;

	// 菜单选择项
	public static byte currentMenu;

	// 菜单文字
	public String[] menuLines = { "高分榜", "名字", "得分", " ", " ", " ", " ", " ", " ", " ", " ", " ", " " };

	/**
	 * Written unchanged as the second record when the store is first created.
	 */
	public byte[] keyMap = { 1, 25, 5, 12, 1, 22, 7, 7, 5, 4, 10, 0, 3, 3, 3, 3, 10, 11, 9, 0, 0 };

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

	public static boolean gameOver2 = false;

	// 应用启动
	public final void showNotify() {
		// The loop in run only continues while gameThread is the running thread, so hideNotify
		// clearing it ends the loop and the next showNotify starts a fresh thread.
		if (this.gameThread == null) {
			this.gameThread = new Thread(this);
		}
		this.gameThread.start();
	}

	// 应用暂停
	public final void hideNotify() {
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

		// Direction codes are 1 up, 2 right, 3 down and 4 left in both branches; only one is kept
		// per frame, with up checked first.
		if (gameState != 5) {

			// 方向
			keyStates = getKeyStates();

			// These bits are the GameCanvas constants UP_PRESSED, DOWN_PRESSED, RIGHT_PRESSED and
			// LEFT_PRESSED.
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
			// State 5 reads the last key event instead of polled key states, using Canvas game
			// actions (1 up, 6 down, 5 right, 2 left) or the configured soft keys.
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

		// Edge detection: exitRequested is true only on the frame the action key goes from
		// released to held; holding it does not repeat.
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

		// In state 6 a press of keySpecial or keyPause sets bulletCount and starts a 6-frame
		// cooldown; presses during the cooldown are discarded because holdTime is cleared.
		if (gameState == 6) {
			if (actionCooldown != 0) {
				holdTime = 0;
				actionCooldown--;
			} else {
				if (holdTime == keySpecial) {
					// Returning here gives keySpecial priority over keyPause on the same frame.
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

		// Outside state 6 these keys take effect on release; in state 6 they are handled on press
		// in readInput.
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

		// 48 is the key code of key 0.
		if (actionCode == 48) {
			bulletCount = 2;
		}

		// Clearing playerSlot ends the action hold that readInput derives from it.
		if (actionCode == clearKey || actionCode == 53) {
			playerSlot = 0;
		}
		enemyCount = 0;
	}

	/**
	 * 刷新帧
	 */
	private void flushFrame() {
		// bulletCount lives for one frame only: it is cleared after each flush.
		this.bulletCount = 0;
		flushGraphics();
	}

	public final void run() {

		// gameOver acts as a done-once flag: loading and layout run only on the first thread start
		// and are skipped on resume.
		if (!gameOver) {
			screenWidth = canvasWidths[mode];
			screenHeight = canvasHeights[mode];

			// 设置菜单坐标
			// 宽
			cellType = titleFont.charWidth('M');

			// 行距
			deltaY2 = clipHeight;
			drawX = screenWidth >> 1;
			drawY = screenHeight >> 1;

			// 高分榜（大标题,0）
			labelX[0] = (short) (drawX - (titleFont.stringWidth(menuLines[0])) / 2);
			// Title sits 4 line heights above centre, the header row 3 above, and the five score
			// rows at -1, 0, 1, 2 and 3; names start 5 'M' widths left of centre and scores 1
			// width right of it.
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

			// Visible tile columns of 20 pixels, capped at 12: a 176-wide screen gives 8 columns,
			// tick 160 and a side margin of 8.
			tickCounter = screenWidth / 20;

			// 高度距离
			levelTimer = screenHeight / 20;

			if (levelTimer > 6) {
				levelTimer--;
			}

			if (screenHeight == 176) {
				levelTimer = 8;
			}

			if (levelTimer > 12) {
				levelTimer = 12;
			}

			// Only 128- and 139-high screens keep 6 rows; they use the full height minus 16
			// instead of 120.
			if (levelTimer == 6) {
				viewHeight = offsetY = screenHeight - 16;
			} else {
				viewHeight = offsetY = levelTimer * 20;
			}

			if (tickCounter > 12) {
				tickCounter = 12;
			}

			tick = tickCounter * 20;

			hudWidth = screenWidth;
			playerX2 = (screenWidth - tick) >> 1;
			offsetX = 0;
			playerY2 = 0;
			cellCursor = 16;

			// 创建精灵
			try {
				spriteSheet = Image.createImage("/ims");
			} catch (Exception e) {
			}
			try {
				resourceStream = getClass().getResourceAsStream("/imsd");
				DataInputStream imageStream = new DataInputStream(resourceStream);

				charIndex = 0;
				// Reads 277 sprite entries of 9 bytes each; the arrays hold 288. If a read fails,
				// the entries not yet read stay zero.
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
				// typeData takes 672 of its 704 shorts from the resource.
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

			// A strip hudWidth by 16 pixels; cursorImage is then reused as a 25x16 copy of the
			// strip's columns 106 to 130.
			bufferImage2 = Image.createImage(hudWidth, cellCursor);
			g2 = bufferImage2.getGraphics();
			g2.drawImage(cursorImage, 0, 0, 20);
			cursorImage = null;

			runGc();

			cursorImage = Image.createImage(25, 16);
			g3 = cursorImage.getGraphics();
			g3.setClip(0, 0, 25, 16);
			g3.drawImage(bufferImage2, -106, 0, 20);

			drawX = hudPosX[6];
			drawY = hudPosY[6];

			spriteIndex = 160;
			// Clip to the target cell, then shift the sheet back by the sprite's sheet position so
			// only that sprite's pixels land in the clip. Anchor 20 is TOP|LEFT.
			g2.setClip(drawX, drawY, spriteWidth[spriteIndex], spriteHeight[spriteIndex]);
			drawX -= spriteOffsetX[spriteIndex];
			drawY -= spriteOffsetY[spriteIndex];
			g2.drawImage(spriteSheet, drawX, drawY, 20);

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

			// Same value as playerX2: the width of each side border beside the map view.
			menuIndex = (screenWidth - (tickCounter * 20)) >> 1;

			// 游戏初始化
			currentLevel = 1;
			bossCode = 1;

			// 初始化进度
			try {
				recordStore = RecordStore.openRecordStore("astralmobile", true);
			} catch (RecordStoreException e) {
			}
			try {
				// A new store gets the header (one byte), keyMap and the score table, in that
				// order; record IDs start at 1, matching the default IDs 1, 2 and 3 used when
				// reading.
				if (recordStore.getNumRecords() == 0) {
					recordBuffer[0] = currentLevel;
					recordHeaderId = recordStore.addRecord(recordBuffer, 0, 1);
					progressRecordId = recordStore.addRecord(keyMap, 0, keyMap.length);

					byteOffset = 0;
					loopIndex = 0;
					while (loopIndex < 5) {
						scoreValue = highScores[loopIndex];
						// Big-endian, 4 bytes per score: 55000 is 0x0000D6D8 and becomes 0, 0,
						// 0xD6, 0xD8.
						recordBuffer[byteOffset + 0] = (byte) ((scoreValue >> 24) & 0xFF);
						recordBuffer[byteOffset + 1] = (byte) ((scoreValue >> 16) & 0xFF);
						recordBuffer[byteOffset + 2] = (byte) ((scoreValue >> 8) & 0xFF);
						recordBuffer[byteOffset + 3] = (byte) ((scoreValue >> 0) & 0xFF);
						byteOffset += 4;
						loopIndex++;
					}
					recordNameId = recordStore.addRecord(recordBuffer, 0, 20);
					recordStore.closeRecordStore();
				} else {

					// 读取
					try {
						recordBuffer = recordStore.getRecord(recordHeaderId);

						// The header byte is read into bossCode, while the first-run path wrote
						// currentLevel there.
						bossCode = recordBuffer[0];
						keyMap = recordStore.getRecord(progressRecordId);
						recordBuffer = recordStore.getRecord(recordNameId);

						byteOffset = 0;
						loopIndex = 0;
						while (loopIndex < 5) {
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
					}
				}
			} catch (Exception e) {
			}

			exitFlag = 2;

			// 首页
			nextState = 1;

			gameOver = true;
		}

		// Resuming into the game state reopens the dialog menu before play continues.
		if (nextState == 6) {
			entities[dialogFlagIndex] = 1;
			currentMenu = 0;
		}

		try {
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

						// Bit 0x2 of field 29 is cleared each frame for the player and slots
						// 21..23 and 32..47 before the camera update.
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
					// Toggles 0 and 1 every frame.
					animStep2 = 1 - animStep2;
					flushFrame();

					// 帧数控制
					frameTime = System.currentTimeMillis() - elapsedTime;

					// Each frame is padded to 62 ms; slower frames only yield.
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
		// Full repaint covers one extra row and column so a partly visible tile at either edge is
		// filled.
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

						// Tile IDs are 1-based and the tileset has 16 tiles per row: ID 18 is
						// index 17, drawn from sheet offset (20, 20).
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

			// keyPressed and lastCameraY hold last frame's camera position, so the delta is old
			// minus new and is positive when the camera moves left or up.
			if (keyPressed != cameraX) {
				deltaX = keyPressed - cameraX;
			}
			if (lastCameraY != cameraY) {
				deltaY = lastCameraY - cameraY;
			}

			if (deltaX != 0 || deltaY != 0) {

				// Double buffer: the previous image is copied, shifted by the delta, into the
				// other buffer, and only the newly exposed strip is repainted.
				background = bufferImages[layerIndex];
				layerIndex = 1 - layerIndex;

				// 移动绘图
				bufferGraphics[layerIndex].setClip(0, 0, screenWidth, screenHeight);
				bufferGraphics[layerIndex].drawImage(background, deltaX, deltaY, 20);

				// 新露出区域的像素偏移
				int edgeOffset = 0;
				if (deltaX != 0) {

					if (deltaX < 0) {
						// Camera moved right: the exposed strip is at the right edge, tick +
						// deltaX pixels in.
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

					// 0 or 1: a second column is repainted when the exposed strip straddles a tile
					// boundary.
					bossHealth = 0;
					mpValue = tileY;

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

		// Saved for next frame's delta; this must come after the scroll code.
		keyPressed = cameraX;
		lastCameraY = cameraY;

		// 主屏地图
		graphics.setClip(playerX2, playerY2, tick, viewHeight);
		graphics.drawImage(bufferImages[layerIndex], playerX2, playerY2, 20);

		loopIndex = 0;
		// 21 slots drawn while their timer is positive, with channelPitch as x, channelVolume as y
		// and channelPan as sprite index.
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
						drawX < playerX2 + tick &&
						drawY + barHeight >= playerY2 &&
						drawY < playerY2 + viewHeight) {
					// Trims the clip so nothing is drawn below row viewHeight - 1.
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

		// 88 entity slots from offset 0 in steps of 32; field 3 non-zero means drawn, field 4
		// equal to 2 means mirrored when the sprite allows it.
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

				if (facing == 2 && spriteFlag[spriteIndex] != 0) {
					// A mirrored sprite measures its anchor from the right edge.
					drawX = (drawX - (drawWidth - clipOffsetX[spriteIndex]));
				} else {
					drawX = (drawX - clipOffsetX[spriteIndex]);
				}

				drawY -= clipOffsetY[spriteIndex];
				if (drawX + drawWidth >= playerX2 &&
						drawX < playerX2 + tick &&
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
						// Mirroring is done one pixel column at a time: destination column k shows
						// source column width - 1 - k, costing one draw call per column.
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

		// Draws the value in slot 470 with sprite 144 near the bottom-right of the view while slot
		// 468 is non-zero.
		if (entities[468] != 0) {

			spriteIndex = screenHeight2;

			drawX = ((playerX2 + tick) -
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

			drawX = playerX2 + (tick >> 1);
			drawY = playerY2 + (viewHeight >> 1);

			graphics.setClip(
					0,
					0,
					screenWidth,
					screenHeight);

			drawWidth = captionFont.stringWidth(currentMessage);

			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(2363392);

			// Box padded by 5 pixels around the text; anchor 17 is TOP|HCENTER, so the text hangs
			// from the centre line.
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

			// The message stays up until the countdown at fallSprite reaches zero.
			if (--entities[fallSprite] <= 0) {
				entities[bombSprite] = 0;
			}
		}

		if (entities[idxWarnTimer] > 0) {
			entities[idxWarnTimer]--;

			drawX = playerX2 + (tick >> 1);
			drawY = playerY2 + (viewHeight >> 1);

			// messages has 12 entries, so the value at ghostSprite must be 0 or 1.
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

		// The side images cover anything drawn outside the map view, including sprites that stick
		// out past it.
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

		// Fills the view red for one frame only, as the flag is cleared first.
		if ((entities[chestSprite]) == 1) {
			entities[chestSprite] = 0;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(16711680);
			graphics.fillRect(playerX2, playerY2, tick, viewHeight);
		}

		if (entities[dialogFlagIndex] == 1) {

			drawMenu(2, 4, false);
			drawTextPair(false, true, "", "选择");

		}
	}
}
