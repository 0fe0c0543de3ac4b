/*
 * Plays whole runs through the Phone helper. It covers new games with and without the story,
 * continuing at a chosen level, and the level intro. It also covers capturing level 1's six
 * crystals, pause, game over with a high score and name entry, and the ending after level 9. Each
 * test steers with key presses and waits on the game's fields: nextState for the screen, exitFlag
 * and hitFlag for steps within it, and gameState2 for play. Positions come from the entities
 * array, and middle-screen pixels show which picture is drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 8 to 14: from a new game through the levels to the end of a run. */
public class PlayTest {

    /**
     * DOOR is entity 14, whose field 3 turns -1 once the sixth crystal is placed.
     */
    private static final int PLAYER = Phone.PLAYER, ENEMY = 32 << 5, DOOR = 14 << 5, PLACED = 2944 + 10;

    private static int at(int field) throws Exception {
        return Phone.entities()[field];
    }

    private static void walkRightUntilTheLevelEnds() throws Exception {
        // nextState 6 is play; walking right until it changes must end at 10, the wipe between
        // levels.
        while (Phone.num("nextState") == 6) {
            Phone.hold(Phone.RIGHT, 250);
        }
        assertEquals("the wipe", 10, Phone.num("nextState"));
    }

    @Test
    public void aNewGameWithTheStoryTellsItThenStartsLevelOne() throws Exception {
        Phone.newGame(1, true);
        Phone.waitFor("the story", Phone.stateIs("exitFlag", 10));
        // Confirms move the story on until hitFlag reaches 2. After that the pictures follow by
        // themselves and are checked at hitFlag 4 and 7, each after a 150 ms sleep so a frame is
        // drawn.
        while (Phone.num("hitFlag") < 2) {
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.waitFor("anim/i1.png", Phone.stateIs("hitFlag", 4));
        Thread.sleep(150);
        assertEquals(0x46466E, Phone.pixel(88, 110));
        Phone.waitFor("anim/i2.png", Phone.stateIs("hitFlag", 7));
        Thread.sleep(150);
        assertEquals(0x5A466E, Phone.pixel(88, 110));
        Phone.waitFor("level 1", Phone.stateIs("nextState", 6));
        assertEquals(1, Phone.num("currentLevel"));
    }

    @Test
    public void withProgressANewGameCanSkipTheStory() throws Exception {
        // Progress 3 brings the new-game-or-continue choice, which newGame answers with new game,
        // and then it declines the story.
        Phone.newGame(3, false);
        Phone.waitFor("level 1", Phone.stateIs("nextState", 6));
        assertEquals(1, Phone.num("currentLevel"));
    }

    @Test
    public void continuePlaysALevelChosenUpToTheHighestReached() throws Exception {
        Phone.toLevelChoice(5);
        // The choice starts at the highest level reached, 5. Key 8 steps up and wraps from 5 to 1,
        // key 2 steps down and wraps from 1 to 5, and a second 2 gives 4, where the hero starts at
        // x 50.
        assertEquals(5, Phone.num("charIndex"));
        Phone.press('8');
        assertEquals("past the highest level comes level 1", 1, Phone.num("charIndex"));
        Phone.press('2');
        assertEquals("below level 1 comes the highest", 5, Phone.num("charIndex"));
        Phone.press('2');
        Phone.press(Phone.SOFT_LEFT);
        Phone.intoTheLevel();
        assertEquals(4, Phone.num("currentLevel"));
        assertEquals(50, at(PLAYER));
    }

    @Test
    public void theLevelIntroShowsTheNumberAndTextThenLoadsTheLevel() throws Exception {
        Phone.newGame(1, false);
        // The intro has two pages, exitFlag 1 for the number and 2 for the text. The level loads
        // only after the last confirm, so the hero's x is still 0 while the text shows.
        Phone.waitFor("the level number", Phone.stateIs("exitFlag", 1));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the level text", Phone.stateIs("exitFlag", 2));
        assertEquals("level 1 is not loaded yet", 0, at(PLAYER));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("play", Phone.stateIs("gameState2", 3));
        assertNotNull("the tileset", Phone.get("bufferImage"));
        // Once loaded, column 0 of row 11 has flag 4, the hero stands at y 219, and each crystal
        // from 24 to 29 has field 3 set to 6.
        assertEquals("the floor is solid", 4, ((byte[][]) Phone.get("tileFlags"))[0][11]);
        assertEquals(219, at(PLAYER + 1));
        for (int crystal = 24; crystal <= 29; crystal++) {
            assertEquals(6, at((crystal << 5) + 3));
        }
    }

    @Test
    public void levelOneIsPlayedThroughItsCrystalsToItsExit() throws Exception {
        Phone.newGame(1, false);
        Phone.intoTheLevel();
        assertEquals("standing on the floor", 219, at(PLAYER + 1));
        Phone.walkTo(70);
        Phone.press(Phone.SELECT);
        assertEquals("the energy stone lets the hero fire", 1, Phone.num("ammoCount"));
        int health = at(ENEMY + 5);
        // Fire until the enemy's field 3 is 0 or its field 10 reaches 6, checking each time that
        // it is still to the right of x 70; its health, field 5, must have dropped.
        while (at(ENEMY + 3) != 0 && at(ENEMY + 10) < 6) {
            assertTrue("the enemy comes", at(ENEMY) > 70);
            Phone.press(Phone.SELECT);
        }
        assertTrue("shots hurt the enemy", at(ENEMY + 5) < health);
        Phone.waitFor("the enemy to die", new Phone.Check() {
            public boolean ok() throws Exception {
                return at(ENEMY + 3) == 0;
            }
        });
        assertTrue("a kill scores", Phone.num("lastScore") > 0);
        // Each crystal in turn is carried to x 180 and dropped, and the slot count rises by one;
        // crystal 26, for example, makes it 3.
        for (int crystal = 24; crystal <= 29; crystal++) {
            Phone.walkTo(at(crystal << 5));
            Phone.press(Phone.SELECT);
            assertEquals("carrying", crystal, at(PLAYER + 15));
            Phone.walkTo(180);
            Phone.press(Phone.SELECT);
            final int placed = crystal - 23;
            Phone.waitFor("crystal " + placed + " in the slot", new Phone.Check() {
                public boolean ok() throws Exception {
                    return at(PLACED) == placed;
                }
            });
        }
        assertEquals("the sixth crystal opens the exit", -1, at(DOOR + 3));
        walkRightUntilTheLevelEnds();
        Phone.waitFor("the next level's intro", Phone.stateIs("nextState", 6));
        assertEquals(2, Phone.num("currentLevel"));
    }

    @Test
    public void pauseContinuesOrEndsTheRunKeepingTheProgress() throws Exception {
        Phone.newGame(1, false);
        Phone.intoTheLevel();
        Phone.press(Phone.SOFT_RIGHT);
        // The pause flag lies at 2944 + 88, outside the entity blocks: 1 while paused, 0 while
        // running.
        assertEquals("paused", 1, at(2944 + 88));
        int x = at(PLAYER);
        Phone.hold(Phone.RIGHT, 300);
        assertEquals("nothing moves while paused", x, at(PLAYER));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("continue", 0, at(2944 + 88));
        Phone.hold(Phone.RIGHT, 300);
        assertTrue(at(PLAYER) > x);
        Phone.quitFromPause();
        // Quitting from pause leaves bossCode at 1, the level being played.
        assertEquals(1, Phone.num("bossCode"));
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndANewHighScoreTakesAName() throws Exception {
        Phone.newGame(1, false);
        Phone.intoTheLevel();
        int[] scores = ((int[]) Phone.get("highScores")).clone();
        Phone.set("lastScore", scores[2] + 1);
        Phone.loseTheLastLife();
        Phone.press(Phone.SELECT);
        Phone.waitFor("name entry", Phone.stateIs("nextState", 3));
        Phone.waitFor("name entry", Phone.stateIs("exitFlag", 2));
        // A score one above the old third enters at index 2. The old third and fourth move down
        // one place, the fifth drops out, and index 1 stays.
        int[] table = (int[]) Phone.get("highScores");
        assertEquals("the higher scores stay", scores[1], table[1]);
        assertEquals("the new score takes its place", scores[2] + 1, table[2]);
        assertEquals("the lower ones move down", scores[2], table[3]);
        assertEquals(scores[3], table[4]);
        // Two UPs change the first letter, RIGHT moves on to the second, and three UPs change that
        // one. The name is indices 8 to 11 of playerLetters, where 41 marks an untouched letter.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the table", Phone.stateIs("exitFlag", 1));
        byte[] name = ((byte[]) Phone.get("playerLetters")).clone();
        assertTrue("the first letter was chosen", name[8] != 41);
        assertTrue("then the second", name[9] != 41);
        assertEquals("the last two stay blank", 41, name[11]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the menu", Phone.stateIs("exitFlag", 2));
        // From the first entry, UP wraps to the last entry, exit, so the MIDlet ends and the next
        // start must read the name back from the record store.
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        Phone.start();
        Phone.waitFor("the records", Phone.stateIs("exitFlag", 3));
        byte[] kept = (byte[]) Phone.get("playerLetters");
        assertEquals("the name is kept", name[8] + "" + name[9], kept[8] + "" + kept[9]);
    }

    @Test
    public void finishingLevelNineShowsTheEnding() throws Exception {
        Phone.toLevelChoice(9);
        Phone.press(Phone.SOFT_LEFT);
        Phone.intoTheLevel();
        assertEquals(9, Phone.num("currentLevel"));
        walkRightUntilTheLevelEnds();
        // Finishing level 9 leads to the ending, nextState 9. Its picture is checked at hitFlag 3,
        // and at hitFlag 13, the last text, the right soft key returns to the menu.
        Phone.waitFor("the ending", Phone.stateIs("nextState", 9));
        Phone.waitFor("anim/o1.png", Phone.stateIs("hitFlag", 3));
        Thread.sleep(150);
        assertEquals(0x6E465A, Phone.pixel(88, 110));
        Phone.waitFor("the last text", Phone.stateIs("hitFlag", 13));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the menu", Phone.stateIs("nextState", 2));
    }
}
