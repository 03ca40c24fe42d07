import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font, which carries its own color. Its glyph art is missing, so it draws with the
 * device's font at the size the glyph set names.
 */
final class BitmapFont {
    Font font;
    int  color = 0xffffff;

    private BitmapFont(int size) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
    }

    static BitmapFont createDefault() {
        return new BitmapFont(Font.SIZE_SMALL);
    }

    /**
     * Glyph set "2" is the medium font and "3" the large one.
     */
    static BitmapFont create(String glyphs, String widths) {
        // Any glyph set but "3", null included, gives the medium size.
        return new BitmapFont("3".equals(glyphs) ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
    }

    int getHeight() {
        return font.getHeight();
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        // Font and color are set on every call, so they stay set on g afterwards.
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
