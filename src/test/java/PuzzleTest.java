/*
 * Checks puzzle mode through the emulator. One test checks that the prepared layout matches the
 * drawn cells as soon as play starts. The other checks that completing the last allowed level
 * shows screen 7, which stays locked for a while and then returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Puzzle mode's prepared boards, started from the main menu. The tests run in the order of their
 * names, on one emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {
    static MtetrisCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Emulator.start();
    }

    @Test
    public void preparedBoardIsDrawnFromTheFirstFrameOfPlay() {
        Emulator.play(3);
        assertEquals(1, canvas.gameMode);
        int filled = 0;
        for (int i = 0; i < canvas.blockCount; i++) {
            // boardCells is indexed by row, then column, taken from the flat cell index.
            int layout = canvas.boardCells[i / canvas.boardCols][i % canvas.boardCols];
            // The drawn color is the layout's color + 1, as a locked piece's.
            assertEquals(layout, canvas.cells[i].value >> 16);
            filled += layout > 0 ? 1 : 0;
        }
        assertTrue(filled > 0);
        Emulator.toMainMenu();
    }

    @Test
    public void levelAfterTheLastShowsScreenSevenThenTheMenu() {
        Emulator.choose(8);
        // On the About screen, hash, 2 and 5 unlock the test keys that the 9 below relies on.
        Emulator.press(35, 50, 53);
        // A best level of 2 lets the level picker reach level 2, and the two right presses move it
        // there from 0.
        canvas.bestLevels[1] = 2;
        Emulator.select(3);
        Emulator.press(-4, -4);
        Emulator.press(-5);
        Emulator.waitForPlay();
        assertEquals(2, canvas.level);
        // With the test keys unlocked, 9 completes the current level.
        Emulator.press(57);
        Emulator.waitFor("the level complete dialog", 15000, () -> canvas.screen.dialogId == 1 && !canvas.screen.busy);
        Emulator.press(-5);
        Emulator.waitFor("screen 7", 5000, () -> canvas.screen.screenId == 7);
        assertTrue(canvas.screen.locked && canvas.pausedFlag && !canvas.playActive);
        Emulator.press(-5);
        // Fire is ignored while screen 7 is locked.
        assertEquals("locked", 7, canvas.screen.screenId);
        Emulator.waitFor("the lock to go", 5000, () -> !canvas.screen.locked);
        Emulator.press(-5);
        assertEquals(1, canvas.screen.screenId);
        // The flag is static, so it is cleared to keep later tests in the same JVM starting
        // locked.
        MtetrisCanvas.cheatUnlocked = false;
    }
}
