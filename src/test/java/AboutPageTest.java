import static org.junit.Assert.*;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class AboutPageTest {
    // Job 13: about page.
    @Test
    public void showsNameVersionAndTwoLinesThenFireReturns() throws Exception {
        Properties attributes = new Properties();
        attributes.load(new FileReader(Harness.ATTRIBUTES));
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        Harness.keys(Harness.DOWN, Harness.RIGHT, Harness.RIGHT, Harness.RIGHT, Harness.RIGHT);
        Harness.waitUntil(() -> app.levelSelect[1] == 5, 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 10410, 20000);
        assertNotNull(app.texts[20]);
        assertNotNull(app.texts[21]);
        assertTrue(shows(attributes.getProperty("MIDlet-Name"), app.texts[20], app.texts[21],
            attributes.getProperty("MIDlet-Version")));
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
    }

    private static boolean shows(String... want) {
        DisplayListCanvas c = Harness.app.canvas;
        for (int t = 0; t < 20; t++) {
            for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Harness.sleep(5))
                synchronized (Harness.app) {
                    int r = (Integer) Harness.field(c, "readIndex");
                    int[] types = ((int[][]) Harness.field(c, "types"))[r];
                    String[] texts = ((String[][]) Harness.field(c, "texts"))[r];
                    List<String> drawn = new ArrayList<>();
                    for (int i = 0; i < ((int[]) Harness.field(c, "counts"))[r]; i++)
                        if (types[i] == 1) drawn.add(texts[i]);
                    if (drawn.containsAll(Arrays.asList(want))) return true;
                }
            synchronized (Harness.app) {
                c.hideNotify();
                c.showNotify();
            }
        }
        return false;
    }
}
