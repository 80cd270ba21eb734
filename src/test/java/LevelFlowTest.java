/*
 * Forces two level changes by rewriting the app's board and state slots under its lock, then waits
 * for the game's own frames to carry them on. An unmatched board must come back playable. A
 * level-6 finish must pass step 170 and reach level 7, with the column counts back at 0.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LevelFlowTest {
    // Job 5's level rules through the game's own frames: a board without moves is reshuffled, a cleared level goes on, level 6 runs the bonus.
    @Test
    public void noMoveReshufflesAndClearedLevelSixRunsTheBonusThenLevelSeven() {
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        Harness.play(0);
        int[] st = (int[]) Harness.field(app, "state");
        int[] counts = (int[]) Harness.field(app, "columnCounts");
        synchronized (app) {
            Cell[][] c = Harness.cells();
            // Kind i%2+2*(j%2) repeats a 2x2 block of kinds 0, 1, 2 and 3. Neighbours in a line
            // never match, and no single swap lines up three, so the board starts with no move.
            for (int i = 0; i < 8; i++)
                for (int j = 0; j < 8; j++) c[i][j].kind = i % 2 + 2 * (j % 2);
            st[0] = 60;
            st[25] = 1;
        }
        Harness.waitUntil(() -> st[0] == 40, 5000);
        Harness.waitUntil(() -> st[0] == 30, 10000);
        assertNotNull(Harness.findMove());
        assertEquals(1000, st[4] + st[5]);
        synchronized (app) {
            st[6] = 6;
            Arrays.fill(counts, 8);
            st[0] = 60;
            st[25] = 1;
        }
        Harness.waitUntil(() -> st[0] == 170, 10000);
        Harness.waitUntil(() -> st[6] == 7 && st[0] == 30, 30000);
        assertTrue(st[4] + st[5] > 10000);
        assertEquals(0, Arrays.stream(counts).sum());
    }
}
