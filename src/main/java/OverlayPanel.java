/*
 * Runs the tile-clearing game and its bonus maze as one static module whose public fields hold all
 * shared state. enterState prepares whatever AppController.state has just become, updateGame
 * advances that state and reads keys, and paint draws it, so the three switch on the same state
 * numbers and must stay in step. In the grid states the player drags a trail kept in the
 * PathHistory ring of 400 nodes, and up to three enemies bounce off that trail, the screen edges
 * and the 10x10 tile grid, breaking tiles through hitTile. Broken tiles can release sparks whose
 * pickups add a life, slow enemies, change the trail cap, freeze enemies or add an enemy. Levels
 * 5, 10, 15 and so on are preceded by a maze of 15 rooms from generateRooms, walked with the same
 * trail code under a step budget, and a pause menu or yes/no dialog can overlay either mode.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OverlayPanel {

   /**
    * Spare lives: a death in state 24 or 27 uses one while it is above 0, and the continue dialog
    * and a new game set it to 3.
    */
   public static int lives;
   /**
    * Zero-based index into levelGrids; 60 or more means the game is finished, and level / 10 picks
    * the story chapter and the background sprite.
    */
   public static int level;
   /**
    * Whole seconds left of the 230 given per level, recomputed each tick in state 23 and worth 300
    * points each when the level is cleared.
    */
   public static int timeLeft;
   /**
    * Milliseconds added to AppController.elapsedTime() in the timeLeft formula; entering state 24
    * or 27 adds the elapsed time to it, and startLevel sets it back to 0.
    */
   public static long pausedTime = 0L;
   /**
    * Pause menu rows as string ids; the middle row holds two values that MenuWidget switches
    * between for sound, and showMenu recognises this array by identity.
    */
   public static final short[][] menuItems = new short[][]{new short[]{129}, {49, 50}, new short[]{130}};
   /**
    * Characters of the level file, where the index of a character becomes its tile code in
    * levelGrids.
    */
   public static final char[] symbolChars = new char[]{'0', '.', ':', '*', 'b', 'B', '1', '2', '3', 'r', 'R', 'y', 'Y', 'g', 'G', 'p', 'P'};
   /**
    * A character not found in symbolChars is stored as this value, one past the last code.
    */
   public static final int symbolCount = symbolChars.length;
   /**
    * Sprite frames that animate tile code 6, chosen by (animTick / 2) & 3, so each frame lasts two
    * ticks.
    */
   public static final int[] tileFrames = new int[]{28, 39, 40, 39};
   /**
    * All 60 stages as [stage][row][col] tile codes, filled by loadLevelData; currentGrid is the
    * working copy that play changes.
    */
   public static byte[][][] levelGrids = new byte[60][10][10];
   /**
    * Tile codes of the level in play, [row][col], where 0 is empty and codes above 1 block
    * enemies; cell (row, col) covers 17 by 9 pixels from x 3 + col*17, y 14 + row*9.
    */
   public static byte[][] currentGrid = new byte[10][10];
   /**
    * Number of cells with codes above 3 still standing; the level is cleared when it reaches 0.
    */
   public static int remainingTiles;
   /**
    * Counts of codes 6, 7 and 8 drive the promotion at the end of hitTile: when the count for one
    * code reaches 0, the codes above it are lowered by one.
    */
   public static int tile6Count;
   public static int tile7Count;
   public static int tile8Count;
   /**
    * Flags that decide which of the three frame borders paintBorders draws; startLevel sets all
    * three.
    */
   public static boolean leftBorder;
   public static boolean rightBorder;
   public static boolean topBorder;
   /**
    * Index in the PathHistory arrays of the trail head, the player's position; the tail node is
    * count - 1 nodes behind it, modulo 400.
    */
   public static int headIndex;
   /**
    * Trail length in pixels, capped at maxTrailLength by trimPath.
    */
   public static int trailLength;
   /**
    * Longest trail in pixels that trimPath allows: placePlayer sets 50, and spark kinds 2 and 5
    * change it to 80 and 30.
    */
   public static int maxTrailLength;
   /**
    * Pixels the head moves per tick: 8 in the grid, 3 in the maze and 5 there while key 4 is held.
    */
   public static int moveStep;
   /**
    * Ticks counted once the trail has burnt down on death; paintPath draws nothing while it is
    * above 0, and updateGame waits for it to pass 10 or 30.
    */
   public static int deadTicks;
   /**
    * Eight greys from white to dark for the trail's inner line, band 0 at the head end.
    */
   public static int[] shadeColors = new int[8];
   /**
    * Pixel length of each of the eight shading bands; computeSegments keeps their sum equal to
    * trailLength.
    */
   public static int[] segmentLengths = new int[8];
   /**
    * Enemy state lives in parallel arrays of three slots, indexed by the same enemy number.
    */
   public static int[] enemyX;
   public static int[] enemyY;
   public static int[] enemyDX;
   public static int[] enemyDY;
   public static boolean[] enemyActive;
   /**
    * Ticks a new enemy stays still before moving; paintEnemies draws it only on even values, so it
    * blinks meanwhile.
    */
   public static byte[] enemyDelay;
   public static byte[] enemyWait;
   /**
    * Ticks until the enemy's speed grows by one on each axis, reloaded from enemyReload.
    */
   public static int[] enemyTimer;
   public static int enemyReload;
   /**
    * Number of active enemies; when the last one falls off the bottom, updateEnemies moves to
    * state 24.
    */
   public static byte enemyCount;
   /**
    * Ticks of the freeze pickup left; while positive, hit tiles of most codes are removed at once,
    * enemies bounce only off the trail and walls, and they are drawn with another sprite.
    */
   public static int freezeTimer;
   /**
    * Spark state, also in three parallel slots; a spark spirals out from its origin and can be
    * picked up by the head.
    */
   public static int[] sparkOriginX;
   public static int[] sparkOriginY;
   public static int[] sparkAngle;
   public static int[] sparkAge;
   /**
    * 0 while a spark flies; after pickup it counts up to 15 while its label rises, then the slot
    * frees.
    */
   public static int[] sparkPause;
   public static int[] sparkRadius;
   public static boolean[] sparkActive;
   public static boolean[] sparkClockwise;
   /**
    * Pickup kind, 0 to 4 from spawnSpark, selecting both the effect in updateSparks and the sprite
    * and label in paintSparks.
    */
   public static byte[] sparkKind;
   public static int[] sparkX;
   public static int[] sparkY;
   /**
    * Maze rooms as rectangles in parallel arrays of 20 slots, of which generateRooms fills 15.
    */
   public static int[] roomX;
   public static int[] roomY;
   public static int[] roomW;
   public static int[] roomH;
   /**
    * Room direction: 0 runs right, 1 left, 2 up and 3 down, matching the player's direction codes;
    * bit value 2 set means a vertical room.
    */
   public static byte[] roomType;
   /**
    * Maze moves allowed, one third of the summed room lengths; stepsLeft counts them down each
    * tick in state 41.
    */
   public static int stepBudget;
   public static int stepsLeft;
   /**
    * X offset of the sliding life icon in state 43; enterState starts it at -90 and updateGame
    * brings it back to 0 in steps of 5.
    */
   public static int slideOffset;
   /**
    * Direction of the last move that changed the head, kept while idle so the head sprite still
    * faces that way.
    */
   public static byte lastDirection;
   /**
    * Current move direction 0 to 3 as in roomType, or 112 for no movement; grid states reset it to
    * 112 at the start of every movePlayer call.
    */
   public static byte direction;
   /**
    * Index of the maze room holding the head; updateGame only moves it to a neighbouring room.
    */
   public static int currentRoom;
   /**
    * Popup state in five parallel slots; each popup is a rectangle that grows for five paints
    * around a hit tile.
    */
   public static int[] popupX;
   public static int[] popupY;
   public static int[] popupW;
   public static int[] popupH;
   public static int[] popupColor;
   public static byte[] popupFrame;
   public static boolean[] popupActive;
   /**
    * 0 while playing, 1 with the pause menu open, 2 with the quit dialog; updateGame runs state
    * logic only at 0.
    */
   public static int menuState;
   /**
    * Time the pause menu was opened, added to AppController.pausedTotal on resuming.
    */
   public static long pauseStart;
   public static int totalScore;
   /**
    * Score of the level in play, reset by startLevel; totalScore runs across levels.
    */
   public static int sessionScore;
   /**
    * Best score of this level as it stood before state 26 raised it, so paintResult can tell a new
    * record.
    */
   public static int levelBest;
   /**
    * Resume point written when a level is cleared outside flag 4 play, and read back when a game
    * starts with flag 8.
    */
   public static int savedLevel;
   public static int savedScore;
   public static int savedLives;
   public static int menuIndex;
   /**
    * Story chapters, one per group of ten levels; each page is a one-element array with a string
    * id for DrawUtil.measureMenu and drawMenu.
    */
   public static final short[][][] storyPages;
   public static int pageIndex;
   /**
    * Lines of the page shown, from measureMenu, used to centre it.
    */
   public static int pageLines;
   /**
    * Highlighted dialog option, 0 for the left and 1 for the right.
    */
   public static int selection;
   public static boolean optionsSwapped;
   /**
    * Dialog layout, fixed by openDialog and read by paintDialog.
    */
   public static int dialogFont;
   public static int dialogOptionFont;
   public static int dialogTextY;
   public static int dialogOptionY;
   public static int dialogTop;
   public static int dialogHeight;
   public static int dialogBgColor;
   public static int dialogFgColor;
   /**
    * One-element array holding the dialog's string id for DrawUtil.measureMenu.
    */
   public static short[] dialogText;
   /**
    * Dialog answers latched by pollDialogInput; openDialog clears them.
    */
   public static boolean confirmPressed;
   public static boolean cancelPressed;
   /**
    * Whether paintDialog draws a banner behind the dialog.
    */
   public static boolean hasColors;


   /**
    * Does the one-time setup for the value AppController.state now holds. Several branches do not
    * go to their target directly but set BackgroundPainter.nextState and then state 100. States 20
    * to 32 drive the tile levels and 40 to 44 the maze.
    */
   public static void enterState() {
      switch(AppController.state) {
         // New game. BackgroundPainter.flags bit 4 starts at firstLevel with three lives and keeps
         // the score; bit 8 restores the saved level, lives and score; with neither, play restarts
         // at level 0 and the cleared save point is written at once.
         case 20:
            menuState = 0;
            if((BackgroundPainter.flags & 4) != 0) {
               level = BackgroundPainter.firstLevel;
               lives = 3;
            } else if((BackgroundPainter.flags & 8) != 0) {
               level = savedLevel;
               lives = savedLives;
               totalScore = savedScore;
            } else {
               level = 0;
               lives = 3;
               totalScore = 0;
               savedLevel = 0;
               SaveManager.saveData(1);
            }

            loadSprites();
            // A fresh game opens with the first story chapter; the other two modes go straight to
            // level setup.
            if((BackgroundPainter.flags & 4) == 0 && (BackgroundPainter.flags & 8) == 0) {
               BackgroundPainter.nextState = 29;
            } else {
               BackgroundPainter.nextState = 21;
            }

            AppController.setState(100);
            break;
         case 21:
            DrawUtil.resetLevel();
            if((BackgroundPainter.flags & 4) != 0) {
               lives = 3;
            }

            // Past the last stage nothing is set up; updateGame's state 21 branch then sends play
            // to the ending, state 30.
            if(level >= 60) {
               return;
            }

            // startLevel itself ends by setting state 22.
            startLevel(true);
            SoundPlayer.stopSound();
            SoundPlayer.playSound(1);
            break;
         case 22:
            // Every new life starts with no enemies or sparks and enemy speed-ups every 100 ticks.
            for(int i = 0; i < 3; ++i) {
               enemyActive[i] = false;
            }

            for(int i = 0; i < 3; ++i) {
               sparkActive[i] = false;
            }

            enemyReload = 100;
            enemyCount = 0;
            // The head starts at the bottom centre, x 88, y 176; placePlayer leaves it idle
            // outside the maze.
            placePlayer(88, 176, 0);
            break;
         case 23:
            // The first enemy of a life leaves the centre heading down and right at 2 pixels per
            // tick.
            spawnEnemy(true);
            break;
         case 24:
            // All enemies lost. The time played so far is carried into pausedTime, so the clock
            // continues where it was after the next life starts.
            pausedTime += AppController.elapsedTime();
            deadTicks = 0;
            break;
         case 25:
            SoundPlayer.stopSound();
            SoundPlayer.playSound(3);
            break;
         case 26:
            // Two saves run before any score changes, and levelBest is copied before the best is
            // raised, so paintResult can compare the new score with the old record.
            SaveManager.saveData(2);
            SaveManager.saveData(0);
            levelBest = BackgroundPainter.levelBests[level];
            SoundPlayer.stopSound();
            SoundPlayer.playSound(2);

            for(int i = 0; i < 3; ++i) {
               enemyActive[i] = false;
            }

            // Time bonus: 300 per second left, so 45 seconds give 13500.
            sessionScore += timeLeft * 300;
            totalScore += timeLeft * 300;
            // Only outside flag 4 play does the resume point move on to the next level.
            if((BackgroundPainter.flags & 4) == 0) {
               savedLevel = level + 1;
               savedLives = lives;
               savedScore = totalScore;
            }

            if(sessionScore > BackgroundPainter.levelBests[level]) {
               BackgroundPainter.levelBests[level] = sessionScore;
            }

            SaveManager.saveData(1);
            break;
         // Time ran out; the clock is carried over as in state 24 and every enemy stops.
         case 27:
            SoundPlayer.stopSound();
            SoundPlayer.playSound(3);

            for(int i = 0; i < 3; ++i) {
               enemyActive[i] = false;
            }

            pausedTime += AppController.elapsedTime();
            deadTicks = 0;
            break;
         case 28:
            // Retry dialog shown when flag 4 play ends.
            openDialog(72, 104, 0, 0, true, true, 0, 255);
            break;
         case 29:
            SoundPlayer.stopSound();
            SoundPlayer.playSound(4);
            // At level 0 the sprites were already loaded by state 20.
            if(level != 0) {
               loadSprites();
               DrawUtil.prepareFrame();
            }

            pageIndex = 0;
            // The chapter comes from level / 10, so level 25 shows chapter 2 from page 0.
            pageLines = DrawUtil.measureMenu(storyPages[level / 10][pageIndex], AppController.strings, null, 166, 1, -1);
            break;
         case 30:
            SoundPlayer.stopSound();
            SoundPlayer.playSound(4);
            // Finishing all levels raises the best score if needed and clears the resume point.
            if(totalScore > BackgroundPainter.bestScore) {
               BackgroundPainter.bestScore = totalScore;
            }

            savedLevel = 0;
            SaveManager.saveData(1);
            break;
         case 31:
            // State 31 offers a continue, and state 32 confirms it at half the score.
            openDialog(127, 104, 0, 0, true, true, 0, 255);
            break;
         case 32:
            openDialog(128, 104, 1, 0, true, true, 0, 255);
            break;
         case 40:
            SoundPlayer.stopSound();
            SoundPlayer.playSound(1);
            DrawUtil.resetLevel();
            menuState = 0;
            // Flag bit 1 means the maze comes from the level sequence; otherwise QuestState
            // supplies it.
            if((BackgroundPainter.flags & 1) != 0) {
               loadSprites();
            } else {
               QuestState.nextCycle();
            }

            DrawUtil.prepareFrame();
            generateRooms();
            break;
         case 43:
            SoundPlayer.stopSound();
            SoundPlayer.playSound(2);
            if((BackgroundPainter.flags & 1) != 0) {
               // Winning the maze gives an extra life, counted for the game or for QuestState by
               // the same flag.
               ++lives;
               ++savedLives;
            } else {
               ++QuestState.lives;
               ++QuestState.retries;
            }

            // The head keeps running the way the exit room points, off the screen.
            direction = roomType[14];
            slideOffset = 0;

            // Starts the slide far enough left: from 0 in steps of 5 the loop stops at -90, where
            // 77 + offset is -13, past the screen's left edge.
            while(77 + slideOffset > -10) {
               slideOffset -= 5;
            }

            SaveManager.saveData(1);
            break;
         case 44:
            SoundPlayer.stopSound();
            SoundPlayer.playSound(3);
      }

   }

   /**
    * Prepares the grid for play and goes to state 22. With reloadGrid the stage is copied afresh
    * and the clock and level score reset; without it, as after a time-out with lives left, the
    * partly cleared grid stays. The tile counters are recounted from currentGrid in both cases,
    * since hitTile only adjusts them as tiles change.
    */
   private static void startLevel(boolean reloadGrid) {
      int row;
      int col;
      if(reloadGrid) {
         timeLeft = 230;
         sessionScore = 0;

         for(row = 0; row < 10; ++row) {
            for(col = 0; col < 10; ++col) {
               currentGrid[row][col] = levelGrids[level][row][col];
            }
         }
      }

      tile6Count = 0;
      tile7Count = 0;
      tile8Count = 0;
      remainingTiles = 0;

      for(row = 0; row < 10; ++row) {
         for(col = 0; col < 10; ++col) {
            // Codes 1, 2 and 3 are not counted, so a level is cleared while they remain.
            if(currentGrid[row][col] > 3) {
               ++remainingTiles;
            }

            if(currentGrid[row][col] == 6) {
               ++tile6Count;
            }

            if(currentGrid[row][col] == 7) {
               ++tile7Count;
            }

            if(currentGrid[row][col] == 8) {
               ++tile8Count;
            }
         }
      }

      leftBorder = true;
      rightBorder = true;
      topBorder = true;
      freezeTimer = 0;
      // pausedTime is zeroed even without reloadGrid, so after a time-out the clock restarts from
      // the full 230 seconds.
      pausedTime = 0L;
      AppController.setState(22);
   }

   // Reads 60 stages of 10x10 symbols; each row ends with two bytes, each stage with a newline.
   public static void loadLevelData() {
      // Any read error, including the end of the resource, ends loading silently, so stages not
      // reached stay all zero, that is empty.
      InputStream input = EtchASketch.midlet.getClass().getResourceAsStream("a_stg.txt");
      DataInputStream stream = new DataInputStream(input);

      try {
         int stage = 0;

         stages:
         while(stage < 60) {
            int row = 0;

            while(true) {
               while(true) {
                  // After ten rows, bytes up to and including a newline are skipped before the
                  // next stage.
                  if(row >= 10) {
                     byte terminator;
                     do {
                        terminator = stream.readByte();
                     } while(terminator != 10);

                     ++stage;
                     continue stages;
                  }

                  for(int col = 0; col < 10; ++col) {
                     int symbol = 0;
                     char ch = (char)stream.readByte();

                     // Linear search; a character that is not listed maps to symbolCount.
                     while(symbol < symbolCount && ch != symbolChars[symbol]) {
                        ++symbol;
                     }

                     levelGrids[stage][row][col] = (byte)symbol;
                  }

                  stream.readShort();
                  ++row;
               }
            }
         }
      } catch (Exception readError) {
         ;
      }

      try {
         // The stream is closed even when reading failed part way.
         input.close();
      } catch (Exception closeError) {
         ;
      }

   }

   /**
    * Resets the trail to two nodes at the same point, one segment of length 0 in startDirection,
    * with count 2 and trailLength 0.
    */
   private static void placePlayer(int x, int y, int startDirection) {
      deadTicks = 0;
      headIndex = 1;
      PathHistory.count = 2;
      trailLength = 0;
      PathHistory.xs[0] = (short)x;
      PathHistory.ys[0] = (short)y;
      PathHistory.xs[1] = (short)x;
      PathHistory.ys[1] = (short)y;
      PathHistory.dirs[0] = (byte)startDirection;
      maxTrailLength = 50;
      // In the maze the head starts moving in its room's direction at 3 pixels a tick; in the grid
      // it waits at 112 until a key is held.
      if(AppController.state == 40) {
         moveStep = 3;
         direction = (byte)startDirection;
         lastDirection = direction;
         currentRoom = 0;
      } else {
         moveStep = 8;
         direction = 112;
      }

   }

   /**
    * Takes the first free of the three slots; with all busy it does nothing and enemyCount is
    * unchanged. Each enemy starts at x 88, y 126 and waits 10 ticks, blinking, before moving. A
    * pickup-spawned enemy goes up with a random horizontal sign; the first one of a life goes down
    * and right.
    */
   private static void spawnEnemy(boolean initial) {
      int slot;
      for(slot = 0; slot < 3 && enemyActive[slot]; ++slot) {
         ;
      }

      if(slot < 3) {
         enemyActive[slot] = true;
         enemyX[slot] = 88;
         enemyY[slot] = 126;
         if(initial) {
            enemyDX[slot] = 2;
            enemyDY[slot] = 2;
         } else {
            enemyDX[slot] = KeyPoller.nextRandom(2) == 0?2:-2;
            enemyDY[slot] = -2;
         }

         enemyTimer[slot] = enemyReload;
         enemyDelay[slot] = 10;
         enemyWait[slot] = 0;
         ++enemyCount;
      }

   }

   /**
    * Starts a spark at a tile centre in the first free of three slots, or does nothing when all
    * are in flight. Its angle is random over the 512-step turn and its spin random; kind 0 comes
    * up when nextRandom(12) returns 0 and kinds 1 to 4 otherwise.
    */
   private static void spawnSpark(int x, int y) {
      int slot;
      for(slot = 0; slot < 3 && sparkActive[slot]; ++slot) {
         ;
      }

      if(slot < 3) {
         sparkOriginX[slot] = x;
         sparkOriginY[slot] = y;
         sparkAngle[slot] = KeyPoller.nextRandom(512);
         sparkRadius[slot] = 0;
         sparkAge[slot] = 0;
         sparkPause[slot] = 0;
         sparkClockwise[slot] = KeyPoller.nextRandom(2) == 0;
         sparkActive[slot] = true;
         if(KeyPoller.nextRandom(12) == 0) {
            sparkKind[slot] = 0;
         } else {
            sparkKind[slot] = (byte)(1 + KeyPoller.nextRandom(4));
         }

         SoundPlayer.playSound(12);
      }

   }

   /**
    * Builds the maze as a chain of 15 rooms, each a strip turned a quarter turn from the previous
    * one and overlapping its far end, then sets the step budget and places the player. A room that
    * breaks the screen margin or comes within 4 pixels of an earlier non-adjacent room is redrawn;
    * after four failed tries the walk backs up a room.
    */
   private static void generateRooms() {
      short[] maxThickness = new short[20];
      byte[] attempts = new byte[20];
      int startX = 0;
      int startY = 0;

      for(int i = 0; i < 20; ++i) {
         attempts[i] = 0;
      }

      int room = 0;
      while(room < 15) {
         // Step back to the previous room after too many failed placements.
         while(attempts[room] > 3) {
            attempts[room] = 0;
            if(room > 0) {
               --room;
            }
         }

         if(room == 0) {
            roomType[room] = (byte)KeyPoller.nextRandom(4);
         } else {
            // XOR with 2 then masking keeps only the flipped vertical bit, so horizontal and
            // vertical rooms alternate; nextRandom(2) then chooses between the two directions on
            // that axis.
            roomType[room] = (byte)(((roomType[room - 1] ^ 2) & 2) + KeyPoller.nextRandom(2));
         }

         int thickness;
         int length;
         if(room == 0) {
            // Room 0 gets thickness 10 plus nextRandom(30) and length 70 plus nextRandom(70); the
            // next room may be at most min(length - 10, 40) thick so it fits along this one.
            thickness = 10 + KeyPoller.nextRandom(30);
            length = 70 + KeyPoller.nextRandom(70);
            maxThickness[room] = (short)Math.min(length - 10, 40);
         } else {
            thickness = 10 + KeyPoller.nextRandom(maxThickness[room - 1] - 10);
            if((roomType[room - 1] & 2) == 0) {
               // A new room must reach past the previous room's thickness by at least 20 pixels:
               // with a previous thickness of 30 its length is 50 plus nextRandom(90), and with a
               // length of 80 the next room may be min(80 - 30 - 10, 40), that is 40, thick.
               length = roomH[room - 1] + 10 + 10 + KeyPoller.nextRandom(140 - roomH[room - 1] - 10 - 10);
               maxThickness[room] = (short)Math.min(length - roomH[room - 1] - 10, 40);
            } else {
               length = roomW[room - 1] + 10 + 10 + KeyPoller.nextRandom(140 - roomW[room - 1] - 10 - 10);
               maxThickness[room] = (short)Math.min(length - roomW[room - 1] - 10, 40);
            }
         }

         if(room == 14) {
            // The last room is stretched to 208, the larger screen side, and clipped below, so it
            // reaches a screen edge and serves as the exit.
            length = Math.max(176, 208);
         }

         switch(roomType[room]) {
         case 0:
            roomW[room] = length;
            roomH[room] = thickness;
            if(room == 0) {
               // Room 0 sits against the screen edge its direction starts from, centred on the
               // other axis at 104 or 88, and the player starts 5 pixels inside that edge.
               roomX[0] = 2;
               roomY[0] = 104 - thickness / 2;
               startX = roomX[0] + 5;
               startY = roomY[0] + thickness / 2;
            } else {
               // Each later room is anchored on the previous one: a room running right shares the
               // previous room's left x, one running left its right edge, and the cross axis is
               // aligned with the previous room's far end, its top for an upward room or its
               // bottom otherwise.
               roomX[room] = roomX[room - 1];
               if(roomType[room - 1] == 2) {
                  roomY[room] = roomY[room - 1];
               } else {
                  roomY[room] = roomY[room - 1] + roomH[room - 1] - thickness;
               }
            }
            break;
         case 1:
            roomW[room] = length;
            roomH[room] = thickness;
            if(room == 0) {
               roomX[0] = 176 - length - 2;
               roomY[0] = 104 - thickness / 2;
               startX = roomX[0] + length - 5;
               startY = roomY[0] + thickness / 2;
            } else {
               roomX[room] = roomX[room - 1] - length + roomW[room - 1];
               if(roomType[room - 1] == 2) {
                  roomY[room] = roomY[room - 1];
               } else {
                  roomY[room] = roomY[room - 1] + roomH[room - 1] - thickness;
               }
            }
            break;
         case 2:
            roomW[room] = thickness;
            roomH[room] = length;
            if(room == 0) {
               roomX[0] = 88 - thickness / 2;
               roomY[0] = 208 - length - 2;
               startX = roomX[0] + thickness / 2;
               startY = roomY[0] + length - 5;
            } else {
               roomY[room] = roomY[room - 1] - length + roomH[room - 1];
               if(roomType[room - 1] == 0) {
                  roomX[room] = roomX[room - 1] + roomW[room - 1] - thickness;
               } else {
                  roomX[room] = roomX[room - 1];
               }
            }
            break;
         case 3:
            roomW[room] = thickness;
            roomH[room] = length;
            if(room == 0) {
               roomX[0] = 88 - thickness / 2;
               roomY[0] = 2;
               startX = roomX[0] + thickness / 2;
               startY = roomY[0] + 5;
            } else {
               roomY[room] = roomY[room - 1];
               if(roomType[room - 1] == 0) {
                  roomX[room] = roomX[room - 1] + roomW[room - 1] - thickness;
               } else {
                  roomX[room] = roomX[room - 1];
               }
            }
         }

         if(room == 14) {
            // Clipping keeps the exit room inside the 176 by 208 screen along its length.
            if((roomType[room] & 2) == 0) {
               if(roomX[room] < 0) {
                  roomW[room] = roomX[room] + roomW[room] - 0;
                  roomX[room] = 0;
               } else if(roomX[room] + roomW[room] >= 176) {
                  roomW[room] -= roomX[room] + roomW[room] - 176;
               }
            } else if(roomY[room] < 0) {
               roomH[room] = roomY[room] + roomH[room] - 0;
               roomY[room] = 0;
            } else if(roomY[room] + roomH[room] >= 208) {
               roomH[room] -= roomY[room] + roomH[room] - 208;
            }
         }

         ++attempts[room];
         boolean fits = true;
         // Rooms 1 to 13 must keep x and y at 9 or more, their right edge below 167 and their
         // bottom below 199.
         if(room < 14 && room > 0 && (roomX[room] + 2 < 11 || roomY[room] + 2 < 11 || roomX[room] + roomW[room] - 2 >= 165 || roomY[room] + roomH[room] - 2 >= 197)) {
            fits = false;
         }

         if(fits) {
            // The previous room is skipped since it is meant to overlap; any earlier room within 4
            // pixels rejects the placement.
            for(int other = 0; other < room - 1; ++other) {
               if(roomX[room] + roomW[room] + 4 >= roomX[other] && roomX[room] - 4 <= roomX[other] + roomW[other] && roomY[room] + roomH[room] + 4 >= roomY[other] && roomY[room] - 4 <= roomY[other] + roomH[other]) {
                  fits = false;
               }
            }
         }

         if(fits) {
            ++room;
         }
      }

      stepBudget = 0;

      // Each room counts its length along its running axis, so lengths summing to 1500 give a
      // budget of 500 moves.
      for(int i = 0; i < 15; ++i) {
         if((roomType[i] & 2) == 0) {
            stepBudget += roomW[i];
         } else {
            stepBudget += roomH[i];
         }
      }

      stepBudget /= 3;
      stepsLeft = stepBudget;
      // roomType[0] doubles as the starting direction, since room and movement codes match.
      placePlayer(startX, startY, roomType[0]);
   }

   /**
    * Lays out the given rows centred on x 88 and vertically on the 208-pixel screen, so three rows
    * of a 16-pixel font start at y 80. For menuItems with sound off, option row 1 is set to its
    * second value.
    */
   public static void showMenu(short[][] items) {
      MenuWidget.layout(items, (short)88, (short)((208 - items.length * DrawUtil.fontHeights[0]) / 2), 0, items.length, 5, 0, 0, 0, 1, 0, 0, 0);
      if(items == menuItems && !SoundPlayer.soundEnabled) {
         if(SoundPlayer.soundEnabled) {
            MenuWidget.setOption(1, 0);
         } else {
            MenuWidget.setOption(1, 1);
         }
      }

   }

   /**
    * Runs one update. The first part handles pause input, and the state switch below runs only
    * while no menu is open, so play, enemies and state timers wait while paused. Key 6 toggles the
    * pause menu and keys 4 and 5 advance screens.
    */
   public static void updateGame() {
      if(menuState == 0) {
         // The story screen uses key 6 to skip, so it opens no menu.
         if(AppController.state != 29 && KeyPoller.isPressed((byte)6, false)) {
            openPauseMenu();
            KeyPoller.clearKeys();
         }
      } else if(KeyPoller.isPressed((byte)6, true)) {
         menuState = 0;
         // The time since the menu opened, from pauseStart set in openPauseMenu, goes to pausedTotal
         // on every way back to play.
         AppController.pausedTotal += System.currentTimeMillis() - pauseStart;
      } else if(menuState == 1) {
         MenuWidget.update();
         if(MenuWidget.fired) {
            // Row 0 resumes and row 2 asks to quit; a fire on any other row is cleared.
            switch(MenuWidget.selectedIndex) {
            case 0:
               menuState = 0;
               AppController.pausedTotal += System.currentTimeMillis() - pauseStart;
               break;
            case 2:
               menuState = 2;
               openDialog(131, 104, 1, 0, false, true, 0, 255);
               break;
            default:
               MenuWidget.fired = false;
            }
         } else if(MenuWidget.changed && MenuWidget.selectedIndex == 1) {
            // Value 0 of the sound row turns sound on, any other value off.
            if(MenuWidget.values[MenuWidget.selectedIndex] == 0) {
               SoundPlayer.soundEnabled = true;
            } else {
               SoundPlayer.soundEnabled = false;
            }
         }
      } else if(menuState == 2) {
         pollDialogInput();
         if(cancelPressed) {
            menuState = 0;
            AppController.pausedTotal += System.currentTimeMillis() - pauseStart;
         } else if(confirmPressed) {
            // Quitting leaves through state 100 to state 70.
            BackgroundPainter.nextState = 70;
            AppController.setState(100);
         }
      }

      if(menuState == 0) {
         switch(AppController.state) {
         case 21:
            if(level >= 60) {
               AppController.setState(30);
            } else {
               AppController.setState(22);
            }
            break;
         case 22:
            // The level number shows for 1.2 seconds before play.
            if(AppController.elapsedTime() > 1200L) {
               AppController.setState(23);
            }
            break;
         case 23:
            // With 50 seconds elapsed and 30000 carried in pausedTime, 230 - 80 leaves 150
            // seconds.
            timeLeft = (int)(230L - (AppController.elapsedTime() + pausedTime) / 1000L);
            if(timeLeft <= 0) {
               timeLeft = 0;
               AppController.setState(27);
            }

            // Player, enemies and sparks move in that order, so enemies test against the trail as
            // moved this tick.
            movePlayer();
            updateEnemies();
            updateSparks();
            if(remainingTiles <= 0) {
               AppController.setState(26);
            }
            break;
         case 24:
            updateSparks();
            // deadTicks only grows once onPlayerDestroyed has burnt the trail down, so the next
            // life waits for that too.
            onPlayerDestroyed();
            if(deadTicks > 10) {
               if(lives > 0) {
                  --lives;
                  AppController.setState(22);
               } else if((BackgroundPainter.flags & 4) == 0) {
                  AppController.setState(31);
               } else {
                  AppController.setState(25);
               }
            }
            break;
         case 25:
            updateSparks();
            // The game-over screen moves on after 2.5 seconds, or on a key after 0.5 seconds.
            boolean proceed = AppController.elapsedTime() > 2500L;
            if(!proceed && AppController.elapsedTime() > 500L && (KeyPoller.isPressed((byte)4, true) || KeyPoller.isPressed((byte)5, true))) {
               proceed = true;
            }

            if(proceed) {
               if((BackgroundPainter.flags & 4) != 0) {
                  AppController.setState(28);
               } else {
                  BackgroundPainter.nextState = 70;
                  AppController.setState(100);
               }
            }
            break;
         case 26:
            updateSparks();
            if(AppController.elapsedTime() > 1500L && (KeyPoller.isPressed((byte)4, true) || KeyPoller.isPressed((byte)5, true))) {
               // Flag 4 play asks to retry rather than advancing.
               if((BackgroundPainter.flags & 4) != 0) {
                  AppController.setState(28);
               } else {
                  ++level;
                  if(level >= 60) {
                     AppController.setState(30);
                  } else if(level % 5 == 0) {
                     AppController.setState(40);
                  } else {
                     AppController.setState(21);
                  }
               }
            }
            break;
         case 27:
            updateSparks();
            onPlayerDestroyed();
            // A time-out waits 30 ticks instead of 10.
            if(deadTicks > 30) {
               if(lives > 0) {
                  --lives;
                  // The grid stays as it is and the clock restarts, since startLevel(false) keeps
                  // currentGrid.
                  timeLeft = 230;
                  startLevel(false);
               } else if((BackgroundPainter.flags & 4) == 0) {
                  AppController.setState(31);
               } else {
                  AppController.setState(25);
               }
            }
            break;
         case 28:
            // Dialog input is read only once the state is half a second old.
            if(AppController.elapsedTime() > 500L) {
               pollDialogInput();
            }

            if(confirmPressed) {
               AppController.setState(21);
            } else if(cancelPressed) {
               // Declining the retry leaves through state 100 to state 75.
               BackgroundPainter.nextState = 75;
               AppController.setState(100);
            }
            break;
         case 29:
            // Key 6 skips the rest of the chapter.
            if(KeyPoller.isPressed((byte)6, true)) {
               AppController.setState(21);
               return;
            }

            if(KeyPoller.isPressed((byte)4, true) || KeyPoller.isPressed((byte)5, true)) {
               ++pageIndex;
               // Past the chapter's last page play goes to state 21.
               if(pageIndex >= storyPages[level / 10].length) {
                  AppController.setState(21);
                  return;
               }

               pageLines = DrawUtil.measureMenu(storyPages[level / 10][pageIndex], AppController.strings, null, 166, 1, -1);
            }
            break;
         case 30:
            if(AppController.elapsedTime() > 1500L && (KeyPoller.isPressed((byte)4, true) || KeyPoller.isPressed((byte)5, true))) {
               BackgroundPainter.nextState = 70;
               AppController.setState(100);
            }
            break;
         case 31:
            if(AppController.elapsedTime() > 500L) {
               pollDialogInput();
            }

            if(confirmPressed) {
               AppController.setState(32);
            } else if(cancelPressed) {
               AppController.setState(25);
            }
            break;
         case 32:
            if(AppController.elapsedTime() > 500L) {
               pollDialogInput();
            }

            if(confirmPressed) {
               // Continuing halves the score with integer division, so 12345 becomes 6172, and
               // refills lives.
               totalScore /= 2;
               lives = 3;
               AppController.setState(21);
            } else if(cancelPressed) {
               AppController.setState(31);
            }
            break;
         case 40:
            if(AppController.elapsedTime() > 1500L && (KeyPoller.isPressed((byte)4, true) || KeyPoller.isPressed((byte)5, true))) {
               AppController.setState(41);
            }
            break;
         case 41:
            movePlayer();
            // One step of the budget is used per tick.
            --stepsLeft;
            // Leaving the current room for anywhere but a neighbouring room fails the maze.
            if(!isInRoom(currentRoom)) {
               if(currentRoom > 0 && isInRoom(currentRoom - 1)) {
                  --currentRoom;
               } else if(currentRoom < 14 && isInRoom(currentRoom + 1)) {
                  ++currentRoom;
               } else {
                  AppController.setState(42);
               }
            }

            // Running out of steps also fails it.
            if(stepsLeft <= 0) {
               stepsLeft = 0;
               AppController.setState(42);
            }

            // The maze is won once the head leaves the screen while currentRoom is 13 or 14.
            if(currentRoom >= 13 && (PathHistory.xs[headIndex] < 0 || PathHistory.xs[headIndex] > 176 || PathHistory.ys[headIndex] < 0 || PathHistory.ys[headIndex] > 208)) {
               AppController.setState(43);
               return;
            }
            break;
         case 42:
            onPlayerDestroyed();
            if(deadTicks > 10) {
               AppController.setState(44);
            }
            break;
         case 43:
            movePlayer();
            // The icon slides 5 pixels a tick once AppController.frameCount reaches 5.
            if(AppController.frameCount >= 5) {
               slideOffset += 5;
               if(slideOffset > 0) {
                  slideOffset = 0;
               }
            }

            // Keys are accepted only once the slide has finished.
            if(slideOffset >= 0 && (KeyPoller.isPressed((byte)4, true) || KeyPoller.isPressed((byte)5, true))) {
               if((BackgroundPainter.flags & 1) != 0) {
                  // A tenth level goes through its story chapter first.
                  if(level % 10 == 0) {
                     AppController.setState(29);
                  } else {
                     AppController.setState(21);
                  }
               } else {
                  // Outside flag 1 the maze result returns to state 1.
                  AppController.setState(1);
               }
               return;
            }
            break;
         case 44:
            if(AppController.elapsedTime() > 1500L && (KeyPoller.isPressed((byte)4, true) || KeyPoller.isPressed((byte)5, true))) {
               if((BackgroundPainter.flags & 1) != 0) {
                  if(level % 10 == 0) {
                     AppController.setState(29);
                  } else {
                     AppController.setState(21);
                  }
               } else {
                  AppController.setState(1);
               }
            }
         }
      }

   }

   /**
    * Opens the pause menu except in states that show their own screen or dialog; pauseStart is
    * recorded either way.
    */
   public static void openPauseMenu() {
      pauseStart = System.currentTimeMillis();
      if(AppController.state != 28 && AppController.state != 29 && AppController.state != 30 && AppController.state != 31 && AppController.state != 32 && AppController.state != 25) {
         menuState = 1;
         showMenu(menuItems);
      }

   }

   /**
    * Plays the player's death over several calls. While more than one pixel of trail is left it
    * trims up to 4 pixels from the tail and throws reddish particles back from the tail end. Once
    * the trail is down to 1 pixel, each call adds one to deadTicks, and the first two of those
    * play a sound and burst white particles at the head.
    */
   private static void onPlayerDestroyed() {
      // Tail node index: with headIndex 3 and count 5 it is (3 - 5 + 1 + 400) % 400 = 399,
      // wrapping back round the ring.
      int tail = (headIndex - PathHistory.count + 1 + 400) % 400;
      if(trailLength > 0) {
         // Trimming at most trailLength - 1 leaves one pixel, so the counting branch below is
         // reached.
         trimPath(Math.min(4, trailLength - 1));
      }

      int i;
      if(trailLength > 1) {
         // Particles fly against the tail segment's direction, for example leftwards when it runs
         // right, with a random red part over fixed green and blue.
         switch(PathHistory.dirs[tail]) {
         case 0:
            for(i = 0; i < 3; ++i) {
               DrawUtil.spawnParticle(PathHistory.xs[tail], PathHistory.ys[tail], -4 + KeyPoller.random.nextInt() % 3, KeyPoller.random.nextInt() % 4, (160 + KeyPoller.nextRandom(79) << 16) + 16448);
            }
            break;
         case 1:
            for(i = 0; i < 3; ++i) {
               DrawUtil.spawnParticle(PathHistory.xs[tail], PathHistory.ys[tail], 4 + KeyPoller.random.nextInt() % 3, KeyPoller.random.nextInt() % 4, (160 + KeyPoller.nextRandom(79) << 16) + 16448);
            }
            break;
         case 2:
            for(i = 0; i < 3; ++i) {
               DrawUtil.spawnParticle(PathHistory.xs[tail], PathHistory.ys[tail], KeyPoller.random.nextInt() % 4, 4 + KeyPoller.random.nextInt() % 3, (160 + KeyPoller.nextRandom(79) << 16) + 16448);
            }
            break;
         case 3:
            for(i = 0; i < 3; ++i) {
               DrawUtil.spawnParticle(PathHistory.xs[tail], PathHistory.ys[tail], KeyPoller.random.nextInt() % 4, -4 + KeyPoller.random.nextInt() % 3, (160 + KeyPoller.nextRandom(79) << 16) + 16448);
            }
         }
      } else {
         ++deadTicks;
         if(deadTicks <= 2) {
            System.out.println("destroyed player................");
            SoundPlayer.playSound(5);

            for(i = 0; i < 4; ++i) {
               DrawUtil.spawnParticle(PathHistory.xs[headIndex], PathHistory.ys[headIndex], KeyPoller.random.nextInt() % 12, KeyPoller.random.nextInt() % 12, 16777215);
            }

            for(i = 0; i < 4; ++i) {
               DrawUtil.spawnParticle(PathHistory.xs[headIndex], PathHistory.ys[headIndex], KeyPoller.random.nextInt() % 5, KeyPoller.random.nextInt() % 5, 16777215);
            }
         }
      }

   }

   /**
    * Moves the head by moveStep in direction and extends the trail. A change of direction adds a
    * corner node to the ring, while a straight move just shifts the head node. Afterwards the
    * trail is trimmed: in the grid by 2 pixels a tick, so it shortens whenever the player stops
    * and grows by 6 a tick while moving, and in the maze only down to maxTrailLength.
    */
   private static void movePlayer() {
      int moved = 0;
      int trim = 0;
      // The edge clamps below are skipped in state 41. They are also skipped whenever currentRoom is
      // 14 in states 41 and up, so the player can run off screen through the exit room.
      boolean atExit = AppController.state >= 41 && currentRoom == 14;
      int oldX;
      int newX = oldX = PathHistory.xs[headIndex];
      int oldY;
      int newY = oldY = PathHistory.ys[headIndex];
      // In the grid the player moves only while a direction key is held; the maze keeps the last
      // direction.
      if(AppController.state < 40) {
         direction = 112;
      }

      if(AppController.state == 41) {
         moveStep = 3;
      }

      if(AppController.state != 43) {
         // With BackgroundPainter.bonusEnabled, key 7 clears the level at once.
         if(BackgroundPainter.bonusEnabled && KeyPoller.isPressed((byte)7, true)) {
            AppController.setState(26);
            return;
         }

         // Key 4 in the maze speeds the head to 5 for this tick and, as the first branch of the
         // else-if chain, blocks turning in the same tick.
         if(AppController.state == 41 && KeyPoller.isPressed((byte)4, false)) {
            moveStep = 5;
         } else if(KeyPoller.isPressed((byte)3, false)) {
            direction = 0;
         } else if(KeyPoller.isPressed((byte)2, false)) {
            direction = 1;
         } else if(KeyPoller.isPressed((byte)1, false)) {
            direction = 3;
         } else if(KeyPoller.isPressed((byte)0, false)) {
            direction = 2;
         }
      }

      if(direction == 0) {
         newX += moveStep;
         // Outside the maze the head stays between x 4 and 172 and y 15 and 193; the limit
         // shortens the move, so from x 170 a step of 8 moves 2 and from 172 it moves 0, leaving
         // the trail unchanged.
         if(!atExit && AppController.state != 41 && newX >= 173) {
            newX = 172;
         }

         moved = newX - oldX;
      } else if(direction == 1) {
         newX -= moveStep;
         if(!atExit && AppController.state != 41 && newX <= 3) {
            newX = 4;
         }

         moved = oldX - newX;
      } else if(direction == 3) {
         newY += moveStep;
         if(!atExit && AppController.state != 41 && newY >= 194) {
            newY = 193;
         }

         moved = newY - oldY;
      } else if(direction == 2) {
         newY -= moveStep;
         if(!atExit && AppController.state != 41 && newY <= 14) {
            newY = 15;
         }

         moved = oldY - newY;
      }

      // If the trail grew this tick, the trim step still runs even when trim is 0. That way the
      // maxTrailLength cap and the shading bands are applied to the new length.
      int previousLength = trailLength;
      if(direction != 112 && moved > 0) {
         lastDirection = direction;
         // dirs[n] holds the direction of the segment from node n to n + 1. If the last segment
         // runs another way, the current head becomes a corner carrying the new direction and a
         // fresh head node is added; otherwise the head node is simply moved.
         int previous = (headIndex + 400 - 1) % 400;
         if(direction != PathHistory.dirs[previous]) {
            PathHistory.dirs[headIndex] = direction;
            ++headIndex;
            if(headIndex >= 400) {
               headIndex = 0;
            }

            ++PathHistory.count;
         }

         PathHistory.xs[headIndex] = (short)newX;
         PathHistory.ys[headIndex] = (short)newY;
         trailLength += moved;
      }

      // In maze states above 40 nothing is trimmed per tick.
      if(AppController.state > 40) {
         trim = 0;
      } else if(trailLength > 1) {
         if(trailLength >= 3) {
            trim = 2;
         } else {
            trim = trailLength - 1;
         }
      }

      if(trim != 0 || previousLength != trailLength) {
         trimPath(trim);
      }

   }

   // Shortens the trail from its tail by the given amount.
   private static void trimPath(int amount) {
      // Past the cap, the requested amount is replaced, not added to, so the tail is cut to
      // exactly maxTrailLength. Example: with a length of 56 and maxTrailLength of 50, 6 is trimmed
      // whatever amount was passed.
      if(trailLength > maxTrailLength) {
         amount = trailLength - maxTrailLength;
      }

      // Walks from the tail: a segment no longer than what is left to trim is dropped by lowering
      // count, which moves the tail one node on; a longer one has its tail end moved along its
      // direction. A tail segment of 5 pixels with 7 to trim is dropped and 2 are taken from the
      // next.
      int node = (headIndex - PathHistory.count + 1 + 400) % 400;
      int next = (node + 1) % 400;
      trailLength -= amount;

      // The body runs at least once, so even with amount 0 a zero-length tail segment, such as the
      // one placePlayer leaves, is dropped.
      do {
         int span;
         switch(PathHistory.dirs[node]) {
         case 0:
            span = PathHistory.xs[next] - PathHistory.xs[node];
            if(span > amount) {
               PathHistory.xs[node] += amount;
               amount = 0;
            } else {
               amount -= span;
               --PathHistory.count;
            }
            break;
         case 1:
            span = PathHistory.xs[node] - PathHistory.xs[next];
            if(span > amount) {
               PathHistory.xs[node] -= amount;
               amount = 0;
            } else {
               amount -= span;
               --PathHistory.count;
            }
            break;
         case 2:
            span = PathHistory.ys[node] - PathHistory.ys[next];
            if(span > amount) {
               PathHistory.ys[node] -= amount;
               amount = 0;
            } else {
               amount -= span;
               --PathHistory.count;
            }
            break;
         case 3:
            span = PathHistory.ys[next] - PathHistory.ys[node];
            if(span > amount) {
               PathHistory.ys[node] += amount;
               amount = 0;
            } else {
               amount -= span;
               --PathHistory.count;
            }
         }

         node = next++;
         if(next >= 400) {
            next = 0;
         }
      } while(amount > 0);

      // paintPath's shading walk relies on the eight bands adding up to trailLength, so they are
      // rebuilt after every trim.
      computeSegments(trailLength);
   }

   /**
    * Splits length into eight bands whose ends fall at length*(i+1)/8, so the bands sum to length
    * with no pixel lost to rounding: 50 gives 6, 6, 6, 7, 6, 6, 6, 7.
    */
   private static void computeSegments(int length) {
      int end = 0;
      trailLength = length;

      for(int i = 0; i < 8; ++i) {
         int start = end;
         end = length * (i + 1) / 8;
         segmentLengths[i] = end - start;
      }

   }

   /**
    * A spark spirals out from its origin. Its radius, sparkRadius, grows 1 pixel per tick. Its
    * angle, in 512 steps per turn, advances by 10 - age/30, a step that reaches 0 at age 300 and
    * turns negative after that.
    */
   private static void updateSparks() {
      for(int spark = 0; spark < 3; ++spark) {
         if(sparkActive[spark]) {
            // After pickup the spark stops moving; the pause counter doubles as the height its
            // label rises in paintSparks, and at 15 the slot frees.
            if(sparkPause[spark] > 0) {
               ++sparkPause[spark];
               if(sparkPause[spark] >= 15) {
                  sparkActive[spark] = false;
               }
            } else {
               ++sparkAge[spark];
               if(sparkClockwise[spark]) {
                  sparkAngle[spark] = sparkAngle[spark] + (10 - sparkAge[spark] / 30) & 511;
               } else {
                  // Anticlockwise turns by 511 minus the step, which modulo 512 is the negative
                  // step minus one.
                  sparkAngle[spark] = sparkAngle[spark] + (511 - (10 - sparkAge[spark] / 30)) & 511;
               }

               ++sparkRadius[spark];
               // Reading sineTable 128 entries on, a quarter of the 512-step turn, gives the
               // cosine; the product is shifted down 16 bits, so table values act as fixed point
               // with 16 fraction bits.
               sparkX[spark] = sparkOriginX[spark] + (DrawUtil.sineTable[128 + sparkAngle[spark]] * sparkRadius[spark] >> 16);
               sparkY[spark] = sparkOriginY[spark] + (DrawUtil.sineTable[sparkAngle[spark]] * sparkRadius[spark] >> 16);
               // A spark more than 4 pixels past any screen edge is dropped.
               if(sparkY[spark] + 4 < 0 || sparkY[spark] - 4 > 208 || sparkX[spark] + 4 < 0 || sparkX[spark] - 4 > 176) {
                  sparkActive[spark] = false;
               }

               if(AppController.state == 23) {
                  short headX = PathHistory.xs[headIndex];
                  short headY = PathHistory.ys[headIndex];
                  // Pickup needs the spark's 4-pixel box to overlap the 3-pixel box round the
                  // head, and happens only in state 23.
                  if(sparkY[spark] + 4 >= headY - 3 && sparkY[spark] - 4 <= headY + 3 && sparkX[spark] + 4 >= headX - 3 && sparkX[spark] - 4 <= headX + 3) {
                     SoundPlayer.playSound(10);
                     switch(sparkKind[spark]) {
                     case 0:
                        ++lives;
                        break;
                     case 1:
                        // Kind 1 slows every active enemy back to 2 pixels a tick on each moving
                        // axis and restarts its speed-up timer.
                        for(int enemy = 0; enemy < 3; ++enemy) {
                           if(enemyActive[enemy]) {
                              if(enemyDX[enemy] > 0) {
                                 enemyDX[enemy] = 2;
                              }

                              if(enemyDX[enemy] < 0) {
                                 enemyDX[enemy] = -2;
                              }

                              if(enemyDY[enemy] > 0) {
                                 enemyDY[enemy] = 2;
                              }

                              if(enemyDY[enemy] < 0) {
                                 enemyDY[enemy] = -2;
                              }

                              enemyTimer[enemy] = enemyReload;
                           }
                        }
                        break;
                     case 2:
                        maxTrailLength = 80;
                        break;
                     case 3:
                        freezeTimer = 80;
                        break;
                     case 4:
                        spawnEnemy(false);
                        break;
                     case 5:
                        maxTrailLength = 30;
                     }

                     // Setting the pause stops the spark moving, so it is picked up once.
                     sparkPause[spark] = 1;
                  }
               }
            }
         }
      }

   }

   /**
    * Moves each active enemy, bounces it and breaks tiles it meets. Collision results gather in
    * hits as bits: 1 blocked moving right, 2 moving left, 4 moving up, 8 moving down; bits 3
    * reverse the x speed and bits 12 the y speed. Trail, walls and tiles are tested in that order,
    * and the freeze pickup can drop the tile results afterwards.
    */
   private static void updateEnemies() {
      if(freezeTimer > 0) {
         --freezeTimer;
      }

      for(int enemy = 0; enemy < 3; ++enemy) {
         if(enemyActive[enemy]) {
            // There is no bottom wall: an enemy more than 2 pixels below the screen is lost, and
            // losing the last one leads to state 24.
            if(enemyY[enemy] - 2 > 208) {
               enemyActive[enemy] = false;
               --enemyCount;
               if(enemyCount <= 0) {
                  AppController.setState(24);
               }
            } else if(enemyDelay[enemy] > 0) {
               // enemyDelay counts down first, then enemyWait, and the enemy moves only when both
               // are 0.
               --enemyDelay[enemy];
            } else if(enemyWait[enemy] > 0) {
               --enemyWait[enemy];
            } else {
               --enemyTimer[enemy];
               if(enemyTimer[enemy] <= 0) {
                  // Each axis speed grows by one in magnitude up to 3, keeping its sign, so 2
                  // becomes 3 and -3 stays -3.
                  if(enemyDX[enemy] > 0 && enemyDX[enemy] < 3) {
                     ++enemyDX[enemy];
                  }

                  if(enemyDX[enemy] < 0 && enemyDX[enemy] > -3) {
                     --enemyDX[enemy];
                  }

                  if(enemyDY[enemy] > 0 && enemyDY[enemy] < 3) {
                     ++enemyDY[enemy];
                  }

                  if(enemyDY[enemy] < 0 && enemyDY[enemy] > -3) {
                     --enemyDY[enemy];
                  }

                  enemyTimer[enemy] = enemyReload;
               }

               enemyX[enemy] += enemyDX[enemy];
               enemyY[enemy] += enemyDY[enemy];
               // posX and posY keep the moved position before any push-back; particles start there
               // and the tile box below spans from it.
               int posX = enemyX[enemy];
               int posY = enemyY[enemy];
               int hits = 0;
               int remaining = PathHistory.count - 1;
               int node;
               int next;
               int segStart;
               int segEnd;
               // Bounce off the player's trail; the check depends on the movement quadrant.
               if(enemyDX[enemy] >= 0 && enemyDY[enemy] >= 0) {
                  // Each quadrant walks all count - 1 segments from the tail and tests only those
                  // facing the movement: moving right and down, a horizontal segment in the 2
                  // pixels below the enemy and overlapping it across sets bit 8 and puts the enemy
                  // 2 pixels above it, and a vertical one just to the right sets bit 1.
                  node = (headIndex - PathHistory.count + 1 + 400) % 400;

                  for(next = (node + 1) % 400; remaining > 0; --remaining) {
                     if((PathHistory.dirs[node] & 2) == 0) {
                        // segStart and segEnd order the ends low to high whatever the segment's
                        // direction.
                        segStart = PathHistory.dirs[node] == 0?PathHistory.xs[node]:PathHistory.xs[next];
                        segEnd = PathHistory.dirs[node] == 0?PathHistory.xs[next]:PathHistory.xs[node];
                        if(PathHistory.ys[node] >= posY && PathHistory.ys[node] <= enemyY[enemy] + 2 && enemyX[enemy] + 2 >= segStart && posX - 2 <= segEnd) {
                           hits |= 8;
                           enemyY[enemy] = PathHistory.ys[node] - 2;
                        }
                     } else if((PathHistory.dirs[node] & 2) == 2) {
                        segStart = PathHistory.dirs[node] == 3?PathHistory.ys[node]:PathHistory.ys[next];
                        segEnd = PathHistory.dirs[node] == 3?PathHistory.ys[next]:PathHistory.ys[node];
                        if(PathHistory.xs[node] >= posX && PathHistory.xs[node] <= enemyX[enemy] + 2 && enemyY[enemy] + 2 >= segStart && posY - 2 <= segEnd) {
                           hits |= 1;
                           enemyX[enemy] = PathHistory.xs[node] - 2;
                        }
                     }

                     node = next++;
                     if(next >= 400) {
                        next = 0;
                     }
                  }
               } else if(enemyDX[enemy] <= 0 && enemyDY[enemy] >= 0) {
                  // Moving left and down: vertical segments just left set bit 2, horizontal ones
                  // just below bit 8.
                  node = (headIndex - PathHistory.count + 1 + 400) % 400;

                  for(next = (node + 1) % 400; remaining > 0; --remaining) {
                     if((PathHistory.dirs[node] & 2) == 2) {
                        segStart = PathHistory.dirs[node] == 3?PathHistory.ys[node]:PathHistory.ys[next];
                        segEnd = PathHistory.dirs[node] == 3?PathHistory.ys[next]:PathHistory.ys[node];
                        if(PathHistory.xs[node] >= enemyX[enemy] - 2 && PathHistory.xs[node] <= posX && enemyY[enemy] + 2 >= segStart && posY - 2 <= segEnd) {
                           hits |= 2;
                           enemyX[enemy] = PathHistory.xs[node] + 2;
                        }
                     } else if((PathHistory.dirs[node] & 2) == 0) {
                        segStart = PathHistory.dirs[node] == 0?PathHistory.xs[node]:PathHistory.xs[next];
                        segEnd = PathHistory.dirs[node] == 0?PathHistory.xs[next]:PathHistory.xs[node];
                        if(PathHistory.ys[node] >= posY && PathHistory.ys[node] <= enemyY[enemy] + 2 && posX + 2 >= segStart && enemyX[enemy] - 2 <= segEnd) {
                           hits |= 8;
                           enemyY[enemy] = PathHistory.ys[node] - 2;
                        }
                     }

                     node = next++;
                     if(next >= 400) {
                        next = 0;
                     }
                  }
               } else if(enemyDX[enemy] <= 0 && enemyDY[enemy] <= 0) {
                  // Moving left and up: horizontal segments just above set bit 4, vertical ones
                  // just left bit 2.
                  node = (headIndex - PathHistory.count + 1 + 400) % 400;

                  for(next = (node + 1) % 400; remaining > 0; --remaining) {
                     if((PathHistory.dirs[node] & 2) == 0) {
                        segStart = PathHistory.dirs[node] == 0?PathHistory.xs[node]:PathHistory.xs[next];
                        segEnd = PathHistory.dirs[node] == 0?PathHistory.xs[next]:PathHistory.xs[node];
                        if(PathHistory.ys[node] <= posY && PathHistory.ys[node] >= enemyY[enemy] - 2 && posX + 2 >= segStart && enemyX[enemy] - 2 <= segEnd) {
                           hits |= 4;
                           enemyY[enemy] = PathHistory.ys[node] + 2;
                        }
                     } else if((PathHistory.dirs[node] & 2) == 2) {
                        segStart = PathHistory.dirs[node] == 3?PathHistory.ys[node]:PathHistory.ys[next];
                        segEnd = PathHistory.dirs[node] == 3?PathHistory.ys[next]:PathHistory.ys[node];
                        if(PathHistory.xs[node] <= posX && PathHistory.xs[node] >= enemyX[enemy] - 2 && posY + 2 >= segStart && enemyY[enemy] - 2 <= segEnd) {
                           hits |= 2;
                           enemyX[enemy] = PathHistory.xs[node] + 2;
                        }
                     }

                     node = next++;
                     if(next >= 400) {
                        next = 0;
                     }
                  }
               } else if(enemyDX[enemy] >= 0 && enemyDY[enemy] <= 0) {
                  // Moving right and up: vertical segments just right set bit 1, horizontal ones
                  // just above bit 4.
                  node = (headIndex - PathHistory.count + 1 + 400) % 400;

                  for(next = (node + 1) % 400; remaining > 0; --remaining) {
                     if((PathHistory.dirs[node] & 2) == 2) {
                        segStart = PathHistory.dirs[node] == 3?PathHistory.ys[node]:PathHistory.ys[next];
                        segEnd = PathHistory.dirs[node] == 3?PathHistory.ys[next]:PathHistory.ys[node];
                        if(PathHistory.xs[node] >= posX && PathHistory.xs[node] <= enemyX[enemy] + 2 && posY + 2 >= segStart && enemyY[enemy] - 2 <= segEnd) {
                           hits |= 1;
                           enemyX[enemy] = PathHistory.xs[node] - 2;
                        }
                     } else if((PathHistory.dirs[node] & 2) == 0) {
                        segStart = PathHistory.dirs[node] == 0?PathHistory.xs[node]:PathHistory.xs[next];
                        segEnd = PathHistory.dirs[node] == 0?PathHistory.xs[next]:PathHistory.xs[node];
                        if(PathHistory.ys[node] <= posY && PathHistory.ys[node] >= enemyY[enemy] - 2 && enemyX[enemy] + 2 >= segStart && posX - 2 <= segEnd) {
                           hits |= 4;
                           enemyY[enemy] = PathHistory.ys[node] + 2;
                        }
                     }

                     node = next++;
                     if(next >= 400) {
                        next = 0;
                     }
                  }
               }

               // Walls mirror the player's limits: right at 173, left at 3 and top at 14; the side
               // walls act only while enemyY - 2 is at most 194.
               if(enemyDX[enemy] > 0 && enemyX[enemy] + 2 >= 173 && enemyY[enemy] - 2 <= 194) {
                  enemyX[enemy] = 170;
                  hits |= 1;
               }

               if(enemyDX[enemy] < 0 && enemyX[enemy] - 2 <= 3 && enemyY[enemy] - 2 <= 194) {
                  enemyX[enemy] = 6;
                  hits |= 2;
               }

               if(enemyDY[enemy] < 0 && enemyY[enemy] - 2 <= 14) {
                  enemyY[enemy] = 17;
                  hits |= 4;
               }

               // Trail and wall hits, kept so a frozen enemy can ignore tiles.
               int trailHits = hits;
               int right1;
               int right2;
               int left1;
               int left2;
               // When the enemy was not pushed back, posX equals enemyX and right1 becomes enemyX
               // - 2 and left1 enemyX + 2; the rows below are built the same way.
               if(posX < enemyX[enemy]) {
                  right1 = enemyX[enemy] - 2;
                  right2 = enemyX[enemy] - 2;
                  left1 = posX + 2;
                  left2 = posX + 2;
               } else {
                  right1 = posX - 2;
                  right2 = posX - 2;
                  left1 = enemyX[enemy] + 2;
                  left2 = enemyX[enemy] + 2;
               }

               int bottom1;
               int bottom2;
               int top1;
               int top2;
               if(posY < enemyY[enemy]) {
                  bottom1 = enemyY[enemy] - 2;
                  bottom2 = enemyY[enemy] - 2;
                  top1 = posY + 2;
                  top2 = posY + 2;
               } else {
                  bottom1 = posY - 2;
                  bottom2 = posY - 2;
                  top1 = enemyY[enemy] + 2;
                  top2 = enemyY[enemy] + 2;
               }

               // Grid cells covered by the movement box (17x9 tiles starting at 3,14).
               int rightCol1 = (right1 - 3) / 17;
               // An enemy at x 37 gives columns (35 - 3) / 17 = 1 and (39 - 3) / 17 = 2,
               // straddling the column line at 37; at y 50 the rows are (48 - 14) / 9 = 3 and (52
               // - 14) / 9 = 4.
               int bottomRow1 = (bottom1 - 14) / 9;
               int leftCol1 = (left1 - 3) / 17;
               int bottomRow2 = (bottom2 - 14) / 9;
               int rightCol2 = (right2 - 3) / 17;
               int topRow1 = (top1 - 14) / 9;
               int leftCol2 = (left2 - 3) / 17;
               int topRow2 = (top2 - 14) / 9;
               // Tiles are tested only when the box crosses a cell line; an enemy wholly inside
               // one cell touches none.
               if(rightCol1 != leftCol2 || bottomRow1 != topRow2) {
                  // Same column: only a row line is crossed, so hitHorizontal tests the row ahead
                  // vertically.
                  if(rightCol1 == leftCol1) {
                     hits |= hitHorizontal(enemy, rightCol2, bottomRow1, topRow1);
                  } else if(bottomRow1 == topRow1) {
                     hits |= hitVertical(enemy, rightCol1, leftCol2, bottomRow2);
                  } else {
                     // Both lines crossed: one hitHorizontal and one hitVertical call test
                     // neighbouring cells chosen by the signs of the speeds.
                     int combined;
                     boolean noSideHit;
                     int sideHit;
                     if(enemyDX[enemy] < 0) {
                        sideHit = hitHorizontal(enemy, leftCol2, bottomRow2, topRow2);
                        combined = hits | sideHit;
                        noSideHit = sideHit == 0;
                     } else {
                        sideHit = hitHorizontal(enemy, rightCol2, bottomRow1, topRow1);
                        combined = hits | sideHit;
                        noSideHit = sideHit == 0;
                     }

                     boolean noHit;
                     int verticalHit;
                     if(enemyDY[enemy] < 0) {
                        verticalHit = hitVertical(enemy, rightCol2, leftCol2, topRow1);
                        hits = combined | verticalHit;
                        noHit = noSideHit && verticalHit == 0;
                     } else {
                        verticalHit = hitVertical(enemy, rightCol1, leftCol1, bottomRow1);
                        hits = combined | verticalHit;
                        noHit = noSideHit && verticalHit == 0;
                     }

                     // If neither found a tile, the other row is tried and a hit there also
                     // reverses the vertical speed, bouncing the enemy back from a corner on both
                     // axes.
                     int cornerHit;
                     if(enemyDY[enemy] < 0) {
                        cornerHit = noHit?hitVertical(enemy, rightCol1, leftCol1, bottomRow1):0;
                        if(noHit && cornerHit != 0) {
                           hits = cornerHit | 4;
                        }
                     } else {
                        cornerHit = noHit?hitVertical(enemy, rightCol2, leftCol2, topRow1):0;
                        if(noHit && cornerHit != 0) {
                           hits |= cornerHit | 8;
                        }
                     }
                  }
               }

               // While frozen, tiles hit this tick, already changed by hitTile, do not bounce the
               // enemy, and it trails particles against its motion.
               if(freezeTimer > 0) {
                  hits = trailHits;
                  DrawUtil.spawnParticle(posX, posY, -enemyDX[enemy] * 2 + KeyPoller.random.nextInt() % 4, -enemyDY[enemy] * 2 + KeyPoller.random.nextInt() % 4, (160 + KeyPoller.nextRandom(79) << 16) + 16448);
               }

               if((hits & 12) != 0) {
                  enemyDY[enemy] = -enemyDY[enemy];
               }

               if((hits & 3) != 0) {
                  enemyDX[enemy] = -enemyDX[enemy];
               }

               // The particle spray follows the bounce: sideways for a side hit, vertical for a
               // top or bottom hit, diagonal for any combination.
               if(hits != 0) {
                  int i;
                  switch(hits) {
                  case 1:
                  case 2:
                     for(i = 0; i < 3; ++i) {
                        DrawUtil.spawnParticle(posX, posY, enemyDX[enemy] * 4 + KeyPoller.random.nextInt() % 2, KeyPoller.random.nextInt() % 5, 16777215);
                     }
                     break;
                  case 4:
                  case 8:
                     for(i = 0; i < 3; ++i) {
                        DrawUtil.spawnParticle(posX, posY, KeyPoller.random.nextInt() % 5, enemyDY[enemy] * 4 + KeyPoller.random.nextInt() % 2, 16777215);
                     }
                     break;
                  default:
                     for(i = 0; i < 3; ++i) {
                        DrawUtil.spawnParticle(posX, posY, enemyDX[enemy] * 4 + KeyPoller.random.nextInt() % 3, enemyDY[enemy] * 4 + KeyPoller.random.nextInt() % 3, 16777215);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Tests the cell ahead horizontally in the given row: firstCol when moving left, giving 2, and
    * secondCol otherwise, giving 1. Codes above 1 block and are passed to hitTile; rows at 10 or
    * more, below the grid, give 0.
    */
   private static int hitVertical(int enemy, int firstCol, int secondCol, int row) {
      int hit = 0;
      if(row >= 10) {
         return 0;
      } else {
         if(enemyDX[enemy] < 0) {
            if(currentGrid[row][firstCol] > 1) {
               hitTile(row, firstCol);
               hit = 2;
            }
         } else if(currentGrid[row][secondCol] > 1) {
            hitTile(row, secondCol);
            hit = 1;
         }

         return hit;
      }
   }

   /**
    * Same test for vertical movement in one column: firstRow when moving up, giving 4, and
    * secondRow otherwise, giving 8, each only within the 10 grid rows.
    */
   private static int hitHorizontal(int enemy, int col, int firstRow, int secondRow) {
      int hit = 0;
      if(firstRow >= 10) {
         return 0;
      } else {
         if(enemyDY[enemy] < 0) {
            if(currentGrid[firstRow][col] > 1) {
               hitTile(firstRow, col);
               hit = 4;
            }
         } else if(secondRow < 10 && currentGrid[secondRow][col] > 1) {
            hitTile(secondRow, col);
            hit = 8;
         }

         return hit;
      }
   }

   /**
    * Applies one enemy hit to a cell by its code, updating score, counters, sounds and popups,
    * then promotes codes 7 and 8 when the code below has run out, and bursts particles if the cell
    * became empty.
    */
   private static void hitTile(int row, int col) {
      byte tile = currentGrid[row][col];
      int r;
      int c;
      switch(tile) {
      // Code 2 swaps every 1 and 2 on the grid, turning passable cells into blocking ones and
      // back; the freeze removes it instead.
      case 2:
         if(freezeTimer > 0) {
            currentGrid[row][col] = 0;
            SoundPlayer.playSound(9);
            break;
         }

         addPopup(col, row, 17, 9, 16777215);
         SoundPlayer.playSound(8);

         for(r = 0; r < 10; ++r) {
            for(c = 0; c < 10; ++c) {
               if(currentGrid[r][c] == 2) {
                  currentGrid[r][c] = 1;
               } else if(currentGrid[r][c] == 1) {
                  currentGrid[r][c] = 2;
               }
            }
         }
         break;
      // Code 3 only bounces, unless frozen.
      case 3:
         if(freezeTimer > 0) {
            currentGrid[row][col] = 0;
            SoundPlayer.playSound(9);
            break;
         }

         addPopup(col, row, 17, 9, 16777215);
         SoundPlayer.playSound(8);
         break;
      // Single-hit tiles: 150 points, and a spark from the tile centre when nextRandom(100) is
      // below 45; column 2, row 4 has its centre at 45, 54.
      case 4:
      case 9:
      case 11:
      case 13:
      case 15:
         currentGrid[row][col] = 0;
         sessionScore += 150;
         totalScore += 150;
         --remainingTiles;
         if(KeyPoller.nextRandom(100) < 45) {
            spawnSpark(11 + col * 17, 18 + row * 9);
         }

         SoundPlayer.playSound(9);
         break;
      // Two-hit tiles drop to the single-hit code one below; the freeze removes them outright,
      // without points.
      case 5:
      case 10:
      case 12:
      case 14:
      case 16:
         if(freezeTimer > 0) {
            --remainingTiles;
            currentGrid[row][col] = 0;
            SoundPlayer.playSound(9);
            break;
         }

         --currentGrid[row][col];
         addPopup(col, row, 17, 9, 16777215);
         SoundPlayer.playSound(8);
         break;
      // Code 6 breaks like a single-hit tile with a one in three spark chance and lowers
      // tile6Count for the promotion below.
      case 6:
         currentGrid[row][col] = 0;
         sessionScore += 150;
         totalScore += 150;
         --remainingTiles;
         --tile6Count;
         if(KeyPoller.nextRandom(3) == 0) {
            spawnSpark(11 + col * 17, 18 + row * 9);
         }

         SoundPlayer.playSound(9);
         break;
      // Codes 7 and 8 block until promoted down to 6, unless frozen.
      case 7:
         if(freezeTimer > 0) {
            --remainingTiles;
            currentGrid[row][col] = 0;
            --tile7Count;
            SoundPlayer.playSound(9);
            break;
         }

         addPopup(col, row, 17, 9, 16777215);
         SoundPlayer.playSound(8);
         break;
      case 8:
         if(freezeTimer > 0) {
            --remainingTiles;
            currentGrid[row][col] = 0;
            --tile8Count;
            SoundPlayer.playSound(9);
            break;
         }

         addPopup(col, row, 17, 9, 16777215);
         SoundPlayer.playSound(8);
         break;
      default:
         break;
      }

      // Promote tiles to the next stage once the current one is cleared.
      if(tile7Count <= 0) {
         tile7Count = 0;
         tile8Count = 0;

         for(r = 0; r < 10; ++r) {
            for(c = 0; c < 10; ++c) {
               if(currentGrid[r][c] == 8) {
                  currentGrid[r][c] = 7;
                  ++tile7Count;
               }
            }
         }
      }

      // When no 6 is left, 7s become 6s and 8s become 7s in one pass, and all three counts are
      // rebuilt.
      if(tile6Count <= 0) {
         tile6Count = 0;
         tile7Count = 0;
         tile8Count = 0;

         for(r = 0; r < 10; ++r) {
            for(c = 0; c < 10; ++c) {
               if(currentGrid[r][c] == 8) {
                  currentGrid[r][c] = 7;
                  ++tile7Count;
               } else if(currentGrid[r][c] == 7) {
                  currentGrid[r][c] = 6;
                  ++tile6Count;
               }
            }
         }
      }

      // Particles only when this hit emptied the cell.
      if(tile != 0 && currentGrid[row][col] == 0) {
         for(int i = 0; i < 5; ++i) {
            DrawUtil.spawnParticle(11 + col * 17, 18 + row * 9, KeyPoller.random.nextInt() % 17, KeyPoller.random.nextInt() % 9, 16777215);
         }
      }

   }

   /**
    * Inclusive test of the head against the room's rectangle, so a head on a shared edge counts
    * for both rooms.
    */
   private static boolean isInRoom(int room) {
      return PathHistory.xs[headIndex] >= roomX[room] && PathHistory.xs[headIndex] <= roomX[room] + roomW[room] && PathHistory.ys[headIndex] >= roomY[room] && PathHistory.ys[headIndex] <= roomY[room] + roomH[room];
   }

   /**
    * Loads the sprite sets used in play, two of them a second time with extra byte arguments, and
    * last the background of the chapter given by level / 10.
    */
   private static void loadSprites() {
      DrawUtil.clearLayers();
      DrawUtil.loadTile(1);
      DrawUtil.loadTileWith(1, new byte[]{-1, 0});
      DrawUtil.loadTile(13);
      DrawUtil.loadTileWith(13, new byte[]{-1, 1});
      DrawUtil.loadTile(4);
      DrawUtil.loadTile(5);
      DrawUtil.loadTile(7);
      DrawUtil.loadTile(21);
      DrawUtil.loadTile(23);
      DrawUtil.loadTile(32);
      DrawUtil.loadTile(DrawUtil.frameTable[60 + level / 10][0]);
   }

   /**
    * Draws the screen for AppController.state and sets the soft keys, then draws the pause menu or
    * quit dialog on top when menuState calls for it.
    */
   public static void paint(Graphics graphics) {
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      switch(AppController.state) {
      // Grid states share background, grid, trail, enemies, sparks and borders, then add the
      // state's own text.
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 31:
      case 32:
         DrawUtil.drawSprite(60 + level / 10, 0, 0, 0, 0);
         paintGrid();
         // The trail is hidden on the game-over screen.
         if(AppController.state != 25) {
            paintPath(graphics);
         }

         paintEnemies();
         paintSparks(graphics);
         paintBorders(graphics);
         if(AppController.state != 26 && AppController.state != 28 && AppController.state != 25) {
            paintHud(graphics);
         }

         if(AppController.state == 22) {
            graphics.setColor(16776960);
            // The level is shown counting from 1.
            DrawUtil.drawText(graphics, 0, AppController.strings[19] + String.valueOf(level + 1), 88, 104, 0, 9, -1);
            DrawUtil.drawText(graphics, 0, AppController.strings[21], 88, 104, 0, 5, -1);
            if(menuState == 0) {
               AppController.setSoftKeys(-1, 136);
            } else {
               AppController.setSoftKeys(132, 133);
            }
         } else if(AppController.state == 25) {
            DrawUtil.drawText(graphics, 0, AppController.strings[10], 88, 104, 0, 17, -1);
            AppController.setSoftKeys(132, -1);
         } else if(AppController.state == 26) {
            paintResult(graphics);
            if(menuState != 0) {
               AppController.setSoftKeys(132, 133);
            } else {
               AppController.setSoftKeys(132, 136);
            }
         } else if(AppController.state == 27) {
            DrawUtil.drawText(graphics, 0, AppController.strings[11], 88, 130, 0, 5, -1);
            AppController.setSoftKeys(-1, 136);
         } else if(AppController.state == 28) {
            paintDialog(graphics);
            AppController.setSoftKeys(132, -1);
         } else if(AppController.state != 31 && AppController.state != 32) {
            if(menuState != 0) {
               AppController.setSoftKeys(132, 133);
            } else {
               AppController.setSoftKeys(-1, 136);
            }
         } else {
            paintDialog(graphics);
            AppController.setSoftKeys(132, -1);
         }
         break;
      case 29:
         DrawUtil.drawSprite(60 + level / 10, 0, 0, 0, 0);
         graphics.setColor(0);
         // Lower half cleared for the story text.
         graphics.fillRect(0, 104, 176, 104);
         // pageLines holds the line count from measureMenu, so the page is centred in the lower
         // half at 104 + (104 - lines*lineHeight)/2.
         DrawUtil.drawMenu(graphics, storyPages[level / 10][pageIndex], AppController.strings, null, 88, 104 + (104 - pageLines * DrawUtil.fontHeights[1]) / 2, 166, 1, -1, DrawUtil.fontHeights[1] - 2, 5, false);
         DrawUtil.drawSprite(144, 88, 52, 0, 0);
         if(level < 60) {
            // Chapter numbers count from 1.
            DrawUtil.drawText(graphics, 0, AppController.strings[156] + (level / 10 + 1), 88, 0, 0, 5, -1);
         }

         AppController.setSoftKeys(135, -1);
         DrawUtil.drawText(graphics, 0, AppController.strings[157], 174, 206, 0, 10, -1);
         break;
      case 30: {
         byte lineHeight = DrawUtil.fontHeights[0];
         // Starts three lines above the centre, so the closing text sits around y 104.
         int y = 104 - lineHeight * 3;
         DrawUtil.drawGradient(graphics, 0, 0, 176, 208, 0, 0, 0, 48, 48, 255, 20);
         DrawUtil.drawText(graphics, 0, AppController.strings[158], 88, y, 0, 261, -1);
         y += lineHeight * 2;
         if(AppController.menuVariant == 2) {
            DrawUtil.drawText(graphics, 0, AppController.strings[159], 123, y, 0, 5, -1);
         } else {
            DrawUtil.drawText(graphics, 0, AppController.strings[159], 88, y, 0, 5, -1);
         }

         y += lineHeight;
         DrawUtil.drawText(graphics, 0, AppController.strings[160], 88, y, 0, 5, -1);
         DrawUtil.drawText(graphics, 0, AppController.strings[68] + totalScore, 88, y + lineHeight * 2, 0, 261, -1);
         AppController.setSoftKeys(132, -1);
         break;
      }
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         if((BackgroundPainter.flags & 1) != 0) {
            DrawUtil.drawSprite(60 + level / 10, 0, 0, 0, 0);
         } else {
            // QuestState.cycle picks the backdrop, one step per three cycles: cycle 7 gives sprite
            // 60 + 5 - 2 = 63.
            DrawUtil.drawSprite(60 + (5 - QuestState.cycle / 3), 0, 0, 0, 0);
         }

         paintRooms(graphics);
         paintPath(graphics);
         paintSteps(graphics);
         if(AppController.state == 40) {
            // The text shows white on three of every four animTick values and black on the fourth.
            graphics.setColor((AppController.animTick & 3) >= 1?16777215:0);
            DrawUtil.drawText(graphics, 0, AppController.strings[22], 88, 104 - DrawUtil.fontHeights[0] * 3 / 2, 0, 265, -1);
            DrawUtil.drawText(graphics, 0, AppController.strings[23], 88, 104, 0, 9, -1);
            DrawUtil.drawText(graphics, 0, AppController.strings[24], 88, 104, 0, 5, -1);
            DrawUtil.drawText(graphics, 0, AppController.strings[25], 88, 104 + DrawUtil.fontHeights[0] * 3 / 2, 0, 5, -1);
         } else if(AppController.state == 44) {
            int lineHeight = DrawUtil.fontHeights[0] - 3;
            int top = (208 - lineHeight * 3) / 2;
            DrawUtil.drawText(graphics, 0, AppController.strings[73], 88, top, 0, 261, -1);
            DrawUtil.drawText(graphics, 0, AppController.strings[74], 88, top + lineHeight * 2, 0, 261, -1);
         } else if(AppController.state == 43) {
            int lineHeight = DrawUtil.fontHeights[0] - 3;
            int top = (208 - lineHeight * 3) / 2;
            int shownLives;
            if((BackgroundPainter.flags & 1) != 0) {
               shownLives = lives;
            } else {
               shownLives = QuestState.lives;
            }

            DrawUtil.drawText(graphics, 0, AppController.strings[26], 88, top, 0, 261, -1);
            int textY = top + lineHeight * 2;
            int iconY = textY + DrawUtil.frameTable[49][6] + (DrawUtil.fontHeights[0] - DrawUtil.frameTable[49][4]) / 2;
            // While sliding the icons always show; once still, they blink.
            if(slideOffset < 0 || (AppController.animTick & 3) >= 1) {
               DrawUtil.drawSprite(49, 77, iconY, 0, 0);
               if(slideOffset < 0) {
                  DrawUtil.drawSprite(49 + (AppController.animTick & 1), 77 + slideOffset, iconY, 0, 0);
               }

               // The count shows one life fewer until the icon arrives, then the raised total.
               DrawUtil.drawText(graphics, 0, "X" + (slideOffset < 0?shownLives - 1:shownLives), 99, textY, 0, 5, -1);
            }
         }

         if(menuState == 0) {
            if(AppController.state == 41 || AppController.state == 42) {
               AppController.setSoftKeys(-1, 136);
            } else {
               AppController.setSoftKeys(132, 136);
            }
         } else {
            AppController.setSoftKeys(132, 133);
         }
      }

      // Overlays are drawn last so they cover whatever the state drew.
      if(menuState == 1) {
         paintBanner(graphics, (208 - (MenuWidget.menuHeight + 10)) / 2, MenuWidget.menuHeight + 10, 0, 255);
         MenuWidget.paint(graphics, false);
      } else if(menuState == 2) {
         paintDialog(graphics);
      }

   }

   /**
    * Centres the result lines; with a font height of 16 the lines are 13 apart and the normal
    * 8-line block starts at (208 - 104) / 2 = 52.
    */
   private static void paintResult(Graphics graphics) {
      int lineHeight = DrawUtil.fontHeights[0] - 3;
      int y;
      if((BackgroundPainter.flags & 4) != 0) {
         y = (208 - lineHeight * 6 - DrawUtil.fontHeights[1]) / 2;
      } else {
         y = (208 - lineHeight * 8) / 2;
      }

      DrawUtil.drawText(graphics, 0, AppController.strings[8], 88, y, 0, 261, -1);
      y += lineHeight * 2;
      DrawUtil.drawText(graphics, 0, AppController.strings[9], 88, y, 0, 261, -1);
      y += lineHeight;
      DrawUtil.drawText(graphics, 0, AppController.strings[29], 17, y, 0, 4, -1);
      // Shows the bonus as seconds times 300.
      DrawUtil.drawText(graphics, 0, String.valueOf(timeLeft) + " X " + 300, 159, y, 0, 6, -1);
      y += lineHeight * 2;
      DrawUtil.drawText(graphics, 0, AppController.strings[67] + sessionScore, 88, y, 0, 261, -1);
      y += lineHeight * 2;
      if((BackgroundPainter.flags & 4) == 0) {
         DrawUtil.drawText(graphics, 0, AppController.strings[68] + totalScore, 88, y, 0, 5, -1);
      }

      // A new record blinks, visible when animTick % 6 is 2 to 5, and is hidden while a menu is
      // open.
      if(sessionScore > levelBest && AppController.animTick % 6 > 1 && menuState == 0) {
         DrawUtil.drawText(graphics, 1, AppController.strings[69], 88, y - lineHeight, 0, 5, -1);
      }

   }

   /**
    * Draws popups, the frame, time, score and one life icon per spare life, 10 pixels apart.
    */
   private static void paintHud(Graphics graphics) {
      paintPopups(graphics);
      DrawUtil.drawFrame(graphics);
      // Under 31 seconds the time blinks, hidden one tick in four.
      if(timeLeft > 30 || (AppController.animTick & 3) > 0) {
         DrawUtil.drawText(graphics, 1, AppController.strings[184] + " " + String.valueOf(timeLeft), 171, 0, -1, 6, -1);
      }

      // Flag 4 play shows the level score, normal play the total.
      if((BackgroundPainter.flags & 4) != 0) {
         DrawUtil.drawText(graphics, 1, AppController.strings[71] + " " + String.valueOf(sessionScore), 16, 0, -1, 4, -1);
      } else {
         DrawUtil.drawText(graphics, 1, AppController.strings[71] + " " + String.valueOf(totalScore), 16, 0, -1, 4, -1);
      }

      graphics.setColor(16776960);

      for(int i = 0; i < lives; ++i) {
         DrawUtil.drawSprite(59, 5 + i * 10, 196, 0, 0);
      }

      if(AppController.state != 31 && AppController.state != 32 && menuState == 0) {
         AppController.setSoftKeys(-1, 136);
      }

   }

   /**
    * Draws the trail in two passes, a 3-pixel black outline per segment and then a 1-pixel line
    * shaded in eight bands from tail to head, and finally the head sprite. Nothing is drawn while
    * deadTicks is counting.
    */
   private static void paintPath(Graphics graphics) {
      if(deadTicks <= 0) {
         graphics.setColor(0);
         int node = (headIndex - PathHistory.count + 1 + 400) % 400;
         int next = (node + 1) % 400;

         while(node != headIndex) {
            switch(PathHistory.dirs[node]) {
            case 0:
               // Each rectangle spans both end points plus a pixel on each side.
               graphics.fillRect(PathHistory.xs[node] - 1, PathHistory.ys[node] - 1, PathHistory.xs[next] - PathHistory.xs[node] + 2, 3);
               break;
            case 1:
               graphics.fillRect(PathHistory.xs[next] - 1, PathHistory.ys[next] - 1, PathHistory.xs[node] - PathHistory.xs[next] + 3, 3);
               break;
            case 2:
               graphics.fillRect(PathHistory.xs[next] - 1, PathHistory.ys[next] - 1, 3, PathHistory.ys[node] - PathHistory.ys[next] + 3);
               break;
            case 3:
               graphics.fillRect(PathHistory.xs[node] - 1, PathHistory.ys[node] - 1, 3, PathHistory.ys[next] - PathHistory.ys[node] + 2);
            }

            node = next;
            ++next;
            if(next >= 400) {
               next = 0;
            }
         }

         // Inner line, shaded from the tail towards the head.
         int seg = (headIndex - PathHistory.count + 1 + 400) % 400;
         int segNext = (seg + 1) % 400;
         int x = PathHistory.xs[seg];
         int y = PathHistory.ys[seg];
         // The tail end starts in band 7, the darkest, and bands lighten towards band 0 at the
         // head.
         int shade = 7;
         int segLeft;
         switch(PathHistory.dirs[seg]) {
         case 0:
            segLeft = PathHistory.xs[segNext] - PathHistory.xs[seg];
            break;
         case 1:
            segLeft = PathHistory.xs[seg] - PathHistory.xs[segNext];
            break;
         case 3:
            segLeft = PathHistory.ys[segNext] - PathHistory.ys[seg];
            break;
         default:
            segLeft = PathHistory.ys[seg] - PathHistory.ys[segNext];
         }

         graphics.setColor(shadeColors[7]);
         int shadeLeft = segmentLengths[7];

         while(seg != headIndex) {
            int len;
            // Each step draws whichever ends first, the band or the segment, then moves on to the
            // next band or the next segment and keeps the rest of the other.
            if(shadeLeft < segLeft) {
               len = shadeLeft;
            } else {
               len = segLeft;
            }

            switch(PathHistory.dirs[seg]) {
            case 0:
               graphics.fillRect(x, y, len + 1, 1);
               x += len;
               break;
            case 1:
               graphics.fillRect(x - len, y, len + 1, 1);
               x -= len;
               break;
            case 2:
               graphics.fillRect(x, y - len, 1, len + 1);
               y -= len;
               break;
            case 3:
               graphics.fillRect(x, y, 1, len + 1);
               y += len;
            }

            if(shadeLeft < segLeft) {
               segLeft -= shadeLeft;
               --shade;
               // Past band 0 the colour stays as it is.
               if(shade >= 0) {
                  shadeLeft = segmentLengths[shade];
                  graphics.setColor(shadeColors[shade]);
               }
            } else {
               shadeLeft -= segLeft;
               seg = segNext;
               ++segNext;
               if(segNext >= 400) {
                  segNext = 0;
               }

               switch(PathHistory.dirs[seg]) {
               case 0:
                  segLeft = PathHistory.xs[segNext] - PathHistory.xs[seg];
                  break;
               case 1:
                  segLeft = PathHistory.xs[seg] - PathHistory.xs[segNext];
                  break;
               case 3:
                  segLeft = PathHistory.ys[segNext] - PathHistory.ys[seg];
                  break;
               default:
                  segLeft = PathHistory.ys[seg] - PathHistory.ys[segNext];
               }
            }
         }

         int frame;
         // An idle head shows frame 0; a moving one alternates frames with animTick.
         if(direction == 112) {
            frame = 0;
         } else {
            frame = AppController.animTick & 1;
         }

         // Sprites 49 and 50 serve horizontal moves, drawn with transform 2 for left; 51 and 52
         // serve both vertical directions.
         if((lastDirection & 2) == 0) {
            DrawUtil.drawSprite(49 + frame, PathHistory.xs[headIndex], PathHistory.ys[headIndex], 0, lastDirection == 1?2:0);
         } else {
            DrawUtil.drawSprite(51 + frame, PathHistory.xs[headIndex], PathHistory.ys[headIndex], 0, 0);
         }

      }
   }

   /**
    * Draws each enabled border as a white 2-pixel strip with a grey inner line, then the bottom
    * line at y 194, whose colour pulses over 16 ticks.
    */
   private static void paintBorders(Graphics graphics) {
      graphics.setColor(16777215);
      if(topBorder) {
         graphics.fillRect(1, 12, 174, 2);
      }

      if(leftBorder) {
         graphics.fillRect(1, 12, 2, 184);
      }

      if(rightBorder) {
         graphics.fillRect(173, 12, 2, 184);
      }

      graphics.setColor(10526880);
      if(topBorder) {
         graphics.fillRect(2, 13, 171, 1);
      }

      if(leftBorder) {
         graphics.fillRect(2, 13, 1, 183);
      }

      if(rightBorder) {
         graphics.fillRect(174, 12, 1, 184);
      }

      int phase;
      // The blend amount rises from 0 to 224 in steps of 32 over phases 0 to 7 and falls back over
      // 8 to 15, so phases 3 and 12 both give 96.
      if((phase = AppController.animTick & 15) < 8) {
         graphics.setColor(DrawUtil.blendColor(4210752, 16728128, 32 * phase));
      } else {
         graphics.setColor(DrawUtil.blendColor(4210752, 16728128, 32 * (15 - phase)));
      }

      graphics.fillRect(3, 194, 170, 1);
   }

   /**
    * Draws each non-empty cell at x 3 + col*17, y 14 + row*9; code 6 animates through tileFrames
    * and other codes use sprite 22 + code, so code 4 draws sprite 26.
    */
   private static void paintGrid() {
      int y = 14;

      for(int row = 0; row < 10; ++row) {
         int x = 3;

         for(int col = 0; col < 10; ++col) {
            if(currentGrid[row][col] != 0) {
               if(currentGrid[row][col] == 6) {
                  DrawUtil.drawSprite(tileFrames[AppController.animTick / 2 & 3], x, y, 0, 0);
               } else {
                  DrawUtil.drawSprite(22 + currentGrid[row][col], x, y, 0, 0);
               }
            }

            x += 17;
         }

         y += 9;
      }

   }

   /**
    * Draws each active enemy on even enemyDelay values, so a new one blinks, and with sprite 71
    * instead of 70 while frozen.
    */
   private static void paintEnemies() {
      for(int enemy = 0; enemy < 3; ++enemy) {
         if(enemyActive[enemy] && (enemyDelay[enemy] & 1) == 0) {
            if(freezeTimer > 0) {
               DrawUtil.drawSprite(71, enemyX[enemy], enemyY[enemy], 0, 0);
            } else {
               DrawUtil.drawSprite(70, enemyX[enemy], enemyY[enemy], 0, 0);
            }
         }
      }

   }

   /**
    * A flying spark shows sprite 72 + kind; a collected one shows its label, string 12 + kind, in
    * a random colour, rising one pixel per pause tick.
    */
   private static void paintSparks(Graphics graphics) {
      for(int spark = 0; spark < 3; ++spark) {
         if(sparkActive[spark]) {
            if(sparkPause[spark] == 0) {
               DrawUtil.drawSprite(72 + sparkKind[spark], sparkX[spark], sparkY[spark], 0, 0);
            } else {
               graphics.setColor(KeyPoller.nextRandom(16777216));
               DrawUtil.drawText(graphics, 0, AppController.strings[12 + sparkKind[spark]], sparkX[spark], sparkY[spark] - sparkPause[spark], 0, 9, -1);
            }
         }
      }

   }

   /**
    * Draws all room outlines first and the fills after, so fills cover outlines where rooms
    * overlap. A 10-pixel strip then marks the start end of room 0 and a darker one the far end of
    * room 14.
    */
   private static void paintRooms(Graphics graphics) {
      graphics.setColor(16752800);

      int room;
      for(room = 0; room < 15; ++room) {
         graphics.drawRect(roomX[room] - 2, roomY[room] - 2, roomW[room] + 3, roomH[room] + 3);
         graphics.drawRect(roomX[room] - 1, roomY[room] - 1, roomW[room] + 1, roomH[room] + 1);
      }

      for(room = 0; room < 15; ++room) {
         if(room < 14) {
            graphics.setColor(12267568);
         }

         graphics.fillRect(roomX[room], roomY[room], roomW[room], roomH[room]);
      }

      graphics.setColor(16736352);
      switch(roomType[0]) {
      case 0:
         graphics.fillRect(roomX[0], roomY[0], 10, roomH[0]);
         break;
      case 1:
         graphics.fillRect(roomX[0] + roomW[0] - 10, roomY[0], 10, roomH[0]);
         break;
      case 2:
         graphics.fillRect(roomX[0], roomY[0] + roomH[0] - 10, roomW[0], 10);
         break;
      case 3:
         graphics.fillRect(roomX[0], roomY[0], roomW[0], 10);
      }

      graphics.setColor(8388608);
      switch(roomType[14]) {
      case 0:
         graphics.fillRect(roomX[14] + roomW[14] - 10, roomY[14], 10, roomH[14]);
         break;
      case 1:
         graphics.fillRect(roomX[14], roomY[14], 10, roomH[14]);
         break;
      case 2:
         graphics.fillRect(roomX[14], roomY[14], roomW[14], 10);
         break;
      case 3:
         graphics.fillRect(roomX[14], roomY[14] + roomH[14] - 10, roomW[14], 10);
      }

   }

   /**
    * Draws the frame and the steps left at the top left.
    */
   private static void paintSteps(Graphics graphics) {
      DrawUtil.drawFrame(graphics);
      graphics.setColor(16777215);
      DrawUtil.drawText(graphics, 0, AppController.strings[29] + " " + String.valueOf(stepsLeft), 0, 0, 0, 4, -1);
   }

   /**
    * Starts a popup on a grid cell in the first free of five slots; with all busy the popup is
    * dropped. The cell is turned into pixels as in paintGrid.
    */
   private static void addPopup(int col, int row, int width, int height, int color) {
      int slot = 0;
      boolean found = false;

      while(!found && slot < 5) {
         found = !popupActive[slot];
         if(found) {
            break;
         }

         ++slot;
      }

      if(found) {
         popupX[slot] = 3 + col * 17;
         popupY[slot] = 14 + row * 9;
         popupW[slot] = width;
         popupH[slot] = height;
         popupColor[slot] = color;
         popupFrame[slot] = 0;
         popupActive[slot] = true;
      }

   }

   /**
    * Each paint grows a popup by one pixel per side and ends it after five, so its life is counted
    * in paint calls, not updates.
    */
   private static void paintPopups(Graphics graphics) {
      byte frame;
      for(int slot = 0; slot < 5; ++slot) {
         if(popupActive[slot]) {
            frame = popupFrame[slot];
            graphics.setColor(popupColor[slot]);
            graphics.drawRect(popupX[slot] - frame, popupY[slot] - frame, popupW[slot] + (frame << 1) - 1, popupH[slot] + (frame << 1) - 1);
            ++popupFrame[slot];
            if(popupFrame[slot] >= 5) {
               popupActive[slot] = false;
            }
         }
      }

   }

   /**
    * Centres the text block, a 20-pixel gap and the option row on centerY. dialogTextY is the top y of
    * the text and dialogOptionY that of the options. With 2 lines and 16-pixel fonts, the text is 31
    * high and the block 67, so the text sits at 71, the options at 122 and the banner at 66, 77
    * high.
    */
   public static void openDialog(int textId, int centerY, int font, int optionFont, boolean swapOptions, boolean withBackground, int bgColor, int fgColor) {
      confirmPressed = false;
      cancelPressed = false;
      // The selection starts on the left option.
      selection = 0;
      optionsSwapped = swapOptions;
      dialogFont = font;
      dialogOptionFont = optionFont;
      dialogText[0] = (short)textId;
      int lineCount = DrawUtil.measureMenu(dialogText, AppController.strings, null, 166, dialogFont, -1);
      int textHeight = lineCount * (DrawUtil.fontHeights[dialogFont] - 1) + 1;
      dialogTextY = centerY - (textHeight + 20 + DrawUtil.fontHeights[dialogOptionFont]) / 2;
      dialogOptionY = dialogTextY + textHeight + 20;
      dialogTop = dialogTextY - 5;
      dialogHeight = 10 + textHeight + 20 + DrawUtil.fontHeights[dialogOptionFont];
      hasColors = withBackground;
      // Colours are stored only with a background; otherwise the earlier ones stay.
      if(hasColors) {
         dialogBgColor = bgColor;
         dialogFgColor = fgColor;
      }

   }

   /**
    * Latches the first answer and ignores later presses until openDialog clears it. The string 41
    * label always sits over the confirming side: left when optionsSwapped is set, right otherwise.
    */
   public static void pollDialogInput() {
      if(!confirmPressed && !cancelPressed) {
         if(KeyPoller.isPressed((byte)4, true) || KeyPoller.isPressed((byte)5, true)) {
            if(optionsSwapped) {
               if(selection == 0) {
                  confirmPressed = true;
                  return;
               }

               cancelPressed = true;
               return;
            }

            if(selection == 1) {
               confirmPressed = true;
               return;
            }

            cancelPressed = true;
            return;
         }

         if(KeyPoller.isPressed((byte)2, true) || KeyPoller.isPressed((byte)3, true)) {
            // Left or right flips the selection between the two options.
            selection = 1 - selection;
         }
      }

   }

   /**
    * Draws the optional banner, the text and the two options at x 44 and 132, the selected one
    * with 261 instead of 5, plus arrow sprites 22 pixels either side of it that jitter by up to 3
    * pixels with animTick.
    */
   public static void paintDialog(Graphics graphics) {
      if(hasColors) {
         paintBanner(graphics, dialogTop, dialogHeight, dialogBgColor, dialogFgColor);
      }

      DrawUtil.drawMenu(graphics, null, AppController.strings, null, 88, dialogTextY, 156, dialogFont, -1, DrawUtil.fontHeights[dialogFont], 5, false);
      DrawUtil.drawText(graphics, dialogOptionFont, AppController.strings[optionsSwapped?41:40], 44, dialogOptionY, 0, selection == 0?261:5, -1);
      DrawUtil.drawText(graphics, dialogOptionFont, AppController.strings[optionsSwapped?40:41], 132, dialogOptionY, 0, selection == 0?5:261, -1);
      int cursorX = selection == 0?44:132;
      DrawUtil.drawSprite(141, cursorX - 22 - (AppController.animTick & 3), dialogOptionY + DrawUtil.fontHeights[dialogOptionFont] / 2, 0, 0);
      DrawUtil.drawSprite(142, cursorX + 22 + (AppController.animTick & 3), dialogOptionY + DrawUtil.fontHeights[dialogOptionFont] / 2, 0, 0);
   }

   /**
    * Fills a gradient from topColor to bottomColor, split into 8-bit channels, with a white line
    * and a dark grey line at the top and again just below the bottom.
    */
   public static void paintBanner(Graphics graphics, int y, int height, int topColor, int bottomColor) {
      DrawUtil.drawGradient(graphics, 0, y, 176, height, topColor >> 16 & 255, topColor >> 8 & 255, topColor & 255, bottomColor >> 16 & 255, bottomColor >> 8 & 255, bottomColor & 255, 10);
      graphics.setColor(16777215);
      graphics.fillRect(0, y, 176, 1);
      graphics.fillRect(0, y + height, 176, 1);
      graphics.setColor(4210752);
      graphics.fillRect(0, y + 1, 176, 1);
      graphics.fillRect(0, y + height + 1, 176, 1);
   }

   static {
      // Each grey drops by 127*i/8 from 255 on every channel: band 0 is white, band 4 is 192 and
      // band 7 is 144.
      for(int i = 0; i < 8; ++i) {
         shadeColors[i] = 255 + -127 * i / 8 << 16 | 255 + -127 * i / 8 << 8 | 255 + -127 * i / 8;
      }

      enemyX = new int[3];
      enemyY = new int[3];
      enemyDX = new int[3];
      enemyDY = new int[3];
      enemyActive = new boolean[3];
      enemyDelay = new byte[3];
      enemyWait = new byte[3];
      enemyTimer = new int[3];
      sparkX = new int[3];
      sparkY = new int[3];
      sparkOriginX = new int[3];
      sparkOriginY = new int[3];
      sparkAngle = new int[3];
      sparkAge = new int[3];
      sparkPause = new int[3];
      sparkRadius = new int[3];
      sparkActive = new boolean[3];
      sparkClockwise = new boolean[3];
      sparkKind = new byte[3];
      roomX = new int[20];
      roomY = new int[20];
      roomW = new int[20];
      roomH = new int[20];
      roomType = new byte[20];
      popupX = new int[5];
      popupY = new int[5];
      popupW = new int[5];
      popupH = new int[5];
      popupColor = new int[5];
      popupFrame = new byte[5];
      popupActive = new boolean[5];
      menuIndex = 0;
      // Seven chapters of 9, 3, 4, 4, 5, 4 and 3 pages.
      storyPages = new short[][][]{{{75}, {76}, {77}, {78}, {79}, {80}, {81}, {82}, {83}}, {{84}, {85}, {86}}, {{87}, {88}, {89}, {90}}, {{91}, {92}, {93}, {94}}, {{95}, {96}, {97}, {143}, {144}}, {{145}, {146}, {147}, {148}}, {{149}, {150}, {151}}};
      dialogText = new short[1];

   }
}
