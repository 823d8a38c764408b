/*
 * Runs the MIDlet lifecycle and holds nearly all game state in static fields. It also picks what
 * the 240x320 canvas paints and where key presses go. startApp builds the GameCanvas once, sizes
 * the menu layout from the font, queues the first resources and starts the canvas. After that the
 * canvas calls paint and keyPressed. Both go through currentScreen, so a running cheat message
 * replaces the normal screen. On the normal screen (mode 2) every key is first matched against the
 * keypad cheat codes and then passed to the topmost active screen layer.
 */
import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    /**
     * Set by the constructor. It is the only reference the static code keeps to the MIDlet object.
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
    private static int[] imageRegions = new int[252];
    private static Image[] images = new Image[84];
    private static short[][] imageClips = new short[84][];
    private static int[] savedClip = new int[4];
    private static final Font[] fonts = new Font[1];
    private static String[] texts = null; // string table (set by text loader)
    private static final byte[] soundStates;
    private static final Object[] soundPlayers;
    private static int currentSound;
    private static final short[][] animFrames;
    private static final byte[][] animTimings;
    private static final int[] frameRects;
    private static final short[][] spriteParts;
    private static final int[][] spritePartData;
    private static final int[] spritePartCounts;
    private static final int[] tileProperties;
    private static final byte[][] mapLayers;
    private static final byte[][][] mapGrids;
    private static final byte[][] mapObjects;
    private static final byte[][] mapTriggers;
    /**
     * Parallel to menuItemCounts: entry i holds the first item of menu i, and menuItemCounts[i]
     * holds how many items it has. Both arrays are filled with five entries in the static block.
     */
    private static int[] menuFirstItems;
    private static int[] menuItemCounts;
    private static final int[] questStates;
    private static int viewX;
    public static int gamePhase;
    private static int gameMode;
    private static int viewY;
    private static int scrollX;
    private static int scrollY;
    public static int worldWidth;
    private static int worldHeight;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int tickCount;
    private static int frameTime;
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
     */
    private static int[] activeScreens;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuItemCount;
    private static int menuSelection;
    private static int menuAnimation;
    /**
     * While this is positive, keyPressed still updates cheat progress but does not pass the key to
     * any screen.
     */
    private static int inputLockTimer;
    private static int menuX;
    private static int menuY;
    private static int menuPadding;
    private static int menuTop;
    private static int[][] frameColors;
    private static int[][] frameShadowColors;
    private static Random random;
    public static int selectedOption;
    private static final int[] settingsItems;
    private static final int[] mainMenuItems;
    private static final int[] pauseMenuItems;
    private static final int[] soundMenuItems;
    private static final int[] helpTextIds;
    private static int textScroll;
    private static int textLineCount;
    private static int textPageHeight;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static String dialogText;
    private static int dialogSpeaker;
    private static final int[] inventoryItems;
    private static int[] inventoryCounts;
    private static int[][] inventorySlots;
    private static int[] inventoryFlags;
    private static String statusText;
    private static int statusTimer;
    private static int x;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int visibleLines;
    private static String[] helpLines;
    private static int[] lineWidths;
    private static int helpPage;
    private static int helpPageCount;
    private static int helpLineOffset;
    private static String[] optionLabels;
    private static String[] optionValues;
    private static int languageIndex;
    private static int languageCount;
    private static int savedLanguage;
    private static boolean settingsChanged;
    private static int saveSlot;
    private static int saveVersion;
    private static int saveSize;
    private static int loadStep;
    private static int loadStepCount;
    private static byte[] saveData;
    private static int[] saveOffsets;
    private static byte[] recordBuffer;
    private static byte[][] records;
    private static int recordIndex;
    private static int recordCount;
    private static int streamPosition;
    private static int streamLength;
    private static int bitBuffer;
    private static String[] fileNames;
    private static int bitCount;
    private static int readOffset;
    private static int readLimit;
    private static int phaseIdle;
    private static int phaseActive;
    private static int phaseFinished;
    private static int phaseDelay;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static int messageTimer;
    private static int messageColor;
    private static int messageIndex;
    private static int messageCount;
    private static boolean messageVisible;
    private static final String[] resourceNames;
    private static String[] languageNames;
    public static Actor[] actors;
    private static Actor[] enemies;
    private static Actor[] npcs;
    private static int actorCount;
    private static int loadingStyle;
    private static int splashTicks;
    private static String[] loadingLines;
    private static int[] lookupTable;
    private static int enemyCount;
    private static int npcCount;
    private static int loadedCount;
    private static int loadTotal;
    public static Actor focusActor;
    private static int targetIndex;
    private static int lastTargetIndex;
    private static boolean paused;
    private static boolean gameOver;
    private static int battleRound;
    private static int battleTurn;
    private static int battleTimer;
    private static int attackerIndex;
    private static int defenderIndex;
    private static int damageValue;
    public static int goldAmount;
    public static int experiencePoints;
    private static int levelIndex;
    private static int areaIndex;
    private static int spawnX;
    private static int spawnY;
    private static int spawnDirection;
    private static byte[] areaData;
    private static int areaWidth;
    private static int areaHeight;
    private static byte[] collisionMap;
    private static byte[] objectMap;
    private static byte[] eventMap;
    private static byte[][] areaLayers;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static byte[] visitedAreas;
    private static int[] panelSizes;
    public static final int[] baseStats;
    private static int statIndex;
    private static Actor selectedActor;
    private static int selectionX;
    private static int selectionY;
    private static final byte[] rankThresholds;
    private static final short[] itemPrices;
    private static final short[] itemValues;
    private static final byte[] itemTypes;
    private static int shopIndex;
    private static int shopScroll;
    private static int shopCount;
    /**
     * Rising thresholds, twelve entries starting at 0.
     */
    private static int[] experienceLevels;
    public static Random battleRandom;
    private static Actor[] heroes;
    private static int currentHero;
    private static boolean partyChanged;
    public static int partySize;
    private static String[] heroNames;
    private static int questIndex;
    private static int questStep;
    public static int questCount;
    private static int eventIndex;
    private static int eventStep;
    private static int eventTimer;
    private static int eventX;
    private static int eventY;
    private static int scriptPosition;
    private static int scriptLength;
    private static int scriptResult;
    private static int scriptFlags;
    private static byte[] scriptData;
    private static int connectionState;
    private static int packetType;
    private static int packetLength;
    private static int sendPosition;
    private static int receivePosition;
    private static int retryCount;
    private static byte[] localAddress;
    private static byte[] remoteAddress;
    private static boolean hosting;
    public static int linkStatus;
    public static String linkName;
    public static Object sendLock;
    public static Object receiveLock;
    public static Connection link;
    public static boolean linkActive;
    /**
     * Marked volatile, so a write made on one thread is seen by reads on other threads.
     */
    public static volatile byte[] incomingData;
    private static L2CAPConnectionNotifier notifier;
    private static int connectTimeout;

    static {
        int[] sineTable = {0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 120, 126, 131, 136,
                142, 147, 152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219, 222, 225,
                228, 231, 234, 236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255, 256};
        soundStates = new byte[4];
        soundPlayers = new Object[4];
        animFrames = new short[38][];
        animTimings = new byte[38][];
        frameRects = new int[236];
        spriteParts = new short[59][];
        spritePartData = new int[59][];
        spritePartCounts = new int[59];
        tileProperties = new int[165];
        mapLayers = new byte[33][];
        mapGrids = new byte[33][][];
        mapObjects = new byte[33][];
        mapTriggers = new byte[33][];
        // menuFirstItems and menuItemCounts are read together by index. For example, menu 3 starts
        // at item 7 and has 6 items.
        menuFirstItems = new int[]{1, 2, 1, 7, 8};
        menuItemCounts = new int[]{4, 2, 4, 6, 6};
        questStates = new int[30];
        cheatCodes = new String[]{"GATEKEEPER", "HIGHLANDER", "SELFPERFECT", "ASTRALWALK", "HARVEST", "HEREANDNOW"};
        cheatToggles = new boolean[2];
        cheatProgress = new int[6];
        // -1 means no cheat has taken effect yet. The cheat screen only shows once keyPressed has
        // stored a real index here and set the timer.
        activeCheat = -1;
        // Both layers are set to -1 in startApp before anything is painted, so their zero start
        // values are never used as screens.
        activeScreens = new int[2];
        frameColors = new int[][]{{6702097, 16768375, 5583616}};
        frameShadowColors = new int[][]{{5583616, 12294468, 6702097}};
        random = new Random();
        settingsItems = new int[]{0, 1};
        mainMenuItems = new int[]{11, 1, 2, 3, 10};
        pauseMenuItems = new int[]{6, 7, 2, 3, 4, 5};
        soundMenuItems = new int[]{40, 41, 43, 44};
        helpTextIds = new int[]{302, 303};
        inventoryItems = new int[8];
        inventoryCounts = new int[8];
        inventorySlots = new int[8][2];
        inventoryFlags = new int[8];
        phaseIdle = 0;
        phaseActive = 1;
        phaseFinished = 2;
        // phaseIdle, phaseActive and phaseFinished take the values 0, 1 and 2. phaseDelay is a
        // separate count.
        phaseDelay = 12;
        resourceNames = new String[]{"/a:10", "/a:20", "/a:21", "/a:5", "/a:2", "/a:3", "/a:4", "/a:1", "/a:22", "/a:11", "/a:9",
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
        lookupTable = new int[256];
        // -1 in both target indices means no target is chosen.
        targetIndex = -1;
        lastTargetIndex = -1;
        panelSizes = new int[]{64, 64, 128, 128};
        baseStats = new int[]{40, 50, 60, 50, 50, 30, 40, 50, 30};
        rankThresholds = new byte[]{0, 1, 2, 4, 12};
        itemPrices = new short[92];
        itemValues = new short[92];
        itemTypes = new byte[92];
        // Read as ascending totals. For example, 9900 is the value at index 2.
        experienceLevels = new int[]{0, 4950, 9900, 13050, 20700, 30150, 35550, 47700, 54450, 77400, 85950, 94950};
        battleRandom = new Random();
        localAddress = new byte[6];
        remoteAddress = new byte[6];
        sendLock = new Object();
        receiveLock = new Object();
        linkActive = false;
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
                activeScreens[layer] = -1;
            }
            // Layout is sized from the line height of the font that fontIndex(155) returns. For
            // example, a 20-pixel line gives 165/20 = 8 lines, which is capped at 6. The padding
            // is then (165 - 120)/3 = 15 and menuTop is 4 + 15 + 105 = 124.
            int rowHeight = lineHeight(fontIndex(155));
            visibleLines = min(visibleLines = 165 / rowHeight, 6);
            menuPadding = (165 - visibleLines * rowHeight) / 3;
            menuTop = 4 + menuPadding + 105;
            new Actor();
            // Style 1 makes paint draw the white splash with logos and progress bar, not the
            // framed text box of style 0.
            loadingStyle = 1;
            // The strings and resource setup must come before the queued loads and before the
            // canvas starts. Paint's cheat screen and loading text read texts.
            loadStrings(null);
            initResources();
            // queue the resources needed before the first screen is shown
            queueLoad(1);
            queueLoad(327835);
            queueLoad(393236);
            queueLoad(393237);
            queueLoad(393236);
            queueLoad(393237);
            queueLoad(393238);
            queueLoad(65537);
            queueLoad(65543);
            queueLoad(524296);
            queueLoad(524297);
            queueLoad(786554);
            queueLoad(786555);
            queueLoad(262228);
            queueLoad(262229);
            queueLoad(196669);
            queueLoad(786584);
            queueLoad(262258);
            queueLoad(2);
            // The canvas is made current before start so that painting and key events reach it
            // from the first frame.
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.resume();
    }

    public void pauseApp() {
        if (canvas != null) {
            // pause is called on the class, not on the canvas object, so whatever it changes is
            // static in GameCanvas.
            GameCanvas.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    // A running cheat message overrides the current screen.
    private static int currentScreen() {
        if (cheatMessageTimer > 0) {
            return 3;
        }
        return screenMode;
    }

    public static void paint(Graphics graphics) {
        switch (currentScreen()) {
            case 1: {
                Graphics g = graphics;
                // Scales progress to the bar's 210 pixels, counting the item now loading. For
                // example, loadedCount 4 of loadTotal 10 gives 5*210/10 = 105. A zero total gives
                // 0, which avoids a divide by zero.
                int progress = loadTotal > 0 ? (loadedCount + 1) * 210 / loadTotal : 0;
                if (loadingStyle == 0) {
                    fillRect(g, 0, 0, 240, 320, 0);
                    int font;
                    int rowHeight = lineHeight(font = fontIndex(155));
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
                    drawFrame(g, 8, boxY, 224, boxHeight, false);
                    boxY += 16;
                    if (loadingLines != null) {
                        g.setColor(12294468);
                        for (int line = 0; line < loadingLines.length; line++) {
                            drawText(font, g, loadingLines[line], 120, boxY, 17);
                            boxY += rowHeight;
                        }
                    }
                    int barImage = imageIndex(18);
                    // The bar image is centered across the screen and centered vertically in the
                    // row below the last text line.
                    drawProgressBar(g, (240 - imageWidth(barImage)) / 2, boxY + (rowHeight - imageHeight(barImage)) / 2, 210, progress);
                } else if (loadingStyle == 1) {
                    fillRect(g, 0, 0, 240, 320, 16777215);
                    int logo = imageIndex(0);
                    int subLogo = imageIndex(3);
                    int tagline = imageIndex(2);
                    int logoBottom = (320 + imageHeight(logo)) / 2;
                    int logoX = (240 - imageWidth(logo)) / 2;
                    // The tagline's bottom sits halfway between the logo's bottom and y 293. It is
                    // pulled up if needed so that it stays at least one tagline height above 293.
                    // The logo is lifted if it would overlap the tagline.
                    int taglineY = min((logoBottom + 293) / 2, 293 - imageHeight(tagline));
                    int logoY = min(logoBottom, taglineY - imageHeight(tagline));
                    // The splash builds up in steps as splashTicks grows: tagline at 8, second
                    // logo at 16, progress bar at 24. The main logo is always drawn.
                    if (splashTicks >= 8) {
                        drawImage(tagline, g, logoX + 55, taglineY, 36);
                    }
                    if (splashTicks >= 16) {
                        drawImage(subLogo, g, logoX + imageWidth(logo), taglineY, 24);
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
                        g.fillRect(15, 299, filled + 1, 6);
                        g.setColor(emptyColor);
                        g.fillRect(filled + 15 + 1, 299, 210 - filled, 6);
                    }
                }
                // Both the loading screen and the layered screens draw the transition overlay
                // last. The cheat screen skips it.
                drawTransition(g);
                return;
            }
            case 2: {
                Graphics g = graphics;
                for (int layer = 0; layer < 2; layer++) {
                    if (activeScreens[layer] != -1) {
                        paintScreen(activeScreens[layer], g);
                    }
                }
                drawTransition(g);
                return;
            }
            case 3: {
                Graphics g = graphics;
                // The timer runs down here, in paint, not on a clock. How long the message lasts
                // therefore depends on how often the canvas repaints.
                cheatMessageTimer -= 83;
                fillRect(g, 0, 0, 240, 320, 0);
                int cheat = activeCheat;
                // Text ids 8 to 13 follow the order of cheatCodes, so cheat index n shows texts[8
                // + n].
                StringBuffer message = new StringBuffer((new String[]{texts[8], texts[9], texts[10], texts[11], texts[12], texts[13]})[cheat]);
                // Only the two toggle codes get a state word added. texts[14] is used when the
                // toggle is now on and texts[15] when it is off.
                if (activeCheat < 2) {
                    StringBuffer withSpace = message.append(' ');
                    int stateText = cheatToggles[activeCheat] ? 14 : 15;
                    withSpace.append(texts[stateText]);
                }
                g.setColor(16777215);
                drawText(fontIndex(155), g, message.toString(), 120, 160, 65);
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
                        // when gameMode is 1 and gamePhase is 0. Otherwise they are dropped
                        // without a message.
                        if (cheat < 2) {
                            cheatToggles[cheat] = !cheatToggles[cheat];
                            handled = true;
                        } else if (gameMode == 1 && gamePhase == 0) {
                            if (cheat == 3) {
                                applyWalkCheat();
                                handled = true;
                            } else if (cheat == 2) {
                                heroes[currentHero].applyPerfectCheat();
                                handled = true;
                            } else if (cheat == 4) {
                                applyHarvestCheat();
                                handled = true;
                            } else if (cheat == 5) {
                                heroes[currentHero].applyInstantCheat();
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
            if (inputLockTimer <= 0) {
                int layer = 2;
                do {
                    if (--layer < 0) {
                        return;
                    }
                } while (activeScreens[layer] == -1);
                screenKeyPressed(activeScreens[layer], key);
            }
        }
    }
}
