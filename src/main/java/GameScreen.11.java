import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public volatile Thread gameThread;
    public byte gameState;
    public Graphics graphics;
    public static Image background;
    private static int screenWidth;
    private static int screenHeight;
    public String self;
    public String ch;
    public String acc;
    public String[] levelTitles = new String[45];
    public int bulletCount;
    public Font captionFont;
    public int headingFontHeight;
    public int len;
    public static boolean showIconForText;

    // Draws levelTitles[idx] word-wrapped; '^' ends the text, '#' forces a line break.
    // Returns the y just below the last drawn line.
    private int run_Wrapping0(int idx, int x, int y, int margin, int rightMargin,
            boolean paginate, int color, boolean center, boolean drawBackground, boolean keepScreen,
            boolean skipClear) {
        int offset, j, done, wordLength;
        int xStart, xEnd, yStart, yPagePull;

        if (!skipClear && !keepScreen){
            fillScreen(0x241000);
            if(drawBackground)
                graphics.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
        }
        offset = 0;
        j = 0;
        done = 0;
        xStart = margin;
        xEnd = screenWidth - rightMargin;
        // Lines on a new page start one heading height plus 3 pixels from the top.
        yStart = 3 + headingFontHeight;
        yPagePull = screenHeight - headingFontHeight - 5;
        acc = "";
        self = "";
        wordLength = 0;
        while(done==0) {
            showIconForText = false;
            // The text must contain '^', or the reading runs past its end and charAt throws
            // StringIndexOutOfBoundsException.
            char c = levelTitles[idx].charAt(offset + wordLength);
            ch = c + ("");
            if(!ch.equals("^") && !ch.equals("#")) {
                self = self + c;
            }
            wordLength++;
            len = captionFont.stringWidth(self);
            // Keep adding characters until a space or marker ends the word, or the word alone
            // comes within two "M" widths of the right edge.
            if(!ch.equals(" ") && !ch.equals("^") && !ch.equals("#") && xStart + len < xEnd - captionFont.stringWidth("MM"))
                continue;
            if(ch.equals("^")) {
                showIconForText = true;
                done = 1;
            }
            if(ch.equals("#"))
                showIconForText = true;
            len = captionFont.stringWidth(acc + self);
            // The fit test uses the current line's start x, which is the caller's x on the first
            // line and the margin after that.
            if(x + len < xEnd) {
                acc = acc + self;
            } else {
                showIconForText = true;
            }
            if(showIconForText) {
                graphics.setFont(captionFont);
                // Reset the clip so no earlier clip cuts off the text.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if(center) {
                    graphics.setColor(0x000000);
                    // shadow
                    graphics.drawString(acc, screenWidth / 2 + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(color);
                    graphics.drawString(acc, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.setColor(0x000000);
                    // shadow
                    graphics.drawString(acc, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(color);
                    graphics.drawString(acc, x, y, Graphics.TOP | Graphics.LEFT);
                }
                // the word that did not fit starts the next line
                acc = self;
                y += headingFontHeight;
                render();
                // Only paginate while text remains, so a page that ends exactly with '^' does not
                // wait for input.
                if(paginate && done==0 && y + headingFontHeight > yPagePull) {
                    // page is full: wait for the player to continue, then start a new page
                    appendTextToConsole(true, false, "继续", "");
                    render();
                    // Blocks this thread until bulletCount becomes 2.
                    while(this.bulletCount!=2) {
                        poll();
                        Thread.yield();
                    }
                    if(!keepScreen){
                        fillScreen(0x241000);
                        if(drawBackground)
                            graphics.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
                    }
                    y = yStart;
                }
                x = xStart;
            }
            offset += wordLength;
            wordLength = 0;
            self = "";
        }
        // y already points below the last line, so this adds one more line of spacing.
        return y + headingFontHeight;
    }
}
