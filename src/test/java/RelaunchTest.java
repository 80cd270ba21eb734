import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RelaunchTest {
    // Job 16: relaunch with 22 digits.
    @Test
    public void twentyTwoDigitsRestoreResultScreenAndRetryPlaysItsMode() throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(Harness.ATTRIBUTES)));
        lines.add("r: 0012345" + "05" + "0" + "0000000003" + "1" + "2");
        Path file = Files.createTempFile("relaunch", ".mf");
        file.toFile().deleteOnExit();
        Files.write(file, lines);
        ZK_StdApp app = Harness.start(file.toString());
        Harness.waitUntil(() -> app.loadState == 0, 20000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> app.texts[3] != null && Harness.bool("waitingInput"), 20000);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitUntil(() -> Harness.state(0) == 110, 20000);
        assertEquals(12345, Harness.state(4));
        assertEquals(5, Harness.state(6));
        assertFalse(Harness.flag(0));
        assertEquals(3, Harness.state(14));
        assertEquals(1, Harness.state(23));
        assertEquals(2, Harness.state(8));
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state(0) == 30, 30000);
        assertEquals(1, Harness.state(23));
        assertEquals(1, Harness.state(6));
        assertEquals(0, Harness.state(4));
    }
}
