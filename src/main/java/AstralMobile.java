import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the start of the game: it shows the one GameScreen canvas, whose own thread runs
 * the game.
 */
public final class AstralMobile extends MIDlet {

    public GameScreen gameScreen;

    public void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
