/*
 * Runs a tile-based puzzle game on a 128 by 128 full-screen canvas. One background thread loops in
 * run() over an integer state: it loads resources, plays a frame-table intro, slides menus and
 * panels in, fades text pages, wipes between screens and steps the game world, while paint draws
 * whatever state is current. Key presses go to SoundManager and are drained by handleInput at the
 * top of each loop pass. Nearly all data is static and shared by the thread and paint: the map in
 * tiles, piece lists drawn from one pool of 50 Actors, the view position, and a stack of queued
 * script commands that updateFrame runs one at a time before normal play. Progress (sound flag,
 * total score, last level and best times) is read from and written to record 0 through
 * SoundManager.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the canvas object is also the body of the game thread that start()
 * creates.
 */
public final class PuzzleCanvas extends FullCanvas implements Runnable {
    /**
     * run keeps looping only while stopRequested is false and this field still refers to the
     * running thread; stop() clears both conditions at once.
     */
    public Thread thread = null;
    public boolean stopRequested;
    private static String version = "build 0.2";
    /**
     * When true, resetProgress sets the full 223 score and leaves bestTimes untouched instead of
     * clearing them.
     */
    private static boolean unlockAll = false;
    public static boolean musicOn = false;
    public static boolean debugMode = false;
    private static boolean soundEnabled = true;
    private static int anim = 0;
    /**
     * Intro pacing: delay counts 2, 1, 0 between checks of frameTicks, so a frame's tick count is
     * only looked at on every third loop pass.
     */
    private int delay = 2;
    private int frameIndex = -1;
    private int frameTicks;
    /**
     * Intro assets: each frames row holds a tick count in byte 0, then triples of image index, x
     * and y that paint draws. Both arrays are released once the last frame's ticks run out.
     */
    private static Image[] images;
    private static byte[][] frames;
    private boolean finished;
    private static int counter = 0;
    private static String lang;
    private static String[] menuStrings;
    private static String[] nameStrings;
    private static PMOrigins midlet;
    private static Display display;
    private static MessageBox messageBox;
    private static Menu menu;
    private static BitmapFont bitmapFont;
    private static TextRenderer textRenderer;
    /**
     * slideOffset is the top edge of the panel being drawn; state 12 raises it toward menuTargetY
     * by at most 3 px per pass.
     */
    private static int slideOffset;
    private static int menuTargetY;
    private static int menuType;
    private static int menuId;
    private static String leftLabel;
    private static String rightLabel;
    private static String pendingMessage = "";
    /**
     * Absolute time in milliseconds at which checkTimer switches to nextState; 0 means no timer is
     * armed, and run only checks it when it is positive.
     */
    private static long timerDeadline = 0L;
    private static long lastFrameTime;
    /**
     * barTimer, barStep and barOffset slide the status bars in and out. While barTimer counts down
     * nothing moves, then barOffset grows 7 px a frame to 49, waits another 25 frames and shrinks
     * back to 0. movePlayer restarts the cycle, so the bars stay hidden while the player keeps
     * moving.
     */
    private static int barTimer;
    private static int barStep;
    private static int barOffset;
    private static int tickCountdown;
    /**
     * state picks the branch in run and in paint. previousState is the state before the last
     * changeState, except that leaving the slide state 12 does not overwrite it, so a panel can
     * return to where it was opened from. nextState is where a wipe, a timer, a slide or a page
     * fade goes when it ends.
     */
    private static int state;
    private static int previousState;
    private static int nextState;
    private static boolean needsRepaint;
    private static int repaintCounter;
    public static boolean playerMoved;
    public static boolean reversedControls;
    public static boolean ghostMode;
    private static int lastLevel;
    private static int levelNum;
    /**
     * levelData starts with width and height bytes followed by the map. objectData holds 7-byte
     * piece records, and scriptData holds 3-byte spawn records after one leading byte. All three
     * are kept so initLevelState can rebuild the level for a restart.
     */
    private static byte[] levelData;
    private static byte[] objectData;
    private static byte[] scriptData;
    private static int levelWidth;
    private static int levelHeight;
    /**
     * tiles is the live map, indexed x + levelWidth * y. tilesBackup is the copy from before the
     * last piece action, used only for the flicker in updateFrame.
     */
    private static byte[] tiles;
    private static byte[] tilesBackup;
    private static int flickerCountdown;
    private static int levelTime;
    private static int oldRecord;
    private static int requiredCount;
    private static int collectedCount;
    private static String levelHint;
    /**
     * Levels are numbered 0 to lastLevelIndex. firstLevel is the hub that completeLevel returns to
     * and that enterLevel leaves from.
     */
    private static int maxLevels = 40;
    private static int lastLevelIndex = 39;
    private static int firstLevel = 0;
    private static int totalScore;
    /**
     * Best levelTime per level; 0 means the level has not been completed, which completeLevel and
     * drawPiece both rely on.
     */
    private static int[] bestTimes = new int[maxLevels];
    /**
     * noSave is set when the first write of a fresh save failed, and it then turns every
     * saveProgress into a no-op. resumed becomes true once a level has been set up, which lets the
     * main menu offer continuing.
     */
    private static boolean noSave;
    private static boolean hasSaveData;
    private static boolean resumed;
    // queued script commands: one slot per command, run from the top down
    private static int[] cmdX = new int[30];
    private static int[] cmdOp = new int[30];
    private static int[] cmdArg1 = new int[30];
    private static int[] cmdArg2 = new int[30];
    private static int cmdCount;
    /**
     * Frames left before the next queued command may run. executeCommand sets it after moves (8),
     * mass removal (10) and exits (25).
     */
    private static int cmdDelay;
    /**
     * When true, the skip cursor is drawn and the held key can cancel queued waits through
     * cancelWaitCommands.
     */
    private static boolean cmdVisible = true;
    /**
     * viewX and viewY are the pixel position of the screen's top-left corner on the map.
     * targetViewX of -1 means no pan is in progress.
     */
    private static int viewX;
    private static int viewY;
    private static int minViewX;
    private static int minViewY;
    private static int maxViewX;
    private static int maxViewY;
    private static int targetViewX;
    private static int targetViewY;
    private static int viewSpeed;
    private static boolean showPath;
    /**
     * shakeTimer counts frames left to shake. shakeOffset is the current horizontal offset that
     * drawGame translates by.
     */
    private static int shakeTimer;
    private static int shakeAmount;
    private static int shakeOffset;
    /**
     * While set, updateFrame updates only this piece each frame, so scripted actions finish their
     * animation before anything else moves.
     */
    public static Actor selectedPiece;
    private static boolean paused = false;
    /**
     * Frames the command queue still waits; updateFrame counts it down and ends the frame each
     * time.
     */
    public static int waitFrames;
    /**
     * The grabbed piece and its target cell. grabTile is the map index that both tile layers in
     * drawGame skip, so the cell is drawn only once, by the grab block.
     */
    private static Actor grabbedPiece;
    private static int grabX;
    private static int grabY;
    private static int grabTile;
    private static PuzzleCanvas instance;
    /**
     * Commands run when a new game reaches state 5 with lastLevel -1.
     */
    private static byte[] demoData;
    /**
     * Set by completeLevel when a new best time beat an older one, and read by state 9 to add the
     * record pages.
     */
    private static boolean newRecord = true;
    private static int maxPages = 6;
    /**
     * Pages of text for state 88. Each character has its own fade offset, which the loop raises by
     * 8 per pass until it reaches 0.
     */
    private static char[][] pageText = new char[maxPages][];
    private static int[][] pageFade = new int[maxPages][];
    private static int pageCount = 0;
    /**
     * Stack of collected piece kinds, newest on top. Only 5 slots exist, and drawItemBar fits five
     * 8 px blocks into its 47 px bar.
     */
    private static int[] itemStack = new int[5];
    private static int itemCount = 0;
    /**
     * Tile 55 gets no image of its own. drawGame points slot 55 at tileImages[0] for the lower
     * layer and at tileAltImage for the upper one.
     */
    private static final byte[] skipTiles = new byte[] { 55 };
    private static Image titleTop;
    private static Image titleBottom;
    private static Image tileSource;
    private static Image[] tileImages;
    private static Image playerMarker;
    private static Image tileAltImage;
    public static Image menuIcon;
    private static Image cellTiles;
    private static Image pieceSprite;
    private static Image stackBlock;
    private static Image topBar;
    private static Image itemBar;
    private static Image itemBarRight;
    private static Image arrowLeft;
    private static Image cursorImage;
    private static Image arrowImage;
    /**
     * Byte array read from resources that op 115 installs as the live map.
     */
    private static byte[] dataBlock;
    private static InputStream stream;
    /**
     * Shared input stream. openResource and readStringArray both replace it, so only one resource
     * can be read at a time.
     */
    private static DataInputStream dataStream;
    private static Image splash;
    private static Image progressBar;
    private static int loadProgress = 0;
    /**
     * nextRandom walks these 20 values in order and wraps, so the same sequence repeats every 20
     * calls; every value lies between 1 and 9.
     */
    private static final int[] randomTable = new int[] { 6, 1, 2, 7, 5, 4, 8, 5, 9, 7, 8, 3, 4, 1, 2, 1, 9, 4, 9, 3 };
    private static int randomIndex = -1;
    private static boolean showMinimap = false;
    /**
     * Minimap layout: screen origin, size in cells, and the map cell shown at the top-left, all
     * set by drawMinimap and read by drawPiece.
     */
    private static int miniX;
    private static int miniY;
    private static int miniW;
    private static int miniH;
    private static int miniViewX;
    private static int miniViewY;
    /**
     * One pool of 50 Actors. initLevelState fills the first fixedCount slots from the level file
     * and spawnPiece appends after them up to pieceCount. The other arrays refer to the same
     * Actors grouped by kind, so each update loop touches only its own group.
     */
    private static Actor[] allPieces;
    private static int pieceCount;
    public static int fixedCount;
    public static Actor[] skullPieces;
    public static int skullCount;
    public static Actor[] type11Pieces;
    public static int type11Count;
    public static Actor[] smallPieces;
    public static int smallCount;
    public static Actor[] largePieces;
    public static int largeCount;
    /**
     * The player and the ghost live outside the pool; the ghost only takes part while hasGhost is
     * set.
     */
    public static Actor player;
    public static Actor ghost;
    public static boolean hasGhost;
    /**
     * Wipe bars: wipeWidth and wipeHeight are how far they reach in from each edge, and wipeDir is
     * +1 when closing and -1 when opening.
     */
    private static int wipeWidth;
    private static int wipeHeight;
    private static int wipeDir;

    static {
        // Every Actor is created once here. At first allPieces[i].slot equals i, but removeFromList
        // reorders the array, so later code must look pieces up by id rather than by index.
        allPieces = new Actor[50];
        skullPieces = new Actor[9];
        type11Pieces = new Actor[50];
        smallPieces = new Actor[25];
        largePieces = new Actor[10];
        // Creates the Actors with ids 49 down to 0, so id i sits at index i until a removal swaps
        // entries.
        for (int index = 50; --index >= 0;) {
            allPieces[index] = new Actor(index);
        }
        // The player gets id -1 and the ghost id -2; removePiece treats -2 as a request to drop
        // the ghost.
        player = new Actor(-1);
        ghost = new Actor(-2);
        directions = new byte[][] { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
    }

    /**
     * Loads saved progress. Without a readable record it resets progress and tries to write one,
     * and noSave records whether that write failed. noSave is still false during that first
     * saveProgress call, so the attempt is really made.
     */
    public PuzzleCanvas(PMOrigins m, Display ds) {
        super();
        midlet = m;
        display = ds;
        instance = this;
        hasSaveData = loadSave();
        if (hasSaveData)
            noSave = false;
        else {
            resetProgress();
            noSave = !saveProgress();
        }
        resetPageCount();
        shakeOffset = 0;
        shakeTimer = 0;
        state = 0;
        needsRepaint = false;
        resumed = false;
    }

    /**
     * Ends the application through the midlet passed to the constructor.
     */
    public void exitGame() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Remembers the piece and the cell it is heading to. Example: nextTileX 3 and nextTileY 2 on a
     * map 10 wide give grabX 48, grabY 32 and grabTile 23.
     */
    public static void grabPiece(Actor p) {
        grabbedPiece = p;
        int x = p.nextTileX;
        int y = p.nextTileY;
        grabX = x * 16;
        grabY = y * 16;
        grabTile = x + y * levelWidth;
    }

    /**
     * Releases only if p is the piece currently grabbed, so an unrelated release leaves the grab
     * in place.
     */
    public static void releasePiece(Actor p) {
        if (grabbedPiece == p) {
            grabbedPiece = null;
            grabTile = -1;
        }
    }

    /**
     * Skips a scripted sequence. It stops the current wait, selection and pan, deletes every
     * queued wait (102), pan (104) and shake (108) by shifting the later slots down, and turns
     * each 120 into a 110, which runs the same piece action without selecting the piece. Only the
     * effects of the script remain.
     */
    private static void cancelWaitCommands() {
        waitFrames = 0;
        selectedPiece = null;
        targetViewX = viewX;
        targetViewY = viewY;
        int index = cmdCount;
        // The walk goes from the top downward, so shifting slots above index never moves a slot
        // that has not been examined yet.
        while (index >= 0) {
            int op = cmdOp[index];
            if (op == 102 || op == 104 || op == 108) {
                int k = index;
                while (k < cmdCount) {
                    cmdX[k] = cmdX[k + 1];
                    cmdOp[k] = cmdOp[k + 1];
                    cmdArg1[k] = cmdArg1[k + 1];
                    cmdArg2[k] = cmdArg2[k + 1];
                    ++k;
                }
                --cmdCount;
            } else if (op == 120) {
                cmdOp[index] = 110;
            }
            --index;
        }
    }

    /**
     * Runs the command on top of the queue and pops it, returning true so updateFrame ends the
     * frame there. Op 100 differs: it moves the player one step, stays queued until arg2 steps are
     * done, sets an 8-frame delay and returns false so the rest of the frame still runs. Example:
     * arg2 3 moves three times, leaving 2, then 1, and popping on the third call.
     */
    private static boolean executeCommand() {
        // The first field is read as a tile type by op 1 and as a sound index by op 117.
        int x = cmdX[cmdCount];
        int op = cmdOp[cmdCount];
        int arg1 = cmdArg1[cmdCount];
        int arg2 = cmdArg2[cmdCount];
        switch (op) {
        case 100:
            movePlayer(arg1);
            if (--arg2 == 0) {
                --cmdCount;
            } else {
                --cmdArg2[cmdCount];
            }
            cmdDelay = 8;
            return false;
        case 120:
            applyPieceAction(findPieceById(arg1), true);
            break;
        case 110:
            applyPieceAction(findPieceById(arg1), false);
            break;
        case 112:
            showPath = !showPath;
            break;
        case 111: {
            // Op 111 starts the removal of every spawned piece (those from fixedCount up) and of
            // the ghost, then waits 10 frames.
            int i = pieceCount;
            while (--i >= fixedCount) {
                allPieces[i].startRemove();
            }
            if (hasGhost)
                ghost.startRemove();
            cmdDelay = 10;
            break;
        }
        case 113:
            player.setFacing(arg1);
            break;
        case 114:
            player.spawnAt(arg1, arg2, 2);
            break;
        case 1:
            setTile(arg1, arg2, x);
            break;
        case 105:
            paused = !paused;
            break;
        case 102:
            waitFrames = arg1;
            break;
        case 104:
            panTo(arg1, arg2, 6, 0);
            break;
        case 101:
            showInfoPanel(2, true, 0);
            break;
        case 108:
            startShake(arg1, 2);
            break;
        case 117:
            playSound(x, arg1);
            break;
        case 103:
            panTo(player.tileX, player.tileY, 6, -8);
            break;
        case 116:
            player.startExit();
            cmdDelay = 25;
            break;
        case 115:
            // Op 115 makes the map array itself dataBlock, so later setTile calls write into that
            // array.
            tiles = dataBlock;
            break;
        }
        // Pops the command; once the queue is empty the cursor and cancelling are enabled again
        // for the next script.
        --cmdCount;
        if (cmdCount < 0) {
            cmdVisible = true;
        }
        return true;
    }

    /**
     * Queues the scripted showing of a piece action. The commands are pushed in reverse, since the
     * last one pushed runs first. With both ends on screen only a 110 runs. With the target off
     * screen the queue is: pan to the target, wait 10, act and select (120), wait 10, pan back to
     * the player. If the start is off screen too, a pan to the start and a wait of 10 run before
     * all of that. A piece in state 14 gets a bare 110 and hides the cursor.
     */
    public static void queuePieceMove(Actor p) {
        if (p.state == 14) {
            pushCommand(0, 110, p.slot, 0);
            cmdVisible = false;
        } else {
            int x1 = p.tileX;
            int y1 = p.tileY;
            int x2;
            int y2;
            // Actions 3 and 67 (3 with the 64 flag) end at the kind-10 piece whose heldItem equals
            // frameIndex; every other action uses frameIndex and timer as the target tile.
            if (p.arg == 3 || p.arg == 67) {
                Actor target = findPieceByKind(10, p.frameIndex);
                x2 = target.tileX;
                y2 = target.tileY;
            } else {
                x2 = p.frameIndex;
                y2 = p.timer;
            }
            boolean onScreenStart = isOnScreen(x1, y1);
            boolean onScreenEnd = onScreenStart && isOnScreen(x2, y2);
            if (!onScreenEnd) {
                pushCommand(6, 103, 0, 0);
                pushCommand(0, 102, 10, 0);
                pushCommand(0, 120, p.slot, 0);
                pushCommand(0, 102, 10, 0);
                pushCommand(6, 104, x2, y2);
            } else {
                pushCommand(0, 110, p.slot, 0);
            }
            if (!onScreenStart) {
                pushCommand(0, 102, 10, 0);
                pushCommand(6, 104, x1, y1);
            }
        }
    }

    /**
     * Carries out a piece's action. linkedItem records what undoPieceAction needs to reverse it.
     * The return value is false when an existing piece was removed instead of the normal effect.
     */
    private static boolean applyPieceAction(Actor p, boolean selectIt) {
        int type = p.heldItem;
        int kind = p.arg;
        int target = p.frameIndex;
        int targetY = p.timer;
        // A value above 63 carries a 64 flag that is stripped here, so 64 acts like 0, 65 like 1
        // and so on.
        if (kind > 63) {
            kind -= 64;
        }
        switch (kind) {
        case 0: {
            // Action 0 spawns heldItem at the target. If a spawned piece of kind below 15 already
            // stands there, that piece is removed instead and nothing is spawned.
            Actor existing = pieceAtTile(target, targetY);
            if (existing != null && existing.kind < 15) {
                existing.startRemove();
                if (selectIt) {
                    selectedPiece = existing;
                }
                return false;
            }
            Actor spawned = spawnPiece(type, target, targetY);
            if (spawned == null) {
                // A linkedItem of -1 means nothing was spawned; undoPieceAction and
                // applyPieceEffect check for it before looking up the link.
                p.linkedItem = -1;
            } else {
                spawned.startFadeOut();
                p.linkedItem = spawned.slot;
                spawned.linkedItem = p.slot;
                if (selectIt) {
                    selectedPiece = spawned;
                }
            }
            break;
        }
        case 1:
            // For tile types 30 and up, a spawned piece on the target cell is removed and the tile
            // is left unchanged.
            if (type >= 30) {
                Actor actor = pieceAtTile(target, targetY);
                if (actor != null) {
                    actor.startRemove();
                    if (selectIt) {
                        selectedPiece = actor;
                    }
                    return false;
                }
            }
            if (selectIt) {
                // Only the selected, scripted form backs up the map, so the flicker in updateFrame
                // shows the change just once.
                backupTiles();
            }
            p.linkedItem = getTile(target, targetY);
            // Placing tile 54 once every item is collected places 53 at once, the same rule
            // refreshTopBar applies to existing 54 tiles.
            if (type == 54 && requiredCount == collectedCount) {
                type = 53;
            }
            setTile(target, targetY, type);
            playTileSound(2, target, targetY);
            break;
        case 2: {
            int oldTile = getTile(target, targetY);
            p.linkedItem = oldTile;
            if (selectIt) {
                backupTiles();
            }
            // Replaces the whole 4-connected area of the target's old tile type; the old type is
            // stored so undo can fill it back.
            floodFill(type, target, targetY, oldTile);
            break;
        }
        case 3: {
            Actor linkTarget = findPieceByKind(10, target);
            // Redirects the linked kind-10 piece to the id in targetY. The old link is kept in
            // linkedItem for undo.
            p.linkedItem = linkTarget.frameIndex;
            linkTarget.frameIndex = p.timer;
            break;
        }
        }
        // Sound 5 plays only if the acting piece's own tile is on screen, through playTileSound.
        playTileSound(5, p.tileX, p.tileY);
        return true;
    }

    /**
     * Keeps a copy of the map from before a change. The old backup is dropped and collected first,
     * so two copies never exist at once. flickerCountdown 6 makes updateFrame swap tiles and
     * tilesBackup six times; six is even, so tiles ends up holding the changed map again.
     */
    public static void backupTiles() {
        int length = tiles.length;
        tilesBackup = null;
        System.gc();
        tilesBackup = new byte[length];
        System.arraycopy(tiles, 0, tilesBackup, 0, length);
        flickerCountdown = 6;
    }

    /**
     * Reverses applyPieceAction using the raw action value and the linkedItem stored there.
     */
    public static void undoPieceAction(Actor p) {
        int kind = p.arg;
        int type = p.heldItem;
        int target = p.frameIndex;
        int targetY = p.timer;
        switch (kind) {
        case 0:
            // A linkedItem of -1 means the spawn failed, so there is nothing to remove.
            if (p.linkedItem != -1) {
                Actor existing = findPieceById(p.linkedItem);
                if (existing != null) {
                    existing.startRemove();
                }
            }
            break;
        case 1:
            int val = p.linkedItem;
            setTile(target, targetY, val);
            // Restoring 53 or 54 reruns refreshTopBar, which again turns a 54 into 53 when
            // everything is collected.
            if (val == 53 || val == 54) {
                refreshTopBar();
            }
            break;
        case 2:
            // Fills back from the tile now at the target to the stored old type. floodFill returns
            // at once if the two are equal.
            int current = getTile(target, targetY);
            floodFill(p.linkedItem, target, targetY, current);
            break;
        case 3: {
            Actor existing = findPieceByKind(10, target);
            existing.frameIndex = p.linkedItem;
            break;
        }
        }
        playTileSound(6, p.tileX, p.tileY);
    }

    /**
     * The new command becomes the top slot and runs next. Callers must keep the queue within its
     * 30 slots.
     */
    public static void pushCommand(int type, int op, int arg1, int arg2) {
        cmdCount++;
        cmdX[cmdCount] = type;
        cmdOp[cmdCount] = op;
        cmdArg1[cmdCount] = arg1;
        cmdArg2[cmdCount] = arg2;
    }

    /**
     * Replaces the queue with 4-byte records (type, op, arg1, arg2). The array is read from its
     * end backwards, so its first record ends up on top and runs first. The data length must be a
     * multiple of four. allowCancel becomes cmdVisible.
     */
    public static void loadCommands(byte[] data, boolean allowCancel) {
        cmdCount = -1;
        cmdDelay = 0;
        cmdVisible = allowCancel;
        int j = data.length;
        while (j > 0) {
            cmdCount++;
            cmdArg2[cmdCount] = data[--j];
            cmdArg1[cmdCount] = data[--j];
            cmdOp[cmdCount] = data[--j];
            cmdX[cmdCount] = data[--j];
        }
    }

    /**
     * Level data is split over several files. Hints come in groups of ten per tutorial file, and
     * level records in groups of five per lvs file, each level being three byte arrays: map, spawn
     * script and objects. Example: level 12 takes hint 2 from tutorial file 2 and skips 6 arrays
     * in lvs3.dat before reading its own three.
     */
    private static void loadLevel(int level) {
        levelHint = null;
        levelData = null;
        scriptData = null;
        objectData = null;
        System.gc();
        try {
            if (level >= 0 && level <= 9) {
                levelHint = readStringArray("/tutorial_" + lang + "_1.dat")[level];
            } else if (level >= 10 && level <= 19) {
                levelHint = readStringArray("/tutorial_" + lang + "_2.dat")[level - 10];
            } else if (level >= 20 && level <= 29) {
                levelHint = readStringArray("/tutorial_" + lang + "_3.dat")[level - 20];
            } else if (level >= 30 && level <= lastLevelIndex) {
                levelHint = readStringArray("/tutorial_" + lang + "_4.dat")[level - 30];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        int recordIndex = 0;
        if (level <= 4) {
            openResource("/lvs1.dat");
            recordIndex = level * 3;
        } else if (level >= 5 && level <= 9) {
            openResource("/lvs2.dat");
            recordIndex = (level - 5) * 3;
        } else if (level >= 10 && level <= 14) {
            openResource("/lvs3.dat");
            recordIndex = (level - 10) * 3;
        } else if (level >= 15 && level <= 19) {
            openResource("/lvs4.dat");
            recordIndex = (level - 15) * 3;
        } else if (level >= 20 && level <= 24) {
            openResource("/lvs5.dat");
            recordIndex = (level - 20) * 3;
        } else if (level >= 25 && level <= 29) {
            openResource("/lvs6.dat");
            recordIndex = (level - 25) * 3;
        } else if (level >= 30 && level <= 34) {
            openResource("/lvs7.dat");
            recordIndex = (level - 30) * 3;
        } else if (level >= 35 && level <= lastLevelIndex) {
            openResource("/lvs8.dat");
            recordIndex = (level - 35) * 3;
        }
        try {
            skipRecords(recordIndex);
            levelData = readByteArray();
            scriptData = readByteArray();
            objectData = readByteArray();
            closeStreams();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStreams();
        }
        levelWidth = levelData[0];
        levelHeight = levelData[1];
        // tiles holds the map without the two size bytes; initLevelState copies it in from
        // levelData.
        tiles = new byte[levelData.length - 2];
        initLevelState();
    }

    /**
     * Builds a playable level from the arrays loadLevel kept. State 8 calls it directly, so a
     * restart needs no file reads. Every counter, the item stack, the grab and the control flags
     * are reset before the objects are placed.
     */
    private static void initLevelState() {
        System.gc();
        tilesBackup = null;
        flickerCountdown = 0;
        System.gc();
        largeCount = 0;
        skullCount = 0;
        smallCount = 0;
        type11Count = 0;
        fixedCount = 0;
        itemCount = 0;
        pieceCount = 0;
        hasGhost = false;
        System.arraycopy(levelData, 2, tiles, 0, tiles.length);
        int pos = 0;
        while (pos < objectData.length) {
            int facing = 0;
            int kind = objectData[pos++];
            int px = objectData[pos++];
            int py = objectData[pos++];
            // Kinds 15 and up encode a facing: stored value 15 + 4k + f gives kind 15 + k and
            // facing f. Example: 22 gives facing 3 and kind 16.
            if (kind >= 15) {
                facing = (kind - 15) % 4;
                kind = 15 + (kind - 15 >> 2);
            }
            Actor piece;
            // The kind-15 record is the player; its heldItem gives the number of items the level
            // requires.
            if (kind == 15) {
                piece = player;
            } else {
                piece = allPieces[pieceCount++];
            }
            piece.spawnOfType(px, py, facing, kind);
            // Masking with 255 reads the stored bytes as 0 to 255 rather than signed values.
            piece.heldItem = objectData[pos++] & 255;
            piece.arg = objectData[pos++] & 255;
            piece.frameIndex = objectData[pos++] & 255;
            piece.timer = objectData[pos++] & 255;
            if (kind == 15) {
                requiredCount = piece.heldItem;
                piece.resetState();
            } else {
                fixedCount++;
            }
        }
        // In the hub the collected count is the total score, compared with the fixed 223 that
        // resetProgress also grants for unlockAll.
        if (levelNum == firstLevel) {
            collectedCount = totalScore;
            requiredCount = 223;
        } else {
            collectedCount = 0;
        }
        // After one leading byte, the script is a list of x, y and kind triples that are spawned
        // like ordinary pieces.
        for (int i = 1; i < scriptData.length;) {
            int sx = scriptData[i++];
            int sy = scriptData[i++];
            int skind = scriptData[i++];
            spawnPiece(skind, sx, sy);
        }
        barTimer = 25;
        barOffset = 0;
        barStep = 7;
        tickCountdown = 12;
        levelTime = 0;
        grabbedPiece = null;
        grabTile = -1;
        ghostMode = false;
        reversedControls = false;
        playerMoved = false;
        drawTimeCounter();
        drawItemBar();
        // Returning to the hub puts the player one tile below the fixed kind-11 piece whose
        // heldItem is the level just left.
        if (levelNum == firstLevel && lastLevel > 0) {
            Actor marker = findPieceByKind(11, lastLevel);
            player.spawnAt(marker.tileX, marker.tileY + 1, 2);
        }
        showPath = true;
        targetViewX = -1;
        minViewY = minViewX = 0;
        // View limits keep a 128 px screen on the map. Example: a width of 20 tiles gives maxViewX
        // 320 - 128 = 192.
        maxViewX = levelWidth * 16 - 128;
        maxViewY = levelHeight * 16 - 128;
        // Subtracting 56 centres the player's 16 px tile, which then spans 56 to 72 on the 128 px
        // screen.
        clampView(player.pixelX - 56, player.pixelY - 56);
        selectedPiece = null;
        cmdCount = -1;
        // With everything already collected, this opens the exit as seen from the new view, and
        // its script must come after the queue is cleared.
        refreshTopBar();
        resumed = true;
    }

    /**
     * Starts the closing wipe. Then state 3 shows the level's pages, state 4 loads the level, a 2
     * second timer leads to state 5, whose opening wipe ends in play (state 6).
     */
    public static void enterLevel(int level) {
        lastLevel = levelNum;
        levelNum = level;
        showEndTransition();
        nextState = 3;
    }

    /**
     * A first completion adds the level's requiredCount to totalScore. The time is stored on a
     * first completion or when it beats the best, and newRecord is set only in the second case.
     * Example: best 120 and levelTime 95 give newRecord true, oldRecord 120 and a new best of 95;
     * levelTime 130 stores nothing.
     */
    public static void completeLevel() {
        newRecord = false;
        int best = bestTimes[levelNum];
        if (best == 0) {
            totalScore += requiredCount;
        }
        if (best == 0 || levelTime < best) {
            newRecord = best > 0 && levelTime < best;
            oldRecord = bestTimes[levelNum];
            bestTimes[levelNum] = levelTime;
        }
        saveProgress();
        playSound(11, 1);
        showEndTransition();
        nextState = 9;
    }

    private static void resetPageCount() {
        pageCount = 0;
    }

    /**
     * Each character starts at an offset of -8 to -72, a multiple of 8, taken from nextRandom, so
     * characters settle at different passes of state 88. There is room for at most maxPages pages
     * until resetPageCount.
     */
    private static void addPage(String text) {
        int len = text.length();
        int[] fade = new int[len];
        for (int i = len; --i >= 0;) {
            fade[i] = -(nextRandom() * 8);
        }
        pageText[pageCount] = text.toCharArray();
        pageFade[pageCount] = fade;
        pageCount++;
    }

    /**
     * Each pass checks the timer, handles input, does one step of the current state and repaints
     * synchronously when needed. Any exception ends the loop and so the thread.
     */
    public void run() {
        try {
            // A thread that start() has replaced ends too, though stopRequested was reset.
            while (!stopRequested && thread == Thread.currentThread()) {
                if (timerDeadline > 0L)
                    checkTimer();
                handleInput();
                long nowMs;
                switch (state) {
                // State 0 loads everything in one pass, repainting the progress bar as it goes,
                // and then moves on to the intro (state 11).
                case 0:
                    loadResources();
                    repaintNow();
                    loadImages();
                    loadTileImages();
                    progressBar = null;
                    playSound(12, 1);
                    state = 11;
                    break;
                case 4:
                    // Setting state 99 first means this branch runs once. The level loads while
                    // the timer runs, and state 5 follows at least 2 seconds after this pass
                    // started.
                    state = 99;
                    setTimer(2000, 5);
                    loadLevel(levelNum);
                    saveProgress();
                    break;
                case 11:
                    // Frame pacing aims at 30 ms per pass: it sleeps the remaining time only when
                    // more than 20 ms remain. Example: 4 ms of work sleeps 26 ms, while 12 ms of
                    // work leaves 18 and does not sleep.
                    nowMs = 30L - (System.currentTimeMillis() - lastFrameTime);
                    if (nowMs > 20L) {
                        sleepMillis(nowMs);
                    }
                    lastFrameTime = System.currentTimeMillis();
                    if (frameIndex == -1) {
                        ++frameIndex;
                        frameTicks = frames[frameIndex][0];
                    } else if (delay == 0) {
                        delay = 2;
                        // When the last frame's ticks run out, the intro images are freed, the UI
                        // images load, and the language menu (type 4) opens.
                        if (frameIndex != frames.length - 1 && frameTicks == 0) {
                            ++frameIndex;
                            frameTicks = frames[frameIndex][0];
                        } else if (frameIndex == frames.length - 1 && frameTicks == 0) {
                            finished = true;
                            for (int index = 0; index < images.length; ++index) {
                                images[index] = null;
                            }
                            images = null;
                            frames = null;
                            System.gc();
                            loadUiImages();
                            showMenu(4, -1);
                        } else {
                            --frameTicks;
                        }
                    } else {
                        --delay;
                    }
                    needsRepaint = true;
                    break;
                case 6:
                    nowMs = 30L - (System.currentTimeMillis() - lastFrameTime);
                    if (nowMs > 20L) {
                        sleepMillis(nowMs);
                    }
                    lastFrameTime = System.currentTimeMillis();
                    updateFrame();
                    needsRepaint = true;
                    break;
                case 12:
                    // Moves the panel up by at most 3 px per pass; when the offset matches the
                    // target the step is 0 and the slide hands over to nextState.
                    int step = slideOffset - menuTargetY;
                    if (step > 3) {
                        step = 3;
                    }
                    slideOffset -= step;
                    if (step == 0) {
                        changeState(nextState);
                    }
                    needsRepaint = true;
                    break;
                case 14:
                    repaintNow();
                    sleepMillis(3000L);
                    exitGame();
                    break;
                case 88:
                    sleepMillis(50L);
                    boolean done = true;
                    int n = pageCount;
                    // Raises every character's non-zero fade offset by 8; the page state ends on
                    // the first pass in which every offset is already 0.
                    while (--n >= 0) {
                        int[] fade = pageFade[n];
                        int m = fade.length;
                        while (--m >= 0) {
                            if (fade[m] == 0) {
                                continue;
                            }
                            done = false;
                            fade[m] += 8;
                        }
                    }
                    if (done) {
                        resetPageCount();
                        changeState(nextState);
                    }
                    needsRepaint = true;
                    break;
                case 77:
                    // stepWipe changes the bar sizes and reports when they are fully closed or
                    // fully open.
                    if (stepWipe())
                        changeState(nextState);
                    needsRepaint = true;
                    break;
                }
                if (needsRepaint) {
                    repaintNow();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * During play a non-empty command queue blocks all movement. Only the held cancel key is
     * checked then, and the key history is rewound so presses do not pile up for later. Otherwise
     * the player, while in a state below 3, moves by the held keys, each direction having two
     * codes. Then the pressed keys in the history are handled by state.
     */
    private void handleInput() {
        if (state == 6) {
            if (cmdCount >= 0) {
                if (cmdVisible && SoundManager.isKeyHeld(5))
                    cancelWaitCommands();
                SoundManager.rewindHistory();
                return;
            }
            if (player.state < 3) {
                if (SoundManager.isKeyHeld(10) || SoundManager.isKeyHeld(2)) {
                    movePlayer(0);
                } else if (SoundManager.isKeyHeld(11) || SoundManager.isKeyHeld(8)) {
                    movePlayer(2);
                } else if (SoundManager.isKeyHeld(12) || SoundManager.isKeyHeld(4)) {
                    movePlayer(3);
                } else if (SoundManager.isKeyHeld(13) || SoundManager.isKeyHeld(6)) {
                    movePlayer(1);
                }
            }
        }
        int key;
        // pollHistory returns -66 once no more pressed keys are stored.
        while ((key = SoundManager.pollHistory()) != -66) {
            switch (state) {
            case 2:
                switch (key) {
                case 18:
                case 14:
                    handleMenuSelect();
                    break;
                case 10:
                    menu.move(0);
                    break;
                case 11:
                    menu.move(1);
                    break;
                // Back from the main menu opens the quit menu, from the quit or new-game menu
                // returns to the main menu, and from the pause menu resumes play. The language
                // menu (type 4) keeps its menu and ignores back.
                case 15:
                    if (menuType != 4) {
                        menu = null;
                        System.gc();
                    }
                    switch (menuType) {
                    case 0:
                        showMenu(2, -1);
                        break;
                    case 2:
                    case 3:
                        showMenu(0, -1);
                        break;
                    case 1:
                        changeState(6);
                        break;
                    }
                    break;
                }
                needsRepaint = true;
                break;
            case 66:
                // Bit 2 of the box's keys marks a box that still has more to show; the select and
                // back keys then step it through press(2) instead of closing it.
                boolean hasChoice = (messageBox.getKeys() & 2) > 0;
                switch (key) {
                case 14:
                    if (hasChoice)
                        changeState(previousState);
                    break;
                case 18:
                case 15:
                    if (hasChoice) {
                        messageBox.press(2);
                        updateLabels();
                        needsRepaint = true;
                    } else {
                        changeState(previousState);
                    }
                    break;
                }
                break;
            case 6:
                switch (key) {
                case 15:
                    showMenu(1, -1);
                    break;
                case 5:
                    showInfoPanel(4, true, 0);
                    break;
                case 3:
                    barTimer = 0;
                    barOffset = 0;
                    barStep = 7;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Reversed controls add 2 modulo 4, swapping up with down and left with right. Example: left
     * (3) becomes 5 - 4 = 1, right. Any move restarts the status bar cycle.
     */
    public static void movePlayer(int direction) {
        if (reversedControls) {
            direction += 2;
            if (direction > 3)
                direction -= 4;
        }
        barTimer = 25;
        barOffset = 0;
        barStep = 7;
        player.setFacing(direction);
        int x = player.tileX + directions[direction][0];
        int y = player.tileY + directions[direction][1];
        int aboveType = getTile(x, y - 1);
        // A gate tile (60 to 63) above the target opens if the item gate - 60 is on the stack: the
        // item is used up, the gate becomes 59 and the player waits 5. Without the item nothing
        // happens at all, not even the shake.
        if (aboveType >= 60 && aboveType <= 63) {
            int bit = aboveType - 60;
            if (containsItem(bit)) {
                removeItem(bit);
                setTile(x, y - 1, 59);
                player.startWait(5);
                return;
            }
        } else if (!tryMove(player, direction)) {
            // A blocked upward move explains itself. Tile 48 shows the level hint, tile 44 shows
            // panel 5, and tile 54 or a fixed kind-11 piece shows how many more items are needed.
            // Any other block just shakes the player.
            int needed = 0;
            if (direction == 0) {
                int tile = getTile(x, y);
                if (tile == 48) {
                    showInfoPanel(0, true, 0);
                    return;
                }
                if (tile == 44) {
                    showInfoPanel(5, true, 0);
                    return;
                } else if (tile == 54) {
                    needed = requiredCount - collectedCount;
                } else {
                    Actor p = pieceAt(x, y);
                    if (p != null && p.kind == 11) {
                        needed = p.frameIndex - collectedCount;
                    }
                }
            }
            if (needed != 0) {
                showInfoPanel(1, true, needed);
            } else {
                player.startShake();
            }
        }
    }

    /**
     * Checks the whole move, pushed pieces included, before moving anything.
     */
    public static boolean tryMove(Actor pusher, int direction) {
        if (canEnter(pusher.tileX, pusher.tileY, pusher.kind, direction, pusher.elevated)) {
            moveAndPush(pusher, direction);
            return true;
        }
        return false;
    }

    /**
     * Moves the pusher one cell and recursively pushes the first kind 10 to 14 piece occupying the
     * cell it enters, so a row of such pieces moves together. pushed tells startMove that
     * something was pushed.
     */
    public static void moveAndPush(Actor pusher, int direction) {
        int x = pusher.tileX;
        int y = pusher.tileY;
        int nx = x + directions[direction][0];
        int ny = y + directions[direction][1];
        int nt = getTile(nx, ny);
        int aboveType = getTile(nx, ny - 1);
        boolean passable = isPassable(nt, pusher.tileType, aboveType, pusher.elevated);
        boolean pushed = false;
        int i = type11Count;
        while (--i >= 0) {
            Actor p = type11Pieces[i];
            if (p.occupies(nx, ny, passable, direction)) {
                moveAndPush(p, direction);
                pushed = true;
                break;
            }
        }
        pusher.startMove(direction, nt, passable, pushed);
        if (pusher == player) {
            playerMoved = true;
        }
    }

    /**
     * Runs after each player move while the ghost is idle. At distance 1 it stays. It steps toward
     * the player when farther away, and away from the player when it holds an item or shares the
     * player's tile with an empty stack. Sharing the tile while items are held allows no
     * direction, so it stays. Candidates are tried from the end of dirs. Example: player 3 right
     * and 1 below gives dirs {1,3,0,2}, so it tries down first, then right.
     */
    public static void moveGhost() {
        if (ghost.state != 0)
            return;
        playerMoved = false;
        int x = ghost.tileX;
        int y = ghost.tileY;
        int dx = player.nextTileX - x;
        int dy = player.nextTileY - y;
        int adx = dx;
        int ady = dy;
        if (adx < 0)
            adx = -adx;
        if (ady < 0)
            ady = -ady;
        int dist = adx + ady;
        boolean approach = false, flee = false;
        int[] dirs = null;
        boolean[] allowed = null;
        if (ghost.heldItem >= 0) {
            approach = true;
        } else if (dist == 0) {
            if (itemCount > 0) {
                flee = true;
            } else {
                approach = true;
            }
        } else if (dist == 1) {
            return;
        } else {
            flee = true;
        }
        if (approach) {
            // In this branch a direction is allowed only if it does not move toward the player on
            // its axis; the flee branch below allows only directions that do.
            allowed = new boolean[] { dy >= 0, dx <= 0, dy <= 0, dx >= 0 };
            if (adx > ady)
                dirs = new int[] { 2, 0, 3, 1 };
            else
                dirs = new int[] { 3, 1, 2, 0 };
        }
        if (flee) {
            allowed = new boolean[] { dy < 0, dx > 0, dy > 0, dx < 0 };
            if (adx < ady)
                dirs = new int[] { 0, 2, 1, 3 };
            else
                dirs = new int[] { 1, 3, 0, 2 };
        }
        int i = 4;
        while (--i >= 0) {
            int direction = dirs[i];
            if (allowed[direction] && canEnter(x, y, 16, direction, ghost.elevated)) {
                moveAndPush(ghost, direction);
                return;
            }
        }
    }

    /**
     * Decides whether a mover of kind entityMode (15 player, 16 ghost, 13 and 14 pushed pieces)
     * may step from (x, y) in the direction. It checks in order: map bounds, exit rules of the
     * current tile, a gate above the target, entry rules of the target tile, then occupants.
     * Occupants of kind 13 or 14 are checked recursively as pushes one cell further.
     */
    public static boolean canEnter(int x, int y, int entityMode, int direction, boolean elevated) {
        int currentType = getTile(x, y);
        int nx = x + directions[direction][0];
        int ny = y + directions[direction][1];
        if (nx < 0 || nx >= levelWidth || ny < 0 || ny >= levelHeight) {
            return false;
        }
        int nt = getTile(nx, ny);
        int aboveType = getTile(nx, ny - 1);
        boolean passable = isPassable(nt, currentType, aboveType, elevated);
        boolean isPlayerMode = entityMode == 15;
        // leaving the current tile
        if (currentType >= 23 && currentType < 35) {
            switch (currentType) {
            case 23:
                if (direction == 2)
                    return false;
                break;
            case 24:
                if (direction == 1 || direction == 2)
                    return false;
                break;
            case 25:
                if (direction == 3 || direction == 2)
                    return false;
                break;
            case 26:
            case 27:
                if (direction == 2)
                    return false;
                break;
            case 28:
                if (direction == 3)
                    return false;
                break;
            case 29:
                if (direction == 1)
                    return false;
                break;
            case 30:
            case 31:
                if (direction == 3 || direction == 1)
                    return false;
                break;
            }
        } else if (currentType == 57 || currentType == 58) {
            if (elevated) {
                if (direction == 3 || direction == 1)
                    return false;
            } else if (direction == 0 || direction == 2)
                return false;
        } else if (currentType == 56 && elevated && (direction == 0 || direction == 2)) {
            return false;
        }
        // A gate (60 to 63) above the target blocks every mover; movePlayer handles opening it.
        if (aboveType >= 60 && aboveType <= 63)
            return false;
        // entering the next tile
        if (nt >= 22 && nt < 34) {
            switch (nt) {
            case 22:
                if (direction == 0 || direction == 2)
                    return false;
                break;
            case 23:
                if (direction == 0)
                    return false;
                break;
            case 24:
                if (direction == 0 || direction == 3)
                    return false;
                break;
            case 25:
                if (direction == 0 || direction == 1)
                    return false;
                break;
            case 26:
            case 27:
                if (direction == 0)
                    return false;
                break;
            case 28:
                if (direction == 1)
                    return false;
                break;
            case 29:
                if (direction == 3)
                    return false;
                break;
            case 30:
            case 31:
                if (direction == 1 || direction == 3)
                    return false;
                break;
            case 32:
                if (direction == 3 && !elevated)
                    return false;
                break;
            case 33:
                if (direction == 1 && !elevated)
                    return false;
                break;
            }
        } else if (nt < 59 || nt > 63) {
            // Tiles 34 to 48 can be entered only by the player moving down, and never from tile 55
            // or 59 to 63.
            if (nt >= 34 && nt <= 48) {
                if (currentType >= 59 && currentType <= 63 || currentType == 55) {
                    return false;
                }
                if (direction != 2 || !isPlayerMode) {
                    return false;
                }
            } else if (nt < 49 || nt > 52) {
                switch (nt) {
                case 21:
                    return entityMode != 16 && entityMode != 17;
                case 53:
                    return direction == 0;
                case 54:
                    return false;
                }
            } else {
                // Tiles 49 to 52 depend on the fixed piece on them. Kind 10 admits only upward
                // moves, and a non-player only if the linked kind-10 exit can be left downward
                // while timer is 0. Kind 11 needs enough collected items and, when its heldItem is
                // positive, an upward move.
                Actor piece = pieceAt(nx, ny);
                if (piece != null) {
                    int mt = piece.kind;
                    if (mt == 10) {
                        if (direction != 0)
                            return false;
                        if (isPlayerMode)
                            return true;
                        if (piece.timer == 0) {
                            Actor target = findPieceByKind(10, piece.frameIndex);
                            return canEnter(target.tileX, target.tileY, entityMode, 2, false);
                        }
                    } else if (mt == 11) {
                        if (collectedCount < piece.frameIndex)
                            return false;
                        if (piece.heldItem > 0) {
                            if (direction == 0)
                                return true;
                            return false;
                        }
                    }
                }
            }
        } else if (aboveType == 59) {
            // With 59 above a target of type 59 to 63, only a move right from tile 7 or left from
            // tile 8 passes, and only if the step beyond the target is also allowed.
            if (direction == 1) {
                if (currentType == 7)
                    return canEnter(nx, ny, entityMode, direction, false);
                return false;
            }
            if (direction == 3) {
                if (currentType == 8)
                    return canEnter(nx, ny, entityMode, direction, false);
                return false;
            }
            return false;
        }
        Actor collider = null;
        int i = pieceCount;
        while (--i >= fixedCount) {
            Actor p = allPieces[i];
            if (p.occupies(nx, ny, passable, direction)) {
                collider = p;
                break;
            }
        }
        if (collider == null) {
            if (player.occupies(nx, ny, passable, direction))
                collider = player;
        }
        if (collider == null && hasGhost && ghost.occupies(nx, ny, passable, direction))
            collider = ghost;
        // Pushed pieces (13, 14) stop at any occupant. A kind-13 occupant can be pushed by
        // anything but the ghost or kinds 18 and up, a kind-14 occupant only by the player, and
        // the ghost never walks into the player.
        if (collider != null) {
            if (entityMode == 13 || entityMode == 14)
                return false;
            int colliderType = collider.kind;
            int state = collider.state;
            boolean colliderBusy = state == 3 || state == 15 || state == 16;
            switch (colliderType) {
            case 13:
                if (colliderBusy || entityMode >= 18 || entityMode == 16)
                    return false;
                return canEnter(nx, ny, 13, direction, passable);
            case 14:
                if (!isPlayerMode || colliderBusy)
                    return false;
                return canEnter(nx, ny, 14, direction, passable);
            case 15:
                if (entityMode == 16)
                    return false;
                break;
            }
        }
        return true;
    }

    /**
     * Shake only affects drawing: updateFrame turns these into a random horizontal offset for
     * shakeTimer frames.
     */
    public static void startShake(int timer, int amount) {
        shakeTimer = timer;
        shakeAmount = amount;
    }

    /**
     * Each frame runs the first pending item and ends there: the shake always advances, then the
     * flicker, a pan, the selected piece, a wait, and a queued command. Only when none of these
     * ends the frame do the pieces, the player and the ghost update, the camera follows, and the
     * status bars, restart check and timer run.
     */
    private static void updateFrame() {
        if (shakeTimer > 0) {
            --shakeTimer;
            if (shakeTimer == 0) {
                shakeOffset = 0;
            } else {
                // nextRandom gives 1 to 9, so the offset is -4 to 4 times the amount; with amount
                // 2 that is -8 to 8 px.
                shakeOffset = (nextRandom() - 5) * shakeAmount;
                SoundManager.onEvent(10, 200);
            }
        }
        if (flickerCountdown > 0) {
            --flickerCountdown;
            byte[] temp = tiles;
            tiles = tilesBackup;
            tilesBackup = temp;
            return;
        }
        if (targetViewX != -1) {
            stepView();
            return;
        }
        if (selectedPiece != null) {
            selectedPiece.update();
            return;
        }
        if (waitFrames > 0) {
            waitFrames--;
            return;
        }
        if (cmdDelay > 0) {
            cmdDelay--;
        }
        if (cmdCount >= 0 && cmdDelay == 0 && executeCommand())
            return;
        if (!paused) {
            // Kind 10 to 14 pieces update only when not idle (state 0), and small pieces only in
            // states 15 and 16; large and kind-9 pieces always update.
            int i = type11Count;
            while (--i >= 0) {
                Actor p = type11Pieces[i];
                if (p.state != 0)
                    p.update();
            }
            for (int j = largeCount; --j >= 0;) {
                largePieces[j].update();
            }
            for (int j = skullCount; --j >= 0;) {
                skullPieces[j].update();
            }
            for (int j = smallCount; --j >= 0;) {
                Actor p = smallPieces[j];
                int state = p.state;
                if (state == 15 || state == 16) {
                    p.update();
                }
            }
        }
        player.update();
        if (!paused) {
            if (hasGhost)
                ghost.update();
            if (playerMoved && hasGhost)
                moveGhost();
        }
        // The camera follows the player only while showPath is on (op 112 toggles it) and no pan
        // is running.
        if (showPath && targetViewX == -1) {
            clampView(player.pixelX - 56, player.pixelY - 56);
        }
        if (paused)
            return;
        // The hub level has no status bars, no restart on state 6 and no counter.
        if (levelNum == firstLevel)
            return;
        if (barTimer > 0) {
            --barTimer;
        } else if (barStep != 0) {
            barOffset += barStep;
            if (barOffset >= 49) {
                barTimer = 25;
                barStep = -7;
            } else if (barOffset == 0) {
                barStep = 0;
            }
        }
        // Player state 6 restarts the level through state 7, an end wipe followed by
        // initLevelState.
        if (player.state == 6) {
            changeState(7);
            return;
        }
        // levelTime rises once every 13 frames, and stops at 999 so it always fits three digits.
        if (tickCountdown > 0) {
            --tickCountdown;
            return;
        }
        tickCountdown = 12;
        if (levelTime < 999) {
            levelTime++;
            drawTimeCounter();
        }
    }

    /**
     * Covers the 3 by 3 block including the centre. applyPieceEffect replaces the centre first, so
     * the second pass no longer matches it.
     */
    public static void replaceAround(int x, int y, int oldTile, int newTile) {
        for (int nx = x - 1; nx <= x + 1; nx++) {
            for (int ny = y - 1; ny <= y + 1; ny++) {
                replaceTile(nx, ny, oldTile, newTile);
            }
        }
    }

    public static void replaceTile(int x, int y, int oldTile, int newTile) {
        if (getTile(x, y) == oldTile) {
            setTile(x, y, newTile);
        }
    }

    /**
     * The caller must keep the stack within its 5 slots. The bar image is redrawn at once.
     */
    public static void pushItem(int type) {
        itemStack[itemCount++] = type;
        drawItemBar();
    }

    /**
     * Kind 9 counts a collected item and refreshes the counter, kinds 6 to 8 set or clear the
     * control flags, and every other kind is pushed on the item stack. Kind 4 also changes its own
     * cell from 15 to 13 and neighbouring 15 tiles to 14. The piece is then removed from all
     * lists.
     */
    public static void applyPieceEffect(Actor p) {
        boolean keepItem = false;
        switch (p.kind) {
        case 9:
            collectedCount++;
            if (collectedCount < requiredCount)
                playSound(13, 1);
            refreshTopBar();
            break;
        case 6:
            ghostMode = true;
            break;
        case 7:
            reversedControls = true;
            break;
        case 8:
            ghostMode = false;
            reversedControls = false;
            break;
        case 4:
            keepItem = true;
            replaceTile(p.tileX, p.tileY, 15, 13);
            replaceAround(p.tileX, p.tileY, 15, 14);
            break;
        case 5:
            keepItem = true;
            break;
        default:
            keepItem = true;
            break;
        }
        if (keepItem) {
            pushItem(p.kind);
        }
        // The spawning piece's action becomes -1, which matches no case in applyPieceAction or
        // undoPieceAction, so it no longer acts on this piece.
        if (p.linkedItem != -1) {
            Actor linked = findPieceById(p.linkedItem);
            linked.arg = -1;
        }
        removePiece(p.slot);
    }

    /**
     * Rows above the map read as tile 59 and rows below as 35, so vertical moves at the edges need
     * no extra checks; callers keep x within 0 to levelWidth - 1.
     */
    public static int getTile(int x, int y) {
        if (y < 0) {
            return 59;
        } else if (y >= levelHeight) {
            return 35;
        }
        return tiles[x + levelWidth * y];
    }

    public static void setTile(int x, int y, int type) {
        int index = x + levelWidth * y;
        tiles[index] = (byte)type;
    }

    /**
     * The result is the passable flag given to startMove and occupies. Tile 57 is passable from
     * tile 9 or when elevated, 56 from 32 or 33 or when elevated, 58 only when elevated, and any
     * other tile only when the tile above it is 58.
     */
    public static boolean isPassable(int newTile, int oldTile, int aboveTile, boolean elevated) {
        switch (newTile) {
        case 57:
            return oldTile == 9 || elevated;
        case 56:
            return oldTile == 32 || oldTile == 33 || elevated;
        case 58:
            return elevated;
        }
        return aboveTile == 58;
    }

    /**
     * Removes the topmost matching entry and shifts the ones above it down. Example: stack [2,0,3]
     * with 0 removed becomes [2,3]. If nothing matches, the stack is unchanged but the bar is
     * still redrawn.
     */
    private static void removeItem(int type) {
        int i = itemCount;
        while (--i >= 0) {
            if (itemStack[i] != type) {
                continue;
            }
            itemCount--;
            while (i < itemCount) {
                itemStack[i] = itemStack[++i];
            }
            break;
        }
        drawItemBar();
    }

    /**
     * Values below the minimum become 0, which equals the minimum, since initLevelState sets both
     * minimums to 0.
     */
    private static void clampView(int x, int y) {
        viewX = x < minViewX ? 0 : x > maxViewX ? maxViewX : x;
        viewY = y < minViewY ? 0 : y > maxViewY ? maxViewY : y;
    }

    /**
     * Returns -1 on an empty stack, otherwise the newest entry.
     */
    public static int popItem() {
        int result = -1;
        if (itemCount > 0) {
            result = itemStack[--itemCount];
            drawItemBar();
        }
        return result;
    }

    public static boolean containsItem(int want) {
        int i = itemCount;
        while (--i >= 0) {
            if (itemStack[i] == want) {
                return true;
            }
        }
        return false;
    }

    /**
     * The delay is in milliseconds and counts from now.
     */
    private static void setTimer(int delay, int next) {
        nextState = next;
        timerDeadline = System.currentTimeMillis() + delay;
    }

    /**
     * Switches state and performs the entry step of states that need one. 3 builds the level name
     * and best-time pages, 5 opens a wipe (running the demo script on a new game), 7 and 8 form a
     * restart, 9 builds the result pages, and 10 returns to the hub after 3 seconds. Several cases
     * call changeState(77 or 88) and set nextState only afterwards, so the wipe or page fade hands
     * over to the right state.
     */
    private static void changeState(int newState) {
        System.gc();
        if (state != 12)
            previousState = state;
        state = newState;
        switch (state) {
        case 3:
            String text = "";
            // The hub and levels without a best time get an empty second page.
            if (levelNum > firstLevel) {
                int record = bestTimes[levelNum];
                if (record > 0) {
                    String[] placeholders = new String[] { "%time%" };
                    int[] values = new int[] { record };
                    text = formatText(menuStrings[27], placeholders, values);
                }
            }
            addPage(nameStrings[levelNum]);
            addPage(text);
            changeState(88);
            nextState = 4;
            break;
        case 5:
            showStartTransition();
            if (lastLevel == -1) {
                loadCommands(demoData, false);
                lastLevel = 0;
            }
            nextState = 6;
            break;
        case 7:
            showEndTransition();
            nextState = 8;
            break;
        case 8:
            initLevelState();
            showStartTransition();
            nextState = 6;
            break;
        case 9:
            addPage(nameStrings[levelNum]);
            addPage(menuStrings[24]);
            String[] placeholders = new String[] { "%time%" };
            int[] values = new int[] { levelTime };
            addPage(formatText(menuStrings[25], placeholders, values));
            if (newRecord) {
                addPage(" ");
                addPage(menuStrings[26]);
                int[] oldValues = new int[] { oldRecord };
                addPage(formatText(menuStrings[29], placeholders, oldValues));
            }
            changeState(88);
            nextState = 10;
            break;
        case 10:
            lastLevel = levelNum;
            levelNum = firstLevel;
            setTimer(3000, 3);
            break;
        }
        SoundManager.rewindAndClear();
        updateLabels();
        needsRepaint = true;
    }

    /**
     * Soft-key labels exist only in menus (state 2) and message boxes (state 66); every other
     * state clears both, so paint draws none.
     */
    private static void updateLabels() {
        leftLabel = null;
        rightLabel = null;
        switch (state) {
        case 2:
            leftLabel = menuStrings[2];
            if (menuType == 0) {
                rightLabel = menuStrings[11];
            } else if (menuType == 4) {
                // the language menu has no right label
            } else {
                rightLabel = menuStrings[4];
            }
            break;
        case 66:
            boolean hasChoice = (messageBox.getKeys() & 2) > 0;
            if (hasChoice) {
                rightLabel = menuStrings[15];
                leftLabel = menuStrings[16];
            } else if (menuId == 3) {
                rightLabel = menuStrings[17];
            } else {
                rightLabel = menuStrings[4];
            }
            break;
        }
    }

    /**
     * Clears the deadline after switching, so each timer fires only once.
     */
    private static void checkTimer() {
        if (System.currentTimeMillis() > timerDeadline) {
            changeState(nextState);
            timerDeadline = 0L;
        }
    }

    /**
     * Recursive 4-way fill that changes connected cells of type oldTile to newTile. It stops on
     * any other type and returns at once when newTile equals oldTile, which avoids endless
     * recursion.
     */
    private static void floodFill(int newTile, int x, int y, int oldTile) {
        int i = getTile(x, y);
        if (i == newTile || i != oldTile)
            return;
        setTile(x, y, newTile);
        floodFill(newTile, x - 1, y, oldTile);
        floodFill(newTile, x + 1, y, oldTile);
        floodFill(newTile, x, y - 1, oldTile);
        floodFill(newTile, x, y + 1, oldTile);
    }

    /**
     * Opens res.dat and reads the splash image. The stream stays open, because loadImages,
     * loadTileImages and loadUiImages read the following entries in this order.
     */
    private static void loadResources() {
        showProgress(5);
        try {
            if (dataStream == null) {
                openResource("/res.dat");
            }
            splash = readImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        showProgress(10);
        int barWidth = 108, barHeight = 6;
        progressBar = Image.createImage(barWidth, barHeight);
        showProgress(15);
        // Builds the progress bar image once, shading from red at the left to green at the right.
        drawGradientBar(progressBar.getGraphics(), barWidth, barHeight, 0, 0, 0xff0000, 0x00ff00);
        showProgress(20);
    }

    /**
     * Progress is measured out of 64; paint shows loadProgress * 108 >> 6 px of the bar. Example:
     * 32 shows 54 px, and 64 fills all 108.
     */
    private static void showProgress(int progress) {
        loadProgress = progress;
        instance.repaintNow();
    }

    /**
     * Reads an image count, the images, the intro frame table and the sounds; the first two images
     * are the title parts.
     */
    private static void loadImages() {
        try {
            showProgress(25);
            images = new Image[dataStream.readByte()];
            for (int i = 0; i < images.length; i++) {
                images[i] = readImage();
            }
            showProgress(30);
            frames = readByteTable();
            showProgress(35);
            titleTop = images[0];
            titleBottom = images[1];
            showProgress(40);
            SoundManager.loadSounds(dataStream);
            showProgress(45);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cuts a vertical strip of 16 px tiles into 64 separate images, tile i being drawn at y offset
     * -16 * i. Tiles in skipTiles are neither created nor drawn. The strip is released afterwards,
     * and the minimap, piece and stack-block images follow.
     */
    private static void loadTileImages() {
        try {
            showProgress(50);
            tileImages = new Image[64];
            // tiles listed in skipTiles get no image of their own
            int index = 64;
            while (--index >= 0) {
                boolean skip = false;
                int m = skipTiles.length;
                do {
                    if (--m < 0)
                        break;
                    if (skipTiles[m] != index)
                        continue;
                    skip = true;
                } while (!skip);
                if (!skip) {
                    tileImages[index] = Image.createImage(16, 16);
                }
            }
            showProgress(55);
            tileSource = readImage();
            index = 0;
            while (index < 64) {
                boolean skip = false;
                int m = skipTiles.length;
                do {
                    if (--m < 0)
                        break;
                    if (skipTiles[m] != index)
                        continue;
                    skip = true;
                } while (!skip);
                if (!skip) {
                    Graphics g = tileImages[index].getGraphics();
                    g.drawImage(tileSource, 0, -(index * 16), 20);
                }
                index++;
            }
            tileSource = null;
            System.gc();
            showProgress(60);
            playerMarker = readImage();
            tileAltImage = readImage();
            cellTiles = readImage();
            pieceSprite = readImage();
            showProgress(64);
            stackBlock = readImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    private static void loadUiImages() {
        try {
            // The read order must follow res.dat: two bar images, the right bar end, arrow, cursor
            // and arrow images, the demo script, the map block and the menu icon.
            Image img = readImage();
            // These are copied into mutable 47 by 10 images, because drawTimeCounter,
            // refreshTopBar and drawItemBar draw on them later.
            topBar = Image.createImage(47, 10);
            topBar.getGraphics().drawImage(img, 0, 0, 20);
            img = readImage();
            itemBar = Image.createImage(47, 10);
            itemBar.getGraphics().drawImage(img, 0, 0, 20);
            img = null;
            System.gc();
            itemBarRight = readImage();
            arrowLeft = readImage();
            cursorImage = readImage();
            arrowImage = readImage();
            demoData = readByteArray();
            dataBlock = readByteArray();
            menuIcon = readImage();
            closeStreams();
            // English menu text loads first; level names load only once a language is chosen in
            // handleMenuSelect, before any level is shown.
            lang = "en";
            menuStrings = readStringArray("/menu_" + lang + ".dat");
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            textRenderer = new TextRenderer(font, 0xffffff);
            bitmapFont = new BitmapFont("/font.font");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStreams();
        }
        System.gc();
    }

    /**
     * Draws the stack from the right edge leftward, oldest entry at the right. Each kind's 8 px
     * row is cut from the stackBlock strip at y -8 * kind. Example: two items are drawn at x 39
     * and 31.
     */
    private static void drawItemBar() {
        Graphics g = itemBar.getGraphics();
        g.setColor(0x3c0000);
        g.fillRect(0, 2, 47, 8);
        g.setClip(0, 2, 47, 8);
        int x = 47;
        for (int index = 0; index < itemCount; index++) {
            x -= 8;
            int i = itemStack[index] * 8;
            g.drawImage(stackBlock, x, 2 - i, 20);
        }
    }

    /**
     * Only records the key; the game thread acts on it in handleInput.
     */
    public void keyPressed(int keyCode) {
        SoundManager.pressKey(keyCode);
    }

    public void keyReleased(int keyCode) {
        SoundManager.releaseKey(keyCode);
    }

    /**
     * Does nothing while sound is switched off.
     */
    public static void playSound(int index, int numLoops) {
        if (soundEnabled) {
            SoundManager.playSound(index, numLoops);
        }
    }

    /**
     * serviceRepaints waits for paint to finish, so the game thread does not change state while a
     * frame is being drawn.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Advances through randomTable and wraps after 20 calls.
     */
    private static int nextRandom() {
        randomIndex++;
        if (randomIndex >= 20)
            randomIndex = 0;
        return randomTable[randomIndex];
    }

    /**
     * Draws the current state, then the soft-key labels in the bottom corners and a white line at
     * y 128 just below the 128 px play area. Anchor 20 is top-left, 36 bottom-left and 40
     * bottom-right in Graphics anchor terms.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, 128, 128);
        switch (state) {
        case 0:
            // The splash is drawn once and then freed; later repaints in state 0 only update the
            // progress bar.
            if (splash != null) {
                g.drawImage(splash, 0, 0, 20);
                splash = null;
                System.gc();
            }
            if (progressBar != null) {
                g.setColor(0xffffff);
                g.drawRect(8, 61, 112, 10);
                g.setClip(10, 63, loadProgress * 108 >> 6, 6);
                g.drawImage(progressBar, 10, 63, 20);
            }
            break;
        case 11:
            if (!finished) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setClip(0, 15, 128, 50);
                g.setColor(0x9d0606);
                g.fillRect(0, 15, 128, 50);
                for (int i = 1; i < frames[frameIndex].length; i += 3) {
                    g.drawImage(images[frames[frameIndex][i]], frames[frameIndex][i + 1], frames[frameIndex][i + 2], 20);
                }
            }
            break;
        case 2:
        case 12:
        case 66:
            // The framed panel background is drawn for the pause menu, for slides and for message
            // boxes; other menus fill the whole screen instead.
            if (state != 2 || menuType == 1) {
                g.setColor(0x3c0000);
                g.fillRect(0, slideOffset, 128, 128 - slideOffset);
                g.setColor(0xffffff);
                g.drawRect(1, slideOffset + 1, 125, 125 - slideOffset);
            }
            int offsetY = slideOffset;
            if (state == 2) {
                if (menuType != 1) {
                    g.setColor(0x3c0000);
                    g.fillRect(0, 0, 128, 128);
                }
                if (menuType == 0) {
                    g.setColor(0x9d0606);
                    g.fillRect(0, 15, 128, 50);
                    g.drawImage(titleTop, 63, 20, 17);
                    g.drawImage(titleBottom, 63, 20 + titleTop.getHeight(), 17);
                } else if (menuType == 3) {
                    messageBox.draw(g, 3, 1);
                } else if (menuType == 4) {
                    g.setColor(0x9d0606);
                    g.fillRect(0, 15, 128, 50);
                    g.drawImage(titleTop, 63, 20, 17);
                    g.drawImage(titleBottom, 63, 20 + titleTop.getHeight(), 17);
                }
                // Centres the menu and puts an arrow on each side of the selected item, 5 px out,
                // with anchor 3 centring each arrow on the item's middle.
                int mx = (128 - menu.width) >> 1;
                offsetY += 4;
                menu.draw(g, mx, offsetY);
                int index = menu.selected;
                int[] boundsRect = menu.itemRect(index);
                int labelY = offsetY + boundsRect[1] + (boundsRect[3] >> 1);
                int leftArrowX = mx + boundsRect[0] - 5;
                int rightArrowX = mx + boundsRect[0] + boundsRect[2] + 5;
                g.drawImage(arrowImage, leftArrowX, labelY, 3);
                g.drawImage(arrowImage, rightArrowX, labelY, 3);
            }
            if (state == 66) {
                offsetY += messageBox.compact == 0 ? 4 : 3;
                messageBox.draw(g, 3, offsetY);
                if (menuId == 4) {
                    drawMinimap(g);
                }
            }
            break;
        case 6:
        case 77:
            drawGame(g);
            break;
        case 88:
            g.setClip(0, 0, 128, 128);
            g.setColor(0x3c0000);
            g.fillRect(0, 0, 128, 128);
            int lineHeight = textRenderer.lineHeight + 2;
            // Centres all pages vertically, lineHeight + 2 px apart. charYOffsets is shared with
            // TextRenderer, so it is reset to null after the last page.
            int y = (128 - lineHeight * pageCount) >> 1;
            for (int index = 0; index < pageCount; index++) {
                TextRenderer.charYOffsets = pageFade[index];
                textRenderer.drawChars(g, pageText[index], 59, y, 1);
                y += lineHeight;
            }
            TextRenderer.charYOffsets = null;
            break;
        }
        g.setClip(0, 0, 128, 128);
        if (leftLabel != null) {
            int labelWidth = textRenderer.stringWidth(leftLabel) + 2;
            g.setColor(0x3c0000);
            g.fillRect(0, 120, labelWidth, 8);
            textRenderer.drawString(g, leftLabel, 1, 128, 36);
        }
        if (rightLabel != null) {
            int labelWidth = textRenderer.stringWidth(rightLabel) + 2;
            g.setColor(0x3c0000);
            g.fillRect(128 - labelWidth, 120, labelWidth, 8);
            textRenderer.drawString(g, rightLabel, 127, 128, 40);
        }
        g.setClip(0, 0, 128, 128 + 1);
        g.setColor(0xffffff);
        g.fillRect(0, 128, 128, 1);
        repaintCounter--;
        needsRepaint = false;
    }

    /**
     * Draws the shaken view, the grabbed cell, the lower tiles (up to 55), the pieces below the
     * top layer, the upper tiles (55 and up), the top-layer pieces, and then the skip cursor or
     * status bars and the wipe bars.
     */
    private void drawGame(Graphics g) {
        if (shakeOffset != 0) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.translate(shakeOffset, 0);
        }
        // The grabbed cell is drawn first with tile 50, the piece and playerMarker, clipped to its
        // 16 px square; both tile loops then skip that cell.
        if (grabbedPiece != null) {
            g.translate(-viewX, -viewY);
            g.setClip(grabX, grabY, 16, 16);
            g.drawImage(tileImages[50], grabX, grabY, 20);
            grabbedPiece.draw(g);
            g.setClip(grabX, grabY, 16, 16);
            g.drawImage(playerMarker, grabX, grabY, 20);
            g.translate(viewX, viewY);
        }
        int viewCX = viewX + 64;
        int viewCY = viewY + 64;
        // Eight tiles fit across 128 px, or nine when the view is not aligned to the grid.
        // Example: viewX 40 gives startX 2, drawOffsetX -8 and 9 columns. rowSkip moves the index
        // to the next row's first visible tile.
        int startX = viewX / 16;
        int startY = viewY / 16;
        int drawOffsetX = -(viewX % 16);
        int drawOffsetY = -(viewY % 16);
        int tileIndex = startX + levelWidth * startY;
        int tilesX = 8;
        int tilesY = 8;
        if (drawOffsetX < 0)
            tilesX++;
        if (drawOffsetY < 0)
            tilesY++;
        int totalTiles = tilesX * tilesY;
        int rowSkip = levelWidth - tilesX;
        // lower layer: tiles up to 55, then the pieces, then tiles from 55 up
        tileImages[55] = tileImages[0];
        g.setClip(0, 0, 128, 128);
        // limit counts the tiles left in the row; when it reaches 0 the index, x and y wrap to the
        // next row.
        for (int dy = drawOffsetY, dx = drawOffsetX, ti = tileIndex, count = 0, limit = tilesX - 1; count < totalTiles; ++count, --limit) {
            if (ti != grabTile) {
                int tile = tiles[ti];
                if (tile <= 55) {
                    g.drawImage(tileImages[tile], dx, dy, 20);
                }
            }
            dx += 16;
            ti++;
            if (limit == 0) {
                ti += rowSkip;
                dx = drawOffsetX;
                dy += 16;
                limit = tilesX;
            }
        }
        g.translate(-viewX, -viewY);
        int i = 0;
        Actor p;
        for (i = 0; i < pieceCount; i++) {
            p = allPieces[i];
            if (p != grabbedPiece && !p.onTop) {
                int distX = p.pixelX - viewCX;
                int distY = p.pixelY - viewCY;
                if (distX < 0)
                    distX = -distX;
                if (distY < 0)
                    distY = -distY;
                // Pieces farther than 160 px from the view centre, counted as x plus y distance,
                // are not drawn.
                if (distX + distY < 160) {
                    p.draw(g);
                }
            }
        }
        if (!player.onTop && player != grabbedPiece) {
            player.draw(g);
        }
        if (hasGhost && !ghost.onTop && ghost != grabbedPiece) {
            ghost.draw(g);
        }
        g.translate(viewX, viewY);
        g.setClip(0, 0, 128, 128);
        tileImages[55] = tileAltImage;
        int ti = tileIndex;
        int dx = drawOffsetX;
        int dy = drawOffsetY;
        int count = 0;
        int limit = tilesX - 1;
        while (count < totalTiles) {
            if (ti != grabTile) {
                int tile = tiles[ti];
                if (tile >= 55) {
                    g.drawImage(tileImages[tile], dx, dy, 20);
                }
            }
            dx += 16;
            ti++;
            if (limit == 0) {
                ti += rowSkip;
                dx = drawOffsetX;
                dy += 16;
                limit = tilesX;
            }
            count++;
            limit--;
        }
        g.translate(-viewX, -viewY);
        // Only spawned pieces (from fixedCount up) can be drawn above the upper tile layer.
        for (i = fixedCount; i < pieceCount;) {
            p = allPieces[i];
            if (p.onTop) {
                int distX = p.pixelX - viewCX;
                int distY = p.pixelY - viewCY;
                if (distX < 0)
                    distX = -distX;
                if (distY < 0)
                    distY = -distY;
                if (distX + distY < 160) {
                    p.draw(g);
                }
            }
            i++;
        }
        if (player.onTop) {
            player.draw(g);
        }
        if (hasGhost && ghost.onTop) {
            ghost.draw(g);
        }
        g.translate(viewX, viewY);
        g.setClip(0, 0, 128, 128);
        // The skip cursor sits in the bottom-right corner, moving to the left edge when the view
        // is at its right limit and to the top edge when it is at its bottom limit. The anchor
        // bits follow: 32 bottom, 16 top, 8 right, 4 left.
        if (cmdCount >= 0) {
            if (cmdVisible) {
                int cursorX = 124;
                int cursorY = 124;
                int anchor = 32;
                int mirrorAnchor = 8;
                if (viewX == maxViewX) {
                    cursorX = 4;
                    mirrorAnchor = 4;
                }
                if (viewY == maxViewY) {
                    cursorY = 4;
                    anchor = 16;
                }
                g.drawImage(cursorImage, cursorX, cursorY, anchor | mirrorAnchor);
            }
        } else if (barOffset > 0) {
            // At barOffset 49 the 47 px top bar reaches x 0, and the bottom bar ends 2 px past
            // the right edge.
            g.drawImage(topBar, barOffset - 49, 4, 20);
            g.drawImage(arrowLeft, barOffset - 2, 4, 20);
            g.drawImage(itemBar, 130 - barOffset, 114, 20);
            g.drawImage(itemBarRight, 128 - barOffset, 114, 20);
        }
        // Four bars reach in from the edges; at 64 each they meet and cover the screen.
        if (state == 77) {
            g.setColor(0x3c0000);
            g.fillRect(0, 0, 128, wipeHeight);
            g.fillRect(0, 0, wipeWidth, 128);
            g.fillRect(0, 128 - wipeHeight, 128, wipeHeight);
            g.fillRect(128 - wipeWidth, 0, wipeWidth, 128);
        }
    }

    /**
     * Draws one piece as a 6 px minimap cell, using row 6 * kind of pieceSprite. A kind-11 marker
     * that is reached uses row 120, or row 126 in the hub when its level has a best time. Kinds
     * outside 10 to 12 are drawn 3 px higher.
     */
    public static void drawPiece(Graphics g, Actor p) {
        int x = p.nextTileX;
        int y = p.nextTileY;
        if (x >= miniViewX && x < miniViewX + miniW && y >= miniViewY && y < miniViewY + miniH) {
            int row = p.kind * 6;
            int left = miniX + (x - miniViewX) * 6;
            int top = miniY + (y - miniViewY) * 6;
            if (p.kind == 11 && p.frameIndex <= collectedCount) {
                if (levelNum == firstLevel && bestTimes[p.heldItem] > 0) {
                    row = 126;
                } else {
                    row = 120;
                }
            }
            if (p.kind < 10 || p.kind > 12) {
                top -= 3;
            }
            g.setClip(0, miniY, 128, 128);
            g.clipRect(left, top, 6, 6);
            g.drawImage(pieceSprite, left, top - row, 20);
        }
    }

    /**
     * Shows up to 13 by 9 cells of 6 px around the player; a smaller map is centred in that frame.
     * Example: a width of 8 gives miniX 25 + (5 * 6 >> 1) = 40. The tiles are drawn in two passes
     * split at 56, with the pieces between them, as in drawGame.
     */
    private static void drawMinimap(Graphics g) {
        showMinimap = false;
        miniX = 25;
        miniY = 37;
        miniW = 13;
        miniH = 9;
        if (levelWidth < miniW) {
            miniX += (miniW - levelWidth) * 6 >> 1;
            miniW = levelWidth;
        }
        if (levelHeight < miniH) {
            miniY += (miniH - levelHeight) * 6 >> 1;
            miniH = levelHeight;
        }
        // Puts the player in column 6 and row 4 of the window, then clamps the window to the map.
        miniViewX = player.tileX - 6;
        miniViewY = player.tileY - 4;
        if (miniViewX < 0) {
            miniViewX = 0;
        } else if (miniViewX + miniW >= levelWidth) {
            miniViewX = levelWidth - miniW;
        }
        if (miniViewY < 0) {
            miniViewY = 0;
        } else if (miniViewY + miniH >= levelHeight) {
            miniViewY = levelHeight - miniH;
        }
        g.setColor(0xffffff);
        g.drawRect(miniX - 2, miniY - 2, miniW * 6 + 3, miniH * 6 + 3);
        int left = miniX;
        int columnsLeft = miniW;
        int cx = miniViewX;
        while (--columnsLeft >= 0) {
            int top = miniY;
            int rowsLeft = miniH;
            int cy = miniViewY;
            while (--rowsLeft >= 0) {
                int tile = tiles[cx + levelWidth * cy];
                if (tile < 56) {
                    g.setClip(left, top, 6, 6);
                    g.drawImage(cellTiles, left, top - tile * 6, 20);
                }
                top += 6;
                cy++;
            }
            left += 6;
            cx++;
        }
        int i = 0;
        Actor p;
        for (i = 0; i < pieceCount; i++) {
            p = allPieces[i];
            if (!p.onTop) {
                drawPiece(g, p);
            }
        }
        if (!player.onTop) {
            drawPiece(g, player);
        }
        if (hasGhost && !ghost.onTop) {
            drawPiece(g, ghost);
        }
        left = miniX;
        columnsLeft = miniW;
        cx = miniViewX;
        while (--columnsLeft >= 0) {
            int top = miniY;
            int rowsLeft = miniH;
            int cy = miniViewY;
            while (--rowsLeft >= 0) {
                int tile = tiles[cx + levelWidth * cy];
                if (tile >= 56) {
                    g.setClip(left, top, 6, 6);
                    g.drawImage(cellTiles, left, top - tile * 6, 20);
                }
                top += 6;
                cy++;
            }
            left += 6;
            cx++;
        }
        for (i = 0; i < pieceCount;) {
            p = allPieces[i];
            if (p.onTop) {
                drawPiece(g, p);
            }
            i++;
        }
        if (player.onTop) {
            drawPiece(g, player);
        }
        if (hasGhost && ghost.onTop) {
            drawPiece(g, ghost);
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Centres tile (x, y) on screen, shifted by offsetY, clamped to the view limits; stepView then
     * moves there speed px per frame.
     */
    public static void panTo(int x, int y, int speed, int offsetY) {
        int targetX = x * 16 - 56;
        int targetY = y * 16 - 56 + offsetY;
        targetViewX = targetX < minViewX ? 0 : targetX > maxViewX ? maxViewX : targetX;
        targetViewY = targetY < minViewY ? 0 : targetY > maxViewY ? maxViewY : targetY;
        viewSpeed = speed;
    }

    /**
     * Moves each axis toward the target by viewSpeed and snaps to it on overshoot. Example: viewX
     * 100, target 90 and speed 6 give 94, then 88 snapped to 90. When nothing had to move,
     * targetViewX becomes -1 to end the pan.
     */
    private static void stepView() {
        boolean arrived = true;
        if (targetViewX < viewX) {
            viewX -= viewSpeed;
            if (targetViewX > viewX)
                viewX = targetViewX;
            arrived = false;
        }
        if (targetViewX > viewX) {
            viewX += viewSpeed;
            if (targetViewX < viewX)
                viewX = targetViewX;
            arrived = false;
        }
        if (targetViewY < viewY) {
            viewY -= viewSpeed;
            if (targetViewY > viewY)
                viewY = targetViewY;
            arrived = false;
        }
        if (targetViewY > viewY) {
            viewY += viewSpeed;
            if (targetViewY < viewY)
                viewY = targetViewY;
            arrived = false;
        }
        if (arrived) {
            targetViewX = -1;
        }
    }

    /**
     * A tile counts as on screen when its top-left pixel lies between 8 px before the view and 120
     * px into it on both axes.
     */
    private static boolean isOnScreen(int x, int y) {
        x = x << 4;
        y = y << 4;
        return x >= viewX - 8 && x < viewX + 120 && y >= viewY - 8 && y < viewY + 120;
    }

    /**
     * Sounds from tiles off screen are skipped.
     */
    public static void playTileSound(int index, int x, int y) {
        if (isOnScreen(x, y) && soundEnabled) {
            SoundManager.playSound(index, 1);
        }
    }

    /**
     * Writes levelTime into the top bar image, padded to three digits. Example: 7 becomes "007".
     */
    private static void drawTimeCounter() {
        Graphics g = topBar.getGraphics();
        g.setColor(0x3c0000);
        g.fillRect(26, 1, 21, 8);
        String text = Integer.toString(levelTime);
        while (text.length() < 3) {
            text = '0' + text;
        }
        textRenderer.drawString(g, text, 26, 1, 0);
    }

    /**
     * Updates the remaining-item count (not in the hub), switches reached kind-11 markers to image
     * 0, or to 2 for completed levels in the hub, and opens the exit once everything is collected.
     */
    private static void refreshTopBar() {
        Graphics g = topBar.getGraphics();
        g.setColor(0x3c0000);
        g.fillRect(7, 1, 6, 8);
        if (levelNum > firstLevel) {
            String text = Integer.toString(requiredCount - collectedCount);
            textRenderer.drawString(g, text, 7, 1, 0);
        }
        int i = fixedCount;
        while (--i >= 0) {
            Actor piece = allPieces[i];
            if (piece.kind == 11 && piece.frameIndex <= collectedCount) {
                if (levelNum == firstLevel && bestTimes[piece.heldItem] > 0) {
                    piece.imageIndex = 2;
                } else {
                    piece.imageIndex = 0;
                }
            }
        }
        // everything collected: open the exit tile, panning to it when off screen
        if (requiredCount == collectedCount) {
            int index = tiles.length;
            index--;
            while (index >= 0 && tiles[index] != 54) {
                index--;
            }
            if (index > 0) {
                // Turns the map index back into a cell. Example: width 10 and index 37 give y 3
                // and x 7.
                int y = index / levelWidth;
                int x = index - levelWidth * y;
                if (isOnScreen(x, y)) {
                    setTile(x, y, 53);
                } else {
                    // An off-screen exit opens in a short script: pan to it, wait 10, set the tile
                    // to 53 through op 1, wait 10, and pan back to the player. cmdDelay 5 holds it
                    // back for five frames.
                    loadCommands(new byte[] { 6, 104, (byte)x, (byte)y, 0, 102, 10, 0, 53, 1, (byte)x, (byte)y, 0, 102, 10, 0, 6, 103, 0, 0 }, true);
                    cmdDelay = 5;
                }
            }
        }
    }

    /**
     * Opening wipe: the bars start closed at 64 and shrink until both sizes reach 0.
     */
    private static void showStartTransition() {
        wipeWidth = 64;
        wipeHeight = 64;
        wipeDir = -1;
        changeState(77);
    }

    private static void showEndTransition() {
        wipeWidth = 0;
        wipeHeight = 0;
        wipeDir = 1;
        changeState(77);
    }

    /**
     * Width changes by 3 and height by 2 per pass, so a wipe takes 32 passes either way, height
     * being the slower. Example: closing reaches width 66 after 22 passes but height 64 only after
     * 32.
     */
    private static boolean stepWipe() {
        wipeWidth += wipeDir * 3;
        wipeHeight += wipeDir * 2;
        if (wipeDir == 1) {
            return wipeWidth >= 64 && wipeHeight >= 64;
        } else {
            return wipeWidth <= 0 && wipeHeight <= 0;
        }
    }

    /**
     * Builds a menu of menuStrings entries. Type 0 is the main menu, offering its extra first item
     * only when a save exists or a level has been set up. Type 1 is the pause menu and slides in,
     * with two fewer items in the hub. Type 2 is the quit menu, 3 the new-game confirmation with
     * its message box, and 4 the language menu.
     */
    private static void showMenu(int type, int selected) {
        String title = null;
        int[] itemIds = null;
        boolean animate = false;
        switch (type) {
        case 0:
            if (!resumed && !hasSaveData) {
                itemIds = new int[] { 13 };
            } else {
                itemIds = new int[] { 17, 13 };
            }
            break;
        case 1:
            int audioItem = soundEnabled ? 5 : 6;
            if (levelNum == firstLevel) {
                itemIds = new int[] { audioItem, 14 };
            } else {
                itemIds = new int[] { 9, 10, audioItem, 14 };
            }
            animate = true;
            break;
        case 2:
            title = menuStrings[12];
            itemIds = new int[] { 14, 11 };
            break;
        case 3:
            itemIds = new int[] { 0, 1 };
            messageBox = new MessageBox(menuStrings[18], tileImages, 122, 128, textRenderer);
            break;
        case 4:
            itemIds = new int[] { 31, 34, 35 };
            break;
        }
        int size = itemIds.length;
        String[] titles = new String[size];
        int i = size;
        while (--i >= 0) {
            titles[i] = menuStrings[itemIds[i]];
        }
        menu = new Menu(title, titles, textRenderer, 1);
        menuType = type;
        int menuHeight = menu.height;
        // A menu 58 px or taller counts as 116 px, which puts its top at 128 - (116 + 12) = 0.
        // Example: a 30 px menu gets menuTargetY 86.
        if (menuHeight >= 58)
            menuHeight = 116;
        menuTargetY = 128 - (menuHeight + 12);
        if (animate) {
            slideOffset = 128;
            nextState = 2;
            changeState(12);
        } else {
            slideOffset = menuTargetY;
            changeState(2);
        }
        if (selected >= 0)
            menu.selected = selected;
    }

    /**
     * Opens a message panel. Type 0 shows the level hint, 1 the number of items still needed
     * (singular text for 1), 2 fills the hint's time placeholders, 3 and 5 show fixed texts, and 4
     * is empty and never shown, since paint draws the minimap for it.
     */
    private static void showInfoPanel(int type, boolean animate, int value) {
        String message = null;
        switch (type) {
        case 0:
            message = levelHint;
            break;
        case 3:
            message = menuStrings[21];
            break;
        case 1:
            String[] placeholders = new String[] { "%skulls%" };
            int[] values = new int[] { value };
            if (value == 1)
                message = formatText(menuStrings[22], placeholders, values);
            else
                message = formatText(menuStrings[23], placeholders, values);
            break;
        case 2:
            int totalSeconds = 0;
            int i = maxLevels;
            // Sums the best times of every level except index 0. Example: 3725 splits into 1 hour,
            // 2 minutes and 5 seconds.
            while (--i > 0) {
                totalSeconds += bestTimes[i];
            }
            int hours = totalSeconds / 3600;
            totalSeconds -= hours * 3600;
            int minutes = totalSeconds / 60;
            totalSeconds -= minutes * 60;
            String[] timePlaceholders = new String[] { "%hours%", "%minutes%", "%seconds%" };
            int[] timeValues = new int[] { hours, minutes, totalSeconds };
            message = formatText(levelHint, timePlaceholders, timeValues);
            break;
        case 4:
            message = "";
            break;
        case 5:
            message = menuStrings[30];
            break;
        }
        messageBox = new MessageBox(message, tileImages, 122, 116, textRenderer);
        menuId = type;
        if (type != 4) {
            messageBox.show();
        }
        int menuHeight = messageBox.width;
        if (menuHeight >= 58)
            menuHeight = 116;
        menuTargetY = 128 - (menuHeight + 12);
        if (animate) {
            slideOffset = 128;
            nextState = 66;
            changeState(12);
        } else {
            slideOffset = menuTargetY;
            changeState(66);
        }
    }

    /**
     * Acts on the selected item of the current menu; the item indices are realigned first, so each
     * case number means the same action whatever items were shown.
     */
    public void handleMenuSelect() {
        int selected = menu.selected;
        boolean saveNeeded = false;
        switch (menuType) {
        case 0:
            // With the extra first item, decrementing makes it -1 and keeps the other items at 0.
            if (resumed || hasSaveData)
                selected--;
            switch (selected) {
            case -1:
                if (resumed)
                    changeState(5);
                else {
                    levelNum = firstLevel;
                    changeState(3);
                }
                break;
            case 0:
                if (hasSaveData || resumed) {
                    showMenu(3, 1);
                } else {
                    resetProgress();
                    lastLevel = -1;
                    levelNum = firstLevel;
                    // Without a save, state is set to 3 directly before the warning panel opens,
                    // so closing the panel returns to state 3 through previousState and the new
                    // game starts.
                    if (noSave) {
                        state = 3;
                        showInfoPanel(3, false, 0);
                    } else
                        changeState(3);
                }
                break;
            }
            break;
        case 3:
            switch (selected) {
            case 0:
                resetProgress();
                lastLevel = -1;
                levelNum = firstLevel;
                changeState(3);
                break;
            case 1:
                showMenu(0, -1);
                break;
            }
            break;
        case 1:
            // The hub's pause menu lacks the first two items, so adding 2 maps its first item to
            // case 2.
            if (levelNum == firstLevel)
                selected += 2;
            switch (selected) {
            case 0:
                changeState(7);
                break;
            case 1:
                enterLevel(firstLevel);
                break;
            case 2:
                soundEnabled = !soundEnabled;
                if (!soundEnabled)
                    SoundManager.stopSound();
                saveNeeded = true;
                changeState(6);
                break;
            case 3:
                showMenu(0, -1);
                break;
            }
            break;
        case 4:
            String selectedLang = "";
            switch (selected) {
            case 0:
                selectedLang = "en";
                break;
            case 1:
                selectedLang = "de";
                break;
            case 2:
                selectedLang = "es";
                break;
            }
            try {
                // Choosing the current language reloads only the level names; another language
                // reloads the menu text as well.
                if (selectedLang.equals(lang.toLowerCase())) {
                    nameStrings = readStringArray("/names_" + lang + ".dat");
                } else {
                    lang = selectedLang;
                    menuStrings = readStringArray("/menu_" + lang + ".dat");
                    nameStrings = readStringArray("/names_" + lang + ".dat");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            showMenu(0, -1);
            break;
        case 2:
            switch (selected) {
            case 0:
                showMenu(0, -1);
                break;
            case 1:
                exitGame();
                break;
            }
        }
        if (saveNeeded) {
            saveProgress();
        }
    }

    /**
     * Takes the next pool slot and files it by kind. A stored type above 15 carries a facing,
     * decoded as in initLevelState. Kind 16 is the ghost and uses no pool slot. When the pool or
     * the kind's group is full, null is returned and the slot is given back.
     */
    private static Actor spawnPiece(int type, int x, int y) {
        if (pieceCount >= 50)
            return null;
        int r = 0;
        if (type > 15) {
            r = (type - 15) % 4;
            type = 15 + (type - 15 >> 2);
        }
        Actor p;
        if (type == 16) {
            ghost.spawnOfType(x, y, r, type);
            hasGhost = true;
            return ghost;
        } else
            p = allPieces[pieceCount++];
        // Kinds below 9 go to smallPieces; 9 to both smallPieces and skullPieces; 10..14 to
        // type11Pieces; the rest, 15 included, to largePieces.
        if (type < 9) {
            if (smallCount < 25)
                smallPieces[smallCount++] = p;
            else {
                pieceCount--;
                p = null;
            }
        } else if (type == 9) {
            if (smallCount < 25 && skullCount < 9) {
                smallPieces[smallCount++] = p;
                skullPieces[skullCount++] = p;
            } else {
                pieceCount--;
                p = null;
            }
        } else if (type <= 14) {
            if (type11Count < 50)
                type11Pieces[type11Count++] = p;
            else {
                pieceCount--;
                p = null;
            }
        } else {
            if (largeCount < 10)
                largePieces[largeCount++] = p;
            else {
                pieceCount--;
                p = null;
            }
        }
        if (p != null) {
            p.spawnOfType(x, y, r, type);
        }
        return p;
    }

    // moves the piece with the given id to the end of the list
    private static Actor removeFromList(int id, int count, Actor[] list) {
        int index = count;
        Actor p = null;
        while (--index >= 0) {
            p = list[index];
            if (p.slot == id) {
                break;
            }
        }
        if (index != --count) {
            p = list[index];
            list[index] = list[count];
            list[count] = p;
        }
        return p;
    }

    /**
     * Removes the piece from allPieces and from the group lists its kind was filed in by
     * spawnPiece.
     */
    public static void removePiece(int id) {
        if (id == -2) {
            hasGhost = false;
            return;
        }
        Actor p = removeFromList(id, pieceCount, allPieces);
        pieceCount--;
        int mode = p.kind;
        if (mode < 9) {
            removeFromList(id, smallCount, smallPieces);
            smallCount--;
        } else if (mode == 9) {
            removeFromList(id, smallCount, smallPieces);
            smallCount--;
            removeFromList(id, skullCount, skullPieces);
            skullCount--;
        } else if (mode <= 14) {
            removeFromList(id, type11Count, type11Pieces);
            type11Count--;
        } else {
            removeFromList(id, largeCount, largePieces);
            largeCount--;
        }
    }

    /**
     * Searches only the fixed pieces, by their current tile.
     */
    public static Actor pieceAt(int x, int y) {
        int index = fixedCount;
        while (--index >= 0) {
            Actor piece = allPieces[index];
            if (piece.tileX == x && piece.tileY == y)
                return piece;
        }
        return null;
    }

    /**
     * Searches every active piece by id, since removals reorder the pool.
     */
    private static Actor findPieceById(int id) {
        int index = pieceCount;
        while (--index >= 0) {
            Actor piece = allPieces[index];
            if (piece.slot == id)
                return piece;
        }
        return null;
    }

    /**
     * Searches only spawned pieces, by the tile they are heading to. A match in state 16 counts as
     * no piece.
     */
    private static Actor pieceAtTile(int x, int y) {
        int index = pieceCount;
        while (true) {
            --index;
            if (index < fixedCount)
                break;
            Actor piece = allPieces[index];
            if (piece.nextTileX == x && piece.nextTileY == y) {
                if (piece.state == 16)
                    return null;
                else
                    return piece;
            }
        }
        return null;
    }

    /**
     * Searches the fixed pieces for a kind whose heldItem equals param; null when none matches.
     */
    public static Actor findPieceByKind(int kind, int param) {
        int index = fixedCount;
        while (--index >= 0) {
            Actor piece = allPieces[index];
            if (piece.heldItem == param && piece.kind == kind)
                return piece;
        }
        return null;
    }

    /**
     * Replaces the first occurrence of each placeholder with its value. Example: "%time%s" with 42
     * gives "42s".
     */
    public static String formatText(String format, String[] placeholders, int[] values) {
        int length = placeholders.length;
        while (--length >= 0) {
            format = replacePlaceholder(format, placeholders[length], values[length]);
        }
        return format;
    }

    public static String replacePlaceholder(String format, String placeholder, int value) {
        int index = format.indexOf(placeholder);
        if (index > -1) {
            StringBuffer sb = new StringBuffer();
            sb.append(format.substring(0, index));
            sb.append(value);
            sb.append(format.substring(index + placeholder.length()));
            return sb.toString();
        } else {
            return format;
        }
    }

    /**
     * Reads the sound flag, total score, last level and then the best times from the last index
     * down, matching saveProgress. A missing or short record yields false.
     */
    private static boolean loadSave() {
        byte[] data = SoundManager.loadRecord(0);
        if (data == null)
            return false;
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream dataInput = new DataInputStream(input);
            soundEnabled = dataInput.readBoolean();
            totalScore = dataInput.readInt();
            lastLevel = dataInput.readInt();
            int index = maxLevels;
            while (--index >= 0) {
                bestTimes[index] = dataInput.readInt();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * In the hub the last level left is stored, elsewhere the current level. Returns false if
     * saving is disabled or fails.
     */
    private static boolean saveProgress() {
        if (noSave)
            return false;
        byte[] saveData = null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(output);
            dataOutput.writeBoolean(soundEnabled);
            dataOutput.writeInt(totalScore);
            if (levelNum == firstLevel)
                dataOutput.writeInt(lastLevel);
            else
                dataOutput.writeInt(levelNum);
            int index = maxLevels;
            while (--index >= 0) {
                dataOutput.writeInt(bestTimes[index]);
            }
            saveData = output.toByteArray();
            dataOutput.close();
            output.close();
        } catch (Exception e) {
            return false;
        }
        return SoundManager.saveRecord(0, saveData);
    }

    /**
     * Clears the score and every best time.
     */
    public static void resetProgress() {
        totalScore = 0;
        if (unlockAll) {
            totalScore = 223;
            return;
        }
        int i = maxLevels;
        while (--i >= 0) {
            bestTimes[i] = 0;
        }
    }

    /**
     * Does nothing while a thread is already set; after stop() a new thread is made.
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            stopRequested = false;
            thread.start();
        }
    }

    public void stop() {
        if (thread != null) {
            stopRequested = true;
            thread = null;
        }
    }

    /**
     * Hiding the canvas during play opens the pause menu.
     */
    public void hideNotify() {
        if (state == 6) {
            showMenu(1, -1);
        }
    }

    /**
     * Repaints the whole screen when the canvas is shown again.
     */
    public void showNotify() {
        needsRepaint = true;
        repaintCounter = 2;
    }

    /**
     * Fills one-pixel columns from the right edge to the left, column i taking colour i of the
     * interpolation.
     */
    public static void drawGradientBar(Graphics g, int width, int height, int x0, int y0, int startColor, int endColor) {
        int[][] gradient = interpolateColors(width, startColor, endColor);
        int x = x0 + (width - 1);
        int i = width;
        while (--i >= 0) {
            g.setColor(gradient[i][0], gradient[i][1], gradient[i][2]);
            g.fillRect(x, y0, 1, height);
            --x;
        }
    }

    // colour components are kept with 4 extra fraction bits
    private static int[][] interpolateColors(int steps, int firstColor, int lastColor) {
        int[][] colors = new int[steps][3];
        int currentR = (lastColor & 0xff0000) >> 12;
        int currentG = (lastColor & 0xff00) >> 4;
        int currentB = (lastColor & 0xff) << 4;
        int firstR = (firstColor & 0xff0000) >> 12;
        int firstG = (firstColor & 0xff00) >> 4;
        int firstB = (firstColor & 0xff) << 4;
        int stepR = (firstR - currentR) / (steps - 1);
        int stepG = (firstG - currentG) / (steps - 1);
        int stepB = (firstB - currentB) / (steps - 1);
        int i = steps;
        while (--i >= 0) {
            colors[i][0] = (currentR >> 4);
            colors[i][1] = (currentG >> 4);
            colors[i][2] = (currentB >> 4);
            currentR += stepR;
            currentG += stepG;
            currentB += stepB;
        }
        return colors;
    }

    /**
     * Closes any open stream first and keeps the new one in dataStream for the read helpers.
     */
    private static void openResource(String resource) {
        closeStreams();
        try {
            InputStream is = resource.getClass().getResourceAsStream(resource);
            System.gc();
            dataStream = new DataInputStream(is);
        } catch (Exception e) {
        }
    }

    /**
     * Each entry is a 4-byte length followed by that many bytes.
     */
    private static byte[] readByteArray() throws IOException {
        int size = 0;
        size = dataStream.readInt();
        byte[] data = new byte[size];
        dataStream.readFully(data);
        return data;
    }

    private static void skipRecords(int count) throws IOException {
        while (count > 0) {
            // skip may pass over fewer bytes than asked, so the record is read through instead.
            readByteArray();
            --count;
        }
    }

    /**
     * Images are stored as length-prefixed encoded data decoded by Image.createImage.
     */
    private static Image readImage() throws IOException {
        Image image;
        System.gc();
        byte[] data = readByteArray();
        image = Image.createImage(data, 0, data.length);
        return image;
    }

    /**
     * Reads a count and then that many UTF strings. It takes over dataStream and clears it, so no
     * other resource may be open through dataStream when it is called.
     */
    private static String[] readStringArray(String path) throws IOException {
        String[] result;
        InputStream input = path.getClass().getResourceAsStream(path);
        dataStream = new DataInputStream(input);
        int size = dataStream.readInt();
        result = new String[size];
        for (int index = 0; index < size; index++) {
            result[index] = dataStream.readUTF();
        }
        dataStream.close();
        dataStream = null;
        System.gc();
        return result;
    }

    /**
     * A byte count of rows, then for each row a length byte and that many bytes; a length of -1
     * gives a null row. Lengths are signed bytes, so a row holds at most 127 bytes.
     */
    private static byte[][] readByteTable() throws IOException {
        byte size = dataStream.readByte();
        byte[][] table = new byte[size][];
        int totalLength = 0;
        for (int i = 0; i < size; i++) {
            byte len = dataStream.readByte();
            if (len != -1) {
                totalLength += len;
                table[i] = new byte[len];
                dataStream.readFully(table[i], 0, len);
            } else {
                table[i] = null;
            }
        }
        return table;
    }

    /**
     * Errors on closing are ignored; both references are cleared only when closing succeeds.
     */
    private static void closeStreams() {
        try {
            if (dataStream != null)
                dataStream.close();
            if (stream != null)
                stream.close();
            dataStream = null;
            stream = null;
        } catch (Exception e) {
        }
    }

    // offsets for the directions up, right, down, left
    private static final byte[][] directions;
}
