/*
 * Starts from the attributes file and picks the second of two languages in the chooser. Index 1
 * must be stored in slot 41, its code must be "de", and its texts and paragraphs must be loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void chooserLoadsChosenLanguageAndReachesSoundQuestion() {
        ZK_StdApp app = Harness.start(Harness.ATTRIBUTES);
        Harness.waitUntil(() -> app.loadState == 0, 20000);
        assertEquals(2, app.languageIndexes.length);
        Harness.press(Harness.DOWN);
        Harness.waitUntil(() -> app.langIndex == 1, 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.bool("waitingInput"), 20000);
        assertEquals(1, app.loadValue(41));
        assertEquals("de", app.languages[app.languageIndexes[app.langIndex]][0]);
        assertNotNull(app.texts[106]);
        assertNotNull(app.paragraphs[37]);
    }
}
