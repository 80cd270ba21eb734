/*
 * Opens the last info-row item on the title, which is item 6 when an info URL is present. The
 * alert it shows must carry the MIDlet-Info-URL value read from the same attributes file. Once the
 * alert is dismissed, the canvas must be shown again with the title code still 11030.
 */
import static org.junit.Assert.*;

import java.io.FileReader;
import java.util.Properties;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreTest {
    // Job 15: more item with a link.
    @Test
    public void lastInfoItemShowsLinkPopupAndDismissReturnsToTitle() throws Exception {
        Properties attributes = new Properties();
        attributes.load(new FileReader(Harness.ATTRIBUTES));
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        Harness.keys(Harness.DOWN, Harness.LEFT);
        Harness.waitUntil(() -> app.levelSelect[1] == 6, 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Display.getDisplay(app).getCurrent() instanceof Alert, 10000);
        Alert alert = (Alert) Display.getDisplay(app).getCurrent();
        assertEquals(attributes.getProperty("MIDlet-Info-URL"), alert.getString());
        assertEquals(11030, Harness.state(0));
        // Dismissal is sent as the alert's dismiss command through MicroEmulator's display access,
        // which hands control back to the canvas that setCurrent named.
        MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
        Harness.waitUntil(() -> Display.getDisplay(app).getCurrent() == app.canvas && !app.canvas.hidden, 10000);
        Harness.press(Harness.RIGHT);
        Harness.waitUntil(() -> app.levelSelect[1] == 0, 5000);
        assertEquals(11030, Harness.state(0));
    }
}
