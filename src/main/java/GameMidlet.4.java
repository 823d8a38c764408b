/*
 * Runs the menu and screen flow of a MIDlet game on a 240x320 display, with timed transitions
 * between pages and the drawing of framed panels, lists, scroll bars and command icons. Navigation
 * takes two steps. A handler calls queueScreen, which starts an outgoing transition and records a
 * destination. tick counts that transition down once per frame; when it ends, tick calls
 * handleCommand with id 29, whose branch for that destination builds the next page and shows it
 * through enterState with an incoming transition. Choices made on a page come back to
 * handleCommand as the page id plus an action code. The drawing helpers read the shared transition
 * fields through getProgress to scale, fade or cover content while a transition runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    /**
     * Used on the exit path of the id-7 handler, which calls destroyApp(false) on it and then
     * passes it to WRAPPER.exitApp, so it must be set before that path can run.
     */
    private static GameMidlet instance;
    /**
     * Text looked up by fixed position (indexes 16 to 70 appear here). It starts null, so the page
     * builders that read it need loadStrings to have run first.
     */
    private static String[] strings = null;
    /**
     * When greater than zero, the id-12, id-14 and id-29/215 branches take their connected path.
     * The id-27 branch sets it back to 0 as it closes the connection.
     */
    public static int mode;
    public static int actorScore;
    public static int connectionCount;
    /**
     * Set true just before the code-1 background task starts for screen 308, and false before the
     * code-3 task for screen 309.
     */
    public static boolean hostMode;
    /**
     * Cleared by every page builder that calls openPage, allocTextPage or showEndMenu-style setup.
     * contentTop and contentHeight read it to choose between the listTop region and the header or
     * default region.
     */
    private static boolean active;
    private static boolean gameOver;
    private static int mode2;
    /**
     * leftKeyCount and playerSlot only hold 0 or 1. Action 40 and action 41 flip them with (x + 1)
     * % 2, and the id-1 handler sets both together.
     */
    private static int leftKeyCount;
    private static int playerSlot;
    /**
     * Flipped by action 43 on the settings page, which also rebuilds the info menu and vibrates
     * for 100.
     */
    private static boolean autoPlay;
    private static int bestScore;
    private static int energy;
    private static int animFrame2;
    private static int listIndex;
    private static int menuIndex;
    private static int hintIndex;
    /**
     * Takes the clamped list position whenever the id-2 page reports an action, before that action
     * is dispatched.
     */
    private static int missCount;
    private static int currentStage;
    private static String pendingText;
    private static int[][] borderColors;                       // side edge colours for menu panels
    private static int[][] fillColors;                         // top/bottom edge colours for menu panels
    private static Participant[] actorPanels;
    public static Participant[] localPeers;                    // aliases actorPanels
    private static int activeSide;                             // index of the active entry in actorPanels
    private static int cooldown2;
    private static int listTop;
    private static int animStep;                               // duration of the current transition
    private static int fadeLevel;                              // transition direction (0=in, 1=out)
    private static int slotCount;                              // transition style id
    private static int pendingScreen;                          // next screen id to load
    private static int pendingArg;                             // argument for the pending screen
    private static int cooldown;                               // frames left in the active transition
    /**
     * Two page slots, and -1 marks a slot as empty. tick updates both slots each frame. contentTop
     * and contentHeight look only at slot 0.
     */
    private static int[] pendingIds;
    private static int viewState;
    private static short[][] frames = new short[84][];
    /**
     * -1 means there is no progress to protect. The id-2 "new game" action asks for confirmation
     * (screen 229) unless it is -1, and the id-16 confirm path sets it to -1 before resetProgress
     * and newGame.
     */
    private static int dirtyFlags;
    /**
     * Values for the two-entry list built at screen 229.
     */
    private static final int[] constants;
    /**
     * Indexed by the page held in pendingIds[0]. Kind 2 gives that page its own content region in
     * contentTop and contentHeight.
     */
    private static final int[] itemKinds;
    /**
     * Indexed by frame-set id. drawTransition reads entry mt + 0 as the tile width used to step
     * the wave strip across the screen.
     */
    private static final int[] frameSizes;
    /**
     * Records which handler id a reserved slot belongs to. showEndMenu stores 28 here, the id
     * whose branch calls onPageDone.
     */
    private static int[] menuIds;
    /**
     * Labels for the five-entry list built by openOptions. Each entry is paired with a value from
     * 50 to 54.
     */
    private static String[] colorNames;
    /**
     * Values for the two-entry list at screen 301. The id-17 handler compares the picked action
     * against 302 and 303.
     */
    private static final int[] itemIds;

    /**
     * Shows page id in pending slot 0. A non-zero slotVal starts an incoming transition of that
     * style; zero shows the page at once.
     */
    private static void enterState(int id, int slotVal) {
        setPending(0, id);   // put state into slot type 0
        // Cleared first, so with slotVal 0 no transition runs. This also drops any outgoing
        // countdown still running, so tick will not fire that countdown's pending handleCommand.
        cooldown = 0;
        if (slotVal != 0) {
            // Style 2 lasts 12 frames and any other non-zero style lasts 6. queueScreen uses the
            // same rule.
            int anim = (slotVal == 2) ? 12 : 6;
            slotCount = slotVal;
            animStep = anim;
            cooldown = anim;
            fadeLevel = 0;   // "in"/fade-in transition
        }
    }

    /**
     * Draws the transition overlay only for style 2. The style-1 effect is drawn inside
     * drawFramedBox and drawOptionList instead.
     */
    private static void drawTransition(Graphics g) {
        if (cooldown > 0) {
            int kind = slotCount;
            int progress = getProgress();  // 0..256 of transition
            int remaining = cooldown;
            if ((kind == 2)) {
                int mt = loadFrameSet(152);
                int ws = loadShortTable(114);
                int fh = getFrameHeight(mt);
                int fw = frameSizes[mt + 0];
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
                fillRectColor(g, 0, fillY, W, fillH, 0);
                // tile the animated strip along the top edge of the covered region
                int colOffset = 0;
                for (int x0 = 0; x0 < W; x0 += fw) {
                    // Neighbouring tiles start two entries apart in the ws table. Because
                    // remaining drops by one each frame, the whole strip steps through the table
                    // and appears to ripple. The modulo keeps the index inside the table.
                    int idx = (remaining + colOffset) % tableLength(ws, 0);
                    int waveFrame = tableValue(ws, 0, idx);
                    // Anchor 36 matches Graphics.BOTTOM|Graphics.LEFT, so each wave tile sits on
                    // top of the filled band.
                    drawFrame(mt, g, waveFrame, x0, fillY, 36, 0);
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
        if (cooldown2 > 0) cooldown2--;
        if (cooldown <= 0) {
            // nothing animating
        } else if ((--cooldown == 0) && (fadeLevel == 1)) {
            handleCommand(pendingScreen, pendingArg);
        }

        // Visits slot 1 and then slot 0, skipping any slot holding -1.
        int i = 2;
        while (--i >= 0) {
            if (pendingIds[i] != -1) {
                updateState(pendingIds[i]);
            }
        }
    }

    /**
     * Reacts to action on page id. Most branches call queueScreen, so the new page appears only
     * after the outgoing transition. Id 29 is the deferred builder that tick calls, with action
     * holding the destination screen number.
     */
    private static void handleCommand(int id, int action) {
        int i6 = id;
        final int action1 = action;
        // The entries of the list built by openOptions carry values 50 to 54, so subtracting 50
        // gives an index from 0 to 4. For example, picking the third entry sends 52 and loads set
        // 2.
        if (id == 0) {
            final int action2 = action1;
            loadStrings(action2 - 50);
            applySettings();
            queueScreen(29, 200, 1);
            return;
        }
        // Same as id 0, but this page also carries action 11 from setSlot, and that action skips
        // the reload.
        if ((i6 == 4)) {
            final int action3 = action1;
            if (action3 != 11) {
                loadStrings(action3 - 50);
            }
            queueScreen(29, 206, 1);
            return;
        }
        // Action 16 sets both leftKeyCount and playerSlot to 1 and shows menu 187. Any other
        // action sets both to 0. Either way the chosen value is applied with handlePause(true)
        // before going to screen 203.
        if ((i6 == 1)) {
            final int action4 = action1;
            if (action4 == 16) {
                leftKeyCount = 1;
                showMenu(187);
                playerSlot = 1;
            } else {
                playerSlot = 0;
                leftKeyCount = 0;
            }
            handlePause(true);
            queueScreen(29, 203, 1);
            return;
        }
        // Action 11 leaves for screen 203. Any other action is handed to handleStageInput with the
        // current stage.
        if ((i6 == 9)) {
            final int action5 = action1;
            if (action5 == 11) {
                queueScreen(29, 203, 1);
                return;
            }
            handleStageInput(currentStage);
            return;
        }
        // Action 11 leaves for screen 223. Actions of 60 and above select a save slot, for example
        // 62 selects slot 2. Other values do nothing.
        if ((i6 == 8)) {
            final int action6 = action1;
            if (action6 == 11) {
                queueScreen(29, 223, 1);
                return;
            }
            if (action6 >= 60) {
                setSaveSlot(action6 - 60);
                return;
            }
        } else if ((i6 == 7)) {
            final int action7 = action1;
            if (action7 == 16) {
                stopAllSounds();
                instance.destroyApp(false);
                WRAPPER.exitApp(instance);
                return;
            }
            if (action7 == 17) {
                queueScreen(29, 203, 1);
                return;
            }
        } else if ((i6 == 14)) {
            final int action8 = action1;
            if (action8 == 16) {
                if (mode > 0) {
                    disconnectAndShow();
                    return;
                }
                queueScreen(29, 219, 2);
                return;
            }
            queueScreen(29, 214, 1);
            return;
        } else if ((i6 == 10)) {
            final int action9 = action1;
            if (action9 == 16) {
                queueScreen(29, 228, 2);
                return;
            }
            queueScreen(29, 219, 2);
            return;
        } else if ((i6 == 15)) {
            final int action10 = action1;
            if (action10 == 0) {
                queueScreen(29, 231, 2);
                return;
            }
            final int i7 = action10;
            if (i7 == 1) {
                queueScreen(29, 230, 1);
                return;
            }
            queueScreen(29, 203, 1);
            return;
        } else if ((i6 == 2)) {
            final int action11 = action1;
            missCount = listIndexClamped();
            if (action11 == 6) {
                boolean changed = dirtyFlags != -1;
                if (changed) {
                    queueScreen(29, 229, 1);
                    return;
                }
                newGame(0);
                return;
            }
            if (action11 == 7) {
                queueScreen(29, 301, 1);
                return;
            }
            if (action11 == 2) {
                queueScreen(29, 206, 1);
                return;
            }
            if (action11 == 3) {
                queueScreen(29, 201, 1);
                return;
            }
            if (action11 == 4) {
                queueScreen(29, 202, 1);
                return;
            }
            final int i7 = action11;
            if (i7 == 5) {
                queueScreen(29, 205, 1);
                return;
            }
        } else {
            // Action 16 ends the session. It closes the connection, keeps only the active
            // participant in a new one-entry array at index 0, and moves to screen 215. The old
            // activeSide must still index a valid entry when survivor is read.
            if ((i6 == 27)) {
                final int i7 = action1;
                if (i7 == 16) {
                    mode = 0;
                    closeConnection();
                    Participant survivor = actorPanels[activeSide];
                    Participant[] newPanels = new Participant[1];
                    actorPanels = newPanels;
                    activeSide = 0;
                    actorPanels[activeSide] = survivor;
                    Participant[] shared;
                    // localPeers is pointed at the same new array, so both fields keep sharing one
                    // array after the shrink.
                    localPeers = shared = actorPanels;
                    sortSprites();
                    queueScreen(29, 215, 2);
                    return;
                }
                queueScreen(29, 214, 1);
                return;
            }
            if ((i6 == 22)) {
                queueScreen(29, 301, 1);
                return;
            }
            // Pages 18, 19 and 20 are built at screens 308, 309 and 310 with action 19 in their
            // slot. That action stops the matching background work.
            if ((i6 == 18)) {
                final int i7 = action1;
                if (i7 == 19) {
                    releaseBluetooth();
                    return;
                }
            } else if ((i6 == 19)) {
                final int i7 = action1;
                if (i7 == 19) {
                    BackgroundTask.cancelConnect();
                    return;
                }
            } else if ((i6 == 20)) {
                final int i7 = action1;
                if (i7 == 19) {
                    BackgroundTask.cancelScan();
                    return;
                }
            } else {
                // Page 21, built at screen 307, has no slot action, so anything it reports is
                // ignored.
                if ((i6 == 21)) {
                    return;
                }
                // Action 11 clears energy and returns to screen 203. Any other action stores the
                // clamped row in energy, which screen 301 reselects later, and then starts the
                // screen-308 or screen-309 connection flow for 302 or 303.
                if ((i6 == 17)) {
                    final int i7 = action1;
                    if (i7 == 11) {
                        energy = 0;
                        queueScreen(29, 203, 1);
                        return;
                    }
                    energy = listIndexClamped();
                    if (action1 == 302) {
                        queueScreen(29, 308, 1);
                        return;
                    }
                    if (action1 == 303) {
                        queueScreen(29, 309, 1);
                        return;
                    }
                } else if ((i6 == 23)) {
                    final int i7 = action1;
                    if (i7 == 19) {
                        queueScreen(29, 225, 2);
                        return;
                    }
                } else if ((i6 == 24)) {
                    final int i7 = action1;
                    if (i7 == 19) {
                        addLabeledItem(25, null, strings[58], 1);
                        return;
                    }
                } else if ((i6 == 25)) {
                    final int i7 = action1;
                    if (i7 == 16) {
                        disconnectAndShow();
                        return;
                    }
                    addTextItem(24, strings[59], 1);
                    return;
                } else if ((i6 == 3)) {
                    listIndex = listIndexClamped();
                    if (action1 == 11) {
                        applySettings();
                        listIndex = 0;
                        if (mode2 == 0) {
                            queueScreen(29, 203, 1);
                            return;
                        }
                        queueScreen(29, 214, 1);
                        return;
                    }
                    if (action1 == 44) {
                        queueScreen(29, 221, 1);
                        return;
                    }
                    if (action1 == 40) {
                        leftKeyCount = (leftKeyCount + 1) % 2;
                        handlePause(true);
                        buildInfoMenu();
                        return;
                    }
                    if (action1 == 41) {
                        playerSlot = (playerSlot + 1) % 2;
                        handlePause(false);
                        buildInfoMenu();
                        if (mode2 == 1) {
                            handlePause(false);
                        }
                        return;
                    }
                    final int i7 = action1;
                    if (i7 == 43) {
                        autoPlay = !autoPlay;
                        buildInfoMenu();
                        vibrate(100);
                        return;
                    }
                } else if ((i6 == 16)) {
                    final int i7 = action1;
                    if (i7 == 16) {
                        dirtyFlags = -1;
                        resetProgress();
                        newGame(0);
                        return;
                    }
                    queueScreen(29, 229, 1);
                    return;
                } else if ((i6 == 5)) {
                    queueScreen(29, 203, 1);
                    return;
                } else if ((i6 == 13)) {
                    queueScreen(29, 214, 1);
                    return;
                } else if ((i6 == 6)) {
                    queueScreen(29, 203, 1);
                    return;
                } else if ((i6 == 11)) {
                    queueScreen(29, 203, 1);
                    return;
                } else if ((i6 == 12)) {
                    menuIndex = listIndexClamped();
                    if (action1 == 11) {
                        if (mode > 0) {
                            queueScreen(29, 306, 1);
                            connectionCount = 4;
                        } else {
                            queueScreen(29, 215, 2);
                        }
                        return;
                    }
                    if (action1 == 1) {
                        queueScreen(29, 312, 1);
                        return;
                    }
                    if (action1 == 2) {
                        queueScreen(29, 206, 1);
                        return;
                    }
                    if (action1 == 3) {
                        queueScreen(29, 216, 1);
                        return;
                    }
                    final int i7 = action1;
                    if (i7 == 10) {
                        queueScreen(29, 218, 1);
                        return;
                    }
                } else {
                    // Clears pending slot 1 before passing the picked row to onPageDone.
                    if ((i6 == 28)) {
                        final int pickedRow = action1;
                        setPending(1, -1);
                        onPageDone(pickedRow);
                        return;
                    }
                    // Deferred page builder reached from tick, where dest is the screen passed to
                    // queueScreen. Each branch builds a page and a child list or text, attaches
                    // any slot command, and shows it with enterState using style 1 (6 frames) or
                    // style 2 (12 frames).
                    if ((i6 == 29)) {
                        final int dest = action1;
                        if (dest == 200) {
                            addLabeledItem(1, null, strings[60], 1);
                            return;
                        }
                        if (dest == 201) {
                            openTextPage(5, 1);
                            return;
                        }
                        if (dest == 220) {
                            openOptions(false, 2);
                            return;
                        }
                        if (dest == 221) {
                            openOptions(true, 1);
                            return;
                        }
                        // Two-entry menu page with id 6 and action 11 attached. Page 6's handler
                        // always returns to screen 203.
                        if (dest == 202) {
                            int levels;
                            int s = openPage(6, strings[53], levels = 2);
                            int p1 = 1;
                            active = false;
                            String[] items = new String[]{strings[54], strings[55]};
                            String[] desc = new String[]{strings[56], strings[57]};
                            setChild(s, allocMenu(items, desc, 4));
                            setSlot(s, p1, 11);
                            enterState(s, p1);
                            return;
                        }
                        if (dest == 203) {
                            openMainMenu(1);
                            return;
                        }
                        if (dest == 205) {
                            addLabeledItem(7, null, strings[61], 1);
                            return;
                        }
                        // Settings page with id 3. The list id is kept in bestScore. The list is
                        // filled by buildInfoMenu, and the row saved in listIndex is selected
                        // before the page is shown.
                        if (dest == 206) {
                            int s = allocState(3);
                            int p1 = 1;
                            bestScore = allocList(3);
                            buildInfoMenu();
                            selectListItem(listIndex);
                            setChild(s, bestScore);
                            setSlot(s, p1, 11);
                            enterState(s, p1);
                            return;
                        }
                        if (dest == 224) {
                            startGame(true);
                            return;
                        }
                        // Two-row list with id 15. Its rows report values from constants, which
                        // the id-15 handler reads as 0 for restore and 1 for confirm-new.
                        if (dest == 229) {
                            String[] items = {strings[16], strings[17]};
                            int s = allocState(15);
                            int l = allocList(15);
                            setList(items, constants);
                            setChild(s, l);
                            setSlot(s, 1, 11);
                            enterState(s, 1);
                            return;
                        }
                        if (dest == 223) {
                            startGame(false);
                            return;
                        }
                        if (dest == 222) {
                            int level = getNextLevel();
                            showLevelMenu(level);
                            return;
                        }
                        if (dest == 214) {
                            openPlayMenu(1);
                            return;
                        }
                        if (dest == 225) {
                            menuIndex = 0;
                            openPlayMenu(2);
                            return;
                        }
                        // After showing the end menu, a session with mode 1 loops calling
                        // receiveWithTimeout into a 6-byte buffer until it returns non-zero.
                        if (dest == 215) {
                            gameOver = false;
                            showEndMenu(2);
                            if (mode > 0 && mode == 1) {
                                byte[] sizeBuffer = new byte[6];
                                while (receiveWithTimeout(sizeBuffer, 1L) == 0) ;
                            }
                            return;
                        }
                        if (dest == 216) {
                            openTextPage(13, 1);
                            return;
                        }
                        if (dest == 218) {
                            addLabeledItem(14, strings[62], strings[63], 1);
                            return;
                        }
                        if (dest == 204) {
                            addLabeledItem(10, strings[64], strings[65], 2);
                            return;
                        }
                        // Screens 227 and 219 both clear hints, text lines and the level, then
                        // queue the initial events. 227 also closes the connection first and
                        // pushes event 5 instead of 4.
                        if (dest == 227) {
                            closeConnection();
                            hintIndex = 0;
                            setTextLines(null);
                            resetLevel();
                            queueInitEvents();
                            pushEvent(5);
                            return;
                        }
                        if (dest == 219) {
                            hintIndex = 0;
                            setTextLines(null);
                            resetLevel();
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
                            addLabeledItem(16, strings[66], strings[67], 1);
                            return;
                        }
                        final int k = dest;
                        // Two-row list with id 17 that reselects the last energy row. The id-17
                        // handler reacts to its values 302 and 303.
                        if (k == 301) {
                            String[] items = {strings[38], strings[39]};
                            int s = allocState(17);
                            int l = allocList(17);
                            setList(items, itemIds);
                            selectListItem(energy);
                            setChild(s, l);
                            setSlot(s, 1, 11);
                            enterState(s, 1);
                            return;
                        }
                        if (dest == 304) {
                            openStatusPage(1);
                            return;
                        }
                        if (dest == 306) {
                            addTextItem(23, strings[59], 1);
                            return;
                        }
                        // Screens 307 to 310 each show a status text page, set connectionCount (3,
                        // 3, 1, 2) and start a BackgroundTask with code 5, 1, 3 or 4 on a new
                        // thread. Only 308, 309 and 310 attach action 19, which lets their
                        // handlers cancel.
                        if (dest == 307) {
                            int p0 = 1;
                            int s = allocState(21);
                            active = false;
                            int l = allocTextPage(strings[43]);
                            setChild(s, l);
                            enterState(s, p0);
                            connectionCount = 3;
                            new Thread(new BackgroundTask(5)).start();
                            return;
                        }
                        // hostMode is set before the thread starts, so it is already true when the
                        // code-1 task begins running.
                        if (dest == 308) {
                            int p0 = 1;
                            int s = allocState(18);
                            active = false;
                            int l = allocTextPage(strings[40]);
                            setChild(s, l);
                            setSlot(s, p0, 19);
                            enterState(s, p0);
                            hostMode = true;
                            connectionCount = 3;
                            new Thread(new BackgroundTask(1)).start();
                            return;
                        }
                        if (dest == 309) {
                            int p0 = 1;
                            int s = allocState(19);
                            active = false;
                            int l = allocTextPage(strings[41]);
                            setChild(s, l);
                            setSlot(s, p0, 19);
                            enterState(s, p0);
                            hostMode = false;
                            connectionCount = 1;
                            new Thread(new BackgroundTask(3)).start();
                            return;
                        }
                        if (dest == 310) {
                            int p0 = 1;
                            int s = allocState(20);
                            active = false;
                            int l = allocTextPage(strings[42]);
                            setChild(s, l);
                            setSlot(s, p0, 19);
                            enterState(s, p0);
                            connectionCount = 2;
                            new Thread(new BackgroundTask(4)).start();
                            return;
                        }
                        final int k2 = dest;
                        // Closes the connection and shows the status page with strings[68] as the
                        // pending text.
                        if (k2 == 311) {
                            closeConnection();
                            pendingText = strings[68];
                            openStatusPage(1);
                            return;
                        }
                        if (k2 == 312) {
                            addLabeledItem(27, strings[69], strings[70], 1);
                        }
                    }
                }
            }
        }
    }
    /**
     * Starts an outgoing transition and schedules screen arg for when it ends. screenId is not
     * read: pendingScreen is always 29, so tick's deferred call always lands in the id-29 branch,
     * with arg as the destination.
     */
    private static void queueScreen(int screenId, int arg, int slotVal) {
        slotCount = slotVal;
        pendingScreen = 29;
        pendingArg = arg;
        int anim = (slotVal == 2) ? 12 : 6;
        animStep = anim;
        cooldown = anim;
        fadeLevel = 1; // "out" transition
    }

    /**
     * True while either the transition countdown or the second cooldown is still above zero.
     */
    private static boolean isTransitionBusy() {
        return (cooldown > 0) || (cooldown2 > 0);
    }

    // true while a style-1 transition is running
    private static boolean isPlainTransition(int type) {
        if ((cooldown > 0) && (slotCount == 1)) {
            return true;
        }
        return false;
    }

    /**
     * Returns transition progress scaled to 0 to 256. An incoming transition runs from 256 down to
     * 0, and an outgoing one from 0 up to 256. For example, with animStep 6 and cooldown 3 both
     * give 128. If animStep is 0 this divides by zero, so it should only be called while a
     * transition has been set up.
     */
    private static int getProgress() {
        if (fadeLevel == 0) {
            return (cooldown << 8) / animStep;
        }
        if (fadeLevel == 1) {
            return (((animStep - cooldown) << 8) / animStep);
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
     * Only the last two arguments are used: the frame is drawn at x 8 and width 224, with y2 as
     * its top and w as its height, and it is always animated.
     */
    private static void drawBox(Graphics g, int y, int h, int y2, int w) {
        drawFramedBox(g, 8, y2, 224, w, true);
    }

    /**
     * Draws a panel in this order: filled body, colour bands at top and bottom, side border lines,
     * then the four corner tiles from tile set 21 drawn over the line ends.
     */
    private static void drawFramedBox(Graphics graphics, int x, int y, int w, int h, boolean animate) {
        int i3 = loadTileSet(21);
        int topSpan = tileWidth(i3);
        int rightSpan = tileHeight(i3);

        // scale animation
        if (animate && isPlainTransition(1)) {
            // During a style-1 transition the box is squashed vertically around a centre that
            // moves between its own centre and the centre of the area below listTop. Its height
            // never drops below one title line plus 32. For example, with h 200 and progress 64, t
            // is 192 and scaledH is 150.
            int t = 256 - getProgress();
            // The multiply is done in long, and the shift by 8 divides by the 256 scale.
            int scaledH = (int) (((long) h * t) >> 8);
            int titleH = fontHeight(getFont(155)) + 32;
            int newH = max(scaledH, titleH);
            int cy = lerp(y + h / 2, listTop + (320 - listTop - 14) / 2, getProgress());
            h = newH;
            y = cy - h / 2;
        }

        // fill background
        int[] fill = fillColors[0];
        int i7 = fill.length;
        // The fill is inset by the band count plus 10 px at the top and bottom, and the bands are
        // drawn just outside it.
        int inset = i7 + 10;
        fillRectColor(graphics, x, y + inset, w, h - inset * 2, 0);

        // draw top and bottom edges
        int i = i7;
        // fill[0] lies next to the filled body and higher indexes move outward. For example, with
        // 3 colours the inset is 13 and the top bands fall on y+13, y+12 and y+11.
        while (--i >= 0) {
            drawLineColor(graphics,
                    x + topSpan,
                    y + inset - i,
                    x + w - topSpan - 1,
                    y + inset - i,
                    fill[i]);
            drawLineColor(graphics,
                    x + topSpan,
                    y + h - 1 - inset + i,
                    x + w - topSpan - 1,
                    y + h - 1 - inset + i,
                    fill[i]);
        }

        // draw side borders
        int[] borders = borderColors[0];
        // borders[j] is drawn j px in from each side, mirrored between left and right. Each line
        // stops a corner-tile height short of the top and bottom.
        int j = borders.length;
        while (--j >= 0) {
            drawLineColor(graphics,
                    x + j,
                    y + rightSpan,
                    x + j,
                    y + h - rightSpan - 1,
                    borders[j]);
            drawLineColor(graphics,
                    x + w - 1 - j,
                    y + rightSpan,
                    x + w - 1 - j,
                    y + h - rightSpan - 1,
                    borders[j]);
        }

        // draw corner tiles
        drawTile(i3, graphics, 0, x, y);
        drawTile(i3, graphics, 1, x + w - topSpan, y);
        drawTile(i3, graphics, 2, x, y + h - rightSpan);
        drawTile(i3, graphics, 3, x + w - topSpan, y + h - rightSpan);

        // set clip to inner content area when animating
        if (animate && isPlainTransition(1)) {
            // The clip keeps content 16 px inside the shrinking frame. Callers restore it
            // afterwards with clipScreen.
            graphics.setClip(x + 16, y + 16, w - 32, h - 32);
        }
    }

    /**
     * With a kind-2 page in slot 0, content starts at listTop when active is set, or below a
     * one-row header when one exists. Otherwise it starts at 4.
     */
    private static int contentTop() {
        int i;
        if ((i = pendingIds[0]) != -1) {
            if (itemKinds[i] == 2) {
                if (GameMidlet.active) {
                    return listTop;
                } else if (hasHeader()) {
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
        int i;
        if ((i = pendingIds[0]) != -1) {
            if (itemKinds[i] == 2) {
                if (GameMidlet.active) {
                    return 306 - listTop;
                } else if (hasHeader()) {
                    return 298 - rowsHeight(1);
                }
            }
        }
        return 302;
    }

    /**
     * contentTop is reused as the running y for the stacked labels, and topSpanX keeps the start.
     * Anchor 17 matches Graphics.TOP|Graphics.HCENTER, so each label is centred on x 120.
     */
    private static void drawButtons(Graphics graphics, String[] labels, int contentTop) {
        int font = getFont(155);
        int topSpanX = contentTop;
        int maxW = 0;
        graphics.setColor(12294468);
        int i = 0;
        while (i < labels.length) {
            int tw = textWidth(font, labels[i]);
            int half = tw / 2;
            maxW = max(maxW, half);
            drawText(font, graphics, labels[i], 120, contentTop, 17);
            contentTop = contentTop + fontHeight(font);
            i++;
        }

        int spriteId = getImage(9);
        int frameW = imageWidth(spriteId) / 2;
        int frameH = imageHeight(spriteId);

        // The two halves of image 9 sit on either side of the widest label, a fifth of a
        // half-frame away from it. They are centred vertically on the middle of the label block,
        // using anchors 10 (VCENTER|RIGHT) and 6 (VCENTER|LEFT).
        int dropX = 120 - maxW - frameW / 5;
        int dropY = (contentTop + topSpanX) / 2;
        drawImageRegion(spriteId, graphics, 0, 0, frameW, frameH, dropX, dropY, 10);
        drawImageRegion(spriteId, graphics, frameW, 0, frameW, frameH, 120 + maxW + frameW / 5, dropY, 6);

        // The separator line sits a quarter of a line below the last label, spanning x 24 to 216.
        int lineY = contentTop + fontHeight(font) / 4;
        drawLineColor(graphics, 24, lineY, 216, lineY, 5257737);
    }

    /**
     * The 32 adds the 16 px padding above and below, the same padding drawOptionList places before
     * the first text line.
     */
    private static int rowsHeight(int rows) {
        int font = getFont(155);
        return rows * fontHeight(font) + 32;
    }

    /**
     * The bar image is drawn top-left at the given point, and the white fill inside it is 86 px
     * wide at most and 3 px high.
     */
    private static void drawProgressBar(Graphics g, int barX, int barY, int barMax, int barValue) {
        int spriteId = getImage(18);
        drawImage(spriteId, g, barX, barY, 20);
        int innerX = barX + 3;
        int innerY = barY + 2;
        int innerW = 86;
        // The ratio is scaled to 0 to 256 before lerp; for example, 30 of 60 gives 128. A barMax
        // of 0 throws ArithmeticException.
        int fillW = lerp(0, innerW, (barValue << 8) / barMax);
        int innerH = 3;
        fillRectColor(g, innerX, innerY, fillW, innerH, 16777215);
    }

    /**
     * The thumb covers items firstItem to lastItem out of itemCount, mapped onto the height
     * between the two end tiles. For example, with h 200, tile height 10, thumb image 8 high and
     * items 0 to 5 of 20: the range is 180, the offset 0 and trackH 37. An itemCount of 0 throws
     * ArithmeticException.
     */
    private static void drawScrollBar(Graphics graphics, int x, int y, int h, int firstItem, int lastItem, int itemCount) {
        int spanY = loadTileSet(22);
        int rightSpan = tileHeight(spanY);
        int thumbId = getImage(8);
        int thumbH = imageHeight(thumbId);
        int[] colors = {4204545, 14925681, 14925681, 14925681, 11964739, 11964739, 4204545};
        int scrollRange = h - rightSpan * 2;
        int innerH = firstItem * scrollRange / itemCount;
        int trackH = lastItem * scrollRange / itemCount - innerH - thumbH;
        int colCount = colors.length;
        // The seven colour columns are centred in a 9 px wide track, so with 7 colours col is x +
        // 1.
        int col = x + (9 - colCount) / 2;
        int thumbY = y + innerH + rightSpan;

        drawImage(thumbId, graphics, col, thumbY, 20);
        drawImage(thumbId, graphics, col, thumbY + trackH, 20);

        if (trackH > 0) {
            int lineY = thumbY + thumbH / 2;
            int lineX = col + colCount;
            int row = colCount;
            // Draws from the rightmost column inward, so colors[0] ends up at col and colors[6] at
            // col + 6.
            while (--row >= 0) {
                lineX--;
                drawLineColor(graphics, lineX, lineY, lineX, lineY + trackH, colors[row]);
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
        final int tileSize = loadTileSet(22);
        int drawX = x;
        int drawY = y;

        if ((i & 8) != 0) {
            drawX -= tileWidth(tileSize);
        }
        if ((i & 32) != 0) {
            drawY -= tileHeight(tileSize);
        } else if ((i & 2) != 0) {
            drawY -= tileHeight(tileSize) / 2;
        }

        drawTile(tileSize, g, tile, drawX, drawY);
    }

    /**
     * Draws the tile for a command rather than text. It sits 5 px in from the anchored side, and 4
     * px higher when the BOTTOM bit is set. For example, anchor 40 at 240,320 places the tile with
     * its right edge 5 px from the screen edge and its bottom at 316.
     */
    private static void drawAnchoredText(Graphics graphics, int command, int x, int y, int anchor) {
        int tileId = loadTileSet(20);
        int xOffset = tileWidth(tileId);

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
        int adjustedY = y - tileHeight(tileId);

        drawTile(tileId, graphics, tileIndex, x, adjustedY);
    }

    /**
     * Mode 8 draws the command tile in the bottom-right corner, and mode 4 in the bottom-left
     * corner. Any other mode draws nothing.
     */
    private static void clearRegion(Graphics graphics, int align, int mode) {
        if (mode == 8) {
            drawAnchoredText(graphics, align, 240, 320, 40);
            return;
        }
        if (mode == 4) {
            drawAnchoredText(graphics, align, 0, 320, 36);
        }
    }

    // scroll is a 8.8 fixed-point position; the two items around it are highlighted by blending
    private static void drawOptionList(Graphics graphics, String[] items, int first, int count, int scroll) {
        // The box is centred in the content area. For example, 3 rows at lineH 20 give boxH 92,
        // which with top 4 and height 302 gives boxY 109.
        int font = getFont(155);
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
            int item = wrapIndex(row, 0, items.length);
            int color;
            if (item == current) {
                color = blendColor(highlight, normal, scroll % 256);
            } else if (item == next) {
                color = blendColor(highlight, normal, 256 - scroll % 256);
            } else {
                color = normal;
            }

            graphics.setColor(color);
            drawText(font, graphics, items[item], 120, textY, 17);
            textY += lineH;
        }
    }

    /**
     * The local mode shadows the static field, which this method leaves unchanged. The reserved
     * slot is tagged with handler id 28 and shown with the 12-frame style.
     */
    private static void showEndMenu(int id) {
        int mode = 28;
        int index = reserveSlot(1);
        menuIds[index] = mode;

        enterState(index, 2);

        // With actorScore 2 the current line is shown; with 3, message strings[18] is shown.
        if (actorScore == 2) {
            showCurrentLine();
        } else if (actorScore == 3) {
            actorScore = 3;
            showMessage(strings[18], -1, 1);
        }
    }

    /**
     * showColors picks page and list id 4 (with action 11 attached) instead of 0. lastItem becomes
     * the transition style: screen 220 uses 2 and screen 221 uses 1.
     */
    private static void openOptions(boolean showColors, int lastItem) {
        int initVal = showColors ? 4 : 0;

        int s = allocState(initVal);
        int l = allocList(initVal);

        // The entries carry values 50 to 54, which the id-0 and id-4 handlers turn back into an
        // index by subtracting 50.
        int[] items = new int[5];
        int i = 0;
        while (i < 5) {
            items[i] = i + 50;
            i++;
        }
        setList(colorNames, items);
        // Preselects the entry at animFrame2 before the page is shown.
        selectListItem(animFrame2);

        if (showColors) {
            setSlot(s, 1, 11);
        }

        setChild(s, l);
        enterState(s, lastItem);
    }
}
