/*
 * Spawns actors on a per-row timer and plays an animation after each spawn. Each row of
 * Level.frames[kind] has its own countdown in timers; in phase 0 an expired row spawns the
 * template in column 0 for the owner, reloads its timer from column 1 and switches to phase 1.
 * Phase 1 waits until the two-byte state cursor used by draw is back at zero, then returns to
 * phase 0. setPhase picks the displayed frame from frameTable, and release drops every reference,
 * so update and draw must not run afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class Flyer {
    /**
     * Row is the phase and column is variant; for example phase 1 with variant 3 gives frame 4.
     */
    public static final short[][] frameTable = { { 0, 0, 0, 1, 2, 1, 2, 1, 2 }, { 3, 3, 3, 4, 5, 4, 5, 4, 5 } };

    public short[] timers;
    public short sheet;
    public short kind;
    public byte step;
    public short frame;
    public byte variant;
    public byte phase;

    private Entity owner;
    private byte[] state;

    public static final Flyer create(short kind, Entity owner) {
        Flyer flyer = new Flyer();
        flyer.owner = owner;
        // One countdown per row, all starting at zero, so the first update fires every row.
        flyer.timers = new short[Level.frames[kind].length];
        // The sheet index is always taken from column 3 of row 0.
        flyer.sheet = Level.frames[kind][0][3];
        flyer.kind = kind;
        flyer.state = new byte[2];

        return flyer;
    }

    public final void update() {
        switch (this.phase) {
            case 0: {
                int i = this.timers.length - 1;

                // Several rows can fire in one tick; each one spawns and restarts phase 1 with
                // step 0.
                while (i >= 0) {
                    if (this.timers[i] <= 0) {
                        short spawnType = Level.frames[this.kind][i][0];
                        Actor.spawnFromTemplate(this.owner, spawnType, true);
                        this.timers[i] = Level.frames[this.kind][i][1];
                        this.setPhase((byte) 1);
                        this.step = 0;
                    } else {
                        this.timers[i]--;
                    }
                    --i;
                }

                return;
            }

            case 1: {
                // The first phase-1 tick only bumps step, so the check below cannot see the cursor
                // that setPhase has just zeroed.
                if (this.step++ <= 0) {
                    return;
                }

                if (this.state[1] == 0 && this.state[0] == 0) {
                    this.setPhase((byte) 0);
                } else {
                    return;
                }
                break;
            }
        }

    }

    // Sets the animation phase and resets the frame position. Uses phase and
    // variant to look up the correct animation frame ID from the lookup table.
    private final void setPhase(byte phase) {
        this.phase = phase;
        this.frame = Flyer.frameTable[this.phase][this.variant];
        this.state[0] = 0;
        this.state[1] = 0;
    }

    public final void draw(Graphics graphics, int x, int y) {
        ResourceLoader.sections[this.sheet].drawSequence(graphics, this.frame, this.state, x, y, false);
    }

    public final void release() {
        this.owner = null;
        this.timers = null;
        this.state = null;
    }
}
