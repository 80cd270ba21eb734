import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts ZK_StdApp in MicroEmulator, headless, inside the test JVM and drives it as a user does. */
public final class Harness {
    public static final String ATTRIBUTES = "src/main/midlet/attributes.mf";
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, ONE = 49;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static ZK_StdApp app;

    public static ZK_StdApp start(String attributes) {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
            "--appclassloader", "system", "--propertiesjad", attributes, "ZK_StdApp"});
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof ZK_StdApp
            && ((ZK_StdApp) MIDletBridge.getCurrentMIDlet()).canvas != null, 20000);
        app = (ZK_StdApp) MIDletBridge.getCurrentMIDlet();
        return app;
    }

    /** Starts the game, picks the first language and answers the sound question. */
    public static ZK_StdApp toTitle(int soundKey) {
        answer(ATTRIBUTES, soundKey);
        waitUntil(() -> state(0) == 11030, 20000);
        return app;
    }

    /** Starts with the attributes file, picks the first language and answers the sound question. */
    public static ZK_StdApp answer(String attributes, int soundKey) {
        start(attributes);
        waitUntil(() -> app.loadState == 0, 20000);
        press(FIRE);
        waitUntil(() -> app.texts[3] != null && bool("waitingInput"), 20000);
        press(soundKey);
        return app;
    }

    /** A copy of the attributes file with the first match of a pattern replaced. */
    public static String attributes(String pattern, String replacement) {
        try {
            Path file = Files.createTempFile("attributes", ".mf");
            file.toFile().deleteOnExit();
            String text = new String(Files.readAllBytes(Paths.get(ATTRIBUTES)), "UTF-8");
            Files.write(file, text.replaceFirst(pattern, replacement).getBytes("UTF-8"));
            return file.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether the canvas's last published display list draws all these texts; asks for a redraw while not. */
    public static boolean shows(String... want) {
        DisplayListCanvas c = app.canvas;
        for (int t = 0; t < 20; t++) {
            for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; sleep(5))
                synchronized (app) {
                    int r = (Integer) field(c, "readIndex");
                    int[] types = ((int[][]) field(c, "types"))[r];
                    String[] texts = ((String[][]) field(c, "texts"))[r];
                    List<String> drawn = new ArrayList<>();
                    for (int i = 0; i < ((int[]) field(c, "counts"))[r]; i++)
                        if (types[i] == 1 || types[i] == 7) drawn.add(texts[i]);
                    if (drawn.containsAll(Arrays.asList(want))) return true;
                }
            synchronized (app) {
                c.hideNotify();
                c.showNotify();
            }
        }
        return false;
    }

    /** A key press and release, with time for the game's frames to take each. */
    public static void press(int key) {
        sleep(120);
        app.canvas.keyPressed(key);
        sleep(60);
        app.canvas.keyReleased(key);
        sleep(120);
    }

    public static void keys(int... codes) {
        for (int c : codes) press(c);
    }

    public static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object field(Object target, String name) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target instanceof Class ? null : target);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) throw e;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int state(int i) {
        return ((int[]) field(app, "state"))[i];
    }

    public static boolean flag(int i) {
        return ((boolean[]) field(app, "flags"))[i];
    }

    public static Cell[][] cells() {
        return (Cell[][]) field(app, "cells");
    }

    public static SoundPlayer sound() {
        return (SoundPlayer) field(app, "soundPlayer");
    }

    /** Chooses a mode on the title (0, 1, 2) and waits until the round takes moves. */
    public static void play(int mode) {
        while (state(24) != 0) press(UP);
        while (((int[]) field(app, "levelSelect"))[0] != mode) press(RIGHT);
        press(FIRE);
        waitUntil(() -> state(0) == 30, 30000);
    }

    /** A swap that makes a run, found on a copy of the board: {col, row, key}, or null. */
    public static int[] findMove() {
        Cell[][] c = cells();
        int[][] k = new int[8][8];
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++) k[i][j] = c[i][j].status == 10 ? c[i][j].kind : -1;
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                for (int d = 0; d < 2; d++) {
                    int i2 = i + (d == 0 ? 1 : 0), j2 = j + (d == 1 ? 1 : 0);
                    if (i2 > 7 || j2 > 7 || k[i][j] < 0 || k[i][j] > 7 || k[i2][j2] < 0 || k[i2][j2] > 7) continue;
                    int t = k[i][j]; k[i][j] = k[i2][j2]; k[i2][j2] = t;
                    boolean run = runAt(k, i, j) || runAt(k, i2, j2);
                    t = k[i][j]; k[i][j] = k[i2][j2]; k[i2][j2] = t;
                    if (run) return new int[] {i, j, d == 0 ? RIGHT : DOWN};
                }
        return null;
    }

    private static boolean runAt(int[][] k, int i, int j) {
        int h = 1, v = 1;
        for (int a = i - 1; a >= 0 && k[a][j] == k[i][j]; a--) h++;
        for (int a = i + 1; a < 8 && k[a][j] == k[i][j]; a++) h++;
        for (int b = j - 1; b >= 0 && k[i][b] == k[i][j]; b--) v++;
        for (int b = j + 1; b < 8 && k[i][b] == k[i][j]; b++) v++;
        return h >= 3 || v >= 3;
    }

    /** Moves the cursor to a cell, selects it and swaps it with its neighbour in the key's direction. */
    public static void swap(int[] move) {
        while (state(26) != move[0]) press(state(26) < move[0] ? RIGHT : LEFT);
        while (state(27) != move[1]) press(state(27) < move[1] ? DOWN : UP);
        press(FIRE);
        press(move[2]);
    }

    /** Waits until all 64 cells rest and no clear is pending. */
    public static void settle() {
        waitUntil(() -> state(0) != 60 && state(25) == 0 && allAtRest(), 20000);
    }

    private static boolean allAtRest() {
        for (Cell[] col : cells()) for (Cell c : col) if (c.status != 10) return false;
        return true;
    }

    public static boolean bool(String name) {
        return (Boolean) field(app, name);
    }
}
