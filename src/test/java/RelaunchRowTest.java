/*
 * Appends "r: 1" to the attributes (\z matches the input's end). The title must open on row 1 with
 * info item 3 and mode 0, and right must then reach item 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RelaunchRowTest {
    // Job 16: relaunch with one character.
    @Test
    public void oneCharacterPreselectsInfoRow() {
        ZK_StdApp app = Harness.answer(Harness.attributes("\\z", "r: 1\n"), Harness.RIGHT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
        assertEquals(1, Harness.state(24));
        assertEquals(3, app.levelSelect[1]);
        assertEquals(0, app.levelSelect[0]);
        Harness.press(Harness.RIGHT);
        Harness.waitUntil(() -> app.levelSelect[1] == 4, 5000);
    }
}
