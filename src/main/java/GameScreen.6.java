import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The map is 64x12 tiles of 20 px (1280x240 px). Entities live in one flat short array, 32 shorts
 * per slot.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public  volatile Thread t;
    public  byte GameState;
    public  Graphics g;
    public InputStream is=null; 
    public Random r=new Random(); 
    public Image imgBack=null;
    public Image imgNum;
    public static boolean needsRedraw;
    public static int cameraX;
    public static int cameraY;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * 1160 bytes: 768 tile bytes plus room for the object records.
     */
    private static byte[] frameData=new byte[29*40];
    public int viewWidth;
    public int viewHeight;
    public int skyX;
    public int skyY;
    private static byte curPage=0;
    private static byte gameMode=0;
    private static byte GameState2;
    private static byte nextpage;
    public static int difficulty2;
    public static int bulletCount;
    public static byte curLevel;
    public String texts[]=new String[45];
    public static byte difficulty;
    public static byte Backflag;
    public int touchState;
    private static boolean isEvent;
    public int recordID=1;
    public int lastX;
    public int tileX=0;
    public int tileY=0;
    public int posX;
    public int targetX;
    public int posY;
    public int targetY;
    public int dataPos;
    public int solidTileMin;
    public int solidTileMax;
    public int scratch;
    public int curHp;
    public int monsterAddr;
    public int otherAddr;
    public int frameId;
    public int monsterDirection;
    public int loopIndex;
    public int monsterKind;
    public int monsterType;
    public int slotIndex;
    public int slotAddr;
    public int distX;
    public int distY;
    public int blinkPhase;
    public short monsterSpeed;
    /** 地图图块属性 */
    private  byte[][] tileFlags=new byte[64][13];
    /** 地图图块编号 */
    private  short[][] tileIds=new short[64][12];
    private  byte[][] blockMap=new byte[64][12];
    private  byte[][] tileFlags2=new byte[64][12];

    // 每类怪可用实体槽的起止编号
    public final short slotStart[]= {0,49,32,32,32,21,24,17,91,32,16,15,4,13,4,48,32,30,32,3,58,0};
    /**
     * Both tables are indexed by monster type. Equal bounds pin a type to a single slot; type 8
     * only ever uses slot 91.
     */
    public final short slotEnd[]={0,49,47,47,47,23,29,20,91,47,16,15,12,13,12,48,47,31,47,3,64,0};
    public byte eventOffsetA,eventOffsetB;
    /**
     * These per-type tables have 20 entries and are indexed by the type in field 0x03.
     */
    public short []creaEX={0,0,105,181,216,0,0,0,0,242,0,0,0,0,0,194,168,0,233,0};
    public byte [] creaDL={0,0,4,0,4,0,0,0,0,0,0,0,0,0,0,8,0,0,0,0};
    public byte [] creaJL={0,0,100,0,120,0,0,0,0,15,0,0,0,0,0,22,13,0,0,0};
    public short [] creaSL={0,0,124,191,240,0,0,0,0,0,0,0,0,0,0,210,179,0,0,0};
    public short [] creaAttackFrames={0,0,125,192,241,0,0,0,0,0,0,0,0,0,0,211,180,0,0,0};

    // 实体表之后的附加数据起点
    public short monsterIndex=2944;
    // 每个实体占32个short
    public  short [] entities=new short[monsterIndex+108];  
    /**
     * kindList holds 22 kind records of 32 shorts each, addressed as type << 5.
     */
    public   short [] kindList=new short[704];
    /**
     * monsterIndex is 92*32, so entities holds slots 0..91 of 32 shorts each. They are followed by
     * 108 shorts of level data addressed from monsterIndex.
     */
    public final short markerSlot=monsterIndex;
    public final short exitFlagSlot=(short) (monsterIndex+58);
    public final short exitXSlot=(short) (monsterIndex+59);
    public final short exitYSlot=(short) (monsterIndex+60);
    public final short coinXSlot=(short) (monsterIndex+62);
    public final short coinYSlot=(short) (monsterIndex+63);
    public final short doorXSlot=(short) (monsterIndex+64);
    public final short doorYSlot=(short) (monsterIndex+65);
    public final short checkpointXSlot=(short) (monsterIndex+66);
    public final short checkpointYSlot=(short) (monsterIndex+67);
    public final short altXSlot=(short) (monsterIndex+68);
    public final short altYSlot=(short) (monsterIndex+69);
    public final short fireXSlot=(short) (monsterIndex+74);
    public final short fireYSlot=(short) (monsterIndex+75);
    public final short leverXSlot=(short) (monsterIndex+76);
    public final short leverYSlot=(short) (monsterIndex+77);
    public final short catPropX=(short) (monsterIndex+78);
    public final short catPropY=(short) (monsterIndex+79);
    public final short catAMoveFrame=(short) (monsterIndex+80);
    public short delayTimer;
    public short wipeOffset=0;
    public static byte playerLives;
   
    /**
     * Runs one tick for the monster in slot 48 (address 48*32 = 1536). Field 0x0a holds the state:
     * 0 spawn, 1 walk, 3/4 hit reaction, 5/6/8 death and respawn wait, 7 blinking after spawn,
     * 9..11 attack. Only states 0 and 1 reach the shared code after the switch.
     */
    private void updateMonster() {
        loopIndex=48;
        monsterAddr=loopIndex << 5;
        monsterType=entities[monsterAddr+0x03];
        if (monsterType != 0) {
            monsterKind=monsterType << 5;
            posX=entities[monsterAddr+0x00];
            posY=entities[monsterAddr+0x01];
            tileX=posX / 20;
            tileY=posY / 20;
            monsterDirection=entities[monsterAddr+0x04];
            monsterSpeed=kindList[monsterKind+0x19];
            switch (entities[monsterAddr+0x0a]) {
                case 0:
                    if (entities[monsterAddr+0x1c] == 0) {
                        // Until the value at catAMoveFrame is set, slot 2 is held at the catProp
                        // tile with type -1 and the monster does not spawn. Once that value is
                        // set, slot 2 is cleared and field 0x1c keeps this branch from running
                        // again.
                        if (entities[catAMoveFrame] == 0) {
                            posX=(short) (entities[catPropX] * 20 + 10);
                            posY=(short) (entities[catPropY] * 20);
                            frameId=kindList[monsterKind+0x0c];
                            // Slot 2 starts at address 64.
                            otherAddr=64;
                            entities[otherAddr+0x03]=-1;
                            entities[otherAddr+0x00]=(short) posX;
                            entities[otherAddr+0x01]=(short) posY;
                            entities[otherAddr+0x02]=(short) frameId;
                            return;
                        }
                        clearEntity(2);
                        entities[monsterAddr+0x1c]=1;
                    }
                    entities[monsterAddr+0x05]=kindList[monsterKind+0x1a];
                    // Math.abs(Integer.MIN_VALUE) stays negative, but that value % 2 is 0, so the
                    // direction is always 1 or 2.
                    entities[monsterAddr+0x04]=(short) (Math.abs(r.nextInt()) % 2 + 1);
                    entities[monsterAddr+0x02]=creaEX[monsterType];
                    entities[monsterAddr+0x1e]=20;
                    entities[monsterAddr+0x00]=(short) (entities[monsterAddr+0x11] + 20);
                    entities[monsterAddr+0x01]=entities[monsterAddr+0x12];
                    entities[monsterAddr+0x02]=kindList[monsterKind];
                    entities[monsterAddr+0x09]=kindList[monsterKind+0x12];
                    // This is a post-decrement, so a count of 3 allows three respawns. The fourth
                    // time this runs, slot 48 is freed for good.
                    if (entities[monsterAddr+0x08]-- <= 0) {
                        clearEntity(48);
                        return;
                    }
                    entities[monsterAddr+0x1b]=0;
                    entities[monsterAddr+0x0a]=7;
                    // The scan index starts at 32, so the first candidate checked is slot 33. Slot
                    // 32 comes only after 47 wraps around.
                    entities[monsterAddr+0x0d]=32;
                    break;
                case 1:
                    break;
                case 3:
                    entities[monsterAddr+0x02]=entities[monsterAddr+0x0e];
                    entities[monsterAddr+0x0a]=4;
                    return;
                case 4:
                    if (entities[monsterAddr+0x05]<=0) {
                        entities[monsterAddr+0x02]=kindList[monsterKind+0x04];
                        entities[monsterAddr+0x0a]=5;
                    } else {
                        scratch=kindList[monsterKind+0x1a];
                        curHp=entities[monsterAddr+0x05];
                        entities[monsterAddr+0x1e]=10;
                        // Halving uses integer division. With a maximum of 7, hp 3 still counts as
                        // half or more, so the monster turns toward its attacker.
                        if (curHp >= scratch / 2) {
                            if (difficulty2 + 1 != 0) {
                                entities[monsterAddr+0x1f]=entities[monsterAddr+0x1b];
                                otherAddr=entities[monsterAddr+0x1f] << 5;
                                targetX=entities[otherAddr+0x00];
                                if (targetX < posX) {
                                    entities[monsterAddr+0x04]=2;
                                }
                                if (targetX > posX) {
                                    entities[monsterAddr+0x04]=1;
                                }
                            }
                        } else {
                            entities[monsterAddr+0x04]=(short) (difficulty2 + 1);
                        }
                        entities[monsterAddr+0x0a]=1;
                    }
                    entities[monsterAddr+0x1b]=0;
                    return;
                case 5:
                    if (entities[monsterAddr+0x07]==kindList[monsterKind+0x15]) {
                        entities[monsterAddr+0x07]=0;
                        entities[monsterAddr+0x02]++;
                        if (entities[monsterAddr+0x02] == kindList[monsterKind+0x05]) {
                            entities[monsterAddr+0x0a]=6;
                        }
                        return;
                    }
                    entities[monsterAddr+0x07]++;
                    return;
                case 6:
                    frameId=creaAttackFrames[monsterType];
                    // Direction 2 takes its effect frame from creaAttackFrames, and any other
                    // direction takes it from creaSL.
                    if (monsterDirection != 2) {
                        frameId=creaSL[monsterType];
                    }
                    addEffect(posX, posY, frameId, false);
                    entities[monsterAddr+0x1e]=kindList[monsterKind+0x0f];
                    entities[monsterAddr+0x0a]=8;
                    return;
                case 7:
                    if (blinkPhase != 0) {
                        entities[monsterAddr+0x02]=creaEX[monsterType];
                    } else {
                        entities[monsterAddr+0x02]=0;
                    }
                    if (--entities[monsterAddr+0x1e] == 0) {
                        entities[monsterAddr+0x02]=kindList[monsterKind];
                        entities[monsterAddr+0x0a]=1;
                    }
                    return;
                case 8:
                    entities[monsterAddr+0x02]=0;
                    // The timer taken from kindList[+0x0f] must be positive. If it is 0, the
                    // pre-decrement skips past zero and the monster stays hidden.
                    if (--entities[monsterAddr+0x1e] == 0) {
                        entities[monsterAddr+0x0a]=0;
                    }
                    return;
                // There is no break here. State 9 sets the first attack frame and then advances it
                // as state 10 on the same tick.
                case 9:
                    entities[monsterAddr+0x02]=kindList[monsterKind+0x0a];
                    entities[monsterAddr+0x0a]=10;
                    // 继续执行攻击动画
                case 10:
                    if (entities[monsterAddr+0x07]==kindList[monsterKind+0x16]) {
                        entities[monsterAddr+0x07]=0;
                        entities[monsterAddr+0x02]++;
                        if (entities[monsterAddr+0x02] == kindList[monsterKind+0x0b]) {
                            entities[monsterAddr+0x13]=kindList[monsterKind+0x1c];
                            scratch=entities[monsterAddr+0x1f];
                            slotIndex=findCollidingEntity(loopIndex, scratch, scratch);
                            // A return of 0 means no hit, so slot 0 can never be damaged here. The
                            // hit entity records this slot as its attacker in 0x1b.
                            if (slotIndex != 0) {
                                otherAddr=slotIndex << 5;
                                entities[otherAddr+0x1b]=(short) loopIndex;
                                entities[otherAddr+0x05]-=kindList[monsterKind+0x1e];
                            }
                            entities[monsterAddr+0x0a]=11;
                        }
                        return;
                    }
                    entities[monsterAddr+0x07]++;
                    return;
                case 11:
                    entities[monsterAddr+0x02]=creaEX[monsterType];
                    entities[monsterAddr+0x0a]=1;
                    return;
                default:
                    return;
            }
            if (entities[monsterAddr+0x13] > 0) {
                entities[monsterAddr+0x13]--;
            }
            if (entities[monsterAddr+0x1e] > 0) {
                entities[monsterAddr+0x1e]--;
            }
            // 依次检查32~47号实体是否进入发现范围
            if (entities[monsterAddr+0x1f] == 0) {
                entities[monsterAddr+0x0d]++;
                if (entities[monsterAddr+0x0d] > 47) {
                    entities[monsterAddr+0x0d]=32;
                }
                otherAddr=entities[monsterAddr+0x0d] << 5;
                if (entities[otherAddr+0x05]> 0) {
                    targetX=entities[otherAddr+0x00];
                    targetY=entities[otherAddr+0x01];
                    if (posY == targetY) {
                        scratch=Math.abs(posX - targetX);
                        if (scratch < kindList[monsterKind+0x18]) {
                            entities[monsterAddr+0x1f]=entities[monsterAddr+0x0d];
                        }
                    }
                }
            }
            // Field 0x1b holds the index of whoever last hit this monster, and index 0 reads as
            // not hit. The current frame is saved in 0x0e so state 3 can restore it.
            if (entities[monsterAddr+0x1b] != 0) {
                entities[monsterAddr+0x0e]=entities[monsterAddr+0x02];
                entities[monsterAddr+0x02]=0;
                entities[monsterAddr+0x0a]=3;
                return;
            }
            if (entities[monsterAddr+0x1f] > 0) {
                otherAddr=entities[monsterAddr+0x1f] << 5;
                targetX=entities[otherAddr+0x00];
                targetY=entities[otherAddr+0x01];
                distX=Math.abs(posX - targetX);
                distY=Math.abs(posY - targetY);
                if (entities[otherAddr+0x05] <= 0 || posY != targetY) {
                    entities[monsterAddr+0x1f]=0;
                    return;
                }
                if (entities[monsterAddr+0x13] == 0) {
                    scratch=creaJL[monsterType];
                    if (distX < scratch) {
                        if ((monsterDirection == 2) && (targetX < posX)) {
                            entities[monsterAddr+0x0a]=9;
                            return;
                        }
                        if ((monsterDirection == 1) && (targetX > posX)) {
                            entities[monsterAddr+0x0a]=9;
                            return;
                        }
                    }
                }
            }
            // monsterDirection was read at the top of the tick, so a turn written to field 0x04
            // only takes effect on the next tick.
            if (monsterDirection == 1) {
                scratch=(posX + 6) / 20;
                // Probe 6 px ahead. The monster turns at the map's right edge (64 tiles * 20 =
                // 1280), at a tile flagged 3 or more, or when the tile under its feet is flagged 1
                // or less. Feet sit on the last pixel row of a tile, so y+1 falls in the row
                // below; y 179 gives row 9. tileFlags has 13 rows so this lookup stays in bounds
                // for y up to 259, and the tile loop never fills row 12.
                if (posX + 6 >= 1280 || tileFlags[scratch][tileY] >= 3 || tileFlags[scratch][(entities[monsterAddr+0x01] + 1) / 20] <= 1) {
                    entities[monsterAddr+0x04]=2;
                    return;
                }
                entities[monsterAddr+0x00] += monsterSpeed;
                if (entities[monsterAddr+0x00] > 1280) {
                    entities[monsterAddr+0x00] -= monsterSpeed;
                    entities[monsterAddr+0x04]=2;
                }
                entities[monsterAddr+0x02]++;
                // Walk frames loop from kindList[+0x00] to kindList[+0x01], inclusive.
                if (entities[monsterAddr+0x02] > kindList[monsterKind+0x01]) {
                    entities[monsterAddr+0x02]=kindList[monsterKind+0x00];
                }
                if (distY == posY && posX > distX && bulletCount < creaDL[monsterType] && distX < 160) {
                    entities[monsterAddr+0x04]=2;
                    return;
                }
            } else if (monsterDirection == 2) {
                scratch=(posX - 6) / 20;
                if (posX - 6 <= 0 || tileFlags[scratch][tileY] >= 3 || tileFlags[scratch][(entities[monsterAddr+0x01] + 1) / 20] <= 1) {
                    entities[monsterAddr+0x04]=1;
                    return;
                }
                entities[monsterAddr+0x00] -= monsterSpeed;
                if (entities[monsterAddr+0x00] < 0) {
                    entities[monsterAddr+0x00] += monsterSpeed;
                    entities[monsterAddr+0x04]=1;
                }
                entities[monsterAddr+0x02]++;
                if (entities[monsterAddr+0x02] > kindList[monsterKind+0x01]) {
                    entities[monsterAddr+0x02]=kindList[monsterKind+0x00];
                }
                if (distY == posY && posX < distX && bulletCount < creaDL[monsterType] && distX < 150) {
                    entities[monsterAddr+0x04]=1;
                    return;
                }
            }
        }
    }

    /**
     * Runs one tick for the entity in slot 13 (address 13*32 = 416). When the countdown in 0x0b
     * runs out, it puts a type-13 entity in slot 2 if that slot is empty. It removes that entity
     * 80 ticks later. Field 0x0e marks that the entity is out.
     */
    private void updateNpc() {
        monsterAddr=416;
        monsterType=entities[monsterAddr+0x03];        
        if (monsterType != 0) {
            monsterKind=monsterType << 5;
            switch (entities[monsterAddr+0x0a]) {
                case 0:
                    entities[monsterAddr+0x0b]=kindList[monsterKind+0x06];
                    entities[monsterAddr+0x0e]=0;
                    entities[monsterAddr+0x0a]=1;
                    break;
                case 1:
                    break;
                case 2:
                    entities[monsterAddr+0x0a]=3;
                    return;
                default:
                    return;
            }
            if (blinkPhase==0) {
                entities[monsterAddr+0x02]=kindList[monsterKind+0x00];
            } else {
                entities[monsterAddr+0x02]=0;
            }
            // The countdown keeps going below zero, so once it has expired this branch runs every
            // tick. If slot 2 is occupied, the spawn is retried each tick.
            if (--entities[monsterAddr+0x0b] <= 0) {
                if (entities[monsterAddr+0x0e]==0) {
                    otherAddr=64;
                    if (entities[otherAddr+0x03]==0) {
                        entities[otherAddr+0x03]=13;
                        entities[otherAddr+0x00]=entities[monsterAddr+0x00];
                        entities[otherAddr+0x01]=entities[monsterAddr+0x01];
                        entities[otherAddr+0x02]=276;
                        entities[monsterAddr+0x0e]=1;
                    }
                } else if (++entities[monsterAddr+0x06] >= 80) {
                    entities[monsterAddr+0x06]=0;
                    clearEntity(2);
                    entities[monsterAddr+0x0a]=0;
                }
            }
            // When 0x1c is 1, the entity drops one pixel at a time, at most 240 per tick, until
            // the tile under it is flagged 2 or more. It then takes its landed frame, and state 2
            // becomes state 3 on the next tick. If 240 steps are not enough, the fall continues on
            // the next tick.
            if (entities[monsterAddr+0x1c]==1) {
                if (entities[monsterAddr+0x0e]==1) {
                    clearEntity(2);
                }
                // 下落直到落在地面上
                scratch=0;
                loopIndex=0;
                while (loopIndex < 240) {
                    if (scratch>=2) {
                        entities[monsterAddr+0x02]=kindList[monsterKind+0x03];
                        entities[monsterAddr+0x0a]=2;
                        return;
                    }
                    entities[monsterAddr+0x01]++;
                    scratch=tileFlags[entities[monsterAddr+0x00]/ 20][(entities[monsterAddr+0x01]+1)/ 20];
                    loopIndex++;
                }
            }
        }
    }
    
    /**
     * GameState2 steps through the intro. State 0 draws the level title and sets a 64-tick delay.
     * State 1 waits for the delay, a touch or a key event. State 2 waits for input while the level
     * text is shown. State 3 counts 16 ticks and then sets gameMode to 2.
     */
    private void updateLevelIntro() {
        if (GameState2 == 0) {
            fillScreen(0x241000);
            g.setColor(0xccaf76);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString("关卡 " + curLevel, (screenWidth) >> 1, (screenHeight)>> 1, 17);
            stopMusic();
            delayTimer=64;
            GameState2 = 1;
            return;
        }
        if (GameState2 == 1) {
            if (--delayTimer == 0||touchState==2||isEvent) {
                // Level texts start at index 20, so level 1 uses texts[20]. With 45 entries this
                // covers levels up to 25, and each entry must be non-null.
                scratch=20+(curLevel-1);
                if(texts[scratch].length()>0){
                    drawWrappedText(scratch, 10, 20, 5, 5, true, 0xccaf76, true, false, false, false);
                    drawTextPair(true, false, "继续", "");
                    GameState2 = 2;
                    return;
                }
                GameState2 = 3;
                delayTimer=16;
                return;
            }
        }
        else if (GameState2 == 2) {
            if (touchState ==2||isEvent) {
                fillScreen(0x241000);
                GameState2 = 3;
                delayTimer = 0x10;
                return;
            }
        }
        else if (GameState2 == 3 && --delayTimer == 0) {
            GameState2 = 0;
            gameMode = 2;
        }
    }
 
    private void drawWipe() {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x241000);
        loopIndex = 0;
        while (loopIndex < screenHeight) {
            g.drawLine(0, loopIndex+wipeOffset, screenWidth, loopIndex+wipeOffset);
            loopIndex+= 20;
        }
        wipeOffset++;
        if (wipeOffset == 20){
            wipeOffset =0;
            curPage = nextpage;
        }
    }
    
    /**
     * Fills frameData with 768 tile bytes, 64 per row, followed by 3-byte object records. Tile
     * flags are rebuilt here: 4 for tiles in the solid range, and later records may override them.
     */
    private void loadLevel() {
        try{
            is = GameScreen.this.getClass().getResourceAsStream("/level" + curLevel);
            is.read(frameData);
        }
        catch(Exception e){}

        dataPos=0;
        for (posY=0; posY < 12; posY++) {
            for (posX=0; posX < 64; posX++) {
                blockMap[posX][posY]=tileFlags2[posX][posY]=0;
                tileIds[posX][posY]=frameData[dataPos];
                if(tileIds[posX][posY]<0){
                    // Bytes above 127 read back as negative. Adding 128 twice maps them to
                    // 128..255, so byte -56 becomes 72 and then 200.
                    scratch=(short)(128+tileIds[posX][posY]);
                    tileIds[posX][posY]=(short)(128+scratch);
                }
                scratch=tileIds[posX][posY];
                tileFlags[posX][posY]=0;
                // The bounds are inclusive and are compared against the unsigned tile number.
                if (scratch>=solidTileMin&&scratch<=solidTileMax) {
                    tileFlags[posX][posY]=4;
                }
                dataPos++;
            }
        }
        // 每条记录3字节：类型,x,y；类型为-1时结束
        do {
            // Records start at offset 768, right after the 64x12 tile bytes. The 1160-byte buffer
            // has room for 130 three-byte records, and the -1 terminator must fall inside it. The
            // terminator record still passes through the checks below, but none of them match it.
            scratch=frameData[dataPos +0];
            posX=frameData[dataPos +1];
            posY=frameData[dataPos +2];
            if(scratch>=1&&scratch<=29){
                monsterType=scratch*32;
                slotIndex=findFreeEntitySlot(slotStart[scratch], slotEnd[scratch]);
                if(slotIndex>=0){
                    // These writes go through slotAddr, so the slot search must leave slotAddr
                    // pointing at the slot it returns. Record coordinates are in tiles, while
                    // these spawn fields are in pixels.
                    entities[slotAddr+0x11]=(short) (posX*20);
                    entities[slotAddr+0x12]=(short) (posY*20);
                    // Kinds without bit 0x2 in kindList[+0x13] stand on the ground. Their y moves
                    // to the tile's bottom pixel row (+19), and types 1 and 6 are also moved right
                    // by 10 px.
                    if((kindList[monsterType+0x13]&0x2)==0){
                        if ((scratch == 1) || (scratch == 6)) {
                            entities[slotAddr+0x11] +=10;
                        }
                        entities[slotAddr+0x12] +=19;
                    }
                    entities[slotAddr+0x00]=entities[slotAddr+0x11];
                    entities[slotAddr+0x01]=entities[slotAddr+0x12];
                    entities[slotAddr+0x03]=(short)scratch;
                    entities[slotAddr+0x08]=kindList[monsterType+0x0e];
                    if (scratch == 1) {
                        entities[slotAddr+0x08]=(short) playerLives;
                    }
                    if(scratch==0x14){entities[slotAddr+0x1c]=2;}
                }
            }
            if (scratch ==67){blockMap[posX][posY]=2;}
            if (scratch ==68){tileFlags[posX][posY]=1;}
            if (scratch ==69){tileFlags[posX][posY]=2;}
            if (scratch ==70){tileFlags[posX][posY]=3;}  
            // Marker coordinates from here on stay in tile units. Codes that also write at posX+1
            // need posX of 62 or less.
            if (scratch==0x25){
                entities[monsterIndex+0x37]=1;
                entities[monsterIndex+0x38]=(short) posX;
                entities[monsterIndex+0x39]=(short) posY;
                tileFlags[posX][posY]=4;
                tileFlags[posX+1][posY]=4;
            }
            if (scratch==0x26){
                entities[monsterIndex+0x34]=1;
                entities[monsterIndex+0x35]=(short) posX;
                entities[monsterIndex+0x36]=(short) posY;
            }
            if (scratch==0x27) {
                entities[exitFlagSlot]=1;
                entities[exitXSlot]=(short) posX;
                entities[exitYSlot]=(short) posY;
            }
            if (scratch ==0x28) {
                entities[monsterIndex+0x33]=1;
            }
            if (scratch ==0x2c) {
                entities[monsterIndex+0x31]=(short) posX;
                entities[monsterIndex+0x32]=(short) posY;
            }
            if (scratch == 61) {
                tileFlags2[posX][posY]=tileFlags2[posX+1][posY]=3;
            }
            if (scratch == 62) {
                entities[markerSlot+0]=(short) posX;
                entities[markerSlot+1]=(short) posY;
            }
            if (scratch == 63) {
                tileFlags2[posX][posY]=tileFlags2[posX+1][posY]=4;
            }
            if (scratch == 64) {
                entities[markerSlot+2]=(short) posX;
                entities[markerSlot+3]=(short) posY;
            }
            if (scratch == 65) {
                tileFlags2[posX][posY]=tileFlags2[posX+1][posY]=5;
            }
            if (scratch == 66) {
                entities[markerSlot+4]=(short) posX;
                entities[markerSlot+5]=(short) posY;
            }
            if (scratch == 71) {
                tileFlags2[posX][posY]=tileFlags2[posX+1][posY]=6;
            }
            if (scratch == 72) {
                entities[markerSlot+6]=(short) posX;
                entities[markerSlot+7]=(short) posY;
            }
            if (scratch ==52) {
                entities[coinXSlot]=(short) posX;
                entities[coinYSlot]=(short) posY;
            }
            if (scratch ==53) {
                entities[checkpointXSlot]=(short) posX;
                entities[checkpointYSlot]=(short) posY;
            }
            if (scratch ==54) {
                entities[doorXSlot]=(short) posX;
                entities[doorYSlot]=(short) posY;
            }
            if (scratch ==55) {
                entities[altXSlot]=(short) posX;
                entities[altYSlot]=(short) posY;
            }
            if (scratch ==45) {
                tileFlags2[posX][posY]=(byte) (11+eventOffsetA);
            }
            if (scratch ==46) {
                tileFlags2[posX][posY]=(byte) (11+eventOffsetB);
            }
            if (scratch ==41) {
                tileFlags2[posX][posY]=7;
            }
            if (scratch ==42) {
                entities[fireXSlot]=(short) posX;
                entities[fireYSlot]=(short) posY;
            }
            if (scratch ==43) {
                tileFlags2[posX][posY]=10;
            }
            if (scratch ==48) {
                tileFlags2[posX][posY]=8;
            }
            if (scratch ==49) {
                entities[leverXSlot]=(short) posX;
                entities[leverYSlot]=(short) posY;
            }
            if (scratch ==50) {
                tileFlags2[posX][posY]=9;
            }
            if (scratch ==0x33) {
                entities[catPropX]=(short) posX;
                entities[catPropY]=(short) posY;
            }
            dataPos+=3;
        } while (scratch != -1);

        // The old background is dropped and a collection runs first, so it can be reclaimed before
        // the new image is allocated. The image is reused when the difficulty has not changed.
        if (Backflag!=difficulty||imgBack==null) {
            if(Backflag!=difficulty)
            {
                if(imgBack!=null){
                    imgBack = null;
                }
                runGc();
            } 
            try {
                imgBack = Image.createImage("/t"+new Integer(difficulty).toString() +".png");
                Backflag=difficulty;
            } catch (Exception e) {
            } 
        }
        drawHud(true);
    }

    /**
     * Type 1 scrolls right while the player is more than a quarter of the view width from the left
     * edge. Type 2 scrolls left to keep the player within three quarters. Both add xspeed only
     * when xpos changed since the last call. With viewWidth 240 and xpos 500, type 1 stops cameraX
     * at 440.
     */
    private void updateCamera(int dir, int xspeed, int type, int xpos,		int ypos, boolean isNoScroll) {
        // With no scrolling, the camera restarts at 0 and a 1280 px step is clamped straight to
        // its final position.
        if (isNoScroll) {
            needsRedraw=true;
            cameraX=0;
            cameraY=0;
            dir=1280;
            type=1;
        }
        if ((type == 1)&&(cameraX <(xpos -this.viewWidth/4))) {
            cameraX+=dir;
            if ((lastX -xpos)!= 0) {
                cameraX+=xspeed;
            }
            if(cameraX+this.viewWidth/4>xpos){
                cameraX=xpos-viewWidth/4;
            }
            if(cameraX+this.viewWidth>1280){
                cameraX=1280-this.viewWidth;
            }
        }
        if ((type == 2)&&(cameraX +viewWidth > xpos +this.viewWidth/4 )) {
            cameraX -=dir;
            if ((lastX -xpos)!= 0) {
                cameraX-=xspeed;
            }
            if(cameraX+this.viewWidth/4*3<xpos){
                cameraX=xpos-viewWidth/4*3;
            }
            if(cameraX<0){
                cameraX=0;
            }
        }
        // The player is held at three quarters of the view height, clamped to the 240 px map (12
        // tiles). The top clamp runs last, so a view taller than 240 ends up at 0.
        cameraY=(ypos - viewHeight/4*3);
        if (cameraY +viewHeight> 240) {
            cameraY= 240 - viewHeight;
        }
        if (cameraY<0) {
            cameraY=0;
        }
        lastX=xpos;
    }
}
