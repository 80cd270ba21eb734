/*
 * Plays the three modes in turn. In each, one swap must score, clear at least three cells and
 * leave a refilled board. Energy in slot 11 must fall, and time in slot 10 must rise, or in mode 2
 * fall from near 6000. Key 1 must show a hint. In mode 1 a kind-100 cell is fired, and each mode
 * ends by quitting to the title.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class PlayTest {
    // Job 5: in each mode a swap clears, scores and refills, energy drains, time runs, the hint key hints; a fired special cell clears a kind.
    @Test
    public void swapScoresRefillsDrainsTimesAndHintsInEachMode() {
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        for (int mode = 0; mode < 3; mode++) {
            Harness.play(mode);
            assertEquals(mode, Harness.state(23));
            int start = Harness.state(10);
            assertTrue(mode == 2 ? start > 5800 && start <= 6000 : start < 200);
            // Mode 1 only: slot 9 is set to 1 before the swap; special() below then requires a
            // kind-100 cell on the board.
            if (mode == 1) ((int[]) Harness.field(app, "state"))[9] = 1;
            Harness.swap(Harness.findMove());
            Harness.waitUntil(() -> Harness.state(4) > 0, 10000);
            Harness.settle();
            assertTrue(Harness.state(16) >= 3);
            assertTrue(Arrays.stream(counts(app)).sum() >= 3);
            for (Cell[] col : Harness.cells()) for (Cell c : col) assertTrue(c.status == 10 && c.kind >= 0);
            Harness.waitUntil(() -> Harness.state(0) == 30, 10000);
            int energy = Harness.state(11), time = Harness.state(10), m = mode;
            Harness.waitUntil(() -> Harness.state(11) < energy && (m == 2 ? Harness.state(10) < time : Harness.state(10) > time), 10000);
            Harness.press(Harness.ONE);
            Harness.waitUntil(() -> Arrays.stream((int[]) Harness.field(app, "effectTypes")).anyMatch(t -> t == 4), 5000);
            Harness.waitUntil(() -> Harness.state(38) == 1, 5000);
            if (mode == 1) special(app);
            // Left soft pauses, down picks the second choice, and two fires confirm and quit, the
            // same route PauseTest takes to the title.
            Harness.keys(Harness.LEFT_SOFT, Harness.DOWN, Harness.FIRE, Harness.FIRE);
            Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
        }
    }

    private static void special(ZK_StdApp app) {
        Cell[][] cells = Harness.cells();
        // before is cloned because columnCounts is the app's live array, which the fire would
        // change under it.
        int[] n = new int[8], before = counts(app).clone();
        int col = -1, row = -1;
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                if (cells[i][j].kind == 100) { col = i; row = j; } else n[cells[i][j].kind]++;
        assertTrue(col >= 0);
        while (Harness.state(26) != col) Harness.press(Harness.state(26) < col ? Harness.RIGHT : Harness.LEFT);
        while (Harness.state(27) != row) Harness.press(Harness.state(27) < row ? Harness.DOWN : Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.flag(1), 5000);
        Harness.settle();
        int[] after = counts(app);
        // Some kind's count must grow by more than the cells of that kind on the board before the
        // fire. For example, with 9 cells of kind 3, counts[3] must rise by at least 10.
        assertTrue(java.util.stream.IntStream.range(0, 8).anyMatch(k -> after[k] - before[k] > n[k]));
    }

    private static int[] counts(ZK_StdApp app) {
        return (int[]) Harness.field(app, "columnCounts");
    }
}
