/*
 * With the MIDlet-Info-URL line cut from the attributes, left from info item 0 wraps to item 5
 * instead of 6, and right from 5 wraps back to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoreWithoutLinkTest {
    // Job 15: no more item without a link.
    @Test
    public void withoutInfoUrlTheInfoRowWrapsAtAbout() {
        ZK_StdApp app = Harness.answer(Harness.attributes("MIDlet-Info-URL:.*\\n", ""), Harness.RIGHT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
        Harness.keys(Harness.DOWN, Harness.LEFT);
        Harness.waitUntil(() -> app.levelSelect[1] == 5, 5000);
        Harness.press(Harness.RIGHT);
        Harness.waitUntil(() -> app.levelSelect[1] == 0, 5000);
    }
}
