/*
 * Plays mode 0 until energy in slot 11 reaches 0. It then checks the result text, and that score
 * and time landed in the first row of mode 0's table and in store slots 6 and 21. Two fires must
 * lead through 110 to a fresh game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResultTest {
    // Job 6: energy out gives the result screen, the score tops the mode's table (a store matching attribute "0" but empty) and is saved, then retry.
    @Test
    public void gameOverShowsResultSavesScoreAndRetries() {
        // Rewrites the attribute line "0: 1" to "0: 0" before launch.
        ZK_StdApp app = Harness.answer(Harness.attributes("(?m)^0: 1$", "0: 0"), Harness.RIGHT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
        Harness.play(0);
        Harness.swap(Harness.findMove());
        Harness.waitUntil(() -> Harness.state(0) == 80, 120000);
        assertEquals(0, Harness.state(11));
        Harness.waitUntil(() -> Harness.state(0) == 100, 20000);
        int score = Harness.state(4);
        assertTrue(score > 0);
        // subList(23, 30) takes texts 23 to 29, the pool the result line must come from.
        assertTrue(java.util.Arrays.asList(app.texts).subList(23, 30).contains(((String[]) Harness.field(app, "resultText"))[0]));
        assertEquals(score, app.bestScores[0][0]);
        assertEquals(Harness.state(10), app.bestTimes[0][0]);
        assertEquals(score, app.loadValue(6));
        assertEquals(Harness.state(10), app.loadValue(21));
        assertEquals(0, app.bestScores[0][1]);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 110, 5000);
        assertEquals(0, Harness.state(17));
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 20, 30000);
        assertEquals(0, Harness.state(4));
        assertEquals(1, Harness.state(6));
        assertEquals(2000, Harness.state(11));
    }
}
