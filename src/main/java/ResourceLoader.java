import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static store for config.bin tables plus sections and meshes that are loaded on demand and cached
 * by index, and for the start-up data that loadAll reads.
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
     * new values, the rest keep their old ones, and Level.loadFlyer still runs.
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

    /*
     * Loads start-up data in an order loadAll fixes: c1.bin gives bit-inverted byte entries plus the
     * GameCanvas.messages strings; checkClasses then uses entries 1 onward as class names and records
     * in loadedMask which ones load; help_about.bin gives the help and about text; switch.bin sets
     * switchEnabled. checkClasses needs entries, so loadData must run first. checkEnvironment reads
     * the probe bits later.
     */
    public static byte[][] entries = null;
    public static String helpText;
    public static String aboutText;
    public static byte loadedMask = 0;
    public static boolean switchEnabled = true;

    public static final void loadAll() {
        loadData();
        checkClasses();
        loadText();
        loadSwitch();
    }

    public static final void loadData() {
        DataInputStream input = new DataInputStream("/bin/c1.bin".getClass().getResourceAsStream("/bin/c1.bin"));

        try {
            short entryCount = input.readShort();
            entries = new byte[entryCount][];

            for (short i = 0; i < entries.length; i = (short) (i + 1)) {
                short len = input.readShort();
                entries[i] = new byte[len];

                for (short k = 0; k < entries[i].length; k = (short) (k + 1)) {
                    entries[i][k] = input.readByte();
                    // Every stored byte is complemented; for example 0xFF is kept as 0x00.
                    entries[i][k] = (byte) ~entries[i][k];
                }
            }


            // The message strings follow the entries in the same stream.
            GameCanvas.messages = new String[input.readShort()];

            for (int idx = 0; idx < GameCanvas.messages.length; ++idx) {
                GameCanvas.messages[idx] = input.readUTF();
            }
            input.close();

        } catch (IOException ex) {
            // A read failure is only printed, so entries and messages may be partly filled.
            ex.printStackTrace();
        }
    }

    public static final void loadText() {
        DataInputStream input = new DataInputStream("/bin/help_about.bin".getClass().getResourceAsStream("/bin/help_about.bin"));

        try {
            // Each text is stored as a count of UTF chunks that are joined together; one readUTF
            // chunk is at most 65535 encoded bytes.
            int helpLen = input.readInt();
            StringBuffer buf = new StringBuffer();
            int idx = 0;

            while (idx < helpLen) {
                buf.append(input.readUTF());
                ++idx;
            }

            helpText = buf.toString();
            // The buffer is emptied so the about chunks do not follow the help text.
            buf.delete(0, buf.length());

            int aboutLen = input.readInt();
            idx = 0;

            while (idx < aboutLen) {
                buf.append(input.readUTF());
                ++idx;
            }

            aboutText = buf.toString();
            input.close();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    // Returns true if the class probe for entry 2 or entry 3 succeeded, or if the runtime reports exactly 8000000 bytes of total memory.
    public static final boolean checkEnvironment() {
        boolean result = false;
        result |= (loadedMask & 0x4) != 0;
        result |= (loadedMask & 0x8) != 0;

        // Total memory is consulted only when neither probe bit is set.
        if (!result && Runtime.getRuntime().totalMemory() == 8000000L) {
            result = true;
        }

        return result;
    }

    public static final void loadSwitch() {
        DataInputStream input;

        try {
            input = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"));
            // The sum is evaluated as the int 57, and readByte sign-extends, so switching turns
            // off only when the first byte is 57; if the read fails, switchEnabled keeps its
            // previous value, true by default, and an error is logged.
            switchEnabled = input.readByte() != (byte) 9 + (byte) 48;
            input.close();
        } catch (Exception exc) {
            Logger.error("！！！！导入检测文件异常！！！！检查此文件");
        }
    }

    public static final void checkClasses() {
        // A nonzero mask means a probe already succeeded; if no class loaded, a later call probes
        // again.
        if (loadedMask != 0) {
            return;
        } else {
            int byteCount = 0;
            // Entry 0 is never probed; since loadedMask is a byte, only entries 1 to 7 can set a
            // bit, and entry 7 sets the sign bit.
            byte entryIdx = 1;

            while (entryIdx < entries.length) {
                try {
                    Class.forName(new String(entries[entryIdx]));
                    loadedMask |= 1 << entryIdx;
                } catch (Exception exc) {
                }

                ++entryIdx;
            }


        }
    }
}
