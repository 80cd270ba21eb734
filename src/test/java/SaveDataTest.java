/*
 * Checks the seeded tables and options on a first start, then turns sound off on the options page
 * and quits. It restarts the MIDlet in the same MicroEmulator and checks that the new instance
 * loads sound off and the same tables.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

public class SaveDataTest {
    /**
     * Seed rows for modes 0 and 1; mode 2 shares the scores but takes times 250, 200, 150, 100 and
     * 50.
     */
    private static final int[] SCORES = {30000, 20000, 10000, 5000, 2500}, TIMES = {8400, 7200, 6000, 4800, 3600};

    // Job 3: a first start seeds the best-score tables and options; a later start (quit, then started again) loads them.
    @Test
    public void firstStartSeedsAndLaterStartLoads() {
        ZK_StdApp first = Harness.toTitle(Harness.RIGHT_SOFT);
        assertEquals(1, first.loadValue(0));
        assertEquals(1, first.loadValue(36));
        assertTables(first);
        Harness.keys(Harness.DOWN, Harness.RIGHT, Harness.RIGHT, Harness.RIGHT, Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 10510, 20000);
        Harness.keys(Harness.LEFT, Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
        Harness.keys(Harness.LEFT_SOFT, Harness.FIRE);
        // After the confirmed quit the app leaves, and initMIDlet(true) starts it again in the
        // same emulator, so the second instance reads what the first one stored.
        Harness.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ZK_StdApp), 5000);
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Harness.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof ZK_StdApp
            && ((ZK_StdApp) MIDletBridge.getCurrentMIDlet()).canvas != null, 20000);
        // Harness.app is repointed to the new instance for the helpers that read it.
        ZK_StdApp later = Harness.app = (ZK_StdApp) MIDletBridge.getCurrentMIDlet();
        assertNotSame(first, later);
        Harness.waitUntil(() -> later.loadState == 0, 20000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.bool("waitingInput"), 20000);
        assertEquals(0, Harness.field(later, "soundOn"));
        assertEquals(0, later.loadValue(36));
        assertFalse(Harness.flag(8));
        assertTables(later);
    }

    private static void assertTables(ZK_StdApp app) {
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 5; j++) {
                // Score sits in slot 6+i+3j and time in slot 21+i+3j; for example, mode 2 row 4
                // uses slots 20 and 35.
                int time = i < 2 ? TIMES[j] : 250 - 50 * j;
                assertEquals(SCORES[j], app.loadValue(6 + i + j * 3));
                assertEquals(time, app.loadValue(21 + i + j * 3));
                assertEquals(SCORES[j], app.bestScores[i][j]);
                assertEquals(time, app.bestTimes[i][j]);
            }
    }
}
