import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: entity table, per-frame update routines for wanderers, guards,
// shooters and the level logic, plus helpers for effects and scoring.
public final class GameScreen extends GameCanvas implements Runnable
{

    public volatile Thread gameThread;
    public byte mode;
    public static boolean needsRedraw;
    public int tick;
    private static byte bonusLevel = 9;
    public static int blinkTimer;
    public static int animTimer;
    public static byte currentLevel;
    public String currentMessage;
    public String[] messages = new String[12];
    public int keyStates;
    public int actionCode;
    public int playerSlot;
    public int tileX = 0;
    public int tileY = 0;
    public int drawX;
    public int moveStep;
    public int drawY;
    public int otherY;
    public int cellType;
    public int ammo;
    public int slotBase;
    public int spriteIndex;
    public int facing;
    public int loopIndex;
    public int hitCount;
    public int foundIndex;
    public int bulletSlot;
    public int animStep2;
    public int playerX;
    public int playerY;
    public int lastPixelX;
    public int cursorRow;
    public int distX;
    public int distY;
    public static boolean canMove;
    private byte[][] tileFlags = new byte[64][13];
    private short[][] tileIds = new short[64][12];
    public static long lastTickTime;
    public static long frameMillis;
    public static byte[] jumpHeights = new byte[] {5, 15, 15, 25, 25, 35};
    public static byte[] enemyDelays = new byte[] {7, 12, 3, 12, 3, 7};
    public short baseIndex2 = 2944;
    // Each entity occupies 32 consecutive shorts (slot index << 5).
    public short[] entities = new short[baseIndex2 + 108];
    public short[] typeData = new short[704];
    public final short aliveCountSlot = (short)(baseIndex2 + 10);
    public final short capturedFlagSlot = (short)(baseIndex2 + 11);
    public final short fallSprite = (short)(baseIndex2 + 12);
    public final short doorSlot = (short)(baseIndex2 + 58);
    public final short deadSprite = (short)(baseIndex2 + 59);
    public final short doorY = (short)(baseIndex2 + 60);
    public final short bombSprite = (short)(baseIndex2 + 61);
    public final short chestSprite = (short)(baseIndex2 + 84);
    public final short bonusFlag = (short)(baseIndex2 + 85);
    public final short keySlot = (short)(baseIndex2 + 105);
    public static byte pendingTile;
    public static short[] channelPitch = new short[21];
    public static short[] channelVolume = new short[21];
    public static short[] channelPan = new short[21];
    public static short[] channelTimer = new short[21];
    public short playerBase = 1568;
    public static int lastScore;
    public static short bonusPoints = 0;
    public static boolean levelDone = false;
    public static byte hintCount;

    private void updateWanderers()
    {
	hitCount = 160;
	for(int index = 21; index <= 23; index++)
	{
	    ammo = index << 5;
	    if(entities[ammo + 3] != 0)
	    {
		canMove = false;
		switch(entities[ammo + 10])
		{
		// No break: a new wanderer is initialised and then handled as state 1 in the same frame.
		case 0:
		    entities[ammo + 5] = 70;
		    entities[ammo + 2] = typeData[hitCount + 0];
		    entities[ammo + 10] = 1;

		case 1:
		    if((entities[ammo + 29] & 2) != 0)
		    {
			// Snaps x to the centre of its 20-pixel tile, e.g. 47 becomes 40 + 10 = 50.
			entities[ammo + 0] = (short)(entities[ammo + 0] / 20 * 20 + 10);
			canMove = true;
		    } else
		    {
			// The 1280 bound (64 columns of 20 pixels) is tested first so the tileFlags lookup
			// never goes past column 63.
			if(entities[ammo + 0] + 7 >= 1280 || tileFlags[(entities[ammo + 0] + 7) / 20][entities[ammo + 1] / 20] == 4)
			{
			    entities[ammo + 0] = (short)(entities[ammo + 0] / 20 * 20 + 10);
			    canMove = true;
			}
			cellType = tileFlags[entities[ammo + 0] / 20][(entities[ammo + 1] + 1) / 20];
			// Support below is under 2, so the wanderer starts falling and both carry links to it
			// are dropped first.
			if(cellType < 2)
			{
			    spriteIndex = entities[playerBase + 16];
			    if(spriteIndex == index)
				entities[playerBase + 16] = 0;
			    if(entities[ammo + 15] == index)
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
		    // Falls at most 6 pixels per frame, testing collisions against slots 32..47 after
		    // every pixel.
		    for(spriteIndex = 1; spriteIndex <= 6; spriteIndex++)
		    {
			// The y + 1 < 240 bound (12 rows of 20 pixels) is tested before indexing tileFlags by
			// row.
			if(entities[ammo + 1] + 1 < 240 && tileFlags[tileX][(entities[ammo + 1] + 1) / 20] < 3)
			{
			    entities[ammo + 1]++;
			    foundIndex = findCollidingEntity(index, 32, 47);
			    if(foundIndex != 0)
			    {
				slotBase = foundIndex << 5;
				// Only an entity below the wanderer is hit: it records the wanderer in word 27 and
				// loses 250 from word 5.
				if(entities[ammo + 1] < entities[slotBase + 1])
				{
				    entities[slotBase + 27] = (short)index;
				    entities[slotBase + 5] -= 250;
				}
			    }
			    continue;
			}
			// A wanderer stopped inside the field lands in state 3, while one that reaches the
			// bottom edge is removed.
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
		// Word 5 starts at 70. Once it is not positive, the wanderer is released from the player
		// and goes to state 3.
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
			// While carried (player word 16 == this slot), the wanderer is pinned 13 pixels right
			// of the player. It animates only when x differs from last frame's x in word 19.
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
	hitCount = 192;
	for(loopIndex = 24; loopIndex <= 29; loopIndex++)
	{
	    ammo = loopIndex << 5;
	    if(entities[ammo + 3] != 0)
	    {
		// Bit 0 of word 29 is cleared each frame and set again only in state 1. updateGameLogic
		// treats the bit as "guard can be captured".
		entities[ammo + 29] &= 0xfffe;
		switch(entities[ammo + 10])
		{
		// No break: state 0 initialises and falls straight into state 1.
		case 0:
		    entities[ammo + 2] = typeData[hitCount];
		    entities[ammo + 10] = 1;

		case 1:
		    entities[ammo + 29] |= 1;
		    if(entities[ammo + 15] != 0)
		    {
			slotBase = entities[ammo + 15] << 5;
			// A link is kept only while the other slot points back at this guard. A one-sided link
			// resets the guard to state 0.
			if(entities[slotBase + 15] == loopIndex)
			{
			    // Slot 49 is the player (49 << 5 == playerBase), so the guard follows the player's
			    // position.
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
			    // Word 27 set by a falling wanderer only sends the guard to respawn if it has
			    // moved off its home spot (words 17/18).
			    if(entities[ammo + 0] != entities[ammo + 17] || entities[ammo + 1] != entities[ammo + 18])
				entities[ammo + 10] = 2;
			}
		    }
		    break;

		case 2:
		    entities[ammo + 2] = typeData[hitCount + 3];
		    entities[ammo + 10] = 3;
		    break;

		case 3:
		    entities[ammo + 2] += animStep2;
		    if(entities[ammo + 2] > typeData[hitCount + 4])
		    {
			// Restores the home position recorded in words 17/18 before the second animation pass.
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
		// Post-increment: the counter runs 0..35 and is reset once it reaches 36, a 36-frame
		// cycle. Frames animate only during the first 20 of it.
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
	if(entities[baseIndex2 + 52] == 1)
	{
	    drawX = entities[baseIndex2 + 53] * 20;
	    drawY = entities[baseIndex2 + 54] * 20;
	    lastPixelX = playerX;
	    cursorRow = playerY;
	    distX = Math.abs(drawX - lastPixelX);
	    distY = Math.abs(drawY - cursorRow);
	    // The player is inside the 60-pixel box on both axes, so word 5 drops by 10 every frame
	    // spent there while word 30 is 0.
	    if(distX < 60 && distY < 60 && entities[playerBase + 30] == 0)
	    {
		entities[playerBase + 5] -= 10;
		entities[playerBase + 27] = -1;
	    }
	    if(entities[99] != 0)
		entities[98] = typeData[608];
	}
	if(entities[doorSlot] != 0)
	{
	    tileX = playerX / 20;
	    tileY = playerY / 20;
	    if(tileX == entities[deadSprite] && tileY == entities[doorY])
		levelDone = true;
	}
	ammo = 448;
	if(entities[ammo + 3] != 0)
	{
	    switch(entities[ammo + 10])
	    {
	    // No break: the setup runs once and then the state-1 animation and the pickup check run in
	    // the same frame.
	    case 0:
		tileX = entities[baseIndex2 + 49];
		tileY = entities[baseIndex2 + 50];
		// Converts the tile to pixels, e.g. tile (3, 5) gives (80, 119).
		entities[ammo + 0] = (short)(tileX * 20 + 20);
		entities[ammo + 1] = (short)(tileY * 20 + 19);
		entities[ammo + 2] = 141;
		entities[ammo + 10] = 1;
		if(pendingTile > 0)
		{
		    // Writes a 2x2 tile block into rows tileY - 1 and tileY. This needs tileY >= 1 and
		    // tileX + 1 <= 63.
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
		    // Starts a wall-clock countdown of 59 seconds in word 22.
		    lastTickTime = System.currentTimeMillis();
		}
		entities[chestSprite] = 1;
		// Every active slot in 32..47 gets word 27 set to 14 and word 5 set to -999.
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
		frameMillis = System.currentTimeMillis();
		// Counts down by real time, not frames, once per elapsed second. At zero it zeroes player
		// words 5 and 8 each second.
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
	    loopIndex = entities[aliveCountSlot];
	    if(entities[ammo + 3] != 0)
	    {
		switch(entities[ammo + 10])
		{
		case 0:
		    // Probes one guard slot (24..29) per frame, cycling through them via word 19.
		    facing = 24 + entities[ammo + 19];
		    slotBase = facing << 5;
		    if((entities[slotBase + 29] & 1) != 0 && entities[slotBase + 15] == 0)
		    {
			drawX = entities[slotBase + 0];
			// Capture needs the guard within 60 pixels of captor x + 20 and on the same y.
			cellType = Math.abs(drawX - (entities[ammo + 0] + 20));
			if(cellType < 60)
			{
			    drawY = entities[slotBase + 1];
			    if(drawY == entities[ammo + 1])
			    {
				// Word 21 becomes the step direction toward captor x + jumpHeights[count]. When x
				// is already equal, the previous direction is kept.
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
			// jumpHeights and enemyDelays are indexed by the count saved at capture (word 20), so
			// the range is 0..5 for these 6-entry tables.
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
			    // The sixth capture activates slot 14 and removes the captor.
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
				    // Shows the number still needed, e.g. 6 - 4 = 2 followed by messages[3].
				    currentMessage = (new StringBuffer()).append(6 - entities[aliveCountSlot]).append(messages[3]).toString();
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
	    // Reserved effects go to channel 13 + the captured count, after the 13 shared channels.
	    // The count is 0..7 for the 21-entry arrays. updateEffects only visits 0..12, so the timer
	    // of 1 set here is never decremented there.
	    int slot = 13 + entities[aliveCountSlot];
	    channelPitch[slot] = (short)x;
	    channelVolume[slot] = (short)y;
	    channelPan[slot] = (short)type;
	    channelTimer[slot] = 1;
	    return;
	}
    }

    /**
     * Decrements only one shared channel per call, round-robin, with bonusPoints as the cursor.
     * Each timer drops once every 13 calls, so 200 lasts 2600 calls.
     */
    private static void updateEffects()
    {
	if(channelTimer[bonusPoints] > 0)
	    channelTimer[bonusPoints]--;
	bonusPoints++;
	if(bonusPoints > 12)
	    bonusPoints = 0;
    }

    /**
     * Thresholds are checked in hintCount order, so one call grants at most one award even if the
     * score jumps past several. canMove is only a scratch flag here.
     */
    private void addScore(short points)
    {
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
}
