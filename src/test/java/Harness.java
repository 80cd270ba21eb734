import java.lang.reflect.Field;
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
        start(ATTRIBUTES);
        waitUntil(() -> app.loadState == 0, 20000);
        press(FIRE);
        waitUntil(() -> app.texts[3] != null && bool("waitingInput"), 20000);
        press(soundKey);
        waitUntil(() -> state(0) == 11030, 20000);
        return app;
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

    public static boolean bool(String name) {
        return (Boolean) field(app, name);
    }
}
