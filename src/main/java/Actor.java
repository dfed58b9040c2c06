/*
 * Runs one timed moving hit box built from a row of a level template group. spawnFromTemplate sets
 * position, velocity, animation and an effect slot, then computes bounds; each tick, update counts
 * down delay, advances the animation, moves, and tests overlaps. A hit calls adjust(-range) on the
 * target and, unless flag 2 is set, switches to state 2, whose animation plays once before
 * release. release nulls timers, animation and bounds, so update and render must not be called
 * after it.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * Flag bits used here: 1 replays from startFrame, 2 keeps the actor alive after hits, 4 pins
     * it to the owner, and 16 keeps it alive after its animation finishes.
     */
    public short x,
            y,
            originX,
            originY,
            velX,
            velY,
            accelX,
            accelY,
            range,
            startFrame,
            deathFrame,
            frame,
            flags,
            delay,
            age;

    /**
     * World-space box: indexes 0 and 2 are the x edges and 1 and 3 are the y edges, as overlaps
     * compares them.
     */
    public short[] bounds;

    public short state, slot;

    /**
     * Animation cursor pair advanced by animate and zeroed by setFrame; isReady tests both.
     */
    private byte[] timers;

    /**
     * True for player-owned actors; it selects which targets collideWithTargets tests.
     */
    private boolean multiplayer;

    private Entity owner;

    private Animation animation;

    /**
     * Creates one actor per row of the template group. The aim toward the player is computed once
     * per call, so every kind-1 row spreads by its own template[4] around the same angle.
     */
    public static final void spawnFromTemplate(Entity owner, short templateIndex,
            boolean isPlayerOwned) {
        short[][] templateGroup = Level.boxes[templateIndex];
        short[] template = null;
        Actor actor = null;
        int targetAngle = -1;
        for (byte i = 0; i < templateGroup.length; i++) {
            template = templateGroup[i];
            actor = new Actor();
            actor.owner = owner;
            actor.multiplayer = isPlayerOwned;
            actor.animation = ResourceLoader.sections[template[1]];
            // For example, template[3] = 10 and owner.params[4] = 5 give range 15, so each hit
            // calls adjust(-15).
            actor.range = (short) (template[3] + owner.params[4]);
            actor.startFrame = template[2];
            actor.deathFrame = template[6];
            actor.delay = template[12];
            actor.originX = template[9];
            actor.originY = template[10];
            actor.accelX = template[7];
            actor.accelY = template[8];
            actor.flags = template[11];
            // With flag 1 the actor starts one frame early, for example at 4 when startFrame is 5;
            // the first time isReady holds, setFrame moves it to 5.
            actor.frame = (actor.flags & 1) == 0 ? actor.startFrame
                    : (short) (actor.startFrame - 1);
            actor.state = 1;
            actor.timers = new byte[2];
            // The tag passed to addEffect depends on ownership; the returned slot is what release
            // removes.
            actor.slot = GameCanvas.addEffect(actor, isPlayerOwned ? (byte) 'w'
                    : (byte) 'E');
            // Kind 0 uses the fixed angle template[4] and kind 6 is placed relative to the camera;
            // any other kind leaves position and velocity at zero.
            switch (template[0]) {
                case 0:
                    actor.x = (short) (actor.originX + owner.originX);
                    actor.y = (short) (actor.originY + owner.originY);
                    actor.velX = (short) MathUtil.offsetX(template[5],
                            template[4]);
                    actor.velY = (short) MathUtil.offsetY(template[5],
                            template[4]);
                    // Adding cameraDelta makes the actor move with the camera scroll on top of its
                    // own speed.
                    actor.velY += GameCanvas.cameraDelta;
                    break;
                case 1:
                    actor.x = (short) (actor.originX + owner.originX);
                    actor.y = (short) (actor.originY + owner.originY);
                    if (targetAngle < 0) {
                        // Aims 60 units above the player's origin.
                        targetAngle = MathUtil.angleOf(
                                GameCanvas.player.originX - actor.x,
                                GameCanvas.player.originY - actor.y - 60);
                    }
                    int angle = targetAngle + template[4];
                    // Sums wrap once, for example 350 + 20 = 370 becomes 10.
                    if (angle >= 360) {
                        angle -= 360;
                    }
                    actor.velX = (short) MathUtil.offsetX(template[5], angle);
                    actor.velY = (short) MathUtil.offsetY(template[5], angle);
                    break;
                case 6:
                    actor.x = (short) (actor.originX + GameCanvas.cameraX + 120);
                    actor.y = (short) (actor.originY + GameCanvas.cameraY + 160);
                    actor.velX = (short) MathUtil.offsetX(template[5],
                            template[4]);
                    actor.velY = (short) MathUtil.offsetY(template[5],
                            template[4]);
                    actor.velY += GameCanvas.cameraDelta;
                    break;
            }
            // Bounds are filled only after x and y are final, because updateBounds offsets the box
            // by the position.
            actor.bounds = new short[4];
            actor.updateBounds();
        }
    }

    public final void update() {
        // While delayed, the actor only follows the camera scroll; render decrements the same
        // counter.
        if (delay > 0) {
            delay--;
            y += GameCanvas.cameraDelta;
            updateBounds();
            return;
        }
        age++;
        animate();
        // An actor whose box leaves the view is released at once, in any state.
        if (!MathUtil.intersects(bounds, GameCanvas.viewRect)) {
            release();
            return;
        }
        switch (state) {
            case 1:
                // Without flag 16, reaching the end of the animation ends the actor.
                if (!hasFlag(16) && isReady()) {
                    release();
                    break;
                }
                if (hasFlag(1) && isReady()) {
                    setFrame(startFrame);
                }
                move();
                collideWithTargets();
                break;
            // State 2 plays the death frame, does no moves or hits, and ends when that animation
            // finishes.
            case 2:
                if (isReady()) {
                    release();
                }
                break;
        }
    }

    private final void updateBounds() {
        // The box from the animation is relative to the frame and is shifted here into world
        // coordinates.
        animation.saveBoxesInfo((byte) 1, frame, timers[0], bounds);
        bounds[0] += x;
        bounds[1] += y;
        bounds[2] += x;
        bounds[3] += y;
    }

    public final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    public final void release() {
        timers = null;
        animation = null;
        bounds = null;
        GameCanvas.removeEffect(slot);
    }

    public final void move() {
        if (hasFlag(4)) {
            x = (short) (owner.originX + originX);
            y = (short) (owner.originY + originY);
        } else {
            x += velX;
            y += velY;
            // Position uses the old velocity before acceleration is added, so the acceleration
            // first affects movement on the next tick.
            velX += accelX;
            velY += accelY;
        }
        updateBounds();
    }

    public final void collideWithTargets() {
        Entity target = null;
        // Player-owned actors test every drawn actor with flag 1 and may hit several in one tick.
        // Others test only the player.
        if (multiplayer) {
            int actorIndex;
            // Walks the drawn actors from the last sorted entry to the first.
            for (int i = GameCanvas.drawCount - 1; i >= 0; i--) {
                actorIndex = GameCanvas.sortedActors[i];
                target = GameCanvas.actors[actorIndex];
                if (target.hasFlag(1) && overlaps(target)) {
                    hitTarget(target);
                }
            }
            return;
        }
        if (overlaps(GameCanvas.player)) {
            hitTarget(GameCanvas.player);
        }
    }

    public final boolean overlaps(Entity target) {
        if (bounds[0] <= target.bounds[2]
                && target.bounds[0] <= bounds[2]
                && bounds[1] <= target.bounds[3]
                && target.bounds[1] <= bounds[3]) {
            return true;
        }
        return false;
    }

    public final void hitTarget(Entity target) {
        // Targets of kind 1 are skipped, so they are neither changed nor able to end this actor.
        if (target.kind == 1) {
            return;
        }
        target.adjust(-range);
        // With flag 2 the actor keeps hitting on every tick that it overlaps a target.
        if ((state != 2) && !hasFlag(2)) {
            setFrame(deathFrame);
            state = 2;
        }
    }

    private final void setFrame(short frame) {
        this.frame = frame;
        timers[1] = 0;
        timers[0] = 0;
        // Zeroing age stops isReady from holding again until update has counted at least one more
        // tick.
        age = 0;
    }

    public final boolean isReady() {
        if ((age > 0) && (timers[0] == 0) && (timers[1] == 0)) {
            return true;
        }
        return false;
    }

    public final void animate() {
        animation.advanceCursor(frame, timers);
    }

    public final void render(Graphics g) {
        if (delay > 0) {
            delay--;
            return;
        }
        animation.drawFrame(g, frame, timers[0], x - GameCanvas.cameraX, y
                - GameCanvas.cameraY, false);
    }
}
