/*
 * Keeps a selected index, currentFrame, into the entries of Objects.objects[kind] and draws every
 * entry, with the selected one drawn through its overlay. paintVisible plays each entry's
 * animation until all report done, then sets visible, after which paint-style drawing with labels
 * takes over; reset clears visible and rewinds every entry's animation cursor. pressedAction turns
 * newly pressed keys into actions through Labels.actionTable[kind][currentFrame], and frameAt maps
 * such an action to a byte from data.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    public byte paint;
    public byte currentFrame;
    public boolean visible;
    public byte delta = 0;
    public byte holdTime;
    public byte kind;
    public byte baseFrame;
    public byte lastFrame;
    public byte[] data;

    /**
     * Order matters: the index of the first mask that matches is the column read from the action
     * table, so 0x1 wins over 0x8 when both are pressed; 0x5080 matches if any of its several bits
     * is pressed.
     */
    private static final int[] keyMasks = { 0x1, 0x2, 0x4, 0x8, 0x5080, 0x2000 };

    public Sprite(short kind, short[][] table) {
        this.kind = (byte) kind;
        this.data = AnimationDefaults.defaultFrames[kind];
    }

    public final void paint(Graphics graphics) {
        for (short i = 0; i < Objects.objects[this.kind].length; i++) {
            if (i == this.currentFrame) {
                Objects.drawOverlay(graphics, this.kind, this.currentFrame);
            } else {
                Objects.drawObject(graphics, this.kind, i);
            }
        }
    }

    public final void reset() {
        this.visible = false;

        for (short i = 0; i < Objects.objects[this.kind].length; i++) {
            Objects.resetAnimation(this.kind, i);
        }

    }

    public final void paintVisible(Graphics graphics) {
        boolean allHidden = true;

        for (short i = 0; i < Objects.objects[this.kind].length; i++) {
            if (this.visible) {
                if (i == this.currentFrame) {
                    Objects.drawOverlay(graphics, this.kind, this.currentFrame);
                } else {
                    Objects.drawState(graphics, this.kind, i, true);
                }
            } else {
                // Stays true only if every entry's drawState returned true, so one entry still
                // animating keeps visible false for the next call.
                allHidden &= Objects.drawState(graphics, this.kind, i, false);
            }
        }

        this.visible = allHidden;
    }

    // Returns -1 when no key was newly pressed (or -101 while 0x4080 is held),
    // the action mapped to the first matching key mask, or -101 otherwise.
    public final byte pressedAction() {
        // isPressed(0) is true exactly when no key was newly pressed on the last KeyState.update.
        if (KeyState.isPressed(0)) {
            if (KeyState.isHeld(0x4080)) {
                return -101;
            }

            return -1;
        }

        byte key = 0;

        while (key < keyMasks.length) {
            if (KeyState.isPressed(keyMasks[key])) {
                return Labels.actionTable[this.kind][this.currentFrame][key];
            }

            key++;
        }

        return -101;
    }

    // Sets the current frame. While a hold time is active, the offset of the
    // new frame from the base frame is stored as well.
    public final void setFrame(byte frame) {
        this.currentFrame = frame;

        if (this.holdTime > 0) {
            // Example: baseFrame 2 and frame 5 give delta 3; with holdTime 0 delta keeps its old
            // value.
            this.delta = (byte) (this.currentFrame - this.baseFrame);
        }
    }

    public final byte frameAt(byte index) {
        // The action value indexes data, so every action reachable here must be below data.length.
        return this.data[Labels.actionTable[this.kind][this.currentFrame][index]];
    }
}
