/*
 * Holds the UI layout read from a resource: label strings, each with a list of indices, then for
 * each kind an array of 18-short records. Columns seen here: 2 and 15 show, by being non-negative,
 * whether a body or an overlay is drawn; 3 and 16 are their sequences; 4 is a fixed frame or
 * negative for animated; 8 is a label index; 9 to 12 are x, y, width and height; 13 indexes
 * typeSizes; 14 holds flags. Every sprite is drawn centered in its bounds on sheet, section 1, and
 * animated sequences step through animStates, a two-byte cursor per sequence shared by all records
 * that use that sequence.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Objects {
/**
 * Indexed by column 13 and passed to Labels.drawLabel, so that column must be 0 to 9.
 */
public static final int[] typeSizes = { 20, 6, 36, 17, 3, 65, 33, 24, 10, 40 };
public static short[][][] objects;
public static String[] labels;
public static short[][] labelIndices;
public static Animation sheet;
private static byte[][] animStates;

public static final void load(String path) {
        try {
            DataInputStream input = new DataInputStream("".getClass().getResourceAsStream(path));
            // The order follows the file layout: labels first, then object records.
            readLabels(input);
            readObjects(input);
            initSheet();
            input.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

public static final void initSheet() {
        ResourceLoader.loadSection((short) 1);
        sheet = ResourceLoader.sections[1];

        if (animStates == null) {
            // Allocated only once, so a later sheet with more boxes still uses the first array
            // size.
            animStates = new byte[Objects.sheet.boxCount][2];
        }
    }

private static void readLabels(DataInputStream input) throws IOException {
        labels = new String[input.readShort()];
        labelIndices = new short[labels.length][];

        for (int i = 0; i < labels.length; ++i) {
            short count = input.readShort();
            labelIndices[i] = new short[count];

            for (int j = 0; j < count; ++j) {
                labelIndices[i][j] = input.readShort();
            }

            // Each label's UTF string comes after its index list.
            String label = input.readUTF();
            labels[i] = label;
        }
    }

private static void readObjects(DataInputStream input) throws IOException {
        objects = new short[input.readShort()][][];

        for (int i = 0; i < objects.length; ++i) {
            short count = input.readShort();
            objects[i] = new short[count][];

            for (int j = 0; j < objects[i].length; ++j) {
                // Every record is exactly 18 shorts, whatever its kind.
                objects[i][j] = new short[18];

                for (int k = 0; k < objects[i][j].length; ++k) {
                    objects[i][j][k] = input.readShort();
                }
            }

            Labels.buildTables(objects);
        }
    }

public static final short[] getBounds(int kind, int index) {
        short[] result = new short[4];

        // Returns null past the end of the kind, otherwise a copy of x, y, width and height that
        // the caller may change.
        if (index >= objects[kind].length) {
            return null;
        } else {
            System.arraycopy(objects[kind][index], 9, result, 0, 4);
            return result;
        }
    }

public static final short getCenterX(int kind, int index) {
        // Example: x 10 and width 21 give 10 + (21 >> 1) = 20.
        return (short) (objects[kind][index][9] + (objects[kind][index][11] >> 1));
    }

public static final short getWidth(int kind, int index) {
        return (short) objects[kind][index][11];
    }

public static final short getCenterY(int kind, int index) {
        return (short) (objects[kind][index][10] + (objects[kind][index][12] >> 1));
    }

public static final int getTypeSize(int kind, int index) {
        return typeSizes[objects[kind][index][13]];
    }

public static final short getFlags(int kind, int index) {
        return (short) objects[kind][index][14];
    }

// Draws an object's sprite if one is assigned, then draws its label on top.
public static final void drawObject(Graphics graphics, short world, short position) {
        // -1 marks an entry as removed; a message is printed and nothing is drawn.
        if (position == -1) {
            System.out.println("ui数据已经被逻辑删除");
            return;
        }

        if (objects[world][position][2] >= 0) {
            drawBody(graphics, world, position);
        }

        if (objects[world][position][8] >= 0) {
            Labels.drawLabel(graphics, labels[objects[world][position][8]], world, position, getTypeSize(world, position), 48127);
        }

    }

public static final void drawBody(Graphics graphics, int world, int position) {
        short seq = objects[world][position][3];
        short frame = objects[world][position][4];

        if (objects[world][position][2] < 0) {
            return;
        } else {
            short[] bounds = getBounds(world, position);
            int x = bounds[0] + (bounds[2] >> 1);
            int y = bounds[1] + (bounds[3] >> 1);

            // A negative frame plays through the shared cursor; any other value is drawn as a fixed
            // frame.
            if (frame < 0) {
                sheet.drawSequence(graphics, seq, animStates[seq], x, y, false);
            } else {
                sheet.drawFrame(graphics, seq, frame, x, y, false);
            }

        }
    }

public static final void drawOverlay(Graphics graphics, short id, int position) {
        short seq = objects[id][position][16];
        // The overlay draws sequence column 16 but takes its frame mode from column 4, the same
        // column the body uses.
        short frame = objects[id][position][4];

        if (objects[id][position][15] >= 0) {
            short[] bounds = getBounds(id, position);
            int x = bounds[0] + (bounds[2] >> 1);
            int y = bounds[1] + (bounds[3] >> 1);

            if (frame < 0) {
                sheet.drawSequence(graphics, seq, animStates[seq], x, y, false);
            } else {
                sheet.drawFrame(graphics, seq, frame, x, y, false);
            }
        }

        if (objects[id][position][8] >= 0) {
            Labels.drawLabel(graphics, labels[objects[id][position][8]], id, position, getTypeSize(id, position), 16776960);
        }

    }

public static final void drawAtBounds(Graphics graphics, int kind, int position, short[] bounds) {
        // Unlike drawBody, this path does not check column 2 before drawing.
        drawAtPosition(graphics, kind, position, (short) (bounds[0] + (bounds[2] >> 1)), (short) (bounds[1] + (bounds[3] >> 1)));
    }

public static final void drawAtPosition(Graphics graphics, int world, int position, short x, short y) {
        short seq = objects[world][position][3];
        short frame = objects[world][position][4];

        if (frame < 0) {
            sheet.drawSequence(graphics, seq, animStates[seq], x, y, false);
        } else {
            sheet.drawFrame(graphics, seq, frame, x, y, false);
        }

    }

// Draws the object's sprite and advances its animation. Returns true when a fixed frame was drawn or the animation has reached its last frame, false while it is still playing or when the object has no sprite.
public static final boolean drawAndCheck(Graphics graphics, int category, int position) {
        short seq = objects[category][position][3];
        short frame = objects[category][position][4];

        if (objects[category][position][2] < 0) {
            return false;
        } else {
            short[] bounds = getBounds(category, position);
            int x = bounds[0] + bounds[2] / 2;
            int y = bounds[1] + bounds[3] / 2;

            // Any negative frame counts as animated here, and the cursor's first byte is drawn as
            // the frame.
            if (frame < 0) {
                sheet.drawFrame(graphics, seq, animStates[seq][0], x, y, false);

                // The end is reached at the last frame and its last tick; for example, with 4
                // frames and a cell width of 3 the cursor must be at (3, 2). From then on the last
                // frame is drawn again and the cursor no longer moves.
                if (animStates[seq][0] >= sheet.seqLength(seq) - 1 && animStates[seq][1] >= sheet.getCellWidth(seq, animStates[seq][0]) - 1) {
                    return true;
                }

                sheet.advanceCursor(seq, animStates[seq]);
                return false;
            } else {
                sheet.drawFrame(graphics, seq, frame, x, y, false);
                return true;
            }
        }
    }

public static final void resetAnimation(int kind, int position) {
        // Resetting rewinds the shared cursor for every record that uses this sequence.
        if (objects[kind][position][2] >= 0) {
            short seq = objects[kind][position][3];
            animStates[seq][0] = 0;
            animStates[seq][1] = 0;
        }
    }

public static final boolean drawState(Graphics graphics, short id, short position, boolean bEnable) {
        if (position == -1) {
            System.out.println("ui数据已经被逻辑删除");
            // A removed entry counts as finished, so it never holds back a caller's all-finished
            // check.
            return true;
        }

        // Returns false while the body is still animating; the label is drawn only after it is
        // done and only if bEnable.
        if (objects[id][position][2] >= 0 && !drawAndCheck(graphics, id, position)) {
            return false;
        }

        if (bEnable && objects[id][position][8] >= 0) {
            Labels.drawLabel(graphics, labels[objects[id][position][8]], id, position, getTypeSize(id, position), 48127);
        }

        return true;
    }
}
