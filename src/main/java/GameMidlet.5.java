/*
 * Builds the game's menus and dialogs and draws each kind of window, along with the small integer
 * and random helpers they share. Windows live in eight slots held in parallel static arrays:
 * windowTypes marks a slot in use, and windowResults, windowChildren and windowSoftKeys hold each
 * slot's result, child and keys. The show and build methods claim a slot, attach a menu, text or
 * table to it, and set its soft keys and action. drawWindow then switches on the slot's type and
 * draws one of five kinds of screen: the scrolling game view with its status display, a frame that
 * draws its child window, a text box, a scroller, or a two-way character choice. All state is
 * static, so these methods share one set of windows, camera and menu selections.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private static Image[] images = new Image[84];
    private static String[] texts = null;
    private static final byte[][][] levelData;
    private static int[] dataOffsets;
    private static int[] dataLengths;
    private static final int[] dataIndices;
    private static int dataIndex;
    public static int progress;
    private static int optionsMode;
    private static int loadStep;
    private static int loadTotal;
    private static int loadTarget;
    private static final String[] resourceNames;
    private static final boolean[] resourceFlags;
    private static int menuAnimation;
    private static int keyRepeatTimer;
    private static int scrollOffset;
    /**
     * While positive, the game view is shaken by -12 + shakeTimer * 11 % 24 pixels on both axes;
     * for example, shakeTimer 3 gives -12 + 33 % 24 = -3.
     */
    public static int shakeTimer;
    private static final int[] mainMenuIds;
    private static final int[] gameMenuIds;
    private static final int[] optionIds;
    private static int gameMenu;
    private static int gameMenuSelection;
    private static int mainMenu;
    private static int mainMenuSelection;
    private static String messageText;
    /**
     * Holds the kind of window in each of the eight slots. 0 marks a free slot, which openWindow
     * claims and closeWindow releases, and drawWindow draws kinds 1 to 5.
     */
    private static final int[] windowTypes;
    private static int[] windowResults;
    /**
     * Holds the soft key ids as [slot][0] and [slot][1], with -1 meaning none; slot 0 is drawn
     * with anchor 4 (LEFT) and slot 1 with anchor 8 (RIGHT), and only in kind-2 windows.
     */
    private static int[][] windowSoftKeys;
    /**
     * Holds each slot's child window, or -1 if it has none; a kind-2 window draws its child inside
     * itself and closes it along with itself.
     */
    private static int[] windowChildren;
    private static String windowTitle;
    private static int titleIcon;
    private static int titleStyle;
    private static boolean showHeader;
    private static boolean drawBackground;
    private static String[] scrollLines;
    private static int[] scrollLineOffsets;
    private static int scrollTop;
    private static int scrollPosition;
    private static String[] pageTitles;
    private static int pageIndex;
    private static int textScroll;
    private static int textStart;
    private static boolean showScrollBar;
    private static int textColor;
    private static int tileImage;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Holds the tiles row by row, mapWidth per row. A positive byte is a tile index plus one, a
     * negative byte is minus one more than a slot in animatedTiles, and 0 draws nothing.
     */
    private static byte[] mapTiles;
    private static int[] animatedTiles;
    private static int textWidth;
    private static int textHeight;
    private static int textOffset;
    private static int fadeInState;
    private static int fadeOutState;
    private static int fadeDuration;
    private static int choiceIndex;
    private static int choiceFrame;
    private static int choiceState;
    private static int choiceTimer;
    private static int settingIndex;
    private static int soundSetting;
    private static int vibrationSetting;
    private static boolean extraSetting;
    private static String[] settingNames;
    private static Unit[] units;
    private static int unitCount;
    public static Unit target;
    private static int cameraX;
    private static int cameraY;
    private static int backdropImage;
    private static int backdropLength;
    private static byte[] backdropTiles;
    /**
     * The rain uses 92 drops, each with a position in rainX and rainY and a length taken from
     * rainLengths through rainLengthIndex.
     */
    private static final byte[] rainLengths;
    private static final short[] rainX;
    private static final short[] rainY;
    private static final byte[] rainLengthIndex;
    private static int weather;
    private static int flashTimer;
    private static Unit[] players;
    private static int currentPlayer;
    public static int playMode;
    private static int alertTimer;

    /**
     * Both the items and their ids come from mainMenuIds, paired with the five labels by position.
     */
    private static void showMainMenu(int action) {
        String[] labels = {texts[21], texts[22], texts[23], texts[24], texts[25]};
        int count = labels.length;
        // without progress the entry with id 1 is hidden
        if (progress == 0) {
            count--;
        }
        String[] items = new String[count];
        int[] ids = new int[count];
        // The loop walks the labels from the end and fills items from the end, so the remaining
        // count is always the next free index. The reduced count only lines up if exactly one id
        // is 1; for example, with progress 0 the four kept entries land at indices 3 down to 0.
        int source = labels.length;
        while (--source >= 0) {
            if (progress == 0 && mainMenuIds[source] == 1) {
                continue;
            }
            count--;
            items[count] = labels[source];
            ids[count] = mainMenuIds[source];
        }
        // setMenuItems and selectMenuItem name no menu, so they are called right after createMenu
        // and before attachContent.
        int window = openStyledWindow(12);
        mainMenu = createMenu(12);
        setMenuItems(items, ids);
        selectMenuItem(mainMenuSelection);
        attachContent(window, mainMenu);
        setSoftKey(window, 1, 11);
        setWindowAction(window, action);
    }

    private static void showGameMenu(int action) {
        // All six labels are shown, paired with gameMenuIds by position, so that array needs six
        // entries.
        String[] labels = {texts[26], texts[27], texts[23], texts[24], texts[28], texts[29]};
        int window = openStyledWindow(2);
        gameMenu = createMenu(2);
        setMenuItems(labels, gameMenuIds);
        selectMenuItem(gameMenuSelection);
        attachContent(window, gameMenu);
        setSoftKey(window, 1, 5);
        setWindowAction(window, action);
    }

    /**
     * Returns texts[30] when the value is 0 and texts[31] for any other value, including
     * negatives.
     */
    private static String onOffText(int value) {
        if (value == 0) {
            return texts[30];
        }
        return texts[31];
    }

    /**
     * Only sets the items, in the same backward fill as the main menu. It opens no window, so it
     * can rebuild the labels after a setting changes.
     */
    private static void buildOptionsMenu() {
        String[] labels = new String[4];
        labels[0] = labelValue(texts[32], onOffText(soundSetting));
        labels[1] = labelValue(texts[33], onOffText(vibrationSetting));
        labels[2] = labelValue(texts[34], texts[extraSetting ? 35 : 36]);
        labels[3] = labelValue(texts[37], settingNames[settingIndex]);
        int count = labels.length;
        // in this mode the entries with ids 40 and 44 are hidden
        boolean reduced = optionsMode == 1;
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
        setMenuItems(items, ids);
    }

    private static void showMessage(int action) {
        int window = openStyledWindow(22);
        showHeader = false;
        attachContent(window, createTextContent(messageText));
        // The continue key goes in soft key slot 0, which is drawn at the left.
        setSoftKey(window, 0, 14);
        setWindowAction(window, 1);
    }

    private static void showText(int style, String text, int action) {
        int window = openStyledWindow(style);
        showHeader = false;
        attachContent(window, createTextContent(text));
        setSoftKey(window, 1, 19);
        setWindowAction(window, 1);
    }

    private static void showQuestion(int style, String title, String text, int action) {
        int window = openTitledWindow(style, title, 2);
        // The logo header is shown only when there is no title, so a titled question is not drawn
        // beneath the logo as well.
        showHeader = title == null;
        // The table has no key column and a single row holding the question text.
        attachContent(window, createTableContent((String[]) null, new String[]{text}, 1));
        setSoftKey(window, 0, 16);
        setSoftKey(window, 1, 17);
        setWindowAction(window, action);
    }

    private static void showControls(int style, int option) {
        int window = openTitledWindow(style, texts[44], 2);
        showHeader = false;
        String[] keys = {texts[45], texts[46], texts[47], texts[48]};
        // Each key label in keys is paired by position with its formatted action text, giving four
        // rows.
        String[] actions = {formatText(texts[49]), formatText(texts[50]), formatText(texts[51]), formatText(texts[52])};
        attachContent(window, createTableContent(keys, actions, 4));
        setSoftKey(window, 1, 11);
        setWindowAction(window, 1);
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is moved up by size. For
     * example, -3 % 8 = -3 becomes 5. size must be positive; the result is then in 0 to size - 1.
     */
    public static int wrap(int value, int lower, int size) {
        int result;
        if ((result = 0 + value % size) >= 0) {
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
                windowResults[slot] = -1;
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
            if (windowChildren[window] != -1) {
                closeWindow(windowChildren[window]);
                windowChildren[window] = -1;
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
                    int camX = cameraX;
                    int camY = cameraY;
                    // backdrop scrolls at a quarter of the camera speed
                    int backdropX = camX / 4 + shakeX;
                    if (backdropImage != -1) {
                        int backdrop = image(4 + backdropImage);
                        int stripHeight = imageHeight(backdrop);
                        int stripWidth = imageWidth(backdrop) / 5;
                        int strip = backdropX / stripWidth;
                        int stripX = 0 + strip * stripWidth - backdropX;
                        while (stripX < 240) {
                            strip %= backdropLength;
                            // 50 is the top of the 240 by 220 play area used throughout this case.
                            drawRegion(backdrop, graphics, backdropTiles[strip++] * stripWidth, 0, stripWidth, stripHeight, stripX, 50 - shakeY, 20);
                            stripX += stripWidth;
                        }
                    }
                    int viewY = camY + shakeY;
                    int viewX = camX + shakeX;
                    int tileW = tileWidth(tileImage);
                    int tileH = tileHeight(tileImage);
                    // Only tiles that meet the view are visited, clamped to the map. For example,
                    // with tileW 16 and viewX 40, columns run from 40 / 16 = 2 to 279 / 16 = 17.
                    int firstCol = max(viewX / tileW, 0);
                    int lastCol = min((viewX + 240 - 1) / tileW, mapWidth - 1);
                    int firstRow = max(viewY / tileH, 0);
                    int lastRow = min((viewY + 220 - 1) / tileH, mapHeight - 1);
                    // Drawing starts at the partly hidden first row, so it can begin above y 50.
                    int rowY = 50 + (firstRow * tileH - viewY);
                    for (int row = firstRow; row <= lastRow; row++) {
                        int cellX = 0 + (firstCol * tileW - viewX);
                        int cell = row * mapWidth + firstCol;
                        for (int col = firstCol; col <= lastCol; col++) {
                            byte tile;
                            // positive tiles are drawn directly, negative ones refer to animated tiles
                            if ((tile = mapTiles[cell]) > 0) {
                                drawTile(tileImage, graphics, tile - 1, cellX, rowY);
                            } else if (tile < 0) {
                                drawTile(tileImage, graphics, animatedTiles[-tile - 1] - 1, cellX, rowY);
                            }
                            cell++;
                            cellX += tileW;
                        }
                        rowY += tileH;
                    }
                    // From here until the matching translate, units and rain are drawn in world
                    // coordinates shifted by the shake. The two translates add to zero, so a
                    // change to one must be mirrored in the other.
                    graphics.translate(0 - camX - shakeX, 50 - camY - shakeY);
                    // The units are created on first draw, if nothing else created them earlier.
                    if (units == null) {
                        createUnits();
                    }
                    int index = unitCount;
                    while (--index >= 0) {
                        units[index].draw(graphics);
                    }
                    if (weather == 1) {
                        graphics.setColor(9803157);
                        int drop = 92;
                        while (--drop >= 0) {
                            // Each drop is a line that slants left by half of its length as it
                            // falls.
                            graphics.drawLine(rainX[drop], rainY[drop], rainX[drop] - rainLengths[rainLengthIndex[drop]] / 2, rainY[drop] + rainLengths[rainLengthIndex[drop]]);
                        }
                        // On even, positive flashTimer ticks the whole view is filled with white
                        // (0xFFFFFF). cameraX and cameraY are used because the graphics are still
                        // in world coordinates here.
                        if (playMode == 1 && flashTimer > 0 && flashTimer % 2 == 0) {
                            fillArea(graphics, cameraX, cameraY, 240, 220, 16777215);
                        }
                    }
                    graphics.translate(camX + 0 + shakeX, camY - 50 + shakeY);
                    if (playMode == 1) {
                        Unit player;
                        if ((player = players[currentPlayer]) != null) {
                            int level = player.level;
                            int health = player.health;
                            int energy = player.energy;
                            int maxHealth = player.maxHealth();
                            int maxEnergy = player.maxEnergy();
                            int panel = image(12);
                            // The top half of the panel image is the player's frame; the bottom
                            // half is used for the enemy below.
                            drawRegion(panel, graphics, 0, 0, imageWidth(panel), imageHeight(panel) / 2, 2, 54, 20);
                            int bars = image(13);
                            int barWidth = imageWidth(bars);
                            // The bars image has four rows: 0 is the health background, 1 the
                            // energy background, 2 the health fill and 3 the energy fill.
                            int barHeight = imageHeight(bars) / 4;
                            // The fill fraction is scaled to 256 before lerp; for example, 30 of
                            // 120 health gives 7680 / 120 = 64. maxHealth and maxEnergy must be
                            // nonzero.
                            int healthWidth = lerp(0, barWidth, (health << 8) / maxHealth);
                            int energyWidth = lerp(0, barWidth, (energy << 8) / maxEnergy);
                            drawRegion(bars, graphics, 0, 0, barWidth, barHeight, 31, 65, 20);
                            drawRegion(bars, graphics, 0, barHeight * 2, healthWidth, barHeight, 31, 65, 20);
                            drawRegion(bars, graphics, 0, barHeight, barWidth, barHeight, 31, 69, 20);
                            drawRegion(bars, graphics, 0, barHeight * 3, energyWidth, barHeight, 31, 69, 20);
                            drawNumber(graphics, level, 20, 69);
                            int position = player.progress;
                            int progressStart = player.progressStart();
                            int progressEnd = player.progressEnd();
                            // The progress bar is centred on the width of image 18 and given the
                            // player's position relative to the range start.
                            drawProgressBar(graphics, (240 - imageWidth(image(18))) / 2, 52, progressEnd - progressStart, position - progressStart);
                            int status = player.statusIcon();
                            int icons = image(17);
                            int iconWidth = imageWidth(icons) / 10;
                            // status -1 means no icon. Anchor 17 is HCENTER | TOP, so a present
                            // icon is centred at x 120.
                            if (status > -1) {
                                drawRegion(icons, graphics, iconWidth * status, 0, iconWidth, imageHeight(icons), 120, 61, 17);
                            }
                            if (progress > 0 && player.needsHint()) {
                                int hintFont = font(155);
                                // For example, waitTicks 30 gives 1 + 30 / 12 = 3 turns.
                                int turns = max(0, 1 + player.waitTicks / 12);
                                String[] lines = split(wrapText(labelValue(texts[79], Integer.toString(turns)), hintFont, 192), '\n');
                                int lineHeight = fontHeight(hintFont);
                                // The hint panel is 16 pixels of padding above and below the
                                // lines, centred vertically in the 220-pixel view.
                                int hintHeight = 32 + lines.length * lineHeight;
                                int hintY = 50 + (220 - hintHeight) / 2;
                                drawPanel(graphics, 8, hintY, 224, hintHeight, false);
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
                            if (player.isStunned()) {
                                drawRegion(icons, graphics, iconWidth * 3, 0, iconWidth, imageHeight(icons), 16, 254, 36);
                                iconX = 16 + (iconWidth + 16);
                            }
                            if (player.isShielded()) {
                                drawRegion(icons, graphics, iconWidth << 2, 0, iconWidth, imageHeight(icons), iconX, 254, 36);
                                iconX += iconWidth + 16;
                            }
                            if (player.isBoosted()) {
                                drawRegion(icons, graphics, iconWidth * 9, 0, iconWidth, imageHeight(icons), iconX, 254, 36);
                            }
                        }
                        if (GameMidlet.target != null) {
                            Unit enemy = GameMidlet.target;
                            int enemyLevel = enemy.displayLevel();
                            int enemyHealth = GameMidlet.target.health;
                            int enemyMaxHealth = enemy.totalHealth();
                            int panel = image(12);
                            int panelWidth = imageWidth(panel);
                            int panelHalf = imageHeight(panel) / 2;
                            drawRegion(panel, graphics, 0, panelHalf, panelWidth, panelHalf, 238 - panelWidth, 54, 20);
                            int bars = image(14);
                            int barWidth = imageWidth(bars);
                            int barHeight = imageHeight(bars) / 6;
                            // the health bar is split into up to five layered segments
                            int segments = clamp(1 + (enemyMaxHealth - 1) / 100, 1, 5);
                            int perSegment = enemyMaxHealth / segments;
                            int segment = clamp((enemyHealth - 1) / perSegment, 0, segments - 1);
                            int filled;
                            // The filled part is drawn from the next row up (segment + 1), and the
                            // rest of the bar from the current segment's row, so each layer shows
                            // the one below it as health drops. The bars image has six rows.
                            if ((filled = enemyHealth == 0 ? 0 : (enemyHealth - 1) % perSegment * barWidth / perSegment) > 0) {
                                drawRegion(bars, graphics, 0, (segment + 1) * barHeight, filled, barHeight, 238 - barWidth - 29, 65, 20);
                            }
                            if (barWidth - filled > 0) {
                                drawRegion(bars, graphics, filled, segment * barHeight, barWidth - filled, barHeight, 238 - barWidth - 29 + filled, 65, 20);
                            }
                            // Anchor 24 on the enemy panel means TOP | RIGHT, so the panel hugs x
                            // 238.
                            drawNumber(graphics, enemyLevel, 220, 69);
                        }
                        if (alertTimer > 0) {
                            int alert = image(15);
                            int alertWidth = imageWidth(alert) / 2;
                            // The two frames alternate every 2 ticks: timer 5 shows frame 0 (5 / 2
                            // % 2) and timer 6 shows frame 1.
                            drawRegion(alert, graphics, alertWidth * (alertTimer / 2 % 2), 0, alertWidth, imageHeight(alert), 230, 100, 24);
                        }
                    }
                    // The two halves of image 19 are drawn at the top and the bottom of the
                    // 320-pixel screen, over everything else in the view.
                    int border = image(19);
                    int borderWidth = imageWidth(border);
                    int borderHeight = imageHeight(border) / 2;
                    drawRegion(border, graphics, 0, 0, borderWidth, borderHeight, 0, 0, 20);
                    drawRegion(border, graphics, 0, borderHeight, borderWidth, borderHeight, 0, 320 - borderHeight, 20);
                    return;
                }
            case 2:
                {
                    if (drawBackground) {
                        int ground = image(7);
                        int groundWidth = imageWidth(ground);
                        int groundY = 320 - imageHeight(ground);
                        fillArea(graphics, 0, 0, 240, groundY, 0);
                        // Starting one image width to the left means any scrollOffset from 0 up to
                        // the image width leaves no gap at the left edge.
                        int groundX = scrollOffset - groundWidth;
                        while (groundX < 240) {
                            drawImage(ground, graphics, groundX, groundY, 20);
                            groundX += groundWidth;
                        }
                    }
                    if (showHeader || isFlagSet(1)) {
                        drawImage(image(1), graphics, 120, 4, 17);
                    }
                    if (GameMidlet.titleStyle == 1) {
                        String[] lines = {GameMidlet.windowTitle};
                        int lineY = 4;
                        int titleFont = font(155);
                        drawPanel(graphics, 8, 4, 224, textBoxHeight(lines.length), false);
                        graphics.setColor(12294468);
                        lineY += 16;
                        for (int line = 0; line < lines.length; line++) {
                            drawString(titleFont, graphics, lines[line], 120, lineY, 17);
                            lineY += fontHeight(titleFont);
                        }
                    }
                    // The child is drawn after the frame and the title, so it appears on top of
                    // them, and it is drawn before the soft keys.
                    if (windowChildren[window] != -1) {
                        drawWindow(windowChildren[window], graphics);
                    }
                    if (!softKeysHidden()) {
                        if (windowSoftKeys[window][0] != -1) {
                            drawSoftKey(graphics, windowSoftKeys[window][0], 4);
                        }
                        if (windowSoftKeys[window][1] != -1) {
                            drawSoftKey(graphics, windowSoftKeys[window][1], 8);
                        }
                    }
                    return;
                }
            case 3:
                {
                    int textFont = font(155);
                    int headerHeight = titleHeight();
                    boolean paged = pageTitles != null && pageTitles.length > 1;
                    int pagerHeight = paged ? fontHeight(textFont) : 0;
                    // The 32 is 16 pixels of padding above and below the header, the pager and the
                    // text; the box is then centred in the content area.
                    int boxHeight = headerHeight + pagerHeight + textHeight + 32;
                    int boxY = contentTop() + (contentHeight() - boxHeight) / 2;
                    int lineY = boxY + 16;
                    drawFrame(graphics, 8, boxY, 224, boxHeight);
                    if (headerHeight > 0) {
                        if (GameMidlet.titleStyle == 2) {
                            drawTitle(graphics, new String[]{GameMidlet.windowTitle}, lineY);
                        } else if (GameMidlet.titleStyle == 3) {
                            int icon = GameMidlet.titleIcon;
                            int iconImage = image(16);
                            int iconWidth = imageWidth(iconImage) / 9;
                            // icons from 10 on come from the second icon strip
                            if (icon >= 10) {
                                icon -= 10;
                                iconImage = image(17);
                                iconWidth = imageWidth(iconImage) / 10;
                            }
                            int iconX = (240 - iconWidth) / 2;
                            drawRegion(iconImage, graphics, iconWidth * icon, 0, iconWidth, imageHeight(iconImage), iconX, lineY, 20);
                            int iconBottom = lineY + imageHeight(iconImage);
                            int brackets = image(9);
                            int bracketWidth = imageWidth(brackets) / 2;
                            int bracketHeight = imageHeight(brackets);
                            int middle = (iconBottom + lineY) / 2;
                            // The left half of the bracket image is anchored RIGHT | VCENTER at
                            // the icon's left edge, and the right half LEFT | VCENTER at its right
                            // edge, framing the icon.
                            drawRegion(brackets, graphics, 0, 0, bracketWidth, bracketHeight, iconX, middle, 10);
                            drawRegion(brackets, graphics, bracketWidth, 0, bracketWidth, bracketHeight, iconX + iconWidth, middle, 6);
                            int separatorY = iconBottom + fontHeight(font(155)) / 4;
                            drawLine(graphics, 24, separatorY, 216, separatorY, 5257737);
                        }
                        lineY += headerHeight;
                    }
                    if (paged) {
                        int arrowWidth = tileWidth(spriteSet(22));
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
                        drawArrow(0, graphics, pagerX, lineY + fontHeight(textFont) / 2, 6);
                        pagerX += arrowWidth;
                        drawString(textFont, graphics, counter, pagerX, lineY, 20);
                        drawArrow(1, graphics, pagerX + counterWidth, lineY + fontHeight(textFont) / 2, 6);
                        lineY += pagerHeight;
                    }
                    if (isFlagSet(1)) {
                        // While flag 1 is set, the text colour pulses toward black.
                        graphics.setColor(blendColor(textColor, 0, pulse()));
                    } else {
                        graphics.setColor(textColor);
                    }
                    // drawText reads textOffset, so it must be set from textStart before each
                    // draw.
                    textOffset = GameMidlet.textStart;
                    drawText(graphics, 24, lineY, menuAnimation == 0);
                    if (showScrollBar) {
                        // The scroll bar sits 3 pixels right of the text and shows the visible
                        // line range textScroll to textScroll + visibleLines() out of lineCount().
                        drawScrollBar(graphics, 24 + textWidth + 3, lineY, textHeight, textScroll, textScroll + visibleLines(), lineCount());
                    }
                    drawOverlay(graphics);
                    if (menuAnimation == 0 && paged) {
                        drawSoftKey(graphics, 14, 4);
                    }
                    return;
                }
            case 4:
                {
                    // The position carries 8 fractional bits per line and wraps over the whole
                    // list; with 3 lines the range is 768, and -10 becomes 758.
                    drawScroller(graphics, scrollLines, scrollTop, scrollViewHeight(), wrap(scrollPosition, 0, scrollLineOffsets.length << 8));
                    drawOverlay(graphics);
                    if (menuAnimation == 0) {
                        drawSoftKey(graphics, 18, 4);
                    }
                    return;
                }
            case 5:
                {
                    int textFont = font(155);
                    int headerHeight = titleHeight();
                    int boxHeight = contentHeight();
                    int boxY = contentTop();
                    drawFrame(graphics, 8, boxY, 224, boxHeight);
                    if (headerHeight > 0) {
                        drawTitle(graphics, new String[]{GameMidlet.windowTitle}, boxY + 16);
                    }
                    int doors = image(11);
                    int doorWidth = imageWidth(doors) / 2;
                    int doorHeight = imageHeight(doors);
                    int stage = image(10);
                    int lineHeight = fontHeight(textFont);
                    // The height left after the title, the doors, one text line and 32 of padding
                    // is split into three equal spaces.
                    int spacing = (boxHeight - headerHeight - doorHeight - lineHeight - 32) / 3;
                    int labelY = boxY + (boxHeight - 16 - spacing - lineHeight);
                    String[] names = {texts[200], texts[201]};
                    // 0..256 while the doors open or close, 0 otherwise
                    int fade = choiceState == fadeInState ? (choiceTimer << 8) / fadeDuration : choiceState == fadeOutState ? (fadeDuration - choiceTimer << 8) / fadeDuration : 0;
                    // choiceIndex selects one of the two names and, below, the matching sprite 122
                    // + choiceIndex and animation 84 + choiceIndex, so it must be 0 or 1.
                    String name = names[choiceIndex];
                    int color = blendColor(12294468, 0, fade);
                    graphics.setColor(color);
                    int nameFont = font(155);
                    drawString(nameFont, graphics, name, 120, labelY, 17);
                    int nameWidth = stringWidth(nameFont, new StringBuffer().append(name).append("  ").toString());
                    int arrowY = labelY + fontHeight(nameFont) / 2;
                    drawArrow(0, graphics, 120 - nameWidth / 2, arrowY, 10);
                    drawArrow(1, graphics, 120 + nameWidth / 2, arrowY, 6);
                    int stageY = labelY - spacing;
                    drawImage(stage, graphics, 120, stageY, 33);
                    int figureY = stageY - imageHeight(stage) / 2;
                    drawSpriteFrame(loadSprite(61), graphics, 0, 120, figureY, 3);
                    drawSpriteFrameTransformed(characterSprite(122 + choiceIndex), graphics, frameAt(animationFor(84 + choiceIndex), 0, choiceFrame), 120, figureY, 33, 0);
                    int doorY = stageY - doorHeight;
                    int halfStage = imageWidth(stage) / 2;
                    // The left door's right edge sits at 120 + doorOffset and the right door's
                    // left edge at 120 - doorOffset, so the doors move as mirror images around the
                    // centre line as fade changes.
                    int doorOffset = lerp(-halfStage, halfStage, fade);
                    drawRegion(doors, graphics, 0, 0, doorWidth, doorHeight, doorOffset + 120, doorY, 24);
                    drawRegion(doors, graphics, doorWidth, 0, doorWidth, doorHeight, 120 - doorOffset, doorY, 20);
                    graphics.setColor(0);
                    // Each black cover runs from the frame's inner edge at x 24 to the outer edge
                    // of its door: 24 + coverWidth equals the left door's left edge. This hides
                    // any part of a door that slides outside the box.
                    int coverWidth = doorOffset + 120 - doorWidth - 8 - 16;
                    graphics.fillRect(24, doorY, coverWidth, doorHeight);
                    graphics.fillRect(120 - doorOffset + doorWidth, doorY, coverWidth, doorHeight);
                    drawOverlay(graphics);
                    // The continue key is shown only while the choice is at rest, not during the
                    // door animation.
                    if (choiceState == 0) {
                        drawSoftKey(graphics, 14, 4);
                    }
                    break;
                }
            default:
                break;
        }
    }
}
