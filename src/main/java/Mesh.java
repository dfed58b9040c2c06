/*
 * Image modules of one sheet (/bin/split/N.m): the image name as UTF, a short count, then x, y,
 * width and height shorts per module. A module is drawn with the transform of its cell mode;
 * modes 6 and 7 turn it, so its height is the width it takes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Mesh {
    private static final int[] transforms = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT270,
            Sprite.TRANS_ROT180, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_ROT270 };

    private Image image;
    private short[] modules;

    public static final Mesh read(DataInputStream in) throws Exception {
        Mesh mesh = new Mesh();
        mesh.image = MathUtil.loadImage(in.readUTF());
        mesh.modules = new short[in.readShort() << 2];
        for (int i = 0; i < mesh.modules.length; i++) {
            mesh.modules[i] = in.readShort();
        }
        return mesh;
    }

    public final void render(Graphics g, int frame, int x, int y, int anchor, int mode) {
        int m = frame << 2;
        g.drawRegion(image, modules[m], modules[m + 1], modules[m + 2], modules[m + 3],
                transforms[mode], x, y, anchor);
    }

    public final int widthOf(int frame) {
        return modules[(frame << 2) + 2];
    }

    public final int altWidthOf(int frame) {
        return modules[(frame << 2) + 3];
    }

    public final void release() {
        image = null;
        modules = null;
    }
}
