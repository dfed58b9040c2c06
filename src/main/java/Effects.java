import javax.microedition.lcdui.Graphics;

/**
 * The white flash of the special, fading out over its frames.
 */
public final class Effects {
    public static int flash;

    public static final void draw(Graphics g) {
        if (flash > 0) {
            MathUtil.fillRect(g, 0, 0, 240, 320, flash << 27 | 0xffffff);
            flash--;
        }
    }
}
