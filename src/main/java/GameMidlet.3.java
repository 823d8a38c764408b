/*
 * Loads packed game resources into static tables the first time they are asked for: short tables,
 * sprite sheets, frame sets built from sprite pieces, and tile sets. It draws sprites and
 * composite frames under eight transforms, and lays out text with word wrapping and token
 * substitution. Each loader takes a global resource id, subtracts its base to get a local slot,
 * reads only while that slot's marker is empty, and returns the slot, which the draw and query
 * methods then expect. Loading a frame set also loads every sprite sheet it uses, and unloading it
 * unloads them. The remaining methods move menu and game state through shared static fields and
 * keep a four-int save record in an RMS record store.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {

    private static int frameCounter;
    /**
     * Per-font layout settings read by wrapText: entry i+0 set to -1 adds the font's space width
     * to word gaps, and entry i+1 is extra spacing counted twice per gap.
     */
    private static int[] counters = new int[4];
    private static final Font[] fonts = new Font[1];
    private static String[] strings = null;
    private static final short[][] pairData;
    private static final byte[][] byteData;
    /**
     * Sprite-sheet slots laid out with a stride of 59: +0 holds the header tag (0 means not
     * loaded), +59 the cell width, +118 the cell height and +177 the cells per transform block.
     */
    private static final int[] frameTable;
    private static final short[][] shapeData;
    /**
     * Per sheet, the transform codes the sheet has pre-drawn blocks for, in file order. Each
     * code's position selects its block.
     */
    private static final int[][] shapeOffsets;
    private static final int[] shapeSizes;
    /**
     * Frame-set slots laid out with a stride of 33: +0 frame width, +33 frame height, +66 and +99
     * the extents the hit and part mirroring uses, and +132 the frame count (0 means not loaded).
     */
    private static final int[] frameSizes;
    private static final byte[][] frameCounts;
    private static final byte[][][] animationData;
    /**
     * Eight bytes per frame: hit box x, y, w, h, then part box x, y, w, h.
     */
    private static final byte[][] frameBoxes;
    private static final byte[][] frameSheetIds;
    private static int[] maxCounts;
    private static int[] sizes;
    /**
     * Tile-set slots laid out with a stride of 5: +0 tag (0 means not loaded), +5 columns, +10
     * rows, +15 tile width, +20 tile height and +25 image id.
     */
    private static final int[] lineHeights;
    private static int itemCount;
    public static int mode;
    private static int mode2;
    private static int lastKeyState;
    private static int counter;
    private static int pendingFlag;
    public static int maxScroll;
    private static int scrollPos;
    private static int dirtyFlags;
    private static int cursorX;
    private static int cursorY;
    private static final boolean[] flags;
    private static int[] pendingIds;
    public static int selIndex;
    private static final int[] valueTable;
    private static int credits;
    private static int[] items;
    private static int scrollX;
    private static boolean active;
    private static int bonusPoints;
    private static int bonusTimer;
    private static int playerSlot;
    private static int roundCounter;
    private static int hintIndex;
    public static Creature activePanel;
    private static int levelIndex;
    private static int backdropId;
    private static Creature[] actorPanels;
    private static int activeSide;
    private static boolean gameOver;
    public static int actorScore;

    /**
     * Resource ids start at 84 for this table kind. The stream holds a pair count, a byte count,
     * the shorts (two per pair), then the raw bytes. Read errors are swallowed, so a slot can stay
     * half filled.
     */
    public static final int loadShortTable(int i) {
        i -= 84;
        if (pairData[i] == null) {
            try {
                DataInputStream datainputstream = new DataInputStream(openResource(i + 84));
                short aword0[];
                pairData[i] = aword0 = new short[datainputstream.readUnsignedShort() << 1];
                byte abyte0[];
                byteData[i] = abyte0 = new byte[datainputstream.readUnsignedShort()];
                for (int k = 0; k < aword0.length; k++) {
                    aword0[k] = (short) datainputstream.readUnsignedShort();
                }

                datainputstream.readFully(abyte0);
                datainputstream.close();
            } catch (Exception _ex) {
            }
        }
        return i;
    }

    private static final void unloadShortTable(int i) {
        i -= 84;
        pairData[i] = null;
        byteData[i] = null;
    }

    public static final void drawSprite(int id, Graphics g, int sprite, int x, int y) {
        drawSpriteWithFlip(id, g, sprite, x, y, 0);
    }

    public static final void drawSpriteAligned(int id, Graphics g, int sprite, int x, int y, int align) {
        drawSprite(id, g, sprite, alignOffsetX(x, getSpriteWidth(id), align), alignOffsetY(y, getSpriteHeight(id), align));
    }

    /**
     * The sheet image holds one block of cells per listed transform, each frameCount cells long. A
     * transform not in the list falls back to block 0. Example: frameCount 10 with the transform
     * at list position 2 and sprite 3 gives cell 23. With a 160-pixel image of 16-pixel cells that
     * is 10 columns, so row 2, column 3.
     */
    private static final void drawSpriteWithFlip(int id, Graphics g, int sprite, int x, int y, int flip) {
        // only sheets whose header carries the expected tag are drawn
        if (frameTable[id + 0] == 1414746194) {
            int spriteWidth = frameTable[id + 59];
            int spriteHeight = frameTable[id + 118];
            int frameCount = frameTable[id + 177];
            int i1 = shapeOffsets[id].length;
            int flipIndex = 0;
            while (--i1 >= 0) {
                if (shapeOffsets[id][i1] == flip) {
                    flipIndex = i1;
                    break;
                }
            }

            sprite += flipIndex * frameCount;
            int columns = getImageWidth(shapeSizes[id]) / spriteWidth;
            int row = sprite / columns;
            int column = sprite % columns;
            // The anchor 4|16 matches Graphics.LEFT|TOP, so x and y are the top-left corner of the
            // cell.
            drawImageTransformed(shapeSizes[id], g, spriteWidth * column, spriteHeight * row, spriteWidth, spriteHeight, flip, x, y, 4 | 16);
            return;
        }
    }

    public static final int getSpriteWidth(int i) {
        return frameTable[i + 59];
    }

    public static final int getSpriteHeight(int i) {
        return frameTable[i + 118];
    }

    /**
     * Header order: tag, cells per block, one skipped int, transform count and codes, one skipped
     * int, cell width and height, then the image length and bytes. The tag is stored even when it
     * does not match, so the slot counts as loaded but drawSpriteWithFlip draws nothing from it.
     */
    public static final int loadSpriteSheet(int index) {
        index -= 25;
        if (frameTable[index + 0] == 0) {
            try {
                InputStream inputstream = openResource(index + 25);

                frameTable[index + 0] = readInt32(inputstream);

                if (frameTable[index + 0] == 1414746194) {
                    DataInputStream datainputstream;
                    int i1 = (datainputstream = new DataInputStream(inputstream)).readUnsignedShort();
                    frameTable[index + 177] = i1;
                    shapeData[index] = new short[i1];
                    datainputstream.readInt();
                    shapeOffsets[index] = new int[datainputstream.readUnsignedShort()];

                    for (i1 = 0; i1 < shapeOffsets[index].length; i1++) {
                        shapeOffsets[index][i1] = datainputstream.readInt();
                    }

                    datainputstream.readInt();
                    frameTable[index + 59] = datainputstream.readUnsignedShort();
                    frameTable[index + 118] = datainputstream.readUnsignedShort();
                    byte abyte1[] = new byte[datainputstream.readInt()];
                    datainputstream.readFully(abyte1);
                    // The image bytes are kept under the handle storeImageBytes returns.
                    // unloadSpriteSheet releases that handle.
                    shapeSizes[index] = storeImageBytes(abyte1, 0, abyte1.length);
                }

                inputstream.close();
            } catch (Exception _ex) {
            }
        }
        return index;
    }

    private static final void unloadSpriteSheet(int i) {
        i -= 25;
        // Clearing the tag is what lets the next loadSpriteSheet call read the resource again.
        frameTable[i + 0] = 0;
        shapeData[i] = null;
        releaseImage(shapeSizes[i]);
        shapeSizes[i] = -1;
    }

    /**
     * The stream order must match exactly: width, height, sheet-slot count, frame count, sheet
     * slots, and for each frame its piece count plus four bytes per piece, then the two extents,
     * then eight box bytes per frame.
     */
    private static final void readFrameData(int i, DataInputStream datainputstream) throws IOException {
        frameSizes[i + 0] = datainputstream.readUnsignedByte();
        frameSizes[i + 33] = datainputstream.readUnsignedByte();
        byte abyte0[] = new byte[datainputstream.readUnsignedByte()];
        int count = datainputstream.readUnsignedByte();
        frameSizes[i + 132] = count;
        datainputstream.readFully(abyte0);
        frameSheetIds[i] = abyte0;
        frameCounts[i] = new byte[count];
        animationData[i] = new byte[count][];

        for (int j = 0; j < count; j++) {
            byte k;
            frameCounts[i][j] = k = datainputstream.readByte();
            // Each piece is four bytes in the order y, x, cell index, sheet slot; drawFrame reads
            // them back to front.
            datainputstream.readFully(animationData[i][j] = new byte[k << 2]);
        }

        frameSizes[i + 66] = datainputstream.readUnsignedByte();
        frameSizes[i + 99] = datainputstream.readUnsignedByte();
        abyte0 = new byte[count << 3];
        datainputstream.readFully(abyte0);
        frameBoxes[i] = abyte0;
    }

    public static final void drawFrame(int id, Graphics g, int frames, int cw, int ch, int flip, int flags) {
        drawFrame(id, g, frames, cw, ch, flip, flags, frameSheetIds[id]);
    }

    /**
     * The `flip` argument is passed to the align helpers as an anchor, and `flags` is the
     * transform. Pieces are walked from the last stored to the first, so the first stored piece is
     * drawn last and ends up on top.
     */
    public static final void drawFrame(int id, Graphics g, int frames, int cw, int ch, int flip, int flags, byte[] boxes) {
        // transforms 4..7 swap the frame's width and height
        int w = (flags == 4 || flags == 5 || flags == 6 || flags == 7) ? frameSizes[id + 33] : frameSizes[id + 0];
        int h = (flags == 4 || flags == 5 || flags == 6 || flags == 7) ? frameSizes[id + 0] : frameSizes[id + 33];
        int x = alignOffsetX(cw, w, flip);
        int y = alignOffsetY(ch, h, flip);
        int idx = frameCounts[id][frames] << 2;
        byte[] b = animationData[id][frames];
        int i3 = frameCounts[id][frames];
        while (--i3 >= 0) {
            // The byte is an index into `boxes`, which maps it to a sheet slot. Calling the loader
            // here returns a sheet that is already cached, or loads it now.
            int spriteSheet = loadSpriteSheet(25 + boxes[b[--idx]]);
            int i5 = b[--idx];
            int j5 = b[--idx];
            int k5 = b[--idx];
            int dx;
            switch (flags) {
                case 2:
                case 3:
                    // Horizontal mirror: the piece's right edge becomes its left. Example: frame
                    // width 40, cell width 16 and x 4 give dx 20.
                    dx = frameSizes[id + 0] - getSpriteWidth(spriteSheet) - j5;
                    break;

                case 4:
                case 6:
                    dx = k5;
                    break;

                case 5:
                case 7:
                    dx = getFrameHeight(id) - getSpriteHeight(spriteSheet) - k5;
                    break;

                default:
                    dx = j5;
                    break;
            }
            int dy;
            switch (flags) {
                case 1:
                case 3:
                    // Vertical mirror uses the same rule on the frame height and the stored y.
                    dy = getFrameHeight(id) - getSpriteHeight(spriteSheet) - k5;
                    break;

                case 4:
                case 5:
                    dy = j5;
                    break;

                case 6:
                case 7:
                    dy = frameSizes[id + 0] - getSpriteWidth(spriteSheet) - j5;
                    break;

                default:
                    dy = k5;
                    break;
            }
            drawSpriteWithFlip(spriteSheet, g, i5, x + dx, y + dy, flags);
        }
    }

    private static final int getFrameHeight(int i) {
        return frameSizes[i + 33];
    }

    public static final int getFrameOffsetX(int i) {
        return frameSizes[i + 66];
    }

    public static final int getFrameOffsetY(int i) {
        return frameSizes[i + 99];
    }

    public static final int getHitWidth(int i, int j) {
        return frameBoxes[i][2 + j * 8];
    }

    public static final int getHitHeight(int i, int j) {
        return frameBoxes[i][3 + j * 8];
    }

    private static final int getHitX(int i, int j) {
        return frameBoxes[i][0 + j * 8];
    }

    /**
     * Gives the hit box x after transform k, using the same mirror and swap rules as drawFrame,
     * but with the +66 and +99 extents in place of the frame size. Example: extent 32, box width
     * 10 and x 2 under transform 2 give 20.
     */
    public static final int getFlippedHitX(int i, int j, int k) {
        switch (k) {
            case 2:
            case 3:
                return getFrameOffsetX(i) - getHitWidth(i, j) - getHitX(i, j);

            case 4:
            case 6:
                return getHitY(i, j);

            case 5:
            case 7:
                return getFrameOffsetY(i) - getHitHeight(i, j) - getHitY(i, j);
        }
        return getHitX(i, j);
    }

    private static final int getHitY(int i, int j) {
        return frameBoxes[i][1 + j * 8];
    }

    /**
     * Gives the hit box y after transform k; transforms 4 and 5 take the stored x, and 6 and 7
     * mirror that x against the +66 extent.
     */
    public static final int getFlippedHitY(int i, int j, int k) {
        switch (k) {
            case 1:
            case 3:
                return getFrameOffsetY(i) - getHitHeight(i, j) - getHitY(i, j);

            case 4:
            case 5:
                return getHitX(i, j);

            case 6:
            case 7:
                return getFrameOffsetX(i) - getHitWidth(i, j) - getHitX(i, j);
        }
        return getHitY(i, j);
    }

    public static final int getPartWidth(int i, int part) {
        return frameBoxes[i][6 + part * 8];
    }

    private static final int getPartHeight(int i, int part) {
        return frameBoxes[i][7 + part * 8];
    }

    private static final int getPartX(int i, int part) {
        return frameBoxes[i][4 + part * 8];
    }

    /**
     * Gives the part box x after transform k, following the same case table as getFlippedHitX but
     * reading bytes 4 to 7.
     */
    public static final int getFlippedPartX(int i, int j, int k) {
        switch (k) {
            case 2:
            case 3:
                return getFrameOffsetX(i) - getPartWidth(i, j) - getPartX(i, j);

            case 4:
            case 6:
                return getPartY(i, j);

            case 5:
            case 7:
                return getFrameOffsetY(i) - getPartHeight(i, j) - getPartY(i, j);
        }
        return getPartX(i, j);
    }

    private static final int getPartY(int i, int j) {
        return frameBoxes[i][5 + j * 8];
    }

    /**
     * Gives the part box y after transform k, with the same case table as getFlippedHitY applied
     * to the part bytes.
     */
    public static final int getFlippedPartY(int i, int j, int k) {
        switch (k) {
            case 1:
            case 3:
                return getFrameOffsetY(i) - getPartHeight(i, j) - getPartY(i, j);

            case 4:
            case 5:
                return getPartX(i, j);

            case 6:
            case 7:
                return getFrameOffsetX(i) - getPartWidth(i, j) - getPartX(i, j);
        }
        return getPartY(i, j);
    }

    /**
     * Resource ids start at 122 for frame sets. The sheets are loaded even when the set was
     * already read, as long as the marker is still 0. A set whose frame count is 0 keeps the
     * marker at 0 and is read again on every call.
     */
    public static final int loadFrameSet(int i) {
        i -= 122;
        if (frameSizes[i + 132] == 0) {
            try {
                DataInputStream datainputstream = new DataInputStream(openResource(i + 122));
                readFrameData(i, datainputstream);
                datainputstream.close();
            } catch (Exception _ex) {
            }
            for (int j = frameSheetIds[i].length; --j >= 0; ) {
                loadSpriteSheet(25 + frameSheetIds[i][j]);
            }
        }
        return i;
    }

    /**
     * Sheet unloading runs only if frame data exists. frameSheetIds and frameBoxes keep their old
     * contents until the next load replaces them.
     */
    private static final void unloadFrameSet(int i) {
        i -= 122;
        if (frameCounts[i] != null) {
            for (int j = frameSheetIds[i].length; --j >= 0; ) {
                unloadSpriteSheet(25 + frameSheetIds[i][j]);
            }
        }
        frameSizes[i + 132] = 0;
        frameCounts[i] = null;
        animationData[i] = null;
    }

    /**
     * The result has one more entry than there are separators. Example: "a,b,,c" split on ','
     * gives "a", "b", "", "c". A trailing separator leaves the last entry null, not empty.
     */
    private static final String[] splitString(String s, char c) {
        int i = 1;
        for (int j = s.length(); --j >= 0; ) {
            if (s.charAt(j) == c) {
                i++;
            }
        }

        String parts[] = new String[i];
        int k = 0;
        for (int l = 0; k < s.length(); l++) {
            int j;
            if ((j = s.indexOf(c, k)) == -1) {
                parts[l] = s.substring(k);
                break;
            }
            parts[l] = s.substring(k, j);
            k = j + 1;
        }

        return parts;
    }

    /**
     * i selects a font and j is the line width in pixels. Runs of whitespace collapse to one
     * space, and a line break is inserted before any word that would overflow.
     */
    private static final String wrapText(String s, int i, int j) {
        StringBuffer stringbuffer = new StringBuffer(s.length());
        int spacing = counters[i + 1];
        int k = 0;
        int end;
        for (int i1 = 0; i1 < s.length(); i1 = end) {
            for (; i1 < s.length() && " \t\n\r".indexOf(s.charAt(i1)) != -1; i1++) {
            }

            if ((end = indexOfAny(s, " \t\n\r", i1)) == -1) {
                end = s.length();
            }
            String s1;
            int j1;
            // shorten the word until it fits the line width
            do {
                s1 = s.substring(i1, end);
                if ((j1 = measureText(i, s1)) <= j) {
                    break;
                }
                end--;
            } while (true);

            int k1 = 0;
            if (k > 0) {
                // The gap before a word that is not first on its line is the space width, if this
                // font asks for it, plus twice the spacing. Example: line at 40, gap 4 and a word
                // 8 wide make 52, which breaks when j is 50.
                k1 = (counters[i + 0] == -1) ? fonts[i].charWidth(' ') : 0;
                k1 += spacing * 2;
            }
            int l1 = k1;

            if (k + l1 + j1 > j) {
                stringbuffer.append('\n');
                k = 0;
            }

            if (k > 0) {
                stringbuffer.append(' ');
                k += l1;
            }
            stringbuffer.append(s1);
            k += j1;
        }

        return stringbuffer.toString();
    }

    /**
     * Each line between existing newlines is wrapped on its own and the newline is put back. The
     * loop runs while l equals the length, so a trailing newline still yields one last empty
     * segment.
     */
    private static final String wrapLines(String s, int i, int j) {
        StringBuffer stringbuffer = new StringBuffer(s.length());
        int k;
        for (int l = 0; l <= s.length(); l = k + 1) {
            if ((k = s.indexOf('\n', l)) == -1) {
                k = s.length();
            }
            stringbuffer.append(wrapText(s.substring(l, k), i, j));
            if (k < s.length()) {
                stringbuffer.append(s.charAt(k));
            }
        }

        return stringbuffer.toString();
    }

    /**
     * Returns the smallest match position over all the given characters, or -1 when none of them
     * occurs after i.
     */
    private static final int indexOfAny(String s, String s1, int i) {
        int j = s.length();
        for (int k = s1.length(); --k >= 0; ) {
            int l;
            if ((l = s.indexOf(s1.charAt(k), i)) > 0) {
                j = Math.min(l, j);
            }
        }

        return j >= s.length() ? -1 : j;
    }

    /**
     * Recurses only on the text after each match, so replacement text is never scanned again.
     * Example: "x%%%%" with "%%" becomes "x%%".
     */
    private static final String replaceAll(String s, String s1, String s2) {
        int i;
        if ((i = s.indexOf(s1)) < 0) {
            return s;
        }
        return s.substring(0, i) + s2 + replaceAll(s.substring(i + s1.length()), s1, s2);
    }

    /**
     * "%%" is collapsed first, so text that reads "%%1" turns into "%1" and then takes s1.
     */
    private static final String formatMessage(String s, String s1) {
        return replaceAll(replaceAll(s, "%%", "%"), "%1", s1);
    }

    private static final int getTileImage(int i) {
        return lineHeights[i + 25];
    }

    private static final int getTileWidth(int i) {
        return lineHeights[i + 15];
    }

    private static final int getTileHeight(int i) {
        return lineHeights[i + 20];
    }

    /**
     * The tile number counts row by row across the sheet's columns. Example: 8 columns of 16-by-16
     * tiles put tile 19 at source pixel (48, 32).
     */
    private static final void drawTile(int tileset, Graphics g, int tile, int x, int y) {
        int i1 = tile % lineHeights[tileset + 5] * lineHeights[tileset + 15];
        int j1 = tile / lineHeights[tileset + 5] * lineHeights[tileset + 20];
        drawImageRegion(lineHeights[tileset + 25], g, i1, j1, lineHeights[tileset + 15], lineHeights[tileset + 20], x, y, 4 | 16);
    }

    /**
     * Tile-set resource ids start at 20. The tag is read from the stream, but the image is loaded
     * under the same id, and the tile size is the image size divided by the configured column and
     * row counts.
     */
    private static final int loadTileSet(int i) {
        i -= 20;
        if (lineHeights[i + 0] == 0) {
            try {
                InputStream inputstream = openResource(i + 20);
                lineHeights[i + 0] = readInt32(inputstream);
                inputstream.close();
                loadImageResource(i + 20, i + 20);
                lineHeights[i + 25] = i + 20;
                lineHeights[i + 5] = sizes[i];
                lineHeights[i + 10] = maxCounts[i];
                lineHeights[i + 15] = getImageWidth(i + 20) / sizes[i];
                lineHeights[i + 20] = getImageHeight(i + 20) / maxCounts[i];
            } catch (Exception _ex) {
            }
        }
        return i;
    }

    private static final void vibrate(int i) {
        try {
            // The duration is fixed and any failure from the device call is ignored.
            DeviceControl.startVibra(1, 100);
        } catch (Exception _ex) {
        }
    }

    /**
     * A positive mode shows the text item with key state 1. Zero or negative queues a screen.
     */
    private static void showMenu(int menu) {
        mode = menu;
        maxScroll = 2560;
        if (mode > 0) {
            lastKeyState = 1;
            addTextItem(24, strings[59], 1);
        } else {
            queueScreen(29, 224, 1);
        }
    }

    /**
     * Moves the saved values back into the working fields, the reverse of the copy at the top of
     * initGame, and then starts the level.
     */
    private static void restoreGame() {
        mode = 0;
        maxScroll = 2560;
        pendingFlag = cursorX;
        counter = dirtyFlags;
        createSprites();
        actorPanels[activeSide].syncClock(cursorY);
        initGame();
    }

    /**
     * Key state 3 marks this page. When `restore` is true the bonus points restart at zero, and in
     * mode 0 an extra slot is set on the page before it is entered.
     */
    private static void startGame(boolean restore) {
        lastKeyState = 3;
        int page = openPage(9, strings[19], 2);
        active = false;
        bonusTimer = 0;
        playerSlot = 0;
        phaseAdvance();
        int yes = allocSlot(5);
        items[yes] = 9;
        credits = yes;
        if (restore) {
            bonusPoints = 0;
        }
        setChild(page, credits);
        if (mode == 0) {
            setSlot(page, 1, 11);
        }
        enterState(page, 1);
    }

    private static void handleStageInput(int stageIndex) {
        pendingFlag = stageIndex;
        if (mode == 1) {
            setScreenState(4);
        } else if (mode == 2) {
            showDialog();
        } else {
            queueScreen(29, 222, 1);
        }
    }

    private static void setScreenState(int screenState) {
        lastKeyState = screenState;
        addTextItem(24, strings[59], 1);
    }

    /**
     * `levels` must not exceed 12, the number of names available. Entry i shows "i+1. name" and
     * carries the value i+60.
     */
    private static void showLevelMenu(int levels) {
        lastKeyState = 6;
        int dialogId = allocState(8);
        int listId = allocList(8);
        String[] names = new String[levels];
        int[] values = new int[levels];

        for (int i = levels; --i >= 0; ) {
            String[] levelName = new String[]{strings[80], strings[81], strings[82], strings[83], strings[84], strings[85], strings[86], strings[87], strings[88], strings[89], strings[90], strings[91]};
            names[i] = (i + 1) + ". " + levelName[i];
            values[i] = i + 60;
        }

        setList(names, values);
        setChild(dialogId, listId);
        if (mode == 0) {
            setSlot(dialogId, 1, 11);
        }

        enterState(dialogId, 1);
    }

    /**
     * Mode 1 asks first through the dialog. Any other mode starts the chosen level straight away.
     */
    private static void setSaveSlot(int slot) {
        counter = slot;
        if (mode == 1) {
            showDialog();
        } else {
            createSprites();
            initGame();
        }
    }

    private static final int getNextLevel() {
        // flags[0] forces 12. Otherwise the result follows the saved progress by one.
        return (flags[0]) ? 12 : (scrollPos + 1);
    }

    private static void showDialog() {
        lastKeyState = 7;
        addTextItem(24, strings[59], 1);
    }

    /**
     * In mode 0 the working state is copied into the save fields and written to storage before the
     * level loads. counter must be 0 to 11 to pick one of the twelve text entries.
     */
    private static void initGame() {
        if (mode == 0) {
            dirtyFlags = counter;
            cursorX = pendingFlag;
            cursorY = actorPanels[activeSide].clock;
        }

        writeSaveData();

        lastKeyState = 8;
        int levelIndex = counter;
        resetLevel();
        hintIndex = 0;
        setTextLines(new String[]{strings[92], strings[93], strings[94], strings[95], strings[96], strings[97], strings[98], strings[99], strings[100], strings[101], strings[102], strings[103]}[levelIndex]);
        setSelectedSprite(-1);
        releaseSound(187);
        releaseImage(10);
        releaseImage(11);
        GameMidlet.levelIndex = levelIndex;

        // The events are queued in this fixed order, and the code consuming them is expected to
        // process them in the same order.
        pushEvent(655360);
        pushEvent(655361);
        pushEvent(655362);
        pushEvent(655363);
        pushEvent(655364);
        pushEvent(655365);
        pushEvent(655366);
        pushEvent(655367);
        pushEvent(720896);

        selIndex = 0;
        activePanel = null;

        pushEvent(524300);
        pushEvent(524301);
        pushEvent(524302);
        pushEvent(524303);
        pushEvent(524304);
        pushEvent(524305);
        pushEvent(524306);

        pushEvent(0x10000 | 4 + backdropId);
        pushEvent(65555);
        pushEvent(458752);
        pushEvent(458753);
        // In these codes + binds tighter than |, so each one is the high part combined with k plus
        // the base.
        for (int k = 0; k < 5; k++) {
            pushEvent(0x40000 | k + 112);
            pushEvent(0xc0000 | k + 150);
            pushEvent(0x30000 | k + 73);
            pushEvent(0x30000 | k + 62);
            pushEvent(0x30000 | k + 66);
        }

        pushEvent(262261);
        pushEvent(262262);
        pushEvent(262263);
        pushEvent(262265);
        pushEvent(196637);
        pushEvent(458754);
        pushEvent(3);
    }

    /**
     * Sub-state 0 pauses play and selects sound 187. Any other value resumes and selects 188 plus
     * itemCount.
     */
    private static void handleSubState(int subState) {
        mode2 = subState;
        if (subState == 0) {
            handlePause(true);
            setSelectedSprite(187);
        } else {
            handlePause(false);
            setSelectedSprite(188 + itemCount);
        }
    }

    public static void autoSave() {
        trySave(true);
    }

    /**
     * Runs only with frameCounter 2, sub-state 1, a nonzero score and gameOver still false.
     * Setting gameOver makes later calls do nothing while it stays true. `xprompt` chooses the
     * options menu over a queued screen.
     */
    private static void trySave(boolean xprompt) {
        int condGroup1 = (frameCounter == 2 && mode2 == 1 && !gameOver && actorScore != 0) ? 1 : 0;
        if (condGroup1 != 0) {
            setPending(1, -1);
            gameOver = true;
            if (xprompt) {
                buildOptionsMenu(0);
            } else {
                queueScreen(29, 225, 2);
            }
        }
    }

    /**
     * Each two-character token is swapped for its text from the string table. The tokens are
     * replaced one after another, in the order listed.
     */
    private static String expandTokens(String text) {
        String s = text;
        s = replaceAll(s, "%L", strings[71]);
        s = replaceAll(s, "%R", strings[72]);
        s = replaceAll(s, "%U", strings[73]);
        s = replaceAll(s, "%D", strings[74]);
        s = replaceAll(s, "%F", strings[75]);
        s = replaceAll(s, "%A", strings[76]);
        s = replaceAll(s, "%S", strings[77]);
        s = replaceAll(s, "%C", strings[78]);
        return s;
    }

    /**
     * The old record and the whole store are deleted first, so the new record is the first in a
     * fresh store and gets id 1, which readSaveData reads. If the open fails, store stays null and
     * the close in the handler throws, which the inner catch absorbs.
     */
    private static void writeSaveData() {
        try {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("SaveGameStore", false);
                store.deleteRecord(1);
                store.closeRecordStore();
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
            RecordStore.deleteRecordStore("SaveGameStore");
        } catch (Exception e) {
        }
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytes);
            // The four ints are written in the same order readSaveData reads them back.
            dataOut.writeInt(scrollPos);
            dataOut.writeInt(dirtyFlags);
            dataOut.writeInt(cursorX);
            dataOut.writeInt(cursorY);
            dataOut.close();
            byte arr[] = bytes.toByteArray();
            store = RecordStore.openRecordStore("SaveGameStore", true);
            store.addRecord(arr, 0, arr.length);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    private static void readSaveData() {
        // -1 is left in place when no store or record exists, showing that nothing was loaded.
        dirtyFlags = -1;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SaveGameStore", false);
            byte[] rec = store.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rec));
            // The stored progress is clamped to 0..11, so getNextLevel cannot go past 12.
            scrollPos = clampInt(dis.readInt(), 0, 11);
            dirtyFlags = dis.readInt();
            cursorX = dis.readInt();
            cursorY = dis.readInt();
            dis.close();
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean isFlagSet(int flagIndex) {
        return flags[flagIndex];
    }

    /**
     * -1 marks an empty pending entry. Any slot already held there is freed before the new id
     * replaces it.
     */
    private static void setPending(int pendingIndex, int stateId) {
        if (pendingIds[pendingIndex] != -1) {
            freeSlot(pendingIds[pendingIndex]);
        }

        pendingIds[pendingIndex] = stateId;
    }
}
