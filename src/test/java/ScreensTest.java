/*
 * Drives the menus, the pause and in-game menus, the About screen and the puzzle level picker with
 * keys, checking the canvas state after each step. Every test starts a game from the main menu and
 * returns there through Emulator.toMainMenu. The exception is the quit test, which closes the app
 * and so must come last in name order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menus, screens and dialogs, driven by keys. The tests run in the order of their names, on
 * one emulator; each starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    static MtetrisCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Emulator.start();
    }

    @Test
    public void aboutTakesTheUnlockSequenceAndTheTestKeysChangeTheLevel() {
        Emulator.play(2);
        Emulator.press(57);
        // Before the unlock sequence, 9 leaves the level unchanged.
        assertEquals("locked test keys", 0, canvas.level);
        Emulator.toMainMenu();
        Emulator.choose(8);
        assertEquals(7, canvas.screen.screenId);
        // Hash, 2, 5; the 5 also leaves the screen.
        Emulator.press(35, 50, 53);
        assertTrue(MtetrisCanvas.cheatUnlocked);
        assertEquals(1, canvas.screen.screenId);
        Emulator.play(2);
        // Once unlocked, 9 and 0 each raise the level by one and 7 and 3 each lower it, as the
        // asserts trace from 0 to 1 and back twice.
        Emulator.press(57);
        assertEquals(1, canvas.level);
        Emulator.press(55);
        assertEquals(0, canvas.level);
        Emulator.press(48);
        assertEquals(1, canvas.level);
        Emulator.press(51);
        assertEquals(0, canvas.level);
        Emulator.toMainMenu();
        // Cleared because the flag is static and would carry into later tests.
        MtetrisCanvas.cheatUnlocked = false;
    }

    @Test
    public void extendedGameDealsItsPiecesAndItsSquareNeverTurns() {
        Emulator.play(4);
        assertEquals(2, canvas.gameMode);
        assertEquals(10, canvas.pieceTypeCount);
        // The grid is copied before 5 is pressed, so the comparison is against the old rows rather
        // than the same arrays changed in place.
        int[][] before = copy(canvas.pieceGrid);
        Emulator.press(53);
        // With 10 piece types this index is 4, the piece the test name calls the square; its grid
        // must stay the same after 5, and any other piece's grid must change.
        if (canvas.pieceSeq[0] == canvas.pieceTypeCount - 6) {
            assertArrayEquals(before, canvas.pieceGrid);
        } else {
            assertFalse(java.util.Arrays.deepEquals(before, canvas.pieceGrid));
        }
        Emulator.toMainMenu();
    }

    static int[][] copy(int[][] grid) {
        int[][] copy = new int[grid.length][];
        for (int i = 0; i < grid.length; i++) {
            // Each row is cloned, since cloning only the outer array would keep sharing the rows.
            copy[i] = grid[i].clone();
        }
        return copy;
    }

    @Test
    public void inGameMenuOpensWithStarAndClosesWithStarOrFire() {
        Emulator.play(2);
        for (int close : new int[] {42, -5}) {
            Emulator.press(42);
            assertTrue(canvas.menuOpen && canvas.screen.menuShown && !canvas.playActive && !canvas.pausedFlag);
            assertEquals(3, canvas.screen.dialogId);
            int row = canvas.pieceRow;
            // The piece row is sampled across 700 ms; if it did not change, the game is not
            // advancing while the menu is open.
            Emulator.sleep(700);
            assertEquals("the game waits", row, canvas.pieceRow);
            Emulator.press(close);
            assertTrue(!canvas.menuOpen && !canvas.screen.menuShown && canvas.playActive);
        }
        Emulator.toMainMenu();
    }

    @Test
    public void pauseMenuResumesRestartsAndLeavesToTheMenu() {
        Emulator.play(2);
        Emulator.press(35);
        assertEquals(8, canvas.screen.screenId);
        assertTrue(canvas.pausedFlag && !canvas.playActive);
        Emulator.choose(1);
        assertTrue(canvas.playActive && !canvas.pausedFlag);
        // The right soft key pauses, and hash goes back to the game.
        Emulator.press(-7, 35);
        assertTrue(canvas.playActive && !canvas.pausedFlag);
        // A nonzero score, back at 0 after item 2 is chosen from the pause menu, shows that a new
        // game has started.
        canvas.score = 10;
        Emulator.press(35);
        Emulator.play(2);
        assertEquals(0, canvas.score);
        Emulator.toMainMenu();
        // Leaving through the pause menu records the classic game as saved.
        assertEquals(1, canvas.savedModes[0]);
    }

    @Test
    public void puzzleLevelIsPickedUpToTheBestReached() {
        Emulator.play(3);
        ClassicGameTest.canvas = canvas;
        // Each pass empties the board so that landAndClearRows can keep clearing rows until the
        // level goes up.
        while (canvas.level == 0) {
            for (int i = 0; i < canvas.blockCount; i++) {
                canvas.boardCells[i / canvas.boardCols][i % canvas.boardCols] = 0;
                canvas.cells[i].value = 0;
            }
            ClassicGameTest.landAndClearRows();
        }
        int reached = canvas.level;
        Emulator.toMainMenu();
        Emulator.select(3);
        // Three right presses can go past the reached level when it is below 3, so the equality
        // shows the picker stops at the best level reached.
        Emulator.press(-4, -4, -4);
        assertEquals(reached, canvas.screen.puzzleLevel);
        Emulator.press(-5);
        Emulator.waitForPlay();
        assertEquals(1, canvas.gameMode);
        assertEquals(reached, canvas.level);
        Emulator.toMainMenu();
    }

    @Test
    public void quitEndsTheApp() throws InterruptedException {
        Emulator.choose(10);
        // The join waits at most 5 seconds for the game thread to finish after the quit.
        canvas.gameThread.join(5000);
        assertFalse(canvas.gameThread.isAlive());
        assertNull(MIDletBridge.getMIDletContext(MidletMain.instance));
    }
}
