/*
 * Reads one map's size from map.bin. The file starts with two offset tables, each a count byte
 * followed by count plus one ints; the second table gives where each map's record starts after the
 * tables. The record gives width and height in cells and the cell size in pixels, and scrollRange
 * is the map width in pixels. If the read fails after the object is created, a partly filled
 * MapInfo is returned, and null if opening fails.
 */
import java.io.DataInputStream;

public final class MapInfo {
public short width;
public short height;
public byte cellWidth;
public byte cellHeight;
public short scrollRange;

public static final MapInfo loadMap(byte mapIndex) {
        MapInfo result = null;
        try {
            DataInputStream input = ResourceLoader.openResource("/bin/map.bin");
            result = new MapInfo();

            // The stored count is one less than the number of offsets.
            int[] offsets1 = new int[input.readByte() + 1];
            int i;

            for (i = 0; i < offsets1.length; ++i) {
                offsets1[i] = input.readInt();
            }

            int[] offsets2 = new int[input.readByte() + 1];

            for (i = 0; i < offsets2.length; ++i) {
                offsets2[i] = input.readInt();
            }


            // skip moves on from the current position just past both tables, so the offsets count
            // from there.
            input.skip(offsets2[mapIndex]);
            result.width = input.readShort();
            result.height = input.readShort();
            result.cellWidth = input.readByte();
            result.cellHeight = input.readByte();
            // Example: width 40 cells of 16 pixels gives scrollRange 640.
            result.scrollRange = (short) (result.width * result.cellWidth);

            input.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return result;
    }
}
