import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RelaunchRowTest {
    // Job 16: relaunch with one character.
    @Test
    public void oneCharacterPreselectsInfoRow() throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(Harness.ATTRIBUTES)));
        lines.add("r: 1");
        Path file = Files.createTempFile("relaunch", ".mf");
        file.toFile().deleteOnExit();
        Files.write(file, lines);
        ZK_StdApp app = Harness.start(file.toString());
        Harness.waitUntil(() -> app.loadState == 0, 20000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> app.texts[3] != null && Harness.bool("waitingInput"), 20000);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 11030, 20000);
        assertEquals(1, Harness.state(24));
        assertEquals(3, app.levelSelect[1]);
        assertEquals(0, app.levelSelect[0]);
        Harness.press(Harness.RIGHT);
        Harness.waitUntil(() -> app.levelSelect[1] == 4, 5000);
    }
}
