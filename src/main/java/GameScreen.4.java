import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// 游戏画面
public final class GameScreen extends GameCanvas implements Runnable {
    public volatile Thread gameThread;
    public Random random = new Random();
    public static Image downArrowImage;
    public int tick;
    // 当前关卡
    public static byte currentLevel;
    // 角色朝向
    public static byte colorIndex;
    public String currentMessage;
    public int actionCode;
    private static boolean exitRequested;
    private static byte inputDirection;
    public int tileX = 0;
    public int tileY = 0;
    public int drawX;
    public int drawY;
    public int attackPower;
    public int cellType;
    public int currentCell;
    public int deltaY2;
    public int ammo;
    public int slotBase;
    public int bombCount;
    public int spriteIndex;
    public int facing;
    public int loopIndex;
    public int moveSpeed;
    public int hitCount;
    public int actedFlag;
    public int foundIndex;
    public int bulletSlot;
    public int animStep2;
    public int playerX;
    public int playerY;
    public static boolean canMove;
    // 64*13
    private byte[][] tileMap = new byte[64][13];
    // 64*12
    private byte[][] portalMap = new byte[64][12];
    /**
     * 2944 is 92 << 5, so the shared tables begin right after the record of slot 91.
     */
    public short extraOffset = 2944;
    /**
     * Entity records are 32 shorts each and a slot's record starts at slot << 5; the 108 shorts
     * past extraOffset hold shared tables such as portal destinations.
     */
    public short[] entities = new short[extraOffset + 108];
    public short[] typeData = new short[704];

    public final short idleSprite = extraOffset;
    public final short fallSprite = (short) (extraOffset + 12);
    public final short bombSprite = (short) (extraOffset + 61);
    public final short counterBase = (short) (extraOffset + 83);

    public static short jumpSpeed = 37;
    public static short grabRange = 3;
    public static short climbSpeed = 5;
    public static short attackFrame = 48;
    public static short hurtFrame = 29;
    public static short centerX = 131;
    public static short ammoCost = 5;
    public static int[] hudCache = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * 1568 is 49 << 5, the record of slot 49, the slot passed as the player to findCollidingEntity
     * and stored as a lever's holder.
     */
    public short playerBase = 1568;
    /**
     * Indexed by currentLevel in state 0, so levels must stay within 0..16.
     */
    public byte[] solidTable = {0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public byte[] climbTiles = {0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static byte ammoCount;
    public static byte canBoost;
    public static byte hasShield;
    public static short projectileType = 1;
    public static short bombCount2;
    public static short coinCount;
    public static boolean isLoading = false;

    /**
     * Per-tick player update: runs the state machine in record field 10, then handles death, hits
     * and held-object overlays, builds the drawn frame in field 2 and counts down cooldowns.
     * Fields used: 0/1 pixel x/y, 4 facing (1 right, 2 left, 3 front), 14 base frame, 11 frame
     * overlay, 15 held lever slot, 16 grabbed slot, 8 lives. Tiles are 20 pixels, so the 64
     * columns span 1280 pixels and the 12 visible rows 240.
     */
    private void updatePlayer() {
        ammo = playerBase;
        // typeData offset of the player's frame numbers; typeData[hitCount + n] holds bounds such
        // as walk start (0) and walk end (1).
        hitCount = 32;
        drawX = playerX = this.entities[ammo + 0];
        tileX = drawX / 20;
        drawY = playerY = this.entities[ammo + 1];
        tileY = drawY / 20;
        facing = this.entities[ammo + 4];
        // The overlay is cleared every tick, so it shows only on ticks that set it again.
        this.entities[ammo + 11] = 0;
        switch (this.entities[ammo + 10]) {
            case 0: // 在开始游戏时或者刚死亡复活时
                if (facing == 0 || facing == 3) {
                    // Always 1 or 2: Math.abs(Integer.MIN_VALUE) stays negative, but it is even,
                    // so % 2 still gives 0.
                    this.entities[ammo + 4] = (short) (Math.abs(random.nextInt()) % 2 + 1);
                }
                colorIndex = (byte) this.entities[ammo + 4];

                this.entities[ammo + 14] = typeData[hitCount + 0];
                this.entities[ammo + 5] = typeData[hitCount + 26];

                ammoCount = solidTable[currentLevel];
                canBoost = climbTiles[currentLevel];

                hudCache[8] = -1;

                // 重新设置出生点
                if (this.entities[ammo + 0] == 0 || this.entities[ammo + 1] >= 240) {
                    // An x of 0 or a y at or below the 240-pixel bottom means no usable position,
                    // so the spawn point in fields 17/18 is used.
                    this.entities[ammo + 0] = this.entities[ammo + 17];
                    this.entities[ammo + 1] = this.entities[ammo + 18];
                }
                this.entities[ammo + 11] = 0;
                this.entities[ammo + 16] = 0;
                this.entities[ammo + 15] = 0;

                this.entities[ammo + 9] = 1;
                updateCamera(0, 0, 0, this.entities[ammo + 0],
                        this.entities[ammo + 1], true);

                // 切换状态
                this.entities[ammo + 10] = 1;
                // 60 ticks of invincibility; the blink near the end counts it down only in state
                // 1.
                this.entities[ammo + 30] = 60;

                this.entities[counterBase] = 0;

                // 每关进来至少50基础值
                if (coinCount < 50) {
                    coinCount = 50;
                }
                actionCode = 0;
                this.entities[bombSprite] = 1;
                this.entities[fallSprite] = 35;

                // show level by title
                currentMessage = new StringBuffer().append("\u5173\u5361 ").append(currentLevel).toString(); // 关卡
                break;

            case 1: // 在主角色状态
                if ((this.entities[ammo + 29] & 0x2) != 0) {
                    this.entities[ammo + 16] = 0;
                }

                // Probes the tile one pixel below the feet; values below 2 cannot be stood on.
                cellType = tileMap[tileX][(drawY + 1) / 20];
                if (cellType < 2 && (this.entities[ammo + 29] & 0x2) == 0) {
                    // 脚下悬空，下落
                    loopIndex = 1;
                    // Falls at most 6 pixels per tick and stops at the first pixel whose next row
                    // is solid, so a fast fall never passes through a one-tile floor.
                    while (loopIndex <= 6) {
                        if (cellType < 2) {
                            this.entities[ammo + 1]++;
                            cellType = tileMap[tileX][(this.entities[ammo + 1] + 1) / 20];
                        }
                        loopIndex++;
                    }
                    this.entities[ammo + 15] = 0;
                    this.entities[ammo + 16] = 0;
                    this.entities[ammo + 14] = jumpSpeed;

                    // Reused as a 2-pixel probe in the facing direction, giving a slight drift
                    // while airborne when that tile is open.
                    cellType = -2;
                    if (facing == 1) {
                        cellType = 2;
                    }
                    drawX = (this.entities[ammo + 0] + cellType) / 20;
                    drawY = this.entities[ammo + 1] / 20;
                    if (tileMap[drawX][drawY] < 2) {
                        if (facing == 1) {
                            this.entities[ammo + 0]++;
                        }
                        if (facing == 2) {
                            this.entities[ammo + 0]--;
                        }
                    }
                    tileX = this.entities[ammo + 0] / 20;
                    tileY = (this.entities[ammo + 1] + 1) / 20;

                    // Row 12 is the extra row of tileMap below the 12 visible rows, so reaching it
                    // means falling out of the map: health is zeroed and the 30-tick death timer
                    // starts.
                    if (tileMap[tileX][tileY] > 1 || tileY == 12) // 落到方块上或掉出地图底部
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
                    // Input is dropped while falling so a press made in the air does not act on
                    // landing.
                    inputDirection = -1;
                    exitRequested = false;
                    break;
                }

                if (inputDirection == 4) { // 左
                    moveSpeed = typeData[hitCount + 25];
                    if (this.entities[ammo + 15] != 0) {
                        // While holding a lever the step shrinks to grabRange.
                        moveSpeed = grabRange;
                    }
                    // Tiles below 3 can be walked into.
                    if (drawX - moveSpeed > 0 && tileMap[(drawX - 6) / 20][tileY] < 3) {
                        // Offset of the feet inside the tile row; adding 19 minus it puts the feet
                        // on the row's last pixel. Example: y 47 in row 2 has offset 7, so y
                        // becomes 59 = 2 * 20 + 19.
                        cellType = drawY - tileY * 20;
                        // Tile type 2 can be walked on only when the feet are already in its lower
                        // part (offset 13 or more).
                        if (tileMap[tileX][tileY] != 2 || cellType >= 13) {
                            if ((this.entities[ammo + 29] & 0x2) == 0) {
                                attackPower = 19 - cellType;
                                this.entities[ammo + 1] += attackPower;
                            }

                            this.entities[ammo + 0] -= moveSpeed;
                            this.entities[ammo + 4] = 2;
                            colorIndex = 2;
                            if (this.entities[ammo + 16] != 0) {
                                // While grabbing, walking left keeps facing right, so the player
                                // backs away pulling the object.
                                this.entities[ammo + 4] = 1;
                            }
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
                    if (drawX + moveSpeed < 1280 && tileMap[(drawX + moveSpeed) / 20][tileY] < 3) {
                        cellType = drawY - tileY * 20;
                        if (tileMap[tileX][tileY] != 2 || cellType >= 13) {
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
                    cellType = tileMap[tileX][(drawY - 2) / 20];
                    currentCell = tileMap[tileX][tileY];
                    // Horizontal offset inside the tile; climbing needs it between 3 and 17, and x
                    // is then snapped to the tile centre (tileX * 20 + 10).
                    deltaY2 = Math.abs(drawX / 20 * 20 - drawX);

                    if (cellType > 0 && deltaY2 > 2 && deltaY2 < 18 && currentCell > 1 && this.entities[ammo + 16] == 0) {
                        this.entities[ammo + 0] = (short) (tileX * 20 + 10);
                        this.entities[ammo + 4] = 3;
                        this.entities[ammo + 1] -= 2;

                        spriteIndex = this.entities[ammo + 14];
                        // Restarts the climb cycle if the frame lies outside [start, end + 1],
                        // then wraps past the end, so the frame stays in the climb range.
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

                    // Portal tiles hold 3 to 6. A portal two tiles wide is entered when x is 6 to
                    // 30 pixels past its left tile; otherwise x must be more than 5 pixels into
                    // the tile.
                    if (portalMap[tileX][tileY] >= 3 && portalMap[tileX][tileY] <= 6) {
                        canMove = false;
                        if (tileX - 1 >= 0 && portalMap[tileX - 1][tileY] >= 3 && portalMap[tileX - 1][tileY] <= 6) {
                            cellType = drawX - (tileX - 1) * 20;
                            if (cellType > 5 && cellType < 31) {
                                canMove = true;
                            }
                        } else {
                            cellType = drawX - tileX * 20;
                            if (cellType > 5) canMove = true;
                        }
                        if (this.entities[ammo + 16] == 0 && canMove) {
                            // State 14 holds the hurt pose for 3 ticks (field 7) before state 11
                            // teleports.
                            this.entities[ammo + 7] = 3;
                            this.entities[ammo + 10] = 14;
                        }
                    }
                }

                // 攻击、下
                if (inputDirection == 3 || actionCode == 49 || actionCode == 51) {
                    if ((this.entities[ammo + 29] & 0x2) == 0 && inputDirection == 3) {
                        cellType = tileMap[tileX][(drawY + 2) / 20];
                        deltaY2 = Math.abs(drawX / 20 * 20 - drawX);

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

                    if (bombCount2 > 0 && this.entities[ammo + 12] == 0 && this.entities[ammo + 16] == 0) {
                        if (actionCode != 49 && actionCode != 51) {
                            // The bomb attack needs no held lever, a sideways facing, canBoost set
                            // and a free slot in 65..73; the break then skips the action-button
                            // code for this tick.
                            if (this.entities[ammo + 15] == 0 && this.entities[ammo + 4] != 3
                                    && canBoost != 0 && findFreeEntitySlot(50, 57) != -1) {
                                canMove = false;
                                if (facing == 1 && drawX + 20 < 1280 && tileMap[(drawX + 20) / 20][tileY] < 4) {
                                    canMove = true;
                                }
                                if (facing == 2 && drawX - 20 > 0 && tileMap[(drawX - 20) / 20][tileY] < 4) {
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
                            actionCode = 0;

                            foundIndex = findFreeEntitySlot(65, 73);
                            if (foundIndex != -1) {
                                // Writes go through bulletSlot, not foundIndex, so bulletSlot must
                                // hold the record base of the slot just found.
                                this.entities[bulletSlot + 0] = (short) drawX;
                                this.entities[bulletSlot + 1] = (short) (drawY - 6);
                                this.entities[bulletSlot + 4] = (short) facing;

                                this.entities[bulletSlot + 9] = this.entities[ammo + 9];
                                this.entities[bulletSlot + 3] = 2;
                                this.entities[bulletSlot + 27] = 49;
                                // Thrown bombs get -1 here, while state 10 stores 3 per tick that
                                // down was held.
                                this.entities[bulletSlot + 11] = -1;
                                // 15-tick cooldown; no bomb starts while field 12 is above 0.
                                this.entities[ammo + 12] = 15;

                                bombCount2--;
                            }
                        }
                    }
                } // 攻击、下

                // 以上均为按键输入
                if (inputDirection == 0 && this.entities[ammo + 4] != 3) {
                    // With no direction and not facing front, the frame resets to climbSpeed, used
                    // here as the standing frame.
                    this.entities[ammo + 14] = climbSpeed;
                }

                if (exitRequested) {
                    foundIndex = findCollidingEntity(49, 48, 48);
                    // findCollidingEntity gives 0 for no match, so slot 0 is never acted on here.
                    if (foundIndex != 0) {
                        this.entities[(foundIndex << 5) + 4] = (short) facing;
                    }
                    actedFlag = 0;

                    // 拉机关
                    if (this.entities[ammo + 15] == 0 && this.entities[ammo + 16] == 0) {
                        this.entities[ammo + 2] = climbSpeed;

                        foundIndex = findCollidingEntity(49, 24, 29);
                        if (foundIndex != 0) {
                            slotBase = foundIndex << 5;

                            // Levers 24..29 in state 1 whose field 15 is not 91 can be taken. A
                            // lever linked to another slot has that slot's back-link cleared
                            // first, then lever and player point at each other through field 15.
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
                        // Dropping works only on tiles below 4. Dropped onto one of slots 21..23,
                        // the lever and that slot are linked both ways through field 15.
                        if (tileMap[tileX][tileY] < 4) {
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
                        if (this.entities[ammo + 16] == 0 && facing == 1 && actedFlag == 0) {

                            // Grabbing one of slots 21..23 needs facing right, health above 0, the
                            // same y, x within 16 pixels left of the object and an open tile 13
                            // pixels ahead.
                            for (int slot = 21; slot <= 23; slot++) {
                                slotBase = slot << 5;

                                if (this.entities[ammo + 5] != 0 && drawY == this.entities[slotBase + 1]
                                        && drawX > this.entities[slotBase + 0] - 16 && drawX < this.entities[slotBase + 0]
                                        && drawX + 13 < 1280 && tileMap[(drawX + 13) / 20][tileY] < 4) {
                                    this.entities[ammo + 16] = (short) slot;
                                    actedFlag = 1;
                                    break;
                                }
                            }
                        }

                        // With nothing else done this tick, the button releases a grabbed object.
                        if (this.entities[ammo + 16] != 0 && actedFlag == 0) {
                            this.entities[ammo + 16] = 0;
                            actedFlag = 1;
                        }
                    }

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
                        // Integer division: level 9 adds 4 + 2 = 6 bombs.
                        bombCount2 += 4 + currentLevel / 4;

                        this.entities[(foundIndex << 5) + 28] = 1;
                        actedFlag = 1;
                    }

                    // 发射
                    if (actedFlag == 0 && facing != 3 && ammoCount != 0 && coinCount > 0) {
                        // Shooting needs nothing else done this tick, a sideways facing, ammoCount
                        // set and coins left; each shot costs ammoCost coins, clamped at 0. Field
                        // 22 is a 3-tick cooldown shared by both shots, fields 19 and 20 each
                        // shot's own 12-tick cooldown.
                        if (this.entities[ammo + 19] <= 0 && this.entities[ammo + 22] <= 0 && drawX > 5) {
                            canMove = false;
                            // Math.min keeps the column within 0..63 at the right edge.
                            if (facing == 1 && tileMap[Math.min(63, (drawX + 10) / 20)][tileY] < 4) {
                                canMove = true;
                            }
                            if (facing == 2 && tileMap[(drawX - 10) / 20][tileY] < 4) {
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
                                    this.entities[ammo + 19] = 12;
                                    this.entities[ammo + 11] = 14;
                                }
                            }
                        }
                        // Needs hasShield set. The first shot sets field 22, so both shots never
                        // fire in the same tick.
                        if (hasShield == 1 && this.entities[ammo + 20] <= 0 && this.entities[ammo + 22] <= 0
                                && tileX > 0) {
                            canMove = false;
                            if (facing == 1 && tileMap[Math.min(63, (drawX + 20) / 20)][tileY] < 4) {
                                canMove = true;
                            }
                            if (facing == 2 && tileMap[(drawX - 20) / 20][tileY] < 4) {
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
                // Post-decrement: the 30-tick timer is tested before it counts down, so the life
                // is lost on the 31st tick.
                if (this.entities[ammo + 23]-- == 0) {
                    // 生命值消耗
                    this.entities[ammo + 8]--;
                    this.entities[ammo + 16] = 0;
                    this.entities[ammo + 15] = 0;
                    this.entities[ammo + 11] = 0;

                    hasShield = 0;

                    // Bombs are halved on each death.
                    bombCount2 >>= 1;

                    // Level 3 gives 65 coins.
                    coinCount = (short) (50 + currentLevel * 5);

                    // Clears extraOffset+14..29 and +30..45; the other shared entries are kept.
                    for (loopIndex = 0; loopIndex <= 15; loopIndex++) {
                        this.entities[extraOffset + 14 + loopIndex] = this.entities[extraOffset + 30 + loopIndex] = 0;
                    }

                    if (this.entities[ammo + 8] <= 0) {
                        // 进入游戏结束状态
                        this.entities[ammo + 10] = 5;
                        break;
                    }
                    // Returns rather than breaks so the checks after the switch do not run on the
                    // tick the player is put back into state 0.
                    this.entities[ammo + 10] = 0;
                    return;
                }
                break;
            case 3: // 落地
                this.entities[ammo + 14] += animStep2;
                // The landing ends only when the frame equals typeData[hitCount + 11] exactly, so
                // the start frame plus steps of animStep2 must reach that value.
                if (this.entities[ammo + 14] == typeData[hitCount + 11]) {
                    if (facing == 3) {
                        this.entities[ammo + 4] = 1;
                    }
                    this.entities[ammo + 10] = 1;
                }
                break;
            case 5: // 游戏结束
                if (drawY >= 240) {
                    this.entities[ammo + 14] = 0;
                }
                isLoading = true;
                break;
            case 6:
                this.entities[ammo + 14] -= animStep2;
                if (this.entities[ammo + 14] < typeData[hitCount + 30]) {
                    this.entities[ammo + 14] = climbSpeed;
                    this.entities[ammo + 10] = 1;
                }
                break;
            case 7: // 死亡下落
                // The death fall passes through tiles below 4, while the normal fall stops on tile
                // 2 and up.
                cellType = tileMap[tileX][(drawY + 1) / 20];
                if (cellType < 4) {
                    loopIndex = 1;
                    while (loopIndex <= 6) {
                        if (cellType < 4) {
                            this.entities[ammo + 1]++;
                            cellType = tileMap[tileX][(this.entities[ammo + 1] + 1) / 20];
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
            case 8:
                // Starts the same 30-tick timer used when falling out of the map.
                this.entities[ammo + 23] = 30;
                this.entities[ammo + 10] = 2;
                break;
            case 9:
                this.entities[ammo + 14] += animStep2;
                if (this.entities[ammo + 14] > typeData[hitCount + 31]) {
                    this.entities[ammo + 14] = typeData[hitCount + 31];
                    // Fields 25/26 hold the destination in tiles.
                    this.entities[ammo + 0] = (short) (this.entities[ammo + 25] * 20);
                    this.entities[ammo + 1] = (short) (this.entities[ammo + 26] * 20);
                    if (this.entities[ammo + 4] == 3) {
                        this.entities[ammo + 4] = 1;
                    }
                    updateCamera(0, 0, 0, this.entities[ammo + 0],
                            this.entities[ammo + 1], true);

                    // State 6 plays the frames backwards down to typeData[hitCount + 30], the
                    // start used by state 16, then returns to state 1.
                    this.entities[ammo + 10] = 6;
                }
                break;
            case 10: // 攻击状态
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
                        // A longer down-hold gives a larger value: 5 ticks held gives 15.
                        this.entities[bulletSlot + 11] = (short) (this.entities[ammo + 13] * 3);

                        bombCount2--;
                        this.entities[ammo + 10] = 12;
                    }
                }
                break;
            case 11: // 传送到目标位置
                cellType = portalMap[tileX][tileY];
                // Portal values 3..6 select offsets 0, 2, 4, 6 into the destination pairs stored
                // from idleSprite.
                deltaY2 = (cellType - 3) * 2;
                tileX = this.entities[idleSprite + deltaY2 + 0];
                tileY = this.entities[idleSprite + deltaY2 + 1];

                this.entities[ammo + 0] = (short) (tileX * 20);
                // Adding 19 puts the feet on the last pixel of the destination tile.
                this.entities[ammo + 1] = (short) (tileY * 20 + 19);
                updateCamera(0, 0, 0, this.entities[ammo + 0],
                        this.entities[ammo + 1], true);

                this.entities[ammo + 14] = centerX;
                this.entities[ammo + 7] = 3;
                this.entities[ammo + 10] = 15;
                break;
            case 12:
                this.entities[ammo + 14] += animStep2;
                if (this.entities[ammo + 14] == typeData[hitCount + 9]) {
                    this.entities[ammo + 10] = 1;
                }
                break;
            case 13:
                // Pre-decrement from the 1 set on a hit, so state 13 lasts exactly one tick.
                if (--this.entities[ammo + 6] == 0) {
                    this.entities[ammo + 10] = 1;
                }
                break;
            case 14:
                this.entities[ammo + 14] = hurtFrame;
                if (--this.entities[ammo + 7] == 0) {
                    this.entities[ammo + 10] = 11;
                }
                break;
            case 15:
                if (--this.entities[ammo + 7] == 0) {
                    this.entities[ammo + 10] = 1;
                    this.entities[ammo + 14] = climbSpeed;
                }
                break;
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
            // Only states 0 and 1 switch to the death fall; other states keep running with health
            // at zero.
            if (facing != 2 && facing != 1) {
                this.entities[ammo + 14] = typeData[hitCount + 12];
            } else {
                this.entities[ammo + 14] = typeData[hitCount + 4];
            }
            this.entities[ammo + 16] = 0;
            this.entities[ammo + 15] = 0;
            this.entities[ammo + 10] = 7;
        }

        if (this.entities[ammo + 27] != 0) {
            this.entities[ammo + 27] = 0;

            // A hit outside state 1 is cleared without effect.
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

        // Drawn frame is base frame plus overlay; the blink below may replace it with 0.
        this.entities[ammo + 2] = (short) (this.entities[ammo + 14] + this.entities[ammo + 11]);

        // 无敌时间内闪烁
        if (this.entities[ammo + 30] > 0 && this.entities[ammo + 10] == 1) {
            this.entities[ammo + 30]--;
            // Ticks with animStep2 non-zero hide the player, which gives the blink.
            if (animStep2 != 0) {
                this.entities[ammo + 2] = 0;
            }
        }

        // Cooldowns count down after all uses, so one set to 12 this tick reads 11 at the next
        // tick's check.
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
}
