/*
 * Models a rotating puzzle board, its cells and the pieces on them with one class whose fields
 * change meaning by role. A board loads its geometry and per-cell route tables from a stream,
 * turns in column steps that updateTimer plays out, and paints its frame art, cell icons and a
 * position ring. Cells are created by the board with the board as owner and their index as state.
 * They find linked neighbours through the route tables, grow colour groups with markThreat and
 * propagateMark, and pass pieces to lower cells with findContinuation, tryAssign and detach.
 * Pieces sit on a cell through contTarget, slide between cells over 200 ms and step through
 * animation states in stepState; several queries move a board's column, lane and row for a moment
 * and put them back afterwards.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Unit {
    private static int[] arrowFrames;
    private static int[] arrowFlips;
    /**
     * Per board frame and column, the offsets that paintLane adds to the board's screenY and kind;
     * yOffsets below is the y counterpart.
     */
    public static int[][] xOffsets;
    /**
     * Flip state for each ring position; paint indexes it with the same index as spriteIds.
     */
    public static int[] ringFlips;
    public static int[][] yOffsets;
    /**
     * Ring sprite ids per position, drawn at spriteX and spriteY relative to the board; the moving
     * indicator uses the id at its position shifted by 7, with offsetXs and offsetYs.
     */
    public static int[] spriteIds;
    public static int[] tileFlips;
    /**
     * Single-tile art for spawnMode 1 boards, indexed by slot together with tileFlips; tile 95 is
     * swapped for 96 while the board is idle.
     */
    public static int[] tileIds;
    /**
     * Indicator offsets per ring position, paired with offsetYs and used only in the ring branch
     * of paint.
     */
    public static int[] offsetXs;
    public static int[] offsetYs;
    public static int[] spriteX;
    public static int[] spriteY;
    /**
     * Inputs of paintLane: baseSprites and baseFlipXor are indexed by frame, the flip and anchor
     * arrays by column.
     */
    public static int[] baseFlip1;
    public static int[] baseFlip2;
    public static int[] baseAnchor1;
    public static int[] baseAnchor2;
    public static int[] baseSprites;
    public static int[] baseFlipXor;
    /**
     * Two-sprite layouts for paintSprites, all indexed by [frame][column]; each sprite is drawn
     * twice, once with the 1 set and once with the 2 set of flip, offset and anchor.
     */
    public static int[][] spriteAIds;
    public static int[][] spriteBIds;
    public static int[][] spriteAX1;
    public static int[][] spriteAX2;
    public static int[][] spriteAY1;
    public static int[][] spriteAY2;
    public static int[][] spriteAAnchor1;
    public static int[][] spriteAAnchor2;
    public static int[][] spriteBAnchor2;
    public static int[][] spriteFlip1;
    public static int[][] spriteFlip2;
    public static int[][] spriteBX1;
    public static int[][] spriteBX2;
    public static int[][] spriteBY1;
    public static int[][] spriteBY2;
    public static int[][] spriteBAnchor1;
    /**
     * Stage number per level and sub-level, read in mode 0; isCellInPlay adds 1 to pick a
     * cellInPlay column, and paint and paintSprites branch on it.
     */
    public static int[][] levelStages;
    /**
     * Time a slide began, from BoardScreen.currentTime or from the caller of beginSlideAt.
     */
    private long startTime;
    /**
     * Displayed ring offset in column steps; while idle, paint moves it towards stepCount times
     * columns per row, and startTurn reduces it modulo one full cycle.
     */
    private int scrollOffset;
    /**
     * Signed column steps left in the current turn; updateTimer moves it one step towards 0 per
     * call, and the predict methods look ahead only while its size is 1.
     */
    private int moveSteps;
    /**
     * Per cell, the indices of linked cells; routeOrders and routeRows hold the high and low
     * nibble of each entry's order byte. Order 0 links always, and order 1 links in
     * getActiveLinked only when its row matches predictRow.
     */
    private int[][] routeTable;
    public int[][] routeOrders;
    private int[][] routeRows;
    /**
     * Indexed [column][cell kind][lane] and sized in loadFromStream by position, screenX and
     * phaseCount.
     */
    public int[][][] cellYOffsets;
    public int[][][] cellXOffsets;
    public boolean[][] cellInPlay;
    /**
     * On a cell, the piece placed on it; placePiece and removePiece keep position in step with
     * this field.
     */
    public Unit piece;
    /**
     * A board's cells, indexed by each cell's state value, built in loadFromStream with the board
     * as owner.
     */
    public Unit[] units;
    /**
     * Set by the BoardScreen constructors; cells built with Unit(Unit, int) leave it null, and
     * getGame reaches the game through owner instead.
     */
    public BoardScreen world;
    /**
     * On a piece, the cell a slide starts from; on a cell, the cell that claimed it in tryAssign.
     */
    public Unit prevTarget;
    /**
     * On a piece, the cell it sits on or slides to; on a cell, the next cell chosen by
     * findContinuation, or null.
     */
    public Unit contTarget;
    /**
     * On a cell, its board; on a piece, a cell picked by findContinuation or previewStep; on a
     * board, a second board that startTurn and startRoute drive and collectAt queries.
     */
    public Unit owner;
    /**
     * Rows each lane is split into; columns per row is position divided by this with integer
     * division.
     */
    public int rowsPerPhase;
    /**
     * On a board, the number of lanes; on a cell, 1 enables the drawEffects overlay; on a kind-4
     * piece, a counter saved and loaded with it and shown by paintState.
     */
    public int phaseCount;
    /**
     * On a board, the number of columns; on a cell, -1 when empty, 0 once placePiece runs, and 1,
     * 2 or 3 as set by findContinuation and tryAssign; on a piece, the colour markLinked parks for
     * state 8.
     */
    public int position;
    /**
     * On a piece, milliseconds into the current slide; on a board, the timestamp described at
     * updateTimer.
     */
    public long elapsed;
    /**
     * On a piece, 1 while sliding and 2 once findContinuation gives it an onward cell; on a board,
     * the direction saved by applyState for restoreStep.
     */
    public int moveMode;
    /**
     * Lane of a board or cell; for pieces of kinds 1, 2 and 8, paintState advances it as an
     * animation counter and attach and stepState reset it.
     */
    public int laneIndex;
    /**
     * Column, lane and row saved by applyState before a preview, read back by restoreStep.
     */
    public int savedLane;
    public int column;
    public int savedColumn;
    public int row;
    public int savedRow;
    /**
     * On a cell, set by markThreat while the cell belongs to the group being counted; on a piece,
     * it enables the arrow to its owner and the cell-code changes in previewStep.
     */
    public boolean marked;
    /**
     * When set on a cell's piece, findContinuation skips candidates that the cell reaches by an
     * order-1 route.
     */
    public boolean flag;
    /**
     * On a board, pending turn in phase units, signed; on a piece, its colour and sprite frame; on
     * a cell, an effect level from 0 to 2.
     */
    public int stepCount;
    /**
     * On a board, the y that getY and painting add offsets to; on a cell, the middle index of the
     * offset tables, with -1 and -2 as special values; on a piece, its type.
     */
    public int kind;
    /**
     * On a board, 0 when idle and 2 while turning; on a cell, its index in units, which every
     * route lookup keys on; on a piece, the animation state stepState advances.
     */
    public int state;
    /**
     * On a board, 1 for forward and 2 for backward turns; on a piece, 1 once propagateMark or
     * collectReachable queues it, 0 when markThreat clears it, and save skips pieces at 2.
     */
    public int direction;
    /**
     * On a board, false pins the ring indicator and tile to slot 0; on a cell, a flag from the
     * stream that pickByLane avoids; on a piece, set when moveTo, moveToAt or the relink walks
     * touch it.
     */
    public boolean needsRedraw;
    /**
     * Board drawing style set by the constructor: 1 for frame 8, which draws a single tile, 2 for
     * frame 7 and 0 otherwise; 0 and 2 draw the ring.
     */
    public int spawnMode;
    /**
     * Cells use it as propagateMark's visited flag; on a board it makes startTurn and startRoute
     * turn the owner board along; startTurn also sets it on pieces in activeSlots.
     */
    public boolean active;
    /**
     * Set by propagateMark on queued pieces other than kind 1, so that countMovers and markThreat
     * skip them afterwards.
     */
    public boolean moved;
    /**
     * markThreat and countMovers clear it on a cell while they visit it, and markThreat skips
     * neighbours whose busy is false.
     */
    public boolean busy;
    /**
     * On a board, the layout type that picks paint's branch; on a piece, the frame within its
     * animation state.
     */
    public int frame;
    /**
     * On a board, the kind dimension of the offset tables, read by loadFromStream; paintAt adds a
     * target's screenX and screenY to its origin.
     */
    public int screenX;
    /**
     * On a board, the value getX and all painting add x offsets to, set by setPosition.
     */
    public int screenY;

    static {
        // Indexed by arrow direction 0 to 11; four frame columns are reused under four flip states.
        arrowFrames = new int[]{0, 1, 2, 3, 2, 1, 0, 2, 1, 0, 1, 2};
        arrowFlips = new int[]{0, 0, 0, 0, 2, 2, 2, 3, 3, 1, 1, 1};
    }

    public final int getTargetY() {
        return this.contTarget.getY(false);
    }

    public final int getTargetX() {
        return this.contTarget.getX(false);
    }

    /**
     * Turn cycle in phase units, lanes times rows per lane; with 3 lanes and 2 rows it is 6, and
     * startTurn reduces stepCount modulo it.
     */
    private int getPhaseSpan() {
        return this.phaseCount * this.rowsPerPhase;
    }

    /**
     * Column steps per phase unit, with integer division; 4 columns and 2 rows give 2, so one
     * stepCount unit becomes 2 column steps.
     */
    private int getColsPerRow() {
        return this.position / this.rowsPerPhase;
    }

    /**
     * cellInPlay has 4 columns, so levelStages values and stageIndex() must stay within -1
     * to 2. Mode 2 always uses column 0.
     */
    public boolean isCellInPlay(Unit other) {
        // Mode 0 reads the level table and modes other than 2 ask world.stageIndex; both add 1, so
        // a stage of -1 maps to column 0.
        int stageColumn = 0;
        if (this.world.mode == 0) {
            stageColumn = levelStages[this.world.levelIndex][this.world.subLevel] + 1;
        } else if (this.world.mode != 2) {
            stageColumn = this.world.stageIndex() + 1;
        }
        return this.cellInPlay[other.state][stageColumn];
    }

    /**
     * Draws the board in layers: frame art (lane base plus sprite pairs for frames 0 to 5, fixed
     * quadrant sprites for frames 6 and 8), then the icon of each in-play cell, then the ring or
     * tile that shows the turn. Each call while idle also moves scrollOffset, so the ring
     * animation advances at the paint rate.
     */
    public void paint(Graphics graphics) {
        // stage is the sub-level outside mode 0 and the levelStages entry in mode 0.
        int stage = this.world.subLevel;
        int repeat = 0;
        if (this.world.mode == 0) {
            stage = levelStages[this.world.levelIndex][this.world.subLevel];
        }
        switch (this.frame) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5: {
                this.paintLane(graphics, this.column);
                // Only the lane art is drawn for frame 4 in mode 2, and outside mode 2 at stage 0
                // or at stage 1 while world.state is 31.
                if (this.frame == 4 && this.world.mode == 2 || this.world.mode != 2 && (stage == 0 || stage == 1 && this.world.state == 31)) {
                    break;
                }
                // At stage 1 during world states 30 and 28 the sprites are drawn in 8-pixel bands,
                // each clipped to a full-width strip world.countdown high.
                if (stage == 1 && (this.world.state == 30 || this.world.state == 28)) {
                    repeat = 1;
                }
                int flip;
                // Frames 4 and 5 count as flipped; the band start moves up by one sprite height
                // for column 0 when flipped and for column 2 when not.
                if (this.frame != 4 && this.frame != 5) {
                    flip = 0;
                } else {
                    flip = 1;
                }
                if (repeat != 0) {
                    GameMedia sprite = this.getSprite(spriteAIds[this.frame][this.column]);
                    int y = this.kind + spriteAY1[this.frame][this.column];
                    if (flip != 0 && this.column == 0 || flip == 0 && this.column == 2) {
                        y -= sprite.frameHeight;
                    }
                    // Each pass repaints the whole pair and the clip limits it to one band; a
                    // 24-pixel sprite gives three passes, at y, y+8 and y+16.
                    for (int yStep = 0; yStep < sprite.frameHeight; yStep += 8) {
                        graphics.setClip(0, y + yStep, BaseCanvas.SCREEN_WIDTH, this.world.countdown);
                        this.paintSprites(graphics, this.column);
                    }
                    // The clip goes back to the full screen so the later layers are not cut off.
                    graphics.setClip(0, 0, BaseCanvas.SCREEN_WIDTH, BaseCanvas.SCREEN_HEIGHT);
                }
                // The B sprite gets the same banding from its own y, and the break skips the
                // unbanded draw below.
                if (repeat != 0) {
                    GameMedia sprite = this.getSprite(spriteBIds[this.frame][this.column]);
                    int y = this.kind + spriteBY1[this.frame][this.column];
                    if (flip != 0 && this.column == 0 || flip == 0 && this.column == 2) {
                        y -= sprite.frameHeight;
                    }
                    int yStep = 0;
                    while (yStep < sprite.frameHeight) {
                        graphics.setClip(0, y + yStep, BaseCanvas.SCREEN_WIDTH, this.world.countdown);
                        yStep += 8;
                        this.paintSprites(graphics, this.column);
                    }
                    graphics.setClip(0, 0, BaseCanvas.SCREEN_WIDTH, BaseCanvas.SCREEN_HEIGHT);
                    break;
                }
                this.paintSprites(graphics, this.column);
                break;
            }
            case 3:
                this.paintLane(graphics, this.column);
                // Frame 3 draws sprites here unless stage is negative or stage is 1 at world state
                // 31; those cases are handled after this block.
                if (stage >= 0 && (stage != 1 || this.world.state != 31)) {
                    if (stage == 1 && (this.world.state == 30 || this.world.state == 28)) {
                        repeat = 1;
                    }
                    if (repeat != 0) {
                        GameMedia sprite = this.getSprite(spriteAIds[this.frame][this.column]);
                        int y = this.kind + spriteAY1[this.frame][this.column];
                        // Here only column 0 moves the A band up and only column 2 moves the B
                        // band, with no flip rule.
                        if (this.column == 0) {
                            y -= sprite.frameHeight;
                        }
                        // world.subLevel is forced to 0 for one pass so paintSprites reads
                        // levelStages column 0, then put back before the banded passes.
                        int savedSub = this.world.subLevel;
                        this.world.subLevel = 0;
                        this.paintSprites(graphics, this.column);
                        this.world.subLevel = savedSub;
                        for (int yStep = 0; yStep < sprite.frameHeight; yStep += 8) {
                            graphics.setClip(0, y + yStep, BaseCanvas.SCREEN_WIDTH, this.world.countdown);
                            this.paintSprites(graphics, this.column);
                        }
                        graphics.setClip(0, 0, BaseCanvas.SCREEN_WIDTH, BaseCanvas.SCREEN_HEIGHT);
                    }
                    if (repeat != 0) {
                        GameMedia sprite = this.getSprite(spriteBIds[this.frame][this.column]);
                        int y = this.kind + spriteBY1[this.frame][this.column];
                        if (this.column == 2) {
                            y -= sprite.frameHeight;
                        }
                        int savedSub = this.world.subLevel;
                        this.world.subLevel = 0;
                        this.paintSprites(graphics, this.column);
                        this.world.subLevel = savedSub;
                        for (int yStep = 0; yStep < sprite.frameHeight; yStep += 8) {
                            graphics.setClip(0, y + yStep, BaseCanvas.SCREEN_WIDTH, this.world.countdown);
                            this.paintSprites(graphics, this.column);
                        }
                        graphics.setClip(0, 0, BaseCanvas.SCREEN_WIDTH, BaseCanvas.SCREEN_HEIGHT);
                        break;
                    }
                    this.paintSprites(graphics, this.column);
                    break;
                }
                // At stage 1 in world state 31 a single plain pass is drawn with subLevel forced
                // to 0, the same way as above.
                if (stage == 1 && this.world.state == 31) {
                    int savedSub = this.world.subLevel;
                    this.world.subLevel = 0;
                    this.paintSprites(graphics, this.column);
                    this.world.subLevel = savedSub;
                    break;
                }
                this.paintSprites(graphics, this.column);
                break;
            // Frame 6 draws four flipped copies of sprite 84 (column 0) or 85 (column 1) around
            // the anchor point, one per quadrant, then both halves of sprite 86 centred
            // vertically.
            case 6: {
                GameMedia sprite = this.getSprite(84);
                GameMedia sprite1 = this.getSprite(85);
                switch (this.column) {
                    case 0:
                        sprite.setFlipState(1);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.BOTTOM | Graphics.RIGHT);
                        sprite.setFlipState(0);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.BOTTOM | Graphics.LEFT);
                        sprite.setFlipState(3);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.TOP | Graphics.RIGHT);
                        sprite.setFlipState(2);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        sprite1.setFlipState(1);
                        sprite1.drawAligned(graphics, this.screenY, this.kind, Graphics.BOTTOM | Graphics.RIGHT);
                        sprite1.setFlipState(0);
                        sprite1.drawAligned(graphics, this.screenY, this.kind, Graphics.BOTTOM | Graphics.LEFT);
                        sprite1.setFlipState(3);
                        sprite1.drawAligned(graphics, this.screenY, this.kind, Graphics.TOP | Graphics.RIGHT);
                        sprite1.setFlipState(2);
                        sprite1.drawAligned(graphics, this.screenY, this.kind, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                GameMedia sprite2 = this.getSprite(86);
                sprite2.setFlipState(1);
                sprite2.drawAligned(graphics, this.screenY, this.kind, Graphics.VCENTER | Graphics.RIGHT);
                sprite2.setFlipState(0);
                sprite2.drawAligned(graphics, this.screenY, this.kind, Graphics.VCENTER | Graphics.LEFT);
                break;
            }
            // Frame 8 builds four quadrants the same way per column: columns 0 and 2 mirror sprite
            // 88 or 90, while columns 1 and 3 place 89 and 91 on opposite diagonals.
            case 8:
                switch (this.column) {
                    case 0: {
                        GameMedia sprite = this.getSprite(88);
                        sprite.setFlipState(1);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.BOTTOM | Graphics.RIGHT);
                        sprite.setFlipState(0);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.BOTTOM | Graphics.LEFT);
                        sprite.setFlipState(3);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.TOP | Graphics.RIGHT);
                        sprite.setFlipState(2);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 1: {
                        GameMedia sprite = this.getSprite(89);
                        GameMedia sprite1 = this.getSprite(91);
                        sprite1.setFlipState(1);
                        sprite1.drawAligned(graphics, this.screenY, this.kind, Graphics.BOTTOM | Graphics.RIGHT);
                        GameMedia sprite2 = sprite1;
                        sprite.setFlipState(0);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.BOTTOM | Graphics.LEFT);
                        sprite.setFlipState(3);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.TOP | Graphics.RIGHT);
                        sprite2.setFlipState(2);
                        sprite2.drawAligned(graphics, this.screenY, this.kind, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 2: {
                        GameMedia sprite = this.getSprite(90);
                        sprite.setFlipState(1);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.BOTTOM | Graphics.RIGHT);
                        sprite.setFlipState(0);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.BOTTOM | Graphics.LEFT);
                        sprite.setFlipState(3);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.TOP | Graphics.RIGHT);
                        sprite.setFlipState(2);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 3: {
                        GameMedia sprite = this.getSprite(89);
                        GameMedia sprite1 = this.getSprite(91);
                        sprite.setFlipState(1);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.BOTTOM | Graphics.RIGHT);
                        sprite1.setFlipState(0);
                        sprite1.drawAligned(graphics, this.screenY, this.kind, Graphics.BOTTOM | Graphics.LEFT);
                        sprite1.setFlipState(3);
                        sprite1.drawAligned(graphics, this.screenY, this.kind, Graphics.TOP | Graphics.RIGHT);
                        sprite.setFlipState(2);
                        sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // At sub-level 1 during world states 31, 30 or 28 cells are tested against cellInPlay
        // column 1 directly; otherwise isCellInPlay picks the column.
        for (int i = 0; i < this.units.length; i++) {
            if (this.world.subLevel == 1 && (this.world.state == 31 || this.world.state == 30 || this.world.state == 28)) {
                if (this.cellInPlay[this.units[i].state][1]) {
                    this.units[i].paintIcon(graphics);
                }
            } else if (this.isCellInPlay(this.units[i])) {
                this.units[i].paintIcon(graphics);
            }
        }
        int scroll;
        // While idle, scrollOffset moves by 2 per call (4 for frame 7) towards stepCount times
        // columns per row; during a turn the remaining moveSteps is shown and scrollOffset is
        // reset.
        if (this.state == 0) {
            if (this.scrollOffset != this.stepCount * (this.position / this.rowsPerPhase)) {
                if (this.scrollOffset >= this.stepCount * (this.position / this.rowsPerPhase)) {
                    if (this.scrollOffset > this.stepCount * (this.position / this.rowsPerPhase)) {
                        this.scrollOffset -= 2;
                        if (this.frame == 7) {
                            this.scrollOffset -= 2;
                        }
                    }
                } else {
                    this.scrollOffset += 2;
                    if (this.frame == 7) {
                        this.scrollOffset += 2;
                    }
                }
            }
            scroll = this.scrollOffset;
        } else {
            this.scrollOffset = 0;
            scroll = this.moveSteps;
        }
        // slot is the scroll taken modulo one cycle of position times phaseCount steps and moved
        // into the range 0 to cycle-1; with a 12-step cycle a scroll of -3 gives slot 9.
        int slot = scroll % (this.position * this.phaseCount);
        if (slot < 0) {
            slot = this.position * this.phaseCount + slot;
        }
        // spawnMode 1 draws one tile chosen by slot, and spawnMode 0 and 2 draw the ring; any
        // other value draws nothing here.
        if (this.spawnMode != 0 && this.spawnMode != 2) {
            if (this.spawnMode == 1) {
                if (!this.needsRedraw) {
                    slot = 0;
                }
                int tile = tileIds[slot];
                if (tile == 95 && this.state == 0) {
                    tile = 96;
                }
                GameMedia sprite = this.getSprite(tile);
                sprite.setFlipState(tileFlips[slot]);
                sprite.drawAligned(graphics, this.screenY, this.kind, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
        } else {
            // pos scales slot onto 24 ring positions: with a 12-step cycle, slot 5 gives pos 10;
            // without needsRedraw the indicator stays at 0.
            int pos = slot * 24 / (this.position * this.phaseCount);
            if (!this.needsRedraw) {
                pos = 0;
            }
            // Draws one ring sprite per phase unit, spaced 24 / span apart plus an odd-column
            // shift; with 4 columns, 3 lanes, 2 rows and column 1 the indices are 2, 6, 10, 14, 18
            // and 22.
            int k = 0;
            while (k < this.getPhaseSpan()) {
                int idx = k * 24 / this.getPhaseSpan() + (this.position - this.column) % (this.position / this.rowsPerPhase) * 24 / (this.position * this.phaseCount);
                k++;
                GameMedia sprite = this.getSprite(spriteIds[idx]);
                sprite.setFlipState(ringFlips[idx]);
                sprite.drawImage(graphics, this.screenY + spriteX[idx], this.kind + spriteY[idx]);
            }
            // The indicator uses the ring sprite id at pos shifted by 7, placed with its own
            // offset tables.
            GameMedia sprite = this.getSprite(spriteIds[pos] - 103 + 110);
            sprite.setFlipState(ringFlips[pos]);
            sprite.drawImage(graphics, this.screenY + offsetXs[pos], this.kind + offsetYs[pos]);
        }
    }

    /**
     * Draws the A and B sprites of the [frame][col] layout relative to the board's screenY and
     * kind; the B sprite reuses the same spriteFlip1 and spriteFlip2 entries as A.
     */
    private void paintSprites(Graphics graphics, int col) {
        int frameKind = this.frame;
        // Frame 3 uses the last row of the sprite tables in mode 2, or when the level's stage in
        // levelStages is 0 or below.
        if (frameKind == 3 && (this.world.mode == 2 || this.world.mode == 0 && levelStages[this.world.levelIndex][this.world.subLevel] <= 0)) {
            frameKind = spriteAIds.length - 1;
        }
        GameMedia sprite = this.getSprite(spriteAIds[frameKind][col]);
        GameMedia sprite1 = this.getSprite(spriteBIds[frameKind][col]);
        sprite.setFlipState(spriteFlip1[frameKind][col]);
        sprite.drawAligned(graphics, this.screenY + spriteAX1[frameKind][col], this.kind + spriteAY1[frameKind][col], spriteAAnchor1[frameKind][col]);
        sprite.setFlipState(spriteFlip2[frameKind][col]);
        sprite.drawAligned(graphics, this.screenY + spriteAX2[frameKind][col], this.kind + spriteAY2[frameKind][col], spriteAAnchor2[frameKind][col]);
        sprite1.setFlipState(spriteFlip1[frameKind][col]);
        sprite1.drawAligned(graphics, this.screenY + spriteBX1[frameKind][col], this.kind + spriteBY1[frameKind][col], spriteBAnchor1[frameKind][col]);
        sprite1.setFlipState(spriteFlip2[frameKind][col]);
        sprite1.drawAligned(graphics, this.screenY + spriteBX2[frameKind][col], this.kind + spriteBY2[frameKind][col], spriteBAnchor2[frameKind][col]);
    }

    /**
     * Odd columns use the next sprite id, and any nonzero flip XOR counts as 1 there. Each draw's
     * flip state is the column's first or second base flip XOR that value; for example, 2 and 1
     * give flip state 3.
     */
    private void paintLane(Graphics graphics, int col) {
        int base = baseSprites[this.frame];
        int mode = baseFlipXor[this.frame];
        if (col % 2 == 1) {
            if (mode != 0) {
                mode = 1;
            }
            ++base;
        }
        // Both draws share one offset and differ only in flip and anchor, so the two halves meet
        // at that point.
        GameMedia sprite = this.getSprite(base);
        sprite.setFlipState(baseFlip1[col] ^ mode);
        sprite.drawAligned(graphics, this.screenY + xOffsets[this.frame][col], this.kind + yOffsets[this.frame][col], baseAnchor1[col]);
        sprite.setFlipState(baseFlip2[col] ^ mode);
        sprite.drawAligned(graphics, this.screenY + xOffsets[this.frame][col], this.kind + yOffsets[this.frame][col], baseAnchor2[col]);
    }

    /**
     * Shows where the pending stepCount would leave the board without turning it: applyState moves
     * column, lane and row to computeStep's result, and the owner board too when active. The
     * marking then runs against that position, and restoreStep puts everything back. Frames 6 and
     * 8 skip it.
     */
    private void previewStep() {
        if (this.frame == 6 || this.frame == 8) {
            return;
        }
        // Example: stepCount 7 with a span of 6 gives phase 1, which previews 2 column steps on a
        // board with 2 columns per row; a negative stepCount keeps its sign, so -1 previews 2
        // steps backward.
        int phase = this.stepCount % this.getPhaseSpan();
        this.applyState(this.computeStep(phase * this.getColsPerRow()));
        if (this.owner != null && this.active) {
            this.owner.applyState(this.owner.computeStep(this.stepCount % this.owner.getPhaseSpan() * this.owner.getColsPerRow()));
        }
        // Frame 7 boards look for pieces the preview carries into lane 2 when the turn direction
        // and the cell kind pair up as 2 with 1 or 1 with 2; each such piece gets a random in-play
        // kind-4 cell in its lane as owner.
        if (this.frame == 7) {
            // With no pending step, a whole-cycle phase or row 0, every piece is unmarked.
            if (this.stepCount != 0 && phase != 0 && this.row != 0) {
                for (int index = 0; index < this.world.pieces.length; ++index) {
                    int lane = this.world.pieces[index].contTarget.laneIndex;
                    int kindOther = this.world.pieces[index].contTarget.kind;
                    int nextLane = lane + this.laneIndex;
                    if (nextLane >= this.phaseCount) {
                        nextLane -= this.phaseCount;
                    }
                    if (nextLane != 2) {
                        continue;
                    }
                    if (this.direction == 2 && kindOther == 1 || this.direction == 1 && kindOther == 2) {
                        Unit unit = this.world.pieces[index];
                        int lane1 = this.world.pieces[index].contTarget.laneIndex;
                        int pick;
                        do {
                            pick = GameScreen.randomInt(this.units.length);
                        } while (this.units[pick].kind == -2 || this.units[pick].kind != 4 || !this.isCellInPlay(this.units[pick]) || this.units[pick].laneIndex != lane1);
                        Unit chosen;
                        // The picked cell becomes the owner only when it holds no piece; otherwise
                        // owner is null and the piece falls through to being unmarked.
                        if (this.units[pick].piece == null) {
                            chosen = this.units[pick];
                        } else {
                            chosen = null;
                        }
                        unit.owner = chosen;
                        if (this.world.pieces[index].owner != null) {
                            this.world.pieces[index].marked = true;
                            continue;
                        }
                    }
                    this.world.pieces[index].marked = false;
                }
            } else {
                for (int index = 0; index < this.world.pieces.length; ++index) {
                    this.world.pieces[index].marked = false;
                }
            }
        } else {
            // Other frames ask the world to resolve the previewed position, then undo tryAssign
            // claims for marked pieces with an owner: owner position 2 goes back to -1, 3 to 1,
            // and the piece's own cell to 0.
            this.world.resolveAll(false, true);
            for (int index = 0; index < this.world.pieces.length; ++index) {
                Unit unit = this.world.pieces[index];
                if (unit.marked && unit.owner != null) {
                    if (unit.owner.position != 2) {
                        if (unit.owner.position == 3) {
                            unit.owner.position = 1;
                        }
                    } else {
                        unit.owner.position = -1;
                    }
                    if (unit.contTarget != null) {
                        unit.contTarget.position = 0;
                    }
                }
            }
        }
        // Restores the saved column, lane, row and direction, so the preview leaves the board's
        // real position unchanged.
        this.restoreStep();
        if (this.owner != null && this.active) {
            this.owner.restoreStep();
        }
    }

    /**
     * Turns the pending stepCount into a turn: it sets moveSteps, direction and state 2 for
     * updateTimer to play out, drives or flips the owner board, and on frame 7 asks the world to
     * rotate pieces to the end position. A zero stepCount instead puts the world into state 4 and
     * the board back to idle.
     */
    private void startTurn(boolean redraw) {
        // Both counters are reduced modulo a full cycle first, so 7 phase units on a span of 6
        // turn by 1; Java's remainder keeps the sign, so -7 becomes -1.
        this.stepCount %= this.getPhaseSpan();
        this.scrollOffset %= this.position * this.phaseCount;
        if (this.stepCount != 0) {
            this.world.selectionTime = BoardScreen.currentTime;
            this.needsRedraw = redraw;
            if (this.stepCount > 0) {
                this.direction = 1;
            } else {
                this.direction = 2;
            }
            this.moveSteps = this.stepCount * this.getColsPerRow();
            // An active owner turns with the same steps but without a redraw; an inactive one only
            // takes the opposite direction, and only when redraw is set.
            if (this.owner != null) {
                if (!this.active) {
                    if (redraw) {
                        if (this.direction == 1) {
                            this.owner.direction = 2;
                        } else {
                            this.owner.direction = 1;
                        }
                    }
                } else {
                    this.owner.stepCount = this.stepCount;
                    this.owner.startTurn(false);
                }
            }
            // For frame 7 the end column, lane and row are computed up front from the current
            // position.
            if (this.frame == 7) {
                int[] next = this.computeStep(this.moveSteps);
                int col = next[0];
                int lane = next[1];
                int row = next[2];
                this.world.rotatePieces(col, lane, row, this.direction);
            }
            // Pieces recorded in activeSlots 1, 3 and 2 are activated only if they still have the
            // matching kind 2, 8 and 4.
            if (this.world.activeSlots[1] != -1) {
                Unit unit = this.world.pieces[this.world.activeSlots[1]];
                if (unit.kind == 2) {
                    unit.active = true;
                }
            }
            if (this.world.activeSlots[3] != -1) {
                Unit unit = this.world.pieces[this.world.activeSlots[3]];
                if (unit.kind == 8) {
                    unit.active = true;
                }
            }
            if (this.world.activeSlots[2] != -1) {
                Unit unit = this.world.pieces[this.world.activeSlots[2]];
                if (unit.kind == 4) {
                    unit.active = true;
                }
            }
            this.stepCount = 0;
            this.state = 2;
        } else {
            // After reduction to zero the board goes idle and world.inputConsumed is cleared.
            this.world.stateTime = -2;
            this.world.state = 4;
            this.state = 0;
            this.world.inputConsumed = false;
        }
    }

    /**
     * Screen y of a cell: the board's kind plus the cellYOffsets entry for the board's column,
     * this cell's kind, and a lane found by adding the board's lane to this cell's lane modulo
     * phaseCount. With predict set, the board's column and lane are taken one step ahead during a
     * final step. Example: cell lane 2 and board lane 2 with 3 lanes give lane 1. A kind of -1
     * returns the board's own y.
     */
    public int getY(boolean predict) {
        int lane = this.laneIndex;
        if (this.kind == -1) {
            return this.owner.kind;
        }
        int pos = lane + this.owner.predictLane(predict);
        if (pos >= this.owner.phaseCount) {
            pos -= this.owner.phaseCount;
        }
        return this.owner.kind + this.owner.cellYOffsets[this.owner.predictColumn(predict)][this.kind][pos];
    }

    /**
     * x counterpart of getY, using the board's screenY and cellXOffsets in the same way.
     */
    public int getX(boolean predict) {
        int lane = this.laneIndex;
        if (this.kind == -1) {
            return this.owner.screenY;
        }
        int pos = lane + this.owner.predictLane(predict);
        if (pos >= this.owner.phaseCount) {
            pos -= this.owner.phaseCount;
        }
        return this.owner.screenY + this.owner.cellXOffsets[this.owner.predictColumn(predict)][this.kind][pos];
    }

    /**
     * Draws a piece at an origin plus its cell's screenX and screenY; during a slide it moves
     * linearly from the previous cell over 200 ms. Example: target 50, previous 30 and elapsed 50
     * give 50 - 20 * 150 / 200 = 35. A piece with no cell is not drawn.
     */
    public final void paintAt(Graphics graphics, int x, int y) {
        if (this.contTarget == null) {
            return;
        }
        int drawX = x + this.contTarget.screenX;
        int drawY = y + this.contTarget.screenY;
        if (this.moveMode == 1) {
            drawX = (int) (drawX - (drawX - (x + this.prevTarget.screenX)) * (200 - this.elapsed) / 200);
            drawY = (int) (drawY - (drawY - (y + this.prevTarget.screenY)) * (200 - this.elapsed) / 200);
        }
        this.paintState(graphics, false, drawX, drawY);
    }

    /**
     * Same interpolation as paintAt but between the cells' board positions from getX and getY
     * without look-ahead; showArrow is passed on so paintState can draw the arrow to the owner.
     */
    public final void paintWithMode(Graphics graphics, boolean showArrow) {
        if (this.contTarget == null) {
            return;
        }
        int px = this.getTargetX();
        int py = this.getTargetY();
        if (this.moveMode == 1) {
            px = (int) (px - (px - this.prevTarget.getX(false)) * (200 - this.elapsed) / 200);
            py = (int) (py - (py - this.prevTarget.getY(false)) * (200 - this.elapsed) / 200);
        }
        this.paintState(graphics, showArrow, px, py);
    }

    /**
     * Advances elapsed from the game's frame time; returns false only on the call that ends a
     * slide, and true otherwise, including when no slide is running.
     */
    public final boolean updateSlide() {
        if (this.moveMode == 1) {
            this.elapsed = this.world.game.frameTime - this.startTime;
            if (this.elapsed >= 200) {
                this.moveMode = 0;
                return false;
            }
        }
        return true;
    }

    /**
     * Returns moveMode after the update, so 0 once a slide has ended; elapsed here is measured
     * from BoardScreen.currentTime, not the game's frame time.
     */
    public final int slideState(boolean instant) {
        if (this.moveMode == 1) {
            // instant ends a slide at once; otherwise it ends after 200 ms.
            if (!instant) {
                this.elapsed = BoardScreen.currentTime - this.startTime;
                if (this.elapsed >= 200) {
                    this.moveMode = 0;
                }
            } else {
                this.moveMode = 0;
            }
        }
        return this.moveMode;
    }

    /**
     * Starts a slide from the current cell to target; the old cell becomes prevTarget so paintAt
     * and paintWithMode can interpolate from it.
     */
    public final void beginSlide(Unit target) {
        this.prevTarget = this.contTarget;
        this.contTarget = target;
        this.moveMode = 1;
        this.startTime = BoardScreen.currentTime;
        this.elapsed = 0L;
    }

    /**
     * Like beginSlide, with the start time given by the caller instead of BoardScreen.currentTime.
     */
    public final void beginSlideAt(Unit target, long time) {
        this.prevTarget = this.contTarget;
        this.contTarget = target;
        this.moveMode = 1;
        this.startTime = time;
        this.elapsed = 0L;
    }

    /**
     * On a board, x goes to screenY and y to kind; getX, getY and all board painting add their
     * offsets to these two fields.
     */
    public void setPosition(int x, int y) {
        this.screenY = x;
        this.kind = y;
    }

    /**
     * Stores the two coordinates in screenX and screenY; busy and active start true, as for cells.
     */
    public Unit(int screenX, int screenY) {
        this.busy = true;
        this.active = true;
        this.screenX = screenX;
        this.screenY = screenY;
    }

    /**
     * Builds a cell: owner is its board and state its index in units, which every route lookup
     * keys on. busy and active start true because markThreat and propagateMark treat false as
     * being on the current path.
     */
    public Unit(Unit owner, int state) {
        this.busy = true;
        this.active = true;
        this.owner = owner;
        this.state = state;
    }

    /**
     * Unit with only a world; every other field keeps its Java default of 0, false or null.
     */
    public Unit(BoardScreen world) {
        this.world = world;
    }

    public Unit getCell(int index) {
        return this.units[index];
    }

    /**
     * Both sprite lookups go through world.game, so they work on units with world set; cells use
     * getGame instead.
     */
    private GameMedia getSprite(int id) {
        return this.world.game.getSprite(id);
    }

    private GameMedia getSpriteById(int id) {
        return this.world.game.getSprite(id);
    }

    /**
     * Game reached through the owner's world, used by cell drawing since cells have no world of
     * their own.
     */
    private GameScreen getGame() {
        return this.owner.world.game;
    }

    /**
     * Current frame time of the game; incrementStep, decrementStep and updateTimer compare against
     * it.
     */
    private long getTime() {
        return this.world.game.frameTime;
    }

    // Restores the position saved by applyState.
    private void restoreStep() {
        this.column = this.savedColumn;
        this.laneIndex = this.savedLane;
        this.row = this.savedRow;
        this.direction = this.moveMode;
    }

    /**
     * Sets state to 0, which on a board means idle and on a piece ends any animation.
     */
    public final void resetState() {
        this.state = 0;
    }

    /**
     * Returns the board to column, lane and row 0 with no pending steps and no pending timer
     * (elapsed -2).
     */
    public void resetAll() {
        this.state = 0;
        this.elapsed = -2;
        this.stepCount = 0;
        this.scrollOffset = 0;
        this.laneIndex = 0;
        this.row = 0;
        this.column = 0;
    }

    /**
     * Same as resetAll but puts the board at column 2, lane 2 and row 1.
     */
    public void resetForNewPhase() {
        this.state = 0;
        this.elapsed = -2;
        this.stepCount = 0;
        this.scrollOffset = 0;
        this.laneIndex = 2;
        this.row = 1;
        this.column = 2;
    }

    public void resetSteps() {
        this.stepCount = 0;
        this.scrollOffset = 0;
    }

    /**
     * Puts a piece on this cell; position 0 marks the cell occupied, the one value
     * findContinuation refuses as a target.
     */
    public void placePiece(Unit piece) {
        this.piece = piece;
        this.position = 0;
    }

    /**
     * Clears the cell only when child is its current piece; a call for any other piece leaves the
     * cell as it is.
     */
    public void removePiece(Unit child) {
        if (this.piece == child) {
            this.piece = null;
            this.position = -1;
        }
    }

    /**
     * Sets phaseCount only the first time; later calls are ignored until clearLinks sets it back
     * to 0. The effect level restarts at 0 with it.
     */
    public void setPhase(int phase) {
        if (this.phaseCount == 0) {
            this.phaseCount = phase;
            this.stepCount = 0;
        }
    }

    /**
     * Raises the cell's effect level by 1 up to 2, and only while phaseCount is 1; drawEffects
     * shows level n from the strip at x = 12n.
     */
    public void incrementLevel() {
        switch (this.phaseCount) {
            case 1:
                if (this.stepCount >= 2) {
                    return;
                }
                ++this.stepCount;
                break;
            default:
                return;
        }
    }

    /**
     * Queues one more forward phase unit, previews it and restarts the wait timer; ignored while a
     * turn is playing (state 2).
     */
    public void incrementStep() {
        if (this.state == 2) {
            return;
        }
        ++this.stepCount;
        this.previewStep();
        this.elapsed = this.getTime();
    }

    /**
     * Puts a piece on a cell with a kind and colour; the cell is not told, which load does next
     * through placePiece. Kinds 1, 8 and 2 restart their animation counter.
     */
    public final void attach(Unit target, int kind, int steps) {
        this.contTarget = target;
        this.kind = kind;
        if (kind == 1 || kind == 8 || kind == 2) {
            this.laneIndex = 0;
        }
        this.stepCount = steps;
        this.moveMode = 0;
        this.state = 0;
    }

    /**
     * Has the same effect as attach.
     */
    public final void attachAlt(Unit target, int kind, int steps) {
        this.contTarget = target;
        this.kind = kind;
        if (kind == 1 || kind == 8 || kind == 2) {
            this.laneIndex = 0;
        }
        this.stepCount = steps;
        this.moveMode = 0;
        this.state = 0;
    }

    /**
     * Starts a forward turn of steps column steps with no preview or wait; -1 means one full
     * cycle, 6 * 2 = 12 steps on a 4-column, 3-lane, 2-row board, which returns it to the same
     * column, lane and row. An active owner turns along, and needsRedraw false pins the ring to
     * slot 0.
     */
    public void startRoute(int steps) {
        this.needsRedraw = false;
        this.direction = 1;
        if (steps == -1) {
            this.moveSteps = this.getPhaseSpan() * this.getColsPerRow();
        } else {
            this.moveSteps = steps;
        }
        if (this.owner != null && this.active) {
            this.owner.startRoute(this.moveSteps);
        }
        this.state = 2;
    }

    /**
     * Handles a cell that lost its claimed target: its piece's owner, slide mode and mark are
     * cleared and findContinuation runs again from that cell. When the cell is itself a claimed
     * link (position 2 or 3) and finds nothing, the cell that claimed it is reset and searched
     * again, recursing up the chain until a target is found or this cell is reached.
     */
    private void detach(Unit unit) {
        // Position 1: the cell returns to 0 and its piece looks for another target unless the cell
        // is this one.
        if (unit.position == 1) {
            unit.position = 0;
            Unit holder = unit.piece;
            holder.moveMode = 0;
            holder.owner = null;
            holder.marked = false;
            if (unit == this) {
                return;
            }
            holder.owner = unit.findContinuation();
            if (holder.owner != null) {
                holder.moveMode = 2;
            }
        } else if (unit.position == 2 || unit.position == 3) {
            Unit holder = unit.piece;
            holder.moveMode = 0;
            holder.owner = null;
            holder.marked = false;
            if (unit == this) {
                return;
            }
            holder.owner = unit.findContinuation();
            if (holder.owner != null) {
                holder.moveMode = 2;
                return;
            } else {
                unit.position = 0;
                holder = unit.prevTarget.piece;
                holder.moveMode = 0;
                if (holder.contTarget.contTarget != null && holder.contTarget.contTarget.position == 2) {
                    holder.contTarget.contTarget.position = -1;
                }
                if (unit.prevTarget == this) {
                    return;
                }
                holder.contTarget.contTarget = null;
                holder.owner = unit.prevTarget.findContinuation();
                if (holder.owner != null) {
                    holder.moveMode = 2;
                } else {
                    this.detach(unit.prevTarget);
                }
            }
        }
    }

    /**
     * Builds a board of the given frame type with defaults of 4 columns, 3 lanes and 2 rows, which
     * loadFromStream replaces. Frame 8 boards use spawnMode 1 and stay inactive; frame 7 uses
     * spawnMode 2; elapsed -2 means no pending timer.
     */
    public Unit(BoardScreen world, int frame) {
        this.needsRedraw = true;
        this.world = world;
        this.frame = frame;
        this.position = 4;
        this.phaseCount = 3;
        this.rowsPerPhase = 2;
        if (frame != 8) {
            if (frame == 7) {
                this.spawnMode = 2;
                this.active = true;
            } else {
                this.active = true;
            }
        } else {
            this.spawnMode = 1;
        }
        this.elapsed = -2;
    }

    /**
     * Saves column, lane, row and direction, then moves the board to next (column, lane, row) and
     * takes direction from the sign of stepCount. moveMode holds the saved direction until
     * restoreStep, so each call must be paired with one restoreStep.
     */
    private void applyState(int[] next) {
        this.savedLane = this.laneIndex;
        this.savedRow = this.row;
        this.savedColumn = this.column;
        this.moveMode = this.direction;
        if (this.stepCount > 0) {
            this.direction = 1;
        } else {
            this.direction = 2;
        }
        this.column = next[0];
        this.laneIndex = next[1];
        this.row = next[2];
    }

    /**
     * Starts an animation only from state 0, -1 or 1, so a piece in any other state keeps its
     * current animation.
     */
    public final void startAnimation(int state, int frame) {
        if (this.state == 0 || this.state == -1 || this.state == 1) {
            this.state = state;
            this.frame = frame;
        }
    }

    /**
     * Drops the board's tables and cells; afterwards it cannot route, save or paint cells until
     * loaded again.
     */
    public void release() {
        this.cellXOffsets = null;
        this.cellYOffsets = null;
        if (this.units != null) {
            for (int index = 0; index < this.units.length; ++index) {
                this.units[index] = null;
            }
        }
        this.units = null;
        this.routeTable = null;
        this.routeOrders = null;
        this.routeRows = null;
        this.cellInPlay = null;
    }

    /**
     * Empties every cell: no piece, position -1, and phaseCount 0 so that setPhase can set it
     * again.
     */
    public void clearLinks() {
        for (int index = 0; index < this.units.length; ++index) {
            Unit unit = this.units[index];
            unit.piece = null;
            unit.position = -1;
            unit.phaseCount = 0;
        }
    }

    /**
     * Board timer. Here elapsed holds a timestamp, not a slide time: incrementStep and
     * decrementStep store the current time, -2 means nothing pending, and -1 means the wait has run
     * out. A turn starts only once the wait has expired and allowTurn is set.
     */
    public void updateTimer(boolean allowTurn) {
        Label:
        {
            if (this.state == 0) {
                // The wait is 500 ms, or 800 ms in mode 4 with sub-modes 1, 2 or 4.
                int limit = 500;
                if (this.world.mode == 4 && (this.world.subMode == 1 || this.world.subMode == 2 || this.world.subMode == 4)) {
                    limit = 800;
                }
                // While the wait runs, each call repeats the preview of the pending steps; once it
                // has run out elapsed becomes -1.
                if (this.elapsed != -2 && this.getTime() - this.elapsed > limit) {
                    this.elapsed = -1L;
                } else if (this.stepCount != 0) {
                    this.previewStep();
                }
                // Without allowTurn an expired wait stays at -1 until a later call allows the
                // turn.
                if (this.elapsed == -1L && allowTurn) {
                    this.elapsed = -2L;
                    this.startTurn(true);
                }
            }
            if (this.state == 2) {
                // On the last step world.state becomes 3 unless it is 19; at 0 steps the board
                // goes idle and the world to state 2.
                if (Math.abs(this.moveSteps) == 1 && this.world.state != 19) {
                    this.world.state = 3;
                }
                if (this.moveSteps == 0) {
                    this.needsRedraw = true;
                    this.world.state = 2;
                    this.state = 0;
                } else {
                    // Backward step: column decreases, wrapping to position-1 and the previous
                    // lane, and the row moves back when the new column is a multiple of columns
                    // per row.
                    if (this.moveSteps <= 0) {
                        if (this.moveSteps < 0) {
                            ++this.moveSteps;
                            --this.column;
                            if (this.column < 0) {
                                this.column = this.position - 1;
                                --this.laneIndex;
                                if (this.laneIndex < 0) {
                                    this.laneIndex = this.phaseCount - 1;
                                }
                            }
                            if (this.column % (this.position / this.rowsPerPhase) == 0) {
                                --this.row;
                                if (this.row < 0) {
                                    this.row = this.rowsPerPhase - 1;
                                    break Label;
                                }
                            }
                        }
                        return;
                    } else {
                        // Forward step, e.g. with 4 columns and 2 per row: column 3 wraps to 0 and
                        // the lane advances, and since 0 is a multiple of 2 the row advances too.
                        --this.moveSteps;
                        ++this.column;
                        if (this.column >= this.position) {
                            this.column = 0;
                            ++this.laneIndex;
                            if (this.laneIndex >= this.phaseCount) {
                                this.laneIndex = 0;
                            }
                        }
                    }
                    if (this.column % this.getColsPerRow() == 0) {
                        ++this.row;
                        if (this.row >= this.rowsPerPhase) {
                            this.row = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Row one step ahead during the last step of a turn, using the same wrap rules as updateTimer,
     * else the current row; getActiveLinked and the spawn-slot lookups compare routes against it.
     */
    private int predictRow() {
        if (Math.abs(this.moveSteps) != 1) {
            return this.row;
        }
        int col = this.column;
        int row = this.row;
        if (this.direction == 2) {
            --col;
            if (col < 0) {
                col = this.position - 1;
            }
            if (col % (this.position / this.rowsPerPhase) == 0) {
                --row;
                if (row < 0) {
                    row = this.rowsPerPhase - 1;
                }
            }
        } else if (this.direction == 1) {
            ++col;
            if (col >= this.position) {
                col = 0;
            }
            if (col % this.getColsPerRow() == 0) {
                ++row;
                if (row >= this.rowsPerPhase) {
                    row = 0;
                }
            }
        }
        return row;
    }

    /**
     * Lane as it will be after a final single step, only when predict is set.
     */
    public int predictLane(boolean predict) {
        if (Math.abs(this.moveSteps) != 1 || !predict) {
            return this.laneIndex;
        }
        int col = this.column;
        int lane = this.laneIndex;
        if (this.direction == 2) {
            --col;
            if (col < 0) {
                --lane;
                if (lane < 0) {
                    lane = this.phaseCount - 1;
                }
            }
        } else if (this.direction == 1) {
            ++col;
            if (col >= this.position) {
                ++lane;
                if (lane >= this.phaseCount) {
                    lane = 0;
                }
            }
        }
        return lane;
    }

    /**
     * Column as it will be after a final single step (0 to position-1), the first index of
     * cellYOffsets and cellXOffsets.
     */
    public int predictColumn(boolean predict) {
        if (Math.abs(this.moveSteps) != 1 || !predict) {
            return this.column;
        }
        int col = this.column;
        if (this.direction == 2) {
            --col;
            if (col < 0) {
                col = this.position - 1;
            }
        } else if (this.direction == 1) {
            ++col;
            if (col >= this.position) {
                col = 0;
            }
        }
        return col;
    }

    /**
     * Walks steps column steps from the current column, lane and row without changing them and
     * returns {column, lane, row}; the sign picks the direction and 0 returns the current
     * position. The wrap rules match updateTimer, so previewStep and startTurn see the position
     * the turn will reach.
     */
    private int[] computeStep(int steps) {
        int[] result = new int[3];
        int col = this.column;
        int lane = this.laneIndex;
        int row = this.row;
        for (int s = 0; s < Math.abs(steps); ++s) {
            if (steps <= 0) {
                if (steps < 0) {
                    --col;
                    if (col < 0) {
                        --lane;
                        col = this.position - 1;
                        if (lane < 0) {
                            lane = this.phaseCount - 1;
                        }
                    }
                    if (col % this.getColsPerRow() == 0) {
                        --row;
                        if (row < 0) {
                            row = this.rowsPerPhase - 1;
                        }
                    }
                }
            } else {
                ++col;
                if (col >= this.position) {
                    ++lane;
                    col = 0;
                    if (lane >= this.phaseCount) {
                        lane = 0;
                    }
                }
                if (col % this.getColsPerRow() == 0) {
                    ++row;
                    if (row >= this.rowsPerPhase) {
                        row = 0;
                    }
                }
            }
        }
        result[0] = col;
        result[1] = lane;
        result[2] = row;
        return result;
    }

    /**
     * Reads what save writes, in the same order: row, lane (unsigned), column, state, moveSteps
     * and a piece count, then per piece its cell index, kind and colour, plus phaseCount for kind
     * 4. Each piece comes from world.nextPiece and is attached and placed on its cell; kinds 1, 2,
     * 4 and 8 fill activeSlots 0, 1, 2 and 3.
     */
    public void load(DataInputStream stream) throws IOException {
        this.row = stream.readByte();
        this.laneIndex = stream.readByte() & 255;
        this.column = stream.readByte();
        this.state = stream.readByte();
        this.moveSteps = stream.readByte();
        byte count = stream.readByte();
        for (int i = 0; i < count; ++i) {
            byte unitId = stream.readByte();
            byte kindCode = stream.readByte();
            byte steps = stream.readByte();
            Unit unit = this.world.nextPiece();
            unit.attach(this.units[unitId], kindCode, steps);
            unit.direction = 0;
            if (unit.kind == 4) {
                unit.phaseCount = stream.readByte();
            }
            if (kindCode == 1) {
                // Records the index just below world.nextIndex, read after nextPiece, as the
                // slot of this kind.
                this.world.activeSlots[0] = this.world.nextIndex - 1;
            }
            if (kindCode == 2) {
                this.world.activeSlots[1] = this.world.nextIndex - 1;
            }
            if (kindCode == 4) {
                this.world.activeSlots[2] = this.world.nextIndex - 1;
            }
            if (kindCode == 8) {
                this.world.activeSlots[3] = this.world.nextIndex - 1;
            }
            this.units[unitId].placePiece(unit);
        }
    }

    /**
     * Writes the board position, then the pieces to restore, skipping pieces at direction 2 and
     * kinds 100 and 101. The count is taken in a first pass so load knows how many records follow,
     * so both passes must use the same test. Each value goes out as one byte, keeping only its low
     * 8 bits.
     */
    public void save(DataOutputStream stream) throws IOException {
        stream.writeByte(this.row);
        stream.writeByte(this.laneIndex);
        stream.writeByte(this.column);
        stream.writeByte(this.state);
        int i = 0;
        int count = 0;
        stream.writeByte(this.moveSteps);
        for (; i < this.units.length; ++i) {
            if (this.units[i].piece != null && this.units[i].piece.direction != 2 && this.units[i].piece.kind != 100 && this.units[i].piece.kind != 101) {
                ++count;
            }
        }
        int j = 0;
        stream.writeByte(count);
        for (; j < this.units.length; ++j) {
            if (this.units[j].piece != null && this.units[j].piece.direction != 2 && this.units[j].piece.kind != 100 && this.units[j].piece.kind != 101) {
                stream.writeByte(j);
                Unit holder = this.units[j].piece;
                stream.writeByte(holder.kind);
                stream.writeByte(holder.stepCount);
                if (holder.kind == 4) {
                    stream.writeByte(holder.phaseCount);
                }
            }
        }
    }

    /**
     * Cell method: counts neighbouring pieces that are not direction 2, not kind 4 and not yet
     * moved, reporting each one's colour to world.collectColor and setting the current group type
     * to 2. busy is cleared during the scan, as markThreat does.
     */
    public int countMovers() {
        int count = 0;
        this.busy = false;
        Unit[] linked = this.owner.getLinkedOrSpawn(this.state);
        for (int i = 0; i < linked.length; ++i) {
            if (linked[i].piece == null || linked[i].piece.direction == 2 || linked[i].piece.kind == 4 || linked[i].piece.moved) {
                continue;
            }
            ++count;
            this.owner.world.collectColor(linked[i].piece.stepCount);
            this.owner.world.groupTypes[this.owner.world.groupCount] = 2;
        }
        this.busy = true;
        return count;
    }

    /**
     * Requests state 8 on each neighbouring kind-0 piece of a different colour not already in
     * state 8, parking this piece's colour in the neighbour's position; stepState copies it into
     * stepCount at frame 3. Returns whether any neighbour qualified.
     */
    public boolean markLinked() {
        Unit[] linked = this.owner.getLinkedOrSpawn(this.state);
        boolean found = false;
        for (int i = 0; i < linked.length; ++i) {
            if (linked[i].piece == null || linked[i].piece.stepCount == this.piece.stepCount || linked[i].piece.kind != 0 || linked[i].piece.state == 8) {
                continue;
            }
            found = true;
            linked[i].piece.startAnimation(8, 0);
            linked[i].piece.position = this.piece.stepCount;
        }
        return found;
    }

    /**
     * Picks the next cell for this cell's piece: among active linked cells more than 5 pixels
     * lower by predicted y and not at position 0, the lowest one tryAssign can claim, with ties in
     * y going to smaller x for turn direction 1 and larger x for 2. Each newly taken candidate
     * releases the previous one (2 back to -1, 3 back to 1), and on success this cell's position
     * becomes 1.
     */
    public Unit findContinuation() {
        this.contTarget = null;
        Unit[] candidates = this.owner.getActiveLinked(this.state);
        for (int i = 0; i < candidates.length; ++i) {
            // The inner scan finds the first order 0 or 1 route to the candidate, so an order-0
            // route listed first keeps the candidate even with flag set.
            if (this.piece.flag) {
                int found = -1;
                Unit ownerRef = this.owner;
                int stateRef = this.state;
                Unit cand = candidates[i];
                int length = ownerRef.routeTable[stateRef].length;
                for (int j = 0; j < length; ++j) {
                    if ((ownerRef.routeOrders[stateRef][j] == 0 || ownerRef.routeOrders[stateRef][j] == 1) && ownerRef.units[ownerRef.routeTable[stateRef][j]] == cand) {
                        found = ownerRef.routeOrders[stateRef][j];
                        break;
                    }
                }
                if (found == 1) {
                    continue;
                }
            }
            boolean assigned = false;
            Unit cand = candidates[i];
            // Example: a cell at y 40 accepts a candidate at y 46 but not one at y 45.
            if (this.getY(true) + 5 < cand.getY(true) && cand.position != 0) {
                if (this.contTarget != null) {
                    if (cand.getY(true) > this.contTarget.getY(true)) {
                        assigned = this.tryAssign(cand);
                    } else if (cand.getY(true) == this.contTarget.getY(true)) {
                        if (this.owner.direction == 1 && cand.getX(true) < this.contTarget.getX(true)) {
                            assigned = this.tryAssign(cand);
                        }
                        if (this.owner.direction == 2 && cand.getX(true) > this.contTarget.getX(true)) {
                            assigned = this.tryAssign(cand);
                        }
                    }
                } else {
                    assigned = this.tryAssign(cand);
                }
                if (assigned) {
                    if (this.contTarget != null) {
                        if (this.contTarget.position == 2) {
                            this.contTarget.position = -1;
                        } else if (this.contTarget.position == 3) {
                            this.contTarget.position = 1;
                        }
                    }
                    this.contTarget = cand;
                    this.contTarget.prevTarget = this;
                    this.position = 1;
                }
            }
        }
        return this.contTarget;
    }

    /**
     * Counts a connected group of pieces through linked cells. busy is cleared while a cell is on
     * the recursion path, so cycles are not revisited. A stepCount of -1 matches any colour.
     * Kind-8 groups need 4 cells and others 3 before propagateMark runs; a short group clears
     * direction and, if it was 1, plays state 6.
     */
    public int markThreat(int color, boolean apply) {
        this.busy = false;
        int count = 1;
        Unit[] linked = this.owner.getLinkedOrSpawn(this.state);
        for (int j = 0; j < linked.length; ++j) {
            if (linked[j].piece == null || linked[j].piece.kind == 4 || !linked[j].busy || linked[j].marked || linked[j].piece.moved) {
                continue;
            }
            if (this.piece.kind != 8) {
                if (color == linked[j].piece.stepCount || linked[j].piece.stepCount == -1) {
                    if (linked[j].piece.stepCount != -1) {
                        linked[j].marked = true;
                    }
                    count += linked[j].markThreat(color, false);
                }
            } else {
                linked[j].marked = true;
                count += linked[j].markThreat(linked[j].piece.stepCount, false);
            }
        }
        if ((this.piece.kind == 8 && count >= 4 || this.piece.kind != 8 && (count >= 3)) && apply) {
            if (apply) {
                this.propagateMark(color);
            }
        } else if (apply) {
            if (this.piece.direction == 1) {
                this.piece.startAnimation(6, 0);
            }
            this.piece.direction = 0;
        }
        this.busy = true;
        return count;
    }

    /**
     * Second pass over the same group, with active as the visited flag. Each qualifying piece is
     * set to direction 1, queued with addToGroup and, unless kind 1, flagged moved so countMovers
     * and markThreat skip it.
     */
    private int propagateMark(int color) {
        this.active = false;
        Unit[] linked = this.owner.getLinkedOrSpawn(this.state);
        int count = 1;
        for (int j = 0; j < linked.length; ++j) {
            if (linked[j].piece == null || linked[j].piece.kind == 4 || !linked[j].active) {
                continue;
            }
            if (this.piece.kind != 8) {
                if (color == linked[j].piece.stepCount || linked[j].piece.stepCount == -1) {
                    count += linked[j].propagateMark(color);
                }
            } else {
                count += linked[j].propagateMark(linked[j].piece.stepCount);
            }
        }
        if (this.piece.kind == 8 && count > 1 || this.piece.kind != 8) {
            if (this.piece.direction != 1) {
                if (this.piece.direction != 3) {
                    BoardScreen.scoredFlag = true;
                    this.piece.startAnimation(5, 0);
                }
                this.piece.direction = 1;
            }
            this.owner.world.addToGroup(this.piece);
            if (this.piece.kind != 1) {
                this.piece.moved = true;
            }
        }
        this.active = true;
        return count;
    }

    /**
     * Queues pieces up to three links away from this cell: each piece still at direction 0 is set
     * to 1 and added to the world's group, except kind-2 pieces at the second and third levels.
     * Because direction is set first, a piece reached twice is counted once; the count of newly
     * queued pieces is returned.
     */
    public int collectReachable() {
        int count = 0;
        Unit[] linked = this.owner.getLinkedOrSpawn(this.state);
        for (int j = 0; j < linked.length; ++j) {
            if (linked[j].piece != null && linked[j].piece.direction == 0) {
                linked[j].piece.direction = 1;
                this.owner.world.addToGroup(linked[j].piece);
                ++count;
            }
            Unit[] linked1 = this.owner.getLinkedOrSpawn(linked[j].state);
            for (int k = 0; k < linked1.length; ++k) {
                if (linked1[k].piece != null && linked1[k].piece.direction == 0 && linked1[k].piece.kind != 2) {
                    ++count;
                    linked1[k].piece.direction = 1;
                    this.owner.world.addToGroup(linked1[k].piece);
                }
                Unit[] linked2 = this.owner.getLinkedOrSpawn(linked1[k].state);
                for (int m = 0; m < linked2.length; ++m) {
                    if (linked2[m].piece != null && linked2[m].piece.direction == 0 && linked2[m].piece.kind != 2) {
                        linked2[m].piece.direction = 1;
                        this.owner.world.addToGroup(linked2[m].piece);
                        ++count;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Works with the board moved for a moment to the given column, lane and row: the last linked
     * cell lying above this cell (smaller y) becomes the target, relinkOther walks the pieces
     * beyond it, and this cell's piece is flagged needsRedraw. The real position is put back
     * before returning.
     */
    public void moveTo(int col, int lane, int row) {
        int savedCol = this.owner.column;
        this.owner.column = col;
        int savedLane = this.owner.laneIndex;
        this.owner.laneIndex = lane;
        int savedRow = this.owner.row;
        Unit target = null;
        int i = 0;
        this.owner.row = row;
        Unit[] linked = this.owner.getLinkedUnits(this.state);
        for (; i < linked.length; ++i) {
            if (linked[i].getY(false) >= this.getY(false)) {
                continue;
            }
            target = linked[i];
        }
        if (target != null) {
            if (target.piece != null) {
                target.relinkOther(this);
            }
            this.piece.needsRedraw = true;
        }
        this.owner.column = savedCol;
        this.owner.laneIndex = savedLane;
        this.owner.row = savedRow;
    }

    /**
     * Same search as moveTo, but pieces really move: relinkSelf first shifts the target's chain,
     * then this cell's piece leaves its cell and is placed on the target.
     */
    public void moveToAt(int col, int lane, int row) {
        int savedCol = this.owner.column;
        this.owner.column = col;
        int savedLane = this.owner.laneIndex;
        this.owner.laneIndex = lane;
        int savedRow = this.owner.row;
        this.owner.row = row;
        Unit[] linked = this.owner.getLinkedUnits(this.state);
        Unit target = null;
        for (int i = 0; i < linked.length; ++i) {
            if (linked[i].getY(false) >= this.getY(false)) {
                continue;
            }
            target = linked[i];
        }
        if (target != null) {
            if (target.piece != null) {
                target.relinkSelf(this);
            }
            Unit holder = this.piece;
            this.piece.contTarget.removePiece(this.piece);
            holder.contTarget = target;
            holder.needsRedraw = true;
            target.placePiece(holder);
        }
        this.owner.column = savedCol;
        this.owner.laneIndex = savedLane;
        this.owner.row = savedRow;
    }

    /**
     * Moves this cell's piece to the last of its linked cells other than skip, after first doing
     * the same for those that hold a piece; passing this as skip stops each step from going
     * straight back to its caller.
     */
    private void relinkSelf(Unit skip) {
        Unit last = null;
        Unit[] linked = this.owner.getLinkedUnits(this.state);
        for (int i = 0; i < linked.length; ++i) {
            if (linked[i] == skip) {
                continue;
            }
            last = linked[i];
            if (last.piece == null) {
                continue;
            }
            last.relinkSelf(this);
        }
        if (last != null) {
            Unit holder = this.piece;
            this.piece.contTarget.removePiece(this.piece);
            holder.contTarget = last;
            holder.needsRedraw = true;
            last.placePiece(holder);
        }
    }

    /**
     * Walks the same chain as relinkSelf but only flags this cell's piece needsRedraw when a
     * linked cell exists.
     */
    private void relinkOther(Unit skip) {
        Unit last = null;
        Unit[] linked = this.owner.getLinkedUnits(this.state);
        for (int i = 0; i < linked.length; ++i) {
            if (linked[i] == skip) {
                continue;
            }
            last = linked[i];
            if (last.piece == null) {
                continue;
            }
            last.relinkOther(this);
        }
        if (last != null) {
            this.piece.needsRedraw = true;
        }
    }

    /**
     * True when a neighbouring kind-0 piece has a different colour from this cell's piece; the
     * test markLinked uses, minus its state-8 check, and nothing is changed.
     */
    public boolean hasRival() {
        Unit[] linked = this.owner.getLinkedOrSpawn(this.state);
        boolean found = false;
        for (int i = 0; i < linked.length; ++i) {
            if (linked[i].piece == null || linked[i].piece.stepCount == this.piece.stepCount || linked[i].piece.kind != 0) {
                continue;
            }
            found = true;
        }
        return found;
    }

    /**
     * Draws random cells until one is empty, in play, not kind -2, and has no empty active-linked
     * cell more than 5 pixels below it, so findContinuation would find no empty target under it.
     */
    public Unit pickRandomFree() {
        while (true) {
            int index = GameScreen.randomInt(this.units.length);
            if (this.units[index].piece != null || this.units[index].kind == -2 || !this.isCellInPlay(this.units[index])) {
                continue;
            }
            int ok = 1;
            Unit candidate = this.units[index];
            Unit[] linked = candidate.owner.getActiveLinked(candidate.state);
            for (int j = 0; j < linked.length; ++j) {
                Unit other = linked[j];
                if (candidate.getY(true) + 5 < other.getY(true) && other.piece == null) {
                    ok = 0;
                    break;
                }
            }
            if (ok != 0) {
                return this.units[index];
            }
        }
    }

    /**
     * Advances a piece's animation by one frame and ends the state after its last frame, back to
     * 0, or -1 for state 4, which also removes the piece from its cell. The result is true while
     * states 4 and 8 run, on every frame of 7, in state 3 before frame 4, and in 3 and 5 whenever
     * quiet is set; quiet also skips the world updates of states 7 and 8.
     */
    public final boolean stepState(boolean quiet) {
        switch (this.state) {
            case 1:
                ++this.frame;
                if (this.frame > 3) {
                    this.state = 0;
                }
                return false;
            case 2:
                if (this.frame < 2) {
                    ++this.frame;
                }
                return false;
            case 3:
                ++this.frame;
                if (this.frame >= 5) {
                    this.state = 0;
                    // Kinds 1, 8 and 2 use laneIndex as an animation counter, restarted here when
                    // the state ends.
                    if (this.kind == 1 || this.kind == 8 || this.kind == 2) {
                        this.laneIndex = 0;
                    }
                }
                return this.frame < 4 || quiet;
            case 4:
                ++this.frame;
                if (this.frame >= 4) {
                    this.state = -1;
                    this.contTarget.removePiece(this);
                    return false;
                }
                return true;
            case 5:
                ++this.frame;
                if (this.frame > 1) {
                    this.state = 0;
                }
                return quiet;
            case 6:
                ++this.frame;
                if (this.frame > 1) {
                    this.state = 0;
                }
                return false;
            case 7:
                ++this.frame;
                if (this.frame >= 4) {
                    this.state = 0;
                    // A kind-4 piece whose counter reached 0 becomes kind 0; unless quiet, slot 2
                    // is freed and world.piecesCleared is stored in slotLastUsed[2].
                    if (this.phaseCount == 0) {
                        this.kind = 0;
                        if (!quiet) {
                            this.world.activeSlots[2] = -1;
                            this.world.slotLastUsed[2] = this.world.piecesCleared;
                        }
                        return true;
                    }
                }
                return true;
            case 8:
                ++this.frame;
                // Frame 3 applies the colour markLinked parked in position; paintState shows that
                // frame as a plain sprite 16 cell.
                if (this.frame == 3) {
                    this.stepCount = this.position;
                }
                if (this.frame >= 7) {
                    this.state = 0;
                    if (!quiet) {
                        this.world.resumeInput();
                    }
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Tries to make candidate this cell's target. A free candidate (-1) becomes 2, and one at 1,
     * the value findContinuation gives a cell that has found its own target, becomes 3; both are
     * then claimed by this cell. A candidate at 2 or 3 is taken over only when this cell lies
     * further in the board's turn direction by x than its current claimant, which is then
     * detached; 0 is refused.
     */
    private boolean tryAssign(Unit candidate) {
        if (candidate.position != -1 && candidate.position != 1) {
            if (candidate.position == 2 || candidate.position == 3) {
                if (this.owner.direction == 1 && this.getX(true) > candidate.prevTarget.getX(true) || this.owner.direction == 2 && this.getX(true) < candidate.prevTarget.getX(true)) {
                    Unit prev = candidate.prevTarget;
                    candidate.prevTarget = this;
                    this.detach(prev);
                    return true;
                }
            }
            return false;
        } else {
            candidate.prevTarget = this;
            if (candidate.position != -1) {
                candidate.position = 3;
                return true;
            } else {
                candidate.position = 2;
                return true;
            }
        }
    }

    /**
     * Returns the first in-play cell in index order that is not kind -2 and does not hold a kind
     * 100 or 101 piece, even if it holds another piece; null when none qualify.
     */
    public Unit takeFreeCell() {
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].piece == null || this.units[i].piece.kind != 100 && this.units[i].piece.kind != 101) {
                if (this.units[i].kind == -2) {
                    continue;
                }
                if (this.isCellInPlay(this.units[i])) {
                    return this.units[i];
                }
            }
        }
        return null;
    }

    /**
     * Counts in-play cells other than kind -2, whether occupied or not.
     */
    public int countAvailable() {
        int count = 0;
        for (int i = 0; i < this.units.length; ++i) {
            if (this.units[i].kind != -2 && this.isCellInPlay(this.units[i])) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Random empty in-play cell in the given lane, skipping kind -2 cells and cells whose stream
     * flag needsRedraw is set; keeps drawing until one qualifies.
     */
    public Unit pickByLane(int lane) {
        int index;
        do {
            index = GameScreen.randomInt(this.units.length);
        } while (this.units[index].piece != null || this.units[index].kind == -2 || this.units[index].needsRedraw || !this.isCellInPlay(this.units[index]) || this.units[index].laneIndex != lane);
        return this.units[index];
    }

    /**
     * Draws the cell's effect level from a 12-pixel-wide strip of sprite 123 centred on the cell,
     * e.g. level 2 takes x 24 to 36; only cells with phaseCount 1 draw.
     */
    public void drawEffects(Graphics graphics) {
        if (this.kind == -2 || this.phaseCount != 1) {
            return;
        }
        int srcX = this.stepCount * 12;
        this.getGame().getSprite(123).drawRegionAnchored(graphics, this.getX(false), this.getY(false), srcX, 0, 12, 12, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Draws sprite 122 centred on the cell's current, not predicted, position; kind -2 cells have
     * no icon.
     */
    public void paintIcon(Graphics graphics) {
        if (this.kind == -2) {
            return;
        }
        this.getGame().getSprite(122).drawAligned(graphics, this.getX(false), this.getY(false), Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Mirror of incrementStep for a backward phase unit; a negative stepCount makes startTurn
     * choose direction 2.
     */
    public void decrementStep() {
        if (this.state == 2) {
            return;
        }
        --this.stepCount;
        this.previewStep();
        this.elapsed = this.getTime();
    }

    /**
     * Linked cells through order-0 routes only, skipping cells out of play and kind -2 cells, so
     * spawn links never take part in moveTo and the relink walks.
     */
    public Unit[] getLinkedUnits(int cellIndex) {
        int count = 0;
        int length = this.routeTable[cellIndex].length;
        Unit[] linked = new Unit[length * 2];
        for (int i = 0; i < length; ++i) {
            if (this.isCellInPlay(this.units[this.routeTable[cellIndex][i]]) && this.routeOrders[cellIndex][i] == 0 && this.units[this.routeTable[cellIndex][i]].kind != -2) {
                linked[count] = this.units[this.routeTable[cellIndex][i]];
                ++count;
            }
        }
        Unit[] result = new Unit[count];
        System.arraycopy(linked, 0, result, 0, count);
        return result;
    }

    /**
     * Called on the owner board: returns its cells that route to a kind -2 cell and whose
     * predicted lane and row give the requested slot, with slot = row + lane * rowsPerPhase.
     * Example: with 2 rows per lane, lane 1 and row 0 give slot 2.
     */
    private Unit[] collectAt(int slot) {
        Unit[] linked = new Unit[10];
        int count = 0;
        for (int i = 0; i < this.units.length; ++i) {
            for (int j = 0; j < this.routeTable[i].length; ++j) {
                if (this.units[this.routeTable[i][j]].kind == -2) {
                    int lane = this.units[i].laneIndex + this.predictLane(true);
                    if (lane >= this.phaseCount) {
                        lane -= this.phaseCount;
                    }
                    if (this.predictRow() + lane * this.rowsPerPhase == slot) {
                        linked[count] = this.units[i];
                        ++count;
                    }
                }
            }
        }
        Unit[] result = new Unit[count];
        System.arraycopy(linked, 0, result, 0, count);
        return result;
    }

    /**
     * Linked cells for the cell with this cellIndex. A route to a kind -2 entry is replaced by the
     * cells collectAt finds for the spawn slot. Conditional routes are not filtered here.
     */
    public Unit[] getLinkedOrSpawn(int cellIndex) {
        int length = this.routeTable[cellIndex].length;
        int count = 0;
        Unit[] linked = new Unit[length * 2];
        for (int i = 0; i < length; ++i) {
            if (this.isCellInPlay(this.units[this.routeTable[cellIndex][i]])) {
                if (this.units[this.routeTable[cellIndex][i]].kind == -2) {
                    // The slot uses this board's predicted row and this cell's lane shifted by the
                    // board's predicted lane; the owner board then supplies its cells facing that
                    // slot.
                    int lane = this.units[cellIndex].laneIndex + this.predictLane(true);
                    if (lane >= this.phaseCount) {
                        lane -= this.phaseCount;
                    }
                    int k = 0;
                    int slot = this.predictRow() + lane * this.rowsPerPhase;
                    Unit[] spawned = this.owner.collectAt(slot);
                    while (k < spawned.length) {
                        linked[count] = spawned[k];
                        ++k;
                        ++count;
                    }
                } else {
                    linked[count] = this.units[this.routeTable[cellIndex][i]];
                    ++count;
                }
            }
        }
        Unit[] result = new Unit[count];
        System.arraycopy(linked, 0, result, 0, count);
        return result;
    }

    /**
     * Like getLinkedOrSpawn, but an order-1 route counts only when its row equals predictRow and
     * other non-zero orders are left out. Example: an order-1 entry with row 1 links only while
     * the board is at, or about to reach, row 1.
     */
    public Unit[] getActiveLinked(int cellIndex) {
        int length = this.routeTable[cellIndex].length;
        Unit[] linked = new Unit[length * 2];
        int count = 0;
        for (int i = 0; i < length; ++i) {
            if (this.isCellInPlay(this.units[this.routeTable[cellIndex][i]]) && (this.routeOrders[cellIndex][i] == 0 || this.routeOrders[cellIndex][i] == 1 && this.routeRows[cellIndex][i] == this.predictRow())) {
                if (this.units[this.routeTable[cellIndex][i]].kind == -2) {
                    int lane = this.units[cellIndex].laneIndex + this.predictLane(true);
                    if (lane >= this.phaseCount) {
                        lane -= this.phaseCount;
                    }
                    int k = 0;
                    int slot = this.predictRow() + lane * this.rowsPerPhase;
                    Unit[] spawned = this.owner.collectAt(slot);
                    while (k < spawned.length) {
                        linked[count] = spawned[k];
                        ++k;
                        ++count;
                    }
                } else {
                    linked[count] = this.units[this.routeTable[cellIndex][i]];
                    ++count;
                }
            }
        }
        Unit[] result = new Unit[count];
        System.arraycopy(linked, 0, result, 0, count);
        return result;
    }

    /**
     * Builds the board from a byte stream: a header of lane, row-per-lane, column and kind counts,
     * then one block per column with three bytes per cell, then each cell's route list. The first
     * block also sizes and creates the cells and reads their flags. An IOException stops reading
     * and leaves the board partly filled.
     */
    public void loadFromStream(InputStream stream) {
        try {
            DataInputStream data = new DataInputStream(stream);
            this.phaseCount = data.readByte();
            this.rowsPerPhase = data.readByte();
            this.position = data.readByte();
            this.screenX = data.readByte();
            int col = 0;
            this.cellXOffsets = new int[this.position][this.screenX][this.phaseCount];
            this.cellYOffsets = new int[this.position][this.screenX][this.phaseCount];
            for (; col < this.position; ++col) {
                byte count = data.readByte();
                if (col == 0) {
                    this.units = new Unit[count];
                    for (int i = 0; i < count; ++i) {
                        this.units[i] = new Unit(this, i);
                    }
                    this.routeTable = new int[count][];
                    this.routeOrders = new int[count][];
                    this.routeRows = new int[count][];
                    this.cellInPlay = new boolean[count][4];
                }
                for (int i = 0; i < count; ++i) {
                    byte xOffset = data.readByte();
                    byte yOffset = data.readByte();
                    byte packed = data.readByte();
                    // Low nibble is the lane; the shift keeps the byte's sign, so high nibbles 14
                    // and 15 give kinds -2 and -1, which get no offsets.
                    int lane = packed & 15;
                    int row = packed >> 4;
                    if (row != -1 && row != -2) {
                        // xOffset is the x offset that getX adds to screenY, and yOffset the y
                        // offset that getY adds to kind, per column, kind and lane.
                        this.cellXOffsets[col][row][lane] = xOffset;
                        this.cellYOffsets[col][row][lane] = yOffset;
                    }
                    if (col == 0) {
                        this.units[i].kind = row;
                        this.units[i].laneIndex = lane;
                        this.units[i].piece = null;
                        this.units[i].position = -1;
                        // Only first-block entries carry five booleans: needsRedraw, then the four
                        // cellInPlay flags read by isCellInPlay.
                        this.units[i].needsRedraw = data.readBoolean();
                        for (int j = 0; j < 4; ++j) {
                            this.cellInPlay[i][j] = data.readBoolean();
                        }
                    }
                }
            }
            // Route section: one size byte per cell, then per route the target cell index and a
            // byte whose high nibble is the order and low nibble the row.
            for (int i = 0; i < this.routeTable.length; ++i) {
                byte size = data.readByte();
                this.routeTable[i] = new int[size];
                this.routeOrders[i] = new int[size];
                this.routeRows[i] = new int[size];
                for (int j = 0; j < size; ++j) {
                    this.routeTable[i][j] = data.readByte();
                    byte orderByte = data.readByte();
                    this.routeOrders[i][j] = orderByte >> 4;
                    this.routeRows[i][j] = orderByte & 15;
                }
            }
            // Requests a garbage collection after the allocations; the VM may ignore it.
            System.gc();
        } catch (IOException ignored) {
        }
    }

    /**
     * Draws a piece at x, y by state and then kind: colour comes from setFrame(stepCount) on the
     * colour sheets and the frame picks a 10-pixel column, e.g. state 3 frame 2 on kind 0 uses x
     * 20. Nothing is drawn in state -1. In several branches for kinds 1, 2 and 8, laneIndex
     * advances on every call, so those animations run at the paint rate.
     */
    private void paintState(Graphics graphics, boolean showArrow, int x, int y) {
        GameMedia sprite = this.getSpriteById(120);
        if (this.state == -1) {
            return;
        }
        // State 7 on a counted piece picks the column from what remains, (3 - phaseCount) * 10, so
        // 1 left gives x 20, under an overlay from sprite 127 that steps back with frame; frame 0
        // shows a plain sprite 16 cell.
        if (this.state == 7) {
            if (this.frame != 0) {
                if (this.phaseCount > 0) {
                    GameMedia sprite1 = this.getSpriteById(121);
                    sprite1.setFrame(this.stepCount);
                    sprite1.drawRegionAnchored(graphics, x, y, (3 - this.phaseCount) * 10, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    sprite.setFrame(this.stepCount);
                    sprite.drawRegionAnchored(graphics, x, y, 0, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                this.getSpriteById(127).drawRegionAnchored(graphics, x, y, (3 - this.frame) * 20, 0, 20, 20, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            this.getSpriteById(16).drawRegionAnchored(graphics, x, y, 0, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        // State 8 shows the old colour with a sprite 127 overlay for frames 0 to 2, sprite 16 at
        // frame 3 when the colour switches, and the new colour from frame 4 as the column falls
        // from 20 to 0.
        if (this.state == 8) {
            if (this.frame < 3) {
                sprite.setFrame(this.stepCount);
                sprite.drawRegionAnchored(graphics, x, y, 0, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                this.getSpriteById(127).drawRegionAnchored(graphics, x, y, this.frame * 20, 0, 20, 20, Graphics.VCENTER | Graphics.HCENTER);
                return;
            } else if (this.frame != 3) {
                sprite.setFrame(this.stepCount);
                sprite.drawRegionAnchored(graphics, x, y, (6 - this.frame) * 10, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                return;
            } else {
                this.getSpriteById(16).drawRegionAnchored(graphics, x, y, 0, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
        } else if (this.state == 1) {
            int frameKind = this.frame;
            if (this.frame > 2) {
                frameKind = 1;
            }
            if (this.kind == 0) {
                sprite.setFrame(this.stepCount);
                sprite.drawRegionAnchored(graphics, x, y, frameKind * 10, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                return;
            } else {
                return;
            }
        } else if (this.state == 3) {
            if (this.frame == 0) {
                this.getSpriteById(124).drawAligned(graphics, x, y, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            if (this.frame == 1) {
                this.getSpriteById(16).drawRegionAnchored(graphics, x, y, 0, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            if (this.kind == 0) {
                sprite.setFrame(this.stepCount);
                sprite.drawRegionAnchored(graphics, x, y, (4 - this.frame) * 10, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            if (this.kind == 100) {
                this.getSpriteById(15).drawRegionAnchored(graphics, x, y, (this.frame - 2) * 12, 0, 12, 12, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            if (this.kind == 4) {
                GameMedia sprite1 = this.getSpriteById(121);
                sprite1.setFrame(this.stepCount);
                sprite1.drawRegionAnchored(graphics, x, y, 0, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                return;
            } else if (this.kind == 1) {
                this.getSpriteById(125).drawRegionAnchored(graphics, x, y, (this.frame - 2) * 10, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                return;
            } else if (this.kind == 8) {
                this.getSpriteById(128).drawRegionAnchored(graphics, x, y, 0, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                return;
            } else if (this.kind == 2) {
                GameMedia sprite1 = this.getSpriteById(126);
                sprite1.setFrame(this.stepCount);
                sprite1.drawRegionAnchored(graphics, x, y, 0, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
        } else if (this.state == 4 && this.frame >= 0) {
            this.getSpriteById(16).drawRegionAnchored(graphics, x, y, this.frame * 10, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
            return;
        } else if (this.state != 5 && this.state != 6) {
            // Idle drawing: a kind-0 piece in direction 1 or 2 uses column 4 (x 40), otherwise
            // column 0.
            if (this.kind == 0) {
                int dir = 0;
                sprite.setFrame(this.stepCount);
                if (this.direction != 0) {
                    if (this.direction == 1 || this.direction == 2) {
                        dir = 4;
                    }
                } else {
                    dir = 0;
                }
                sprite.drawRegionAnchored(graphics, x, y, dir * 10, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
            } else if (this.kind == 1) {
                int dir = 0;
                if (this.direction != 0) {
                    if (this.direction == 1 || this.direction == 2) {
                        dir = 2;
                    }
                } else {
                    dir = 0;
                }
                this.getSpriteById(125).drawRegionAnchored(graphics, x, y, this.laneIndex * 10, dir * 10, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                ++this.laneIndex;
                if (this.laneIndex >= 4) {
                    this.laneIndex = 0;
                }
            } else if (this.kind == 2) {
                if (this.direction == 2) {
                    return;
                }
                GameMedia sprite1 = this.getSpriteById(126);
                int laneSel;
                if (this.direction != 1) {
                    ++this.laneIndex;
                    if (this.laneIndex > 1) {
                        this.laneIndex = 0;
                    }
                    laneSel = this.laneIndex;
                } else {
                    laneSel = 1;
                }
                sprite1.setFrame(this.stepCount);
                sprite1.drawRegionAnchored(graphics, x, y, laneSel * 10, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
            } else if (this.kind == 8) {
                GameMedia sprite1 = this.getSpriteById(128);
                if (this.direction != 0) {
                    if (this.direction == 1 || this.direction == 2) {
                        ++this.laneIndex;
                        if (this.laneIndex >= 3) {
                            this.laneIndex = 0;
                        }
                        sprite1.drawRegionAnchored(graphics, x, y, (2 + this.laneIndex) * 10, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                    }
                } else {
                    this.laneIndex = 0;
                    sprite1.drawRegionAnchored(graphics, x, y, 0, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                }
            } else if (this.kind == 4) {
                GameMedia sprite1 = this.getSpriteById(121);
                sprite1.setFrame(this.stepCount);
                sprite1.drawRegionAnchored(graphics, x, y, (3 - this.phaseCount) * 10, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
            } else if (this.kind == 100) {
                this.getSpriteById(15).drawRegionAnchored(graphics, x, y, 24, 0, 12, 12, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (this.marked && showArrow) {
                // Arrow pointing from this piece towards its owner.
                GameMedia sprite1 = this.getSpriteById(129);
                int ownerCol = this.owner.getX(false);
                int ownerRow = this.owner.getY(false);
                // Twelve directions run clockwise from 0 (owner straight above) through 3 (right),
                // 6 (below, also used when both points match) and 9 (left), with off-axis cases
                // split by whether dy < dx. Example: owner 10 right and 4 up gives 2.
                int dir = -1;
                if (x != ownerCol) {
                    if (y != ownerRow) {
                        if (x >= ownerCol) {
                            if (x > ownerCol) {
                                int dy = Math.abs(ownerRow - y);
                                int dx = Math.abs(ownerCol - x);
                                if (y <= ownerRow) {
                                    if (dy < dx) {
                                        if (dy < dx) {
                                            dir = 8;
                                        }
                                    } else {
                                        dir = 7;
                                    }
                                } else if (dy < dx) {
                                    if (dy < dx) {
                                        dir = 10;
                                    }
                                } else {
                                    dir = 11;
                                }
                            }
                        } else {
                            int dy = Math.abs(ownerRow - y);
                            int dx = Math.abs(ownerCol - x);
                            if (y > ownerRow) {
                                if (dy < dx) {
                                    if (dy < dx) {
                                        dir = 2;
                                    }
                                } else {
                                    dir = 1;
                                }
                            } else if (dy < dx) {
                                if (dy < dx) {
                                    dir = 4;
                                }
                            } else {
                                dir = 5;
                            }
                        }
                    } else if (x <= ownerCol) {
                        dir = 3;
                    } else {
                        dir = 9;
                    }
                } else if (y > ownerRow) {
                    dir = 0;
                } else {
                    dir = 6;
                }
                if (dir != -1) {
                    // The tables map a direction to a flip state and to a 24-pixel frame column;
                    // direction 9 uses flip state 1, column 0.
                    sprite1.setFlipState(arrowFlips[dir]);
                    sprite1.drawRegionAnchored(graphics, x, y, arrowFrames[dir] * 24, 0, 24, 24, Graphics.VCENTER | Graphics.HCENTER);
                    return;
                }
                return;
            }
            return;
        } else {
            // States 5 and 6 draw one fixed column per kind, and kind 1 keeps cycling laneIndex
            // there too.
            if (this.kind == 0) {
                sprite.setFrame(this.stepCount);
                sprite.drawRegionAnchored(graphics, x, y, 30, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                return;
            } else if (this.kind == 1) {
                this.getSpriteById(125).drawRegionAnchored(graphics, x, y, this.laneIndex * 10, 10, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                ++this.laneIndex;
                if (this.laneIndex >= 4) {
                    this.laneIndex = 0;
                }
                return;
            } else if (this.kind == 8) {
                this.getSpriteById(128).drawRegionAnchored(graphics, x, y, 10, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                return;
            } else if (this.kind == 2) {
                GameMedia sprite1 = this.getSpriteById(126);
                sprite1.setFrame(this.stepCount);
                sprite1.drawRegionAnchored(graphics, x, y, 10, 0, 10, 10, Graphics.VCENTER | Graphics.HCENTER);
                return;
            } else {
                return;
            }
        }
    }
}
