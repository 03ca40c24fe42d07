import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and classic games, played through the keys in MicroEmulator. The tests run in the
 * order of their names, on one emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicGameTest {
    static MtetrisCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Emulator.start();
    }

    /**
     * Fills rows 0 and 1 so that the falling piece, dropped straight down, lands with its lowest
     * cell in row 0: a column of the piece is filled below the piece's lowest cell in it, any
     * other column is filled. The piece then falls one row a frame. Returns the rows it completes.
     */
    static int prepareLanding() {
        // bottom is the last grid row that holds a cell. Grid row bottom - k lands in board row k.
        int bottom = 0;
        for (int r = 0; r < canvas.pieceSize; r++) {
            for (int c = 0; c < canvas.pieceSize; c++) {
                if (canvas.pieceGrid[r][c] > 0) {
                    bottom = r;
                }
            }
        }
        boolean[] complete = {true, true};
        for (int col = 0; col < canvas.boardCols; col++) {
            // c is the piece grid column over board column col.
            int c = col - canvas.pieceCol + canvas.pieceX;
            boolean[] piece = new boolean[bottom + 1];
            int low = canvas.boardRows;
            for (int r = 0; r <= bottom; r++) {
                piece[r] = c >= 0 && c < canvas.pieceSize && canvas.pieceGrid[r][c] > 0;
                // low is the board row of the piece's lowest cell in this column, or boardRows
                // when the column holds none.
                low = piece[r] ? Math.min(low, bottom - r) : low;
            }
            for (int row = 0; row < 2; row++) {
                // A row completes where it is filled below the piece or taken by the piece.
                complete[row] &= row < low || row <= bottom && piece[bottom - row];
            }
            for (int row = 0; row < 2; row++) {
                canvas.boardCells[row][col] = (byte) (row < low ? 1 : 0);
                // Filled cells get the same value fillToTheTop uses.
                canvas.cells[row * canvas.boardCols + col].value = row < low ? 1 << 16 | 0x1e : 0;
            }
        }
        canvas.needsLayout = true;
        canvas.dropSpeed = 0;
        // Returns 0, 1 or 2.
        return (complete[0] ? 1 : 0) + (complete[1] ? 1 : 0);
    }

    /**
     * Lands the falling piece as prepareLanding sets it up and waits until the rows it completes
     * are cleared and play goes on. Returns those rows.
     */
    static int landAndClearRows() {
        int lines = canvas.totalLines;
        int rows = prepareLanding();
        // Waits until totalLines has grown by the rows and state is back to 0.
        Emulator.waitFor("rows cleared", 10000, () -> canvas.totalLines == lines + rows && canvas.state == 0);
        return rows;
    }

    @Test
    public void gameStartsAtTheMainMenu() {
        assertNull(canvas.logoImage);
        assertNull(canvas.splashImage);
        assertTrue(canvas.screen.loaded);
        assertEquals(1, canvas.screen.screenId);
        assertTrue(canvas.pausedFlag && canvas.screenOverlay && !canvas.playActive);
    }

    @Test
    public void landedPiecesClearRowsScoreAndAdvanceTheLevel() {
        Emulator.play(2);
        int palette = canvas.backgroundPalette;
        int towardLevel = 0;
        // Level 0 needs 5 lines; n rows at once count 2n - 1.
        while (towardLevel < 5) {
            assertEquals(0, canvas.level);
            int score = canvas.score;
            int rows = landAndClearRows();
            // n rows score 2n²: 2 for one row, 8 for two.
            assertEquals(score + 2 * rows * rows, canvas.score);
            // Two rows at once count 3 toward the level.
            towardLevel += 2 * rows - 1;
            // The blocks above have settled into their rows.
            for (int i = 0; i < canvas.blockCount; i++) {
                boolean filled = canvas.boardCells[i / canvas.boardCols][i % canvas.boardCols] > 0;
                assertEquals(filled, canvas.cells[i].value > 0);
                // Filled cells must sit at row * blockHeight. An empty cell's y is compared with
                // itself, so it is not checked.
                assertEquals(filled ? i / canvas.boardCols * canvas.blockHeight : canvas.cells[i].y, canvas.cells[i].y);
            }
        }
        assertEquals(1, canvas.level);
        assertNotEquals(palette, canvas.backgroundPalette);
    }

    /**
     * The board columns the falling piece takes, first and last.
     */
    static int[] pieceColumns() {
        int first = canvas.pieceSize;
        int last = -1;
        for (int r = 0; r < canvas.pieceSize; r++) {
            for (int c = 0; c < canvas.pieceSize; c++) {
                if (canvas.pieceGrid[r][c] > 0) {
                    first = Math.min(first, c);
                    last = Math.max(last, c);
                }
            }
        }
        // pieceCol - pieceX is the board column under grid column 0.
        return new int[] {canvas.pieceCol - canvas.pieceX + first, canvas.pieceCol - canvas.pieceX + last};
    }

    @Test
    public void pieceMovesToTheWallsAndDropsWhereTheGhostShows() {
        // Key codes 52 and 54 are the '4' and '6' keys, which move the piece left and right.
        Emulator.press(52, 52, 52, 52, 52, 52);
        assertEquals(0, pieceColumns()[0]);
        Emulator.press(54, 54, 54, 54, 54, 54, 54, 54, 54, 54);
        assertEquals(canvas.boardCols - 1, pieceColumns()[1]);
        int ghost = canvas.ghostRow;
        int score = canvas.score;
        Emulator.press(50);
        Emulator.waitFor("the hard drop", 5000, () -> canvas.state == 25);
        // The hard drop ('2') lands the piece on the row the ghost showed.
        assertEquals(ghost, canvas.pieceRow);
        assertTrue(canvas.score > score);
        Emulator.waitFor("the next piece", 5000, () -> canvas.state == 0);
        // The soft drop lasts while 8 is held.
        int soft = canvas.score;
        // 56 is the '8' key, held for the soft drop.
        canvas.keyPressed(56);
        Emulator.waitFor("the soft drop", 5000, () -> canvas.state == 25);
        canvas.keyReleased(56);
        assertTrue(canvas.score > soft);
    }

    /**
     * Fills every row but for columns 0 and 9, which no piece fills at once, so the next piece
     * has no room.
     */
    static void fillToTheTop() {
        for (int i = 0; i < canvas.blockCount; i++) {
            // With two columns open in every row, no row is complete, so nothing clears.
            boolean filled = i % canvas.boardCols != 0 && i % canvas.boardCols != 9;
            canvas.boardCells[i / canvas.boardCols][i % canvas.boardCols] = (byte) (filled ? 1 : 0);
            canvas.cells[i].value = filled ? 1 << 16 | 0x1e : 0;
        }
    }

    @Test
    public void stackReachingTheTopEndsTheGameAndRecordsAScore() {
        // A game is started and scored only when the earlier tests left the app on the main menu.
        if (canvas.screen.screenId == 1) {
            Emulator.play(2);
            prepareLanding();
            Emulator.waitFor("a score", 10000, () -> canvas.score > 0 && canvas.state == 0);
        }
        int score = canvas.score;
        fillToTheTop();
        Emulator.waitFor("the game over dialog", 15000, () -> canvas.screen.dialogId == 2);
        assertTrue(canvas.pausedFlag && !canvas.playActive);
        // Until WAIT_TIME has passed, the dialog ignores keys.
        Emulator.waitFor("the dialog to take keys", 2000, () -> !canvas.screen.busy);
        // -5 is taken as fire, which closes the dialog.
        Emulator.press(-5);
        Emulator.waitFor("the new record", 5000, () -> canvas.screen.screenId == 4);
        assertEquals(score, canvas.bestScore);
        assertEquals(canvas.totalLines, canvas.bestLines);
        Emulator.press(-5);
        // Fire on the new record screen goes straight back to the main menu.
        assertEquals(1, canvas.screen.screenId);
        // A game over with no score goes to the main menu.
        Emulator.play(2);
        fillToTheTop();
        Emulator.waitFor("the game over dialog", 15000, () -> canvas.screen.dialogId == 2 && !canvas.screen.busy);
        Emulator.press(-5);
        Emulator.waitFor("the records checked", 5000, () -> !canvas.playActive);
        assertEquals(1, canvas.screen.screenId);
    }
}
