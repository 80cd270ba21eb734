/*
 * Walks the help pages from the title. Left and Right turn pages, Up and Down scroll page 1 within
 * its limit, Fire steps through pages 1 to 8, and a Fire on the last page returns to the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpPagesTest {
    // Job 9: help pages.
    @Test
    public void ninePagesTurnScrollAndFireOnLastReturnsToTitle() {
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        Harness.press(Harness.DOWN);
        Harness.waitUntil(() -> app.levelSelect[1] == 0, 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 10010, 20000);
        assertEquals(0, Harness.state(22));
        Harness.press(Harness.LEFT);
        key(Harness.RIGHT, 22, 1);
        // Six rows show at a time, so the offset runs from 0 to length - 6, and Down at the limit
        // stays put.
        int max = app.paragraphs[23].length - 6;
        assertTrue("help page 1 fits its rows", max > 0);
        for (int i = 1; i <= max; i++) key(Harness.DOWN, -1, i);
        key(Harness.DOWN, -1, max);
        key(Harness.UP, -1, max - 1);
        key(Harness.LEFT, 22, 0);
        // Turning a page resets the scroll to 0.
        assertEquals(0, Harness.field(app, "scrollOffset"));
        for (int p = 1; p <= 8; p++) key(Harness.FIRE, 22, p);
        // Right on the last page stays on page 8.
        key(Harness.RIGHT, 22, 8);
        assertEquals(10010, Harness.state(0));
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
    }

    private static void key(int key, int i, int value) {
        Harness.press(key);
        Harness.waitUntil(() -> (i < 0 ? (Integer) Harness.field(Harness.app, "scrollOffset") : Harness.state(i)) == value, 5000);
    }
}
