import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet PMOrigins in MicroEmulator without a window, as org.microemu.app.Headless
 * does: the emulator's MIDlet class loader loads the game, so its classes are reached through
 * reflection. Keys go to the canvas's keyPressed and keyReleased.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final Common emulator;
    ClassLoader loader;
    Class<?> canvas;

    private Game(Common emulator) {
        this.emulator = emulator;
    }

    /**
     * A new emulator, the MIDlet not yet started, with the given record store manager (null: an
     * empty one in memory).
     */
    static Game emulator(RecordStoreManager store) throws Exception {
        Headless headless = new Headless();
        Common emulator = (Common) field(Headless.class, "emulator").get(headless);
        ArrayList<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "PMOrigins"));
        if (store != null) {
            emulator.setRecordStoreManager(store);
            params.subList(0, 2).clear();
        }
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        return new Game(emulator);
    }

    static Game start() throws Exception {
        Game game = emulator(null);
        game.startMidlet();
        return game;
    }

    /**
     * Progress as saveProgress writes it, sound on: the score, the level played last and the
     * records of levels 0, 1 and so on.
     */
    static byte[] save(int score, int lastLevel, int... records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeBoolean(true);
        data.writeInt(score);
        data.writeInt(lastLevel);
        for (int level = 39; level >= 0; level--) {
            data.writeInt(level < records.length ? records[level] : 0);
        }
        return bytes.toByteArray();
    }

    /**
     * The game's record in the store "RS", or null.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("RS", true);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void store(byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("RS", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    /**
     * A game started over saved progress (the given score, level played last and records of
     * levels 0, 1 and so on), at the main menu.
     */
    static Game saved(int score, int lastLevel, int... records) throws Exception {
        Game game = emulator(null);
        store(save(score, lastLevel, records));
        game.startMidlet();
        game.toMainMenu();
        return game;
    }

    /**
     * Continue, the main menu's first item, on to play.
     */
    void continueGame() throws Exception {
        tap(SOFT_LEFT, () -> num("state") != 2);
        waitLoaded();
    }

    /**
     * A game with saved progress continued from the main menu, then the level entered through
     * its gate in the hub.
     */
    static Game at(int level, int score, int... records) throws Exception {
        Game game = saved(score, level, records);
        game.continueGame();
        game.walk(UP);
        game.waitLoaded();
        return game;
    }

    /**
     * Starts the MIDlet in the emulator (an earlier one is destroyed; the record store stays).
     */
    void startMidlet() throws Exception {
        emulator.initMIDlet(true);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = loader.loadClass("PuzzleCanvas");
        waitFor(() -> get("instance") != null, 5000);
    }

    /**
     * Ends the game's thread, so that its state can be read and changed without it running on.
     */
    void freeze() throws Exception {
        Object instance = get("instance");
        Thread thread = (Thread) field(canvas, "thread").get(instance);
        call(instance, "stop");
        if (thread != null) {
            thread.join(5000);
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A static field of PuzzleCanvas.
     */
    Object get(String name) {
        return get(null, name);
    }

    int num(String name) {
        return (Integer) get(name);
    }

    /**
     * A field of a game object, or a static field of PuzzleCanvas when object is null.
     */
    Object get(Object object, String name) {
        try {
            return field(object == null ? canvas : object.getClass(), name).get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int read(Field field) {
        try {
            return field.getInt(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int num(Object object, String name) {
        return (Integer) get(object, name);
    }

    void set(String name, Object value) throws Exception {
        field(canvas, name).set(null, value);
    }

    Object player() {
        return get("player");
    }

    /**
     * Calls a static method of PuzzleCanvas.
     */
    Object call(String name, Object... args) {
        return invoke(canvas, null, name, args);
    }

    Object call(Object object, String name, Object... args) {
        return invoke(object.getClass(), object, name, args);
    }

    /**
     * Calls a static method of another of the game's classes.
     */
    Object callStatic(String className, String name, Object... args) throws ClassNotFoundException {
        return invoke(loader.loadClass(className), null, name, args);
    }

    private static Object invoke(Class<?> type, Object object, String name, Object... args) {
        try {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(object, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    int tile(int x, int y) {
        return (Integer) call("getTile", x, y);
    }

    void press(int key) throws Exception {
        call(get("instance"), "keyPressed", key);
    }

    void release(int key) throws Exception {
        call(get("instance"), "keyReleased", key);
    }

    void tap(int key) throws Exception {
        press(key);
        release(key);
    }

    /**
     * Taps a key until the condition holds. The game reads keys from SoundManager's queue, and a
     * state change clears the queue: a key cleared unread is tapped again at once, and one that
     * was read gets 300 ms to show its effect first.
     */
    void tap(int key, BooleanSupplier condition) throws Exception {
        Field start = field(loader.loadClass("SoundManager"), "historyStart");
        Field end = field(start.getDeclaringClass(), "historyEnd");
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            tap(key);
            int queued = read(end);
            waitFor(() -> read(start) == read(end), 10000);
            if (read(end) == queued) {
                long until = System.currentTimeMillis() + 300;
                while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
                    Thread.sleep(1);
                }
            }
        }
        waitFor(condition, 0);
    }

    void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out at state " + get("state"));
            }
            Thread.sleep(1);
        }
    }

    void waitState(int state) throws InterruptedException {
        waitFor(() -> num("state") == state, 10000);
    }

    /**
     * Play stands still: no sequence, pan, wait or flicker, and the player at rest.
     */
    boolean idle() {
        return num("state") == 6 && num("cmdCount") < 0 && num("targetViewX") == -1 && get("selectedPiece") == null && num("waitFrames") == 0 && num("flickerCountdown") == 0 && num(player(), "state") == 0;
    }

    /**
     * Waits through the loading of a level (state 99) to play.
     */
    void waitLoaded() throws InterruptedException {
        waitState(99);
        waitIdle();
    }

    void waitIdle() throws InterruptedException {
        waitStill(true);
    }

    /**
     * Waits until play stands still through two whole frames, or (unless inPlay) is no longer
     * on: the game's thread changes several fields in one frame, so one look may fall between.
     */
    private void waitStill(boolean inPlay) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        do {
            waitFor(() -> idle() || !inPlay && num("state") != 6, end - System.currentTimeMillis());
            for (int i = 0; i < 2 && num("state") == 6; i++) {
                long frame = (Long) get("lastFrameTime");
                waitFor(() -> (Long) get("lastFrameTime") != frame || num("state") != 6, 1000);
            }
        } while (!idle() && (inPlay || num("state") == 6));
    }

    /**
     * Holds a direction key until the player starts a move, shakes or play stops, then lets go
     * and waits for play to stand still again (or for another state).
     */
    void walk(int key) throws Exception {
        Object player = player();
        press(key);
        waitFor(() -> num(player, "state") != 0 || num("state") != 6, 5000);
        release(key);
        waitStill(false);
    }

    void walk(int key, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            walk(key);
        }
    }

    /**
     * From the start to the main menu in the first language.
     */
    void toMainMenu() throws Exception {
        waitFor(() -> num("state") == 2 && num("menuType") == 4, 15000);
        tap(SOFT_LEFT, () -> num("menuType") == 0);
    }
}
