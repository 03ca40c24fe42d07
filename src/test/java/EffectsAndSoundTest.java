/*
 * Checks three things through the headless emulator. First, that the screen effects move a board's
 * filled cells in as play starts and take them off the screen before the game over dialog. Second,
 * that each ending effect, stepped by hand, clears the screen. Third, that a game with sound
 * switched on runs to its game over. The class shares its canvas with ClassicGameTest, whose
 * fillToTheTop and landAndClearRows helpers several tests call. The tests rely on name order,
 * since each starts on the screen the one before it leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Screen effects and sounds. The tests run in the order of their names, on one emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EffectsAndSoundTest {
    static MtetrisCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Emulator.start();
        // ClassicGameTest's helpers read their own static canvas, so it must be set here before
        // any test calls them.
        ClassicGameTest.canvas = canvas;
    }

    static boolean onScreen(BlockCell cell) {
        int x = canvas.cellScreenX(cell);
        int y = canvas.cellScreenY(cell);
        // A cell counts as visible while any part of its block box overlaps the canvas: with
        // blockWidth 12, x = -11 leaves one column showing, while x = -12 is fully off.
        return x > -canvas.blockWidth && x < canvas.canvasWidth && y > -canvas.blockHeight && y < canvas.canvasHeight;
    }

    static boolean atHome(int i) {
        // A flat index maps to column i % boardCols and row i / boardCols; with boardCols 10, cell
        // 23 belongs at x = 3 * blockWidth, y = 2 * blockHeight.
        return canvas.cells[i].x == i % canvas.boardCols * canvas.blockWidth && canvas.cells[i].y == i / canvas.boardCols * canvas.blockHeight;
    }

    @Test
    public void effectsBringTheBoardInAndSendItOffBeforeTheDialog() {
        Emulator.choose(3);
        Emulator.waitFor("the intro", 20000, () -> canvas.state == 9 && !canvas.fadingOut);
        boolean displaced = false;
        for (int i = 0; i < canvas.blockCount; i++) {
            // At least one filled cell must sit lower than its home row, which shows the intro
            // effect is moving cells in.
            displaced |= canvas.cells[i].value > 0 && canvas.cells[i].y > i / canvas.boardCols * canvas.blockHeight;
        }
        assertTrue(displaced);
        Emulator.waitFor("play", 10000, () -> canvas.state == 0);
        for (int i = 0; i < canvas.blockCount; i++) {
            assertTrue(canvas.cells[i].value == 0 || atHome(i));
        }
        // Filling the board to the top ends the game, which starts the ending effect waited for
        // next.
        ClassicGameTest.fillToTheTop();
        Emulator.waitFor("the end effect", 10000, () -> canvas.state == 9);
        Emulator.waitFor("the game over dialog", 10000, () -> canvas.screen.dialogId == 2);
        for (int i = 0; i < canvas.blockCount; i++) {
            assertFalse(canvas.cells[i].value > 0 && onScreen(canvas.cells[i]));
        }
        // Fire is sent only once the dialog is no longer busy, the state the wait label calls
        // taking keys.
        Emulator.waitFor("the dialog to take keys", 2000, () -> !canvas.screen.busy);
        Emulator.press(-5);
    }

    /**
     * Each ending effect, run on a paused game's full board, takes every cell off the screen.
     */
    @Test
    public void everyEndingEffectClearsTheScreen() {
        Emulator.play(2);
        // Hash opens the pause menu, and the effects below are then driven only through start and
        // step.
        Emulator.press(35);
        for (int effect = 0; effect < 3; effect++) {
            ClassicGameTest.fillToTheTop();
            for (int i = 0; i < canvas.blockCount; i++) {
                // Each round puts every cell back in its grid slot, because the previous effect
                // moved them off the screen.
                canvas.cells[i].set(i % canvas.boardCols * canvas.blockWidth, i / canvas.boardCols * canvas.blockHeight, canvas.cells[i].value);
            }
            canvas.effects.start(effect);
            // SfxPlayer.TIME_LIMIT bounds the loop, so an effect that never stops running ends up
            // failing the assertions below instead of hanging.
            long end = System.currentTimeMillis() + SfxPlayer.TIME_LIMIT;
            while (canvas.effects.isRunning() && System.currentTimeMillis() < end) {
                canvas.effects.step();
                Emulator.sleep(47);
            }
            for (int i = 0; i < canvas.blockCount; i++) {
                assertFalse("effect " + effect, canvas.cells[i].value > 0 && onScreen(canvas.cells[i]));
            }
        }
        // Item 3 on the pause menu leads back to the main menu, as in Emulator.toMainMenu.
        Emulator.choose(3);
    }

    @Test
    public void soundsWithSoundOnLeaveTheGameRunning() {
        Emulator.choose(5);
        // Right on the options screen's first row switches sound on, which the next two asserts
        // confirm; the right soft key then leaves the screen.
        Emulator.press(-4);
        assertTrue(MtetrisCanvas.soundEnabled);
        assertNotNull(SoundPlayer7.player);
        Emulator.press(-7);
        Emulator.play(2);
        ClassicGameTest.landAndClearRows();
        ClassicGameTest.fillToTheTop();
        Emulator.waitFor("the game over dialog", 15000, () -> canvas.screen.dialogId == 2);
        assertEquals(12, canvas.state);
    }
}
