import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public volatile Thread gameThread;
    public byte state;
    public static boolean needsRedraw;
    public int tickCount;
    public int layerX;
    public int layerY;
    public static int hitCount;
    public static int hitCount2;
    public String currentMessage;
    public String[] messages = new String[12];
    public static byte difficulty;
    public int tempA = 0;
    public int tempB = 0;
    public int posX;
    public int posY;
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
    public int foundIndex;
    public int bulletSlot;
    public int stopCount;
    public static boolean canMove;

    // Tile grid: 64 columns by 12 rows, 20 pixels per tile
    private byte[][] tileTypes = new byte[64][13];
    private short[][] tileData = new short[64][12];
    private byte[][] tileFlags = new byte[64][12];
    private byte[][] tileFlags2 = new byte[64][12];

    public short animStride = 10;
    private short[] frameDataA = new short[animCount * animStride];
    private short[] frameData = new short[effectCount * effectStride];

    /**
     * Drift of a thrown walker after its straight flight, one entry per tick, 33 pixels in all.
     */
    public static byte[] moveSteps = {5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 1, 1, 1};
    public static short playerSpeed = 57;
    public static short floorY = 60;
    public static short spawnStep = 1;
    public static short maxTime = 500;
    public static short spawnKind = 2;
    /**
     * Both are field offsets inside a bomb record: 19 counts fuse ticks and 27 holds the source.
     */
    public static byte hudRow = 19;
    public static byte dropOffset = 27;

    public short keyTile;
    public byte exitTile;

    public short[] effectId = {0, 0, 55, 20, 90, 0, 0, 0, 0, 80, 0, 0, 0, 0, 0, 85, 30, 0, 200, 0};

    // Every entity owns a record of 32 shorts
    public short[] entities = new short[baseIndex2 + 108];
    public short[] typeData = new short[704];

    public final short fallSprite = (short) (baseIndex2 + 12);
    public final short bombSprite = (short) (baseIndex2 + 61);
    public final short coinSprite = (short) (baseIndex2 + 62);
    public final short goalY = (short) (baseIndex2 + 63);
    public final short doorSprite = (short) (baseIndex2 + 64);
    public final short spikeSprite = (short) (baseIndex2 + 65);
    public final short checkpointXSlot = (short) (baseIndex2 + 66);
    public final short checkpointYSlot = (short) (baseIndex2 + 67);
    public final short altXSlot = (short) (baseIndex2 + 68);
    public final short altYSlot = (short) (baseIndex2 + 69);
    public final short enemyBSprite = (short) (baseIndex2 + 70);
    public final short gridXSlot = (short) (baseIndex2 + 71);
    public final short gridYSlot = (short) (baseIndex2 + 72);
    public final short idxDelay = (short) (baseIndex2 + 73);
    public final short fireSprite = (short) (baseIndex2 + 74);
    public final short gateY = (short) (baseIndex2 + 75);
    public final short leverSlot = (short) (baseIndex2 + 76);
    public final short leverY = (short) (baseIndex2 + 77);
    public final short bonusXSlot = (short) (baseIndex2 + 78);
    public final short bonusYSlot = (short) (baseIndex2 + 79);
    public final short bonusActiveSlot = (short) (baseIndex2 + 80);

    public static short[] paletteColors = new short[150];
    public short bossTimer;

    // Sprite dimensions and clip offsets, indexed by frame number
    public static byte[] spriteWidth = new byte[288];
    public static byte[] spriteHeight = new byte[288];
    public static byte[] clipOffsetX = new byte[288];
    public static byte[] clipOffsetY = new byte[288];

    public short playerBase = 1568;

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

    // Returns the first entity in [cat_min, cat_max] whose box overlaps the given entity, or 0
    private int findCollidingEntity(int index, int cat_min, int cat_max) {
        // Records are 32 shorts, so index << 5 is the record start. A record with frame 0 never
        // collides, and touching edges count as overlap. Index 0 cannot be reported, since 0 means
        // no hit. All results go into shared fields that every call overwrites.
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
        // Also sets bulletSlot to the record start; callers write through it only when the result
        // is not -1. A slot is free when field 3 is 0. The record is not cleared here, so fields a
        // caller leaves unwritten keep their old values, which are zero after clearEntity.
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
        // Zeroing field 3 frees the slot, and zeroing field 10 restarts its state at 0 when the
        // slot is reused.
        int base = index * 32;
        for (int i = 0; i < 32; i++) {
            entities[base++] = 0;
        }
    }

    private void updateWalkers() {
        // Walker slots are 65 to 73. Field 10 is the state: 0 set up, 1 move, 2 remove on the next
        // tick.
        for (int j = 65; j <= 73; j++) {
            basePtr = j << 5;
            entityKind = entities[basePtr + 3];
            if (entityKind != 0) {
                baseTemp = entityKind * animStride;
                moveDir = entities[basePtr + 4];
                switch (entities[basePtr + 10]) {
                    case 0:
                        if (entities[basePtr + 11] == 0) {
                            // A nonzero field 11 set before the first tick is kept; only 0 takes
                            // the default from field 8.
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
                        // The frame advances every field 4 + 1 ticks. Direction 2 loops over
                        // frames field 0 to field 1; other directions loop over field 2 to field
                        // 3.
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
                                entities[basePtr + 11]--;
                                if (moveDir == 2) {
                                    dummyTemp = -dummyTemp;
                                }
                                posX = entities[basePtr + 0];
                                // Looks one step ahead. Leaving the 64-column map or meeting a
                                // solid tile (type 4) ends the straight flight at once and cancels
                                // the drift, so the object drops where it is.
                                if (posX + dummyTemp < 0 || (posX + dummyTemp) / 20 > 63 || tileTypes[(posX + dummyTemp) / 20][entities[basePtr + 1] / 20] == 4) {
                                    entities[basePtr + 11] = 0;
                                    entities[basePtr + 12] = -1;
                                }
                            }
                            // While the flight counter is positive the object only moves sideways
                            // this tick. Drifting and falling start once the counter reaches 0.
                            if (entities[basePtr + 11] > 0) {
                                entities[basePtr + 0] += dummyTemp;
                                break;
                            }
                            // After the straight flight, field 12 indexes moveSteps to drift
                            // forward a shrinking distance. It starts at 0 from clearEntity, and
                            // either -1 or reaching 13 ends the drift.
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
                            while (step <= 6) {
                                // Falls at most 6 pixels per tick, one pixel at a time, so it
                                // cannot pass a solid row. The check y + 1 < 240 keeps it inside
                                // 12 rows of 20 pixels.
                                if (entities[basePtr + 1] + 1 < 240 && tileTypes[posX / 20][(entities[basePtr + 1] + 1) / 20] < 4) {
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
                        // A non-thrown walker moves for the ticks in field 11 and ends early once
                        // x leaves 0 to 1279, the 64 × 20 pixel map width.
                        if (--entities[basePtr + 11] > 0 && entities[basePtr + 0] >= 0 && entities[basePtr + 0] < 1280) {
                            break;
                        }
                        entities[basePtr + 10] = 2;
                        break;
                    case 2:
                        // continue skips the hit tests, because the record was just zeroed.
                        clearEntity(j);
                        continue;
                    default:
                        break;
                }
                int hit = 0;
                tempA = entities[basePtr + 0] / 20;
                tempB = entities[basePtr + 1] / 20;
                if (tempA < 64 && tileTypes[tempA][tempB] == 4) {
                    hit = 1;
                    dummyTemp = tileData[tempA][tempB];
                    // A nonzero paletteColors entry is the graphic that replaces this one when
                    // hit; zero leaves the tile unchanged.
                    if (paletteColors[dummyTemp] != 0) {
                        tileData[tempA][tempB] = paletteColors[dummyTemp];
                        needsRedraw = true;
                    }
                    if (entities[basePtr + 9] == 1) {
                        // coinSprite/goalY and doorSprite/spikeSprite hold a tile column and row.
                        // The hit counts only while the player is in state 1; the player then gets
                        // fields 25 and 26 from the stored pair and state 16.
                        if (tempA == entities[coinSprite] && tempB == entities[goalY]) {
                            if (entities[playerBase + 10] == 1) {
                                entities[playerBase + 25] = entities[checkpointXSlot];
                                entities[playerBase + 26] = entities[checkpointYSlot];
                                entities[playerBase + 10] = 16;
                                tileData[tempA][tempB] = bossTimer;
                                entities[enemyBSprite] = 1;
                                entities[idxDelay] = 10;
                                entities[gridXSlot] = (short) tempA;
                                entities[gridYSlot] = (short) tempB;
                                needsRedraw = true;
                            }
                        } else if (tempA == entities[doorSprite] && tempB == entities[spikeSprite] && entities[playerBase + 10] == 1) {
                            entities[playerBase + 25] = entities[altXSlot];
                            entities[playerBase + 26] = entities[altYSlot];
                            entities[playerBase + 10] = 16;
                            tileData[tempA][tempB] = bossTimer;
                            entities[enemyBSprite] = 1;
                            entities[idxDelay] = 10;
                            entities[gridXSlot] = (short) tempA;
                            entities[gridYSlot] = (short) tempB;
                            needsRedraw = true;
                        }
                    }
                    dummyTemp = tileFlags2[tempA][tempB];
                    // Values of 11 or more store a hidden graphic plus 11, so flag 15 reveals
                    // graphic 4. The tile then becomes type 0, no longer solid.
                    if (dummyTemp >= 11) {
                        // hidden tile revealed
                        tileFlags2[tempA][tempB] = 0;
                        dummyTempB = tileData[tempA][tempB];
                        // On difficulty 2, a key tile leaves flag 10 behind, even though its
                        // graphic is replaced below.
                        if (difficulty == 2 && dummyTempB == keyTile) {
                            tileFlags2[tempA][tempB] = 10;
                        }
                        tileData[tempA][tempB] = (short) (dummyTemp - 11);
                        tileTypes[tempA][tempB] = 0;
                        needsRedraw = true;
                    } else if (dummyTemp == 7) {
                        tileData[tempA][tempB] = bossTimer;
                        tileFlags2[tempA][tempB] = 0;
                        foundIndex = findFreeEntitySlot(58, 64);
                        if (foundIndex != -1) {
                            entities[bulletSlot + 28] = 4;
                            entities[bulletSlot + 3] = -1;
                            // Places the entity at the left edge of the tile stored at
                            // fireSprite/gateY, on that row's bottom pixel: column 3, row 5 gives
                            // x 60, y 119.
                            posX = entities[fireSprite] * 20;
                            posY = entities[gateY] * 20 + 19;
                            entities[bulletSlot + 0] = (short) posX;
                            entities[bulletSlot + 1] = (short) posY;
                            entities[bombSprite] = 1;
                            entities[fallSprite] = 35;
                            currentMessage = messages[1];
                        }
                        needsRedraw = true;
                    } else if (dummyTemp == 8) {
                        tileData[tempA][tempB] = bossTimer;
                        tileFlags2[tempA][tempB] = 0;
                        tileTypes[entities[leverSlot]][entities[leverY]] = 0;
                        tileData[entities[leverSlot]][entities[leverY]] = (short) exitTile;
                        needsRedraw = true;
                        entities[bombSprite] = 1;
                        entities[fallSprite] = 35;
                        currentMessage = messages[2];
                    } else if (dummyTemp == 9) {
                        tileData[tempA][tempB] = bossTimer;
                        tileFlags2[tempA][tempB] = 0;
                        entities[bonusActiveSlot] = 1;
                        entities[bonusXSlot] = (short) posX;
                        entities[bonusYSlot] = (short) posY;
                        needsRedraw = true;
                        fillScreen(effectId[15]);
                        entities[bombSprite] = 1;
                        entities[fallSprite] = 35;
                        currentMessage = messages[5];
                    }
                }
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
                        // Field 30 must be 0 for any damage, and entities in state 16 are not
                        // damaged by walkers.
                        if (entities[basePtr2 + 30] == 0 && entities[basePtr2 + 10] != 16) {
                            entities[basePtr2 + 5] -= frameDataA[baseTemp + 6];
                            entities[basePtr2 + 27] = entities[basePtr + 27];
                            hit = 1;
                        }
                    }
                }
                if (hit == 0) {
                    foundIndex = findCollidingEntity((byte) j, 65, 73);
                    // The scan covers this walker's own slot, and its box always overlaps itself,
                    // so the result is never above j. Only a lower-numbered walker can be removed
                    // here; a result equal to j means no other walker was found.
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
        for (int projPtr = 74; projPtr <= 81; projPtr++) {
            basePtr = projPtr << 5;
            if (entities[basePtr + 3] != 0) {
                // Effect records here are 4 shorts: first frame, last frame, ticks per frame minus
                // one, and damage. Kind 3 therefore starts at index 12.
                baseTemp = entities[basePtr + 3] << 2;
                switch (entities[basePtr + 10]) {
                    // Damage is dealt only on the first tick; the rest of the animation is
                    // harmless.
                    case 0:
                        entities[basePtr + 2] = frameData[baseTemp + 0];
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
                                    // Unlike walker hits, the source recorded here is this
                                    // effect's own slot, not the thrower's field 27.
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
        for (int projPtr = 50; projPtr <= 57; projPtr++) {
            basePtr = projPtr << 5;
            if (entities[basePtr + 3] != 0) {
                switch (entities[basePtr + 10]) {
                    case 0:
                        // Bomb frames cycle from 57 to 60 (playerSpeed to floorY), changing every
                        // spawnStep + 1 = 2 ticks.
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
                tileFlags[entities[basePtr + 0] / 20][entities[basePtr + 1] / 20] = 1;
                // explodes when its timer runs out or something touches it
                canMove = false;
                // The fuse is field 19, counted once per tick. The bomb explodes when it reaches
                // 500, or on touching slots 32 to 47 or 30 to 31.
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
                    // The explosion is effect kind 2 and carries the source kept in field 27. With
                    // no free effect slot, the bomb still disappears.
                    foundIndex = findFreeEntitySlot(74, 81);
                    if (foundIndex != -1) {
                        entities[bulletSlot + 0] = entities[basePtr + 0];
                        entities[bulletSlot + 1] = entities[basePtr + 1];
                        entities[bulletSlot + 9] = entities[basePtr + 9];
                        entities[bulletSlot + 3] = spawnKind;
                        entities[bulletSlot + 27] = entities[basePtr + dropOffset];
                    }
                    tileFlags[entities[basePtr + 0] / 20][entities[basePtr + 1] / 20] = 0;
                    tileFlags[entities[basePtr + 0] / 20][entities[basePtr + 1] / 20] = 0;
                    clearEntity(projPtr);
                }
                entities[basePtr + hudRow]++;
            }
        }
    }

    private void updatePlatforms() {
        // 224 is 7 << 5, the typeData record of type 7. Field 0 is the base frame, 2 the wait
        // ticks at a stop, 3 the speed and 4 the width in pixels.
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
                        tileFlags[tempA][tempB] = 2;
                        stopCount = 0;
                        tempDataA = 0;
                        while (tempDataA < 12) {
                            if (tileFlags[tempA][tempDataA] == 2) {
                                // Stops are stored from field 21 in row order, leaving room for 11
                                // in fields 21 to 31. Field 11 becomes the index of the starting
                                // row and field 12 the last index.
                                entities[basePtr + 21 + stopCount] = (short) tempDataA;
                                if (tempB == tempDataA) {
                                    entities[basePtr + 11] = (short) stopCount;
                                }
                                stopCount++;
                            }
                            tempDataA++;
                        }
                        entities[basePtr + 12] = (short) (stopCount - 1);
                        // With difficulty 1 the platform uses the base frame; each higher level
                        // adds one.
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
                    // Riders are the player record (1568 = 49 × 32), slots 21 to 23 with nonzero
                    // field 5, and slots 32 to 47 with positive field 5 whose typeData record has
                    // bit 0x400 set in field 19.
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
}
