/*
 * Loads flyer.bin as five count-prefixed sections in a fixed order, each a list of groups of
 * fixed-width short records: frames with four shorts each, boxes with fourteen, the five-short
 * node rows, byte blobs, and triples. The order of reads must match the
 * file, since any slip shifts every later section. A failure is only printed, leaving the fields
 * not yet assigned null. Flyer uses frames: column 0 is the template to spawn, column 1 the timer
 * reload, and column 3 of a kind's first row its sheet.
 */
import java.io.DataInputStream;

public final class Level {
    public static short[][][] frames;
    public static short[][][] boxes;
    public static byte[][] sequences;
    public static short[][][] triples;

    public static final void loadFlyer() {
        try {
            DataInputStream input = new DataInputStream("/bin/flyer.bin".getClass().getResourceAsStream("/bin/flyer.bin"));
            frames = readFrames(input);
            boxes = readBoxes(input);
            // Group 0 of the five-short section and of the triples is the upgrade node table.
            NodeTable.rows = readSequences(input)[0];
            sequences = readBlobs(input);
            triples = readTriples(input);
            NodeTable.links = triples[0];
            input.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    private static short[][][] readFrames(DataInputStream input) throws Exception {
        short[][][] result = new short[input.readShort()][][];

        for (int i = 0; i < result.length; ++i) {
            // Each group has its own count, so groups within one section can differ in length.
            short[][] group = new short[input.readShort()][];

            for (int j = 0; j < group.length; ++j) {
                short[] frame = new short[4];
                frame[0] = input.readShort();
                frame[1] = input.readShort();
                frame[2] = input.readShort();
                frame[3] = input.readShort();
                group[j] = frame;
            }

            result[i] = group;
        }

        return result;
    }

    private static short[][][] readBoxes(DataInputStream input) throws Exception {
        short[][][] result = new short[input.readShort()][][];

        for (int i = 0; i < result.length; ++i) {
            short[][] group = new short[input.readShort()][];

            for (int j = 0; j < group.length; ++j) {
                short[] box = new short[14];
                box[0] = input.readShort();
                box[1] = input.readShort();
                box[2] = input.readShort();
                box[3] = input.readShort();
                box[4] = input.readShort();
                // Zero or negative values are negated and positive ones become 360 minus the
                // value: -30 gives 30, 30 gives 330, and 0 stays 0.
                box[4] = (short) (box[4] <= 0 ? -box[4] : 360 - box[4]);
                box[5] = input.readShort();
                box[6] = input.readShort();
                box[7] = input.readShort();
                box[8] = input.readShort();
                box[9] = input.readShort();
                box[10] = input.readShort();
                box[11] = input.readShort();
                box[12] = input.readShort();
                box[13] = input.readShort();
                group[j] = box;
            }

            result[i] = group;
        }

        return result;
    }

    private static short[][][] readSequences(DataInputStream input) throws Exception {
        short[][][] result = new short[input.readShort()][][];

        for (int i = 0; i < result.length; ++i) {
            short[][] group = new short[input.readShort()][];

            for (int j = 0; j < group.length; ++j) {
                short[] entry = new short[5];
                entry[0] = input.readShort();
                entry[1] = input.readShort();
                entry[2] = input.readShort();
                entry[3] = input.readShort();
                entry[4] = input.readShort();
                group[j] = entry;
            }

            result[i] = group;
        }

        return result;
    }

    private static byte[][] readBlobs(DataInputStream input) throws Exception {
        byte[][] result = new byte[input.readShort()][];

        for (int i = 0; i < result.length; ++i) {
            // The stored length counts two-byte units; for example 5 means 10 bytes.
            byte[] blob = new byte[input.readShort() << 1];

            for (int j = 0; j < blob.length; ++j) {
                blob[j] = input.readByte();
            }

            result[i] = blob;
        }

        return result;
    }

    private static short[][][] readTriples(DataInputStream input) throws Exception {
        short[][][] result = new short[input.readShort()][][];

        for (int i = 0; i < result.length; ++i) {
            short[][] group = new short[input.readShort()][];

            for (int j = 0; j < group.length; ++j) {
                // Each entry holds exactly three shorts, read in file order.
                short[] entry = new short[3];
                entry[0] = input.readShort();
                entry[1] = input.readShort();
                entry[2] = input.readShort();
                group[j] = entry;
            }

            result[i] = group;
        }

        return result;
    }
}
