/*
 * Runs the stage logic and drawing for a game in which the player steers a point that leaves a
 * fading trail, while up to three balls bounce off that trail, the frame walls and a 10x10 grid of
 * coded cells that they break. Clearing a stage whose next index is a multiple of five first leads
 * to a bonus run along a generated chain of 15 blocks. All state lives in static fields shared by
 * the methods: enterState does the one-off setup for the value in ScreenManager.state, update
 * advances one tick of that state and requests the next through ScreenManager.setState, and paint
 * draws it. The trail is a ring buffer of 400 corner points in Path (xs, ys, dirs); movePlayer
 * extends it at the head, trimPath shortens it from the tail, and drawTrail and updateEnemies walk
 * it from tail to head. loadStageData must fill stageGrids before a stage is loaded, and a pause
 * menu and a yes/no dialog are layered on top through subState and the drawMenu, pollMenu and
 * drawOptions helpers.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game
{
    /**
     * Rows passed to MenuView.build to form the pause menu; drawMenu(short[][]) recognises this
     * exact array by reference and then sets item 1 from the current sound setting, and the
     * four-value middle row is the entry whose value update reads back.
     */
    public static final short[][] soundIds = {
        {129},
        {50, 51, 52, 53},
        {130}
    };
    /**
     * A stage character's cell code is its position in this table, so '0' becomes 0 and 'P'
     * becomes 16; hitCell, drawBoard and loadStage work with those indices rather than with the
     * characters.
     */
    public static final char[] stageCodes = {
        '0', '.', ':', '*', 
        'b', 'B', '1', '2', '3', 'r', 'R', 
        'y', 'Y', 'g', 'G', 'p', 'P'
    };

    /**
     * Set to the table length (17) in the static block; loadStageData stores this value for a
     * character that matches no entry of stageCodes.
     */
    public static final int stageCodeCount;
    /**
     * Frames cycled by drawBoard for cells of code 6, one step every two paint frames, in the
     * order 28, 39, 40, 39.
     */
    public static final int[] animFrames = {28, 39, 40, 39};
    /**
     * Cell codes of all 60 stages as [stage][row][col], filled by loadStageData; cells it does not
     * reach keep the zero default, which is an empty cell.
     */
    public static byte[][][] stageGrids = new byte[60][10][10];
    
    /**
     * Working copy of the current stage, indexed [row][col]; hitCell changes it while stageGrids
     * stays untouched, so a time-out restart through loadStage(false) keeps the cells already
     * broken.
     */
    public static byte[][] grid = new byte[10][10];

    /**
     * Zero-based stage index, 0 to 59 while playing; level / 10 picks the chapter for the
     * background, story pages and sprite bank, and reaching 60 ends the run.
     */
    public static int level;
    public static int lives;
    /**
     * Number of grid cells whose code is above 3; hitCell lowers it when such a cell is removed,
     * and update moves to the stage-clear state once it reaches 0.
     */
    public static int remainingCells;
    /**
     * Counts of cells with codes 6, 7 and 8; hitCell uses them to promote cells a tier when a
     * count runs out (8 to 7, then 7 to 6).
     */
    public static int type6Count;
    public static int type7Count;
    public static int type8Count;
    /**
     * Seconds left on the stage clock, recomputed each playing tick as 230 minus elapsed seconds;
     * what remains pays 300 points per second at stage clear.
     */
    public static int timeLeft;
    /**
     * drawFrame draws only the frame sides whose flag is set; loadStage sets all three.
     */
    public static boolean leftBorder;
    public static boolean rightBorder;
    public static boolean topBorder;
    /**
     * Ring index (0 to 399) of the trail's head point in Path; the tail index is (pathHead -
     * Path.count + 1 + 400) % 400, the form every trail walk uses.
     */
    public static int pathHead;
    /**
     * Total trail length in pixels summed over all segments; movePlayer adds the distance moved
     * and trimPath removes length from the tail.
     */
    public static int pathLength;
    /**
     * Cap on pathLength enforced by trimPath: 68 at each start, changed to 108 or 40 by pickups.
     */
    public static int pathMaxLength;
    /**
     * Pixels moved per tick: 11 on the main board, 4 in the bonus run, and 7 there while key 4 is
     * held.
     */
    public static int stepSize;
    /**
     * Ticks since the trail shrank to a single point; drawTrail hides the trail once it is
     * positive and update waits on it before leaving the lost-life states.
     */
    public static int idleTicks;
    /**
     * Eight trail shades from white at index 0 down to 0x909090 at index 7, built in the static
     * block.
     */
    public static int[] gradientColors = new int[8];
    
    /**
     * Lengths of the eight colour bands of the trail, index 0 at the head and 7 at the tail,
     * refreshed by computeSegments after each trim.
     */
    public static int[] segmentLengths = new int[8];
    /**
     * Three ball slots; a slot is in use while its enemyActive entry is true.
     */
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyDX;
    public static int[] enemyDY;
    public static boolean[] enemyActive;
    /**
     * Ticks a new ball waits before moving, starting at 10; drawEnemies shows the ball only on
     * even values, so it blinks while waiting.
     */
    public static byte[] enemyDelay;
    public static byte[] enemyTimer;
    /**
     * Per-ball ticks until its speed components grow by one, reloaded from turnInterval.
     */
    public static int[] enemyTurnTimer;
    /**
     * Reload value for enemyTurnTimer, set to 100 when a life starts.
     */
    public static int turnInterval;
    /**
     * Balls still on the board; when the last one falls out through the bottom the life is lost.
     */
    public static byte enemyCount;
    /**
     * Ticks left of the power effect started by pickup kind 3 (80 ticks); while positive, balls
     * pass through cells and break most kinds on contact.
     */
    public static int effectTicks;
    /**
     * Three pickup slots moving on a spiral around spawnX and spawnY; spritePhase is an angle in
     * 512 steps, spriteAge the radius factor and popTicks the counter of the collect animation.
     */
    public static int[] spriteX;
    public static int[] spriteY;
    public static int[] spawnX;
    public static int[] spawnY;
    public static int[] spritePhase;
    public static int[] spriteAge;
    public static int[] wobbleTicks;
    public static int[] popTicks;
    public static boolean[] spriteActive;
    public static boolean[] spriteClockwise;
    /**
     * Pickup kind 0 to 5, chosen in spawnSprite and applied in updateSprites on contact.
     */
    public static byte[] spriteType;
    /**
     * Milliseconds of play banked from earlier lives on the same stage clock; added to the current
     * state's time when timeLeft is computed.
     */
    public static long elapsedTime;
    /**
     * Rectangles of the bonus chain; generateLayout fills entries 0 to 14, and blockKind holds
     * each block's travel direction in the same codes as Path.dirs.
     */
    public static int[] blockX;
    public static int[] blockY;
    public static int[] blockW;
    public static int[] blockH;
    public static byte[] blockKind;
    /**
     * Tick budget for the bonus run: the total block length along travel divided by 4.
     */
    public static int bonusLength;
    /**
     * Budget left in the bonus run, lowered by one each tick and shown by drawScore.
     */
    public static int remainingLength;
    /**
     * Horizontal offset of the sliding life icon on the bonus success screen, running from -168 up
     * to 0.
     */
    public static int scrollOffset;
    /**
     * Last direction that actually moved the head; it selects the head sprite in drawTrail.
     */
    public static byte lastDirection;
    /**
     * Current input direction, with 112 meaning no movement; on the main board it is cleared every
     * tick, while in the bonus run it persists between ticks.
     */
    public static byte direction;
    /**
     * Index of the chain block the head is on during the bonus run.
     */
    public static int currentBlock;
    /**
     * Five slots of expanding rectangles drawn over struck cells; popupFrame grows by one per
     * paint and the slot frees at 5.
     */
    public static int[] popupX;
    public static int[] popupY;
    public static int[] popupW;
    public static int[] popupH;
    public static int[] popupColor;
    public static byte[] popupFrame;
    public static boolean[] popupActive;
    /**
     * 0 while the game runs, 1 while the pause menu is open and 2 while the quit dialog is open;
     * update skips all game logic unless it is 0.
     */
    public static int subState;
    /**
     * Wall-clock time at which the pause began; its duration is added to ScreenManager.pausedTime
     * on resume.
     */
    public static long subStateStart;
    /**
     * Run score and current stage score; each broken cell of a scoring kind adds 150 to both, and
     * the time bonus is added to both at stage clear.
     */
    public static int totalScore;
    public static int levelScore;
    /**
     * Checkpoint restored by enterState when flag bit 8 is set; stage clear updates it unless flag
     * bit 4 is set.
     */
    public static int savedLevel;
    public static int savedScore;
    public static int savedLives;
    public static int zoneIndex;
    /**
     * Story pages per chapter: frameTable[level / 10] lists one text id per page for state 29.
     */
    public static final short[][][] frameTable;
    public static int frameIndex;
    /**
     * Line count returned by Sprites.layoutFrame for the current page, used to centre it
     * vertically.
     */
    public static int textHeight;
    /**
     * Dialog choice, 0 for the left option and 1 for the right, toggled by pollMenu.
     */
    public static int selection;
    /**
     * Whether the confirming option sits on the left; it decides which selection pollMenu treats
     * as confirm.
     */
    public static boolean hasBackOption;
    /**
     * Font index for the dialog message; textFont is the font of its two options.
     */
    public static int fontIndex;
    public static int textFont;
    /**
     * Dialog layout computed by drawMenu(int...) and read by drawOptions; highlightBottom holds
     * the panel height rather than a y coordinate.
     */
    public static int menuTop;
    public static int optionY;
    public static int highlightTop;
    public static int highlightBottom;
    /**
     * Two colours for the dialog panel, copied from drawMenu's color1 and color2 and handed to
     * drawPanel.
     */
    public static int decorX;
    public static int decorY;
    /**
     * One-element id list given to Sprites.layoutFrame so the dialog message is laid out like a
     * story page.
     */
    public static short[] messageId;
    /**
     * Dialog outcome flags; pollMenu sets one of them once and then ignores input until drawMenu
     * clears both.
     */
    public static boolean confirmed;
    public static boolean cancelled;
    /**
     * Whether drawOptions paints the panel behind the dialog.
     */
    public static boolean showDecor;

    /**
     * One-off setup when a state is entered, keyed on ScreenManager.state, while update drives the
     * same state each tick. Several cases request another state at once through
     * ScreenManager.setState, or queue one in SaveData.nextState and go through state 100.
     */
    public static void enterState()
    {
        switch (ScreenManager.state) {
        default:
            break;

        // Starting a run: flag bit 4 loads the stage from SaveData.continueLevel with 3 lives, bit
        // 8 resumes the saved level, lives and score, and otherwise a fresh run starts at stage 0
        // with 3 lives and no score.
        case 20: // '\024'
            subState = 0;
            if ((SaveData.flags & 4) != 0) {
                level = SaveData.continueLevel;
                lives = 3;
            } else
            if ((SaveData.flags & 8) != 0) {
                level = savedLevel;
                lives = savedLives;
                totalScore = savedScore;
            } else {
                level = 0;
                lives = 3;
                totalScore = 0;
                savedLevel = 0;
                Flow.go(1);
            }
            // Sprite banks depend on the chapter, so they are loaded only after level has been
            // chosen.
            loadSprites();
            // Resumed runs go straight to stage loading (21); a fresh run shows the first
            // chapter's story pages (29) first, both by way of state 100.
            if ((SaveData.flags & 4) != 0 || (SaveData.flags & 8) != 0) {
                SaveData.nextState = 21;
            } else {
                SaveData.nextState = 29;
            }
            ScreenManager.setState(100);
            break;

        // Stage load: loadStage(true) copies the grid and itself requests state 22; at level 60
        // nothing is loaded and update sends the run to the ending (30).
        case 21: // '\025'
            Sprites.reset();
            if ((SaveData.flags & 4) != 0) {
                lives = 3;
            }
            if (level < 60) {
                loadStage(true);
                Sound.stopAll();
                Sound.play((byte)1, false, 0);
            }
            break;

        // New life: clears all balls and pickups and sets a two-point trail at (176, 360), the
        // horizontal centre near the bottom, heading in direction 0.
        case 22: // '\026'
            for (int i = 0; i < 3; i++) {
                enemyActive[i] = false;
            }

            for (int i = 0; i < 3; i++) {
                spriteActive[i] = false;
            }

            turnInterval = 100;
            enemyCount = 0;
            startPath(176, 360, 0);
            break;

        // Play starts with one ball at (176, 255) moving 3 px right and 3 px down per tick.
        case 23: // '\027'
            spawnEnemy(true);
            break;

        // All balls lost: the time spent playing is banked in elapsedTime, so the stage clock
        // keeps running across lives.
        case 24: // '\030'
            elapsedTime += ScreenManager.elapsedMillis();
            idleTicks = 0;
            break;

        case 25: // '\031'
            Sound.stopAll();
            Sound.play((byte)3, false, 0);
            break;

        // Stage clear: each second left is worth 300 points, so 45 seconds add 13500 to both
        // scores.
        case 26: // '\032'
            Sound.stopAll();
            Sound.play((byte)2, false, 0);
            for (int i = 0; i < 3; i++) {
                enemyActive[i] = false;
            }

            levelScore += timeLeft * 300;
            totalScore += timeLeft * 300;
            // The checkpoint points at the next stage, unless flag bit 4 is set.
            if ((SaveData.flags & 4) == 0) {
                savedLevel = level + 1;
                savedLives = lives;
                savedScore = totalScore;
            }
            // Per-stage best, indexed by the zero-based level.
            if (levelScore > SaveData.levelScores[level]) {
                SaveData.levelScores[level] = levelScore;
            }
            Flow.go(1);
            break;

        // Time up: balls stop and the play time is banked just as for a lost life.
        case 27: // '\033'
            Sound.stopAll();
            Sound.play((byte)3, false, 0);
            for (int i = 0; i < 3; i++) {
                enemyActive[i] = false;
            }

            elapsedTime += ScreenManager.elapsedMillis();
            idleTicks = 0;
            break;

        // All stages done: keeps the best score and resets the checkpoint to stage 0.
        case 30: // '\036'
            Sound.stopAll();
            Sound.play((byte)4, true, 0);
            if (totalScore > SaveData.bestScore) {
                SaveData.bestScore = totalScore;
            }
            savedLevel = 0;
            Flow.go(1);
            break;

        // Story pages: reloads the banks for the chapter unless at stage 0, where case 20 has
        // loaded them, then lays out the first page.
        case 29: // '\035'
            Sound.stopAll();
            Sound.play((byte)4, true, 0);
            if (level != 0) {
                loadSprites();
                Sprites.clear();
            }
            frameIndex = 0;
            textHeight = Sprites.layoutFrame(frameTable[level / 10][frameIndex], ScreenManager.texts, null, 332, 1, -1);
            break;

        // States 28, 31 and 32 are yes/no dialogs; the first argument selects the message text and
        // 208 centres the dialog on the 416-pixel screen.
        case 28: // '\034'
            drawMenu(72, 208, 0, true, true, 0, 255);
            break;

        case 31: // '\037'
            drawMenu(127, 208, 0, true, true, 0, 255);
            break;

        case 32: // ' '
            drawMenu(128, 208, 0, true, true, 0, 255);
            break;

        // Bonus run entry: sprite banks come from this class when flag bit 1 is set and from Level
        // otherwise, then generateLayout builds the chain and places the head on its first block.
        case 40: // '('
            Sound.stopAll();
            Sound.play((byte)1, false, 0);
            Sprites.reset();
            subState = 0;
            if ((SaveData.flags & 1) != 0) {
                loadSprites();
            } else {
                Level.load();
            }
            Sprites.clear();
            generateLayout();
            break;

        // Bonus success grants a life, and the head keeps moving in the last block's direction
        // because movePlayer takes no input in state 43.
        case 43: // '+'
            Sound.stopAll();
            Sound.play((byte)2, false, 0);
            if ((SaveData.flags & 1) != 0) {
                lives++;
                savedLives++;
            } else {
                Level.lives++;
                Level.progress++;
            }
            direction = blockKind[14];
            scrollOffset = 0;
            // Moves the life icon off screen: starting at 0 and stepping by 7 until 154 +
            // scrollOffset is at most -14 ends at -168 after 24 steps, and update slides it back 7
            // px per tick.
            for (; 154 + scrollOffset > -14; scrollOffset -= 7) { }
            Flow.go(1);
            break;

        case 44: // ','
            Sound.stopAll();
            Sound.play((byte)3, false, 0);
            break;
        }
    }

    /**
     * Prepares the grid for play: with initialize true it resets the clock and stage score and
     * copies the current level's cells from stageGrids, otherwise it keeps the grid as earlier
     * play left it. Both paths recount remaining and tiered cells, clear the power effect and
     * banked time, and request state 22 for a new life.
     */
    private static void loadStage(boolean initialize)
    {
        if (initialize) {
            timeLeft = 230;
            levelScore = 0;
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 10; col++) {
                    grid[row][col] = stageGrids[level][row][col];
                }

            }

        }
        type6Count = 0;
        type7Count = 0;
        type8Count = 0;
        remainingCells = 0;
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                // Only codes above 3 count toward clearing the stage.
                if (grid[row][col] > 3) {
                    remainingCells++;
                }
                if (grid[row][col] == 6) {
                    type6Count++;
                }
                if (grid[row][col] == 7) {
                    type7Count++;
                }
                if (grid[row][col] == 8) {
                    type8Count++;
                }
            }

        }

        leftBorder = true;
        rightBorder = true;
        topBorder = true;
        effectTicks = 0;
        elapsedTime = 0L;
        ScreenManager.setState(22);
    }

    // Reads 60 stages of 10x10 cell codes; each row ends with two bytes, each stage with a newline
    public static void loadStageData()
    {
        // Any exception ends reading early and is ignored; stages not yet read keep their zero
        // cells, which are empty.
        InputStream is = EtchASketch.instance.getClass().getResourceAsStream("a_stg.txt");
        DataInputStream ds = new DataInputStream(is);
        int i = 0;
        try {
            for (int stage = 0; stage < 60; stage++) {
                for (int row = 0; row < 10; row++) {
                    for (int col = 0; col < 10; col++) {
                        char c = (char)ds.readByte();
                        // Linear search for the character's index in stageCodes; if none matches,
                        // i ends at stageCodeCount, and that value is stored as the code.
                        for (i = 0; i < stageCodeCount && c != stageCodes[i]; i++) {
                        }
                        stageGrids[stage][row][col] = (byte)i;
                    }

                    ds.readShort();
                }

                // Discards whatever follows the ten rows of a stage up to and including the next
                // byte of value 10.
                while (ds.readByte() != 10) {
                }
            }

        }
        catch (Exception exception) {
        }
        try {
            // Closing also runs after a failed read, and its own exception is swallowed.
            is.close();
        }
        catch (Exception exception1) {
        }
    }

    /**
     * Resets the trail to a zero-length segment: two points at (x, y) with the head at index 1 and
     * dirs[0] = dir, so a first move in dir extends that segment instead of adding a corner. In
     * bonus state 40 the head keeps moving in dir at 4 px per tick; elsewhere it starts idle (112)
     * and steps 11 px.
     */
    private static void startPath(int x, int y, int dir)
    {
        idleTicks = 0;
        pathHead = 1;
        Path.count = 2;
        pathLength = 0;
        Path.xs[0] = (short)x;
        Path.ys[0] = (short)y;
        Path.xs[1] = (short)x;
        Path.ys[1] = (short)y;
        Path.dirs[0] = (byte)dir;
        pathMaxLength = 68;
        if (ScreenManager.state == 40) {
            stepSize = 4;
            direction = (byte)dir;
            lastDirection = direction;
            currentBlock = 0;
        } else {
            stepSize = 11;
            direction = 112;
        }
    }

    /**
     * Puts a ball in the first free of the three slots at (176, 255); if all slots are in use
     * nothing happens and enemyCount is unchanged. A fast ball heads down and right at 3 px per
     * axis, any other heads up and to a random side, and each waits 10 ticks before moving.
     */
    private static void spawnEnemy(boolean fast)
    {
        int slot;
        for (slot = 0; slot < 3 && enemyActive[slot]; slot++) {
        }
        if (slot < 3) {
            enemyActive[slot] = true;
            enemyX[slot] = 176;
            enemyY[slot] = 255;
            if (fast) {
                enemyDX[slot] = 3;
                enemyDY[slot] = 3;
            } else {
                enemyDX[slot] = Util.random(2) != 0 ? -3 : 3;
                enemyDY[slot] = -3;
            }
            enemyTurnTimer[slot] = turnInterval;
            enemyDelay[slot] = 10;
            enemyTimer[slot] = 0;
            enemyCount++;
        }
    }

    /**
     * Starts a pickup in the first free of three slots at (x, y) with a random start angle and
     * spin; with all slots busy no pickup appears. Kind 0 is chosen only when Util.random(12)
     * returns 0, otherwise 1 + Util.random(4).
     */
    private static void spawnSprite(int x, int y)
    {
        int slot;
        for (slot = 0; slot < 3 && spriteActive[slot]; slot++) {
        }
        if (slot < 3) {
            spawnX[slot] = x;
            spawnY[slot] = y;
            spritePhase[slot] = Util.random(512);
            spriteAge[slot] = 0;
            wobbleTicks[slot] = 0;
            popTicks[slot] = 0;
            spriteClockwise[slot] = Util.random(2) == 0;
            spriteActive[slot] = true;
            if (Util.random(12) != 0) {
                spriteType[slot] = (byte)(1 + Util.random(4));
            } else {
                spriteType[slot] = 0;
            }
            Sound.play((byte)12, false, 0);
        }
    }

    // Builds a chain of 15 blocks; a block that leaves the screen or overlaps an older one is retried,
    // and after too many retries the previous block is rebuilt as well
    private static void generateLayout()
    {
        // blockWidths[i] caps the thickness of block i + 1: it is the room block i leaves beyond
        // the previous block's thickness, at most 40.
        short blockWidths[] = new short[20];
        int startX = 0;
        int startY = 0;
        // Attempt counter per chain index; it is not cleared on success, so attempts add up if the
        // builder backs up to that index again.
        byte maxStepsPerDir[] = new byte[20];
        for (int i = 0; i < 20; i++) {
            maxStepsPerDir[i] = 0;
        }

        int i = 0;
        while (i < 15) {
            // A count above 3 backs the builder up one index; an earlier index whose own count has
            // also passed 3 makes the backtrack cascade further, while at index 0 the block is
            // simply retried.
            while (maxStepsPerDir[i] > 3) {
                maxStepsPerDir[i] = 0;
                if (i > 0) {
                    i--;
                }
            }

            // Kinds are travel directions (0 right, 1 left, 2 up, 3 down, as in Path.dirs); after
            // the first, ((prev ^ 2) & 2) picks the other axis and Util.random(2) the sign, so a
            // previous kind 1 gives 1 ^ 2 = 3, & 2 = 2, and thus kind 2 or 3.
            if (i == 0) {
                blockKind[i] = (byte)Util.random(4);
            } else {
                blockKind[i] = (byte)(((blockKind[i - 1] ^ 2) & 2) + Util.random(2));
            }
            // miniBlockDim is the block's thickness across travel and mainBlockDim its length
            // along travel.
            int miniBlockDim = 0;
            int mainBlockDim = 0;
            if (i == 0) {
                // The first block sits against a screen edge chosen by its kind; a length of 100
                // gives blockWidths[0] = min(90, 40) = 40, so the next block's thickness is 10 +
                // Util.random(30).
                miniBlockDim = 10 + Util.random(30);
                mainBlockDim = 70 + Util.random(70);
                blockWidths[i] = (short)Math.min(mainBlockDim - 10, 40);
            } else {
                miniBlockDim = 10 + Util.random(blockWidths[i - 1] - 10);
                if ((blockKind[i - 1] & 2) == 0) {
                    // A turning block must clear the previous block's thickness H with 10 px on
                    // each side: its length is 20 + H + Util.random(120 - H), so H = 30 gives 50
                    // plus Util.random(90).
                    mainBlockDim = 10 + blockH[i - 1] + 10 + Util.random((140 - blockH[i - 1] - 10) - 10);
                    blockWidths[i] = (short)Math.min(mainBlockDim - blockH[i - 1] - 10, 40);
                } else {
                    mainBlockDim = 10 + blockW[i - 1] + 10 + Util.random((140 - blockW[i - 1] - 10) - 10);
                    blockWidths[i] = (short)Math.min(mainBlockDim - blockW[i - 1] - 10, 40);
                }
            }
            // The last block gets length 416, the larger screen size, so it runs past the screen
            // edge and is clipped after placement.
            if (i == 14) {
                mainBlockDim = Math.max(352, 416);
            }
            // Each block is placed flush with the end of the previous one, so the two overlap at a
            // corner and the chain stays continuous.
            switch (blockKind[i]) {
            case 0: // '\0'
                blockW[i] = mainBlockDim;
                blockH[i] = miniBlockDim;
                if (i == 0) {
                    // A first block of kind 0 starts 2 px from the left edge centred on y 208, and
                    // the head starts 5 px inside its entry end on its centre line.
                    blockX[0] = 2;
                    blockY[0] = 208 - miniBlockDim / 2;
                    startX = blockX[0] + 5;
                    startY = blockY[0] + miniBlockDim / 2;
                } else {
                    blockX[i] = blockX[i - 1];
                    // After an upward block a rightward one joins at its top end; after a downward
                    // one its bottom lines up with the previous block's bottom.
                    if (blockKind[i - 1] == 2) {
                        blockY[i] = blockY[i - 1];
                    } else {
                        blockY[i] = (blockY[i - 1] + blockH[i - 1]) - miniBlockDim;
                    }
                }
                break;

            case 1: // '\001'
                blockW[i] = mainBlockDim;
                blockH[i] = miniBlockDim;
                if (i == 0) {
                    blockX[0] = (352 - mainBlockDim - 2);
                    blockY[0] = (208 - miniBlockDim / 2);
                    startX = blockX[0] + mainBlockDim - 5;
                    startY = blockY[0] + miniBlockDim / 2;
                } else {
                    // A leftward block shares the previous block's right edge and extends left
                    // from it.
                    blockX[i] = (blockX[i - 1] - mainBlockDim) + blockW[i - 1];
                    if (blockKind[i - 1] == 2) {
                        blockY[i] = blockY[i - 1];
                    } else {
                        blockY[i] = (blockY[i - 1] + blockH[i - 1]) - miniBlockDim;
                    }
                }
                break;

            case 2: // '\002'
                blockW[i] = miniBlockDim;
                blockH[i] = mainBlockDim;
                if (i == 0) {
                    blockX[0] = 176 - miniBlockDim / 2;
                    blockY[0] = 416 - mainBlockDim - 2;
                    startX = blockX[0] + miniBlockDim / 2;
                    startY = blockY[0] + mainBlockDim - 5;
                } else {
                    // An upward block's bottom lines up with the previous block's bottom; it sits
                    // at the previous block's right end after a rightward block and at its left
                    // end otherwise.
                    blockY[i] = (blockY[i - 1] - mainBlockDim) + blockH[i - 1];
                    if (blockKind[i - 1] == 0) {
                        blockX[i] = (blockX[i - 1] + blockW[i - 1]) - miniBlockDim;
                    } else {
                        blockX[i] = blockX[i - 1];
                    }
                }
                break;

            case 3: // '\003'
                blockW[i] = miniBlockDim;
                blockH[i] = mainBlockDim;
                if (i == 0) {
                    blockX[0] = 176 - miniBlockDim / 2;
                    blockY[0] = 2;
                    startX = blockX[0] + miniBlockDim / 2;
                    startY = blockY[0] + 5;
                } else {
                    // A downward block's top lines up with the previous block's top.
                    blockY[i] = blockY[i - 1];
                    if (blockKind[i - 1] == 0) {
                        blockX[i] = (blockX[i - 1] + blockW[i - 1]) - miniBlockDim;
                    } else {
                        blockX[i] = blockX[i - 1];
                    }
                }
                break;
            }
            // Clips the final block to the 352 x 416 screen along its travel axis, so its far end
            // lies on the screen edge.
            if (i == 14) {
                if ((blockKind[i] & 2) == 0) {
                    if (blockX[i] < 0) {
                        blockW[i] = (blockX[i] + blockW[i]) - 0;
                        blockX[i] = 0;
                    } else
                    if (blockX[i] + blockW[i] >= 352) {
                        blockW[i] -= (blockX[i] + blockW[i]) - 352;
                    }
                } else
                if (blockY[i] < 0) {
                    blockH[i] = (blockY[i] + blockH[i]) - 0;
                    blockY[i] = 0;
                } else
                if (blockY[i] + blockH[i] >= 416) {
                    blockH[i] -= (blockY[i] + blockH[i]) - 416;
                }
            }
            // Counted before validation, so failed attempts and the final success are both
            // recorded.
            maxStepsPerDir[i]++;
            boolean isValid = true;
            // Middle blocks are rejected when x + 2 or y + 2 falls below 11 or their far edge
            // minus 2 reaches 341 or 405; the first and last blocks are exempt.
            if (i < 14 && i > 0
                    && (blockX[i] + 2 < 11 || blockY[i] + 2 < 11 || blockX[i] + blockW[i] - 2 >= 341 || blockY[i] + blockH[i] - 2 >= 405)) {
                isValid = false;
            }
            if (isValid) {
                // Checks every earlier block but the immediate predecessor, which touches this one
                // by design, keeping a 4 px gap; j < i - 1 leaves that one out.
                for (int j = 0; j < i - 1; j++) {
                    if (blockX[i] + blockW[i] + 4 >= blockX[j] && blockX[i] - 4 <= blockX[j] + blockW[j] && blockY[i] + blockH[i] + 4 >= blockY[j] && blockY[i] - 4 <= blockY[j] + blockH[j]) {
                        isValid = false;
                    }
                }

            }
            if (isValid) {
                i++;
            }
        }

        // Sums each block's length along travel and divides by 4, the base step, to give the tick
        // budget, so blocks totalling 2000 px allow 500 ticks.
        bonusLength = 0;
        for (int k = 0; k < 15; k++) {
            if ((blockKind[k] & 2) == 0) {
                bonusLength += blockW[k];
            } else {
                bonusLength += blockH[k];
            }
        }

        bonusLength /= 4;
        remainingLength = bonusLength;
        // The head starts on the first block heading in its travel direction.
        startPath(startX, startY, blockKind[0]);
    }

    /**
     * Builds the pause menu centred at x 176 with its rows centred vertically at (416 - rows *
     * line height) / 2. For the sound menu, item 1 shows Sound.currentId when sound is on and 0
     * when it is off, the same encoding update reads back.
     */
    public static void drawMenu(short[][] items)
    {
        MenuView.build(items, (short)176, (short)((416 - items.length * Sprites.frameSizes[0]) / 2), 0, items.length, 5, 0, 0, 0, 1, 0, 0, 0);
        if (items == soundIds) {
            if (Sound.enabled) {
                MenuView.setItem(1, Sound.currentId);
            } else {
                MenuView.setItem(1, 0);
            }
        }
    }

    /**
     * One game tick: pause handling runs first, and while a menu is open (subState not 0) the
     * method returns before any state logic, so board, clock and balls freeze. The switch then
     * advances the current state and requests transitions through ScreenManager.setState.
     */
    public static void update()
    {
        if (subState == 0) {
            // Key 6 opens the pause menu in every state except 29, where it skips the story
            // instead.
            if (ScreenManager.state != 29 && Util.pressed((byte)6, false)) {
                startLoad();
                Util.clearInput();
            }
        } else
        if (Util.pressed((byte)6, true)) {
            // Key 6 also closes an open menu, and the pause length is added to
            // ScreenManager.pausedTime.
            subState = 0;
            ScreenManager.pausedTime += System.currentTimeMillis() - subStateStart;
        } else
        if (subState == 1) {
            MenuView.update();
            if (MenuView.done) {
                // Result 0 resumes, 2 opens the quit dialog with the confirming option on the
                // right, and any other finished result is ignored by resetting MenuView.done.
                switch (MenuView.result) {
                default:
                    MenuView.done = false;
                    break;

                case 0: // '\0'
                    subState = 0;
                    ScreenManager.pausedTime += System.currentTimeMillis() - subStateStart;
                    break;

                case 2: // '\002'
                    subState = 2;
                    drawMenu(131, 208, 0, false, true, 0, 255);
                    break;
                }
            } else
            if (MenuView.moved && MenuView.result == 1) {
                if (MenuView.values[MenuView.result] == 0) {
                    Sound.enabled = false;
                } else {
                    Sound.enabled = true;
                    Sound.currentId = MenuView.values[MenuView.result];
                }
            }
        } else
        if (subState == 2) {
            pollMenu();
            if (cancelled) {
                subState = 0;
                ScreenManager.pausedTime += System.currentTimeMillis() - subStateStart;
            } else
            if (confirmed) {
                // Quitting leaves through state 100 with state 70 queued.
                SaveData.nextState = 70;
                ScreenManager.setState(100);
            }
        }
        if (subState != 0) {
            return;
        }
        switch (ScreenManager.state) {
        case 21: // '\025'
            // Entering 21 at level 60 skips loading, so this routes to the ending; otherwise play
            // goes to the new-life state.
            if (level >= 60) {
                ScreenManager.setState(30);
            } else {
                ScreenManager.setState(22);
            }
            break;

        case 22: // '\026'
            // The ready screen shows for 1.2 s before play starts.
            if (ScreenManager.elapsedMillis() > 1200L) {
                ScreenManager.setState(23);
            }
            break;

        case 23: // '\027'
            // The clock counts down from 230 s using this state's time plus time banked from
            // earlier lives: 41500 ms banked and 20000 ms now give 230 - 61 = 169.
            timeLeft = (int)(230L - (ScreenManager.elapsedMillis() + elapsedTime) / 1000L);
            if (timeLeft <= 0) {
                timeLeft = 0;
                ScreenManager.setState(27);
            }
            // The head moves first, so ball bounces test this tick's trail and pickups are checked
            // against the new head position.
            movePlayer();
            updateEnemies();
            updateSprites();
            if (remainingCells <= 0) {
                ScreenManager.setState(26);
            }
            break;

        // All balls lost: the trail burns down through updateTrail, and once idleTicks passes 10 a
        // life is spent to restart, or with no lives the continue dialog (31) opens, or game over
        // (25) when flag bit 4 is set.
        case 24: // '\030'
            updateSprites();
            updateTrail();
            if (idleTicks > 10) {
                if (lives > 0) {
                    lives--;
                    ScreenManager.setState(22);
                } else
                if ((SaveData.flags & 4) == 0) {
                    ScreenManager.setState(31);
                } else {
                    ScreenManager.setState(25);
                }
            }
            break;

        case 25: // '\031'
            updateSprites();
            // Game over leaves after 2.5 s, or after 0.5 s when key 4 or 5 is pressed.
            if (ScreenManager.elapsedMillis() > 2500L || (ScreenManager.elapsedMillis() > 500L && (Util.pressed((byte)4, true) || Util.pressed((byte)5, true)))) {
                if ((SaveData.flags & 4) != 0) {
                    ScreenManager.setState(28);
                } else {
                    SaveData.nextState = 70;
                    ScreenManager.setState(100);
                }
            }
            break;

        case 26: // '\032'
            updateSprites();
            // Stage clear waits 1.5 s and a key; without flag bit 4 the next stage follows, index
            // 60 ends the run, a multiple of 5 runs the bonus first (clearing index 9 gives 10),
            // and any other loads directly.
            if (ScreenManager.elapsedMillis() > 1500L && (Util.pressed((byte)4, true) || Util.pressed((byte)5, true))) {
                if ((SaveData.flags & 4) != 0) {
                    ScreenManager.setState(28);
                } else {
                    level++;
                    if (level >= 60) {
                        ScreenManager.setState(30);
                    } else
                    if (level % 5 == 0) {
                        ScreenManager.setState(40);
                    } else {
                        ScreenManager.setState(21);
                    }
                }
            }
            break;

        case 27: // '\033'
            updateSprites();
            updateTrail();
            if (idleTicks > 30) {
                // Time-out with lives left restarts the clock but keeps the broken cells, since
                // loadStage(false) keeps the grid and requests state 22 itself.
                if (lives > 0) {
                    lives--;
                    timeLeft = 230;
                    loadStage(false);
                } else
                if ((SaveData.flags & 4) == 0) {
                    ScreenManager.setState(31);
                } else {
                    ScreenManager.setState(25);
                }
            }
            break;

        case 28: // '\034'
            // Keys pressed in the first 0.5 s cannot answer the dialog.
            if (ScreenManager.elapsedMillis() > 500L) {
                pollMenu();
            }
            if (confirmed) {
                ScreenManager.setState(21);
            } else
            if (cancelled) {
                SaveData.nextState = 75;
                ScreenManager.setState(100);
            }
            break;

        case 29: // '\035'
            if (Util.pressed((byte)6, true)) {
                ScreenManager.setState(21);
            } else
            if (Util.pressed((byte)4, true) || Util.pressed((byte)5, true)) {
                // Keys 4 or 5 turn the page; past the chapter's last page the stage loads.
                frameIndex++;
                if (frameIndex >= frameTable[level / 10].length) {
                    ScreenManager.setState(21);
                } else {
                    textHeight = Sprites.layoutFrame(frameTable[level / 10][frameIndex], ScreenManager.texts, null, 332, 1, -1);
                }
            }
            break;

        case 30: // '\036'
            if (ScreenManager.elapsedMillis() > 1500L && (Util.pressed((byte)4, true) || Util.pressed((byte)5, true))) {
                SaveData.nextState = 70;
                ScreenManager.setState(100);
            }
            break;

        case 31: // '\037'
            if (ScreenManager.elapsedMillis() > 500L) {
                pollMenu();
            }
            if (confirmed) {
                ScreenManager.setState(32);
            } else
            if (cancelled) {
                ScreenManager.setState(25);
            }
            break;

        case 32: // ' '
            if (ScreenManager.elapsedMillis() > 500L) {
                pollMenu();
            }
            if (confirmed) {
                // Continuing halves the total score (12345 becomes 6172) and restores 3 lives on
                // the same stage.
                totalScore /= 2;
                lives = 3;
                ScreenManager.setState(21);
            } else
            if (cancelled) {
                ScreenManager.setState(31);
            }
            break;

        case 40: // '('
            if (ScreenManager.elapsedMillis() > 1500L && (Util.pressed((byte)4, true) || Util.pressed((byte)5, true))) {
                ScreenManager.setState(41);
            }
            break;

        case 41: // ')'
            movePlayer();
            // One unit of the budget per tick, whatever the step size.
            remainingLength--;
            // The head may only pass to the next or previous block; leaving the current block
            // without landing on either ends the run as a failure (42).
            if (!isOnBlock(currentBlock)) {
                if (currentBlock > 0 && isOnBlock(currentBlock - 1)) {
                    currentBlock--;
                } else
                if (currentBlock < 14 && isOnBlock(currentBlock + 1)) {
                    currentBlock++;
                } else {
                    ScreenManager.setState(42);
                }
            }
            if (remainingLength <= 0) {
                remainingLength = 0;
                ScreenManager.setState(42);
            }
            // Success: the head has left the 352 x 416 screen while on one of the last two blocks.
            if (currentBlock >= 13 && (Path.xs[pathHead] < 0 || Path.xs[pathHead] > 352 || Path.ys[pathHead] < 0 || Path.ys[pathHead] > 416)) {
                ScreenManager.setState(43);
            }
            break;

        case 42: // '*'
            updateTrail();
            if (idleTicks > 10) {
                ScreenManager.setState(44);
            }
            break;

        case 43: // '+'
            movePlayer();
            // Once ScreenManager.streak reaches 5 the life icon slides in 7 px per tick until
            // scrollOffset reaches 0, and keys 4 or 5 only continue after that.
            if (ScreenManager.streak >= 5) {
                scrollOffset += 7;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
            if (scrollOffset >= 0 && (Util.pressed((byte)4, true) || Util.pressed((byte)5, true))) {
                // With flag bit 1 the run goes on to the next stage, through the chapter's story
                // pages when level is a multiple of 10; otherwise it returns to state 1.
                if ((SaveData.flags & 1) != 0) {
                    if (level % 10 == 0) {
                        ScreenManager.setState(29);
                    } else {
                        ScreenManager.setState(21);
                    }
                } else {
                    ScreenManager.setState(1);
                }
            }
            break;

        case 44: // ','
            if (ScreenManager.elapsedMillis() > 1500L && (Util.pressed((byte)4, true) || Util.pressed((byte)5, true))) {
                if ((SaveData.flags & 1) != 0) {
                    if (level % 10 == 0) {
                        ScreenManager.setState(29);
                    } else {
                        ScreenManager.setState(21);
                    }
                } else {
                    ScreenManager.setState(1);
                }
            }
            break;
        }
    }

    /**
     * Opens the pause menu (subState 1) and records when the pause began; game over, the dialogs,
     * the story and the ending (states 25 and 28 to 32) are excluded.
     */
    public static void startLoad()
    {
        if (ScreenManager.state != 28 && ScreenManager.state != 29 && ScreenManager.state != 30 && ScreenManager.state != 31 && ScreenManager.state != 32 && ScreenManager.state != 25) {
            subState = 1;
            drawMenu(soundIds);
            subStateStart = System.currentTimeMillis();
        }
    }

    /**
     * Burns the trail down from the tail after a lost life or failed run, up to 4 px per tick,
     * throwing three particles back against the tail segment's direction. Once a single pixel is
     * left idleTicks counts up, and on the first two such ticks a sound and a burst of white
     * particles mark the head; update moves on once idleTicks passes its limit.
     */
    private static void updateTrail()
    {
        int segment = ((pathHead - Path.count) + 1 + 400) % 400;
        if (pathLength > 0) {
            // Cutting at most pathLength - 1 keeps at least one pixel of trail.
            trimPath(Math.min(4, pathLength - 1));
        }
        if (pathLength > 1) {
            switch (Path.dirs[segment]) {
            case 0: // '\0'
                for (int i = 0; i < 3; i++) {
                    // Reddish particles: red is 160 plus Util.random(79) with green and blue at
                    // 0x40; Java's % keeps the sign of nextInt, so the offsets spread both ways.
                    Sprites.spawnParticle(Path.xs[segment], Path.ys[segment], -4 + Util.rng.nextInt() % 3, Util.rng.nextInt() % 4, ((160 + Util.random(79)) << 16) + 0x4040);
                }

                break;

            case 1: // '\001'
                for (int i = 0; i < 3; i++) {
                    Sprites.spawnParticle(Path.xs[segment], Path.ys[segment], 4 + Util.rng.nextInt() % 3, Util.rng.nextInt() % 4, ((160 + Util.random(79)) << 16) + 0x4040);
                }

                break;

            case 2: // '\002'
                for (int i = 0; i < 3; i++) {
                    Sprites.spawnParticle(Path.xs[segment], Path.ys[segment], Util.rng.nextInt() % 4, 4 + Util.rng.nextInt() % 3, ((160 + Util.random(79)) << 16) + 0x4040);
                }

                break;

            case 3: // '\003'
                for (int i = 0; i < 3; i++) {
                    Sprites.spawnParticle(Path.xs[segment], Path.ys[segment], Util.rng.nextInt() % 4, -4 + Util.rng.nextInt() % 3, ((160 + Util.random(79)) << 16) + 0x4040);
                }

                break;
            }
        } else {
            idleTicks++;
            if (idleTicks <= 2) {
                Sound.play((byte)5, false, 0);
                for (int i = 0; i < 4; i++) {
                    Sprites.spawnParticle(Path.xs[pathHead], Path.ys[pathHead], Util.rng.nextInt() % 12, Util.rng.nextInt() % 12, 0xffffff);
                }

                for (int i = 0; i < 4; i++) {
                    Sprites.spawnParticle(Path.xs[pathHead], Path.ys[pathHead], Util.rng.nextInt() % 5, Util.rng.nextInt() % 5, 0xffffff);
                }

            }
        }
    }

    /**
     * Advances the head by stepSize in the current direction and records the move in the Path ring
     * buffer, adding a corner when the direction changes. On the main board it then cuts 3 px from
     * the tail every tick, so a head moving 11 px per tick grows the trail by 8 while a still one
     * lets it shrink; trimPath also enforces pathMaxLength.
     */
    private static void movePlayer()
    {
        int distance = 0;
        byte toTrim = 0;
        // In states 41 and above on block 14 the edge clamps are lifted so the head can run off
        // screen; state 41 lifts them on every block.
        boolean hitWall = ScreenManager.state >= 41 && currentBlock == 14;
        int newX = Path.xs[pathHead];
        int oldX = newX; 
        int newY = Path.ys[pathHead];
        int oldY = newY;
        // Below state 40 the direction resets every tick, so the head moves only on ticks with a
        // direction key down.
        if (ScreenManager.state < 40) {
            direction = 112;
        }
        if (ScreenManager.state == 41) {
            stepSize = 4;
        }
        if (ScreenManager.state != 43) {
            // With SaveData.bonusEnabled, key 7 ends the stage as cleared at once.
            if (SaveData.bonusEnabled && Util.pressed((byte)7, true)) {
                ScreenManager.setState(26);
                return;
            }
            // In the bonus run key 4 raises the step to 7 px for this tick, and since it is tested
            // first it blocks turning in the same tick.
            if (ScreenManager.state == 41 && Util.pressed((byte)4, false)) {
                stepSize = 7;
            } else
            if (Util.pressed((byte)3, false)) {
                direction = 0;
            } else
            if (Util.pressed((byte)2, false)) {
                direction = 1;
            } else
            if (Util.pressed((byte)1, false)) {
                direction = 3;
            } else
            if (Util.pressed((byte)0, false)) {
                direction = 2;
            }
        }
        if (direction == 0) {
            newX += stepSize;
            // Clamps keep the head inside the frame: x from 7 to 345 and y from 19 to 397.
            if (!hitWall && ScreenManager.state != 41 && newX >= 346) {
                newX = 345;
            }
            distance = newX - oldX;
        } else
        if (direction == 1) {
            newX -= stepSize;
            if (!hitWall && ScreenManager.state != 41 && newX <= 6) {
                newX = 7;
            }
            distance = oldX - newX;
        } else
        if (direction == 3) {
            newY += stepSize;
            if (!hitWall && ScreenManager.state != 41 && newY >= 398) {
                newY = 397;
            }
            distance = newY - oldY;
        } else
        if (direction == 2) {
            newY -= stepSize;
            if (!hitWall && ScreenManager.state != 41 && newY <= 18) {
                newY = 19;
            }
            distance = oldY - newY;
        }
        int previousPathLength = pathLength;
        // A clamped move of zero distance changes nothing, so pressing against an edge adds no
        // length.
        if (direction != 112 && distance > 0) {
            lastDirection = direction;
            int previous = ((pathHead + 400) - 1) % 400;
            // A turn starts a new segment in the ring buffer
            if (direction != Path.dirs[previous]) {
                Path.dirs[pathHead] = direction;
                // The old head becomes a fixed corner: with the head at index 5 moving right,
                // turning down sets dirs[5] = 3 and puts the new head at index 6, 11 px lower.
                pathHead++;
                if (pathHead >= 400) {
                    pathHead = 0;
                }
                Path.count++;
            }
            Path.xs[pathHead] = (short)newX;
            Path.ys[pathHead] = (short)newY;
            pathLength += distance;
        }
        if (ScreenManager.state <= 40) {
            if (pathLength > 1) {
                // Main-board decay: 3 px per tick, or pathLength - 1 when shorter, so one pixel
                // remains.
                if (pathLength >= 4) {
                    toTrim = 3;
                } else {
                    toTrim = (byte)(pathLength - 1);
                }
            }
        }
        // trimPath also recomputes the colour bands, so it runs whenever the length changed even
        // with nothing to cut.
        if (toTrim != 0 || previousPathLength != pathLength) {
            trimPath(toTrim);
        }
    }

    /**
     * When the trail exceeds pathMaxLength the excess replaces trimAmount, so at length 78 with
     * cap 68 exactly 10 px are cut whatever was asked. From the tail, a segment longer than what
     * is left to cut has its tail end moved along it; a shorter or equal one is dropped by
     * lowering Path.count, and the next point becomes the tail. The do-while runs at least once,
     * so even a zero cut drops a zero-length tail segment.
     */
    private static void trimPath(int trimAmount)
    {
        if (pathLength > pathMaxLength) {
            trimAmount = pathLength - pathMaxLength;
        }
        int index = ((pathHead - Path.count) + 1 + 400) % 400;
        int prevIndex = (index + 1) % 400;
        pathLength -= trimAmount;
        do {
            switch (Path.dirs[index]) { 
            case 0: // '\0'
                // A rightward tail segment moves its tail point right; the other cases mirror this
                // for their direction.
                int span = Path.xs[prevIndex] - Path.xs[index];
                if (span > trimAmount) {
                    Path.xs[index] += trimAmount;
                    trimAmount = 0;
                    break;
                }
                trimAmount -= span;
                Path.count--;
                break;

            case 1: // '\001'
                span = Path.xs[index] - Path.xs[prevIndex];
                if (span > trimAmount) {
                    Path.xs[index] -= trimAmount;
                    trimAmount = 0;
                    break;
                }
                trimAmount -= span;
                Path.count--;
                break;

            case 2: // '\002'
                span = Path.ys[index] - Path.ys[prevIndex];
                if (span > trimAmount) {
                    Path.ys[index] -= trimAmount;
                    trimAmount = 0;
                    break;
                }
                trimAmount -= span;
                Path.count--;
                break;

            case 3: // '\003'
                span = Path.ys[prevIndex] - Path.ys[index];
                if (span > trimAmount) {
                    Path.ys[index] += trimAmount;
                    trimAmount = 0;
                    break;
                }
                trimAmount -= span;
                Path.count--;
                break;
            }
            index = prevIndex;
            prevIndex++;
            if (prevIndex >= 400) {
                prevIndex = 0;
            }
        } while (trimAmount > 0);
        computeSegments(pathLength);
    }

    /**
     * Splits totalLength into eight integer bands that sum exactly to it by differencing
     * cumulative totals, so 68 gives 8, 9, 8, 9, 8, 9, 8, 9.
     */
    private static void computeSegments(int totalLength)
    {
        int previous = 0;
        pathLength = totalLength;
        for (int i = 0; i < 8; i++) {
            int current = totalLength * (i + 1) / 8;
            segmentLengths[i] = current - previous;
            previous = current;
        }

    }

    /**
     * Moves each pickup outward on a spiral and, during play only, collects those touching the
     * head. A collected pickup runs a 14-tick pop animation before its slot frees, and a pickup
     * more than 6 px off screen is freed at once.
     */
    private static void updateSprites()
    {
        for (int i = 0; i < 3; i++) {
            if (!spriteActive[i]) {
                continue;
            }
            if (popTicks[i] > 0) {
                popTicks[i]++;
                if (popTicks[i] >= 15) {
                    spriteActive[i] = false;
                }
                continue;
            }
            wobbleTicks[i]++;
            if (spriteClockwise[i]) {
                // The angular step per tick is 10 - wobbleTicks / 30, so the spin slows (8 after
                // 60 ticks) and turns the other way from 330 ticks; adding 511 - step modulo 512
                // moves backward by step + 1.
                spritePhase[i] = (spritePhase[i] + (10 - wobbleTicks[i] / 30)) & 0x1ff;
            } else {
                spritePhase[i] = (spritePhase[i] + (0x1ff - (10 - wobbleTicks[i] / 30))) & 0x1ff;
            }
            spriteAge[i]++;
            // The radius grows with spriteAge; the x lookup is 128 steps, a quarter of the
            // 512-step circle, ahead of the y lookup, and the product is scaled down by 2^16.
            spriteX[i] = spawnX[i] + ((Sprites.sinTable[128 + spritePhase[i]] * spriteAge[i]) >> 16);
            spriteY[i] = spawnY[i] + ((Sprites.sinTable[spritePhase[i]] * spriteAge[i]) >> 16);
            if (spriteY[i] + 6 < 0 || spriteY[i] - 6 > 416 || spriteX[i] + 6 < 0 || spriteX[i] - 6 > 352) {
                spriteActive[i] = false;
            }
            if (ScreenManager.state == 23) {
                short playerX = Path.xs[pathHead];
                short playerY = Path.ys[pathHead];
                // A 12 px pickup box against a 6 px box around the head.
                if (spriteY[i] + 6 >= playerY - 3 && spriteY[i] - 6 <= playerY + 3 && spriteX[i] + 6 >= playerX - 3 && spriteX[i] - 6 <= playerX + 3) {
                    Sound.play((byte)10, false, 0);
                    // Kind 0 grants a life, 1 resets each ball's speed to 3 px per axis and
                    // restarts its speed-up timer, 2 raises the trail cap to 108, 3 starts 80
                    // ticks of the power effect, 4 adds a ball heading up, and 5 lowers the cap to
                    // 40.
                    switch (spriteType[i]) { 
                    case 0: // '\0'
                        lives++;
                        break;

                    case 1: // '\001'
                        for (int j = 0; j < 3; j++) {
                            if (!enemyActive[j]) {
                                continue;
                            }
                            if (enemyDX[j] > 0) {
                                enemyDX[j] = 3;
                            }
                            if (enemyDX[j] < 0) {
                                enemyDX[j] = -3;
                            }
                            if (enemyDY[j] > 0) {
                                enemyDY[j] = 3;
                            }
                            if (enemyDY[j] < 0) {
                                enemyDY[j] = -3;
                            }
                            enemyTurnTimer[j] = turnInterval;
                        }

                        break;

                    case 2: // '\002'
                        pathMaxLength = 108;
                        break;

                    case 4: // '\004'
                        spawnEnemy(false);
                        break;

                    case 5: // '\005'
                        pathMaxLength = 40;
                        break;

                    case 3: // '\003'
                        effectTicks = 80;
                        break;
                    }
                    popTicks[i] = 1;
                }
            }
        }

    }

    /**
     * Per ball each tick: drop it once it is below the screen, wait out its start delay, speed it
     * up every turnInterval ticks, move it, then gather bounces off the trail, three frame walls
     * and grid cells into bounceFlags and reverse its velocity components. There is no bottom
     * wall, and the last ball falling out moves the game to state 24.
     */
    private static void updateEnemies()
    {
        if (effectTicks > 0) {
            effectTicks--;
        }
        for (int i = 0; i < 3; i++) {
            if (!enemyActive[i]) {
                continue;
            }
            if (enemyY[i] - 3 > 416) {
                enemyActive[i] = false;
                enemyCount--;
                if (enemyCount <= 0) {
                    ScreenManager.setState(24);
                }
                continue;
            }
            if (enemyDelay[i] > 0) {
                enemyDelay[i]--;
                continue;
            }
            if (enemyTimer[i] > 0) {
                enemyTimer[i]--;
                continue;
            }
            // Every turnInterval moving ticks each speed component grows by 1 in magnitude up to
            // 4, so a ball at 3 reaches 4 after 100 ticks and stays there.
            enemyTurnTimer[i]--;
            if (enemyTurnTimer[i] <= 0) {
                if (enemyDX[i] > 0 && enemyDX[i] < 4) {
                    enemyDX[i]++;
                }
                if (enemyDX[i] < 0 && enemyDX[i] > -4) {
                    enemyDX[i]--;
                }
                if (enemyDY[i] > 0 && enemyDY[i] < 4) {
                    enemyDY[i]++;
                }
                if (enemyDY[i] < 0 && enemyDY[i] > -4) {
                    enemyDY[i]--;
                }
                enemyTurnTimer[i] = turnInterval;
            }
            enemyX[i] += enemyDX[i];
            enemyY[i] += enemyDY[i];
            // newX and newY keep the moved position; the checks below may push enemyX and enemyY
            // back to a contact point, and the grid test spans both positions.
            int newX = enemyX[i];
            int newY = enemyY[i];
            int bounceFlags = 0;
            int pathSegment = Path.count - 1;
            // Bounce off the player's trail: bits 1/2 are right/left walls, 4/8 are top/bottom
            if (enemyDX[i] >= 0 && enemyDY[i] >= 0) {
                // Only trail sides facing the motion are tested: moving down and right, a
                // horizontal segment within 3 px below the centre stops the ball on top of it, and
                // a vertical one within 3 px to the right stops it on its left.
                int index = ((pathHead - Path.count) + 1 + 400) % 400;
                int next = (index + 1) % 400;
                for (; pathSegment > 0; pathSegment--) {
                    short min;
                    short max;
                    if ((Path.dirs[index] & 2) == 0) {
                        if (Path.dirs[index] == 0) {
                            min = Path.xs[index];
                            max = Path.xs[next];
                        } else {
                            min = Path.xs[next];
                            max = Path.xs[index];
                        }
                        if (Path.ys[index] >= newY && Path.ys[index] <= enemyY[i] + 3 && enemyX[i] + 3 >= min && newX - 3 <= max) {
                            bounceFlags |= 8;
                            enemyY[i] = Path.ys[index] - 3;
                        }
                    } else
                    if ((Path.dirs[index] & 2) == 2) {
                        if (Path.dirs[index] == 3) {
                            min = Path.ys[index];
                            max = Path.ys[next];
                        } else {
                            min = Path.ys[next];
                            max = Path.ys[index];
                        }
                        if (Path.xs[index] >= newX && Path.xs[index] <= enemyX[i] + 3 && enemyY[i] + 3 >= min && newY - 3 <= max) {
                            bounceFlags |= 1;
                            enemyX[i] = Path.xs[index] - 3;
                        }
                    }
                    index = next;
                    next++;
                    if (next >= 400) {
                        next = 0;
                    }
                }

            } else
            if (enemyDX[i] <= 0 && enemyDY[i] >= 0) {
                int index = ((pathHead - Path.count) + 1 + 400) % 400;
                int next = (index + 1) % 400;
                for (; pathSegment > 0; pathSegment--) {
                    short min;
                    short max;
                    if ((Path.dirs[index] & 2) == 2) {
                        if (Path.dirs[index] == 3) {
                            min = Path.ys[index];
                            max = Path.ys[next];
                        } else {
                            min = Path.ys[next];
                            max = Path.ys[index];
                        }
                        if (Path.xs[index] >= enemyX[i] - 3 && Path.xs[index] <= newX && enemyY[i] + 3 >= min && newY - 3 <= max) {
                            bounceFlags |= 2;
                            enemyX[i] = Path.xs[index] + 3;
                        }
                    } else
                    if ((Path.dirs[index] & 2) == 0) {
                        if (Path.dirs[index] == 0) {
                            min = Path.xs[index];
                            max = Path.xs[next];
                        } else {
                            min = Path.xs[next];
                            max = Path.xs[index];
                        }
                        if (Path.ys[index] >= newY && Path.ys[index] <= enemyY[i] + 3 && newX + 3 >= min && enemyX[i] - 3 <= max) {
                            bounceFlags |= 8;
                            enemyY[i] = Path.ys[index] - 3;
                        }
                    }
                    index = next;
                    next++;
                    if (next >= 400) {
                        next = 0;
                    }
                }

            } else
            if (enemyDX[i] <= 0 && enemyDY[i] <= 0) {
                int index = ((pathHead - Path.count) + 1 + 400) % 400;
                int next = (index + 1) % 400;
                for (; pathSegment > 0; pathSegment--) {
                    short min;
                    short max;
                    if ((Path.dirs[index] & 2) == 0) {
                        if (Path.dirs[index] == 0) {
                            min = Path.xs[index];
                            max = Path.xs[next];
                        } else {
                            min = Path.xs[next];
                            max = Path.xs[index];
                        }
                        if (Path.ys[index] <= newY && Path.ys[index] >= enemyY[i] - 3 && newX + 3 >= min && enemyX[i] - 3 <= max) {
                            bounceFlags |= 4;
                            enemyY[i] = Path.ys[index] + 3;
                        }
                    } else
                    if ((Path.dirs[index] & 2) == 2) {
                        if (Path.dirs[index] == 3) {
                            min = Path.ys[index];
                            max = Path.ys[next];
                        } else {
                            min = Path.ys[next];
                            max = Path.ys[index];
                        }
                        if (Path.xs[index] <= newX && Path.xs[index] >= enemyX[i] - 3 && newY + 3 >= min && enemyY[i] - 3 <= max) {
                            bounceFlags |= 2;
                            enemyX[i] = Path.xs[index] + 3;
                        }
                    }
                    index = next;
                    next++;
                    if (next >= 400) {
                        next = 0;
                    }
                }

            } else
            if (enemyDX[i] >= 0 && enemyDY[i] <= 0) {
                int index = ((pathHead - Path.count) + 1 + 400) % 400;
                int next = (index + 1) % 400;
                for (; pathSegment > 0; pathSegment--) {
                    short min;
                    short max;
                    if ((Path.dirs[index] & 2) == 2) {
                        if (Path.dirs[index] == 3) {
                            min = Path.ys[index];
                            max = Path.ys[next];
                        } else {
                            min = Path.ys[next];
                            max = Path.ys[index];
                        }
                        if (Path.xs[index] >= newX && Path.xs[index] <= enemyX[i] + 3 && newY + 3 >= min && enemyY[i] - 3 <= max) {
                            bounceFlags |= 1;
                            enemyX[i] = Path.xs[index] - 3;
                        }
                    } else
                    if ((Path.dirs[index] & 2) == 0) {
                        if (Path.dirs[index] == 0) {
                            min = Path.xs[index];
                            max = Path.xs[next];
                        } else {
                            min = Path.xs[next];
                            max = Path.xs[index];
                        }
                        if (Path.ys[index] <= newY && Path.ys[index] >= enemyY[i] - 3 && enemyX[i] + 3 >= min && newX - 3 <= max) {
                            bounceFlags |= 4;
                            enemyY[i] = Path.ys[index] + 3;
                        }
                    }
                    index = next;
                    next++;
                    if (next >= 400) {
                        next = 0;
                    }
                }

            }
            // Frame walls at x 6 and 346 and y 18 push the ball back inside; the side walls end at
            // y 401 (398 + 3), below which the ball can only fall out.
            if (enemyDX[i] > 0 && enemyX[i] + 3 >= 346 && enemyY[i] - 3 <= 398) {
                enemyX[i] = 342;
                bounceFlags |= 1;
            }
            if (enemyDX[i] < 0 && enemyX[i] - 3 <= 6 && enemyY[i] - 3 <= 398) {
                enemyX[i] = 10;
                bounceFlags |= 2;
            }
            if (enemyDY[i] < 0 && enemyY[i] - 3 <= 18) {
                enemyY[i] = 22;
                bounceFlags |= 4;
            }
            // Wall and trail flags only, kept so the power effect can discard cell bounces.
            int savedFlags = bounceFlags;
            int edgeLeft;
            int edgeRight;
            int edgeLow;
            int edgeHigh;
            
            // edgeLeft is the left side of the rightmost box and edgeLow the right side of the
            // leftmost, each 3 px from the centre; the y values work the same way, so cell bounds
            // span both positions.
            if (newX < enemyX[i]) {
                edgeLeft = enemyX[i] - 3;
                edgeRight = enemyX[i] - 3;
                edgeLow = newX + 3;
                edgeHigh = newX + 3;
            } else {
                edgeLeft = newX - 3;
                edgeRight = newX - 3;
                edgeLow = enemyX[i] + 3;
                edgeHigh = enemyX[i] + 3;
            }
            int yHigh;
            int yHigh2;
            int yLow;
            int yLow2;
            if (newY < enemyY[i]) {
                yHigh = enemyY[i] - 3;
                yHigh2 = enemyY[i] - 3;
                yLow = newY + 3;
                yLow2 = newY + 3;
            } else {
                yHigh = newY - 3;
                yHigh2 = newY - 3;
                yLow = enemyY[i] + 3;
                yLow2 = enemyY[i] + 3;
            }
            
            // Grid cells (34x19, origin 6,18) touched by the movement
            int maxCol = (edgeLeft - 6) / 34;
            // Cells are 34 x 19 from (6, 18); the max values locate one side of the box and the
            // min values the other, and the names ending in 2 repeat the same values, so a ball at
            // x 40 spans columns (37 - 6) / 34 = 0 and (43 - 6) / 34 = 1.
            int maxRow = (yHigh - 18) / 19;
            int minCol = (edgeLow - 6) / 34;
            int maxRow2 = (yHigh2 - 18) / 19;
            int maxCol2 = (edgeRight - 6) / 34;
            int minRow = (yLow - 18) / 19;
            int minCol2 = (edgeHigh - 6) / 34;
            int minRow2 = (yLow2 - 18) / 19;
            // A box inside a single cell hits nothing; cells count only once the box straddles a
            // column or row boundary.
            if (maxCol != minCol2 || maxRow != minRow2) {
                // Straddling only rows tests the cell ahead vertically; straddling only columns
                // tests the cell ahead horizontally.
                if (maxCol == minCol) {
                    bounceFlags |= hitColumnCells(i, maxCol2, maxRow, minRow);
                } else if (maxRow == minRow) {
                    bounceFlags |= hitRowCells(i, maxCol, minCol2, maxRow2);
                } else {
                    // Straddling a corner: the vertical neighbour in the column the ball is
                    // leaving and the horizontal neighbour in the row it is leaving are tested
                    // first, and only if both miss does the diagonal cell ahead count, reversing
                    // both axes.
                    int combined;
                    boolean missedColumn;
                    if (enemyDX[i] < 0) {
                        int columnHit = hitColumnCells(i, minCol2, maxRow2, minRow2);
                        combined = bounceFlags | columnHit;
                        missedColumn = columnHit == 0;
                    } else {
                        int columnHit = hitColumnCells(i, maxCol2, maxRow, minRow);
                        combined = bounceFlags | columnHit;
                        missedColumn = columnHit == 0;
                    }
                    boolean missedBoth;
                    if (enemyDY[i] < 0) {
                        int rowHit = hitRowCells(i, maxCol2, minCol2, minRow);
                        bounceFlags = combined | rowHit;
                        missedBoth = missedColumn && rowHit == 0;
                    } else {
                        int rowHit = hitRowCells(i, maxCol, minCol, maxRow);
                        bounceFlags = combined | rowHit;
                        missedBoth = missedColumn && rowHit == 0;
                    }
                    
                    // Nothing hit on either side: try the diagonal cell
                    if (enemyDY[i] < 0) {
                        int cornerHit = missedBoth ? hitRowCells(i, maxCol, minCol, maxRow) : 0;
                        if (missedBoth && cornerHit != 0) {
                            bounceFlags = cornerHit | 4;
                        }
                    } else {
                        int cornerHit = missedBoth ? hitRowCells(i, maxCol2, minCol2, minRow) : 0;
                        if (missedBoth && cornerHit != 0) {
                            bounceFlags |= cornerHit | 8;
                        }
                    }
                }
            }
            
            // Under the power effect cell bounces are discarded, so the ball goes on through the
            // cells hitCell has just broken, trailing reddish particles.
            if (effectTicks > 0) {
                bounceFlags = savedFlags;
                Sprites.spawnParticle(newX, newY, -enemyDX[i] * 2 + Util.rng.nextInt() % 4, -enemyDY[i] * 2 + Util.rng.nextInt() % 4, ((160 + Util.random(79)) << 16) + 0x4040);
            }
            // Bits 4 and 8 reverse vertical motion and bits 1 and 2 horizontal, so a corner hit
            // reverses both.
            if ((bounceFlags & 0xc) != 0) {
                enemyDY[i] = -enemyDY[i];
            }
            if ((bounceFlags & 3) != 0) {
                enemyDX[i] = -enemyDX[i];
            }
            if (bounceFlags != 0) {
                // White sparks along the new velocity: a single-axis hit spreads them along that
                // axis, mixed flags along both.
                switch (bounceFlags) { 
                case 1: // '\001'
                case 2: // '\002'
                    for (int p = 0; p < 3; p++) {
                        Sprites.spawnParticle(newX, newY, enemyDX[i] * 4 + Util.rng.nextInt() % 2, Util.rng.nextInt() % 5, 0xffffff);
                    }

                    break;

                case 4: // '\004'
                case 8: // '\b'
                    for (int p = 0; p < 3; p++) {
                        Sprites.spawnParticle(newX, newY, Util.rng.nextInt() % 5, enemyDY[i] * 4 + Util.rng.nextInt() % 2, 0xffffff);
                    }

                    break;

                default:
                    for (int p = 0; p < 3; p++) {
                        Sprites.spawnParticle(newX, newY, enemyDX[i] * 4 + Util.rng.nextInt() % 3, enemyDY[i] * 4 + Util.rng.nextInt() % 3, 0xffffff);
                    }

                    break;
                }
            }
        }

    }

    /**
     * Tests the horizontally adjacent cell in row: leftIndex when moving left (returns 2),
     * rightIndex otherwise (returns 1), or 0 if it is not solid. Rows of 10 or more lie below the
     * grid, and codes 0 and 1 let the ball through.
     */
    private static int hitRowCells(int i, int leftIndex, int rightIndex, int row)
    {
        int cellsHit = 0;
        if (row >= 10) {
            return 0;
        }
        if (enemyDX[i] < 0) {
            if (grid[row][leftIndex] > 1) {
                hitCell(row, leftIndex);
                cellsHit = 2;
            }
        } else
        if (grid[row][rightIndex] > 1) {
            hitCell(row, rightIndex);
            cellsHit = 1;
        }
        return cellsHit;
    }

    /**
     * Tests the vertical neighbour in column pickColumn: row upIndex when moving up (returns 4),
     * row downIndex otherwise (returns 8), or 0 if it is not solid; row indices of 10 or more lie
     * below the grid.
     */
    private static int hitColumnCells(int i, int pickColumn, int upIndex, int downIndex)
    {
        int cellsHit = 0;
        if (upIndex >= 10) {
            return 0;
        }
        if (enemyDY[i] < 0) {
            if (grid[upIndex][pickColumn] > 1) {
                hitCell(upIndex, pickColumn);
                cellsHit = 4;
            }
        } else
        if (downIndex < 10 && grid[downIndex][pickColumn] > 1) {
            hitCell(downIndex, pickColumn);
            cellsHit = 8;
        }
        return cellsHit;
    }

    /**
     * Applies a ball strike to one cell and keeps the counts and tiers in step. Codes 4, 9, 11,
     * 13, 15 and 6 break at once for 150 points with a chance of a pickup; 5, 10, 12, 14 and 16
     * step down one code and break outright under the power effect; 2, 3, 7 and 8 only flash
     * outside the power effect and break inside it.
     */
    private static void hitCell(int row, int col)
    {
        byte previous;
        switch (previous = grid[row][col]) {
        case 2: // '\002'
            if (effectTicks > 0) {
                grid[row][col] = 0;
                Sound.play((byte)9, false, 0);
            } else {
                // Swapping every 2 with every 1 grid-wide toggles which of those cells are solid,
                // since hits require a code above 1.
                addPopup(col, row, 34, 19, 0xffffff);
                Sound.play((byte)8, false, 0);
                for (int r = 0; r < 10; r++) {
                    for (int c = 0; c < 10; c++) {
                        if (grid[r][c] == 2) {
                            grid[r][c] = 1;
                            continue;
                        }
                        if (grid[r][c] == 1) {
                            grid[r][c] = 2;
                        }
                    }

                }

            }
            break;

        case 6: // '\006'
            grid[row][col] = 0;
            levelScore += 150;
            totalScore += 150;
            remainingCells--;
            type6Count--;
            // One chance in three of a pickup at the cell centre, which for column and row 0 is
            // (23, 27) from 6 + 34 / 2 and 18 + 19 / 2.
            if (Util.random(3) == 0) {
                spawnSprite(23 + col * 34, 27 + row * 19);
            }
            Sound.play((byte)9, false, 0);
            break;

        case 7: // '\007'
            if (effectTicks > 0) {
                remainingCells--;
                grid[row][col] = 0;
                type7Count--;
                Sound.play((byte)9, false, 0);
            } else {
                addPopup(col, row, 34, 19, 0xffffff);
                Sound.play((byte)8, false, 0);
            }
            break;

        case 8: // '\b'
            if (effectTicks > 0) {
                remainingCells--;
                grid[row][col] = 0;
                type8Count--;
                Sound.play((byte)9, false, 0);
            } else {
                addPopup(col, row, 34, 19, 0xffffff);
                Sound.play((byte)8, false, 0);
            }
            break;

        case 3: // '\003'
            if (effectTicks > 0) {
                grid[row][col] = 0;
                Sound.play((byte)9, false, 0);
            } else {
                addPopup(col, row, 34, 19, 0xffffff);
                Sound.play((byte)8, false, 0);
            }
            break;

        case 5: // '\005'
        case 10: // '\n'
        case 12: // '\f'
        case 14: // '\016'
        case 16: // '\020'
            if (effectTicks > 0) {
                remainingCells--;
                grid[row][col] = 0;
                Sound.play((byte)9, false, 0);
            } else {
                // Two-hit cells step down to the single-hit code just below: 5 to 4, 10 to 9 and
                // so on.
                grid[row][col]--;
                addPopup(col, row, 34, 19, 0xffffff);
                Sound.play((byte)8, false, 0);
            }
            break;

        case 4: // '\004'
        case 9: // '\t'
        case 11: // '\013'
        case 13: // '\r'
        case 15: // '\017'
            grid[row][col] = 0;
            levelScore += 150;
            totalScore += 150;
            remainingCells--;
            // A pickup appears when Util.random(100) is below 45.
            if (Util.random(100) < 45) {
                spawnSprite(23 + col * 34, 27 + row * 19);
            }
            Sound.play((byte)9, false, 0);
            break;
        }
        // When no code-7 cells remain, all code-8 cells become 7 and are recounted.
        if (type7Count <= 0) {
            type7Count = 0;
            type8Count = 0;
            for (int r = 0; r < 10; r++) {
                for (int c = 0; c < 10; c++) {
                    if (grid[r][c] == 8) {
                        grid[r][c] = 7;
                        type7Count++;
                    }
                }

            }

        }
        // When code 6 runs out each tier moves up, 8 to 7 and 7 to 6, with both counts rebuilt
        // from the grid, so a stage with codes 6, 7 and 8 is worked through in layers.
        if (type6Count <= 0) {
            type6Count = 0;
            type7Count = 0;
            type8Count = 0;
            for (int r = 0; r < 10; r++) {
                for (int c = 0; c < 10; c++) {
                    if (grid[r][c] == 8) {
                        grid[r][c] = 7;
                        type7Count++;
                        continue;
                    }
                    if (grid[r][c] == 7) {
                        grid[r][c] = 6;
                        type6Count++;
                    }
                }

            }

        }
        // Five white particles mark a cell that this strike emptied.
        if (previous != 0 && grid[row][col] == 0) {
            for (int p = 0; p < 5; p++) {
                Sprites.spawnParticle(23 + col * 34, 27 + row * 19, Util.rng.nextInt() % 34, Util.rng.nextInt() % 19, 0xffffff);
            }

        }
    }

    /**
     * Inclusive bounds test of the head point against block index.
     */
    private static boolean isOnBlock(int index)
    {
        if (Path.xs[pathHead] >= blockX[index] && Path.xs[pathHead] <= blockX[index] + blockW[index] && Path.ys[pathHead] >= blockY[index] && Path.ys[pathHead] <= blockY[index] + blockH[index]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reloads the sprite banks after Sprites.initBank; the final bank is the current chapter's
     * background, found in Sprites.levelFrames at 60 + level / 10.
     */
    private static void loadSprites()
    {
        Sprites.initBank();
        Sprites.loadBank(1);
        Sprites.loadBank(1, new byte[] {-1, 0});
        Sprites.loadBank(13);
        Sprites.loadBank(13, new byte[] {-1, 1});
        Sprites.loadBank(4);
        Sprites.loadBank(5);
        Sprites.loadBank(7);
        Sprites.loadBank(21);
        Sprites.loadBank(23);
        Sprites.loadBank(32);
        Sprites.loadBank(Sprites.levelFrames[60 + level / 10][0]);
    }

    /**
     * Draws the current state: bonus states 40 to 44 get a black screen, the chain and the trail;
     * play states 22 to 28, 31 and 32 get background, grid, trail, balls, pickups, frame and HUD
     * plus per-state text; 29 draws a story page and 30 the ending. Soft-key labels are set to
     * match, and an open pause menu or quit dialog is drawn on top last.
     */
    public static void paint(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (ScreenManager.state) {
        case 40: // '('
        case 41: // ')'
        case 42: // '*'
        case 43: // '+'
        case 44: // ','
            g.setColor(0);
            g.fillRect(0, 0, 352, 416);
            if ((SaveData.flags & 1) != 0) {
                Sprites.draw(60 + level / 10, 0, 0, 0, 0);
            } else {
                // Without flag bit 1 the background index comes from Level.cycleCount as 60 + (5 -
                // cycleCount / 3).
                Sprites.draw(60 + (5 - Level.cycleCount / 3), 0, 0, 0, 0);
            }
            drawBlocks(g);
            drawTrail(g);
            drawScore(g);
            if (ScreenManager.state == 40) {
                // Blinking title text: white on three frames in four, black on the fourth.
                g.setColor((ScreenManager.frameCount & 3) >= 1 ? 16777215 : 0);
                Sprites.drawText(g, 0, ScreenManager.texts[22], 176, 208 - (3 * Sprites.frameSizes[0]) / 2, 0, 265, -1);
                Sprites.drawText(g, 0, ScreenManager.texts[23], 176, 208, 0, 9, -1);
                Sprites.drawText(g, 0, ScreenManager.texts[24], 176, 208, 0, 5, -1);
                Sprites.drawText(g, 0, ScreenManager.texts[25], 176, 208 + (3 * Sprites.frameSizes[0]) / 2, 0, 5, -1);
            } else
            if (ScreenManager.state == 44) {
                int lineHeight = Sprites.frameSizes[0] - 3;
                int y = (416 - lineHeight * 3) / 2;
                Sprites.drawText(g, 0, ScreenManager.texts[73], 176, y, 0,
                        261, -1);
                Sprites.drawText(g, 0, ScreenManager.texts[74], 176, y + lineHeight * 2, 0,
                        261, -1);
            } else
            if (ScreenManager.state == 43) {
                int lineHeight = Sprites.frameSizes[0] - 3;
                int y = (416 - lineHeight * 3) / 2;
                int livesShown;
                if ((SaveData.flags & 1) != 0) {
                    livesShown = lives;
                } else {
                    livesShown = Level.lives;
                }
                Sprites.drawText(g, 0, ScreenManager.texts[26], 176, y, 0,
                            261, -1);
                int textY = y + lineHeight * 2;
                // Centres the life icon on the text line using the frame's offset and height
                // entries.
                int iconY = textY + Sprites.levelFrames[49][6] + (Sprites.frameSizes[0] - Sprites.levelFrames[49][4]) / 2;
                if (scrollOffset < 0 || (ScreenManager.frameCount & 3) >= 1) {
                    Sprites.draw(49, 154, iconY, 0, 0);
                    if (scrollOffset < 0) {
                        Sprites.draw(49 + (ScreenManager.frameCount & 1), 154 + scrollOffset, iconY, 0, 0);
                    }
                    // While the icon is still sliding in, the count shown leaves out the life just
                    // won.
                    Sprites.drawText(g, 0, new StringBuffer().append("X").append(scrollOffset >= 0 ? livesShown : livesShown - 1).toString(), 198, textY, 0, 5, -1);
                }
            }
            if (subState == 0) {
                if (ScreenManager.state == 41 || ScreenManager.state == 42) {
                    ScreenManager.setSoftKeys(-1, 136);
                } else {
                    ScreenManager.setSoftKeys(132, 136);
                }
            } else {
                ScreenManager.setSoftKeys(132, 133);
            }
            break;

        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
        case 27: // '\033'
        case 28: // '\034'
        case 31: // '\037'
        case 32: // ' '
            Sprites.draw(60 + level / 10, 0, 0, 0, 0);
            drawBoard();
            // During game over the trail is not drawn.
            if (ScreenManager.state != 25) {
                drawTrail(g);
            }
            drawEnemies();
            drawSprites(g);
            drawFrame(g);
            if (ScreenManager.state != 26 && ScreenManager.state != 28 && ScreenManager.state != 25) {
                drawHud(g);
            }
            if (ScreenManager.state == 22) {
                g.setColor(0xffff00);
                Sprites.drawText(g, 0, new StringBuffer().append(ScreenManager.texts[19]).append(String.valueOf(level + 1)).toString(), 176, 208, 0, 9, -1);
                Sprites.drawText(g, 0, ScreenManager.texts[21], 176, 208, 0, 5, -1);
                if (subState == 0) {
                    ScreenManager.setSoftKeys(-1, 136);
                } else {
                    ScreenManager.setSoftKeys(132, 133);
                }
            } else
            if (ScreenManager.state == 25) {
                Sprites.drawText(g, 0, ScreenManager.texts[10], 176, 208, 0, 17, -1);
                ScreenManager.setSoftKeys(132, -1);
            } else
            if (ScreenManager.state == 26) {
                drawStats(g);
                if (subState != 0) {
                    ScreenManager.setSoftKeys(132, 133);
                } else {
                    ScreenManager.setSoftKeys(132, 136);
                }
            } else
            if (ScreenManager.state == 27) {
                Sprites.drawText(g, 0, ScreenManager.texts[11], 176, 130, 0, 5, -1);
                ScreenManager.setSoftKeys(-1, 136);
            } else
            if (ScreenManager.state == 28) {
                drawOptions(g);
                ScreenManager.setSoftKeys(132, -1);
            } else
            if (ScreenManager.state == 31 || ScreenManager.state == 32) {
                drawOptions(g);
                ScreenManager.setSoftKeys(132, -1);
            } else
            if (subState != 0) {
                ScreenManager.setSoftKeys(132, 133);
            } else {
                ScreenManager.setSoftKeys(-1, 136);
            }
            break;

        case 29: // '\035'
            Sprites.draw(60 + level / 10, 0, 0, 0, 0);
            g.setColor(0);
            g.fillRect(0, 208, 352, 208);
            // Page text is centred in the lower half at y = 208 + (208 - lines * line height) / 2.
            Sprites.drawFrameText(g, frameTable[level / 10][frameIndex], ScreenManager.texts, null, 176, 208 + (208 - textHeight * Sprites.frameSizes[1]) / 2, 332, 1, -1, Sprites.frameSizes[1] - 2, 5, false);
            Sprites.draw(144, 176, 104, 0, 0);
            if (level < 60) {
                Sprites.drawText(g, 0, new StringBuffer().append(ScreenManager.texts[156]).append(level / 10 + 1).toString(), 176, 0, 0, 5, -1);
            }
            ScreenManager.setSoftKeys(135, -1);
            Sprites.drawText(g, 0, ScreenManager.texts[157], 350, 414, 0, 10, -1);
            break;

        case 30: // '\036'
        {
            byte unit = Sprites.frameSizes[0];
            int y = 208 - unit * 3;
            Sprites.fillBox(g, 0, 0, 352, 416, 0, 0, 0, 48, 48, 255, 41);
            Sprites.drawText(g, 0, ScreenManager.texts[158], 176, y, 0, 261, -1);
            y += unit * 2;
            Sprites.drawText(g, 0, ScreenManager.texts[159], 176, y, 0, 5, -1);
            y += unit;
            Sprites.drawText(g, 0, ScreenManager.texts[160], 176, y, 0, 5, -1);
            y += unit * 2;
            Sprites.drawText(g, 0, new StringBuffer().append(ScreenManager.texts[68]).append(totalScore).toString(), 176, y, 0, 261, -1);
            ScreenManager.setSoftKeys(132, -1);
            break;
        }

        default:
            break;
        }
        // Overlays are drawn after the state so they sit on top; the pause panel is 20 px taller
        // than the menu and centred.
        if (subState == 1) {
            drawPanel(g, (416 - (MenuView.height + 20)) / 2, (MenuView.height + 20), 0, 255);
            MenuView.paint(g, false);
        } else if (subState == 2) {
            drawOptions(g);
        }
    }

    /**
     * Stage-clear tally: title, time bonus as seconds X 300, stage score and, without flag bit 4,
     * the total, with the start row chosen so the block of lines is centred; the extra line
     * beneath the titles is only shown when levelScore exceeds the stored per-stage best.
     */
    private static void drawStats(Graphics g)
    {
        int unit = Sprites.frameSizes[0] - 3;
        int y;
        if ((SaveData.flags & 4) != 0) {
            y = (416 - unit * 6 - Sprites.frameSizes[1]) / 2;
        } else {
            y = (416 - unit * 8) / 2;
        }
        Sprites.drawText(g, 0, ScreenManager.texts[8], 176, y, 0, 261, -1);
        y += unit * 2;
        Sprites.drawText(g, 0, ScreenManager.texts[9], 176, y, 0, 261, -1);
        y += unit;
        Sprites.drawText(g, 0, ScreenManager.texts[29], 35, y, 0, 4, -1);
        Sprites.drawText(g, 0, new StringBuffer().append(String.valueOf(timeLeft)).append(" X ").append(300).toString(), 317, y, 0, 6, -1);
        y += unit * 2;
        Sprites.drawText(g, 0, new StringBuffer().append(ScreenManager.texts[67]).append(levelScore).toString(), 176, y, 0, 261, -1);
        y += unit * 2;
        if ((SaveData.flags & 4) == 0) {
            Sprites.drawText(g, 0, new StringBuffer().append(ScreenManager.texts[68]).append(totalScore).toString(), 176, y, 0, 5, -1);
        }
        if (levelScore > SaveData.levelScores[level]) {
            if (ScreenManager.frameCount % 6 > 1 && subState == 0) {
                Sprites.drawText(g, 1, ScreenManager.texts[69], 176, y - unit, 0, 5, -1);
            }
        }
    }

    /**
     * Draws popups and the overlay, the clock at top right, the score at top left (stage score
     * under flag bit 4, total otherwise) and one icon per life 10 px apart along y 400.
     */
    private static void drawHud(Graphics g)
    {
        drawPopups(g);
        Sprites.drawOverlay(g);
        // Under 31 seconds the clock blinks, hidden one frame in four.
        if (timeLeft > 30 || (ScreenManager.frameCount & 3) > 0) {
            Sprites.drawText(g, 1, new StringBuffer().append(ScreenManager.texts[29]).append(" ").append(String.valueOf(timeLeft)).toString(), 332, 0, -1, 6, -1);
        }
        if ((SaveData.flags & 4) != 0) {
            Sprites.drawText(g, 1, new StringBuffer().append(ScreenManager.texts[71]).append(" ").append(String.valueOf(levelScore)).toString(), 30, 0, -1, 4, -1);
        } else {
            Sprites.drawText(g, 1, new StringBuffer().append(ScreenManager.texts[71]).append(" ").append(String.valueOf(totalScore)).toString(), 30, 0, -1, 4, -1);
        }
        g.setColor(0xffff00);
        for (int i = 0; i < lives; i++) {
            Sprites.draw(59, 5 + i * 10, 400, 0, 0);
        }

        if (ScreenManager.state != 31 && ScreenManager.state != 32 && subState == 0) {
            ScreenManager.setSoftKeys(-1, 136);
        }
    }

    /**
     * Paints the trail from tail to head in two passes, a 3 px black body for each segment and
     * then a 1 px centre line split into eight bands whose lengths come from segmentLengths, and
     * finally the head sprite. Nothing is drawn once idleTicks is positive.
     */
    private static void drawTrail(Graphics g)
    {
        if (idleTicks > 0) {
            return;
        }
        g.setColor(0);
        int index = ((pathHead - Path.count) + 1 + 400) % 400;
        int next = (index + 1) % 400;
        while (index != pathHead) {
            switch (Path.dirs[index]) {
            case 0: // '\0'
                // Each segment is filled from its smaller coordinate with a 1 px margin around the
                // line on every side.
                g.fillRect(Path.xs[index] - 1, Path.ys[index] - 1, (Path.xs[next] - Path.xs[index]) + 2, 3);
                break;

            case 1: // '\001'
                g.fillRect(Path.xs[next] - 1, Path.ys[next] - 1, (Path.xs[index] - Path.xs[next]) + 3, 3);
                break;

            case 2: // '\002'
                g.fillRect(Path.xs[next] - 1, Path.ys[next] - 1, 3, (Path.ys[index] - Path.ys[next]) + 3);
                break;

            case 3: // '\003'
                g.fillRect(Path.xs[index] - 1, Path.ys[index] - 1, 3, (Path.ys[next] - Path.ys[index]) + 2);
                break;
            }
            index = next;
            next++;
            if (next >= 400) {
                next = 0;
            }
        }

        // Inner line drawn in 8 parts, from dark at the tail to bright at the head
        index = ((pathHead - Path.count) + 1 + 400) % 400;
        next = (index + 1) % 400;
        int x = Path.xs[index];
        int y = Path.ys[index];
        // Bands start at index 7 (0x909090) on the tail and step down to index 0 (white) at the
        // head.
        int colorIndex = 7;
        int remaining;
        switch (Path.dirs[index]) { 
        case 0: // '\0'
            remaining = Path.xs[next] - Path.xs[index];
            break;

        case 1: // '\001'
            remaining = Path.xs[index] - Path.xs[next];
            break;

        case 3: // '\003'
            remaining = Path.ys[next] - Path.ys[index];
            break;

        default:
            remaining = Path.ys[index] - Path.ys[next];
            break;
        }
        g.setColor(gradientColors[colorIndex]);
        for (int partLeft = segmentLengths[colorIndex]; index != pathHead; ) {
            int max;
            // Each step draws up to whichever ends first, band or segment; a finished band
            // switches colour, and a finished segment moves on to the next point carrying over the
            // band's leftover.
            if (partLeft < remaining) {
                max = partLeft;
            } else {
                max = remaining;
            }
            switch (Path.dirs[index]) { 
            case 0: // '\0'
                g.fillRect(x, y, max + 1, 1);
                x += max;
                break;

            case 1: // '\001'
                g.fillRect(x - max, y, max + 1, 1);
                x -= max;
                break;

            case 2: // '\002'
                g.fillRect(x, y - max, 1, max + 1);
                y -= max;
                break;

            case 3: // '\003'
                g.fillRect(x, y, 1, max + 1);
                y += max;
                break;
            }
            if (partLeft < remaining) {
                remaining -= partLeft;
                colorIndex--;
                if (colorIndex >= 0) {
                    partLeft = segmentLengths[colorIndex];
                    g.setColor(gradientColors[colorIndex]);
                }
            } else {
                partLeft -= remaining;
                index = next;
                next++;
                if (next >= 400) {
                    next = 0;
                }
                switch (Path.dirs[index]) {
                case 0: // '\0'
                    remaining = Path.xs[next] - Path.xs[index];
                    break;

                case 1: // '\001'
                    remaining = Path.xs[index] - Path.xs[next];
                    break;

                case 3: // '\003'
                    remaining = Path.ys[next] - Path.ys[index];
                    break;

                default:
                    remaining = Path.ys[index] - Path.ys[next];
                    break;
                }
            }
        }

        int frame;
        // The head animates only while moving; horizontal motion uses frames 49 and 50, passing 2
        // as the last argument when moving left, and vertical motion uses 51 and 52.
        if (direction == 112) {
            frame = 0;
        } else {
            frame = ScreenManager.frameCount & 1;
        }
        if ((lastDirection & 2) == 0) {
            Sprites.draw(49 + frame, Path.xs[pathHead], Path.ys[pathHead], 0, lastDirection == 1 ? 2 : 0);
            return;
        } else {
            Sprites.draw(51 + frame, Path.xs[pathHead], Path.ys[pathHead], 0, 0);
            return;
        }
    }

    /**
     * White 2 px frame sides with a grey inner line, then a 1 px line at y 398 pulsing between
     * grey and red: the blend factor 32 * i rises to 224 over 8 frames and falls back, repeating
     * every 16.
     */
    private static void drawFrame(Graphics g)
    {
        g.setColor(0xffffff);
        if (topBorder) {
            g.fillRect(4, 16, 344, 2);
        }
        if (leftBorder) {
            g.fillRect(4, 16, 2, 384);
        }
        if (rightBorder) {
            g.fillRect(346, 16, 2, 384);
        }
        g.setColor(0xa0a0a0);
        if (topBorder) {
            g.fillRect(5, 17, 341, 1);
        }
        if (leftBorder) {
            g.fillRect(5, 17, 1, 383);
        }
        if (rightBorder) {
            g.fillRect(347, 16, 1, 384);
        }
        int i = ScreenManager.frameCount & 0xf;
        if (i < 8) {
            g.setColor(Sprites.blendColor(0x404040, 0xff4040, 32 * i));
        } else {
            g.setColor(Sprites.blendColor(0x404040, 0xff4040, 32 * (15 - i)));
        }
        g.fillRect(6, 398, 340, 1);
    }

    /**
     * Paints the grid cell by cell from (6, 18) in 34 x 19 steps: code c uses frame 22 + c, code 6
     * the animated frames, and empty cells nothing.
     */
    private static void drawBoard()
    {
        int y = 18;
        for (int row = 0; row < 10; row++) {
            int x = 6;
            for (int col = 0; col < 10; col++) {
                if (grid[row][col] != 0) {
                    if (grid[row][col] == 6) {
                        Sprites.draw(animFrames[ScreenManager.frameCount / 2 & 3], x, y, 0, 0);
                    } else {
                        Sprites.draw(22 + grid[row][col], x, y, 0, 0);
                    }
                }
                x += 34;
            }

            y += 19;
        }

    }

    /**
     * Draws each active ball with frame 71 during the power effect and 70 otherwise; during its
     * start delay a ball shows only on even delay values.
     */
    private static void drawEnemies()
    {
        for (int i = 0; i < 3; i++) {
            if (enemyActive[i] && (enemyDelay[i] & 1) == 0) {
                if (effectTicks > 0) {
                    Sprites.draw(71, enemyX[i], enemyY[i], 0, 0);
                } else {
                    Sprites.draw(70, enemyX[i], enemyY[i], 0, 0);
                }
            }
        }

    }

    /**
     * Live pickups use frame 72 + kind; collected ones show their kind's text (texts[12 + kind])
     * rising one pixel per pop tick in a random colour each frame.
     */
    private static void drawSprites(Graphics g)
    {
        for (int i = 0; i < 3; i++) {
            if (!spriteActive[i]) {
                continue;
            }
            if (popTicks[i] == 0) {
                Sprites.draw(72 + spriteType[i], spriteX[i], spriteY[i], 0, 0);
                continue;
            }
            g.setColor(Util.random(0x1000000));
            Sprites.drawText(g, 0, ScreenManager.texts[12 + spriteType[i]], spriteX[i], spriteY[i] - popTicks[i], 0, 9, -1);
        }

    }

    /**
     * Paints the bonus chain: two outline rectangles per block, then the fills, then a 10 px strip
     * at the entry end of block 0 and at the far end of block 14 according to their travel
     * directions.
     */
    private static void drawBlocks(Graphics g)
    {
        g.setColor(0xffa0a0);
        for (int i = 0; i < 15; i++) {
            g.drawRect(blockX[i] - 2, blockY[i] - 2, blockW[i] + 3, blockH[i] + 3);
            g.drawRect(blockX[i] - 1, blockY[i] - 1, blockW[i] + 1, blockH[i] + 1);
        }

        for (int i = 0; i < 15; i++) {
            if (i < 14) {
                g.setColor(0xbb3030);
            }
            g.fillRect(blockX[i], blockY[i], blockW[i], blockH[i]);
        }

        g.setColor(0xff6060);
        // The entry strip sits where travel starts: left end for kind 0, right for 1, bottom for
        // 2, top for 3.
        switch (blockKind[0]) {
        case 0: // '\0'
            g.fillRect(blockX[0], blockY[0], 10, blockH[0]);
            break;

        case 1: // '\001'
            g.fillRect((blockX[0] + blockW[0]) - 10, blockY[0], 10, blockH[0]);
            break;

        case 2: // '\002'
            g.fillRect(blockX[0], (blockY[0] + blockH[0]) - 10, blockW[0], 10);
            break;

        case 3: // '\003'
            g.fillRect(blockX[0], blockY[0], blockW[0], 10);
            break;
        }
        g.setColor(0x800000);
        // The exit strip is at the opposite end, where travel leaves the block.
        switch (blockKind[14]) {
        default:
            break;

        case 0: // '\0'
            g.fillRect((blockX[14] + blockW[14]) - 10, blockY[14], 10, blockH[14]);
            break;

        case 1: // '\001'
            g.fillRect(blockX[14], blockY[14], 10, blockH[14]);
            break;

        case 2: // '\002'
            g.fillRect(blockX[14], blockY[14], blockW[14], 10);
            break;

        case 3: // '\003'
            g.fillRect(blockX[14], (blockY[14] + blockH[14]) - 10, blockW[14], 10);
            break;
        }
    }

    /**
     * Bonus HUD: the remaining tick budget after the label texts[29].
     */
    private static void drawScore(Graphics g)
    {
        Sprites.drawOverlay(g);
        g.setColor(0xffffff);
        Sprites.drawText(g, 0, new StringBuffer().append(ScreenManager.texts[29]).append(" ").append(String.valueOf(remainingLength)).toString(), 0, 0, 0, 4, -1);
    }

    /**
     * Claims the first free of five slots for a flash around grid cell (col, row), converted to
     * pixels; with all slots busy the flash is dropped.
     */
    private static void addPopup(int col, int row, int w, int h, int color)
    {
        boolean found = false;
        int slot = 0;
        while (!found && slot < 5) {
            found = !popupActive[slot];
            if (!found) {
                slot++;
            }
        }

        if (found) {
            popupX[slot] = 6 + col * 34;
            popupY[slot] = 18 + row * 19;
            popupW[slot] = w;
            popupH[slot] = h;
            popupColor[slot] = color;
            popupFrame[slot] = 0;
            popupActive[slot] = true;
        }
    }

    /**
     * Each paint grows a popup's outline by 1 px on every side and frees it after 5 frames, so the
     * animation speed follows the paint rate.
     */
    private static void drawPopups(Graphics g)
    {
        for (int i = 0; i < 5; i++) {
            if (!popupActive[i]) {
                continue;
            }
            byte frame = popupFrame[i];
            g.setColor(popupColor[i]);
            g.drawRect(popupX[i] - frame, popupY[i] - frame, (popupW[i] + (frame << 1)) - 1, (popupH[i] + (frame << 1)) - 1);
            popupFrame[i]++;
            if (popupFrame[i] >= 5) {
                popupActive[i] = false;
            }
        }

    }

    /**
     * Sets up a yes/no dialog for message textId centred on centerY and clears its outcome;
     * pollMenu then reads input and drawOptions paints it. With textBlock = lines * (line height -
     * 1) + 1, two 16 px lines give 31, so around 208 with a 16 px option font the text starts at
     * 208 - (31 + 41 + 16) / 2 = 164 and the options at 164 + 31 + 41 = 236.
     */
    public static void drawMenu(int textId, int centerY, int font, boolean backFirst, boolean drawHighlight, int color1, int color2)
    {
        confirmed = false;
        cancelled = false;
        selection = 0;
        hasBackOption = backFirst;
        fontIndex = 0;
        textFont = font;
        messageId[0] = (short)textId;
        byte lines = Sprites.layoutFrame(messageId, ScreenManager.texts, null, 342, fontIndex, -1);
        int textBlock = lines * (Sprites.frameSizes[fontIndex] - 1) + 1;
        menuTop = centerY - ((textBlock + 41 + Sprites.frameSizes[textFont]) / 2);
        optionY = menuTop + textBlock + 41;
        highlightTop = menuTop - 10;
        // A height rather than a y: the panel runs from 10 px above the text to 10 px below the
        // options.
        highlightBottom = (20 + textBlock + 41) + Sprites.frameSizes[textFont];
        showDecor = drawHighlight;
        if (showDecor) {
            decorX = color1;
            decorY = color2;
        }
    }

    /**
     * Resolves the dialog on key 4 or 5 and toggles between the two options on key 2 or 3.
     * texts[41] labels the confirming option on either side: with hasBackOption it is on the left
     * (selection 0), otherwise on the right (selection 1).
     */
    public static void pollMenu()
    {
        if (confirmed || cancelled) {
            return;
        }
        if (Util.pressed((byte)4, true) || Util.pressed((byte)5, true)) {
            if (hasBackOption) {
                if (selection == 0) {
                    confirmed = true;
                } else {
                    cancelled = true;
                }
            } else
            if (selection == 1) {
                confirmed = true;
            } else {
                cancelled = true;
            }
        } else
        if (Util.pressed((byte)2, true) || Util.pressed((byte)3, true)) {
            selection = 1 - selection;
        }
    }

    /**
     * Paints the dialog: the optional panel, the message, the two option labels at x 88 and 264
     * with the chosen one in style 261, and arrow sprites 44 px either side of the choice that
     * pulse outward by up to 3 px.
     */
    public static void drawOptions(Graphics g)
    {
        if (showDecor) {
            drawPanel(g, highlightTop, highlightBottom, decorX, decorY);
        }
        Sprites.drawFrameText(g, null, ScreenManager.texts, null, 176, menuTop, 332, fontIndex, -1, Sprites.frameSizes[fontIndex], 5, false);
        Sprites.drawText(g, textFont, ScreenManager.texts[hasBackOption ? 41 : 40], 88, optionY, 0, selection == 0 ? 261 : 5, -1);
        Sprites.drawText(g, textFont, ScreenManager.texts[hasBackOption ? 40 : 41], 264, optionY, 0, selection == 0 ? 5 : 261, -1);
        int cursorX = selection == 0 ? 88 : 264;
        Sprites.draw(141, cursorX - 44 - (ScreenManager.frameCount & 3), optionY + Sprites.frameSizes[textFont] / 2, 0, 0);
        Sprites.draw(142, cursorX + 44 + (ScreenManager.frameCount & 3), optionY + Sprites.frameSizes[textFont] / 2, 0, 0);
    }

    /**
     * A band across the full 352 px width filled by Sprites.fillBox with both colours split into
     * red, green and blue bytes, edged at top and bottom by a white line over a dark grey one.
     */
    public static void drawPanel(Graphics g, int y, int height, int color1, int color2)
    {
        Sprites.fillBox(g, 0, y, 352, height, color1 >> 16 & 0xff, color1 >> 8 & 0xff, color1 & 0xff, color2 >> 16 & 0xff, color2 >> 8 & 0xff, color2 & 0xff, 20);
        g.setColor(0xffffff);
        g.fillRect(0, y, 352, 1);
        g.fillRect(0, y + height, 352, 1);
        g.setColor(0x404040);
        g.fillRect(0, y + 1, 352, 1);
        g.fillRect(0, (y + height) + 1, 352, 1);
    }

    /**
     * Sizes every slot array before first use: 3 balls, 3 pickups, 20 block entries of which the
     * chain uses 15, and 5 popups.
     */
    static 
    {
        
        stageCodeCount = stageCodes.length;
        for (int i = 0; i < 8; i++) {
            // Grey level 255 + (-127 * i) / 8 with truncating division, so i = 7 gives 255 - 111 =
            // 144.
            gradientColors[i] = (255 + (-127 * i) / 8) << 16 | (255 + (-127 * i) / 8) << 8 | (255 + (-127 * i) / 8);
        }

        enemyX = new int[3];
        enemyY = new int[3];
        enemyDX = new int[3];
        enemyDY = new int[3];
        enemyActive = new boolean[3];
        enemyDelay = new byte[3];
        enemyTimer = new byte[3];
        enemyTurnTimer = new int[3];
        spriteX = new int[3];
        spriteY = new int[3];
        spawnX = new int[3];
        spawnY = new int[3];
        spritePhase = new int[3];
        spriteAge = new int[3];
        wobbleTicks = new int[3];
        popTicks = new int[3];
        spriteActive = new boolean[3];
        spriteClockwise = new boolean[3];
        spriteType = new byte[3];
        blockX = new int[20];
        blockY = new int[20];
        blockW = new int[20];
        blockH = new int[20];
        blockKind = new byte[20];
        popupX = new int[5];
        popupY = new int[5];
        popupW = new int[5];
        popupH = new int[5];
        popupColor = new int[5];
        popupFrame = new byte[5];
        popupActive = new boolean[5];
        zoneIndex = 0;
        // Seven chapters of 9, 3, 4, 4, 5, 4 and 3 pages, each page a single text id.
        frameTable = (new short[][][] {
            {
                {
                    75
                }, {
                    76
                }, {
                    77
                }, {
                    78
                }, {
                    79
                }, {
                    80
                }, {
                    81
                }, {
                    82
                }, {
                    83
                }
            }, {
                {
                    84
                }, {
                    85
                }, {
                    86
                }
            }, {
                {
                    87
                }, {
                    88
                }, {
                    89
                }, {
                    90
                }
            }, {
                {
                    91
                }, {
                    92
                }, {
                    93
                }, {
                    94
                }
            }, {
                {
                    95
                }, {
                    96
                }, {
                    97
                }, {
                    143
                }, {
                    144
                }
            }, {
                {
                    145
                }, {
                    146
                }, {
                    147
                }, {
                    148
                }
            }, {
                {
                    149
                }, {
                    150
                }, {
                    151
                }
            }
        });
        
        messageId = new short[1];
    }

}
