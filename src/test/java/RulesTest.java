/*
 * Checks the game's rules by calling its own methods by name on one shared, started game.
 * startAndStop launches the game once, waits for a set menu state and freezes its thread, so from
 * then on only the tests' own calls change the game. Tests that need a level build one with load.
 * load writes the map, spawn list and object records into the game's fields and runs
 * initLevelState. Frames advance only through updateFrame calls. Small helpers wrap the named
 * calls, and the key, sound and save tests reach SoundManager's static methods through keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, called on the game's own code with its thread stopped: levels
 * are built here as loadLevel builds them, and frames are run by calling updateFrame.
 */
public class RulesTest {
    /**
     * CHARS and TILES are parallel: the character at index i stands for tile TILES[i], so 'L' at
     * index 6 writes tile 60. A character missing from CHARS gives index -1, and TILES[-1] throws.
     */
    private static final String CHARS = ".#oc^PLvudhE";
    private static final int[] TILES = {0, 59, 21, 19, 2, 49, 60, 23, 52, 40, 15, 54};
    /**
     * Direction codes as passed to canEnter, movePlayer and moveAndPush.
     */
    private static final int UP = 0, RIGHT = 1, DOWN = 2, LEFT = 3;
    /**
     * Set once in startAndStop and shared by every test, so a test that sets fields without
     * calling load sees what earlier tests left.
     */
    private static Game game;

    @BeforeClass
    public static void startAndStop() throws Exception {
        game = Game.start();
        // The freeze comes only after the state field reads 2 and menuType reads 4, so every test
        // starts from that point.
        game.waitFor(() -> game.num("state") == 2 && game.num("menuType") == 4, 15000);
        game.freeze();
    }

    /**
     * Builds level 1 from map rows split by '/' ('@' is the player on floor), spawns as x, y, kind
     * triples, and fixed objects of 7 numbers, then starts it with initLevelState.
     */
    private static void load(String map, int[] spawns, int[]... objects) throws Exception {
        String[] rows = map.split("/");
        // The width comes from the first row; a shorter later row makes charAt throw, and a longer
        // one has its extra characters ignored.
        int width = rows[0].length();
        ByteArrayOutputStream level = new ByteArrayOutputStream();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // Width and height go in as single bytes, since ByteArrayOutputStream keeps only the low 8
        // bits, so a side above 255 would wrap.
        level.write(width);
        level.write(rows.length);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < width; x++) {
                char c = rows[y].charAt(x);
                // '@' lays plain floor (tile 0) and records the player at that tile.
                level.write(c == '@' ? 0 : TILES[CHARS.indexOf(c)]);
                if (c == '@') {
                    // A player record in the order kind, x, y, param, action, targetX, targetY
                    // that MakeResources writes: kind 15, the '@' position and param 1. It is
                    // written during the scan, before the caller's objects, so the player comes
                    // first in the object data.
                    pieces.write(new byte[] {15, (byte) x, (byte) y, 1, 0, 0, 0});
                }
            }
        }
        // Each object's numbers are copied one byte apiece, so each object needs exactly 7 values
        // or every later record is misread.
        for (int[] object : objects) {
            for (int value : object) {
                pieces.write(value);
            }
        }
        // Byte 0 stays 0 and the x, y, kind triples start at index 1, the layout MakeResources
        // writes with its unread leading byte; with no spawns the list is that one byte.
        byte[] spawnList = new byte[1 + spawns.length];
        for (int i = 0; i < spawns.length; i++) {
            spawnList[i + 1] = (byte) spawns[i];
        }
        // These fields are all set before initLevelState, which starts the level from them; tiles
        // gets a fresh zeroed array of width times height.
        game.set("levelNum", 1);
        game.set("levelWidth", width);
        game.set("levelHeight", rows.length);
        game.set("levelData", level.toByteArray());
        game.set("tiles", new byte[width * rows.length]);
        game.set("scriptData", spawnList);
        game.set("objectData", pieces.toByteArray());
        game.call("initLevelState");
    }

    /**
     * x, y is the tile moved from and direction the step, so (2, 2, UP) asks about entering (2,
     * 1). mode is the kind of the moving piece, and 15 is the kind load gives the player.
     */
    private static boolean canEnter(int x, int y, int mode, int direction) {
        return (Boolean) game.call("canEnter", x, y, mode, direction, false);
    }

    /**
     * Moves the player as a key does, and runs frames until it stands still or a try ends (5, 9).
     */
    private static void move(int direction) {
        game.call("movePlayer", direction);
        // Runs at most 60 frames and stops early once the player's state is 0, 5 or 9. If none
        // comes within 60 frames it returns anyway, and the caller's position checks decide.
        for (int i = 0; i < 60 && state(game.player()) != 0 && state(game.player()) != 5 && state(game.player()) != 9; i++) {
            game.call("updateFrame");
        }
    }

    private static int state(Object piece) {
        return game.num(piece, "state");
    }

    private static String at(Object piece) {
        return game.num(piece, "tileX") + "," + game.num(piece, "tileY");
    }

    @Test
    public void canEnterOneWayTilesWallsLocksDropsAndHoles() throws Exception {
        // On this map 'v' is at (2,1), 'L' at (4,1), 'd' at (2,3) and 'o' at (4,3). The bottom row
        // is open at x 6, so (6,4) RIGHT steps to x 7, past the 7-wide map.
        load("#######/#.v.L.#/#.....#/#.d.o##/#..@...", new int[0]);
        assertFalse("one-way tile from below", canEnter(2, 2, 15, UP));
        assertTrue("one-way tile from the side", canEnter(1, 1, 15, RIGHT));
        assertFalse("leaving a one-way tile downward", canEnter(2, 1, 15, DOWN));
        assertFalse("wall under wall", canEnter(1, 1, 15, UP));
        assertTrue("wall under floor", canEnter(5, 4, 15, UP));
        assertFalse("wall under wall", canEnter(6, 4, 15, UP));
        assertFalse("under a closed lock", canEnter(3, 2, 15, RIGHT));
        // Setting the lock tile at (4,1) to 59, the tile '#' writes, changes the answer for the
        // tile below it at (4,2).
        game.call("setTile", 4, 1, 59);
        assertTrue("under an opened lock", canEnter(3, 2, 15, RIGHT));
        assertTrue("player drops down", canEnter(2, 2, 15, DOWN));
        assertFalse("player climbs a drop", canEnter(2, 4, 15, UP));
        assertFalse("block drops", canEnter(2, 2, 13, DOWN));
        assertTrue("player into a hole", canEnter(4, 2, 15, DOWN));
        assertTrue("block into a hole", canEnter(4, 2, 13, DOWN));
        assertFalse("ghost into a hole", canEnter(4, 2, 16, DOWN));
        assertFalse("guard into a hole", canEnter(4, 2, 17, DOWN));
        assertFalse("off the map", canEnter(6, 4, 15, RIGHT));
    }

    @Test
    public void canEnterPadsGatesAndTeleporters() throws Exception {
        // 'P' pads sit at x 1, 3, 5 and 7 of row 1. A kind 11 object is on (1,1), kind 10 objects
        // are on (5,1) and (7,1), and a kind 14 piece is spawned at (7,2), under the second kind
        // 10. The pad at (3,1) has no object.
        load("#########/#P#P#P#P#/#.......#/#@......#", new int[] {7, 2, 14},
                new int[] {11, 1, 1, 1, 0, 3, 0}, new int[] {10, 5, 1, 1, 0, 2, 0}, new int[] {10, 7, 1, 2, 0, 1, 0});
        assertTrue("empty pad", canEnter(3, 2, 15, UP));
        assertFalse("gate short of score", canEnter(1, 2, 15, UP));
        // At collectedCount 3, the gate at (1,1), whose record carries 3 as its sixth number, lets
        // the player in from below but still not from the side.
        game.set("collectedCount", 3);
        assertTrue("open gate", canEnter(1, 2, 15, UP));
        assertFalse("open gate from the side", canEnter(2, 1, 15, LEFT));
        assertTrue("player into a teleporter", canEnter(5, 2, 15, UP));
        assertFalse("teleporter from the side", canEnter(4, 1, 15, RIGHT));
        // A block entering (5,1) is checked against the other kind 10 object at (7,1), whose tile
        // below holds the kind 14 piece. Removing that piece by its slot number opens the way.
        assertFalse("block whose way out of the partner is shut", canEnter(5, 2, 13, UP));
        game.call("removePiece", game.num(game.call("pieceAtTile", 7, 2), "slot"));
        assertTrue("block whose way out of the partner is free", canEnter(5, 2, 13, UP));
    }

    @Test
    public void pushesMoveOneBlockAndTheChainThatMoveAndPushIsGiven() throws Exception {
        // The player is at (1,1). Kind 13 blocks sit at (2,1) and (3,1), a kind 14 block at (2,2)
        // and a kind 13 block at (4,2), so row 1 holds a chain of two and row 2 has single blocks
        // with free space past them.
        load("#######/#@....#/#.....#", new int[] {2, 1, 13, 3, 1, 13, 2, 2, 14, 4, 2, 13});
        assertFalse("two blocks in a row", canEnter(1, 1, 15, RIGHT));
        assertTrue("player pushes a block 14", canEnter(1, 2, 15, RIGHT));
        // From (3,2), LEFT would push the kind 14 block at (2,2) into (1,2), and RIGHT pushes the
        // kind 13 block at (4,2) into (5,2).
        assertFalse("guard pushes a block 14", canEnter(3, 2, 17, LEFT));
        assertTrue("guard pushes a block 13", canEnter(3, 2, 17, RIGHT));
        assertFalse("ghost pushes a block 13", canEnter(3, 2, 16, RIGHT));
        Object first = game.call("pieceAtTile", 2, 1);
        Object second = game.call("pieceAtTile", 3, 1);
        // moveAndPush is called without asking canEnter first and sets the whole chain moving.
        // Both blocks go to state 3, the far block heads for x 4 and the player for x 2.
        game.call("moveAndPush", game.player(), RIGHT);
        assertEquals(3, state(first));
        assertEquals(3, state(second));
        assertEquals(4, game.num(second, "nextTileX"));
        assertEquals(2, game.num(game.player(), "nextTileX"));
    }

    @Test
    public void itemStackKeepsOrderAndRemovesTheTopmostOfAKind() throws Exception {
        load("###/#@#", new int[0]);
        // After these pushes the stack holds, bottom to top, 2, 4, 1, 4. removeItem(4) takes the
        // top 4, leaving 2, 4, 1, and removeItem(2) takes the bottom, leaving 4, 1. So popItem
        // returns 1, then 4, then -1 on the empty stack.
        for (int item : new int[] {2, 4, 1, 4}) {
            game.call("pushItem", item);
        }
        assertTrue((Boolean) game.call("containsItem", 1));
        assertFalse((Boolean) game.call("containsItem", 3));
        game.call("removeItem", 4);
        game.call("removeItem", 2);
        assertEquals(2, game.num("itemCount"));
        assertEquals(1, game.call("popItem"));
        assertEquals(4, game.call("popItem"));
        assertEquals(-1, game.call("popItem"));
    }

    @Test
    public void itemsGoOnTheStackOrChangeModesAndTiles() throws Exception {
        // 'h' tiles fill x 1 to 3 of rows 1 and 2, and the player starts at (1,3). Spawned kinds 4
        // to 8 sit at (2,2), (3,3), (3,2), (2,3) and (1,1). Each is applied directly with
        // applyPieceEffect rather than walked onto.
        load("#####/#hhh#/#hhh#/#@..#", new int[] {2, 2, 4, 3, 3, 5, 3, 2, 6, 2, 3, 7, 1, 1, 8});
        game.call("applyPieceEffect", game.call("pieceAtTile", 2, 2));
        assertEquals(13, game.tile(2, 2));
        assertEquals(14, game.tile(1, 1));
        // After kinds 4 and 5 are applied, the bottom two stack items are 4 and 5.
        game.call("applyPieceEffect", game.call("pieceAtTile", 3, 3));
        assertArrayEquals(new int[] {4, 5}, new int[] {((int[]) game.get("itemStack"))[0], ((int[]) game.get("itemStack"))[1]});
        game.call("applyPieceEffect", game.call("pieceAtTile", 3, 2));
        game.call("applyPieceEffect", game.call("pieceAtTile", 2, 3));
        assertTrue((Boolean) game.get("ghostMode"));
        assertTrue((Boolean) game.get("reversedControls"));
        // Kinds 6 and 7 turn on the two modes without adding to the stack, which stays at 2 items.
        assertEquals(2, game.num("itemCount"));
        // Reversed controls turn a move right into a move left, here against the wall.
        move(RIGHT);
        assertEquals("1,3", at(game.player()));
        // The kind 8 piece turns both modes off and is itself removed from (1,1).
        game.call("applyPieceEffect", game.call("pieceAtTile", 1, 1));
        assertFalse((Boolean) game.get("ghostMode"));
        assertFalse((Boolean) game.get("reversedControls"));
        assertNull(game.call("pieceAtTile", 1, 1));
    }

    @Test
    public void ghostModeKeepsThePlayerMovingUntilBlocked() throws Exception {
        // With ghostMode on, one movePlayer call and 40 frames carry the player from (1,1) to
        // (4,1), the last floor before the wall at x 5.
        load("######/#@...#", new int[0]);
        game.set("ghostMode", true);
        game.call("movePlayer", RIGHT);
        for (int i = 0; i < 40; i++) {
            game.call("updateFrame");
        }
        assertEquals("4,1", at(game.player()));
    }

    @Test
    public void switchActionsSpawnToggleRelinkAndUndo() throws Exception {
        // Both are kind 12 objects. The spawner at (2,2) has param 9 and target (4,2), which match
        // the kind and tile of the piece it makes. The relinker at (3,2) has action 3 and target
        // (1,3).
        int[] spawner = {12, 2, 2, 9, 0, 4, 2};
        int[] relinker = {12, 3, 2, 0, 3, 1, 3};
        load("#######/#P.P.P#/#.....#/#@....#", new int[0], new int[] {10, 1, 1, 1, 0, 2, 0},
                new int[] {10, 3, 1, 3, 0, 1, 0}, new int[] {10, 5, 1, 2, 0, 1, 0}, spawner, relinker);
        Object spawn = game.call("pieceAt", 2, 2);
        Object relink = game.call("pieceAt", 3, 2);
        Object teleporter = game.call("pieceAt", 1, 1);
        assertTrue((Boolean) game.call("applyPieceAction", spawn, false));
        Object skull = game.call("pieceAtTile", 4, 2);
        assertEquals(9, game.num(skull, "kind"));
        // Undoing the spawn puts the spawned piece into state 16.
        game.call("undoPieceAction", spawn);
        assertEquals(16, state(skull));
        game.call("applyPieceAction", spawn, false);
        // The order matters: apply answers true, then undo, then apply again, and a further apply
        // answers false.
        assertFalse("a second spawn on the piece removes it", (Boolean) game.call("applyPieceAction", spawn, false));
        game.call("applyPieceAction", relink, false);
        // The relink moves the teleporter at (1,1) from frameIndex 2 to 3, and its undo puts back
        // 2.
        assertEquals(3, game.num(teleporter, "frameIndex"));
        game.call("undoPieceAction", relink);
        assertEquals(2, game.num(teleporter, "frameIndex"));
    }

    @Test
    public void floodFillChangesOnlyTheConnectedArea() throws Exception {
        // A '#' column at x 3 splits two rooms, with floor at x 1 to 2 on the left and x 4 to 5 on
        // the right.
        load("#######/#..#..#/#@.#..#/#######", new int[0]);
        // Started at (1,1), the fill turns the left room's floor to 5 and stops at the wall, so
        // (4,1) keeps 0 and the wall at (3,1) keeps 59.
        game.call("floodFill", 5, 1, 1, 0);
        assertEquals(5, game.tile(2, 2));
        assertEquals(0, game.tile(4, 1));
        assertEquals(59, game.tile(3, 1));
        // A fill started on the right room's floor with both tile arguments 0 must return and
        // leave (4,1) at 0.
        game.call("floodFill", 0, 4, 1, 0);
        assertEquals(0, game.tile(4, 1));
    }

    @Test
    public void tilesUnderfootCrumbleTrapDropAndSlide() throws Exception {
        // Row 1 runs '@' (1,1), 'c' (2,1), '^' (4,1) and 'u' (7,1). Below the 'c' are 'd' at (2,2)
        // and 'o' at (2,3).
        String map = "##########/#@c.^..u.#/#.d......#/#.o......#";
        load(map, new int[0]);
        move(RIGHT);
        move(RIGHT);
        // Walking off the 'c' tile once turns it from 19 to 20, and a second walk off turns it to
        // 21, the tile 'o' writes.
        assertEquals(20, game.tile(2, 1));
        move(LEFT);
        move(RIGHT);
        assertEquals(21, game.tile(2, 1));
        move(RIGHT);
        // The third move right steps from (3,1) onto the '^' at (4,1), and move stops at end state
        // 5.
        assertEquals("a trap ends the try", 5, state(game.player()));
        load(map, new int[0]);
        // With item 5 pushed first, the player stands on the trap at (4,1) after three moves.
        game.call("pushItem", 5);
        for (int i = 0; i < 3; i++) {
            move(RIGHT);
        }
        assertEquals("item 5 walks over traps", "4,1", at(game.player()));
        for (int i = 0; i < 3; i++) {
            move(RIGHT);
        }
        // The next three moves reach the 'u' at (7,1), which carries the player one tile further,
        // to (8,1).
        assertEquals("a tube slides the piece on", "8,1", at(game.player()));
        load(map, new int[0]);
        move(RIGHT);
        // From (2,1), the step down onto the 'd' at (2,2) carries the player on to the 'o' at
        // (2,3) and ends with state 9 there.
        move(DOWN);
        assertEquals("a drop onto a hole ends the try", 9, state(game.player()));
        assertEquals("2,3", at(game.player()));
        // Here the drop at (1,2) ends on the pad at (1,3), even though (1,4) below it is floor.
        load("###/#@#/#d#/#P#/#.#", new int[0]);
        move(DOWN);
        assertEquals("a drop onto a pad stops there", "1,3", at(game.player()));
    }

    /**
     * A level with nothing to collect opens its exit as it starts, seen from the level's own view:
     * at once when the exit is in view, else through the script that pans to it.
     */
    @Test
    public void anExitWithNothingToCollectOpensAsTheLevelStarts() throws Exception {
        game.set("viewY", 1000);
        // The map has no '@', so a kind 15 object record places the player. The 'E' tile (54) at
        // (1,1) must become tile 53.
        load("###/#E#/#.#", new int[0], new int[] {15, 1, 2, 0, 0, 0, 0});
        assertEquals(53, game.tile(1, 1));
        game.set("viewY", 1000);
        // Twelve rows put the player at (1,11), ten tiles below the exit, and frames are run until
        // the tile changes, up to 300.
        load("###/#E#/#.#/#.#/#.#/#.#/#.#/#.#/#.#/#.#/#.#/#.#", new int[0], new int[] {15, 1, 11, 0, 0, 0, 0});
        for (int i = 0; i < 300 && game.tile(1, 1) != 53; i++) {
            game.call("updateFrame");
        }
        assertEquals(53, game.tile(1, 1));
    }

    @Test
    public void skippedLevelRecordsAreReadThroughWhenSkipFallsShort() throws Exception {
        // Two records, each an int length followed by its bytes: 2 bytes (7, 7), then 1 byte (9).
        // This skip passes at most one byte per call, so skipRecords(1) must keep calling it until
        // both bytes are passed. Otherwise readByteArray would start inside the first record.
        byte[] records = {0, 0, 0, 2, 7, 7, 0, 0, 0, 1, 9};
        game.set("dataStream", new DataInputStream(new ByteArrayInputStream(records) {
            public synchronized long skip(long n) {
                return super.skip(Math.min(n, 1));
            }
        }));
        game.call("skipRecords", 1);
        assertArrayEquals(new byte[] {9}, (byte[]) game.call("readByteArray"));
    }

    @Test
    public void wrapTextBreaksSoftHardAndAtEscapes() throws Exception {
        Object renderer = game.get("textRenderer");
        // a is the width of 'a' plus one, and each width below is a small count of a plus
        // spaceWidth or plus 1.
        int a = 1 + (Integer) game.call(renderer, "charWidth", 'a');
        int space = game.num(renderer, "spaceWidth");
        // 3a plus a space is short of the 4a plus space that "aa aa" needs, so the text breaks at
        // the space; at exactly 4a plus space it fits on one line.
        assertArrayEquals(new String[] {"aa", "aa"}, wrap(renderer, "aa aa", 3 * a + space));
        assertArrayEquals(new String[] {"aa aa"}, wrap(renderer, "aa aa", 4 * a + space));
        // A word with no space that is wider than 2a + 1 is broken inside the word.
        assertArrayEquals(new String[] {"aa", "aa"}, wrap(renderer, "aaaa", 2 * a + 1));
        // The "\i012" escape takes a line of its own. Both the two-character "\n" and a real
        // newline end a line, a blank line between newlines stays as "", and empty text gives no
        // lines.
        assertArrayEquals(new String[] {"ab", "\\i012", "cd"}, wrap(renderer, "ab\\i012cd", 100));
        assertArrayEquals(new String[] {"ab", "cd", "ef"}, wrap(renderer, "ab\\ncd\nef", 100));
        assertArrayEquals(new String[] {"ab", "", "cd"}, wrap(renderer, "ab\n\ncd", 100));
        assertEquals(0, wrap(renderer, "", 100).length);
    }

    private static String[] wrap(Object renderer, String text, int width) {
        return (String[]) game.call(renderer, "wrapText", text, width);
    }

    @Test
    public void keyRingBufferKeepsTheNewestNineteenAndOneHeldKey() throws Exception {
        // rewindAndClear empties the buffer. Pressing 99 leaves nothing to poll, so pollHistory
        // answers -66, the same value it gives below once the history is used up.
        keys("rewindAndClear");
        keys("pressKey", 99);
        assertEquals(-66, keys("pollHistory"));
        keys("pressKey", 50);
        // Pressing -1 makes isKeyHeld(10) true, but not isKeyHeld(2), until releaseKey(-1).
        keys("pressKey", -1);
        assertFalse((Boolean) keys("isKeyHeld", 2));
        assertTrue((Boolean) keys("isKeyHeld", 10));
        keys("releaseKey", -1);
        assertFalse((Boolean) keys("isKeyHeld", 10));
        keys("rewindHistory");
        // 25 presses of keys 48 to 57 come back from pollHistory as 0 to 9. Only the newest 19,
        // from i = 6 to 24, are kept, so the oldest six are gone.
        for (int i = 0; i < 25; i++) {
            keys("pressKey", 48 + i % 10);
        }
        for (int i = 6; i < 25; i++) {
            assertEquals(i % 10, keys("pollHistory"));
        }
        assertEquals(-66, keys("pollHistory"));
    }

    /**
     * The emulator's event thread pushes keys while the game's thread polls and rewinds: each of
     * these waits while another thread holds the queue.
     */
    @Test
    public void keyQueueOperationsWaitForEachOther() throws Exception {
        // Loaded through the game's loader so that this Class object is the one the game's own
        // SoundManager code runs with, and its monitor is the one held below.
        Class<?> queue = game.loader.loadClass("SoundManager");
        for (Object[] call : new Object[][] {{"pressKey", 48}, {"pollHistory"}, {"rewindHistory"}, {"rewindAndClear"}}) {
            FutureTask<Object> task = new FutureTask<>(() -> keys((String) call[0], Arrays.copyOfRange(call, 1, call.length)));
            Thread other = new Thread(task);
            synchronized (queue) {
                other.start();
                // Each call starts while this thread holds that monitor and must reach BLOCKED; if
                // it ran through instead, isAlive turns false and the assert fails. task.get then
                // waits for it once the monitor is released and rethrows any exception from the
                // call.
                while (other.getState() != Thread.State.BLOCKED) {
                    assertTrue(call[0] + " ran while the queue was held", other.isAlive());
                    Thread.sleep(1);
                }
            }
            task.get();
        }
    }

    @Test
    public void aBadSoundIdLeavesTheNextSoundPlaying() throws Exception {
        // Sound id 99 comes first, and id 0 must still start, which the Sound stub shows as
        // getState 0. stopSound ends it after the check.
        keys("playSound", 99, 1);
        keys("playSound", 0, 1);
        Object sound = ((Object[]) Game.field(game.loader.loadClass("SoundManager"), "sounds").get(null))[0];
        assertEquals("playing", 0, game.call(sound, "getState"));
        keys("stopSound");
    }

    private static Object keys(String method, Object... args) throws Exception {
        return game.callStatic("SoundManager", method, args);
    }

    @Test
    public void progressRoundTripsThroughTheRecordStore() throws Exception {
        // Fields are set, saved, then overwritten, so each assert after loadSave passes only
        // through what it reads back. lastLevel comes back as 3, the levelNum current at the save.
        game.set("noSave", false);
        game.set("soundEnabled", false);
        game.set("totalScore", 7);
        game.set("levelNum", 3);
        ((int[]) game.get("bestTimes"))[3] = 42;
        assertTrue((Boolean) game.call("saveProgress"));
        game.set("soundEnabled", true);
        game.set("totalScore", 0);
        ((int[]) game.get("bestTimes"))[3] = 0;
        assertTrue((Boolean) game.call("loadSave"));
        assertFalse((Boolean) game.get("soundEnabled"));
        assertEquals(7, game.num("totalScore"));
        assertEquals(3, game.num("lastLevel"));
        assertEquals(42, ((int[]) game.get("bestTimes"))[3]);
        // In the hub, the level played last is saved in its place.
        game.set("levelNum", 0);
        game.set("lastLevel", 2);
        game.call("saveProgress");
        game.set("lastLevel", 0);
        game.call("loadSave");
        assertEquals(2, game.num("lastLevel"));
        // Record 0 is overwritten with two bytes, and loadSave answers false on a record that
        // short.
        game.callStatic("SoundManager", "saveRecord", 0, new byte[] {1, 0});
        assertFalse("a short record", (Boolean) game.call("loadSave"));
    }

    @Test
    public void formatTextReplacesEachPlaceholderOnce() throws Exception {
        // Only the first %a% is replaced and the later one stays; text with no placeholder comes
        // back unchanged.
        assertEquals("1 and 2, %a%", game.callStatic("PuzzleCanvas", "formatText", "%a% and %b%, %a%", new String[] {"%a%", "%b%"}, new int[] {1, 2}));
        assertEquals("none", game.callStatic("PuzzleCanvas", "formatText", "none", new String[] {"%a%"}, new int[] {1}));
    }
}
