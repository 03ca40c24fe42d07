import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Settings, records and saved games kept in MicroEmulator's file record store, which lies under
 * user.home: here a new folder in target. The tests run in the order of their names, on one
 * record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGamesTest {
    static MtetrisCanvas canvas;

    @BeforeClass
    public static void start() {
        // A new timestamped folder gives each run an empty record store; mkdirs returns true only
        // when the folder is new.
        File home = new File("target/home-" + System.currentTimeMillis());
        assertTrue(home.mkdirs());
        // Set before the start, so that the file record store is created under this folder.
        System.setProperty("user.home", home.getAbsolutePath());
        canvas = Emulator.start("file");
    }

    @Test
    public void firstStartHasTheDefaultSettings() {
        assertTrue(MtetrisCanvas.ghostEnabled);
        assertTrue(MtetrisCanvas.vibrationEnabled);
        assertEquals(1, canvas.difficulty);
        // -1 for each of the three modes means that no level has been reached.
        assertArrayEquals(new byte[] {-1, -1, -1}, canvas.bestLevels);
        assertArrayEquals(new int[3], canvas.savedModes);
        // No game is saved, so the main menu starts with Classic, not Continue.
        assertEquals(2, canvas.screen.items[0]);
    }

    @Test
    public void optionsAreWrittenAndReadBack() {
        Emulator.choose(5);
        // Each down moves to the next option and each right changes it, which turns off vibration
        // and ghost and lowers difficulty to 0.
        Emulator.press(-2, -4, -2, -4, -2, -4);
        Emulator.press(-7);
        assertFalse(MtetrisCanvas.vibrationEnabled || MtetrisCanvas.ghostEnabled);
        assertEquals(0, canvas.difficulty);
        // A start with no settings stored would turn both on again.
        canvas = Emulator.restart("file");
        assertFalse(MtetrisCanvas.vibrationEnabled || MtetrisCanvas.ghostEnabled);
        assertEquals(0, canvas.difficulty);
    }

    @Test
    public void gameLeftFromThePauseMenuIsContinuedAfterAStart() {
        ClassicGameTest.canvas = canvas;
        Emulator.play(2);
        int rows = ClassicGameTest.landAndClearRows();
        Emulator.toMainMenu();
        int[] values = new int[canvas.blockCount];
        for (int i = 0; i < values.length; i++) {
            values[i] = canvas.cells[i].value;
        }
        int score = canvas.score;
        assertTrue(score > 0);
        canvas = Emulator.restart("file");
        // Item 1 is Continue, listed first on the main menu once a game is saved.
        Emulator.choose(1);
        Emulator.play(1);
        assertEquals(0, canvas.gameMode);
        assertEquals(score, canvas.score);
        assertEquals(rows, canvas.totalLines);
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], canvas.cells[i].value);
            // The board array and the drawn cells must agree on which cells are filled.
            assertEquals(values[i] > 0, canvas.boardCells[i / canvas.boardCols][i % canvas.boardCols] > 0);
        }
        Emulator.toMainMenu();
    }
}
