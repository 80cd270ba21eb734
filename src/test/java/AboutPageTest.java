/*
 * Drives the game from the title to the about page and back to the title. The page must draw the
 * MIDlet name and version, both read from the attributes file, together with text entries 20 and
 * 21.
 */
import static org.junit.Assert.*;

import java.io.FileReader;
import java.util.Properties;

import org.junit.Test;

public class AboutPageTest {
    // Job 13: about page.
    @Test
    public void showsNameVersionAndTwoLinesThenFireReturns() throws Exception {
        Properties attributes = new Properties();
        attributes.load(new FileReader(Harness.ATTRIBUTES));
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        // Down followed by four Rights must leave levelSelect[1] at 5, the entry that the Fire
        // press then opens.
        Harness.keys(Harness.DOWN, Harness.RIGHT, Harness.RIGHT, Harness.RIGHT, Harness.RIGHT);
        Harness.waitUntil(() -> app.levelSelect[1] == 5, 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 10410, 20000);
        assertNotNull(app.texts[20]);
        assertNotNull(app.texts[21]);
        assertTrue(Harness.shows(attributes.getProperty("MIDlet-Name"), app.texts[20], app.texts[21],
            attributes.getProperty("MIDlet-Version")));
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
    }
}
