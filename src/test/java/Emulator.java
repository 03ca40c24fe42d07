import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode, inside the test's JVM, and drives it with
 * keys as a player would. Key codes are the device's: digits 48..57, * 42, # 35, arrows -1 up,
 * -2 down, -3 left, -4 right, -5 fire, -6 left soft key, -7 right soft key.
 */
final class Emulator {
    static MtetrisCanvas canvas;

    static MtetrisCanvas start() {
        return start("memory");
    }

    /**
     * Starts the game with the record store rms: "memory", or "file" under user.home.
     */
    static MtetrisCanvas start(String rms) {
        // Kept so that a restart waits for a new instance, not the one left by the previous start.
        MidletMain before = MidletMain.instance;
        // With the system class loader, MidletMain.instance here is the same static the MIDlet
        // sets. The daemon thread lets the JVM exit while the emulator still runs.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "--resizableDevice", "240", "320", "MidletMain"}));
        host.setDaemon(true);
        host.start();
        waitFor("the canvas", 20000, () -> MidletMain.instance != before && MidletMain.instance.canvas != null);
        canvas = MidletMain.instance.canvas;
        waitFor("the main menu", 30000, () -> canvas.screen != null && canvas.screen.screenId == 1);
        return canvas;
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The timeout is checked after the condition, so a condition that already holds passes
            // even with millis 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being lost.
            throw new AssertionError(e);
        }
    }

    /**
     * Presses and releases each key, each handled by the game loop before the next.
     */
    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            // The key counts as handled once the game loop has cleared lastKey and set firstPress.
            waitFor("key " + key, 5000, () -> canvas.lastKey == 0 && canvas.firstPress);
            sleep(60);
        }
    }

    /**
     * On a screen with items, selects item (an index into texts[screenId]) and fires.
     */
    static void choose(int item) {
        select(item);
        press(-5);
    }

    static void select(int item) {
        ScreenView screen = canvas.screen;
        for (int i = 0; screen.items[screen.selectedOption] != item; i++) {
            // Gives up after itemCount + 1 down presses, or as soon as pausedFlag is false.
            if (i > screen.itemCount || !canvas.pausedFlag) {
                throw new AssertionError("no item " + item + " on screen " + screen.screenId);
            }
            press(-2);
        }
    }

    /**
     * Chooses item, which starts a game (on the main menu 2 classic, 3 puzzle, 4 extended), and
     * waits until its pieces fall.
     */
    static void play(int item) {
        choose(item);
        waitForPlay();
    }

    static void waitForPlay() {
        waitFor("play", 20000, () -> canvas.playActive && canvas.state == 0 && !canvas.fadingOut && canvas.canTick);
    }

    /**
     * From play, leaves to the main menu through the pause menu, which saves the game.
     */
    static void toMainMenu() {
        press(35);
        choose(3);
        waitFor("the main menu", 5000, () -> canvas.screen.screenId == 1);
    }

    /**
     * Quits from the main menu and starts the game again on the same record store.
     */
    static MtetrisCanvas restart(String rms) {
        choose(10);
        // The old game thread must end before a new emulator starts on the same record store.
        waitFor("the quit", 5000, () -> !canvas.gameThread.isAlive());
        return start(rms);
    }
}
