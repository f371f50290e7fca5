/*
 * Runs a sketching screen and its slot, replay, photo and e-mail upload screens as one static
 * state machine keyed on ScreenManager.state. enterState prepares a screen, update reads keys and
 * changes screens each frame, and paint draws whichever screen is current. The drawing in progress
 * lives in Points.xs, Points.ys and pointColors, with Points.count as the index of the last
 * vertex, and is drawn into the off-screen canvasImage. Saved drawings sit in the slot arrays,
 * filled by loadSlots from a resource and copied back by saveSlot. The upload screens gather three
 * text fields through keyPressed multi-tap entry, check them, then pass a photo to
 * imageUploadManager or post a pipe-separated mail request over HttpConnection.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so each screen shares one working sketch, one set of slots and one set
 * of text fields; update and paint read fields that enterState set for the same state, such as
 * canvasGraphics, which state 50 creates.
 */
public final class SketchEngine {

    //-----------------------------------------------------------------------
    //-- Static Member Variables

    // Sketch
    public static byte[] pointColors = new byte[400];
    /**
     * Pen colours by index; penColor and each pointColors entry (one colour byte per vertex, up to
     * 400) index this array, so they must stay in 0..3.
     */
    public static final int[] PALETTE = {0x000000, 0x4040FF, 0xFF0000, 0x008000};
    /**
     * Colour index given to each new vertex; the tools menu changes it and clearSketch resets it
     * to 0.
     */
    public static byte penColor;
    /**
     * True while the cursor roams before a first vertex is placed; moveCursor records no points
     * while it holds, and paint draws the cursor box white instead of grey.
     */
    public static boolean atStart;
    /**
     * Direction mask of the segment being extended: 1 right, 2 left, 8 down, 4 up, ORed for
     * diagonals. A move whose mask differs from it starts a new vertex.
     */
    public static byte lastDir;
    /**
     * Freeform mode's running direction mask; it keeps moving the cursor each frame with no key
     * held, and it selects the row of DIRECTION_TABLE.
     */
    public static byte currentDir;
    /**
     * Opened only for the mail request in state 67 and closed in that block's finally clause.
     */
    public static HttpConnection connection = null; // Variable for HTTPConnection
    /**
     * Set to 408 when the mail request is cancelled, so a cancel takes the same non-200 failure
     * path as a server error.
     */
    public static int responseCode = -1; // Variable for response from server
    /**
     * Cursor position in canvas coordinates, kept within 0..295 and 0..353; paint adds 28 to both
     * to place it on screen.
     */
    public static short cursorX, cursorY;
    /**
     * Pixels the cursor moves per frame. Default mode steps it 3, 6, 9, 12; freeform mode moves it
     * by one between 0 and 12.
     */
    public static byte speed;
    /**
     * Frames moved in an unchanged direction in default mode; every fifth one adds 3 to speed.
     */
    public static short steps;          // To assist acceleration
    /**
     * Frames left of the shake after a clear; update ignores input and paint jitters the view
     * while it is above 0.
     */
    public static byte shakeTimer;     // When resetting

    // Sketch - Redesign Canvas
    public static Image canvasImage;
    /**
     * Graphics for canvasImage, the 296 by 354 off-screen drawing; state 50 creates both once and
     * later visits reuse them.
     */
    public static Graphics canvasGraphics;
    /**
     * Vertex the replay animation is drawing from; replay is finished when it equals Points.count.
     */
    public static int animIndex;
    /**
     * Steps in the segment being replayed: its y extent when the segment is vertical, otherwise
     * its x extent.
     */
    public static int segLength;
    /**
     * Steps of the current replay segment not yet drawn; it counts down to 0, then the next
     * segment is set up.
     */
    public static int segRemaining;
    /**
     * Point where the last replay line ended; the next partial line starts here so the strokes
     * join.
     */
    public static int lastX;
    /**
     * Y half of the replay end point; see lastX.
     */
    public static int lastY;
    /**
     * Full x change of the replay segment; paint scales it by the steps drawn over segLength to
     * find each partial end point.
     */
    public static int stepDx;
    /**
     * Full y change of the replay segment, used like stepDx.
     */
    public static int stepDy;
    /**
     * paint spends this many steps per frame and carries any left over into the next segment.
     */
    public static int animSpeed;      // 0=Pause; 2=Normal; 8=FastForward

    // Slots
    public static int slotCount;
    /**
     * One thumbnail per slot, created on first use by renderSlotThumb and redrawn in place
     * afterwards.
     */
    public static Image[] slotThumbs;
    /**
     * Saved vertex x per slot, 400 per slot like the working arrays; slotYs and slotColors line up
     * index for index.
     */
    public static short[][] slotXs;
    /**
     * Saved vertex y per slot; loadSlots doubles the stored value.
     */
    public static short[][] slotYs;
    /**
     * Colour index per saved vertex; the line ending at vertex i uses entry i.
     */
    public static byte[][] slotColors;
    /**
     * Index of each slot's last vertex, not a count: length n means vertices 0..n hold data, and 0
     * is treated as an empty slot.
     */
    public static short[] slotLengths;
    /**
     * Wraps with modulo slotCount when the slot picker moves left or right.
     */
    public static int currentSlot;   // What we're editing/selecting

    // Upload
    public static Image photoImage;
    /**
     * Size of the captured photo; the preview screens centre photoImage with it.
     */
    public static int photoWidth;
    public static int photoHeight;
    public static int photoDrawWidth;
    public static int photoDrawHeight;
    /**
     * Captured camera bytes; state 64 hands them to imageUploadManager and clears the field, and a
     * retake or cancel also drops them.
     */
    public static byte[] photoBytes;
    /**
     * Set from texts[98] when capture or decoding fails; state 63 draws it.
     */
    public static String errorText;

    // Misc
    public static int panX;
    /**
     * panX and panY are phases in 0..511 into Renderer.sineTable; every move step adds or
     * subtracts 25 modulo 512, and drawGrid turns them into small sprite offsets.
     */
    public static int panY;
    /**
     * Freeform steering: the row is currentDir, the column the key pressed, in order of keys 3, 2,
     * 0, 1, 11, 9, 14, 13, and the entry becomes the new mask. Rows 3 and 7 are null; no entry is
     * 3 or 7 and clearing bits cannot make one, so currentDir never reaches them.
     */
    public static final byte[][] DIRECTION_TABLE = {
        {1, 2, 4, 8, 5, 6, 9, 10}, {1, 0, 5, 9, 5, 5, 9, 9}, {0, 2, 6, 10, 6, 6, 10, 10}, null,
        {5, 6, 4, 0, 5, 6, 5, 6}, {1, 4, 4, 1, 5, 4, 1, 0}, {4, 2, 4, 2, 4, 6, 0, 2}, null,
        {9, 10, 0, 8, 9, 10, 9, 10}, {1, 8, 1, 8, 1, 0, 9, 8}, {8, 2, 2, 8, 0, 2, 8, 10}};
    /**
     * Changed from the tools menu, which also sets speed to 0.
     */
    public static int mode;          // 0 = default mode, 1 = freeform mode
    /**
     * Overlay inside the current screen, 0 meaning none. The drawing screen uses 2 for the tools
     * menu and 3, 4 and 5 for dialogs; the slot picker uses 1; replay uses 6 for pause. While it
     * is non-zero the overlay takes the input.
     */
    public static int state;
    /**
     * One font height less 2; used as row spacing when centring the tools menu and as the colour
     * swatch's vertical offset.
     */
    public static final int labelOffset;
    /**
     * Option rows for the slot picker's action menu, passed to OptionMenu.open by drawButtons;
     * index 0 edits, 1 replays and 2 starts upload.
     */
    public static final short[][] MENU_ACTIONS;
    /**
     * Option rows for the drawing screen's tools menu; update treats row 1 as the pen colour and
     * row 2 as the mode.
     */
    public static final short[][] MENU_TOOLS;

    // Encoded upload image
    public static byte[] rgbaData;
    /**
     * Image rebuilt in state 55 from rgbaData, the thumbnail's pixels at 4 bytes each with the
     * lowest byte first; states 55 to 57 draw it.
     */
    public static Image uploadImage;
    /**
     * Set when an upload starts; states 55 and 64 give up once 300000 ms (five minutes) have
     * passed.
     */
    public static long startTime;
    /**
     * Value of the Sketch-Upload application property; "OFF" hides the last row of the slot action
     * menu.
     */
    public static String uploadProperty;
    /**
     * State 64 moves on once this is non-null and imageUploadManager.finished is set; state 65
     * draws it.
     */
    public static Image uploadedImage;

    // Text entry
    public static StringBuffer field1Text;
    /**
     * field1Text to field3Text hold only the visible tail of each field, at most maxVisible
     * characters, dropping from the front as it scrolls.
     */
    public static StringBuffer field2Text;
    public static StringBuffer field3Text;
    /**
     * field1Raw to field3Raw hold the full text of each field; validation and the mail body read
     * these, not the visible buffers.
     */
    public static StringBuffer field1Raw;
    public static StringBuffer field2Raw;
    public static StringBuffer field3Raw;
    /**
     * Characters the last digit key cycles through, taken from KEY_MAP.
     */
    public static String keyChars;
    /**
     * Visible length before a delete; keyPressed sets it just before use, so its start value of 10
     * is never read.
     */
    public static int prevLength;
    public static int maxVisible;
    /**
     * Field receiving keys, 0..2, cycled forward and back with wrap-around.
     */
    public static int activeField;
    /**
     * Width of the last visible character; while it is non-zero and a multi-tap cycle is open,
     * paint underlines that character instead of drawing a caret bar.
     */
    public static int caretWidth;
    /**
     * Pixel width of the active field's visible text, so the caret sits just after it.
     */
    public static int caretX;
    /**
     * Vertical offset of the active field: 0, 74 or 148.
     */
    public static int caretY;
    /**
     * Digit key of the open multi-tap cycle; a repeat press of it replaces the last character. -1
     * closes the cycle so the next digit appends.
     */
    public static int lastKey;
    public static int keyCharIndex;
    /**
     * Index is the digit pressed; repeated presses walk its string, so key 2 gives A, B, C, 2 and
     * then wraps to A.
     */
    public static String[] KEY_MAP;
    /**
     * Time of the last key; update closes the multi-tap cycle 1000 ms after it.
     */
    public static long lastKeyTime;
    /**
     * Cleared when the mail post fails; state 68 shows texts[176] instead of the success lines.
     */
    public static boolean uploadOk;
    /**
     * Set by the checks in states 58 and 67; once set it stays set until state 59 is left, so that
     * check fails.
     */
    public static boolean invalidInput;
    /**
     * hasAt1 and hasDot1 record '@' and '.' in field 2; hasAt2 and hasDot2 record them in field 3.
     * All four are reset after each check.
     */
    public static boolean hasAt1;
    public static boolean hasDot1;
    public static boolean hasAt2;
    public static boolean hasDot2;
    /**
     * Set by key 6 during an upload, or by a timeout; the mail request skips its write when it is
     * set.
     */
    public static boolean cancelled;
    /**
     * This class only clears it; state 55 reaches its success screen only when it is true and
     * NetState.status is 5.
     */
    public static boolean mailSent;
    /**
     * Screen that state 59 returns to, either 58 or 67.
     */
    public static int returnScreen;

    static {
        // Default slot count, also kept if the property below is missing or not a number.
        slotCount = 8;
        slotThumbs = new Image[400];
        try {
            // getAppProperty gives null when the property is absent, and parseInt(null) throws, so
            // both cases land in the catch.
            slotCount = Integer.parseInt(((MIDlet) EtchASketch.instance).getAppProperty("EAS-NumSlots"));
        } catch (Exception e) {
            slotCount = 8;
        }
        // Allocated only after slotCount is known, with 400 vertices per slot to match
        // pointColors.
        slotXs = new short[slotCount][400];
        slotYs = new short[slotCount][400];
        slotColors = new byte[slotCount][400];
        slotLengths = new short[slotCount];
        mode = 0;
        // A static final set in the initializer, so Renderer.fontHeights must already hold values
        // when this class loads.
        labelOffset = Renderer.fontHeights[0] - 2;
        MENU_ACTIONS = new short[][]{{33}, {34}, {35}};
        MENU_TOOLS = new short[][]{{129}, {36, 36, 36, 36}, {136, 137}, {37}, {34}, {38}, {39}};
        field1Text = new StringBuffer("");
        field2Text = new StringBuffer("");
        field3Text = new StringBuffer("");
        field1Raw = new StringBuffer("");
        field2Raw = new StringBuffer("");
        field3Raw = new StringBuffer("");
        // Overwritten before every read in keyPressed.
        prevLength = 10;
        // Visible characters per field before the text scrolls.
        maxVisible = 16;
        activeField = 0;
        caretWidth = 0;
        caretX = 0;
        caretY = 0;
        lastKey = 0;
        keyCharIndex = 0;
        // Entry 1 holds the punctuation an address needs ('.', '@'), and entry 0 gives space.
        KEY_MAP = new String[]{"0 ", ".@-_#$%1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        lastKeyTime = 0L;
        // Starts true and is set back to true when the mail screen opens.
        uploadOk = true;
        invalidInput = false;
        hasAt1 = false;
        hasDot1 = false;
        hasAt2 = false;
        hasDot2 = false;
        cancelled = false;
        mailSent = false;
        returnScreen = 0;
    }

    /**
     * Runs one-time setup for the screen in ScreenManager.state; states 50 and 60 only prepare or
     * pass through, moving straight on to 52 and 61.
     */
    public static void enterState() {
        switch (ScreenManager.state) {
            case 50:
                // The image keeps its pixels between visits, which is why later paths redraw or
                // clear it before use.
                if (canvasImage == null) {  // Only create image if necessary.
                    canvasImage = Image.createImage(296, 354);
                    canvasGraphics = canvasImage.getGraphics();
                }
                // Entering this way always starts on the first slot with no shake running.
                currentSlot = 0;
                shakeTimer = 0;

                ScreenManager.setState(52);
                return;

            // Editing: loads the current slot into the working polyline, or a blank canvas if the
            // slot is empty.
            case 51:
                // Menu buttons
                Renderer.clearParticles();
                SoftMenu.clear();

                // Sketch variables
                speed = 3;
                steps = 0;
                currentDir = 0;

                // Done
                state = 0;

                // A slot whose last index is 0 counts as empty, so a slot holding one vertex also
                // opens blank.
                Points.count = slotLengths[currentSlot];
                if (Points.count == 0) {
                    clearSketch();
                    penColor = 0;
                    // 148 by 177 is the middle of the 296 by 354 canvas.
                    cursorX = 148;
                    cursorY = 177;
                } else {
                    // Inclusive bound because the length is the last index: length 3 copies
                    // vertices 0 to 3.
                    for (int i = 0; i <= slotLengths[currentSlot]; i++) {
                        Points.xs[i] = slotXs[currentSlot][i];
                        Points.ys[i] = slotYs[currentSlot][i];
                        pointColors[i] = slotColors[currentSlot][i];
                    }
                    // Resumes at the last vertex with its colour; computeDirection restores
                    // lastDir, so moving on in the same direction stretches that segment instead
                    // of adding a vertex.
                    cursorX = Points.xs[Points.count];
                    cursorY = Points.ys[Points.count];
                    penColor = slotColors[currentSlot][Points.count];
                    computeDirection();
                    // A full redraw is needed because canvasImage may still hold another slot's
                    // drawing.
                    redrawSketch(true);
                    atStart = false;
                }

                // Re-silvered
                panY = 384;
                panX = 384;
                return;

            // Slot picker: every thumbnail is redrawn, so a slot just saved shows its new drawing.
            case 52:
                // Reset menu buttons
                SoftMenu.init((byte) 0, true, 0);

                for (int i = 0; i < slotCount; i++) {
                    renderSlotThumb(i);
                }

                state = 0;
                return;

            // Replay: copies the slot and sets up the first segment, from vertex 0 to vertex 1.
            case 53:
                state = 0;

                // Initialize settings to those of current slot
                Points.count = slotLengths[currentSlot];
                for (int i = 0; i <= slotLengths[currentSlot]; i++) {
                    Points.xs[i] = slotXs[currentSlot][i];
                    Points.ys[i] = slotYs[currentSlot][i];
                    pointColors[i] = slotColors[currentSlot][i];
                }

                // Start with a blank canvas
                animIndex = 0;
                // Vertical segments use their y extent, others their x extent: (10,10) to (10,40)
                // gives 30, and (10,10) to (40,40) also gives 30. If count is 0 the paint loop
                // never runs, so these values go unused.
                if (Points.xs[0] == Points.xs[1]) {
                    segLength = Math.abs(Points.ys[0] - Points.ys[1]);
                } else {
                    segLength = Math.abs(Points.xs[0] - Points.xs[1]);
                }
                stepDx = Points.xs[1] - Points.xs[0];
                stepDy = Points.ys[1] - Points.ys[0];
                segRemaining = segLength;
                lastX = Points.xs[0];
                lastY = Points.ys[0];
                animSpeed = 2;

                // The canvas is wiped to the gradient so the replay draws onto a blank sheet.
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, 296, 354);
                Renderer.fillGradient(canvasGraphics, 0, 0, 296, 354, 223, 216, 201, 171, 155, 137, 52);
                return;

            case 54:
                // Impose an autotimeout on confirmation screen
                Dialog.show(120, Backdrop.centerY + Renderer.fontHeights[0] / 2, 0, true, true, 0, 255);
                return;

            // Turns the current thumbnail into bytes: getRGB gives 0xAARRGGBB ints, stored low
            // byte first as blue, green, red, alpha. A 74 by 94 thumbnail gives 6956 ints and
            // 27824 bytes.
            case 55: {
                System.out.println("trace2222222......");
                int width = slotThumbs[currentSlot].getWidth();
                int height = slotThumbs[currentSlot].getHeight();
                int[] pixels = new int[width * height];
                slotThumbs[currentSlot].getRGB(pixels, 0, width, 0, 0, width, height);
                try {
                    rgbaData = new byte[width * height * 4];
                    System.out.println("length in pic_data: " + height);
                    int j = 0;
                    for (int i = 0; i < pixels.length; i++) {
                        int pixel = pixels[i];
                        rgbaData[j] = (byte) (pixel & 0xFF);
                        rgbaData[j + 1] = (byte) ((pixel & 0xFF00) >> 8);
                        rgbaData[j + 2] = (byte) ((pixel & 0xFF0000) >> 16);
                        // The shift sign-extends, but the byte cast keeps only the low 8 bits, so
                        // the alpha byte is kept exactly.
                        rgbaData[j + 3] = (byte) ((pixel & 0xFF000000) >> 24);
                        j += 4;
                    }
                    int[] decoded = new int[width * height];
                    int k = 0;
                    System.out.println("************: " + rgbaData.length);
                    // Masking with 0xFF undoes byte sign extension, so each rebuilt int equals the
                    // original pixel.
                    for (int i = 0; i < rgbaData.length; i += 4) {
                        decoded[k] = (rgbaData[i] & 0xFF) | (rgbaData[i + 1] & 0xFF) << 8
                                | (rgbaData[i + 2] & 0xFF) << 16 | (rgbaData[i + 3] & 0xFF) << 24;
                        k++;
                    }

                    System.out.println("length of p: " + j);
                    // processAlpha is false, so the rebuilt image is opaque.
                    uploadImage = Image.createRGBImage(decoded, width, height, false);
                    System.out.println("length in ModeP: " + rgbaData.length);
                    new EncoderDecoder(rgbaData, width, height);
                } catch (Exception e) { }

                if (uploadImage == null) {
                    System.out.println("***********************************......");
                } else {
                    System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
                }
                System.out.println("trace4444444......");
                return;
            }

            case 60:
                ScreenManager.setState(61);
                return;

            // repaint and serviceRepaints finish drawing the black screen before CameraApp.open is
            // called.
            case 61:
                ((Canvas) Controls.canvas).repaint();
                ((Canvas) Controls.canvas).serviceRepaints();
                CameraApp.open();
                return;

            case 63:
                return;

            // Starts the photo upload, then drops this class's reference to the bytes.
            case 64:
                // Invoke imageUploadManager Now
                System.out.println("ST_P_UPLOADPHOTO-------> invoke imageUploadManager Now**************");
                new imageUploadManager(false, photoBytes);
                photoBytes = null;
                break;

            case 66:
                // Impose an autotimeout on confirmation screen
                Dialog.show(120, 208, 0, true, true, 0, 255);
                return;

            default:
                break;
        }
    }

    /**
     * Empties the polyline and the canvas but leaves the cursor where it is, so the next first
     * vertex is placed at the current spot.
     */
    private static void clearSketch() {
        Points.count = 0;
        lastDir = 0;
        atStart = true;
        penColor = 0;
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 296, 354);
        Renderer.fillGradient(canvasGraphics, 0, 0, 296, 354, 223, 216, 201, 171, 155, 137, 52);
        currentDir = 0;
    }

    /**
     * Runs once per frame: closes an idle multi-tap cycle, handles the generic back key, then
     * applies the current screen's input and transitions.
     */
    public static void update() {
        long clearMs = System.currentTimeMillis() - lastKeyTime;

        // After 1000 ms without a key the cycle closes, but only when the active field has text;
        // with an empty field lastKey stays set and this repaint repeats each frame.
        if (clearMs > 1000L && lastKey != -1) {
            if (field1Text.length() > 0 && activeField == 0 || field2Text.length() > 0 && activeField == 1
                    || field3Text.length() > 0 && activeField == 2) {
                lastKey = -1;
            }
            ((Canvas) Controls.canvas).repaint();
            ((Canvas) Controls.canvas).serviceRepaints();
        }

        // Key 6 closes any open overlay except the pause screen (state 6), outside screens 54, 55
        // and 58, which handle key 6 themselves.
        if (ScreenManager.state != 58
                && ScreenManager.state != 54
                && ScreenManager.state != 55
                && state != 0
                && Controls.isPressed((byte) 6, true)
                && state != 6) {
            state = 0;
        }
        switch (ScreenManager.state) {
            case 50:
                return;

            case 51:
                // To disable all controls when resetting
                if (shakeTimer > 0) {
                    // While the shake runs, every control is ignored.
                    shakeTimer--;
                    return;
                }

                // In case a menu is being displayed...
                if (state != 0) {
                    // While an overlay is open, only it gets input; the return below keeps the
                    // cursor still.
                    OptionMenu.update();
                    switch (state) {
                        // Tools menu: index 3 asks to clear, 4 asks before saving and replaying, 5
                        // saves at once, 6 asks before leaving, and 0 to 2 just close.
                        case 2:
                            if (OptionMenu.selected) {
                                switch (OptionMenu.index) {
                                    case 0:
                                        state = 0;
                                        break;

                                    case 1:
                                    case 2:
                                        state = 0;
                                        break;

                                    case 3:
                                        Dialog.show(134, 208, 0, true, true, 0, 255);
                                        state = 3;
                                        break;

                                    case 4:
                                        Dialog.show(138, 208, 0, true, true, 0, 255);
                                        state = 5;
                                        break;

                                    case 5:
                                        state = 0;
                                        saveSlot();
                                        break;

                                    case 6:
                                        Dialog.show(135, 208, 0, true, true, 0, 255);
                                        state = 4;
                                        break;

                                    default:
                                        break;
                                }
                            }

                            // Colour and mode rows take effect as soon as their value changes,
                            // without needing a selection.
                            if (OptionMenu.changed) {
                                switch (OptionMenu.index) {
                                    case 1: // Change Colour
                                        penColor = OptionMenu.values[OptionMenu.index];
                                        break;

                                    case 2: // Mode
                                        // Speed 0 leaves the cursor standing after a mode switch,
                                        // so freeform starts with no motion.
                                        mode = (OptionMenu.values[OptionMenu.index] == 0) ? 0 : 1;
                                        speed = 0;
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;

                        // Clearing starts a five-frame shake during which input is ignored.
                        case 3: // Clear drawing?
                            Dialog.update();
                            if (Dialog.cancelled) {
                                state = 0;
                            } else if (Dialog.confirmed) {
                                clearSketch();
                                shakeTimer = 5;
                                state = 0;
                            }
                            break;

                        // Leaving to the slot picker: confirm saves first, cancel discards unsaved
                        // changes; both move to state 52.
                        case 4:
                            Dialog.update();

                            if (Dialog.cancelled) {
                                state = 0;
                                ScreenManager.setState(52);
                            } else if (Dialog.confirmed) {
                                saveSlot();
                                state = 0;
                                ScreenManager.setState(52);
                            }
                            break;

                        // Confirm saves, then replays the sketch in state 53; cancel returns to
                        // drawing.
                        case 5:
                            Dialog.update();

                            if (Dialog.cancelled) {
                                state = 0;
                            } else if (Dialog.confirmed) {
                                saveSlot();
                                state = 0;
                                ScreenManager.setState(53);
                            }
                            break;

                        default:
                            break;
                    }

                    return;
                }

                // The tools menu opens showing the current colour and mode.
                if (Controls.isPressed((byte) 6, true)) {
                    drawButtons(MENU_TOOLS);
                    OptionMenu.setValue(1, penColor);
                    state = 2;
                    OptionMenu.values[2] = (byte) ((mode == 0) ? 0 : 1);
                    break;
                } else if (Controls.isPressed((byte) 5, true)) {
                    // The canvas is fully redrawn because the removed segment's pixels are still
                    // on it.
                    if (!atStart && Points.count > 0) {
                        Points.count--;
                        redrawSketch(true);

                        // Reset cursor to the last point
                        cursorX = Points.xs[Points.count];
                        cursorY = Points.ys[Points.count];
                        // In freeform mode undo also stops the cursor.
                        if (mode == 1) speed = 0;

                        computeDirection();
                    }
                } else {
                    // With no menu or undo key, the frame goes to cursor movement.
                    moveCursor();
                }
                break;

            case 52:
                // In case a menu is being displayed...
                if (state != 0) {
                    OptionMenu.update();

                    switch (state) {
                        // Slot actions: 0 edits, 1 replays, and 2 clears every text field, caret
                        // value and check flag before the upload form in state 58.
                        case 1: // Slot Action
                            if (OptionMenu.selected) {
                                switch (OptionMenu.index) {
                                    case 0:
                                        ScreenManager.setState(51);
                                        break;

                                    case 1: // Redraw
                                        ScreenManager.setState(53);
                                        break;

                                    case 2: // Upload
                                        field1Text.delete(0, field1Text.length());
                                        field1Raw.delete(0, field1Raw.length());
                                        field2Text.delete(0, field2Text.length());
                                        field2Raw.delete(0, field2Raw.length());
                                        field3Text.delete(0, field3Text.length());
                                        field3Raw.delete(0, field3Raw.length());
                                        caretX = 0;
                                        caretY = 0;
                                        caretWidth = 0;
                                        activeField = 0;
                                        hasAt1 = false;
                                        hasDot1 = false;
                                        hasAt2 = false;
                                        hasDot2 = false;
                                        invalidInput = false;
                                        ScreenManager.setState(58);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    return;
                }

                // Key 6 leaves for state 83. Key 4 or 5 opens the action menu for a non-empty
                // slot, or edits an empty slot at once.
                if (Controls.isPressed((byte) 6, true)) {
                    ScreenManager.setState(83);
                } else if (Controls.isPressed((byte) 4, true) || Controls.isPressed((byte) 5, true)) {
                    if (slotLengths[currentSlot] > 0) {
                        state = 1;
                        drawButtons(MENU_ACTIONS);
                    } else {
                        ScreenManager.setState(51);
                    }
                } else if (Controls.isPressed((byte) 3, true)) {
                    // Wraps forward: with 8 slots, slot 7 goes to 0.
                    currentSlot = (currentSlot + 1) % slotCount;
                } else if (Controls.isPressed((byte) 2, true)) {
                    // Wraps backward: adding slotCount - 1 keeps the sum non-negative, so slot 0
                    // of 8 gives (0 + 7) % 8 = 7.
                    currentSlot = (currentSlot + (slotCount - 1)) % slotCount;
                }

                break;

            case 53:
                if (state != 0) {
                    // Paused: animation stops and key 4 or 5 returns to the previous screen.
                    if (state == 6) {
                        animSpeed = 0;
                        if (Controls.isPressed((byte) 4, true) || Controls.isPressed((byte) 5, true)) {
                            ScreenManager.setState(ScreenManager.previousState);
                        }
                    }
                } else if (Controls.isPressed((byte) 6, true)) {
                    state = 6;
                } else if (animIndex == Points.count) {
                    // At the end of the replay, a held fast-forward first drops back to normal
                    // speed and clears the keys, so the same press does not also leave.
                    if (animSpeed == 8) {
                        animSpeed = 2;
                        Controls.clearKeys();
                    } else if (Controls.isPressed((byte) 4, true)
                            || Controls.isPressed((byte) 5, true)) {
                        ScreenManager.setState(ScreenManager.previousState);
                    }
                } else if (Controls.isPressed((byte) 4, false)
                        || Controls.isPressed((byte) 5, false)) {
                    // While key 4 or 5 is down the replay runs at 8 steps per frame, otherwise at
                    // 2.
                    animSpeed = 8;
                } else {
                    animSpeed = 2;
                }
                break;

            case 54:
                // Key 6 or the dialog's cancel returns to the slot picker, resetting the address
                // flags.
                if (Controls.isPressed((byte) 6, true)) {
                    hasAt1 = false;
                    hasDot1 = false;
                    hasAt2 = false;
                    hasDot2 = false;
                    ScreenManager.setState(52);
                }
                Dialog.update();
                if (Dialog.cancelled) {
                    hasAt1 = false;
                    hasDot1 = false;
                    hasAt2 = false;
                    hasDot2 = false;
                    ScreenManager.setState(52);
                } else if (Dialog.confirmed) {
                    cancelled = false;
                    mailSent = false;
                    // Confirm starts the five-minute upload timer and moves to the waiting screen.
                    startTime = System.currentTimeMillis();
                    ScreenManager.setState(55);
                }
                break;

            case 55:
                // After 300000 ms the wait gives up and shows the failure screen, state 57.
                if (System.currentTimeMillis() - startTime > 300000L) {
                    try {
                        hasAt1 = false;
                        hasDot1 = false;
                        hasAt2 = false;
                        hasDot2 = false;
                        cancelled = true;
                        NetState.status = 5;
                        ScreenManager.setState(57);
                        return;
                    } catch (Exception e) {}
                }
                if (Controls.isPressed((byte) 6, true)) {
                    try {
                        cancelled = true;
                    } catch (Exception e) {
                    }
                }
                // A cancel returns to the slot picker; NetState.status 6 without a cancel goes to
                // state 57. Both reset the status to 5.
                if (NetState.status == 6 || cancelled) {
                    hasAt1 = false;
                    hasDot1 = false;
                    hasAt2 = false;
                    hasDot2 = false;
                    NetState.status = 5;
                    if (cancelled)
                        ScreenManager.setState(52);
                    else
                        ScreenManager.setState(57);
                } else if (NetState.status == 5 && mailSent) {
                    // Status 5 with mailSent set goes to the success screen, state 56.
                    hasAt1 = false;
                    hasDot1 = false;
                    hasAt2 = false;
                    hasDot2 = false;
                    ScreenManager.setState(56);
                    return;
                }
                break;

            case 56:
            case 57:
                // Keys are ignored for the first 1500 ms on a result screen, so a press still held
                // from before does not dismiss it.
                if (ScreenManager.timeInState() > 1500L
                        && (Controls.isPressed((byte) 4, true) || Controls.isPressed((byte) 5, true))) {
                    ScreenManager.setState(52);
                }
                break;

            case 58:
                // The form itself starts with no cancel or sent mark.
                cancelled = false;
                mailSent = false;
                if (Controls.isPressed((byte) 6, true)) {
                    ScreenManager.setState(52);
                    break;
                }
                // Key 5 is honoured only once field 1 has text and fields 2 and 3 have at least 7
                // characters each; paint enables the soft key on the same rule.
                if (Controls.isPressed((byte) 5, true) && field1Raw.length() > 0 && field3Raw.length() > 6
                        && field2Raw.length() > 6) {
                    for (int i = 0; i < field2Raw.length(); i++) {
                        if (field2Raw.charAt(i) == ' ') {
                            hasAt1 = false;
                            hasDot1 = false;
                            hasAt2 = false;
                            hasDot2 = false;
                            invalidInput = true;
                        }
                        if (field2Raw.charAt(i) == '@') {
                            hasAt1 = true;
                        } else if (field2Raw.charAt(i) == '.') {
                            hasDot1 = true;
                        }
                    }
                    for (int i = 0; i < field3Raw.length(); i++) {
                        if (field3Raw.charAt(i) == ' ') {
                            hasAt1 = false;
                            hasDot1 = false;
                            hasAt2 = false;
                            hasDot2 = false;
                            invalidInput = true;
                        }
                        if (field3Raw.charAt(i) == '@') {
                            hasAt2 = true;
                        } else if (field3Raw.charAt(i) == '.') {
                            hasDot2 = true;
                        }
                    }
                    // Repeats the length rules and requires both marks in both fields; any miss
                    // marks the input invalid.
                    if (!hasAt1 || !hasDot1 || !hasAt2 || !hasDot2 || field1Raw.length() < 1
                            || field3Raw.length() < 7 || field2Raw.length() < 7) {
                        hasAt1 = false;
                        hasDot1 = false;
                        hasAt2 = false;
                        hasDot2 = false;
                        invalidInput = true;
                    }
                    // Invalid input shows the error screen, which returns here through
                    // returnScreen.
                    if (invalidInput) {
                        returnScreen = 58;
                        ScreenManager.setState(59);
                        return;
                    }
                    // Flags are cleared on success too, so the next check starts fresh.
                    hasAt1 = false;
                    hasDot1 = false;
                    hasAt2 = false;
                    hasDot2 = false;
                    ScreenManager.setState(54);
                    return;
                }
                break;

            case 59:
                if (Controls.isPressed((byte) 5, true) || Controls.isPressed((byte) 4, true)) {
                    invalidInput = false;
                    ScreenManager.setState(returnScreen);
                }
                break;

            case 61:
                // Key 6 closes the camera and gives the display back to the game canvas before
                // leaving.
                if (Controls.isPressed((byte) 6, true)) {
                    try {
                        CameraApp.close();
                        ScreenManager.display.setCurrent(Controls.canvas);
                    } catch (Exception e) {}
                    ScreenManager.setState(83);
                    return;
                }
                if (Controls.isPressed((byte) 5, true) || Controls.isPressed((byte) 4, true)) {
                    // Take the photo and show it.
                    try {
                        // Capture first closes the camera; the state switches to the preview
                        // before decoding, and any decoding failure falls back to state 61 with
                        // errorText set.
                        photoBytes = CameraApp.capture();
                        CameraApp.close();
                        ScreenManager.setState(62);
                        photoImage = Image.createImage(photoBytes, 0, photoBytes.length);
                        photoWidth = photoImage.getWidth();
                        photoDrawWidth = photoWidth;
                        photoHeight = photoImage.getHeight();
                        photoDrawHeight = photoHeight;
                    } catch (Exception e) {
                        errorText = ScreenManager.texts[98];
                        ScreenManager.setState(61);
                    }
                }
                break;

            case 62:
                // Key 6 retakes, dropping the bytes; key 4 or 5 asks for confirmation in state 66.
                if (Controls.isPressed((byte) 6, true)) {
                    photoBytes = null;
                    ScreenManager.setState(61);
                    return;
                }
                if (Controls.isPressed((byte) 5, true) || Controls.isPressed((byte) 4, true)) {
                    ScreenManager.setState(66);
                }
                break;

            case 63:
                if (Controls.isPressed((byte) 5, true) || Controls.isPressed((byte) 4, true)) {
                    ScreenManager.setState(83);
                }
                break;

            case 64:
                // Same five-minute limit as state 55; here it ends on screen 69.
                if (System.currentTimeMillis() - startTime > 300000L) {
                    try {
                        cancelled = true;
                        NetState.status = 5;
                        ScreenManager.setState(69);
                        return;
                    } catch (Exception e) {}
                }
                if (Controls.isPressed((byte) 6, true)) {
                    cancelled = true;
                }
                // A cancel goes to state 83; NetState.status 6 without a cancel goes to 69. Both
                // reset the status to 5.
                if (NetState.status == 6 || cancelled) {
                    if (!cancelled) {
                        NetState.status = 5;
                        ScreenManager.setState(69);
                    } else {
                        NetState.status = 5;
                        ScreenManager.setState(83);
                    }
                }
                // The upload counts as done only when the manager reports finished and the image
                // has arrived.
                if (imageUploadManager.finished && uploadedImage != null) {
                    ScreenManager.setState(65);
                    return;
                }
                break;

            case 65:
                // Key 6 drops the uploaded image and leaves.
                if (Controls.isPressed((byte) 6, true)) {
                    uploadedImage = null;
                    ScreenManager.setState(83);
                }
                // Key 4 or 5 clears every field and flag and opens the mail form, state 67.
                if (Controls.isPressed((byte) 5, true) || Controls.isPressed((byte) 4, true)) {
                    field1Text.delete(0, field1Text.length());
                    field1Raw.delete(0, field1Raw.length());
                    field2Text.delete(0, field2Text.length());
                    field2Raw.delete(0, field2Raw.length());
                    field3Text.delete(0, field3Text.length());
                    field3Raw.delete(0, field3Raw.length());
                    caretX = 0;
                    caretY = 0;
                    caretWidth = 0;
                    activeField = 0;
                    hasAt1 = false;
                    hasDot1 = false;
                    hasAt2 = false;
                    hasDot2 = false;
                    uploadOk = true;
                    invalidInput = false;
                    uploadedImage = null;
                    ScreenManager.setState(67);
                    return;
                }
                break;

            case 66:
                // Key 6 or cancel drops the photo and reopens the camera; confirm starts the timer
                // and the upload in state 64.
                if (Controls.isPressed((byte) 6, true)) {
                    photoBytes = null;
                    ScreenManager.setState(61);
                }
                Dialog.update();
                if (Dialog.confirmed) {
                    cancelled = false;
                    startTime = System.currentTimeMillis();
                    ScreenManager.setState(64);
                    return;
                }
                if (Dialog.cancelled) {
                    photoBytes = null;
                    ScreenManager.setState(61);
                    return;
                }
                break;

            case 67:
                if (Controls.isPressed((byte) 6, true)) {
                    ScreenManager.setState(83);
                }
                // Same checks as state 58, with returnScreen set to 67.
                if (Controls.isPressed((byte) 5, true) && field1Raw.length() > 0 && field3Raw.length() > 6
                        && field2Raw.length() > 6) {
                    for (int i = 0; i < field2Raw.length(); i++) {
                        if (field2Raw.charAt(i) == ' ') {
                            hasAt1 = false;
                            hasDot1 = false;
                            hasAt2 = false;
                            hasDot2 = false;
                            invalidInput = true;
                        }
                        if (field2Raw.charAt(i) == '@') {
                            hasAt1 = true;
                        } else if (field2Raw.charAt(i) == '.') {
                            hasDot1 = true;
                        }
                    }
                    for (int i = 0; i < field3Raw.length(); i++) {
                        if (field3Raw.charAt(i) == ' ') {
                            hasAt1 = false;
                            hasDot1 = false;
                            hasAt2 = false;
                            hasDot2 = false;
                            invalidInput = true;
                        }
                        if (field3Raw.charAt(i) == '@') {
                            hasAt2 = true;
                        } else if (field3Raw.charAt(i) == '.') {
                            hasDot2 = true;
                        }
                    }
                    if (!hasAt1 || !hasDot1 || !hasAt2 || !hasDot2 || field1Raw.length() < 1
                            || field3Raw.length() < 7 || field2Raw.length() < 7) {
                        hasAt1 = false;
                        hasDot1 = false;
                        hasAt2 = false;
                        hasDot2 = false;
                        invalidInput = true;
                    }
                    if (invalidInput) {
                        returnScreen = 67;
                        ScreenManager.setState(59);
                        return;
                    }
                    // The result screen is set first; the request below then runs to completion
                    // inside this frame.
                    ScreenManager.setState(68);

                    // Post the mail request to the server
                    try {
                        // Body fields are joined by '|', each one followed by a '|'.
                        String idPart = "" + ScreenManager.userId + "|";
                        String languageCode = "";
                        // Language 0 to 5 maps to a three-letter code; any other value leaves the
                        // code empty, giving a bare "|".
                        if (ScreenManager.language == 0) {
                            languageCode = "Eng";
                        }
                        if (ScreenManager.language == 1) {
                            languageCode = "Fra";
                        }
                        if (ScreenManager.language == 2) {
                            languageCode = "Ita";
                        }
                        if (ScreenManager.language == 3) {
                            languageCode = "Deu";
                        }
                        if (ScreenManager.language == 4) {
                            languageCode = "Esp";
                        }
                        if (ScreenManager.language == 5) {
                            languageCode = "Por";
                        }
                        String languagePart = languageCode + "|";
                        // The request goes to the server URL with "Mail" appended.
                        connection = (HttpConnection) Connector.open(ScreenManager.serverUrl + "Mail",
                                Connector.READ_WRITE);
                        System.out.println("coming here in 2nd connection");
                        // For language 0 and user id 7 the body begins "Camera|Eng|7|", then field
                        // 1, the photo id, field 2 and field 3, each followed by '|'.
                        byte[] body = ("Camera|" + languagePart + idPart + field1Raw.toString() + "|"
                                + imageUploadManager.photoId + "|" + field2Raw.toString() + "|"
                                + field3Raw.toString() + "|").getBytes();
                        // A cancel skips the write and uses 408 as the response code.
                        if (!cancelled) {
                            connection.setRequestMethod("POST");
                            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                            DataOutputStream stream = connection.openDataOutputStream();
                            stream.write(body);
                            stream.close();
                            System.out.println("coming here in end of 2nd connection");
                        }
                        if (!cancelled) {
                            responseCode = connection.getResponseCode();
                        } else {
                            responseCode = 408;
                        }
                        // A non-200 code marks failure and throws so the catch block runs; the
                        // catch also marks failure for any I/O error.
                        if (responseCode != 200) {
                            uploadOk = false;
                            NetState.status = 6;
                            System.out.println("responseCode: " + responseCode);
                            throw new IOException("Http Response Code:" + responseCode);
                        }
                        System.out.println("success only************");
                    } catch (Exception e) {
                        uploadOk = false;
                    } finally {
                        try {
                            // If Connector.open threw, connection may be null or an older object;
                            // any exception from close is swallowed here.
                            connection.close();
                        } catch (Exception e) {}
                    }
                    return;
                }
                break;

            case 68:
                if (Controls.isPressed((byte) 5, true) || Controls.isPressed((byte) 4, true)) {
                    ScreenManager.setState(83);
                }
                break;

            case 69:
                if (Controls.isPressed((byte) 5, true) || Controls.isPressed((byte) 4, true)) {
                    ScreenManager.setState(83);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets lastDir from the last segment's bits: 1 when x grows, 2 when x shrinks, 8 when y grows,
     * 4 when y shrinks. It reads points count-1 and count; at the first point (count 0) it stays 0.
     */
    private static void computeDirection() {
        lastDir = 0;
        if (Points.count == 0) {
            return;
        }
        // Horizontal and vertical bits are set separately, so (10,10) to (20,0) gives 1 | 4 = 5.
        if (Points.xs[Points.count - 1] < Points.xs[Points.count]) {
            lastDir |= 0x1;
        } else if (Points.xs[Points.count - 1] > Points.xs[Points.count]) {
            lastDir |= 0x2;
        }

        if (Points.ys[Points.count - 1] < Points.ys[Points.count]) {
            lastDir |= 0x8;
        } else if (Points.ys[Points.count - 1] > Points.ys[Points.count]) {
            lastDir |= 0x4;
        }
    }

    /**
     * Moves the cursor one frame in the current direction, placing the first vertex on key 4 and,
     * once drawing, either stretching the last segment or adding a vertex when the direction
     * changes.
     */
    private static void moveCursor() {
        short newX = cursorX;
        short newY = cursorY;

        // In freeform mode key 4 first stops a moving cursor; only a standing cursor places the
        // first vertex. In default mode it only places the first vertex.
        if (Controls.isPressed((byte) 4, true)) {
            if (mode == 1) {
                if (currentDir != 0) {
                    speed = 0;
                    currentDir = 0;
                } else if (atStart) {
                    atStart = false;
                    Points.xs[0] = cursorX;
                    Points.ys[0] = cursorY;
                    pointColors[0] = penColor;
                    Points.count = 0;
                    lastDir = 0;

                    // Ten white particles burst at the cursor's screen position; nextInt() % 15
                    // can be negative, so each velocity lies in -14..14.
                    for (int i = 0; i < 10; i++)
                        Renderer.addParticle((28 + cursorX), (28 + cursorY), Controls.random.nextInt() % 15,
                                Controls.random.nextInt() % 15, 0xFFFFFF);
                }
            } else if (atStart) {
                // Default mode places the first vertex the same way as freeform.
                atStart = false;
                Points.xs[0] = cursorX;
                Points.ys[0] = cursorY;
                pointColors[0] = penColor;
                Points.count = 0;
                lastDir = 0;
                for (int i = 0; i < 10; i++)
                    Renderer.addParticle((28 + cursorX), (28 + cursorY), Controls.random.nextInt() % 15,
                            Controls.random.nextInt() % 15, 0xFFFFFF);
            }
        }

        byte dirMask;

        // Default mode reads keys as held each frame; diagonal keys win over combining keys, so
        // holding keys 3 and 1 gives 1 | 8 = 9.
        if (mode == 0) {
            dirMask = 0;

            if (Controls.isPressed((byte) 11, false)) {
                dirMask = 5;        // Up-right
            } else if (Controls.isPressed((byte) 9, false)) {
                dirMask = 6;        // Up-left
            } else if (Controls.isPressed((byte) 13, false)) {
                dirMask = 10;       // Down-left
            } else if (Controls.isPressed((byte) 14, false)) {
                dirMask = 9;        // Down-right
            } else {
                if (Controls.isPressed((byte) 3, false)) {
                    dirMask = 1;        // Right
                } else if (Controls.isPressed((byte) 2, false)) {
                    dirMask = 2;        // Left
                }

                if (Controls.isPressed((byte) 1, false)) {
                    dirMask |= 8;       // Down
                } else if (Controls.isPressed((byte) 0, false)) {
                    dirMask |= 4;       // Up
                }
            }

            // A new mask, including 0 when no key is held, resets speed to 3.
            if (dirMask != lastDir) {
                speed = 3;
            }
        } else {
            // Freeform mode reacts only to new presses; with no press the cursor keeps its current
            // direction and speed.
            boolean dirKey = false;
            dirMask = currentDir;

            if (Controls.isPressed((byte) 3, true)) {
                dirMask = DIRECTION_TABLE[currentDir][0];
                dirKey = true;
            } else if (Controls.isPressed((byte) 2, true)) {
                dirMask = DIRECTION_TABLE[currentDir][1];
                dirKey = true;
            } else if (Controls.isPressed((byte) 0, true)) {
                dirMask = DIRECTION_TABLE[currentDir][2];
                dirKey = true;
            } else if (Controls.isPressed((byte) 1, true)) {
                dirMask = DIRECTION_TABLE[currentDir][3];
                dirKey = true;
            } else if (Controls.isPressed((byte) 11, true)) {
                dirMask = DIRECTION_TABLE[currentDir][4];
                dirKey = true;
            } else if (Controls.isPressed((byte) 9, true)) {
                dirMask = DIRECTION_TABLE[currentDir][5];
                dirKey = true;
            } else if (Controls.isPressed((byte) 14, true)) {
                dirMask = DIRECTION_TABLE[currentDir][6];
                dirKey = true;
            } else if (Controls.isPressed((byte) 13, true)) {
                dirMask = DIRECTION_TABLE[currentDir][7];
                dirKey = true;
            }

            // Pressing the current direction again adds 1 to speed, up to 12. An entry of 0 brakes
            // by 1 and keeps the old direction while speed stays above 0: at speed 3 it drops to 2
            // and goes on, at speed 1 it drops to 0 and stops. Any other new direction keeps the
            // speed.
            if (dirKey) {
                if (dirMask > 0 && dirMask == currentDir) {
                    if (speed < 12) {
                        speed++;
                    }
                } else if (dirMask == 0) {
                    if (speed > 0) {
                        speed--;
                        if (speed > 0) {
                            dirMask = currentDir;
                        }
                    }
                }
            }
            // dirMask initialized at the start to current direction of motion.
            currentDir = dirMask;
        }
        // True for every mask that is not a single direction, including 0; it lets a diagonal keep
        // speed when it hits a wall.
        boolean isDiagonal = (dirMask == 1 || dirMask == 2 || dirMask == 4 || dirMask == 8 ? false : true);

        // Horizontal
        if ((dirMask & 1) != 0) {
            // The bound is tested before moving, so x can overshoot; 290 at speed 12 reaches 302
            // and is clamped to 295 below.
            if (newX < 295) {
                newX += speed;
                panX = (panX + 25) % 512;
            } else {
                // At the wall the horizontal bit is dropped for this frame; in freeform mode it is
                // also dropped from currentDir, and a straight move stops while a diagonal slides
                // along the wall.
                dirMask &= ~1;
                if (mode == 1) {
                    currentDir &= ~1;
                    if (!isDiagonal) speed = 0;
                }
            }
        } else if ((dirMask & 2) != 0) {
            if (newX > 0) {
                newX -= speed;
                panX = (panX + 512 - 25) % 512;
            } else {
                dirMask &= ~2;
                if (mode == 1) {
                    currentDir &= ~2;
                    if (!isDiagonal) speed = 0;
                }
            }
        }

        // Vertical
        if ((dirMask & 8) != 0) {
            // Vertical moves follow the same bound, pan and wall rules as horizontal ones, with
            // 353 as the limit.
            if (newY < 353) {
                newY += speed;
                panY = (panY + 25) % 512;
            } else {
                dirMask &= ~8;
                if (mode == 1) {
                    currentDir &= ~8;
                    if (!isDiagonal) speed = 0;
                }
            }
        } else if ((dirMask & 4) != 0) {
            if (newY > 0) {
                newY -= speed;
                panY = (panY + 512 - 25) % 512;
            } else {
                dirMask &= ~4;
                if (mode == 1) {
                    currentDir &= ~4;
                    if (!isDiagonal) speed = 0;
                }
            }
        }

        // A mask of 0, from no key or from hitting walls on all active axes, goes to the speed
        // reset in the else branch.
        if (dirMask != 0) {
            // Limits
            if (newX >= 296) {
                // Clamping keeps the cursor inside the 296 by 354 canvas after an overshoot.
                newX = 295;
            } else if (newX < 0) {
                newX = 0;
            }

            if (newY >= 354) {
                newY = 353;
            } else if (newY < 0) {
                newY = 0;
            }

            // Move to new coordinate!
            if (newX != cursorX || newY != cursorY) {
                // Only a real change of position counts as movement for acceleration and vertices.
                cursorX = newX;
                cursorY = newY;

                // Before the first vertex the cursor moves freely: only speed and lastDir change,
                // and no point is recorded.
                if (atStart) {
                    if (mode == 0) {
                        // Acceleration
                        if (dirMask == lastDir) {
                            // Acceleration adds 3 after every fifth moving frame, so speed runs 3,
                            // 6, 9, 12 and then stays at 12.
                            steps++;
                            if (steps >= 5) {
                                steps = 0;
                                speed += 3;
                                if (speed > 12) {
                                    speed = 12;
                                }
                            }
                        } else {
                            steps = 0;
                            speed = 3;
                        }
                    }

                    lastDir = dirMask;

                    // Not yet on canvas
                    return;
                }

                // Same direction: the last vertex moves to the cursor, so a straight run stays one
                // segment however long.
                if (dirMask == lastDir) {
                    Points.xs[Points.count] = cursorX;
                    Points.ys[Points.count] = cursorY;

                    if (mode == 0) {
                        // Acceleration
                        steps++;
                        if (steps >= 5) {
                            steps = 0;
                            speed += 3;
                            if (speed > 12) {
                                speed = 12;
                            }
                        }
                    }
                } else { // Direction changed
                    // A turn adds a vertex while fewer than 400 are used (indices 0..399). When
                    // full, the cursor snaps back to the last vertex and lastDir is not updated,
                    // so only moves in the old direction still stretch it.
                    if (Points.count < 399) {
                        Points.count++;

                        lastDir = dirMask;

                        Points.xs[Points.count] = cursorX;
                        Points.ys[Points.count] = cursorY;
                        pointColors[Points.count] = penColor;
                    } else {
                        // Can't add another point, too bad
                        cursorX = Points.xs[Points.count];
                        cursorY = Points.ys[Points.count];
                    }

                    // In default mode each turn restarts acceleration from speed 3.
                    if (mode == 0) {
                        // Restart acceleration
                        steps = 0;
                        speed = 3;
                    }
                }
            }
        } else {
            // With no movement, default mode drops back to speed 3, and freeform mode raises speed
            // to at least 1.
            if (mode == 0) {
                steps = 0;
                speed = 3;
            } else {
                // A freeform cursor halted by walls gets speed 1, so a new press can move it
                // again.
                if (speed < 1) speed = 1;
            }
        }
    }

    /**
     * Reads the "/img" resource: for each slot a short last index, then 400 records of big-endian
     * x, big-endian y and one colour byte, 5 bytes each.
     */
    public static void loadSlots() {
        DataInputStream dis = null;

        System.gc();

        try {
            // getResourceAsStream gives null for a missing resource; the first read then throws,
            // and every slot keeps its earlier values.
            dis = new DataInputStream(EtchASketch.instance.getClass().getResourceAsStream("/img"));

            for (int slot = 0; slot < slotCount; slot++) {
                slotLengths[slot] = dis.readShort();
                for (int i = 0; i < 400; i++) {
                    // Two bytes joined high byte first, the same value readShort would give.
                    slotXs[slot][i] = (short)
                            ((dis.readByte() & 0xFF) << 8 | (dis.readByte() & 0xFF));
                    slotYs[slot][i] = (short)
                            ((dis.readByte() & 0xFF) << 8 | (dis.readByte() & 0xFF));

                    // Scales the stored grid to the canvas: x by 296/136, y by 354/177 (doubling).
                    // Stored (68, 88) becomes (148, 176). The short is promoted to int, so the
                    // product does not overflow.
                    slotXs[slot][i] = (short) (slotXs[slot][i] * 296 / 136);
                    slotYs[slot][i] = (short) (slotYs[slot][i] * 354 / 177);

                    slotColors[slot][i] = dis.readByte();
                }
            }

            // Any read error abandons loading silently, closing the stream. Slots already read keep
            // their data and the rest stay zero, meaning empty.
            dis.close();
        } catch (Exception e) {
            try {
                dis.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Opens an OptionMenu centred vertically; the slot action menu may lose its last row, while
     * the tools menu always shows every row.
     */
    private static void drawButtons(short[][] menuData) {
        if (menuData == MENU_ACTIONS) {
            int cnt = 0;
            // To Check If Sketch property is Enabled/Disabled.
            uploadProperty = ((MIDlet) EtchASketch.instance).getAppProperty("Sketch-Upload");
            // A missing property makes uploadProperty null; equals then throws, and the catch
            // keeps every row.
            try {
                if (uploadProperty.equals("OFF")) cnt = menuData.length - 1;
                else cnt = menuData.length;
            } catch (Exception e) {
                cnt = menuData.length;
            }
            // Top = centerY + half a font height - rows * half a font height; with centerY 208,
            // font height 20 and 3 rows that is 208 + 10 - 30 = 188.
            OptionMenu.open(menuData, (short) 176,
                    (short) (Backdrop.centerY + Renderer.fontHeights[0] / 2 - cnt * Renderer.fontHeights[0] / 2),
                    0, cnt, 5, 0, 0, 0, 1, 0, 0, 0);
        } else {
            // Top = (416 - rows * labelOffset) / 2; with 7 rows and labelOffset 18 that is (416 -
            // 126) / 2 = 145.
            OptionMenu.open(menuData, (short) 176, (short) ((416 - menuData.length * labelOffset) / 2), 0,
                    menuData.length, 5, 0, 0, 0, 1, 0, 2, 0);
        }
    }

    /**
     * Copies vertices 0..count, count included, into the current slot, then calls SaveData.write.
     */
    private static void saveSlot() {
        slotLengths[currentSlot] = Points.count;
        for (int i = 0; i <= Points.count; i++) {
            slotXs[currentSlot][i] = Points.xs[i];
            slotYs[currentSlot][i] = Points.ys[i];
            slotColors[currentSlot][i] = pointColors[i];
        }
        SaveData.write(3);
    }

    /**
     * Draws the current screen and sets its soft key labels; state 53 also advances the replay
     * here, so the replay moves with frames drawn rather than with update calls.
     */
    public static void paint(Graphics g) {
        int shakeX;
        int shakeY;

        int charHeight = (int) Renderer.fontHeights[0];
        switch (ScreenManager.state) {
            // Drawing screen. During a shake both offsets are nextInt() % 3, so the frame jitters
            // by up to 2 pixels each way.
            case 51:

                if (shakeTimer > 0) {
                    shakeX = Controls.random.nextInt() % 3;
                    shakeY = Controls.random.nextInt() % 3;
                } else {
                    shakeX = 0;
                    shakeY = 0;
                }

                g.setColor(0);
                g.fillRect(0, 0, 352, 416);

                // Draw sketch background
                Backdrop.draw(g, 352, 416, shakeX, shakeY);

                // The knobs move with panX and panY and follow the shake.
                drawGrid(g, shakeX, shakeY);

                // Without clearing, only the segment ending at the last vertex is redrawn; earlier
                // segments are already on canvasImage and the last one only grows in place.
                redrawSketch(false);
                g.drawImage(canvasImage, 28 + shakeX, 28 + shakeY, 0);

                // The cursor box is hidden during a shake; it is white before the first vertex and
                // grey after.
                if (shakeTimer == 0) {
                    g.setColor(atStart ? 0xFFFFFF : 0x808080);
                    g.drawRect(28 + cursorX - 3, 28 + cursorY - 3, 6, 6);
                }

                Renderer.drawParticles(g);
                drawProgress(g);
                // Draw menu
                if (state != 0) {
                    // Dialog overlays draw and return at once, skipping the menu panel and swatch.
                    if (state == 3 || state == 4 || state == 5) {
                        Dialog.draw(g);

                        ScreenManager.setSoftKeys(132, 133);
                        return;
                    } else {
                        Dialog.drawPanel(g, OptionMenu.top - 10,
                                OptionMenu.height + 20, 0, 255);
                        OptionMenu.draw(g, false);
                    }

                    // Colour swatch on the colour row: box width w is the value text width. With w
                    // = 90 the left edge is (352 - 90) / 2 + 90 - 30 = 191 and the box is 30 wide.
                    if (state == 2) {
                        // Draw colour rectangle
                        int boxDimension = Renderer.textWidth(OptionMenu.font,
                                ScreenManager.texts[OptionMenu.optionTexts[1][OptionMenu.values[0]]], 0);
                        int boxLeft = (352 - boxDimension) / 2 +
                                boxDimension - boxDimension / 3;

                        g.setColor(PALETTE[penColor]);
                        g.fillRect(boxLeft, OptionMenu.top + labelOffset,
                                boxDimension / 3, Renderer.fontHeights[OptionMenu.font] - 2);

                        g.setColor(0xa0a0a0);
                        g.drawRect(boxLeft + 1, OptionMenu.top + labelOffset,
                                boxDimension / 3 - 1, Renderer.fontHeights[OptionMenu.font] - 1 - 2);
                        g.setColor(0xffffff);
                        g.drawRect(boxLeft, OptionMenu.top + labelOffset,
                                boxDimension / 3 - 1, Renderer.fontHeights[OptionMenu.font] - 1 - 2);
                        g.drawRect(boxLeft - 1, OptionMenu.top + labelOffset,
                                boxDimension / 3 - 1, Renderer.fontHeights[OptionMenu.font] - 1 - 2);
                    }
                    ScreenManager.setSoftKeys(132, 133);
                } else {
                    // The left soft key is hidden until there is at least one segment to undo.
                    ScreenManager.setSoftKeys(Points.count > 0 ? 139 : -1, 136);
                }
                break;

            case 52: {
                // Display
                int slotTop = 265 + (117 - Renderer.fontHeights[0]) / 2;
                // Slot picker. The slot label sits at 265 + (117 - font height) / 2, so a font
                // height of 21 gives 313.
                Renderer.drawSprite(69, 0, 0, 0, 0);
                Renderer.drawSprite(155, 168, 240, 0, 0);

                Renderer.drawText(g, 0, ScreenManager.texts[55], 176, Backdrop.titleY, 0, 261, -1);
                Renderer.drawText(g, 0, ScreenManager.texts[162], 176, Backdrop.titleY + charHeight, 0, 5,
                        ScreenManager.highlightColor);
                Renderer.drawText(g, 0, ScreenManager.texts[163] + (currentSlot + 1), 176, slotTop + 6, 0, 261, -1);
                // The arrows on each side of the slot label move outward by 0, 2, 4 or 6 pixels as
                // frameCount cycles.
                Renderer.drawSprite(141, 44 - (ScreenManager.frameCount & 3) * 2,
                        slotTop + 6 + Renderer.fontHeights[0] / 2, 0, 0);
                Renderer.drawSprite(142, 308 + (ScreenManager.frameCount & 3) * 2,
                        slotTop + 6 + Renderer.fontHeights[0] / 2, 0, 0);

                // The thumbnail is drawn over a frame sprite at the same corner.
                Renderer.drawSprite(143, 139, 171, 0, 0);
                g.drawImage(slotThumbs[currentSlot], 139, 171, 0);

                Backdrop.draw(g, 734, 416, 0, 0);

                if (state != 0) {
                    Dialog.drawPanel(g, OptionMenu.top - 10, OptionMenu.height + 20, 0, 255);
                    OptionMenu.draw(g, false);
                }

                ScreenManager.setSoftKeys(132, 133);
                break;
            }

            case 53: {
                // Animate canvas
                int amountToAdd = animSpeed;
                // Bits 1, 2, 8 and 4 record which ways this frame's replay lines moved, for
                // panning the knobs.
                byte panActions = 0;

                Backdrop.draw(g, 352, 416, 0, 0);
                drawGrid(g, 0, 0);

                // The step budget can span segments: with 1 step left and speed 8, one step
                // finishes this segment and seven go to the next.
                while (animIndex < Points.count && amountToAdd > 0) {
                    int extent;

                    // One chunk never passes the segment end, so each line ends on or before the
                    // next vertex.
                    if (segRemaining >= amountToAdd) {
                        extent = amountToAdd;
                    } else {
                        extent = segRemaining;
                    }

                    amountToAdd -= extent;
                    segRemaining -= extent;

                    // Multiplies before dividing to keep integer precision; when segRemaining
                    // reaches 0 the point equals the next vertex exactly. With segLength 30,
                    // stepDx 30 and 2 steps drawn, x moves 2 from the start.
                    int newX = Points.xs[animIndex] + (segLength - segRemaining) * stepDx / segLength;
                    int newY = Points.ys[animIndex] + (segLength - segRemaining) * stepDy / segLength;

                    // The line toward vertex animIndex + 1 takes that vertex's colour, as
                    // redrawSketch does.
                    canvasGraphics.setColor(PALETTE[pointColors[animIndex + 1]]);
                    canvasGraphics.drawLine(lastX, lastY,
                            newX, newY);

                    // Pan?
                    if (lastX < newX) {
                        panActions |= 1;
                    } else if (lastX > newX) {
                        panActions |= 2;
                    }

                    if (lastY < newY) {
                        panActions |= 8;
                    } else if (lastY > newY) {
                        panActions |= 4;
                    }

                    lastX = newX;
                    lastY = newY;

                    // A finished segment moves on; the next one is set up only if another vertex
                    // follows, since it reads index animIndex + 1.
                    if (segRemaining <= 0) {
                        // Set up values for next animation segment
                        animIndex++;

                        if (animIndex < Points.count) {
                            if (Points.xs[animIndex] == Points.xs[(animIndex + 1)]) {
                                segLength = Math.abs(Points.ys[animIndex] - Points.ys[(animIndex + 1)]);
                            } else {
                                segLength = Math.abs(Points.xs[animIndex] - Points.xs[(animIndex + 1)]);
                            }
                            segRemaining = segLength;
                            stepDx = Points.xs[(animIndex + 1)] - Points.xs[animIndex];
                            stepDy = Points.ys[(animIndex + 1)] - Points.ys[animIndex];
                        }
                    }
                }

                // Any rightward motion turns panX forward by 25, otherwise leftward motion turns
                // it back; panY works the same with down and up.
                if (((panActions & 3) == 3 && (ScreenManager.frameCount & 1) == 0) || ((panActions & 1) != 0)) {
                    panX = (panX + 25) % 512;
                } else if (((panActions & 3) == 3 && (ScreenManager.frameCount & 1) == 1) || ((panActions & 2) != 0)) {
                    panX = (panX + 512 - 25) % 512;
                }
                if (((panActions & 12) == 12 && (ScreenManager.frameCount & 1) == 0) || ((panActions & 8) != 0)) {
                    panY = (panY + 25) % 512;
                } else if (((panActions & 12) == 12 && (ScreenManager.frameCount & 1) == 1) || ((panActions & 4) != 0)) {
                    panY = (panY + 512 - 25) % 512;
                }
                g.drawImage(canvasImage, 28, 28, 0);

                // Paused?
                if (state == 6) {
                    // Pause panel centred on y 208; language 5 splits its message over two lines
                    // at 198 and 218.
                    Dialog.drawPanel(g, 208 - Renderer.fontHeights[0], Renderer.fontHeights[0] * 2, 0, 255);
                    if (ScreenManager.language == 5) {
                        Renderer.drawText(g, 1, "Redesenhar", 176, 198, 0, 17, -1);
                        Renderer.drawText(g, 1, "autom\u00e1tico cancelado", 176, 218, 0, 17, -1);
                    } else {
                        Renderer.drawText(g, 1, ScreenManager.texts[139], 176, 208, 0, 17, -1);
                    }

                    ScreenManager.setSoftKeys(132, -1);
                    break;
                }

                // Soft keys change once the replay has reached the last vertex.
                if (animIndex == Points.count)
                    ScreenManager.setSoftKeys(132, 133);
                else {
                    ScreenManager.setSoftKeys(135, 133);
                }
                break;
            }

            case 54:
                Renderer.drawSprite(69, 0, 0, 0, 0);
                Renderer.drawSprite(155, 168, 240, 0, 0);
                // Footer sprite tiled every 49 pixels: x = 0, 49, ..., 343, eight tiles.
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                Renderer.drawText(g, 0, ScreenManager.texts[55], 176, Backdrop.titleY, 0, 261, -1);
                Renderer.drawText(g, 0, ScreenManager.texts[35], 176, Backdrop.titleY + charHeight, 0, 5,
                        ScreenManager.highlightColor);
                Renderer.drawSprite(143, 139, 171, 0, 0);
                g.drawImage(slotThumbs[currentSlot], 139, 171, 0);
                Dialog.draw(g);
                Backdrop.draw(g, 734, 416, 0, 0);
                ScreenManager.setSoftKeys(132, 133);
                break;

            case 55:
            case 56:
            case 57:
                Renderer.drawSprite(69, 0, 0, 0, 0);
                Renderer.drawSprite(155, 168, 240, 0, 0);
                Renderer.drawText(g, 0, ScreenManager.texts[55], 176, Backdrop.titleY, 0, 261, -1);
                Renderer.drawText(g, 0, ScreenManager.texts[35], 176, Backdrop.titleY + Renderer.fontHeights[0], 0,
                        5, -1);
                Renderer.drawSprite(143, 139, 171, 0, 0);
                if (uploadImage != null) {
                    g.drawImage(uploadImage, 139, 171, 0);
                } else {
                    System.out.println("No Image....................");
                }
                // The waiting text cycles through texts 101 to 103, changing every 4 frames: frame
                // 9 gives 9 / 4 % 3 = 2, so texts[103].
                if (ScreenManager.state == 55) {
                    Renderer.drawText(g, 0, ScreenManager.texts[101 + ScreenManager.frameCount / 4 % 3], 176,
                            Backdrop.centerY + Renderer.fontHeights[0] / 2 + Renderer.fontHeights[0] + 18, 0, 273, -1);
                    Backdrop.draw(g, 734, 416, 0, 0);
                    ScreenManager.setSoftKeys(-1, 133);
                } else if (ScreenManager.state == 56) {
                    Renderer.drawText(g, 0, ScreenManager.texts[174], 176,
                            Backdrop.centerY + Renderer.fontHeights[0] / 2 + 5, 0, 261, -1);
                    Renderer.drawText(g, 0, ScreenManager.texts[175], 176,
                            Backdrop.centerY + Renderer.fontHeights[0] / 2 + 30, 0, 261, -1);
                    Backdrop.draw(g, 734, 416, 0, 0);
                } else if (ScreenManager.state == 57) {
                    Renderer.drawText(g, 0, ScreenManager.texts[100], 176,
                            Backdrop.centerY + Renderer.fontHeights[0] / 2, 0, 261, -1);
                    Backdrop.draw(g, 734, 416, 0, 0);
                }
                if (ScreenManager.state != 55) {
                    ScreenManager.setSoftKeys(132, -1);
                }
                break;

            case 58:
                g.setColor(0);
                g.fillRect(0, 0, 352, 416);
                Renderer.drawSprite(69, 0, 0, 0, 0);
                Renderer.drawSprite(155, 168, 240, 0, 0);
                Backdrop.draw(g, 734, 416, 0, 0);
                // Upload form. Three 308 by 20 boxes at y 124, 198 and 272 are 74 apart, matching
                // caretY values 0, 74 and 148.
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                g.setColor(230, 206, 150);
                g.fillRect(22, 124, 308, 20);
                Renderer.drawText(g, 1, "" + field1Text, 22, 125, 0, 4, -1);
                g.fillRect(22, 198, 308, 20);
                Renderer.drawText(g, 1, "" + field2Text, 22, 199, 0, 4, -1);
                g.fillRect(22, 272, 308, 20);
                Renderer.drawText(g, 1, "" + field3Text, 22, 273, 0, 4, -1);
                Renderer.drawText(g, 0, "" + ScreenManager.texts[171], 176, 98, 0, 273, -1);
                Renderer.drawText(g, 0, "" + ScreenManager.texts[172], 176, 172, 0, 273, -1);
                Renderer.drawText(g, 0, "" + ScreenManager.texts[173], 176, 246, 0, 273, -1);
                // The hint and sprite 139 sit at per-language x positions.
                if (ScreenManager.language == 1) {
                    Renderer.drawText(g, 1, "" + ScreenManager.texts[185], 157, 353, 0, 261, -1);
                } else {
                    Renderer.drawText(g, 1, "" + ScreenManager.texts[185], 176, 353, 0, 261, -1);
                }
                if (ScreenManager.language == 0) {
                    Renderer.drawSprite(139, 141, 370, 0, 0);
                }
                if (ScreenManager.language == 1) {
                    Renderer.drawSprite(139, 234, 370, 0, 0);
                }
                if (ScreenManager.language == 2) {
                    Renderer.drawSprite(139, 142, 370, 0, 0);
                }
                if (ScreenManager.language == 3) {
                    Renderer.drawSprite(139, 147, 370, 0, 0);
                }
                if (ScreenManager.language == 4) {
                    Renderer.drawSprite(139, 134, 370, 0, 0);
                }
                if (ScreenManager.language == 5) {
                    Renderer.drawSprite(139, 139, 370, 0, 0);
                }
                g.setColor(0, 0, 0);
                // During an open cycle, two lines at y 141 and 142 (208 - 49 - 30 + 10 + 2 = 141)
                // plus caretY underline the last character across caretWidth; otherwise a 10 by 2
                // bar at y 141 follows the text.
                if (caretWidth != 0 && lastKey != -1) {
                    g.drawLine(22 + caretX - caretWidth, 141 + caretY, 22 + caretX, 208 + caretY - 49 - 30 + 10 + 2);
                    g.drawLine(22 + caretX - caretWidth, 142 + caretY, 22 + caretX, 208 + caretY - 48 - 30 + 10 + 2);
                } else {
                    g.fillRect(22 + caretX, 139 + caretY + 2, 10, 2);
                }
                // Same length thresholds that update uses to accept key 5.
                if (field1Raw.length() > 0 && field3Raw.length() > 6 && field2Raw.length() > 6) {
                    ScreenManager.setSoftKeys(132, 133);
                } else {
                    ScreenManager.setSoftKeys(-1, 133);
                }
                break;

            case 59:
                Renderer.drawSprite(69, 0, 0, 0, 0);
                Renderer.drawSprite(155, 168, 240, 0, 0);
                Backdrop.draw(g, 734, 416, 0, 0);
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                Renderer.drawText(g, 0, "" + ScreenManager.texts[182], 176, 208, 0, 273, -1);
                ScreenManager.setSoftKeys(132, -1);
                break;

            case 60:
                g.setColor(0);
                g.fillRect(0, 0, 352, 416);
                Backdrop.draw(g, 734, 416, 0, 0);
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                // Language 3 uses two fixed lines instead of texts[166].
                if (ScreenManager.language == 3) {
                    Renderer.drawText(g, 0, "KAMERA WIRD", 176, 208, 0, 9, -1);
                    Renderer.drawText(g, 0, "INITIALISIERT", 176, 233, 0, 9, -1);
                    break;
                }
                Renderer.drawText(g, 0, ScreenManager.texts[166], 176, 208, 0, 9, -1);
                break;

            case 61:
                g.setColor(0);
                g.fillRect(0, 0, 352, 416);
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                ScreenManager.setSoftKeys(132, 133);
                break;

            case 62:
                g.setColor(0);
                g.fillRect(0, 0, 352, 416);
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                // Photo centred above a 34-pixel footer: a 240 by 320 photo lands at x (352 - 240)
                // / 2 = 56 and y (416 - 320 - 34) / 2 = 31.
                g.drawImage(photoImage, (352 - photoWidth) / 2, (416 - photoHeight - 34) / 2, 0);
                Renderer.drawText(g, 0, ScreenManager.texts[180], 176, 188, 0, 273, -1);
                Renderer.drawText(g, 0, ScreenManager.texts[181], 176, 208, 0, 273, -1);
                Backdrop.draw(g, 734, 416, 0, 0);
                ScreenManager.setSoftKeys(132, 133);
                break;

            case 63:
                g.setColor(0);
                g.fillRect(0, 0, 352, 416);
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                ScreenManager.setSoftKeys(132, -1);
                Renderer.drawText(g, 0, errorText, 176, 208, 0, 273, -1);
                Backdrop.draw(g, 734, 416, 0, 0);
                ScreenManager.setSoftKeys(132, -1);
                break;

            case 64:
                g.setColor(0);
                g.fillRect(0, 0, 352, 416);
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                g.drawImage(photoImage, (352 - photoWidth) / 2, (416 - photoHeight - 34) / 2, 0);
                Renderer.drawText(g, 0, ScreenManager.texts[101 + ScreenManager.frameCount / 4 % 3], 176, 228, 0,
                        17, -1);
                Backdrop.draw(g, 734, 416, 0, 0);
                ScreenManager.setSoftKeys(-1, 133);
                break;

            case 65:
                g.setColor(0);
                g.fillRect(0, 0, 352, 416);
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                // Non-null here because state 64 moves to 65 only once uploadedImage is set; it is
                // drawn 10 pixels higher than the photo previews.
                g.drawImage(uploadedImage, (352 - uploadedImage.getWidth()) / 2,
                        (416 - uploadedImage.getHeight() - 34) / 2 - 10, 0);
                Renderer.drawText(g, 0, ScreenManager.texts[104], 176, 344, 0, 261, -1);
                Renderer.drawText(g, 0, ScreenManager.texts[183], 176, 368, 0, 261, -1);
                Backdrop.draw(g, 734, 416, 0, 0);
                ScreenManager.setSoftKeys(132, 133);
                break;

            case 66:
                g.setColor(0);
                g.fillRect(0, 0, 352, 416);
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                g.drawImage(photoImage, (352 - photoWidth) / 2, (416 - photoHeight - 34) / 2, 0);
                Dialog.draw(g);
                Backdrop.draw(g, 734, 416, 0, 0);
                ScreenManager.setSoftKeys(132, 133);
                break;

            case 67:
                g.setColor(0);
                g.fillRect(0, 0, 352, 416);
                Renderer.drawSprite(69, 0, 0, 0, 0);
                Renderer.drawSprite(155, 168, 240, 0, 0);
                Backdrop.draw(g, 734, 416, 0, 0);
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                g.setColor(230, 206, 150);
                // Mail form boxes are 136 wide at y 142, 196 and 250.
                g.fillRect(20, 142, 136, 20);
                Renderer.drawText(g, 1, "" + field1Text, 22, 144, 0, 4, -1);
                g.fillRect(20, 196, 136, 20);
                Renderer.drawText(g, 1, "" + field2Text, 22, 198, 0, 4, -1);
                g.fillRect(20, 250, 136, 20);
                Renderer.drawText(g, 1, "" + field3Text, 22, 252, 0, 4, -1);
                Renderer.drawText(g, 0, "" + ScreenManager.texts[171], 176, 128, 0, 273, -1);
                Renderer.drawText(g, 0, "" + ScreenManager.texts[172], 176, 182, 0, 273, -1);
                Renderer.drawText(g, 0, "" + ScreenManager.texts[173], 176, 236, 0, 273, -1);
                if (ScreenManager.language == 1) {
                    Renderer.drawText(g, 1, "" + ScreenManager.texts[185], 167, 368, 0, 261, -1);
                } else {
                    Renderer.drawText(g, 1, "" + ScreenManager.texts[185], 176, 368, 0, 261, -1);
                }
                if (ScreenManager.language == 0) {
                    Renderer.drawSprite(139, 61, 380, 0, 0);
                }
                if (ScreenManager.language == 1) {
                    Renderer.drawSprite(139, 312, 380, 0, 0);
                }
                if (ScreenManager.language == 2) {
                    Renderer.drawSprite(139, 62, 380, 0, 0);
                }
                if (ScreenManager.language == 3) {
                    Renderer.drawSprite(139, 67, 380, 0, 0);
                }
                if (ScreenManager.language == 4) {
                    Renderer.drawSprite(139, 54, 380, 0, 0);
                }
                if (ScreenManager.language == 5) {
                    Renderer.drawSprite(139, 59, 380, 0, 0);
                }
                g.setColor(0, 0, 0);
                // Caret lines at y 159 and 160 (208 - 49 and 208 - 48) plus caretY, otherwise a 10
                // by 2 bar at y 159.
                if (caretWidth != 0 && lastKey != -1) {
                    g.drawLine(22 + caretX - caretWidth, 159 + caretY, 22 + caretX, 208 + caretY - 49);
                    g.drawLine(22 + caretX - caretWidth, 160 + caretY, 22 + caretX, 208 + caretY - 48);
                } else {
                    g.fillRect(22 + caretX, 159 + caretY, 10, 2);
                }
                if (field1Raw.length() > 0 && field3Raw.length() > 6 && field2Raw.length() > 6) {
                    ScreenManager.setSoftKeys(132, 133);
                } else {
                    ScreenManager.setSoftKeys(-1, 133);
                }
                break;

            case 68:
                g.setColor(0);
                g.fillRect(0, 0, 176, 200);
                Renderer.drawSprite(69, 0, 0, 0, 0);
                Renderer.drawSprite(155, 168, 240, 0, 0);
                Backdrop.draw(g, 734, 416, 0, 0);
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                // The mail result shows texts 174 and 175 on success and texts[176] on failure.
                if (uploadOk) {
                    Renderer.drawText(g, 1, "" + ScreenManager.texts[174], 176, 188, 0, 273, -1);
                    Renderer.drawText(g, 1, "" + ScreenManager.texts[175], 176, 208, 0, 273, -1);
                } else {
                    Renderer.drawText(g, 1, "" + ScreenManager.texts[176], 176, 208, 0, 273, -1);
                }
                ScreenManager.setSoftKeys(132, -1);
                break;

            case 69:
                g.setColor(0);
                g.fillRect(0, 0, 352, 396);
                for (int i = 0; i < 352; i += 49) {
                    Renderer.drawSprite(17, i, 382, 0, 0);
                }
                // Failure screen for the photo upload, showing the photo again with texts[104].
                g.drawImage(photoImage, (352 - photoWidth) / 2, (416 - photoHeight - 34) / 2, 0);
                Renderer.drawText(g, 0, ScreenManager.texts[104], 176, 208, 0, 273, -1);
                Backdrop.draw(g, 734, 416, 0, 0);
                ScreenManager.setSoftKeys(132, -1);
                break;

            default:
                break;
        }
    }

    /**
     * Handles text entry: digit keys edit the active field by multi-tap, some codes switch fields
     * or delete, and caretX, caretY and caretWidth are then worked out again for paint.
     */
    public static void keyPressed(int keyCode) {
        int width = 0;
        lastKeyTime = System.currentTimeMillis();
        // 48 to 57 are the character codes '0' to '9', so keyCode - 48 indexes KEY_MAP.
        if (keyCode >= 48 && keyCode <= 57) {
            // Multi-tap text entry on the active field
            if (activeField == 0) {
                for (int i = 0; i <= field1Text.length() - 1; i++) {
                    char ch = field1Text.charAt(i);
                    if (ch != '@' && ch != '#' && ch != '$' && ch != '%' && ch != ' ') {
                        Renderer.glyphIndex(ch);
                    }
                }
                // A new key appends its first character: pressing 2 gives A, then two more presses
                // of 2 give B and C.
                if (lastKey != keyCode) {
                    keyChars = KEY_MAP[Math.abs(keyCode - 48)];
                    keyCharIndex = 0;
                    // Below 16 visible characters the buffers grow; at 16 the visible buffer drops
                    // its first character so it scrolls, while the raw buffer keeps everything.
                    if (field1Text.length() < maxVisible) {
                        field1Text.append(keyChars.charAt(keyCharIndex));
                        field1Raw.append(keyChars.charAt(keyCharIndex));
                    } else if (field1Text.length() == maxVisible && field1Raw.length() < 50) {
                        field1Text.deleteCharAt(0);
                        field1Text.append(keyChars.charAt(keyCharIndex));
                        field1Raw.append(keyChars.charAt(keyCharIndex));
                    } else {
                        // Nothing was added, so no cycle opens to change an earlier character.
                        keyCode = -1;
                    }
                } else {
                    // Repeat press: the last character in both buffers is replaced with the next
                    // in the cycle, wrapping after the last one.
                    keyCharIndex++;
                    if (keyChars.length() <= keyCharIndex) {
                        keyCharIndex = 0;
                    }
                    field1Text.deleteCharAt(field1Text.length() - 1);
                    field1Text.append(keyChars.charAt(keyCharIndex));
                    field1Raw.deleteCharAt(field1Raw.length() - 1);
                    field1Raw.append(keyChars.charAt(keyCharIndex));
                }
            } else if (activeField == 1) {
                for (int i = 0; i <= field2Text.length() - 1; i++) {
                    char ch = field2Text.charAt(i);
                    if (ch != '@' && ch != '#' && ch != '$' && ch != '%' && ch != ' ') {
                        Renderer.glyphIndex(ch);
                    }
                }
                if (lastKey != keyCode) {
                    keyChars = KEY_MAP[Math.abs(keyCode - 48)];
                    keyCharIndex = 0;
                    // Fields 2 and 3 follow the same append and scroll rules, without the
                    // 50-character cap.
                    if (field2Text.length() < maxVisible) {
                        field2Text.append(keyChars.charAt(keyCharIndex));
                        field2Raw.append(keyChars.charAt(keyCharIndex));
                    } else if (field2Text.length() == maxVisible) {
                        field2Text.deleteCharAt(0);
                        field2Text.append(keyChars.charAt(keyCharIndex));
                        field2Raw.append(keyChars.charAt(keyCharIndex));
                    }
                } else {
                    keyCharIndex++;
                    if (keyChars.length() <= keyCharIndex) {
                        keyCharIndex = 0;
                    }
                    field2Text.deleteCharAt(field2Text.length() - 1);
                    field2Text.append(keyChars.charAt(keyCharIndex));
                    field2Raw.deleteCharAt(field2Raw.length() - 1);
                    field2Raw.append(keyChars.charAt(keyCharIndex));
                }
            } else if (activeField == 2) {
                for (int i = 0; i <= field3Text.length() - 1; i++) {
                    char ch = field3Text.charAt(i);
                    if (ch != '@' && ch != '#' && ch != '$' && ch != '%' && ch != ' ') {
                        Renderer.glyphIndex(ch);
                    }
                }
                if (lastKey != keyCode) {
                    keyChars = KEY_MAP[Math.abs(keyCode - 48)];
                    keyCharIndex = 0;
                    if (field3Text.length() < maxVisible) {
                        field3Text.append(keyChars.charAt(keyCharIndex));
                        field3Raw.append(keyChars.charAt(keyCharIndex));
                    } else if (field3Text.length() == maxVisible) {
                        field3Text.deleteCharAt(0);
                        field3Text.append(keyChars.charAt(keyCharIndex));
                        field3Raw.append(keyChars.charAt(keyCharIndex));
                    }
                } else {
                    keyCharIndex++;
                    if (keyChars.length() <= keyCharIndex) {
                        keyCharIndex = 0;
                    }
                    field3Text.deleteCharAt(field3Text.length() - 1);
                    field3Text.append(keyChars.charAt(keyCharIndex));
                    field3Raw.deleteCharAt(field3Raw.length() - 1);
                    field3Raw.append(keyChars.charAt(keyCharIndex));
                }
            }
            // Records the key so a repeat press continues the cycle; -1 from a full field 1 leaves
            // the cycle closed.
            lastKey = keyCode;
        } else if (keyCode != 2 && keyCode != -3 && keyCode != -8) {
            if (keyCode != 1 && keyCode != -1) {
                if (keyCode != 6 && keyCode != -2) {
                    lastKey = -1;
                } else {
                    // Next field
                    if (activeField >= 2) {
                        // Fields wrap: next after 2 is 0, previous before 0 is 2.
                        activeField = 0;
                    } else {
                        activeField++;
                    }
                    lastKey = -1;
                }
            } else {
                // Previous field
                if (activeField <= 0) {
                    activeField = 2;
                } else {
                    activeField--;
                }
                lastKey = -1;
            }
        } else {
            // Delete the last character
            if (activeField == 0) {
                // Delete removes the last character from both buffers. If the raw text is still at
                // least as long as the old visible text, the visible buffer is rebuilt as the raw
                // tail of that length: raw 20 with 16 visible becomes raw 19 showing its last 16.
                if (field1Text.length() > 0) {
                    try {
                        prevLength = field1Text.length();
                        field1Text.deleteCharAt(field1Text.length() - 1);
                        field1Raw.deleteCharAt(field1Raw.length() - 1);
                        if (field1Raw.length() >= prevLength) {
                            field1Text = new StringBuffer(field1Raw.toString());
                            field1Text.delete(0, field1Text.length() - prevLength);
                        }
                    } catch (Exception e) {}
                }
            } else if (activeField == 1) {
                if (field2Text.length() > 0) {
                    try {
                        prevLength = field2Text.length();
                        field2Text.deleteCharAt(field2Text.length() - 1);
                        field2Raw.deleteCharAt(field2Raw.length() - 1);
                        if (field2Raw.length() >= prevLength) {
                            field2Text = new StringBuffer(field2Raw.toString());
                            field2Text.delete(0, field2Text.length() - prevLength);
                        }
                    } catch (Exception e) {}
                }
            } else if (activeField == 2 && field3Text.length() > 0) {
                try {
                    prevLength = field3Text.length();
                    field3Text.deleteCharAt(field3Text.length() - 1);
                    field3Raw.deleteCharAt(field3Raw.length() - 1);
                    if (field3Raw.length() >= prevLength) {
                        field3Text = new StringBuffer(field3Raw.toString());
                        field3Text.delete(0, field3Text.length() - prevLength);
                    }
                } catch (Exception e) {}
            }
            // Storing the delete code means the next digit differs from lastKey and appends a new
            // character instead of cycling.
            lastKey = keyCode;
        }

        // Caret position and width of the last character
        if (activeField == 0) {
            // Width sums per character: '@', '#', '$' and '%' use symbolWidths plus 2, a space is
            // 4, others come from glyphMetrics. "A@" is A's width plus symbolWidths[0] + 2.
            caretY = 0;
            caretWidth = 0;
            for (int i = 0; i <= field1Text.length() - 1; i++) {
                char ch = field1Text.charAt(i);
                if (ch == '@') {
                    width = width + Renderer.symbolWidths[0] + 2;
                } else if (ch == '#') {
                    width = width + Renderer.symbolWidths[1] + 2;
                } else if (ch == '$') {
                    width = width + Renderer.symbolWidths[2] + 2;
                } else if (ch == '%') {
                    width = width + Renderer.symbolWidths[3] + 2;
                } else if (ch == ' ') {
                    width += 4;
                } else {
                    width += Renderer.glyphMetrics[1][Renderer.glyphIndex(ch) & 0xff][1];
                }
            }
            caretX = width;
            // caretWidth is the width of the final character alone, used by paint to underline it.
            if (field1Text.length() > 0) {
                char last = field1Text.charAt(field1Text.length() - 1);
                if (last == '@') {
                    caretWidth = Renderer.symbolWidths[0] + 2;
                } else if (last == '#') {
                    caretWidth = Renderer.symbolWidths[1] + 2;
                } else if (last == '$') {
                    caretWidth = Renderer.symbolWidths[2] + 2;
                } else if (last == '%') {
                    caretWidth = Renderer.symbolWidths[3] + 2;
                } else if (last == ' ') {
                    caretWidth = 4;
                } else {
                    caretWidth = Renderer.glyphMetrics[1][Renderer.glyphIndex(last) & 0xff][1];
                }
            }
        } else if (activeField == 1) {
            // Field 2 is the same, 74 pixels lower.
            caretY = 74;
            caretWidth = 0;
            for (int i = 0; i <= field2Text.length() - 1; i++) {
                char ch = field2Text.charAt(i);
                if (ch == '@') {
                    width = width + Renderer.symbolWidths[0] + 2;
                } else if (ch == '#') {
                    width = width + Renderer.symbolWidths[1] + 2;
                } else if (ch == '$') {
                    width = width + Renderer.symbolWidths[2] + 2;
                } else if (ch == '%') {
                    width = width + Renderer.symbolWidths[3] + 2;
                } else if (ch == ' ') {
                    width += 4;
                } else {
                    width += Renderer.glyphMetrics[1][Renderer.glyphIndex(ch) & 0xff][1];
                }
            }
            caretX = width;
            if (field2Text.length() > 0) {
                char last = field2Text.charAt(field2Text.length() - 1);
                if (last == '@') {
                    caretWidth = Renderer.symbolWidths[0] + 2;
                } else if (last == '#') {
                    caretWidth = Renderer.symbolWidths[1] + 2;
                } else if (last == '$') {
                    caretWidth = Renderer.symbolWidths[2] + 2;
                } else if (last == '%') {
                    caretWidth = Renderer.symbolWidths[3] + 2;
                } else if (last == ' ') {
                    caretWidth = 4;
                } else {
                    caretWidth = Renderer.glyphMetrics[1][Renderer.glyphIndex(last) & 0xff][1];
                }
            }
        } else if (activeField == 2) {
            // Field 3 is the same, 148 pixels lower.
            caretY = 148;
            caretWidth = 0;
            for (int i = 0; i <= field3Text.length() - 1; i++) {
                char ch = field3Text.charAt(i);
                if (ch == '@') {
                    width = width + Renderer.symbolWidths[0] + 2;
                } else if (ch == '#') {
                    width = width + Renderer.symbolWidths[1] + 2;
                } else if (ch == '$') {
                    width = width + Renderer.symbolWidths[2] + 2;
                } else if (ch == '%') {
                    width = width + Renderer.symbolWidths[3] + 2;
                } else if (ch == ' ') {
                    width += 4;
                } else {
                    width += Renderer.glyphMetrics[1][Renderer.glyphIndex(ch) & 0xff][1];
                }
            }
            caretX = width;
            if (field3Text.length() > 0) {
                char last = field3Text.charAt(field3Text.length() - 1);
                if (last == '@') {
                    caretWidth = Renderer.symbolWidths[0] + 2;
                } else if (last == '#') {
                    caretWidth = Renderer.symbolWidths[1] + 2;
                } else if (last == '$') {
                    caretWidth = Renderer.symbolWidths[2] + 2;
                } else if (last == '%') {
                    caretWidth = Renderer.symbolWidths[3] + 2;
                } else if (last == ' ') {
                    caretWidth = 4;
                } else {
                    caretWidth = Renderer.glyphMetrics[1][Renderer.glyphIndex(last) & 0xff][1];
                }
            }
        }
    }

    /**
     * With clear set, repaints the gradient and draws every segment; without it, draws only the
     * segment ending at the last vertex. Colours change only when they differ from the previous
     * segment's.
     */
    private static void redrawSketch(boolean clear) {
        byte lastColor = (byte) -1;

        if (clear) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 296, 354);
            Renderer.fillGradient(canvasGraphics, 0, 0, 296, 354, 223, 216, 201, 171, 155, 137, 52);
        }

        if (Points.count > 0) {
            // Starting at count when not clearing leaves a single line to draw.
            for (int i = clear ? 1 : (int) Points.count; i <= Points.count; i++) {
                if (i > 0) {
                    if (lastColor != pointColors[i]) {
                        lastColor = pointColors[i];
                        canvasGraphics.setColor(PALETTE[lastColor]);
                    }
                    canvasGraphics.drawLine(
                            Points.xs[i], Points.ys[i],
                            Points.xs[i - 1], Points.ys[i - 1]
                    );
                }
            }
        } else if (!atStart) {
            // A single placed vertex shows as one black pixel, whatever the pen colour.
            canvasGraphics.setColor(PALETTE[0]);
            canvasGraphics.fillRect(Points.xs[0], Points.ys[0], 1, 1);
        }
    }

    /**
     * Draws a slot as a 74 by 94 thumbnail, scaling x by 74/296 and y by 94/354: vertex (148, 177)
     * lands at (37, 47).
     */
    private static void renderSlotThumb(int slot) {
        byte lastColor;

        lastColor = (byte) -1;

        int slotMiniWidth = 74;
        int slotMiniHeight = 94;

        // Created once per slot and redrawn in place after that.
        if (slotThumbs[slot] == null) {
            slotThumbs[slot] = Image.createImage(slotMiniWidth, slotMiniHeight);
        }

        Graphics slotGraphics = slotThumbs[slot].getGraphics();

        slotGraphics.setColor(0);
        slotGraphics.fillRect(0, 0, slotMiniWidth, slotMiniHeight);

        Renderer.fillGradient(slotGraphics, 0, 0, slotMiniWidth,
                slotMiniHeight, 223, 216, 201, 171, 155, 137, 52);

        // Drawing part
        for (int i = 1; i <= slotLengths[slot]; i++) {
            // Line i uses vertex i's colour, as on the full canvas.
            if (lastColor != slotColors[slot][i]) {
                lastColor = slotColors[slot][i];
                slotGraphics.setColor(PALETTE[lastColor]);
            }

            slotGraphics.drawLine(
                    slotXs[slot][i] * slotMiniWidth / 296,
                    slotYs[slot][i] * slotMiniHeight / 354,
                    slotXs[slot][i - 1] * slotMiniWidth / 296,
                    slotYs[slot][i - 1] * slotMiniHeight / 354
            );
        }
    }

    /**
     * Places the two knob sprites, each offset by sineTable values times 10 shifted right 16, read
     * at the phase and at the phase plus 128.
     */
    private static void drawGrid(Graphics g, int shakeX, int shakeY) {
        g.setColor(0);
        Renderer.drawSprite(21, 18 + shakeX +
                (Renderer.sineTable[(128 + panX)] * 10 >> 16), 401 +
                (Renderer.sineTable[(panX)] * 10 >> 16), 0, 0);
        Renderer.drawSprite(21, 334 + shakeY +
                (Renderer.sineTable[(128 + panY)] * 10 >> 16), 401 +
                (Renderer.sineTable[(panY)] * 10 >> 16), 0, 0);
    }

    /**
     * Bar of remaining vertex room: (399 - count) * 176 / 400 pixels, so 175 when empty and 0 at
     * 399 vertices.
     */
    private static void drawProgress(Graphics g) {
        int elapsed = (400 - (int) Points.count - 1) * 176
                / 400;

        g.setColor(0);
        g.fillRect(88, 396, 176, 9);

        // The filled part is a gradient, drawn inside the outline boxes that follow.
        Renderer.fillGradient(g, 88, 396, elapsed, 9, 255, 255, 0, 64, 64, 0, 9);

        g.setColor(0);
        g.drawRect(87, 395, 177, 10);
        g.setColor(0xFFFFFF);
        g.drawRect(86, 394, 179, 12);

        // With 399 vertices, the full capacity, a two-line warning blinks, hidden one frame in
        // four.
        if (Points.count >= 399) {
            if ((ScreenManager.frameCount & 3) > 0) {
                Renderer.drawText(g, 1, ScreenManager.texts[167], 176, 28, 0, 261, -1);
                Renderer.drawText(g, 1, ScreenManager.texts[168], 176, 28 + Renderer.fontHeights[1], 0, 261, -1);
            }
        }
    }
}
