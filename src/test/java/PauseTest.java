/*
 * Enters the pause screen (code 140) from play (code 30) in two ways. A second left soft press
 * undoes the left soft key. After hideNotify, showNotify alone keeps the pause and fire resumes.
 * The pause menu's second choice then leads through a confirmation to the title.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
    // Job 7: the left soft key or hideNotify in play opens the pause screen and stops the music; resume returns, yes/no quits to the title.
    @Test
    public void pauseResumeInterruptionAndQuit() {
        ZK_StdApp app = Harness.toTitle(Harness.LEFT_SOFT);
        Harness.play(0);
        assertTrue(tuneStarted());
        Harness.press(Harness.LEFT_SOFT);
        paused();
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 30, 5000);
        assertTrue(tuneStarted());
        app.canvas.hideNotify();
        paused();
        app.canvas.showNotify();
        paused();
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 30, 5000);
        assertTrue(tuneStarted());
        Harness.keys(Harness.LEFT_SOFT, Harness.DOWN, Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(35) == 55, 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
    }

    /**
     * Slot 1 must keep 30, the play code, while the pause is up.
     */
    private static void paused() {
        Harness.waitUntil(() -> Harness.state(0) == 140 && !tuneStarted(), 5000);
        assertEquals(30, Harness.state(1));
    }

    private static boolean tuneStarted() {
        // Player 1 is the in-play tune; it runs because the left soft key at the sound question
        // turned music on.
        return ((Player[]) Harness.field(Harness.sound(), "players"))[1].getState() == Player.STARTED;
    }
}
