import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Makes and saves the player's upgrade cursors. Link group 1 of flyer.bin holds, per stage, the
 * first node of each of the three chains.
 */
public final class CursorIO {

    public static final NodeCursor[] create(byte stage) {
        short[] starts = Level.triples[1][stage];
        NodeCursor[] cursors = new NodeCursor[starts.length];
        for (int i = 0; i < cursors.length; i++) {
            cursors[i] = new NodeCursor();
            cursors[i].index = starts[i];
        }
        return cursors;
    }

    public static final NodeCursor read(DataInputStream in) throws Exception {
        NodeCursor cursor = new NodeCursor();
        cursor.index = in.readShort();
        return cursor;
    }

    public static final void write(NodeCursor cursor, DataOutputStream out) throws Exception {
        out.writeShort(cursor.index);
    }
}
