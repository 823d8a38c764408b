/*
 * Runs the MIDlet lifecycle and holds nearly all game state in static fields. It also picks what
 * the 240x320 canvas paints and where key presses go. startApp builds the GameCanvas once, sizes
 * the menu layout from the font, queues the first resources and starts the canvas. After that the
 * canvas calls paint and keyPressed. Both go through currentScreen, so a running cheat message
 * replaces the normal screen. On the normal screen (mode 2) every key is first matched against the
 * keypad cheat codes and then passed to the topmost active screen layer.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {
    /**
     * Set by the constructor. It is the only reference the static code keeps to the MIDlet object.
     *
     * Used on the exit path of the id-7 handler, which calls destroyApp(false) on it and then
     * passes it to WRAPPER.exitApp, so it must be set before that path can run.
     */
    private static GameMidlet instance;
    /**
     * Null until the first startApp call. startApp uses that null to tell a first start from a
     * resume, and pauseApp and destroyApp check it so they do nothing before a canvas exists.
     */
    public static GameCanvas canvas;
    /**
     * Picks what paint draws: 1 is the loading/splash screen and 2 the layered screens.
     * currentScreen reports 3 in its place while a cheat message runs.
     */
    private static int screenMode;
    // per image slot: format tag at [slot], width at [slot + 84], height at [slot + 168]
    private static int[] imageInfo = new int[252];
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
    /**
     * Per-font layout settings read by wrapText: entry i+0 set to -1 adds the font's space width
     * to word gaps, and entry i+1 is extra spacing counted twice per gap.
     */
    private static int[] fontInfo = new int[4];
    /**
     * Only index 0 is used here: loadFont maps resource 155 to it.
     */
    private static final Font[] fonts = new Font[1];
    /**
     * updateFrame command 5 reads entry 20, so the array must be filled before that command is queued.
     *
     * Text looked up by fixed position (indexes 16 to 70 appear here). It starts null, so the page
     * builders that read it need loadStrings to have run first.
     *
     * Stays null until loadStrings succeeds; level-end messages read entries 125 to 136.
     */
    private static String[] strings = null; // string table (set by text loader)
    private static final byte[] soundLoaded;
    /**
     * Indexed by resource id minus 187. stopAllSounds walks ids 3 down to 0.
     */
    // Player instances
    private static final Object[] players;
    /**
     * -1 means no player is current. playSound stops and deallocates the current player before it
     * starts a different id.
     */
    private static int currentlyPlayingId;
    /**
     * Each row holds pairs: entry i keeps its value at index 2i and, at index 2i+1, a start offset
     * into the sequenceFrames row of the same table.
     */
    private static final short[][] sequenceHeaders;
    /**
     * Rows of bytes addressed through the offsets stored at the odd indexes of sequenceHeaders.
     */
    private static final byte[][] sequenceFrames;
    /**
     * Sprite-sheet slots laid out with a stride of 59: +0 holds the header tag (0 means not
     * loaded), +59 the cell width, +118 the cell height and +177 the cells per transform block.
     */
    private static final int[] sheetInfo;
    private static final short[][] shapeData;
    /**
     * Per sheet, the transform codes the sheet has pre-drawn blocks for, in file order. Each
     * code's position selects its block.
     */
    private static final int[][] sheetTransforms;
    private static final int[] sheetImages;
    /**
     * Frame-set slots laid out with a stride of 33: +0 frame width, +33 frame height, +66 and +99
     * the extents the hit and part mirroring uses, and +132 the frame count (0 means not loaded).
     *
     * Indexed by frame-set id. drawTransition reads entry waveSet as the tile width used to step
     * the wave strip across the screen.
     */
    private static final int[] frameSetInfo;
    private static final byte[][] framePieceCounts;
    private static final byte[][][] framePieces;
    /**
     * Eight bytes per frame: hit box x, y, w, h, then part box x, y, w, h.
     */
    private static final byte[][] frameBoxes;
    private static final byte[][] frameSheetIds;
    /**
     * Parallel to tileSetColumns: entry i holds the rows of tile set i, and tileSetColumns[i]
     * holds its columns. Both arrays are filled with five entries in the static block.
     */
    private static int[] tileSetRows;
    private static int[] tileSetColumns;
    /**
     * Tile-set slots laid out with a stride of 5: +0 tag (0 means not loaded), +5 columns, +10
     * rows, +15 tile width, +20 tile height and +25 image id.
     */
    private static final int[] tileSetInfo;
    private static int levelMusic;
    /**
     * When greater than zero, the id-12, id-14 and id-29/215 branches take their connected path.
     * The id-27 branch sets it back to 0 as it closes the connection.
     *
     * When zero, the focus sprite takes its command from readInputCommand each step; when above
     * zero, both players take commands from localCommand and peerCommand.
     */
    public static int linkRole;
    /**
     * 0 drives the packet exchange in updateFrame. 1 lets updateFrame try pauseGameplay(false) instead.
     */
    private static int inGame;
    /**
     * The step number of the exchange (1, 2, 4, 5, 7 or 9). Each side sends in some steps and
     * waits for a reply in others.
     */
    private static int exchangeStep;
    /**
     * Counts completed levels; reaching 12 ends the run and clears resumeLevel.
     */
    private static int currentLevel;
    /**
     * The host sends this in byte 2 of its type-2 packet, and the other side stores 1 minus the
     * received value.
     */
    private static int heroKind;
    /**
     * Both sides send their own value and keep the larger of the two, so after the exchange they
     * hold the same maximum.
     */
    public static int viewWidth;
    private static int bestLevel;
    /**
     * -1 means there is no progress to protect. The id-2 "new game" action asks for confirmation
     * (screen 229) unless it is -1, and the id-16 confirm path sets it to -1 before writeSaveData
     * and startSession.
     */
    private static int resumeLevel;
    private static int resumeHeroKind;
    private static int resumeExperience;
    private static int peerVersion;
    /**
     * Each code is typed as keypad digits, one digit per letter. The letter-to-digit mapping is in
     * keyPressed.
     */
    private static final String[] cheatCodes;
    /**
     * Only codes 0 and 1 have an on/off state. keyPressed flips these flags, and paint adds the on
     * or off text after their message.
     */
    private static final boolean[] cheatToggles;
    /**
     * For each cheat code, how many of its letters have been matched in a row. It is the index of
     * the next letter to expect and goes back to 0 on a wrong key or a finished code.
     */
    private static final int[] cheatProgress;
    /**
     * Index into cheatCodes of the last code that took effect. It starts at -1 and is only read by
     * paint while cheatMessageTimer is positive.
     */
    private static int activeCheat;
    /**
     * Set to 1000 when a cheat takes effect. Each paint of the cheat screen takes 83 off, so the
     * message stays up for 13 paints (1000 down to 4) before the normal screen returns.
     */
    private static int cheatMessageTimer;
    /**
     * Two screen layers, and -1 marks an empty one. paint draws index 0 first and then index 1, so
     * layer 1 is on top, and keyPressed sends keys to the highest layer that is not -1.
     *
     * handleSoftKey tries index 1 before index 0. -1 marks an empty entry.
     *
     * Two page slots, and -1 marks a slot as empty. tick updates both slots each frame. contentTop
     * and contentHeight look only at slot 0.
     */
    private static int[] screenLayers;
    // duration of the current transition
    private static int transitionLength;
    // transition direction (0=in, 1=out)
    private static int transitionDirection;
    // transition style id
    private static int transitionStyle;
    // handler id that tick calls when an outgoing transition ends (always 29)
    private static int pendingHandlerId;
    // its argument: the screen to build
    private static int pendingArg;
    /**
     * While this is positive, keyPressed still updates cheat progress but does not pass the key to
     * any screen.
     *
     * Counted down once per call in state 1. While it is above zero, handleSoftKey ignores keys and
     * updateFrame makes no save attempt.
     */
    // frames left in the active transition
    /**
     * Gameplay steps run only while this is zero.
     */
    private static int transitionTimer;
    private static int messageDelay;
    private static int groundOffset;
    private static int menuPadding;
    private static int listTop;
    // top/bottom edge colours for menu panels
    private static int[][] frameBandColors;
    // side edge colours for menu panels
    private static int[][] frameSideColors;
    private static Random random;
    /**
     * While positive, the game view is shaken by -12 + shakeTimer * 11 % 24 pixels on both axes;
     * for example, shakeTimer 3 gives -12 + 33 % 24 = -3.
     */
    public static int shakeTimer;
    /**
     * Values for the two-entry list built at screen 229.
     */
    private static final int[] continueMenuIds;
    private static final int[] pauseMenuIds;
    private static final int[] titleMenuIds;
    private static final int[] optionIds;
    /**
     * Values for the two-entry list at screen 301. The id-17 handler compares the picked action
     * against 302 and 303.
     */
    private static final int[] linkMenuIds;
    private static int titleMenuList;
    /**
     * Takes the clamped list position whenever the id-2 page reports an action, before that action
     * is dispatched.
     */
    private static int titleMenuSelection;
    private static int pauseMenuList;
    private static int pauseMenuSelection;
    private static int optionsList;
    private static int optionsSelection;
    private static int linkMenuSelection;
    private static String pendingText;
    private static int carouselWindow;
    /**
     * Indexed by the page held in screenLayers[0]. Kind 2 gives that page its own content region in
     * contentTop and contentHeight.
     *
     * Holds the kind of window in each of the eight slots. 0 marks a free slot, which openWindow
     * claims and closeWindow releases, and drawWindow draws kinds 1 to 5.
     */
    private static final int[] windowTypes;
    /**
     * Records which handler id a reserved slot belongs to. showGameView stores 28 here, the id
     * whose branch calls onPageDone.
     */
    private static int[] menuIds;
    /**
     * Holds the soft key ids as [slot][0] and [slot][1], with -1 meaning none; slot 0 is drawn
     * with anchor 4 (LEFT) and slot 1 with anchor 8 (RIGHT), and only in kind-2 windows.
     *
     * Each slot has two link commands, indexed by the press value passed to dispatchSelect; -1
     * means no link.
     */
    private static int[][] slotLinks;
    /**
     * Holds each slot's child window, or -1 if it has none; a kind-2 window draws its child inside
     * itself and closes it along with itself.
     *
     * Child slot that gets input and updates before its parent page; -1 means none.
     */
    private static int[] slotChild;
    private static String windowTitle;
    private static int messageIcon;
    /**
     * 2 reserves a text header, 3 an icon header (see measureHeaderHeight); 1 is what hasTitleBox tests.
     */
    private static int headerStyle;
    /**
     * Cleared by every page builder that calls openPage, allocTextPage or showGameView-style setup.
     * contentTop and contentHeight read it to choose between the listTop region and the header or
     * default region.
     */
    private static boolean logoShown;
    private static boolean pageAnimated;
    private static int visibleLines;
    private static String[] listItems;
    private static int[] listCommands;
    private static int listIndex;
    private static int listFirst;
    /**
     * Animated list position in 1/256-row units; it chases listIndex << 8.
     */
    private static int listScroll;
    private static String[] pageTitles;
    private static String[] pageTexts;
    private static int pageIndex;
    /**
     * Text scroll target and current position, in 1/256-line units; a target step of 256 moves one
     * line.
     */
    private static int scrollTarget;
    private static int scrollPos;
    private static boolean scrollable;
    private static int pageAlign;
    private static int baseColor;
    private static int fieldTileSet;
    private static int fieldWidth;
    private static int fieldHeight;
    /**
     * Holds the tiles row by row, fieldWidth per row. A positive byte is a tile index plus one, a
     * negative byte is minus one more than a slot in animatedTiles, and 0 draws nothing.
     */
    private static byte[] fieldTiles;
    private static int[] animatedTiles;
    private static byte[] animatedTileTable;
    /**
     * One colour sequence per band; animatedTileTable holds three bytes per band, where the first is the
     * sequence length and the third is the ticks per colour.
     */
    private static byte[][] animatedTileSequences;
    private static int animatedTileCount;
    private static int animatedTileTick;
    private static int textFont;
    private static int textWidth;
    private static int textViewHeight;
    private static String[] textLines;
    private static int textOffset;
    private static int textAlign;
    private static int textHeight;
    private static int carouselIdle;
    private static int carouselEntering;
    private static int carouselLeaving;
    private static int fadeDuration;
    private static int choiceIndex;
    private static int carouselFrame;
    /**
     * 0 when idle, otherwise equal to carouselLeaving or carouselEntering while carouselTimer runs
     * down.
     */
    private static int carouselState;
    private static int carouselTimer;
    private static int carouselDir;
    private static int language;
    /**
     * menuMusicOn and gameMusicOn only hold 0 or 1. Action 40 and action 41 flip them with (x + 1)
     * % 2, and the id-1 handler sets both together.
     */
    private static int menuMusicOn;
    private static int gameMusicOn;
    /**
     * Flipped by action 43 on the settings page, which also rebuilds the info menu and vibrates
     * for 100.
     */
    private static boolean vibrationOn;
    private static final String[] resourcePaths;
    /**
     * Labels for the five-entry list built by showLanguageMenu. Each entry is paired with a value from
     * 50 to 54.
     */
    private static String[] languageNames;
    // aliases heroes
    /**
     * Player array; step 7 of loadLevelStep points it at heroes, and sortSprites needs at
     * least one entry in it.
     */
    public static Creature[] sceneHeroes;
    /**
     * Slot array with null holes; addSprite fills the first hole or doubles the array, and step 7
     * resets it to 10 empty slots.
     */
    private static Creature[] objects;
    /**
     * Reusable draw buffer that only grows; entries at or past sortedCount are left over from
     * earlier frames.
     */
    private static Creature[] sortedSprites;
    private static int sortedCount;
    private static int loadingStyle;
    private static int splashTicks;
    private static String[] loadingLines;
    /**
     * Ring of packed commands: the high 16 bits select the action and the low 16 bits carry its
     * argument. eventReadIndex is the read index and eventWriteIndex the write index, both modulo 256.
     *
     * Ring of 256 event codes; eventWriteIndex is the next write slot, and loadTotal is its distance
     * from eventReadIndex as computed by wrap.
     */
    private static int[] eventQueue;
    private static int eventReadIndex;
    private static int eventWriteIndex;
    /**
     * Counts the queue entries consumed, including zero entries.
     */
    private static int loadedCount;
    private static int loadTotal;
    public static Creature targetEnemy;
    private static int musicId;
    /**
     * Sound resource id waiting to be played at the end of a state-2 call. -1 means nothing is
     * pending.
     */
    private static int pendingSoundId;
    private static boolean soundEffectsOn;
    private static boolean musicOn;
    private static int cameraFocusY;
    private static int cameraFocusX;
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Horizontal view origin in scaled units, computed by updateCamera and used by placeRainDrop;
     * viewOriginY is its vertical counterpart.
     */
    private static int viewOriginX;
    private static int viewOriginY;
    public static int spawnBottom;
    public static int spawnTop;
    private static int mapWidth;
    private static int mapHeight;
    private static int terrainSet;
    private static int blockWidth;
    private static int blockHeight;
    private static byte[] sceneData;
    private static int mapIndex;
    private static int fieldTileSetId;
    private static byte[] stagedTiles;
    /**
     * One byte per map cell, read by step 0; decodeTiles consumes it and sets it to null.
     */
    private static byte[] mapTiles;
    private static byte[] stagedAnimatedTileTable;
    private static byte[][] stagedAnimatedTileSequences;
    private static int backdropId;
    private static int backdropLength;
    private static byte[] backdropStrips;
    /**
     * Indexed by the action kind passed to attackFrom; the value is the largest vertical gap
     * at which collideSprites still tests boxes.
     */
    private static int[] verticalReach;
    public static final int[] baseDamage;
    private static int lastAttackId;
    private static Creature focusSprite;
    private static int pressedKeyMask;
    private static int holdCount;
    /**
     * The rain uses 92 drops, each with a position in particleX and particleY and a length taken from
     * particleSpeeds through particleStep.
     *
     * Speed table for the 92 falling particles; particleStep picks each particle's current entry.
     */
    private static final byte[] particleSpeeds;
    /**
     * particleX, particleY and particleStep are parallel arrays indexed by entry number and
     * filled by placeRainDrop.
     */
    private static final short[] particleX;
    private static final short[] particleY;
    private static final byte[] particleStep;
    private static int weather;
    /**
     * Milliseconds until the next flash, reduced by 83 per gameplay update.
     */
    private static int flashDelay;
    private static int flashFrames;
    /**
     * Rising thresholds, twelve entries starting at 0.
     */
    private static int[] levelStartExperience;
    public static Random battleRandom;
    private static Creature[] heroes;
    // index of the active entry in heroes
    private static int activeSide;
    private static boolean gamePaused;
    public static int playState;
    private static String[] messagePages;
    private static int messagePageIndex;
    private static int lastPageAction;
    public static int playTicks;
    private static int levelPhase;
    private static int cameraX;
    private static int cameraEase;
    private static int alertTimer;
    private static int waveLimit;
    private static int waveBatch;
    private static int waveEnemies;
    private static int phaseTimer;
    private static int scriptPos;
    /**
     * Level script: events made of a 16-bit big-endian trigger position, an opcode and operands,
     * followed by wave records read in phase 1.
     */
    private static byte[] script;
    private static int scriptEvents;
    private static int waveEvents;
    private static int peerCommand;
    private static int localCommand;
    private static int localStep;
    /**
     * The gameplay step runs only when this equals localStep; with linkRole 0 it is forced equal
     * every update.
     */
    private static int peerStep;
    private static byte[] lastSentPacket;
    private static byte[] lastStepPacket;
    private static boolean awaitingFirstPacket;
    /**
     * Link stage. 0 to 3 do nothing in updateFrame, 4 polls sendReceivePacket, 5 runs the exchange, and
     * 6 follows the start of the Callback(6) thread.
     */
    public static int linkStage;
    public static String errorText;
    public static Object receivedDataLock;
    public static Object receiveSignal;
    public static Callback callback;
    /**
     * Set true just before the code-1 background task starts for screen 308, and false before the
     * code-3 task for screen 309.
     */
    public static boolean hostMode;
    /**
     * Marked volatile, so a write made on one thread is seen by reads on other threads.
     */
    public static volatile byte[] receivedData;
    private static L2CAPConnectionNotifier notifier;
    private static int savedDiscoverable;

    static {
        int[] sineTable = {0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 120, 126, 131, 136,
                142, 147, 152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219, 222, 225,
                228, 231, 234, 236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255, 256};
        soundLoaded = new byte[4];
        players = new Object[4];
        sequenceHeaders = new short[38][];
        sequenceFrames = new byte[38][];
        sheetInfo = new int[236];
        shapeData = new short[59][];
        sheetTransforms = new int[59][];
        sheetImages = new int[59];
        frameSetInfo = new int[165];
        framePieceCounts = new byte[33][];
        framePieces = new byte[33][][];
        frameBoxes = new byte[33][];
        frameSheetIds = new byte[33][];
        // tileSetRows and tileSetColumns are read together by index. For example, tile set 3 has
        // 7 rows and 6 columns.
        tileSetRows = new int[]{1, 2, 1, 7, 8};
        tileSetColumns = new int[]{4, 2, 4, 6, 6};
        tileSetInfo = new int[30];
        cheatCodes = new String[]{"GATEKEEPER", "HIGHLANDER", "SELFPERFECT", "ASTRALWALK", "HARVEST", "HEREANDNOW"};
        cheatToggles = new boolean[2];
        cheatProgress = new int[6];
        // -1 means no cheat has taken effect yet. The cheat screen only shows once keyPressed has
        // stored a real index here and set the timer.
        activeCheat = -1;
        // Both layers are set to -1 in startApp before anything is painted, so their zero start
        // values are never used as screens.
        screenLayers = new int[2];
        frameBandColors = new int[][]{{6702097, 16768375, 5583616}};
        frameSideColors = new int[][]{{5583616, 12294468, 6702097}};
        random = new Random();
        continueMenuIds = new int[]{0, 1};
        pauseMenuIds = new int[]{11, 1, 2, 3, 10};
        titleMenuIds = new int[]{6, 7, 2, 3, 4, 5};
        optionIds = new int[]{40, 41, 43, 44};
        linkMenuIds = new int[]{302, 303};
        windowTypes = new int[8];
        menuIds = new int[8];
        slotLinks = new int[8][2];
        slotChild = new int[8];
        carouselIdle = 0;
        carouselEntering = 1;
        carouselLeaving = 2;
        // carouselIdle, carouselEntering and carouselLeaving take the values 0, 1 and 2. fadeDuration is a
        // separate count.
        fadeDuration = 12;
        resourcePaths = new String[]{"/a:10", "/a:20", "/a:21", "/a:5", "/a:2", "/a:3", "/a:4", "/a:1", "/a:22", "/a:11", "/a:9",
                "/a:8", "/a:15", "/a:18", "/a:13", "/a:16", "/a:17", "/a:19", "/a:14", "/a:12", "/a:6", "/a:7", "/a:0",
                "/a:23", "/a:24", "/b:9", "/b:10", "/b:12", "/b:13", "/b:14", "/b:23", "/b:24", "/b:25", "/b:26",
                "/b:27", "/b:28", "/b:29", "/b:32", "/b:33", "/b:34", "/b:35", "/b:36", "/b:37", "/b:41", "/b:42",
                "/b:43", "/b:44", "/b:45", "/b:46", "/b:47", "/b:48", "/b:49", "/b:50", "/b:51", "/b:54", "/b:55",
                "/b:56", "/b:57", "/b:58", "/b:59", "/b:62", "/b:64", "/b:65", "/b:66", "/b:67", "/b:77", "/b:78",
                "/b:79", "/b:81", "/b:82", "/b:83", "/b:89", "/b:90", "/b:38", "/b:6", "/b:7", "/b:8", "/b:80", "/b:15",
                "/b:30", "/b:31", "/b:53", "/b:60", "/b:61", "/c:18", "/c:19", "/c:17", "/c:22", "/c:23", "/c:24",
                "/c:25", "/c:37", "/c:10", "/c:11", "/c:12", "/c:13", "/c:14", "/c:15", "/c:16", "/c:0", "/c:1", "/c:2",
                "/c:3", "/c:4", "/c:5", "/c:32", "/c:33", "/c:34", "/c:35", "/c:36", "/c:9", "/c:21", "/c:26", "/c:27",
                "/c:28", "/c:29", "/c:30", "/c:6", "/c:7", "/c:8", "/c:20", "/c:31", "/b:40", "/b:52", "/b:39", "/b:68",
                "/b:69", "/b:70", "/b:71", "/b:91", "/b:16", "/b:17", "/b:18", "/b:19", "/b:20", "/b:21", "/b:22",
                "/b:0", "/b:1", "/b:2", "/b:3", "/b:4", "/b:5", "/b:84", "/b:85", "/b:86", "/b:87", "/b:88", "/b:11",
                "/b:63", "/b:72", "/b:73", "/b:74", "/b:75", "/b:76", "", "/d:3", "/d:5", "/d:7", "/d:9", "/d:11",
                "/d:13", "/d:15", "/d:17", "/d:19", "/d:21", "/d:23", "/d:25", "/d:4", "/d:6", "/d:8", "/d:10", "/d:12",
                "/d:14", "/d:16", "/d:18", "/d:20", "/d:22", "/d:24", "/d:26", "/d:27", "/d:29", "/d:0", "/d:1", "/d:2",
                "/d:28", "/d:30", "/e", "/c:38", "/c:39", "/f", "/g", "/h", "/i", "/j", "/k"};
        languageNames = new String[]{"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
        eventQueue = new int[256];
        // -1 in both target indices means no target is chosen.
        musicId = -1;
        pendingSoundId = -1;
        verticalReach = new int[]{64, 64, 128, 128};
        baseDamage = new int[]{40, 50, 60, 50, 50, 30, 40, 50, 30};
        particleSpeeds = new byte[]{0, 1, 2, 4, 12};
        particleX = new short[92];
        particleY = new short[92];
        particleStep = new byte[92];
        // Read as ascending totals. For example, 9900 is the value at index 2.
        levelStartExperience = new int[]{0, 4950, 9900, 13050, 20700, 30150, 35550, 47700, 54450, 77400, 85950, 94950};
        battleRandom = new Random();
        lastSentPacket = new byte[6];
        lastStepPacket = new byte[6];
        receivedDataLock = new Object();
        receiveSignal = new Object();
        hostMode = false;
    }

    public GameMidlet() {
        // The static fields outlive this constructor, so later static code reaches the MIDlet only
        // through instance.
        instance = this;
    }

    public void startApp() {
        // The first call builds everything. Later calls, such as after pauseApp, only put the
        // existing canvas back on the display and resume it.
        if (canvas == null) {
            canvas = new GameCanvas();
            int layer = 2;
            while (--layer >= 0) {
                screenLayers[layer] = -1;
            }
            // Layout is sized from the line height of the font that loadFont(155) returns. For
            // example, a 20-pixel line gives 165/20 = 8 lines, which is capped at 6. The padding
            // is then (165 - 120)/3 = 15 and listTop is 4 + 15 + 105 = 124.
            int rowHeight = fontHeight(loadFont(155));
            visibleLines = min(visibleLines = 165 / rowHeight, 6);
            menuPadding = (165 - visibleLines * rowHeight) / 3;
            listTop = 4 + menuPadding + 105;
            new Creature();
            // Style 1 makes paint draw the white splash with logos and progress bar, not the
            // framed text box of style 0.
            loadingStyle = 1;
            // The strings and resource setup must come before the queued loads and before the
            // canvas starts. Paint's cheat screen and loading text read strings.
            setTextLines(null);
            queueInitEvents();
            // queue the resources needed before the first screen is shown
            pushEvent(1);
            pushEvent(327835);
            pushEvent(393236);
            pushEvent(393237);
            pushEvent(393236);
            pushEvent(393237);
            pushEvent(393238);
            pushEvent(65537);
            pushEvent(65543);
            pushEvent(524296);
            pushEvent(524297);
            pushEvent(786554);
            pushEvent(786555);
            pushEvent(262228);
            pushEvent(262229);
            pushEvent(196669);
            pushEvent(786584);
            pushEvent(262258);
            pushEvent(2);
            // The canvas is made current before start so that painting and key events reach it
            // from the first frame.
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGame();
            return;
        }
        // MicroEmulator answers setCurrent of the canvas that is already current with a late
        // hideNotify, which would pause the game again, so only another displayable is replaced.
        if (Display.getDisplay(this).getCurrent() != canvas) {
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.resumeGame();
    }

    public void pauseApp() {
        if (canvas != null) {
            // pause is called on the class, not on the canvas object, so whatever it changes is
            // static in GameCanvas.
            GameCanvas.pauseGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopGame();
        }
    }

    // A running cheat message overrides the current screen.
    private static int currentScreen() {
        if (cheatMessageTimer > 0) {
            return 3;
        }
        return screenMode;
    }

    public static void paint(Graphics g) {
        switch (currentScreen()) {
            case 1: {
                // Scales progress to the bar's 210 pixels, counting the item now loading. For
                // example, loadedCount 4 of loadTotal 10 gives 5*210/10 = 105. A zero total gives
                // 0, which avoids a divide by zero.
                int progress = loadTotal > 0 ? (loadedCount + 1) * 210 / loadTotal : 0;
                if (loadingStyle == 0) {
                    fillRect(g, 0, 0, 240, 320, 0);
                    int font;
                    int rowHeight = fontHeight(font = loadFont(155));
                    // Without text lines, the box is one row plus 32 pixels and sits 15 pixels
                    // above the bottom. With lines it is centered. For example, rowHeight 16 and
                    // two lines give 16+32+32 = 80 high at y (320-80)/2 = 120. The text then
                    // starts 16 pixels lower, at 136.
                    int boxHeight = rowHeight + 32;
                    int boxY = 320 - boxHeight - 15;
                    if (loadingLines != null) {
                        boxHeight += loadingLines.length * rowHeight;
                        boxY = (320 - boxHeight) / 2;
                    }
                    drawFramedBox(g, 8, boxY, 224, boxHeight, false);
                    boxY += 16;
                    if (loadingLines != null) {
                        g.setColor(12294468);
                        for (int line = 0; line < loadingLines.length; line++) {
                            drawString(font, g, loadingLines[line], 120, boxY, 17);
                            boxY += rowHeight;
                        }
                    }
                    int barImage = ensureImageLoaded(18);
                    // The bar image is centered across the screen and centered vertically in the
                    // row below the last text line.
                    drawProgressBar(g, (240 - getImageWidth(barImage)) / 2, boxY + (rowHeight - getImageHeight(barImage)) / 2, 210, progress);
                } else if (loadingStyle == 1) {
                    fillRect(g, 0, 0, 240, 320, 16777215);
                    int logo = ensureImageLoaded(0);
                    int subLogo = ensureImageLoaded(3);
                    int tagline = ensureImageLoaded(2);
                    int logoBottom = (320 + getImageHeight(logo)) / 2;
                    int logoX = (240 - getImageWidth(logo)) / 2;
                    // The tagline's bottom sits halfway between the logo's bottom and y 293. It is
                    // pulled up if needed so that it stays at least one tagline height above 293.
                    // The logo is lifted if it would overlap the tagline.
                    int taglineY = min((logoBottom + 293) / 2, 293 - getImageHeight(tagline));
                    int logoY = min(logoBottom, taglineY - getImageHeight(tagline));
                    // The splash builds up in steps as splashTicks grows: tagline at 8, second
                    // logo at 16, progress bar at 24. The main logo is always drawn.
                    if (splashTicks >= 8) {
                        drawImage(tagline, g, logoX + 55, taglineY, 36);
                    }
                    if (splashTicks >= 16) {
                        drawImage(subLogo, g, logoX + getImageWidth(logo), taglineY, 24);
                    }
                    drawImage(logo, g, logoX, logoY, 36);
                    if (splashTicks >= 24) {
                        int emptyColor = 16777215;
                        int fillColor = 173033;
                        int lightColor = 7785976;
                        int darkColor = 491968;
                        int filled = progress;
                        int barHeight = 6;
                        int barWidth = 210;
                        int barY = 299;
                        int barX = 15;
                        // The dark and light lines draw a bevelled border around the bar area x
                        // 15..225, y 299..304.
                        g.setColor(darkColor);
                        g.drawLine(14, 297, 226, 297);
                        g.drawLine(14, 306, 226, 306);
                        g.drawLine(13, 299, 13, 305);
                        g.drawLine(227, 299, 227, 305);
                        g.drawLine(14, 298, 226, 298);
                        g.drawLine(14, 298, 14, 305);
                        g.setColor(lightColor);
                        g.drawLine(15, 305, 225, 305);
                        g.drawLine(226, 299, 226, 305);
                        g.setColor(fillColor);
                        // Filled and empty parts meet at x filled+16 and together span 211 pixels.
                        // At progress 105, the fill covers x 15..120 and the empty part x
                        // 121..225.
                        g.fillRect(barX, barY, filled + 1, barHeight);
                        g.setColor(emptyColor);
                        g.fillRect(filled + barX + 1, barY, barWidth - filled, barHeight);
                    }
                }
                // Both the loading screen and the layered screens draw the transition overlay
                // last. The cheat screen skips it.
                drawTransition(g);
                return;
            }
            case 2: {
                for (int layer = 0; layer < 2; layer++) {
                    if (screenLayers[layer] != -1) {
                        drawWindow(screenLayers[layer], g);
                    }
                }
                drawTransition(g);
                return;
            }
            case 3: {
                // The timer runs down here, in paint, not on a clock. How long the message lasts
                // therefore depends on how often the canvas repaints.
                cheatMessageTimer -= 83;
                fillRect(g, 0, 0, 240, 320, 0);
                int cheat = activeCheat;
                // Text ids 8 to 13 follow the order of cheatCodes, so cheat index n shows strings[8
                // + n].
                StringBuffer message = new StringBuffer((new String[]{strings[8], strings[9], strings[10], strings[11], strings[12], strings[13]})[cheat]);
                // Only the two toggle codes get a state word added. strings[14] is used when the
                // toggle is now on and strings[15] when it is off.
                if (activeCheat < 2) {
                    StringBuffer withSpace = message.append(' ');
                    int stateText = cheatToggles[activeCheat] ? 14 : 15;
                    withSpace.append(strings[stateText]);
                }
                g.setColor(16777215);
                drawString(loadFont(155), g, message.toString(), 120, 160, 65);
                break;
            }
            default:
                break;
        }
    }

    public static void keyPressed(int key) {
        // Keys count only on screen mode 2. On the loading screen or while a cheat message shows,
        // keys do nothing, and cheat progress is not reset.
        if (currentScreen() == 2) {
            int cheat = 6;
            // All six codes are checked against the same key, so one key can advance several codes
            // at once.
            while (--cheat >= 0) {
                char letter;
                // letters map to the phone keypad keys '2'..'9'
                if (((letter = cheatCodes[cheat].charAt(cheatProgress[cheat])) >= 'W' ? 57
                        : letter >= 'P' ? 55 + (letter - 80) / 4 : 50 + (letter - 65) / 3) == key) {
                    // A finished code always resets its progress, even when it does not take
                    // effect. The whole code must then be typed again.
                    if (++cheatProgress[cheat] == cheatCodes[cheat].length()) {
                        cheatProgress[cheat] = 0;
                        boolean handled;
                        // Codes 0 and 1 work anywhere on the layered screen. Codes 2 to 5 only act
                        // when inGame is 1 and linkRole is 0. Otherwise they are dropped
                        // without a message.
                        if (cheat < 2) {
                            cheatToggles[cheat] = !cheatToggles[cheat];
                            handled = true;
                        } else if (inGame == 1 && linkRole == 0) {
                            if (cheat == 3) {
                                endLevel();
                                handled = true;
                            } else if (cheat == 2) {
                                heroes[activeSide].jumpToTopRank();
                                handled = true;
                            } else if (cheat == 4) {
                                killEnemiesAndEndLevel();
                                handled = true;
                            } else if (cheat == 5) {
                                heroes[activeSide].addExperienceToNextRank();
                                handled = true;
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                        // Only a code that took effect sets activeCheat and starts the 1000 timer.
                        // From the next paint, currentScreen then reports the cheat screen.
                        if (!handled) {
                            continue;
                        }
                        activeCheat = cheat;
                        cheatMessageTimer = 1000;
                    }
                    continue;
                }
                // On a wrong key the code's progress goes to 0. The key is not checked again as a
                // possible first letter.
                cheatProgress[cheat] = 0;
            }
            // Cheat tracking runs on every key, and then the same key also goes to the topmost
            // non-empty layer. If both layers are -1, the loop returns without sending the key
            // anywhere.
            if (transitionTimer <= 0) {
                int layer = 2;
                do {
                    if (--layer < 0) {
                        return;
                    }
                } while (screenLayers[layer] == -1);
                handleKey(screenLayers[layer], key);
            }
        }
    }

    /**
     * Turns the host's soft key codes into the ones GameCanvas expects: the left soft key (-6)
     * becomes -21 and the right one (-7) becomes -22. Every other code is passed on unchanged.
     */
    public static int minisoyoKeyConvert(int key) {
        if (key == -6) {
            return -21;
        }
        if (key == -7) {
            return -22;
        }
        return key;
    }

    /**
     * Gives the game action of the host's arrow and select keys (-1 to -5), and 0 for any other
     * key that GameCanvas does not map itself.
     */
    public static int minisoyoGameAction(int key) {
        switch (key) {
            case -1:
                return Canvas.UP;
            case -2:
                return Canvas.DOWN;
            case -3:
                return Canvas.LEFT;
            case -4:
                return Canvas.RIGHT;
            case -5:
                return Canvas.FIRE;
            default:
                return 0;
        }
    }


    /*
     * Runs the per-call step updateFrame, which does different work
     * depending on currentScreen. In state 1 it waits through a 24-call lead-in and then handles one queued
     * load, unload or scene command per call, setting screenMode to 2 once the queue is drained. In
     * state 2 it runs a two-sided six-byte packet exchange, with the current step kept in exchangeStep
     * and the side chosen by linkRole, then calls tick and plays any pending selection sound. Images sit
     * in numbered slots spread across imageInfo, images and imageData, the font sits in fontInfo
     * and fonts, and each sound is a Player with a per-id loaded flag and a single current-player id.
     * Raw 4444 pixel data is drawn through the Nokia DirectGraphics API, and cachePixels can turn
     * decoded images into the same pixel form.
     */

    public static void updateFrame() {
        // State 1 consumes loading commands. State 2 runs the link exchange and the game tick. Any
        // other state does nothing.
        switch (currentScreen()) {
            case 1:
                // For the first 24 calls after splashTicks is reset, nothing else happens, including
                // the transitionTimer countdown.
                if (splashTicks < 24) {
                    splashTicks++;
                    return;
                }
                if (transitionTimer > 0) {
                    transitionTimer--;
                }
                // At most one command is handled per call. Loading ends when the read index
                // catches up with the write index.
                if (eventReadIndex != eventWriteIndex) {
                    // high 16 bits select the action, low 16 bits carry its argument
                    int event = eventQueue[eventReadIndex];
                    // For example, a queued value of 786439 splits into action = 786432 and argument = 7,
                    // which leads to loadFrameSet(7).
                    int action = event & ~0xFFFF;
                    int argument = event & 0xFFFF;
                    // A zero entry is skipped but still uses up its queue position and counts in
                    // loadedCount.
                    if (event != 0) {
                        if (action == 65536) {
                            ensureImageLoaded(argument);
                        } else if (action == 524288) {
                            // Loads the slot only if its tag is 0, then converts it to cached
                            // pixels with the raw tag so that later draws take the pixel path.
                            cachePixels(ensureImageLoaded(argument), 1095911234);
                        } else if (action == 131072) {
                            loadSound(argument);
                        } else if (action == 196608) {
                            loadSpriteSheet(argument);
                        } else if (action == 786432) {
                            loadFrameSet(argument);
                        } else if (action == 851968) {
                            unloadFrameSet(argument);
                        } else if (action == 262144) {
                            loadShortTable(argument);
                        } else if (action == 917504) {
                            unloadShortTable(argument);
                        } else if (action == 983040) {
                            unloadSpriteSheet(argument);
                        } else if (action == 327680) {
                            loadFont(argument);
                        } else if (action == 393216) {
                            loadTileSet(argument);
                            cachePixels(getTileImage(loadTileSet(argument)), 1095911234);
                        } else if (action == 458752) {
                            // argument picks a scene setup step: 0 installs map data, 1 places the
                            // camera and effects, and 2 loads the assets the scene bytes refer to.
                            switch (argument) {
                                case 0: {
                                    // Copies the staged stagedTiles, stagedAnimatedTileTable and stagedAnimatedTileSequences into the
                                    // active band state and resets animatedTileTick. Each band's starting
                                    // color is the first value of its sequence.
                                    int width = mapWidth;
                                    int height = mapHeight;
                                    int tileSet = loadTileSet(fieldTileSetId);
                                    fieldWidth = width;
                                    fieldHeight = height;
                                    fieldTileSet = tileSet;
                                    fieldTiles = stagedTiles;
                                    animatedTileTable = stagedAnimatedTileTable;
                                    animatedTileSequences = stagedAnimatedTileSequences;
                                    animatedTileCount = stagedAnimatedTileSequences.length;
                                    animatedTileTick = 0;
                                    animatedTiles = new int[animatedTileCount];
                                    int band = animatedTileCount;
                                    while (--band >= 0) {
                                        animatedTiles[band] = animatedTileSequences[band][0];
                                    }
                                    break;
                                }
                                case 1:
                                    // When weather is non-zero, one random particleSpeeds index is
                                    // written into all 92 table entries, and flashDelay becomes
                                    // randomRange(10, 16) whole seconds in milliseconds.
                                    centerCamera(true);
                                    if (weather != 0) {
                                        byte step = (byte) randomRange(random, 0, particleSpeeds.length);
                                        int drop = 92;
                                        while (--drop >= 0) {
                                            placeRainDrop(drop, step);
                                        }
                                        flashDelay = randomRange(random, 10, 16) * 1000;
                                    }
                                    break;
                                case 2: {
                                    // Values below 60 (30–59 folded onto 0–29) load short table
                                    // 86+n and frame set 124+n. Values 70–79 load sprite sheet
                                    // 78+(n−70). Values 80–89 load table 110+(n−80) and frame set
                                    // 148+(n−80). 60–69 and 90 and above are ignored. For example,
                                    // byte 45 becomes 15 and loads table 101 and frame set 139.
                                    boolean hasTileObjects = false;
                                    for (int index = 0; index < sceneData.length; index++) {
                                        int sceneByte = sceneData[index];
                                        if (sceneByte < 60) {
                                            if (sceneByte >= 30) {
                                                sceneByte -= 30;
                                            }
                                            loadShortTable(sceneByte + 86);
                                            loadFrameSet(sceneByte + 124);
                                        } else if (sceneByte >= 70) {
                                            if (sceneByte < 80) {
                                                sceneByte -= 70;
                                                loadSpriteSheet(sceneByte + 78);
                                                // Scene byte 73 also needs short table 120.
                                                if (sceneByte == 3) {
                                                    loadShortTable(120);
                                                }
                                            } else if (sceneByte < 90) {
                                                sceneByte -= 80;
                                                loadShortTable(sceneByte + 110);
                                                loadFrameSet(sceneByte + 148);
                                                hasTileObjects = true;
                                            }
                                        }
                                    }
                                    // Shared assets for the 80–89 range, loaded once after the
                                    // scan rather than once per matching byte.
                                    if (hasTileObjects) {
                                        loadShortTable(87);
                                        loadFrameSet(125);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (action == 589824) {
                            setPlaying(0);
                        } else if (action == 655360) {
                            loadLevelStep(argument);
                        } else if (event == 720896) {
                            int offset = fieldTileSetId;
                            loadTileSet(offset);
                            cachePixels(getTileImage(loadTileSet(offset)), 1095911234);
                        } else if (event == 1) {
                            readSaveData();
                            loadSettings();
                        } else if (event == 2) {
                            // Frees image slots 0, 2 and 3 by clearing their tags, so
                            // ensureImageLoaded would reload them on a later request.
                            releaseImage(0);
                            releaseImage(2);
                            releaseImage(3);
                            queueScreen(29, 220, 2);
                        } else if (event == 3) {
                            setPlaying(1);
                            showGameView(2);
                        } else if (event == 4) {
                            showTitleMenu(2);
                        } else if (event == 5) {
                            // Builds a state whose child is a text page from strings[20], sets its
                            // slot 0 to 15, and enters it with argument 2.
                            int state = allocPage(11);
                            logoShown = false;
                            setChild(state, allocTextPage(strings[20]));
                            setSoftKey(state, 0, 15);
                            showWindow(state, 2);
                        }
                    }
                    loadedCount++;
                    // The read index wraps at 256, so the queue uses positions 0–255.
                    eventReadIndex = (eventReadIndex + 1) % 256;
                }
                // Also true when the queue was empty from the start, so screenMode becomes 2 on
                // the first call after the lead-in.
                if (eventReadIndex == eventWriteIndex) {
                    screenMode = 2;
                }
                return;
            case 2:
                // Stages 0 to 3 skip the link work here, but tick still runs below.
                if (linkStage != 0 && linkStage != 1 && linkStage != 2 && linkStage != 3) {
                    if (linkStage == 4) {
                        // Result 0 moves to stage 5 and queues screen 215. Result 3 moves to stage
                        // 6 and starts a Callback(6) thread. Any other result leaves stage 4, so
                        // the call is repeated on the next tick.
                        switch (sendReceivePacket()) {
                            case 0:
                                linkStage = 5;
                                queueScreen(29, 215, 1);
                                break;
                            case 3:
                                linkStage = 6;
                                new Thread(new Callback(6)).start();
                                break;
                            default:
                                break;
                        }
                    } else if (linkStage == 5) {
                        // linkRole 1 and 2 are the two ends of one exchange. Each send step of
                        // one side pairs with a receive step of the other, and packet byte 0 holds
                        // the message type 0 to 4.
                        if (inGame == 0) {
                            if (linkRole == 1) {
                                if (exchangeStep == 1) {
                                    // Type 0 carries 5 in byte 1 and viewWidth through writePacketInt
                                    // from byte 2. Mode 2 answers it with type 1.
                                    byte[] packet = new byte[6];
                                    packet[0] = 0;
                                    packet[1] = 5;
                                    writePacketInt(viewWidth, packet, 2);
                                    sendPacket(packet);
                                    exchangeStep = 2;
                                } else if (exchangeStep == 2) {
                                    byte[] packet = new byte[6];
                                    int result = receiveWithTimeout(packet, 1L);
                                    // Only result 0 with the expected type moves the exchange on.
                                    // A timeout or any other packet leaves exchangeStep unchanged,
                                    // so the receive is tried again on the next call.
                                    if (result == 0 && packet[0] == 1) {
                                        int value = readPacketInt(packet, 2);
                                        viewWidth = max(viewWidth, value);
                                        int screen;
                                        // A peer byte 1 other than 5 means the two sides disagree:
                                        // the exchange parks in step 9 and screen 311 is queued. A
                                        // match queues screen 224 instead.
                                        if (packet[1] != 5) {
                                            exchangeStep = 9;
                                            screen = 311;
                                        } else {
                                            screen = 224;
                                        }
                                        queueScreen(29, screen, 1);
                                    }
                                } else if (exchangeStep == 4) {
                                    byte[] packet = new byte[6];
                                    packet[0] = 2;
                                    // Type 2 sends this side's next level and heroKind, then
                                    // the step moves to 5 to wait for the type-3 reply.
                                    packet[1] = (byte) getNextLevel();
                                    packet[2] = (byte) heroKind;
                                    sendPacket(packet);
                                    setExchangeStep(5);
                                } else if (exchangeStep == 5) {
                                    byte[] packet = new byte[6];
                                    int result = receiveWithTimeout(packet, 1L);
                                    if (result == 0 && packet[0] == 3) {
                                        // The level offered is the lower of the two sides' next
                                        // levels. For example, a peer at 4 and this side at 6
                                        // gives showLevelMenu(4).
                                        showLevelMenu(min(packet[1], getNextLevel()));
                                    }
                                } else if (exchangeStep == 7) {
                                    byte[] packet = new byte[6];
                                    packet[0] = 4;
                                    // Type 4 sends currentLevel, which the other side passes to
                                    // chooseLevel, and then the game is built locally.
                                    packet[1] = (byte) currentLevel;
                                    sendPacket(packet);
                                    createPlayers();
                                    initGame();
                                }
                            } else if (linkRole == 2) {
                                if (exchangeStep == 1) {
                                    byte[] packet = new byte[6];
                                    int result = receiveWithTimeout(packet, 1L);
                                    if (result == 0 && packet[0] == 0) {
                                        // The peer's byte 1 is kept so that step 2 can compare it
                                        // with 5 after replying.
                                        peerVersion = packet[1];
                                        int value = readPacketInt(packet, 2);
                                        viewWidth = max(viewWidth, value);
                                        exchangeStep = 2;
                                    }
                                } else if (exchangeStep == 2) {
                                    byte[] packet = new byte[6];
                                    packet[0] = 1;
                                    packet[1] = 5;
                                    writePacketInt(viewWidth, packet, 2);
                                    sendPacket(packet);
                                    // The reply is sent before the check, so the peer learns this
                                    // side's value even when the two disagree.
                                    if (peerVersion != 5) {
                                        exchangeStep = 9;
                                        queueScreen(29, 311, 1);
                                    } else {
                                        setExchangeStep(4);
                                    }
                                } else if (exchangeStep == 4) {
                                    byte[] packet = new byte[6];
                                    int result = receiveWithTimeout(packet, 1L);
                                    if (result == 0 && packet[0] == 2) {
                                        // The received flag is inverted, so a host value of 0
                                        // becomes 1 here and the two sides hold opposite values.
                                        heroKind = 1 - packet[2];
                                        setExchangeStep(5);
                                    }
                                } else if (exchangeStep == 5) {
                                    byte[] packet = new byte[6];
                                    packet[0] = 3;
                                    // Type 3 answers with this side's next level. The host then
                                    // takes the minimum of the two.
                                    packet[1] = (byte) getNextLevel();
                                    sendPacket(packet);
                                    chooseCharacter(heroKind);
                                } else if (exchangeStep == 7) {
                                    byte[] packet = new byte[6];
                                    int result = receiveWithTimeout(packet, 1L);
                                    if (result == 0 && packet[0] == 4) {
                                        chooseLevel(packet[1]);
                                    }
                                }
                            }
                        } else if (inGame == 1 && !gamePaused && transitionTimer == 0 && sendReceivePacket() != 0) {
                            pauseGameplay(false);
                        }
                    }
                }
                // The game tick runs on every state-2 call, whatever the link stage.
                tick();
                if (pendingSoundId != -1) {
                    // The pending sound plays once, looped once, if soundEffectsOn is set and either no
                    // panel is selected or musicOn is off. The pending id is cleared in either
                    // case, so it never fires twice.
                    if ((musicId == -1 || !musicOn) && soundEffectsOn) {
                        playSound(loadSound(pendingSoundId), 1);
                    }
                    pendingSoundId = -1;
                }
                break;
            default:
                break;
        }
    }

    // Passes a key to the registered handlers until one of them takes it.
    public static void handleSoftKey(int softKey) {
        // Keys count only in state 2 and only once transitionTimer has reached zero. The loop stops at
        // the first handler whose handlePress returns true.
        if (currentScreen() == 2) {
            if (transitionTimer <= 0) {
                int layer = 2;
                while (--layer >= 0 && (screenLayers[layer] == -1 || !handlePress(screenLayers[layer], softKey))) {}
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

    private static void readImage(int slot, InputStream stream) throws IOException {
        // The first four bytes are the format tag. They are kept as the slot tag and then written
        // back in front of the body, so that data holds the whole stream for Image.createImage.
        imageInfo[slot] = readInt(stream);
        byte[] body = readAll(stream);
        byte[] data = new byte[4 + body.length];
        System.arraycopy(body, 0, data, 4, body.length);
        data[0] = (byte) (imageInfo[slot] >> 24);
        data[1] = (byte) (imageInfo[slot] >> 16 & 0xff);
        data[2] = (byte) (imageInfo[slot] >> 8 & 0xff);
        data[3] = (byte) (imageInfo[slot] & 0xff);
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
                    .drawPixels(pixels, true, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            image = raw;
        } else {
            image = Image.createImage(data, 0, data.length);
        }
        images[slot] = image;
        // Width and height go in the second and third thirds of imageInfo, offsets 84 and 168
        // from the slot.
        imageInfo[slot + 84] = images[slot].getWidth();
        imageInfo[slot + 168] = images[slot].getHeight();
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
            for (slot = 83; imageInfo[slot] != 0; slot--) {}
            readImage(slot, new ByteArrayInputStream(bytes, offset, length));
            return slot;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void releaseImage(int slot) {
        // -1 is accepted as a no-op, which matches the failure value of createImageFromBytes.
        if (slot != -1) {
            imageInfo[slot] = 0;
            images[slot] = null;
            imageData[slot] = null;
        }
    }

    // Converts a PNG, JPEG or untagged image into cached 4444 pixels.
    private static void cachePixels(int slot, int tag) {
        int type = imageInfo[slot];
        // Only slots holding one of the three decoded-image tags are converted. A slot already
        // tagged with the raw tag, or any other tag, is left alone, so calling this again is
        // harmless.
        if (type == -1 || type == -1991225785 || type == -2555936) {
            int width = imageInfo[slot + 84];
            int height = imageInfo[slot + 168];
            DirectGraphics directGraphics =
                    DirectUtils.getDirectGraphics(DirectUtils.createImage(width, height, 0).getGraphics());
            // Anchor 20 is TOP|LEFT, so the image fills the offscreen buffer from its origin
            // before the pixels are read back.
            directGraphics.drawImage(images[slot], 0, 0, 20, 0);
            images[slot] = null;
            imageData[slot] = new short[width * height];
            directGraphics.getPixels(imageData[slot], 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
            // From now on drawImage sends this slot through the pixel path of
            // drawImageRegionTransformed.
            imageInfo[slot] = tag;
        }
    }

    private static int getImageWidth(int slot) {
        return imageInfo[slot + 84];
    }

    private static int getImageHeight(int slot) {
        return imageInfo[slot + 168];
    }

    private static void drawImage(int slot, Graphics graphics, int px, int py, int anchor) {
        // Decoded images, which carry one of the three listed tags, are drawn whole through
        // Graphics with the caller's anchor. Every other tag goes through the region path over the
        // full stored size.
        if (imageInfo[slot] != -1991225785 && imageInfo[slot] != -2555936 && imageInfo[slot] != -1) {
            drawImageRegion(slot, graphics, 0, 0, imageInfo[slot + 84], imageInfo[slot + 168], px, py, anchor);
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
        if (imageInfo[slot] == 1095911234) {
            int dx = alignX(px, width, anchor);
            int dy = alignY(py, height, anchor);
            DirectUtils.getDirectGraphics(graphics).drawPixels(imageData[slot], true,
                    srcY * imageInfo[slot + 84] + srcX, imageInfo[slot + 84], dx, dy, width, height,
                    toDirectTransform(0), DirectGraphics.TYPE_USHORT_4444_ARGB);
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
            // With a transform, the x offset is measured from the right edge. A 64-wide image with
            // a region at x 16 and 16 wide gives offsetX 32.
            int offsetX = imageWidth - srcX - width;
            directGraphics.drawImage(image, dx - offsetX, dy - srcY, 20, toDirectTransform(transform));
        }
        // The caller's clip is restored so the narrowing does not leak into later drawing.
        graphics.setClip(clipX, clipY, oldClipWidth, oldClipHeight);
    }

    private static int ensureImageLoaded(int slot) {
        // Tag 0 means the slot is empty. The slot is returned so the call can be nested inside
        // cachePixels.
        if (imageInfo[slot] == 0) {
            loadImageResource(slot, slot);
        }
        return slot;
    }

    private static int stringWidth(int font, String s) {
        // State -1 marks a loaded font. Any other state measures as width 0, and fontHeight
        // likewise returns 0.
        if (fontInfo[font] == -1) {
            return fonts[font].stringWidth(s);
        }
        return 0;
    }

    private static int fontHeight(int font) {
        if (fontInfo[font] == -1) {
            return fonts[font].getHeight();
        }
        return 0;
    }

    private static void drawString(int font, Graphics graphics, String s, int px, int py, int anchor) {
        if (fontInfo[font] == -1) {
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
        // The font index is the resource id minus 155. fontInfo holds four entries, so index 0
        // uses entries 0 to 2.
        int font = resourceId - 155;
        // Only a font whose state is still 0 is set up. A loaded font, in state -1, is returned
        // unchanged.
        if (fontInfo[font] == 0) {
            try {
                InputStream stream = openResource(resourceId);
                if (stream != null) {
                    stream.close();
                } else if (resourceId == 155) {
                    // no bitmap font resource: fall back to the system font
                    fonts[font] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    // The width of two spaces minus twice one space's width, which is the extra
                    // spacing between adjacent characters.
                    fontInfo[font + 1] = fonts[font].stringWidth("  ") - 2 * fonts[font].charWidth(' ');
                    fontInfo[font] = -1;
                    fontInfo[font + 2] = fonts[font].getBaselinePosition();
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
            throw rethrow(e);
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
                return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
            case 2:
                return DirectGraphics.FLIP_HORIZONTAL;
            case 3:
                return DirectGraphics.ROTATE_180;
            case 4:
                return DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
            case 5:
                return DirectGraphics.ROTATE_270;
            case 6:
                return DirectGraphics.ROTATE_90;
            case 7:
                return DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270;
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
        if (soundLoaded[id] == 0) {
            try {
                InputStream stream = openResource(resourceId);
                // only MIDI files ("MThd" header) get a player
                int loaded = new DataInputStream(stream).readInt() == 1297377380 ? 1 : 0;
                stream.close();
                if (loaded == 1) {
                    try {
                        // A second stream is opened for the player because the first has already
                        // consumed the header bytes.
                        Player player = Manager.createPlayer(openResource(resourceId), "audio/midi");
                        players[id] = player;
                    } catch (Exception e) {
                        loaded = 0;
                    }
                }
                soundLoaded[id] = (byte) loaded;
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
        soundLoaded[id] = 0;
    }

    public static int getSequenceValue(int table, int index) {
        // Entry i sits at index 2i. For example, index 3 reads element 6.
        return sequenceHeaders[table][index << 1];
    }

    public static int getSequenceByte(int table, int index, int offset) {
        // The start offset sits at index 2i+1. If sequenceHeaders[t][7] is 12, index 3 with
        // offset 2 reads sequenceFrames[t][14].
        return sequenceFrames[table][sequenceHeaders[table][(index << 1) + 1] + offset];
    }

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

    /**
     * Resource ids start at 84 for this table kind. The stream holds a pair count, a byte count,
     * the shorts (two per pair), then the raw bytes. Read errors are swallowed, so a slot can stay
     * half filled.
     */
    public static final int loadShortTable(int i) {
        i -= 84;
        if (sequenceHeaders[i] == null) {
            try {
                DataInputStream stream = new DataInputStream(openResource(i + 84));
                short pairs[];
                sequenceHeaders[i] = pairs = new short[stream.readUnsignedShort() << 1];
                byte bytes[];
                sequenceFrames[i] = bytes = new byte[stream.readUnsignedShort()];
                for (int k = 0; k < pairs.length; k++) {
                    pairs[k] = (short) stream.readUnsignedShort();
                }

                stream.readFully(bytes);
                stream.close();
            } catch (Exception e) {
            }
        }
        return i;
    }

    private static final void unloadShortTable(int i) {
        i -= 84;
        sequenceHeaders[i] = null;
        sequenceFrames[i] = null;
    }

    public static final void drawSprite(int id, Graphics g, int sprite, int x, int y) {
        drawSpriteWithFlip(id, g, sprite, x, y, 0);
    }

    public static final void drawSpriteAligned(int id, Graphics g, int sprite, int x, int y, int align) {
        drawSprite(id, g, sprite, alignX(x, getSpriteWidth(id), align), alignY(y, getSpriteHeight(id), align));
    }

    /**
     * The sheet image holds one block of cells per listed transform, each frameCount cells long. A
     * transform not in the list falls back to block 0. Example: frameCount 10 with the transform
     * at list position 2 and sprite 3 gives cell 23. With a 160-pixel image of 16-pixel cells that
     * is 10 columns, so row 2, column 3.
     */
    private static final void drawSpriteWithFlip(int id, Graphics g, int sprite, int x, int y, int flip) {
        // only sheets whose header carries the expected tag are drawn
        if (sheetInfo[id] == 1414746194) {
            int spriteWidth = sheetInfo[id + 59];
            int spriteHeight = sheetInfo[id + 118];
            int frameCount = sheetInfo[id + 177];
            int block = sheetTransforms[id].length;
            int flipIndex = 0;
            while (--block >= 0) {
                if (sheetTransforms[id][block] == flip) {
                    flipIndex = block;
                    break;
                }
            }

            sprite += flipIndex * frameCount;
            int columns = getImageWidth(sheetImages[id]) / spriteWidth;
            int row = sprite / columns;
            int column = sprite % columns;
            // The anchor 4|16 matches Graphics.LEFT|TOP, so x and y are the top-left corner of the
            // cell.
            drawImageRegionTransformed(sheetImages[id], g, spriteWidth * column, spriteHeight * row, spriteWidth, spriteHeight, flip, x, y, 4 | 16);
            return;
        }
    }

    public static final int getSpriteWidth(int sheet) {
        return sheetInfo[sheet + 59];
    }

    public static final int getSpriteHeight(int sheet) {
        return sheetInfo[sheet + 118];
    }

    /**
     * Header order: tag, cells per block, one skipped int, transform count and codes, one skipped
     * int, cell width and height, then the image length and bytes. The tag is stored even when it
     * does not match, so the slot counts as loaded but drawSpriteWithFlip draws nothing from it.
     */
    public static final int loadSpriteSheet(int index) {
        index -= 25;
        if (sheetInfo[index] == 0) {
            try {
                InputStream stream = openResource(index + 25);

                sheetInfo[index] = readInt(stream);

                if (sheetInfo[index] == 1414746194) {
                    DataInputStream dataStream;
                    int i1 = (dataStream = new DataInputStream(stream)).readUnsignedShort();
                    sheetInfo[index + 177] = i1;
                    shapeData[index] = new short[i1];
                    dataStream.readInt();
                    sheetTransforms[index] = new int[dataStream.readUnsignedShort()];

                    for (i1 = 0; i1 < sheetTransforms[index].length; i1++) {
                        sheetTransforms[index][i1] = dataStream.readInt();
                    }

                    dataStream.readInt();
                    sheetInfo[index + 59] = dataStream.readUnsignedShort();
                    sheetInfo[index + 118] = dataStream.readUnsignedShort();
                    byte imageBytes[] = new byte[dataStream.readInt()];
                    dataStream.readFully(imageBytes);
                    // The image bytes are kept under the handle createImageFromBytes returns.
                    // unloadSpriteSheet releases that handle.
                    sheetImages[index] = createImageFromBytes(imageBytes, 0, imageBytes.length);
                }

                stream.close();
            } catch (Exception e) {
            }
        }
        return index;
    }

    private static final void unloadSpriteSheet(int sheet) {
        sheet -= 25;
        // Clearing the tag is what lets the next loadSpriteSheet call read the resource again.
        sheetInfo[sheet] = 0;
        shapeData[sheet] = null;
        releaseImage(sheetImages[sheet]);
        sheetImages[sheet] = -1;
    }

    /**
     * The stream order must match exactly: width, height, sheet-slot count, frame count, sheet
     * slots, and for each frame its piece count plus four bytes per piece, then the two extents,
     * then eight box bytes per frame.
     */
    private static final void readFrameData(int set, DataInputStream stream) throws IOException {
        frameSetInfo[set] = stream.readUnsignedByte();
        frameSetInfo[set + 33] = stream.readUnsignedByte();
        byte bytes[] = new byte[stream.readUnsignedByte()];
        int count = stream.readUnsignedByte();
        frameSetInfo[set + 132] = count;
        stream.readFully(bytes);
        frameSheetIds[set] = bytes;
        framePieceCounts[set] = new byte[count];
        framePieces[set] = new byte[count][];

        for (int j = 0; j < count; j++) {
            byte pieceCount;
            framePieceCounts[set][j] = pieceCount = stream.readByte();
            // Each piece is four bytes in the order y, x, cell index, sheet slot; drawFrame reads
            // them back to front.
            stream.readFully(framePieces[set][j] = new byte[pieceCount << 2]);
        }

        frameSetInfo[set + 66] = stream.readUnsignedByte();
        frameSetInfo[set + 99] = stream.readUnsignedByte();
        bytes = new byte[count << 3];
        stream.readFully(bytes);
        frameBoxes[set] = bytes;
    }

    public static final void drawFrame(int id, Graphics g, int frame, int px, int py, int anchor, int transform) {
        drawFrame(id, g, frame, px, py, anchor, transform, frameSheetIds[id]);
    }

    /**
     * The `anchor` argument is passed to the align helpers as an anchor, and `transform` is the
     * transform. Pieces are walked from the last stored to the first, so the first stored piece is
     * drawn last and ends up on top.
     */
    public static final void drawFrame(int id, Graphics g, int frame, int px, int py, int anchor, int transform, byte[] sheetIds) {
        // transforms 4..7 swap the frame's width and height
        int w = (transform == 4 || transform == 5 || transform == 6 || transform == 7) ? frameSetInfo[id + 33] : frameSetInfo[id];
        int h = (transform == 4 || transform == 5 || transform == 6 || transform == 7) ? frameSetInfo[id] : frameSetInfo[id + 33];
        int x = alignX(px, w, anchor);
        int y = alignY(py, h, anchor);
        int idx = framePieceCounts[id][frame] << 2;
        byte[] pieces = framePieces[id][frame];
        int piece = framePieceCounts[id][frame];
        while (--piece >= 0) {
            // The byte is an index into `sheetIds`, which maps it to a sheet slot. Calling the loader
            // here returns a sheet that is already cached, or loads it now.
            int spriteSheet = loadSpriteSheet(25 + sheetIds[pieces[--idx]]);
            int cell = pieces[--idx];
            int pieceX = pieces[--idx];
            int pieceY = pieces[--idx];
            int dx;
            switch (transform) {
                case 2:
                case 3:
                    // Horizontal mirror: the piece's right edge becomes its left. Example: frame
                    // width 40, cell width 16 and x 4 give dx 20.
                    dx = frameSetInfo[id] - getSpriteWidth(spriteSheet) - pieceX;
                    break;

                case 4:
                case 6:
                    dx = pieceY;
                    break;

                case 5:
                case 7:
                    dx = getFrameHeight(id) - getSpriteHeight(spriteSheet) - pieceY;
                    break;

                default:
                    dx = pieceX;
                    break;
            }
            int dy;
            switch (transform) {
                case 1:
                case 3:
                    // Vertical mirror uses the same rule on the frame height and the stored y.
                    dy = getFrameHeight(id) - getSpriteHeight(spriteSheet) - pieceY;
                    break;

                case 4:
                case 5:
                    dy = pieceX;
                    break;

                case 6:
                case 7:
                    dy = frameSetInfo[id] - getSpriteWidth(spriteSheet) - pieceX;
                    break;

                default:
                    dy = pieceY;
                    break;
            }
            drawSpriteWithFlip(spriteSheet, g, cell, x + dx, y + dy, transform);
        }
    }

    private static final int getFrameHeight(int set) {
        return frameSetInfo[set + 33];
    }

    public static final int getExtentWidth(int set) {
        return frameSetInfo[set + 66];
    }

    public static final int getExtentHeight(int set) {
        return frameSetInfo[set + 99];
    }

    public static final int getHitWidth(int set, int frame) {
        return frameBoxes[set][2 + frame * 8];
    }

    public static final int getHitHeight(int set, int frame) {
        return frameBoxes[set][3 + frame * 8];
    }

    private static final int getHitX(int set, int frame) {
        return frameBoxes[set][frame * 8];
    }

    /**
     * Gives the hit box x after the given transform, using the same mirror and swap rules as drawFrame,
     * but with the +66 and +99 extents in place of the frame size. Example: extent 32, box width
     * 10 and x 2 under transform 2 give 20.
     */
    public static final int getFlippedHitX(int set, int frame, int transform) {
        switch (transform) {
            case 2:
            case 3:
                return getExtentWidth(set) - getHitWidth(set, frame) - getHitX(set, frame);

            case 4:
            case 6:
                return getHitY(set, frame);

            case 5:
            case 7:
                return getExtentHeight(set) - getHitHeight(set, frame) - getHitY(set, frame);
        }
        return getHitX(set, frame);
    }

    private static final int getHitY(int set, int frame) {
        return frameBoxes[set][1 + frame * 8];
    }

    /**
     * Gives the hit box y after the given transform; transforms 4 and 5 take the stored x, and 6 and 7
     * mirror that x against the +66 extent.
     */
    public static final int getFlippedHitY(int set, int frame, int transform) {
        switch (transform) {
            case 1:
            case 3:
                return getExtentHeight(set) - getHitHeight(set, frame) - getHitY(set, frame);

            case 4:
            case 5:
                return getHitX(set, frame);

            case 6:
            case 7:
                return getExtentWidth(set) - getHitWidth(set, frame) - getHitX(set, frame);
        }
        return getHitY(set, frame);
    }

    public static final int getPartWidth(int set, int frame) {
        return frameBoxes[set][6 + frame * 8];
    }

    public static final int getPartHeight(int set, int frame) {
        return frameBoxes[set][7 + frame * 8];
    }

    private static final int getPartX(int set, int frame) {
        return frameBoxes[set][4 + frame * 8];
    }

    /**
     * Gives the part box x after the given transform, following the same case table as getFlippedHitX but
     * reading bytes 4 to 7.
     */
    public static final int getFlippedPartX(int set, int frame, int transform) {
        switch (transform) {
            case 2:
            case 3:
                return getExtentWidth(set) - getPartWidth(set, frame) - getPartX(set, frame);

            case 4:
            case 6:
                return getPartY(set, frame);

            case 5:
            case 7:
                return getExtentHeight(set) - getPartHeight(set, frame) - getPartY(set, frame);
        }
        return getPartX(set, frame);
    }

    private static final int getPartY(int set, int frame) {
        return frameBoxes[set][5 + frame * 8];
    }

    /**
     * Gives the part box y after the given transform, with the same case table as getFlippedHitY applied
     * to the part bytes.
     */
    public static final int getFlippedPartY(int set, int frame, int transform) {
        switch (transform) {
            case 1:
            case 3:
                return getExtentHeight(set) - getPartHeight(set, frame) - getPartY(set, frame);

            case 4:
            case 5:
                return getPartX(set, frame);

            case 6:
            case 7:
                return getExtentWidth(set) - getPartWidth(set, frame) - getPartX(set, frame);
        }
        return getPartY(set, frame);
    }

    /**
     * Resource ids start at 122 for frame sets. The sheets are loaded even when the set was
     * already read, as long as the marker is still 0. A set whose frame count is 0 keeps the
     * marker at 0 and is read again on every call.
     */
    public static final int loadFrameSet(int set) {
        set -= 122;
        if (frameSetInfo[set + 132] == 0) {
            try {
                DataInputStream stream = new DataInputStream(openResource(set + 122));
                readFrameData(set, stream);
                stream.close();
            } catch (Exception e) {
            }
            for (int j = frameSheetIds[set].length; --j >= 0; ) {
                loadSpriteSheet(25 + frameSheetIds[set][j]);
            }
        }
        return set;
    }

    /**
     * Sheet unloading runs only if frame data exists. frameSheetIds and frameBoxes keep their old
     * contents until the next load replaces them.
     */
    private static final void unloadFrameSet(int set) {
        set -= 122;
        if (framePieceCounts[set] != null) {
            for (int j = frameSheetIds[set].length; --j >= 0; ) {
                unloadSpriteSheet(25 + frameSheetIds[set][j]);
            }
        }
        frameSetInfo[set + 132] = 0;
        framePieceCounts[set] = null;
        framePieces[set] = null;
    }

    /**
     * The result has one more entry than there are separators. Example: "a,b,,c" split on ','
     * gives "a", "b", "", "c". A trailing separator leaves the last entry null, not empty.
     */
    private static final String[] splitString(String text, char separator) {
        int count = 1;
        for (int end = text.length(); --end >= 0; ) {
            if (text.charAt(end) == separator) {
                count++;
            }
        }

        String parts[] = new String[count];
        int start = 0;
        for (int part = 0; start < text.length(); part++) {
            int end;
            if ((end = text.indexOf(separator, start)) == -1) {
                parts[part] = text.substring(start);
                break;
            }
            parts[part] = text.substring(start, end);
            start = end + 1;
        }

        return parts;
    }

    /**
     * font selects a font and width is the line width in pixels. Runs of whitespace collapse to one
     * space, and a line break is inserted before any word that would overflow.
     */
    private static final String wrapText(String text, int font, int width) {
        StringBuffer stringbuffer = new StringBuffer(text.length());
        int spacing = fontInfo[font + 1];
        int lineWidth = 0;
        int end;
        for (int start = 0; start < text.length(); start = end) {
            for (; start < text.length() && " \t\n\r".indexOf(text.charAt(start)) != -1; start++) {
            }

            if ((end = indexOfAny(text, " \t\n\r", start)) == -1) {
                end = text.length();
            }
            String word;
            int wordWidth;
            // shorten the word until it fits the line width, keeping at least one character
            do {
                word = text.substring(start, end);
                if ((wordWidth = stringWidth(font, word)) <= width || end - start <= 1) {
                    break;
                }
                end--;
            } while (true);

            int gap = 0;
            if (lineWidth > 0) {
                // The gap before a word that is not first on its line is the space width, if this
                // font asks for it, plus twice the spacing. Example: line at 40, gap 4 and a word
                // 8 wide make 52, which breaks when width is 50.
                gap = (fontInfo[font] == -1) ? fonts[font].charWidth(' ') : 0;
                gap += spacing * 2;
            }
            int l1 = gap;

            if (lineWidth + l1 + wordWidth > width) {
                stringbuffer.append('\n');
                lineWidth = 0;
            }

            if (lineWidth > 0) {
                stringbuffer.append(' ');
                lineWidth += l1;
            }
            stringbuffer.append(word);
            lineWidth += wordWidth;
        }

        return stringbuffer.toString();
    }

    /**
     * Each line between existing newlines is wrapped on its own and the newline is put back. The
     * loop runs while lineStart equals the length, so a trailing newline still yields one last empty
     * segment.
     */
    private static final String wrapLines(String text, int font, int width) {
        StringBuffer stringbuffer = new StringBuffer(text.length());
        int lineEnd;
        for (int lineStart = 0; lineStart <= text.length(); lineStart = lineEnd + 1) {
            if ((lineEnd = text.indexOf('\n', lineStart)) == -1) {
                lineEnd = text.length();
            }
            stringbuffer.append(wrapText(text.substring(lineStart, lineEnd), font, width));
            if (lineEnd < text.length()) {
                stringbuffer.append(text.charAt(lineEnd));
            }
        }

        return stringbuffer.toString();
    }

    /**
     * Returns the smallest match position over all the given characters, or -1 when none of them
     * occurs after from.
     */
    private static final int indexOfAny(String text, String chars, int from) {
        int first = text.length();
        for (int k = chars.length(); --k >= 0; ) {
            int found;
            if ((found = text.indexOf(chars.charAt(k), from)) > 0) {
                first = Math.min(found, first);
            }
        }

        return first >= text.length() ? -1 : first;
    }

    /**
     * Recurses only on the text after each match, so replacement text is never scanned again.
     * Example: "x%%%%" with "%%" becomes "x%%".
     */
    private static final String replaceAll(String text, String target, String replacement) {
        int found;
        if ((found = text.indexOf(target)) < 0) {
            return text;
        }
        return text.substring(0, found) + replacement + replaceAll(text.substring(found + target.length()), target, replacement);
    }

    /**
     * "%%" is collapsed first, so text that reads "%%1" turns into "%1" and then takes argument.
     */
    private static final String formatMessage(String template, String argument) {
        return replaceAll(replaceAll(template, "%%", "%"), "%1", argument);
    }

    private static final int getTileImage(int tileSet) {
        return tileSetInfo[tileSet + 25];
    }

    private static final int getTileWidth(int tileSet) {
        return tileSetInfo[tileSet + 15];
    }

    private static final int getTileHeight(int tileSet) {
        return tileSetInfo[tileSet + 20];
    }

    /**
     * The tile number counts row by row across the sheet's columns. Example: 8 columns of 16-by-16
     * tiles put tile 19 at source pixel (48, 32).
     */
    private static final void drawTile(int tileset, Graphics g, int tile, int x, int y) {
        int srcX = tile % tileSetInfo[tileset + 5] * tileSetInfo[tileset + 15];
        int srcY = tile / tileSetInfo[tileset + 5] * tileSetInfo[tileset + 20];
        drawImageRegion(tileSetInfo[tileset + 25], g, srcX, srcY, tileSetInfo[tileset + 15], tileSetInfo[tileset + 20], x, y, 4 | 16);
    }

    /**
     * Tile-set resource ids start at 20. The tag is read from the stream, but the image is loaded
     * under the same id, and the tile size is the image size divided by the configured column and
     * row counts.
     */
    private static final int loadTileSet(int tileSet) {
        tileSet -= 20;
        if (tileSetInfo[tileSet] == 0) {
            try {
                InputStream stream = openResource(tileSet + 20);
                tileSetInfo[tileSet] = readInt(stream);
                stream.close();
                loadImageResource(tileSet + 20, tileSet + 20);
                tileSetInfo[tileSet + 25] = tileSet + 20;
                tileSetInfo[tileSet + 5] = tileSetColumns[tileSet];
                tileSetInfo[tileSet + 10] = tileSetRows[tileSet];
                tileSetInfo[tileSet + 15] = getImageWidth(tileSet + 20) / tileSetColumns[tileSet];
                tileSetInfo[tileSet + 20] = getImageHeight(tileSet + 20) / tileSetRows[tileSet];
            } catch (Exception e) {
            }
        }
        return tileSet;
    }

    private static final void vibrate(int duration) {
        try {
            // The duration is fixed and any failure from the device call is ignored.
            DeviceControl.startVibra(1, 100);
        } catch (Exception e) {
        }
    }

    /**
     * A positive linkRole shows the text item with exchangeStep 1. Zero or negative queues a screen.
     */
    private static void startSession(int sessionMode) {
        linkRole = sessionMode;
        viewWidth = 2560;
        if (linkRole > 0) {
            exchangeStep = 1;
            showText(24, strings[59], 1);
        } else {
            queueScreen(29, 224, 1);
        }
    }

    /**
     * Moves the saved values back into the working fields, the reverse of the copy at the top of
     * initGame, and then starts the level.
     */
    private static void restoreGame() {
        linkRole = 0;
        viewWidth = 2560;
        heroKind = resumeHeroKind;
        currentLevel = resumeLevel;
        createPlayers();
        heroes[activeSide].setExperience(resumeExperience);
        initGame();
    }

    /**
     * exchangeStep 3 marks this page. When `resetChoice` is true the bonus points restart at zero, and in
     * linkRole 0 an extra slot is set on the page before it is entered.
     */
    private static void showCharacterChoice(boolean resetChoice) {
        exchangeStep = 3;
        int page = openPage(9, strings[19], 2);
        logoShown = false;
        carouselFrame = 0;
        carouselDir = 0;
        enterChoice();
        int carousel = openWindow(5);
        menuIds[carousel] = 9;
        carouselWindow = carousel;
        if (resetChoice) {
            choiceIndex = 0;
        }
        setChild(page, carouselWindow);
        if (linkRole == 0) {
            setSoftKey(page, 1, 11);
        }
        showWindow(page, 1);
    }

    private static void chooseCharacter(int kind) {
        heroKind = kind;
        if (linkRole == 1) {
            setExchangeStep(4);
        } else if (linkRole == 2) {
            startLevelExchange();
        } else {
            queueScreen(29, 222, 1);
        }
    }

    private static void setExchangeStep(int step) {
        exchangeStep = step;
        showText(24, strings[59], 1);
    }

    /**
     * `levels` must not exceed 12, the number of names available. Entry i shows "i+1. name" and
     * carries the value i+60.
     */
    private static void showLevelMenu(int levels) {
        exchangeStep = 6;
        int page = allocPage(8);
        int listId = allocList(8);
        String[] names = new String[levels];
        int[] values = new int[levels];

        for (int i = levels; --i >= 0; ) {
            String[] levelName = new String[]{strings[80], strings[81], strings[82], strings[83], strings[84], strings[85], strings[86], strings[87], strings[88], strings[89], strings[90], strings[91]};
            names[i] = (i + 1) + ". " + levelName[i];
            values[i] = i + 60;
        }

        setList(names, values);
        setChild(page, listId);
        if (linkRole == 0) {
            setSoftKey(page, 1, 11);
        }

        showWindow(page, 1);
    }

    /**
     * linkRole 1 asks first through the dialog. Any other linkRole starts the chosen level straight away.
     */
    private static void chooseLevel(int level) {
        currentLevel = level;
        if (linkRole == 1) {
            startLevelExchange();
        } else {
            createPlayers();
            initGame();
        }
    }

    private static final int getNextLevel() {
        // cheatToggles[0] forces 12. Otherwise the result follows the saved progress by one.
        return cheatToggles[0] ? 12 : (bestLevel + 1);
    }

    private static void startLevelExchange() {
        exchangeStep = 7;
        showText(24, strings[59], 1);
    }

    /**
     * With linkRole 0 the working state is copied into the save fields and written to storage before the
     * level loads. currentLevel must be 0 to 11 to pick one of the twelve text entries.
     */
    private static void initGame() {
        if (linkRole == 0) {
            resumeLevel = currentLevel;
            resumeHeroKind = heroKind;
            resumeExperience = heroes[activeSide].experience;
        }

        writeSaveData();

        exchangeStep = 8;
        int levelIndex = currentLevel;
        unloadLevel();
        loadingStyle = 0;
        setTextLines(new String[]{strings[92], strings[93], strings[94], strings[95], strings[96], strings[97], strings[98], strings[99], strings[100], strings[101], strings[102], strings[103]}[levelIndex]);
        setMusic(-1);
        unloadSound(187);
        releaseImage(10);
        releaseImage(11);
        mapIndex = levelIndex;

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

        shakeTimer = 0;
        targetEnemy = null;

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
     * levelMusic.
     */
    private static void setPlaying(int playing) {
        inGame = playing;
        if (playing == 0) {
            applyMusicSetting(true);
            setMusic(187);
        } else {
            applyMusicSetting(false);
            setMusic(188 + levelMusic);
        }
    }

    public static void pauseOnHide() {
        pauseGameplay(true);
    }

    /**
     * Runs only with screenMode 2, sub-state 1, a nonzero score and gamePaused still false.
     * Setting gamePaused makes later calls do nothing while it stays true. `immediate` chooses the
     * options menu over a queued screen.
     */
    private static void pauseGameplay(boolean immediate) {
        if (screenMode == 2 && inGame == 1 && !gamePaused && playState != 0) {
            setLayer(1, -1);
            gamePaused = true;
            if (immediate) {
                showPauseMenu(0);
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
            dataOut.writeInt(bestLevel);
            dataOut.writeInt(resumeLevel);
            dataOut.writeInt(resumeHeroKind);
            dataOut.writeInt(resumeExperience);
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
        resumeLevel = -1;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SaveGameStore", false);
            byte[] rec = store.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rec));
            // The stored progress is clamped to 0..11, so getNextLevel cannot go past 12.
            bestLevel = clamp(dis.readInt(), 0, 11);
            resumeLevel = dis.readInt();
            resumeHeroKind = dis.readInt();
            resumeExperience = dis.readInt();
            dis.close();
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean isCheatOn(int cheat) {
        return cheatToggles[cheat];
    }

    /**
     * -1 marks an empty pending entry. Any slot already held there is freed before the new id
     * replaces it.
     */
    private static void setLayer(int layer, int window) {
        if (screenLayers[layer] != -1) {
            closeWindow(screenLayers[layer]);
        }

        screenLayers[layer] = window;
    }

    /*
     * Runs the menu and screen flow on the 240x320 display, with timed transitions
     * between pages and the drawing of framed panels, lists, scroll bars and command icons. Navigation
     * takes two steps. A handler calls queueScreen, which starts an outgoing transition and records a
     * destination. tick counts that transition down once per frame; when it ends, tick calls
     * handleCommand with id 29, whose branch for that destination builds the next page and shows it
     * through showWindow with an incoming transition. Choices made on a page come back to
     * handleCommand as the page id plus an action code. The drawing helpers read the shared transition
     * fields through getProgress to scale, fade or cover content while a transition runs.
     */

    /**
     * Shows window in screen layer 0. A non-zero transition starts an incoming transition of that
     * style; zero shows the page at once.
     */
    private static void showWindow(int window, int transition) {
        setLayer(0, window);   // put state into slot type 0
        // Cleared first, so with transition 0 no transition runs. This also drops any outgoing
        // countdown still running, so tick will not fire that countdown's pending handleCommand.
        transitionTimer = 0;
        if (transition != 0) {
            // Style 2 lasts 12 frames and any other non-zero style lasts 6. queueScreen uses the
            // same rule.
            int anim = (transition == 2) ? 12 : 6;
            transitionStyle = transition;
            transitionLength = anim;
            transitionTimer = anim;
            transitionDirection = 0;   // "in"/fade-in transition
        }
    }

    /**
     * Draws the transition overlay only for style 2. The style-1 effect is drawn inside
     * drawFramedBox and drawOptionList instead.
     */
    private static void drawTransition(Graphics g) {
        if (transitionTimer > 0) {
            int kind = transitionStyle;
            int progress = getProgress();  // 0..256 of transition
            int remaining = transitionTimer;
            if (kind == 2) {
                int waveSet = loadFrameSet(152);
                int waveTable = loadShortTable(114);
                int fh = getFrameHeight(waveSet);
                int fw = frameSetInfo[waveSet];
                int W = 240;
                int H = 320;
                // The covered band runs from the bottom up to a height of H + fh, so at full
                // progress the wave strip, whose bottom sits on the band's top, has fully left the
                // top of the screen. For example, with fh 16 and progress 128: total is 336, fillH
                // is 168 and fillY is 168.
                int total = H + fh;
                int fillH = (total * progress) >> 8;
                int fillY = H + fh - fillH;

                // fill the covered region with colour 0
                fillRect(g, 0, fillY, W, fillH, 0);
                // tile the animated strip along the top edge of the covered region
                int colOffset = 0;
                for (int x0 = 0; x0 < W; x0 += fw) {
                    // Neighbouring tiles start two entries apart in waveTable. Because
                    // remaining drops by one each frame, the whole strip steps through the table
                    // and appears to ripple. The modulo keeps the index inside the table.
                    int idx = (remaining + colOffset) % getSequenceValue(waveTable, 0);
                    int waveFrame = getSequenceByte(waveTable, 0, idx);
                    // Anchor 36 matches Graphics.BOTTOM|Graphics.LEFT, so each wave tile sits on
                    // top of the filled band.
                    drawFrame(waveSet, g, waveFrame, x0, fillY, 36, 0);
                    colOffset += 2;
                }
            }
        }
    }
    /**
     * Advances one frame. It counts down both cooldowns, runs the deferred navigation when an
     * outgoing transition ends, and updates the pages held in the pending slots.
     */
    private static void tick() {
        if (messageDelay > 0) messageDelay--;
        if (transitionTimer <= 0) {
            // nothing animating
        } else if ((--transitionTimer == 0) && (transitionDirection == 1)) {
            handleCommand(pendingHandlerId, pendingArg);
        }

        // Visits slot 1 and then slot 0, skipping any slot holding -1.
        int layer = 2;
        while (--layer >= 0) {
            if (screenLayers[layer] != -1) {
                updateWindow(screenLayers[layer]);
            }
        }
    }

    /**
     * Reacts to action on page id. Most branches call queueScreen, so the new page appears only
     * after the outgoing transition. Id 29 is the deferred builder that tick calls, with action
     * holding the destination screen number.
     */
    private static void handleCommand(int id, int action) {
        // The entries of the list built by showLanguageMenu carry values 50 to 54, so subtracting 50
        // gives an index from 0 to 4. For example, picking the third entry sends 52 and loads set
        // 2.
        if (id == 0) {
            loadStrings(action - 50);
            saveSettings();
            queueScreen(29, 200, 1);
            return;
        }
        // Same as id 0, but this page also carries action 11 from setSoftKey, and that action skips
        // the reload.
        if (id == 4) {
            if (action != 11) {
                loadStrings(action - 50);
            }
            queueScreen(29, 206, 1);
            return;
        }
        // Action 16 sets both menuMusicOn and gameMusicOn to 1 and shows menu 187. Any other
        // action sets both to 0. Either way the chosen value is applied with applyMusicSetting(true)
        // before going to screen 203.
        if (id == 1) {
            if (action == 16) {
                menuMusicOn = 1;
                setMusic(187);
                gameMusicOn = 1;
            } else {
                gameMusicOn = 0;
                menuMusicOn = 0;
            }
            applyMusicSetting(true);
            queueScreen(29, 203, 1);
            return;
        }
        // Action 11 leaves for screen 203. Any other action is handed to chooseCharacter with the
        // current stage.
        if (id == 9) {
            if (action == 11) {
                queueScreen(29, 203, 1);
                return;
            }
            chooseCharacter(choiceIndex);
            return;
        }
        // Action 11 leaves for screen 223. Actions of 60 and above select a save slot, for example
        // 62 selects slot 2. Other values do nothing.
        if (id == 8) {
            if (action == 11) {
                queueScreen(29, 223, 1);
                return;
            }
            if (action >= 60) {
                chooseLevel(action - 60);
                return;
            }
        } else if (id == 7) {
            if (action == 16) {
                stopAllSounds();
                instance.destroyApp(false);
                WRAPPER.exitApp(instance);
                return;
            }
            if (action == 17) {
                queueScreen(29, 203, 1);
                return;
            }
        } else if (id == 14) {
            if (action == 16) {
                if (linkRole > 0) {
                    disconnectAndShow();
                    return;
                }
                queueScreen(29, 219, 2);
                return;
            }
            queueScreen(29, 214, 1);
            return;
        } else if (id == 10) {
            if (action == 16) {
                queueScreen(29, 228, 2);
                return;
            }
            queueScreen(29, 219, 2);
            return;
        } else if (id == 15) {
            if (action == 0) {
                queueScreen(29, 231, 2);
                return;
            }
            if (action == 1) {
                queueScreen(29, 230, 1);
                return;
            }
            queueScreen(29, 203, 1);
            return;
        } else if (id == 2) {
            titleMenuSelection = wrappedListIndex();
            if (action == 6) {
                boolean changed = resumeLevel != -1;
                if (changed) {
                    queueScreen(29, 229, 1);
                    return;
                }
                startSession(0);
                return;
            }
            if (action == 7) {
                queueScreen(29, 301, 1);
                return;
            }
            if (action == 2) {
                queueScreen(29, 206, 1);
                return;
            }
            if (action == 3) {
                queueScreen(29, 201, 1);
                return;
            }
            if (action == 4) {
                queueScreen(29, 202, 1);
                return;
            }
            if (action == 5) {
                queueScreen(29, 205, 1);
                return;
            }
        } else {
            // Action 16 ends the session. It closes the connection, keeps only the active
            // player in a new one-entry array at index 0, and moves to screen 215. The old
            // activeSide must still index a valid entry when survivor is read.
            if (id == 27) {
                if (action == 16) {
                    linkRole = 0;
                    closeConnection();
                    Creature survivor = heroes[activeSide];
                    Creature[] newPanels = new Creature[1];
                    heroes = newPanels;
                    activeSide = 0;
                    heroes[activeSide] = survivor;
                    Creature[] shared;
                    // sceneHeroes is pointed at the same new array, so both fields keep sharing one
                    // array after the shrink.
                    sceneHeroes = shared = heroes;
                    sortSprites();
                    queueScreen(29, 215, 2);
                    return;
                }
                queueScreen(29, 214, 1);
                return;
            }
            if (id == 22) {
                disconnectAndShow();
                return;
            }
            // Pages 18, 19 and 20 are built at screens 308, 309 and 310 with action 19 in their
            // slot. That action stops the matching background work.
            if (id == 18) {
                if (action == 19) {
                    releaseBluetooth();
                    return;
                }
            } else if (id == 19) {
                if (action == 19) {
                    Callback.cancelSearch();
                    return;
                }
            } else if (id == 20) {
                if (action == 19) {
                    Callback.cancelConnecting();
                    return;
                }
            } else {
                // Page 21, built at screen 307, has no slot action, so anything it reports is
                // ignored.
                if (id == 21) {
                    return;
                }
                // Action 11 clears linkMenuSelection and returns to screen 203. Any other action stores the
                // clamped row in linkMenuSelection, which screen 301 reselects later, and then starts the
                // screen-308 or screen-309 connection flow for 302 or 303.
                if (id == 17) {
                    if (action == 11) {
                        linkMenuSelection = 0;
                        queueScreen(29, 203, 1);
                        return;
                    }
                    linkMenuSelection = wrappedListIndex();
                    if (action == 302) {
                        queueScreen(29, 308, 1);
                        return;
                    }
                    if (action == 303) {
                        queueScreen(29, 309, 1);
                        return;
                    }
                } else if (id == 23) {
                    if (action == 19) {
                        queueScreen(29, 225, 2);
                        return;
                    }
                } else if (id == 24) {
                    if (action == 19) {
                        showQuestion(25, null, strings[58], 1);
                        return;
                    }
                } else if (id == 25) {
                    if (action == 16) {
                        disconnectAndShow();
                        return;
                    }
                    showText(24, strings[59], 1);
                    return;
                } else if (id == 3) {
                    optionsSelection = wrappedListIndex();
                    if (action == 11) {
                        saveSettings();
                        optionsSelection = 0;
                        if (inGame == 0) {
                            queueScreen(29, 203, 1);
                            return;
                        }
                        queueScreen(29, 214, 1);
                        return;
                    }
                    if (action == 44) {
                        queueScreen(29, 221, 1);
                        return;
                    }
                    if (action == 40) {
                        menuMusicOn = (menuMusicOn + 1) % 2;
                        applyMusicSetting(true);
                        buildOptionsMenu();
                        return;
                    }
                    if (action == 41) {
                        gameMusicOn = (gameMusicOn + 1) % 2;
                        applyMusicSetting(false);
                        buildOptionsMenu();
                        if (inGame == 1) {
                            applyMusicSetting(false);
                        }
                        return;
                    }
                    if (action == 43) {
                        vibrationOn = !vibrationOn;
                        buildOptionsMenu();
                        vibrate(100);
                        return;
                    }
                } else if (id == 16) {
                    if (action == 16) {
                        resumeLevel = -1;
                        writeSaveData();
                        startSession(0);
                        return;
                    }
                    queueScreen(29, 229, 1);
                    return;
                } else if (id == 5) {
                    queueScreen(29, 203, 1);
                    return;
                } else if (id == 13) {
                    queueScreen(29, 214, 1);
                    return;
                } else if (id == 6) {
                    queueScreen(29, 203, 1);
                    return;
                } else if (id == 11) {
                    queueScreen(29, 203, 1);
                    return;
                } else if (id == 12) {
                    pauseMenuSelection = wrappedListIndex();
                    if (action == 11) {
                        if (linkRole > 0) {
                            queueScreen(29, 306, 1);
                            linkStage = 4;
                        } else {
                            queueScreen(29, 215, 2);
                        }
                        return;
                    }
                    if (action == 1) {
                        queueScreen(29, 312, 1);
                        return;
                    }
                    if (action == 2) {
                        queueScreen(29, 206, 1);
                        return;
                    }
                    if (action == 3) {
                        queueScreen(29, 216, 1);
                        return;
                    }
                    if (action == 10) {
                        queueScreen(29, 218, 1);
                        return;
                    }
                } else {
                    // Clears pending slot 1 before passing the picked row to onPageDone.
                    if (id == 28) {
                        setLayer(1, -1);
                        onPageDone(action);
                        return;
                    }
                    // Deferred page builder reached from tick, where dest is the screen passed to
                    // queueScreen. Each branch builds a page and a child list or text, attaches
                    // any slot command, and shows it with showWindow using style 1 (6 frames) or
                    // style 2 (12 frames).
                    if (id == 29) {
                        final int dest = action;
                        if (dest == 200) {
                            showQuestion(1, null, strings[60], 1);
                            return;
                        }
                        if (dest == 201) {
                            showControls(5, 1);
                            return;
                        }
                        if (dest == 220) {
                            showLanguageMenu(false, 2);
                            return;
                        }
                        if (dest == 221) {
                            showLanguageMenu(true, 1);
                            return;
                        }
                        // Two-entry menu page with id 6 and action 11 attached. Page 6's handler
                        // always returns to screen 203.
                        if (dest == 202) {
                            int page = openPage(6, strings[53], 2);
                            int p1 = 1;
                            logoShown = false;
                            String[] items = new String[]{strings[54], strings[55]};
                            String[] desc = new String[]{strings[56], strings[57]};
                            setChild(page, allocPagedText(items, desc, 4));
                            setSoftKey(page, p1, 11);
                            showWindow(page, p1);
                            return;
                        }
                        if (dest == 203) {
                            showTitleMenu(1);
                            return;
                        }
                        if (dest == 205) {
                            showQuestion(7, null, strings[61], 1);
                            return;
                        }
                        // Settings page with id 3. The list id is kept in optionsList. The list is
                        // filled by buildOptionsMenu, and the row saved in optionsSelection is selected
                        // before the page is shown.
                        if (dest == 206) {
                            int page = allocPage(3);
                            int p1 = 1;
                            optionsList = allocList(3);
                            buildOptionsMenu();
                            selectListItem(optionsSelection);
                            setChild(page, optionsList);
                            setSoftKey(page, p1, 11);
                            showWindow(page, p1);
                            return;
                        }
                        if (dest == 224) {
                            showCharacterChoice(true);
                            return;
                        }
                        // Two-row list with id 15. Its rows report values from continueMenuIds, which
                        // the id-15 handler reads as 0 for restore and 1 for confirm-new.
                        if (dest == 229) {
                            String[] items = {strings[16], strings[17]};
                            int page = allocPage(15);
                            int list = allocList(15);
                            setList(items, continueMenuIds);
                            setChild(page, list);
                            setSoftKey(page, 1, 11);
                            showWindow(page, 1);
                            return;
                        }
                        if (dest == 223) {
                            showCharacterChoice(false);
                            return;
                        }
                        if (dest == 222) {
                            int level = getNextLevel();
                            showLevelMenu(level);
                            return;
                        }
                        if (dest == 214) {
                            showPauseMenu(1);
                            return;
                        }
                        if (dest == 225) {
                            pauseMenuSelection = 0;
                            showPauseMenu(2);
                            return;
                        }
                        // After showing the end menu, a session with linkRole 1 loops calling
                        // receiveWithTimeout into a 6-byte buffer until it returns non-zero.
                        if (dest == 215) {
                            gamePaused = false;
                            showGameView(2);
                            if (linkRole == 1) {
                                byte[] sizeBuffer = new byte[6];
                                while (receiveWithTimeout(sizeBuffer, 1L) == 0) ;
                            }
                            return;
                        }
                        if (dest == 216) {
                            showControls(13, 1);
                            return;
                        }
                        if (dest == 218) {
                            showQuestion(14, strings[62], strings[63], 1);
                            return;
                        }
                        if (dest == 204) {
                            showQuestion(10, strings[64], strings[65], 2);
                            return;
                        }
                        // Screens 227 and 219 both clear hints, text lines and the level, then
                        // queue the initial events. 227 also closes the connection first and
                        // pushes event 5 instead of 4.
                        if (dest == 227) {
                            closeConnection();
                            loadingStyle = 0;
                            setTextLines(null);
                            unloadLevel();
                            queueInitEvents();
                            pushEvent(5);
                            return;
                        }
                        if (dest == 219) {
                            loadingStyle = 0;
                            setTextLines(null);
                            unloadLevel();
                            queueInitEvents();
                            pushEvent(4);
                            return;
                        }
                        if (dest == 228) {
                            restoreGame();
                            return;
                        }
                        if (dest == 231) {
                            restoreGame();
                            return;
                        }
                        if (dest == 230) {
                            showQuestion(16, strings[66], strings[67], 1);
                            return;
                        }
                        // Two-row list with id 17 that reselects the last linkMenuSelection row. The id-17
                        // handler reacts to its values 302 and 303.
                        if (dest == 301) {
                            String[] items = {strings[38], strings[39]};
                            int page = allocPage(17);
                            int list = allocList(17);
                            setList(items, linkMenuIds);
                            selectListItem(linkMenuSelection);
                            setChild(page, list);
                            setSoftKey(page, 1, 11);
                            showWindow(page, 1);
                            return;
                        }
                        if (dest == 304) {
                            showMessage(1);
                            return;
                        }
                        if (dest == 306) {
                            showText(23, strings[59], 1);
                            return;
                        }
                        // Screens 307 to 310 each show a status text page, set linkStage (3,
                        // 3, 1, 2) and start a Callback task with code 5, 1, 3 or 4 on a new
                        // thread. Only 308, 309 and 310 attach action 19, which lets their
                        // handlers cancel.
                        if (dest == 307) {
                            int p0 = 1;
                            int page = allocPage(21);
                            logoShown = false;
                            int list = allocTextPage(strings[43]);
                            setChild(page, list);
                            showWindow(page, p0);
                            linkStage = 3;
                            new Thread(new Callback(5)).start();
                            return;
                        }
                        // hostMode is set before the thread starts, so it is already true when the
                        // code-1 task begins running.
                        if (dest == 308) {
                            int p0 = 1;
                            int page = allocPage(18);
                            logoShown = false;
                            int list = allocTextPage(strings[40]);
                            setChild(page, list);
                            setSoftKey(page, p0, 19);
                            showWindow(page, p0);
                            hostMode = true;
                            linkStage = 3;
                            new Thread(new Callback(1)).start();
                            return;
                        }
                        if (dest == 309) {
                            int p0 = 1;
                            int page = allocPage(19);
                            logoShown = false;
                            int list = allocTextPage(strings[41]);
                            setChild(page, list);
                            setSoftKey(page, p0, 19);
                            showWindow(page, p0);
                            hostMode = false;
                            linkStage = 1;
                            new Thread(new Callback(3)).start();
                            return;
                        }
                        if (dest == 310) {
                            int p0 = 1;
                            int page = allocPage(20);
                            logoShown = false;
                            int list = allocTextPage(strings[42]);
                            setChild(page, list);
                            setSoftKey(page, p0, 19);
                            showWindow(page, p0);
                            linkStage = 2;
                            new Thread(new Callback(4)).start();
                            return;
                        }
                        // Closes the connection and shows the status page with strings[68] as the
                        // pending text.
                        if (dest == 311) {
                            closeConnection();
                            pendingText = strings[68];
                            showMessage(1);
                            return;
                        }
                        if (dest == 312) {
                            showQuestion(27, strings[69], strings[70], 1);
                        }
                    }
                }
            }
        }
    }
    /**
     * Starts an outgoing transition and schedules screen for when it ends. screenId is not
     * read: pendingHandlerId is always 29, so tick's deferred call always lands in the id-29 branch,
     * with screen as the destination.
     */
    private static void queueScreen(int screenId, int screen, int transition) {
        transitionStyle = transition;
        pendingHandlerId = 29;
        pendingArg = screen;
        int anim = (transition == 2) ? 12 : 6;
        transitionLength = anim;
        transitionTimer = anim;
        transitionDirection = 1; // "out" transition
    }

    /**
     * True while either the transition countdown or messageDelay is still above zero.
     */
    private static boolean isTransitionBusy() {
        return (transitionTimer > 0) || (messageDelay > 0);
    }

    // true while a style-1 transition is running
    private static boolean isPlainTransition(int type) {
        if ((transitionTimer > 0) && (transitionStyle == 1)) {
            return true;
        }
        return false;
    }

    /**
     * Returns transition progress scaled to 0 to 256. An incoming transition runs from 256 down to
     * 0, and an outgoing one from 0 up to 256. For example, with transitionLength 6 and transitionTimer 3 both
     * give 128. If transitionLength is 0 this divides by zero, so it should only be called while a
     * transition has been set up.
     */
    private static int getProgress() {
        if (transitionDirection == 0) {
            return (transitionTimer << 8) / transitionLength;
        }
        if (transitionDirection == 1) {
            return (((transitionLength - transitionTimer) << 8) / transitionLength);
        }
        return 0;
    }

    /**
     * Sets the clip back to the full 240x320 screen. drawFramedBox narrows the clip during a
     * style-1 transition and leaves it narrowed.
     */
    private static void clipScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws an animated frame with x, y, width and height as given.
     */
    private static void drawBox(Graphics g, int x, int y, int w, int h) {
        drawFramedBox(g, x, y, w, h, true);
    }

    /**
     * Draws a panel in this order: filled body, colour bands at top and bottom, side border lines,
     * then the four corner tiles from tile set 21 drawn over the line ends.
     */
    private static void drawFramedBox(Graphics graphics, int x, int y, int w, int h, boolean animate) {
        int tileSet = loadTileSet(21);
        int cornerWidth = getTileWidth(tileSet);
        int cornerHeight = getTileHeight(tileSet);

        // scale animation
        if (animate && isPlainTransition(1)) {
            // During a style-1 transition the box is squashed vertically around a centre that
            // moves between its own centre and the centre of the area below listTop. Its height
            // never drops below one title line plus 32. For example, with h 200 and progress 64, t
            // is 192 and scaledH is 150.
            int t = 256 - getProgress();
            // The multiply is done in long, and the shift by 8 divides by the 256 scale.
            int scaledH = (int) (((long) h * t) >> 8);
            int titleH = fontHeight(loadFont(155)) + 32;
            int newH = max(scaledH, titleH);
            int cy = interpolate(y + h / 2, listTop + (320 - listTop - 14) / 2, getProgress());
            h = newH;
            y = cy - h / 2;
        }

        // fill background
        int[] fill = frameBandColors[0];
        int edgeCount = fill.length;
        // The fill is inset by the band count plus 10 px at the top and bottom, and the bands are
        // drawn just outside it.
        int inset = edgeCount + 10;
        fillRect(graphics, x, y + inset, w, h - inset * 2, 0);

        // draw top and bottom edges
        int i = edgeCount;
        // fill[0] lies next to the filled body and higher indexes move outward. For example, with
        // 3 colours the inset is 13 and the top bands fall on y+13, y+12 and y+11.
        while (--i >= 0) {
            drawLine(graphics,
                    x + cornerWidth,
                    y + inset - i,
                    x + w - cornerWidth - 1,
                    y + inset - i,
                    fill[i]);
            drawLine(graphics,
                    x + cornerWidth,
                    y + h - 1 - inset + i,
                    x + w - cornerWidth - 1,
                    y + h - 1 - inset + i,
                    fill[i]);
        }

        // draw side borders
        int[] borders = frameSideColors[0];
        // borders[j] is drawn j px in from each side, mirrored between left and right. Each line
        // stops a corner-tile height short of the top and bottom.
        int j = borders.length;
        while (--j >= 0) {
            drawLine(graphics,
                    x + j,
                    y + cornerHeight,
                    x + j,
                    y + h - cornerHeight - 1,
                    borders[j]);
            drawLine(graphics,
                    x + w - 1 - j,
                    y + cornerHeight,
                    x + w - 1 - j,
                    y + h - cornerHeight - 1,
                    borders[j]);
        }

        // draw corner tiles
        drawTile(tileSet, graphics, 0, x, y);
        drawTile(tileSet, graphics, 1, x + w - cornerWidth, y);
        drawTile(tileSet, graphics, 2, x, y + h - cornerHeight);
        drawTile(tileSet, graphics, 3, x + w - cornerWidth, y + h - cornerHeight);

        // set clip to inner content area when animating
        if (animate && isPlainTransition(1)) {
            // The clip keeps content 16 px inside the shrinking frame. Callers restore it
            // afterwards with clipScreen.
            graphics.setClip(x + 16, y + 16, w - 32, h - 32);
        }
    }

    /**
     * With a kind-2 page in slot 0, content starts at listTop when logoShown is set, or below a
     * one-row header when one exists. Otherwise it starts at 4.
     */
    private static int contentTop() {
        int page;
        if ((page = screenLayers[0]) != -1) {
            if (windowTypes[page] == 2) {
                if (logoShown) {
                    return listTop;
                } else if (hasTitleBox()) {
                    return 4 + rowsHeight(1);
                }
            }
        }
        return 4;
    }

    /**
     * Pairs with contentTop. For example, with listTop 40 the area is 266 high and ends at 306. In
     * the header case it ends at 302, and in the default case at 306.
     */
    private static int contentHeight() {
        int page;
        if ((page = screenLayers[0]) != -1) {
            if (windowTypes[page] == 2) {
                if (logoShown) {
                    return 306 - listTop;
                } else if (hasTitleBox()) {
                    return 298 - rowsHeight(1);
                }
            }
        }
        return 302;
    }

    /**
     * y is reused as the running y for the stacked labels, and top keeps the start.
     * Anchor 17 matches Graphics.TOP|Graphics.HCENTER, so each label is centred on x 120.
     */
    private static void drawTitle(Graphics graphics, String[] labels, int y) {
        int font = loadFont(155);
        int top = y;
        int maxW = 0;
        graphics.setColor(12294468);
        int i = 0;
        while (i < labels.length) {
            int tw = stringWidth(font, labels[i]);
            int half = tw / 2;
            maxW = max(maxW, half);
            drawString(font, graphics, labels[i], 120, y, 17);
            y = y + fontHeight(font);
            i++;
        }

        int spriteId = ensureImageLoaded(9);
        int frameW = getImageWidth(spriteId) / 2;
        int frameH = getImageHeight(spriteId);

        // The two halves of image 9 sit on either side of the widest label, a fifth of a
        // half-frame away from it. They are centred vertically on the middle of the label block,
        // using anchors 10 (VCENTER|RIGHT) and 6 (VCENTER|LEFT).
        int dropX = 120 - maxW - frameW / 5;
        int dropY = (y + top) / 2;
        drawImageRegion(spriteId, graphics, 0, 0, frameW, frameH, dropX, dropY, 10);
        drawImageRegion(spriteId, graphics, frameW, 0, frameW, frameH, 120 + maxW + frameW / 5, dropY, 6);

        // The separator line sits a quarter of a line below the last label, spanning x 24 to 216.
        int lineY = y + fontHeight(font) / 4;
        drawLine(graphics, 24, lineY, 216, lineY, 5257737);
    }

    /**
     * The 32 adds the 16 px padding above and below, the same padding drawOptionList places before
     * the first text line.
     */
    private static int rowsHeight(int rows) {
        int font = loadFont(155);
        return rows * fontHeight(font) + 32;
    }

    /**
     * The bar image is drawn top-left at the given point, and the white fill inside it is 86 px
     * wide at most and 3 px high.
     */
    private static void drawProgressBar(Graphics g, int barX, int barY, int barMax, int barValue) {
        int spriteId = ensureImageLoaded(18);
        drawImage(spriteId, g, barX, barY, 20);
        int innerX = barX + 3;
        int innerY = barY + 2;
        int innerW = 86;
        // The ratio is scaled to 0 to 256 before lerp; for example, 30 of 60 gives 128. A barMax
        // of 0 throws ArithmeticException.
        int fillW = interpolate(0, innerW, (barValue << 8) / barMax);
        int innerH = 3;
        fillRect(g, innerX, innerY, fillW, innerH, 16777215);
    }

    /**
     * The thumb covers items firstItem to lastItem out of itemCount, mapped onto the height
     * between the two end tiles. For example, with h 200, tile height 10, thumb image 8 high and
     * items 0 to 5 of 20: the range is 180, the offset 0 and thumbLength 37. An itemCount of 0 throws
     * ArithmeticException.
     */
    private static void drawScrollBar(Graphics graphics, int x, int y, int h, int firstItem, int lastItem, int itemCount) {
        int tileSet = loadTileSet(22);
        int capHeight = getTileHeight(tileSet);
        int thumbId = ensureImageLoaded(8);
        int thumbH = getImageHeight(thumbId);
        int[] colors = {4204545, 14925681, 14925681, 14925681, 11964739, 11964739, 4204545};
        int scrollRange = h - capHeight * 2;
        int thumbOffset = firstItem * scrollRange / itemCount;
        int thumbLength = lastItem * scrollRange / itemCount - thumbOffset - thumbH;
        int colCount = colors.length;
        // The seven colour columns are centred in a 9 px wide track, so with 7 colours col is x +
        // 1.
        int col = x + (9 - colCount) / 2;
        int thumbY = y + thumbOffset + capHeight;

        drawImage(thumbId, graphics, col, thumbY, 20);
        drawImage(thumbId, graphics, col, thumbY + thumbLength, 20);

        if (thumbLength > 0) {
            int lineY = thumbY + thumbH / 2;
            int lineX = col + colCount;
            int row = colCount;
            // Draws from the rightmost column inward, so colors[0] ends up at col and colors[6] at
            // col + 6.
            while (--row >= 0) {
                lineX--;
                drawLine(graphics, lineX, lineY, lineX, lineY + thumbLength, colors[row]);
            }
        }

        // End caps are drawn last so they cover the track ends. Anchor 20 is top-left at the top
        // and 36 is bottom-left at y + h.
        drawAligned(3, graphics, x, y, 20);
        drawAligned(2, graphics, x, y + h, 36);
    }

    /**
     * Only the anchor bits matching Graphics RIGHT (8), BOTTOM (32) and VCENTER (2) move the tile.
     * Any other anchor places its top-left corner at x, y.
     */
    private static void drawAligned(final int tile, Graphics g, final int x, int y, final int align) {
        final int i = align;
        final int tileSet = loadTileSet(22);
        int drawX = x;
        int drawY = y;

        if ((i & 8) != 0) {
            drawX -= getTileWidth(tileSet);
        }
        if ((i & 32) != 0) {
            drawY -= getTileHeight(tileSet);
        } else if ((i & 2) != 0) {
            drawY -= getTileHeight(tileSet) / 2;
        }

        drawTile(tileSet, g, tile, drawX, drawY);
    }

    /**
     * Draws the tile for a command rather than text. It sits 5 px in from the anchored side, and 4
     * px higher when the BOTTOM bit is set. For example, anchor 40 at 240,320 places the tile with
     * its right edge 5 px from the screen edge and its bottom at 316.
     */
    private static void drawCommandIcon(Graphics graphics, int command, int x, int y, int anchor) {
        int tileId = loadTileSet(20);
        int xOffset = getTileWidth(tileId);

        if ((anchor & 8) != 0) {
            x -= (xOffset + 5);
        } else {
            x += 5;
        }
        if ((anchor & 32) != 0) {
            y -= 4;
        }

        int tileIndex;
        // Command 14 uses tile 0, commands 5, 17 and 19 use tile 3, command 11 uses tile 2, and
        // anything else uses tile 1.
        switch (command) {
            case 14:
                tileIndex = 0;
                break;
            case 5:
            case 17:
            case 19:
                tileIndex = 3;
                break;
            case 11:
                tileIndex = 2;
                break;
            default:
                tileIndex = 1;
                break;
        }

        // the tile is placed with its bottom edge at y
        int adjustedY = y - getTileHeight(tileId);

        drawTile(tileId, graphics, tileIndex, x, adjustedY);
    }

    /**
     * Side 8 draws the command tile in the bottom-right corner, and side 4 in the bottom-left
     * corner. Any other side draws nothing.
     */
    private static void drawSoftKey(Graphics graphics, int command, int side) {
        if (side == 8) {
            drawCommandIcon(graphics, command, 240, 320, 40);
            return;
        }
        if (side == 4) {
            drawCommandIcon(graphics, command, 0, 320, 36);
        }
    }

    // scroll is a 8.8 fixed-point position; the two items around it are highlighted by blending
    private static void drawOptionList(Graphics graphics, String[] items, int first, int count, int scroll) {
        // The box is centred in the content area. For example, 3 rows at lineH 20 give boxH 92,
        // which with top 4 and height 302 gives boxY 109.
        int font = loadFont(155);
        int lineH = fontHeight(font);
        int boxH = count * lineH + 32;
        int boxY = contentTop() + (contentHeight() - boxH) / 2;
        int textY = boxY + 16;

        int highlight;
        int normal;
        // During a style-1 transition both text colours are blended toward 0 by the transition
        // progress.
        if (isPlainTransition(1)) {
            highlight = blendColor(16777215, 0, getProgress());
            normal = blendColor(7824981, 0, getProgress());
        } else {
            highlight = 16777215;
            normal = 7824981;
        }

        drawBox(graphics, 8, boxY, 224, boxH);

        // The whole part of scroll picks the current entry and the next one along, and the
        // fraction (scroll % 256) weights their blends in opposite directions. For example, scroll
        // 640 gives current 2, next 3 and a fraction of 128.
        int current = (scroll >> 8) % items.length;
        int next = (scroll + 256 >> 8) % items.length;

        // Rows wrap around the item array, so first and count may go past its ends.
        for (int row = first; row < first + count; row++) {
            int item = wrap(row, 0, items.length);
            int color;
            if (item == current) {
                color = blendColor(highlight, normal, scroll % 256);
            } else if (item == next) {
                color = blendColor(highlight, normal, 256 - scroll % 256);
            } else {
                color = normal;
            }

            graphics.setColor(color);
            drawString(font, graphics, items[item], 120, textY, 17);
            textY += lineH;
        }
    }

    /**
     * The reserved slot is tagged with handler id 28 and shown with the 12-frame style.
     */
    private static void showGameView(int id) {
        int window = openWindow(1);
        menuIds[window] = 28;

        showWindow(window, 2);

        // With playState 2 the current line is shown; with 3, message strings[18] is shown.
        if (playState == 2) {
            showCurrentLine();
        } else if (playState == 3) {
            playState = 3;
            layoutMessage(strings[18], -1, 1);
        }
    }

    /**
     * fromSettings picks page and list id 4 (with action 11 attached) instead of 0. transition becomes
     * the transition style: screen 220 uses 2 and screen 221 uses 1.
     */
    private static void showLanguageMenu(boolean fromSettings, int transition) {
        int menuId = fromSettings ? 4 : 0;

        int page = allocPage(menuId);
        int list = allocList(menuId);

        // The entries carry values 50 to 54, which the id-0 and id-4 handlers turn back into an
        // index by subtracting 50.
        int[] values = new int[5];
        int i = 0;
        while (i < 5) {
            values[i] = i + 50;
            i++;
        }
        setList(languageNames, values);
        // Preselects the entry at language before the page is shown.
        selectListItem(language);

        if (fromSettings) {
            setSoftKey(page, 1, 11);
        }

        setChild(page, list);
        showWindow(page, transition);
    }

    /*
     * Builds the game's menus and dialogs and draws each kind of window, along with the small integer
     * and random helpers they share. Windows live in eight slots held in parallel static arrays:
     * windowTypes marks a slot in use, and menuIds, slotChild and slotLinks hold each
     * slot's result, child and keys. The show and build methods claim a slot, attach a menu, text or
     * table to it, and set its soft keys and action. drawWindow then switches on the slot's type and
     * draws one of five kinds of screen: the scrolling game view with its status display, a frame that
     * draws its child window, a text box, a scroller, or a two-way character choice. All state is
     * static, so these methods share one set of windows, camera and menu selections.
     */

    /**
     * Both the items and their ids come from pauseMenuIds, paired with the five labels by position.
     */
    private static void showPauseMenu(int transition) {
        String[] labels = {strings[21], strings[22], strings[23], strings[24], strings[25]};
        int count = labels.length;
        // without progress the entry with id 1 is hidden
        if (linkRole == 0) {
            count--;
        }
        String[] items = new String[count];
        int[] ids = new int[count];
        // The loop walks the labels from the end and fills items from the end, so the remaining
        // count is always the next free index. The reduced count only lines up if exactly one id
        // is 1; for example, with progress 0 the four kept entries land at indices 3 down to 0.
        int source = labels.length;
        while (--source >= 0) {
            if (linkRole == 0 && pauseMenuIds[source] == 1) {
                continue;
            }
            count--;
            items[count] = labels[source];
            ids[count] = pauseMenuIds[source];
        }
        // setList and selectListItem name no menu, so they are called right after allocList
        // and before setChild.
        int window = allocPage(12);
        pauseMenuList = allocList(12);
        setList(items, ids);
        selectListItem(pauseMenuSelection);
        setChild(window, pauseMenuList);
        setSoftKey(window, 1, 11);
        showWindow(window, transition);
    }

    private static void showTitleMenu(int transition) {
        // All six labels are shown, paired with titleMenuIds by position, so that array needs six
        // entries.
        String[] labels = {strings[26], strings[27], strings[23], strings[24], strings[28], strings[29]};
        int window = allocPage(2);
        titleMenuList = allocList(2);
        setList(labels, titleMenuIds);
        selectListItem(titleMenuSelection);
        setChild(window, titleMenuList);
        setSoftKey(window, 1, 5);
        showWindow(window, transition);
    }

    /**
     * Returns strings[30] when the value is 0 and strings[31] for any other value, including
     * negatives.
     */
    private static String onOffText(int value) {
        if (value == 0) {
            return strings[30];
        }
        return strings[31];
    }

    /**
     * Only sets the items, in the same backward fill as the main menu. It opens no window, so it
     * can rebuild the labels after a setting changes.
     */
    private static void buildOptionsMenu() {
        String[] labels = new String[4];
        labels[0] = formatMessage(strings[32], onOffText(menuMusicOn));
        labels[1] = formatMessage(strings[33], onOffText(gameMusicOn));
        labels[2] = formatMessage(strings[34], strings[vibrationOn ? 35 : 36]);
        labels[3] = formatMessage(strings[37], languageNames[language]);
        int count = labels.length;
        // in this mode the entries with ids 40 and 44 are hidden
        boolean reduced = inGame == 1;
        if (reduced) {
            count--;
            count--;
        }
        String[] items = new String[count];
        int[] ids = new int[count];
        int source = labels.length;
        while (--source >= 0) {
            if (reduced && (optionIds[source] == 40 || optionIds[source] == 44)) {
                continue;
            }
            count--;
            items[count] = labels[source];
            ids[count] = optionIds[source];
        }
        setList(items, ids);
    }

    private static void showMessage(int action) {
        int window = allocPage(22);
        logoShown = false;
        setChild(window, allocTextPage(pendingText));
        // The continue key goes in soft key slot 0, which is drawn at the left.
        setSoftKey(window, 0, 14);
        showWindow(window, 1);
    }

    private static void showText(int menuId, String text, int action) {
        int window = allocPage(menuId);
        logoShown = false;
        setChild(window, allocTextPage(text));
        setSoftKey(window, 1, 19);
        showWindow(window, 1);
    }

    private static void showQuestion(int menuId, String title, String text, int transition) {
        int window = openPage(menuId, title, 2);
        // The logo header is shown only when there is no title, so a titled question is not drawn
        // beneath the logo as well.
        logoShown = title == null;
        // The table has no key column and a single row holding the question text.
        setChild(window, allocPagedText(null, new String[]{text}, 1));
        setSoftKey(window, 0, 16);
        setSoftKey(window, 1, 17);
        showWindow(window, transition);
    }

    private static void showControls(int menuId, int option) {
        int window = openPage(menuId, strings[44], 2);
        logoShown = false;
        String[] keys = {strings[45], strings[46], strings[47], strings[48]};
        // Each key label in keys is paired by position with its formatted action text, giving four
        // rows.
        String[] actions = {expandTokens(strings[49]), expandTokens(strings[50]), expandTokens(strings[51]), expandTokens(strings[52])};
        setChild(window, allocPagedText(keys, actions, 4));
        setSoftKey(window, 1, 11);
        showWindow(window, 1);
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is moved up by size. For
     * example, -3 % 8 = -3 becomes 5. size must be positive; the result is then in 0 to size - 1.
     */
    public static int wrap(int value, int lower, int size) {
        int result;
        if ((result = value % size) >= 0) {
            return result;
        }
        return result + size;
    }

    public static int min(int first, int second) {
        if (first < second) {
            return first;
        }
        return second;
    }

    public static int max(int first, int second) {
        if (first > second) {
            return first;
        }
        return second;
    }

    /**
     * If low is greater than high, the result is low. For example, clamp(7, 1, 5) = max(1, 5) = 5.
     */
    public static int clamp(int value, int low, int high) {
        return max(low, min(value, high));
    }

    /**
     * Both intervals are closed, so ranges that only touch still count: overlaps(0, 5, 5, 9) is
     * true.
     */
    private static boolean overlaps(int start, int end, int otherStart, int otherEnd) {
        if (end >= otherStart && start <= otherEnd) {
            return true;
        }
        return false;
    }

    public static int distance(int first, int second) {
        return Math.abs(first - second);
    }

    private static boolean inRange(int value, int low, int high) {
        if (value >= low && value <= high) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive and independent of order: between(3, 5, 1) checks 1 to 5 and returns true.
     */
    public static boolean between(int value, int first, int second) {
        if (first < second) {
            if (value >= first && value <= second) {
                return true;
            }
            return false;
        }
        if (value >= second && value <= first) {
            return true;
        }
        return false;
    }

    /**
     * The remainder lies strictly between -(high - low) and high - low, and its absolute value is
     * added to low, giving low to high - 1. For example, 0 to 100 gives 0 to 99. high equal to low
     * divides by zero.
     */
    public static int randomRange(Random random, int low, int high) {
        int offset;
        return low + ((offset = random.nextInt() % (high - low)) < 0 ? -offset : offset);
    }

    public static boolean randomBoolean(Random random) {
        // Uses only the lowest bit of the next random int.
        if ((random.nextInt() & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * The roll is 0 to 99, so percent 0 never succeeds and percent 100 always does.
     */
    public static boolean chance(Random random, int percent) {
        if (randomRange(random, 0, 100) < percent) {
            return true;
        }
        return false;
    }

    // takes a free window slot, or returns -1 when all are in use
    private static int openWindow(int type) {
        // Scans from slot 7 down, so the highest free slot is taken. The loop leaves slot at -1
        // when every slot is busy, and callers must check for that before indexing.
        int slot = 8;
        while (--slot >= 0) {
            if (windowTypes[slot] == 0) {
                windowTypes[slot] = type;
                menuIds[slot] = -1;
                break;
            }
        }
        return slot;
    }

    private static void closeWindow(int window) {
        // Only kind-2 windows own a child, and the child is released before its parent. Only the
        // kind is cleared; the other per-slot arrays keep their values until openWindow reuses the
        // slot.
        if (windowTypes[window] == 2) {
            if (slotChild[window] != -1) {
                closeWindow(slotChild[window]);
                slotChild[window] = -1;
            }
        }
        windowTypes[window] = 0;
    }

    private static void drawWindow(int window, Graphics graphics) {
        switch (windowTypes[window]) {
            case 1:
                {
                    // X and Y use the same formula, so the shake moves diagonally.
                    int shakeX = shakeTimer > 0 ? -12 + shakeTimer * 11 % 24 : 0;
                    int shakeY = shakeTimer > 0 ? -12 + shakeTimer * 11 % 24 : 0;
                    int camX = viewOriginX;
                    int camY = viewOriginY;
                    // backdrop scrolls at a quarter of the camera speed
                    int backdropX = camX / 4 + shakeX;
                    if (backdropId != -1) {
                        int backdrop = ensureImageLoaded(4 + backdropId);
                        int stripHeight = getImageHeight(backdrop);
                        int stripWidth = getImageWidth(backdrop) / 5;
                        int strip = backdropX / stripWidth;
                        int stripX = strip * stripWidth - backdropX;
                        while (stripX < 240) {
                            strip %= backdropLength;
                            // 50 is the top of the 240 by 220 play area used throughout this case.
                            drawImageRegion(backdrop, graphics, backdropStrips[strip++] * stripWidth, 0, stripWidth, stripHeight, stripX, 50 - shakeY, 20);
                            stripX += stripWidth;
                        }
                    }
                    int viewY = camY + shakeY;
                    int viewX = camX + shakeX;
                    int tileW = getTileWidth(fieldTileSet);
                    int tileH = getTileHeight(fieldTileSet);
                    // Only tiles that meet the view are visited, clamped to the map. For example,
                    // with tileW 16 and viewX 40, columns run from 40 / 16 = 2 to 279 / 16 = 17.
                    int firstCol = max(viewX / tileW, 0);
                    int lastCol = min((viewX + 240 - 1) / tileW, fieldWidth - 1);
                    int firstRow = max(viewY / tileH, 0);
                    int lastRow = min((viewY + 220 - 1) / tileH, fieldHeight - 1);
                    // Drawing starts at the partly hidden first row, so it can begin above y 50.
                    int rowY = 50 + (firstRow * tileH - viewY);
                    for (int row = firstRow; row <= lastRow; row++) {
                        int cellX = firstCol * tileW - viewX;
                        int cell = row * fieldWidth + firstCol;
                        for (int col = firstCol; col <= lastCol; col++) {
                            byte tile;
                            // positive tiles are drawn directly, negative ones refer to animated tiles
                            if ((tile = fieldTiles[cell]) > 0) {
                                drawTile(fieldTileSet, graphics, tile - 1, cellX, rowY);
                            } else if (tile < 0) {
                                drawTile(fieldTileSet, graphics, animatedTiles[-tile - 1] - 1, cellX, rowY);
                            }
                            cell++;
                            cellX += tileW;
                        }
                        rowY += tileH;
                    }
                    // From here until the matching translate, units and rain are drawn in world
                    // coordinates shifted by the shake. The two translates add to zero, so a
                    // change to one must be mirrored in the other.
                    graphics.translate(-camX - shakeX, 50 - camY - shakeY);
                    // The units are created on first draw, if nothing else created them earlier.
                    if (sortedSprites == null) {
                        sortSprites();
                    }
                    int index = sortedCount;
                    while (--index >= 0) {
                        sortedSprites[index].paint(graphics);
                    }
                    if (weather == 1) {
                        graphics.setColor(9803157);
                        int drop = 92;
                        while (--drop >= 0) {
                            // Each drop is a line that slants left by half of its length as it
                            // falls.
                            graphics.drawLine(particleX[drop], particleY[drop], particleX[drop] - particleSpeeds[particleStep[drop]] / 2, particleY[drop] + particleSpeeds[particleStep[drop]]);
                        }
                        // On even, positive flashFrames ticks the whole view is filled with white
                        // (0xFFFFFF). viewOriginX and viewOriginY are used because the graphics are still
                        // in world coordinates here.
                        if (playState == 1 && flashFrames > 0 && flashFrames % 2 == 0) {
                            fillRect(graphics, viewOriginX, viewOriginY, 240, 220, 16777215);
                        }
                    }
                    graphics.translate(camX + shakeX, camY - 50 + shakeY);
                    if (playState == 1) {
                        Creature player;
                        if ((player = heroes[activeSide]) != null) {
                            int level = player.kind;
                            int health = player.health;
                            int energy = player.energy;
                            int maxHealth = player.getHealthCap();
                            int maxEnergy = player.getEnergyCap();
                            int panel = ensureImageLoaded(12);
                            // The top half of the panel image is the player's frame; the bottom
                            // half is used for the enemy below.
                            drawImageRegion(panel, graphics, 0, 0, getImageWidth(panel), getImageHeight(panel) / 2, 2, 54, 20);
                            int bars = ensureImageLoaded(13);
                            int barWidth = getImageWidth(bars);
                            // The bars image has four rows: 0 is the health background, 1 the
                            // energy background, 2 the health fill and 3 the energy fill.
                            int barHeight = getImageHeight(bars) / 4;
                            // The fill fraction is scaled to 256 before lerp; for example, 30 of
                            // 120 health gives 7680 / 120 = 64. maxHealth and maxEnergy must be
                            // nonzero.
                            int healthWidth = interpolate(0, barWidth, (health << 8) / maxHealth);
                            int energyWidth = interpolate(0, barWidth, (energy << 8) / maxEnergy);
                            drawImageRegion(bars, graphics, 0, 0, barWidth, barHeight, 31, 65, 20);
                            drawImageRegion(bars, graphics, 0, barHeight * 2, healthWidth, barHeight, 31, 65, 20);
                            drawImageRegion(bars, graphics, 0, barHeight, barWidth, barHeight, 31, 69, 20);
                            drawImageRegion(bars, graphics, 0, barHeight * 3, energyWidth, barHeight, 31, 69, 20);
                            drawHudItem(graphics, level, 20, 69);
                            int position = player.experience;
                            int progressStart = player.getElapsedThreshold();
                            int progressEnd = player.getNextThreshold();
                            // The progress bar is centred on the width of image 18 and given the
                            // player's position relative to the range start.
                            drawProgressBar(graphics, (240 - getImageWidth(ensureImageLoaded(18))) / 2, 52, progressEnd - progressStart, position - progressStart);
                            int status = player.getSelectedSpecial();
                            int icons = ensureImageLoaded(17);
                            int iconWidth = getImageWidth(icons) / 10;
                            // status -1 means no icon. Anchor 17 is HCENTER | TOP, so a present
                            // icon is centred at x 120.
                            if (status > -1) {
                                drawImageRegion(icons, graphics, iconWidth * status, 0, iconWidth, getImageHeight(icons), 120, 61, 17);
                            }
                            if (linkRole > 0 && player.isWaitingToRespawn()) {
                                int hintFont = loadFont(155);
                                // For example, stateTimer 30 gives 1 + 30 / 12 = 3 turns.
                                int turns = max(0, 1 + player.stateTimer / 12);
                                String[] lines = splitString(wrapLines(formatMessage(strings[79], Integer.toString(turns)), hintFont, 192), '\n');
                                int lineHeight = fontHeight(hintFont);
                                // The hint panel is 16 pixels of padding above and below the
                                // lines, centred vertically in the 220-pixel view.
                                int hintHeight = 32 + lines.length * lineHeight;
                                int hintY = 50 + (220 - hintHeight) / 2;
                                drawFramedBox(graphics, 8, hintY, 224, hintHeight, false);
                                hintY += 16;
                                graphics.setColor(12294468);
                                for (int line = 0; line < lines.length; line++) {
                                    drawString(hintFont, graphics, lines[line], 120, hintY, 17);
                                    hintY += lineHeight;
                                }
                            }
                            // The effect icons use frames 3, 4 and 9 and sit along y 254 with
                            // anchor 36 (BOTTOM | LEFT). Each icon shown pushes the next one right
                            // by its width plus 16.
                            int iconX = 16;
                            if (player.showSpeedEffect()) {
                                drawImageRegion(icons, graphics, iconWidth * 3, 0, iconWidth, getImageHeight(icons), iconX, 254, 36);
                                iconX += iconWidth + 16;
                            }
                            if (player.showRageEffect()) {
                                drawImageRegion(icons, graphics, iconWidth << 2, 0, iconWidth, getImageHeight(icons), iconX, 254, 36);
                                iconX += iconWidth + 16;
                            }
                            if (player.showShieldEffect()) {
                                drawImageRegion(icons, graphics, iconWidth * 9, 0, iconWidth, getImageHeight(icons), iconX, 254, 36);
                            }
                        }
                        if (targetEnemy != null) {
                            Creature enemy = targetEnemy;
                            int enemyLevel = enemy.getPortrait();
                            int enemyHealth = targetEnemy.health;
                            int enemyMaxHealth = enemy.getBaseHealth();
                            int panel = ensureImageLoaded(12);
                            int panelWidth = getImageWidth(panel);
                            int panelHalf = getImageHeight(panel) / 2;
                            drawImageRegion(panel, graphics, 0, panelHalf, panelWidth, panelHalf, 238 - panelWidth, 54, 20);
                            int bars = ensureImageLoaded(14);
                            int barWidth = getImageWidth(bars);
                            int barHeight = getImageHeight(bars) / 6;
                            // the health bar is split into up to five layered segments
                            int segments = clamp(1 + (enemyMaxHealth - 1) / 100, 1, 5);
                            int perSegment = enemyMaxHealth / segments;
                            int segment = clamp((enemyHealth - 1) / perSegment, 0, segments - 1);
                            int filled;
                            // The filled part is drawn from the next row up (segment + 1), and the
                            // rest of the bar from the current segment's row, so each layer shows
                            // the one below it as health drops. The bars image has six rows.
                            if ((filled = enemyHealth == 0 ? 0 : (enemyHealth - 1) % perSegment * barWidth / perSegment) > 0) {
                                drawImageRegion(bars, graphics, 0, (segment + 1) * barHeight, filled, barHeight, 238 - barWidth - 29, 65, 20);
                            }
                            if (barWidth - filled > 0) {
                                drawImageRegion(bars, graphics, filled, segment * barHeight, barWidth - filled, barHeight, 238 - barWidth - 29 + filled, 65, 20);
                            }
                            // Anchor 24 on the enemy panel means TOP | RIGHT, so the panel hugs x
                            // 238.
                            drawHudItem(graphics, enemyLevel, 220, 69);
                        }
                        if (alertTimer > 0) {
                            int alert = ensureImageLoaded(15);
                            int alertWidth = getImageWidth(alert) / 2;
                            // The two frames alternate every 2 ticks: timer 5 shows frame 0 (5 / 2
                            // % 2) and timer 6 shows frame 1.
                            drawImageRegion(alert, graphics, alertWidth * (alertTimer / 2 % 2), 0, alertWidth, getImageHeight(alert), 230, 100, 24);
                        }
                    }
                    // The two halves of image 19 are drawn at the top and the bottom of the
                    // 320-pixel screen, over everything else in the view.
                    int border = ensureImageLoaded(19);
                    int borderWidth = getImageWidth(border);
                    int borderHeight = getImageHeight(border) / 2;
                    drawImageRegion(border, graphics, 0, 0, borderWidth, borderHeight, 0, 0, 20);
                    drawImageRegion(border, graphics, 0, borderHeight, borderWidth, borderHeight, 0, 320 - borderHeight, 20);
                    return;
                }
            case 2:
                {
                    if (pageAnimated) {
                        int ground = ensureImageLoaded(7);
                        int groundWidth = getImageWidth(ground);
                        int groundY = 320 - getImageHeight(ground);
                        fillRect(graphics, 0, 0, 240, groundY, 0);
                        // Starting one image width to the left means any groundOffset from 0 up to
                        // the image width leaves no gap at the left edge.
                        int groundX = groundOffset - groundWidth;
                        while (groundX < 240) {
                            drawImage(ground, graphics, groundX, groundY, 20);
                            groundX += groundWidth;
                        }
                    }
                    if (logoShown || isPlainTransition(1)) {
                        drawImage(ensureImageLoaded(1), graphics, 120, 4, 17);
                    }
                    if (headerStyle == 1) {
                        String[] lines = {windowTitle};
                        int lineY = 4;
                        int titleFont = loadFont(155);
                        drawFramedBox(graphics, 8, 4, 224, rowsHeight(lines.length), false);
                        graphics.setColor(12294468);
                        lineY += 16;
                        for (int line = 0; line < lines.length; line++) {
                            drawString(titleFont, graphics, lines[line], 120, lineY, 17);
                            lineY += fontHeight(titleFont);
                        }
                    }
                    // The child is drawn after the frame and the title, so it appears on top of
                    // them, and it is drawn before the soft keys.
                    if (slotChild[window] != -1) {
                        drawWindow(slotChild[window], graphics);
                    }
                    if (!isTransitionBusy()) {
                        if (slotLinks[window][0] != -1) {
                            drawSoftKey(graphics, slotLinks[window][0], 4);
                        }
                        if (slotLinks[window][1] != -1) {
                            drawSoftKey(graphics, slotLinks[window][1], 8);
                        }
                    }
                    return;
                }
            case 3:
                {
                    int textFont = loadFont(155);
                    int headerHeight = measureHeaderHeight();
                    boolean paged = pageTitles != null && pageTitles.length > 1;
                    int pagerHeight = paged ? fontHeight(textFont) : 0;
                    // The 32 is 16 pixels of padding above and below the header, the pager and the
                    // text; the box is then centred in the content area.
                    int boxHeight = headerHeight + pagerHeight + textViewHeight + 32;
                    int boxY = contentTop() + (contentHeight() - boxHeight) / 2;
                    int lineY = boxY + 16;
                    drawBox(graphics, 8, boxY, 224, boxHeight);
                    if (headerHeight > 0) {
                        if (headerStyle == 2) {
                            drawTitle(graphics, new String[]{windowTitle}, lineY);
                        } else if (headerStyle == 3) {
                            int icon = messageIcon;
                            int iconImage = ensureImageLoaded(16);
                            int iconWidth = getImageWidth(iconImage) / 9;
                            // icons from 10 on come from the second icon strip
                            if (icon >= 10) {
                                icon -= 10;
                                iconImage = ensureImageLoaded(17);
                                iconWidth = getImageWidth(iconImage) / 10;
                            }
                            int iconX = (240 - iconWidth) / 2;
                            drawImageRegion(iconImage, graphics, iconWidth * icon, 0, iconWidth, getImageHeight(iconImage), iconX, lineY, 20);
                            int iconBottom = lineY + getImageHeight(iconImage);
                            int brackets = ensureImageLoaded(9);
                            int bracketWidth = getImageWidth(brackets) / 2;
                            int bracketHeight = getImageHeight(brackets);
                            int middle = (iconBottom + lineY) / 2;
                            // The left half of the bracket image is anchored RIGHT | VCENTER at
                            // the icon's left edge, and the right half LEFT | VCENTER at its right
                            // edge, framing the icon.
                            drawImageRegion(brackets, graphics, 0, 0, bracketWidth, bracketHeight, iconX, middle, 10);
                            drawImageRegion(brackets, graphics, bracketWidth, 0, bracketWidth, bracketHeight, iconX + iconWidth, middle, 6);
                            int separatorY = iconBottom + fontHeight(loadFont(155)) / 4;
                            drawLine(graphics, 24, separatorY, 216, separatorY, 5257737);
                        }
                        lineY += headerHeight;
                    }
                    if (paged) {
                        int arrowWidth = getTileWidth(loadTileSet(22));
                        String counter = new StringBuffer().append(pageIndex + 1).append("/").append(pageTitles.length).toString();
                        int counterWidth = stringWidth(textFont, counter);
                        int pageWidth = stringWidth(textFont, pageTitles[pageIndex]);
                        // The row reads page title, arrow, counter, arrow, and the spare width is
                        // split into three equal gaps. The counter is 1-based, so page 0 of 3
                        // shows "1/3".
                        int gap = (224 - 2 * (arrowWidth + 16) - counterWidth - pageWidth) / 3;
                        graphics.setColor(12294468);
                        int pagerX = gap + 24;
                        drawString(textFont, graphics, pageTitles[pageIndex], pagerX, lineY, 20);
                        pagerX += pageWidth + gap;
                        drawAligned(0, graphics, pagerX, lineY + fontHeight(textFont) / 2, 6);
                        pagerX += arrowWidth;
                        drawString(textFont, graphics, counter, pagerX, lineY, 20);
                        drawAligned(1, graphics, pagerX + counterWidth, lineY + fontHeight(textFont) / 2, 6);
                        lineY += pagerHeight;
                    }
                    if (isPlainTransition(1)) {
                        // While flag 1 is set, the text colour pulses toward black.
                        graphics.setColor(blendColor(baseColor, 0, getProgress()));
                    } else {
                        graphics.setColor(baseColor);
                    }
                    // drawText reads textOffset, so it must be set from scrollPos before each
                    // draw.
                    textOffset = scrollPos;
                    drawText(graphics, 24, lineY, transitionTimer == 0);
                    if (scrollable) {
                        // The scroll bar sits 3 pixels right of the text and shows the visible
                        // line range scrollTarget to scrollTarget + textViewLines() out of textLineCount().
                        drawScrollBar(graphics, 24 + textWidth + 3, lineY, textViewHeight, scrollTarget, scrollTarget + textViewLines(), textLineCount());
                    }
                    clipScreen(graphics);
                    if (transitionTimer == 0 && paged) {
                        drawSoftKey(graphics, 14, 4);
                    }
                    return;
                }
            case 4:
                {
                    // The position carries 8 fractional bits per line and wraps over the whole
                    // list; with 3 lines the range is 768, and -10 becomes 758.
                    drawOptionList(graphics, listItems, listFirst, listVisibleCount(), wrap(listScroll, 0, listCommands.length << 8));
                    clipScreen(graphics);
                    if (transitionTimer == 0) {
                        drawSoftKey(graphics, 18, 4);
                    }
                    return;
                }
            case 5:
                {
                    int textFont = loadFont(155);
                    int headerHeight = measureHeaderHeight();
                    int boxHeight = contentHeight();
                    int boxY = contentTop();
                    drawBox(graphics, 8, boxY, 224, boxHeight);
                    if (headerHeight > 0) {
                        drawTitle(graphics, new String[]{windowTitle}, boxY + 16);
                    }
                    int doors = ensureImageLoaded(11);
                    int doorWidth = getImageWidth(doors) / 2;
                    int doorHeight = getImageHeight(doors);
                    int stage = ensureImageLoaded(10);
                    int lineHeight = fontHeight(textFont);
                    // The height left after the title, the doors, one text line and 32 of padding
                    // is split into three equal spaces.
                    int spacing = (boxHeight - headerHeight - doorHeight - lineHeight - 32) / 3;
                    int labelY = boxY + (boxHeight - 16 - spacing - lineHeight);
                    String[] names = {strings[200], strings[201]};
                    // 0..256 while the doors open or close, 0 otherwise
                    int fade = carouselState == carouselEntering ? (carouselTimer << 8) / fadeDuration : carouselState == carouselLeaving ? (fadeDuration - carouselTimer << 8) / fadeDuration : 0;
                    // choiceIndex selects one of the two names and, below, the matching sprite 122
                    // + choiceIndex and animation 84 + choiceIndex, so it must be 0 or 1.
                    String name = names[choiceIndex];
                    int color = blendColor(12294468, 0, fade);
                    graphics.setColor(color);
                    int nameFont = loadFont(155);
                    drawString(nameFont, graphics, name, 120, labelY, 17);
                    int nameWidth = stringWidth(nameFont, new StringBuffer().append(name).append("  ").toString());
                    int arrowY = labelY + fontHeight(nameFont) / 2;
                    drawAligned(0, graphics, 120 - nameWidth / 2, arrowY, 10);
                    drawAligned(1, graphics, 120 + nameWidth / 2, arrowY, 6);
                    int stageY = labelY - spacing;
                    drawImage(stage, graphics, 120, stageY, 33);
                    int figureY = stageY - getImageHeight(stage) / 2;
                    drawSpriteAligned(loadSpriteSheet(61), graphics, 0, 120, figureY, 3);
                    drawFrame(loadFrameSet(122 + choiceIndex), graphics, getSequenceByte(loadShortTable(84 + choiceIndex), 0, carouselFrame), 120, figureY, 33, 0);
                    int doorY = stageY - doorHeight;
                    int halfStage = getImageWidth(stage) / 2;
                    // The left door's right edge sits at 120 + doorOffset and the right door's
                    // left edge at 120 - doorOffset, so the doors move as mirror images around the
                    // centre line as fade changes.
                    int doorOffset = interpolate(-halfStage, halfStage, fade);
                    drawImageRegion(doors, graphics, 0, 0, doorWidth, doorHeight, doorOffset + 120, doorY, 24);
                    drawImageRegion(doors, graphics, doorWidth, 0, doorWidth, doorHeight, 120 - doorOffset, doorY, 20);
                    graphics.setColor(0);
                    // Each black cover runs from the frame's inner edge at x 24 to the outer edge
                    // of its door: 24 + coverWidth equals the left door's left edge. This hides
                    // any part of a door that slides outside the box.
                    int coverWidth = doorOffset + 120 - doorWidth - 8 - 16;
                    graphics.fillRect(24, doorY, coverWidth, doorHeight);
                    graphics.fillRect(120 - doorOffset + doorWidth, doorY, coverWidth, doorHeight);
                    clipScreen(graphics);
                    // The continue key is shown only while the choice is at rest, not during the
                    // door animation.
                    if (carouselState == carouselIdle) {
                        drawSoftKey(graphics, 14, 4);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /*
     * Runs the game's screens and gameplay from a table of slots, where each slot's kind in windowTypes
     * picks its behaviour: kind 1 is live gameplay, 2 a page with an optional child slot and two link
     * commands, 3 a paged and scrollable text view, 4 a scrolling list, and 5 a two-entry carousel.
     * handleKey, handlePress and updateWindow all switch on that kind, and pages pass input to their
     * child before using their own links, which reach handleCommand with the slot's menu id. Text,
     * list and carousel state sit in single static fields, so each kind keeps one active instance at a
     * time. Gameplay steps a byte-coded level script that spawns objects as the camera moves and
     * releases enemies in waves. Localized strings come from packed resources, and settings are kept
     * in a RecordStore.
     */

    /**
     * Handles a key event for a slot after GameCanvas.getKeyMask maps the key code to an action
     * value. Action 256 selects; 4 and 8 step pages or the carousel; 1 and 2 move the list
     * selection.
     */
    private static void handleKey(int window, int key) {
      switch (windowTypes[window]) {
        case 1:
          pressedKeyMask = GameCanvas.getKeyMask(key);
          return;

        case 2:
          if (!isTransitionBusy()) {
            int keyMask = GameCanvas.getKeyMask(key);

            // A select goes to the page's own links when there is no child, or when the child is a
            // text, list or carousel slot. A gameplay or page child instead gets the raw key
            // below.
            if (keyMask == 256) {
              if (slotChild[window] == -1) {
                dispatchSelect(window, 0);
                return;
              } else {
                int child = slotChild[window];
                if (windowTypes[child] >= 3) {
                  dispatchSelect(window, 0);
                  return;
                }
              }
            }

            if (slotChild[window] != -1) {
              handleKey(slotChild[window], key);
            }
          }
          return;

        case 3:
          int action = GameCanvas.getKeyMask(key);
          // Paging needs more than one hint text and wraps over the pageTexts count.
          if(pageTitles != null && pageTitles.length > 1){
            if(action == 4){
              int newIndex = wrap(pageIndex - 1, 0, pageTexts.length);
              showTextPage(newIndex);
            } else if(action == 8) {
              int newIndex = wrap(pageIndex + 1, 0, pageTexts.length);
              showTextPage(newIndex);
            }
          }
          return;

        case 4:
          int keyMask;
          if ((keyMask = GameCanvas.getKeyMask(key)) == 256) {
            // Select is ignored until the scroll animation has reached listIndex, so a fast press
            // can't fire an item that isn't yet shown.
            if (listScrollDelta() == 0) {
              handleListSelect(window, 0);
              return;
            }
          } else {
            if (keyMask == 1) {
              // listIndex is not bounded here; handleListSelect wraps it when firing.
              --listIndex;
            } else if (keyMask == 2) {
              ++listIndex;
            }
          }
          return;

        case 5:
          // Input is ignored mid-transition. A direction starts the leaving phase; updateWindow
          // counts carouselTimer down and then calls enterChoice.
          if (carouselState == carouselIdle) {
            if ((keyMask = GameCanvas.getKeyMask(key)) == 4 || keyMask == 8) {
              carouselDir = (keyMask == 4) ? -1 : 1;
              carouselState = carouselLeaving;
              carouselTimer = fadeDuration;
            }
          }
          break;
      }
    }

    /**
     * Handles a button press with softKey as the button index; returns true when the press is
     * consumed, so dispatchSelect skips the parent's links.
     */
    private static boolean handlePress(int window, int softKey) {
      switch (windowTypes[window]) {
        case 1:
          errorText = "Paused";
          // Pressing during gameplay sets the status text and calls pauseGameplay(false).
          pauseGameplay(false);
          return true;

        case 2:
          return dispatchSelect(window, softKey);

        case 3:
          if (softKey == 0 && pageTitles != null && pageTitles.length > 1) {
            int newIndex = wrap(pageIndex + 1, 0, pageTexts.length);
            showTextPage(newIndex);
            return true;
          }
          break;

        case 4:
          return handleListSelect(window, softKey);

        case 5:
          if (carouselState == carouselIdle && softKey == 0) {
            // Command 14 goes to handleCommand with this carousel's menu id.
            dispatchSlot(window, 14);
            return true;
          }
          break;
      }
      return false;
    }

    /**
     * Per-frame update for a slot. Gameplay work is split in two: the synced step, which runs
     * script, objects and input and is gated by pause, transitionTimer and frame sync; and visual work
     * (camera, particles, bands), which runs whenever playState is 1.
     */
    private static void updateWindow(int window) {
      switch (windowTypes[window]) {
        case 1:
          if (!gamePaused && transitionTimer == 0) {
            if (linkRole == 0) {
              focusSprite.command = readInputCommand();
              peerStep = localStep;
            }

            if (peerStep == localStep) {
              if (linkRole > 0) {
                sceneHeroes[activeSide].command = localCommand;
                sceneHeroes[1 - activeSide].command = peerCommand;
              }

              if (playState == 1) {
                // Labelled so that clearing the level can break straight out to the playTicks
                // increment.
                levelScript: {
                // Phase 4 finishes the level: after the twelfth level the run ends, resume is
                // cleared and the save is written; otherwise bestLevel keeps the highest reached
                // level and the next one starts.
                if(levelPhase == 4){
                    playState = 0;
                    currentLevel++;

                    if(currentLevel == 12){
                      resumeLevel = -1;
                      writeSaveData();
                      queueScreen(29, 227, 2);
                    } else {
                      bestLevel = max(currentLevel, bestLevel);
                      initGame();
                    }
                }
                else if(levelPhase == 2){
                  // Phase 2 runs objects at half speed (only on even timer values) until the timer
                  // runs out, then shows the message for the current level and moves to phase 4.
                  if(--phaseTimer == 0){
                    String levelMessages[] = {
                            strings[125],
                            strings[126],
                            strings[127],
                            strings[128],
                            strings[129],
                            strings[130],
                            strings[131],
                            strings[132],
                            strings[133],
                            strings[134],
                            strings[135],
                            strings[136],
                    };

                    levelPhase = 4;
                    showGameMessage(levelMessages[currentLevel]);
                  } else if(phaseTimer % 2 == 0) updateObjects();
                } else if(levelPhase == 3){
                    // Phase 3 also runs at half speed and ends by resetting the status text.
                    if(--phaseTimer == 0) showGameOver();
                    else if(phaseTimer % 2 == 0) updateObjects();
                }
                else {
                  updateObjects();
                  if (playState == 1) {
                    // Level scripting
                    if (levelPhase == 0) {
                      // With script events used up and no object carrying flag 2 left, endLevel
                      // runs and the rest of this step is skipped.
                      boolean hasEnemy = false;
                      if(scriptEvents == 0){
                        int index = objects.length;
                        while (--index >= 0) {
                          if (objects[index] != null && (objects[index].category & 2) != 0) {
                            hasEnemy = true;
                            break;
                          }
                        }

                        if(!hasEnemy) {
                          endLevel();
                          break levelScript;
                        }
                      }

                      int targetX;
                      // The camera follows the average x of the players whose state is not 16; if
                      // both are in state 16, it uses both. For example, players at 1000 and 3000,
                      // both active, give 2000.
                      if (sceneHeroes.length > 1) {
                        int sumX = 0;
                        int counted = 0;
                        if (sceneHeroes[0].state != 16) {
                          sumX += sceneHeroes[0].posX;
                          counted++;
                        }
                        if (sceneHeroes[1].state != 16) {
                          sumX += sceneHeroes[1].posX;
                          counted++;
                        }
                        targetX = ((counted == 0) ? ((sceneHeroes[0].posX + sceneHeroes[1].posX) / 2) : (sumX / counted));
                      } else {
                        targetX = sceneHeroes[0].posX;
                      }

                      int desiredX;
                      // The camera only moves forward and eases in: cameraEase drops toward 1 each
                      // frame and the step is distance / cameraEase. For example, cameraX 0,
                      // target 1200 and ease 4 give ease 3, a step of 400 and cameraX 400. The
                      // result is clamped to the map width scaled by 256, minus the view width.
                      if ((desiredX = targetX - viewWidth / 2) > cameraX) {
                        if (cameraEase > 1) {
                          --cameraEase;
                        }
                        int step;
                        if (desiredX > cameraX + (step = (desiredX - cameraX) / cameraEase)) {
                          desiredX = cameraX + step;
                        }
                        cameraX = clamp(desiredX, 0, (mapWidth << 8) - viewWidth);
                      }
                      if (alertTimer > 0) {
                        --alertTimer;
                      }

                      int triggerX;
                      // Events normally trigger at the camera's left edge. Once the camera reaches
                      // the map end, the right edge is used, so events placed within the last
                      // screen still fire.
                      if (cameraX + viewWidth == (mapWidth << 8)) {
                        triggerX = cameraX + viewWidth;
                      } else {
                        triggerX = cameraX;
                      }

                      int op;
                      int eventX;
                      // Events fire in order while the trigger position has reached their 16-bit
                      // position times 128; for example, bytes 0x00 0x10 give 2048. Each fired
                      // event consumes its two position bytes before the opcode.
                      while (scriptEvents > 0 && triggerX >= (eventX = ((script[scriptPos + 1] & 255) | ((script[scriptPos] & 255) << 8)) << 7)) {
                        --scriptEvents;
                        scriptPos += 2;
                        // Opcode 99 spawns. Its operands are a type byte, an x byte shifted left 8
                        // and added to the event position, and a y byte doubled and passed to
                        // interpolate between spawnTop and spawnBottom.
                        if ((op = (script[scriptPos++] & 255)) == 99) {
                          final int spawnType = script[scriptPos++] & 255;
                          final int spawnX = eventX + ((script[scriptPos++] & 255) << 8);
                          final int spawnY = interpolate(spawnTop, spawnBottom, (script[scriptPos++] & 255) << 1);

                          // The type range picks the constructor, and the init method gets the type
                          // less its range base: below 60 spawn, 60 to 69 initDrop, 70 to 79
                          // initProp, 80 to 89 initBreakable. Types 90 and up consume their bytes but
                          // add nothing.
                          if(spawnType < 60){
                            final Creature creature;
                            (creature = new Creature()).spawn(spawnType, spawnX, spawnY);
                            addSprite(creature);
                          } else if (spawnType < 70) {
                            final Creature effect;
                            (effect = new Creature()).initDrop(spawnType - 60, spawnX, spawnY);
                            addSprite(effect);
                          } else if (spawnType < 80) {
                            final Creature pickup;
                            (pickup = new Creature()).initProp(spawnType - 70, spawnX, spawnY);
                            addSprite(pickup);
                          } else if (spawnType < 90) {
                            final Creature tileObject;
                            (tileObject = new Creature()).initBreakable(spawnType - 80, spawnX, spawnY);
                            addSprite(tileObject);
                          }

                        } else if (op == 100) {
                          showScriptText(script[scriptPos++] & 255);
                        } else {
                          // Opcode 101 starts a wave: the next byte counts the wave records that
                          // follow, and the phase changes before any further position events are
                          // read.
                          if (op == 101) {
                            waveEvents = (script[scriptPos++] & 255);
                            levelPhase = 1;
                            alertTimer = 0;
                            break;
                          }
                          // Any other opcode consumes only its header and opcode byte.
                          continue;
                        }
                      }
                    } else if(levelPhase == 1){
                      // Phase 1 releases wave records only while live wave enemies are below
                      // waveLimit, and then only until waveEnemies reaches waveBatch or the
                      // records run out.
                      if (waveEnemies < waveLimit) {
                        while (waveEnemies < waveBatch && waveEvents > 0) {
                          --waveEvents;
                          int op;
                          if ((op = (script[scriptPos++] & 255)) == 102) {
                            setWaveLimits(script[scriptPos++] & 255, script[scriptPos++] & 255);
                          } else {
                            if (op == 104) {
                              showScriptText(script[scriptPos++] & 255);
                            } else if (op == 103) {
                              final int enemyType = script[scriptPos++] & 255;
                              final int edgeFraction = (script[scriptPos++] & 255) << 1;
                              scriptPos++;
                              final int enemyY = interpolate(spawnTop, spawnBottom, (script[scriptPos++] & 255) << 1);
                              int dir = 0;
                              if (edgeFraction == 0) {
                                dir = -1;
                              } else if (edgeFraction == 256) {
                                dir = 1;
                              }
                              final Creature actionEnemy;
                              (actionEnemy = new Creature()).initEnemy(enemyType, cameraX + interpolate(0, viewWidth, edgeFraction), dir, enemyY, false);
                              actionEnemy.addFlag(64);
                              waveEnemies++;
                              addSprite(actionEnemy);
                            }
                          }
                        }
                      }
                      // Once no wave enemies remain, startScrollPhase runs.
                      if (waveEnemies == 0) {
                        startScrollPhase();
                      }
                    }
                  }
                }
                }
                // Counts synced gameplay steps that began with playState 1.
                ++playTicks;
              }

              // Addition binds tighter than &, so the counter wraps within 0 to 255; it must match
              // peerStep for the next step to run.
              localStep = localStep + 1 & 255;
              System.arraycopy(lastSentPacket, 0, lastStepPacket, 0, 6);
            }
          }

          // Runs every update, even while paused.
          if (shakeTimer > 0) {
            --shakeTimer;
          }

          if (playState == 1) {
            centerCamera(false);
            // The float camera moves a sixth of the remaining distance each frame; for example,
            // cameraFocusX 0 and cameraTargetX 600 give 100.
            updateCamera(cameraFocusX + (cameraTargetX - cameraFocusX) / 6, cameraFocusY + (cameraTargetY - cameraFocusY) / 6);

            if (weather == 1) {
              // Each particle moves left by half its speed and down by its full speed. When its
              // step index drops below zero, it is re-seeded with a random speed index.
              for (int i = 92; --i >= 0;) {
                particleX[i] -= particleSpeeds[particleStep[i]] / 2;
                particleY[i] += particleSpeeds[particleStep[i]];
                if (--particleStep[i] < 0) {
                  placeRainDrop(i, (byte)randomRange(random, 0, particleSpeeds.length));
                }
              }
              if (flashFrames > 0) {
                --flashFrames;
              }
              // Each update takes 83 ms off the delay. When it goes negative, a 6-frame flash
              // starts, the delay is reset to randomRange(10, 16) thousand and vibrateIfEnabled runs.
              if ((flashDelay -= 83) < 0) {
                flashFrames = 6;
                flashDelay = randomRange(random, 10, 16) * 1000;
                vibrateIfEnabled();
              }
            }

            if (animatedTileSequences != null) {
              ++animatedTileTick;
              int tableOffset = animatedTileCount * 3;
              int band = animatedTileCount;
              while (--band >= 0) {
                tableOffset -= 3;
                // Each band's colour is seq[animatedTileTick / ticksPerColour % length]. For example,
                // length 4, 3 ticks per colour and animatedTileTick 10 give index 10 / 3 % 4 = 3.
                animatedTiles[band] = animatedTileSequences[band][animatedTileTick / animatedTileTable[tableOffset + 2] % animatedTileTable[tableOffset]];
              }
            }
          }
          return;

        case 2:
          final int n = window;
          if (pageAnimated) {
            final int index3 = 7;
            final int groundWidth = getImageWidth(ensureImageLoaded(index3));
            // The blink frame cycles modulo the width that getImageWidth reports for image 7.
            groundOffset = (groundOffset + 1) % groundWidth;
          }
          if (slotChild[n] != -1) {
            updateWindow(slotChild[n]);
          }
          return;

        case 3:
          // Held input only changes the target once the previous scroll has finished. Action 1
          // moves it back one line, action 2 forward one line, within 0 and (total lines minus
          // visible lines) times 256; for example, 10 lines with 6 visible allow up to 1024.
          if (scrollable && scrollPos == scrollTarget) {
            final int maxTarget = textLineCount() - textViewLines();
            int clamped;
            if (GameCanvas.keyState == 1) {
              clamped = clamp(scrollTarget - 256, 0, maxTarget);
            } else {
              clamped = scrollTarget;
              if (GameCanvas.keyState == 2) {
                clamped = clamp(scrollTarget + 256, 0, maxTarget);
              }
            }

            scrollTarget = clamped;
          }
          // Moves 64 per frame toward the target, so one line takes four frames.
          if (scrollPos < scrollTarget) {
            scrollPos = min(scrollPos + 64, scrollTarget);
          } else if (scrollPos > scrollTarget) {
            scrollPos = max(scrollPos - 64, scrollTarget);
          }
          return;

        case 4:
          if (listScrollDelta() != 0) {
            if (listScrollDelta() == 1) {
              // The list moves 42 per frame toward the selection and snaps to it once the step
              // lands within that window. listFirst then moves down so the selection stays above
              // the last visible row.
              if (inRange(listScroll += 42, listIndex << 8, (listIndex << 8) + 42)) {
                listScroll = listIndex << 8;
              }
              if (listVisibleCount() == 1) {
                listFirst = listScroll >> 8;
              } else {
                // The shift binds after the subtraction: with 5 visible rows and listFirst 0, any
                // scroll above 3 << 8 = 768 moves listFirst.
                while (listScroll > listFirst + listVisibleCount() - 2 << 8) {
                  ++listFirst;
                }
              }
            } else if (listScrollDelta() == -1) {
              if (inRange(listScroll -= 42, (listIndex << 8) - 42, listIndex << 8)) {
                listScroll = listIndex << 8;
              }
              if (listVisibleCount() == 1) {
                listFirst = listScroll >> 8;
                return;
              }
              // Moving up keeps the selection at least one row below listFirst.
              while (listScroll >> 8 < listFirst + 1) {
                --listFirst;
              }
            }
          }
          return;

        case 5:
          // The frame count is the first short of table 84 plus the carousel index.
          carouselFrame = (carouselFrame + 1) % getSequenceValue(loadShortTable(84 + choiceIndex), 0);

          // When the leaving phase times out, enterChoice switches entries and starts entering;
          // when entering times out, the carousel is idle again.
          if (carouselTimer > 0 && --carouselTimer == 0) {
            if (carouselState == carouselLeaving) {
              enterChoice();
            } else if (carouselState == carouselEntering) {
              carouselState = carouselIdle;
            }
          }

          break;
      }
    }

    private static void dispatchSlot(final int slot, final int command) {
      handleCommand(menuIds[slot], command);
    }

    /**
     * Allocates a page; a non-null text sets headerStyle 2, so measureHeaderHeight reserves a
     * one-and-a-half-line header.
     */
    private static int openPage(final int menuId, final String text, final int n) {
      final int slot = allocPage(menuId);
      if (text != null) {
        windowTitle = text;
        headerStyle = 2;
      }
      return slot;
    }

    /**
     * Gets a kind-2 slot and resets its links, child and header, and turns on page display and
     * animation.
     */
    private static int allocPage(final int menuId) {
        final int allocSlot = openWindow(2);
        slotLinks[allocSlot][1] = -1;
        slotLinks[allocSlot][0] = -1;

        slotChild[allocSlot] = -1;

        windowTitle = null;
        headerStyle = 0;

        logoShown = true;
        pageAnimated = true;
        menuIds[allocSlot] = menuId;

        return allocSlot;
    }

    private static boolean hasTitleBox() {
      return headerStyle == 1;
    }

    /**
     * Header height above page text: 1.5 font heights for a text header (for example 18 for a
     * 12-pixel font); for an icon header, image 17's height (icons 10 and up) or image 16's
     * height, plus half a font height; otherwise 0.
     */
    private static int measureHeaderHeight() {
        if (headerStyle == 2) {
            return 3 * fontHeight(loadFont(155)) / 2;
        }
        if (headerStyle == 3) {
            final boolean secondStrip = messageIcon >= 10;
            int iconHeight = getImageHeight(ensureImageLoaded(16));
            if (secondStrip) {
                iconHeight = getImageHeight(ensureImageLoaded(17));
            }
            return iconHeight + fontHeight(loadFont(155)) / 2;
        }

        return 0;
    }

    /**
     * While not busy, the child sees the press first; if it does not consume it, the page's link
     * for that button, if set, is dispatched. softKey indexes a two-entry array, so it must be 0 or 1.
     * Always returns true.
     */
    private static boolean dispatchSelect(final int slot, final int softKey) {
        if (!isTransitionBusy()) {
          if (slotChild[slot] != -1 && handlePress(slotChild[slot], softKey)) {
            return true;
          }
          if (slotLinks[slot][softKey] != -1) {
            dispatchSlot(slot, slotLinks[slot][softKey]);
          }
        }
        return true;
    }

    private static void setSoftKey(int window, int softKey, int command) {
      slotLinks[window][softKey] = command;
    }

    /**
     * Frees the previous child slot before linking the new one; child may be -1 to clear.
     */
    private static void setChild(int window, final int child) {
        if (slotChild[window] != -1) {
            closeWindow(slotChild[window]);
            slotChild[window] = -1;
        }
        slotChild[window] = child;
    }

    /**
     * Resets the shared list state and claims a kind-4 slot. setList must follow before the list
     * is updated, since listVisibleCount reads listItems.length.
     */
    private static int allocList(final int menuId) {
        listItems = null;
        listCommands = null;
        listIndex = 0;
        listScroll = 0;
        listFirst = 0;
        final int allocSlot = openWindow(4);
        final int n2 = menuId;
        final int n3 = allocSlot;
        menuIds[n3] = n2;
        return allocSlot;
    }

    private static int listVisibleCount() {
        return min(visibleLines, listItems.length);
    }

    private static void setList(String[] listItems, int[] listCommands) {
      GameMidlet.listItems = listItems;
      GameMidlet.listCommands = listCommands;
    }

    /**
     * Clamps the index and jumps the scroll with no animation, moving listFirst down only as far
     * as needed to keep the row in view.
     */
    private static void selectListItem(int index) {
        listScroll = (listIndex = clamp(index, 0, listCommands.length - 1)) << 8;
        while (listScroll > listFirst + listVisibleCount() - 2 << 8) {
          ++listFirst;
        }
    }

    private static int wrappedListIndex() {
        return wrap(listIndex, 0, listCommands.length);
    }

    private static boolean handleListSelect(int index, int value) {
      if (value == 0) {
        dispatchSlot(index, listCommands[wrap(listIndex, 0, listCommands.length)]);
        return true;
      }
      return false;
    }

    /**
     * Returns 1 while the scroll position is behind the selection, -1 while it is ahead, and 0
     * once it has settled.
     */
    private static int listScrollDelta() {
        int offset;
        if ((offset = listScroll - (listIndex << 8)) < 0) {
          return 1;
        } else if (offset > 0) {
          return -1;
        } else {
          return 0;
        }
    }

    private static int allocTextPage(final String text) {
        return allocPagedText(null, new String[] { text }, 4);
    }

    /**
     * Claims a kind-3 slot, stores the shared page arrays and alignment, and lays out page 0.
     */
    private static int allocPagedText(final String[] pageTitles, final String[] pageTexts, final int pageAlign) {
        final int allocSlot = openWindow(3);
        GameMidlet.pageTitles = pageTitles;
        GameMidlet.pageTexts = pageTexts;
        GameMidlet.pageAlign = pageAlign;
        baseColor = 7824981;
        final int n = 0;
        showTextPage(n);
        return allocSlot;
    }

    /**
     * Used as the text layout width: 192 normally, 180 when the text must scroll.
     */
    private static int textLayoutWidth(final boolean scrolling) {
      return scrolling ? 180 : 192;
    }

    private static void showTextPage(int page) {
        pageIndex = page;
        scrollPos = 0;
        scrollTarget = 0;
        final int font = loadFont(155);
        final int headerHeight = measureHeaderHeight();

        // The soft-key line is reserved only when there is more than one page.
        int skLength = (pageTitles != null && pageTexts.length > 1) ? 1 : 0;

        final int softKeyHeight = skLength != 0 ? fontHeight(font) : 0;
        // The available height is contentHeight() minus 32, the soft-key line and the header. The
        // text is laid out at full width first; if it overflows, it is laid out again at the
        // narrower width.
        final int maxHeight = contentHeight() - 32 - softKeyHeight - headerHeight;
        final String text;
        layoutText(text = pageTexts[page], textLayoutWidth(false), maxHeight, pageAlign);
        scrollable = (textViewLines() < textLineCount());
        if (scrollable) {
            layoutText(text, textLayoutWidth(true), maxHeight, pageAlign);
        }
    }

    /**
     * Wraps the text to the width and splits it into lines. Only non-null lines count toward
     * textHeight, and the visible height is capped at maxHeight.
     */
    private static void layoutText(final String s, final int width, final int maxHeight, final int align) {
        textWidth = width;
        textFont = loadFont(155);
        textLines = splitString(wrapLines(s, textFont, textWidth), '\n');
        int total = 0;
        for (int i = 0; i < textLines.length; ++i) {
            if (textLines[i] != null) {
                total += fontHeight(textFont);
            }
        }
        textHeight = total;
        textViewHeight = min(maxHeight, total);
        textOffset = 0;
        textAlign = align;
    }

    private static void drawText(final Graphics graphics, final int n, final int y, final boolean clip) {
        if (clip) {
            graphics.setClip(24, y, textWidth, textViewHeight);
        }
        // textOffset is in 1/256-line units and shifts every line up by that fraction of the font
        // height.
        int lineY = y - textOffset * fontHeight(textFont) / 256;
        for (int i = 0; i < textLines.length; ++i) {
            final String line;
            if ((line = textLines[i]) != null) {
                // Alignment 4 draws with anchor TOP|LEFT at x 24; anything else uses TOP|HCENTER
                // centred in the text width.
                if (textAlign == 4) {
                    drawString(textFont, graphics, line, 24, lineY, 20);
                }
                else {
                    drawString(textFont, graphics, line, 24 + textWidth / 2, lineY, 17);
                }
                lineY += fontHeight(textFont);
            }
        }
        if (clip) {
            // Clip is restored to the full 240 by 320 screen.
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Total line count times 256, on the same scale as the scroll fields.
     */
    private static int textLineCount() {
        return (textHeight << 8) / fontHeight(textFont);
    }

    private static int textViewLines() {
        return (textViewHeight << 8) / fontHeight(textFont);
    }

    private static void enterChoice() {
      // The index wraps over two carousel entries.
      choiceIndex = wrap(choiceIndex + carouselDir, 0, 2);
      carouselDir = 0;
      carouselState = carouselEntering;
      carouselTimer = fadeDuration;
    }

    private static void loadStrings(int value) {
        language = value;
        // Language value reads resource value + 191. The format is an unsigned byte count followed by that
        // many UTF strings. Errors are swallowed; a failure after the count leaves the remaining
        // entries null.
        int resourceId = value + 191;

        try {
          DataInputStream dis = new DataInputStream(openResource(resourceId));

          int count = dis.readUnsignedByte();
          strings = new String[count];
          for(value = 0; value < strings.length; ++value){
            strings[value] = dis.readUTF();
          }

          dis.close();
          System.gc();
        } catch (Exception ex){
        }
    }

    /**
     * Defaults to language 0 with sound on. Record 1 holds an int language and a boolean sound
     * flag. When the store does not exist, opening it throws, and the inner catch absorbs the
     * failed close.
     */
    private static void loadSettings() {
      language = 0;
      vibrationOn = true;
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore("SettingsStore", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        language = dis.readInt();
        vibrationOn = dis.readBoolean();
      } catch (Exception ex){
        try {
          store.closeRecordStore();
        } catch (Exception ex2){
        }
      }
    }

    /**
     * Writes the same layout as loadSettings reads, replacing record 1 if any record exists and
     * adding it otherwise.
     */
    private static void saveSettings() {
      RecordStore store = null;
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bos);
        data.writeInt(language);
        data.writeBoolean(vibrationOn);
        data.close();

        byte[] byteData = bos.toByteArray();
        store = RecordStore.openRecordStore("SettingsStore", true);
        if(store.getNumRecords() >= 1){
          store.setRecord(1, byteData, 0, byteData.length);
        } else{
          store.addRecord(byteData, 0, byteData.length);
        }

        store.closeRecordStore();
      } catch (Exception ex){
        try {
          store.closeRecordStore();
        } catch (Exception ex2){
        }
      }
    }

    private static byte[] readAll(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[256];
        int read;
        // Reads in 256-byte chunks until read returns 0 or -1.
        while ((read = inputStream.read(buffer, 0, 256)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static byte[] loadResource(final String path) {
        try {
            // A path containing a colon (char 58) names a packed file and entry index. The file
            // starts with 4-byte entries, each an unsigned short offset and length. For index 2,
            // the stream skips 8, reads the entry, is at byte 12, then skips offset minus 12 to
            // reach the data.
            if (path.indexOf(58) != -1) {
                final String packPath = path.substring(0, path.indexOf(58));
                final int entry = Integer.parseInt(path.substring(path.indexOf(58) + 1));
                final DataInputStream packStream;
                (packStream = new DataInputStream(resourcePaths.getClass().getResourceAsStream(packPath))).skip(entry << 2);
                final int offset = packStream.readUnsignedShort();
                final int length = packStream.readUnsignedShort();
                packStream.skip(offset - (entry << 2) - 4);
                final byte[] data = new byte[length];
                packStream.readFully(data);
                packStream.close();
                return data;
            }
            final InputStream stream;
            final byte[] all = readAll(stream = resourcePaths.getClass().getResourceAsStream(path));
            stream.close();
            return all;
        }
        catch (Exception ex) {
            // Any failure, including a missing resource, returns null.
            return null;
        }
    }

    private static InputStream openResource(final int resourceId) {
        final String path;
        // Packed entries are read fully into memory; plain paths are streamed directly.
        if ((path = resourcePaths[resourceId]).indexOf(58) != -1) {
            return new ByteArrayInputStream(loadResource(path));
        }
        return resourcePaths.getClass().getResourceAsStream(path);
    }

    /**
     * Sorts sprites first, then updates the players, then ticks objects from the end of the array,
     * removing each one that reports finished right after its tick.
     */
    private static void updateObjects() {
      sortSprites();
      for (int index = 0; index < sceneHeroes.length; ++index) {
        sceneHeroes[index].update();
      }
      int index = objects.length;
      while (--index >= 0) {
        final Creature creature;
        if ((creature = objects[index]) != null) {
          creature.tick();
          if (creature.isOutOfRange()) {
            removeSprite(creature);
          }
        }
      }
    }

    /*
     * The helpers below act on the game's static state. Sprites
     * live in a growable slot array (objects) beside a small player array (sceneHeroes), and the
     * helpers search, hit, spawn and depth-sort them. loadLevelStep builds a level one numbered step
     * per call. Step 0 reads the map header that steps 1 and 4 depend on, and step 7 needs heroes
     * from createPlayers. unloadLevel frees what those steps loaded. Camera, sound selection, input
     * decoding and particle placement share the same fields, so their call order matters.
     */

	// Builds the draw list: players first, then visible objects, sorted by y.
	private static void sortSprites() {
		// Room for every player and every object slot; the buffer is reallocated only when too
		// small.
		int size = objects.length + sceneHeroes.length;
		if (sortedSprites == null || sortedSprites.length < size) {
			sortedSprites = new Creature[size];
		}

		Creature sorted[] = sortedSprites;

		// Only indices 0 and 1 are copied, while sortedCount counts every player, so sceneHeroes is
		// expected to hold one or two entries.
		sorted[0] = sceneHeroes[0];
		if (sceneHeroes.length > 1) {
			sorted[1] = sceneHeroes[1];
		}
		sortedCount = sceneHeroes.length;

		// Objects are scanned from the end, and only non-null ones whose isInRange returns true
		// are appended.
		int k = objects.length;
		while (--k >= 0) {
			Creature sprite;
			if ((sprite = objects[k]) != null && sprite.isInRange()) {
				sorted[sortedCount++] = sprite;
			}
		}

		// Selection sort from the top down: the smallest posY among 0..i is swapped into i,
		// leaving the list in decreasing posY. Example: posY 5, 9, 2 becomes 9, 5, 2.
		for (int i = sortedCount; --i >= 1;) {
			int lowest = i;
			for (int j1 = i; --j1 >= 0;) {
				if (sorted[j1].posY < sorted[lowest].posY) {
					lowest = j1;
				}
			}

			Creature swap = sorted[lowest];
			sorted[lowest] = sorted[i];
			sorted[i] = swap;
		}

	}

	public static void addSprite(Creature sprite) {
		int slot = 0;
		for (; slot < objects.length; slot++) {
			if (objects[slot] == null) {
				break;
			}
		}

		// No hole was found, so the array doubles; with 10 full slots the new array has 20 and the
		// sprite goes into slot 10.
		if (slot >= objects.length) {
			Creature grown[] = new Creature[2 * objects.length];
			System.arraycopy(objects, 0, grown, 0, Math.min(objects.length, grown.length));
			objects = grown;
		}
		objects[slot] = sprite;
	}

	public static void removeSprite(Creature sprite) {
		// The flag-64 count drops before the search, even when the object is not in the array.
		if (sprite.hasFlag(64)) {
			decrementWaveEnemies();
		}
		// Only the first match from the end is cleared, and the hole it leaves is reused by
		// addSprite.
		for (int k = objects.length; --k >= 0;) {
			if (objects[k] != null && objects[k] == sprite) {
				objects[k] = null;
				break;
			}
		}

	}

	public static Creature findSprite(Creature self, int x, int y, int mask) {
		// Uses a default search box of 192 horizontally and 51 vertically.
		return findSpriteInArea(self, x, y, mask, 192, 51);
	}

	public static Creature findSpriteInArea(Creature self, int x, int y, int mask, int width, int height) {
		// Players are tested only when bit 1 of mask is set, objects when their category shares a
		// bit with mask. Every candidate must have flag 8, must differ from self and must lie
		// strictly inside the box. Players win in index order, then objects from the end; null
		// means no match.
		for (int j1 = 0; j1 < sceneHeroes.length; j1++) {
			if ((mask & 1) != 0 && sceneHeroes[j1] != self && sceneHeroes[j1].hasFlag(8)
					&& Math.abs(x - sceneHeroes[j1].posX) < width
					&& Math.abs(y - sceneHeroes[j1].posY) < height) {
				return sceneHeroes[j1];
			}
		}

		int k1 = objects.length;
		do {
			if (--k1 < 0) {
				break;
			}
			Creature candidate;
			if ((candidate = objects[k1]) != null
					&& (candidate.category & mask) != 0
					&& candidate != self
					&& candidate.hasFlag(8)
					&& Math.abs(x - candidate.posX) < width
					&& Math.abs(y - candidate.posY) < height) {
				return candidate;
			}
		} while (true);
		return null;
	}

	/**
	 * Uses a fixed 512 by 128 box and stamps auraMark on each matching category-2 object. The count
	 * of stamped objects is returned.
	 */
	public static int markSpritesInRange(int x, int y, int width, int height, int mark) {
		int count = 0;
		int k1 = objects.length;
		do {
			if (--k1 < 0) {
				break;
			}
			Creature enemy;
			if ((enemy = objects[k1]) != null
					&& (enemy.category & 2) != 0
					&& enemy.hasFlag(8)
					&& Math.abs(x - enemy.posX) < 512
					&& Math.abs(y - enemy.posY) < 128) {
				enemy.auraMark = mark;
				count++;
			}
		} while (true);
		return count;
	}

	/**
	 * Every category-2 object with flag 8 gets takeHit(source, 1, 1), at any distance.
	 */
	public static void hitAllEnemies(Creature source) {
		int i = objects.length;
		do {
			if (--i < 0) {
				break;
			}
			Creature enemy;
			if ((enemy = objects[i]) != null
					&& (enemy.category & 2) != 0
					&& enemy.hasFlag(8)) {
				enemy.takeHit(source, 1, 1);
			}
		} while (true);
	}

	public static void spawnSplashSprites(Creature source) {
		int i = objects.length;
		do {
			if (--i < 0) {
				break;
			}
			Creature enemy;
			if ((enemy = objects[i]) != null
					&& (enemy.category & 2) != 0
					&& enemy.hasFlag(8)) {
				// Each matching object is hit and gets a new Creature launched one unit below it,
				// offset by its facing sign.
				enemy.takeHit(source, 0, 1);
				Creature projectile;
				(projectile = new Creature()).launch(source, 2, enemy.posX
						+ enemy.getFacingSign(), 0, enemy.posY + 1,
						source.isFacingLeft());
				// objects is read again on each pass, so an array enlarged by addSprite is the one
				// scanned next.
				addSprite(projectile);
			}
		} while (true);
	}

	public static void spawnSplashOnPlayers(Creature source) {
		int i = sceneHeroes.length;
		do {
			if (--i < 0) {
				break;
			}
			Creature player;
			if ((player = sceneHeroes[i]) != null && player.hasFlag(8)) {
				player.takeHit(source, 0, 1);
				Creature projectile;
				(projectile = new Creature())
						.launch(source, 2,
								player.posX + player.getFacingSign(), 0,
								player.posY + 1, source.isFacingLeft());
				addSprite(projectile);
			}
		} while (true);
	}

	// Appends to the 256-entry circular event queue.
	private static void pushEvent(int event) {
		eventQueue[eventWriteIndex] = event;
		// The write slot wraps modulo 256, so slot 255 is followed by slot 0.
		eventWriteIndex = (eventWriteIndex + 1) % 256;
		loadedCount = 0;
		loadTotal = wrap(eventWriteIndex - eventReadIndex, 0, 256);
		screenMode = 1;
	}

	private static void setTextLines(String text) {
		if (text == null) {
			loadingLines = null;
			return;
		} else {
			// The text is wrapped to width 192 in the font from loadFont(155), then split on
			// newlines; null clears loadingLines.
			loadingLines = splitString(wrapLines(text, loadFont(155), 192), '\n');
			return;
		}
	}

	private static void queueInitEvents() {
		pushEvent(0x8000a);
		pushEvent(0x8000b);
		pushEvent(0x200bb);
		groundOffset = 0;
		pushEvent(0x90000);
	}

	private static void unloadLevel() {
		// Clears the selection first, so a looping selection sound stops before any resources are
		// released.
		setMusic(-1);
		unloadSound(188 + levelMusic);
		// stagedTiles is set only by decodeTiles, so its presence shows the level tiles and their images
		// were loaded.
		if (stagedTiles != null) {
			stagedTiles = null;
			mapTiles = null;
			stagedAnimatedTileTable = null;
			stagedAnimatedTileSequences = null;
			// fieldTileSetId is at least 23, so these indices are at least 3 and 28.
			tileSetInfo[fieldTileSetId - 20] = 0;
			releaseImage(tileSetInfo[fieldTileSetId - 20 + 25]);
			releaseImage(4 + backdropId);
		}
		targetEnemy = null;
		releaseImage(12);
		releaseImage(13);
		releaseImage(14);
		releaseImage(15);
		releaseImage(16);
		releaseImage(17);
		releaseImage(18);
		fieldTiles = null;
		animatedTiles = null;
		animatedTileTable = null;
		animatedTileSequences = null;
		// Frees five-entry ranges: short tables 112–116, frame sets 150–154, sheets 73–77, 62–66
		// and 66–70.
		for (int i = 0; i < 5; i++) {
			unloadShortTable(i + 112);
			unloadFrameSet(i + 150);
			unloadSpriteSheet(i + 73);
			unloadSpriteSheet(i + 62);
			unloadSpriteSheet(i + 66);
		}

		unloadShortTable(117);
		unloadShortTable(118);
		unloadShortTable(119);
		unloadShortTable(121);
		unloadSpriteSheet(29);
		if (sceneData != null) {
			boolean hasTileObjects = false;
			// Each scene byte chooses what to free. Values below 60 fold by 30, so 35 and 5 both
			// free table 91 and frame set 129. Values 60–69 free sheet 73, and 70–79 free sheet 78
			// onward, with 73 also freeing table 120. Values 80–89 free table 110 onward and frame
			// set 148 onward, then set hasTileObjects; values 90 and up are ignored.
			for (int j = 0; j < sceneData.length; j++) {
				int sceneByte;
				if ((sceneByte = sceneData[j]) < 60) {
					unloadShortTable((sceneByte >= 30 ? sceneByte - 30 : sceneByte) + 86);
					unloadFrameSet((sceneByte >= 30 ? sceneByte - 30 : sceneByte) + 124);
					continue;
				}
				if (sceneByte < 70) {
					unloadSpriteSheet(73);
					continue;
				}
				if (sceneByte < 80) {
					unloadSpriteSheet((sceneByte -= 70) + 78);
					if (sceneByte == 3) {
						unloadShortTable(120);
					}
					continue;
				}
				if (sceneByte < 90) {
					unloadShortTable((sceneByte -= 80) + 110);
					unloadFrameSet(sceneByte + 148);
					hasTileObjects = true;
				}
			}

			// Table 87 and frame set 125 are shared by all 80–89 entries, so they are freed once,
			// after the loop.
			if (hasTileObjects) {
				unloadShortTable(87);
				unloadFrameSet(125);
			}
		}
	}

	// Image 16 is a strip of 9 equally wide cells.
	private static void drawHudItem(Graphics g, int icon, int x, int y) {
		int image;
		// With an image 180 wide each cell is 20 wide, so cell 2 is taken from x 40 and drawn at x
		// x, y 69.
		int cellWidth = getImageWidth(image = ensureImageLoaded(16)) / 9;
		drawImageRegion(image, g, icon * cellWidth, 0, cellWidth, getImageHeight(image), x, 69, 3);
	}

	private static void applyMusicSetting(boolean inMenu) {
		// On pause every sound stops and the active state comes from menuMusicOn. On resume it is
		// reapplied only when inGame is 1, using gameMusicOn.
		if (inMenu) {
			stopAllSounds();
			setMusicEnabled(false, menuMusicOn == 1);
		} else if (inGame == 1) {
			setMusicEnabled(false, gameMusicOn == 1);
		}
	}

	private static void setMusicEnabled(boolean flag, boolean enabled) {
		soundEffectsOn = false;
		// musicOn alone decides whether refreshMusic starts or stops the selection's looping
		// sound.
		musicOn = enabled;
		refreshMusic();
	}

	public static void refreshMusic() {
		// Does nothing while no selection is set (-1). A loop count of -1 is passed when starting
		// the sound.
		if (musicId != -1 && musicOn) {
			playSound(loadSound(musicId), -1);
		} else if (musicId != -1) {
			stopSound(loadSound(musicId));
		}
	}

	public static void vibrateIfEnabled() {
		if (vibrationOn) {
			vibrate(100);
		}
	}

	private static void setMusic(int soundId) {
		// Stops the old sound only when the selection really changes. Setting the same soundId again
		// never restarts it.
		if (musicId != -1 && soundId != musicId) {
			stopSound(loadSound(musicId));
		}
		if (musicId != soundId) {
			musicId = soundId;
			if (soundId != -1 && musicOn) {
				playSound(loadSound(musicId), -1);
			}
		}
	}

	public static int blendColor(int from, int to, int fraction) {
		// Alpha is kept from `from`, and red, green and blue are each passed through interpolate with
		// fraction.
		return from & 0xff000000
				| interpolate(from >> 16 & 0xff, to >> 16 & 0xff, fraction) << 16
				| interpolate(from >> 8 & 0xff, to >> 8 & 0xff, fraction) << 8
				| interpolate(from & 0xff, to & 0xff, fraction);
	}

	private static void updateCamera(int focusX, int focusY) {
		cameraFocusX = focusX;
		cameraFocusY = focusY;

		// Scale is 24 per 256 units, so cameraFocusX 2560 gives 240, and minus half the 240-wide view
		// gives 120. clamp bounds this by the scaled cameraX and cameraX + viewWidth.
		viewOriginX = clamp(scaleX(cameraFocusX) - 120, scaleX(cameraX),
				scaleX(cameraX + viewWidth) - 240);

		// mapHeight is in cells of 24 after decodeTiles, so 20 rows give an upper bound of 260.
		viewOriginY = clamp(scaleY(cameraFocusY) - 220, 0, mapHeight * 24 - 220);

	}

	private static void centerCamera(boolean snap) {
		int targetX = heroes[activeSide].posX;
		// Adds half of the gap between the two header values; with 100 and 300 the target sits 100
		// below the player.
		int targetY = heroes[activeSide].posY
				+ (spawnBottom - spawnTop) / 2;
		cameraTargetX = targetX;
		cameraTargetY = targetY;
		if (snap) {
			updateCamera(targetX, targetY);
		}
	}

	private static void loadLevelStep(int step) {
		// Each call runs one step. Any exception is caught here, so a failed step returns quietly
		// with fields partly set.
		try {
			switch (step) {
				case 6:
					loadSound(188 + levelMusic);
					break;

				case 5:
					ensureImageLoaded(4 + backdropId);
					cachePixels(ensureImageLoaded(4 + backdropId), 1095911234);
					break;

				case 2:
					DataInputStream sceneStream;
					// Layout: u16 length, that many scene bytes, u16 scriptEvents, one skipped byte,
					// u16 length, then script bytes.
					sceneData = new byte[(sceneStream = new DataInputStream(
							openResource(168 + mapIndex)))
							.readUnsignedShort()];
					sceneStream.readFully(sceneData);
					scriptEvents = sceneStream.readUnsignedShort();
					sceneStream.readUnsignedByte();
					script = new byte[sceneStream
							.readUnsignedShort()];
					sceneStream.readFully(script);
					sceneStream.close();
					break;

				case 3:
					DataInputStream backdropStream;
					// A single unsigned byte gives the row count, so at most 255 rows.
					backdropStrips = new byte[backdropLength = (backdropStream = new DataInputStream(
							openResource(182 + backdropId)))
							.readUnsignedByte()];
					backdropStream.readFully(backdropStrips);
					backdropStream.close();
					break;

				case 1:
					DataInputStream tileStream;
					// Step 0 must run first, since decodeTiles reads mapWidth, mapHeight and
					// mapTiles, and terrainSet chooses the resource.
					decodeTiles(tileStream = new DataInputStream(
							openResource(180 + terrainSet)));
					tileStream.close();
					break;

				case 4:
					DataInputStream groupStream;
					loadTileGroups(groupStream = new DataInputStream(
							openResource(185 + terrainSet)));
					groupStream.close();
					break;

				case 0:
					DataInputStream mapStream;
					// Header: width, height, set number, signed backdropId, two u16 values,
					// levelMusic, weather, then width × height tile bytes.
					mapWidth = (mapStream = new DataInputStream(
							openResource(156 + mapIndex)))
							.readUnsignedByte();
					mapHeight = mapStream.readUnsignedByte();
					terrainSet = mapStream
							.readUnsignedByte();
					backdropId = mapStream.readByte();
					spawnTop = mapStream.readUnsignedShort();
					spawnBottom = mapStream.readUnsignedShort();
					levelMusic = mapStream.readUnsignedByte();
					weather = mapStream.readUnsignedByte();
					mapTiles = new byte[mapWidth * mapHeight];
					mapStream.readFully(mapTiles);
					mapStream.close();
					break;

				case 7:
					// A fixed seed makes every level start replay the same battleRandom sequence.
					battleRandom.setSeed(0L);
					if (linkRole == 0) {
						heroes[activeSide].initPlayer(512,
								(spawnTop + spawnBottom) / 2);
					} else {
						heroes[0].initPlayer(512, spawnTop);
						heroes[1].initPlayer(512, spawnBottom);
					}
					gamePaused = false;
					playState = 1;
					messagePages = null;
					messagePageIndex = 0;
					lastPageAction = 0;
					playTicks = 0;
					cameraX = 0;
					setWaveLimits(10, 10);
					startScrollPhase();
					waveEnemies = 0;
					phaseTimer = 0;
					scriptPos = 0;
					waveEvents = 0;
					localStep = 0;
					peerStep = -1;
					lastSentPacket[1] = -1;
					awaitingFirstPacket = true;
					// All earlier sprites are dropped, and sortedSprites is cleared so the next
					// sort reallocates it.
					objects = new Creature[10];
					sortedSprites = null;
					sortedCount = 0;
					sceneHeroes = heroes;
					pressedKeyMask = 0;
					focusSprite = heroes[activeSide];
					holdCount = 0;
					break;
			}
		} catch (Exception exception) {
		}
	}

	// Expands the tile index map into per-cell data; afterwards the map size is in cells.
	private static void decodeTiles(DataInputStream stream) throws IOException {
		// Header: tile count, tile width, tile height, then a byte that becomes fieldTileSetId after
		// adding 23.
		int tileCount = stream.readUnsignedByte();
		blockWidth = stream.readUnsignedByte();
		blockHeight = stream.readUnsignedByte();
		fieldTileSetId = 23 + stream.readUnsignedByte();
		byte tileBytes[];
		stream.readFully(tileBytes = new byte[tileCount * blockWidth * blockHeight]);
		int cellCount = mapWidth * mapHeight;
		stagedTiles = new byte[cellCount * (blockWidth * blockHeight)];
		for (int cell = 0; cell < cellCount; cell++) {
			int tile;
			// Tile number 0 leaves the cell as zeros. Tile n reads the source bytes ending at n ×
			// w × h, because source is decremented before use.
			if ((tile = mapTiles[cell] & 0xff) > 0) {
				int source = tile * (blockWidth * blockHeight);
				int j1;
				// Start of the cell in the expanded map. With mapWidth 10 and 2×2 tiles, cell 13
				// (row 1, column 3) starts at 4 × 10 + 6 = 46, and its rows are 20 apart.
				int destination = (j1 = cell / mapWidth * (blockWidth * blockHeight))
						* mapWidth + cell % mapWidth
						* blockWidth;
				// Copying backward from both ends keeps the tile's row-major order.
				for (int row = blockHeight; --row >= 0;) {
					for (int column = blockWidth; --column >= 0;) {
						stagedTiles[destination + column + row * mapWidth * blockWidth] = tileBytes[--source];
					}

				}

			}
		}

		// The size is now in pixels and mapTiles is gone, so a second decode needs step 0 again.
		mapWidth *= blockWidth;
		mapHeight *= blockHeight;
		mapTiles = null;
	}

	private static void loadTileGroups(DataInputStream stream) throws IOException {
		int groupCount = stream.readUnsignedByte();
		// Three bytes per group; the first of each triple is the length of that group's block.
		stream.readFully(stagedAnimatedTileTable = new byte[groupCount * 3]);
		stagedAnimatedTileSequences = new byte[groupCount][];
		for (int j = 0; j < groupCount; j++) {
			stream
					.readFully(stagedAnimatedTileSequences[j] = new byte[stagedAnimatedTileTable[j * 3]]);
		}

	}

	public static int scaleX(int units) {
		// Multiplies by 24 and shifts right by 8, so 512 becomes 48.
		return units * 24 >> 8;
	}

	public static int scaleY(int units) {
		return units * 24 >> 8;
	}

	// Returns 0 for no hit, 1 for a hit, 2 for a hit on the alternate box.
	private static int collideSprites(Creature attacker,
			Creature target, int maxGap, boolean useAttackBox) {
		if (attacker == target) {
			return 0;
		}
		int x0 = attacker.posX;
		int y0 = attacker.posY;
		int x1 = target.posX;
		int y1 = target.posY;
		// A vertical gap above maxGap means no hit, without reading the boxes.
		if (Math.abs(y0 - y1) > maxGap) {
			return 0;
		}

		if (!target.hasFlag(2)) {
			return 0;
		}

		int attackerBoxes[] = attacker.hitBox;
		int targetBoxes[] = target.hitBox;
		// hitBox holds two four-value boxes. The attacker always uses values 4–7; the target uses
		// 0–3, or 4–7 when useAttackBox is set. Only x is offset by position.
		int boxIndex = useAttackBox ? 4 : 0;
		// An attacker box with zero width or height never hits.
		if (attackerBoxes[6] != 0 && attackerBoxes[7] != 0) {
			int attackX = x0 + attackerBoxes[4];
			int attackY = attackerBoxes[5];
			int attackWidth = attackerBoxes[6];
			int attackHeight = attackerBoxes[7];
			int boxX = x1 + targetBoxes[boxIndex++];
			int boxY = targetBoxes[boxIndex++];
			int boxWidth = targetBoxes[boxIndex++];
			int boxHeight = targetBoxes[boxIndex++];
			return overlaps(attackX, attackX + attackWidth, boxX, boxX + boxWidth)
					&& overlaps(attackY, attackY + attackHeight, boxY, boxY + boxHeight) ? ((useAttackBox ? 2 : 1)) : 0;
		} else {
			return 0;
		}
	}

	public static boolean attackFrom(Creature attacker,
			int action, int damage) {
		// The attacker's attackId is assigned once from the counter lastAttackId. Each touched
		// target stores it in its own lastAttackId, so one attack touches a target only once.
		int attackId = attacker.attackId;
		int maxGap = verticalReach[action];
		if (attackId == 0) {
			attacker.attackId = attackId = ++lastAttackId;
		}
		boolean hit = false;
		int attackerMode;
		// Categories 1 and 32 test objects, 2 and 64 test players; any other category returns false.
		boolean byPlayer = (attackerMode = attacker.category) == 1;
		boolean byEnemyProjectile = attackerMode == 64;
		if (byPlayer || attackerMode == 32) {
			Creature arr1[] = objects;
			Creature hitEnemy = null;
			int i1 = arr1.length;
			do {
				if (--i1 < 0) {
					break;
				}
				Creature target;
				if ((target = arr1[i1]) != null
						&& target.hasFlag(8)
						&& target.lastAttackId != attackId) {
					int result;
					if ((result = collideSprites(attacker, target, maxGap, false)) != 0) {
						// A result of 2 marks the target as touched but neither calls takeHit nor
						// sets the return value.
						if (result == 1) {
							if (target.category == 2) {
								hitEnemy = target;
							}
							target.takeHit(attacker, action, damage);
							hit = true;
						}
						target.lastAttackId = attackId;
						if (!byPlayer) {
							attacker.onHitTarget(target);
						}
					}
				}
			} while (true);
			if (hit && byPlayer) {
				attacker.openComboWindow();
			}
			// The last category-2 object found, which is the lowest index, becomes targetEnemy when
			// the attacker is the active player. For category 32 the attacker's owner is checked
			// instead.
			if (hitEnemy != null) {
				if (!byPlayer) {
					attacker = attacker.owner;
				}
				if (attacker == heroes[activeSide]) {
					targetEnemy = hitEnemy;
				}
			}
		} else if (attackerMode == 2 || byEnemyProjectile) {
			Creature arr2[] = sceneHeroes;
			int j1 = arr2.length;
			do {
				if (--j1 < 0) {
					break;
				}
				Creature player = arr2[j1];
				// The facing test chooses whether the player is tested with its alternate box.
				boolean useAttackBox = player.isGuardingAgainst(attacker);
				if (player != null
						&& player.hasFlag(8)
						&& player.lastAttackId != attackId) {
					int result;
					if ((result = collideSprites(attacker, player, maxGap, useAttackBox)) != 0) {
						if (result == 1) {
							player.takeHit(attacker, action, damage);
							hit = true;
						}
						player.lastAttackId = attackId;
						if (byEnemyProjectile) {
							attacker.onHitTarget(player);
						}
					}
				}
			} while (true);
		}
		return hit;
	}

	private static int readInputCommand() {
		int command = -1;
		// Bit 0x100 runs a hold sequence. The first press starts counting, and each call while it
		// is held adds one. After more than four such calls, with charge and no stun, the result
		// is 11; release gives 12 if stunned, else 8.
		if (holdCount == 0) {
			if ((pressedKeyMask & 0x100) != 0) {
				holdCount++;
			}
		} else if ((GameCanvas.keyState & 0x100) != 0) {
			holdCount++;
			if (focusSprite.canGuard()
					&& holdCount > 4
					&& !focusSprite.isGuarding()) {
				command = 11;
			}
		} else {
			command = focusSprite.isGuarding() ? 12 : 8;
			holdCount = 0;
		}
		if (command == -1) {
			// Timer bits give 9 or 10, then key bits in fixed priority order give 0–7. pressedKeyMask
			// is cleared, so each bit counts once.
			if ((pressedKeyMask & 0x200) != 0) {
				command = 9;
			} else if ((pressedKeyMask & 0x400) != 0) {
				command = 10;
			}
		}
		if (command == -1) {
			if ((GameCanvas.keyState & 8) != 0) {
				command = 1;
			} else if ((GameCanvas.keyState & 4) != 0) {
				command = 0;
			} else if ((GameCanvas.keyState & 1) != 0) {
				command = 2;
			} else if ((GameCanvas.keyState & 2) != 0) {
				command = 3;
			} else if ((GameCanvas.keyState & 0x10) != 0) {
				command = 4;
			} else if ((GameCanvas.keyState & 0x20) != 0) {
				command = 5;
			} else if ((GameCanvas.keyState & 0x40) != 0) {
				command = 6;
			} else if ((GameCanvas.keyState & 0x80) != 0) {
				command = 7;
			}
		}
		pressedKeyMask = 0;
		return command;
	}

	private static void placeRainDrop(int drop, byte step) {
		// Blocks of 23 entries alternate between a left and right half 144 wide, and every 46
		// entries move down one band of 134. Entry 30 goes to the right half of the top band.
		particleX[drop] = (short) (viewOriginX
				- 24
				+ 144 * (drop / 23 % 2)
				+ randomRange(random, 0, 144));
		particleY[drop] = (short) (viewOriginY
				- 24
				+ 134 * (drop / 46) + randomRange(random, 0, 134));
		particleStep[drop] = step;
	}

	private static void createPlayers() {
		// Only linkRole 2 makes index 1 the active side.
		activeSide = linkRole == 2 ? 1 : 0;
		if (linkRole == 0) {
			(heroes = new Creature[1])[activeSide] = new Creature();
			heroes[activeSide].setPlayerKind(heroKind);
			heroes[activeSide].setExperience(levelStartExperience[currentLevel]);
		} else {
			heroes = new Creature[2];
			heroes[0] = new Creature();
			heroes[1] = new Creature();
			// With linkRole 2 the kinds are swapped, so the active side still gets heroKind. 1 -
			// heroKind gives the other kind when heroKind is 0 or 1.
			if (linkRole == 1) {
				heroes[0].setPlayerKind(heroKind);
				heroes[1]
						.setPlayerKind(1 - heroKind);
			} else {
				heroes[0]
						.setPlayerKind(1 - heroKind);
				heroes[1].setPlayerKind(heroKind);
			}
			heroes[0].setExperience(levelStartExperience[currentLevel]);
			heroes[1].setExperience(levelStartExperience[currentLevel]);
		}
	}

	public static void awardPoints(Creature scorer, int points) {
		// Every player gets points, and the matching player also gets points / 10, so 50 gives 50 and 55.
		for (int j = heroes.length; --j >= 0;) {
			heroes[j].addExperience(points);
			if (heroes[j] == scorer) {
				heroes[j].addExperience(points / 10);
			}
		}

	}

	public static int getViewLeft() {
		// Together with getViewRight, returns the bounds updateCamera clamps the horizontal
		// origin to.
		return cameraX;
	}

	public static int getViewRight() {
		return cameraX + viewWidth;
	}

	private static void showGameOver() {
		playState = 0;
		queueScreen(29, 204, 2);
	}

	public static void decrementWaveEnemies() {
		// Called by removeSprite for each flag-64 object.
		waveEnemies--;
	}

	private static void setWaveLimits(int limit, int batch) {
		waveLimit = limit;
		waveBatch = batch;
	}

	private static void startScrollPhase() {
		levelPhase = 0;
		cameraEase = 6;
		alertTimer = 36;
	}

	private static void endLevel() {
		levelPhase = 2;
		phaseTimer = 12;
	}


	public static void killEnemiesAndEndLevel() {
		levelPhase = 2;
		phaseTimer = 36;
		Creature creature = new Creature();
		int length = objects.length;
		while (--length >= 0) {
			Creature other;
			if ((other = objects[length]) != null && (other.category & 2) != 0 && other.hasFlag(8)) {
				other.takeHit(creature, 0, 10000);
			}
		}
	}

	public static void enterWaitPhase() {
		if (linkRole == 0) {
			levelPhase = 3;
			phaseTimer = 60;
		}
	}

	public static void showStepMessage(Creature creature, int index) {
		String[] texts = {strings[104], strings[105], strings[106], strings[107], strings[108], strings[109], strings[110], strings[111], strings[112], strings[113],
				strings[114], strings[115], strings[116], strings[117], strings[118], strings[119], strings[120], strings[121], strings[122], strings[123], strings[124]};
		if (linkRole == 0) {
			showGameMessage(texts[index]);
			return;
		}
		if (creature == heroes[activeSide]) {
			showGameMessage(texts[index]);
			return;
		}
		onPageDone(201);
	}

	private static void showScriptText(int textIndex) {
		showGameMessage(new String[]{strings[137], strings[138], strings[139], strings[140], strings[141], strings[142], strings[143], strings[144], strings[145], strings[146],
				strings[147], strings[148], strings[149], strings[150], strings[151], strings[152], strings[153], strings[154], strings[155], strings[156], strings[157],
				strings[158], strings[159], strings[160], strings[161], strings[162], strings[163], strings[164], strings[165], strings[166], strings[167], strings[168],
				strings[169], strings[170], strings[171], strings[172], strings[173], strings[174], strings[175], strings[176], strings[177], strings[178], strings[179],
				strings[180], strings[181], strings[182], strings[183], strings[184], strings[185], strings[186], strings[187], strings[188], strings[189], strings[190],
				strings[191], strings[192], strings[193], strings[194], strings[195], strings[196], strings[197], strings[198], strings[199]}[textIndex]);
	}

	private static void showGameMessage(String source) {
		messageDelay = 12;
		String separator = "\n\n";
		// pages are separated by blank lines
		String[] parts = splitString(replaceAll(source, separator, "\u0000"), '\u0000');
		lastPageAction = 201;
		messagePageIndex = 0;
		messagePages = parts;
		showCurrentLine();
	}

	private static void showCurrentLine() {
		playState = 2;
		layoutMessage(messagePages[messagePageIndex], messagePageIndex < messagePages.length - 1 ? 200 : lastPageAction, 1);
	}

	private static void layoutMessage(String text, int command, int i1) {
		int page = allocPage(28);
		logoShown = false;
		pageAnimated = false;
		int iconIndex = -1;
		int color = 7824981;
		// a prefix selects the speaker's portrait and text colour
		if (text.startsWith("PL:")) {
			text = text.substring(3);
			iconIndex = sceneHeroes[0] != null ? sceneHeroes[0].kind : 1;
			color = 15654331;
		} else if (text.startsWith("EN:")) {
			iconIndex = text.charAt(3) - 48;
			text = text.substring(5);
			color = 15601954;
		} else if (text.startsWith("PW:")) {
			iconIndex = 10 + text.charAt(3) - 48;
			text = text.substring(5);
		}
		if (iconIndex != -1) {
			messageIcon = iconIndex;
			headerStyle = 3;
		}
		int textWindow = allocPagedText(null, new String[]{expandTokens(text)}, 1);
		baseColor = color;
		setChild(page, textWindow);
		setSoftKey(page, 0, command);
		setLayer(1, page);
	}

	private static void onPageDone(int command) {
		if (command == 200) {
			messagePageIndex++;
			showCurrentLine();
			return;
		}
		if (command == 201) {
			if (linkRole == 0) {
				playState = 1;
				return;
			}
			playState = 3;
			layoutMessage(strings[18], -1, 1);
		}
	}

	// Exchanges one 6-byte packet with the peer: linkRole 1 sends first, otherwise receives first.
	private static int sendReceivePacket() {
		if (linkRole == 1) {
			byte[] packet = new byte[6];
			block1: {
				if (peerStep != localStep && (lastSentPacket[1] & 0xff) != localStep) {
					byte[] target1;
					int offset;
					int target;
					if (playState == 1) {
						localCommand = readInputCommand();
						packet[0] = 5;
						packet[1] = (byte)localStep;
						target1 = packet;
						offset = 2;
						target = localCommand;
					} else {
						byte[] dst;
						int idx;
						byte code;
						if (playState == 2) {
							dst = packet;
							idx = 0;
							code = 6;
						} else {
							if (playState != 3) break block1;
							dst = packet;
							idx = 0;
							code = 7;
						}
						dst[idx] = code;
						target1 = packet;
						offset = 1;
						target = localStep;
					}
					target1[offset] = (byte)target;
				} else {
					System.arraycopy(lastStepPacket, 0, packet, 0, 6);
				}
			}
			System.arraycopy(packet, 0, lastSentPacket, 0, 6);
			int status;
			if ((status = sendPacket(packet)) != 0) {
				return status;
			}
			byte[] reply;
			int status1;
			if ((status1 = receiveWithTimeout(reply = new byte[6], 3000L)) != 0) {
				if (status1 != 7 || !awaitingFirstPacket) {
					return status1;
				}
			} else {
				peerStep = reply[1] & 0xff;
				awaitingFirstPacket = false;
				if (peerStep == localStep) {
					if (reply[0] == 5) {
						peerCommand = reply[2];
					} else if (reply[0] == 7 && playState == 3) {
						setLayer(1, -1);
						playState = 1;
					}
				}
			}
			return 0;
		}
		int score = playState;
		byte[] packet;
		int status;
		if ((status = receiveWithTimeout(packet = new byte[6], 3000L)) != 0) {
			if (status != 7 || !awaitingFirstPacket) {
				return status;
			}
		} else {
			peerStep = packet[1] & 0xff;
			awaitingFirstPacket = false;
			if (peerStep == localStep) {
				if (packet[0] == 5) {
					peerCommand = packet[2];
				} else if (packet[0] == 7 && playState == 3) {
					setLayer(1, -1);
					playState = 1;
				}
			}
			byte[] out = new byte[6];
			block2: {
				if (peerStep == localStep && (lastSentPacket[1] & 0xff) != localStep) {
					byte[] dst;
					int offset;
					int target;
					if (score == 1) {
						localCommand = readInputCommand();
						out[0] = 5;
						out[1] = (byte)localStep;
						dst = out;
						offset = 2;
						target = localCommand;
					} else {
						byte[] dst2;
						int idx;
						byte code;
						if (score == 2) {
							dst2 = out;
							idx = 0;
							code = 6;
						} else {
							if (score != 3) break block2;
							dst2 = out;
							idx = 0;
							code = 7;
						}
						dst2[idx] = code;
						dst = out;
						offset = 1;
						target = localStep;
					}
					dst[offset] = (byte)target;
				} else {
					System.arraycopy(lastSentPacket, 0, out, 0, 6);
				}
			}
			System.arraycopy(out, 0, lastSentPacket, 0, 6);
			int status1;
			if ((status1 = sendPacket(out)) != 0) {
				return status1;
			}
		}
		return 0;
	}

	private static int receiveWithTimeout(byte[] buffer, long timeout) {
		if (Callback.connected) {
			while (receivedData == null) {
				synchronized (receiveSignal) {
					try {
						receiveSignal.wait(timeout);
					} catch (InterruptedException e) {
					}
				}
				if (!Callback.connected) {
					errorText = Callback.failureText;
					return 3;
				}
				if (receivedData == null) {
					errorText = null;
					return 7;
				}
			}
			synchronized (receivedDataLock) {
				System.arraycopy(receivedData, 0, buffer, 0, min(receivedData.length, buffer.length));
				receivedData = null;
			}
			return 0;
		}
		errorText = Callback.failureText;
		return 3;
	}

	private static int sendPacket(byte[] packet) {
		try {
			Callback.channel.send(packet);
			return 0;
		} catch (IOException e) {
			errorText = e.toString();
			return 3;
		}
	}

	private static String errorMessage(int code) {
		int index;
		switch (code) {
		case 0:
			index = 0;
			break;
		case 1:
			index = 1;
			break;
		case 2:
			index = 2;
			break;
		case 3:
			index = 5;
			break;
		case 4:
			index = 3;
			break;
		case 5:
			index = 4;
			break;
		case 8:
			index = 6;
			break;
		default:
			index = 7;
		}
		int textIndex = index;
		String text = strings[textIndex];
		if (errorText != null) {
			text = formatMessage(text, errorText);
		}
		return text;
	}

	private static void closeConnection() {
		try {
			releaseBluetooth();
			Callback.channel.close();
		} catch (Exception e) {
		}
		linkStage = 0;
	}

	private static void disconnectAndShow() {
		closeConnection();
		if (inGame == 0) {
			queueScreen(29, 301, 1);
			return;
		}
		queueScreen(29, 219, 1);
	}

	private static int readPacketInt(byte[] packet, int offset) {
		return ((packet[2] & 0xff) << 24) + ((packet[3] & 0xff) << 16) + ((packet[4] & 0xff) << 8) + (packet[5] & 0xff);
	}

	private static void writePacketInt(int value, byte[] packet, int offset) {
		packet[2] = (byte)(value >> 24);
		packet[3] = (byte)(value >> 16 & 0xff);
		packet[4] = (byte)(value >> 8 & 0xff);
		packet[5] = (byte)(value & 0xff);
	}

	public static void onConnected() {
		linkStage = 5;
		if (hostMode) {
			startSession(1);
			return;
		}
		startSession(2);
	}

	public static void showErrorCode(int code) {
		if (code == 8) {
			queueScreen(29, 301, 1);
			return;
		}
		pendingText = errorMessage(code);
		queueScreen(29, 304, 1);
	}

	public static void showConnecting() {
		queueScreen(29, 310, 1);
	}

	public static void showFailure(int code) {
		if (code == 8) {
			queueScreen(29, 301, 1);
			return;
		}
		pendingText = errorMessage(code);
		queueScreen(29, 304, 1);
	}

	public static void showWaiting() {
		queueScreen(29, 307, 1);
	}

	public static void showDisconnect(int code) {
		if (code == 8) {
			queueScreen(29, 301, 1);
			return;
		}
		pendingText = errorMessage(code);
		queueScreen(29, 304, 1);
	}

	public static int initBluetooth() {
		final String NAME = ";name=";
		final String ID = "SOF";
		final String PORT = "btl2cap://localhost:177c33e0635411dbbd130800200c9a66";
		final String PARAMS = ";ReceiveMTU=128;TransmitMTU=128;authenticate=false;authorize=false;encrypt=false";
		final String SERVICE_NAME = PORT + PARAMS + NAME + ID;

		LocalDevice localDevice;
		try {
			savedDiscoverable = (localDevice = LocalDevice.getLocalDevice()).getDiscoverable();
			if (!localDevice.setDiscoverable(DiscoveryAgent.GIAC) && localDevice.getDiscoverable() != DiscoveryAgent.GIAC &&
					localDevice.getDiscoverable() != DiscoveryAgent.NOT_DISCOVERABLE) {
				errorText = new StringBuffer()
						.append("javax.bluetooth.LocalDevice.setDiscoverable(DiscoveryAgent.GIAC) failed, localDevice.getDiscoverable() == 0x")
						.append(Integer.toString(localDevice.getDiscoverable(), 16)).toString();
				return 3;
			}
		} catch (BluetoothStateException e) {
			errorText = e.toString();
			return 1;
		}
		try {
			notifier = (L2CAPConnectionNotifier)Connector.open(SERVICE_NAME);
		} catch (SecurityException e) {
			errorText = e.toString();
			return 2;
		} catch (IOException e) {
			errorText = new StringBuffer().append("Connector.open: ").append(e.toString()).toString();
			return 3;
		}
		localDevice.getRecord(notifier).setAttributeValue(8, new DataElement(DataElement.U_INT_1, 255L));
		return acceptConnection();
	}

	public static int acceptConnection() {
		try {
			L2CAPConnection connection = notifier.acceptAndOpen();
			callback = new Callback(connection);
			new Thread(callback).start();
			errorText = null;
			return 0;
		} catch (BluetoothStateException e) {
			errorText = new StringBuffer().append("acceptAndOpen: ").append(e.toString()).toString();
			return 2;
		} catch (IOException e) {
			errorText = e.toString();
			return 3;
		}
	}

	private static void releaseBluetooth() {
		try {
			if (notifier != null) {
				notifier.close();
			}
			LocalDevice.getLocalDevice().setDiscoverable(savedDiscoverable);
		} catch (Exception e) {
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
}
