/**
 * Screen effects that move the board's cells. Effect 102 brings the level's cells down into their
 * places; effects 0, 1 and 2 send them off the screen: falling, sideways and bursting from the
 * middle. The canvas draws the cells while an effect runs, and each effect ends on its own.
 */
final class SfxPlayer {
    /**
     * Milliseconds after which an effect ends even if a cell is still on its way.
     */
    static final int      TIME_LIMIT = 4000;
    private MtetrisCanvas canvas;
    private int           effect;
    private boolean       running;
    private int           elapsed;
    /**
     * Speed of each cell in the ending effects, in pixels a second; speedY counts upward, as the
     * cells' y does.
     */
    private int[]         speedX;
    private int[]         speedY;
    private int[]         homeY;

    void init(MtetrisCanvas canvas) {
        this.canvas = canvas;
        // The arrays are sized once, so blockCount must not change after init.
        speedX = new int[canvas.blockCount];
        speedY = new int[canvas.blockCount];
        homeY = new int[canvas.blockCount];
    }

    void start(int effect) {
        this.effect = effect;
        elapsed = 0;
        running = true;
        int cols = canvas.boardCols;
        for (int i = 0; i < canvas.blockCount; i++) {
            BlockCell cell = canvas.cells[i];
            int col = i % cols;
            // Cells are row-major, with row 0 at the bottom.
            int row = i / cols;
            homeY[i] = cell.y;
            switch (effect) {
                case 102:
                    // Each cell starts above the screen, the higher rows and the right columns
                    // further up, and falls to its place.
                    if (cell.value > 0) {
                        // For example, with canvasHeight 320 and blockHeight 16, the cell at row
                        // 2, column 3 starts 400 pixels above its place.
                        cell.y += canvas.canvasHeight + (row + col) * canvas.blockHeight;
                    }
                    break;
                case 0:
                    // Sideways speed runs from -60 to 60 and upward speed from 0 to 149; gravity
                    // in step then pulls the cells down.
                    speedX[i] = ByteUtil.random(121) - 60;
                    speedY[i] = ByteUtil.random(150);
                    break;
                case 1:
                    // The left half goes left and the right half right, at 150 to 299 pixels a
                    // second.
                    speedX[i] = (col < cols / 2 ? -1 : 1) * (150 + ByteUtil.random(150));
                    speedY[i] = ByteUtil.random(61) - 30;
                    break;
                default:
                    // Cells spread from the middle: with 10 columns, column 0 moves at -540 and
                    // column 9 at +540.
                    speedX[i] = (2 * col + 1 - cols) * 60;
                    speedY[i] = (2 * row + 1 - canvas.boardRows) * 20 + ByteUtil.random(41) - 20;
                    break;
            }
        }
    }

    boolean isRunning() {
        return running;
    }

    void step() {
        int delta = ByteUtil.frameDelta();
        elapsed += delta;
        boolean moving = false;
        for (int i = 0; i < canvas.blockCount; i++) {
            BlockCell cell = canvas.cells[i];
            // Empty cells are not moved.
            if (cell.value <= 0) {
                continue;
            }
            if (effect == 102) {
                // All cells fall two screen heights a second.
                cell.y -= canvas.canvasHeight * 2 * delta / 1000;
                // A cell that passes its place, or is still moving at the time limit, is set
                // exactly on its place.
                if (cell.y <= homeY[i] || elapsed >= TIME_LIMIT) {
                    cell.y = (short) homeY[i];
                } else {
                    moving = true;
                }
                continue;
            }
            if (effect == 0) {
                // Gravity of 600 pixels a second squared.
                speedY[i] -= 600 * delta / 1000;
            }
            // Integer division: a speed of 60 over a 33 ms frame moves 1 pixel, and slower cells
            // in short frames do not move.
            cell.x += speedX[i] * delta / 1000;
            cell.y += speedY[i] * delta / 1000;
            int x = canvas.cellScreenX(cell);
            int y = canvas.cellScreenY(cell);
            // The effect goes on while any cell is at least partly on the screen.
            if (x > -canvas.blockWidth && x < canvas.canvasWidth && y > -canvas.blockHeight && y < canvas.canvasHeight) {
                moving = true;
            }
        }
        if (!moving || elapsed >= TIME_LIMIT) {
            running = false;
        }
    }
}
