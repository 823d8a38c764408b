/*
 * The six cheat codes typed on the keypad, each with its message, and where they work: the first
 * two anywhere, the other four only in a level. The tests share one running game, in name order;
 * they reuse the helpers of PauseTest, PlayTest and NewGameTest.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    static final String KEYPAD = "22233344455566677778889999"; // A..Z on a phone's keys

    @BeforeClass
    public static void boot() {
        PauseTest.toTitle();
    }

    static void type(String code) {
        for (char c : code.toCharArray()) {
            Emulator.tap(KEYPAD.charAt(c - 'A'), 0);
        }
    }

    static int get(String field) {
        return PauseTest.get(field);
    }

    static boolean flag(int i) {
        return ((boolean[]) PauseTest.obj("cheatToggles"))[i];
    }

    static int me(String field) {
        return PlayTest.me(field);
    }

    /**
     * The code's message fills the screen, then goes: its text (and for the first two the state
     * word) in white on black, mid-screen, as wide as the game's font sets it.
     */
    static void message(int cheat) {
        Emulator.waitFor("cheat message " + cheat, 5000, () -> {
            String[] strings = PlayTest.texts();
            String text = strings[8 + cheat] + (cheat < 2 ? " " + strings[flag(cheat) ? 14 : 15] : "");
            int width = ((javax.microedition.lcdui.Font[]) PauseTest.obj("fonts"))[0].stringWidth(text);
            int ink = messageWidth(); // up to 3 pixels narrower than the advance of the glyphs
            return get("activeCheat") == cheat && ink <= width && ink >= width - 3;
        });
        Emulator.waitFor("message over", 5000, () -> get("cheatMessageTimer") <= 0);
    }

    /** The width of the white text of a black screen in rows 145..174, or -1. */
    static int messageWidth() {
        BufferedImage shot = Emulator.screen();
        int left = 240, right = -1;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                int rgb = shot.getRGB(x, y) & 0xFFFFFF;
                boolean middle = y >= 145 && y < 175;
                if (rgb != 0 && !middle) {
                    return -1;
                }
                if (middle && rgb == 0xFFFFFF) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        return right - left + 1;
    }

    static void noMessage() {
        Emulator.sleep(300);
        assertTrue(get("cheatMessageTimer") <= 0);
    }

    @Test
    public void t1OutsideALevelOnlyTheFirstTwoWork() {
        PauseTest.pick(4); // the help pages, where digits only turn pages
        PauseTest.waitPage(6);
        for (String code : new String[] {"SELFPERFECT", "ASTRALWALK", "HARVEST", "HEREANDNOW"}) {
            type(code);
            noMessage();
        }
        assertEquals(-1, get("activeCheat"));
        type("GATEKEEPER");
        message(0);
        assertTrue(flag(0));
        PauseTest.waitPage(6);
        PauseTest.key(Emulator.SOFT_RIGHT);
        PauseTest.waitPage(2);
        PauseTest.pick(0);
        PauseTest.waitPage(9);
        PauseTest.key(Emulator.SELECT);
        PauseTest.waitPage(8);
        String[] strings = PlayTest.texts();
        String[] levels = (String[]) PauseTest.obj("listItems");
        assertEquals("every level offered", 12, levels.length);
        for (int i = 0; i < 12; i++) {
            assertEquals((i + 1) + ". " + strings[80 + i], levels[i]);
        }
    }

    @Test
    public void t2SelfPerfectAndHereAndNowRaiseTheRank() {
        PauseTest.key(Emulator.SELECT); // level 1
        PauseTest.waitPage(28);
        PlayTest.dismiss(); // its opening text
        type("SELFPERFECT");
        message(2);
        assertEquals(20, me("rank")); // the top rank, at its threshold
        assertEquals(95400, me("experience"));
        type("HEREANDNOW");
        message(5);
        Emulator.waitFor("next rank", 3000, () -> me("rank") == 21);
        assertEquals(95400 + 21 * 450, me("experience"));
        Emulator.waitFor("rank text", 3000, () -> PauseTest.layer(1) != -1);
        assertArrayEquals(new String[] {PlayTest.texts()[124]}, PlayTest.shown());
        PlayTest.dismiss();
    }

    @Test
    public void t3AstralWalkEndsTheLevelWithItsEnemiesLeft() {
        Object enemy = PlayTest.nearestEnemy();
        assertNotNull(enemy);
        type("ASTRALWALK");
        message(3);
        Emulator.waitFor("level end text", 5000, () -> PauseTest.layer(1) != -1);
        assertArrayEquals(new String[] {PlayTest.texts()[125]}, PlayTest.shown());
        assertTrue(PlayTest.of(enemy, "health") > 0);
        assertSame(enemy, PlayTest.nearestEnemy());
        PauseTest.key(Emulator.SOFT_LEFT);
        NewGameTest.loads(1);
    }

    /** Walks on, through the texts on the way, until an enemy is near; returns it. */
    static Object approach() {
        Object[] enemy = {null};
        PlayTest.dismiss(); // the opening text
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("an enemy near", 20000, () -> {
            if (PauseTest.layer(1) != -1 && PauseTest.idle()) {
                Emulator.tap(Emulator.digit(5), 0);
            }
            enemy[0] = PlayTest.nearestEnemy();
            return enemy[0] != null && Math.abs(PlayTest.of(enemy[0], "posX") - me("posX")) < 500;
        });
        Emulator.release(Emulator.RIGHT);
        return enemy[0];
    }

    /** Waits through one strike (phase 2) of the enemy and returns the health it left. */
    static int struck(Object enemy) {
        Emulator.waitFor("enemy strikes", 15000, () -> PlayTest.of(enemy, "phase") == 2);
        Emulator.waitFor("strike over", 5000, () -> PlayTest.of(enemy, "phase") != 2);
        return me("health");
    }

    @Test
    public void t4HighlanderTogglesInvulnerabilityThenHarvestEndsTheLevel() {
        Object enemy = approach();
        int health = me("health");
        type("HIGHLANDER");
        message(1);
        assertTrue(flag(1));
        assertEquals(health, struck(enemy));
        type("HIGHLANDER");
        message(1);
        assertFalse(flag(1));
        assertTrue(struck(enemy) < health);
        type("HARVEST");
        message(4);
        Emulator.waitFor("every enemy down", 3000, () -> PlayTest.nearestEnemy() == null);
        Emulator.waitFor("level end text", 5000, () -> PauseTest.layer(1) != -1);
        assertArrayEquals(new String[] {PlayTest.texts()[126]}, PlayTest.shown());
    }
}
