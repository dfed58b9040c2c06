import javax.microedition.lcdui.Graphics;

/**
 * The in-game UI over the layout of Objects: the panels of state 11 (mode 0 the in-game menu,
 * mode 1 the new game selection), the dialog boxes, the results panel (kind 9) and the HUD.
 * An action below 100 moves the selection to that entry; 100 confirms it and 101 goes back.
 */
public final class Stages {
    public static Sprite[] panels;
    public static byte selection = -1;
    private static byte mode;
    private static short hp, hpMax, exp;
    private static byte level;

    public static final void init() {
        Objects.load("/bin/ui.bin");
        panels = new Sprite[Objects.objects.length];
        for (short kind = 0; kind < panels.length; kind++) {
            panels[kind] = new Sprite(kind, Objects.objects[kind]);
        }
    }

    public static final void open(byte m) {
        mode = m;
        GameCanvas.changeState((byte) 11);
    }

    public static final void pause() {
        panels[mode].reset();
        panels[mode].setFrame((byte) 0);
    }

    public static final void resume() {
        selection = panels[mode].currentFrame;
        KeyState.reset();
    }

    public static final void update() {
        Sprite panel = panels[mode];
        if (!panel.visible) {
            return;
        }
        byte action = panel.pressedAction();
        if (action == -1 || action == -101) {
            return;
        }
        if (action < 100) {
            panel.setFrame(action);
            return;
        }
        if (mode == 0) {
            // entry 1 is the main menu; going back or entry 0 return to play
            GameCanvas.changeState(action == 100 && panel.currentFrame == 1 ? (byte) 1 : (byte) 3);
        } else if (action == 101) {
            GameCanvas.changeState((byte) 1);
        } else {
            // the chosen entry is the character and its follower
            GameCanvas.characterIndex = panel.currentFrame;
            GameCanvas.followerIndex = panel.currentFrame;
            GameCanvas.changeState((byte) 16);
        }
    }

    public static final void drawPhase(Graphics g) {
        if (mode == 0) {
            GameCanvas.drawWorld(g);
        } else {
            GameCanvas.fillScreen(g, 0x000000);
        }
        panels[mode].paintVisible(g);
    }

    // a strip behind the HUD
    public static final void drawBackdrop(Graphics g) {
        MathUtil.fillRect(g, 0, 0, 240, 22, 0x80000000);
    }

    public static final void drawHud(Graphics g) {
        g.setColor(0x600000);
        g.fillRect(4, 4, 60, 6);
        g.setColor(0xff2020);
        g.fillRect(4, 4, hpMax > 0 ? hp * 60 / hpMax : 0, 6);
        g.setColor(0x202060);
        g.fillRect(4, 12, 60, 4);
        g.setColor(0x40a0ff);
        g.fillRect(4, 12, exp * 60 / 200, 4);
        Text.drawText(g, "Lv" + level, 70, 2, Graphics.LEFT | Graphics.TOP, 0xffffff);
        Text.drawText(g, "\u2605" + GameCanvas.player.stats[5], 236, 2, Graphics.RIGHT | Graphics.TOP, 0xffff00);
    }

    // the results: hits, damage taken and the total once the panel is open
    public static final void drawPanel(Graphics g) {
        panels[9].paintVisible(g);
        if (!panels[9].visible) {
            return;
        }
        short[] b = Objects.getBounds(9, 0);
        int x = b[0] + 10;
        int y = b[1] + 10;
        Text.drawText(g, "\u51fb\u7834 " + GameCanvas.killsShown + "/" + GameCanvas.enemyTotal, x, y, Graphics.LEFT | Graphics.TOP, 0xffffff);
        Text.drawText(g, "\u53d7\u4f24 " + GameCanvas.damageShown, x, y + 20, Graphics.LEFT | Graphics.TOP, 0xffffff);
        Text.drawText(g, "\u8bc4\u4ef7 " + GameCanvas.scoreTotal, x, y + 40, Graphics.LEFT | Graphics.TOP, 0xffffff);
    }

    // the dialog box of the set; its text box once it is open, else null
    public static final short[] drawDialogBox(Graphics g, short set) {
        panels[set].paintVisible(g);
        GameCanvas.dialogReady = panels[set].visible;
        return panels[set].visible ? Objects.getBounds(set, 0) : null;
    }

    public static final void openDialogBox(short set) {
        panels[set].reset();
    }

    // part 0: HP changed; part 1: experience changed
    public static final void updateHud(Player player, byte part) {
        if (part == 0) {
            hp = player.stats[0];
            hpMax = player.stats[1];
        } else {
            exp = player.progress;
            level = player.level;
        }
    }
}
