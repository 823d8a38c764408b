import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * Two players over BlueCove's emulator: this JVM's game hosts (and runs the emulator's server),
 * a second game in a child JVM (Emulator.main) joins.
 */
public class MultiplayerTest {
    private Process child;

    /** One of the two games: this JVM's, or the child's when peer is set. */
    static final class Game {
        private final Process peer;
        private final BufferedReader replies;
        private final PrintStream commands;

        Game(Process peer) {
            this.peer = peer;
            replies = peer == null ? null : new BufferedReader(new InputStreamReader(peer.getInputStream()));
            commands = peer == null ? null : new PrintStream(peer.getOutputStream(), true);
        }

        private String ask(String line) {
            commands.println(line);
            try {
                for (String reply; (reply = replies.readLine()) != null; ) {
                    if (reply.startsWith("=")) {
                        return reply.substring(1);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("the second game ended");
        }

        /** A GameMidlet field, then array indices and Creature fields (Emulator.path). */
        String get(String... path) {
            if (peer != null) {
                return ask("GameMidlet " + String.join(" ", path));
            }
            return String.valueOf(Emulator.path("GameMidlet", path[0], Arrays.copyOfRange(path, 1, path.length)));
        }

        int getInt(String... path) {
            return Integer.parseInt(get(path));
        }

        void hold(int key, long millis) {
            if (peer != null) {
                ask("press " + key);
                Emulator.sleep(millis);
                ask("release " + key);
            } else {
                Emulator.tap(key, millis);
            }
        }

        /** Waits until page id (menuIds of the page in layer 0) shows and takes keys (no transition). */
        void await(int page) {
            Emulator.waitFor("page " + page, 30000, () -> getInt("screenMode") == 2 && getInt("transitionTimer") == 0
                    && getInt("messageDelay") == 0 && getInt("carouselState") == 0 && getInt("screenLayers", "0") >= 0
                    && getInt("menuIds", get("screenLayers", "0")) == page);
        }

        void keys(int page, int... keys) {
            for (int key : keys) {
                await(page);
                hold(key, 30);
            }
        }

        /** Language (page 0) and sound question (1), then Multiplayer in the main menu (2). */
        void toLobby() {
            keys(0, Emulator.SELECT);
            keys(1, Emulator.SOFT_RIGHT);
            keys(2, Emulator.DOWN, Emulator.SELECT);
            await(17);
        }

        /** Holds RIGHT on this side and waits until the other sees this side's hero move. */
        void moveSeenBy(Game other) {
            String hero = String.valueOf(1 - other.getInt("activeSide"));
            int x = other.getInt("sceneHeroes", hero, "posX");
            hold(Emulator.RIGHT, 600);
            Emulator.waitFor("the move on the other side", 5000, () -> other.getInt("sceneHeroes", hero, "posX") > x);
        }
    }

    @After
    public void stopChild() {
        if (child != null) {
            child.destroy();
        }
    }

    @Test(timeout = 120000)
    public void twoPlayersHostJoinPlayAndEnd() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The host's first Bluetooth call starts the emulator's server here, with a short inquiry.
        File config = File.createTempFile("bluecove", ".properties");
        config.deleteOnExit();
        Files.write(config.toPath(), "deviceInquiryDuration=2\n".getBytes());
        System.setProperty("bluecove.emulator.properties", config.getPath());
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
        child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "Emulator", "GameMidlet").redirectErrorStream(true).start();
        Emulator.start("GameMidlet");
        Game host = new Game(null);
        Game guest = new Game(child);
        host.toLobby();
        guest.toLobby();

        // Host game (screen 308); Join game (309 search, 310 connect) once the service is open.
        host.keys(17, Emulator.SELECT);
        Emulator.waitFor("the host's service", 10000, () -> !host.get("notifier").equals("null"));
        guest.keys(17, Emulator.DOWN, Emulator.SELECT);
        // The lobby agrees on the version; the host picks the hero (page 9) and the level (8).
        host.keys(9, Emulator.SELECT);
        host.keys(8, Emulator.SELECT);
        // Both open the level (page 28) with its first message, which each closes.
        for (Game game : new Game[] {host, guest}) {
            game.await(28);
            Emulator.waitFor("the level's message", 10000, () -> game.getInt("playState") == 2);
            game.keys(28, Emulator.SOFT_LEFT);
        }
        Emulator.waitFor("play on both", 10000, () -> host.getInt("playState") == 1 && guest.getInt("playState") == 1);
        assertEquals(host.get("currentLevel"), guest.get("currentLevel"));
        assertNotEquals(host.get("activeSide"), guest.get("activeSide"));
        host.moveSeenBy(guest);
        guest.moveSeenBy(host);

        // The host ends the session from its pause menu (12): Disconnect, yes (27).
        host.keys(28, Emulator.SOFT_LEFT);
        host.keys(12, Emulator.DOWN, Emulator.SELECT);
        host.keys(27, Emulator.SOFT_LEFT);
        host.await(28);
        assertEquals("0", host.get("linkRole"));
        assertEquals(1, ((Object[]) Emulator.get("GameMidlet", "sceneHeroes")).length);

        // The guest has lost its peer: Continue in its pause menu shows the error page (22), whose
        // continue ends the session in the main menu (2).
        guest.keys(12, Emulator.SELECT);
        guest.await(22);
        assertEquals(guest.get("strings", "5"), guest.get("pendingText"));
        guest.keys(22, Emulator.SOFT_LEFT);
        guest.await(2);
        assertEquals("0", guest.get("inGame"));
    }
}
