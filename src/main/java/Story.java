import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/*
 * The level scripts (/bin/story.bin). The file starts with the story counters' count and a flag
 * byte per counter, then a count byte and count plus one int offsets, counted from the end of the
 * table, to each level's record: the signs of each text, the choices, then the scripts. A script
 * is a list of commands, each a count of shorts; the first short is the command:
 * 0 dialog (actor, text, mode, sign set), 1 choice (index), 2 jump (choice, value, target) when
 * the choice was that value, 3 set counter (index, value), 4 go to level (level, x, y),
 * 5 results, 6 game clear, 7 wait (frames). The script ends back in play.
 */
public final class Story {
    public static String[] texts;
    public static short[][] signs;
    public static String[] choiceTitles;
    public static String[][] choiceOptions;
    public static int[] choiceResults;
    /** story variables, saved with the game; flags[i] says when counters[i] resets */
    public static short[] counters;
    public static byte[] flags;
    /** scripts of the level */
    public static short[][][] scripts;
    /** the running script */
    public static short[][] script;
    public static Story cache;
    /** commandIndex the next command, scriptIndex the running script, waitFrames frames left to wait */
    public static short commandIndex, scriptIndex, waitFrames;
    /** the script a trigger hands on */
    public static short[][] pending;

    private static DataInputStream open() throws Exception {
        DataInputStream in = ResourceLoader.openResource("/bin/story.bin");
        short count = in.readShort();
        if (counters == null) {
            counters = new short[count];
            flags = new byte[count];
        }
        in.readFully(flags);
        return in;
    }

    public static final void init() {
        // cursors of the five dialog icons a page can show
        GameCanvas.iconCursors = new byte[5][2];
        try {
            open().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void reset() {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
    }

    public static final void load(byte level) {
        try {
            DataInputStream in = open();
            int[] offsets = new int[in.readByte() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = in.readInt();
            }
            in.skip(offsets[level]);
            signs = new short[in.readShort()][];
            for (int i = 0; i < signs.length; i++) {
                signs[i] = MathUtil.readShorts(in);
            }
            choiceTitles = new String[in.readShort()];
            choiceOptions = new String[choiceTitles.length][];
            choiceResults = new int[choiceTitles.length];
            for (int i = 0; i < choiceTitles.length; i++) {
                choiceTitles[i] = in.readUTF();
                choiceOptions[i] = new String[in.readShort()];
                for (int j = 0; j < choiceOptions[i].length; j++) {
                    choiceOptions[i][j] = in.readUTF();
                }
            }
            scripts = new short[in.readShort()][][];
            for (int i = 0; i < scripts.length; i++) {
                scripts[i] = new short[in.readShort()][];
                for (int j = 0; j < scripts[i].length; j++) {
                    scripts[i][j] = MathUtil.readShorts(in);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // entering state 8: a handed script starts, else the running one goes on
    public static final void enter() {
        if (pending != null) {
            script = pending;
            pending = null;
            commandIndex = 0;
            waitFrames = 0;
        }
    }

    public static final void exit() {
        KeyState.reset();
    }

    public static final void update() {
        if (waitFrames > 0) {
            waitFrames--;
            return;
        }
        while (GameCanvas.gameState == 8 && waitFrames == 0) {
            if (script == null || commandIndex >= script.length) {
                script = null;
                GameCanvas.changeState((byte) 3);
                return;
            }
            run(script[commandIndex++]);
        }
    }

    private static void run(short[] c) {
        switch (c[0]) {
            case 0:
                GameCanvas.dialogIndex = c[1];
                GameCanvas.dialogTextIndex = c[2];
                GameCanvas.dialogMode = c[3];
                GameCanvas.dialogSignSet = c[4];
                GameCanvas.changeState((byte) 9);
                break;
            case 1:
                GameCanvas.choiceIndex = (byte) c[1];
                GameCanvas.changeState((byte) 13);
                break;
            case 2:
                if (choiceResults[c[1]] == c[2]) {
                    commandIndex = c[3];
                }
                break;
            case 3:
                counters[c[1]] = c[2];
                break;
            case 4:
                GameCanvas.dialogType = (byte) c[1];
                GameCanvas.dialogX = c[2];
                GameCanvas.dialogY = c[3];
                script = null;
                GameCanvas.changeState((byte) 12);
                break;
            case 5:
                GameCanvas.changeState((byte) 4);
                break;
            case 6:
                script = null;
                GameCanvas.changeState((byte) 6);
                break;
            case 7:
                waitFrames = c[1];
                break;
        }
    }

    public static final void draw(Graphics g) {
        GameCanvas.drawWorld(g);
        Stages.drawHud(g);
    }

    // nothing is kept between levels
    public final void release(int size) {
    }
}
