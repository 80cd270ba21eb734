import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class MoreWithoutLinkTest {
    // Job 15: no more item without a link.
    @Test
    public void withoutInfoUrlTheInfoRowWrapsAtAbout() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(Harness.ATTRIBUTES)).stream()
            .filter(l -> !l.startsWith("MIDlet-Info-URL")).collect(Collectors.toList());
        Path file = Files.createTempFile("nolink", ".mf");
        file.toFile().deleteOnExit();
        Files.write(file, lines);
        ZK_StdApp app = Harness.start(file.toString());
        Harness.waitUntil(() -> app.loadState == 0, 20000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> app.texts[3] != null && Harness.bool("waitingInput"), 20000);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
        Harness.keys(Harness.DOWN, Harness.LEFT);
        Harness.waitUntil(() -> app.levelSelect[1] == 5, 5000);
        Harness.press(Harness.RIGHT);
        Harness.waitUntil(() -> app.levelSelect[1] == 0, 5000);
    }
}
