/*
 * Opens the best-scores page (row 1, item 2, code 10310) and steps through the three tables with
 * right, fire and left, which wrap around. It checks table 2's seeded top line and table 0's top
 * score before the left soft key returns to the title.
 */
import static org.junit.Assert.*;


import org.junit.Test;

public class ScoresPageTest {
    // Job 11: best scores page.
    @Test
    public void threeModesTablesInTurnThenSoftKeyBack() {
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        Harness.keys(Harness.DOWN, Harness.RIGHT, Harness.RIGHT);
        Harness.waitUntil(() -> app.levelSelect[1] == 2, 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 10310, 20000);
        assertEquals(0, Harness.state(22));
        key(Harness.RIGHT, 1);
        key(Harness.FIRE, 2);
        assertTrue(Harness.shows("-00250x", "**30000"));
        key(Harness.RIGHT, 0);
        assertTrue(Harness.shows("-07 00x", "**30000"));
        key(Harness.LEFT, 2);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
    }

    private static void key(int key, int table) {
        Harness.press(key);
        Harness.waitUntil(() -> Harness.state(22) == table, 5000);
    }
}
