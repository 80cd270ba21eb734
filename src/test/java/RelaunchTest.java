/*
 * Appends a 22-digit "r" attribute and expects the result screen (110) restored from it. Fire must
 * then replay mode 1 from level 1 with score 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RelaunchTest {
    // Job 16: relaunch with 22 digits.
    @Test
    public void twentyTwoDigitsRestoreResultScreenAndRetryPlaysItsMode() {
        // Digit groups as the asserts read them: 0012345 to slot 4, 05 to slot 6, 0 to flag 0,
        // 0000000003 to slot 14, 1 to slot 23, 2 to slot 8.
        ZK_StdApp app = Harness.answer(Harness.attributes("\\z", "r: 0012345" + "05" + "0" + "0000000003" + "1" + "2\n"), Harness.RIGHT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 110, 20000);
        assertEquals(12345, Harness.state(4));
        assertEquals(5, Harness.state(6));
        assertFalse(Harness.flag(0));
        assertEquals(3, Harness.state(14));
        assertEquals(1, Harness.state(23));
        assertEquals(2, Harness.state(8));
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 30, 30000);
        assertEquals(1, Harness.state(23));
        assertEquals(1, Harness.state(6));
        assertEquals(0, Harness.state(4));
    }
}
