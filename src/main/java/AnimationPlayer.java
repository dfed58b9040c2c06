import javax.microedition.lcdui.Graphics;

/**
 * <p>Plays a fixed number of animation slots.</p>
 */
public final class AnimationPlayer {

    /**
     * <p>Creates a player with the given number of slots.</p>
     * @param size the maximum number of animations playing at once.
     * @return the new player
     */
    public static final AnimationPlayer create(byte size) {
        AnimationPlayer p = new AnimationPlayer();
        p.allocate(size);
        return p;
    }
    /**
     * <p>The data of animations contained here. each unit is one slot.</p>
     * <p>[slot][order of exact data]:</p>
     * <br> order 0: animation ID
     * <br> order 1: animation state
     * <br> order 2: x coordinate
     * <br> order 3: y coordinate
     * <br> order 4: flag bits
     */
    public short[][] animData = null;
    /**
     * the playback cursor of each slot, passed to the animation when drawing.
     */
    public byte[][] slotState = null;

    /**
     * allocate memory for specified number of slots.
     * @param size the maximum number of animations playing at once.
     */
    public final void allocate(byte size) {
        // Arrays are only created while still null, so a second call never resizes or clears
        // existing slots.
        if (animData == null) {
            animData = new short[size][];
        }
        if (slotState == null) {
            slotState = new byte[size][];
        }

    }

    /**
     * remove specified slot.
     * @param index slot to remove; out of range indices are ignored.
     */
    public final void remove(int index) {
        // Both arrays are cleared together; add treats a slot as free only when its animData row
        // is null.
        if (index >= 0 && index < animData.length) {
            animData[index] = null;
            slotState[index] = null;
            return;
        }

    }

    /**
     * remove all slots.
     */
    public final void clearAll() {
        for (byte i = 0; i < animData.length; i++) {
            animData[i] = null;
            slotState[i] = null;
        }
    }

    /**
     * <p>Draws every used slot in order. Slots without the repeat flag are freed once their cursor is back at zero.</p>
     * @param g finally shown here
     */
    public final void draw(Graphics g) {
        Animation p = null;
        short[] use = null;
        for (byte i = 0; i < animData.length; i++) {
            if (animData[i] != null) {
                use = animData[i];
                p = ResourceLoader.sections[use[0]];
                if (p != null) {
                    if ((use[4] & 4) != 0) {
                        // Rows longer than 5 hold several 5-short blocks that share one cursor;
                        // add itself only creates 5-short rows.
                        if (use.length > 5) {
                            //多块共用相同的坐标修正
                            for (byte j = 0; j < use.length; j += 5) {
                                // Every block uses the first block's flags and cursor byte 0; only
                                // state and position differ per block.
                                p.drawFrame(g, use[1 + j], slotState[i][0], use[2 + j] - GameCanvas.cameraX, use[3 + j] - GameCanvas.cameraY, (use[4] & 2) != 0);
                                // The stored y moves by cameraDelta after drawing, so the block
                                // follows the scrolling camera next frame.
                                use[3 + j] = (short) (use[3 + j] + GameCanvas.cameraDelta);
                            }
                            // The shared cursor advances once per frame, by the first block's
                            // state, after all blocks are drawn.
                            p.advanceCursor(use[1], slotState[i]);
                        } else {
                            //普通的动画使用相机修正
                            p.drawSequence(g, use[1], slotState[i], use[2] - GameCanvas.cameraX, use[3] - GameCanvas.cameraY, (use[4] & 2) != 0);
                            use[3] = (short) (use[3] + GameCanvas.cameraDelta);
                        }
                    } else {
                        //不做相机修正
                        p.drawSequence(g, use[1], slotState[i], use[2], use[3], (use[4] & 2) != 0);
                    }
                    //是否重复播放，不重复时指针走完后释放动画
                    if ((use[4] & 1) == 0 && slotState[i][0] == 0 && slotState[i][1] == 0) {
                        // Removing only nulls the row, so the loop goes on with the next index.
                        remove(i);
                    }

                } else {
                    Logger.error("AniPlayer >> 动画没有载入！animationID = " + use[0]);
                    // A slot whose animation is not loaded is dropped, not retried next frame.
                    remove(i);
                }
            }
        }

    }

    /**
     * 将一个动画数据存入数据表
     * @param animationID
     * @param animationState
     * @param x
     * @param y
     * @param flag : bit settings
     * <br>+ 1: repeat, the slot is never freed automatically.
     * <br>+ 2: passed to the animation's draw call.
     * <br>+ 4: update x y with camera bias.
     * @return the slot index, or -1 when all slots are used
     */
    public final byte add(short animationID, short animationState, short x, short y, short flag) {
        // The lowest free slot is reused; the index fits a byte because size is a byte.
        for (byte i = 0; i < animData.length; i++) {
            if (animData[i] == null) {
                animData[i] = new short[5];
                slotState[i] = new byte[2];
                animData[i][0] = animationID;
                animData[i][1] = animationState;
                animData[i][2] = x;
                animData[i][3] = y;
                animData[i][4] = flag;
                return i;
            }

        }
        Logger.error("AniPlayer >> playList 已满!");
        // Nothing is replaced when full, so callers must check for -1.
        return -1;
    }
}
