import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ScoresPageTest {
    // Job 11: best scores page.
    @Test
    public void threeModesTablesInTurnThenSoftKeyBack() {
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        Harness.keys(Harness.DOWN, Harness.RIGHT, Harness.RIGHT);
        Harness.waitUntil(() -> app.levelSelect[1] == 2, 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 10310, 20000);
        assertEquals(0, Harness.state(22));
        key(Harness.RIGHT, 1);
        key(Harness.FIRE, 2);
        assertTrue(shows("-00250x", "**30000"));
        key(Harness.RIGHT, 0);
        assertTrue(shows("-07 00x", "**30000"));
        key(Harness.LEFT, 2);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
    }

    private static void key(int key, int table) {
        Harness.press(key);
        Harness.waitUntil(() -> Harness.state(22) == table, 5000);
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
                        if (types[i] == 1 || types[i] == 7) drawn.add(texts[i]);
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
