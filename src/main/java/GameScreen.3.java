import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public volatile Thread gameThread;
    public Graphics graphics;
    public Graphics bufferGraphics2;
    public Graphics[] bufferGraphics = new Graphics[2];
    public Image bufferImage = null;
    public Image spriteSheet = null;
    public Image[] bufferImages = {null, null};
    public static Image background;
    public static Image spareImage;
    public static Image storedImage;
    public static Image downArrowImage;
    public Image bgImage;
    public Image cursorImage;
    public static boolean needsRedraw;
    private static int screenWidth;
    private static int screenHeight;
    private static int tileSize;
    public int viewWidth;
    public int viewHeight;
    public int offsetX;
    public int offsetY;
    public int hudWidth;
    public int hudHeight;
    private static byte nextState = 0;
    private static byte gameState2 = 0;
    private static byte exitFlag;
    private static byte hitFlag;
    private static byte animStep;
    private static byte bonusLevel = 9;
    public static int difficulty2;
    public static int hitCount2;
    public static int blinkTimer;
    public static int frameCounter;
    public static byte currentLevel;
    public static byte bossCode;
    public String label;
    public String currentChar;
    public String currentMessage;
    public String[] messages = new String[12];
    public static byte difficulty;
    public int fallSpriteSlot;
    public int actionCode;
    public int playerSlot;
    public int bulletCount;
    private static boolean exitRequested;
    private static byte savedState;
    public int gridX = 0;
    public int gridY = 0;
    public int drawX;
    public int drawY;
    public int attackPower;
    public int defense;
    public int expPoints;
    public int cellType;
    public int barHeight;
    public int spriteIndex;
    public int loopIndex;
    public int hitCount;
    public int drawWidth;
    public int charIndex;
    public int animStep2;
    public short maxHealth;
    public short animIndex2;
    private byte[][] tileFlags = new byte[64][13];
    private short[][] tileIds = new short[64][12];
    public short keyTile;
    public byte colorOffsetA;
    public byte colorOffsetB;
    public byte exitTile;
    public short[] entities = new short[flagBase + 108];
    public short[] typeData = new short[704];
    public final short messageTimerIndex = (short) (flagBase + 12);
    public final short messageFlagIndex = (short) (flagBase + 61);
    public final short fallSprite = (short) (flagBase + 70);
    public final short gridXSlot = (short) (flagBase + 71);
    public final short gridYSlot = (short) (flagBase + 72);
    public final short idxDelay = (short) (flagBase + 73);
    public final short bonusFlag = (short) (flagBase + 85);
    public final short barrelSprite = (short) (flagBase + 86);
    public final short idxAnimTick = (short) (flagBase + 87);
    public final short dialogFlagIndex = (short) (flagBase + 88);
    public final short ghostSprite = (short) (flagBase + 101);
    public final short idxWarnTimer = (short) (flagBase + 102);
    public final short idxDanger = (short) (flagBase + 103);
    public static short[] paletteColors = new short[150];
    public static byte pendingTile;
    public short bossCounter;
    public short bossTimer;
    public byte[] difficultyMap = {0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 0, 0};
    public static short[] channelTimer = new short[21];
    public static short[] spriteOffsetX = new short[288];
    public static short[] spriteOffsetY = new short[288];
    public static byte[] spriteWidth = new byte[288];
    public static byte[] spriteHeight = new byte[288];
    public static short[] hudPosX = {8, 28, 39, 56, 0, 0, 76, 93, 106, 160};
    public static short[] hudPosY = {3, 5, 5, 5, 0, 0, 3, 5, 1, 5};
    public static short[] spriteId = {86, 0, 0, 0, 75, 0, 212, 0, 88, 0};
    public static int[] hudCache = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static short[] hudWidths = {10, 5, 22, 22, 5, 5, 10, 13, 25, 0};
    public static short[] hudHeights = {11, 8, 8, 8, 8, 8, 15, 7, 16, 8};
    public short playerBase = 1568;
    public static byte currentMenu;
    public int[] highScores = {55000, 40100, 35510, 400, 130};
    public int digitWidth;
    public int digitValue;
    public static byte playerLives;
    public static byte ammoCount;
    public static byte canBoost;
    public static byte hasShield;
    public static short projectileType = 1;
    public static short bombCount2;
    public static short coinCount;
    public static int lastScore;
    public static short bonusPoints = 0;
    public static boolean levelDone = false;
    public static boolean gameOver2 = false;
    public static byte hintCount;
    public static boolean isLoading = false;
    public static boolean isSaving = false;

    private void resetState() {
        loopIndex = 0;
        while (loopIndex <= entities.length - 1) {
            entities[loopIndex] = 0;
            loopIndex++;
        }

        loopIndex = 0;
        // -2 makes every HUD slot differ from its cache, forcing all of them to redraw.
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

    /**
     * The clip is set to the rectangle, and it stays set for later drawing on this Graphics.
     */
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

    private void updateGameState() {
        // The states run as plain ifs in sequence, so a state that sets the next one falls
        // straight into it on the same call. 0 resets the run and moves to 1, 1 is the intro, 2
        // loads the level, and 3 plays.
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

        if (gameState2 == 2) {
            resetState();

            levelDone = false;
            isLoading = false;
            // The level number indexes difficultyMap, so currentLevel must stay within 0..11. For
            // difficulty 0 neither branch runs and loadLevel is not called here.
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

                // This runs after loadLevel, so it reads the tile ids as they stand after loading.
                // It marks tiles 59, 61 and 62 with flag 4.
                for (drawY = 0; drawY < 12; ++drawY) {
                    for (drawX = 0; drawX < 64; ++drawX) {
                        cellType = tileIds[drawX][drawY];
                        if (cellType == 59 || cellType == 61 || cellType == 62) {
                            tileFlags[drawX][drawY] = 4;
                        }
                    }
                }

            }

            // A failed allocation is swallowed, leaving whatever the buffer slots held before.
            try {
                bufferImages[0] = Image.createImage(viewWidth, tileSize * 20);
                bufferGraphics[0] = bufferImages[0].getGraphics();
                bufferImages[1] = Image.createImage(viewWidth, tileSize * 20);
                bufferGraphics[1] = bufferImages[1].getGraphics();
            } catch (Exception ex) {
            }

            gameState2 = 3;
        }

        if (gameState2 == 3) {
            // cellType is reused as the constant 1, which bulletCount is compared against to open
            // or act on the pause dialog.
            cellType = 1;
            // While the dialog is open no updates run. Choice 0 closes it and repaints the whole
            // screen and HUD. Choice 1 ends the run through isSaving.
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
                if (bulletCount == cellType && !isLoading) {// Open - Pause
                    entities[dialogFlagIndex] = 1;
                    currentMenu = 0;
                }

                // The penalty for the coin danger state costs all coins and 40 player health. Both
                // changes reach the HUD through its cache checks.
                if (entities[idxDanger] == 1) {
                    if (actionCode == 42) {
                        actionCode = 0;
                        explodeNearbySprites();
                        entities[idxDanger] = 0;
                        coinCount = 0;
                        entities[playerBase + 5] -= 40;
                    }
                }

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
                // The HUD is drawn after every update so it shows this frame's values.
                drawHud(false);

                // The delay counts down once per frame. At zero the tile at the stored grid cell
                // becomes bossCounter, and a redraw is requested.
                if (entities[fallSprite] != 0) {
                    if (entities[idxDelay] == 0) {// Time for falling sprite
                        entities[fallSprite] = 0;
                        gridX = entities[gridXSlot];
                        gridY = entities[gridYSlot];
                        tileIds[gridX][gridY] = bossCounter;
                        needsRedraw = true;
                    } else {// Do not fall sprite yet
                        --entities[idxDelay];
                    }
                }

                // The animation advances once every 9 frames, as the tick runs 0..8. It ends after
                // step 20 with animIndex2 = -1, which differs from hudCache[0] and so redraws HUD
                // slot 0.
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

                // Lives carry over from the player entity. Finishing bonusLevel (9) ends the run;
                // any other level advances and returns to the intro state.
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
                        animStep = nextState;
                        nextState = 10;
                    }
                }
            }

            // Shows messages[0] for 35 ticks and keeps doing so each frame until exitRequested
            // ends the run.
            if (isLoading) {
                entities[messageFlagIndex] = 1;
                currentMessage = messages[0];
                entities[messageTimerIndex] = 35;
                if (exitRequested) {
                    isSaving = true;
                }
            }

            if (isSaving) {
                isSaving = false;
                // bossCode keeps the highest level reached.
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
                // Returning to state 0 makes the next call start a fresh run.
                gameState2 = 0;
                // The next screen is 9 after completing the bonus level and 2 otherwise. It
                // becomes 3 when a run ended through isLoading beats the lowest high score,
                // highScores[4].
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
     * Only the first slot whose cached value differs is redrawn on each call, so after resetState
     * sets every cache entry to -2 the HUD catches up one slot per frame. Each branch records the
     * new value before drawing, and the block at the end copies that one slot to the screen.
     */
    private void drawHud(boolean fullRedraw) {
        if (fullRedraw) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(bgImage, offsetX, offsetY, 20);
            drawX = 0;
            drawY = offsetY + 16;
            graphics.drawImage(downArrowImage, drawX, drawY, 20);
        }

        cellType = -1;
        bufferGraphics2.setClip(0, 0, hudWidth, hudHeight);
        // The coin gauge is clamped to 200 and drawn in steps of 50: above 150 gives 4 bars, above
        // 100 gives 3, above 50 gives 2, otherwise 1. Four bars of width 2 at a pitch of 3 span
        // exactly the 11 pixels blanked first.
        if (hudCache[3] != coinCount) {
            hudCache[3] = coinCount;
            cellType = 3;
            drawX = hudPosX[3];
            drawY = hudPosY[3];
            bufferGraphics2.setColor(2365981);
            bufferGraphics2.fillRect(drawX, drawY, 11, 6);
            if (coinCount > 0) {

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
                // Above 175 (3*50+25) the bar turns red and danger is raised once, arming the
                // warning timer. The gameplay loop clears it when actionCode 42 arrives. Dropping
                // to 175 or less clears the flag, but only when a positive count is redrawn.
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
            // Bombs are capped at 44 and drawn as two digits.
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
            // Health bars are quarters of the type's maximum, read at typeData[type*32 + 26]. For
            // example, max 100 and health 60 give quarter 25, and 60 > 50 gives 3 bars. If the
            // maximum is under 4 the quarter is 0, so any positive health shows 4 bars.
            if (entities[playerBase + 5] > 0) {
                attackPower = entities[playerBase + 5];
                hitCount = entities[playerBase + 3] << 5;
                maxHealth = typeData[hitCount + 26];
                // Bars use the unclamped value, but the cache already holds it. The clamped value
                // therefore differs on the next call and is redrawn then.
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
            // Only one digit slot is available, so values above 9 display as 9.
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
            if (hasShield == 0) {
                drawX += 7;
                drawY += 1;
                spriteIndex = 87;
            }
            // Redraws the slot's backing from cursorImage at x 106, slot 8's position, before
            // drawing the item on top. With no shield the slot uses sprite 87, shifted by (7, 1).
            bufferGraphics2.drawImage(cursorImage, 106, 0, 20);
            if (ammoCount != 0) {
                // Clipping to the sprite's size and shifting the sheet by the sprite's offset
                // shows only that sprite's cell.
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
            // With no boost, sprite 160 is drawn instead.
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
            // A value of 0 or less shows sprite 86. A positive value blanks the slot with the same
            // fill used by the other slots.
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

        // Copies just the changed slot's rectangle to the screen. The clip limits drawing to that
        // slot, and subtracting hudPos puts the image's origin at x 0, y offsetY.
        if (cellType != -1) {
            drawX = hudPosX[cellType] + 0;
            drawY = hudPosY[cellType] + offsetY;
            barHeight = hudHeights[cellType];
            drawWidth = hudWidths[cellType];
            graphics.setClip(drawX, drawY, drawWidth, barHeight);
            graphics.drawImage(bgImage, drawX - hudPosX[cellType], drawY - hudPosY[cellType], 20);
        }
    }

    // Draws a number right-aligned in digitSlot places using the digit sprites starting at spriteBase
    private void drawNumber(int x, int y, int spriteBase, int spacing, int value, Graphics graphics, boolean fillBackground, int digitSlot) {
        // Negative values are shown as 0, so the '-' sign never reaches Integer.parseInt.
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
        // Digits are placed from the rightmost slot leftwards. For example, 42 with 6 slots puts
        // '2' in slot 5 and '4' in slot 4. Digit sprites must sit in order at
        // spriteBase..spriteBase+9. A number longer than digitSlot reaches negative slots, left of
        // x.
        for (spriteIndex = loopIndex - 1; spriteIndex >= 0; spriteIndex--) {
            currentChar = label.substring(spriteIndex, spriteIndex + 1);
            digitValue = Integer.parseInt(currentChar);
            graphics.setClip(x + digitSlot * digitWidth, y, spriteWidth[spriteBase + digitValue], spriteHeight[spriteBase + digitValue]);
            graphics.drawImage(spriteSheet, x + digitSlot * digitWidth - spriteOffsetX[spriteBase + digitValue], drawY - spriteOffsetY[spriteBase + digitValue], 20);
            digitSlot--;
        }

    }

}
