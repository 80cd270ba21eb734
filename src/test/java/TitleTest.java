/*
 * Walks the title's two rows: modes 0 to 2 and the info items wrap on left and right, and up and
 * down switch rows. Fire on info item 0 opens page 10010. The left soft key asks before quitting;
 * the quit is declined once, then confirmed back to the emulator's launcher.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class TitleTest {
    // Job 4: left/right change the active row's value, up/down switch rows, fire opens the choice, the left soft key asks and quits.
    @Test
    public void rowsChangeFireChoosesAndLeftSoftQuits() {
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        Harness.press(Harness.RIGHT);
        at(app, 0, 1, 0);
        Harness.keys(Harness.LEFT, Harness.LEFT);
        at(app, 0, 2, 0);
        Harness.press(Harness.DOWN);
        at(app, 1, 2, 0);
        // Three rights from item 0 reach 4, not 3: the steps run 0, 1, 2, 4, and three lefts walk
        // back 4, 2, 1, 0.
        Harness.keys(Harness.RIGHT, Harness.RIGHT, Harness.RIGHT);
        at(app, 1, 2, 4);
        Harness.keys(Harness.LEFT, Harness.LEFT, Harness.LEFT);
        at(app, 1, 2, 0);
        Harness.press(Harness.UP);
        at(app, 0, 2, 0);
        // Up from row 0 wraps to row 1.
        Harness.press(Harness.UP);
        at(app, 1, 2, 0);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 10010, 20000);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitUntil(() -> Harness.state(35) == 30, 5000);
        Harness.keys(Harness.DOWN, Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(35) == 20, 5000);
        assertSame(app, MIDletBridge.getCurrentMIDlet());
        Harness.keys(Harness.LEFT_SOFT, Harness.FIRE);
        Harness.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5000);
    }

    private static void at(ZK_StdApp app, int row, int mode, int info) {
        Harness.waitUntil(() -> Harness.state(24) == row && app.levelSelect[0] == mode && app.levelSelect[1] == info, 5000);
    }
}
