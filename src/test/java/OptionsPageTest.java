/*
 * Opens the options page (row 1, info item 4, code 10510). Left and right change soundOn at once,
 * but store slot 36 changes only when the page is left, by fire or by the left soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsPageTest {
    // Job 12: options page.
    @Test
    public void leftRightToggleFireAndSoftKeySaveSlot36() {
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        Harness.keys(Harness.DOWN, Harness.RIGHT, Harness.RIGHT, Harness.RIGHT);
        Harness.waitUntil(() -> app.levelSelect[1] == 4, 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 10510, 20000);
        int before = soundOn();
        // Worked case with before = 1: left gives 0, right 1, left 0. Slot 36 still reads 1 until
        // fire saves 0.
        toggle(Harness.LEFT, 1 - before);
        toggle(Harness.RIGHT, before);
        toggle(Harness.LEFT, 1 - before);
        assertEquals(before, app.loadValue(36));
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
        assertEquals(1 - before, app.loadValue(36));
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 10510, 20000);
        toggle(Harness.RIGHT, before);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
        assertEquals(before, app.loadValue(36));
    }

    private static int soundOn() {
        return (Integer) Harness.field(Harness.app, "soundOn");
    }

    private static void toggle(int key, int value) {
        Harness.press(key);
        Harness.waitUntil(() -> soundOn() == value, 5000);
    }
}
