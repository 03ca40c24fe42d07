/*
 * Loads the menu words from the texts resource, then keeps one screen or dialog open over the
 * canvas and shares pause state with it. The key handlers move the selection or change options.
 * onSelect sends a choice to a canvas call, or to startGame, which only records the game. update,
 * run each frame, advances the timers and the loading bar and passes that game to the canvas.
 * paint draws the loading bar, a dialog over the back buffer, or the screen's title and lines.
 * init must run first, as it sets canvas, font and texts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menus, screens and dialogs drawn over the game canvas. Screens: 1 main menu, 4 new record,
 * 5 records, 6 help, 7 about, 8 pause, 9 continue, 10 options. Dialogs: 1 level complete, 2 game
 * over, 3 the in-game menu. The words of screen n are texts[n], title first, those of dialog n are
 * texts[10 + n], and texts[22] holds the loading and game labels.
 */
final class ScreenView {
    /**
     * Milliseconds a level complete or game over dialog ignores keys, so a key held in play does
     * not close it, and milliseconds screen 7 stays locked.
     */
    static final int WAIT_TIME = 500;
    /**
     * While locked is set, onSelect ignores keys; update clears it once shownTime reaches this
     * many milliseconds.
     */
    static final int LOCK_TIME = 2000;
    MtetrisCanvas    canvas;
    BitmapFont       font;
    String[][]       texts;
    /**
     * Stays 0 until setLoaded first shows screen 1.
     */
    int              screenId;
    /**
     * The dialog shown, 0 for none.
     */
    int              dialogId;
    /**
     * Pixels of the dialog box that hold its title; drawDialog adds one font line for each further
     * line.
     */
    int              dialogHeight;
    /**
     * An index into items, not an item number.
     */
    int              selectedOption;
    /**
     * Set by showDialog for dialogs 1 and 2 and cleared by update after WAIT_TIME; while it is
     * set, onSelect does nothing.
     */
    boolean          busy;
    boolean          locked;
    /**
     * paint draws dialog 3 only while this is set.
     */
    boolean          menuShown;
    /**
     * A game chosen on the screens starts on the next update; the canvas clears this when it has.
     */
    boolean          pendingTransition;
    boolean          loaded;
    /**
     * The items of the screen, as indexes into texts[screenId].
     */
    int[]            items          = new int[10];
    int              itemCount;
    /**
     * Milliseconds since the last showScreen or showDialog, which both reset it.
     */
    int              shownTime;
    /**
     * update adds delta / 10, so the bar fills in about a second: a 40 ms frame adds 4, but a
     * frame under 10 ms adds nothing.
     */
    int              loadPercent;
    /**
     * Zero-based; the menu shows it plus one.
     */
    int              puzzleLevel;
    private int      pendingMode;
    private int      pendingLevel;
    private boolean  pendingContinue;

    void init(MtetrisCanvas canvas) {
        this.canvas = canvas;
        font = canvas.font;
        // Groups 0 to 22; a header number outside that range throws here.
        texts = new String[23][];
        String all = "";
        try {
            // If the resource is missing or cannot be decoded, all stays empty, so only texts[0]
            // is set, as an empty array.
            all = new String(ByteUtil.resources.readAll("texts"), "UTF-8");
        } catch (Exception e) {}
        int group = 0;
        Vector lines = new Vector();
        // Splits on '\n'; trim also drops any '\r' and surrounding spaces.
        for (int start = 0; start < all.length();) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end).trim();
            start = end + 1;
            // A header such as "[5]" stores the lines gathered so far in the current group and
            // switches to group 5. Lines before the first header go to group 0, and a repeated
            // header replaces the earlier group.
            if (line.startsWith("[")) {
                texts[group] = new String[lines.size()];
                lines.copyInto(texts[group]);
                group = Integer.parseInt(line.substring(1, line.length() - 1));
                lines.removeAllElements();
            } else {
                lines.addElement(line);
            }
        }
        // The last group has no header after it, so it is stored here.
        texts[group] = new String[lines.size()];
        lines.copyInto(texts[group]);
        canvas.randomizeBackground();
    }

    void setLoaded(boolean loaded) {
        this.loaded = loaded;
        // Only the first load leaves screen 0 for the main menu.
        if (loaded && screenId == 0) {
            showScreen(1);
        }
    }

    void showScreen(int id) {
        screenId = id;
        dialogId = 0;
        shownTime = 0;
        selectedOption = 0;
        itemCount = 0;
        switch (id) {
            case 1:
                for (int item = 1; item <= 10; item++) {
                    // Item 9 needs siteFound and item 1 a saved game, so with neither the menu
                    // holds the eight items 2 to 8 and 10.
                    if ((item != 9 || MtetrisCanvas.siteFound) && (item != 1 || canvas.savedGameFlag != 0)) {
                        items[itemCount++] = item;
                    }
                }
                // Keeps the earlier menu position while it is still in range.
                if (canvas.menuChoice < itemCount) {
                    selectedOption = canvas.menuChoice;
                }
                break;
            case 8:
                addItems(3);
                break;
            case 9:
                // Only modes with a saved game are listed, as item mode + 1.
                for (int mode = 0; mode < 3; mode++) {
                    if (canvas.savedModes[mode] != 0) {
                        items[itemCount++] = mode + 1;
                    }
                }
                break;
            case 10:
                addItems(4);
                break;
            default:
                break;
        }
    }

    private void addItems(int count) {
        for (int item = 1; item <= count; item++) {
            items[itemCount++] = item;
        }
    }

    /**
     * Dialogs 1 and 2 pause the game until they are closed; dialog 3 is opened and closed by the
     * canvas.
     */
    void showDialog(int id, int height) {
        dialogId = id;
        dialogHeight = height;
        shownTime = 0;
        if (id == 3) {
            menuShown = true;
            busy = false;
            return;
        }
        busy = true;
        canvas.playActive = false;
        canvas.pausedFlag = true;
        canvas.screenOverlay = true;
    }

    /**
     * Key 0 is fire or the left soft key, 1 the right soft key or hash: back.
     */
    void onSelect(int key) {
        if (busy || locked || pendingTransition || !loaded) {
            return;
        }
        // Any key closes a dialog and resumes play.
        if (dialogId != 0) {
            dialogId = 0;
            canvas.resumeGame();
            return;
        }
        if (key == 1) {
            back();
            return;
        }
        // A screen with no items yields item 0, which falls to back() in the default case below.
        int item = itemCount > 0 ? items[selectedOption] : 0;
        switch (screenId) {
            case 1:
                switch (item) {
                    case 1:
                        showScreen(9);
                        break;
                    case 2:
                    case 4:
                        // Item 2 is mode 0 and item 4 mode 2; a level of -1 means no puzzle level.
                        startGame(item == 2 ? 0 : 2, -1, false);
                        break;
                    case 3:
                        startGame(1, puzzleLevel, false);
                        break;
                    case 5:
                        showScreen(10);
                        break;
                    case 9:
                        try {
                            MidletMain.instance.platformRequest(MtetrisCanvas.siteUrl);
                        } catch (Exception e) {}
                        break;
                    case 10:
                        canvas.quitGame();
                        break;
                    // item - 1 maps items 6, 7 and 8 to screens 5, 6 and 7.
                    default:
                        // Records, help and about.
                        showScreen(item - 1);
                        break;
                }
                break;
            case 8:
                if (item == 1) {
                    canvas.resumeGame();
                } else if (item == 2) {
                    canvas.restartGame();
                } else {
                    canvas.saveLevel();
                    canvas.showMainMenu();
                }
                break;
            case 9:
                // item - 1 undoes the mode + 1 of showScreen(9).
                if (item > 0) {
                    startGame(item - 1, -1, true);
                }
                break;
            case 10:
                // Fire on an option toggles it, like the right key.
                change(1);
                break;
            default:
                back();
                break;
        }
    }

    private void back() {
        switch (screenId) {
            case 1:
                return;
            case 8:
                canvas.resumeGame();
                return;
            case 10:
                // Leaving the options writes the state before the main menu is shown.
                canvas.writeState(true);
                break;
            default:
                break;
        }
        canvas.showMainMenu();
    }

    /**
     * Starts a new game of mode, or puzzle level when it is not -1, or continues the saved game
     * of mode.
     */
    private void startGame(int mode, int level, boolean resume) {
        // Nothing starts here; update makes the canvas call.
        pendingMode = mode;
        pendingLevel = level;
        pendingContinue = resume;
        pendingTransition = true;
    }

    void onUpKey() {
        move(-1);
    }

    void onDownKey() {
        move(1);
    }

    private void move(int step) {
        if (itemCount > 0 && dialogId == 0) {
            // Wraps around: with 4 items, up from 0 gives (0 - 1 + 4) % 4 = 3.
            selectedOption = (selectedOption + step + itemCount) % itemCount;
        }
    }

    void onLeftKey() {
        change(-1);
    }

    void onRightKey() {
        change(1);
    }

    /**
     * Changes the selected option, or the puzzle level, from 0 to the best level reached.
     */
    private void change(int step) {
        if (itemCount == 0 || dialogId != 0) {
            return;
        }
        int item = items[selectedOption];
        if (screenId == 1 && item == 3) {
            // Clamped to 0 through bestLevels[1]: with a best of 3, right from 3 stays 3 and left
            // from 0 stays 0.
            puzzleLevel = Math.max(0, Math.min(puzzleLevel + step, canvas.bestLevels[1]));
        }
        if (screenId != 10) {
            return;
        }
        switch (item) {
            case 1:
                MtetrisCanvas.setSoundEnabled(!MtetrisCanvas.soundEnabled);
                break;
            case 2:
                MtetrisCanvas.setVibrationEnabled(!MtetrisCanvas.vibrationEnabled);
                break;
            case 3:
                canvas.setGhostEnabled(!MtetrisCanvas.ghostEnabled);
                break;
            default:
                // Flips difficulty between 0 and 1, which also picks the label text[7 +
                // difficulty].
                canvas.difficulty = (byte) (1 - canvas.difficulty);
                break;
        }
    }

    /**
     * Called each frame while the game is paused.
     */
    void update() {
        int delta = ByteUtil.frameDelta();
        shownTime += delta;
        if (!loaded) {
            loadPercent += delta / 10;
            if (loadPercent >= 100) {
                setLoaded(true);
            }
        }
        if (busy && shownTime >= WAIT_TIME) {
            busy = false;
        }
        if (locked && shownTime >= LOCK_TIME) {
            locked = false;
        }
        // The canvas call is made on every update for as long as the canvas leaves
        // pendingTransition set.
        if (pendingTransition) {
            if (pendingContinue) {
                canvas.continueGame(pendingMode, false);
            } else if (pendingLevel >= 0) {
                canvas.playLevel(pendingLevel);
            } else {
                canvas.newGame(pendingMode);
            }
        }
    }

    void drawLoading(Graphics g, int percent) {
        // A bar two thirds of the width, centered: on a 240-pixel canvas it is 160 wide at x 40.
        int width = canvas.canvasWidth * 2 / 3;
        int height = font.getHeight();
        // Shift binds more loosely than minus, so this is (canvasWidth - width) >> 1.
        int x = canvas.canvasWidth - width >> 1;
        int y = canvas.canvasHeight >> 1;
        // Anchor 17 is HCENTER | TOP: the text is centered on x with its top at y.
        font.drawString(g, texts[22][0], canvas.canvasWidth >> 1, y - height - 4, 17);
        g.setColor(0xffffff);
        g.drawRect(x, y, width, height);
        // The fill sits inside the border; at 50 % of a 160-pixel bar it is (160 - 3) * 50 / 100 =
        // 78 pixels.
        g.fillRect(x + 2, y + 2, (width - 3) * percent / 100, height - 3);
    }

    void paint(Graphics g) {
        int width = canvas.canvasWidth;
        int height = canvas.canvasHeight;
        g.setClip(0, 0, width, height);
        if (!loaded) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            drawLoading(g, Math.min(loadPercent, 100));
            return;
        }
        // Dialogs 1 and 2 always draw; dialog 3 only once menuShown is set. Each is drawn over the
        // back buffer.
        if (dialogId != 0 && (dialogId != 3 || menuShown)) {
            g.drawImage(canvas.backBuffer, 0, 0, 20);
            drawDialog(g);
            return;
        }
        // The pause screen darkens the last game frame instead of drawing the background.
        if (screenId == 8) {
            g.drawImage(canvas.backBuffer, 0, 0, 20);
            fillTranslucent(g, 0, 0, width, height, 0, 160);
        } else {
            canvas.drawBackground(g, false);
        }
        int lineHeight = font.getHeight() + 4;
        font.drawString(g, texts[screenId][0], width >> 1, lineHeight, 17);
        String[] lines = screenLines();
        // Centers the block of lines: 5 lines of 20 pixels on a 300-pixel screen start at y 100.
        int y = height - lines.length * lineHeight >> 1;
        for (int i = 0; i < lines.length; i++) {
            if (itemCount > 0 && i == selectedOption) {
                // Highlights the selected line behind its text.
                fillTranslucent(g, 0, y - 2, width, lineHeight, 0xffffff, 96);
            }
            font.drawString(g, lines[i], width >> 1, y, 17);
            y += lineHeight;
        }
    }

    private String[] screenLines() {
        String[] text = texts[screenId];
        // Screens 4 and 5 both use the labels of texts[5] and show the stored bests, with the
        // level shown plus one.
        if (screenId == 4 || screenId == 5) {
            text = texts[5];
            return new String[] {text[1] + " " + (canvas.bestLevel + 1), text[2] + " " + canvas.bestScore, text[3] + " " + canvas.bestLines};
        }
        // A screen with no items shows every line after its title.
        if (itemCount == 0) {
            String[] lines = new String[text.length - 1];
            System.arraycopy(text, 1, lines, 0, lines.length);
            return lines;
        }
        String[] lines = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            int item = items[i];
            lines[i] = text[item];
            if (screenId == 1 && item == 3) {
                lines[i] += " " + (puzzleLevel + 1);
            }
            if (screenId == 10) {
                boolean on = item == 1 ? MtetrisCanvas.soundEnabled : item == 2 ? MtetrisCanvas.vibrationEnabled : MtetrisCanvas.ghostEnabled;
                // Items 1 to 3 show text[6] when their flag is on and text[5] when off; item 4
                // shows the difficulty label.
                lines[i] += ": " + (item == 4 ? text[7 + canvas.difficulty] : text[on ? 6 : 5]);
            }
        }
        return lines;
    }

    /**
     * A box dialogWidth wide: dialogHeight holds the title, and each line below it adds a line of
     * the font. Its corners are frames of sprite sheet 3.
     */
    private void drawDialog(Graphics g) {
        // Dialog 3 adds four lines: level, lines, score and time as m:ss, so 125 seconds reads
        // 2:05.
        String[] text = texts[10 + dialogId];
        String[] lines = new String[0];
        if (dialogId == 3) {
            int seconds = canvas.playSeconds;
            lines = new String[] {text[1] + " " + (canvas.level + 1), text[2] + " " + canvas.totalLines, text[3] + " " + canvas.score,
                    text[4] + " " + seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60};
        }
        int lineHeight = font.getHeight();
        int width = canvas.dialogWidth;
        int height = dialogHeight + lines.length * lineHeight;
        int x = canvas.canvasWidth - width >> 1;
        int y = canvas.canvasHeight - height >> 1;
        fillTranslucent(g, x, y, width, height, 0x000040, 208);
        g.setColor(0xffffff);
        g.drawRect(x, y, width - 1, height - 1);
        if (canvas.sprites[3] != null) {
            int frameWidth = canvas.getSpriteInfo(3, 0);
            int frameHeight = canvas.getSpriteInfo(3, 1);
            // Frames (0, 0), (3, 0), (0, 3) and (3, 3) of sheet 3 are drawn in the four corners.
            canvas.drawSprite(g, x, y, 0, 0, 3);
            canvas.drawSprite(g, x + width - frameWidth, y, 3, 0, 3);
            canvas.drawSprite(g, x, y + height - frameHeight, 0, 3, 3);
            canvas.drawSprite(g, x + width - frameWidth, y + height - frameHeight, 3, 3, 3);
            // The text after this is drawn with the clip set to the whole canvas.
            g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        }
        // Centers the title within the dialogHeight part of the box.
        y += dialogHeight - lineHeight >> 1;
        font.drawString(g, text[0], canvas.canvasWidth >> 1, y, 17);
        for (int i = 0; i < lines.length; i++) {
            y += lineHeight;
            font.drawString(g, lines[i], canvas.canvasWidth >> 1, y, 17);
        }
    }

    /**
     * Fills a rectangle with rgb at alpha (0 clear to 255 solid) over what is drawn.
     */
    static void fillTranslucent(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            // Alpha goes in the top byte: black at alpha 160 is 0xA0000000.
            row[i] = alpha << 24 | rgb & 0xffffff;
        }
        Image line = Image.createRGBImage(row, w, 1, true);
        // One row image is built and drawn h times, each a pixel lower.
        for (int i = 0; i < h; i++) {
            g.drawImage(line, x, y + i, 20);
        }
    }
}
