import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    public volatile Thread gameThread;
    public byte mode;
    public Graphics graphics;
    public AstralMobile midlet;
    public Image spriteSheet = null;
    public static Image background;
    private static int screenWidth, screenHeight;
    private static byte[] frameBytes = new byte[1160];
    public int tick;
    private static byte nextState = 0, gameState2 = 0, exitFlag, hitFlag;
    public static byte currentLevel, bossCode;
    public String label;
    public String[] levelTitles = new String[45];
    public int holdTime, actionCode, bulletCount;
    private static boolean exitRequested;
    private static byte inputDirection;
    public Font mediumFont, captionFont;
    public int cameraX2, bodyFontHeight, headingFontHeight, captionFontHeight;
    public int speed = 1;
    public int drawX, moveStep, drawY, otherY, ammo, barHeight, spriteIndex;
    public int facing, loopIndex, drawWidth, foundIndex, bulletSlot, charIndex, distX2;
    public int comboTimer, animStep2, playerX, playerY;
    /**
     * Java runs field initializers in textual order, so baseIndex2 is already 2944 when entities
     * is sized (3052 shorts); declaring entities first would size it to 108. Records are 32 shorts
     * each, and the block from baseIndex2 holds the queue: +13 cursor, +14..+29 and +30..+45 the
     * queued pairs, +46 chosen slot, +47 delay counter, +48 dispatcher state.
     */
    public short moveStep2, baseIndex2 = 2944, entities[] = new short[baseIndex2 + 108];
    public static short spriteOffsetX[] = new short[16 * 18], spriteOffsetY[] = new short[16 * 18];
    public static byte spriteWidth[] = new byte[16 * 18], spriteHeight[] = new byte[16 * 18], clipOffsetX[] = new byte[16 * 18], clipOffsetY[] = new byte[16 * 18];
    /**
     * 1568 is 49 << 5, so the player is record 49 in the same 32-short layout.
     */
    public short playerBase = 1568;
    /**
     * final fixes only the array reference; element 3 is swapped for a sound label whenever sound
     * is toggled.
     */
    public final String mainMenuLabels[] = {"开始", "帮助", "高分榜", "sound", "关于", "退出"};
    public int itemX[] = new int[6], itemY[] = new int[6];
    public final String newGameLabels[] = {"新游戏", "继续"};
    public final String introLabels[] = {"故事背景", "跳过背景"};
    public final String continueMenu[] = {"继续", "退出"};
    public final String soundLabels[] = {"声音: 否", "声音: 是"};
    public static byte currentMenu;
    public byte moveCooldown;
    public final short animFrames[] = {256 + 10, 256 + 11, 256 + 12, 256 + 13, 256 + 10, 256 + 14, 256 + 12, 256 + 15};
    public short animIndex, delayTimer;
    public final short hudFrames[] = {0, 64 + 9, 256 + 16, (16 * 3) + 6, (16 * 10) + 1, (16 * 10) + 2, (16 * 9) + 10, (16 * 9) + 11, (16 * 9) + 14, (16 * 9) + 13, (16 * 9) + 12, (16 * 9) + 15};
    public int musicEnabled = 0;
    public boolean dialogOpen = false;
    public static short coinCount;

    /**
     * A positive count queues pairs; zero or less updates records 86..90 and the queue dispatcher.
     */
    private void updateEntities(short kind, short value, short count) {
        // with a positive count, store the pair in up to count free queue slots
        if (count > 0) {
            // Each pass stores at most one pair; once all 16 slots are taken, the remaining passes
            // store nothing.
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
            // Record start is entity * 32: 86 gives 2752 and 90 ends at 2911, below the queue
            // block at 2944.
            ammo = entity << (3 + 2);
            // Field 3 nonzero marks the record live; the dispatcher sets it to -1 on spawn.
            if (entities[ammo + 3] != 0) {
                drawX = entities[ammo + 0];
                drawY = entities[ammo + 1];
                otherY = moveStep = 0;
                // Once player field 5 is zero or less, every live record goes to state 3 and is
                // cleared.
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
                        // Anything above 139 snaps back to 140, so field 2 stays at 140 while
                        // animStep2 is not negative.
                        if (entities[ammo + 2] > (20 * 7) - 1)
                            entities[ammo + 2] = 7 * 20;
                        distX2 = Math.abs(playerX - drawX);
                        comboTimer = Math.abs(playerY - 9 - drawY);
                        // The dominant axis moves up to 12 units and the other axis scales by
                        // integer division. Example: dx 30, dy 10 gives step 12, divisor 30 / 12 =
                        // 2, so moves of 12 and 10 / 2 = 5.
                        moveStep2 = 12;
                        if (distX2 > 0 || comboTimer > 0)
                            if (distX2 >= comboTimer) {
                                // Clamping the step to the remaining distance lands exactly on the
                                // target and keeps the divisor at 1 or more.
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
                        // Collection happens on collision with record 49 or on reaching the point
                        // 9 above the player; coins add 25 up to 200.
                        if (foundIndex != 0 || (playerX == drawX && playerY - 9 == drawY)) {
                            coinCount += 25;
                            if (coinCount > 200)
                                coinCount = 200;
                            addScore((short) 10);
                            entities[playerBase + 5] += 5;
                            entities[ammo + 10] = 3;
                        }
                        // Skips the shared tail below, which only states 0 and 1 run.
                        continue;
                    case 3:
                        clearEntity(entity);
                        continue;
                    default:
                        continue;
                }
                entities[ammo + 2] += animStep2;
                if (entities[ammo + 2] > (20 * 7) - 1)
                    entities[ammo + 2] = 7 * 20;
                // Field 6 counts tail frames; when it equals 5 the record switches to homing.
                if (entities[ammo + 6] == 5)
                    entities[ammo + 10] = 2;
                else entities[ammo + 6]++;
            }
        }
        // The dispatcher runs only on frames where animStep2 is 1, and each such frame tests just
        // one queue slot.
        if (animStep2 == 1)
            switch (entities[baseIndex2 + (3 << 4)]) {
                case 0:
                    spriteIndex = entities[baseIndex2 + 13];
                    // The cursor wraps over slots 0..15, so a slot left full is reached again on
                    // the next round.
                    if (++entities[baseIndex2 + 13] == 16)
                        entities[baseIndex2 + 13] = 0;
                    if (entities[baseIndex2 + 14 + spriteIndex] != 0 || entities[baseIndex2 + 30 + spriteIndex] != 0) {
                        entities[baseIndex2 + 46] = (short) spriteIndex;
                        entities[baseIndex2 + 48] = 1;
                        return;
                    }
                    break;
                case 1:
                    // Dropping back to state 0 leaves the picked slot filled for a later round.
                    if (entities[playerBase + 5] <= 0) {
                        entities[baseIndex2 + (3 << 4)] = 0;
                        return;
                    }
                    // Counter 47 is tested before it is incremented, so it must reach 10 before a
                    // spawn is tried.
                    if (entities[baseIndex2 + 47] == 10) {
                        entities[baseIndex2 + 47] = 0;
                        findFreeEntitySlot(86, 90);
                        if (foundIndex != -1) {
                            spriteIndex = entities[baseIndex2 + 46];
                            // The queued pair becomes fields 0 and 1, which the update above
                            // treats as x and y.
                            entities[bulletSlot + 0] = entities[baseIndex2 + 14 + spriteIndex];
                            entities[bulletSlot + 1] = entities[baseIndex2 + 30 + spriteIndex];
                            entities[bulletSlot + 3] = -1;
                            // The queue slot is emptied only when a free record was found.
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
        // Uses the live canvas size and resets the clip so the fill covers the whole canvas.
        graphics.setClip(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());
    }

    /**
     * exitFlag is the step within the menu screens; setting nextState leaves them, and exitFlag is
     * reset to 0 first so a return reloads the title.
     */
    private void updateMenu() {
        if (exitFlag == 0) {
            loadImage("title.png");
            // Items are right-aligned (anchor 24) and spaced cameraX2 apart with item 3 at
            // mid-height plus 5. Example: height 320 and cameraX2 20 give rows 105, 125, 145, 165,
            // 185, 205.
            itemX[0] = itemX[1] = itemX[2] = itemX[3] = itemX[4] = itemX[5] = drawX = screenWidth - 15;
            drawY = (screenHeight / 2) + 5;
            itemY[0] = drawY - 3 * cameraX2;
            itemY[1] = drawY - 2 * cameraX2;
            itemY[2] = drawY - 1 * cameraX2;
            itemY[3] = drawY;
            itemY[4] = drawY + 1 * cameraX2;
            itemY[5] = drawY + 2 * cameraX2;
            mainMenuLabels[3] = soundLabels[musicEnabled];
            exitFlag = 1;
            if (!dialogOpen)
                playMusic("astralmobile.mid");
        } else if (exitFlag == 1) {
            // Every return to step 1 puts the cursor back on the first entry.
            currentMenu = 0;
            exitFlag = 2;
        } else if (exitFlag == 2) {
            drawMenu(itemX.length, 1, true);
            drawTextPair(true, false, "选择", "");
            // bulletCount 2 or exitRequested confirms; in steps 3 and 4, bulletCount 1 goes back.
            if (exitRequested || bulletCount == 2) {
                if (currentMenu == 4) {
                    exitFlag = 1;
                    // Step 1 with hitFlag 0 is the entry point of updateSplash's text page.
                    hitFlag = 0;
                    nextState = 1;
                } else if (currentMenu == 5) {
                    // Records are saved before the MIDlet is torn down.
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
                    // With bossCode above 1 the player picks new or continue; otherwise play
                    // starts from the intro choice.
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
                // From here currentMenu is the help page number 1..11, not a cursor; step 1 resets
                // it before the menu uses it again.
                currentMenu = 1;
            }
        } else if (exitFlag == 7) {
            drawTextPair(true, false, "继续", "");
            if (bulletCount == 2) {
                // Pages 1..5 use heading 11 and pages 6..11 heading 12; body text runs 31..41,
                // inside the 45 titles.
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
                // Post-increment: after page 11 is drawn the counter is 12 and the help screens
                // end.
                if (currentMenu++ == 11)
                    exitFlag = 8;
            }
        } else if (exitFlag == 8) {
            drawTextPair(true, false, "继续", "");
            if (bulletCount == 2)
                exitFlag = 0;
        } else if (exitFlag == 10)
            switch (hitFlag) {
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
                    // Timers are decremented before the test, so a value of N waits N frames; the
                    // waits add up to 784 frames, and after step 1 no input is read.
                    delayTimer = 112;
                    break;
                case 3:
                    if (--delayTimer == 0) {
                        loadImage("anim/i1.png");
                        graphics.drawImage(background, 0, 0, 20);
                        // The caption is redrawn after each background because the full-screen
                        // image covers it.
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
        // A plain if, not else-if, so entering step 11 from step 3 loads the background in the
        // same frame.
        if (exitFlag == 11)
            if (hitFlag == 0) {
                loadImage("bg.png");
                charIndex = bossCode;
                hitFlag = 1;
            } else if (hitFlag == 1) {
                // holdTime 50 steps back and 56 or bulletCount 1 steps forward, wrapping within
                // 1..bossCode; holdTime is cleared once handled.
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
                // Proportional, bold, medium; each string is drawn first in black one pixel
                // down-right as a shadow, then in colour.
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

    /**
     * count must not exceed the chosen label array (6 for style 1, 2 otherwise); any other style
     * reuses the previous label.
     */
    private void drawMenu(int count, int style, boolean redraw) {
        if (redraw) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(background, 0, 0, 20);
        }
        // Eight cursor frames, advanced by animStep2 and wrapped to 0.
        if ((animIndex += animStep2) > (animFrames.length - 1))
            animIndex = 0;
        spriteIndex = animFrames[animIndex];
        drawX = itemX[currentMenu] + 5;
        drawY = itemY[currentMenu] + 2;
        drawX -= clipOffsetX[spriteIndex];
        drawY -= clipOffsetY[spriteIndex];
        drawWidth = spriteWidth[spriteIndex];
        barHeight = spriteHeight[spriteIndex];
        // The clip limits drawing to the frame's cell, and the sheet is shifted by that cell's
        // offset so only the frame shows.
        graphics.setClip(drawX, drawY, drawWidth, barHeight);
        drawX -= spriteOffsetX[spriteIndex];
        drawY -= spriteOffsetY[spriteIndex];
        graphics.drawImage(spriteSheet, drawX, drawY, 20);
        // The clip is restored before the labels so they are not cut to the cursor cell.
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
                // currentMenu is a signed byte, so going below 0 wraps to the last item.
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
        // Step 0 is idle; this screen runs only after a caller sets a nonzero step.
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
            // Steps 2 to 4 show two images for 32 frames each, then the sound prompt.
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
            // The prompt is drawn once in step 5; step 6 only waits for bulletCount 1 or 2.
            graphics.drawString("开启声音?", screenWidth >> 1, screenHeight >> 1, 17);
            drawTextPair(true, true, "是", "否");
            exitFlag = 6;
            return;
        } else if (exitFlag == 6)
            if (bulletCount == 1 || bulletCount == 2) {
                // bulletCount 2 turns music on and starts it; 1 leaves it off; both go on to
                // nextState 2.
                if (bulletCount == 2) {
                    musicEnabled = 1;
                    playMusic("astralmobile.mid");
                } else musicEnabled = 0;
                clearScreen();
                exitFlag = 0;
                nextState = 2;
            }
    }

}
