/*
 * Loads a packed animation set from a stream and draws it. Sequences index pairs of shorts in
 * frameData, each naming a frame with its hold time plus a link word. Frames list cells in cells,
 * and each cell points through moduleRefs to a mesh frame drawn at a signed offset. Callers keep a
 * two-byte cursor per sequence, with the entry index in cursor[0] and the tick within that entry
 * in cursor[1]; drawSequence draws it and then advances it. clearData drops the drawing tables but
 * keeps ids and paths for markUsed.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation
{
    /**
     * Mesh indices into ResourceLoader.meshes, parallel to ids; read fills it with the same values
     * as ids.
     */
    private short[] loadedIds;
    /**
     * Allocated lazily by getSavedIds; only copies of it are handed out.
     */
    private short[] savedIds;
    public short count;
    /**
     * Mesh ids referenced by this set; getModule searches it linearly for the id held in a module
     * ref.
     */
    public short[] ids;
    /**
     * Number of sequences: it sizes seqLengths and boxSlots, and seqStarts holds one more entry
     * than this.
     */
    public short boxCount;
    public byte[] seqLengths;
    /**
     * Offset in shorts of each sequence's first entry pair in frameData.
     */
    public short[] seqStarts;
    /**
     * Two shorts per entry. The first holds the frame index in bits 0-9 and the hold time in bits
     * 10-14. The second is a link word whose top four bits give its type, and zero means no link.
     */
    public short[] frameData;
    private short[][] pathsA;
    private short[][] pathsB;
    private short lineCount;
    private int[] moduleRefs;
    private short frameCount;
    /**
     * Two bytes per frame, selecting a four-short box in boxesA and in boxesB respectively.
     */
    private byte[] frameKinds;
    private byte[] cellCounts;
    /**
     * Start of each frame's run in cells; read takes frameCount + 1 values, so the last one ends
     * the final frame.
     */
    private short[] cellStarts;
    private short cellTotal;
    /**
     * Packed cell words: draw mode in bits 28-30, module index in bits 18-27, x offset in bits
     * 9-17 and y offset in bits 0-8, with both offsets as signed 9-bit values.
     */
    private int[] cells;
    private byte[] boxSlots;
    private short frameRefCount;
    private short countA;
    private short countB;
    private short[] boxesA;
    private short[] boxesB;
    private short boxInfoCount;
    /**
     * Five bytes per record; boxSlots maps a slot to a record, whose first two bytes are read as x
     * and y.
     */
    private byte[] boxInfo;
    /**
     * Replaces modes 0 to 4 when a frame is drawn flipped; modes of 5 and above pass through
     * unchanged.
     */
    private static final byte[] typeRemap = new byte[] {
        4, 6, 5, 7, 0, 2
    };

    /**
     * Draws the entry under the cursor and then advances it, so one call per tick plays the
     * sequence in a loop.
     */
    public final void drawSequence(Graphics g, short seq, byte[] cursor, int offX, int offY, boolean flip)
    {
        drawFrame(g, seq, cursor[0], offX, offY, flip);
        advanceCursor(seq, cursor);
    }

    public final void drawFrame(Graphics g, int seq, int cursorIdx, int offX, int offY, boolean flip)
    {
        // The low ten bits of the entry's first short select the frame; the hold time in the
        // higher bits is not used here.
        int frame = frameData[seqStarts[seq] + (cursorIdx << 1)] & 0x3ff;
        for (int cell = 0; cell < cellCounts[frame]; cell++)
        {
            int cellPos = cellStarts[frame] + cell;
            int moduleIdx = (cells[cellPos] >> 18) & 0x3ff;
            int dx = (cells[cellPos] >> 9) & 0x1ff;
            int dy = cells[cellPos] & 0x1ff;
            int mode = (cells[cellPos] >> 28) & 7;
            // sign-extend the 9-bit offsets
            if ((dx & 0x100) != 0) dx |= 0xfffffe00;
            if ((dy & 0x100) != 0) dy |= 0xfffffe00;
            // The high half of the module ref is the mesh id looked up in ids, and the low half is
            // the frame inside that mesh.
            int mlgId = (moduleRefs[moduleIdx] >> 16) & 0xffff;
            int meshFrame = moduleRefs[moduleIdx] & 0xffff;
            Mesh mesh;
            if ((mesh = getModule(mlgId)) == null)
            {
                Logger.error(new StringBuffer().append("drawFrame(), mlg = null, MLGID = ").append(mlgId).append(", moudleID = ").append(moduleIdx).toString());
            }
            else
            {
                // Mirroring negates the offset and subtracts the frame width, so that the far edge
                // lands where the near edge was: dx 5 with width 20 becomes -25. Modes 6 and 7,
                // which the remap can produce, measure with altWidthOf instead.
                if (flip)
                {
                    if (mode < 5) mode = typeRemap[mode];
                    if (mode == 6 || mode == 7)
                        dx = -dx - mesh.altWidthOf(meshFrame);
                    else
                        dx = -dx - mesh.widthOf(meshFrame);
                }
                mesh.render(g, meshFrame, offX + dx, offY + dy, 20, mode);
            }
        }
    }

    /**
     * Returns the mesh at the matching loadedIds position, so ids and loadedIds must stay parallel
     * and in the same order.
     */
    private Mesh getModule(int id)
    {
        int idx;
        for (idx = 0; idx < count && ids[idx] != id; idx++);
        return ResourceLoader.meshes[loadedIds[idx]];
    }

    /**
     * Allocates savedIds on first use and always returns a fresh copy of count shorts, so callers
     * never hold the stored array itself.
     */
    public final short[] getSavedIds()
    {
        if (savedIds == null)
            savedIds = new short[count];
        short[] copy = new short[count];
        System.arraycopy(savedIds, 0, copy, 0, count);
        return copy;
    }

    /**
     * Copies the frame's four-short box into out. Type 1 reads boxesA through the frame's first
     * kind byte, and type 2 reads boxesB through the second; for example, kind byte 3 copies
     * entries 12 to 15. Any other type only prints a message and leaves out untouched. out needs
     * at least four slots.
     */
    public final void saveBoxesInfo(byte boxType, int seq, int cursorIdx, short[] out)
    {
        int frame = frameData[seqStarts[seq] + (cursorIdx << 1)] & 0x3ff;
        switch (boxType)
        {
        case 1:
            {
                int start = ((frameKinds[frame << 1] & 0xff) << 2);
                System.arraycopy(boxesA, start, out, 0, 4);
                break;
            }
        case 2:
            {
                int start = ((frameKinds[(frame << 1) + 1] & 0xff) << 2);
                System.arraycopy(boxesB, start, out, 0, 4);
                break;
            }
        default:
            System.out.println("Animation.saveBoxesInfo() error:错误的boxType");
            break;
        }
    }

    /**
     * Links sit in the second short of each entry pair; hasLink, getLink and getLinkType all read
     * that same word.
     */
    public final boolean hasLink(int seq, int idx)
    {
        if (frameData[seqStarts[seq] + ((idx << 1) + 1)] != 0) return true;
        return false;
    }

    public final int getLink(int seq, int idx)
    {
        return frameData[seqStarts[seq] + ((idx << 1) + 1)];
    }

    public final int getLinkType(int seq, int idx)
    {
        // The type is bits 12-15; masking before the shift keeps the result between 0 and 15, even
        // for a negative short.
        return (frameData[seqStarts[seq] + ((idx << 1) + 1)] & 0xf000) >> 12;
    }

    /**
     * Sums the hold times of all entries, which is the number of ticks in one pass; hold times 2
     * and 1 give 3.
     */
    public final int totalWidth(int seq)
    {
        int total = 0;
        for (int k = 0; k < seqLengths[seq]; k++)
            total += (frameData[seqStarts[seq] + (k << 1)] >> 10) & 0x1f;
        return total;
    }

    /**
     * Ticks elapsed in the current pass: the hold times of the entries before cursor[0] plus
     * cursor[1]. With hold times 2 and 1, cursor (1,0) gives 2.
     */
    public final int flatIndex(int seq, byte[] cursor)
    {
        int total = 0;
        for (int k = 0; k < cursor[0]; k++)
            total += (frameData[seqStarts[seq] + (k << 1)] >> 10) & 0x1f;
        return total + cursor[1];
    }

    /**
     * True on the final tick of a pass; with hold times 2 and 1 that is cursor (1,0), flat index 2
     * of a total of 3.
     */
    public final boolean isLastCell(int seq, byte[] cursor)
    {
        int total = totalWidth(seq);
        if (flatIndex(seq, cursor) == total - 1)
            return true;
        return false;
    }

    public final int seqLength(int seq)
    {
        return seqLengths[seq];
    }

    public final int getCellWidth(int seq, int idx)
    {
        return (frameData[seqStarts[seq] + (idx << 1)] >> 10) & 0x1f;
    }

    /**
     * Counts a tick in cursor[1]. When the count reaches the entry's hold time, it moves to the
     * next entry, and after the last entry it wraps to entry 0. With hold times 2 and 1 the cursor
     * goes (0,0), (0,1), (1,0), then back to (0,0). A hold time of 0 behaves like 1.
     */
    public final void advanceCursor(short seq, byte[] cursor)
    {
        if (++cursor[1] < ((frameData[seqStarts[seq] + (cursor[0] << 1)] >> 10) & 0x1f))
            return;
        cursor[1] = 0;
        if (++cursor[0] < seqLengths[seq])
            return;
        cursor[0] = 0;
    }

    /**
     * Reads fields in strict stream order: ids; two path lists per id, the first prefixed by a
     * short length and the second by a byte length; module refs; frame tables; cells; sequences;
     * entry pairs; the two box tables; and the five-byte box records. Each count is read just
     * before the array it sizes.
     */
    public static final Animation read(DataInputStream s) throws Exception
    {
        Animation obj = new Animation();
        obj.count = s.readShort();
        obj.ids = new short[obj.count];
        obj.loadedIds = new short[obj.count];
        obj.pathsA = new short[obj.count][];
        obj.pathsB = new short[obj.count][];
        int i;
        for (i = 0; i < obj.count; i++)
        {
            obj.ids[i] = s.readShort();
            obj.loadedIds[i] = obj.ids[i];
        }
        for (i = 0; i < obj.count; i++)
        {
            short len = s.readShort();
            obj.pathsA[i] = new short[len];
            for (int j = 0; j < len; j++)
                obj.pathsA[i][j] = s.readShort();
        }
        for (i = 0; i < obj.count; i++)
        {
            byte len = s.readByte();
            obj.pathsB[i] = new short[len];
            for (int j = 0; j < len; j++)
                obj.pathsB[i][j] = s.readShort();
        }
        obj.lineCount = s.readShort();
        obj.moduleRefs = new int[obj.lineCount];
        for (i = 0; i < obj.lineCount; i++)
            obj.moduleRefs[i] = s.readInt();
        obj.frameCount = s.readShort();
        obj.frameKinds = new byte[obj.frameCount << 1];
        s.readFully(obj.frameKinds);
        obj.cellCounts = new byte[obj.frameCount];
        s.readFully(obj.cellCounts);
        obj.cellStarts = new short[obj.frameCount + 1];
        for (i = 0; i < obj.cellStarts.length; i++)
            obj.cellStarts[i] = s.readShort();
        obj.cellTotal = s.readShort();
        obj.cells = new int[obj.cellTotal];
        for (i = 0; i < obj.cellTotal; i++)
            obj.cells[i] = s.readInt();
        obj.boxCount = s.readShort();
        obj.boxSlots = new byte[obj.boxCount];
        s.readFully(obj.boxSlots);
        obj.seqLengths = new byte[obj.boxCount];
        s.readFully(obj.seqLengths);
        obj.seqStarts = new short[obj.boxCount + 1];
        for (i = 0; i < obj.seqStarts.length; i++)
            obj.seqStarts[i] = s.readShort();
        obj.frameRefCount = s.readShort();
        obj.frameData = new short[obj.frameRefCount << 1];
        for (i = 0; i < obj.frameData.length; i++)
            obj.frameData[i] = s.readShort();
        obj.countA = s.readShort();
        obj.countB = s.readShort();
        obj.boxesA = new short[obj.countA << 2];
        obj.boxesB = new short[obj.countB << 2];
        for (i = 0; i < obj.boxesA.length; i++)
            obj.boxesA[i] = s.readShort();
        for (i = 0; i < obj.boxesB.length; i++)
            obj.boxesB[i] = s.readShort();
        obj.boxInfoCount = s.readShort();
        obj.boxInfo = new byte[obj.boxInfoCount * 5];
        s.readFully(obj.boxInfo);
        // Creates savedIds here, so that it already exists when a caller first asks for a copy.
        obj.getSavedIds();
        return obj;
    }

    // sets one bit per referenced id in the bitmap
    public final void markUsed(long[] bitmap)
    {
        for (int i = 0; i < ids.length; i++)
        {
            // Covers each id and every entry of its pathsB list, but not pathsA; for example, id
            // 70 sets bit 6 of word 1.
            bitmap[ids[i] / 64] |= 1L << ids[i] % 64;
            for (int j = 0; j < pathsB[i].length; j++)
                bitmap[pathsB[i][j] / 64] |= 1L << pathsB[i][j] % 64;
        }
    }

    /**
     * Releases the tables that drawing, link, hold time and box queries read; after this those
     * methods cannot run. markUsed and getSavedIds still work, because ids, pathsB and savedIds
     * are kept.
     */
    public final void clearData()
    {
        moduleRefs = null;
        frameKinds = null;
        cellCounts = null;
        cells = null;
        boxSlots = null;
        seqLengths = null;
        frameData = null;
        boxesA = null;
        boxesB = null;
        boxInfo = null;
    }

    public final short getBoxX(int slot)
    {
        // Reads byte 0 of the record that boxSlots assigns to the slot (getBoxY reads byte 1),
        // sign-extended into the short.
        return boxInfo[boxSlots[slot] * 5];
    }

    public final short getBoxY(int slot)
    {
        return boxInfo[boxSlots[slot] * 5 + 1];
    }

}
