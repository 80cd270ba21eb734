/*
 * Opens the story (row 1, item 1, code 10110) and fires through pages 0 to 4 back to the title. It
 * then forces the end of level 12 in a game. The ending pages (10210) must run from 0 to 11 at
 * level 13, then show a result text from texts 100 to 106 and screen 110.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StoryPagesTest {
    // Job 10: story pages and the ending pages after the last level.
    @Test
    public void fiveStoryPagesThenTwelveEndingPagesAfterLastLevelThenResult() {
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        Harness.keys(Harness.DOWN, Harness.RIGHT);
        Harness.waitUntil(() -> app.levelSelect[1] == 1, 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 10110, 20000);
        for (int p = 1; p <= 4; p++) fire(p);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
        Harness.play(0);
        Harness.settle();
        // Under the app's lock, slot 6 is set to 12 and the screen to 70 with slot 1 cleared; the
        // game then moves to 10210 by itself with slot 6 at 13.
        synchronized (app) {
            int[] state = (int[]) Harness.field(app, "state");
            assertEquals(30, state[0]);
            state[6] = 12;
            state[0] = 70;
            state[1] = 0;
        }
        Harness.waitUntil(() -> Harness.state(0) == 10210, 20000);
        assertEquals(13, Harness.state(6));
        assertEquals(0, Harness.state(22));
        for (int p = 1; p <= 11; p++) fire(p);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 100, 20000);
        String result = ((String[]) Harness.field(app, "resultText"))[0];
        assertTrue(result, Arrays.asList(app.texts).subList(100, 107).contains(result));
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 110, 5000);
    }

    private static void fire(int page) {
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(22) == page, 5000);
    }
}
