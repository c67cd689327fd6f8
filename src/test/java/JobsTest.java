/*
 * JUnit tests that drive the PMOrigins MIDlet through the Game helper, which taps and holds keys,
 * waits on PuzzleCanvas's static fields and reads game objects by reflection. Each test puts a new
 * Game into the game field (a fresh emulator, often over saved progress and at a chosen level),
 * walks the player with direction keys and asserts tiles, positions, menu states and the bytes of
 * the saved record. The @After method freezes whichever game was made, so no game thread keeps
 * running past its test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * One test a job of ../shared/JOBS.md, played on the running MIDlet with the phone's keys.
 */
public class JobsTest {
    /**
     * MIDP key codes for the number keys: each is the character code of its digit, so 50 is '2'
     * and 56 is '8'.
     */
    private static final int KEY_3 = 51, KEY_5 = 53, KEY_2 = 50, KEY_4 = 52, KEY_6 = 54, KEY_8 = 56;
    private Game game;

    @After
    public void stopGame() throws Exception {
        // Null when the test threw before its Game existed; JUnit makes a new instance for every
        // test, so nothing carries over.
        if (game != null) {
            game.freeze();
        }
    }

    private int x() {
        return game.num(game.player(), "tileX");
    }

    private int y() {
        return game.num(game.player(), "tileY");
    }

    /**
     * Compares both coordinates as one string, so a failure shows the whole position, for example
     * expected "5,5" but was "4,5".
     */
    private void assertAt(int x, int y) {
        assertEquals(x + "," + y, x() + "," + y());
    }

    /**
     * The fixed piece (gate, switch, teleporter) at a cell.
     */
    private Object fixedAt(int x, int y) throws Exception {
        return game.call("pieceAt", x, y);
    }

    private Object menu() {
        return game.get("menu");
    }

    private void openGameMenu() throws Exception {
        // Soft right is tapped until state 2 with menuType 1 shows; a tap the game cleared unread
        // is repeated by Game.tap.
        game.tap(Game.SOFT_RIGHT, () -> game.num("state") == 2 && game.num("menuType") == 1);
    }

    /**
     * Moves the menu's selection to an item and selects it.
     */
    private void choose(int item) throws Exception {
        // Menu.move wraps round, so going down alone reaches any item; in a three-item menu, item
        // 2 is two taps from item 0.
        game.tap(Game.DOWN, () -> game.num(menu(), "selected") == item);
        // The menu is kept so that a selection which opens another Menu object also counts as
        // done, not only one that leaves state 2.
        Object menu = menu();
        game.tap(Game.SOFT_LEFT, () -> game.num("state") != 2 || menu() != menu);
    }

    @Test
    public void job01StartShowsLoadingIntroThenLanguageMenu() throws Exception {
        game = Game.start();
        // State 11 must come before state 2; menuType 4 is the menu that toMainMenu waits for at
        // start.
        game.waitState(11);
        game.waitFor(() -> game.num("state") == 2, 15000);
        assertEquals(4, game.num("menuType"));
        assertEquals(64, game.num("loadProgress"));
        assertTrue((Boolean) game.get(game.get("instance"), "finished"));
        assertNull(game.get("frames"));
    }

    @Test
    public void job02LanguageSetsMenusAndLevelNames() throws Exception {
        game = Game.start();
        game.waitFor(() -> game.num("state") == 2 && game.num("menuType") == 4, 15000);
        // The second language item; the strings loaded for it are checked below.
        game.tap(Game.DOWN, () -> game.num(menu(), "selected") == 1);
        game.tap(Game.SOFT_LEFT, () -> game.num("menuType") == 0);
        assertEquals("de", game.get("lang"));
        assertEquals("Neues Spiel", ((String[]) game.get("menuStrings"))[13]);
        assertEquals("Erste Schritte", ((String[]) game.get("nameStrings"))[1]);
        assertTrue("the menu lies below the title band", game.num("menuTargetY") > 65);
    }

    /**
     * The confirmation box, with No preselected once showMenu has set it.
     */
    private void waitForConfirmation() throws InterruptedException {
        game.waitFor(() -> game.num("menuType") == 3 && game.num(menu(), "selected") == 1, 5000);
    }

    @Test
    public void job03NewGameOverSavedProgressAsksFirst() throws Exception {
        // Score 2, level 1 played last, record 0 for level 0 and 30 for level 1.
        game = Game.saved(2, 1, 0, 30);
        choose(1);
        waitForConfirmation();
        // No is preselected, so soft left at once leads back to menuType 0 and keeps the progress.
        game.tap(Game.SOFT_LEFT, () -> game.num("menuType") == 0);
        choose(1);
        waitForConfirmation();
        // Up moves the selection to item 0 before confirming, which starts a new game.
        game.tap(Game.UP, () -> game.num(menu(), "selected") == 0);
        game.tap(Game.SOFT_LEFT, () -> game.num("state") != 2);
        game.waitState(88);
        assertEquals("The Hall", new String(((char[][]) game.get("pageText"))[0]));
        game.waitFor(() -> game.num("state") == 6 && game.num("cmdCount") >= 0, 10000);
        game.waitIdle();
        // The intro script walked the player one step up from the start.
        assertAt(5, 5);
        // The new game has cleared both the score and the record of level 1.
        assertEquals(0, game.num("totalScore"));
        assertEquals(0, ((int[]) game.get("bestTimes"))[1]);
    }

    @Test
    public void job04ContinueResumesBesideLastGateOrInTheLevel() throws Exception {
        // Level 3 is the level played last, so Continue should put the player at the hub cell 6,2.
        game = Game.saved(2, 3, 0, 30, 40);
        game.continueGame();
        assertEquals(0, game.num("levelNum"));
        assertAt(6, 2);
        game.walk(Game.DOWN);
        openGameMenu();
        choose(1);
        // After the game menu's second item, soft left leaves the menu state; the player must then
        // stand on 6,3, the cell reached by walking down.
        game.tap(Game.SOFT_LEFT, () -> game.num("state") != 2);
        game.waitIdle();
        assertAt(6, 3);
    }

    @Test
    public void job05WalkBumpAndPushBlocksIntoTheHole() throws Exception {
        game = Game.at(1, 0);
        game.walk(Game.UP);
        game.walk(KEY_2);
        assertAt(4, 10);
        game.walk(KEY_6);
        game.walk(Game.RIGHT);
        assertAt(6, 10);
        // The block pushed right by the step onto 6,10 now stands at column 7.
        assertEquals(7, game.num(game.call("pieceAtTile", 7, 10), "tileX"));
        game.walk(KEY_4, 2);
        game.walk(Game.LEFT, 3);
        game.press(Game.LEFT);
        // Waits for player state 2 rather than for any move, so the step against the edge is seen
        // before the key is let go.
        game.waitFor(() -> game.num(game.player(), "state") == 2, 5000);
        game.release(Game.LEFT);
        assertAt(1, 10);
        game.walk(KEY_8);
        game.walk(Game.RIGHT, 3);
        game.walk(Game.UP, 4);
        // After the pushes, cell 4,6 holds tile 17 and no movable piece remains there.
        assertEquals(17, game.tile(4, 6));
        assertNull(game.call("pieceAtTile", 4, 6));
    }

    @Test
    public void job06CollectSkullsOpenTheExitAndFinish() throws Exception {
        game = Game.at(1, 0);
        game.walk(Game.UP, 9);
        game.walk(Game.RIGHT, 3);
        // Three steps right after nine up pick up one item.
        assertEquals(1, game.num("collectedCount"));
        game.walk(Game.LEFT, 3);
        game.walk(Game.DOWN, 9);
        game.walk(Game.RIGHT, 3);
        game.press(Game.RIGHT);
        // Held only until a command sequence starts (cmdCount not negative), so its effects can be
        // seen while it runs.
        game.waitFor(() -> game.num("cmdCount") >= 0, 5000);
        game.release(Game.RIGHT);
        // Tile 54 at 5,1 while the sequence runs; once play stands still it is 53.
        assertEquals(54, game.tile(5, 1));
        // The camera goes up to the exit, off screen from here, as it opens.
        game.waitFor(() -> game.num("viewY") == 0, 5000);
        game.waitIdle();
        assertEquals(53, game.tile(5, 1));
        game.walk(Game.LEFT, 4);
        game.walk(Game.UP, 9);
        game.walk(Game.RIGHT);
        game.walk(Game.UP, 2);
        game.waitState(10);
        String[] menuStrings = (String[]) game.get("menuStrings");
        // The counter may tick once more in the frame that finishes the level, after the record.
        int time = ((int[]) game.get("bestTimes"))[1];
        assertTrue(time > 0);
        assertEquals(menuStrings[25].replace("%time%", "" + game.num("levelTime")), new String(((char[][]) game.get("pageText"))[2]));
        // The saved record holds score 2, level 1 played last, record 0 for level 0 and the
        // measured time for level 1, with sound on.
        assertArrayEquals(Game.save(2, 1, 0, time), Game.record());
        game.waitLoaded();
        assertEquals(0, game.num("levelNum"));
        assertAt(2, 2);
    }

    @Test
    public void job07GatesOpenByScoreAndMarkFinishedLevels() throws Exception {
        game = Game.saved(2, 1, 0, 30);
        game.continueGame();
        // With score 2 and level 1 finished, the gates at columns 2, 4 and 6 show images 2, 0 and
        // 1.
        assertEquals(2, game.num(fixedAt(2, 1), "imageIndex"));
        assertEquals(0, game.num(fixedAt(4, 1), "imageIndex"));
        assertEquals(1, game.num(fixedAt(6, 1), "imageIndex"));
        game.walk(Game.RIGHT, 4);
        game.walk(Game.UP);
        // Stepping up into the gate at column 4 shows message 1 instead of loading a level; soft
        // right returns to play.
        assertEquals(1, game.num("menuId"));
        game.tap(Game.SOFT_RIGHT, () -> game.num("state") == 6);
        game.walk(Game.LEFT, 2);
        game.walk(Game.UP);
        game.waitLoaded();
        assertEquals(2, game.num("levelNum"));
    }

    /**
     * In level 2, walks around the block onto the switch, and stops as the player steps on.
     */
    private void stepOntoSwitch() throws Exception {
        game.walk(Game.LEFT);
        game.walk(Game.UP, 4);
        game.press(Game.RIGHT);
        game.waitFor(() -> game.num("cmdCount") >= 0, 5000);
        game.release(Game.RIGHT);
    }

    @Test
    public void job08SwitchChangesATileWithTheCameraAndLeavingUndoesIt() throws Exception {
        game = Game.at(2, 2);
        stepOntoSwitch();
        // The camera has to pan past x 100 before the tile is checked.
        game.waitFor(() -> game.num("viewX") > 100, 5000);
        game.waitIdle();
        assertEquals(0, game.tile(11, 5));
        game.walk(Game.LEFT);
        // Leaving the switch sets cell 11,5 back from 0 to 21.
        assertEquals(21, game.tile(11, 5));
    }

    @Test
    public void job09TeleporterSendsThePlayerToItsPartner() throws Exception {
        game = Game.at(2, 2);
        game.walk(Game.LEFT, 2);
        game.walk(Game.UP, 6);
        assertAt(10, 2);
        // Tile 50 at 2,1 sits next to the partner cell that the player lands on.
        assertEquals(50, game.tile(2, 1));
        game.walk(Game.UP);
        assertAt(2, 2);
    }

    @Test
    public void job10KeyOnTheStackGhostTakesItAndTheLockOpens() throws Exception {
        game = Game.at(3, 4);
        Object ghost = game.get("ghost");
        game.walk(Game.DOWN, 4);
        game.walk(Game.LEFT, 3);
        assertEquals(1, game.num("itemCount"));
        assertEquals(0, ((int[]) game.get("itemStack"))[0]);
        boolean taken = false;
        // At most 30 steps: each waits for the ghost to rest, then steps toward it, closing the
        // column gap first and then the row gap.
        for (int i = 0; i < 30 && (Boolean) game.get("hasGhost"); i++) {
            game.waitFor(() -> game.num(ghost, "state") == 0 || !(Boolean) game.get("hasGhost"), 5000);
            if (!(Boolean) game.get("hasGhost")) {
                break;
            }
            // Set once the ghost holds item 0 while the player's stack is empty.
            taken |= game.num(ghost, "heldItem") == 0 && game.num("itemCount") == 0;
            int dx = game.num(ghost, "tileX") - x();
            int dy = game.num(ghost, "tileY") - y();
            game.walk(dx > 0 ? Game.RIGHT : dx < 0 ? Game.LEFT : dy > 0 ? Game.DOWN : Game.UP);
        }
        assertTrue(taken);
        assertFalse((Boolean) game.get("hasGhost"));
        assertEquals(1, game.num("itemCount"));
        // With the item back, the player lines up on column 4 and climbs to row 6; the next step
        // up opens 4,4 and uses the item.
        while (x() != 4) {
            game.walk(x() < 4 ? Game.RIGHT : Game.LEFT);
        }
        while (y() > 6) {
            game.walk(Game.UP);
        }
        game.walk(Game.UP);
        assertEquals(59, game.tile(4, 4));
        assertEquals(0, game.num("itemCount"));
        game.walk(Game.UP);
        assertAt(4, 5);
    }

    @Test
    public void job11PatrolTouchEndsTheTryAndTheLevelRestarts() throws Exception {
        game = Game.at(4, 6);
        game.walk(Game.RIGHT, 3);
        game.walk(Game.UP);
        assertEquals(1, game.num("collectedCount"));
        game.walk(Game.UP);
        // Into the guard's row, where it comes along.
        game.walk(Game.UP);
        // Touching the guard resets the collected count and restarts play, with the player back at
        // 4,9.
        game.waitFor(() -> game.num("collectedCount") == 0 && game.num("state") == 6, 15000);
        game.waitIdle();
        assertAt(4, 9);
    }

    @Test
    public void job12HintMessageAndShortExitOpenTextBoxes() throws Exception {
        game = Game.at(1, 0);
        game.walk(Game.UP, 9);
        game.walk(Game.LEFT, 2);
        game.walk(Game.UP, 2);
        game.waitState(66);
        assertEquals(0, game.num("menuId"));
        Object box = game.get("messageBox");
        // Bit 2 of getKeys means another page follows; soft right is tapped until the last page
        // shows.
        assertEquals(2, (int) (Integer) game.call(box, "getKeys"));
        game.tap(Game.SOFT_RIGHT, () -> (Integer) game.call(box, "getKeys") == 0);
        game.tap(Game.SOFT_RIGHT, () -> game.num("state") == 6);
        game.walk(Game.RIGHT, 3);
        game.walk(Game.UP);
        game.waitState(66);
        assertEquals(1, game.num("menuId"));
        game.tap(Game.SOFT_RIGHT, () -> game.num("state") == 6);
        game.walk(Game.RIGHT, 2);
        game.walk(Game.UP);
        game.waitState(66);
        // Each text cell has its own message: 0, 1 and then 5.
        assertEquals(5, game.num("menuId"));
    }

    @Test
    public void job13GameMenuBackSoundRestartExitAndHiding() throws Exception {
        game = Game.at(1, 0);
        openGameMenu();
        // Soft right from the game menu goes straight back to play.
        game.tap(Game.SOFT_RIGHT, () -> game.num("state") == 6);
        openGameMenu();
        choose(2);
        assertFalse((Boolean) game.get("soundEnabled"));
        // The menu closes before the same frame saves, so the record is read once play has run on.
        game.walk(Game.UP);
        // The record's first byte is the sound flag written by writeBoolean, so 0 means sound off.
        assertEquals(0, Game.record()[0]);
        // hideNotify, as when the phone hides the canvas, brings up the game menu from play.
        game.call(game.get("instance"), "hideNotify");
        game.waitFor(() -> game.num("state") == 2 && game.num("menuType") == 1, 5000);
        choose(0);
        game.waitIdle();
        assertAt(4, 12);
        openGameMenu();
        choose(1);
        game.waitLoaded();
        assertEquals(0, game.num("levelNum"));
        assertAt(2, 2);
    }

    @Test
    public void job14MinimapAndStatusBars() throws Exception {
        game = Game.at(1, 0);
        // Key 5 in play opens message 4.
        game.tap(KEY_5, () -> game.num("state") == 66);
        assertEquals(4, game.num("menuId"));
        game.tap(Game.SOFT_RIGHT, () -> game.num("state") == 6);
        game.waitFor(() -> game.num("barStep") == 0 && game.num("barOffset") == 0, 5000);
        // Key 3 moves the status bars until barOffset reaches 49.
        game.tap(KEY_3, () -> game.num("barOffset") == 49);
        int time = game.num("levelTime");
        game.waitFor(() -> game.num("levelTime") > time, 5000);
    }

    @Test
    public void job15HoldingFiveSkipsTheCameraSequence() throws Exception {
        game = Game.at(2, 2);
        stepOntoSwitch();
        game.press(KEY_5);
        // Held for 150 ms so the game's key handling sees 5 down during the sequence.
        Thread.sleep(150);
        game.release(KEY_5);
        int widest = 0;
        long end = System.currentTimeMillis() + 5000;
        // viewX is sampled as fast as possible while the sequence runs; job08 shows a full pan
        // goes past 100, here it must stay below 60.
        while (game.num("cmdCount") >= 0 && System.currentTimeMillis() < end) {
            widest = Math.max(widest, game.num("viewX"));
        }
        game.waitIdle();
        assertTrue("the camera panned to " + widest, widest < 60);
        assertEquals(0, game.tile(11, 5));
    }

    @Test
    public void job16BackOpensTheExitMenuAndExitEndsTheMidlet() throws Exception {
        game = Game.start();
        game.toMainMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Soft right at the main menu opens menuType 2, whose second item ends the MIDlet.
        game.tap(Game.SOFT_RIGHT, () -> game.num("menuType") == 2);
        game.tap(Game.DOWN, () -> game.num(menu(), "selected") == 1);
        game.tap(Game.SOFT_LEFT, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Ending the MIDlet cleared the canvas's thread, and the emulator holds another MIDlet
        // object.
        assertNull(game.get(game.get("instance"), "thread"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void job17WithoutStorageANoticeComesAndTheGameStillPlays() throws Exception {
        // Every openRecordStore throws, so the game can neither read nor save progress.
        game = Game.emulator(new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
                throw new RecordStoreNotFoundException(name);
            }
        });
        game.startMidlet();
        game.toMainMenu();
        game.tap(Game.SOFT_LEFT, () -> game.num("state") == 66);
        // Continue without storage shows message 3; soft right closes it and a level still loads
        // and plays.
        assertEquals(3, game.num("menuId"));
        game.tap(Game.SOFT_RIGHT, () -> game.num("state") != 66);
        game.waitLoaded();
        game.walk(Game.LEFT);
        assertAt(4, 5);
    }
}
