import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the game's start. The canvas and its thread are created once, on the first startApp.
 */
public final class MidletMain extends MIDlet {
    static MidletMain instance;
    /**
     * Name of the sound resources; sound i is read from soundSource + i.
     */
    static String     soundSource = "s";
    MtetrisCanvas     canvas;

    public MidletMain() {
        // The static reference lets exit and other classes reach the one MIDlet.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again when the app resumes after pauseApp; the null check keeps one canvas
        // and one thread.
        if (canvas == null) {
            canvas = new MtetrisCanvas();
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Leaves the app.
     */
    static void exit() {
        instance.notifyDestroyed();
    }
}
