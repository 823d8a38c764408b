/*
 * The pause menu of a level: opened by a soft key, by the canvas being hidden and by
 * MicroEmulator's window being minimized; its entries, and quitting to the title with a question.
 * The tests share one running game, in name order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static final String MIDLET = "GameMidlet";
    // Page ids of handleCommand: title menu, options, level list, hero choice, pause menu,
    // controls, quit question, level view.
    static final int TITLE = 2, OPTIONS = 3, LEVELS = 8, HERO = 9, PAUSE = 12, CONTROLS = 13, QUIT = 14,
            PLAY = 28;

    @BeforeClass
    public static void boot() {
        toTitle();
        toLevel();
    }

    /** Boots the game and answers English and sound on. SoundTest uses these helpers too. */
    static void toTitle() {
        Emulator.start(MIDLET);
        waitPage(0);
        key(Emulator.SELECT); // English
        waitPage(1);
        key(Emulator.SOFT_LEFT); // sound: yes
        waitPage(TITLE);
    }

    /** From the title menu into level 1 with the first hero, past its opening message. */
    static void toLevel() {
        key(Emulator.SELECT); // Play
        waitPage(HERO);
        key(Emulator.SELECT);
        waitPage(LEVELS);
        key(Emulator.SELECT);
        waitPage(PLAY);
        Emulator.waitFor("opening message", 5000, () -> layer(1) != -1);
        while (layer(1) != -1) {
            key(Emulator.SOFT_LEFT); // through the level's opening message
            Emulator.sleep(100);
        }
    }

    static int get(String field) {
        return Emulator.getInt(MIDLET, field);
    }

    static Object obj(String field) {
        return Emulator.get(MIDLET, field);
    }

    static int layer(int i) {
        return ((int[]) obj("screenLayers"))[i];
    }

    static int page() {
        return layer(0) == -1 ? -1 : ((int[]) obj("menuIds"))[layer(0)];
    }

    static boolean idle() {
        return get("screenMode") == 2 && get("transitionTimer") == 0 && get("messageDelay") == 0
                && get("carouselState") == 0 && get("listScroll") == get("listIndex") << 8;
    }

    static void waitPage(int id) {
        Emulator.waitFor("page " + id, 15000, () -> page() == id && idle());
    }

    static void key(int code) {
        Emulator.waitFor("idle", 5000, PauseTest::idle);
        Emulator.tap(code, 0);
    }

    /** Moves the list of the page down to row and selects it. */
    static void pick(int row) {
        int n = ((String[]) obj("listItems")).length;
        int target = get("listIndex") + Math.floorMod(row - get("listIndex"), n);
        while (get("listIndex") < target) {
            int before = get("listIndex");
            key(Emulator.DOWN);
            Emulator.waitFor("row " + (before + 1), 5000, () -> get("listIndex") == before + 1);
        }
        key(Emulator.SELECT);
    }

    /** The looping tune of that resource is the one started, as MMAPI's Player reports it. */
    static boolean playing(int resource) {
        Object player = ((Object[]) obj("players"))[resource - 187];
        return get("currentlyPlayingId") == resource - 187 && ((Player) player).getState() == Player.STARTED;
    }

    static boolean silent() {
        for (Object player : (Object[]) obj("players")) {
            if (player != null && ((Player) player).getState() == Player.STARTED) {
                return false;
            }
        }
        return get("currentlyPlayingId") == -1;
    }

    static boolean paused() {
        return (Boolean) Emulator.get("GameCanvas", "paused");
    }

    /** Another screen takes the display, as an incoming call does; returns the game's canvas. */
    static Displayable hide() {
        Displayable game = display().getCurrent();
        display().setCurrent(new Form("call"));
        settle();
        return game;
    }

    static void show(Displayable game) {
        display().setCurrent(game);
        settle();
    }

    static Display display() {
        return Display.getDisplay(Emulator.midlet());
    }

    /** Waits until MicroEmulator's event thread has handled what was queued so far. */
    static void settle() {
        boolean[] done = {false};
        display().callSerially(() -> done[0] = true);
        Emulator.waitFor("event thread", 5000, () -> done[0]);
    }

    static void assertRunning(boolean running) {
        int step = get("playTicks");
        Emulator.sleep(400);
        assertEquals("level steps", running, get("playTicks") != step);
    }

    static void assertPauseMenu() {
        String[] strings = (String[]) obj("strings");
        // Continue, Options, Controls, Quit: Disconnect is left out in a one-player game.
        assertArrayEquals(new String[] {strings[21], strings[23], strings[24], strings[25]},
                (String[]) obj("listItems"));
        assertArrayEquals(new int[] {11, 2, 3, 10}, (int[]) obj("listCommands"));
    }

    @Test
    public void t1SoftKeyPausesAndContinueResumes() {
        assertRunning(true);
        key(Emulator.SOFT_RIGHT);
        waitPage(PAUSE);
        assertPauseMenu();
        assertRunning(false);
        pick(0);
        waitPage(PLAY);
        assertEquals(1, ((int[]) obj("windowTypes"))[layer(0)]);
        assertRunning(true);
    }

    @Test
    public void t2HidingPausesAndSilencesAndShowingRestartsMusic() {
        assertTrue(playing(188));
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("right held", 5000, () -> Emulator.getInt("GameCanvas", "keyState") == 8);
        Displayable game = hide();
        assertTrue(paused());
        assertEquals(PAUSE, page());
        assertPauseMenu();
        assertEquals(0, Emulator.getInt("GameCanvas", "keyState"));
        assertTrue(silent());
        show(game);
        assertFalse(paused());
        assertTrue(playing(188));
        Emulator.release(Emulator.RIGHT);
        pick(0);
        waitPage(PLAY);
        assertRunning(true);
    }

    @Test
    public void t3MinimizedWindowPausesAndRestoredWindowResumes() throws Exception {
        // What MicroEmulator's window does when it is minimized and restored.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(paused());
        assertEquals(PAUSE, page());
        assertTrue(silent());
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.waitFor("music again", 5000, () -> playing(188));
        pick(0);
        waitPage(PLAY);
        assertFalse(paused());
        assertRunning(true);
    }

    @Test
    public void t4OptionsAndControlsReturnToThePauseMenu() {
        key(Emulator.SOFT_LEFT);
        waitPage(PAUSE);
        pick(1);
        waitPage(OPTIONS);
        String[] strings = (String[]) obj("strings");
        // Menu music and language are left out during a level.
        assertArrayEquals(new String[] {strings[33].replace("%1", strings[31]), strings[34].replace("%1", strings[35])},
                (String[]) obj("listItems"));
        key(Emulator.SOFT_RIGHT);
        waitPage(PAUSE);
        assertEquals(1, get("listIndex"));
        pick(2);
        waitPage(CONTROLS);
        key(Emulator.SOFT_RIGHT);
        waitPage(PAUSE);
        assertPauseMenu();
        assertRunning(false);
    }

    @Test
    public void t5QuitAsksThenGoesToTheTitle() {
        pick(3);
        waitPage(QUIT);
        String[] strings = (String[]) obj("strings");
        assertEquals(strings[62], obj("windowTitle"));
        assertArrayEquals(new String[] {strings[63]}, (String[]) obj("pageTexts"));
        key(Emulator.SOFT_RIGHT); // no
        waitPage(PAUSE);
        pick(3);
        waitPage(QUIT);
        key(Emulator.SOFT_LEFT); // yes
        waitPage(TITLE);
        assertArrayEquals(new String[] {strings[26], strings[27], strings[23], strings[24], strings[28], strings[29]},
                (String[]) obj("listItems"));
        assertEquals(0, get("inGame"));
        assertTrue(playing(187));
        assertNull("level tune released", ((Object[]) obj("players"))[1]);
    }
}
