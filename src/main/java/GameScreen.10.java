import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * volatile, so a change made on one thread is seen by the others.
     */
    public volatile Thread gameThread;
    public byte mode;
    public Graphics graphics;
    public Random random = new Random();
    public RecordStore rs;
    public Player player;
    public VolumeControl vc;
    public static Image background;
    private static int screenWidth;
    private static int screenHeight;
    public int i;
    private static byte currentScreen = 0;
    private static byte counter;
    private static byte hitTimer;
    private static byte phase;
    private static byte bonusLevel = 9;
    public static int difficulty;
    public static int animTimer;
    public static byte currentLevel;
    public String _word;
    public int offset;
    public int fDrawTheScore3;
    private static boolean keyPressed;
    private static byte direction;
    public Font headingFont;
    public Font titleFont;
    public int letterHeight;
    // record ids in the RMS store
    public int indexOfRecord = 1;
    public int indexOfName = 2;
    public int indexOfLabel = 3;
    public int bufferOffset;
    public int scoreToWriteReadAsInt;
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
    public int zadOddsReal;
    public int count;
    public int whatAnim;
    public int playerX;
    public int playerY;
    public int xx;
    public int yy;
    public static boolean graficToAdd_Enable;
    /**
     * Entity slots are 32 shorts each. Slot i starts at i << 5, so field f of slot i is
     * locations[(i << 5) + f]. The named indices below lie past baseIndex2.
     */
    public short[] locations = new short[baseIndex2 + 108];
    /**
     * 704 shorts form 22 rows of 32. A slot's field 3 picks its row, read from (field 3) << 5.
     */
    public short[] dataMap = new short[704];
    public final short switchIndex2 = (short) (baseIndex2 + 81);
    public final short leverIndex2 = (short) (baseIndex2 + 82);
    public final short magnetTimer = (short) (baseIndex2 + 83);
    public final short containerIndex2 = (short) (baseIndex2 + 84);
    public final short coinFlagIndex2 = (short) (baseIndex2 + 85);
    public final short powerUpIndex2 = (short) (baseIndex2 + 89);
    public final short bannerIndex2 = (short) (baseIndex2 + 104);
    /**
     * 1568 is 49 << 5, the base of slot 49. That is the same slot passed to checkIfCanMoveIntheDir
     * when bonuses are collected, and the value written into enemy field 27 by
     * explodeNearbySprites.
     */
    public short hitTimer2 = 1568;
    /**
     * Vertical bob pattern, one entry per step. The eight steps sum to zero, so a bobbing sprite
     * is back at its start after each cycle.
     */
    public final byte[] pwr1Positions = {1, 1, -1, -1, -1, -1, 1, 1};
    /**
     * Lowest currentLevel at which each bonus type 0 to 5 may spawn.
     */
    public final byte[] pwr1PositionsY = {1, 1, 2, 3, 3, 3};
    public final short[] pwr1LeftX = {154, 155, 158, 159, 156, 157, 160};
    public final short[] pwr1RightX = {154, 155, 158, 159, 156, 157, 160};
    /**
     * Weighted bonus picker: a random index into these 13 entries gives the bonus type. Type 1
     * comes up 4 times in 13, type 0 three times, types 2 and 5 twice, and types 3 and 4 once.
     */
    public final short[] pwr1TimerTable = {0, 0, 0, 4, 5, 5, 1, 1, 1, 1, 2, 2, 3};
    /**
     * Types marked 1 may be on screen only once. Their flag at powerUpIndex2 + type is set on
     * spawn and cleared on pickup or timeout.
     */
    public final byte[] pwr1EnabledTable = {0, 0, 0, 1, 1, 1, 0};
    public short pwr1TimerStore = 100;
    public short createTimer;
    /**
     * Index 0 is a blank and index 41 is "_", which fills a fresh name. Every value in
     * playerLetters must stay within 0..41.
     */
    public final String[] alphabet = {" ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "R", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
            ".", "-", "&", "_"};
    /**
     * Three headings come first, then for table row k the name at 3 + 2k and the score at 4 + 2k,
     * filling indices 3 to 12. items and itemsY hold the positions under the same indices.
     */
    public String[] menuItems = {"\u9ad8\u5206\u699c", "\u540d\u5b57", "\u5f97\u5206", " ", " ", " ", " ", " ", " ", " ", " ",
            " ", " "};
    /**
     * Five names of four letter indices each, with name k at k * 4. The whole array, including the
     * last byte, is saved as the name record.
     */
    public byte[] playerLetters = {1, 25, 5, 12, 1, 22, 7, 7, 5, 4, 10, 0, 3, 3, 3, 3, 10, 11, 9, 0, 0};
    /**
     * Kept highest first. Entry 4 is the lowest score still on the table.
     */
    public int[] highScores = {55000, 40100, 35510, 400, 130};
    /**
     * Shared scratch space: byte 0 holds the flag for the first record, then bytes 0..19 are
     * overwritten with the packed scores.
     */
    public byte[] buffer = new byte[30];
    public short[] items = new short[13];
    public short[] itemsY = new short[13];
    public int indexOfHero;
    public int fDrawTheScore2;
    public int cursor;
    public int fDrawTheScore5;
    public short pause = 0;
    public int sound = 0;
    public boolean playStatus = false; // music playing
    public static byte heartsNum;
    public static byte shieldTimer;
    public static byte isLifeless;
    public static short bombCount;
    public static short dropdown;
    public static int lastCoin;
    public static boolean isGameOver = false;

    private void drawScoreTable(boolean save1) {
        if (counter == 0) {
            backGroundImage("bg.png"); // draw background
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Scores below the lowest entry cannot enter the table, so no name is edited.
            if (lastCoin < highScores[4]) {
                save1 = false;
            }
            // A qualifying score always finds a place, because it is at least highScores[4].
            if (save1) {
                // find the place of the new score and shift lower entries down
                for (count2 = 0; count2 < 5; count2++) {
                    // A score equal to an entry takes that entry's row without shifting the
                    // others, and that row's name is replaced.
                    if (lastCoin == highScores[count2]) {
                        indexOfHero = count2;
                        break;
                    }
                    if (lastCoin <= highScores[count2]) {
                        continue;
                    }
                    indexOfHero = count2;
                    // Shifts the rows below the new place down by one, names included, and drops
                    // row 4. For a new place of 1, rows move 3 to 4, 2 to 3, then 1 to 2.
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
                highScores[indexOfHero] = lastCoin;
                // Index 41 is "_", so the new name starts as four underscores.
                playerLetters[indexOfHero * 4 + 0] = 41;
                playerLetters[indexOfHero * 4 + 1] = 41;
                playerLetters[indexOfHero * 4 + 2] = 41;
                playerLetters[indexOfHero * 4 + 3] = 41;

                cursor = 0;
                // This skips the wait state and goes straight to name entry on the next call.
                counter = 2; // start editing word
            } else {
                drawTextPair(true, false, "主菜单", "");
                counter = 1;
            }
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
            for (count2 = 0; count2 < items.length; count2++) {
                fDrawTheScore4 = items[count2];
                fDrawTheScore = itemsY[count2];
                graphics.setFont(titleFont);
                graphics.setColor(0x00000000);
                // Drawing black one pixel down and right first leaves a shadow under the coloured
                // text.
                graphics.drawString(menuItems[count2], fDrawTheScore4 + 1, fDrawTheScore + 1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0x00ccaf76);
                graphics.drawString(menuItems[count2], fDrawTheScore4, fDrawTheScore, Graphics.TOP | Graphics.LEFT);
            }
        } else if (counter == 1) {
            // Waits for fDrawTheScore3 to be 2. Setting counter to 0 makes the next visit rebuild
            // the table.
            if (fDrawTheScore3 == 2) {
                counter = 0;
                currentScreen = 2;
            }
        } else if (counter == 2) {
            fDrawTheScore4 = items[3 + indexOfHero * 2];
            fDrawTheScore = itemsY[3 + indexOfHero * 2];

            // Clips to the name row, so redrawing the background erases only the old name.
            // drawTextPair later widens the clip to the full screen.
            graphics.setClip(fDrawTheScore4, fDrawTheScore, titleFont.charWidth('M') * 5, letterHeight);
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            // sprawdza obecne miejsce w liczbie wpisanej
            FLicznik = indexOfHero * 4;
            fDrawTheScore2 = playerLetters[FLicznik + cursor]; // aktualny wskaznik

            // fDrawTheScore5 is a repeat delay: after a move, the next three calls ignore
            // direction.
            if (fDrawTheScore5 == 0) {
                if (direction != 0) {
                    fDrawTheScore5 = 3;
                }
                // Directions 1 and 3 cycle through all 42 symbols, wrapping at both ends.
                // Directions 4 and 2 move the cursor, which is held within 0..3.
                if (direction == 1) {
                    fDrawTheScore2++;
                    if (fDrawTheScore2 == alphabet.length)
                        fDrawTheScore2 = 0;
                }
                if (direction == 3) {
                    fDrawTheScore2--;
                    if (fDrawTheScore2 < 0)
                        fDrawTheScore2 = alphabet.length - 1;
                }
                if (direction == 4) {
                    cursor--;
                    if (cursor < 0)
                        cursor = 0;
                }
                if (direction == 2) {
                    cursor++;
                    if (cursor == 4)
                        cursor = 3;
                }
            } else
                fDrawTheScore5--;

            playerLetters[FLicznik + cursor] = (byte) fDrawTheScore2;
            _word = "";
            // pause runs 0..9, so the letter under the cursor is blank for five calls and shown
            // for five.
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
            if (fDrawTheScore3 == 2 || keyPressed) {
                counter = 0;
                isGameOver = false;
            }
        }
    }

    private void saveRecords(byte isDisabled) {
        try {
            rs = RecordStore.openRecordStore("astralmobile", true);
            buffer[0] = isDisabled;
            // setRecord only replaces records that already exist. If ids 1 to 3 are not in the
            // store it throws, and the catch drops the rest of the save.
            rs.setRecord(indexOfRecord, buffer, 0, 1);
            rs.setRecord(indexOfName, playerLetters, 0, playerLetters.length);
            // scores packed big-endian, four bytes each
            bufferOffset = 0;
            // For example, 55000 is 0x0000D6D8 and is stored as bytes 00 00 D6 D8.
            for (count2 = 0; count2 < 5; count2++) {
                scoreToWriteReadAsInt = highScores[count2];
                buffer[bufferOffset + 0] = (byte) ((scoreToWriteReadAsInt >> 24) & 0xff);
                buffer[bufferOffset + 1] = (byte) ((scoreToWriteReadAsInt >> 16) & 0xff);
                buffer[bufferOffset + 2] = (byte) ((scoreToWriteReadAsInt >> 8) & 0xff);
                buffer[bufferOffset + 3] = (byte) ((scoreToWriteReadAsInt >> 0) & 0xff);
                bufferOffset += 4;
            }
            // Five scores of four bytes fill the first 20 bytes of buffer.
            rs.setRecord(indexOfLabel, buffer, 0, 20);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    private void backGroundImage(String name) {
        // The old image is dropped and collected before the new one is loaded, so both need not
        // fit in memory at once. If loading fails, background stays null.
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
        // Yielding lets the collector and other threads run before the next allocation.
        Thread.yield();
    }

    private void drawTextPair(boolean left, boolean right, String text1, String text2) {
        // Resets the clip that the name editor narrows, so the labels are drawn in full.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(headingFont);
        graphics.setColor(0x00ffffff);
        if (left) {
            // This overwrites fDrawTheScore4 and fDrawTheScore, which callers also use for
            // positions.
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


        // hitTimer is the intro step and createTimer the number of calls that step waits. Each
        // waiting step must be entered with createTimer of at least 1, or the countdown passes 0
        // and never ends.
        switch (hitTimer) {
            case 0: {
                backGroundImage("bg.png"); // draw background
                drawWrappedText(13, 10, screenHeight / 2, 10, 10, true, 0x00ccaf76, true, true, false, false);
                hitTimer++;
                createTimer = 80;
                break;
            }
            case 1: {
                if (--createTimer == 0) {
                    backGroundImage("anim/i2.png");
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    hitTimer++;
                    createTimer = 32;
                }
                break;
            }
            case 2: {
                if (--createTimer == 0) {
                    backGroundImage("anim/o1.png");
                    graphics.drawImage(background, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    hitTimer++;
                    createTimer = 64;
                }
                break;
            }
            case 3: {
                if (--createTimer == 0) {
                    backGroundImage("anim/o2.png");
                    clearScreen();
                    graphics.drawImage(background, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    hitTimer++;
                    createTimer = 32;
                }
                break;
            }
            case 4: {
                if (--createTimer == 0) {
                    drawWrappedText(14, 10, 10, 10, 10, false, 0x00ffffff, false, false, true, false);
                    hitTimer++;
                    createTimer = 240;
                }
                break;
            }
            case 5: {
                if (--createTimer == 0) {
                    backGroundImage("anim/o3.png");
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    hitTimer++;
                    createTimer = 32;
                }
                break;
            }
            case 6: {
                if (--createTimer == 0) {
                    drawWrappedText(15, 10, 20, 10, 10, false, 0x00ffffff, false, false, true, false);
                    hitTimer++;
                    createTimer = 128;
                }
                break;
            }
            case 7: {
                if (--createTimer == 0) {
                    clearScreen();
                    // Both images are drawn in turn through the same background field, which is
                    // left holding o2.
                    backGroundImage("anim/o4.png");
                    graphics.drawImage(background, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    backGroundImage("anim/o2.png");
                    graphics.drawImage(background, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    drawWrappedText(16, 30, 40, 20, 20, false, 0x00ffffff, false, false, true, false);
                    hitTimer++;
                    createTimer = 48;
                }
                break;
            }
            case 8: {
                if (--createTimer == 0) {
                    backGroundImage("anim/o3.png");
                    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    hitTimer++;
                    createTimer = 16;
                }
                break;
            }
            case 9: {
                if (--createTimer == 0) {
                    fillRectWithColor(0, 0, screenWidth, screenHeight, 255, 255, 255);
                    hitTimer++;
                    createTimer = 16;
                }
                break;
            }
            case 10: {
                if (--createTimer == 0) {
                    hitTimer++;
                    createTimer = 255;
                }
                break;
            }
            case 11: {
                // Fades from white: 255 drops by 10 per call, drawing 25 grey frames from 245 down
                // to 5 before the value goes negative and the screen clears.
                createTimer -= 10;

                if (createTimer > 0)
                    fillRectWithColor(0, 0, screenWidth, screenHeight, createTimer, createTimer, createTimer); // + transition from white to black
                else {
                    clearScreen();
                    hitTimer++;
                    createTimer = 48;
                }
                break;
            }
            case 12: {
                if (--createTimer == 0) {
                    backGroundImage("bg.png"); // draw background
                    drawWrappedText(17, 5, screenHeight / 2 - 15, 5, 5, true, 0x00ccaf76, true, true, false, false);
                    drawTextPair(false, true, "", "继续");
                    hitTimer++;
                }
                break;
            }
            case 13: {
                // This step has no timeout; it waits until fDrawTheScore3 is 1.
                if (fDrawTheScore3 == 1) {
                    clearScreen();
                    hitTimer++;
                    createTimer = 48;
                }
                break;
            }
            case 14: {
                if (--createTimer == 0) {
                    // Counter 0 makes drawScoreTable start from its setup branch. Only a score
                    // above the lowest table entry leads to name entry on screen 3.
                    counter = 0;
                    if (lastCoin > highScores[4]) {
                        isGameOver = true;
                        currentScreen = 3;
                    } else {
                        currentScreen = 2;
                    }
                }
                break;
            }
        }
    }

    private void spawnOrMoveSprites(boolean lpMoore, short b, short c) {
        if (lpMoore) {
            animTimer = Math.abs(random.nextInt()) % pwr1TimerTable.length;
            enemyGraphIndexTemp = pwr1TimerTable[animTimer];

            graficToAdd_Enable = true;
            if (enemyGraphIndexTemp == 5 && heartsNum == 0)
                graficToAdd_Enable = false;
            if (enemyGraphIndexTemp == 2 && shieldTimer == 0)
                graficToAdd_Enable = false;
            if (enemyGraphIndexTemp == 4 && locations[switchIndex2] == 1)
                graficToAdd_Enable = false;
            if (enemyGraphIndexTemp == 3 && locations[leverIndex2] == 1)
                graficToAdd_Enable = false;
            if (enemyGraphIndexTemp == 5 && locations[magnetTimer] == 1)
                graficToAdd_Enable = false;
            if (enemyGraphIndexTemp == 5 && isLifeless == 1)
                graficToAdd_Enable = false;
            if (currentLevel < pwr1PositionsY[enemyGraphIndexTemp])
                graficToAdd_Enable = false;
            if ((enemyGraphIndexTemp == 3) && (currentLevel == 5))
                graficToAdd_Enable = false;
            if ((enemyGraphIndexTemp == 3 || enemyGraphIndexTemp == 4) && locations[bannerIndex2] < 3)
                graficToAdd_Enable = false;
            if (pwr1EnabledTable[enemyGraphIndexTemp] == 1 && locations[powerUpIndex2 + enemyGraphIndexTemp] == 1)
                graficToAdd_Enable = false;


            // When the pick is rejected and difficulty is nonzero, a type 1 bonus spawns instead,
            // skipping every check above.
            if (graficToAdd_Enable == false && difficulty != 0) {
                enemyGraphIndexTemp = 1;
                graficToAdd_Enable = true;
            }

            if (graficToAdd_Enable) {
                tMove = checkNullOnEmpty(58, 64);

                if (tMove != -1) {
                    // Field 28 holds the bonus type, a nonzero field 3 marks the slot as in use,
                    // and fields 0 and 1 take the spawn point.
                    locations[zadOddsReal + 28] = (short) enemyGraphIndexTemp;
                    locations[zadOddsReal + 3] = -1;
                    locations[zadOddsReal + 0] = b; // X
                    locations[zadOddsReal + 1] = c; // Y
                    // Marks this type as present, so types flagged in pwr1EnabledTable are not
                    // spawned twice.
                    locations[powerUpIndex2 + enemyGraphIndexTemp] = 1;
                }
            }

        } else {
            for (int i = 58; i <= 64; i++) {
                heroY = i << 5;
                frCo = locations[heroY + 3];

                if (frCo != 0) {
                    tworzInLoop = locations[heroY + 28]; // typ bonusu
                    switch (locations[heroY + 10]) {
                        case 0: // start

                            // Entering the slot lifts it 2 pixels once, before the bob starts.
                            locations[heroY + 1] -= 2; // podbicie do gory
                            locations[heroY + 2] = pwr1LeftX[tworzInLoop]; //grafika poczatkowa
                            locations[heroY + 10] = 1;
                            break;

                        case 1:
                            // animacja
                            locations[heroY + 2] += whatAnim;
                            if (locations[heroY + 2] > pwr1RightX[tworzInLoop])
                                locations[heroY + 2] = pwr1LeftX[tworzInLoop];
                            // Field 31 toggles between 0 and 1, so the bob advances on every
                            // second update.
                            if (locations[heroY + 31] == 1) { // licznik reseta
                                locations[heroY + 31] = 0;
                                locations[heroY + 6]++; // pozycja w tab
                                if (locations[heroY + 6] > pwr1Positions.length - 1)
                                    locations[heroY + 6] = 0; // reset when out of index

                                locations[heroY + 1] += pwr1Positions[locations[heroY + 6]];
                            } else locations[heroY + 31]++;
                            // mozna zebrac ?
                            tMove = checkIfCanMoveIntheDir(i, 49, 49);
                            // A nonzero result means the bonus touches slot 49. The effect applies
                            // only while that slot's field 5 is above zero, but the bonus is
                            // removed either way.
                            if (tMove != 0) {
                                if (locations[hitTimer2 + 5] > 0) {
                                    enemyGraphIndexTemp = 24;
                                    if (tworzInLoop == 0) {
                                        locations[hitTimer2 + 5] += 50; // + hp
                                    } else if (tworzInLoop == 1)
                                        addScore((short) 100);
                                    else if (tworzInLoop == 2) {
                                        // At level 9, which equals bonusLevel, this adds 8 + 9 / 4
                                        // = 10, then 5 more, for 15 in all.
                                        bombCount += (8 + (currentLevel / 4));
                                        if (currentLevel == bonusLevel) {
                                            bombCount += 5;
                                        }
                                    } else if (tworzInLoop == 3) {
                                        locations[leverIndex2] = 1;
                                        explodeNearbySprites();
                                    } else if (tworzInLoop == 4) {
                                        locations[hitTimer2 + 8]++;
                                        locations[switchIndex2] = 1;
                                        locations[coinFlagIndex2] = 1;
                                        enemyGraphIndexTemp = 5;
                                    } else if (tworzInLoop == 5) {
                                        heartsNum = 2;
                                        isLifeless = 1;
                                        dropdown += 5;
                                        locations[magnetTimer] = 1;
                                    }

                                    locations[powerUpIndex2 + tworzInLoop] = 0;
                                }
                                clearEntity(i);
                            }
                            // usuwanie bonusa
                            if (locations[heroY + 8] == 0) {
                                locations[heroY + 11]++;
                                if (locations[heroY + 11] == 1100) {
                                    locations[powerUpIndex2 + tworzInLoop] = 0;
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
        // Only enemy slots 30 to 47 are checked.
        for (int i = 30; i <= 47; i++) {
            enemyOffset = i << 5;
            if (locations[enemyOffset + 3] != 0) {
                fDrawTheScore4 = locations[enemyOffset + 0];
                fDrawTheScore = locations[enemyOffset + 1];
                xx = Math.abs(fDrawTheScore4 - playerX);
                yy = Math.abs(fDrawTheScore - playerY);

                // Both limits are strict: an enemy exactly 140 across or 200 down from the player
                // is spared.
                if (xx < 140 && yy < 200) {
                    locations[enemyOffset + 27] = 49;
                    locations[enemyOffset + 5] = -999; // hp
                    locations[enemyOffset + 28] = 1; // eksplodowanie
                }
            }
        }
        // The score and the container flag are granted once per call, whether or not any enemy was
        // in range.
        addScore(pwr1TimerStore);
        locations[containerIndex2] = 1;
    }

    private void updateFixedSprites() {
        // 32 << 4 equals 16 << 5 = 512, the base of slot 16, which is why this block checks slot
        // 16. Likewise 30 << 4 = 480 below is slot 15, checked with 15.
        heroY = 32 << 4;
        if (locations[heroY + 3] != 0) {
            tworzInLoop = locations[heroY + 3] << 5;
            // In state 0 the first frame is loaded. State 1 animates and moves. State 2 waits out
            // the explosion timer in field 19, then returns to 0, which restarts the animation.
            switch (locations[heroY + 10]) {
                case 0:
                    locations[heroY + 2] = dataMap[tworzInLoop]; //grafika poczatkowa
                    locations[heroY + 10] = 1;
                    // falls through to the first animation step
                case 1:
                    // animacja x
                    locations[heroY + 2] += whatAnim;
                    if (locations[heroY + 2] > dataMap[tworzInLoop + 1])
                        locations[heroY + 2] = dataMap[tworzInLoop];
                    // move y
                    if (checkIfCanMoveIntheDir(16, 49, 49) == 0) {
                        // Field 31 counts up to the row's field 4 and then resets. With a value of
                        // 3, the sprite moves one step every fourth update, and only while
                        // checkIfCanMoveIntheDir returns 0.
                        if (locations[heroY + 31] == dataMap[tworzInLoop + 4]) {
                            locations[heroY + 31] = 0;
                            locations[heroY + 6]++;
                            if (locations[heroY + 6] > pwr1Positions.length - 1)
                                locations[heroY + 6] = 0;

                            locations[heroY + 1] += pwr1Positions[locations[heroY + 6]];
                        } else
                            locations[heroY + 31]++;
                    }
                    // Field 28 set to 1 starts the explosion: the frame resets to 0 and field 19
                    // is loaded from the row's field 3.
                    if (locations[heroY + 28] == 1) {
                        locations[heroY + 28] = 0;
                        locations[heroY + 2] = 0;
                        locations[heroY + 19] = dataMap[tworzInLoop + 3];

                        locations[heroY + 10] = 2;
                    }
                    break;
                case 2:
                    if (--locations[heroY + 19] <= 0)
                        locations[heroY + 10] = 0;
                    break;
                default:
                    break;
            }
        }
        heroY = 30 << 4;
        if (locations[heroY + 3] != 0) {
            tworzInLoop = locations[heroY + 3] << 5;
            switch (locations[heroY + 10]) {
                case 0:
                    locations[heroY + 2] = dataMap[tworzInLoop]; //grafika poczatkowa
                    locations[heroY + 10] = 1;
                    // falls through to the first animation step
                case 1:
                    // animacja x
                    locations[heroY + 2] += whatAnim;
                    if (locations[heroY + 2] > dataMap[tworzInLoop + 1])
                        locations[heroY + 2] = dataMap[tworzInLoop];
                    // move y
                    if (checkIfCanMoveIntheDir(15, 49, 49) == 0) {
                        if (locations[heroY + 31] == dataMap[tworzInLoop + 4]) {
                            locations[heroY + 31] = 0;
                            locations[heroY + 6]++; // pozycja w tab
                            if (locations[heroY + 6] > pwr1Positions.length - 1)
                                locations[heroY + 6] = 0; // reset when out of index

                            locations[heroY + 1] += pwr1Positions[locations[heroY + 6]];
                        } else
                            locations[heroY + 31]++;
                    }
                    // skasowane - eksplozja
                    if (locations[heroY + 28] == 1) {
                        locations[heroY + 28] = 0;
                        locations[heroY + 2] = 0;
                        locations[heroY + 19] = dataMap[tworzInLoop + 3];

                        locations[heroY + 10] = 2;
                    }

                    break;
                case 2:
                    if (--locations[heroY + 19] <= 0)
                        locations[heroY + 10] = 0;

                    break;
                default:
                    break;
            }
        }
    }

    private void advanceSprites() {
        // Slots 4 to 12 advance only on updates where whatAnim is 1.
        if (whatAnim == 1) {
            for (count2 = 4; count2 <= 12; count2++) {
                heroY = count2 << 5;
                if (locations[heroY + 3] != 0) {
                    frCo = locations[heroY + 3]; // index bloku
                    tworzInLoop = frCo << 5;

                    // The first advance places the sprite: the row's fields 3 and 4 are added once
                    // to its x and y.
                    if (locations[heroY + 10] == 0) {
                        locations[heroY + 10] = 1;
                        locations[heroY + 2] = (short) dataMap[tworzInLoop + 0]; //grafika poczatkowa
                        locations[heroY + 0] += (short) dataMap[tworzInLoop + 3]; // x
                        locations[heroY + 1] += (short) dataMap[tworzInLoop + 4]; // y
                    } else if (locations[heroY + 7] == 0) {
                        locations[heroY + 7] = (short) dataMap[tworzInLoop + 2];
                        locations[heroY + 2]++;
                        if (locations[heroY + 2] > dataMap[tworzInLoop + 1]) //grafika koncowa
                            locations[heroY + 2] = (short) dataMap[tworzInLoop + 0]; //grafika poczatkowa
                    } else
                        locations[heroY + 7]--;
                }
            }
        }
    }

    private void playSound(String name) {
        if (sound == 1) {
            // Any running tune is released before a new player is created.
            stopSound();
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
                player.realize();
                player.prefetch();
                // A loop count of 9 plays the tune nine times, then stops.
                player.setLoopCount(9);
                vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    // The level is on the 0 to 100 scale. Devices without a VolumeControl play at
                    // their default level.
                    vc.setLevel(70);
                }
                player.start();
                playStatus = true;
            } catch (Exception e) {
            }
        }
    }

    private void stopSound() {
        // Does nothing unless sound is 1 and a tune is marked as playing. If stop throws,
        // playStatus stays true.
        if (sound == 1 && playStatus) {
            try {
                player.stop();
                player.deallocate();
                playStatus = false;
            } catch (MediaException ex) {
                System.out.println("Muzyka nie zostala zatrzymana - zasoby nie zwolnione");
            }

            try {
                // A short pause after releasing the player, before another may be created.
                Thread.currentThread().sleep(50);
            } catch (Exception ex) {
            }
        }
    }

}
