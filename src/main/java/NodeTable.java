/**
 * Upgrade chains from flyer.bin: links[i][2] is the next node (negative ends a chain), and
 * rows[i][1..4] are the stat bonuses of node i.
 */
public final class NodeTable {
    public static short[][] links;
    public static short[][] rows;
}
