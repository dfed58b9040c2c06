import java.io.DataInputStream;

/**
 * Static store for config.bin tables plus sections and meshes that are loaded on demand and cached
 * by index.
 */
public final class ResourceLoader {

    /**
     * Stay -1 until loadConfig reads them.
     */
    public static short firstIndex = -1,
            secondIndex = -1,
            thirdIndex = -1,
            fourthIndex = -1;

    public static byte levelCount;

    public static int[] configInts;

    public static short[][] groupTable;

    public static short sectionCount;
    public static Animation[] sections;

    public static short tableStart;
    public static short meshCount;
    public static Mesh[] meshes;

// per-entry table read at the end of config.bin
    public static short entryCount;
    public static short[] entryIds,
            entryOffsets;
    public static byte[] entryKinds,
            entryFlags,
            entryExtra;

    /**
     * The path starts with "/", so it resolves from the classpath root and not relative to the
     * class used for the lookup.
     */
    public static final DataInputStream openResource(final String path)
            throws Exception {
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    /**
     * True only when every bit of flag is set, so a flag of 0 is always true.
     */
    public static final boolean hasFlag(int idx, int flag) {
        if ((entryFlags[idx] & flag) == flag) {
            return true;
        }
        return false;
    }

    /**
     * The reads must follow the file layout exactly. On a failure, fields already read keep their
     * new values, the rest keep their old ones, and Level.initialize still runs.
     */
    public static final void loadConfig() {
        DataInputStream in = null;
        try {
            in = openResource("/bin/config.bin");
            levelCount = in.readByte();
            // Holds one more int than levelCount, e.g. levelCount 3 reads 4 ints.
            configInts = new int[levelCount + 1];
            for (int i = 0; i < configInts.length; i++) {
                configInts[i] = in.readInt();
            }
            firstIndex = in.readShort();
            secondIndex = in.readShort();
            thirdIndex = in.readShort();
            fourthIndex = in.readShort();

            sectionCount = in.readShort();
            sections = new Animation[sectionCount];
            tableStart = in.readShort();
            meshCount = in.readShort();
            meshes = new Mesh[meshCount];

            // One row per level, each prefixed by its own short length.
            groupTable = new short[levelCount][];
            for (int i = 0; i < levelCount; i++) {
                groupTable[i] = new short[in.readShort()];
                for (int j = 0; j < groupTable[i].length; j++) {
                    groupTable[i][j] = in.readShort();
                }
            }

            // Read from a signed byte, so a count byte above 127 is negative and array creation
            // throws into the catch.
            entryCount = (short) in.readByte();
            entryIds = new short[entryCount];
            entryOffsets = new short[entryCount];
            entryKinds = new byte[entryCount];
            entryFlags = new byte[entryCount];
            entryExtra = new byte[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryIds[i] = in.readShort();
                entryOffsets[i] = in.readShort();
                entryKinds[i] = in.readByte();
                entryFlags[i] = in.readByte();
                entryExtra[i] = in.readByte();
            }
            in.close();
            in = null;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            in = null;
        }
        Level.loadFlyer();
    }

    /**
     * A negative index or an already loaded section is a no-op. loadConfig must have run first so
     * that sections and meshes exist.
     */
    public static final void loadSection(short index) {
        if (index < 0 || sections[index] != null) {
            return;
        }
        DataInputStream in = null;
        try {
            if (sections[index] != null) {
                return;
            }
            in = openResource("/bin/split/" + index + ".a");
            sections[index] = Animation.read(in);
            in.close();
            // Loads every mesh the section refers to that is not cached yet.
            short[] subIndices = sections[index].ids;
            for (short i = 0; i < subIndices.length; i++) {
                if (meshes[subIndices[i]] == null) {
                    loadMesh(subIndices[i]);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            in = null;
        }
        System.gc();
    }

    /**
     * Cached: a mesh that is already loaded is not read again.
     */
    public static final void loadMesh(short index) {
        DataInputStream in = null;
        if (meshes[index] != null) {
            return;
        }
        try {
            in = openResource("/bin/split/" + index + ".m");
            meshes[index] = Mesh.read(in);
            in.close();
            in = null;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            in = null;
        }
    }
}
