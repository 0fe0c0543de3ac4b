import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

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

    public volatile Thread gameThread;
    public byte mode;
    public Random random = new Random();
    public Image bufferImage2;
    public static boolean needsRedraw;
    public int tick;
    public static int difficulty2;
    public static int hitCount2;
    public static int blinkTimer;
    public static byte currentLevel;
    public int tileX = 0;
    public int tileY = 0;

    // 以下为每帧临时计算变量（缓存局部值避免重复读取）
    public int drawX;
    public int moveStep;
    public int drawY;
    public int otherY;
    public int cellType;
    public int deltaY2;
    public int ammo;
    public int slotBase;
    public int spriteIndex;
    public int facing;
    public int hitCount;
    public int actedFlag;
    public int typeId;
    public int foundIndex;
    public int bulletSlot;
    public int animStep2;
    public int playerX;
    public int playerY;
    public int endTimer;
    public int lastPixelX;
    public int cursorRow;
    public int distX;
    public int distY;
    public int playerOffset;
    public short moveStep2;
    public static boolean canMove;

    // =====================================================================
    //  地图数据（按列优先：tileFlags[col][row]）
    // =====================================================================
    private byte[][] tileFlags  = new byte[MAP_COLS][MAP_ROWS + 1];
    private short[][] tileIds    = new short[MAP_COLS][MAP_ROWS];
    private byte[][]  blockMap    = new byte[MAP_COLS][MAP_ROWS];
    private byte[][]  tileFlags2 = new byte[MAP_COLS][MAP_ROWS];
    /**
     * Slide steps for knockback, one per tick. They add up to 33 px.
     */
    public static byte[] moveSteps = {5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 1, 1, 1};
    public short keyTile;
    public byte colorOffsetB;
    /**
     * Per-type tables of 20 entries are indexed by typeId.
     */
    public byte[] itemTypes = {0, 0, 11, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] itemCounts = {0, 0, 15, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public short[] frameTable = {0, 0, 105, 181, 216, 0, 0, 0, 0, 242, 0, 0, 0, 0, 0, 194, 168, 0, 233, 0};
    public byte[] attackRange = {0, 0, 4, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0};
    public byte[] chaseRangeTable = {0, 0, 100, 0, 120, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 22, 13, 0, 0, 0};
    public short[] attackFrame2 = {0, 0, 116, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public short[] approachFrame = {0, 0, 129, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] damageTable2 = {0, 0, 25, 15, 5, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 5, 5, 0, 110, 0};
    public short[] enemyHealth = {0, 0, 124, 191, 240, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 210, 179, 0, 0, 0};
    public short[] attackFrameTable = {0, 0, 125, 192, 241, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 211, 180, 0, 0, 0};
    public short[] effectId = {0, 0, 55, 20, 90, 0, 0, 0, 0, 80, 0, 0, 0, 0, 0, 85, 30, 0, 200, 0};
    public byte[] effectParam = {0, 0, 1, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 3, 0};

    // 实体数据：每个实体占 32 个 short 槽位
    public short[] entities = new short[miscBase + 108];
    public short[] typeData = new short[704];
    public final short idleSprite = miscBase;
    public final short aliveCountSlot = (short) (miscBase + 10);
    public final short capturedFlagSlot = (short) (miscBase + 11);
    public final short batSprite = (short) (miscBase + 104);
    public static byte[] spriteHeight = new byte[288];
    public short playerBase = 1568;

    /**
     * Runs one tick for enemy slots 32 to 47. Empty slots (type 0) are skipped.
     */
    private void updateEnemies() {
        // ---- 更新所有敌人实体（槽位 32~47）----
        for (int i = 32; i <= 47; i++) {
            // Each entity owns 32 shorts starting at slot << 5, so slot 32 starts at 1024. Offsets
            // used here: 0 x, 1 y, 2 frame, 3 type (0 = empty slot), 4 facing, 5 HP, 6 and 7
            // timers, 8 respawns left, 10 state, 14 saved frame, 17/18 spawn position, 19 attack
            // cooldown, 27 last attacker slot, 28 slide index, 29 flag bits, 30 countdown, 31
            // target slot.
            ammo = i << 5;
            typeId = entities[ammo + 3];
            if (typeId == 0) continue;   // 空槽跳过

            // 缓存常用量，减少重复读取
            drawX     = entities[ammo + 0];
            drawY     = entities[ammo + 1];
            // Tile coordinates from the tick-start position. Later moves refresh them only where
            // noted.
            tileX  = drawX / TILE_SIZE;
            tileY  = drawY / TILE_SIZE;
            // Start of this type's 32-entry row in typeData. Type 2 starts at 64. The 704 entries
            // hold rows for types 0 to 21.
            hitCount = typeId << 5;
            facing = entities[ammo + 4];
            // The per-type speed is reloaded every tick, so the 1.5x boost below never builds up.
            moveStep2 = typeData[hitCount + 25];
            // 判断是否以玩家为目标
            canMove = true;
            // 1536 = 48 << 5, the base of slot 48. The player base 1568 = 49 << 5.
            slotBase = 1536;
            // Slot 48 becomes the target only while it has HP and this enemy's target (offset 31)
            // is 48. With type flag 4, the enemy still goes for the player when more than 3 are
            // alive and it already touches the player, or when the captured flag is set.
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
                // Writing 49 makes the player stick as the target until a hit from slot 48 writes
                // 48 back.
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

                // State is kept in offset 10: 0 init, 2 spawn blink, 1 active, 4 and 5 hit, 6 to
                // 10 dying, 3 waiting to respawn, 11 and 12 teleport, 13 to 15 attack, 16 block
                // placement.
                case 0: // INIT — 刷新出场
                    entities[ammo + 5] = typeData[hitCount + 26]; // 最大HP
                    // 随机面朝方向（-1=随机）
                    if (entities[ammo + 4] != -1) {
                        entities[ammo + 4] = 2; // 默认朝左
                    } else {
                        // Math.abs(Integer.MIN_VALUE) stays negative, but its remainder by 2 is 0,
                        // so the result is always 1 or 2.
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
                    // Post-decrement: a count of N lets the slot pass INIT N times. When it is
                    // already 0 or less, the slot is cleared instead of respawning.
                    if (entities[ammo + 8]-- <= 0) {
                        clearEntity(i);
                        break;
                    }
                    entities[ammo + 27] = 0;
                    // The 40-tick countdown set above is consumed by state 2.
                    entities[ammo + 10] = 2;  // → BORN
                    break;

                case 1: // ACTIVE — 核心 AI
                    // 攻击冷却
                    if (entities[ammo + 19] > 0) entities[ammo + 19]--;

                    // Contact damage against slot 48 and the player, and the stomp checks, run
                    // only while animStep2 is zero. The other branch handles slots 24 to 29.
                    if (animStep2 == 0) {
                        foundIndex = findCollidingEntity(i, 48, 49);
                        // Damage applies only to a target in state 1 with countdown 0, so targets
                        // that are spawning or already hit are skipped.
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
                            // Stomp from below while climbing up: within 6 px horizontally, and
                            // more than half the sprite height apart vertically. Both sides lose
                            // HP, and bit 4 of offset 29 records it for case 5.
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
                        foundIndex = findCollidingEntity(i, 24, 29);
                        if (foundIndex != 0) {
                            slotBase = foundIndex << 5;
                            moveStep = entities[slotBase + 0] / TILE_SIZE;
                            otherY = (entities[slotBase + 1] + 1) / TILE_SIZE;
                            // Slots 24 to 29 with offset 15 at 0: if one is above an enemy that is
                            // climbing, and its cell is not solid, the enemy takes 80 damage.
                            // Otherwise that slot is marked as hit by this enemy.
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
                        // The attacker's slot becomes the target, so only a hit from slot 48 turns
                        // the targeting at the top toward slot 48 next tick.
                        entities[ammo + 31] = entities[ammo + 27];
                        entities[ammo + 10] = 4;
                        break;
                    }
                    // Teleport needs a pad value 3 to 6 in tileFlags2 and a far target. It is
                    // skipped for types with flag 0x1000.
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
                    // Bit 2 in offset 29 holds the enemy on its idle frame, with no gravity or
                    // movement.
                    if ((entities[ammo + 29] & 2) != 0) {
                        entities[ammo + 2] = frameTable[typeId];
                    } else {
                        // ---- 地形更新（重力/地面检测） ----
                        cellType = tileFlags[tileX][(drawY + 1) / TILE_SIZE];
                        // Cell values 0 and 1 count as air for gravity. Walking needs a front cell
                        // below 3, and 4 blocks every check below.
                        if (cellType < 2) {  // 在空气中
                            spriteIndex = 1;
                            // Falls at most 6 px per tick and stops on the first cell that is 2 or
                            // higher.
                            while (spriteIndex <= 6) {
                                if (cellType < 2) {
                                    entities[ammo + 1]++;  // 每 tick 下落 1px
                                    cellType = tileFlags[tileX][(entities[ammo + 1] + 1) / TILE_SIZE];
                                }
                                spriteIndex++;
                            }
                            tileY = (entities[ammo + 1] + 1) / TILE_SIZE;
                            if (tileFlags[tileX][tileY] <= 1 && tileY != 12) {
                                // The enemy is still in the air and inside the map, so this goes
                                // to the next enemy. Its state is kept and the fall goes on next
                                // tick.
                                continue;
                            }
                            if (tileY != 12 && entities[ammo + 5] > 0) {
                                // 着陆，恢复行走帧
                                entities[ammo + 2] = typeData[hitCount];
                                // Landing ends a descent by turning right.
                                if (facing == FACING_DOWN) entities[ammo + 4] = FACING_RIGHT;
                                continue;
                            }
                            // 掉出地图底部，死亡处理
                            entities[ammo + 30] = typeData[hitCount + 15];
                            entities[ammo + 10] = 3;
                            continue;
                        }

                        // Block placement needs pad 10 and two free neighbours. tileX - 1 and
                        // tileX + 1 are read without a range check.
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

                        // No attack while on cooldown, while the target has offset 15 set, or
                        // while the target has no HP.
                        if ((typeData[hitCount + 19] & 0x4000) == 0
                                && entities[ammo + 19] == 0
                                && entities[playerOffset + 15] == 0
                                && entities[playerOffset + 5] > 0) {
                            // Melee types (flag 0x100) attack only when they face the target on
                            // almost the same row.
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
                                // canMove is reused as a local flag: it is set only if the next
                                // cell toward the target is not solid.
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
                            // The probe point is 6 px ahead. The front cell must be below 3, and
                            // the cell under the front foot must be above 1, so the enemy does not
                            // walk off a ledge.
                            cellType = (drawX + (8 - 2)) / TILE_SIZE;
                            // 前方没有方块，可以移动
                            if (drawX + (8 - 2) < MAP_COLS * TILE_SIZE
                                    && tileFlags[cellType][tileY] < 3
                                    && tileFlags[cellType][(entities[ammo + 1] + 1) / TILE_SIZE] > 1) {
                                // Flag 0x800 avoids blockMap value 1 ahead. The enemy turns back
                                // if the cell behind is free, and otherwise it idles.
                                if ((typeData[hitCount + 19] & 0x800) != 0
                                        && tileX + 1 < MAP_COLS
                                        && blockMap[tileX + 1][tileY] == 1) {
                                    // 尝试后退
                                    if (tileX - 1 > 0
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
                                    // Speed becomes 1.5x using integers: 4 becomes 6, 3 becomes 4.
                                    moveStep2 += moveStep2 >> 1;
                                }
                                // 正常右移
                                entities[ammo + 0] += moveStep2;
                                // 边界反转
                                if (entities[ammo + 0] > MAP_COLS * TILE_SIZE) {
                                    // Past 1280 px (64 * 20) the step is undone and the enemy
                                    // turns.
                                    entities[ammo + 0] -= moveStep2;
                                    entities[ammo + 4] = FACING_LEFT;
                                }
                                // 动画循环
                                entities[ammo + 6]++;
                                // Each frame lasts typeData+20 ticks. Frames cycle from typeData+0
                                // to +1.
                                if (entities[ammo + 6] >= typeData[hitCount + 20]) {
                                    entities[ammo + 6] = 0;
                                    entities[ammo + 2]++;
                                    if (entities[ammo + 2] > typeData[hitCount + 1]) {
                                        entities[ammo + 2] = typeData[hitCount];
                                    }
                                }
                                // The turn-back toward a target behind only happens when
                                // difficulty2 is 1.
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
                                    // x and tile column are refreshed after the step. facing is
                                    // still the tick-start value, so a turn set here moves the
                                    // enemy only from next tick.
                                    drawX = entities[ammo + 0];
                                    tileX = drawX / TILE_SIZE;
                                    cellType = drawX - tileX * TILE_SIZE;
                                    // The climb decision is made only while x lies in pixels 8 to
                                    // 11 of its tile.
                                    if (cellType >= 8 && cellType <= 11) {
                                        actedFlag = 0;
                                        // A non-solid cell under the foot offers a descent. It is
                                        // taken at once if the target is lower and close in x.
                                        endTimer = tileFlags[tileX][(entities[ammo + 1] + 1) / TILE_SIZE];
                                        if (endTimer < 4) {
                                            if (drawY < cursorRow
                                                    && (drawX == lastPixelX || distX < 50)) {
                                                entities[ammo + 4] = FACING_DOWN;
                                            } else {
                                                actedFlag = FACING_DOWN;
                                            }
                                        } else {
                                            // A value of 2 above the foot offers a climb up.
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
                                        // An offered direction is used only if blinkTimer equals
                                        // it, or is 1 or 2, and then facing becomes blinkTimer.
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

                                // Unlike the right side, there is no difficulty2 test here, and
                                // the limits are 160, below 5 and 40 to 80.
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
                            entities[ammo + 2] += animStep2;
                            // 动画帧范围检查
                            spriteIndex = entities[ammo + 2];
                            if (spriteIndex < typeData[hitCount + 2]
                                    || spriteIndex > typeData[hitCount + 3]) {
                                spriteIndex = typeData[hitCount + 2];
                            }
                            entities[ammo + 2] = (short)spriteIndex;
                            // The climb steps by 2, so y % 20 == 19 can only match while y is odd.
                            // A 1 px gravity step flips the parity.
                            entities[ammo + 1] -= 2;
                            drawY = entities[ammo + 1];
                            tileY = drawY / TILE_SIZE;
                            endTimer = tileFlags[tileX][tileY];
                            cellType = drawY - (drawY / TILE_SIZE) * TILE_SIZE;
                            // The check runs on the tick the bottom pixel enters a new tile. Value
                            // 1 leaves the ladder sideways, and value 2 may turn using blinkTimer.
                            if (cellType == TILE_SIZE - 1) {
                                if (endTimer == 1) {
                                    if (distY < 20 && distX < 120 + hitCount2) {
                                        if (drawX >= lastPixelX) entities[ammo + 4] = FACING_LEFT;
                                        // When the x values are equal, both tests pass and right
                                        // wins.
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
                            // The descent can only end at a cell of value 2. A cell of 3 below
                            // copies blinkTimer into facing unchanged.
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
                    // The frame switches between the idle frame and 0 following animStep2, which
                    // makes the spawn blink.
                    if (animStep2 != 0) {
                        entities[ammo + 2] = frameTable[typeId];
                    } else {
                        entities[ammo + 2] = 0;
                    }
                    // Counts down the 40 ticks from INIT. Only the exact value 0 moves on to
                    // ACTIVE.
                    entities[ammo + 30]--;
                    if (entities[ammo + 30] == 0) {
                        // 出场完成，恢复行走帧
                        entities[ammo + 2] = typeData[hitCount];
                        entities[ammo + 10] = 1;
                    }
                    break;

                case 3: // DEAD — 死亡倒计时
                    entities[ammo + 2] = 0;
                    // After the countdown the slot returns to state 0, which respawns it and uses
                    // up one count at offset 8. A start value of 0 or less never reaches 0 here.
                    entities[ammo + 30]--;
                    if (entities[ammo + 30] == 0) {
                        entities[ammo + 10] = 0;
                    }
                    break;

                case 4: // 受击：恢复保存的动画帧
                    // Puts back the frame saved when the hit was taken and waits in state 5 for
                    // landing.
                    entities[ammo + 2] = entities[ammo + 14];
                    entities[ammo + 10] = 5;
                    break;

                case 5: // 受击后等待落地再决定方向
                    canMove = true;
                    // While climbing, the enemy drops up to 6 px per tick through cells below 4.
                    // It leaves this state only once it stands on a cell of 4 or more.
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
                        if (entities[ammo + 5] <= 0) {
                            entities[ammo + 2] = typeData[hitCount + 4]; // 死亡帧
                            entities[ammo + 10] = 6;
                            // 切换为击飞死亡
                            if ((typeData[hitCount + 19] & 0x20) != 0
                                    && (facing == FACING_RIGHT || facing == FACING_LEFT)
                                    && entities[ammo + 5] != -999) {
                                // An HP of exactly -999 keeps the in-place death and blocks the
                                // knockback.
                                entities[ammo + 10] = 7;
                            }
                        } else {
                            // Thresholds use integer division. With a max HP of 100, the cut-offs
                            // are 25 and 50.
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
                                        // Clears only bit 4, the stomp mark set in case 1.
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
                            // Offset 27 is cleared only for survivors. The dying states still read
                            // it for the attacker slot.
                            entities[ammo + 27] = 0;
                        }
                    }
                    break;

                case 6: // 原地死亡动画
                    // The counter must equal typeData+21 exactly, so each frame lasts that value
                    // plus 1 ticks.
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
                    // Offset 27 still holds the killer's slot, because case 5 does not clear it on
                    // death.
                    slotBase = entities[ammo + 27] << 5;
                    moveStep = entities[slotBase + 0];
                    if (drawX > moveStep) entities[ammo + 4] = FACING_LEFT;
                    if (drawX < moveStep) entities[ammo + 4] = FACING_RIGHT;
                    // The cached facing is refreshed because case 8 runs in this same tick and
                    // reads it to pick the flight direction.
                    facing = entities[ammo + 4];
                    entities[ammo + 28] = 0;
                    entities[ammo + 6] = 10;   // 飞出计时
                    entities[ammo + 10] = 8;
                // Case 7 has no break on purpose: it sets up the knockback and falls straight into
                // case 8, so the first flight step happens in the same tick.
                case 8: // 击飞移动
                    // 死亡动画帧
                    if (entities[ammo + 7] == typeData[hitCount + 21]) {
                        entities[ammo + 7] = 0;
                        if (entities[ammo + 2] < typeData[hitCount + 5]) {
                            entities[ammo + 2]++;
                        }
                    } else { entities[ammo + 7]++; }
                    entities[ammo + 6]--;
                    // 计算飞出方向（与朝向相反）
                    if (facing == FACING_RIGHT) cellType = -6;
                    if (facing == FACING_LEFT) cellType = 6;
                    drawX = entities[ammo + 0];
                    // 撞墙或到达地图边缘
                    if (tileFlags[(drawX + cellType) / TILE_SIZE][entities[ammo + 1] / TILE_SIZE] == 4
                            || (drawX / TILE_SIZE) == 0 || (drawX / TILE_SIZE) == MAP_COLS - 1) {
                        // A solid cell (4) just ahead, or standing in column 0 or 63, ends the
                        // flight at once and cancels the slide.
                        entities[ammo + 6] = 0;
                        entities[ammo + 28] = -1;
                    }
                    // 每tick移动距离递减
                    if (entities[ammo + 6] <= 0) {
                        // The slide uses moveSteps one entry per tick and then stops:
                        // 5+5+4+4+3+3+2+2+1+1+1+1+1 = 33 px. An index of -1 means a wall was hit
                        // and there is no slide.
                        if (entities[ammo + 28] != -1 && entities[ammo + 28] < moveSteps.length) {
                            if (facing == FACING_RIGHT) entities[ammo + 0] -= moveSteps[entities[ammo + 28]];
                            if (facing == FACING_LEFT) entities[ammo + 0] += moveSteps[entities[ammo + 28]];
                            entities[ammo + 28]++;
                        }
                        drawX = entities[ammo + 0];
                        // 下落，落地后进入 DYING_FALL
                        for (int f2 = 1; f2 <= 8; f2++) {
                            // Falls up to 8 px per tick while inside the map and over a cell below
                            // 4. The first blocked step ends the knockback in state 10.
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
                    // The left-facing sprite comes from attackFrameTable, all others from
                    // enemyHealth. A value of 0 means no effect.
                    spriteIndex = attackFrameTable[typeId];
                    if (facing != FACING_LEFT) spriteIndex = enemyHealth[typeId];
                    // Effects and spawns only happen inside the map. A cell of 1 or less under the
                    // foot counts as not grounded.
                    if (drawY + 1 < MAP_ROWS * TILE_SIZE) {
                        canMove = true;
                        if (tileFlags[drawX / TILE_SIZE][(drawY + 1) / TILE_SIZE] <= 1)
                            canMove = false;
                        if (spriteIndex != 0 && canMove)
                            addEffect(drawX, drawY, spriteIndex, false);
                        // Kills by slot 48 skip the sprite spawn and updateEntities.
                        if (entities[ammo + 27] != 48) {
                            if (canMove)
                                spawnOrMoveSprites(true, (short)drawX, (short)drawY);
                            updateEntities((short)drawX, (short)(drawY - 2), (short)effectParam[typeId]);
                        }
                    }
                    // 加分
                    addScore(effectId[typeId]);
                    // Score and the kill count go up even when the enemy died below the map.
                    entities[batSprite]++;
                    entities[ammo + 30] = typeData[hitCount + 15];
                    entities[ammo + 10] = 3;
                    break;

                case 11: // 传送：消失后移到配对位置
                    if (--entities[ammo + 7] == 0) {
                        cellType = tileFlags2[tileX][tileY];
                        // Pads 3 to 6 map to pairs in the misc block: value 5 gives offset 4, so
                        // the destination tile is read from idleSprite + 4 and + 5.
                        deltaY2 = (cellType - 3) << 1;
                        tileX = entities[idleSprite + deltaY2 + 0];
                        tileY = entities[idleSprite + deltaY2 + 1];
                        entities[ammo + 0] = (short) (tileX * TILE_SIZE);
                        // y becomes the bottom pixel row of the tile (tile * 20 + 19). That keeps
                        // y odd, which the climb checks rely on.
                        entities[ammo + 1] = (short) (tileY * TILE_SIZE + TILE_SIZE - 1);
                        entities[ammo + 2]  = approachFrame[typeId];
                        entities[ammo + 7] = 5;
                        entities[ammo + 10] = 12;
                    }
                    break;

                case 12: // 传送后出现
                    if (--entities[ammo + 7] == 0) {
                        // On reappearing, the enemy faces a nearby target. Otherwise difficulty2 +
                        // 1 is used, so 0 gives right.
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
                    if ((typeData[hitCount + 19] & 0x10) != 0) {
                        entities[ammo + 2] = typeData[hitCount + 10]; // 攻击起始帧
                    }
                    entities[ammo + 10] = 14;

                case 14: // 攻击动画中
                    canMove = false;
                    if ((typeData[hitCount + 19] & 0x10) != 0) {
                        // The attack goes off only when the frame reaches typeData+11 exactly, so
                        // the start frame at +10 must be below it.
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
                        // Cooldown starts when the attack goes off. Without flag 0x10 that is
                        // immediate, and the enemy returns to ACTIVE.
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
                            // A result of -1 means no free slot in 65 to 73, and nothing is fired.
                            if (foundIndex != -1) {
                                // The muzzle offset is mirrored when facing left. Type 2 fires 11
                                // px ahead and 15 px above its y.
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
                    entities[ammo + 2] += animStep2;
                    // The frame must land exactly on typeData+13 to count as one cycle. Seven
                    // cycles pass before the block is placed.
                    if (entities[ammo + 2] == typeData[hitCount + 13]) {
                        // 动画循环
                        entities[ammo + 2] = typeData[hitCount + 12];
                        if (--entities[ammo + 6] == 0) {
                            // 附近有其他实体时不生成
                            canMove = true;
                            // Any slot from 21 to 49, other than this one, within 30 px in x stops
                            // the block from being placed.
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
                                // The cell becomes solid (4) and gets a new tile, and the map is
                                // marked for redraw.
                                tileIds[tileX][tileY] = keyTile;
                                tileFlags[tileX][tileY] = 4;
                                tileFlags2[tileX][tileY] = (byte)(11 + colorOffsetB);
                                needsRedraw = true;

                                // The enemy now stands inside the solid cell it made, so it steps
                                // one full tile toward the target side, or the other way if that
                                // side is blocked.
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
                            // Returns to ACTIVE whether or not the block was placed.
                            entities[ammo + 10] = 1;
                        }
                    }
                    break;
            }
        }

        // Cleared once after the loop, so every enemy in this pass reads the same value.
        entities[capturedFlagSlot] = 0;
    }
}
