/*
 * Start, language, title menu, options, help/controls pages and exit, driven by keys on one
 * running game (tests share it, in name order), then the next start of the MIDlet in the same JVM
 * with the record store it left.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Objects;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests form one chain, so each starts on the page the previous one left: t3 begins on the
 * sound question from t2, and t7 relies on the record store that t4 wrote; renaming or reordering
 * them breaks that chain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static final String MIDLET = "GameMidlet";
    // Page ids of handleCommand: language list, sound question, title menu, options, language
    // list of the options, controls, help, exit question, hero choice, host/join list.
    private static final int LANGS = 0, SOUND = 1, TITLE = 2, OPTIONS = 3, OPTIONS_LANGS = 4, CONTROLS = 5,
            HELP = 6, EXIT = 7, HERO = 9, LINK = 17;

    @BeforeClass
    public static void boot() {
        Emulator.start(MIDLET);
    }

    private static int get(String field) {
        return Emulator.getInt(MIDLET, field);
    }

    private static Object obj(String field) {
        return Emulator.get(MIDLET, field);
    }

    private static int page() {
        // The first element of screenLayers is a slot into menuIds, or -1 when that layer is
        // empty; page() then returns -1, which matches no page id, so waitPage keeps waiting.
        int slot = ((int[]) obj("screenLayers"))[0];
        return slot == -1 ? -1 : ((int[]) obj("menuIds"))[slot];
    }

    private static boolean idle() {
        // The list has settled only when listScroll, kept in 1/256 of a row, equals listIndex
        // shifted by 8: listIndex 3 needs listScroll 768.
        return get("screenMode") == 2 && get("transitionTimer") == 0 && get("messageDelay") == 0
                && get("listScroll") == get("listIndex") << 8;
    }

    private static void waitPage(int id) {
        Emulator.waitFor("page " + id, 15000, () -> page() == id && idle());
    }

    private static void key(int code) {
        // Each tap waits for idle() first, so a key never lands during a transition, a message
        // delay or a scrolling list.
        Emulator.waitFor("idle", 5000, MenuTest::idle);
        Emulator.tap(code, 0);
    }

    /** Key events reach the game on MicroEmulator's event thread: wait for their effect. */
    private static void expect(String field, Object value) {
        // deepEquals compares arrays such as listItems element by element, and the check is polled
        // for up to 5 s until the event thread has acted.
        Emulator.waitFor(field + " = " + value, 5000, () -> Objects.deepEquals(value, obj(field)));
    }

    /** A string table as the resource holds it: u8 count, then UTF strings. */
    private static String[] table(String path) throws Exception {
        // The count is one unsigned byte, so a table holds at most 255 entries; each readUTF reads
        // a two-byte length and then modified UTF-8.
        DataInputStream in = new DataInputStream(MenuTest.class.getResourceAsStream(path));
        String[] entries = new String[in.readUnsignedByte()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = in.readUTF();
        }
        return entries;
    }

    /** Record 1 of SettingsStore: {language, vibration 1/0}. */
    private static int[] settings() throws Exception {
        // With false, openRecordStore throws when the store does not exist yet, so this fails the
        // test before the first save instead of creating an empty store.
        RecordStore store = RecordStore.openRecordStore("SettingsStore", false);
        try {
            assertEquals(1, store.getNumRecords());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            return new int[] {in.readInt(), in.readBoolean() ? 1 : 0};
        } finally {
            store.closeRecordStore();
        }
    }

    private static String[] labels(String[] strings, int... ids) {
        String[] picked = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            picked[i] = strings[ids[i]];
        }
        return picked;
    }

    /**
     * Each label is a template whose %1 is replaced: the music flags pick strings[30] for 0 or
     * strings[31] for 1, vibration picks 35 when on or 36 when off, and 37 takes the language
     * name.
     */
    private static String[] options(String[] strings, int menu, int game, boolean vibration, String language) {
        return new String[] {strings[32].replace("%1", strings[30 + menu]),
                strings[33].replace("%1", strings[30 + game]),
                strings[34].replace("%1", strings[vibration ? 35 : 36]), strings[37].replace("%1", language)};
    }

    /** Scroll position (1/256 lines) that shows the last line of the page's text. */
    private static int lastLine() {
        // Only non-null lines count, and textHeight / lines is the pixel height of one line. With
        // 10 lines, textHeight 200 and textViewHeight 100: 20 px a line, (100 << 8) / 20 = 1280,
        // five visible lines, and the result is 2560 - 1280 = 1280, which puts the last line at
        // the bottom.
        int lines = (int) Arrays.stream((String[]) obj("textLines")).filter(l -> l != null).count();
        return (lines << 8) - (get("textViewHeight") << 8) / (get("textHeight") / lines);
    }

    @Test
    public void t1StartShowsSplashThenLanguageList() {
        // The one-element array lets the lambda hand back the frame that matched, so the later
        // checks read that same frame.
        BufferedImage[] shot = new BufferedImage[1];
        // White splash with the logos and, from tick 24, the progress bar (dark border, blue fill).
        Emulator.waitFor("splash with progress bar", 15000, () -> {
            BufferedImage frame = shot[0] = Emulator.screen();
            return frame != null && frame.getRGB(15, 301) == 0xFF02A3E9 && frame.getRGB(120, 297) == 0xFF0781C0;
        });
        assertEquals(0xFFFFFFFF, shot[0].getRGB(2, 2));
        // Non-white pixels are counted in the band y 100 to 289 across the full 240 px width; more
        // than 1000 means the logos were drawn.
        long logo = 0;
        for (int y = 100; y < 290; y++) {
            for (int x = 0; x < 240; x++) {
                logo += shot[0].getRGB(x, y) != 0xFFFFFFFF ? 1 : 0;
            }
        }
        assertTrue("logos drawn", logo > 1000);
        waitPage(LANGS);
        assertArrayEquals(new String[] {"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"},
                (String[]) obj("listItems"));
        // Nothing stored yet: English is preselected.
        assertEquals(0, get("listIndex"));
        // listRecordStores returns null when the MIDlet has no record store at all.
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void t2LanguageLoadsItsTableAndIsSaved() throws Exception {
        // Row 1 is Deutsch: its table /h becomes the strings, de[60] is the sound question's text,
        // and {1, 1} shows that the language and the default vibration are saved at once.
        PauseTest.pick(1);
        waitPage(SOUND);
        String[] de = table("/h");
        assertEquals(1, get("language"));
        assertArrayEquals(de, (String[]) obj("strings"));
        assertArrayEquals(new String[] {de[60]}, (String[]) obj("pageTexts"));
        assertArrayEquals(new int[] {1, 1}, settings());
    }

    @Test
    public void t3TitleMenuReachesEachPageAndBack() throws Exception {
        key(Emulator.SOFT_LEFT); // sound: yes
        waitPage(TITLE);
        assertEquals(1, get("menuMusicOn"));
        assertEquals(1, get("gameMusicOn"));
        String[] de = table("/h");
        assertArrayEquals(labels(de, 26, 27, 23, 24, 28, 29), (String[]) obj("listItems"));
        int[] pages = {HERO, LINK, OPTIONS, CONTROLS, HELP, EXIT};
        // pages[row % 6] maps row 6 to HERO, the Play row. After back, the title menu keeps the
        // row it left, which the check expects as row % 6.
        for (int row = 1; row <= pages.length; row++) {
            // Down from the last row wraps to the first: row 6 is Play.
            PauseTest.pick(row);
            waitPage(pages[row % 6]);
            key(Emulator.SOFT_RIGHT); // back, or "no" on the exit question
            waitPage(TITLE);
            assertEquals(row % 6, get("listIndex"));
        }
    }

    @Test
    public void t4OptionsToggleAndKeepLanguageAndVibration() throws Exception {
        PauseTest.pick(2);
        waitPage(OPTIONS);
        String[] de = table("/h");
        // Both music flags are 1 from the sound answer "yes" in t3, and vibration is still on by
        // default.
        assertArrayEquals(options(de, 1, 1, true, "Deutsch"), (String[]) obj("listItems"));
        // Rows 0 to 2 toggle in place and the page stays OPTIONS; the labels are rebuilt, which
        // the check on listItems then confirms.
        PauseTest.pick(0);
        expect("menuMusicOn", 0);
        expect("musicOn", false); // menu music stopped
        PauseTest.pick(1);
        expect("gameMusicOn", 0);
        PauseTest.pick(2);
        expect("vibrationOn", false);
        expect("listItems", options(de, 0, 0, false, "Deutsch"));
        PauseTest.pick(3);
        waitPage(OPTIONS_LANGS);
        assertEquals(1, get("listIndex")); // the language in use is preselected
        key(Emulator.SOFT_RIGHT); // back without a choice keeps it
        waitPage(OPTIONS);
        assertEquals(1, get("language"));
        PauseTest.pick(3);
        waitPage(OPTIONS_LANGS);
        // Row 3 of the language list is Italiano, whose table is /j.
        PauseTest.pick(3);
        waitPage(OPTIONS);
        String[] it = table("/j");
        assertArrayEquals(it, (String[]) obj("strings"));
        assertArrayEquals(options(it, 0, 0, false, "Italiano"), (String[]) obj("listItems"));
        assertArrayEquals("kept only when the page is left", new int[] {1, 1}, settings());
        key(Emulator.SOFT_RIGHT);
        waitPage(TITLE);
        // {3, 0}: Italian and vibration off are written only once the options page is left.
        assertArrayEquals(new int[] {3, 0}, settings());
        assertArrayEquals(labels(it, 26, 27, 23, 24, 28, 29), (String[]) obj("listItems"));
    }

    @Test
    public void t5HelpAndControlsPages() throws Exception {
        String[] it = table("/j");
        PauseTest.pick(3);
        waitPage(CONTROLS);
        assertEquals(it[44], obj("windowTitle"));
        assertArrayEquals(labels(it, 45, 46, 47, 48), (String[]) obj("pageTitles"));
        String[] texts = (String[]) obj("pageTexts");
        // The tokens are replaced in this order by the key names it[71] to it[78], so %L becomes
        // it[71] and %C becomes it[78].
        String[] tokens = {"%L", "%R", "%U", "%D", "%F", "%A", "%S", "%C"};
        for (int i = 0; i < 4; i++) {
            String expected = it[49 + i];
            for (int k = 0; k < tokens.length; k++) {
                expected = expected.replace(tokens[k], it[71 + k]);
            }
            assertEquals(expected, texts[i]);
        }
        // Each pair is a key and the page index it must lead to: RIGHT, SELECT and SOFT_LEFT each
        // move forward, RIGHT on the last page wraps to 0, and LEFT on 0 wraps to 3.
        int[][] steps = {{Emulator.RIGHT, 1}, {Emulator.SELECT, 2}, {Emulator.SOFT_LEFT, 3},
                {Emulator.RIGHT, 0}, {Emulator.LEFT, 3}, {Emulator.LEFT, 2}};
        for (int[] step : steps) {
            key(step[0]);
            expect("pageIndex", step[1]);
        }
        key(Emulator.SOFT_RIGHT);
        waitPage(TITLE);
        PauseTest.pick(4);
        waitPage(HELP);
        assertEquals(it[53], obj("windowTitle"));
        assertArrayEquals(labels(it, 54, 55), (String[]) obj("pageTitles"));
        assertArrayEquals(new String[] {it[56], it[57]}, (String[]) obj("pageTexts"));
        assertEquals(false, obj("scrollable"));
        key(Emulator.RIGHT);
        expect("pageIndex", 1);
        expect("scrollable", true);
        // Held down, the text scrolls a line at a time up to its last line, and no further.
        Emulator.press(Emulator.DOWN);
        Emulator.waitFor("scrolled to the end", 15000, () -> get("scrollPos") > 0 && get("scrollPos") == lastLine());
        // Holding the key for another 300 ms must leave scrollTarget on the last line, proving
        // that the scroll stops there.
        Emulator.sleep(300);
        assertEquals(lastLine(), get("scrollTarget"));
        Emulator.release(Emulator.DOWN);
        Emulator.press(Emulator.UP);
        Emulator.waitFor("scrolled back", 15000, () -> get("scrollPos") == 0);
        Emulator.release(Emulator.UP);
        key(Emulator.SOFT_RIGHT);
        waitPage(TITLE);
    }

    @Test
    public void t6ExitClosesTheApplication() throws Exception {
        key(Emulator.SOFT_RIGHT); // the title menu's soft key asks too
        waitPage(EXIT);
        assertArrayEquals(new String[] {table("/j")[61]}, (String[]) obj("pageTexts"));
        Emulator.waitFor("idle", 5000, MenuTest::idle);
        // A tap would also send a release, which an application that has already closed never
        // receives, so only the press is sent.
        Emulator.press(Emulator.SOFT_LEFT); // yes: no release reaches a closed application
        // The MIDlet counts as destroyed once Emulator.midlet() no longer returns a GameMidlet; a
        // null gameThread then shows that the canvas loop has stopped.
        Emulator.waitFor("MIDlet destroyed", 5000, () -> !Emulator.midlet().getClass().getName().equals(MIDLET));
        assertNull(Emulator.get("GameCanvas", "gameThread"));
    }

    @Test
    public void t7NextStartPreselectsSavedLanguageAndVibration() throws Exception {
        // The restart runs in the same JVM, so the record store from t4 is still there: row 3,
        // Italiano, is preselected and vibration is loaded as off.
        Emulator.restart();
        waitPage(LANGS);
        assertEquals(3, get("listIndex"));
        assertEquals(false, obj("vibrationOn"));
        key(Emulator.SELECT);
        waitPage(SOUND);
        // Answering no turns both music flags off, and musicOn shows that no music started.
        key(Emulator.SOFT_RIGHT); // sound: no
        waitPage(TITLE);
        assertEquals(0, get("menuMusicOn"));
        assertEquals(0, get("gameMusicOn"));
        assertEquals(false, obj("musicOn"));
        PauseTest.pick(2);
        waitPage(OPTIONS);
        // The options page shows the Italian labels, with both music flags and vibration off, all
        // read from the store written before the restart.
        assertArrayEquals(options(table("/j"), 0, 0, false, "Italiano"), (String[]) obj("listItems"));
    }
}
