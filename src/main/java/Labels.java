import javax.microedition.lcdui.Graphics;

/**
 * Key actions of the UI records and their labels. A record's columns 0, 1, 5, 6, 7 and 17 give the
 * action of each of Sprite's six key masks: an entry index to move to, or a command of Stages.
 */
public final class Labels {
    private static final byte[] keyColumns = { 0, 1, 5, 6, 7, 17 };
    public static byte[][][] actionTable;

    public static final void buildTables(short[][][] objects) {
        actionTable = new byte[objects.length][][];
        for (int kind = 0; kind < objects.length; kind++) {
            if (objects[kind] == null) {
                continue;
            }
            actionTable[kind] = new byte[objects[kind].length][keyColumns.length];
            for (int entry = 0; entry < objects[kind].length; entry++) {
                for (int key = 0; key < keyColumns.length; key++) {
                    actionTable[kind][entry][key] = (byte) objects[kind][entry][keyColumns[key]];
                }
            }
        }
    }

    // draws text at the point of the entry's bounds that the anchor names
    public static final void drawLabel(Graphics g, String text, int kind, int entry, int anchor, int color) {
        short[] b = Objects.getBounds(kind, entry);
        int x = (anchor & Graphics.HCENTER) != 0 ? b[0] + (b[2] >> 1) : (anchor & Graphics.RIGHT) != 0 ? b[0] + b[2] : b[0];
        int y = (anchor & Graphics.VCENTER) != 0 ? b[1] + (b[3] >> 1) : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? b[1] + b[3] : b[1];
        Text.drawText(g, text, x, y, (anchor & Graphics.BASELINE) != 0 ? anchor ^ Graphics.BASELINE | Graphics.BOTTOM : anchor, color);
    }
}
