import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The shared font tables and text drawing behind BitmapFont, on MIDP's small system fonts:
 * font 0 for menus and messages, font 1 for HUD numbers.
 */
public final class ClassVerifier {
    /**
     * Number of entries in fonts; valid font indexes run from 0 to fontCount - 1.
     */
    public static int fontCount;
    public static int[] spaceWidth;
    public static int[] letterSpacing;
    // a system font has no glyph table of its own
    public static char[] charSet = new char[0];
    public static Graphics drawTarget;

    private static Font[] fonts;

    // the Class argument is not used
    public static void loadFonts(Class unused) {
        // Index 0 is plain and index 1 is bold, both small proportional. Every font index below
        // reads this array, so loadFonts must run before any of them.
        fonts = new Font[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL) };
        fontCount = fonts.length;
        spaceWidth = new int[fontCount];
        letterSpacing = new int[fontCount];
        for (int i = 0; i < fontCount; i++) {
            // letterSpacing is left at 0 for every font; only the space width is measured.
            spaceWidth[i] = fonts[i].charWidth(' ');
        }
    }

    // rebuilds the tables after a language change
    public static void reloadFonts(Class unused) {
        loadFonts(unused);
    }

    /**
     * Throws if loadFonts has not run or font is out of range.
     */
    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static int charWidth(int font, char c) {
        return fonts[font].charWidth(c);
    }

    // draws one line in white onto drawTarget; y is the line top
    public static void drawText(int font, String line, int x, int y, int anchor) {
        // The caller's colour is put back afterwards so the white does not carry into later
        // drawing. The font set here stays in place.
        int color = drawTarget.getColor();
        drawTarget.setFont(fonts[font]);
        drawTarget.setColor(0xFFFFFF);
        drawTarget.drawString(line, x, y, anchor);
        drawTarget.setColor(color);
    }
}
