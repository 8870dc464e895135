import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text on GMIDlet.graphics with the device fonts. Font 0 is small, 1 is bold and 2 is the
 * plain medium font; each has its own colour so text shows on the dark screens.
 */
public final class TextRenderer {
    private static final Font[] fonts = {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)};
    private static final int[] colors = {0xffffff, 0xffd040, 0xffffff};

    public static final void drawText(int font, String s, int x, int y, int anchor) {
        Graphics g = GMIDlet.graphics;
        g.setFont(fonts[font]);
        g.setColor(colors[font]);
        g.drawString(s, x, y, anchor);
    }

    public static final int stringWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    public static final int charWidth(int font, char c) {
        return fonts[font].charWidth(c);
    }

    public static final int lineHeight(int font) {
        return fonts[font].getHeight();
    }
}
