import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// SoundPlayer — 声音资源的加载与播放
public final class SoundPlayer {
    private String[] files;
    private int[] states;       // written here: 1 loaded, -1 could not be loaded
    private int[] volumes;
    private int[] priorities;   // 0 for looping music that a resume starts again
    private Player[] players;
    private boolean[] wanted;   // played and not stopped since, even while muted or paused
    private int next = 0;
    private boolean muted = false;
    private boolean paused = false;

    public void load(String[] files, int[] states, int[] volumes, int[] priorities) {
        this.files = files;
        this.states = states;
        this.volumes = volumes;
        this.priorities = priorities;
        players = new Player[files.length];
        wanted = new boolean[files.length];
        next = 0;
    }

    public int loadStep() {
        while (next < files.length && files[next] == null) next++;
        if (next < files.length) {
            int i = next++;
            try {
                create(i);
                states[i] = 1;
            } catch (Throwable e) {
                players[i] = null;
                states[i] = -1;
            }
        }
        int left = 0;
        for (int i = next; i < files.length; i++) if (files[i] != null) left++;
        return left;
    }

    private void create(int i) throws Exception {
        InputStream in = getClass().getResourceAsStream("/" + files[i]);
        Player p = Manager.createPlayer(in, "audio/midi");
        // A player whose device could not be opened comes back closed.
        if (p.getState() == Player.CLOSED) throw new Exception(files[i]);
        p.realize();
        p.prefetch();
        if (volumes != null) ((VolumeControl) p.getControl("VolumeControl")).setLevel(volumes[i]);
        players[i] = p;
    }

    public void play(int i, boolean loop) {
        if (players[i] == null) return;
        try {
            // A tune played once is closed at its end on some hosts: it is made again.
            if (players[i].getState() == Player.CLOSED) create(i);
            players[i].stop();
            players[i].setLoopCount(loop ? -1 : 1);
            players[i].setMediaTime(0);
            wanted[i] = true;
            if (!muted && !paused) players[i].start();
        } catch (Throwable e) {
        }
    }

    public void stop(int i) {
        if (players[i] == null) return;
        wanted[i] = false;
        halt(i);
    }

    private void halt(int i) {
        try {
            if (players[i].getState() == Player.STARTED) players[i].stop();
        } catch (Throwable e) {
        }
    }

    public boolean isPlaying(int i) {
        if (players[i] == null || !wanted[i]) return false;
        return muted || paused || players[i].getState() == Player.STARTED;
    }

    // Muting stops the players where they are, and unmuting goes on from there.
    public void mute() {
        muted = true;
        for (int i = 0; i < players.length; i++) if (players[i] != null) halt(i);
    }

    public void unmute() {
        muted = false;
        restart();
    }

    // An interruption stops what plays. Sounds that are not looping music are dropped.
    public void pause() {
        paused = true;
        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) continue;
            halt(i);
            if (priorities[i] != 0) wanted[i] = false;
        }
    }

    public void resume() {
        paused = false;
        restart();
    }

    private void restart() {
        if (muted || paused) return;
        for (int i = 0; i < players.length; i++) {
            if (players[i] == null || !wanted[i]) continue;
            try {
                players[i].start();
            } catch (Throwable e) {
            }
        }
    }
}
