import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The link screens' error and cancel paths, with no other device on BlueCove's emulator. */
public class LinkErrorTest {
    @Test(timeout = 90000)
    public void failedSearchShowsItsErrorAndCancelsReturnToTheLobby() {
        // The emulator's server runs inside this JVM (port 0), so no other device is found.
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        Emulator.start("GameMidlet");
        MultiplayerTest.Game game = new MultiplayerTest.Game(null);
        game.toLobby();

        // Join game (309) finds no host: its error page (22), whose continue goes back to 301 (17).
        game.keys(17, Emulator.DOWN, Emulator.SELECT);
        game.await(22);
        assertEquals(game.get("strings", "3"), game.get("pendingText"));
        game.keys(22, Emulator.SOFT_LEFT);

        // Join game again, cancelled during the search.
        game.keys(17, Emulator.SELECT);
        game.keys(19, Emulator.SOFT_RIGHT);
        game.await(17);

        // Host game (308), cancelled while it waits for a player.
        game.keys(17, Emulator.UP, Emulator.SELECT);
        Emulator.waitFor("the host's service", 10000, () -> !game.get("notifier").equals("null"));
        game.keys(18, Emulator.SOFT_RIGHT);
        game.await(17);
    }
}
