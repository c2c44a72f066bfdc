import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs huntMIDlet in MicroEmulator's headless launcher and works it as a player would: keys go
 * to the current Canvas the way the emulator sends them, and results come from the screen, the
 * record store and the game's own fields.
 */
public abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int ACCELERATE = 50, BRAKE = 56, STEER_LEFT = 52, STEER_RIGHT = 54, FIVE = 53, BOOST = 51, STAR = 42;

    static GameCanvas canvas;

    static {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "208", "208", "huntMIDlet"});
        canvas = waitForCanvas();
    }

    /** Ends the running game and starts huntMIDlet afresh with "huntdata" holding these records. */
    static GameCanvas start(byte[]... records) throws Exception {
        stop();
        try {
            RecordStore.deleteRecordStore("huntdata");
        } catch (Exception e) {
        }
        if (records.length > 0) {
            RecordStore store = RecordStore.openRecordStore("huntdata", true);
            for (byte[] record : records) {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        }
        return restart();
    }

    /** Ends the running game and starts huntMIDlet again, keeping what the phone has stored. */
    static GameCanvas restart() {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        canvas = waitForCanvas();
        return canvas;
    }

    /** Starts the game and waits for the main menu. */
    static GameCanvas startAtMenu(byte[]... records) throws Exception {
        start(records);
        waitFor("main menu", () -> num("state") == 6);
        return canvas;
    }

    /**
     * Starts the game with levels up to unlockedLevel open, picks the level on the level select
     * screen and starts its race, skipping the READY intro. The road's random rolls all give 65,
     * which keeps every obstacle and car out of the player's lane at x 80, and the enemy holds
     * its distance while off screen.
     */
    static GameCanvas race(int unlockedLevel, int level) throws Exception {
        startAtMenu(record(true, unlockedLevel, 0, 0, 0, 0));
        press(SELECT);
        for (int i = 1; i < level; i++) {
            press(RIGHT);
        }
        set("random", rolls(65));
        press(SELECT);
        waitFor("race intro", () -> num("state") == 3 && !flag("needsInit") && num("raceState") == 0);
        set("enemyCruiseSpeed", 0);
        press(FIVE);
        waitFor("race", () -> num("raceState") == 3);
        return canvas;
    }

    /** A Random whose nextInt gives these values in turn, over and over. */
    static Random rolls(final int... values) {
        return new Random() {
            private int next;

            public int nextInt() {
                return values[next++ % values.length];
            }
        };
    }

    /** Brings the enemy into the player's front bumper until it has taken three hits. */
    static void hitEnemyThreeTimes() {
        for (int health = 2; health >= 0; health--) {
            final int left = health;
            set("enemyX", get("playerX"));
            set("enemyY", 150);
            waitFor("hit on the enemy", () -> num("enemyHealth") == left);
        }
    }

    private static void stop() {
        if (canvas != null) {
            set("quit", true);
            Thread thread = (Thread) get("thread");
            waitFor("game loop to end", () -> thread == null || !thread.isAlive());
            canvas = null;
        }
    }

    private static GameCanvas waitForCanvas() {
        waitFor("game screen", () -> current() instanceof GameCanvas && MIDletBridge.getCurrentMIDlet() instanceof huntMIDlet);
        return (GameCanvas) current();
    }

    static Displayable current() {
        return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static byte[] record(boolean soundOn, int unlockedLevel, int... highScores) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(soundOn);
        out.writeInt(unlockedLevel);
        for (int score : highScores) {
            out.writeInt(score);
        }
        return bytes.toByteArray();
    }

    /** The newest record in "huntdata": sound flag (1 or 0), unlocked level, four high scores. */
    static int[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("huntdata", true);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNumRecords())));
        store.closeRecordStore();
        int[] saved = new int[6];
        saved[0] = in.readBoolean() ? 1 : 0;
        for (int i = 1; i < 6; i++) {
            saved[i] = in.readInt();
        }
        return saved;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a key for two game ticks, then releases it. */
    static void press(int key) {
        waitFor("key repeat delay", () -> num("keyDelay") == 0);
        display().keyPressed(key);
        waitFor("key down", () -> flag("keyDown"));
        ticks(2);
        release(key);
    }

    /** Holds a key until the condition holds. */
    static void hold(int key, String what, BooleanSupplier until) {
        display().keyPressed(key);
        waitFor(what, until);
        release(key);
    }

    static void release(int key) {
        display().keyReleased(key);
        waitFor("key up", () -> !flag("keyDown"));
    }

    /** Waits for the game loop to run n more ticks. */
    static void ticks(int n) {
        int start = num("tick");
        waitFor(n + " ticks", () -> num("tick") - start >= n);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The colour shown at a point of the phone's screen, as 0xRRGGBB. */
    static int screen(int x, int y) {
        return screen(x, y, 1, 1)[0] & 0xffffff;
    }

    static int[] screen(int x, int y, int width, int height) {
        int[] pixels = new int[width * height];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixels, 0, width, x, y, width, height);
        return pixels;
    }

    /** The race music's Player. */
    static Player music() {
        return (Player) ((Hashtable) field(SoundPlayer.class, "players", canvas.soundPlayer)).get(new Integer(0));
    }

    static int musicState() {
        return music().getState();
    }

    static Object get(String name) {
        return field(GameCanvas.class, name, canvas);
    }

    static int num(String name) {
        return ((Integer) get(name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static void set(String name, Object value) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object field(Class type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls one of GameCanvas's private methods on the running game. */
    static Object call(String name, Object... args) {
        try {
            for (Method method : GameCanvas.class.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(canvas, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }
}
