/*
 * Runs a falling-block puzzle game on a full-screen canvas. start() shows the canvas and starts a
 * thread running run(), which loads assets and then loops: it polls the key fields that the
 * UI-thread key callbacks fill, advances the updateGame state machine while play is active, and
 * paints at a paced frame rate through waitFrame. The board is kept twice: boardCells is a byte
 * grid used for collisions and line checks, and cells is an array of BlockCell objects holding
 * packed colour/edge values and pixel positions used for drawing and animation. lockPiece and
 * removeFullRows update both. Settings and one saved board per game mode are serialised into byte
 * buffers and stored through ByteUtil record calls. Menus and dialogs are delegated to ScreenView,
 * which calls back into the public game methods.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MtetrisCanvas extends FullCanvas implements Runnable {
    /**
     * Screen size is fixed here at 240x320 rather than read from the canvas, and every block,
     * margin and board size computed in loadAssets derives from these two values.
     */
    int                      canvasHeight;
    /**
     * Key code that the right soft key (-7) is rewritten to in keyPressed; the constructor sets it
     * to 35, the code of the '#' key.
     */
    int                      hashKeyCode;
    /**
     * Taken in run from the SiteURL application property, or from MIDlet-Info-URL when that is
     * absent; siteFound is set when either exists.
     */
    static String            siteUrl;
    int                      canvasWidth         = 240;
    /**
     * Counts frames of soft drop; a point is added only on frames where the old value is odd, so
     * soft drop scores one point every other frame.
     */
    int                      tickCounter;
    /**
     * Off-screen image of canvas size; while an overlay screen is up, the game is drawn into it
     * and its contents are shown beneath the overlay.
     */
    Image                    backBuffer;
    /**
     * Cached rendering of the background bands and figures, rebuilt by randomizeBackground and
     * copied by drawBackground when it is not drawing from the grid.
     */
    Image                    backgroundImage;
    /**
     * Set when '#' fires screen.onSelect(1) while paused, so a held '#' selects only once;
     * resetInput clears it after the key is released.
     */
    boolean                  hashHeld;
    /**
     * Background figure grid, one entry per background cell.
     */
    int[][]                  backgroundGrid;
    /**
     * Size of one background cell.
     */
    int                      backgroundCellSize;
    /**
     * Background cells needed to cover the height, plus one for the remainder; at 320 pixels with
     * 18-pixel cells this is 320 / 18 + 1 = 18.
     */
    int                      visibleRows;
    /**
     * Index of the palette in backgroundColors now in use; randomizeBackground never picks the
     * same one twice in a row.
     */
    int                      backgroundPalette;
    int                      visibleCols;
    /**
     * One gradient per palette: entry 0 is the palette's base colour and later entries get darker,
     * with the last left at 0, so the bottom band is brightest.
     */
    int[][]                  backgroundColors;
    /**
     * Each figure is 16 values, a 4x4 pattern in row-major order; randomizeBackground copies them
     * into backgroundGrid, where non-zero means a filled square.
     */
    int[][]                  backgroundFigures;
    /**
     * True for games started with newGame or continueGame and false for playLevel; saveLevel
     * applies its best-level check only when this is false in mode 1.
     */
    boolean                  freshGame;
    /**
     * Board cell height in pixels; loadAssets always makes it equal to blockWidth, so cells are
     * square.
     */
    int                      blockHeight;
    int                      blockWidth;
    /**
     * First step of the '#', '2', '5' sequence (raw key codes) that sets cheatUnlocked while
     * screen 7 is shown; handleKeys clears it on the next key.
     */
    boolean                  unlockHashPressed;
    /**
     * Second step of that sequence, set when the raw code of '2' follows '#'; any other key clears
     * it.
     */
    boolean                  unlockTwoPressed;
    /**
     * Static and never reset once set; enables the level keys 0, 3, 7 and 9 during play and makes
     * saveLevel skip its mode 1 save.
     */
    static boolean           cheatUnlocked;
    /**
     * Loop condition of run; quitGame clears it, as does loadAssets when the logo or splash step
     * throws.
     */
    boolean                  running;
    /**
     * Number of RGB triples read from the colour resource; fillColors and shadeColors both have
     * this length.
     */
    int                      colorCount;
    /**
     * bonus0 to bonus3 are four counters set by setLevelBonuses for prepared boards, zeroed by
     * clearBoard and resetBonuses, and stored with the saved board.
     */
    private int              bonus3;
    private int              bonus0;
    /**
     * Lines needed to finish the current level.
     */
    private int              levelLineGoal;
    /**
     * Only zeroed here and carried through the saved board as one byte.
     */
    private int              bonusSeed;
    private int              bonus2;
    private int              bonus1;
    /**
     * Darker variant of each fill color, used for the block edges.
     */
    int[]                    shadeColors;
    public static boolean    sharedFlag;
    /**
     * Sum of ByteUtil.frameDelta over every updateGame call; loadAssets sets it to 0.
     */
    int                      playTime;
    /**
     * Limits a held down key to one soft-drop request; resetInput clears it once the key is
     * released.
     */
    boolean                  dropKeyLatched;
    /**
     * drawPieces draws the falling piece and its ghost only while this is set; spawnPiece and the
     * end of settling set it.
     */
    boolean                  boardActive;
    /**
     * paint draws the game only while this is set; menu and record screens clear it.
     */
    boolean                  repaintNeeded;
    /**
     * Saved with the settings; loadSprites clears it when no sprite file loads.
     */
    boolean                  spritesEnabled;
    /**
     * While false, drawGame fills the board area black instead of drawing cells; set when the
     * intro effect starts or when there is no intro.
     */
    boolean                  boardVisible;
    /**
     * When set, paint draws the game through backBuffer and then lets the ScreenView paint over
     * it.
     */
    boolean                  screenOverlay;
    /**
     * Gates the ghost outline and is cleared while effects run or cells settle; state 9 sets it
     * again when it hands back to state 0.
     */
    boolean                  canTick;
    /**
     * When set together with screenOverlay, paint reuses the last backBuffer instead of drawing
     * the game again.
     */
    boolean                  frameHeld;
    /**
     * Set by the down key; while set, state 0 drops the piece up to two rows per frame and adds
     * soft-drop points.
     */
    boolean                  softDropRequested;
    /**
     * Rows in the board model, more than fit on screen (see buildBoardLayout); row 0 is the bottom
     * row.
     */
    int                      boardRows;
    int                      boardCols;
    /**
     * Screen x of the board's left edge; drawGame recomputes it every frame to centre the board.
     */
    int                      boardX;
    /**
     * Screen y of the top edge of board row 0; a row r is drawn at boardBottomY - r * blockHeight,
     * so higher rows have smaller y.
     */
    int                      boardBottomY;
    /**
     * The falling piece as a 4x4 grid with row 0 at the top: 0 is empty, positive values are
     * filled and 2 marks the pivot cell.
     */
    int[][]                  pieceGrid;
    /**
     * pieceX and pieceY are the pivot's column and row inside the current grid. Grid cell (r, c)
     * lands on board column pieceCol - pieceX + c and board row pieceRow + pieceY - r, because
     * grid rows grow downward and board rows grow upward.
     */
    int                      pieceX;
    int                      pieceY;
    /**
     * The row the piece would land on.
     */
    int                      ghostRow;
    /**
     * Milliseconds spent in the lock delay, state 25; the piece locks once this reaches 500.
     */
    int                      lockTimer;
    /**
     * pieceCol and pieceRow are the board column and row of the pivot cell; rotation keeps them
     * fixed, so pieces turn about the pivot.
     */
    int                      pieceCol;
    int                      pieceRow;
    /**
     * Sequence of five pieces, the first one is the falling piece.
     */
    int[]                    pieceSeq;
    /**
     * Makes rotation happen once per press of the fire key; cleared on spawn and on key release.
     */
    boolean                  rotateLatch;
    /**
     * Board row that new pieces appear near, set by loadAssets just above the rows that fit on
     * screen.
     */
    int                      spawnRow;
    /**
     * nextGrid1 to nextGrid4 hold the shapes of pieceSeq[1] to pieceSeq[4] for the preview, with
     * nextX1..nextY4 giving each one's pivot column and row.
     */
    int[][]                  nextGrid1;
    int[][]                  nextGrid2;
    int                      nextX2;
    int                      nextY2;
    int[][]                  nextGrid3;
    int                      nextX3;
    int                      nextY3;
    int[][]                  nextGrid4;
    int                      nextX4;
    int                      nextY4;
    int                      nextX1;
    int                      nextY1;
    /**
     * rotatedGrid and transposedGrid are scratch grids for rotateGrid; only their contents after a
     * rotation matter.
     */
    int[][]                  rotatedGrid;
    /**
     * Side of every piece grid, set to 4 in buildBoardLayout; loadPieces reads shape rows of this
     * many bytes.
     */
    int                      pieceSize;
    /**
     * pieceMinCol and pieceMinRow are the first non-empty column and row of the current grid;
     * loops over the piece start there.
     */
    int                      pieceMinCol;
    int                      pieceMinRow;
    int[][]                  transposedGrid;
    /**
     * Color index for each piece type.
     */
    int[]                    pieceColors;
    /**
     * Number of shapes read by loadPieces; random piece types are drawn from 0 to one less than
     * this.
     */
    int                      pieceTypeCount;
    /**
     * Four rows by 100 bytes: shape t occupies columns t * 4 to t * 4 + 3, so at most 25 shapes
     * fit, matching the length of pieceColors.
     */
    byte[][]                 pieceShapes;
    /**
     * While paused, makes the fire key select only once per press; resetInput clears it.
     */
    boolean                  fireHeld;
    /**
     * Chosen in loadAssets by the longer screen side: the default font below 204 pixels, font "2"
     * below 240, otherwise font "3".
     */
    BitmapFont               font;
    /**
     * Set to 1 by saveLevel and stored at byte 55 of the settings.
     */
    byte                     savedGameFlag;
    /**
     * Values 0 and 1 are tested in setLevelBonuses; resetSettings sets 1.
     */
    byte                     difficulty;
    /**
     * Static; when false, updateGhost does nothing and drawPieces skips the outline.
     */
    static boolean           ghostEnabled;
    byte                     option3;
    byte                     option2;
    byte                     menuChoice;
    /**
     * Current level.
     */
    int                      level;
    /**
     * Buffer for one saved board: two bytes per cell (edge flags, then colour) followed by 16
     * bytes of counters, which fit in the 25 spare bytes.
     */
    byte[]                   levelData;
    /**
     * State updateGame moves to when the current transitional state finishes.
     */
    int                      nextState;
    /**
     * True while the in-game menu dialog is open; '*' or fire toggles it.
     */
    boolean                  menuOpen;
    /**
     * run calls updateGame only while this is set.
     */
    boolean                  playActive;
    /**
     * One entry per game mode, set to 1 once saveLevel has stored a board for that mode.
     */
    public int[]             savedModes;
    int                      score;
    /**
     * Settings buffer of 827 bytes: bytes 0 to 13 hold flags and per-mode values, shorts at
     * offsets 49, 51 and 53 hold the records and byte 55 the saved-game flag.
     */
    byte[]                   settingsData;
    /**
     * Best prepared level reached per mode, -1 when there is none.
     */
    byte[]                   bestLevels;
    static boolean           soundEnabled;
    /**
     * Set by lineTotal to 60 - 4 * (level + 1), at least 0; updateGame turns it into a drop
     * interval of dropSpeed * 10 ms, and at 0 the piece drops every frame.
     */
    int                      dropSpeed;
    /**
     * Game state: 0 falling, 3 flashing cleared rows, 4 settling, 5 failure, 6 effect start, 7
     * intro, 9 effect running, 10 next board, 12 records, 13 board done, 14 and 15 dialogs, 25
     * lock delay, 30 spawn.
     */
    int                      state;
    /**
     * Seconds of play, counted in updateGame and saved with the board as a short.
     */
    int                      playSeconds;
    /**
     * Milliseconds paint sleeps on each loading-bar frame.
     */
    static int               loadingDelay        = 250;
    /**
     * Lines cleared in the whole game, compared with bestLines in checkRecords.
     */
    int                      totalLines;
    /**
     * Game mode: 0 and 1 use the "cfigures" shapes, 2 uses "afigures"; mode 1 starts each level
     * from a prepared board.
     */
    int                      gameMode;
    static boolean           vibrationEnabled    = false;
    /**
     * Duration of the last updateGame call in milliseconds.
     */
    long                     updateMillis;
    /**
     * Six ints per sprite: entries 0 and 1 are the frame width and height used by drawSprite, and
     * loadSprites sets entries 4 and 5 for some sprites.
     */
    int[][]                  spriteInfo;
    Image[]                  sprites;
    /**
     * Half a block of space below the board.
     */
    int                      bottomMargin;
    /**
     * One font line plus two pixels above the board.
     */
    int                      topMargin;
    boolean                  spritesLoaded;
    /**
     * Set by checkRecords when any best value was beaten.
     */
    boolean                  newRecord;
    /**
     * Original board rows cleared by the last lock, clearedCount entries long; drawGame flashes
     * them and state 3 moves their cells.
     */
    int[]                    clearedRows;
    int                      clearedCount;
    /**
     * Set to 4 when rows are cleared and lowered every 50 ms in state 3; odd values highlight the
     * rows, and once it goes below 0 the cleared cells are moved to the top.
     */
    int                      flashCounter;
    boolean                  oneShotPending;
    /**
     * keyRepeats and oneShotPending decide whether run may handle a held key again; keyPressed
     * sets one or the other.
     */
    boolean                  keyRepeats;
    /**
     * Key being handled.
     */
    int                      lastKey;
    /**
     * Raw key code before keyPressed rewrites it; the unlock sequence tests this, so only the
     * number keys count there.
     */
    int                      lastKeyCode;
    /**
     * True between keyPressed and keyReleased.
     */
    boolean                  keyDown;
    /**
     * Set when handleKeys has consumed the key; keyReleased then clears lastKey at once, otherwise
     * it defers the clear through releasePending so a quick tap is still handled once.
     */
    boolean                  keyIdle;
    boolean                  releasePending;
    /**
     * Sound ids at or above this are ignored unless forced; a forced call plays id soundCount
     * itself.
     */
    static int               soundCount          = 5;
    int                      secondsCounter;
    /**
     * Cached drawing of the locked cells, reused in state 0 until needsLayout asks for a redraw.
     */
    Image                    boardImage;
    /**
     * Lets us know that the board image needs to be redrawn.
     */
    boolean                  needsLayout;
    boolean                  continueFlag;
    /**
     * Occupancy grid indexed [row][col] with row 0 at the bottom; any value above 0 blocks a piece
     * and counts toward a full row.
     */
    byte[][]                 boardCells;
    /**
     * Rows cleared by the last lock, used for scoring and line counts.
     */
    private int              linesThisDrop;
    /**
     * Incremented in removeFullRows when a compacted cell equals bonusColor.
     */
    private int              colorMatches;
    private int              bonusColor;
    Image                    splashImage;
    /**
     * Chooses the state after settling: 5 when set, 13 otherwise.
     */
    boolean                  levelFailed;
    Image                    logoImage;
    /**
     * Opaque ARGB fill colours, one per colour index.
     */
    int[]                    fillColors;
    ScreenView               screen;
    /**
     * While set, keys go to the ScreenView and run calls screen.update each frame.
     */
    boolean                  pausedFlag;
    /**
     * dialogWidth is 90 percent of the canvas width; dialogHeight fits two sprite-3 frames and one
     * line of the screen font.
     */
    int                      dialogHeight;
    int                      dialogWidth;
    static boolean           startupFlag         = true;
    boolean                  firstPress;
    boolean                  fastDrop;
    /**
     * Number of background palettes read from the background colour resource.
     */
    int                      backgroundColorCount;
    int                      spriteSetCount;
    int                      spriteCount;
    /**
     * Level that setLevelBonuses gives fixed values instead of computing them; 0 unless changed
     * elsewhere.
     */
    int                      bonusLevel;
    int                      blockCount;
    /**
     * One BlockCell per board cell, index row * boardCols + col; drawing uses each cell's own x, y
     * offsets, so cells can move while they settle.
     */
    BlockCell[]              cells;
    public static boolean    siteFound           = false;
    /**
     * Plays the visual effects of states 6, 7 and 9.
     */
    SfxPlayer                effects;
    /**
     * Loading-bar progress from 0 to 100, advanced in drawGame.
     */
    int                      fadeStep;
    static boolean           effectsEnabled      = true;
    /**
     * lineClearedFlag and dropping request a sound for the frame; updateGame plays at most one and
     * clears both.
     */
    boolean                  lineClearedFlag;
    /**
     * True while the loading bar shows; updateGame does nothing and drawGame draws only the bar.
     */
    boolean                  fadingOut;
    boolean                  dropping;
    static boolean           introEnabled        = true;
    /**
     * Length in milliseconds of the previous run loop pass, added to bonusCounter.
     */
    int                      frameMillis;
    int                      bestLevel;
    int                      bestLines;
    int                      bestScore;
    /**
     * Millisecond accumulator that adds one to the play seconds each time it passes 1000.
     */
    int                      bonusCounter;
    /**
     * Half of this is the step cells fall per speed unit while settling.
     */
    int                      blockSizeTop;
    int                      blockHeightHalf;
    /**
     * Set by the up key once per press; state 0 then drops up to four rows per frame until the
     * piece lands.
     */
    boolean                  hardDrop;
    boolean                  hardDropUsed;
    Thread                   gameThread;
    /**
     * Settling moves cells once every 10 ms of accumulated frame time.
     */
    int                      settleTimer;
    /**
     * Flash steps come every 50 ms of accumulated frame time.
     */
    int                      flashTimer;
    /**
     * Milliseconds since the last one-row drop, compared with dropInterval.
     */
    int                      dropTimer;
    int                      dropInterval;
    /**
     * Lines cleared on the current level.
     */
    private int              levelLines;

    static {
        cheatUnlocked = false;
        sharedFlag = false;
    }

    /**
     * Sets start values only; the game thread is created here but runs only after start(), and
     * assets load inside run.
     */
    public MtetrisCanvas() {
        canvasHeight      = 320;
        playActive        = false;
        repaintNeeded     = false;
        screenOverlay     = false;
        pausedFlag        = false;
        logoImage         = null;
        splashImage       = null;
        running           = true;
        hashHeld          = false;
        unlockHashPressed = false;
        unlockTwoPressed  = false;
        dropKeyLatched    = false;
        hashKeyCode       = 35;
        keyRepeats        = false;
        oneShotPending    = false;
        lastKey           = 0;
        keyIdle           = true;
        releasePending    = false;
        dropTimer         = 0;
        dropInterval      = 8;
        spriteCount       = 0;
        bonusLevel        = 0;
        flashTimer        = 0;
        settleTimer       = 0;
        bonusCounter      = 0;
        frameMillis       = 0;
        tickCounter       = 0;
        lockTimer         = 0;
        fastDrop          = false;
        fadeStep          = 0;
        needsLayout       = true;
        gameThread        = new Thread(this);
    }

    /**
     * repaint plus serviceRepaints blocks until paint has run, then the sleep pads the frame to 47
     * ms, about 21 frames per second; a 12 ms paint sleeps 35 ms and a paint over 47 ms sleeps not
     * at all.
     */
    private final void waitFrame() {
        long startTime = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - startTime;
        long frameTime = 47L;
        if (elapsed < frameTime) {
            try {
                Thread.sleep(frameTime - elapsed);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns a signed byte into 0 to 255; -1 becomes 256 - 1 = 255.
     */
    private static int unsignedByte(byte b) {
        int value = b;
        if (b < 0) {
            value = 256 + b;
        }
        return value;
    }

    /**
     * Starts the game with the loading screen.
     */
    private void startGame() {
        // fadingOut makes the next frames show the loading bar. enterIntro then forces state 7
        // even when startLevel chose state 0; state 7 itself falls through to 0 when the intro is
        // disabled.
        screen.pendingTransition = false;
        fadingOut = true;
        enterIntro();
        playActive = true;
        repaintNeeded = true;
        pausedFlag = false;
        screenOverlay = false;
    }

    /**
     * Clears every per-press latch; run calls this once the key is released, so the next press can
     * rotate, hard-drop or select again.
     */
    public final void resetInput() {
        rotateLatch = false;
        softDropRequested = false;
        dropKeyLatched = false;
        hardDropUsed = false;
        hashHeld = false;
        fireHeld = false;
    }

    /**
     * Must run after backgroundCellSize is set; at 240x320 with 18-pixel cells the grid is 18 rows
     * by 14 columns.
     */
    private final void initBackgroundGrid() {
        visibleRows = canvasHeight / backgroundCellSize + 1;
        visibleCols = canvasWidth / backgroundCellSize + 1;
        backgroundGrid = new int[visibleRows][visibleCols];
    }

    /**
     * Draws one of the upcoming pieces next to the board.
     */
    private final void drawPreview(Graphics g0, int[][] grid, int type, int x, int y, int originCol, int originRow) {
        // The loop counts the rows and the columns of the 4x4 grid that hold any cell:
        // grid[outer][inner] tests row outer and grid[inner][outer] tests column outer.
        int usedCols = 0;
        int usedRows = 0;
        int rowFound = 0;
        int colFound = 0;
        for (int outer = 0; outer < pieceSize; outer++) {
            for (int inner = 0; inner < pieceSize; inner++) {
                if (grid[outer][inner] > 0 && rowFound == 0) {
                    rowFound = 1;
                    usedRows++;
                }
                if (grid[inner][outer] > 0 && colFound == 0) {
                    colFound = 1;
                    usedCols++;
                }
            }
            colFound = 0;
            rowFound = 0;
        }
        // The vertical offset moves the shape so its used rows sit around y, depending on where
        // the pivot row is; for a pivot in row 0 with three used rows it moves up one block.
        int offsetY = 0;
        if (originRow == 0) {
            if (usedRows == 3) {
                offsetY = -blockHeight;
            }
            if (usedRows == 2) {
                offsetY = -(blockHeight >> 1);
            }
        } else if (originRow > 0) {
            if (originRow > 1 && usedRows == 3) {
                offsetY = blockHeight;
            }
            if (usedRows == 2) {
                offsetY = blockHeight >> 1;
            }
            if (usedRows == 4) {
                offsetY = (blockHeight >> 1) + (blockHeight >> 2);
            }
        }
        // Centres the used columns on x: three used columns of 12 pixels give -(2 * 12 >> 1) =
        // -12.
        int offsetX = -((usedCols - 1) * blockWidth >> 1);
        if (originCol == 2) {
            offsetX -= blockWidth;
        }
        if (originCol == 0 && usedCols == 3) {
            offsetX += blockWidth;
        }
        if (originCol == 0 && usedCols == 1) {
            offsetX += blockWidth;
        }
        int color = pieceColors[type];
        // Neighbour lookups outside the grid throw and leave the value 0, so cells on the grid
        // border get an outline on that side.
        for (int row = pieceSize - 1; row >= 0; row--) {
            for (int col = pieceSize - 1; col >= 0; col--) {
                if (grid[row][col] > 0) {
                    int xPos = x + offsetX + (originCol + col) * blockWidth;
                    int yPos = y + offsetY - (originRow - row) * blockHeight;
                    int above = 0;
                    try {
                        above = grid[row - 1][col];
                    } catch (Exception e) {}
                    int below = 0;
                    try {
                        below = grid[row + 1][col];
                    } catch (Exception e) {}
                    int left = 0;
                    try {
                        left = grid[row][col - 1];
                    } catch (Exception e) {}
                    int right = 0;
                    try {
                        right = grid[row][col + 1];
                    } catch (Exception e) {}
                    // The preview packs the plain colour index, while board cells store index plus
                    // one.
                    int cell = encodeCell(color, above, below, left, right);
                    drawCell(g0, xPos, yPos, getEdgeFlags(cell), color);
                }
            }
        }
    }

    /**
     * With fromGrid, rows are drawn from the bottom up in the palette's gradient, and each figure
     * square is filled in the base colour when its grid value is non-zero or outlined when it is
     * 0; otherwise the cached image is copied. Anchor 20 is TOP | LEFT.
     */
    public final void drawBackground(Graphics g0, boolean fromGrid) {
        if (fromGrid) {
            g0.setClip(0, 0, canvasWidth, canvasHeight);
            for (int i = 0; i < visibleRows; i++) {
                g0.setColor(backgroundColors[backgroundPalette][i]);
                g0.fillRect(0, canvasHeight - backgroundCellSize - i * backgroundCellSize, canvasWidth, backgroundCellSize);
                g0.setColor(backgroundColors[backgroundPalette][0]);
                for (int col = 0; col < visibleCols; col++) {
                    if (backgroundGrid[i][col] == 0) {
                        g0.drawRect(backgroundCellSize * col, canvasHeight - backgroundCellSize - i * backgroundCellSize, backgroundCellSize, backgroundCellSize);
                    } else {
                        g0.fillRect(backgroundCellSize * col, canvasHeight - backgroundCellSize - i * backgroundCellSize, backgroundCellSize, backgroundCellSize);
                    }
                }
            }
            return;
        }
        g0.setClip(0, 0, canvasWidth, canvasHeight);
        g0.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Edge flags: 2 top, 4 bottom, 8 left, 0x10 right. A filled block gets white top and left
     * lines and the darker shade on bottom and right; an unfilled block (the ghost) draws only the
     * flagged lines in the two colours passed in.
     */
    private void drawBlock(Graphics g0, int x, int y, int flags, int color, boolean filled, int bg0, int bg1) {
        if (filled) {
            g0.setColor(fillColors[color]);
            g0.fillRect(x, y, blockWidth, blockHeight);
        }
        int color0 = 0x00ffffff;
        int color1 = shadeColors[color];
        if (!filled) {
            color0 = bg0;
            color1 = bg1;
        }
        if ((flags & 2) != 0) {
            // Top
            g0.setColor(color0);
            g0.drawLine(x, y, x + blockWidth - 1, y);
        }
        if ((flags & 8) != 0) {
            // Left
            g0.setColor(color0);
            g0.drawLine(x, y, x, y + blockHeight - 1);
        }
        if ((flags & 4) != 0) {
            // Bottom
            g0.setColor(color1);
            g0.drawLine(x, y + blockHeight - 1, x + blockWidth - 1, y + blockHeight - 1);
        }
        if ((flags & 0x10) != 0) {
            // Right
            g0.setColor(color1);
            g0.drawLine(x + blockWidth - 1, y, x + blockWidth - 1, y + blockHeight - 1);
        }
    }

    private void drawCell(Graphics g0, int x, int y, int flags, int color) {
        drawBlock(g0, x, y, flags, color, true, 0, 0);
    }

    /**
     * Draws the falling piece and, if enabled, its landing shadow.
     */
    private void drawPieces(Graphics g0) {
        if (flashCounter <= 0 && state != 4 && state != 3 && state != 30) {
            if (boardActive) {
                if (canTick && ghostEnabled) {
                    for (int row = pieceMinRow; row < pieceSize; row++) {
                        for (int col = pieceMinCol; col < pieceSize; col++) {
                            if (pieceGrid[row][col] > 0) {
                                // Same grid-to-board mapping as collides, with ghostRow in place
                                // of pieceRow, so the outline sits where the piece would land.
                                int xPos = boardX + (pieceCol - pieceX + col) * blockWidth;
                                int yPos = boardBottomY - (ghostRow + (pieceY - row)) * blockHeight;
                                int color = pieceColors[pieceSeq[0]];
                                int above = 0;
                                try {
                                    above = pieceGrid[row - 1][col];
                                } catch (Exception e) {}
                                int below = 0;
                                try {
                                    below = pieceGrid[row + 1][col];
                                } catch (Exception e) {}
                                int left = 0;
                                try {
                                    left = pieceGrid[row][col - 1];
                                } catch (Exception e) {}
                                int right = 0;
                                try {
                                    right = pieceGrid[row][col + 1];
                                } catch (Exception e) {}
                                int cell = encodeCell(color, above, below, left, right);
                                drawBlock(g0, xPos, yPos, getEdgeFlags(cell), getColorIndex(cell), false,
                                        backgroundColors[backgroundPalette][0], backgroundColors[backgroundPalette][2]);
                            }
                        }
                    }
                }
                // The falling piece packs the plain colour index, while locked cells store index
                // plus one and drawCells subtracts one, so both use the same fill colour.
                for (int row = pieceMinRow; row < pieceSize; row++) {
                    for (int col = pieceMinCol; col < pieceSize; col++) {
                        if (pieceGrid[row][col] > 0) {
                            int xPos = boardX + (pieceCol - pieceX + col) * blockWidth;
                            int yPos = boardBottomY - (pieceRow + pieceY - row) * blockHeight;
                            int color = pieceColors[pieceSeq[0]];
                            int above = 0;
                            try {
                                above = pieceGrid[row - 1][col];
                            } catch (Exception e) {}
                            int below = 0;
                            try {
                                below = pieceGrid[row + 1][col];
                            } catch (Exception e) {}
                            int left = 0;
                            try {
                                left = pieceGrid[row][col - 1];
                            } catch (Exception e) {}
                            int right = 0;
                            try {
                                right = pieceGrid[row][col + 1];
                            } catch (Exception e) {}
                            int cell = encodeCell(color, above, below, left, right);
                            drawCell(g0, xPos, yPos, getEdgeFlags(cell), getColorIndex(cell));
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    public final void drawSprite(Graphics g0, int x, int y, int frameCol, int frameRow, int index) {
        // The clip shows one frame of the sheet. The sheet is moved so that frame (frameCol, frameRow)
        // lands at (x, y).
        g0.setClip(x, y, spriteInfo[index][0], spriteInfo[index][1]);
        g0.drawImage(sprites[index], x - frameCol * spriteInfo[index][0], y - frameRow * spriteInfo[index][1], 20);
    }

    /**
     * y is the screen position of row 0; each cell is drawn at x + cell.x and y - cell.y, so cells
     * whose y is still moving during settling show part way down.
     */
    private void drawCells(Graphics g0, int x, int y) {
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                int index = row * boardCols + col;
                if (cells[index].value > 0) {
                    int value = cells[index].value;
                    drawCell(g0, x + cells[index].x, y - cells[index].y, getEdgeFlags(value), getColorIndex(value) - 1);
                }
            }
        }
    }

    /**
     * Passes a distance of amount rows in pixels to BlockCell.shift; removeFullRows passes
     * negative amounts.
     */
    private final void shiftCell(int col, int row, int amount) {
        cells[row * boardCols + col].shift(blockHeight * amount);
    }

    /**
     * Finds the pivot cell (value 2) and the first used row and column of a piece grid.
     */
    private final void updatePieceBounds(int[][] grid) {
        // Without a cell of value 2, the pivot stays at (0, 0). The results describe the grid
        // given, so after a rotation attempt the falling grid must be measured again.
        pieceX = 0;
        pieceY = 0;
        pieceMinCol = 0;
        pieceMinRow = 0;
        boolean found = false;
        for (int row = 0; row < pieceSize; row++) {
            for (int col = 0; col < pieceSize; col++) {
                if (grid[row][col] == 2) {
                    pieceX = col;
                    pieceY = row;
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        boolean rowFound = false;
        for (int row = 0; row < pieceSize; row++) {
            for (int col = 0; col < pieceSize; col++) {
                if (grid[row][col] > 0) {
                    pieceMinRow = row;
                    rowFound = true;
                    break;
                }
            }
            if (rowFound) {
                break;
            }
        }
        boolean colFound = false;
        for (int col = 0; col < pieceSize; col++) {
            for (int row = 0; row < pieceSize; row++) {
                if (grid[row][col] > 0) {
                    pieceMinCol = col;
                    colFound = true;
                    break;
                }
            }
            if (colFound) {
                return;
            }
        }
    }

    /**
     * A cell below row 0 or outside the columns collides; rows at or above boardRows are not
     * checked, so a piece may reach above the board. With the pivot at grid (1, 1) and the piece
     * at column 5, row 10, grid cell (2, 1) maps to board column 5, row 9.
     */
    private final boolean collides(int[][] grid, int col, int row) {
        for (int r = pieceMinRow; r < pieceSize; r++) {
            for (int c = pieceMinCol; c < pieceSize; c++) {
                if (grid[r][c] > 0) {
                    int boardCol = col - pieceX + c;
                    int boardRow = row - r + pieceY;
                    if (boardRow < 0 || boardCol < 0 || boardCol >= boardCols) {
                        return true;
                    }
                    if (boardRow >= 0 && boardRow < boardRows && boardCells[boardRow][boardCol] > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves only when the shifted piece fits, and refreshes the ghost since the landing row can
     * change with the column.
     */
    private final void moveLeft() {
        if (!collides(pieceGrid, pieceCol - 1, pieceRow)) {
            pieceCol--;
            updateGhost();
        }
    }

    private final void moveRight() {
        if (!collides(pieceGrid, pieceCol + 1, pieceRow)) {
            pieceCol++;
            updateGhost();
        }
    }

    private final void spawnPiece() {
        // The last four shape loads overwrite pieceX, pieceY and the minimum row and column, so
        // each preview's pivot is copied right after its load, and the falling piece is loaded
        // last so those fields end up describing it.
        for (int i = 0; i < 4; i++) {
            pieceSeq[i] = pieceSeq[i + 1];
        }
        do {
            pieceSeq[4] = ByteUtil.random(pieceTypeCount);
        } while (pieceSeq[4] == pieceSeq[3]);
        // random returns values below its bound in every use here, so this only matters if it ever
        // returned the bound itself.
        if (pieceSeq[4] >= pieceTypeCount) {
            pieceSeq[4] = 0;
        }
        loadShape(pieceSeq[1], nextGrid1);
        nextX1 = pieceX;
        nextY1 = pieceY;
        loadShape(pieceSeq[2], nextGrid2);
        nextX2 = pieceX;
        nextY2 = pieceY;
        loadShape(pieceSeq[3], nextGrid3);
        nextX3 = pieceX;
        nextY3 = pieceY;
        loadShape(pieceSeq[4], nextGrid4);
        nextX4 = pieceX;
        nextY4 = pieceY;
        loadShape(pieceSeq[0], pieceGrid);
        // Spawns at column 5, one row below spawnRow, or two when the pivot is not in the top grid
        // row, while type 1 starts at spawnRow itself; if even that overlaps the stack, state 5
        // starts the failure path.
        pieceCol = 5;
        pieceRow = spawnRow - 1;
        if (pieceY > 0) {
            pieceRow = spawnRow - 2;
        }
        if (pieceSeq[0] == 1) {
            pieceRow = spawnRow;
        }
        updateGhost();
        rotateLatch = false;
        softDropRequested = false;
        if (collides(pieceGrid, pieceCol, pieceRow)) {
            state = 5;
            return;
        }
        state = 0;
        boardActive = true;
    }

    /**
     * Writes the falling piece into the board.
     */
    private final void lockPiece(int col, int row) {
        int color = pieceColors[pieceSeq[0]] + 1;
        for (int r = pieceMinRow; r < pieceSize; r++) {
            for (int c = pieceMinCol; c < pieceSize; c++) {
                if (pieceGrid[r][c] > 0) {
                    int above = 0;
                    try {
                        above = pieceGrid[r - 1][c];
                    } catch (Exception e) {}
                    int below = 0;
                    try {
                        below = pieceGrid[r + 1][c];
                    } catch (Exception e) {}
                    int left = 0;
                    try {
                        left = pieceGrid[r][c - 1];
                    } catch (Exception e) {}
                    int right = 0;
                    try {
                        right = pieceGrid[r][c + 1];
                    } catch (Exception e) {}
                    int cell = encodeCell(color, above, below, left, right);
                    int boardCol = col - pieceX + c;
                    int boardRow = row + pieceY - r;
                    if (boardRow < boardRows) {
                        boardCells[boardRow][boardCol] = (byte) (pieceColors[pieceSeq[0]] + 1);
                        cells[boardRow * boardCols + boardCol].set(boardCol * blockWidth, boardRow * blockHeight, cell);
                    }
                }
            }
        }
        needsLayout = true;
    }

    /**
     * In modes 0 and 1 type 0 never rotates; in mode 2 the type pieceTypeCount - 6 never rotates.
     */
    private final void rotatePiece() {
        if (gameMode != 0 && gameMode != 1) {
            if (gameMode == 2 && pieceSeq[0] == pieceTypeCount - 6) {
                return;
            }
        } else if (pieceSeq[0] == 0) {
            return;
        }
        rotateGrid();
        updateGhost();
    }

    /**
     * Shape t starts at column t * pieceSize of pieceShapes, so type 2 reads columns 8 to 11.
     */
    private final void loadShape(int type, int[][] grid) {
        int offset = type * pieceSize;
        for (int row = 0; row < pieceSize; row++) {
            for (int col = 0; col < pieceSize; col++) {
                grid[row][col] = pieceShapes[row][col + offset];
            }
        }
        updatePieceBounds(grid);
    }

    /**
     * Scans from the piece's row downward for the first row where it would collide and puts the
     * ghost one row above; if no row down to 0 collides, ghostRow stays 0.
     */
    private final void updateGhost() {
        if (!ghostEnabled) {
            return;
        }
        ghostRow = 0;
        try {
            for (int row = pieceRow; row >= 0; row--) {
                if (collides(pieceGrid, pieceCol, row)) {
                    ghostRow = row + 1;
                    return;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Defaults used when no settings record exists; loadSettings calls it instead of parsing.
     */
    private void resetSettings() {
        option2 = 0;
        option3 = 1;
        for (int i = 0; i < 3; i++) {
            savedModes[i] = 0;
            bestLevels[i] = -1;
            level = 0;
            score = 0;
        }
        difficulty = 1;
        menuChoice = 1;
        vibrationEnabled = true;
        ghostEnabled = true;
        bestLevel = 0;
        bestScore = 0;
        bestLines = 0;
        savedGameFlag = 0;
        secondsCounter = 0;
        playSeconds = 0;
    }

    /**
     * Ending the run loop makes run write the settings, close the sound and exit the application.
     */
    public final void quitGame() {
        playActive = false;
        repaintNeeded = false;
        screenOverlay = false;
        running = false;
    }

    /**
     * Shows the logo and splash screens, then loads the game assets.
     */
    private final void loadAssets() {
        try {
            logoImage = null;
            boolean loop = true;
            // Reads a 3-byte prefix; the first two bytes as an unsigned value give the offset past
            // the prefix, the third byte less 3 the length, and the image bytes start 3 bytes into
            // that range. On failure the name "lza" is tried once, then no logo is shown.
            String name = "lz";
            while (loop) {
                try {
                    byte[] header = ByteUtil.resources.readPrefix(name, 3);
                    byte[] data = ByteUtil.resources.readRange(name, 3 + unsignedShort(header[0], header[1]), header[2] - 3);
                    logoImage = Image.createImage(data, 3, data.length - 3);
                    loop = false;
                } catch (Exception e) {
                    if (name.length() < 3) {
                        name = name + "a";
                        continue;
                    }
                    loop = false;
                }
            }
            // waitFrame paints the logo, which paint draws on white while logoImage is set, and
            // the sleep keeps it up for 2.5 s.
            waitFrame();
            Thread.sleep(2500L);
            logoImage = null;
        } catch (Exception e) {
            running = false;
            return;
        }
        try {
            splashImage = null;
            splashImage = Image.createImage(ByteUtil.resourcePath("or"));
            waitFrame();
            Thread.sleep(2500L);
            splashImage = null;
        } catch (Exception e) {
            running = false;
            return;
        }
        try {
            loadSprites();
            int smaller = canvasWidth;
            if (canvasHeight < smaller) {
                smaller = canvasHeight;
            }
            // The block is a sixteenth of the shorter side, less a quarter. At 240x320 this gives
            // 15 - 3 = 12, and backgroundCellSize = 18.
            blockWidth = smaller >> 4;
            blockWidth -= blockWidth >> 2;
            if (canvasWidth < 176) {
                blockWidth--;
            }
            blockHeight = blockWidth;
            backgroundCellSize = blockWidth + (blockWidth >> 1);
            blockHeightHalf = blockWidth;
            blockSizeTop = blockWidth;
            int larger = canvasHeight;
            if (canvasHeight < canvasWidth) {
                larger = canvasWidth;
            }
            // Picks the font by the longer screen side: at 240x320 the longer side is 320, so font
            // "3" is used.
            if (larger < 204) {
                font = BitmapFont.createDefault();
            } else if (larger < 240) {
                font = BitmapFont.create("2", "2");
            } else {
                font = BitmapFont.create("3", "3");
            }
            topMargin = font.getHeight() + 2;
            bottomMargin = blockHeight >> 1;
            backBuffer = Image.createImage(canvasWidth, canvasHeight);
            loadColors();
            loadBackgroundFigures();
            initBackgroundGrid();
            buildBoardLayout();
            // Needs boardRows and boardCols from buildBoardLayout; one BlockCell per board cell.
            blockCount = boardCols * boardRows;
            cells = new BlockCell[blockCount];
            for (int i = 0; i < blockCount; i++) {
                cells[i] = new BlockCell();
            }
            bestLevels = new byte[3];
            settingsData = new byte[827];
            levelData = new byte[25 + boardCols * boardRows * 2];
            savedModes = new int[3];
            clearedRows = new int[boardRows];
            flashCounter = 0;
            loadSettings(true);
            resetKeys();
            screen = new ScreenView();
            screen.init(this);
            effects = new SfxPlayer();
            effects.init(this);
            // Finds how many rows fit under the label line. The loop ends with trimmed one more
            // than the rows cut: with 30 rows of 12 pixels and 288 pixels free, it stops at 24
            // rows with trimmed = 7, so spawnRow = 30 - 7 + 2 = 25 and pieces start at row 24,
            // just above the visible rows 0 to 23.
            boardBottomY = canvasHeight - blockHeight - bottomMargin;
            int maxHeight = boardBottomY - (font.getHeight() + 2);
            int boardHeight = boardRows * blockHeight;
            int trimmed = 0;
            while (boardHeight > maxHeight) {
                boardHeight = (boardRows - trimmed) * blockHeight;
                trimmed++;
            }
            spawnRow = boardRows - trimmed + 2;
            playActive = false;
            repaintNeeded = false;
            screenOverlay = true;
            pausedFlag = true;
            lineClearedFlag = false;
            dropping = false;
            menuOpen = false;
            continueFlag = true;
            hardDrop = false;
            dialogWidth = canvasWidth - canvasWidth / 10;
            // Requires sprite 3 to have loaded, since its frame height sets the dialog height.
            dialogHeight = spriteInfo[3][1] * 2 + screen.font.getHeight();
            playTime = 0;
            return;
        } catch (Exception e) {
            // A failure here leaves running set, so the loop still starts with whatever was built.
            System.out.println("gameInit() - ERROR");
            return;
        }
    }

    /**
     * Restores the saved board of the current game mode.
     */
    private void loadSave() {
        // Without a stored board for this mode, the cell bytes are zeroed so the board loads
        // empty.
        if (!ByteUtil.loadRecord("NETLIZARD_MTETRIS_LVL" + gameMode, levelData)) {
            for (int i = 0; i < boardCols * boardRows; i++) {
                levelData[i] = 0;
            }
        }
        int pos = 0;
        // Two bytes per cell, bottom row first: edge flags, then colour, which for locked cells is
        // index plus one. boardCells only needs occupancy, so it gets 1 for any non-empty cell.
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                int flags = levelData[pos++] & 0xff;
                int color = levelData[pos++] & 0xff;
                int value = packCell(color, flags);
                boardCells[row][col] = (byte) (value > 0 ? 1 : 0);
                cells[row * boardCols + col].value = value;
            }
        }
        score = ByteUtil.readShort(levelData, pos);
        pos += 2;
        level = levelData[pos++];
        bonus0 = levelData[pos++];
        bonus1 = levelData[pos++];
        bonus2 = levelData[pos++];
        bonus3 = levelData[pos++];
        bonusSeed = levelData[pos++];
        bonusColor = levelData[pos++];
        dropSpeed = levelData[pos++];
        playSeconds = ByteUtil.readShort(levelData, pos);
        pos += 2;
        totalLines = ByteUtil.readShort(levelData, pos);
        pos += 2;
        levelLines = ByteUtil.readShort(levelData, pos);
        // lineTotal also sets dropSpeed from the level, replacing the value just read.
        levelLineGoal = lineTotal(level);
    }

    /**
     * Saves the board of the current game mode.
     */
    public final void saveLevel() {
        // A mode 1 game from playLevel is stored only when its level beats the mode's best and the
        // cheat is off, and the new best is noted first; other games always store.
        if (!freshGame && gameMode == 1) {
            if (level <= bestLevels[gameMode] || cheatUnlocked) {
                return;
            }
            bestLevels[gameMode] = (byte) level;
        }
        int pos = 0;
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                int value = cells[row * boardCols + col].value;
                int flags = getEdgeFlags(value);
                int color = getColorIndex(value);
                levelData[pos++] = (byte) flags;
                levelData[pos++] = (byte) color;
            }
        }
        // writeShort returns the next free position; the counters follow the cells in the same
        // order loadSave reads them.
        int next = ByteUtil.writeShort(score, levelData, pos);
        levelData[next++] = (byte) level;
        levelData[next++] = (byte) bonus0;
        levelData[next++] = (byte) bonus1;
        levelData[next++] = (byte) bonus2;
        levelData[next++] = (byte) bonus3;
        levelData[next++] = (byte) bonusSeed;
        levelData[next++] = (byte) bonusColor;
        levelData[next++] = (byte) dropSpeed;
        next = ByteUtil.writeShort(playSeconds, levelData, next);
        next = ByteUtil.writeShort(totalLines, levelData, next);
        ByteUtil.writeShort(levelLines, levelData, next);
        ByteUtil.saveRecord("NETLIZARD_MTETRIS_LVL" + gameMode, levelData);
        // Marks the save in memory only; writeState stores the settings later.
        savedModes[gameMode] = 1;
        savedGameFlag = 1;
    }

    /**
     * Loads the 4x4 background figures.
     */
    private final void loadBackgroundFigures() {
        // Figures are 16 bytes each; any trailing bytes short of a full 16 are ignored.
        byte[] data = ByteUtil.resources.readAll("bgfigures");
        int count = data.length >> 4;
        backgroundFigures = new int[count][16];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 16; j++) {
                backgroundFigures[i][j] = data[i * 16 + j];
            }
        }
    }

    /**
     * Tries files "01", "02" and on up to "20" and stops at the first that fails, counting how
     * many loaded. With none, sprites are turned off.
     */
    private final void loadSprites() {
        sprites = new Image[11];
        spriteInfo = new int[11][6];
        ByteUtil.spriteLoadFlag = true;
        spriteCount = 0;
        spritesLoaded = true;
        for (int i = 0; i < 20; i++) {
            String name;
            if (i < 9) {
                name = "0" + (i + 1);
            } else {
                name = "" + (i + 1);
            }
            ByteUtil.spriteLoadFlag = true;
            if (!ByteUtil.loadSprite(sprites, spriteInfo, 10, name)) {
                break;
            }
            spriteCount++;
        }
        if (spriteCount == 0) {
            spritesLoaded = false;
            spritesEnabled = false;
        }
        spriteInfo[0][4] = 7;
        spriteInfo[1][4] = 7;
        spriteInfo[2][4] = 8;
        spriteInfo[3][4] = 4;
        spriteInfo[3][5] = 4;
        spriteInfo[4][4] = 2;
        spriteInfo[5][4] = 7;
        spriteInfo[9][4] = 3;
        for (int i = 0; i < 11; i++) {
            if (sprites[i] != null) {
                ByteUtil.prepareSprite(spriteInfo, i);
            }
        }
        spriteSetCount = 4;
    }

    /**
     * Reads the settings from the record store.
     */
    private final void loadSettings(boolean fromStore) {
        // With fromStore false the current buffer is parsed without reading the store. The layout
        // must match writeState byte for byte.
        if (fromStore && !ByteUtil.loadRecord("NETLIZARD_MTETRIS", settingsData)) {
            resetSettings();
            return;
        }
        int pos = 0;
        soundEnabled = settingsData[pos++] == 1;
        difficulty = settingsData[pos++];
        option2 = settingsData[pos++];
        option3 = settingsData[pos++];
        menuChoice = settingsData[pos++];
        vibrationEnabled = settingsData[pos++] == 1;
        ghostEnabled = settingsData[pos++] == 1;
        spritesEnabled = settingsData[pos++] == 1;
        for (int i = 0; i < 3; i++) {
            bestLevels[i] = settingsData[pos++];
        }
        for (int i = 0; i < 3; i++) {
            savedModes[i] = settingsData[pos++];
        }
        bestLevel = ByteUtil.readShort(settingsData, 49);
        bestScore = ByteUtil.readShort(settingsData, 51);
        bestLines = ByteUtil.readShort(settingsData, 53);
        savedGameFlag = settingsData[55];
    }

    /**
     * A game that ends with score 0 goes straight to the main menu; otherwise the level, score and
     * line records are updated and screen 4 shows if any was beaten.
     */
    private final void checkRecords() {
        newRecord = false;
        if (score == 0) {
            openMainMenu();
            return;
        }
        if (bestLevel < level) {
            bestLevel = level;
            newRecord = true;
        }
        if (bestScore < score) {
            bestScore = score;
            newRecord = true;
        }
        if (bestLines < totalLines) {
            bestLines = totalLines;
            newRecord = true;
        }
        if (newRecord) {
            screen.showScreen(4);
            playActive = false;
            repaintNeeded = false;
            pausedFlag = true;
            screenOverlay = true;
            return;
        }
        openMainMenu();
    }

    /**
     * Called once each frame.
     */
    private final void updateGame() {
        if (fadingOut) {
            return;
        }
        // The second counts only while falling, flashing or settling. The test comes before the
        // add, so the counter can pass 1000 by up to one frame before it wraps.
        if (state == 0 || state == 3 || state == 4) {
            if (bonusCounter >= 1000) {
                // One full second has passed.
                bonusCounter = 0;
                playSeconds++;
                secondsCounter++;
            }
            bonusCounter += frameMillis;
        }
        playTime += ByteUtil.frameDelta();
        int blocksChanged = 0;
        int blockHeightDivTwo = blockSizeTop >> 1;
        // Normal interval is dropSpeed * 10 ms. After a landing, until the next spawn, it is
        // halfway between dropSpeed and 60: with dropSpeed 20 that is (20 + 20) * 10 = 400 ms
        // instead of 200.
        if (!fastDrop) {
            dropInterval = dropSpeed * 10;
        } else {
            dropInterval = (dropSpeed + ((60 - dropSpeed) >> 1)) * 10;
        }
        switch (state) {
            case 0:
                // Hard drop: two points per frame and up to four rows per frame, ending when
                // dropOneRow reports the landing.
                if (hardDrop) {
                    dropTimer = 0;
                    score += 2;
                    for (int i = 0; i < 4; i++) {
                        if (dropOneRow()) {
                            hardDrop = false;
                            break;
                        }
                    }
                    break;
                }
                // Normal fall: one row each time the timer passes the interval, or every frame
                // when dropSpeed is 0.
                if (!softDropRequested) {
                    if (dropTimer <= dropInterval && dropSpeed > 0) {
                        dropTimer += ByteUtil.frameDelta();
                        break;
                    }
                    dropOneRow();
                    break;
                }
                if (tickCounter++ % 2 > 0) {
                    score++;
                }
                // Soft drop moves up to two rows per frame and stops early on landing.
                for (int i = 0; i < 2 && !dropOneRow(); i++) {}
                break;
            case 3:
                flashTimer += ByteUtil.frameDelta();
                if (flashTimer >= 50) {
                    flashCounter--;
                    flashTimer = 0;
                    if (flashCounter < 0) {
                        // Move every cleared row's cells to the top of the board.
                        for (int row = clearedCount - 1; row >= 0; row--) {
                            for (int col = 0; col < boardCols; col++) {
                                int startingY = clearedRows[row];
                                BlockCell removed = cells[startingY * boardCols + col];
                                for (int r = startingY; r < boardRows - 1; r++) {
                                    cells[r * boardCols + col] = cells[(r + 1) * boardCols + col];
                                }
                                int topRow = boardRows - 1;
                                cells[topRow * boardCols + col] = removed;
                                removed.x = (short) (blockWidth * col);
                                removed.y = (short) (blockHeight * topRow);
                                removed.targetY = removed.y;
                                removed.value = 0;
                            }
                        }
                        // Goes to the settling state set by startClearAnimation, with a spawn
                        // after it.
                        state = nextState;
                        nextState = 30;
                    }
                }
                break;
            case 4:
                canTick = false;
                settleTimer += ByteUtil.frameDelta();
                if (settleTimer >= 10) {
                    // Every 10 ms each cell above its target falls by speed times half a block and
                    // is clamped at the target; cells already there get speed 0. When nothing
                    // moved, the level check runs and play goes on.
                    for (int row = 0; row < boardRows; row++) {
                        for (int col = 0; col < boardCols; col++) {
                            BlockCell cell = cells[row * boardCols + col];
                            if (cell.y > cell.targetY) {
                                blocksChanged++;
                                cell.y += cell.speed * blockHeightDivTwo;
                                if (cell.y < cell.targetY) {
                                    cell.y = cell.targetY;
                                }
                            } else {
                                cell.y = cell.targetY;
                                cell.speed = 0;
                            }
                        }
                    }
                    if (blocksChanged == 0) {
                        checkBonus();
                        state = nextState;
                        nextState = levelFailed ? 5 : 13;
                        boardActive = true;
                        canTick = true;
                        updateGhost();
                    }
                    settleTimer = 0;
                }
                break;
            // Failure: sound 0, then an effect if enabled, then state 15 shows the end dialog.
            case 5:
                playSound(0);
                if (!effectsEnabled) {
                    state = 15;
                    break;
                }
                state = 6;
                nextState = 15;
                break;
            case 6:
                if (effectsEnabled) {
                    // Picks one of three effects at random and waits in state 9 until it finishes.
                    int effect = ByteUtil.random(3);
                    effects.start(effect);
                    state = 9;
                    canTick = false;
                    break;
                }
                state = nextState;
                break;
            case 7:
                // The intro effect starts with id 102, after which state 9 waits for it and then
                // returns to falling.
                if (introEnabled) {
                    effects.start(102);
                    state = nextState;
                    nextState = 0;
                    canTick = false;
                    boardVisible = true;
                    break;
                }
                state = 0;
                break;
            case 9:
                // When the effect ends and play resumes in state 0, the ghost is enabled again.
                if (!effects.isRunning()) {
                    state = nextState;
                    if (state == 0) {
                        canTick = true;
                    }
                    break;
                }
                effects.step();
                break;
            case 10:
                startLevel(true);
                break;
            case 12:
                checkRecords();
                break;
            // Board done: sound 3, an optional effect, then state 14 shows dialog 1 and state 10
            // sets up the next board.
            case 13:
                playSound(3);
                if (!effectsEnabled) {
                    state = 14;
                    break;
                }
                state = 6;
                nextState = 14;
                break;
            case 14:
                state = 10;
                screen.showDialog(1, dialogHeight);
                break;
            // State 12 runs after the failure dialog and checks the records.
            case 15:
                state = 12;
                screen.showDialog(2, dialogHeight);
                break;
            case 25:
                // After 500 ms of lock delay the piece is written into the board; clearLines then
                // either leaves state 30 (spawn on the next frame) or switches to state 3 when
                // rows are full.
                lockTimer += ByteUtil.frameDelta();
                if (lockTimer >= 500) {
                    lockTimer = 0;
                    lockPiece(pieceCol, pieceRow);
                    state = 30;
                    clearLines();
                    dropping = true;
                }
                break;
            case 30:
                spawnPiece();
                fastDrop = false;
                break;
            default:
                break;
        }
        // A line clear sound takes priority over the drop sound; both requests are cleared every
        // frame.
        if (lineClearedFlag) {
            playSound(1);
        } else if (dropping) {
            playSound(2);
        }
        lineClearedFlag = false;
        dropping = false;
    }

    public final void showMainMenu() {
        openMainMenu();
    }

    /**
     * Draws the loading bar or the board with its labels and upcoming pieces.
     */
    private void drawGame(Graphics g0) {
        // Loading bar: each frame adds 5 to 14 percent, clipped so it stops exactly on 100 once;
        // the next frame passes 100 and ends the loading phase. Each loading frame sleeps
        // loadingDelay ms inside paint.
        if (fadingOut) {
            g0.setClip(0, 0, canvasWidth, canvasHeight);
            g0.setColor(0);
            g0.fillRect(0, 0, canvasWidth, canvasHeight);
            int step = ByteUtil.random(10) + 5;
            if (fadeStep < 100 && fadeStep + step > 100) {
                step = 100 - fadeStep;
            }
            fadeStep += step;
            if (fadeStep > 100) {
                fadeStep = 0;
                fadingOut = false;
                screen.setLoaded(true);
                try {
                    Thread.sleep(ByteUtil.random(300) + 300);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            screen.drawLoading(g0, fadeStep);
            try {
                Thread.sleep(loadingDelay);
                return;
            } catch (Exception e) {
                return;
            }
        }
        g0.setClip(0, 0, canvasWidth, canvasHeight);
        g0.setColor(0);
        g0.fillRect(0, 0, canvasWidth, canvasHeight);
        drawBackground(g0, false);
        // Centres the board and repeats the fit calculation from loadAssets. boardTop is the top
        // of the highest visible row: with boardBottomY 302, 24 rows of 12 pixels gives 302 - 288
        // + 12 = 26, where row 23 is drawn.
        int boardWidth = boardCols * blockWidth;
        int margin = canvasWidth - boardWidth >> 1;
        boardX = margin;
        boardBottomY = canvasHeight - blockHeight - bottomMargin;
        int maxHeight = boardBottomY - (font.getHeight() + 2);
        int boardHeight = boardRows * blockHeight;
        int trimmed = 0;
        while (boardHeight > maxHeight) {
            boardHeight = (boardRows - trimmed) * blockHeight;
            trimmed++;
        }
        int boardTop = boardBottomY - boardHeight + blockHeight;
        // Two label columns sit in the middle of the left and right margins, lines left on the
        // left and score on the right; anchor 17 is TOP | HCENTER. The lines-left value shows as
        // 0, never negative.
        int labelY = canvasHeight - (font.getHeight() * 2 + (font.getHeight() >> 1));
        int leftX = boardX >> 1;
        int rightX = canvasWidth - leftX;
        font.drawString(g0, screen.texts[22][2], leftX, labelY, 17);
        font.drawString(g0, screen.texts[22][1], rightX, labelY, 17);
        int valueY = labelY + font.getHeight();
        int linesLeft = levelLineGoal - levelLines;
        if (linesLeft < 0) {
            linesLeft = 0;
        }
        font.drawString(g0, "" + linesLeft, leftX, valueY, 17);
        font.drawString(g0, "" + score, rightX, valueY, 17);
        int titleY = (boardTop >> 1) - (font.getHeight() >> 1);
        font.drawString(g0, screen.texts[22][3] + " " + (level + 1), canvasWidth >> 1, titleY, 17);
        // Previews stack in the right margin, each taking its row count plus one block, with half
        // a block extra after type 1. A preview is drawn only while its top is above canvasHeight
        // - 7 blocks.
        int previewX = canvasWidth - (margin >> 1) - blockWidth - (blockWidth >> 1);
        g0.setClip(0, 0, canvasWidth, canvasHeight);
        int previewY = topMargin + 2 * blockHeight;
        drawPreview(g0, nextGrid1, pieceSeq[1], previewX, previewY, nextX1, nextY1);
        int nextY = previewY + (previewRows(pieceSeq[1]) + 1) * blockHeight;
        if (pieceSeq[1] == 1) {
            nextY += blockHeight >> 1;
        }
        int previewLimit = canvasHeight - 7 * blockHeight;
        if (nextY < previewLimit) {
            drawPreview(g0, nextGrid2, pieceSeq[2], previewX, nextY, nextX2, nextY2);
            nextY += (previewRows(pieceSeq[2]) + 1) * blockHeight;
            if (pieceSeq[2] == 1) {
                nextY += blockHeight >> 1;
            }
        }
        if (nextY < previewLimit) {
            drawPreview(g0, nextGrid3, pieceSeq[3], previewX, nextY, nextX3, nextY3);
            nextY += (previewRows(pieceSeq[3]) + 1) * blockHeight;
            if (pieceSeq[3] == 1) {
                nextY += blockHeight >> 1;
            }
        }
        if (nextY < previewLimit) {
            drawPreview(g0, nextGrid4, pieceSeq[4], previewX, nextY, nextX4, nextY4);
        }
        // The clip starts one pixel below the top so the frame line is not overdrawn.
        g0.setClip(boardX, boardTop + 1, boardWidth, boardHeight - 1);
        if (boardVisible) {
            // While falling, the locked cells change only on a lock, so they are drawn once into
            // boardImage and copied each frame; in the other states cells move, so they are drawn
            // directly and the cache is marked for rebuilding.
            if (state == 0) {
                if (boardImage == null) {
                    boardImage = Image.createImage(boardWidth, boardHeight);
                    boardImage.getGraphics().setClip(0, 0, boardWidth, boardHeight);
                }
                if (needsLayout) {
                    Graphics imageGraphics = boardImage.getGraphics();
                    int baseY = boardHeight - blockHeight;
                    imageGraphics.setColor(0);
                    imageGraphics.fillRect(0, 0, boardWidth, boardHeight);
                    drawCells(imageGraphics, 0, baseY);
                    needsLayout = false;
                }
                g0.drawImage(boardImage, boardX, boardTop, 20);
            } else {
                needsLayout = true;
                g0.setColor(0);
                g0.setClip(boardX, boardTop, boardWidth, boardHeight);
                g0.fillRect(boardX, boardTop, boardWidth, boardHeight);
                // During an effect the clip covers the whole canvas so cells drawn by the effect
                // are not cut at the board edge.
                if (state == 9) {
                    g0.setClip(0, 0, canvasWidth, canvasHeight);
                }
                drawCells(g0, boardX, boardBottomY);
            }
            // On odd flash counts each cleared row is covered with white at alpha 192; blockHeight
            // * boardCols equals the board width because blocks are square.
            if (flashCounter >= 0 && flashCounter % 2 > 0) {
                // Flash the rows that are being cleared.
                for (int row = 0; row < boardRows; row++) {
                    for (int k = 0; k < clearedCount; k++) {
                        if (clearedRows[k] == row) {
                            ScreenView.fillTranslucent(g0, boardX, boardBottomY - row * blockHeight, blockHeight * boardCols, blockHeight, 16777215, 192);
                        }
                    }
                }
            }
        } else {
            g0.setColor(0);
            g0.fillRect(boardX, boardTop, boardWidth, boardHeight);
        }
        g0.setClip(boardX, boardTop + 1, boardWidth, boardHeight - 1);
        drawPieces(g0);
        g0.setClip(0, 0, canvasWidth, canvasHeight);
        g0.setColor(16777215);
        g0.drawRect(boardX - 1, boardTop, boardWidth + 1, boardHeight);
    }

    public final void restartGame() {
        // Mode 1 replays the current level with playLevel and skips the loading bar; other modes
        // start over from level 0 with counters cleared.
        if (gameMode == 1) {
            playLevel(level);
            fadingOut = false;
        } else {
            level = 0;
            score = 0;
            totalLines = 0;
            levelLines = 0;
            newGame(gameMode);
        }
        resumeGame();
    }

    /**
     * Writes the settings, optionally storing them in the record store.
     */
    public final void writeState(boolean store) {
        // Writes in the same order loadSettings reads. The buffer is always refreshed, but it is
        // stored only when store is true.
        int pos = 0;
        settingsData[pos++] = (byte) (soundEnabled ? 1 : 0);
        settingsData[pos++] = difficulty;
        settingsData[pos++] = option2;
        settingsData[pos++] = option3;
        settingsData[pos++] = menuChoice;
        settingsData[pos++] = (byte) (vibrationEnabled ? 1 : 0);
        settingsData[pos++] = (byte) (ghostEnabled ? 1 : 0);
        settingsData[pos++] = (byte) (spritesEnabled ? 1 : 0);
        for (int i = 0; i < 3; i++) {
            settingsData[pos++] = bestLevels[i];
        }
        for (int i = 0; i < 3; i++) {
            settingsData[pos++] = (byte) savedModes[i];
        }
        ByteUtil.writeShort(bestLevel, settingsData, 49);
        ByteUtil.writeShort(bestScore, settingsData, 51);
        ByteUtil.writeShort(bestLines, settingsData, 53);
        settingsData[55] = savedGameFlag;
        if (store) {
            ByteUtil.saveRecord("NETLIZARD_MTETRIS", settingsData);
        }
    }

    /**
     * Recomputes the ghost at once so it is correct the first time it is drawn.
     */
    public final void setGhostEnabled(boolean enabled) {
        ghostEnabled = enabled;
        if (ghostEnabled) {
            updateGhost();
        }
    }

    /**
     * Leaves the game and shows the main menu.
     */
    private void openMainMenu() {
        // Stops play and hands keys and painting to the main menu screen.
        playActive = false;
        repaintNeeded = false;
        screenOverlay = true;
        pausedFlag = true;
        screen.showScreen(1);
    }

    /**
     * Turning sound on plays sound 4; turning it off stops any sound playing.
     */
    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (soundEnabled) {
            playSound(4);
            return;
        }
        stopSound();
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
        if (vibrationEnabled) {
            SoundPlayer7.vibrate();
        }
    }

    /**
     * Sets this canvas as the current display and starts the game thread; a Java Thread can be
     * started only once, so this must be called once.
     */
    final void start() {
        Display.getDisplay(MidletMain.instance).setCurrent(this);
        gameThread.start();
    }

    /**
     * Upper 16 bits of a packed cell, the colour.
     */
    private static int getColorIndex(int blockProperties) {
        return blockProperties >> 16 & 0xffff;
    }

    /**
     * Rows a preview takes in the layout: 4 for type 1, 2 for the others.
     */
    private static int previewRows(int type) {
        if (type == 1) {
            return 4;
        }
        return 2;
    }

    private static int getEdgeFlags(int blockProperties) {
        // Lower 16 bits of a packed cell: the edge flags.
        return blockProperties & 0xffff;
    }

    public final int getSpriteInfo(int index, int field) {
        return spriteInfo[index][field];
    }

    /**
     * cellScreenX and cellScreenY turn a BlockCell's offsets (x from the board's left edge, y up
     * from row 0) into screen coordinates.
     */
    public final int cellScreenX(BlockCell cell) {
        return boardX + cell.x;
    }

    public final int cellScreenY(BlockCell cell) {
        return boardBottomY - cell.y;
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Switches to the flash state with settling after it; removeFullRows calls it for each column
     * of each full row, and every call sets the same two values.
     */
    private final void startClearAnimation(int col, int row, int delay) {
        state = 3;
        nextState = 4;
    }

    /**
     * Picks a new background palette and fills the background with random figures.
     */
    final void randomizeBackground() {
        // Draws a new palette until it differs from the current one, so at least two palettes must
        // exist.
        int palette;
        for (palette = ByteUtil.random(backgroundColors.length); palette == backgroundPalette; palette = ByteUtil.random(backgroundColors.length)) {}
        backgroundPalette = palette;
        // Fills the grid in 4x4 blocks of random figures, one more block than fits in each
        // direction; writes past the grid throw and are dropped. With 14 columns, 4 blocks cover
        // 16 columns and the last 2 are dropped.
        int blocksAcross = (visibleCols >> 2) + 1;
        int blocksDown = (visibleRows >> 2) + 1;
        for (int blockRow = 0; blockRow < blocksDown; blockRow++) {
            for (int blockCol = 0; blockCol < blocksAcross; blockCol++) {
                int figure = ByteUtil.random(backgroundFigures.length);
                for (int row = 0; row < pieceSize; row++) {
                    for (int col = 0; col < pieceSize; col++) {
                        try {
                            backgroundGrid[blockRow * 4 + row][blockCol * 4 + col] = backgroundFigures[figure][row * 4 + col];
                        } catch (Exception e) {}
                    }
                }
            }
        }
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(canvasWidth, canvasHeight);
        }
        drawBackground(backgroundImage.getGraphics(), true);
    }

    /**
     * Shade colours halve each channel of the fill colour, so 0xC08040 becomes 0x602020.
     */
    private final void loadColors() {
        colorCount = 0;
        byte[] data = ByteUtil.resources.readAll("fcolors");
        colorCount = data.length / 3;
        fillColors = new int[colorCount];
        shadeColors = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            fillColors[i] = -16777216 + ((data[i * 3] & 0xff) << 16) + ((data[i * 3 + 1] & 0xff) << 8) + (data[i * 3 + 2] & 0xff);
        }
        for (int i = 0; i < colorCount; i++) {
            int red = fillColors[i] >> 16 & 0xff;
            int green = fillColors[i] >> 8 & 0xff;
            int blue = fillColors[i] & 0xff;
            shadeColors[i] = -16777216 + (red >> 1 << 16) + (green >> 1 << 8) + (blue >> 1);
        }
        byte[] backgroundData = ByteUtil.resources.readAll("bgcolors");
        backgroundColorCount = backgroundData.length / 3;
        // Gradient steps match visibleRows so each background row has its own band colour.
        int steps = canvasHeight / backgroundCellSize + 1;
        backgroundColors = new int[backgroundColorCount][steps];
        for (int i = 0; i < backgroundColorCount; i++) {
            backgroundColors[i][0] = -16777216 + ((backgroundData[i * 3] & 0xff) << 16) + ((backgroundData[i * 3 + 1] & 0xff) << 8)
                    + (backgroundData[i * 3 + 2] & 0xff);
        }
        int divisor = steps - 1;
        for (int palette = 0; palette < backgroundColorCount; palette++) {
            int red = backgroundColors[palette][0] >> 16 & 0xff;
            int green = backgroundColors[palette][0] >> 8 & 0xff;
            int blue = backgroundColors[palette][0] & 0xff;
            // Gradient from the base color towards black.
            for (int step = 1; step < steps; step++) {
                backgroundColors[palette][steps - 1 - step] = -16777216 + ((red * step / divisor & 0xff) << 16) + ((green * step / divisor & 0xff) << 8)
                        + (blue * step / divisor & 0xff);
            }
        }
    }

    /**
     * Forgets any held or pending key.
     */
    public final void resetKeys() {
        lastKey = 0;
        lastKeyCode = 0;
        keyIdle = true;
        releasePending = false;
        keyDown = false;
    }

    /**
     * Maps the soft and direction keys to number keys.
     */
    protected final void keyPressed(int keyCode) {
        // The arrow keys map to '2', '8', '4' and '6', fire and the left soft key to '5', and the
        // right soft key to hashKeyCode, so the rest of the code handles only number-key codes.
        lastKeyCode = keyCode;
        if (keyCode == -1) {
            keyCode = 50;
        }
        if (keyCode == -2) {
            keyCode = 56;
        }
        if (keyCode == -3) {
            keyCode = 52;
        }
        if (keyCode == -4) {
            keyCode = 54;
        }
        if (keyCode == -6 || keyCode == -5) {
            keyCode = 53;
        }
        if (keyCode == -7) {
            keyCode = hashKeyCode;
        }
        // Star, hash and 0 set oneShotPending. That flag is cleared after one handling, so these keys
        // fire once while other keys repeat.
        if (keyCode != 42 && keyCode != hashKeyCode && keyCode != 48) {
            keyRepeats = true;
            oneShotPending = false;
        } else {
            oneShotPending = true;
            keyRepeats = false;
        }
        keyIdle = false;
        lastKey = keyCode;
        keyDown = true;
    }

    /**
     * If handleKeys has already seen this key, it is dropped at once; otherwise the drop waits
     * until processKeys has handled it once.
     */
    protected final void keyReleased(int keyCode) {
        if (keyIdle) {
            lastKey = 0;
        } else {
            releasePending = true;
        }
        keyDown = false;
    }

    private final void handleKeys() {
        // Marks the key as seen before the branches run, so a release that arrives later clears it
        // at once.
        keyIdle = true;
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        boolean fire = false;
        switch (lastKey) {
            case 50:
                up = true;
                break;
            case 52:
                left = true;
                break;
            case 53:
                fire = true;
                break;
            case 54:
                right = true;
                break;
            case 56:
                down = true;
                break;
            default:
                break;
        }
        // '*', or fire while the in-game menu is open, toggles that menu unless the screen is busy
        // or another screen is up; opening it stops play, closing it resumes play.
        if (!screen.busy && (lastKey == 42 || fire && menuOpen)) {
            if (!pausedFlag) {
                menuOpen = !menuOpen;
                if (menuOpen) {
                    playActive = false;
                    screenOverlay = true;
                    screen.showDialog(3, dialogHeight);
                    pausedFlag = false;
                    return;
                }
                screen.menuShown = false;
                playActive = true;
                screenOverlay = false;
            }
            return;
        }
        try {
            // While a screen is up, keys go to the ScreenView; a locked screen ignores them.
            if (pausedFlag) {
                if (screen.locked) {
                    return;
                }
                // The unlock sequence is checked only on screen 7 and uses the raw key codes: '#'
                // arms it, '2' next moves to step two, and '5' next sets cheatUnlocked.
                if (screen.screenId == 7) {
                    if (unlockTwoPressed && lastKeyCode == 53) {
                        cheatUnlocked = true;
                    }
                    if (unlockHashPressed && lastKeyCode == 50) {
                        unlockTwoPressed = true;
                    } else {
                        unlockTwoPressed = false;
                    }
                }
                unlockHashPressed = false;
                // Fire selects once per press; fireHeld stays set until resetInput runs on
                // release.
                if (fire && !fireHeld) {
                    fireHeld = true;
                } else {
                    fire = false;
                }
                if (fire) {
                    screen.onSelect(0);
                }
                if (lastKey == 35 && !hashHeld) {
                    if (lastKeyCode == 35 && screen.screenId == 7) {
                        unlockHashPressed = true;
                    } else {
                        screen.onSelect(1);
                        hashHeld = true;
                    }
                }
                if (up) {
                    screen.onUpKey();
                }
                if (down) {
                    screen.onDownKey();
                }
                if (left) {
                    screen.onLeftKey();
                }
                if (right) {
                    screen.onRightKey();
                }
                return;
            }
            // Piece control works only in state 0. Rotation and hard drop act once per press
            // through their latches, while left and right move again each time run repeats the
            // key.
            if (playActive) {
                if (state == 0) {
                    if (lastKey == 53) {
                        if (!rotateLatch) {
                            rotatePiece();
                        }
                        rotateLatch = true;
                    }
                    switch (lastKey) {
                        case 50:
                            if (!hardDropUsed) {
                                hardDrop = true;
                                hardDropUsed = true;
                            }
                            break;
                        case 52:
                            moveLeft();
                            break;
                        case 54:
                            moveRight();
                            break;
                        default:
                            break;
                    }
                    if (down && !dropKeyLatched) {
                        softDropRequested = true;
                        dropKeyLatched = true;
                    }
                }
                // '#' pauses and shows screen 8; hashKeyCode is 35 as set in the constructor, so
                // both tests match the same key.
                if (lastKey == 35 || lastKey == hashKeyCode) {
                    pauseForScreen();
                    screen.showScreen(8);
                }
                // Level changes for testing, only after the unlock sequence.
                switch (lastKey) {
                    // Key 0 sets the line count to the goal so advanceLevel moves up a level.
                    case 48:
                        if (cheatUnlocked) {
                            levelLines = levelLineGoal;
                            advanceLevel();
                        }
                        break;
                    // In mode 1, keys 3 and 9 change the level and enter state 13, so the next
                    // prepared board is loaded after the board-done path; in other modes they only
                    // change the level and its line goal.
                    case 51:
                        if (cheatUnlocked && state == 0) {
                            if (gameMode == 1) {
                                resetBonuses();
                                level--;
                                if (level < 0) {
                                    level = 0;
                                }
                                state = 13;
                                break;
                            }
                            levelLines = 0;
                            level--;
                            if (level < 0) {
                                level = 0;
                            }
                            levelLineGoal = lineTotal(level);
                        }
                        return;
                    case 55:
                        if (cheatUnlocked) {
                            levelLines = 0;
                            level--;
                            if (level < 0) {
                                level = 0;
                            }
                            levelLineGoal = lineTotal(level);
                        }
                        return;
                    case 57:
                        if (cheatUnlocked && state == 0) {
                            if (gameMode == 1) {
                                resetBonuses();
                                level++;
                                state = 13;
                                break;
                            }
                            levelLines = 0;
                            level++;
                            levelLineGoal = lineTotal(level);
                        }
                        return;
                    default:
                        break;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The deferred release is applied after handling, so a tap shorter than one loop pass is still
     * acted on once.
     */
    private final void processKeys() {
        handleKeys();
        if (releasePending) {
            lastKey = 0;
            releasePending = false;
        }
    }

    /**
     * Reads the piece shapes; shapes are separated by an empty row.
     */
    private final void loadPieces(String name) {
        // pieceShapes holds up to 25 shapes of 4 rows; each shape must have at most 4 non-empty
        // rows, since a fifth would go past the array and end loading early.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 100; j++) {
                pieceShapes[i][j] = 0;
            }
        }
        int zeroCount = 0;
        pieceTypeCount = 0;
        int shapeRow = 0;
        boolean done = false;
        int pos = 0;
        byte[] data = ByteUtil.resources.readAll(name);
        try {
            // Each 4-byte row that is not all zeros goes into the current shape's next row; an
            // all-zero row closes the shape and moves to the next type. Reaching the end of the
            // data also closes a shape.
            while (!done) {
                if (pos >= data.length) {
                    done = true;
                }
                if (!done) {
                    zeroCount = 0;
                    for (int k = 0; k < pieceSize; k++) {
                        if (data[pos + k] == 0) {
                            zeroCount++;
                        }
                    }
                }
                if (zeroCount != pieceSize && !done) {
                    for (int k = 0; k < pieceSize; k++) {
                        pieceShapes[shapeRow][pieceTypeCount * pieceSize + k] = data[pos + k];
                    }
                    shapeRow++;
                    pos += pieceSize;
                    continue;
                }
                pieceTypeCount++;
                shapeRow = 0;
                pos += pieceSize;
            }
        } catch (Exception e) {}
        // Colours run on from a random start and wrap at the palette size: with 7 colours and
        // start 5, types get 5, 6, 0, 1 and so on.
        int color = ByteUtil.random(colorCount);
        int type = 0;
        while (type < pieceTypeCount) {
            pieceColors[type++] = color++;
            if (color >= colorCount) {
                color = 0;
            }
        }
    }

    /**
     * Loads a prepared board; levels are separated by rows starting with -1.
     */
    private final boolean loadLevelLayout(String name, int levelIndex) {
        // Levels are blocks of rows boardCols bytes wide; a row whose first byte is -1 separates
        // levels, and level 0 starts at the beginning of the data.
        byte[][] layout = new byte[boardRows][boardCols];
        int found = 0;
        byte[] data = ByteUtil.resources.readAll(name);
        if (data == null) {
            return false;
        }
        int pos = 0;
        try {
            // Steps over whole rows, counting separator rows until levelIndex of them have passed;
            // running out of data means the level does not exist.
            while (found != levelIndex) {
                if (pos >= data.length) {
                    return false;
                }
                if (data[pos] == -1) {
                    found++;
                }
                pos += boardCols;
            }
            int rows = 0;
            // Copies rows until the next separator or the end. The file lists rows top first, so
            // they are flipped: with 3 rows, the third file row becomes board row 0.
            while (true) {
                for (int col = 0; col < boardCols; col++) {
                    layout[rows][col] = data[pos + col];
                }
                rows++;
                if ((pos += boardCols) >= data.length || data[pos] == -1) {
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < boardCols; col++) {
                            boardCells[row][col] = layout[rows - row - 1][col];
                        }
                    }
                    setLevelBonuses(levelIndex);
                    break;
                }
            }
        } catch (Exception e) {
            return false;
        }
        // Colours start at a random index below pieceTypeCount and wrap at the value loadSprites
        // set in spriteInfo[5][4].
        int color = ByteUtil.random(pieceTypeCount);
        for (int type = 0; type < pieceTypeCount; type++) {
            pieceColors[type] = color++;
            if (color >= getSpriteInfo(5, 4)) {
                color = 0;
            }
        }
        return true;
    }

    /**
     * Sets the bonuses and drop speed of a prepared level.
     */
    private final void setLevelBonuses(int lvl) {
        // Simulates one step per level from 0 to lvl. Counter k gains increments[k] * multiplier
        // every intervals[k] + 1 steps, and the increments grow every growthIntervals[k] + 1
        // steps.
        int[] intervals = {0, 4, 6, 10};
        int[] counters = {0, 0, 0, 0};
        int[] increments = {1, 2, 0, 0};
        int[] growthIntervals = {40, 50, 50, 45};
        int[] growthSteps = {5, 2, 1, 1};
        int[] growthCounters = {0, 0, 0, 0};
        int[] bonuses = {0, 0, 0, 0};
        int multiplier = 1;
        int slowCounter = 0;
        int speedCounter = 0;
        int step = 0;
        int focus = 0;
        int focusCounter = 0;
        int focusInterval = 4;
        dropSpeed = 20;
        if (difficulty == 1) {
            if (lvl > 10) {
                increments[2] = 1;
            }
            if (lvl > 20) {
                increments[3] = 1;
            }
        }
        if (difficulty == 0) {
            multiplier = 2;
            dropSpeed = 18;
        }
        if (lvl > 45) {
            multiplier++;
        }
        if (lvl == 4) {
            increments[0] = 2;
        }
        // Levels below 4 use short intervals and large increments, and a focus interval of 0, so
        // the focus moves on every step.
        if (lvl < 4) {
            focusInterval = 0;
            intervals[0] = 0;
            intervals[1] = 1;
            intervals[2] = 2;
            intervals[3] = 3;
            increments[0] = 5;
            increments[1] = 2;
            increments[2] = 1;
            increments[3] = 1;
        }
        int removedBonus = -1;
        if (lvl > 30) {
            removedBonus = ByteUtil.random(4);
        }
        // The bonus level gets fixed values and skips the simulation: 1, 2, 3, 4 at speed 10 on
        // difficulty 1, or 0, 9, 9, 9 at speed 8 otherwise.
        if (lvl == bonusLevel) {
            if (difficulty == 1) {
                bonuses[0] = 1;
                bonuses[1] = 2;
                bonuses[2] = 3;
                bonuses[3] = 4;
                dropSpeed = 10;
            } else {
                bonuses[0] = 0;
                bonuses[1] = 9;
                bonuses[2] = 9;
                bonuses[3] = 9;
                dropSpeed = 8;
            }
            bonus0 = bonuses[0];
            bonus1 = bonuses[1];
            bonus2 = bonuses[2];
            bonus3 = bonuses[3];
            return;
        }
        while (step <= lvl) {
            for (int k = 0; k < 4; k++) {
                if (counters[k] >= intervals[k]) {
                    counters[k] = 0;
                    bonuses[k] += increments[k] * multiplier;
                } else {
                    counters[k]++;
                }
                if (growthCounters[k] >= growthIntervals[k]) {
                    growthCounters[k] = 0;
                    increments[k] += growthSteps[k] * multiplier;
                } else {
                    growthCounters[k]++;
                }
            }
            if (removedBonus != -1 && step > 30 && step == lvl) {
                bonuses[removedBonus] = 0;
            }
            // Every focusInterval + 1 steps the focus moves to the next counter; if that happens
            // on the last step, every other counter is zeroed and the focused one is at least 1
            // times the multiplier. Level 1 on difficulty 1 ends with 0, 2, 0, 0 and speed 20.
            if (focusCounter == focusInterval) {
                if (step == lvl) {
                    for (int k = 0; k < 4; k++) {
                        if (k != focus) {
                            bonuses[k] = 0;
                        }
                    }
                    if (removedBonus == focus) {
                        bonuses[focus] = 1;
                    }
                    if (bonuses[focus] == 0) {
                        bonuses[focus] = 1;
                    }
                    bonuses[focus] *= multiplier;
                }
                if (++focus >= 4) {
                    focus = 0;
                }
                focusCounter = 0;
            } else {
                focusCounter++;
            }
            // Speed drops by one every sixth step. On the last step of a ninth-step round, speed
            // goes to 6 (5 on difficulty 0) and each non-zero counter is cut to a third, at least
            // 1.
            if (speedCounter == 5) {
                speedCounter = 0;
                dropSpeed--;
            } else {
                speedCounter++;
            }
            if (slowCounter == 8) {
                slowCounter = 0;
                if (step == lvl) {
                    dropSpeed = 6;
                    if (difficulty == 0) {
                        dropSpeed = 5;
                    }
                }
                if (step == lvl) {
                    for (int k = 0; k < 4; k++) {
                        if (bonuses[k] > 0) {
                            bonuses[k] /= 3;
                            if (bonuses[k] == 0) {
                                bonuses[k] = 1;
                            }
                        }
                    }
                }
            } else {
                slowCounter++;
            }
            step++;
            // Above level 35 the first two counters are halved, rounding up, on every step.
            if (lvl > 35) {
                bonuses[0] -= bonuses[0] / 2;
                bonuses[1] -= bonuses[1] / 2;
            }
        }
        // Final speed is at least 8 and each counter at most 99, so each fits in its saved byte.
        if (dropSpeed < 8) {
            dropSpeed = 8;
        }
        for (int k = 0; k < 4; k++) {
            if (bonuses[k] > 99) {
                bonuses[k] = 99;
            }
        }
        bonus0 = bonuses[0];
        bonus1 = bonuses[1];
        bonus2 = bonuses[2];
        bonus3 = bonuses[3];
    }

    /**
     * Sets the drop speed for the level and returns the lines needed to finish it.
     */
    private final int lineTotal(int lvl) {
        // Level 2 gives dropSpeed 60 - 12 = 48 and a goal of 15 lines; from level 14 up the speed
        // is 0.
        dropSpeed = 60 - (lvl + 1) * 4;
        if (dropSpeed < 0) {
            dropSpeed = 0;
        }
        return (lvl + 1) * 5;
    }

    private final void checkBonus() {
        advanceLevel();
    }

    /**
     * Empties the occupancy grid only; the BlockCell values are reset separately by startLevel.
     */
    private final void clearBoard() {
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                boardCells[row][col] = 0;
            }
        }
        bonus0 = 0;
        bonus1 = 0;
        bonus2 = 0;
        bonus3 = 0;
        dropSpeed = 60;
    }

    private final void resetBonuses() {
        bonus0 = 0;
        bonus1 = 0;
        bonus2 = 0;
        bonus3 = 0;
        bonusSeed = 0;
        dropSpeed = 60;
    }

    /**
     * Any surplus lines are dropped when the level goes up: with a goal of 5 and 6 lines, the new
     * level starts at 0 lines. Each new level also gets a new background.
     */
    private final void advanceLevel() {
        if (levelLines >= levelLineGoal) {
            level++;
            levelLines = 0;
            levelLineGoal = lineTotal(level);
            randomizeBackground();
        }
    }

    /**
     * Rotates the falling piece if the rotated piece fits.
     */
    private final void rotateGrid() {
        // A transpose followed by reversing each row turns the grid clockwise: new[i][j] = old[3 -
        // j][i], with row 0 at the top.
        for (int i = 0; i < pieceSize; i++) {
            for (int j = 0; j < pieceSize; j++) {
                transposedGrid[i][j] = pieceGrid[j][i];
            }
        }
        for (int i = 0; i < pieceSize; i++) {
            for (int j = 0; j < pieceSize; j++) {
                rotatedGrid[i][j] = transposedGrid[i][pieceSize - 1 - j];
            }
        }
        // The rotated grid is measured first so collides uses its pivot. The last
        // updatePieceBounds restores the values of whichever grid is now falling, which matters
        // when the rotation was refused.
        updatePieceBounds(rotatedGrid);
        if (!collides(rotatedGrid, pieceCol, pieceRow)) {
            for (int i = 0; i < pieceSize; i++) {
                for (int j = 0; j < pieceSize; j++) {
                    pieceGrid[i][j] = rotatedGrid[i][j];
                }
            }
        }
        updatePieceBounds(pieceGrid);
    }

    /**
     * Returns true on landing, after saving the current state as the one to return to and entering
     * the lock delay.
     */
    private final boolean dropOneRow() {
        dropTimer = 0;
        if (collides(pieceGrid, pieceCol, pieceRow - 1)) {
            // Landed
            nextState = state;
            state = 25;
            fastDrop = true;
            return true;
        }
        pieceRow--;
        return false;
    }

    private final void buildBoardLayout() {
        // Ten columns; the rows are what fits under topMargin plus five hidden rows above. With
        // 320 pixels, a 14-pixel margin and 12-pixel blocks: 306 / 12 + 5 = 30.
        boardCols = 10;
        boardRows = (canvasHeight - topMargin) / blockHeight + 5;
        boardCells = new byte[boardRows][boardCols];
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                boardCells[row][col] = 0;
            }
        }
        pieceSeq = new int[5];
        pieceGrid = new int[4][4];
        nextGrid2 = new int[4][4];
        nextGrid3 = new int[4][4];
        nextGrid4 = new int[4][4];
        transposedGrid = new int[4][4];
        rotatedGrid = new int[4][4];
        nextGrid1 = new int[4][4];
        pieceShapes = new byte[4][100];
        pieceColors = new int[25];
        pieceSize = 4;
    }

    /**
     * Mode 2 setup: empty board, speed 60, and intro next.
     */
    private final void prepareAltMode() {
        clearBoard();
        dropSpeed = 60;
        nextState = 7;
    }

    /**
     * A new background first, then the shapes: modes 0 and 1 share "cfigures", mode 2 uses
     * "afigures".
     */
    private final void loadModeAssets(int mode) {
        randomizeBackground();
        switch (mode) {
            case 0:
                loadPieces("cfigures");
                return;
            case 1:
                loadPieces("cfigures");
                return;
            case 2:
                loadPieces("afigures");
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 setup: empty board, speed 60, and intro next.
     */
    private final void prepareStandardMode() {
        clearBoard();
        dropSpeed = 60;
        nextState = 7;
    }

    /**
     * The line goal is set before the mode setup; clearBoard then puts dropSpeed back to 60, while
     * mode 1 takes its speed from setLevelBonuses.
     */
    private final void prepareMode(int mode) {
        dropSpeed = 60;
        levelLines = 0;
        levelLineGoal = lineTotal(level);
        switch (mode) {
            case 0:
                prepareStandardMode();
                return;
            case 1:
                preparePuzzleMode();
                return;
            case 2:
                prepareAltMode();
                break;
            default:
                break;
        }
    }

    /**
     * When no prepared board exists for this level, play stops and locked screen 7 is shown.
     */
    private final void preparePuzzleMode() {
        clearBoard();
        if (!loadLevelLayout("t2levels", level)) {
            playActive = false;
            repaintNeeded = false;
            screenOverlay = true;
            pausedFlag = true;
            screen.locked = true;
            screen.showScreen(7);
            return;
        }
        nextState = 7;
    }

    /**
     * Scores the lines and reports whether play went straight back to falling.
     */
    private final boolean clearLines() {
        scoreLines();
        return state == 0;
    }

    private final void scoreLines() {
        removeFullRows();
        // Points are 2 * n * n for n lines: 2, 8, 18 and 32 for one to four lines.
        int squared = linesThisDrop * linesThisDrop;
        int points = squared * 2;
        score += points;
    }

    /**
     * Removes full rows from the board and starts the clear animation.
     */
    private final void removeFullRows() {
        // row walks the original rows used by cells and clearedRows, while checkRow walks
        // boardCells as it is compacted; checkRow stays put after a clear because the rows above
        // have moved down into it.
        int removed = 1;
        int checkRow = 0;
        int row = 0;
        linesThisDrop = 0;
        clearedCount = 0;
        for (; row < boardRows; row++) {
            int filled = 0;
            for (int col = 0; col < boardCols; col++) {
                if (boardCells[checkRow][col] > 0) {
                    filled++;
                }
            }
            if (filled == boardCols) {
                linesThisDrop++;
                clearedRows[clearedCount++] = row;
                for (int col = 0; col < boardCols; col++) {
                    startClearAnimation(col, row, 120);
                    try {
                        // The cell above a cleared row gets its bottom edge and the cell below its
                        // top edge, so joined blocks show an outline where the row is removed; the
                        // lookup fails and is skipped at the bottom and top rows.
                        if (cells[(row + 1) * boardCols + col].value > 0) {
                            int value = cells[(row + 1) * boardCols + col].value;
                            int flags = getEdgeFlags(value);
                            cells[(row + 1) * boardCols + col].value = packCell(getColorIndex(value), flags | 4);
                        }
                    } catch (Exception e) {}
                    try {
                        if (cells[(row - 1) * boardCols + col].value > 0) {
                            int value = cells[(row - 1) * boardCols + col].value;
                            int flags = getEdgeFlags(value);
                            cells[(row - 1) * boardCols + col].value = packCell(getColorIndex(value), flags | 2);
                        }
                    } catch (Exception e) {}
                    // removed is one more than the rows cleared before this one and is passed to
                    // shiftCell for every cell from this row up.
                    for (int r = row; r < boardRows; r++) {
                        shiftCell(col, r, -removed);
                    }
                    for (int r = checkRow; r < boardRows - 1; r++) {
                        boardCells[r][col] = boardCells[r + 1][col];
                    }
                    boardCells[boardRows - 1][col] = 0;
                    if (boardCells[checkRow][col] == bonusColor) {
                        colorMatches++;
                    }
                }
                removed++;
            } else {
                checkRow++;
            }
        }
        if (clearedCount > 0) {
            flashCounter = 4;
        }
        if (linesThisDrop > 0) {
            lineClearedFlag = true;
        }
        // The line count gains 2n - 1 for n lines: 1, 3, 5 and 7 for one to four lines.
        levelLines += linesThisDrop;
        if (linesThisDrop > 0) {
            levelLines += linesThisDrop - 1;
            if (vibrationEnabled) {
                SoundPlayer7.vibrate();
            }
        }
        totalLines += linesThisDrop;
    }

    /**
     * Called every frame.
     */
    public final void paint(Graphics g0) {
        // Priority is logo, then splash, then an overlay screen over the game, then the bare game;
        // any exception skips the rest of the frame.
        try {
            if (logoImage != null) {
                int x = canvasWidth - logoImage.getWidth() >> 1;
                int y = canvasHeight - logoImage.getHeight() >> 1;
                g0.setClip(0, 0, canvasWidth, canvasHeight);
                g0.setColor(16777215);
                g0.fillRect(0, 0, canvasWidth, canvasHeight);
                g0.drawImage(logoImage, x, y, 20);
                return;
            }
            if (splashImage != null) {
                int x = canvasWidth - splashImage.getWidth() >> 1;
                int y = canvasHeight - splashImage.getHeight() >> 1;
                g0.setClip(0, 0, canvasWidth, canvasHeight);
                g0.drawImage(splashImage, x, y, 20);
                return;
            }
            if (screenOverlay) {
                // While the game is still live under the overlay it is drawn again into
                // backBuffer; otherwise the last buffered frame is copied to the screen before the
                // overlay paints.
                if (!frameHeld && repaintNeeded) {
                    drawGame(backBuffer.getGraphics());
                } else {
                    g0.setClip(0, 0, canvasWidth, canvasHeight);
                    g0.drawImage(backBuffer, 0, 0, 20);
                }
                screen.paint(g0);
                return;
            }
            if (repaintNeeded) {
                drawGame(g0);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stops play and passes keys and painting to a screen; the caller chooses which screen.
     */
    private void pauseForScreen() {
        playActive = false;
        pausedFlag = true;
        screenOverlay = true;
    }

    /**
     * Prepared-board mode at the given level, not counted as a fresh game.
     */
    public final void playLevel(int lvl) {
        gameMode = 1;
        level = lvl;
        totalLines = 0;
        score = 0;
        freshGame = false;
        continueFlag = false;
        startLevel(true);
        startGame();
    }

    private void enterIntro() {
        state = 7;
        nextState = 9;
    }

    /**
     * Restores the saved board of the mode through startLevel(false).
     */
    public final void continueGame(int mode, boolean restart) {
        freshGame = true;
        gameMode = mode;
        menuChoice = (byte) screen.selectedOption;
        continueFlag = !restart;
        startLevel(false);
        startGame();
    }

    public final void resumeGame() {
        playActive = true;
        pausedFlag = false;
        screenOverlay = false;
    }

    /**
     * Big-endian: bytes 0x01 and 0xFF give 256 + 255 = 511.
     */
    private static int unsignedShort(byte high, byte low) {
        return 256 * unsignedByte(high) + unsignedByte(low);
    }

    /**
     * Run the game.
     */
    public final void run() {
        siteUrl = null;
        try {
            siteUrl = MidletMain.instance.getAppProperty("SiteURL");
        } catch (Exception e) {}
        // Falls back to the standard info URL property when SiteURL is missing.
        if (siteUrl == null) {
            try {
                siteUrl = MidletMain.instance.getAppProperty("MIDlet-Info-URL");
            } catch (Exception e) {}
        }
        if (siteUrl != null) {
            siteFound = true;
        }
        ByteUtil.initTimer();
        loadAssets();
        keyDown = false;
        firstPress = true;
        int repeatTimer = 0;
        ByteUtil.updateTimer();
        ByteUtil.markFrame();
        frameMillis = 0;
        while (running) {
            try {
                // A short sleep each pass so the UI thread can deliver key events.
                Thread.sleep(7L);
            } catch (Exception e) {}
            ByteUtil.updateTimer();
            long frameStart = System.currentTimeMillis();
            // A new key is handled at once. A held key is handled again after 150 ms in play or
            // 700 ms in menus, but only if it repeats or its single pending use is still open.
            // repeatTimer is not reset after a repeat, so past the delay a repeating key is
            // handled on every pass until release.
            if (lastKey != 0) {
                int repeatDelay;
                if (playActive) {
                    repeatDelay = 150;
                } else {
                    repeatDelay = 700;
                }
                if (firstPress) {
                    processKeys();
                    oneShotPending = false;
                    repeatTimer = 0;
                    firstPress = false;
                } else {
                    // Repeat a held key after a delay.
                    if ((repeatTimer += ByteUtil.frameDelta()) >= repeatDelay && (oneShotPending || keyRepeats)) {
                        processKeys();
                        oneShotPending = false;
                    }
                    if (!keyDown) {
                        firstPress = true;
                        repeatTimer = 0;
                    }
                }
            }
            // Once the key has been released and cleared, the per-press latches are reset for the
            // next press.
            if (lastKey == 0 && !firstPress) {
                firstPress = true;
                repeatTimer = 0;
                resetInput();
            }
            if (playActive) {
                try {
                    updateMillis = System.currentTimeMillis();
                    updateGame();
                    updateMillis = System.currentTimeMillis() - updateMillis;
                } catch (Exception e) {}
            }
            if (!running) {
                break;
            }
            // Paint and frame pacing come after the update, so each frame shows the state just
            // computed.
            waitFrame();
            if (pausedFlag) {
                screen.update();
            }
            ByteUtil.markFrame();
            ByteUtil.endFrame();
            frameMillis = (int) (System.currentTimeMillis() - frameStart);
        }
        // After the loop, the settings are stored before sound is closed and the application
        // exits.
        writeState(true);
        try {
            Thread.sleep(10L);
        } catch (Exception e) {}
        try {
            Thread.sleep(33L);
        } catch (Exception e) {}
        closeSound();
        MidletMain.exit();
    }

    private static int packCell(int color, int flags) {
        // Color goes in the high 16 bits and edge flags in the low 16 bits. For example, color 3
        // with flags 0x0A packs to 0x0003000A. getColorIndex and getEdgeFlags split it back.
        return ((color & 0xffff) << 16) + (flags & 0xffff);
    }

    /**
     * Packs a color with the edge flags of the sides that have no neighbour.
     */
    private int encodeCell(int color, int above, int below, int left, int right) {
        // A single cell with no neighbours gets 2 | 4 | 8 | 0x10 = 0x1E, the value startLevel
        // gives cells of a prepared board.
        int flags = 0;
        if (above == 0) {
            flags = 2;
        }
        if (below == 0) {
            flags |= 4;
        }
        if (left == 0) {
            flags |= 8;
        }
        if (right == 0) {
            flags |= 0x10;
        }
        return packCell(color, flags);
    }

    /**
     * Repaints as soon as the canvas is shown again.
     */
    public final void showNotify() {
        super.showNotify();
        try {
            waitFrame();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The player is created on first use, with a short pause after creating it; nothing plays
     * while sound is off.
     */
    private static void playSoundEffect(int id, boolean force) {
        if (!force && id >= soundCount) {
            return;
        }
        if (soundEnabled) {
            if (SoundPlayer7.player == null) {
                SoundPlayer7.init(MidletMain.soundSource);
                try {
                    Thread.sleep(33L);
                } catch (Exception e) {}
            }
            if (force) {
                id = soundCount;
            }
            SoundPlayer7.play(id);
        }
    }

    public static final void playSound(int id) {
        playSoundEffect(id, false);
    }

    private static void closeSound() {
        SoundPlayer7.close();
    }

    public static void stopSound() {
        SoundPlayer7.stop();
    }

    /**
     * Fresh game in the given mode from level 0 with score and lines cleared.
     */
    public final void newGame(int mode) {
        freshGame = true;
        gameMode = mode;
        menuChoice = (byte) screen.selectedOption;
        level = 0;
        score = 0;
        totalLines = 0;
        continueFlag = false;
        startLevel(true);
        startGame();
    }

    /**
     * Sets up the board for a new or a saved game.
     */
    private void startLevel(boolean fresh) {
        // Mode assets load before the mode setup because loadLevelLayout's colour loop needs
        // pieceTypeCount from loadPieces.
        screen.pendingTransition = false;
        try {
            loadModeAssets(gameMode);
        } catch (Exception e) {}
        playSeconds = 0;
        if (fresh) {
            prepareMode(gameMode);
        } else {
            loadSave();
            continueFlag = false;
        }
        levelFailed = false;
        state = 0;
        int row = 0;
        try {
            // Every cell goes back to its grid position at rest; a fresh board also takes its
            // values from boardCells, while a loaded save keeps the values loadSave set.
            for (; row < boardRows; row++) {
                for (int col = 0; col < boardCols; col++) {
                    BlockCell cell = cells[row * boardCols + col];
                    cell.x = (short) (blockWidth * col);
                    cell.y = (short) (blockHeight * row);
                    cell.targetY = cell.y;
                    // A new board shows the prepared level's cells, whose bytes hold color + 1 as
                    // lockPiece stores it.
                    if (fresh) {
                        cell.value = boardCells[row][col] > 0 ? packCell(boardCells[row][col], 0x1e) : 0;
                    }
                }
            }
        } catch (Exception e) {}
        try {
            // Fills the queue with random types, each differing from the one before it. spawnPiece
            // shifts the queue here and again below, so the first falling piece is the type drawn
            // for pieceSeq[2].
            pieceSeq[0] = ByteUtil.random(pieceTypeCount);
            pieceSeq[1] = ByteUtil.random(pieceTypeCount);
            pieceSeq[2] = ByteUtil.random(pieceTypeCount);
            pieceSeq[3] = ByteUtil.random(pieceTypeCount);
            pieceSeq[4] = ByteUtil.random(pieceTypeCount);
            for (int i = 1; i < 5; i++) {
                while (pieceSeq[i] == pieceSeq[i - 1]) {
                    pieceSeq[i] = ByteUtil.random(pieceTypeCount);
                }
            }
            spawnPiece();
            updatePieceBounds(pieceGrid);
        } catch (Exception e) {}
        // Provisional positions; drawGame recomputes boardX and boardBottomY on every frame.
        boardX = blockWidth;
        boardBottomY = blockHeight * boardRows;
        spawnPiece();
        hardDrop = false;
        boardActive = true;
        canTick = false;
        rotateLatch = false;
        boardVisible = false;
        // Without an intro, play starts falling at once and the board is shown; otherwise state 7
        // starts the intro effect and state 9 waits for it.
        if (!introEnabled) {
            state = 0;
            nextState = 5;
            repaintNeeded = true;
            canTick = true;
            boardVisible = true;
            return;
        }
        state = 7;
        nextState = 9;
    }
}
