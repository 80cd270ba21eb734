import static org.junit.Assert.*;

import org.junit.Test;

public class SoundQuestionTest {
    // Job 2: the left soft key at the sound question turns music and effects on, saves them and the title tune plays.
    @Test
    public void leftSoftTurnsMusicAndEffectsOn() {
        ZK_StdApp app = Harness.toTitle(Harness.LEFT_SOFT);
        assertTrue(app.musicOn && app.effectsOn);
        assertEquals(1, app.loadValue(1));
        assertEquals(1, app.loadValue(2));
        assertFalse((Boolean) Harness.field(Harness.sound(), "muted"));
        assertTrue(Harness.sound().isPlaying(0));
    }
}
