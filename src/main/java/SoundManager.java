/*
 * Groups the game's sound playback, record-store storage and key-input bookkeeping as static
 * helpers. loadSounds reads a count followed by length-prefixed blobs into Sound objects, which
 * playSound and stopSound address by index. Each recognised key press clears all held counts,
 * raises its own slot's count and appends the slot to a 20-entry ring buffer that pollHistory
 * drains oldest first. loadRecord and saveRecord open the record store "RS" on each call and map
 * index n to record id n+1.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class SoundManager {
    static {
        // Runs once when the class loads and turns the light at index 0 on at level 100.
        DeviceControl.setLights(0, 100);
        fallbackEnabled = false;
    }

    private static Sound[] sounds;
    /**
     * -1 means no sound is tracked as playing.
     */
    private static int currentSound = -1;
    private static int gain = 75;
    /**
     * A key's slot is its position here; isKeyHeld and the history use slots, not key codes. 48 to
     * 57 are the characters 0 to 9, 42 is * and 35 is #.
     */
    private static final int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -6, -7, 42, 35};
    private static int[] keyCounts = new int[19];
    /**
     * historyStart equal to historyEnd means empty, so the ring holds at most 19 unread entries
     * before the oldest is dropped.
     */
    private static int historyStart = 0;
    private static int historyEnd = 0;
    private static int[] history = new int[20];
    private static final boolean fallbackEnabled;
    private static FallbackSound fallback;

    /**
     * Any read failure stops loading silently and leaves the remaining entries null. Each blob
     * buffer is released and garbage collection is requested before the next read.
     */
    public static void loadSounds(DataInputStream datastream) {
        try {
            int soundCount = datastream.readInt();
            sounds = new Sound[soundCount];
            for (int i = 0; i < soundCount; i++) {
                byte[] data = new byte[datastream.readInt()];
                datastream.readFully(data);
                sounds[i] = new Sound(data, 1);
                data = null;
                System.gc();
            }
        } catch (Exception ex) {
        }
        if (fallbackEnabled) {
            fallback.load(datastream);
        }
    }

    public static void playSound(int id, int repeatCount) {
        try {
            if (fallbackEnabled) {
                fallback.stop();
            }
            // A new sound always stops the tracked one first.
            stopSound();
            if (fallbackEnabled && id >= 9) {
                fallback.play(id - 9);
                fallback.play(id - 9, repeatCount);
                return;
            }
            // A count of zero or less repeats for as long as an int allows.
            if (repeatCount <= 0) {
                repeatCount = Integer.MAX_VALUE;
            }
            // A bad id or missing sound throws here and is silently ignored, so nothing plays and
            // currentSound keeps the sound played before.
            sounds[id].setGain(gain);
            currentSound = id;
            sounds[currentSound].play(repeatCount);
        } catch (Exception ex) {
        }
    }

    public static void stopSound() {
        if (fallbackEnabled) {
            fallback.stop();
        }
        // Stops and forgets the sound only when its state reads 0; otherwise currentSound stays
        // set.
        if (currentSound >= 0 && sounds[currentSound].getState() == 0) {
            sounds[currentSound].stop();
            currentSound = -1;
        }
    }

    public static void onEvent(int type, int value) {
    }

    /**
     * Returns null when no record exists for the index or any step fails. The store is closed in
     * either case.
     */
    public static byte[] loadRecord(int index) {
        byte[] data = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("RS", true);
            if (rs.getNumRecords() > index) {
                data = rs.getRecord(index + 1);
            }
        } catch (Exception ex) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        System.gc();
        return data;
    }

    /**
     * Overwrites an existing record, or appends when the index is past the end and there is room;
     * returns false otherwise or on any failure.
     */
    public static boolean saveRecord(int index, byte[] data) {
        boolean result = false;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("RS", true);
            if (rs.getNumRecords() > index) {
                rs.setRecord(index + 1, data, 0, data.length);
                result = true;
            } else if (rs.getSizeAvailable() >= data.length) {
                rs.addRecord(data, 0, data.length);
                result = true;
            }
        } catch (Exception ex) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        System.gc();
        return result;
    }

    /**
     * Searches from the end and returns -66 when the code is not in the table.
     */
    private static int indexOfKey(int keyCode) {
        int index = keyCodes.length;
        while (true) {
            index--;
            if (index < 0) {
                return -66;
            }
            if (keyCode == keyCodes[index]) {
                return index;
            }
        }
    }

    public static void pressKey(int keyCode) {
        int index = indexOfKey(keyCode);
        if (index != -66) {
            // Counts are cleared first, so only the most recent key counts as held.
            clearKeyCounts();
            pushHistory(index);
            keyCounts[index] = keyCounts[index] + 1;
        }
    }

    /**
     * Appends, and when the write catches up with the read position, drops the oldest entry. For
     * example, with start 0 and end 19, writing one entry sets end to 0, and start moves to 1.
     */
    private static synchronized void pushHistory(int value) {
        history[historyEnd] = value;
        historyEnd++;
        if (historyEnd >= 20) {
            historyEnd = 0;
        }
        if (historyEnd == historyStart) {
            historyStart++;
            if (historyStart >= 20) {
                historyStart = 0;
            }
        }
    }

    /**
     * The count never goes below zero, so a release without a press is harmless.
     */
    public static void releaseKey(int keyCode) {
        int index = indexOfKey(keyCode);
        if (index == -66) {
            return;
        }
        if (keyCounts[index] > 0) {
            keyCounts[index] = keyCounts[index] - 1;
        }
    }

    public static boolean isKeyHeld(int index) {
        return keyCounts[index] > 0;
    }

    /**
     * Returns -66 when nothing is queued.
     */
    public static synchronized int pollHistory() {
        if (historyStart == historyEnd) {
            return -66;
        }
        int value = history[historyStart];
        historyStart++;
        if (historyStart >= 20) {
            historyStart = 0;
        }
        return value;
    }

    public static void clearKeyCounts() {
        int index = 19;
        while (true) {
            index--;
            if (index >= 0) {
                keyCounts[index] = 0;
            } else {
                return;
            }
        }
    }

    public static synchronized void rewindHistory() {
        // Drops every unread entry by moving the end back to the read position.
        historyEnd = historyStart;
    }

    public static synchronized void rewindAndClear() {
        historyEnd = historyStart;
        clearKeyCounts();
    }
}
