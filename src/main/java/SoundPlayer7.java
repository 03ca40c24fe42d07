import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds through MMAPI and vibration. Sound ids: 0 game over, 1 lines cleared, 2 piece landed, 3
 * level complete, 4 sound switched on. No media failure leaves this class: a phone without sound
 * plays nothing and the game goes on.
 */
final class SoundPlayer7 {
    /**
     * One player a sound; null until init.
     */
    static Player[]       player;
    private static String source;
    private static int    playing = -1;

    static void init(String soundSource) {
        source = soundSource;
        // One slot for each id from 0 to soundCount.
        player = new Player[MtetrisCanvas.soundCount + 1];
        for (int id = 0; id < player.length; id++) {
            player[id] = open(id);
        }
    }

    private static Player open(int id) {
        try {
            // A missing resource makes this throw, so its slot stays null.
            Player p = Manager.createPlayer(new ByteArrayInputStream(ByteUtil.resources.readAll(source + id)), "audio/x-wav");
            p.realize();
            return p;
        } catch (Throwable e) {
            return null;
        }
    }

    static void play(int id) {
        // Only one sound plays at a time; the last one started is stopped.
        stop();
        try {
            // A player closes itself when its sound ends, so a closed one is opened again.
            if (player[id] == null || player[id].getState() == Player.CLOSED) {
                player[id] = open(id);
            }
            playing = id;
            player[id].start();
        } catch (Throwable e) {}
    }

    static void stop() {
        try {
            // Before any sound, playing is -1; the exception this gives is swallowed.
            player[playing].stop();
        } catch (Throwable e) {}
    }

    static void close() {
        for (int id = 0; player != null && id < player.length; id++) {
            try {
                player[id].close();
            } catch (Throwable e) {}
        }
    }

    static void vibrate() {
        try {
            // Vibrates for 200 ms.
            Display.getDisplay(MidletMain.instance).vibrate(200);
        } catch (Throwable e) {}
    }
}
