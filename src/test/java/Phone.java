import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the AstralMobile MIDlet on MicroEmulator's headless device as
 * Headless.main does, presses the device's keys and reads what the game holds and shows. Each
 * start loads the MIDlet's classes anew, as a phone does; the record store lives as long as the
 * emulator.
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    private static boolean emulatorUp;
    static GameCanvas game;

    /** Starts the MIDlet (ending the running one first) and waits for its canvas. */
    static void start() throws Exception {
        if (!emulatorUp) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"AstralMobile"});
            emulatorUp = true;
        } else {
            exit();
            Method common = Common.class.getDeclaredMethod("getInstance");
            common.setAccessible(true);
            ((Common) common.invoke(null)).initMIDlet(true);
        }
        final Object old = game;
        waitFor("the game canvas", new Check() {
            public boolean ok() {
                Object shown = display().getCurrent();
                return shown != null && shown != old && shown.getClass().getName().equals("GameScreen");
            }
        });
        game = (GameCanvas) display().getCurrent();
    }

    /** Ends the running MIDlet as the phone does, if it is still shown. */
    static void exit() throws Exception {
        if (game != null && display().getCurrent() == game) {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            access.destroyApp(true);
            access.midlet.notifyDestroyed();
        }
    }

    /** Starts the game and answers its sound prompt with no, which leads to the main menu. */
    static void toMenu() throws Exception {
        start();
        waitFor("the sound prompt", stateIs("exitFlag", 6));
        press(SOFT_RIGHT);
        waitFor("the main menu", stateIs("nextState", 2));
        waitFor("the menu cursor", stateIs("exitFlag", 2));
    }

    /** From the main menu: start (with the progress given) and answer the story choice. */
    static void newGame(int progress, boolean story) throws Exception {
        toMenu();
        set("bossCode", (byte) progress);
        press(SOFT_LEFT);
        if (progress > 1) {
            waitFor("new game or continue", stateIs("exitFlag", 3));
            press(SOFT_LEFT);
        }
        waitFor("the story choice", stateIs("exitFlag", 4));
        if (!story) {
            press(DOWN);
        }
        press(SOFT_LEFT);
    }

    /** From the main menu, with the progress given, to the choice of the level to continue at. */
    static void toLevelChoice(int progress) throws Exception {
        toMenu();
        set("bossCode", (byte) progress);
        press(SOFT_LEFT);
        waitFor("new game or continue", stateIs("exitFlag", 3));
        press(DOWN);
        press(SOFT_LEFT);
        waitFor("the level choice", stateIs("exitFlag", 11));
    }

    /** Takes the hero's health with one life left, and waits for the game over message. */
    static void loseTheLastLife() throws Exception {
        entities()[PLAYER + 8] = 1;
        entities()[PLAYER + 5] = 0;
        waitFor("game over", new Check() {
            public boolean ok() throws Exception {
                return "游戏结束".equals(get("currentMessage")) && num("nextState") == 6;
            }
        });
    }

    /** Pauses play, picks the dialog's second entry (exit) and waits for the main menu. */
    static void quitFromPause() throws Exception {
        press(SOFT_RIGHT);
        press(DOWN);
        press(SOFT_RIGHT);
        waitFor("the menu", stateIs("nextState", 2));
    }

    /** Through the level intro into play. */
    static void intoTheLevel() throws Exception {
        waitFor("the level intro", stateIs("nextState", 6));
        waitFor("the level number", stateIs("exitFlag", 1));
        while (num("gameState2") != 3) {
            press(SOFT_LEFT);
        }
        Thread.sleep(300);
    }

    static short[] entities() throws Exception {
        return (short[]) get("entities");
    }

    static final int PLAYER = 49 << 5;

    /** Walks the hero until his x is within 3 pixels of the given one. */
    static void walkTo(int x) throws Exception {
        for (int step = 0; step < 300; step++) {
            int at = entities()[PLAYER];
            if (Math.abs(at - x) <= 3) {
                return;
            }
            hold(at < x ? RIGHT : LEFT, Math.max(60, Math.min(1500, Math.abs(at - x) * 15)));
        }
        throw new AssertionError("the hero did not reach x " + x);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A key pressed and released as a player does, held for about two frames. */
    static void press(int key) throws Exception {
        hold(key, 150);
    }

    static void hold(int key, long millis) throws Exception {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    static Object get(String name) throws Exception {
        Field field = game.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field field = game.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(game, value);
    }

    /** The colour of one pixel of what the game last drew, as 0xRRGGBB. */
    static int pixel(int x, int y) throws Exception {
        Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
        field.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) field.get(game)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static Check stateIs(final String name, final int value) {
        return new Check() {
            public boolean ok() throws Exception {
                return num(name) == value;
            }
        };
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
