/*
 * Drives the main menu through the Phone helper. Each test starts the MIDlet again and reaches the
 * menu. It moves the cursor with UP and DOWN and confirms with the left soft key. It then checks
 * the canvas's private fields, read by reflection, and pixels of its offscreen buffer. pick walks
 * the cursor to an entry before confirming, and confirmUntil keeps confirming until a state check
 * holds, so the tests follow the game thread rather than fixed timings. The exit test ends the
 * MIDlet and starts a fresh one to see that the records come back from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/** Jobs 2 to 7 and 15: the main menu and what its entries lead to. */
public class MainMenuTest {

    /**
     * The cursor only moves down, which is enough because the menu wraps from the last entry to
     * the first: from entry 4, picking entry 2 passes 5 and 0.
     */
    private static void pick(int entry) throws Exception {
        while (Phone.num("currentMenu") != entry) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_LEFT);
    }

    /**
     * Index 3 of the label array is the sound entry's label. It is read again on every call, so
     * waitFor sees the change made by the game thread.
     */
    private static Phone.Check labelIs(final String label) {
        return new Phone.Check() {
            public boolean ok() throws Exception {
                return label.equals(((String[]) Phone.get("mainMenuLabels"))[3]);
            }
        };
    }

    /** Presses confirm until the check holds, and returns how many presses it took. */
    private static int confirmUntil(Phone.Check check) throws Exception {
        int presses = 0;
        // The check runs before the first press, so a state that already holds costs no press and
        // returns 0.
        while (!check.ok()) {
            // Forty presses is the cap, so a screen that never reaches the state fails the test
            // instead of hanging it.
            if (++presses > 40) {
                throw new AssertionError("confirm did not lead on");
            }
            Phone.press(Phone.SOFT_LEFT);
        }
        return presses;
    }

    @Test
    public void theCursorMovesAndWrapsBothWays() throws Exception {
        Phone.toMenu();
        assertEquals(0, Phone.num("currentMenu"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num("currentMenu"));
        Phone.press(Phone.UP);
        // From entry 1, the first UP reaches entry 0 and the second wraps to 5, the last of the
        // six entries.
        Phone.press(Phone.UP);
        assertEquals("up from the first entry goes to the last", 5, Phone.num("currentMenu"));
        Phone.press(Phone.DOWN);
        assertEquals("down from the last entry goes to the first", 0, Phone.num("currentMenu"));
        // With no key pressed, the cursor's frame index must change within 300 ms, so the game
        // thread animates it by itself.
        int frame = Phone.num("animIndex");
        Thread.sleep(300);
        assertFalse("the cursor is animated", frame == Phone.num("animIndex"));
    }

    @Test
    public void theSoundEntrySwitchesTheTuneOnAndOff() throws Exception {
        Phone.toMenu();
        // The menu was reached with the sound prompt answered no, so the first confirm on the
        // sound entry switches the music on and the second switches it off again.
        pick(3);
        Phone.waitFor("the sound label", labelIs("声音: 是"));
        assertEquals(1, Phone.num("musicEnabled"));
        assertEquals("the tune plays", true, Phone.get("playStatus"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the sound label", labelIs("声音: 否"));
        assertEquals(0, Phone.num("musicEnabled"));
        assertEquals("the tune stops", false, Phone.get("playStatus"));
    }

    /** Whether help text is drawn on the screen's line that starts at the given y. */
    private static boolean textOnLine(int top) throws Exception {
        // Scans each row of one heading-font line, from x 10 to 165, for the help text colour; a
        // single pixel of that colour counts as text on the line.
        for (int y = top; y < top + Phone.num("headingFontHeight"); y++) {
            for (int x = 10; x < 166; x++) {
                if (Phone.pixel(x, y) == 13085812) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void helpShowsEachPageUntilConfirmedThenReturnsToTheMenu() throws Exception {
        Phone.toMenu();
        Font font = (Font) Phone.get("captionFont");
        String word = "W";
        // Grows a run of W until one more W would pass 166 minus the width of "MM". The word then
        // fits on a line, but two of them with a space between do not.
        while (10 + font.stringWidth(word + "W") < 166 - font.stringWidth("MM")) {
            word += "W";
        }
        // The help pages take their text from levelTitles. Entries 7 and 8 are overwritten in
        // place before help opens, so the game draws these texts on the pages the test waits for.
        String[] texts = (String[]) Phone.get("levelTitles");
        texts[7] = "W#^";
        texts[8] = word + " " + word + "^";
        // The second text line is taken to start one heading-font height below y 20.
        int second = 20 + Phone.num("headingFontHeight");
        pick(1);
        Phone.waitFor("page 7", Phone.stateIs("exitFlag", 6));
        // On the short page the second line stays empty. On the next page the second long word
        // cannot follow the first, so it is drawn on the second line.
        assertFalse("a word that fits before # is drawn once", textOnLine(second));
        confirmUntil(Phone.stateIs("exitFlag", 7));
        assertTrue("a last word that does not fit goes on the next line", textOnLine(second));
        // currentMenu then counts the item pages from 1 to 11. Each page must hold for 300 ms
        // without a key, moves on only when confirmed, and draws its item's sprite at (30, 45).
        for (int page = 1; page <= 11; page++) {
            assertEquals(page, Phone.num("currentMenu"));
            Thread.sleep(300);
            assertEquals("a page waits for confirm", page, Phone.num("currentMenu"));
            confirmUntil(Phone.stateIs("currentMenu", page + 1));
            assertEquals("the item's sprite", 0xE6DC78, Phone.pixel(30, 45));
        }
        // exitFlag 8 follows the last page. One more confirm gives exitFlag 2 with nextState 2,
        // the same pair toMenu waits for.
        assertEquals(8, Phone.num("exitFlag"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the menu", Phone.stateIs("exitFlag", 2));
        assertEquals(2, Phone.num("nextState"));
    }

    @Test
    public void aboutShowsItsTextAndConfirmReturnsToTheMenu() throws Exception {
        Phone.toMenu();
        pick(4);
        // nextState 1 is the about page; confirming brings nextState back to 2, the menu.
        Phone.waitFor("the about page", Phone.stateIs("nextState", 1));
        assertEquals(0x321E0A, Phone.pixel(2, 2));
        confirmUntil(Phone.stateIs("nextState", 2));
        Phone.waitFor("the menu", Phone.stateIs("exitFlag", 2));
    }

    @Test
    public void highScoresShowTheStoredNamesAndScores() throws Exception {
        Phone.toMenu();
        pick(2);
        Phone.waitFor("the score table", Phone.stateIs("nextState", 3));
        Phone.waitFor("the score table", Phone.stateIs("exitFlag", 1));
        String[] rows = (String[]) Phone.get("menuItems");
        int[] scores = (int[]) Phone.get("highScores");
        for (int row = 0; row < 5; row++) {
            // The score table rows come in pairs from index 3: a four-character name at 3 + 2·row,
            // then the score as text at 4 + 2·row. Row 2, for example, uses indices 7 and 8.
            assertEquals(String.valueOf(scores[row]), rows[4 + row * 2]);
            assertEquals(4, rows[3 + row * 2].length());
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the menu", Phone.stateIs("nextState", 2));
    }

    @Test
    public void exitSavesTheRecordsWhichComeBackAfterARestart() throws Exception {
        Phone.toMenu();
        // Three records are changed in memory just before exit. Only a save on exit and a load on
        // the next start can bring them back.
        Phone.set("bossCode", (byte) 4);
        ((int[]) Phone.get("highScores"))[4] = 777;
        ((byte[]) Phone.get("playerLetters"))[16] = 26;
        GameCanvas before = Phone.game;
        pick(5);
        // The MIDlet has ended once the display no longer shows this canvas.
        Phone.waitFor("the MIDlet to end", new Phone.Check() {
            public boolean ok() {
                return Phone.display().getCurrent() != Phone.game;
            }
        });
        // A new start loads the classes anew and shows a different canvas, so the values read
        // after exitFlag 3 can only come from the record store.
        Phone.start();
        assertNotSame(before, Phone.game);
        Phone.waitFor("the records", Phone.stateIs("exitFlag", 3));
        assertEquals("highest level reached", 4, Phone.num("bossCode"));
        assertEquals(777, ((int[]) Phone.get("highScores"))[4]);
        assertEquals(26, ((byte[]) Phone.get("playerLetters"))[16]);
    }
}
