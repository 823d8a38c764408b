/*
 * Menu and level music through MMAPI, and the game music option of the pause menu, on one running
 * game (tests in name order; helpers from PauseTest). This machine has no audio device, so
 * MicroEmulator's MIDI Player gets no sequencer and stays silent, but its state still follows the
 * game's start and stop calls: that state is what is checked.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    @Test
    public void t1MenuMusicThenLevelMusicPlayWhenSoundIsOn() {
        PauseTest.toTitle();
        assertTrue(PauseTest.playing(187));
        PauseTest.toLevel();
        // Level 1 has music 0: sound 188. The menu tune is released.
        assertTrue(PauseTest.playing(188));
        assertNull(((Object[]) PauseTest.obj("players"))[0]);
    }

    @Test
    public void t2GameMusicOptionStopsAndRestartsTheLevelTune() {
        PauseTest.key(Emulator.SOFT_RIGHT);
        PauseTest.waitPage(PauseTest.PAUSE);
        PauseTest.pick(1);
        PauseTest.waitPage(PauseTest.OPTIONS);
        PauseTest.pick(0); // game music: off
        Emulator.waitFor("silence", 5000, PauseTest::silent);
        String[] strings = (String[]) PauseTest.obj("strings");
        assertEquals(strings[33].replace("%1", strings[30]), ((String[]) PauseTest.obj("listItems"))[0]);
        // Hidden and shown again, the game keeps the tune the player turned off silent.
        PauseTest.show(PauseTest.hide());
        assertFalse(PauseTest.paused());
        assertTrue(PauseTest.silent());
        PauseTest.pick(0); // game music: on
        Emulator.waitFor("level tune", 5000, () -> PauseTest.playing(188));
        PauseTest.key(Emulator.SOFT_RIGHT);
        PauseTest.waitPage(PauseTest.PAUSE);
        PauseTest.pick(0);
        PauseTest.waitPage(PauseTest.PLAY);
        assertTrue(PauseTest.playing(188));
    }
}
