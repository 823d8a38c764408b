/*
 * A new game (hero choice, level list, loading), the end of a level and of the twelfth, the save
 * in "SaveGameStore" and continuing it after the next start, and starting over on a save. The
 * tests share one running game, in name order; they reuse PauseTest's helpers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    // Page ids of handleCommand: title, level list, hero choice, level view, continue or new,
    // new game question, ending, pause menu, quit question.
    static final int TITLE = 2, LEVELS = 8, HERO = 9, PLAY = 28, SAVED = 15, ASK = 16, END = 11, PAUSE = 12,
            QUIT = 14;

    @BeforeClass
    public static void boot() {
        PauseTest.toTitle();
    }

    /** Record 1 of SaveGameStore: best level, level to continue (-1: none), hero, experience. */
    static int[] save() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SaveGameStore", false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            return new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
        } finally {
            store.closeRecordStore();
        }
    }

    static int me(String field) {
        return PlayTest.me(field);
    }

    static String[] strings() {
        return PlayTest.texts();
    }

    /** The loading screen shows the level's intro while the level loads, then play starts. */
    static void loads(int level) {
        Emulator.waitFor("loading screen", 5000, () -> PauseTest.get("screenMode") == 1
                && PauseTest.obj("loadingLines") != null);
        String intro = strings()[92 + level];
        assertEquals(intro.substring(0, intro.indexOf('\n')), ((String[]) PauseTest.obj("loadingLines"))[0]);
        PauseTest.waitPage(PLAY);
        assertEquals(level, PauseTest.get("currentLevel"));
        assertEquals(1, PauseTest.get("inGame"));
    }

    /** The script used up and its enemies gone (set here, as fighting is PlayTest's): clear. */
    static void clearLevel(int level) {
        PlayTest.dismiss(); // the opening text
        Emulator.set(PauseTest.MIDLET, "scriptEvents", 0);
        Arrays.fill((Object[]) PauseTest.obj("objects"), null);
        Emulator.waitFor("level end text", 5000, () -> PauseTest.layer(1) != -1);
        assertArrayEquals(new String[] {strings()[125 + level]}, PlayTest.shown());
        PauseTest.key(Emulator.digit(5));
    }

    @Test
    public void t1NewGameChoosesAHeroAndALevelThenPlays() throws Exception {
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("SaveGameStore"));
        PauseTest.key(Emulator.SELECT); // Play: no save, so the hero choice at once
        PauseTest.waitPage(HERO);
        assertEquals(0, PauseTest.get("choiceIndex"));
        int[][] turns = {{Emulator.RIGHT, 1}, {Emulator.RIGHT, 0}, {Emulator.LEFT, 1}};
        for (int[] turn : turns) {
            PauseTest.key(turn[0]);
            // The doors close, the other hero comes, the doors open.
            Emulator.waitFor("hero " + turn[1], 5000, () -> PauseTest.get("choiceIndex") == turn[1] && PauseTest.idle());
        }
        PauseTest.key(Emulator.SELECT);
        PauseTest.waitPage(LEVELS);
        assertArrayEquals(new String[] {"1. " + strings()[80]}, (String[]) PauseTest.obj("listItems"));
        PauseTest.key(Emulator.SOFT_RIGHT); // back: the hero chosen stays
        PauseTest.waitPage(HERO);
        assertEquals(1, PauseTest.get("choiceIndex"));
        PauseTest.key(Emulator.SELECT);
        PauseTest.waitPage(LEVELS);
        PauseTest.key(Emulator.SELECT);
        loads(0);
        assertEquals(1, me("kind"));
        assertArrayEquals(new int[] {0, 0, 1, 0}, save());
    }

    @Test
    public void t2AClearedLevelShowsItsEndTextThenTheNextWithTheSave() throws Exception {
        PlayTest.setMe("experience", 500); // experience won in the level
        clearLevel(0);
        loads(1);
        assertEquals(1, me("kind"));
        assertEquals(500, me("experience"));
        assertArrayEquals(new int[] {1, 1, 1, 500}, save());
    }

    @Test
    public void t3ContinueResumesTheSaveAfterTheNextStart() throws Exception {
        Emulator.restart();
        PauseTest.waitPage(0);
        PauseTest.key(Emulator.SELECT);
        PauseTest.waitPage(1);
        PauseTest.key(Emulator.SOFT_LEFT);
        PauseTest.waitPage(TITLE);
        PauseTest.key(Emulator.SELECT); // Play
        PauseTest.waitPage(SAVED);
        assertArrayEquals(new String[] {strings()[16], strings()[17]}, (String[]) PauseTest.obj("listItems"));
        PauseTest.key(Emulator.SELECT); // continue
        loads(1);
        assertEquals(1, me("kind"));
        assertEquals(500, me("experience"));
        assertEquals(150, me("health"));
    }

    @Test
    public void t4NewGameOnASaveAsksBeforeStartingOver() throws Exception {
        PlayTest.dismiss(); // the opening text
        PauseTest.key(Emulator.SOFT_RIGHT);
        PauseTest.waitPage(PAUSE);
        PauseTest.pick(3); // quit
        PauseTest.waitPage(QUIT);
        PauseTest.key(Emulator.SOFT_LEFT);
        PauseTest.waitPage(TITLE);
        PauseTest.key(Emulator.SELECT);
        PauseTest.waitPage(SAVED);
        PauseTest.pick(1); // new game
        PauseTest.waitPage(ASK);
        assertEquals(strings()[66], PauseTest.obj("windowTitle"));
        assertArrayEquals(new String[] {strings()[67]}, PlayTest.shown());
        PauseTest.key(Emulator.SOFT_RIGHT); // no: the save stays
        PauseTest.waitPage(SAVED);
        assertArrayEquals(new int[] {1, 1, 1, 500}, save());
        PauseTest.pick(1);
        PauseTest.waitPage(ASK);
        PauseTest.key(Emulator.SOFT_LEFT); // yes
        PauseTest.waitPage(HERO);
        assertArrayEquals("the level reached is kept", new int[] {1, -1, 1, 500}, save());
        PauseTest.key(Emulator.SELECT);
        PauseTest.waitPage(LEVELS);
        assertArrayEquals(new String[] {"1. " + strings()[80], "2. " + strings()[81]},
                (String[]) PauseTest.obj("listItems"));
        PauseTest.pick(1);
        loads(1);
        // A new hero starting at level 2 gets that level's experience.
        assertEquals(0, me("kind"));
        assertEquals(4950, me("experience"));
        assertArrayEquals(new int[] {1, 1, 0, 4950}, save());
    }

    @Test
    public void t5TheTwelfthClearedShowsTheEndingThenTheTitle() throws Exception {
        Emulator.set(PauseTest.MIDLET, "currentLevel", 11); // as if this were the twelfth level
        clearLevel(11);
        PauseTest.waitPage(END);
        assertArrayEquals(new String[] {strings()[20]}, PlayTest.shown());
        assertEquals(0, PauseTest.get("inGame"));
        assertArrayEquals("nothing to continue", new int[] {1, -1, 0, 4950}, save());
        PauseTest.key(Emulator.SOFT_LEFT);
        PauseTest.waitPage(TITLE);
        PauseTest.key(Emulator.SELECT); // Play: no save to continue
        PauseTest.waitPage(HERO);
    }
}
