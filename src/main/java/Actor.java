/*
 * Holds one movable piece on the puzzle grid and drives it tick by tick through a small state
 * machine kept in state. The spawn methods set the tile and pixel position, the start methods
 * choose a state, and update advances that state each tick, calling moveStep while a move is
 * underway. A move covers 16 pixels at 2 per tick. At countdown values 12, 8 and 0 the piece swaps
 * tiles, hides or shows itself, triggers anchor pieces and items through PuzzleCanvas, and on
 * arrival applies the effect of the tile it lands on. draw chooses a 16-pixel cell of a vertical
 * sprite strip from kind, state, facing and the animation counters.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Step animation table that setFacing picks from the parity of the facing. Shake (state 2) and
     * kind 15 moves step through it.
     */
    private byte[] currentFrames;
    /**
     * True only for kind 15, set in spawnOfType. It gates level completion, the ghost exchange,
     * item 4 tile swaps and small-piece effects in moveStep.
     */
    private boolean special;
    /**
     * Tile type at the destination, recorded when a move or fall starts. A fall copies it into
     * tileType on landing. moveStep tests it against 49, 50, 52 and 53, and may switch it from 49
     * to 50 partway through.
     */
    private int pendingType;
    /**
     * Pixels left in the current move or fall, starting at 16. moveStep takes 2 per tick, so it
     * hits 12, 8 and 0 exactly; a fall takes 8 per tick and lands after two ticks.
     */
    private int stepCountdown;
    /**
     * While this is positive, draw shifts the sprite 12 cells further. Shake counts it down to end
     * the shake, and moveStep counts it down once per step.
     */
    private int animCount = 0;
    /**
     * Set by setFacing and the start methods. State 0 sees it and calls resetState once, which
     * clears it.
     */
    private boolean animating = false;

    public int kind;
    public int state;
    /**
     * -1 means nothing is held; the ghost exchange in moveStep tests for exactly -1. For kind 11
     * pieces, a value above 0 is passed to enterLevel.
     */
    public int heldItem = -1;
    public int arg;
    /**
     * Reused per state as a frame cursor or an idle countdown. For a kind 10 piece, useTeleporter
     * reads arg as the mode, frameIndex as the destination x or lookup key, and timer as the
     * destination y.
     */
    public int frameIndex;
    public int timer;
    public int linkedItem;
    public int pixelX;
    public int pixelY;
    public int tileX;
    public int tileY;
    /**
     * Target tile of a move or fall; equal to tileX/tileY while at rest. occupies and the ghost
     * match in moveStep read it.
     */
    public int nextTileX;
    public int nextTileY;
    public int facing;
    public int tileType;
    /**
     * Layer the piece rests on. It takes the value of side when a move finishes, and occupies
     * compares it at rest.
     */
    public boolean elevated;
    public boolean side;
    public boolean onTop;
    /**
     * Cell offset that draw adds to the kind's base cell, or uses as an absolute cell in states 15
     * and 16.
     */
    public int imageIndex;
    public boolean visible;
    /**
     * Position passed to removePiece when this piece removes itself.
     */
    public int slot;

    /**
     * Base sprite cell for each kind, indexed by kind, so kind must stay between 0 and 19.
     */
    private static final byte[] spriteIndexes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 16, 18, 19, 20, 61, 72, 80, 88};
    /**
     * Blink frames paired index by index with blinkDurations, which gives the ticks each frame is
     * held; for example, frame 27 stays for 50 ticks before the cycle restarts at 24.
     */
    private static final byte[] blinkFrames = {24, 25, 26, 25, 26, 25, 26, 25, 27};
    private static final byte[] blinkDurations = {6, 2, 2, 2, 2, 2, 2, 2, 50};
    /**
     * Even facings use the six-entry table and odd facings the five-entry one.
     */
    private static final byte[] stepFramesEven = {2, 1, 0, 0, 1, 2};
    private static final byte[] stepFramesOdd = {2, 0, 0, 1, 2};
    /**
     * State 9 walks these frames. Frames above 29 also slide the sprite down 2 pixels per tick,
     * and reaching frame 30 plays sound 10.
     */
    private static final byte[] deathFrames = {27, 27, 27, 27, 27, 28, 29, 28, 29, 28, 29, 28, 29, 28, 29, 30, 31, 32, 33, 34};
    private static final byte[] exitFrames = {35, 35, 35, 35, 35, 35, 36, 36, 37, 37, 38, 38, 39, 39, 40, 40, 39, 39, 40, 40, 39, 39, 40, 40, 39, 39};
    private static final byte[] bounceFrames = {8, 9, 10, 8, 9, 10, 8, 9, 10, 8};
    /**
     * Pixel nudges applied with each bounce frame. Both columns sum to zero, so the bounce ends
     * where it started.
     */
    private static final byte[][] bounceOffsets = {new byte[]{0, 2}, new byte[]{2, 0}, new byte[]{0, -2}, new byte[]{0, -2}, new byte[]{-2, 0}, new byte[]{-2, 0}, new byte[]{0, 2}, new byte[]{0, 2}, new byte[]{2, 0}, new byte[]{0, -2}};
    private static final byte[] fadeFrames = {96, 97, 96, 97};
    /**
     * dx, dy per facing: 0 is up (y decreases), 1 is right, 2 is down and 3 is left.
     */
    private static final byte[][] directionOffsets = {new byte[]{0, -1}, new byte[]{1, 0}, new byte[]{0, 1}, new byte[]{-1, 0}};
    /**
     * These are compared with squared pixel distances in update, so contact means |dy| below 4 and
     * |dx| below 12.
     */
    public static int collisionSpanY = 16;
    public static int collisionSpanX = 144;

    public Actor(int slot) {
        this.slot = slot;
    }

    /**
     * The pixel position is tile times 16, and kinds other than 10, 11 and 12 are raised 8 pixels.
     * For example, tile (3,5) gives (48,64) for a raised kind. It relies on kind already being
     * set, and it leaves the piece at rest (state 0) and visible on the lower layer.
     */
    public void spawnAt(int x, int y, int direction) {
        this.tileX = x;
        this.nextTileX = x;
        this.tileY = y;
        this.nextTileY = y;
        this.tileType = PuzzleCanvas.getTile(x, y);
        this.facing = direction;
        this.pixelX = x * 16;
        this.pixelY = y * 16;
        if (this.kind != 10 && this.kind != 12 && this.kind != 11) {
            this.pixelY -= 8;
        }
        if (this.kind == 11 || this.kind >= 15) {
            this.imageIndex = 1;
        } else {
            this.imageIndex = 0;
        }
        setFacing(direction);
        this.state = 0;
        this.visible = true;
        this.elevated = false;
    }

    /**
     * Clears the per-piece counters before spawnAt, because spawnAt reads kind for the pixel
     * offset and the starting image.
     */
    public void spawnOfType(int x, int y, int direction, int kind) {
        this.kind = kind;
        this.special = kind == 15;
        this.timer = 0;
        this.frameIndex = 0;
        this.arg = 0;
        this.linkedItem = -1;
        this.heldItem = -1;
        spawnAt(x, y, direction);
    }

    /**
     * Enters state 3, in which update calls moveStep for 8 ticks. A pushed kind 15 piece gets
     * animCount 9, so draw uses the shifted sprite row for its first 9 steps, all but the final
     * step. onTop records whether either the start or the target layer is raised.
     */
    public void startMove(int direction, int type, boolean side, boolean pushed) {
        this.nextTileX = this.tileX + directionOffsets[direction][0];
        this.nextTileY = this.tileY + directionOffsets[direction][1];
        this.pendingType = type;
        this.side = side;
        this.onTop = this.elevated || side;
        this.state = 3;
        this.animating = true;
        this.stepCountdown = 16;
        this.animCount = (!pushed || this.kind != 15) ? 0 : 9;
        setFacing(direction);
    }

    /**
     * Shakes for 3 ticks in state 2, cycling currentFrames, then returns to rest. animCount also
     * makes draw use the shifted row during the shake.
     */
    public void startShake() {
        this.animating = true;
        this.animCount = 3;
        this.state = 2;
    }

    /**
     * Applies the first bounce frame at once. State 11 then advances one frame every 3 ticks,
     * about 30 ticks in all.
     */
    public void startBounce() {
        this.frameIndex = 0;
        this.timer = 3;
        this.imageIndex = bounceFrames[0];
        this.pixelX += bounceOffsets[0][0];
        this.pixelY += bounceOffsets[0][1];
        this.state = 11;
    }

    /**
     * Drops straight down one tile; type is the tile type below, which state 8 takes on when it
     * lands.
     */
    public void startFall(int type) {
        this.state = 8;
        this.pendingType = type;
        this.nextTileX = this.tileX;
        this.nextTileY = this.tileY + 1;
        this.stepCountdown = 16;
        this.facing = 2;
        this.imageIndex = 30;
    }

    /**
     * State 10 counts time ticks down. The piece is hidden while the ghost is bouncing.
     */
    public void startTeleport(int time) {
        PuzzleCanvas.playSound(1, 1);
        this.state = 10;
        this.facing = 2;
        this.timer = time;
        this.imageIndex = 35;
    }

    /**
     * frameIndex starts at -1 so that the first state 9 tick shows deathFrames[0].
     */
    public void startDisappear() {
        this.frameIndex = -1;
        this.state = 9;
    }

    /**
     * Does nothing in debug mode. Otherwise frameIndex -1 makes the first state 5 tick show
     * exitFrames[0].
     */
    public void startExit() {
        if (PuzzleCanvas.debugMode) {
            return;
        }
        PuzzleCanvas.playSound(0, 1);
        this.frameIndex = -1;
        this.state = 5;
    }

    /**
     * State 15 plays the fade frames and then returns the piece to rest.
     */
    public void startFadeOut() {
        PuzzleCanvas.playTileSound(2, this.tileX, this.tileY);
        this.frameIndex = 0;
        this.imageIndex = fadeFrames[0];
        this.state = 15;
    }

    /**
     * State 16 plays the fade frames and then removes the piece; kind 16 is removed without a
     * sound.
     */
    public void startRemove() {
        if (this.kind != 16) {
            PuzzleCanvas.playTileSound(3, this.tileX, this.tileY);
        }
        this.frameIndex = 0;
        this.imageIndex = fadeFrames[0];
        this.state = 16;
    }

    /**
     * The frame cursor restarts only when the facing actually changes, so re-setting the same
     * facing keeps the walk cycle in place.
     */
    public void setFacing(int direction) {
        if (this.facing != direction) {
            this.frameIndex = 0;
            this.facing = direction;
        }
        if ((direction & 1) == 0) {
            this.currentFrames = stepFramesEven;
        } else {
            this.currentFrames = stepFramesOdd;
        }
        this.animating = true;
    }

    /**
     * Wraps only once, so facing plus count must stay at 7 or below; for example, facing 3 turned
     * by 2 gives 5, then 1.
     */
    public void turnBy(int count) {
        this.facing += count;
        if (this.facing > 3) {
            this.facing -= 4;
        }
    }

    /**
     * For kind 15, frameIndex 100 is the idle countdown that state 0 spends before the blink
     * starts.
     */
    public void resetState() {
        this.state = 0;
        if (this.kind == 15) {
            this.imageIndex = 1;
        }
        if (this.kind == 15) {
            this.frameIndex = 100;
        }
        this.animCount = 0;
        this.animating = false;
    }

    /**
     * State 4 ends only when the timer reaches exactly zero after a decrement, so time should be
     * at least 1.
     */
    public void startWait(int time) {
        this.timer = time;
        this.state = 4;
    }

    public void update() {
        // Kinds above 16 check for contact with the player before their own state runs. When the
        // player is not yet in an exit or death state and is on the same layer, being within the
        // collision spans starts the player's exit.
        if (this.kind > 16) {
            Actor player = PuzzleCanvas.player;
            if (player.state < 5 && player.side == this.side) {
                int dy = this.pixelY - player.pixelY;
                if (dy * dy < collisionSpanY) {
                    int dx = this.pixelX - player.pixelX;
                    if (dx * dx < collisionSpanX) {
                        player.startExit();
                    }
                }
            }
        }
        switch (this.state) {
            case 0:
                if (this.animating) {
                    resetState();
                }
                // Kind 15 counts its idle frames down and then starts the blink loop (state 1),
                // which runs until another state is set.
                if (this.kind == 15) {
                    this.frameIndex--;
                    if (this.frameIndex >= 0) {
                        return;
                    }
                    this.frameIndex = 0;
                    this.imageIndex = blinkFrames[0];
                    this.timer = blinkDurations[0];
                    this.state = 1;
                    return;
                }
                // Kind 9 cycles images 0, 1, 2 and changes image every fourth idle tick.
                if (this.kind == 9) {
                    this.frameIndex--;
                    if (this.frameIndex >= 0) {
                        return;
                    }
                    this.imageIndex++;
                    if (this.imageIndex > 2) {
                        this.imageIndex = 0;
                    }
                    this.frameIndex = 3;
                    return;
                }
                // Kinds 17 and up keep walking forward. When blocked, kind 17 turns around, kind
                // 18 turns by three quarters and kind 19 by one quarter. Either way, the piece
                // waits one tick before trying again.
                if (this.kind >= 17) {
                    boolean moved = PuzzleCanvas.tryMove(this, this.facing);
                    if (moved) {
                        return;
                    }
                    int turn = 0;
                    switch (this.kind) {
                        case 17:
                            turn = 2;
                            break;
                        case 18:
                            turn = 3;
                            break;
                        case 19:
                            turn = 1;
                            break;
                    }
                    int direction = this.facing + turn;
                    if (direction > 3) {
                        direction -= 4;
                    }
                    // Kind 17 turns only if it can enter the reversed direction. Otherwise it
                    // keeps its facing and activates a kind 12 piece under it. Kinds 18 and 19
                    // always turn.
                    if (!(this.kind < 18 && !PuzzleCanvas.canEnter(this.tileX, this.tileY, this.kind, direction, this.elevated))) {
                        turnBy(turn);
                    } else {
                        Actor anchor = PuzzleCanvas.pieceAt(this.tileX, this.tileY);
                        if (anchor != null && anchor.kind == 12) {
                            anchor.activate();
                        }
                    }
                    this.timer = 1;
                    this.state = 4;
                    return;
                }
                return;
            case 1:
                if (this.timer > 0) {
                    this.timer--;
                    return;
                }
                this.frameIndex++;
                if (this.frameIndex >= blinkFrames.length) {
                    this.frameIndex = 0;
                }
                this.imageIndex = blinkFrames[this.frameIndex];
                this.timer = blinkDurations[this.frameIndex];
                return;
            case 2:
                this.animCount--;
                this.frameIndex++;
                if (this.frameIndex >= this.currentFrames.length) {
                    this.frameIndex = 0;
                }
                this.imageIndex = this.currentFrames[this.frameIndex];
                if (this.animCount == 0) {
                    this.state = 0;
                    return;
                }
                return;
            case 3:
                moveStep();
                return;
            case 4:
                this.timer--;
                if (this.timer == 0) {
                    this.state = 0;
                    return;
                }
                return;
            case 5:
                this.frameIndex++;
                // State 6 has no case, so the piece stays frozen after the exit frames until
                // another state is set.
                if (this.frameIndex == exitFrames.length) {
                    this.state = 6;
                    return;
                } else {
                    this.imageIndex = exitFrames[this.frameIndex];
                    return;
                }
            case 7:
                // After a teleport, timer holds the mode that useTeleporter stored. Modes 0 and 2
                // try to step downward; if that is blocked, the piece teleports again through the
                // kind 10 piece looked up by linkedItem. Mode 1 shows the piece again with a
                // fade-in.
                switch (this.timer) {
                    case 0:
                    case 2:
                        if (!PuzzleCanvas.tryMove(this, 2)) {
                            Actor target = PuzzleCanvas.findPieceByKind(10, this.linkedItem);
                            useTeleporter(target);
                            return;
                        } else {
                            PuzzleCanvas.playTileSound(8, this.tileX, this.tileY);
                            return;
                        }
                    case 1:
                        if (PuzzleCanvas.containsItem(4)) {
                            PuzzleCanvas.replaceTile(this.nextTileX, this.nextTileY, 15, 13);
                            PuzzleCanvas.replaceAround(this.nextTileX, this.nextTileY, 15, 14);
                        }
                        this.visible = true;
                        startFadeOut();
                        if (this.kind == 15) {
                            PuzzleCanvas.selectedPiece = this;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 8:
                // Two ticks of 8 pixels finish the fall. Landing on 21 starts the death sequence
                // at index 16, skipping the wobble frames, and landing on 35 to 48 falls again.
                this.pixelY += 8;
                this.stepCountdown -= 8;
                if (this.stepCountdown <= 0) {
                    this.tileType = this.pendingType;
                    this.tileX = this.nextTileX;
                    this.tileY = this.nextTileY;
                    if (this.tileType == 21) {
                        this.frameIndex = 15;
                        this.state = 9;
                        return;
                    } else if (this.tileType >= 35 && this.tileType <= 48) {
                        startFall(PuzzleCanvas.getTile(this.tileX, this.tileY + 1));
                        return;
                    } else {
                        resetState();
                        return;
                    }
                }
                return;
            case 9:
                this.frameIndex++;
                if (this.frameIndex == deathFrames.length) {
                    this.state = 6;
                    this.visible = false;
                    return;
                } else {
                    this.imageIndex = deathFrames[this.frameIndex];
                    if (this.imageIndex > 29) {
                        this.pixelY += 2;
                    }
                    if (this.imageIndex == 30) {
                        PuzzleCanvas.playSound(10, 1);
                        return;
                    }
                    return;
                }
            case 10:
                // Hidden while the ghost is bouncing (state 11).
                this.visible = PuzzleCanvas.ghost.state != 11;
                this.timer--;
                if (this.timer == 0) {
                    this.state = 0;
                    resetState();
                    return;
                }
                return;
            case 11:
                this.timer--;
                if (this.timer == 0) {
                    this.frameIndex++;
                    // After the tenth bounce frame the piece returns to rest and moveGhost runs.
                    // The timer reset below keeps a later bounce on its 3-tick pace.
                    if (this.frameIndex >= bounceFrames.length) {
                        this.imageIndex = 0;
                        this.state = 0;
                        PuzzleCanvas.moveGhost();
                    } else {
                        this.imageIndex = bounceFrames[this.frameIndex];
                        this.pixelX += bounceOffsets[this.frameIndex][0];
                        this.pixelY += bounceOffsets[this.frameIndex][1];
                    }
                    this.timer = 3;
                    return;
                }
                return;
            case 15:
            case 16:
                this.frameIndex++;
                if (this.frameIndex < fadeFrames.length) {
                    this.imageIndex = fadeFrames[this.frameIndex];
                    return;
                }
                // Fade-out (15) ends at rest with image 0; removal (16) deletes the piece. Either
                // way, a selection pointing at this piece is cleared.
                if (this.state == 15) {
                    this.state = 0;
                    this.imageIndex = 0;
                    this.frameIndex = 0;
                } else {
                    PuzzleCanvas.removePiece(this.slot);
                }
                if (this == PuzzleCanvas.selectedPiece) {
                    PuzzleCanvas.selectedPiece = null;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Answers whether this piece blocks (x, y) for a mover heading in direction on the given side.
     * At rest, only its own tile counts, matched against elevated. While moving, a head-on approach
     * sees both tiles, a mover following the same way sees none, and a perpendicular approach sees
     * both the tile left and the tile entered.
     */
    public boolean occupies(int x, int y, boolean side, int direction) {
        // Opposite of direction, for example 3 gives 5, which wraps to 1.
        int reversed = direction + 2;
        if (reversed > 3) {
            reversed -= 4;
        }
        if (this.state != 3) {
            return this.tileX == x && this.tileY == y && side == this.elevated;
        }
        if (side == this.side) {
            if (this.facing == reversed) {
                if (this.nextTileX == x && this.nextTileY == y) {
                    return true;
                }
                if (this.tileX == x && this.tileY == y) {
                    return true;
                }
                return false;
            } else if (this.facing == direction) {
                return false;
            } else {
                // Perpendicular approach: for a piece moving right from (2,5) to (3,5), both (2,5)
                // and (3,5) count through the nextTileY match.
                if (x == this.nextTileX) {
                    if (y == this.tileY || y == this.nextTileY) {
                        return true;
                    }
                } else if (y == this.nextTileY && (x == this.tileX || x == this.nextTileX)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * source is a kind 10 piece. Modes 0 and 2 jump to another kind 10 piece, found by the
     * source's frameIndex, and mark the tile as 49. Mode 1 jumps to the coordinates held in the
     * source's frameIndex and timer. Kind 15 pans the view in modes 0 and 1 only. spawnAt resets
     * state to 0, so state 7 is set last, and timer keeps the mode for update to read.
     */
    private void useTeleporter(Actor source) {
        PuzzleCanvas.playTileSound(7, this.tileX, this.tileY);
        int mode = source.arg;
        int destX = source.frameIndex;
        int destY = source.timer;
        this.linkedItem = source.heldItem;
        this.timer = mode;
        switch (mode) {
            case 0:
            case 2:
                Actor piece = PuzzleCanvas.findPieceByKind(10, destX);
                spawnAt(piece.tileX, piece.tileY, 2);
                this.tileType = 49;
                this.linkedItem = piece.heldItem;
                if (this.kind == 15 && mode == 0) {
                    PuzzleCanvas.panTo(piece.tileX, piece.tileY, 8, -8);
                    break;
                }
                break;
            case 1:
                spawnAt(destX, destY, 2);
                this.tileType = PuzzleCanvas.getTile(destX, destY);
                if (this.kind == 15) {
                    PuzzleCanvas.panTo(destX, destY, 8, -8);
                    break;
                }
                break;
        }
        this.visible = false;
        this.state = 7;
    }

    /**
     * Advances 2 pixels per tick. Kinds 16 and up flip imageIndex every second tick, and kind 15
     * steps through currentFrames each tick.
     */
    private void moveStep() {
        this.pixelX += directionOffsets[this.facing][0] * 2;
        this.pixelY += directionOffsets[this.facing][1] * 2;
        if (this.animCount > 0) {
            this.animCount--;
        }
        this.stepCountdown -= 2;
        if (this.kind >= 16) {
            this.frameIndex = 1 - this.frameIndex;
            if (this.frameIndex == 0) {
                this.imageIndex = 1 - this.imageIndex;
            }
        } else if (this.kind == 15) {
            this.frameIndex++;
            if (this.frameIndex >= this.currentFrames.length) {
                this.frameIndex = 0;
            }
            this.imageIndex = this.currentFrames[this.frameIndex];
        }
        // On arrival the move is committed first so that the anchor and tile checks see the new
        // tile. A kind 10 anchor teleports the piece and a kind 11 anchor ends the step; both
        // return before any tile effect. A kind 12 anchor is activated and the tile effects still
        // run.
        if (this.stepCountdown == 0) {
            this.elevated = this.side;
            this.tileX = this.nextTileX;
            this.tileY = this.nextTileY;
            this.tileType = PuzzleCanvas.getTile(this.tileX, this.tileY);
            this.state = 0;
            Actor anchor = PuzzleCanvas.pieceAt(this.tileX, this.tileY);
            if (anchor != null) {
                int anchorKind = anchor.kind;
                if (anchorKind == 12) {
                    anchor.activate();
                } else if (anchorKind == 10) {
                    useTeleporter(anchor);
                    return;
                } else if (anchorKind == 11) {
                    if (anchor.heldItem > 0) {
                        PuzzleCanvas.enterLevel(anchor.heldItem);
                        return;
                    }
                    return;
                }
            }
            switch (this.tileType) {
                case 21:
                    // Kinds 13 and 14 are consumed here: the tile becomes 17 and the screen
                    // shakes.
                    if (this.kind == 13 || this.kind == 14) {
                        PuzzleCanvas.setTile(this.tileX, this.tileY, 17);
                        PuzzleCanvas.removePiece(this.slot);
                        SoundManager.onEvent(50, 100);
                        PuzzleCanvas.startShake(3, 1);
                        break;
                    }
                    break;
                case 52:
                    // Tile 52 pushes the piece on in its current facing.
                    PuzzleCanvas.moveAndPush(this, this.facing);
                    break;
                case 53:
                    // Tile 53 removes any piece except the special one, which completes the level
                    // instead.
                    if (!this.special) {
                        PuzzleCanvas.removePiece(this.slot);
                        break;
                    } else {
                        PuzzleCanvas.completeLevel();
                        return;
                    }
                case 59:
                    // On tile 59 the piece keeps moving only if the tile above it is also 59.
                    if (PuzzleCanvas.getTile(this.tileX, this.tileY - 1) == 59) {
                        PuzzleCanvas.tryMove(this, this.facing);
                        break;
                    }
                    break;
            }
            // Only the special piece (kind 15) interacts with the ghost here. When the ghost holds
            // nothing, the top stack entry is popped and given to the ghost. Otherwise the held
            // item is pushed and the ghost is removed. Item 4 also swaps tiles 13/15 and 14/15
            // around this tile.
            if (this.special) {
                if (PuzzleCanvas.hasGhost) {
                    Actor ghost = PuzzleCanvas.ghost;
                    if (this.tileX == ghost.nextTileX && this.tileY == ghost.nextTileY && this.elevated == ghost.side) {
                        int item = ghost.heldItem;
                        if (item == -1) {
                            int undone = PuzzleCanvas.popItem();
                            if (undone != -1) {
                                if (undone == 4) {
                                    PuzzleCanvas.replaceTile(this.tileX, this.tileY, 13, 15);
                                    PuzzleCanvas.replaceAround(this.tileX, this.tileY, 14, 15);
                                }
                                ghost.startBounce();
                                ghost.heldItem = undone;
                                startTeleport(60);
                            }
                        } else {
                            PuzzleCanvas.pushItem(item);
                            if (item == 4) {
                                PuzzleCanvas.replaceTile(this.tileX, this.tileY, 15, 13);
                                PuzzleCanvas.replaceAround(this.tileX, this.tileY, 15, 14);
                            }
                            ghost.startRemove();
                            PuzzleCanvas.playSound(4, 1);
                        }
                    }
                }
                // After any ghost exchange, tiles 35 to 48 start a fall, 21 a death and 2 an exit
                // unless the stack holds 5. In ghost mode the piece keeps moving.
                if (this.tileType >= 35 && this.tileType <= 48) {
                    startFall(PuzzleCanvas.getTile(this.tileX, this.tileY + 1));
                } else if (this.tileType == 21) {
                    startDisappear();
                } else if (this.tileType == 2) {
                    if (!PuzzleCanvas.containsItem(5)) {
                        startExit();
                    }
                } else if (PuzzleCanvas.ghostMode) {
                    PuzzleCanvas.tryMove(this, this.facing);
                }
            }
        } else if (this.stepCountdown == 8) {
            Actor anchor = PuzzleCanvas.pieceAt(this.tileX, this.tileY);
            Actor nextAnchor = PuzzleCanvas.pieceAt(this.nextTileX, this.nextTileY);
            switch (this.tileType) {
                case 19:
                    if (this.special) {
                        PuzzleCanvas.setTile(this.tileX, this.tileY, 20);
                        break;
                    }
                    break;
                case 20:
                    if (this.special) {
                        PuzzleCanvas.setTile(this.tileX, this.tileY, 21);
                        break;
                    }
                    break;
                case 49:
                case 50:
                    if (anchor == null || anchor.kind != 10) {
                        PuzzleCanvas.releasePiece(this);
                        break;
                    } else {
                        this.visible = true;
                        break;
                    }
                case 52:
                    this.visible = true;
                    break;
            }
            // Entering a 50 tile grabs the piece unless a kind 10 piece is there, in which case it
            // is hidden. Entering 52 or 53 also hides it.
            if (this.pendingType == 50) {
                if (nextAnchor == null || nextAnchor.kind != 10) {
                    PuzzleCanvas.grabPiece(this);
                } else {
                    this.visible = false;
                }
            } else if (this.pendingType == 53 || this.pendingType == 52) {
                this.visible = false;
            }
            // The item 4 tile swap follows the special piece: the tiles it leaves are restored and
            // the tiles it enters are swapped. smallPieces is scanned from the last entry back,
            // and only the first match on the next tile takes effect.
            if (this.special) {
                if (PuzzleCanvas.containsItem(4)) {
                    PuzzleCanvas.replaceTile(this.tileX, this.tileY, 13, 15);
                    PuzzleCanvas.replaceAround(this.tileX, this.tileY, 14, 15);
                    PuzzleCanvas.replaceTile(this.nextTileX, this.nextTileY, 15, 13);
                    PuzzleCanvas.replaceAround(this.nextTileX, this.nextTileY, 15, 14);
                }
                Actor[] pieces = PuzzleCanvas.smallPieces;
                int index = PuzzleCanvas.smallCount;
                while (true) {
                    index--;
                    if (index < 0) {
                        break;
                    }
                    Actor piece = pieces[index];
                    if (piece.tileX == this.nextTileX && piece.tileY == this.nextTileY) {
                        PuzzleCanvas.applyPieceEffect(piece);
                        break;
                    }
                }
            }
            // A kind 12 piece is deactivated as this piece steps off it.
            if (anchor != null && anchor.kind == 12) {
                anchor.deactivate();
            }
        } else if (this.stepCountdown == 12 && this.pendingType == 49) {
            PuzzleCanvas.setTile(this.nextTileX, this.nextTileY, 50);
            this.pendingType = 50;
            Actor nextAnchor = PuzzleCanvas.pieceAt(this.nextTileX, this.nextTileY);
            if (nextAnchor != null && nextAnchor.kind == 11) {
                nextAnchor.visible = false;
                PuzzleCanvas.playSound(9, 1);
            }
        }
    }

    /**
     * Moves from rest (0) to 12 and from 13 to 14. Any other state is ignored, so a repeat
     * activation is not queued twice.
     */
    public void activate() {
        if (this.state == 0 || this.state == 13) {
            this.imageIndex = 1;
            if (this.state == 0) {
                this.state = 12;
            } else if (this.state == 13) {
                this.state = 14;
            }
            PuzzleCanvas.queuePieceMove(this);
        }
    }

    /**
     * Leaves 12 or 14 for 13 only when arg is between 0 and 63.
     */
    public void deactivate() {
        if ((this.state == 12 || this.state == 14) && this.arg <= 63 && this.arg >= 0) {
            this.imageIndex = 0;
            this.state = 13;
            PuzzleCanvas.undoPieceAction(this);
        }
    }

    /**
     * Cell = base cell of the kind + imageIndex. In states 0, 2, 3 and 4 this adds 2 per facing
     * for kinds 16 and up or 3 per facing for kind 15, plus 12 while animCount is positive. For
     * example, kind 15, facing 1, image 2 and animCount 0 gives 20+2+3 = 25. The strip is drawn
     * 25*16 pixels higher under a 16-pixel clip, so only that cell shows.
     */
    public void draw(Graphics g) {
        if (!this.visible) {
            return;
        }
        int index = this.imageIndex;
        if (this.state < 15) {
            index += spriteIndexes[this.kind];
            if (this.state < 5 && this.state != 1) {
                if (this.kind >= 16) {
                    index += this.facing << 1;
                } else if (this.kind == 15) {
                    index += this.facing * 3;
                }
                if (this.animCount > 0) {
                    index += 12;
                }
            }
        }
        int offset = index * 16;
        g.setClip(this.pixelX, this.pixelY, 16, 16);
        g.drawImage(PuzzleCanvas.menuIcon, this.pixelX, this.pixelY - offset, 20);
    }
}
