import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen game canvas that also runs as a Runnable. The constructor sets up fonts, static key
 * codes, two short tables and all on-screen texts.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Holds mediumFont's line height, set in the constructor.
     */
    public int cameraX2;
    public int captionFontHeight;
    public Font captionFont;
    public int bodyFontHeight;
    public Font bodyFont;
    public int headingFontHeight;
    public Font headingFont;
    public Font mediumFont;
    public int clipHeight;
    public Font titleFont;

    public String[] levelTitles = new String[45];

    public String[] message = new String[12];

    public static int gameActionDown;
    public static int clearKey;
    public static int keySpecial;

    public byte mode;
    public Graphics graphics;
    /**
     * Volatile so a write from one thread is seen by another thread reading it.
     */
    public volatile Thread gameThread;
    public byte gameState;
    public AstralMobile midlet;
    public static int gameActionLeft;
    public static int gameActionUp;
    public static int keyPause;

    /**
     * Both tables are filled in the constructor, and any slot not written stays 0.
     */
    private short[] frameDataA = new short[frameDataAHeight * frameDataAWidth];
    private short[] frameData = new short[frameDataHeight * frameDataWidth];
    public static int gameActionRight;

    public GameScreen(AstralMobile midlet) {
        // With false, key events still reach the canvas's key callbacks as well as the polled key
        // state.
        super(false);
        this.midlet = midlet;
        this.setFullScreenMode(true);

        this.graphics = getGraphics();
        // gameState is fixed at 2 just before the key-code chain below, so only its first branch
        // runs unless this value changes.
        this.gameState = 2;//机型
        this.mode = 0;

        this.headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.captionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        // Line heights are read once here and cached, so these lines must stay after the fonts are
        // created.
        this.headingFontHeight = this.headingFont.getHeight();
        this.cameraX2 = this.mediumFont.getHeight();
        this.bodyFontHeight = this.bodyFont.getHeight();
        this.captionFontHeight = this.captionFont.getHeight();
        this.clipHeight = this.titleFont.getHeight();

        //按机型设置按键码
        if (this.gameState == 1 || this.gameState == 3 || this.gameState == 2) {
            gameActionUp = 1;
            gameActionLeft = 2;
            gameActionDown = 3;
            gameActionRight = 4;
            clearKey = 5;
            keySpecial = 6;
            keyPause = 7;
        } else if (this.gameState == 4) {
            gameActionUp = 1;
            gameActionLeft = 6;
            gameActionDown = 2;
            gameActionRight = 5;
            clearKey = 20;
            keySpecial = 21;
            keyPause = 22;
        } else if (this.gameState == 5) {
            gameActionUp = 59;
            gameActionLeft = 60;
            gameActionDown = 61;
            gameActionRight = 62;
            clearKey = 26;
            keySpecial = 1;
            keyPause = 4;
        } else if (this.gameState == 6) {
            gameActionUp = 1;
            gameActionLeft = 2;
            gameActionDown = 3;
            gameActionRight = 4;
            clearKey = 5;
            keySpecial = 6;
            keyPause = 7;
        } else if (this.gameState == 8) {
            gameActionUp = 1;
            gameActionLeft = 2;
            gameActionDown = 3;
            gameActionRight = 4;
            clearKey = 5;
            keySpecial = 7;
            keyPause = 6;
        } else if (this.gameState == 9) {
            gameActionUp = 1;
            gameActionLeft = 6;
            gameActionDown = 2;
            gameActionRight = 5;
            clearKey = 20;
            keySpecial = 21;
            keyPause = 22;
        }

        // This writes slots 10 to 49 as four rows of ten, so frameDataA must hold at least 50
        // entries or the constructor throws ArrayIndexOutOfBoundsException. Slots 0 to 9 stay 0.
        // Values such as 128 and 213 need short, because they do not fit in a signed byte.
        this.frameDataA[10] = 72;
        this.frameDataA[11] = 72;
        this.frameDataA[12] = 71;
        this.frameDataA[13] = 71;
        this.frameDataA[14] = 1;
        this.frameDataA[15] = 9;
        this.frameDataA[16] = 20;
        this.frameDataA[17] = 0;
        this.frameDataA[18] = 13;
        this.frameDataA[19] = 1;
        this.frameDataA[20] = 85;
        this.frameDataA[21] = 85;
        this.frameDataA[22] = 85;
        this.frameDataA[23] = 85;
        this.frameDataA[24] = 1;
        this.frameDataA[25] = 10;
        this.frameDataA[26] = 40;
        this.frameDataA[27] = 3;
        this.frameDataA[28] = 0;
        this.frameDataA[29] = 1;
        this.frameDataA[30] = 126;
        this.frameDataA[31] = 128;
        this.frameDataA[32] = 126;
        this.frameDataA[33] = 128;
        this.frameDataA[34] = 1;
        this.frameDataA[35] = 8;
        this.frameDataA[36] = 25;
        this.frameDataA[37] = 0;
        this.frameDataA[38] = 12;
        this.frameDataA[39] = 1;
        this.frameDataA[40] = 213;
        this.frameDataA[41] = 213;
        this.frameDataA[42] = 213;
        this.frameDataA[43] = 213;
        this.frameDataA[44] = 1;
        this.frameDataA[45] = 10;
        this.frameDataA[46] = 70;
        this.frameDataA[47] = 0;
        this.frameDataA[48] = 12;
        this.frameDataA[49] = 1;

        // This writes slots 4 to 11, so frameData must hold at least 12 entries.
        this.frameData[4] = 65;
        this.frameData[5] = 70;
        this.frameData[6] = 1;
        this.frameData[7] = 3;
        this.frameData[8] = 80;
        this.frameData[9] = 84;
        this.frameData[10] = 1;
        this.frameData[11] = 70;

        // Every text ends with "^" and uses "#" inside, so keep both markers when editing. Slots
        // that are never assigned, such as 9, 10, 18, 30 and 42 to 44, stay null.
        this.levelTitles[0] = "自从吸血伯爵德古拉在黑暗之门被击败，光明大陆的各个种族开始重建家园之后，已经过了数年了。部落和联盟的英雄们重振旗鼓，开始探索黑暗之门后面未知的遥远国度。等待着这些英雄的，是敌人还是朋友？黑暗之门后面隐藏着怎样的危险和奖赏？当他们发现本以为已经被消灭的恶魔们已经归来，开始重建可怕的吸血鬼军团？";
        // Entry 0 is built by appending to itself in three steps. The order of the appends is the
        // order the text reads.
        StringBuffer buffer = new StringBuffer();
        String[] texts = this.levelTitles;
        texts[0] = buffer.append(texts[0]).append("众所周知，诅咒之地的黑暗之门是连接到吸血鬼们的母巢恶魔城堡的，而在上次战争中，打开的黑暗之门散发的能量过于巨大，以至于开始摧毁黑暗之门，并开始向光明大陆蔓延。联盟的英雄们为了阻止家园遭到灭顶之灾，在明知自己将永远不能回到光明大陆的情况下用身体彻底摧毁了黑暗之门。").toString();
        StringBuffer buffer1 = new StringBuffer();
        String[] texts1 = this.levelTitles;
        texts1[0] = buffer1.append(texts1[0]).append("然而，这一切并没有结束。残余的黑暗之门碎片依然能够连接到外域，那可怕的吸血鬼母巢－恶魔城堡！不过或许在那里，我们能够见到那些为了光明大陆而奋斗的英雄们…… ^").toString();
        this.levelTitles[1] = "在恶魔城堡的某个隐秘地带，寂静中突然传出了2位男子低促的对话声。。。 ^";
        this.levelTitles[2] = "我早告诉过你，黑暗之门被炸成了若干水晶碎片，被散布在恶魔城堡的各个角落。 ^";
        this.levelTitles[3] = "我需要先收集齐它们，然后就能彻底摧毁黑暗之门了吗？...? ^";
        this.levelTitles[4] = "吸血鬼王和他的傀儡保护着水晶碎片。你要击败门卫，收集水晶把它们放在命运之槽里。 ^";
        this.levelTitles[5] = "在放完第六个水晶后跑向门。指导你去恶魔城堡下个地下关卡。如果你一直到最后仍活着你将会和吸血鬼王单挑。 ^";
        this.levelTitles[6] = "祝你好运! ^";
        this.levelTitles[7] = "游戏目标: #在每一个关卡搜集散落在各处的水晶，并把它们安全地放回命运之槽中，以打开隐蔽的出口进入下一个场景。当走到最后的时候将出现邪恶的吸血鬼王，运用自己掌握的所有技巧战胜他。 ^";
        this.levelTitles[8] = "游戏控制: ##数字键4:向左移动; #数字键6:向右移动; #数字键2:向上爬行; #数字键8:向下爬行/进门; #数字键8:扔圣水(按得越久,扔得越远); #数字键1,3:快速扔圣水; #数字键5:射击/捡起/使用; #*键:使用灵魂燃烧; #右软键:暂停游戏. ^";
        this.levelTitles[31] = "水晶碎片: #在每一个关卡搜集散落在各处的水晶碎片，并把它们安全地放回命运之槽中。 ^";
        this.levelTitles[32] = "命运之槽: #用来存放收集的6块水晶碎片。 ^";
        this.levelTitles[33] = "手推车: #手推车是一个很有趣而且实用的道具。因为主角在背着水晶时是无法战斗的，只能放下水晶再攻击敌人，这样水晶就不可避免地会被敌人踩碎，就得重新搜集。将水晶放在手推车上就能防止敌人碰到了。 ^";
        this.levelTitles[34] = "蓝色能量石: #拾取以获得攻击技能，每发射一次消耗一格魔法值，补给来自于敌人的尸体。 ^";
        this.levelTitles[35] = "圣水瓶: #大面积攻击敌人,按得越久,扔得越远。 ^";
        this.levelTitles[36] = "能量药丸: #增加生命值的药丸。 ^";
        this.levelTitles[37] = "饰品: #增加得分。 ^";
        this.levelTitles[38] = "圣水补给: #增加圣水瓶的攻击次数。 ^";
        this.levelTitles[39] = "蓝宝石: #增加攻击射程。 ^";
        this.levelTitles[40] = "红宝石: #增加额外的生命。 ^";
        this.levelTitles[41] = "灵魂燃烧: #当魔法槽全满后，可以释放破坏力惊人的全屏攻击，但会消耗40%的生命值。 ^";
        this.levelTitles[11] = "宝物 ^";
        this.levelTitles[12] = "宝物 ^";
        this.levelTitles[13] = "几天后，恶魔城堡。。。 ^";
        this.levelTitles[14] = "这些强大的力量虽然阻挡了我到来的日期，但缺不能阻挡你的灭亡！. ^";
        this.levelTitles[15] = "你的朋友无法帮你了。现在，你的死期到来。。。 ^";
        this.levelTitles[16] = "请等等！！！ ^";
        this.levelTitles[17] = "游戏通关 ^";
        this.levelTitles[19] = "关卡 ^";
        this.levelTitles[20] = "恶魔城堡的大厅，死灵们的乐园。  ^";
        this.levelTitles[21] = "这些可怜的武士被镣铐在地下墙上。通过开启隐藏开关来解救他们。他们会助你一臂之力！ ^";
        this.levelTitles[22] = "使用隐秘门来收集齐所有水晶碎片。 ^";
        this.levelTitles[23] = "假水晶会造成伤害！通过圣水即可鉴别水晶的真伪。 ^";
        this.levelTitles[24] = "即将进入恶魔城堡的核心。一鼓作气先将这里的敌人消灭掉！ ^";
        this.levelTitles[25] = "解救受困的天使们。 ^";
        this.levelTitles[26] = "通过开启机关来瞬间移动到无法进入的地区。 ^";
        this.levelTitles[27] = "先放置水晶到命运之槽后再去访问禁锢的天使。 ^";
        this.levelTitles[28] = "最后也是最难的一关，要非常小心！！！ ^";
        // Entry 29 grows through the appends below, with each one adding its piece to the end.
        // Reordering them reorders the displayed lines.
        this.levelTitles[29] = "灵魂(手机正版) v1.0.0 ##";
        StringBuffer buffer2 = new StringBuffer();
        String[] texts2 = this.levelTitles;
        texts2[29] = buffer2.append(texts2[29]).append("示例游戏代理发行 #").toString();
        StringBuffer buffer3 = new StringBuffer();
        String[] texts3 = this.levelTitles;
        texts3[29] = buffer3.append(texts3[29]).append("发行商网站: #").toString();
        StringBuffer buffer4 = new StringBuffer();
        String[] texts4 = this.levelTitles;
        texts4[29] = buffer4.append(texts4[29]).append("www.publisher.example #").toString();
        StringBuffer buffer5 = new StringBuffer();
        String[] texts5 = this.levelTitles;
        texts5[29] = buffer5.append(texts5[29]).append("客服电话: #000-00000000 #").toString();
        StringBuffer buffer6 = new StringBuffer();
        String[] texts6 = this.levelTitles;
        texts6[29] = buffer6.append(texts6[29]).append("客服邮箱: #service@publisher.example #").toString();
        StringBuffer buffer7 = new StringBuffer();
        String[] texts7 = this.levelTitles;
        texts7[29] = buffer7.append(texts7[29]).append("版权所有: #EXAMPLE GAMES LTD ##").toString();
        StringBuffer buffer8 = new StringBuffer();
        String[] texts8 = this.levelTitles;
        texts8[29] = buffer8.append(texts8[29]).append("程序： #Alex Smith ##图像： #Sam Taylor ##音乐： #Chris Brown ##测试： #Pat Jones ^").toString();

        // Slot 9 is never assigned, so it stays null like slot 11.
        this.message[0] = "游戏结束";
        this.message[1] = "找到红宝石";
        this.message[2] = "道路解锁";
        // The leading space is part of the string and is drawn with it.
        this.message[3] = " 水晶未找齐";
        this.message[4] = "还差1个水晶";
        this.message[5] = "武士自由了!";
        this.message[6] = "额外的生命";
        this.message[7] = "去出口!";
        this.message[8] = "找到出口-快!";
        this.message[10] = "灵魂燃烧被激活 [*]";
        this.message[11] = null;
    }
}
