/*
 * Checks single rules of play by starting a run through Phone, walking the hero and pressing keys.
 * It then reads the entities array, where entity n owns the 32 shorts from n << 5 and each offset
 * within that block is one field. Some tests first rewrite entities or tile flags in place to set
 * up a case, such as taking entity 32 out of play or opening the floor under the cart, and then
 * wait for the game thread to react.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that play rests on: tile flags, collision, the crystal capture, level advance, scores. */
public class PlayRulesTest {

    /**
     * PLACED lies outside the 32-short blocks, at 2944 + 10, and counts the crystals set in the
     * slot.
     */
    private static final int PLAYER = Phone.PLAYER, PLACED = 2944 + 10;

    private static int at(int field) throws Exception {
        return Phone.entities()[field];
    }

    @Test
    public void theHeroClimbsALadderStandsOnALedgeAndFallsOffItsEdge() throws Exception {
        Phone.newGame(1, false);
        Phone.intoTheLevel();
        // The ladder stands near x 250. Ten 200 ms holds of UP take the hero to its top, where his
        // y (field 1) is 159, the ledge's row, against 219 on the floor.
        Phone.walkTo(250);
        for (int step = 0; step < 10; step++) {
            Phone.hold(Phone.UP, 200);
        }
        assertEquals("at the ladder's top, on the ledge's row", 159, at(PLAYER + 1));
        Phone.walkTo(340);
        assertEquals("the ledge holds him", 159, at(PLAYER + 1));
        // Walking right past the ledge's end drops him until his y is 219 again and field 10 is
        // back to 1.
        Phone.hold(Phone.RIGHT, 600);
        Phone.waitFor("the fall to the floor", new Phone.Check() {
            public boolean ok() throws Exception {
                return at(PLAYER + 1) == 219 && at(PLAYER + 10) == 1;
            }
        });
    }

    @Test
    public void fireTakesTheEnergyStoneOnlyWhenTouchingIt() throws Exception {
        Phone.newGame(1, false);
        Phone.intoTheLevel();
        // At the start the stone is out of reach, so fire leaves ammoCount at 0; at x 70 the hero
        // touches it and the count becomes 1.
        Phone.press(Phone.SELECT);
        assertEquals("out of reach", 0, Phone.num("ammoCount"));
        Phone.walkTo(70);
        Phone.press(Phone.SELECT);
        assertEquals("touching it", 1, Phone.num("ammoCount"));
    }

    @Test
    public void aCrystalCountsOnlyWhenDroppedAtTheSlotOfDestiny() throws Exception {
        Phone.newGame(1, false);
        Phone.intoTheLevel();
        // Entity 24 is the first crystal; its field 0 is its x, which the walk aims at.
        int crystal = 24 << 5;
        Phone.walkTo(at(crystal));
        Phone.press(Phone.SELECT);
        // Dropped at x 300, the crystal stays there within 3 pixels and the slot count stays 0.
        // Taken again and dropped at x 180, it counts as placed.
        Phone.walkTo(300);
        Phone.press(Phone.SELECT);
        Thread.sleep(1000);
        assertEquals("dropped away from the slot", 0, at(PLACED));
        assertEquals(300, at(crystal), 3);
        Phone.press(Phone.SELECT);
        Phone.walkTo(180);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the capture", new Phone.Check() {
            public boolean ok() throws Exception {
                return at(PLACED) == 1;
            }
        });
        // A capture adds at least 80 to lastScore.
        assertTrue("the capture scores", Phone.num("lastScore") >= 80);
    }

    @Test
    public void theHeroPushesTheCartAndACrystalDroppedOnItRidesWithIt() throws Exception {
        Phone.newGame(1, false);
        Phone.intoTheLevel();
        // Setting field 3 of entity 32 to 0 takes it out of play for this test, as its death does
        // in PlayTest.
        Phone.entities()[(32 << 5) + 3] = 0;
        int cart = 21 << 5, crystal = 24 << 5;
        Phone.walkTo(350);
        Phone.hold(Phone.RIGHT, 1);
        Phone.press(Phone.SELECT);
        Phone.walkTo(at(crystal));
        // While pushed, the cart keeps its x 13 pixels ahead of the hero's.
        assertEquals("pushed ahead of the hero", at(PLAYER) + 13, at(cart));
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        // Field 15 links entities. The hero's holds the number of what he carries, and a crystal's
        // holds the number of what it rests on; 768 >> 5 gives crystal 24.
        assertEquals("the cart let go, the crystal taken", crystal >> 5, at(PLAYER + 15));
        Phone.press(Phone.SELECT);
        assertEquals("dropped on the cart", cart >> 5, at(crystal + 15));
        Phone.press(Phone.SELECT);
        int x = at(cart);
        // Pulling left moves the cart back, and the crystal on it keeps an x one more than the
        // cart's.
        Phone.hold(Phone.LEFT, 600);
        assertTrue("pulled back", at(cart) < x);
        assertEquals("the crystal rides on it", at(cart) + 1, at(crystal));
        byte[][] flags = (byte[][]) Phone.get("tileFlags");
        // Tile flags are indexed by column, x / 20, then row. Clearing row 11 under the cart and
        // the crystal opens the floor there: x 410, for example, is column 20.
        flags[at(cart) / 20][11] = flags[at(crystal) / 20][11] = 0;
        Phone.waitFor("the cart to fall", new Phone.Check() {
            public boolean ok() throws Exception {
                return at(cart + 10) != 1;
            }
        });
        // Once the cart leaves state 1 and falls, the crystal's field 15 is cleared.
        assertEquals("the falling cart lets the crystal go", 0, at(crystal + 15));
    }

    @Test
    public void holyWaterNeedsAFreeFlaskSlotAndDriftsItsFullCourseAsItDrops() throws Exception {
        Phone.newGame(1, false);
        Phone.intoTheLevel();
        short[] entities = Phone.entities();
        entities[(32 << 5) + 3] = 0;
        Phone.set("canBoost", (byte) 1);
        Phone.set("bombCount2", (short) 5);
        Phone.hold(Phone.RIGHT, 1);
        // Entities 65 to 73 are all filled, with field 3 at 2, so while they stay filled DOWN
        // leaves the hero in state 1 and nothing is thrown.
        for (int flask = 65 << 5; flask <= 73 << 5; flask += 32) {
            entities[flask] = 600;
            entities[flask + 1] = 100;
            entities[flask + 10] = 5;
            entities[flask + 3] = 2;
        }
        Phone.hold(Phone.DOWN, 1);
        assertEquals("no throw while every flask slot is taken", 1, at(PLAYER + 10));
        for (int flask = 65 << 5; flask <= 73 << 5; flask += 32) {
            entities[flask + 3] = entities[flask + 10] = 0;
        }
        int x = at(PLAYER);
        Phone.hold(Phone.DOWN, 1);
        final int[] bomb = new int[1];
        Phone.waitFor("the bomb", new Phone.Check() {
            public boolean ok() throws Exception {
                // After the slots are freed, a thrown flask shows up among entities 50 to 57 with
                // field 3 at -1.
                for (bomb[0] = 50 << 5; bomb[0] <= 57 << 5; bomb[0] += 32) {
                    if (at(bomb[0] + 3) == -1) {
                        return true;
                    }
                }
                return false;
            }
        });
        // As it drops, the flask drifts 5, 5 and then 4 pixels, so its x ends 14 past the hero's x
        // at the throw.
        assertEquals("the flask drifts 5 + 5 + 4 pixels as it drops", x + 14, at(bomb[0]));
    }

    @Test
    public void finishingALevelRaisesTheHighestLevelReached() throws Exception {
        // With progress 2, continue plays level 2. Holding right until currentLevel changes
        // finishes it, and after quitting bossCode reads 3.
        Phone.toLevelChoice(2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.intoTheLevel();
        while (Phone.num("currentLevel") == 2) {
            Phone.hold(Phone.RIGHT, 250);
        }
        Phone.intoTheLevel();
        Phone.quitFromPause();
        assertEquals(3, Phone.num("bossCode"));
    }

    @Test
    public void aScoreUnderTheTableLeadsFromGameOverToTheMenu() throws Exception {
        Phone.newGame(1, false);
        Phone.intoTheLevel();
        Phone.loseTheLastLife();
        // A score below the table asks for no name: confirming at game over leads straight to the
        // menu and leaves gameOver2 false.
        Phone.press(Phone.SELECT);
        Phone.waitFor("the menu", Phone.stateIs("nextState", 2));
        assertEquals(false, Phone.get("gameOver2"));
    }
}
