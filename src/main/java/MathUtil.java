/*
 * Keeps a sine table built once by init, which offsetX and offsetY need before their first call,
 * and uses it to turn a speed and an angle into x and y steps. Short arrays go to and from streams
 * as a short count followed by the values. Alpha fills are drawn one row at a time with drawRGB,
 * and text wrapping feeds both clipped drawing and paging. layoutPage fills the shared pages and
 * pageIndex that drawPage, nextPage and prevPage read, so it must run first. openStep and
 * fadeAlpha carry state between frames.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Angles (degrees 0 to 359, clockwise from right, y down), images, boxes and text layout.
 */
public final class MathUtil {
    /** sin of each degree times 1024 */
    private static short[] sines;
    /** dialog colours, chosen by a type 2 sign */
    public static final int[] colors = { 0x3a3254, 0xff0000, 0x00a000, 0x0000ff, 0xff8000 };
    /** steps of the box opening; 4 is open */
    public static byte openStep;
    public static String[][] pages;
    public static int pageIndex;
    private static short fadeAlpha;
    private static int[] row = new int[240];

    public static final void init() {
        sines = new short[360];
        for (int i = 0; i < 360; i++) {
            // Rounds to the nearest value, so sin 30° becomes 512.
            sines[i] = (short) Math.floor(Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
    }

    // null when the image is missing
    public static final Image loadImage(String name) {
        try {
            return Image.createImage("/img/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static final int offsetX(int speed, int angle) {
        // Cosine is read as the sine 90 degrees on, and the product is shifted back down by 1024.
        // Example: speed 10 at angle 0 reads sines[90] = 1024, giving 10. A negative angle gives a
        // negative index.
        return speed * sines[(angle + 90) % 360] >> 10;
    }

    public static final int offsetY(int speed, int angle) {
        // Example: speed 10 at angle 90 gives 10, which points down the screen.
        return speed * sines[angle % 360] >> 10;
    }

    public static final int angleOf(int dx, int dy) {
        int angle = (int) Math.floor(Math.toDegrees(Math.atan2(dy, dx)) + 0.5);
        // atan2 gives -180 to 180 degrees, so a negative angle gains 360, and a rounded 360 wraps
        // to 0. Example: dx 0, dy -5 gives -90, which becomes 270.
        return angle < 0 ? angle + 360 : angle % 360;
    }

    // box and rect are left, top, right, bottom
    public static final boolean intersects(short[] box, int[] rect) {
        return box[0] <= rect[2] && rect[0] <= box[2] && box[1] <= rect[3] && rect[1] <= box[3];
    }

    public static final short[] readShorts(DataInputStream in) throws Exception {
        // A negative count throws when the array is made.
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static final void writeShorts(DataOutputStream out, short[] values) throws Exception {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    // fills with a colour whose top byte is its alpha
    public static final void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        // The buffer is shared and only ever grows, starting at the screen width.
        if (row.length < w) {
            row = new int[w];
        }
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            // processAlpha is true, so each row blends with what is already drawn.
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    public static final void drawFrameBox(Graphics g, short[] rect, int argb, int border) {
        // Here rect is x, y, width and height; the border is drawn one pixel inside.
        fillRect(g, rect[0], rect[1], rect[2], rect[3], argb);
        g.setColor(border);
        g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
    }

    // grows the box from its middle line; true once it is open
    public static final boolean openBox(Graphics g, short[] box, int argb) {
        if (openStep < 4) {
            openStep++;
        }
        // Example: a box 40 high at step 2 gives h = 20 and a top offset of (40 - 20) >> 1 = 10.
        // openStep is not reset here.
        int h = box[3] * openStep >> 2;
        drawFrameBox(g, new short[] { box[0], (short) (box[1] + (box[3] - h >> 1)), box[2], (short) h }, argb, 0x3a3254);
        return openStep >= 4;
    }

    // splits text into the lines that fit width; '\n' also breaks
    public static final String[] wrap(String text, int width) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            lineWidth += Text.measureChar(c);
            // The character that overflows starts the next line. If the first character of a line
            // is already wider than the width, an empty line is added.
            if (lineWidth > width) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = Text.measureChar(c);
            }
        }
        // The remainder is always added, so empty text gives one empty line.
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // draws the wrapped text inside rect from yOffset down, clipped to rect
    public static final void drawWrapped(Graphics g, String text, short yOffset, short[] rect, int anchor, int color) {
        String[] lines = wrap(text, rect[2]);
        int x = (anchor & Graphics.HCENTER) != 0 ? rect[0] + (rect[2] >> 1) : rect[0];
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
        for (int i = 0; i < lines.length; i++) {
            Text.drawText(g, lines[i], x, rect[1] + yOffset + i * Text.lineHeight, anchor, color);
        }
        g.setClip(0, 0, 240, 320);
    }

    public static final void layoutPage(String text, short[] rect) {
        String[] lines = wrap(text, rect[2]);
        int perPage = rect[3] / Text.lineHeight;
        // This rounds up: 7 lines at 3 per page make pages of 3, 3 and 1. A rect shorter than one
        // line makes perPage 0, and the division throws.
        pages = new String[(lines.length + perPage - 1) / perPage][];
        for (int p = 0; p < pages.length; p++) {
            pages[p] = new String[Math.min(perPage, lines.length - p * perPage)];
            System.arraycopy(lines, p * perPage, pages[p], 0, pages[p].length);
        }
        pageIndex = 0;
    }

    public static final void drawPage(Graphics g, String text, short[] rect, int color) {
        String[] lines = pages[pageIndex];
        for (int i = 0; i < lines.length; i++) {
            Text.drawText(g, lines[i], rect[0], rect[1] + i * Text.lineHeight, Graphics.LEFT | Graphics.TOP, color);
        }
    }

    public static final void nextPage() {
        if (pageIndex < pages.length - 1) {
            pageIndex++;
        }
    }

    public static final void prevPage() {
        if (pageIndex > 0) {
            pageIndex--;
        }
    }

    public static final void startFade(byte step, short alpha) {
        // Example: alpha 255 at step 1 gives 127.
        fadeAlpha = (short) (alpha >> step);
    }

    // darkens the last frame a step at a time
    public static final void drawLoading(Graphics g) {
        // The RGB part is 0, so this draws black with fadeAlpha as its alpha.
        fillRect(g, 0, 0, 240, 320, fadeAlpha << 24);
    }
}
