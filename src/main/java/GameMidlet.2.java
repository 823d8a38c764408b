/*
 * Holds the game's shared static state and runs the per-call step tick2, which does different work
 * depending on getState. In state 1 it waits through a 24-call lead-in and then handles one queued
 * load, unload or scene command per call, setting frameCounter to 2 once the queue is drained. In
 * state 2 it runs a two-sided six-byte packet exchange, with the current step kept in lastKeyState
 * and the side chosen by mode, then calls tick and plays any pending selection sound. Images sit
 * in numbered slots spread across colorTable, images and imageData, the font sits in imageAttrs
 * and fonts, and each sound is a Player with a per-id loaded flag and a single current-player id.
 * Raw 4444 pixel data is drawn through the Nokia DirectGraphics API, and cachePixels can turn
 * decoded images into the same pixel form.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class for the game application.
 * Manages game state, rendering, inputs, and asset loading (images, fonts, sounds).
 */
public class GameMidlet extends MIDlet {

    // ==================================================================================
    // RESOURCES & ASSETS STORAGE
    // ==================================================================================

    private static int frameCounter;
    // per image slot: format tag at [slot], width at [slot + 84], height at [slot + 168]
    private static int[] colorTable = new int[252];
    /**
     * Image for each slot. cachePixels sets the entry to null once it has copied the pixels into
     * imageData, so a converted slot is drawn only from its pixel array.
     */
    private static Image[] images = new Image[84];
    /**
     * Row-major 4444 pixel arrays filled by cachePixels, with the slot width as scan length. The
     * pixel path of drawImageRegionTransformed reads from here whenever the slot carries the raw
     * tag.
     */
    private static short[][] imageData = new short[84][];
    // per font: state at [font] (-1 when loaded), space adjustment at [font + 1], baseline at [font + 2]
    private static int[] imageAttrs = new int[4];
    /**
     * Only index 0 is used here: loadFont maps resource 155 to it.
     */
    private static final Font[] fonts = new Font[1];
    /**
     * tick2 command 5 reads entry 20, so the array must be filled before that command is queued.
     */
    private static String[] strings = null;

    // ==================================================================================
    // SOUND PLAYER STATE & OBJECTS
    // ==================================================================================

    private static final byte[] soundRefCount;
    /**
     * Indexed by resource id minus 187. stopAllSounds walks ids 3 down to 0.
     */
    private static final Object[] players; // Player instances
    /**
     * -1 means no player is current. playSound stops and deallocates the current player before it
     * starts a different id.
     */
    private static int currentlyPlayingId;

    /**
     * Each row holds pairs: entry i keeps its value at index 2i and, at index 2i+1, a start offset
     * into the friendNames row of the same table.
     */
    private static final short[][] levelLeaderboards;
    /**
     * Rows of bytes addressed through the offsets stored at the odd indexes of levelLeaderboards.
     */
    private static final byte[][] friendNames;

    // ==================================================================================
    // GAME ENGINE CONTROLS
    // ==================================================================================

    public static int mode;
    /**
     * 0 drives the packet exchange in tick2. 1 lets tick2 try trySave(false) instead.
     */
    private static int mode2;
    /**
     * The step number of the exchange (1, 2, 4, 5, 7 or 9). Each side sends in some steps and
     * waits for a reply in others.
     */
    private static int lastKeyState;
    private static int counter;
    /**
     * The host sends this in byte 2 of its type-2 packet, and the other side stores 1 minus the
     * received value.
     */
    private static int pendingFlag;
    /**
     * Both sides send their own value and keep the larger of the two, so after the exchange they
     * hold the same maximum.
     */
    public static int maxScroll;
    private static int currentServerState;
    /**
     * processInput tries index 1 before index 0. -1 marks an empty entry.
     */
    private static int[] handlerIds;
    /**
     * Counted down once per call in state 1. While it is above zero, processInput ignores keys and
     * tick2 makes no save attempt.
     */
    private static int cooldown;
    private static Random random;
    private static final int[] lookupTable;
    private static int x;
    private static boolean active;
    private static int fieldTop;
    private static int fieldWidth;
    private static int fieldHeight;
    private static byte[] bufferA;
    private static int[] bandColors;
    private static byte[] bandTable;
    private static byte[][] bandSeq;
    private static int bandCount;
    private static int bufferPos;
    private static int introStep;
    /**
     * Ring of packed commands: the high 16 bits select the action and the low 16 bits carry its
     * argument. colorCount is the read index and colorIndex the write index, both modulo 256.
     */
    private static int[] eventQueue;
    private static int colorCount;
    private static int colorIndex;
    /**
     * Counts the queue entries consumed, including zero entries.
     */
    private static int elapsedTime;
    private static int lastPanelIndex;
    /**
     * Sound resource id waiting to be played at the end of a state-2 call. -1 means nothing is
     * pending.
     */
    private static int lastSelectedIndex;
    private static boolean focusFlag;
    private static boolean activeFlag;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] sceneData;
    private static int frameOffset;
    private static byte[] dataA;
    private static byte[] dataB;
    private static byte[][] dataBlocks;
    private static final byte[] buttonCodes;
    private static int effectsOn2;
    private static int delayMs;
    private static boolean gameOver;
    /**
     * Link stage. 0 to 3 do nothing in tick2, 4 polls sendReceivePacket, 5 runs the exchange, and
     * 6 follows the start of the Callback(6) thread.
     */
    public static int connectionCount;

    // ==================================================================================
    // CORE ENGINE FUNCTIONS
    // ==================================================================================

    public static void tick2() {
        // State 1 consumes loading commands. State 2 runs the link exchange and the game tick. Any
        // other state does nothing.
        switch (getState()) {
            case 1:
                // For the first 24 calls after introStep is reset, nothing else happens, including
                // the cooldown countdown.
                if (introStep < 24) {
                    introStep++;
                    return;
                }
                if (cooldown > 0) {
                    cooldown--;
                }
                // At most one command is handled per call. Loading ends when the read index
                // catches up with the write index.
                if (colorCount != colorIndex) {
                    // high 16 bits select the action, low 16 bits carry its argument
                    int n2 = eventQueue[colorCount];
                    // For example, a queued value of 786439 splits into n3 = 786432 and n4 = 7,
                    // which leads to loadFrameSet(7).
                    int n3 = n2 & ~0xFFFF;
                    int n4 = n2 & 0xFFFF;
                    // A zero entry is skipped but still uses up its queue position and counts in
                    // elapsedTime.
                    if (n2 != 0) {
                        if (n3 == 65536) {
                            ensureImageLoaded(n4);
                        } else if (n3 == 524288) {
                            // Loads the slot only if its tag is 0, then converts it to cached
                            // pixels with the raw tag so that later draws take the pixel path.
                            cachePixels(ensureImageLoaded(n4), 1095911234);
                        } else if (n3 == 131072) {
                            loadSound(n4);
                        } else if (n3 == 196608) {
                            loadSpriteSheet(n4);
                        } else if (n3 == 786432) {
                            loadFrameSet(n4);
                        } else if (n3 == 851968) {
                            unloadFrameSet(n4);
                        } else if (n3 == 262144) {
                            loadShortTable(n4);
                        } else if (n3 == 917504) {
                            unloadShortTable(n4);
                        } else if (n3 == 983040) {
                            unloadSpriteSheet(n4);
                        } else if (n3 == 327680) {
                            loadFont(n4);
                        } else if (n3 == 393216) {
                            loadTileSet(n4);
                            cachePixels(getTileImage(loadTileSet(n4)), 1095911234);
                        } else if (n3 == 458752) {
                            // n4 picks a scene setup step: 0 installs map data, 1 places the
                            // camera and effects, and 2 loads the assets the scene bytes refer to.
                            switch (n4) {
                                case 0: {
                                    // Copies the staged dataA, dataB and dataBlocks into the
                                    // active band state and resets bufferPos. Each band's starting
                                    // color is the first value of its sequence.
                                    int width = mapWidth;
                                    int height = mapHeight;
                                    int top = loadTileSet(frameOffset);
                                    fieldWidth = width;
                                    fieldHeight = height;
                                    fieldTop = top;
                                    bufferA = dataA;
                                    bandTable = dataB;
                                    bandSeq = dataBlocks;
                                    bandCount = dataBlocks.length;
                                    bufferPos = 0;
                                    bandColors = new int[bandCount];
                                    int n6 = bandCount;
                                    while (--n6 >= 0) {
                                        bandColors[n6] = bandSeq[n6][0];
                                    }
                                    break;
                                }
                                case 1:
                                    // When effectsOn2 is non-zero, one random buttonCodes index is
                                    // written into all 92 table entries, and delayMs becomes
                                    // randomRange(10, 16) whole seconds in milliseconds.
                                    centerCamera(true);
                                    if (effectsOn2 != 0) {
                                        byte b = (byte) randomRange(random, 0, buttonCodes.length);
                                        int n7 = 92;
                                        while (--n7 >= 0) {
                                            initTableEntry(n7, b);
                                        }
                                        delayMs = randomRange(random, 10, 16) * 1000;
                                    }
                                    break;
                                case 2: {
                                    // Values below 60 (30–59 folded onto 0–29) load short table
                                    // 86+n and frame set 124+n. Values 70–79 load sprite sheet
                                    // 78+(n−70). Values 80–89 load table 110+(n−80) and frame set
                                    // 148+(n−80). 60–69 and 90 and above are ignored. For example,
                                    // byte 45 becomes 15 and loads table 101 and frame set 139.
                                    boolean tileSet7 = false;
                                    for (int n8 = 0; n8 < sceneData.length; n8++) {
                                        int n9 = sceneData[n8];
                                        if (n9 < 60) {
                                            if (n9 >= 30) {
                                                n9 -= 30;
                                            }
                                            loadShortTable(n9 + 86);
                                            loadFrameSet(n9 + 124);
                                        } else if (n9 >= 70) {
                                            if (n9 < 80) {
                                                n9 -= 70;
                                                loadSpriteSheet(n9 + 78);
                                                // Scene byte 73 also needs short table 120.
                                                if (n9 == 3) {
                                                    loadShortTable(120);
                                                }
                                            } else if (n9 < 90) {
                                                n9 -= 80;
                                                loadShortTable(n9 + 110);
                                                loadFrameSet(n9 + 148);
                                                tileSet7 = true;
                                            }
                                        }
                                    }
                                    // Shared assets for the 80–89 range, loaded once after the
                                    // scan rather than once per matching byte.
                                    if (tileSet7) {
                                        loadShortTable(87);
                                        loadFrameSet(125);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (n3 == 589824) {
                            enterMode(0);
                        } else if (n3 == 655360) {
                            handleEvent(n4);
                        } else if (n2 == 720896) {
                            int offset = frameOffset;
                            loadTileSet(offset);
                            cachePixels(getTileImage(loadTileSet(offset)), 1095911234);
                        } else if (n2 == 1) {
                            readSaveData();
                            loadSettings();
                        } else if (n2 == 2) {
                            // Frees image slots 0, 2 and 3 by clearing their tags, so
                            // ensureImageLoaded would reload them on a later request.
                            releaseImage(0);
                            releaseImage(2);
                            releaseImage(3);
                            queueScreen(29, 220, 2);
                        } else if (n2 == 3) {
                            enterMode(1);
                            startPhase(2);
                        } else if (n2 == 4) {
                            resumePhase(2);
                        } else if (n2 == 5) {
                            // Builds a state whose child is a text page from strings[20], sets its
                            // slot 0 to 15, and enters it with argument 2.
                            int state = allocState(11);
                            active = false;
                            setChild(state, allocTextPage(strings[20]));
                            setSlot(state, 0, 15);
                            enterState(state, 2);
                        }
                    }
                    elapsedTime++;
                    // The read index wraps at 256, so the queue uses positions 0–255.
                    colorCount = (colorCount + 1) % 256;
                }
                // Also true when the queue was empty from the start, so frameCounter becomes 2 on
                // the first call after the lead-in.
                if (colorCount == colorIndex) {
                    frameCounter = 2;
                }
                return;
            case 2:
                // Stages 0 to 3 skip the link work here, but tick still runs below.
                if (connectionCount != 0 && connectionCount != 1 && connectionCount != 2 && connectionCount != 3) {
                    if (connectionCount == 4) {
                        // Result 0 moves to stage 5 and queues screen 215. Result 3 moves to stage
                        // 6 and starts a Callback(6) thread. Any other result leaves stage 4, so
                        // the call is repeated on the next tick.
                        switch (sendReceivePacket()) {
                            case 0:
                                connectionCount = 5;
                                queueScreen(29, 215, 1);
                                break;
                            case 3:
                                connectionCount = 6;
                                new Thread(new Callback(6)).start();
                                break;
                            default:
                                break;
                        }
                    } else if (connectionCount != 6 && connectionCount == 5) {
                        // Mode 1 and mode 2 are the two ends of one exchange. Each send step of
                        // one side pairs with a receive step of the other, and packet byte 0 holds
                        // the message type 0 to 4.
                        if (mode2 == 0) {
                            if (mode == 1) {
                                if (lastKeyState == 1) {
                                    // Type 0 carries 5 in byte 1 and maxScroll through writeInt2
                                    // from byte 2. Mode 2 answers it with type 1.
                                    byte[] packet = new byte[6];
                                    packet[0] = 0;
                                    packet[1] = 5;
                                    writeInt2(maxScroll, packet, 2);
                                    sendPacket(packet);
                                    lastKeyState = 2;
                                } else if (lastKeyState == 2) {
                                    byte[] packet = new byte[6];
                                    int result = receiveWithTimeout(packet, 1L);
                                    // Only result 0 with the expected type moves the exchange on.
                                    // A timeout or any other packet leaves lastKeyState unchanged,
                                    // so the receive is tried again on the next call.
                                    if (result != 7 && (result == 0 && packet[0] == 1)) {
                                        int value = readInt2(packet, 2);
                                        maxScroll = maxInt(maxScroll, value);
                                        int screen;
                                        // A peer byte 1 other than 5 means the two sides disagree:
                                        // the exchange parks in step 9 and screen 311 is queued. A
                                        // match queues screen 224 instead.
                                        if (packet[1] != 5) {
                                            lastKeyState = 9;
                                            screen = 311;
                                        } else {
                                            screen = 224;
                                        }
                                        queueScreen(29, screen, 1);
                                    }
                                } else if (lastKeyState == 4) {
                                    byte[] packet = new byte[6];
                                    packet[0] = 2;
                                    // Type 2 sends this side's next level and pendingFlag, then
                                    // the step moves to 5 to wait for the type-3 reply.
                                    packet[1] = (byte) getNextLevel();
                                    packet[2] = (byte) pendingFlag;
                                    sendPacket(packet);
                                    setScreenState(5);
                                } else if (lastKeyState == 5) {
                                    byte[] packet = new byte[6];
                                    int result = receiveWithTimeout(packet, 1L);
                                    if (result != 7 && (result == 0 && packet[0] == 3)) {
                                        // The level offered is the lower of the two sides' next
                                        // levels. For example, a peer at 4 and this side at 6
                                        // gives showLevelMenu(4).
                                        showLevelMenu(minInt(packet[1], getNextLevel()));
                                    }
                                } else if (lastKeyState == 7) {
                                    byte[] packet = new byte[6];
                                    packet[0] = 4;
                                    // Type 4 sends counter, which the other side passes to
                                    // setSaveSlot, and then the game is built locally.
                                    packet[1] = (byte) counter;
                                    sendPacket(packet);
                                    createSprites();
                                    initGame();
                                }
                            } else if (mode == 2) {
                                if (lastKeyState == 1) {
                                    byte[] packet = new byte[6];
                                    int result = receiveWithTimeout(packet, 1L);
                                    if (result != 7 && (result == 0 && packet[0] == 0)) {
                                        // The peer's byte 1 is kept so that step 2 can compare it
                                        // with 5 after replying.
                                        currentServerState = packet[1];
                                        int value = readInt2(packet, 2);
                                        maxScroll = maxInt(maxScroll, value);
                                        lastKeyState = 2;
                                    }
                                } else if (lastKeyState == 2) {
                                    byte[] packet = new byte[6];
                                    packet[0] = 1;
                                    packet[1] = 5;
                                    writeInt2(maxScroll, packet, 2);
                                    sendPacket(packet);
                                    // The reply is sent before the check, so the peer learns this
                                    // side's value even when the two disagree.
                                    if (currentServerState != 5) {
                                        lastKeyState = 9;
                                        queueScreen(29, 311, 1);
                                    } else {
                                        setScreenState(4);
                                    }
                                } else if (lastKeyState == 4) {
                                    byte[] packet = new byte[6];
                                    int result = receiveWithTimeout(packet, 1L);
                                    if (result != 7 && (result == 0 && packet[0] == 2)) {
                                        // The received flag is inverted, so a host value of 0
                                        // becomes 1 here and the two sides hold opposite values.
                                        pendingFlag = 1 - packet[2];
                                        setScreenState(5);
                                    }
                                } else if (lastKeyState == 5) {
                                    byte[] packet = new byte[6];
                                    packet[0] = 3;
                                    // Type 3 answers with this side's next level. The host then
                                    // takes the minimum of the two.
                                    packet[1] = (byte) getNextLevel();
                                    sendPacket(packet);
                                    handleStageInput(pendingFlag);
                                } else if (lastKeyState == 7) {
                                    byte[] packet = new byte[6];
                                    int result = receiveWithTimeout(packet, 1L);
                                    if (result != 7 && (result == 0 && packet[0] == 4)) {
                                        setSaveSlot(packet[1]);
                                    }
                                }
                            }
                        } else if (mode2 == 1 && !gameOver && cooldown == 0 && sendReceivePacket() != 0) {
                            trySave(false);
                        }
                    }
                }
                // The game tick runs on every state-2 call, whatever the link stage.
                tick();
                if (lastSelectedIndex != -1) {
                    // The pending sound plays once, looped once, if focusFlag is set and either no
                    // panel is selected or activeFlag is off. The pending id is cleared in either
                    // case, so it never fires twice.
                    if ((lastPanelIndex == -1 || !activeFlag) && focusFlag) {
                        playSound(loadSound(lastSelectedIndex), 1);
                    }
                    lastSelectedIndex = -1;
                }
                break;
            default:
                break;
        }
    }

    // Passes a key to the registered handlers until one of them takes it.
    public static void processInput(int key) {
        // Keys count only in state 2 and only once cooldown has reached zero. The loop stops at
        // the first handler whose handleInput returns true.
        if (getState() == 2) {
            if (cooldown <= 0) {
                int n = 2;
                while (--n >= 0 && (handlerIds[n] == -1 || !handleInput(handlerIds[n], key))) {}
            }
        }
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void readImage(int slot, InputStream stream) {
        // The first four bytes are the format tag. They are kept as the slot tag and then written
        // back in front of the body, so that data holds the whole stream for Image.createImage.
        colorTable[slot] = readInt(stream);
        byte[] body = readFully(stream);
        byte[] data = new byte[4 + body.length];
        System.arraycopy(body, 0, data, 4, body.length);
        data[0] = (byte) (colorTable[slot] >> 24);
        data[1] = (byte) (colorTable[slot] >> 16 & 0xff);
        data[2] = (byte) (colorTable[slot] >> 8 & 0xff);
        data[3] = (byte) (colorTable[slot] & 0xff);
        Image image;
        int pos = 0;
        // the 0x41524742 tag marks raw 16-bit ARGB 4444 pixel data
        if (((data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos] & 0xff)
                == 1095911234) {
            pos = 4;
            // Raw layout after the tag: a big-endian 16-bit width, then a 16-bit height, then
            // width×height big-endian 16-bit pixels. A 2×1 image therefore takes 4+4+4 = 12 bytes.
            int width = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            int height = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            short[] pixels = new short[width * height];
            int p = 0;
            while (p < pixels.length) {
                pixels[p++] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
            }
            // The pixels are drawn with alpha into a new image whose pixels start as ARGB 0, so
            // transparent pixels stay transparent.
            Image raw = DirectUtils.createImage(width, height, 0);
            DirectUtils.getDirectGraphics(raw.getGraphics())
                    .drawPixels(pixels, true, 0, width, 0, 0, width, height, 0, 4444);
            image = raw;
        } else {
            image = Image.createImage(data, 0, data.length);
        }
        images[slot] = image;
        // Width and height go in the second and third thirds of colorTable, offsets 84 and 168
        // from the slot.
        colorTable[slot + 84] = images[slot].getWidth();
        colorTable[slot + 168] = images[slot].getHeight();
    }

    private static void loadImageResource(int slot, int resourceId) {
        // Errors are swallowed, so callers cannot tell whether the load worked. ensureImageLoaded
        // calls this with the slot number as the resource id.
        try {
            InputStream stream = openResource(resourceId);
            readImage(slot, stream);
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Loads an image into the highest free slot; returns -1 when that fails.
    private static int createImageFromBytes(byte[] bytes, int offset, int length) {
        try {
            int slot;
            // Searches downward from slot 83 for the first slot whose tag is 0, the free marker
            // that releaseImage sets.
            for (slot = 83; colorTable[slot] != 0; slot--) {}
            readImage(slot, new ByteArrayInputStream(bytes, 0, length));
            return slot;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void releaseImage(int slot) {
        // -1 is accepted as a no-op, which matches the failure value of createImageFromBytes.
        if (slot != -1) {
            colorTable[slot] = 0;
            images[slot] = null;
            imageData[slot] = null;
        }
    }

    // Converts a PNG, JPEG or untagged image into cached 4444 pixels.
    private static void cachePixels(int slot, int tag) {
        int type = colorTable[slot];
        // Only slots holding one of the three decoded-image tags are converted. A slot already
        // tagged with the raw tag, or any other tag, is left alone, so calling this again is
        // harmless.
        if (type == -1 || type == -1991225785 || type == -2555936) {
            int width = colorTable[slot + 84];
            int height = colorTable[slot + 168];
            DirectGraphics directGraphics =
                    DirectUtils.getDirectGraphics(DirectUtils.createImage(width, height, 0).getGraphics());
            // Anchor 20 is TOP|LEFT, so the image fills the offscreen buffer from its origin
            // before the pixels are read back.
            directGraphics.drawImage(images[slot], 0, 0, 20, 0);
            images[slot] = null;
            imageData[slot] = new short[width * height];
            directGraphics.getPixels(imageData[slot], 0, width, 0, 0, width, height, 4444);
            // From now on drawImage sends this slot through the pixel path of
            // drawImageRegionTransformed.
            colorTable[slot] = tag;
        }
    }

    private static int getImageWidth(int slot) {
        return colorTable[slot + 84];
    }

    private static int getImageHeight(int slot) {
        return colorTable[slot + 168];
    }

    private static void drawImage(int slot, Graphics graphics, int px, int py, int anchor) {
        // Decoded images, which carry one of the three listed tags, are drawn whole through
        // Graphics with the caller's anchor. Every other tag goes through the region path over the
        // full stored size.
        if (colorTable[slot] != -1991225785 && colorTable[slot] != -2555936 && colorTable[slot] != -1) {
            drawImageRegion(slot, graphics, 0, 0, colorTable[slot + 84], colorTable[slot + 168], px, py, anchor);
            return;
        }
        graphics.drawImage(images[slot], px, py, anchor);
    }

    private static void drawImageRegion(int slot, Graphics graphics, int srcX, int srcY, int width, int height,
            int px, int py, int anchor) {
        drawImageRegionTransformed(slot, graphics, srcX, srcY, width, height, 0, px, py, anchor);
    }

    private static void drawImageRegionTransformed(int slot, Graphics graphics, int srcX, int srcY, int width,
            int height, int transform, int px, int py, int anchor) {
        // Pixel path: the start index is srcY × slot width + srcX, with the slot width as scan
        // length. For example, srcX 8 and srcY 2 in a 32-wide slot starts at index 72.
        if (colorTable[slot] == 1095911234) {
            int dx = alignX(px, width, anchor);
            int dy = alignY(py, height, anchor);
            DirectUtils.getDirectGraphics(graphics).drawPixels(imageData[slot], true,
                    srcY * colorTable[slot + 84] + srcX, colorTable[slot + 84], dx, dy, width, height,
                    toDirectTransform(0), 4444);
            return;
        }
        Image image = images[slot];
        int dx = alignX(px, width, anchor);
        int dy = alignY(py, height, anchor);
        // rotated transforms swap the clip size
        int clipWidth;
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                clipWidth = height;
                break;
            default:
                clipWidth = width;
                break;
        }
        int clipHeight;
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                clipHeight = width;
                break;
            default:
                clipHeight = height;
                break;
        }
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();
        // The clip is narrowed to the destination rectangle, and the whole image is shifted so
        // that the source region lands at dx, dy.
        if (transform == 0) {
            graphics.clipRect(dx, dy, clipWidth, clipHeight);
            graphics.drawImage(image, dx - srcX, dy - srcY, 20);
        } else {
            graphics.clipRect(dx, dy, clipWidth, clipHeight);
            int imageWidth = image.getWidth();
            image.getHeight();
            // With a transform, the x offset is measured from the right edge. A 64-wide image with
            // a region at x 16 and 16 wide gives offsetX 32.
            int offsetX = imageWidth - srcX - width;
            image.getWidth();
            image.getHeight();
            directGraphics.drawImage(image, dx - offsetX, dy - srcY, 20, toDirectTransform(transform));
        }
        // The caller's clip is restored so the narrowing does not leak into later drawing.
        graphics.setClip(clipX, clipY, oldClipWidth, oldClipHeight);
    }

    private static int ensureImageLoaded(int slot) {
        // Tag 0 means the slot is empty. The slot is returned so the call can be nested inside
        // cachePixels.
        if (colorTable[slot] == 0) {
            loadImageResource(slot, slot);
        }
        return slot;
    }

    private static int stringWidth(int font, String s) {
        // State -1 marks a loaded font. Any other state measures as width 0, and fontHeight
        // likewise returns 0.
        if (imageAttrs[font] == -1) {
            return fonts[font].stringWidth(s);
        }
        return 0;
    }

    private static int fontHeight(int font) {
        if (imageAttrs[font] == -1) {
            return fonts[font].getHeight();
        }
        return 0;
    }

    private static void drawString(int font, Graphics graphics, String s, int px, int py, int anchor) {
        if (imageAttrs[font] == -1) {
            // emulate VCENTER, which drawString does not accept
            if ((anchor & 2) != 0) {
                py -= fontHeight(font) >> 1;
                anchor = anchor & ~2 | 0x10;
            }
            graphics.setFont(fonts[font]);
            graphics.drawString(s, px, py, anchor);
        }
    }

    private static int loadFont(int resourceId) {
        // The font index is the resource id minus 155. imageAttrs holds four entries, so index 0
        // uses entries 0 to 2.
        int font = resourceId - 155;
        // Only a font whose state is still 0 is set up. A loaded font, in state -1, is returned
        // unchanged.
        if (imageAttrs[font] == 0) {
            try {
                InputStream stream = openResource(resourceId);
                if (stream != null) {
                    stream.close();
                } else if (resourceId == 155) {
                    // no bitmap font resource: fall back to the system font
                    fonts[font] = Font.getFont(64, 1, 8);
                    // The width of two spaces minus twice one space's width, which is the extra
                    // spacing between adjacent characters.
                    imageAttrs[font + 1] = fonts[font].stringWidth("  ") - 2 * fonts[font].charWidth(' ');
                    imageAttrs[font] = -1;
                    imageAttrs[font + 2] = fonts[font].getBaselinePosition();
                }
            } catch (Exception e) {}
        }
        return font;
    }

    private static int readInt(InputStream stream) {
        try {
            // Reads four bytes as a big-endian int, the same order readImage uses when it writes
            // the tag back.
            return (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8
                    | stream.read() & 0xff;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static int alignX(int px, int width, int anchor) {
        // Bit 8 is RIGHT and bit 1 is HCENTER. For px 100 and width 30, RIGHT gives 70, HCENTER
        // gives 85, and anything else gives 100.
        if ((anchor & 8) != 0) {
            return px - width;
        }
        if ((anchor & 1) == 0) {
            return px;
        }
        return px - width / 2;
    }

    private static int alignY(int py, int height, int anchor) {
        // Bit 0x20 is BOTTOM and bit 2 is VCENTER, handled the same way as alignX.
        if ((anchor & 0x20) != 0) {
            return py - height;
        }
        if ((anchor & 2) == 0) {
            return py;
        }
        return py - height / 2;
    }

    // Maps a sprite transform to the Nokia DirectGraphics flip/rotate flags.
    private static int toDirectTransform(int transform) {
        // 0 and unknown values map to 0. Transforms 4 to 7 are the ones the region draw treats as
        // swapping width and height.
        switch (transform) {
            case 1:
                return 8372;
            case 2:
                return 8192;
            case 3:
                return 180;
            case 4:
                return 16474;
            case 5:
                return 270;
            case 6:
                return 90;
            case 7:
                return 16654;
            default:
                return 0;
        }
    }

    // Linear interpolation with an 8-bit fraction.
    private static int interpolate(int from, int to, int fraction) {
        // The product is done in long to avoid int overflow. For from 10, to 30 and fraction 128,
        // the result is 10 + (20×128 >> 8) = 20, and fraction 256 yields to.
        return from + (int) ((long) (to - from) * fraction >> 8);
    }

    private static void playSound(int id, int loops) {
        try {
            // Switching to a different id stops and frees the old player first. Asking for the
            // current id again simply restarts it.
            if (currentlyPlayingId >= 0 && players[currentlyPlayingId] != null && id != currentlyPlayingId) {
                try {
                    ((Player) players[currentlyPlayingId]).stop();
                } catch (Exception e) {}
                try {
                    ((Player) players[currentlyPlayingId]).deallocate();
                } catch (Exception e) {}
                currentlyPlayingId = -1;
            }
            // MMAPI rejects setLoopCount on a started player, so the player is stopped before the
            // loop count is set.
            try {
                ((Player) players[id]).stop();
            } catch (Exception e) {}
            try {
                ((Player) players[id]).setLoopCount(loops);
            } catch (Exception e) {}
            ((Player) players[id]).start();
            // Reached only when start succeeds. A failure leaves the previous value, which may be
            // -1 after the switch above.
            currentlyPlayingId = id;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void stopSound(int id) {
        // A missing player is skipped, but the current id is still cleared if it matches.
        if (players[id] != null) {
            try {
                ((Player) players[id]).stop();
                ((Player) players[id]).deallocate();
            } catch (Exception e) {}
        }
        if (currentlyPlayingId == id) {
            currentlyPlayingId = -1;
        }
    }

    public static void stopAllSounds() {
        // Walks ids 3 down to 0.
        int i = 4;
        while (--i >= 0) {
            stopSound(i);
        }
    }

    private static int loadSound(int resourceId) {
        // Resource 190 maps to id 3. A flag of 0 after a failed or non-MIDI load means a later
        // call tries again.
        int id = resourceId - 187;
        if (soundRefCount[id] == 0) {
            try {
                InputStream stream = openResource(resourceId);
                // only MIDI files ("MThd" header) get a player
                int loaded = new DataInputStream(stream).readInt() == 1297377380 ? 1 : 0;
                if (loaded == 1) {
                    try {
                        // A second stream is opened for the player because the first has already
                        // consumed the header bytes.
                        Player player = Manager.createPlayer(openResource(resourceId), "audio/midi");
                        players[id] = player;
                    } catch (Exception e) {}
                }
                soundRefCount[id] = (byte) loaded;
            } catch (Exception e) {}
        }
        return id;
    }

    private static void unloadSound(int resourceId) {
        int id = resourceId - 187;
        // The player is stopped, deallocated and closed, and both the player and its flag are
        // cleared, so the next loadSound rebuilds it from the resource.
        if (players[id] != null) {
            try {
                Player player = (Player) players[id];
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception e) {}
        }
        players[id] = null;
        soundRefCount[id] = 0;
    }

    public static int getSequenceValue(int table, int index) {
        // Entry i sits at index 2i. For example, index 3 reads element 6.
        return levelLeaderboards[table][index << 1];
    }

    public static int getSequenceByte(int table, int index, int offset) {
        // The start offset sits at index 2i+1. If levelLeaderboards[t][7] is 12, index 3 with
        // offset 2 reads friendNames[t][14].
        return friendNames[table][levelLeaderboards[table][(index << 1) + 1] + offset];
    }
}
