/*
 * Measures and draws strings with one shared font, and precomputes a CJK glyph width, the line
 * height and their halves as bytes. MIDP drawString does not accept VCENTER, so both draw methods
 * turn it into TOP and move y up by half a line. drawOutlinedText draws the string four times in
 * the shadow color, one pixel off in each direction, then once in the main color on top.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Text {
    /**
     * Face 0, style 0 and size 8 are the system face, plain style and small size constants.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    /**
     * Values are cast to byte, so a width or height above 127 would wrap negative.
     */
    public static final byte cjkWidth = (byte) font.stringWidth("\u5b57");
    public static final byte lineHeight = (byte) font.getHeight();
    public static final byte halfCjkWidth = (byte) (cjkWidth >> 1);
    public static final byte halfLineHeight = (byte) (lineHeight >> 1);

    public static final void drawText(Graphics graphics, String message, int x, int y, int anchor,
            int color) {
        graphics.setColor(color);

        if ((anchor & Graphics.VCENTER) != 0) {
            // Example: lineHeight 14 gives halfLineHeight 7, so y 100 becomes 93 with a TOP
            // anchor.
            y -= halfLineHeight;
            anchor &= ~Graphics.VCENTER;
            anchor |= Graphics.TOP;
        }

        graphics.drawString(message, x, y, anchor);
    }

    public static final byte measureChar(char ch) {
        return (byte) font.charWidth(ch);
    }

    public static final short measureText(String text) {
        return (short) font.stringWidth(text);
    }

    public static final void drawOutlinedText(Graphics graphics, String message, int x,
            int y, int anchor, int color, int shadowColor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= halfLineHeight;
            anchor &= ~Graphics.VCENTER;
            anchor |= Graphics.TOP;
        }

        // A negative shadowColor skips the outline passes and draws only the main string.
        if (shadowColor >= 0) {
            graphics.setColor(shadowColor);
            graphics.drawString(message, x + 1, y, anchor);
            graphics.drawString(message, x - 1, y, anchor);
            graphics.drawString(message, x, y + 1, anchor);
            graphics.drawString(message, x, y - 1, anchor);
        }

        graphics.setColor(color);
        graphics.drawString(message, x, y, anchor);
    }
}
