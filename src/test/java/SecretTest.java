/*
 * The first run of the sequence, right after the broken start UP, UP, ONE, leaves the app locked.
 * After a page visit, a second run unlocks it without leaving the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SecretTest {
    private static final int[] SEQUENCE = {Harness.UP, Harness.UP, Harness.DOWN, Harness.DOWN,
        Harness.UP, Harness.DOWN, Harness.UP, Harness.DOWN};

    // Job 14: secret sequence on the title.
    @Test
    public void titleSequenceUnlocksAndWrongKeyBreaksIt() {
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        Harness.keys(Harness.UP, Harness.UP, Harness.ONE);
        Harness.keys(SEQUENCE);
        assertFalse(app.isUnlocked());
        // Each up or down switches between the two rows, so the ten presses so far end on row 0
        // and this one reaches row 1.
        Harness.press(Harness.DOWN);
        Harness.waitUntil(() -> Harness.state(24) == 1, 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 10010, 20000);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
        Harness.keys(SEQUENCE);
        Harness.waitUntil(app::isUnlocked, 5000);
        assertEquals(11030, Harness.state(0));
    }
}
