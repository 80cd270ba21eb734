/*
 * Turns a running round's screen wide and back. The wide screen sets rotating, pauses the game and
 * ignores Fire, and a portrait size clears rotating so Fire resumes the round.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LandscapeTest {
    // Job 17: landscape.
    @Test
    public void wideScreenShowsRotatePictureDropsKeysAndPausesPortraitResumes() {
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        Harness.play(0);
        synchronized (app) {
            app.canvas.sizeChanged(320, 240);
        }
        assertTrue(rotating());
        assertEquals(140, Harness.state(0));
        // Slot 1 keeps 30, the state play waited for, while slot 0 shows 140.
        assertEquals(30, Harness.state(1));
        Harness.waitUntil(() -> Harness.field(app.canvas, "rotateImage") != null, 5000);
        Harness.press(Harness.FIRE);
        Harness.sleep(300);
        assertEquals(140, Harness.state(0));
        synchronized (app) {
            app.canvas.sizeChanged(240, 320);
        }
        assertFalse(rotating());
        assertFalse(app.canvas.hidden);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 30, 5000);
    }

    private static boolean rotating() {
        return (Boolean) Harness.field(Harness.app.canvas, "rotating");
    }
}
