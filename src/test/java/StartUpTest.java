/*
 * Starts the MIDlet and follows it to the main menu. Two logo screens, exitFlag 3 and 4, are each
 * checked by the colour of the middle pixel. At the sound prompt, exitFlag 6, the sprite and kind
 * tables and the record store are already loaded. Answering yes leads to the menu with music on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: start-up, from the MIDlet to the main menu. */
public class StartUpTest {

    @Test
    public void startUpShowsBothLogosAndTheSoundPromptThenTheMenu() throws Exception {
        Phone.start();
        Phone.waitFor("cmcc.png", Phone.stateIs("exitFlag", 3));
        assertNotNull("the sprite sheet", Phone.get("spriteSheet"));
        Thread.sleep(150);
        assertEquals(0xA01E1E, Phone.pixel(88, 110));
        Phone.waitFor("publisher.png", Phone.stateIs("exitFlag", 4));
        Thread.sleep(150);
        assertEquals(0x1E783C, Phone.pixel(88, 110));
        Phone.waitFor("the sound prompt", Phone.stateIs("exitFlag", 6));
        assertEquals("the sprite table", 20, ((byte[]) Phone.get("spriteWidth"))[1]);
        assertEquals("the kind table", 100, ((short[]) Phone.get("typeData"))[32 + 26]);
        assertNotNull("the record store", Phone.get("recordStore"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the main menu", Phone.stateIs("nextState", 2));
        assertEquals("yes turns the music on", 1, Phone.num("musicEnabled"));
    }
}
