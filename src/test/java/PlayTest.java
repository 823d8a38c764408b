/*
 * Play in level 1 with the first hero, driven by keys: moving, fighting, the HUD, experience and
 * specials, the level script with its text pages and waves, and the player's death. The tests
 * share one running game, in name order; they reuse PauseTest's helpers.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static final String MIDLET = "GameMidlet";

    @BeforeClass
    public static void boot() {
        PauseTest.toTitle();
        PauseTest.toLevel();
    }

    /** An int field of a Creature of the running game; me(...) reads the player's. */
    static int of(Object creature, String name) {
        return (Integer) field(creature, name, null);
    }

    static int me(String name) {
        return of(Emulator.path(MIDLET, "sceneHeroes", "0"), name);
    }

    static void setMe(String name, int value) {
        field(Emulator.path(MIDLET, "sceneHeroes", "0"), name, value);
    }

    private static Object field(Object creature, String name, Integer value) {
        try {
            java.lang.reflect.Field f = creature.getClass().getDeclaredField(name);
            f.setAccessible(true);
            if (value != null) {
                f.setInt(creature, value);
            }
            return f.get(creature);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static String[] texts() {
        return (String[]) PauseTest.obj("strings");
    }

    /** Closes the text shown over the level (its last page) and waits for play. */
    static void dismiss() {
        PauseTest.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("play", 5000, () -> PauseTest.layer(1) == -1 && PauseTest.get("playState") == 1);
    }

    /** The text of the page shown. */
    static String[] shown() {
        return (String[]) PauseTest.obj("pageTexts");
    }

    /** The live enemies (category bit 2) of the level, nearest to the player first. */
    static Object nearestEnemy() {
        Object best = null;
        for (Object c : (Object[]) PauseTest.obj("objects")) {
            if (c != null && (of(c, "category") & 2) != 0 && of(c, "health") > 0 && (best == null
                    || Math.abs(of(c, "posX") - me("posX")) < Math.abs(of(best, "posX") - me("posX")))) {
                best = c;
            }
        }
        return best;
    }

    static boolean facingLeft() {
        return (me("flags") & 1) != 0;
    }

    /** The key that lines the player up with the enemy, near and facing it; 0 once it is. */
    static int towards(Object enemy) {
        int dx = of(enemy, "posX") - me("posX");
        int dy = of(enemy, "posY") - me("posY");
        return Math.abs(dy) > 48 ? (dy > 0 ? Emulator.DOWN : Emulator.UP)
                : Math.abs(dx) > 480 || (dx < 0) != facingLeft() ? (dx > 0 ? Emulator.RIGHT : Emulator.LEFT) : 0;
    }

    /**
     * As a player does: faces the enemy, lines up with it and strikes with 5 until it is down;
     * watch runs every 20 ms.
     */
    static void fight(Object enemy, Runnable watch) {
        long end = System.currentTimeMillis() + 30000;
        while (of(enemy, "health") > 0) {
            assertTrue("enemy beaten in time", System.currentTimeMillis() < end);
            int key = towards(enemy);
            Emulator.tap(key == 0 ? Emulator.digit(5) : key, 100);
            for (int i = 0; i < 8; i++) {
                Emulator.sleep(20);
                watch.run();
            }
        }
    }

    static boolean red(int rgb) {
        return (rgb >> 16 & 255) > 0xA0 && (rgb >> 8 & 255) < 0x60;
    }

    @Test
    public void t1KeysMoveThePlayerEightWays() {
        int[][] moves = {{'6', 1, 0}, {'4', -1, 0}, {'2', 0, -1}, {'8', 0, 1}, {'3', 1, -1}, {'1', -1, -1},
                {'9', 1, 1}, {'7', -1, 1}, {Emulator.RIGHT, 1, 0}, {Emulator.LEFT, -1, 0},
                {Emulator.DOWN, 0, 1}, {Emulator.UP, 0, -1}};
        for (int[] m : moves) {
            int x = me("posX"), y = me("posY");
            Emulator.press(m[0]);
            Emulator.waitFor("move on key " + m[0], 3000, () -> me("posX") != x || me("posY") != y);
            Emulator.release(m[0]);
            Emulator.sleep(200);
            assertEquals("x on key " + m[0], m[1], Integer.signum(me("posX") - x));
            assertEquals("y on key " + m[0], m[2], Integer.signum(me("posY") - y));
            if (m[1] != 0) {
                assertEquals(m[1] < 0, facingLeft());
            }
        }
    }

    @Test
    public void t2HitsCostHealthAndAKillGivesExperienceAndARank() {
        Object enemy = nearestEnemy();
        assertEquals(4, of(enemy, "typeId")); // the script's first spawn
        setMe("experience", 1349); // one short of the first rank
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("near the enemy", 5000, () -> Math.abs(of(enemy, "posX") - me("posX")) < 500);
        Emulator.release(Emulator.RIGHT);
        Emulator.waitFor("hit by the enemy", 10000, () -> me("health") < 200);
        // Type 4 strikes 30 (baseDamage[8]); the first hero's armour takes 10 of it.
        assertEquals(180, me("health"));
        // Health bar: 180/200 of the 64-pixel fill at x 31, y 65..67.
        Emulator.waitFor("health bar 57 of 64", 3000, () -> {
            BufferedImage screen = Emulator.screen();
            int fill = 0;
            for (int x = 30; x < 31 + 64; x++) {
                fill += red(screen.getRGB(x, 66)) ? 1 : 0;
            }
            return fill == 57;
        });
        boolean[] enemyBar = {false};
        fight(enemy, () -> {
            BufferedImage shot = Emulator.screen();
            // Once struck, its health shows in the enemy panel (fill from x 145, y 65..67).
            if (PauseTest.obj("targetEnemy") == enemy && of(enemy, "health") > 0) {
                enemyBar[0] |= red(shot.getRGB(146, 66));
            }
        });
        assertTrue("enemy bar drawn", enemyBar[0]);
        // 40 points for type 4, and a tenth more to the one who struck.
        Emulator.waitFor("rank 1", 3000, () -> me("rank") == 1);
        assertEquals(1349 + 44, me("experience"));
        Emulator.waitFor("rank message", 3000, () -> PauseTest.layer(1) != -1);
        String[] strings = texts();
        assertArrayEquals(new String[] {strings[104].substring(5).replace("%A", strings[76])}, shown());
        assertEquals(10, PauseTest.get("messageIcon"));
        dismiss();
        // The first special: * dashes forward for 30 energy; # has no other special to switch to.
        Emulator.waitFor("standing", 3000, () -> me("state") == 0);
        int x = me("posX");
        Emulator.tap(Emulator.STAR, 100);
        Emulator.waitFor("dash", 3000, () -> me("state") == 4);
        assertEquals(150 - 30, me("energy"));
        Emulator.waitFor("dash over", 3000, () -> me("state") == 0);
        assertEquals(facingLeft() ? -1 : 1, Integer.signum(me("posX") - x));
        Emulator.tap(Emulator.POUND, 100);
        Emulator.sleep(300);
        assertEquals(0, me("attackIndex"));
        // At rank 3 the guard: 5 held takes the stance, let go it ends.
        setMe("experience", 3600);
        String guard = texts()[105].replace("%C", texts()[78]);
        Emulator.waitFor("rank 3 text", 5000, () -> {
            boolean shows = PauseTest.layer(1) != -1;
            if (shows && !shown()[0].equals(guard) && PauseTest.idle()) {
                Emulator.tap(Emulator.digit(5), 0); // "rank up" of rank 2
            }
            return me("rank") == 3 && shows && shown()[0].equals(guard);
        });
        PauseTest.key(Emulator.digit(5));
        Emulator.waitFor("play again", 3000, () -> PauseTest.get("playState") == 1 && me("state") == 0);
        holdGuard();
        Emulator.release(Emulator.digit(5));
        Emulator.waitFor("stance ends", 3000, () -> me("state") == 0);
    }

    @Test
    public void t3ScriptSpawnsAndPagesThenAWaveHoldsTheView() {
        String[] strings = texts();
        // Walking on moves the view; at cell 2 the script's two-page text stops play.
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("script text", 10000, () -> PauseTest.layer(1) != -1);
        Emulator.release(Emulator.RIGHT);
        assertEquals(2, PauseTest.get("playState"));
        assertArrayEquals(new String[] {"Walk with 4 6 2 8."}, shown());
        int step = PauseTest.get("playTicks");
        PauseTest.key(Emulator.digit(5));
        Emulator.waitFor("page 2", 3000, () -> shown()[0].startsWith("Attack with 5."));
        assertEquals("play stopped", step, PauseTest.get("playTicks"));
        PauseTest.key(Emulator.digit(5));
        Emulator.waitFor("play again", 3000, () -> PauseTest.get("playState") == 1);
        // At cell 4: a text with enemy portrait 2, and enemies of types 1 and 4 at cells 12, 13.
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("second text", 10000, () -> PauseTest.layer(1) != -1);
        Emulator.release(Emulator.RIGHT);
        assertArrayEquals(new String[] {strings[139].substring(5)}, shown());
        assertEquals(2, PauseTest.get("messageIcon"));
        int[] spawned = new int[2];
        for (Object c : (Object[]) PauseTest.obj("objects")) {
            // placed this tick, they have taken at most a step
            int cell = c == null ? 0 : Math.round(of(c, "posX") / 256f);
            if (cell >= 12 && of(c, "category") == 2) {
                spawned[cell - 12] = of(c, "typeId");
            }
        }
        assertArrayEquals(new int[] {1, 4}, spawned);
        PauseTest.key(Emulator.digit(5));
        // Further on (set here, as walking there means fights), cell 16 starts a wave: the view
        // stays while three enemies come in from the sides; beaten, the view moves on.
        ((boolean[]) PauseTest.obj("cheatToggles"))[1] = true; // invulnerable: no deaths in this test
        setMe("posX", 5400);
        java.util.List<Object> wave = new java.util.ArrayList<>();
        Emulator.waitFor("wave enemies in", 15000, () -> {
            if (PauseTest.layer(1) != -1 && PauseTest.idle()) {
                Emulator.tap(Emulator.digit(5), 0); // through the texts on the way
            }
            wave.clear();
            for (Object c : (Object[]) PauseTest.obj("objects")) {
                if (c != null && (of(c, "flags") & 64) != 0) {
                    wave.add(c);
                }
            }
            return wave.size() == 3;
        });
        int view = PauseTest.get("cameraX");
        assertEquals(1, PauseTest.get("levelPhase"));
        assertTrue(view >= 4096);
        assertEquals(3, PauseTest.get("waveEnemies"));
        for (Object c : wave) {
            assertTrue("from a side", of(c, "posX") < view || of(c, "posX") > view + 2560);
        }
        for (Object c : wave) {
            fight(c, () -> {
                if (PauseTest.get("levelPhase") == 1) {
                    assertEquals("view held", view, PauseTest.get("cameraX"));
                }
            });
        }
        Emulator.waitFor("wave over", 5000, () -> PauseTest.get("levelPhase") == 0);
        assertEquals(0, PauseTest.get("waveEnemies"));
        assertTrue(PauseTest.get("alertTimer") > 0);
    }

    /** With rank 3 or more, holding 5 takes the guard stance; a blow taken meanwhile can stop it. */
    static void holdGuard() {
        for (int tries = 1; ; tries++) {
            Emulator.press(Emulator.digit(5));
            try {
                Emulator.waitFor("guard stance", 3000, () -> me("state") == 6);
                return;
            } catch (AssertionError e) {
                if (tries == 3) {
                    throw e;
                }
                Emulator.release(Emulator.digit(5));
            }
        }
    }

    /** With 1 health left, the next enemy to strike kills the player. */
    static void die() {
        setMe("health", 1);
        Emulator.waitFor("player down", 20000, () -> {
            Object enemy = nearestEnemy();
            if (enemy != null && me("health") > 0 && Math.abs(of(enemy, "posX") - me("posX")) > 400) {
                Emulator.tap(of(enemy, "posX") > me("posX") ? Emulator.RIGHT : Emulator.LEFT, 100);
            }
            return me("health") == 0;
        });
        // The HUD goes on while the hero lies dead: the energy fill (x 31, y 69..71) is drawn.
        Emulator.waitFor("energy bar at 0 health", 3000, () -> Emulator.screen().getRGB(31, 70) == 0xFF3388FF);
        assertEquals(15, me("state"));
        PauseTest.waitPage(10); // after the fall: game over, try again?
        String[] strings = texts();
        assertEquals(strings[64], PauseTest.obj("windowTitle"));
        assertArrayEquals(new String[] {strings[65]}, shown());
    }

    @Test
    public void t4GuardBlocksFromTheFrontThenDeathAsksToTryAgainOrLeave() {
        ((boolean[]) PauseTest.obj("cheatToggles"))[1] = false;
        Object enemy = nearestEnemy();
        Emulator.waitFor("facing the enemy", 15000, () -> {
            int key = towards(enemy);
            if (key != 0) {
                Emulator.tap(key, 100);
            }
            return key == 0;
        });
        holdGuard();
        int health = me("health");
        Emulator.waitFor("enemy strikes", 15000, () -> of(enemy, "phase") == 2);
        Emulator.waitFor("strike over", 5000, () -> of(enemy, "phase") != 2);
        assertEquals("blocked", health, me("health"));
        Emulator.release(Emulator.digit(5));
        die();
        PauseTest.key(Emulator.SOFT_LEFT); // yes: the level again, as saved at its start
        NewGameTest.loads(0);
        assertEquals(200, me("health"));
        assertEquals(512, me("posX"));
        assertEquals(0, me("experience"));
        dismiss(); // the opening text
        die();
        PauseTest.key(Emulator.SOFT_RIGHT); // no: back to the title menu
        PauseTest.waitPage(2);
        assertEquals(0, PauseTest.get("inGame"));
        assertEquals(0, PauseTest.get("playState"));
    }
}
