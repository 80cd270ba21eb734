/*
 * Presses '*' twice on the title and once in play. After each press it checks the music and
 * effects flags, store slots 1 and 2, the sound object's mute flag and player state, and the icon
 * the canvas last queued: 150 for on, 151 for off.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MusicToggleTest {
    // Job 8: '*' on the title and in play switches music and effects, saves slots 1/2, mutes the player and swaps the icon.
    @Test
    public void starTogglesMusicOnTitleAndInPlay() {
        ZK_StdApp app = Harness.toTitle(Harness.RIGHT_SOFT);
        Harness.press(Harness.STAR);
        check(app, true, 0, 150);
        Harness.press(Harness.STAR);
        check(app, false, 0, 151);
        Harness.play(0);
        Harness.press(Harness.STAR);
        check(app, true, 1, 150);
    }

    private static void check(ZK_StdApp app, boolean on, int tune, int icon) {
        int v = on ? 1 : 0;
        Harness.waitUntil(() -> app.musicOn == on && app.effectsOn == on && app.loadValue(1) == v && app.loadValue(2) == v, 5000);
        // The tune counts as playing either way (tune 0 on the title, 1 in play); only the
        // player's STARTED state follows the setting.
        assertEquals(!on, Harness.field(Harness.sound(), "muted"));
        assertTrue(Harness.sound().isPlaying(tune));
        javax.microedition.media.Player p = ((javax.microedition.media.Player[]) Harness.field(Harness.sound(), "players"))[tune];
        assertEquals(on, p.getState() == javax.microedition.media.Player.STARTED);
        Harness.waitUntil(() -> iconShown(app, icon), 5000);
    }

    private static boolean iconShown(ZK_StdApp app, int n) {
        // Reads the canvas draw lists at readIndex, where counts[r] entries of the parallel types
        // and args arrays are valid, and matches type 0 with fifth argument n.
        int r = (Integer) Harness.field(app.canvas, "readIndex");
        int[] types = ((int[][]) Harness.field(app.canvas, "types"))[r];
        int[][] args = ((int[][][]) Harness.field(app.canvas, "args"))[r];
        for (int i = 0; i < ((int[]) Harness.field(app.canvas, "counts"))[r]; i++)
            if (types[i] == 0 && args[i][4] == n) return true;
        return false;
    }
}
