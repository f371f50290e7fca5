/*
 * Runs the keys, state changes and painting for a line-drawing screen set: a slot picker, a
 * drawing surface, an animated replay of a saved drawing, and flows that upload a slot thumbnail
 * or a camera snapshot and then mail three typed text fields. All data lives in static fields
 * shared by the methods: enterCurrentState prepares the state held in AppController.state,
 * handleInput reads keys and moves between states, and paintState draws that same state, so the
 * three switches must agree on state numbers. A drawing is a polyline in PathHistory.xs/ys with
 * one palette index per point in pointColors; it is copied to and from the per-slot arrays when a
 * slot is opened, replayed or saved. The drawing is cached in sketchImage, which only state 50's
 * entry creates, so that entry must run before any drawing, replay or clear touches
 * sketchGraphics. Typing goes through handleKey, which keeps a short visible window and a full raw
 * copy of each field.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contains update/paint logic for sketch creation, sketch viewing and sketch upload states.
 */
public final class SketchScreen
{
    // ---- drawing canvas ----
    public static byte[] pointColors = new byte[400];

    // ---- colors: black, blue, red, green ----
    public static final int[] palette = {0, 4210943, 16711680, 32768};

    /**
     * Palette index, 0 to 3, stamped into pointColors for each new point; it is set from the
     * sketch menu's color row and restored from a slot's last point when a saved drawing is
     * opened.
     */
    public static byte penColor;

    /**
     * True until the first point of a new sketch has been placed.
     */
    public static boolean sketchEmpty;

    /**
     * Direction bits of the current path segment (1 right, 2 left, 4 up, 8 down).
     */
    public static byte lastDirection;

    /**
     * Direction bits the cursor keeps moving in while in free-hand mode.
     */
    public static byte currentDirection;

    /**
     * HTTP connection used by the mail step in state 67; it is opened and written within one
     * handleInput call, and a close is attempted in a finally block whose own errors are ignored.
     */
    public static HttpConnection uploadConnection = null;
    /**
     * Status of the last mail request: -1 until one is made, the server's reply otherwise, or 408
     * when the upload was flagged as cancelled before anything was sent, which the code then
     * handles like any other reply that is not 200.
     */
    public static int responseCode = -1;

    /**
     * Horizontal cursor position in sketch-image pixels, kept in 0..135 by moveCursor; on screen
     * it is drawn 20 pixels further right, where sketchImage is placed.
     */
    public static short cursorX;
    /**
     * Vertical cursor position, kept in 0..164; y grows downward, and on screen it is shifted 18
     * pixels down with the sketch image.
     */
    public static short cursorY;

    /**
     * Speed of the cursor in pixels per step.
     */
    public static byte speed;

    /**
     * Counts steps taken in one direction; every fifth step speeds the cursor up.
     */
    public static short stillCount;

    // ---- Number of frames remaining for the shaking sketch-clear effect ----
    public static byte shakeFrames;

    // ---- sketch image -----
    public static Image sketchImage;
    /**
     * Graphics of sketchImage; every stroke, clear and replay piece is drawn through it, so it
     * stays null until state 50's entry creates the 136 by 165 image.
     */
    public static Graphics sketchGraphics;

    // ---- replay ----
    public static int replayIndex;
    /**
     * Length in pixels of the replay segment from point replayIndex to replayIndex+1: the vertical
     * span when both points share x, otherwise the horizontal span, so a diagonal segment is
     * measured on x.
     */
    public static int segmentLength;
    /**
     * Pixels of the current replay segment not yet drawn; it counts down from segmentLength to 0,
     * and then paintState moves on to the next segment.
     */
    public static int segmentRemaining;
    /**
     * End of the last replay piece drawn; the next piece is drawn from here, so pieces join
     * without gaps.
     */
    public static int replayX;
    public static int replayY;
    /**
     * Full x change of the current replay segment; paintState scales it by the fraction drawn so
     * far to find each piece's end.
     */
    public static int segmentDx;
    /**
     * Full y change of the current replay segment, scaled the same way as segmentDx.
     */
    public static int segmentDy;

    /**
     * How many pixels of the path are redrawn per frame during replay.
     */
    public static int replayStep;

    // ---- slot data ----
    public static int slotCount;
    /**
     * One 56 by 70 preview image per slot, created on first use by renderThumbnail; state 55 also
     * reads its pixels to build the upload preview.
     */
    public static Image[] slotThumbnails;
    /**
     * Saved x coordinates per slot, each row holding up to 400 points; loadSlots and saveSlot fill
     * these rows, and opening a slot copies them into PathHistory.
     */
    public static short[][] slotXs;
    /**
     * Saved y coordinates per slot, filled and read alongside slotXs.
     */
    public static short[][] slotYs;
    /**
     * Saved palette index of each point per slot; entry i colors the segment that ends at point i.
     */
    public static byte[][] slotColors;
    /**
     * Index of each slot's last point, not a count: a slot with n points stores n-1, so every loop
     * over a slot runs to this value inclusive, and 0 is treated as an empty slot.
     */
    public static short[] slotLengths;
    /**
     * Slot chosen in the picker, wrapping over 0..slotCount-1; saving, opening, replay and the
     * upload preview all use this slot.
     */
    public static int currentSlot;

    // ---- Image data (for received image) ----
    public static Image loadedImage;
    /**
     * Width of the decoded camera snapshot, used to centre it on the snapshot screens.
     */
    public static int loadedWidth;
    /**
     * Height of the decoded camera snapshot, used with the 25-pixel strip at the bottom to centre
     * it vertically.
     */
    public static int loadedHeight;
    public static int displayWidth;
    public static int displayHeight;
    /**
     * Encoded bytes of the camera snapshot from VideoCaptureCanvas.captureSnapshot; they go to
     * ImageUploader in state 64 and are set to null whenever the user backs out to the camera.
     */
    public static byte[] downloadedData;
    /**
     * Text drawn on the error screen, state 63; the snapshot step sets it from a string-table
     * entry when capture or decoding throws.
     */
    public static String errorMessage;

    // ---- Cursor knob animation ----
    /**
     * Rotation angles of the two knobs. Range = [0,512).
     */
    public static int wobbleX;
    /**
     * Angle of the second knob; both knobs step by +25 or +487 (that is -25 modulo 512) per move,
     * and drawCursor reads DrawUtil.sineTable at the angle and a quarter turn (128) further on.
     */
    public static int wobbleY;

    /**
     * Next free-hand direction for each current direction, indexed by the pressed key.
     */
    public static final byte[][] directionTable;

    // ---- 0 = cursor mode, 1 = free-hand mode ----
    public static int drawMode;

    // ------ user functions ------
    /**
     * States:
     * 0 -> no submenu
     * 1 -> load slot menu
     * 2 -> sketch menu
     * 3 -> clear sketch confirmation
     * 4 -> save sketch confirmation before returning to the slots
     * 5 -> save and replay confirmation
     * 6 -> replay cancelled
     */
    public static int subState;

    // ---- menu row height ----
    public static final int rowHeight;

    // ---- menu labels ----
    public static final short[][] confirmMenuItems;
    /**
     * Sketch menu rows as string-table ids: row 1 has four entries for the four palette colors and
     * row 2 two entries for the drawing modes, which handleInput reads back from
     * MenuWidget.values.
     */
    public static final short[][] mainMenuItems;

    // ---- preview of the sketch to share ----
    public static byte[] argbBytes;
    /**
     * Image rebuilt from the thumbnail pixels in state 55 and shown on the upload screens; if the
     * rebuild throws it keeps its earlier value, and the screens skip it while it is null.
     */
    public static Image previewImage;

    // ---- Timer ----
    public static long timerStart;

    /**
     * Value of the Sketch-Upload app property, read each time showMenu lays out the slot menu;
     * "OFF" hides that menu's last entry.
     */
    public static String uploadSetting;

    // ---- Media data ----
    public static Image sharedImage;

    // ---- entry fields: visible text and full text ----
    public static StringBuffer firstEntry;
    /**
     * Each of the three fields has two buffers: the Entry buffer is what is drawn and holds at
     * most maxEntryLength trailing characters, while the Raw buffer holds the whole text that
     * validation and the mail body use.
     */
    public static StringBuffer secondEntry;
    public static StringBuffer thirdEntry;
    /**
     * Full text of the first field; handleKey stops growing it at 50 characters.
     */
    public static StringBuffer firstEntryRaw;
    public static StringBuffer secondEntryRaw;
    public static StringBuffer thirdEntryRaw;

    // ---- Character input data ----
    public static String currentKeyChars;
    /**
     * Length of the visible field just before the last backspace; it decides whether the visible
     * window is refilled from the raw text.
     */
    public static int savedLength;
    /**
     * Most characters a visible Entry buffer holds; longer text scrolls by dropping the first
     * visible character.
     */
    public static int maxEntryLength;
    /**
     * Field that typing goes to, 0 to 2, wrapping past either end when moved with the field keys.
     */
    public static int activeField;
    /**
     * Pixel width of the last visible character, or 0 for an empty field; the caret underlines
     * that character while its multi-tap cycle is open.
     */
    public static int lastCharWidth;
    /**
     * Pixel width of the whole visible text of the active field; the caret is drawn relative to
     * it.
     */
    public static int textWidth;
    /**
     * Vertical caret offset for the active field: 0, 54 or 106, matching the three entry boxes.
     */
    public static int caretRowY;
    /**
     * Character code of the digit whose multi-tap cycle is open, or -1 when none is; pressing that
     * same digit again changes the last character instead of adding one.
     */
    public static int lastKey;
    /**
     * Position in currentKeyChars of the character now at the end of the active field.
     */
    public static int keyCycleIndex;
    /**
     * Characters each digit key cycles through, indexed by the digit itself.
     */
    public static String[] keypadLetters;
    /**
     * System time of the last key passed to handleKey; pauses measured from it close the multi-tap
     * cycle.
     */
    public static long lastKeyTime;

    // uploading status (true = passed, false = failed)
    public static boolean uploadSucceeded;

    // --- flags indicating invalid entered data ---//
    public static boolean validationFailed;

    // --- flags indicating valid email addresses ---//
    public static boolean emailHasAt;
    /**
     * Set when the second field's raw text contains a '.'; together with emailHasAt it must hold
     * for the form to pass.
     */
    public static boolean emailHasDot;
    /**
     * Same two checks for the third field's raw text; all four flags must be true for the form to
     * pass, and every exit path clears them for the next attempt.
     */
    public static boolean mailHasAt;
    public static boolean mailHasDot;

    // --- set when the user cancels the upload or it times out ---//
    public static boolean uploadCancelled;
    /**
     * Set elsewhere; when it is true while ServerStatus.state is 5, the upload wait in state 55
     * moves to state 56. Both upload starts clear it first.
     */
    public static boolean retryRequested;

    // --- state to return to from the invalid input screen ---//
    public static int backState;

    /**
     * Runs once when the class loads and reads DrawUtil.fontHeights and the MIDlet's app
     * properties, so both must be ready by then; rowHeight and the slot arrays are sized from
     * them.
     */
    static
    {
        slotCount = 8;
        // Allocated with 400 entries regardless of slotCount; renderThumbnail fills only indices
        // below slotCount.
        slotThumbnails = new Image[400];

        // fall back to eight slots when the property is missing or not a number
        try
        {
            slotCount = Integer.parseInt(EtchASketch.midlet.getAppProperty("EAS-NumSlots"));
        }
        catch (Exception e)
        {
            slotCount = 8;
        }

        // Every slot gets room for 400 points, the same limit moveCursor keeps for PathHistory
        // (its last index stops at 399).
        slotXs = new short[slotCount][400];
        slotYs = new short[slotCount][400];
        slotColors = new byte[slotCount][400];
        slotLengths = new short[slotCount];

        // Rows are indexed by currentDirection (1 right, 2 left, 4 up, 8 down, 5, 6, 9 and 10 the
        // diagonals, 0 stopped) and columns by the free-hand key pressed, in moveCursor's order:
        // key 3, 2, 0, 1, 11, 9, 14, 13. Rows 3 and 7 are null since a direction never holds both
        // left and right. Example: moving right (row 1) and pressing key 2 gives 0, which
        // moveCursor treats as a brake; pressing key 0 gives 5, up-right.
        directionTable = new byte[][]
        {
            {1, 2, 4, 8, 5, 6, 9, 10},
            {1, 0, 5, 9, 5, 5, 9, 9},
            {0, 2, 6, 10, 6, 6, 10, 10},
            null,
            {5, 6, 4, 0, 5, 6, 5, 6},
            {1, 4, 4, 1, 5, 4, 1, 0},
            {4, 2, 4, 2, 4, 6, 0, 2},
            null,
            {9, 10, 0, 8, 9, 10, 9, 10},
            {1, 8, 1, 8, 1, 0, 9, 8},
            {8, 2, 2, 8, 0, 2, 8, 10},
        };

        drawMode = 0;
        // Menu row height, two pixels less than font 0; showMenu uses it to centre the sketch menu
        // on the 208-pixel-high screen.
        rowHeight = DrawUtil.fontHeights[0] - 2;

        // Three single-entry rows for the slot picker's menu; handleInput maps selectedIndex 0, 1
        // and 2 to drawing, replay and the upload form, and showMenu can drop the last one.
        confirmMenuItems = new short[][]
        {
            {33},
            {34},
            {35}
        };

        // Row order must match handleInput's sketch-menu cases: 0 closes, 1 pen color, 2 drawing
        // mode, 3 clear, 4 save and replay, 5 save, 6 back to the slots.
        mainMenuItems = new short[][]
        {
            {129},
            {36, 36, 36, 36},
            {136, 137},
            {37},
            {34},
            {38},
            {39},
        };

        // All six field buffers start empty; the slot menu's upload entry and state 65 empty them
        // again before each form is shown.
        firstEntry = new StringBuffer("");
        secondEntry = new StringBuffer("");
        thirdEntry = new StringBuffer("");
        firstEntryRaw = new StringBuffer("");
        secondEntryRaw = new StringBuffer("");
        thirdEntryRaw = new StringBuffer("");

        // Both start at ten, so a field shows ten characters before it scrolls.
        savedLength = 10;
        maxEntryLength = 10;
        activeField = 0;
        lastCharWidth = 0;
        textWidth = 0;
        caretRowY = 0;
        lastKey = 0;
        keyCycleIndex = 0;

        // Entry i is the set for digit key i: key 0 gives a space then 0, key 1 address
        // punctuation then 1, and keys 2 to 9 their letters then the digit.
        keypadLetters = new String[] {"0 ", ".@-_#$%1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        lastKeyTime = 0L;

        // Starts true so the mail result screen reports success unless the mail step clears it.
        uploadSucceeded = true;
        validationFailed = false;
        emailHasAt = false;
        emailHasDot = false;
        mailHasAt = false;
        mailHasDot = false;
        uploadCancelled = false;
        retryRequested = false;
        backState = 0;
    }

    /**
     * Initialize a new state.
     */
    public static void enterCurrentState()
    {
        // Each case prepares one state; cases 50 and 60 go straight on to another state through
        // AppController.setState, and states without a case need no setup here.
        switch (AppController.state)
        {
            // Entry to the sketch screens: creates the shared sketch image on first use and then
            // goes to the slot picker at slot 0.
            case 50:
            {
                // The image is kept across visits, so later entries reuse it with whatever it last
                // showed; state 51 and state 53 redraw it before use.
                if (sketchImage == null)
                {
                    sketchImage = Image.createImage(136, 165);
                    sketchGraphics = sketchImage.getGraphics();
                }
                // A clear's shake effect left over from an earlier visit is cancelled here.
                currentSlot = 0;
                shakeFrames = 0;
                AppController.setState(52);
                break;
            }
            // Drawing state: loads the current slot into PathHistory, or starts a blank drawing
            // when the slot is empty.
            case 51:
            {
                DrawUtil.resetLevel();
                SoundPlayer.stopSound();
                // Cursor mode starts at 2 pixels per step; free-hand mode changes speed as keys
                // are pressed.
                speed = 2;
                stillCount = 0;
                currentDirection = 0;
                // No menu or dialog is open on entry.
                subState = 0;

                // A slot holding only one dot and an unused slot both read 0 here, so both start a
                // blank drawing with the cursor centred.
                PathHistory.lastIndex = slotLengths[currentSlot];

                // if the sketch is empty
                if (PathHistory.lastIndex == 0)
                {
                    resetSketch();
                    penColor = 0;
                    // Centre of the 136 by 165 drawing area: 68 and 82.
                    cursorX = 68;
                    cursorY = 82;
                }
                else
                {
                    // the slot sketch is being loaded
                    for (int i = 0; i <= slotLengths[currentSlot]; i++)
                    {
                        // The copy runs to the last index inclusive, so a slot with last index 12
                        // copies 13 points.
                        PathHistory.xs[i] = slotXs[currentSlot][i];
                        PathHistory.ys[i] = slotYs[currentSlot][i];
                        pointColors[i] = slotColors[currentSlot][i];
                    }
                    // The cursor resumes at the last saved point, in the color of the segment that
                    // ends there.
                    cursorX = PathHistory.xs[PathHistory.lastIndex];
                    cursorY = PathHistory.ys[PathHistory.lastIndex];
                    penColor = slotColors[currentSlot][PathHistory.lastIndex];
                    // Derives lastDirection from the last saved segment, so carrying on the same
                    // way extends that segment instead of adding a point.
                    updateDirection();

                    // redraw sketch
                    redrawSketch(true);
                    // The full redraw above paints every saved segment into the cached image; a
                    // blank drawing gets sketchEmpty true from resetSketch instead.
                    sketchEmpty = false;
                }

                // Both knobs start at 384 of 512, three quarters of a turn.
                wobbleY = 384;
                wobbleX = 384;
                break;
            }
            // Slot picker: plays sound 0 and redraws every slot's thumbnail, so a save made while
            // drawing shows up here.
            case 52:
            {
                SoundPlayer.playSound(0);

                for (int i = 0; i < slotCount; i++)
                {
                    renderThumbnail(i);
                }

                subState = 0;
                break;
            }
            // Replay: loads the current slot into PathHistory, primes the first segment and wipes
            // the cached image, so paintState can draw the path bit by bit.
            case 53:
            {
                subState = 0;

                // The replay ends when replayIndex reaches this last index.
                PathHistory.lastIndex = slotLengths[currentSlot];

                // populate the xs and ys arrays and the color array
                for (int i = 0; i <= slotLengths[currentSlot]; i++)
                {
                    PathHistory.xs[i] = slotXs[currentSlot][i];
                    PathHistory.ys[i] = slotYs[currentSlot][i];
                    pointColors[i] = slotColors[currentSlot][i];
                }

                replayIndex = 0;

                // The first segment is measured on y when vertical, else on x. Example: (10, 20)
                // to (10, 50) gives 30; (10, 20) to (40, 35) gives 30 from x.
                if (PathHistory.xs[0] == PathHistory.xs[1])
                {
                    segmentLength = Math.abs(PathHistory.ys[0] - PathHistory.ys[1]);
                }
                else
                {
                    segmentLength = Math.abs(PathHistory.xs[0] - PathHistory.xs[1]);
                }

                // Full change of the first segment; paintState scales it by the fraction drawn so
                // far.
                segmentDx = PathHistory.xs[1] - PathHistory.xs[0];
                segmentDy = PathHistory.ys[1] - PathHistory.ys[0];
                segmentRemaining = segmentLength;

                // The pen starts at point 0.
                replayX = PathHistory.xs[0];
                replayY = PathHistory.ys[0];

                // Two pixels of path per paint; holding key 4 or 5 raises it to 8 in handleInput.
                replayStep = 2;

                // reset sketch image
                sketchGraphics.setColor(0);
                // The image is wiped to black and then the background gradient, so the replay
                // draws onto an empty canvas.
                sketchGraphics.fillRect(0, 0, 136, 165);
                DrawUtil.drawGradient(sketchGraphics, 0, 0, 136, 165, 223, 216, 201, 171, 155, 137, 26);
                break;
            }
            // Opens the upload confirmation dialog centred on the screen's middle line;
            // handleInput's state 54 reads the answer.
            case 54:
            {
                OverlayPanel.openDialog(120, BackgroundPainter.centerY + DrawUtil.fontHeights[0] / 2, 1, 0, true, true, 0, 255);
                break;
            }
            // Upload start: the current slot's thumbnail is turned into bytes for SketchSubmitter
            // and rebuilt as the preview image shown while waiting.
            case 55:
            {
                // convert the slot thumbnail to another Image
                int width = slotThumbnails[currentSlot].getWidth();
                // Thumbnails are 56 by 70, so pixels holds 3920 values.
                int height = slotThumbnails[currentSlot].getHeight();

                int[] pixels = new int[width * height];

                // Store the original image's argb values in an array of integers
                slotThumbnails[currentSlot].getRGB(pixels, 0, width, 0, 0, width, height);

                // Store the pixels in a byte array for SketchSubmitter
                try
                {
                    // Four bytes per pixel, 15680 for a thumbnail. Any exception in this block is
                    // swallowed, and previewImage then keeps whatever it held before.
                    argbBytes = new byte[width * height * 4];

                    int offset = 0;

                    for (int i = 0; i < pixels.length; i++)
                    {
                        // Each pixel is stored low byte first: blue, green, red, then alpha.
                        // Example: 0xFF102030 becomes 0x30, 0x20, 0x10, 0xFF.
                        int a = pixels[i];

                        argbBytes[offset] = (byte) (a & 0xFF);
                        // The shift is arithmetic, but each step keeps only the low byte, so sign
                        // bits from the alpha byte never reach the stored values.
                        a = a >> 8;

                        argbBytes[1 + offset] = (byte) (a & 0xFF);
                        a = a >> 8;

                        argbBytes[2 + offset] = (byte) (a & 0xFF);
                        a = a >> 8;

                        argbBytes[3 + offset] = (byte) (a & 0xFF);

                        offset = offset + 4;
                    }

                    // rebuild the argb pixels from the byte array
                    int[] rebuiltPixels = new int[width * height];

                    // m counts pixels while l steps through the bytes four at a time.
                    int m = 0;

                    for (int l = 0; l < argbBytes.length; l += 4)
                    {
                        // Reassembles the same low-byte-first order, so rebuiltPixels ends up
                        // equal to pixels.
                        int a = (int) argbBytes[l] & 0xFF;
                        a |= ((int) argbBytes[l + 1] & 0xFF) << 8;
                        a |= ((int) argbBytes[l + 2] & 0xFF) << 16;
                        a |= ((int) argbBytes[l + 3] & 0xFF) << 24;
                        rebuiltPixels[m] = a;
                        ++m;
                    }

                    // With processAlpha false the preview is drawn fully opaque whatever alpha the
                    // bytes hold.
                    previewImage = Image.createRGBImage(rebuiltPixels, width, height, false);

                    // SketchSubmitter receives the bytes with the thumbnail size; state 55 then
                    // watches ServerStatus.state, the cancel key and a three-minute limit.
                    new SketchSubmitter(argbBytes, width, height);
                }
                catch (Exception e)
                {
                }
                // Only console output follows; paintState skips the preview when it is null.
                if (previewImage == null)
                {
                    System.out.println("***********************************......");
                }
                else
                {
                    System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
                }
                break;
            }
            // Passes straight on to the camera state.
            case 60:
            {
                AppController.setState(61);
                break;
            }
            case 61:
            {
                KeyPoller.canvas.repaint();
                KeyPoller.canvas.serviceRepaints();
                // serviceRepaints above waits until the pending paint is done, so this state's
                // screen is drawn before VideoCaptureCanvas.startCapture runs.
                VideoCaptureCanvas.startCapture();
                break;
            }
            // The error screen needs no setup here.
            case 63:
            {
                break;
            }
            case 64:
            {
                // A picture that came in after a cancelled upload is not shown for this one.
                sharedImage = null;
                // ImageUploader receives the snapshot bytes; state 64 then waits for
                // ImageUploader.uploaded and a non-null sharedImage.
                new ImageUploader(false, downloadedData);
                // Only this field is cleared; the array already passed to ImageUploader is not
                // touched.
                downloadedData = null;
                break;
            }
            // Opens the send confirmation dialog over the captured snapshot; state 66 reads the
            // answer.
            case 66:
            {
                OverlayPanel.openDialog(120, 104, 1, 0, true, true, 0, 255);
                break;
            }
        } // end switch
    } // end enterCurrentState()

    /*##############################################################################
      ###################### U P D A T E #########################################
      #############################################################################*/

    /**
     * Clear the PathHistory.
     */
    private static void resetSketch()
    {
        // The point arrays are left as they are: with lastIndex 0 and sketchEmpty true,
        // redrawSketch draws nothing and the next key 4 press writes a fresh point 0.
        PathHistory.lastIndex = 0;
        lastDirection = 0;
        sketchEmpty = true;

        // clear sketch
        penColor = 0;
        // Wipes the cached image to black and the background gradient so the old lines vanish at
        // once.
        sketchGraphics.setColor(0);
        sketchGraphics.fillRect(0, 0, 136, 165);
        DrawUtil.drawGradient(sketchGraphics, 0, 0, 136, 165, 223, 216, 201, 171, 155, 137, 26);
        // Stops any free-hand motion.
        currentDirection = 0;
    } // end resetSketch

    /**
     * Update logic for all sketching states.
     */
    public static void handleInput()
    {
        // Before the per-state switch, an open multi-tap cycle is closed after a pause and the
        // screen repainted, so the caret switches from underline to block without a key press.
        long timeGap = 0;
        // for character value reading
        timeGap = System.currentTimeMillis() - lastKeyTime;
        // After more than a second, lastKey -1 fixes the last typed character, so the same digit
        // next adds a new one. Example: pressing 2, pausing 1.5 seconds with handleInput running,
        // then 2 again types AA rather than B.
        if (timeGap > 1000L && lastKey != -1)
        {
            if ((firstEntry.length() > 0 && activeField == 0) || (secondEntry.length() > 0 && activeField == 1)
                        || (thirdEntry.length() > 0 && activeField == 2))
            {
                lastKey = -1;
            }

            KeyPoller.canvas.repaint();
            KeyPoller.canvas.serviceRepaints();
        }

        // outside the entry and upload states key 6 closes any submenu except the cancelled replay
        if (AppController.state != 58 && AppController.state != 54
                    && AppController.state != 55 && subState != 0 && KeyPoller.isPressed((byte) 6, true) && subState != 6)
        {
            subState = 0;
        }

        switch (AppController.state)
        {
            case 50:
            {
                // do nothing to this state
                break;
            }
            // Drawing state: while the clear shake runs, input is ignored; after that an open
            // submenu takes the keys, otherwise key 6 opens the menu, key 5 undoes and other keys
            // move the cursor.
            case 51:
            {
                // Counts down the five calls set when a clear is confirmed.
                if (shakeFrames > 0)
                {
                    shakeFrames--;
                    break;
                }
                if (subState != 0)
                {
                    // Updates the open menu from the keys before fired and changed are read below;
                    // it runs for the dialog sub-states 3 to 5 too.
                    MenuWidget.update();

                    switch (subState)
                    {
                        case 2:
                        {
                            if (MenuWidget.fired)
                            {
                                // selectedIndex follows the rows of mainMenuItems.
                                switch (MenuWidget.selectedIndex)
                                {
                                    case 0:
                                    {
                                        subState = 0;
                                        break;
                                    }
                                    // Firing the color or mode row only closes the menu; their
                                    // values take effect as they change, below.
                                    case 1:
                                    case 2:
                                    {
                                        subState = 0;
                                        break;
                                    }
                                    case 3:
                                    {
                                        // The clear is only done after the dialog is answered;
                                        // subState 3 reads it on later calls.
                                        OverlayPanel.openDialog(134, 104, 1, 0, true, true, 0, 255);
                                        subState = 3;
                                        break;
                                    }
                                    case 4:
                                    {
                                        // Save-and-replay asks first; subState 5 saves and starts
                                        // the replay on confirm.
                                        OverlayPanel.openDialog(138, 104, 1, 0, true, true, 0, 255);
                                        subState = 5;
                                        break;
                                    }
                                    case 5:
                                    {
                                        subState = 0;

                                        // save the sketch
                                        saveSlot();
                                        break;
                                    }
                                    case 6:
                                    {
                                        // Leaving for the slot picker asks whether to save;
                                        // subState 4 returns to the picker on either answer.
                                        OverlayPanel.openDialog(135, 104, 1, 0, true, true, 0, 255);
                                        subState = 4;
                                        break;
                                    }
                                }
                            }
                            // changed is raised when a row's value is cycled, so color and mode
                            // apply while the menu is still open.
                            if (MenuWidget.changed)
                            {
                                switch (MenuWidget.selectedIndex)
                                {
                                    case 1:
                                    {
                                        // Row 1 has four entries, so this value is 0 to 3 and
                                        // indexes palette directly.
                                        penColor = MenuWidget.values[MenuWidget.selectedIndex];
                                        break;
                                    }
                                    case 2:
                                    {
                                        // Any nonzero value selects free-hand mode; speed 0 makes
                                        // free-hand start from rest.
                                        drawMode = (MenuWidget.values[MenuWidget.selectedIndex] == 0) ? 0 : 1;
                                        speed = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 3:
                        {
                            // pollDialogInput sets cancelPressed or confirmPressed for this call.
                            OverlayPanel.pollDialogInput();
                            if (OverlayPanel.cancelPressed)
                            {
                                subState = 0;
                                break;
                            }
                            if (OverlayPanel.confirmPressed)
                            {
                                // reset the sketch
                                resetSketch();
                                // shakeFrames 5 makes the next five calls skip input while
                                // paintState jitters the scene by random offsets.
                                shakeFrames = 5;
                                subState = 0;
                            }
                            break;
                        }
                        case 4:
                        {
                            OverlayPanel.pollDialogInput();
                            // Either answer returns to the slot picker; only confirm saves first.
                            if (OverlayPanel.cancelPressed)
                            {
                                subState = 0;
                                AppController.setState(52);
                                break;
                            }
                            if (OverlayPanel.confirmPressed)
                            {
                                saveSlot();
                                subState = 0;
                                AppController.setState(52);
                            }
                            break;
                        }
                        case 5:
                        {
                            OverlayPanel.pollDialogInput();
                            if (OverlayPanel.cancelPressed)
                            {
                                subState = 0;
                                break;
                            }
                            if (OverlayPanel.confirmPressed)
                            {
                                // State 53's entry copies from the slot arrays, so the drawing
                                // must be saved before the replay starts.
                                saveSlot();
                                subState = 0;
                                AppController.setState(53);
                            }
                            break;
                        }
                    }
                    break;
                }
                else
                {
                    // key 6 opens the sketch menu
                    if (KeyPoller.isPressed((byte) 6, true))
                    {
                        showMenu(mainMenuItems);
                        // The menu opens showing the current pen color in row 1 and the current
                        // drawing mode in row 2.
                        MenuWidget.setOption(1, penColor);
                        subState = 2;
                        MenuWidget.values[2] = (byte) ((drawMode == 0) ? 0 : 1);
                        break;
                    }
                    else if (KeyPoller.isPressed((byte) 5, true))
                    {
                        // key 5 takes back the last segment
                        if (!sketchEmpty && PathHistory.lastIndex > 0)
                        {
                            // Dropping the last index discards the last segment; the full redraw
                            // is needed because the cached image still shows it.
                            PathHistory.lastIndex--;
                            redrawSketch(true);
                            // The cursor jumps back to the new last point.
                            cursorX = PathHistory.xs[PathHistory.lastIndex];
                            cursorY = PathHistory.ys[PathHistory.lastIndex];

                            if (drawMode == 1)
                            {
                                // Speed 0 halts free-hand motion after an undo.
                                speed = 0;
                            }

                            // Recomputes lastDirection from the new last segment, so moving that
                            // way next extends it.
                            updateDirection();
                        }
                    }
                    else
                    {
                        moveCursor();
                    }
                    break;
                }
            }
            // Slot picker: an open menu takes the keys; otherwise key 6 leaves for state 83, keys
            // 4 or 5 open the slot menu (or drawing directly when the slot is empty), and keys 3
            // and 2 step through the slots.
            case 52:
            {
                if (subState != 0)
                {
                    MenuWidget.update();

                    switch (subState)
                    {
                        case 1:
                        {
                            if (MenuWidget.fired)
                            {
                                switch (MenuWidget.selectedIndex)
                                {
                                    case 0:
                                    {
                                        AppController.setState(51);
                                        break;
                                    }
                                    case 1:
                                    {
                                        AppController.setState(53);
                                        break;
                                    }
                                    case 2:
                                    {
                                        // Starts the upload form with empty fields, the caret at
                                        // the start of the first field and all checks cleared.
                                        firstEntry.delete(0, firstEntry.length());
                                        firstEntryRaw.delete(0, firstEntryRaw.length());
                                        secondEntry.delete(0, secondEntry.length());
                                        secondEntryRaw.delete(0, secondEntryRaw.length());
                                        thirdEntry.delete(0, thirdEntry.length());
                                        thirdEntryRaw.delete(0, thirdEntryRaw.length());
                                        textWidth = 0;
                                        caretRowY = 0;
                                        lastCharWidth = 0;
                                        activeField = 0;
                                        emailHasAt = false;
                                        emailHasDot = false;
                                        mailHasAt = false;
                                        mailHasDot = false;
                                        validationFailed = false;
                                        AppController.setState(58);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }

                    break;
                }

                if (KeyPoller.isPressed((byte) 6, true))
                {
                    AppController.setState(83);
                    break;
                }

                if (KeyPoller.isPressed((byte) 4, true) || KeyPoller.isPressed((byte) 5, true))
                {
                    // An empty slot has nothing to replay or upload, so it opens straight into
                    // drawing.
                    if (slotLengths[currentSlot] <= 0)
                    {
                        AppController.setState(51);
                        break;
                    }

                    subState = 1;
                    showMenu(confirmMenuItems);
                    break;
                }

                // if the right key was pressed
                if (KeyPoller.isPressed((byte) 3, true))
                {
                    // Wraps from the last slot to 0. Example: with 8 slots, slot 7 goes to 0.
                    currentSlot = (currentSlot + 1) % slotCount;
                }
                // if the left key was pressed
                else if (KeyPoller.isPressed((byte) 2, true))
                {
                    // Adding slotCount - 1 rather than subtracting 1 keeps the value non-negative
                    // before %. Example: with 8 slots, slot 0 gives (0 + 7) % 8 = 7.
                    currentSlot = (currentSlot + (slotCount - 1)) % slotCount;
                }
                break;
            }

            // Replay input: key 6 cancels, holding key 4 or 5 speeds the drawing up, and once the
            // path is complete key 4 or 5 returns to AppController.backState.
            case 53:
            {
                if (subState != 0)
                {
                    if (subState == 6)
                    {
                        // replayStep 0 gives paintState no pixels to draw while the cancel notice
                        // is shown.
                        replayStep = 0;
                        if (KeyPoller.isPressed((byte) 4, true) || KeyPoller.isPressed((byte) 5, true))
                        {
                            AppController.setState(AppController.backState);
                        }
                    }
                    break;
                }
                if (KeyPoller.isPressed((byte) 6, true))
                {
                    subState = 6;
                    break;
                }

                // if the replay is done
                if (replayIndex == PathHistory.lastIndex)
                {
                    // A fast replay that just finished drops back to 2 and clears the keys, so the
                    // key still held from the fast replay is not also taken as the exit press.
                    if (replayStep == 8)
                    {
                        replayStep = 2;
                        KeyPoller.clearKeys();
                    }
                    else if (KeyPoller.isPressed((byte) 4, true) || KeyPoller.isPressed((byte) 5, true))
                    {
                        // go back to previous state
                        AppController.setState(AppController.backState);
                    }
                }
                else if (KeyPoller.isPressed((byte) 4, false) || KeyPoller.isPressed((byte) 5, false))
                {
                    // replay faster while the key is held
                    replayStep = 8;
                }
                else
                {
                    replayStep = 2;
                }

                break;
            }
            // Upload confirmation: key 6 or cancel returns to the slot picker; confirm clears the
            // flags, starts the timer and moves to the wait in state 55.
            case 54:
            {
                if (KeyPoller.isPressed((byte) 6, true))
                {
                    emailHasAt = false;
                    emailHasDot = false;
                    mailHasAt = false;
                    mailHasDot = false;
                    AppController.setState(52);
                }

                OverlayPanel.pollDialogInput();
                if (OverlayPanel.cancelPressed)
                {
                    emailHasAt = false;
                    emailHasDot = false;
                    mailHasAt = false;
                    mailHasDot = false;

                    AppController.setState(52);
                }
                else if (OverlayPanel.confirmPressed)
                {
                    // Fresh flags, so the wait reacts only to this upload's cancel or retry.
                    uploadCancelled = false;
                    retryRequested = false;

                    // timerStart is the reference for state 55's limit of 180000 ms.
                    timerStart = System.currentTimeMillis();
                    AppController.setState(55);
                }
                break;
            }
            // Waiting for the upload: ends on timeout, on key 6, or when ServerStatus.state
            // reports 6, and moves to state 56 when a retry is requested while the status is 5.
            case 55:
            {
                // give up after three minutes
                if (System.currentTimeMillis() - timerStart > 180000L)
                {
                    try
                    {
                        emailHasAt = false;
                        emailHasDot = false;
                        mailHasAt = false;
                        mailHasDot = false;

                        uploadCancelled = true;
                        // Status 5 is restored as the resting value before moving to state 57, the
                        // same screen reached when status 6 arrives.
                        ServerStatus.state = 5;
                        AppController.setState(57);
                        break;
                    }
                    catch (Exception e)
                    {
                    }
                }
                // Key 6 only raises the flag; the check just below acts on it in this same call.
                if (KeyPoller.isPressed((byte) 6, true))
                {
                    try
                    {
                        uploadCancelled = true;
                    }
                    catch (Exception e)
                    {
                    }
                }

                // A cancel returns to the slot picker; status 6 without a cancel goes to state 57.
                // Status 5 is restored either way.
                if (ServerStatus.state == 6 || uploadCancelled == true)
                {
                    emailHasAt = false;
                    emailHasDot = false;
                    mailHasAt = false;
                    mailHasDot = false;
                    ServerStatus.state = 5;

                    if (uploadCancelled)
                    {
                        AppController.setState(52);
                    }
                    else
                    {
                        AppController.setState(57);
                    }
                }
                else if (ServerStatus.state == 5 && retryRequested)
                {
                    // Reached only when neither status 6 nor a cancel applied in this call.
                    emailHasAt = false;
                    emailHasDot = false;
                    mailHasAt = false;
                    mailHasDot = false;

                    AppController.setState(56);
                }

                break;
            }
            // Result screens ignore keys 4 and 5 until AppController.elapsedTime passes 1500, then
            // return to the slot picker.
            case 56:
            case 57:
            {
                if (AppController.elapsedTime() > 1500L && (KeyPoller.isPressed((byte) 4, true) || KeyPoller.isPressed((byte) 5, true)))
                {
                    AppController.setState(52);
                }
                break;
            }
            // Upload form: key 6 returns to the slot picker; key 5 validates the raw fields and
            // goes either to the message screen 59 or to the confirmation state 54. Characters are
            // typed by handleKey.
            case 58:
            {
                // Cleared on every call while the form is shown, so an upload always starts
                // without a stale cancel or retry.
                uploadCancelled = false;
                retryRequested = false;

                if (KeyPoller.isPressed((byte) 6, true))
                {
                    AppController.setState(52);
                    break;
                }

                // send the entered data
                if (KeyPoller.isPressed((byte) 5, true) && (firstEntryRaw.length() > 0) && (thirdEntryRaw.length() > 6) && (secondEntryRaw.length() > 6))
                {
                    for (int count = 0; count < secondEntryRaw.length(); count++)
                    {
                        if (secondEntryRaw.charAt(count) == ' ')
                        {
                            validationFailed = true;
                            emailHasAt = false;
                            emailHasDot = false;
                            mailHasAt = false;
                            mailHasDot = false;
                        }
                        if (secondEntryRaw.charAt(count) == '@')
                        {
                            emailHasAt = true;
                        }
                        else if (secondEntryRaw.charAt(count) == '.')
                        {
                            emailHasDot = true;
                        }
                    }
                    for (int count = 0; count < thirdEntryRaw.length(); count++)
                    {
                        if (thirdEntryRaw.charAt(count) == ' ')
                        {
                            validationFailed = true;
                            emailHasAt = false;
                            emailHasDot = false;
                            mailHasAt = false;
                            mailHasDot = false;
                        }
                        if (thirdEntryRaw.charAt(count) == '@')
                        {
                            mailHasAt = true;
                        }
                        else if (thirdEntryRaw.charAt(count) == '.')
                        {
                            mailHasDot = true;
                        }
                    }

                    // The length tests repeat the entry condition, so this mainly catches a
                    // missing '@' or '.' in either field.
                    if (!emailHasAt || !emailHasDot || !mailHasAt || !mailHasDot || (!(firstEntryRaw.length() >= 1)) || (!(thirdEntryRaw.length() >= 7))
                                || (!(secondEntryRaw.length() >= 7)))
                    {
                        validationFailed = true;

                        emailHasAt = false;
                        emailHasDot = false;
                        mailHasAt = false;
                        mailHasDot = false;
                    }

                    // backState tells the message screen 59 to return to this form.
                    if (validationFailed)
                    {
                        backState = 58;
                        AppController.setState(59);

                        break;
                    }

                    // The flags are cleared for the next attempt before moving to the confirmation
                    // state.
                    emailHasAt = false;
                    emailHasDot = false;
                    mailHasAt = false;
                    mailHasDot = false;

                    AppController.setState(54);
                }

                break;
            }
            // Validation message: key 4 or 5 clears the failure and returns to the form named by
            // backState, 58 for uploads and 67 for mail.
            case 59:
            {
                if (KeyPoller.isPressed((byte) 5, true) || KeyPoller.isPressed((byte) 4, true))
                {
                    validationFailed = false;

                    AppController.setState(backState);
                }
                break;
            }
            // Camera view: key 6 stops capture and shows KeyPoller.canvas again; key 4 or 5 takes
            // a snapshot and shows it in state 62.
            case 61:
            {
                if (KeyPoller.isPressed((byte) 6, true))
                {
                    try
                    {
                        VideoCaptureCanvas.stopCapture();
                        AppController.display.setCurrent(KeyPoller.canvas);
                    }
                    catch (Exception e)
                    {
                    }
                    AppController.setState(83);
                    break;
                }
                if (!KeyPoller.isPressed((byte) 5, true) && !KeyPoller.isPressed((byte) 4, true))
                {
                    break;
                }

                // try to get the received image data
                try
                {
                    // State 62 is requested before the bytes are decoded; if capture or decoding
                    // throws, the catch sets errorMessage and state 61 instead. The decode yields
                    // the size used to centre the snapshot.
                    downloadedData = VideoCaptureCanvas.captureSnapshot();
                    VideoCaptureCanvas.stopCapture();
                    AppController.setState(62);
                    loadedImage = Image.createImage(downloadedData, 0, downloadedData.length);
                    loadedWidth = loadedImage.getWidth();
                    displayWidth = loadedWidth;
                    loadedHeight = loadedImage.getHeight();
                    displayHeight = loadedHeight;
                }
                catch (Exception e)
                {
                    errorMessage = AppController.strings[98];
                    AppController.setState(61);
                }

                break;
            }
            // Snapshot preview: key 6 discards the bytes and returns to the camera; key 4 or 5
            // opens the send confirmation.
            case 62:
            {
                if (KeyPoller.isPressed((byte) 6, true))
                {
                    downloadedData = null;
                    AppController.setState(61);
                    break;
                }
                if (!KeyPoller.isPressed((byte) 5, true) && !KeyPoller.isPressed((byte) 4, true))
                {
                    break;
                }
                AppController.setState(66);
                break;
            }
            // Error screen: key 4 or 5 leaves for state 83.
            case 63:
            {
                if (KeyPoller.isPressed((byte) 5, true) || KeyPoller.isPressed((byte) 4, true))
                {
                    AppController.setState(83);
                }
                break;
            }
            // Waiting for the snapshot upload, with the same three-minute limit and cancel key as
            // state 55; success is seen when ImageUploader.uploaded is set and a sharedImage has
            // arrived.
            case 64:
            {
                // give up after three minutes
                if (System.currentTimeMillis() - timerStart > 180000L)
                {
                    try
                    {
                        uploadCancelled = true;
                        ServerStatus.state = 5;
                        AppController.setState(69);
                        break;
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (KeyPoller.isPressed((byte) 6, true))
                {
                    uploadCancelled = true;
                }
                // A cancel leaves for state 83; status 6 goes to state 69, the same screen as on
                // timeout. Status 5 is restored either way.
                if (ServerStatus.state == 6 || uploadCancelled == true)
                {
                    if (!uploadCancelled)
                    {
                        ServerStatus.state = 5;
                        AppController.setState(69);
                    }
                    else
                    {
                        ServerStatus.state = 5;
                        AppController.setState(83);
                    }
                }
                // This test runs after the ones above; when both apply in one call, the state set
                // here is the last one.
                if (ImageUploader.uploaded && sharedImage != null)
                {
                    AppController.setState(65);
                }
                break;
            }
            // Shared-image result: key 6 leaves for state 83; key 4 or 5 empties the fields and
            // opens the mail form, state 67.
            case 65:
            {
                if (KeyPoller.isPressed((byte) 6, true))
                {
                    sharedImage = null;
                    AppController.setState(83);
                }

                if (KeyPoller.isPressed((byte) 5, true) || KeyPoller.isPressed((byte) 4, true))
                {
                    firstEntry.delete(0, firstEntry.length());
                    firstEntryRaw.delete(0, firstEntryRaw.length());
                    secondEntry.delete(0, secondEntry.length());
                    secondEntryRaw.delete(0, secondEntryRaw.length());
                    thirdEntry.delete(0, thirdEntry.length());
                    thirdEntryRaw.delete(0, thirdEntryRaw.length());
                    textWidth = 0;
                    caretRowY = 0;
                    lastCharWidth = 0;
                    activeField = 0;
                    emailHasAt = false;
                    emailHasDot = false;
                    mailHasAt = false;
                    mailHasDot = false;
                    // uploadSucceeded starts true for the mail step, which clears it on failure.
                    uploadSucceeded = true;
                    validationFailed = false;
                    sharedImage = null;

                    AppController.setState(67);
                }

                break;
            }
            // Send confirmation for the snapshot: key 6 or cancel drops the bytes and returns to
            // the camera; confirm starts the timer and the upload wait, state 64.
            case 66:
            {
                if (KeyPoller.isPressed((byte) 6, true))
                {
                    downloadedData = null;
                    AppController.setState(61);
                }

                OverlayPanel.pollDialogInput();
                if (OverlayPanel.confirmPressed)
                {
                    uploadCancelled = false;
                    timerStart = System.currentTimeMillis();

                    AppController.setState(64);
                }
                else if (OverlayPanel.cancelPressed)
                {
                    downloadedData = null;
                    AppController.setState(61);
                }

                break;
            }
            // Mail form: validates like state 58, then sets state 68 and sends the fields in one
            // HTTP POST during this same call; state 68 reports uploadSucceeded.
            case 67:
            {
                if (KeyPoller.isPressed((byte) 6, true))
                {
                    AppController.setState(83);
                }

                // mailing
                if (KeyPoller.isPressed((byte) 5, true) && (firstEntryRaw.length() > 0) && (thirdEntryRaw.length() > 6) && (secondEntryRaw.length() > 6))
                {
                    // Same character checks as the upload form: no spaces, and an '@' and a '.' in
                    // each of the last two fields.
                    for (int count = 0; count < secondEntryRaw.length(); count++)
                    {
                        if (secondEntryRaw.charAt(count) == ' ')
                        {
                            validationFailed = true;
                            emailHasAt = false;
                            emailHasDot = false;
                            mailHasAt = false;
                            mailHasDot = false;
                        }
                        if (secondEntryRaw.charAt(count) == '@')
                        {
                            emailHasAt = true;
                        }
                        else if (secondEntryRaw.charAt(count) == '.')
                        {
                            emailHasDot = true;
                        }
                    }
                    for (int count = 0; count < thirdEntryRaw.length(); count++)
                    {
                        if (thirdEntryRaw.charAt(count) == ' ')
                        {
                            validationFailed = true;
                            emailHasAt = false;
                            emailHasDot = false;
                            mailHasAt = false;
                            mailHasDot = false;
                        }
                        if (thirdEntryRaw.charAt(count) == '@')
                        {
                            mailHasAt = true;
                        }
                        else if (thirdEntryRaw.charAt(count) == '.')
                        {
                            mailHasDot = true;
                        }
                    }

                    if (!emailHasAt || !emailHasDot || !mailHasAt || !mailHasDot || (!(firstEntryRaw.length() >= 1)) || (!(thirdEntryRaw.length() >= 7))
                                || (!(secondEntryRaw.length() >= 7)))
                    {
                        validationFailed = true;

                        emailHasAt = false;
                        emailHasDot = false;
                        mailHasAt = false;
                        mailHasDot = false;
                    }

                    if (validationFailed)
                    {
                        backState = 67;
                        AppController.setState(59);

                        break;
                    }

                    // The result state is set before sending, so it is what shows once the request
                    // returns, whatever the outcome.
                    AppController.setState(68);

                    try
                    {
                        // userId holds the user id followed by a separator.
                        String userId = "" + AppController.userId;
                        userId = userId + "|";

                        // Language index 0 to 5 maps to a three-letter code; any other index
                        // leaves it empty, so the field is just the separator.
                        String lang = "";

                        if (AppController.language == 0)
                        {
                            lang = "Eng";
                        }

                        if (AppController.language == 1)
                        {
                            lang = "Fra";
                        }

                        if (AppController.language == 2)
                        {
                            lang = "Ita";
                        }

                        if (AppController.language == 3)
                        {
                            lang = "Deu";
                        }

                        if (AppController.language == 4)
                        {
                            lang = "Esp";
                        }

                        if (AppController.language == 5)
                        {
                            lang = "Por";
                        }

                        lang = lang + "|";

                        // READ_WRITE is needed to send a body and then read the response code.
                        uploadConnection = (HttpConnection) Connector.open(AppController.serverUrl + "Mail", Connector.READ_WRITE);

                        // body: Camera|lang|host|name|upload id|second entry|third entry|
                        byte[] body = join((secondEntryRaw.toString() + "|").getBytes(), (thirdEntryRaw.toString() + "|").getBytes());
                        // join puts its first argument in front, so fields are prepended in
                        // reverse. Example: the first join gives "second|third|", this one puts
                        // the image name before it, and the last one puts "Camera|" at the very
                        // start.
                        body = join(("" + ImageUploader.imageName + "|").getBytes(), body);
                        body = join((firstEntryRaw.toString() + "|").getBytes(), body);
                        body = join(userId.getBytes(), body);
                        body = join(lang.getBytes(), body);
                        body = join("Camera|".getBytes(), body);

                        // Each request step is guarded by uploadCancelled; when it is set, nothing
                        // is sent.
                        if (!uploadCancelled)
                        {
                            if (!uploadCancelled)
                            {
                                uploadConnection.setRequestMethod("POST");
                            }
                            uploadConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
                            if (!uploadCancelled)
                            {
                                uploadConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            }
                            // Content-Length is the byte count of the joined body.
                            uploadConnection.setRequestProperty("Content-Length", String.valueOf(body.length));
                            if (!uploadCancelled)
                            {
                                DataOutputStream stream = uploadConnection.openDataOutputStream();
                                stream.write(body);
                                stream.close();
                            }
                        }

                        if (!uploadCancelled)
                        {
                            responseCode = uploadConnection.getResponseCode();
                        }
                        else
                        {
                            // A cancelled request gets code 408, so the check below reports it as
                            // a failure.
                            responseCode = 408;
                        }

                        // Any status other than 200 marks failure and sets ServerStatus.state to
                        // 6; the IOException is caught just below, so throwing only skips the
                        // success output.
                        if (responseCode != 200)
                        {
                            uploadSucceeded = false;
                            ServerStatus.state = 6;
                            throw new IOException("Http Response Code:" + responseCode);
                        }
                        System.out.println("success only************");
                    }
                    catch (Exception e)
                    {
                        // Connection and stream errors end here too, and state 68 then reports
                        // failure.
                        uploadSucceeded = false;
                    }
                    finally
                    {
                        try
                        {
                            // Closing is attempted whether or not the request worked; errors while
                            // closing are ignored.
                            uploadConnection.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }

                break;
            }
            // Mail result: key 4 or 5 leaves for state 83.
            case 68:
            {
                if (KeyPoller.isPressed((byte) 5, true) || KeyPoller.isPressed((byte) 4, true))
                {
                    // A failed mail set ServerStatus.state to 6; put it back so the next upload waits.
                    ServerStatus.state = 5;
                    AppController.setState(83);
                }
                break;
            }
            // Snapshot failure or timeout screen: key 4 or 5 leaves for state 83.
            case 69:
            {
                if (KeyPoller.isPressed((byte) 5, true) || KeyPoller.isPressed((byte) 4, true))
                {
                    AppController.setState(83);
                }
                break;
            }
        } // end switch statement
    } // end handleInput()

    /**
     * Concatenate two byte arrays.
     */
    private static byte[] join(byte[] head, byte[] tail)
    {
        // Copies head then tail into a new array of their combined length; neither input changes.
        // Example: {1, 2} and {3} give {1, 2, 3}. A null argument throws.
        byte[] joined = new byte[head.length + tail.length];
        for (int i = 0; i < head.length; i++)
        {
            joined[i] = head[i];
        }
        for (int i = 0; i < tail.length; i++)
        {
            joined[i + head.length] = tail[i];
        }
        return joined;
    }

    /**
     * Determine a good direction for the pen to be considered facing.
     */
    private static void updateDirection()
    {
        // Reads the point before lastIndex; at the first dot (lastIndex 0) the direction stays 0,
        // as when the dot is placed. y grows downward, so a larger y sets 8 (down). Example: from
        // (10, 20) to (14, 16) gives 1 | 4 = 5.
        lastDirection = 0;
        if (PathHistory.lastIndex == 0)
        {
            return;
        }

        // derive the direction from the last segment of the path
        if (PathHistory.xs[PathHistory.lastIndex - 1] < PathHistory.xs[PathHistory.lastIndex])
        {
            lastDirection |= 1;
        }
        else if (PathHistory.xs[PathHistory.lastIndex - 1] > PathHistory.xs[PathHistory.lastIndex])
        {
            lastDirection |= 2;
        }

        if (PathHistory.ys[PathHistory.lastIndex - 1] < PathHistory.ys[PathHistory.lastIndex])
        {
            lastDirection |= 8;
        }
        else if (PathHistory.ys[PathHistory.lastIndex - 1] > PathHistory.ys[PathHistory.lastIndex])
        {
            lastDirection |= 4;
        }
    }

    // ------ other functions ---------------------
    /**
     * Update the cursor: check key input, moves, etc.
     */
    private static void moveCursor()
    {
        // Works on a copy of the position: chooses direction bits from the keys, moves by speed,
        // clamps to the 136 by 165 area, and then extends the last segment, adds a point, or
        // (before the first dot) only moves the cursor.
        short nextX;
        short nextY;
        nextX = cursorX;
        nextY = cursorY;
        byte direction;
        int isDiagonal;

        // key 4 stops free-hand movement, or places the first point of an empty sketch
        if (KeyPoller.isPressed((byte) 4, true))
        {
            // In free-hand mode a moving pen is stopped by key 4 first; only when no pen is moving
            // does key 4 place the first dot of an empty drawing.
            if (drawMode == 1 && currentDirection != 0)
            {
                speed = 0;
                currentDirection = 0;
            }
            else if (sketchEmpty)
            {
                // draw first dot
                sketchEmpty = false;
                // The first dot is point 0 in the current pen color; until a second point exists,
                // redrawSketch shows it as one pixel.
                PathHistory.xs[0] = cursorX;
                PathHistory.ys[0] = cursorY;
                pointColors[0] = penColor;
                PathHistory.lastIndex = 0;
                lastDirection = 0;

                // Fireworks
                for (int numFireworks = 0; numFireworks < 10; numFireworks++)
                {
                    // Ten particles start at the dot's screen position (sketch offset 20, 18); %
                    // keeps the sign of nextInt, so each velocity part is -14 to 14.
                    DrawUtil.spawnParticle(20 + cursorX, 18 + cursorY, KeyPoller.random.nextInt() % 15, KeyPoller.random.nextInt() % 15, 16777215);
                }
            }
        }

        // Cursor mode reads held keys: keys 11, 9, 13 and 14 each give one diagonal, otherwise
        // keys 3 or 2 and 1 or 0 combine their bits. Example: keys 3 and 1 held give 1 | 8 = 9,
        // down-right.
        if (drawMode == 0)
        {
            direction = 0;

            if (KeyPoller.isPressed((byte) 11, false))
            {
                direction = 5;
            }
            else if (KeyPoller.isPressed((byte) 9, false))
            {
                direction = 6;
            }
            else if (KeyPoller.isPressed((byte) 13, false))
            {
                direction = 10;
            }
            else if (KeyPoller.isPressed((byte) 14, false))
            {
                direction = 9;
            }
            else
            {
                if (KeyPoller.isPressed((byte) 3, false))
                {
                    direction = 1;
                }
                else if (KeyPoller.isPressed((byte) 2, false))
                {
                    direction = 2;
                }

                if (KeyPoller.isPressed((byte) 1, false))
                {
                    direction |= 8;
                }
                else if (KeyPoller.isPressed((byte) 0, false))
                {
                    direction |= 4;
                }
            }

            // Any change of direction, including stopping, restarts at the slow speed of 2.
            if (direction != lastDirection)
            {
                speed = 2;
            }
        }
        else
        {
            // free-hand mode
            boolean directionKeyPressed = false;
            // Free-hand mode keeps going in currentDirection; one press steers it through
            // directionTable.
            direction = currentDirection;

            if (KeyPoller.isPressed((byte) 3, true))
            {
                // currentDirection only takes table values or those with a bit cleared at an edge,
                // so it never indexes the null rows 3 or 7.
                direction = directionTable[currentDirection][0];
                directionKeyPressed = true;
            }
            else if (KeyPoller.isPressed((byte) 2, true))
            {
                direction = directionTable[currentDirection][1];
                directionKeyPressed = true;
            }
            else if (KeyPoller.isPressed((byte) 0, true))
            {
                direction = directionTable[currentDirection][2];
                directionKeyPressed = true;
            }
            else if (KeyPoller.isPressed((byte) 1, true))
            {
                direction = directionTable[currentDirection][3];
                directionKeyPressed = true;
            }
            else if (KeyPoller.isPressed((byte) 11, true))
            {
                direction = directionTable[currentDirection][4];
                directionKeyPressed = true;
            }
            else if (KeyPoller.isPressed((byte) 9, true))
            {
                direction = directionTable[currentDirection][5];
                directionKeyPressed = true;
            }
            else if (KeyPoller.isPressed((byte) 14, true))
            {
                direction = directionTable[currentDirection][6];
                directionKeyPressed = true;
            }
            else if (KeyPoller.isPressed((byte) 13, true))
            {
                direction = directionTable[currentDirection][7];
                directionKeyPressed = true;
            }

            // speed stuff
            if (directionKeyPressed)
            {
                // Pressing toward the current direction adds 1 to speed, up to 8. A result of 0
                // brakes: speed drops by 1 and the old direction is kept until speed reaches 0.
                // Example: at speed 3, three opposite presses give 2, 1, then a stop.
                if (direction > 0 && direction == currentDirection)
                {
                    if (speed < 8)
                    {
                        speed++;
                    }
                }
                else if (direction == 0)
                {
                    if (speed > 0)
                    {
                        speed--;

                        if (speed > 0)
                        {
                            direction = currentDirection;
                        }
                    }
                }
            }

            currentDirection = direction;
        }

        // 0 for a single direction, 1 for a combined direction
        if (direction == 1 || direction == 2 || direction == 4 || direction == 8)
        {
            isDiagonal = 0;
        }
        else
        {
            isDiagonal = 1;
        }

        // Horizontal move: x changes only when not already on that edge; at the edge the bit is
        // dropped, so a diagonal keeps only its vertical part.
        if ((direction & 1) != 0)
        {
            if (nextX < 135)
            {
                nextX += speed;
                // A move right turns the first knob forward by 25 of 512; a move left turns it
                // back by adding 487.
                wobbleX = (wobbleX + 25) % 512;
            }
            else
            {
                // we are at the right edge
                direction &= 0xfe;

                // Free-hand mode drops the bit from currentDirection too, so a diagonal slides
                // along the wall, while a straight run into it stops with speed 0.
                if (drawMode == 1)
                {
                    currentDirection &= 0xfffffe;

                    if (isDiagonal == 0)
                    {
                        speed = 0;
                    }
                }
            }
        }
        else if ((direction & 2) != 0)
        {
            if (nextX > 0)
            {
                nextX -= speed;
                wobbleX = (wobbleX + 487) % 512;
            }
            else
            {
                // we are at the left edge
                direction &= 0xfd;

                if (drawMode == 1)
                {
                    currentDirection &= 0xfffffd;

                    if (isDiagonal == 0)
                    {
                        speed = 0;
                    }
                }
            }
        }

        // Vertical move, with the same edge rules: bit 8 moves down toward y 164 and bit 4 up
        // toward 0, turning the second knob.
        if ((direction & 8) != 0)
        {
            if (nextY < 164)
            {
                nextY += speed;
                wobbleY = (wobbleY + 25) % 512;
            }
            else
            {
                // we are at the bottom edge
                direction &= 0xf7;

                if (drawMode == 1)
                {
                    currentDirection &= 0xfffff7;

                    if (isDiagonal == 0)
                    {
                        speed = 0;
                    }
                }
            }
        }
        else if ((direction & 4) != 0)
        {
            if (nextY > 0)
            {
                nextY -= speed;
                wobbleY = (wobbleY + 487) % 512;
            }
            else
            {
                // we are at the top edge
                direction &= 0xfb;

                if (drawMode == 1)
                {
                    currentDirection &= 0xfffffb;

                    if (isDiagonal == 0)
                    {
                        speed = 0;
                    }
                }
            }
        }

        // direction is 0 when no key applied or every bit met an edge; then the position is not
        // changed.
        if (direction != 0)
        {
            // if we have crossed the right boundary of the sketch bounds
            if (nextX >= 136)
            {
                // Speed can carry the cursor past an edge. Example: x 130 moving right at speed 8
                // reaches 138 and is pulled back to 135.
                nextX = 135;
            }
            else if (nextX < 0)
            {
                // if we have crossed the left boundary of the sketch bounds
                nextX = 0;
            }

            // if we have crossed the lower boundary of the sketch bounds
            if (nextY >= 165)
            {
                nextY = 164;
            }
            else if (nextY < 0)
            {
                // if we have crossed the upper boundary of the sketch bounds
                nextY = 0;
            }

            // Only a real change of position touches the path; a clamped move that ends where it
            // started does nothing here.
            if (nextX != cursorX || nextY != cursorY)
            {
                // the cursor has moved
                cursorX = nextX;
                cursorY = nextY;

                // Before the first dot the cursor moves freely and only the speed-up runs; no
                // points are recorded.
                if (sketchEmpty)
                {
                    if (drawMode == 0)
                    {
                        // Five moves in a row the same way add 2 to speed, capped at 8. Example:
                        // speed 2 becomes 4 after the fifth move and 6 after the tenth.
                        if (direction == lastDirection)
                        {
                            stillCount++;

                            if (stillCount >= 5)
                            {
                                stillCount = 0;
                                speed += 2;

                                if (speed > 8)
                                {
                                    speed = 8;
                                }
                            }
                        }
                        else
                        {
                            stillCount = 0;
                            speed = 2;
                        }
                    }
                    // Kept for the speed-up comparison on the next move.
                    lastDirection = direction;
                }
                else if (direction == lastDirection)
                {
                    // still traveling in same direction
                    // update last coordinates
                    PathHistory.xs[PathHistory.lastIndex] = cursorX;
                    PathHistory.ys[PathHistory.lastIndex] = cursorY;

                    // Cursor mode speeds up the same way while extending a segment; free-hand
                    // speed changes only through key presses.
                    if (drawMode == 0)
                    {
                        stillCount++;

                        if (stillCount >= 5)
                        {
                            stillCount = 0;
                            speed += 2;

                            if (speed > 8)
                            {
                                speed = 8;
                            }
                        }
                    }
                }
                else
                {
                    // changed direction; we need to add a new point to our list
                    if (PathHistory.lastIndex < 399)
                    {
                        // A turn adds a point that ends a new segment in the current pen color,
                        // while the previous point stays where the turn happened. Example: moving
                        // right from (10, 20) to (30, 20) then pressing key 1 adds (30, 22) after
                        // one move at speed 2.
                        PathHistory.lastIndex++;
                        lastDirection = direction;
                        PathHistory.xs[PathHistory.lastIndex] = cursorX;
                        PathHistory.ys[PathHistory.lastIndex] = cursorY;
                        pointColors[PathHistory.lastIndex] = penColor;
                    }
                    else
                    {
                        // we have reached the limit for the number of lines in the sketch
                        cursorX = PathHistory.xs[PathHistory.lastIndex];
                        cursorY = PathHistory.ys[PathHistory.lastIndex];
                    }

                    // A turn resets cursor-mode speed to 2.
                    if (drawMode == 0)
                    {
                        stillCount = 0;
                        speed = 2;
                    }
                }
            }
        }
        else
        {
            // no direction keys were pressed
            if (drawMode == 0)
            {
                // With no direction, cursor mode returns to its slow start; free-hand mode raises
                // speed to at least 1 for its next move.
                stillCount = 0;
                speed = 2;
            }
            else if (speed < 1)
            {
                speed = 1;
            }
        }
    }

    /**
     * Load sketch slot data from midlet resource.
     */
    public static void loadSlots()
    {
        // Reads each slot from the /img resource as a big-endian short last index followed by 400
        // records of five bytes: x and y as big-endian shorts and a color byte, 2002 bytes per
        // slot.
        DataInputStream dis = null;

        System.gc();

        // A missing resource or an early end of data throws; the stream is closed and the
        // exception ignored. Slots read so far keep their data; the rest keep length 0 and so
        // stay empty. Slots beyond slotCount in the resource are not read.
        try
        {
            dis = new DataInputStream(EtchASketch.midlet.getClass().getResourceAsStream("/img"));

            for (int i = 0; i < slotCount; i++)
            {
                slotLengths[i] = dis.readShort();

                for (int j = 0; j < 400; j++)
                {
                    // Bytes are masked to 0..255 before combining, so a negative byte cannot
                    // spread its sign into the high bits. Example: 0x01 and 0x2C give 300.
                    slotXs[i][j] = (short) ((dis.readByte() & 0x00FF) << 8 | (dis.readByte() & 0x00FF));
                    slotYs[i][j] = (short) ((dis.readByte() & 0x00FF) << 8 | (dis.readByte() & 0x00FF));
                    slotXs[i][j] = (short) ((slotXs[i][j] * 136) / 136);
                    // y is scaled by 165/177 with integer division. Example: a stored 100 becomes
                    // 93 and 176 becomes 164.
                    slotYs[i][j] = (short) ((slotYs[i][j] * 165) / 177);
                    slotColors[i][j] = dis.readByte();
                }
            }

            dis.close();
        }
        catch (Exception ioe)
        {
            try
            {
                // Errors while closing are ignored as well.
                dis.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Present a menu.
     */
    private static void showMenu(short[][] source)
    {
        // The slot menu is centred on the screen's middle line and may drop its last entry; the
        // sketch menu is centred on the 208-pixel screen by rowHeight. 88 is half of the 176-pixel
        // width.
        if (source == confirmMenuItems)
        {
            int length = 0;

            uploadSetting = EtchASketch.midlet.getAppProperty("Sketch-Upload");

            // the last entry is hidden when uploading is switched off
            try
            {
                // equals is called on the property value, so an absent property (null) throws and
                // lands in the catch below.
                if (uploadSetting.equals("OFF"))
                {
                    length = source.length - 1;
                }
                else
                {
                    length = source.length;
                }
            }
            catch (Exception e)
            {
                // no setting at all keeps the full menu
                length = source.length;
                System.out.println("Sketch-upload Exception" + e);
            }

            // Centres the entries on y = centerY + fontHeight / 2, with half of them above that
            // point.
            MenuWidget.layout(source, (short) 88, (short) (BackgroundPainter.centerY + DrawUtil.fontHeights[0] / 2 - length * DrawUtil.fontHeights[0] / 2), 0, length, 5, 0, 0, 0, 1, 0, 0, 0);
        }
        else
        {
            // Example: 7 rows and a rowHeight of 12 start the menu at (208 - 84) / 2 = 62.
            MenuWidget.layout(source, (short) 88, (short) ((208 - source.length * rowHeight) / 2), 0, source.length, 5, 0, 0, 0, 1, 0, 2, 0);
        }
    }

    /**
     * Save the sketch to the current slot.
     */
    private static void saveSlot()
    {
        // Copies points 0 to lastIndex inclusive and records lastIndex; slot entries beyond it
        // keep old values but are not read, since every loop stops at slotLengths.
        // SaveManager.saveData(3) is then called.
        slotLengths[currentSlot] = (short) PathHistory.lastIndex;

        for (int i = 0; i <= PathHistory.lastIndex; i++)
        {
            slotXs[currentSlot][i] = PathHistory.xs[i];
            slotYs[currentSlot][i] = PathHistory.ys[i];
            slotColors[currentSlot][i] = pointColors[i];
        }

        SaveManager.saveData(3);
    }

    /*##############################################################################
      ###################### P A I N T ############################################
      #############################################################################*/

    /**
     * Paint functions for all sketching states.
     *
     * @param g Graphics context to paint into.
     */
    public static void paintState(Graphics g)
    {
        // Height of font 0, used to stack title lines.
        byte lineHeight = DrawUtil.fontHeights[0];

        switch (AppController.state)
        {
            // Drawing screen: background, knobs, the cached image with its newest segment added,
            // the cursor frame, the progress bar and any open menu or dialog, all offset by the
            // shake.
            case 51:
            {
                int shakeX;
                int shakeY;

                if (shakeFrames > 0)
                {
                    // % keeps the sign, so each offset is -2 to 2 pixels, drawn afresh on every
                    // paint while shakeFrames is above 0.
                    shakeX = KeyPoller.random.nextInt() % 3;
                    shakeY = KeyPoller.random.nextInt() % 3;
                }
                else
                {
                    shakeX = 0;
                    shakeY = 0;
                }

                // clear the background
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                BackgroundPainter.paint(g, 176, 208, shakeX, shakeY);

                drawCursor(g, shakeX, shakeY);

                // draw the newest segment into the sketch image
                redrawSketch(false);

                // draw the sketch
                g.drawImage(sketchImage, 20 + shakeX, 18 + shakeY, 0);

                // draw the cursor frame
                if (shakeFrames == 0)
                {
                    // white while the sketch is empty
                    g.setColor(sketchEmpty ? 16777215 : 8421504);
                    // A 7 by 7 square centred on the cursor in screen coordinates, hidden while
                    // the scene shakes.
                    g.drawRect(20 + cursorX - 3, 18 + cursorY - 3, 6, 6);
                }

                DrawUtil.drawFrame(g);

                drawProgressBar(g);

                if (subState != 0)
                {
                    // Sub-states 3 to 5 are dialogs painted by OverlayPanel; the others are menus
                    // drawn on a dark banner.
                    if (subState != 3 && subState != 4 && subState != 5)
                    {
                        // dark box behind the menu
                        OverlayPanel.paintBanner(g, MenuWidget.menuY - 5, MenuWidget.menuHeight + 10, 0, 255);

                        MenuWidget.paint(g, false);

                        if (subState == 2)
                        {
                            // color swatch next to the pen color entry
                            int size = DrawUtil.measureText(MenuWidget.fontIndex, AppController.strings[MenuWidget.labels[1][MenuWidget.values[0]]], 0);
                            // The swatch fills the right third of a label width, measured from the
                            // centred label. Example: a 60-pixel label gives swatchX = 58 + 60 -
                            // 20 = 98 and a 20-pixel swatch.
                            int swatchX = (176 - size) / 2 + size - size / 3;
                            g.setColor(palette[penColor]);
                            // It sits on row 1, the pen color row, one rowHeight below the menu
                            // top.
                            g.fillRect(swatchX, MenuWidget.menuY + rowHeight, size / 3, DrawUtil.fontHeights[MenuWidget.fontIndex] - 2);
                            g.setColor(10526880);
                            g.drawRect(swatchX + 1, MenuWidget.menuY + rowHeight, size / 3 - 1, DrawUtil.fontHeights[MenuWidget.fontIndex] - 1 - 2);
                            // white
                            g.setColor(16777215);
                            g.drawRect(swatchX, MenuWidget.menuY + rowHeight, size / 3 - 1, DrawUtil.fontHeights[MenuWidget.fontIndex] - 1 - 2);
                            g.drawRect(swatchX - 1, MenuWidget.menuY + rowHeight, size / 3 - 1, DrawUtil.fontHeights[MenuWidget.fontIndex] - 1 - 2);
                        }
                        AppController.setSoftKeys(132, 133);
                        break;
                    }

                    // paint the overlay onto the scene
                    OverlayPanel.paintDialog(g);
                    AppController.setSoftKeys(132, 133);
                    break;
                }

                // The left softkey appears only when a segment exists for key 5 to undo.
                AppController.setSoftKeys(PathHistory.lastIndex > 0 ? 139 : -1, 136);
                break;
            }
            // Slot picker screen: titles, slot number with moving arrows, the current slot's
            // thumbnail in a frame, and the menu when open; language 5 uses slightly different
            // vertical positions.
            case 52:
            {
                // Centres a font-0 line in the 34-pixel band from y 149. Example: a 14-pixel font
                // gives 149 + 10 = 159.
                int slotY = 149 + (34 - DrawUtil.fontHeights[0]) / 2;

                DrawUtil.drawSprite(69, 0, 0, 0, 0);
                DrawUtil.drawSprite(155, 87, 141, 0, 0);

                // instructions at the top
                DrawUtil.drawText(g, 0, AppController.strings[55], 88, BackgroundPainter.titleY, 0, 261, -1);
                if (AppController.language == 5)
                {
                    DrawUtil.drawText(g, 0, AppController.strings[162], 88, BackgroundPainter.titleY + lineHeight - 2, 0, 5, AppController.textColor);
                }
                else
                {
                    DrawUtil.drawText(g, 0, AppController.strings[162], 88, BackgroundPainter.titleY + lineHeight, 0, 5, AppController.textColor);
                }

                // slot number
                if (AppController.language == 5)
                {
                    DrawUtil.drawText(g, 0, AppController.strings[163] + (currentSlot + 1), 88, slotY + 4, 0, 261, -1);
                }
                else
                {
                    DrawUtil.drawText(g, 0, AppController.strings[163] + (currentSlot + 1), 88, slotY, 0, 261, -1);
                }
                // animTick & 3 moves the arrows 0, 2, 4 or 6 pixels outward over a four-frame
                // cycle.
                DrawUtil.drawSprite(141, 22 - (AppController.animTick & 3) * 2, slotY + DrawUtil.fontHeights[0] / 2, 0, 0);
                DrawUtil.drawSprite(142, 154 + (AppController.animTick & 3) * 2, slotY + DrawUtil.fontHeights[0] / 2, 0, 0);

                // thumbnails
                if (AppController.language == 5)
                {
                    DrawUtil.drawSprite(143, 60, 74, 0, 0);
                }
                else
                {
                    DrawUtil.drawSprite(143, 60, 79, 0, 0);
                }
                if (AppController.language == 5)
                {
                    g.drawImage(slotThumbnails[currentSlot], 60, 74, 0);
                }
                else
                {
                    g.drawImage(slotThumbnails[currentSlot], 60, 79, 0);
                }

                BackgroundPainter.paint(g, 382, 208, 0, 0);

                if (subState != 0)
                {
                    // dark box behind the menu
                    OverlayPanel.paintBanner(g, MenuWidget.menuY - 5, MenuWidget.menuHeight + 10, 0, 255);

                    MenuWidget.paint(g, false);
                }

                AppController.setSoftKeys(132, 133);
                break;
            }
            // Replay screen: each paint draws up to replayStep more pixels of the path into
            // sketchImage, turns the knobs by the directions drawn, and shows the image.
            case 53:
            {
                // pixelsLeft is this frame's pixel budget. The loop can finish one segment and
                // spend the rest of the budget on the next.
                int pixelsLeft = replayStep;
                byte dirBits = 0;
                int stepSize = 0;

                BackgroundPainter.paint(g, 176, 208, 0, 0);
                drawCursor(g, 0, 0);

                while (replayIndex < PathHistory.lastIndex && pixelsLeft > 0)
                {
                    // Each step draws the smaller of the budget left and the segment left.
                    if (segmentRemaining >= pixelsLeft)
                    {
                        stepSize = pixelsLeft;
                    }
                    else
                    {
                        stepSize = segmentRemaining;
                    }

                    pixelsLeft -= stepSize;
                    segmentRemaining -= stepSize;

                    // The piece end is the segment start plus the drawn fraction of the full
                    // change. Example: (10, 20) to (40, 35), length 30, after 10 drawn gives x 10
                    // + 10 * 30 / 30 = 20 and y 20 + 10 * 15 / 30 = 25.
                    int stepX = PathHistory.xs[replayIndex] + (segmentLength - segmentRemaining) * segmentDx / segmentLength;
                    int stepY = PathHistory.ys[replayIndex] + (segmentLength - segmentRemaining) * segmentDy / segmentLength;

                    // draw the next piece of the segment
                    sketchGraphics.setColor(palette[pointColors[replayIndex + 1]]);
                    // pointColors at replayIndex+1 colors the segment ending at that point,
                    // matching redrawSketch.
                    sketchGraphics.drawLine(replayX, replayY, stepX, stepY);

                    // update direction bits
                    if (replayX < stepX)
                    {
                        // dirBits gathers every direction drawn in this paint, so a paint that
                        // crosses a turn can hold several bits.
                        dirBits |= 1;
                    }
                    else if (replayX > stepX)
                    {
                        dirBits |= 2;
                    }

                    if (replayY < stepY)
                    {
                        dirBits |= 8;
                    }
                    else if (replayY > stepY)
                    {
                        dirBits |= 4;
                    }
                    replayX = stepX;
                    replayY = stepY;

                    // The next segment is primed only when one exists; after the last one the loop
                    // ends because replayIndex equals lastIndex.
                    if (segmentRemaining <= 0)
                    {
                        replayIndex++;

                        if (replayIndex < PathHistory.lastIndex)
                        {
                            // vertical segment
                            if (PathHistory.xs[replayIndex] == PathHistory.xs[replayIndex + 1])
                            {
                                segmentLength = Math.abs(PathHistory.ys[replayIndex] - PathHistory.ys[replayIndex + 1]);
                            }
                            else
                            {
                                segmentLength = Math.abs(PathHistory.xs[replayIndex] - PathHistory.xs[replayIndex + 1]);
                            }

                            segmentRemaining = segmentLength;
                            segmentDx = PathHistory.xs[replayIndex + 1] - PathHistory.xs[replayIndex];
                            segmentDy = PathHistory.ys[replayIndex + 1] - PathHistory.ys[replayIndex];
                        }
                    }
                }

                // Any rightward drawing turns the first knob forward by 25; leftward drawing
                // without rightward turns it back by 25.
                if ((((dirBits & 3) == 3) && (AppController.animTick & 1) == 0) || ((dirBits & 1) != 0))
                {
                    wobbleX = (wobbleX + 25) % 512;
                }
                else if ((((dirBits & 3) == 3) && (AppController.animTick & 1) == 1) || ((dirBits & 2) != 0))
                {
                    wobbleX = (wobbleX + 487) % 512;
                }

                if ((((dirBits & 12) == 12) && (AppController.animTick & 1) == 0) || ((dirBits & 8) != 0))
                {
                    wobbleY = (wobbleY + 25) % 512;
                }
                else if ((((dirBits & 12) == 12) && (AppController.animTick & 1) == 1) || ((dirBits & 4) != 0))
                {
                    wobbleY = (wobbleY + 487) % 512;
                }

                // draw the sketch
                g.drawImage(sketchImage, 20, 18, 0);

                // The cancel notice fills a band around y 104; language 5 shows fixed text over
                // two lines.
                if (subState == 6)
                {
                    OverlayPanel.paintBanner(g, 104 - DrawUtil.fontHeights[0], DrawUtil.fontHeights[0] * 2, 0, 255);

                    if (AppController.language == 5)
                    {
                        DrawUtil.drawText(g, 1, "Redesenhar", 88, 94, 0, 17, -1);
                        DrawUtil.drawText(g, 1, "autom\u00e1tico cancelado", 88, 114, 0, 17, -1);
                    }
                    else
                    {
                        DrawUtil.drawText(g, 1, AppController.strings[139], 88, 104, 0, 17, -1);
                    }
                    AppController.setSoftKeys(132, -1);
                    break;
                }
                // The softkeys change once the whole path has been drawn.
                if (replayIndex == PathHistory.lastIndex)
                {
                    AppController.setSoftKeys(132, 133);
                }
                else
                {
                    AppController.setSoftKeys(135, 133);
                }
                break;
            }
            // Upload confirmation screen: frame sprites, the bottom border, titles, the current
            // slot's thumbnail and the dialog.
            case 54:
            {
                // draw the background borders
                DrawUtil.drawSprite(69, 0, 0, 0, 0);
                DrawUtil.drawSprite(155, 87, 141, 0, 0);

                // Border sprites at x 0, 37, 74, 111 and 148 cover the 176-pixel width.
                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                DrawUtil.drawText(g, 0, AppController.strings[55], 88, BackgroundPainter.titleY, 0, 261, -1);
                DrawUtil.drawText(g, 0, AppController.strings[35], 88, BackgroundPainter.titleY + lineHeight, 0, 5, AppController.textColor);

                DrawUtil.drawSprite(143, 60, 79, 0, 0);
                g.drawImage(slotThumbnails[currentSlot], 60, 79, 0);

                // paint overlay onto scene
                OverlayPanel.paintDialog(g);

                BackgroundPainter.paint(g, 382, 208, 0, 0);

                AppController.setSoftKeys(132, 133);
                break;
            }
            // The wait and both result screens share the frame, titles and rebuilt preview; only
            // the message and softkeys differ.
            case 55:
            case 56:
            case 57:
            {
                // draw the background borders
                DrawUtil.drawSprite(69, 0, 0, 0, 0);
                DrawUtil.drawSprite(155, 87, 141, 0, 0);

                DrawUtil.drawText(g, 0, AppController.strings[55], 88, BackgroundPainter.titleY, 0, 261, -1);
                DrawUtil.drawText(g, 0, AppController.strings[35], 88, BackgroundPainter.titleY + DrawUtil.fontHeights[0], 0, 5, -1);

                DrawUtil.drawSprite(143, 60, 79, 0, 0);
                if (previewImage != null)
                {
                    g.drawImage(previewImage, 60, 79, 0);
                }
                else
                {
                    System.out.println("No Image....................");
                }

                // animTick / 4 % 3 cycles through three consecutive strings for four ticks each:
                // ticks 0-3 show 101, 4-7 show 102, 8-11 show 103.
                if (AppController.state == 55)
                {
                    // animated posting message
                    DrawUtil.drawText(g, 0, AppController.strings[101 + AppController.animTick / 4 % 3], 88, BackgroundPainter.centerY + DrawUtil.fontHeights[0] / 2 + DrawUtil.fontHeights[0] + 18, 0, 273, -1);
                    BackgroundPainter.paint(g, 382, 208, 0, 0);
                    AppController.setSoftKeys(-1, 133);
                }
                else if (AppController.state == 56)
                {
                    DrawUtil.drawText(g, 0, AppController.strings[174], 88, BackgroundPainter.centerY + DrawUtil.fontHeights[0] / 2, 0, 261, -1);
                    DrawUtil.drawText(g, 0, AppController.strings[165], 88, BackgroundPainter.centerY + (DrawUtil.fontHeights[0] / 2 + 17), 0, 261, -1);
                    BackgroundPainter.paint(g, 382, 208, 0, 0);
                }
                else if (AppController.state == 57)
                {
                    DrawUtil.drawText(g, 0, AppController.strings[100], 88, BackgroundPainter.centerY + DrawUtil.fontHeights[0] / 2, 0, 261, -1);
                    BackgroundPainter.paint(g, 382, 208, 0, 0);
                }

                if (AppController.state != 55)
                {
                    AppController.setSoftKeys(132, -1);
                }
                break;
            }
            // Upload form screen: three entry boxes with their visible text, labels, a hint line
            // with a language-placed arrow sprite, and the caret.
            case 58:
            {
                // draw background
                g.setColor(0);
                g.fillRect(0, 0, 176, 200);

                // draw the background borders
                DrawUtil.drawSprite(69, 0, 0, 0, 0);
                DrawUtil.drawSprite(155, 87, 141, 0, 0);

                BackgroundPainter.paint(g, 382, 208, 0, 0);

                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                // the three entry fields
                g.setColor(230, 206, 150);
                // Boxes sit at y 38, 92 and 144; caretRowY 0, 54 and 106 put the caret at 55, 109
                // and 161, near the bottom of each box.
                g.fillRect(20, 38, 145, 20);
                DrawUtil.drawText(g, 1, "" + firstEntry, 20, 40, 0, 4, -1);

                g.fillRect(20, 92, 145, 20);
                DrawUtil.drawText(g, 1, "" + secondEntry, 20, 94, 0, 4, -1);

                g.fillRect(20, 144, 145, 20);
                DrawUtil.drawText(g, 1, "" + thirdEntry, 20, 146, 0, 4, -1);

                DrawUtil.drawText(g, 0, "" + AppController.strings[171], 88, 29, 0, 273, -1);
                DrawUtil.drawText(g, 0, "" + AppController.strings[172], 88, 78, 0, 273, -1);
                DrawUtil.drawText(g, 0, "" + AppController.strings[173], 88, 132, 0, 273, -1);

                if (AppController.language == 1)
                {
                    DrawUtil.drawText(g, 1, "" + AppController.strings[185], 79, 169, 0, 261, -1);
                }
                else
                {
                    DrawUtil.drawText(g, 1, "" + AppController.strings[185], 88, 169, 0, 261, -1);
                }

                // the arrow position depends on the language
                if (AppController.language == 0)
                {
                    DrawUtil.drawSprite(139, 61, 181, 0, 0);
                }

                if (AppController.language == 1)
                {
                    DrawUtil.drawSprite(139, 136, 181, 0, 0);
                }

                if (AppController.language == 2)
                {
                    DrawUtil.drawSprite(139, 62, 181, 0, 0);
                }

                if (AppController.language == 3)
                {
                    DrawUtil.drawSprite(139, 67, 181, 0, 0);
                }

                if (AppController.language == 4)
                {
                    DrawUtil.drawSprite(139, 54, 181, 0, 0);
                }

                if (AppController.language == 5)
                {
                    DrawUtil.drawSprite(139, 59, 181, 0, 0);
                }

                // caret: under the last character while it can still change, else after the text
                g.setColor(0, 0, 0);
                // While a multi-tap cycle is open the caret is a two-pixel underline beneath the
                // last character, otherwise a 10-pixel block after the text. Example: text 40 wide
                // ending in a 6-pixel character underlines x 54 to 60.
                if (lastCharWidth != 0 && lastKey != -1)
                {
                    g.drawLine(22 + textWidth - lastCharWidth - 2, 55 + caretRowY, 22 + textWidth - 2, 104 + caretRowY - 49);
                    g.drawLine(22 + textWidth - lastCharWidth - 2, 56 + caretRowY, 22 + textWidth - 2, 104 + caretRowY - 48);
                }
                else
                {
                    g.fillRect(22 + textWidth - 2, 55 + caretRowY, 10, 2);
                }

                // The accept softkey follows the same length rule that key 5 checks in
                // handleInput.
                if (firstEntryRaw.length() > 0 && thirdEntryRaw.length() > 6 && secondEntryRaw.length() > 6)
                {
                    AppController.setSoftKeys(132, 133);
                }
                else
                {
                    AppController.setSoftKeys(-1, 133);
                }
                break;
            }
            case 59:
            {
                DrawUtil.drawSprite(69, 0, 0, 0, 0);
                DrawUtil.drawSprite(155, 87, 141, 0, 0);

                BackgroundPainter.paint(g, 382, 208, 0, 0);

                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                DrawUtil.drawText(g, 0, "" + AppController.strings[182], 88, 104, 0, 273, -1);
                AppController.setSoftKeys(132, -1);
                break;
            }
            case 60:
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                BackgroundPainter.paint(g, 382, 208, 0, 0);

                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                DrawUtil.drawText(g, 0, AppController.strings[166], 88, 104, 0, 9, -1);
                break;
            }
            // Only black and the bottom border sprites are painted here.
            case 61:
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);

                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                AppController.setSoftKeys(132, 133);
                break;
            }
            case 62:
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                BackgroundPainter.paint(g, 382, 208, 0, 0);

                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                // Centres the snapshot horizontally and in the height above a 25-pixel strip.
                // Example: a 120 by 90 image lands at (28, 46).
                g.drawImage(loadedImage, (176 - loadedWidth) / 2, (208 - loadedHeight - 25) / 2, 0);

                DrawUtil.drawText(g, 0, AppController.strings[180], 88, 84, 0, 273, -1);
                DrawUtil.drawText(g, 0, AppController.strings[181], 88, 104, 0, 273, -1);

                BackgroundPainter.paint(g, 382, 208, 0, 0);

                AppController.setSoftKeys(132, 133);
                break;
            }
            // Error screen showing errorMessage.
            case 63:
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                BackgroundPainter.paint(g, 382, 208, 0, 0);

                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                AppController.setSoftKeys(132, -1);
                DrawUtil.drawText(g, 0, errorMessage, 88, 104, 0, 273, -1);
                AppController.setSoftKeys(132, -1);
                break;
            }
            // Sending screen: the snapshot with the same three-string animated message as state
            // 55.
            case 64:
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);

                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                g.drawImage(loadedImage, (176 - loadedWidth) / 2, (208 - loadedHeight - 25) / 2, 0);

                // animated sending message
                DrawUtil.drawText(g, 0, AppController.strings[101 + AppController.animTick / 4 % 3], 88, 104, 0, 17, -1);
                BackgroundPainter.paint(g, 382, 208, 0, 0);

                AppController.setSoftKeys(-1, 133);
                break;
            }
            // Shared-image result; state 64 moves here only when sharedImage is set.
            case 65:
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);

                g.setColor(0);
                g.fillRect(0, 0, 176, 200);
                BackgroundPainter.paint(g, 382, 208, 0, 0);

                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                // Placed like the snapshot but 10 pixels higher, with two text lines below,
                // starting at its bottom edge.
                g.drawImage(sharedImage, (176 - sharedImage.getWidth()) / 2, (208 - sharedImage.getHeight() - 25) / 2 - 10, 0);

                DrawUtil.drawText(g, 0, AppController.strings[104], 88, (208 - sharedImage.getHeight() - 25) / 2 + sharedImage.getHeight(), 0, 273, -1);
                DrawUtil.drawText(g, 0, AppController.strings[183], 88, (208 - sharedImage.getHeight() - 25) / 2 + sharedImage.getHeight() + 24, 0, 273, -1);

                AppController.setSoftKeys(132, 133);
                break;
            }
            case 66:
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                BackgroundPainter.paint(g, 382, 208, 0, 0);

                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                g.drawImage(loadedImage, (176 - loadedWidth) / 2, (208 - loadedHeight - 25) / 2, 0);

                // paint overlay onto scene
                OverlayPanel.paintDialog(g);

                AppController.setSoftKeys(132, 133);
                break;
            }
            // Mail form: the same layout as state 58 with narrower boxes, text two pixels further
            // in, and the third box two pixels lower.
            case 67:
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);

                // draw the background borders
                DrawUtil.drawSprite(69, 0, 0, 0, 0);
                DrawUtil.drawSprite(155, 87, 141, 0, 0);

                BackgroundPainter.paint(g, 382, 208, 0, 0);

                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                // the three entry fields
                g.setColor(230, 206, 150);
                g.fillRect(20, 38, 136, 20);
                DrawUtil.drawText(g, 1, "" + firstEntry, 22, 40, 0, 4, -1);
                g.fillRect(20, 92, 136, 20);
                DrawUtil.drawText(g, 1, "" + secondEntry, 22, 94, 0, 4, -1);
                g.fillRect(20, 146, 136, 20);
                DrawUtil.drawText(g, 1, "" + thirdEntry, 22, 148, 0, 4, -1);

                DrawUtil.drawText(g, 0, "" + AppController.strings[171], 88, 24, 0, 273, -1);
                DrawUtil.drawText(g, 0, "" + AppController.strings[172], 88, 78, 0, 273, -1);
                DrawUtil.drawText(g, 0, "" + AppController.strings[173], 88, 132, 0, 273, -1);

                if (AppController.language == 1)
                {
                    DrawUtil.drawText(g, 1, "" + AppController.strings[185], 79, 169, 0, 261, -1);
                }
                else
                {
                    DrawUtil.drawText(g, 1, "" + AppController.strings[185], 88, 169, 0, 261, -1);
                }

                // the arrow position depends on the language
                if (AppController.language == 0)
                {
                    DrawUtil.drawSprite(139, 61, 181, 0, 0);
                }

                if (AppController.language == 1)
                {
                    DrawUtil.drawSprite(139, 136, 181, 0, 0);
                }

                if (AppController.language == 2)
                {
                    DrawUtil.drawSprite(139, 62, 181, 0, 0);
                }

                if (AppController.language == 3)
                {
                    DrawUtil.drawSprite(139, 67, 181, 0, 0);
                }

                if (AppController.language == 4)
                {
                    DrawUtil.drawSprite(139, 54, 181, 0, 0);
                }

                if (AppController.language == 5)
                {
                    DrawUtil.drawSprite(139, 59, 181, 0, 0);
                }

                // caret: under the last character while it can still change, else after the text
                g.setColor(0, 0, 0);
                if (lastCharWidth != 0 && lastKey != -1)
                {
                    g.drawLine(22 + textWidth - lastCharWidth - 2, 55 + caretRowY, 22 + textWidth - 2, 104 + caretRowY - 49);
                    g.drawLine(22 + textWidth - lastCharWidth - 2, 56 + caretRowY, 22 + textWidth - 2, 104 + caretRowY - 48);
                }
                else
                {
                    g.fillRect(22 + textWidth - 2, 55 + caretRowY, 10, 2);
                }

                if (firstEntryRaw.length() > 0 && thirdEntryRaw.length() > 6 && secondEntryRaw.length() > 6)
                {
                    AppController.setSoftKeys(132, 133);
                }
                else
                {
                    AppController.setSoftKeys(-1, 133);
                }
                break;
            }
            // Mail result: two lines on success, one on failure, chosen by uploadSucceeded.
            case 68:
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 188);

                DrawUtil.drawSprite(69, 0, 0, 0, 0);
                DrawUtil.drawSprite(155, 87, 141, 0, 0);

                BackgroundPainter.paint(g, 382, 208, 0, 0);

                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                if (uploadSucceeded)
                {
                    // the mail was sent successfully
                    DrawUtil.drawText(g, 1, "" + AppController.strings[174], 88, 84, 0, 273, -1);
                    DrawUtil.drawText(g, 1, "" + AppController.strings[175], 88, 104, 0, 273, -1);
                }
                else
                {
                    // sending failed
                    DrawUtil.drawText(g, 1, "" + AppController.strings[176], 88, 104, 0, 273, -1);
                }
                AppController.setSoftKeys(132, -1);
                break;
            }
            // Snapshot failure or timeout screen over the snapshot.
            case 69:
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 188);

                BackgroundPainter.paint(g, 382, 208, 0, 0);

                for (int i = 0; i < 176; i += 37)
                {
                    DrawUtil.drawSprite(17, i, 183, 0, 0);
                }

                g.drawImage(loadedImage, (176 - loadedWidth) / 2, (208 - loadedHeight - 25) / 2, 0);
                DrawUtil.drawText(g, 1, "" + AppController.strings[100], 88, 104, 0, 273, -1);

                AppController.setSoftKeys(132, -1);
                break;
            }
        } // end switch
    } // end paintState()

    /**
     * Handle a key for the text entry fields: multi-tap letters, backspace and field switching.
     */
    public static void handleKey(int key)
    {
        // Digit keys type into the active field by multi-tap; -3, 2 or -8 delete; -1 or 1 and -2
        // or 6 move between fields; other keys close the cycle. Then the caret widths are
        // recomputed for the active field.
        long timeGap = 0;

        // a pause ends the multi-tap cycle
        timeGap = System.currentTimeMillis() - lastKeyTime;
        // A pause of two seconds or more closes the cycle here too.
        if (timeGap >= 2000L)
        {
            lastKey = -1;
        }

        lastKeyTime = System.currentTimeMillis();
        char chr;

        // for computing textWidth
        int totalWidth = 0;
        // key is a character code; '0' to '9' pick the keypadLetters set of that digit.
        if (key >= '0' && key <= '9')
        {
            if (activeField == 0)
            {
                for (int i = 0; i <= firstEntry.length() - 1; i++)
                {
                    chr = firstEntry.charAt(i);

                    if (chr != '@' && chr != '#' && chr != '$' && chr != '%' && chr != ' ')
                    {
                        DrawUtil.glyphIndex(chr);
                    }
                }

                // A new digit starts a cycle at its first character. Example: pressing 2 types A;
                // pressing 2 again turns it into B, then C, then 2, then back to A.
                if (lastKey != key)
                {
                    currentKeyChars = keypadLetters[Math.abs(key - '0')];

                    keyCycleIndex = 0;

                    // Below the visible limit the character goes into both buffers; at the limit
                    // the visible buffer drops its first character so the view scrolls, while the
                    // raw text grows to at most 50.
                    if (firstEntry.length() < maxEntryLength)
                    {
                        firstEntry.append(currentKeyChars.charAt(keyCycleIndex));
                        firstEntryRaw.append(currentKeyChars.charAt(keyCycleIndex));
                    }
                    else if (firstEntry.length() == maxEntryLength && firstEntryRaw.length() < 50)
                    {
                        firstEntry.deleteCharAt(0);
                        firstEntry.append(currentKeyChars.charAt(keyCycleIndex));
                        firstEntryRaw.append(currentKeyChars.charAt(keyCycleIndex));
                    }
                    else
                    {
                        // Nothing was added, so no cycle opens to change an earlier character.
                        key = -1;
                    }
                }
                else
                {
                    // Same digit: advance through its characters, wrapping to 0, and replace the
                    // last character in both buffers.
                    keyCycleIndex++;

                    if (currentKeyChars.length() <= keyCycleIndex)
                    {
                        keyCycleIndex = 0;
                    }

                    firstEntry.deleteCharAt(firstEntry.length() - 1);
                    firstEntry.append(currentKeyChars.charAt(keyCycleIndex));
                    firstEntryRaw.deleteCharAt(firstEntryRaw.length() - 1);
                    firstEntryRaw.append(currentKeyChars.charAt(keyCycleIndex));
                }
            }
            else if (activeField == 1)
            {
                for (int i = 0; i <= secondEntry.length() - 1; i++)
                {
                    if ((chr = secondEntry.charAt(i)) != '@' && chr != '#' && chr != '$' && chr != '%' && chr != ' ')
                    {
                        DrawUtil.glyphIndex(chr);
                    }
                }

                if (lastKey != key)
                {
                    currentKeyChars = keypadLetters[Math.abs(key - '0')];

                    keyCycleIndex = 0;

                    // The second field scrolls the same way as the first; its raw text has no
                    // 50-character cap.
                    if (secondEntry.length() < maxEntryLength)
                    {
                        secondEntry.append(currentKeyChars.charAt(keyCycleIndex));
                        secondEntryRaw.append(currentKeyChars.charAt(keyCycleIndex));
                    }
                    else if (secondEntry.length() == maxEntryLength)
                    {
                        secondEntry.deleteCharAt(0);
                        secondEntry.append(currentKeyChars.charAt(keyCycleIndex));
                        secondEntryRaw.append(currentKeyChars.charAt(keyCycleIndex));
                    }
                }
                else
                {
                    keyCycleIndex++;

                    if (currentKeyChars.length() <= keyCycleIndex)
                    {
                        keyCycleIndex = 0;
                    }

                    secondEntry.deleteCharAt(secondEntry.length() - 1);
                    secondEntry.append(currentKeyChars.charAt(keyCycleIndex));
                    secondEntryRaw.deleteCharAt(secondEntryRaw.length() - 1);
                    secondEntryRaw.append(currentKeyChars.charAt(keyCycleIndex));
                }
            }
            else if (activeField == 2)
            {
                for (int pos = 0; pos <= thirdEntry.length() - 1; pos++)
                {
                    chr = thirdEntry.charAt(pos);

                    if (chr != '@' && chr != '#' && chr != '$' && chr != '%' && chr != ' ')
                    {
                        DrawUtil.glyphIndex(chr);
                    }
                }

                if (lastKey != key)
                {
                    currentKeyChars = keypadLetters[Math.abs(key - '0')];

                    keyCycleIndex = 0;

                    if (thirdEntry.length() < maxEntryLength)
                    {
                        thirdEntry.append(currentKeyChars.charAt(keyCycleIndex));
                        thirdEntryRaw.append(currentKeyChars.charAt(keyCycleIndex));
                    }
                    else if (thirdEntry.length() == maxEntryLength)
                    {
                        thirdEntry.deleteCharAt(0);
                        thirdEntry.append(currentKeyChars.charAt(keyCycleIndex));
                        thirdEntryRaw.append(currentKeyChars.charAt(keyCycleIndex));
                    }
                }
                else
                {
                    keyCycleIndex++;

                    if (currentKeyChars.length() <= keyCycleIndex)
                    {
                        keyCycleIndex = 0;
                    }

                    thirdEntry.deleteCharAt(thirdEntry.length() - 1);
                    thirdEntry.append(currentKeyChars.charAt(keyCycleIndex));
                    thirdEntryRaw.deleteCharAt(thirdEntryRaw.length() - 1);
                    thirdEntryRaw.append(currentKeyChars.charAt(keyCycleIndex));
                }
            }
            // Recording the key keeps the cycle open for the next press; if the first field was
            // full, key is -1 here, so no cycle opens.
            lastKey = key;
        }
        else if (key == -3 || key == 2 || key == -8)
        {
            // backspace
            if (activeField == 0)
            {
                // Backspace removes the last character of both buffers; if the raw text is still
                // as long as the window was, the window is refilled from its tail. Example: raw
                // ABCDEFGHIJKL, visible CDEFGHIJKL; afterwards raw has 11 ≥ 10, so visible becomes
                // BCDEFGHIJK.
                if (firstEntry.length() > 0)
                {
                    try
                    {
                        savedLength = firstEntry.length();
                        firstEntry.deleteCharAt(firstEntry.length() - 1);
                        firstEntryRaw.deleteCharAt(firstEntryRaw.length() - 1);

                        if (firstEntryRaw.length() >= savedLength)
                        {
                            firstEntry = new StringBuffer(firstEntryRaw.toString());
                            firstEntry.delete(0, firstEntry.length() - savedLength);
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            else if (activeField == 1)
            {
                if (secondEntry.length() > 0)
                {
                    try
                    {
                        savedLength = secondEntry.length();
                        secondEntry.deleteCharAt(secondEntry.length() - 1);
                        secondEntryRaw.deleteCharAt(secondEntryRaw.length() - 1);

                        if (secondEntryRaw.length() >= savedLength)
                        {
                            secondEntry = new StringBuffer(secondEntryRaw.toString());
                            secondEntry.delete(0, secondEntry.length() - savedLength);
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            else if (activeField == 2)
            {
                if (thirdEntry.length() > 0)
                {
                    try
                    {
                        savedLength = thirdEntry.length();
                        thirdEntry.deleteCharAt(thirdEntry.length() - 1);
                        thirdEntryRaw.deleteCharAt(thirdEntryRaw.length() - 1);

                        if (thirdEntryRaw.length() >= savedLength)
                        {
                            thirdEntry = new StringBuffer(thirdEntryRaw.toString());
                            thirdEntry.delete(0, thirdEntry.length() - savedLength);
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
            // The backspace code matches no digit, so the next digit starts a new character.
            lastKey = key;
        }
        else if (key == -1 || key == 1)
        {
            // previous field
            if (activeField <= 0)
            {
                // Wraps from field 0 to field 2.
                activeField = 2;
            }
            else
            {
                activeField--;
            }

            // Switching fields closes the cycle, so the next digit adds to the new field.
            lastKey = -1;
        }
        else if (key == -2 || key == 6)
        {
            // next field
            if (activeField >= 2)
            {
                activeField = 0;
            }
            else
            {
                activeField++;
            }
            lastKey = -1;
        }
        else
        {
            // Any other key closes the cycle.
            lastKey = -1;
        }

        // Recomputes textWidth from every visible character and lastCharWidth from the last one:
        // '@', '#', '$' and '%' use DrawUtil.symbolWidths plus 2, a space counts 4, and others
        // their glyph width in font 1. Example: "A@" measures A's width plus symbolWidths[0] + 2.
        if (activeField == 0)
        {
            caretRowY = 0;
            // Reset first, so an empty field leaves lastCharWidth 0 and the caret draws as a
            // block.
            lastCharWidth = 0;

            for (int l = 0; l <= firstEntry.length() - 1; l++)
            {
                if ((chr = firstEntry.charAt(l)) == '@')
                {
                    totalWidth = totalWidth + DrawUtil.symbolWidths[0] + 2;
                }
                else if (chr == '#')
                {
                    totalWidth = totalWidth + DrawUtil.symbolWidths[1] + 2;
                }
                else if (chr == '$')
                {
                    totalWidth = totalWidth + DrawUtil.symbolWidths[2] + 2;
                }
                else if (chr == '%')
                {
                    totalWidth = totalWidth + DrawUtil.symbolWidths[3] + 2;
                }
                else if (chr == ' ')
                {
                    totalWidth = totalWidth + 4;
                }
                else
                {
                    // glyphIndex is masked to 0..255 before indexing glyphWidths[1].
                    int glyph = DrawUtil.glyphIndex(chr) & 0xff;

                    totalWidth = totalWidth + DrawUtil.glyphWidths[1][glyph][1];
                }
            }

            textWidth = totalWidth;
            if (firstEntry.length() > 0)
            {
                if (firstEntry.charAt(firstEntry.length() - 1) == '@')
                {
                    lastCharWidth = DrawUtil.symbolWidths[0] + 2;
                }
                else if (firstEntry.charAt(firstEntry.length() - 1) == '#')
                {
                    lastCharWidth = DrawUtil.symbolWidths[1] + 2;
                }
                else if (firstEntry.charAt(firstEntry.length() - 1) == '$')
                {
                    lastCharWidth = DrawUtil.symbolWidths[2] + 2;
                }
                else if (firstEntry.charAt(firstEntry.length() - 1) == '%')
                {
                    lastCharWidth = DrawUtil.symbolWidths[3] + 2;
                }
                else if (firstEntry.charAt(firstEntry.length() - 1) == ' ')
                {
                    lastCharWidth = 4;
                }
                else
                {
                    int glyph = DrawUtil.glyphIndex(firstEntry.charAt(firstEntry.length() - 1)) & 0xff;

                    lastCharWidth = DrawUtil.glyphWidths[1][glyph][1];
                }
            }
        }
        else if (activeField == 1)
        {
            // The second field's caret sits 54 pixels lower; widths are measured as for the first.
            caretRowY = 54;
            lastCharWidth = 0;

            for (int l = 0; l <= secondEntry.length() - 1; l++)
            {
                if ((chr = secondEntry.charAt(l)) == '@')
                {
                    totalWidth = totalWidth + DrawUtil.symbolWidths[0] + 2;
                }
                else if (chr == '#')
                {
                    totalWidth = totalWidth + DrawUtil.symbolWidths[1] + 2;
                }
                else if (chr == '$')
                {
                    totalWidth = totalWidth + DrawUtil.symbolWidths[2] + 2;
                }
                else if (chr == '%')
                {
                    totalWidth = totalWidth + DrawUtil.symbolWidths[3] + 2;
                }
                else if (chr == ' ')
                {
                    totalWidth = totalWidth + 4;
                }
                else
                {
                    int glyph = DrawUtil.glyphIndex(chr) & 0xff;

                    totalWidth = totalWidth + DrawUtil.glyphWidths[1][glyph][1];
                }
            }

            textWidth = totalWidth;
            if (secondEntry.length() > 0)
            {
                if (secondEntry.charAt(secondEntry.length() - 1) == '@')
                {
                    lastCharWidth = DrawUtil.symbolWidths[0] + 2;
                }
                else if (secondEntry.charAt(secondEntry.length() - 1) == '#')
                {
                    lastCharWidth = DrawUtil.symbolWidths[1] + 2;
                }
                else if (secondEntry.charAt(secondEntry.length() - 1) == '$')
                {
                    lastCharWidth = DrawUtil.symbolWidths[2] + 2;
                }
                else if (secondEntry.charAt(secondEntry.length() - 1) == '%')
                {
                    lastCharWidth = DrawUtil.symbolWidths[3] + 2;
                }
                else if (secondEntry.charAt(secondEntry.length() - 1) == ' ')
                {
                    lastCharWidth = 4;
                }
                else
                {
                    int glyph = DrawUtil.glyphIndex(secondEntry.charAt(secondEntry.length() - 1)) & 0xff;

                    lastCharWidth = DrawUtil.glyphWidths[1][glyph][1];
                }
            }
        }
        else if (activeField == 2)
        {
            // The third field's caret sits 106 pixels lower.
            caretRowY = 106;
            lastCharWidth = 0;

            for (int l = 0; l <= thirdEntry.length() - 1; l++)
            {
                if ((chr = thirdEntry.charAt(l)) == '@')
                {
                    totalWidth = totalWidth + DrawUtil.symbolWidths[0] + 2;
                }
                else if (chr == '#')
                {
                    totalWidth = totalWidth + DrawUtil.symbolWidths[1] + 2;
                }
                else if (chr == '$')
                {
                    totalWidth = totalWidth + DrawUtil.symbolWidths[2] + 2;
                }
                else if (chr == '%')
                {
                    totalWidth = totalWidth + DrawUtil.symbolWidths[3] + 2;
                }
                else if (chr == ' ')
                {
                    totalWidth = totalWidth + 4;
                }
                else
                {
                    int glyph = DrawUtil.glyphIndex(chr) & 0xff;

                    totalWidth = totalWidth + DrawUtil.glyphWidths[1][glyph][1];
                }
            }
            textWidth = totalWidth;
            if (thirdEntry.length() > 0)
            {
                if (thirdEntry.charAt(thirdEntry.length() - 1) == '@')
                {
                    lastCharWidth = DrawUtil.symbolWidths[0] + 2;
                }
                else if (thirdEntry.charAt(thirdEntry.length() - 1) == '#')
                {
                    lastCharWidth = DrawUtil.symbolWidths[1] + 2;
                }
                else if (thirdEntry.charAt(thirdEntry.length() - 1) == '$')
                {
                    lastCharWidth = DrawUtil.symbolWidths[2] + 2;
                }
                else if (thirdEntry.charAt(thirdEntry.length() - 1) == '%')
                {
                    lastCharWidth = DrawUtil.symbolWidths[3] + 2;
                }
                else if (thirdEntry.charAt(thirdEntry.length() - 1) == ' ')
                {
                    lastCharWidth = 4;
                }
                else
                {
                    int glyph = DrawUtil.glyphIndex(thirdEntry.charAt(thirdEntry.length() - 1)) & 0xff;

                    lastCharWidth = DrawUtil.glyphWidths[1][glyph][1];
                }
            }
        }
    }

    /*##############################################################################
      ###################### P A I N T -- H E L P E R S ***************************
      #############################################################################*/
    /**
     * Re-render the sketch. The sketch image is kept around for performance.
     *
     * @param clear Erase the sketch and redraw every segment when true, else draw only the newest segment.
     */
    private static void redrawSketch(boolean clear)
    {
        // colorCheck starts at -1, which no palette index equals, so the color is set before the
        // first line and then only when the index changes.
        byte colorCheck = -1;
        int start;

        if (clear)
        {
            // clear sketch
            sketchGraphics.setColor(0);
            sketchGraphics.fillRect(0, 0, 136, 165);
            DrawUtil.drawGradient(sketchGraphics, 0, 0, 136, 165, 223, 216, 201, 171, 155, 137, 26);
        }

        if (PathHistory.lastIndex > 0)
        {
            // redraw line segments
            start = clear ? 1 : PathHistory.lastIndex;

            // Segment i runs from point i-1 to point i in pointColors[i]. A full redraw starts at
            // 1; otherwise only the segment ending at lastIndex is drawn again, which also covers
            // a segment that has just grown.
            for (int i = start; i <= PathHistory.lastIndex; i++)
            {
                if (colorCheck != pointColors[i])
                {
                    colorCheck = pointColors[i];
                    sketchGraphics.setColor(palette[colorCheck]);
                }
                sketchGraphics.drawLine(PathHistory.xs[i], PathHistory.ys[i], PathHistory.xs[i - 1], PathHistory.ys[i - 1]);
            }
        }
        else if (!sketchEmpty)
        {
            // if nothing has been drawn, we at least draw a single dot
            sketchGraphics.setColor(palette[0]);
            // The lone dot uses palette color 0 whatever the pen color.
            sketchGraphics.fillRect(PathHistory.xs[0], PathHistory.ys[0], 1, 1);
        }
    }

    /**
     * Draw a sketch thumbnail into the sketch slot's thumbnail image.
     */
    private static void renderThumbnail(int slot)
    {
        // Same color caching as redrawSketch.
        byte colorCheck = -1;

        // Created once per slot and redrawn in place on later calls.
        if (slotThumbnails[slot] == null)
        {
            slotThumbnails[slot] = Image.createImage(56, 70);
        }

        Graphics g = slotThumbnails[slot].getGraphics();

        // clear with black
        g.setColor(0);
        g.fillRect(0, 0, 56, 70);

        // clear sketch
        DrawUtil.drawGradient(g, 0, 0, 56, 70, 223, 216, 201, 171, 155, 137, 26);

        // Points are scaled from 136 by 165 to 56 by 70. Example: (68, 82) maps to (28, 34). A
        // slot with last index 0 shows only the background.
        for (int i = 1; i <= slotLengths[slot]; i++)
        {
            if (colorCheck != slotColors[slot][i])
            {
                colorCheck = slotColors[slot][i];
                g.setColor(palette[colorCheck]);
            }

            // draw a scaled-down version of the segment
            g.drawLine(slotXs[slot][i] * 56 / 136, slotYs[slot][i] * 70 / 165, slotXs[slot][i - 1] * 56 / 136, slotYs[slot][i - 1] * 70 / 165);
        }
    }

    /**
     * Draw the two knob sprites, rotated by the wobble angles.
     */
    private static void drawCursor(Graphics g, int shakeX, int shakeY)
    {
        // Each knob sits on a circle of radius 7 around its base point: x from sineTable a quarter
        // turn on, y from sineTable at the angle. The shift by 16 means a table value of 65536
        // moves 7 pixels; angles reach 511, so the table needs 640 entries.
        g.setColor(0);

        DrawUtil.drawSprite(21, 13 + shakeX + (DrawUtil.sineTable[128 + wobbleX] * 7 >> 16), 197 + (DrawUtil.sineTable[wobbleX] * 7 >> 16), 0, 0);
        DrawUtil.drawSprite(21, 163 + shakeY + (DrawUtil.sineTable[128 + wobbleY] * 7 >> 16), 197 + (DrawUtil.sineTable[wobbleY] * 7 >> 16), 0, 0);
    }

    /**
     * Draw the bar showing how many path points are left.
     */
    private static void drawProgressBar(Graphics g)
    {
        int size;

        // The bar shrinks as points are used. Example: lastIndex 0 gives 88 * 399 / 400 = 87, 199
        // gives 44, and 399 gives 0.
        size = 88 * (400 - PathHistory.lastIndex - 1) / 400;
        g.setColor(0);
        g.fillRect(44, 194, 88, 6);
        DrawUtil.drawGradient(g, 44, 194, size, 6, 0xFF, 0xFF, 0, 0x40, 0x40, 0x00, 6);
        g.setColor(0);
        // A black then a white outline surround the 88 by 6 bar.
        g.drawRect(43, 193, 88 + 1, 6 + 1);

        g.setColor(16777215);
        g.drawRect(42, 192, 88 + 3, 6 + 3);

        // flash a two-line message once the path is full
        if (PathHistory.lastIndex >= 399 && (AppController.animTick & 3) > 0)
        {
            // Shown on three frames out of four, whenever animTick & 3 is 1, 2 or 3.
            DrawUtil.drawText(g, 1, AppController.strings[167], 88, 18, 0, 261, -1);
            DrawUtil.drawText(g, 1, AppController.strings[168], 88, 18 + DrawUtil.fontHeights[1], 0, 261, -1);
        }
    }
} // end class
