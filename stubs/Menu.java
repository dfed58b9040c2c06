/*
 * Stand-in for the carrier menu library that the game was built with (no registry serves it).
 * It draws the first screen (state 20), the run screen (21) and the exit screen (22) plainly and
 * takes their keys; "more games" has nowhere to go here, so close() only ends the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Menu {
    public static boolean finished;
    public static boolean confirmed;
    public static int selection;
    private static int leftSoft, rightSoft;
    private static boolean exitChosen;
    private static int width, height;

    public Menu(int w, int h) {
        width = w;
        height = h;
    }

    public static void setKeys(int up, int down, int left, int right) {
        leftSoft = left;
        rightSoft = right;
    }

    public void init(boolean a, boolean b, boolean c, MIDlet owner) {
    }

    public static void reset() {
        finished = false;
        confirmed = false;
        exitChosen = false;
        selection = 0;
    }

    public static void setItems(String[] menuItems, int moreIndex) {
    }

    // any key leaves the first screen; on the run and exit screens the soft keys answer
    public static void handleKey(int keyCode) {
        int key = Math.abs(keyCode);
        if (GameCanvas.gameState == 20) {
            selection = 0;
            finished = true;
        } else if (key == leftSoft) {
            confirmed = true;
            exitChosen = GameCanvas.gameState == 22;
            finished = !exitChosen;
        } else if (key == rightSoft) {
            confirmed = false;
            finished = true;
        }
    }

    public static void update() {
    }

    public static void updateRun() {
    }

    // false once the exit is confirmed
    public static boolean runResult() {
        return !exitChosen;
    }

    public static void close() {
    }

    public static void draw(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        Text.drawText(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER, 0xffffff);
    }

    public static void drawRun(Graphics g) {
        drawQuestion(g, "\u7ee7\u7eed\u6e38\u620f?");
    }

    public static void drawResult(Graphics g) {
        drawQuestion(g, "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417?");
    }

    private static void drawQuestion(Graphics g, String text) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        Text.drawText(g, text, width >> 1, height >> 1, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
        Text.drawText(g, "\u786e\u5b9a", 0, height, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
        Text.drawText(g, "\u8fd4\u56de", width, height, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
    }
}
