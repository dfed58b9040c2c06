import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Player extends Entity {
    //属性

    public int score;//分数
    public short progress;// 自身经验值
    public byte level;//自身等级
    //状态

    /**
     * 停止游戏事件
     */
    public boolean paused = false;
    //动作相关
    private short actionCode;//控制输入
    private short lastActionCode;//上一次的控制输入
    //技能
    public Flyer motion = null;
    public Follower follower = null;
    /**
     * <p>upgrade cursors; the current row of each one is added to stats[1..4].</p>
     * <p>must need to be refresh together with player's stats[], see {@link #recalcStats()}.</p>
     */
    public NodeCursor[] cursors = null;
    /**
     * Shared by every Player; it stays 0 until enterLevel sets it, and until then
     * setInvulnerable(invulnDuration) has no effect.
     */
    private static short invulnDuration;
    /**
     * <p>know how long object been invulnerable.</p>
     * <p><b> Example:
     * <ul><li>invulnTime = 0: Vulnerable.
     * <li>invulnTime > 0: invulnerable.</ul>
     *</b></p>
     */
    private short invulnTime;
    /**
     * <p>playback cursor of the invulnerability effect, reset whenever invulnerability is renewed.</p>
     */
    private byte[] blinkCursor = new byte[2];

    /**
     * <p>Initialize certain parts results in there.</p>
     * <ul><li>stats
     * <li>cursors
     * <li>HP</ul>
     */
    public final void initialize() {
        // Order matters: recalcStats reads cursors and overwrites stats[1..4] of the loaded
        // template, then HP is filled up to the cap stats[1].
        cursors = CursorIO.create((byte) stage);
        stats = loadTemplate(templateId, stage);
        recalcStats();
        changeHealth(stats[1]);
    }

    public final void refreshSprite() {
        if (ResourceLoader.sections[animId] != null) {
            boxX = ResourceLoader.sections[animId].getBoxX(frame);
            boxY = ResourceLoader.sections[animId].getBoxY(frame);
        }
    }

    /**
     *<ul><li>[0] set action
     * <li>[1] set animation State
     */
    public final void setState(short s, byte subID) {
        switch (subID) {
            case 0:
                if (motion != null) {
                    // The same motion code keeps the running motion, so its timer and sprite are
                    // not reset.
                    if (motion.kind == s) {

                        return;

                    }
                    motion.release();
                    motion = Flyer.create(s, this);
                } else {
                    motion = Flyer.create(s, this);
                }
                ResourceLoader.loadSection(motion.sheet);
                break;
            case 1:
                // recalcStats passes stats[3] itself, so that call leaves stats[3] unchanged.
                stats[3] = s;
                break;
            default:
                break;
        }

    }

    /**
     * <p>Resets the player when a level is entered.</p>
     */
    public final void enterLevel() {

        GameCanvas.battleMode = false;
        // State 5 runs updateEntry each update until its entry sequence has played through, then
        // becomes state 3.
        changeState((byte) 5);
        syncBox();
        refreshSprite();

        // These buffers survive across levels and are allocated only once.
        if (savedState == null) {
            savedState = new byte[2];

        }

        if (pathBuf == null) {
            pathBuf = new short[4];

        }

        syncBox();
        // Reads sequence 0 of that section with no null check, so the section must already be
        // loaded.
        invulnDuration = (short) (ResourceLoader.sections[ResourceLoader.fourthIndex].totalWidth(0));
    }

    /**
     * <p>Changes HP. Damage is halved and ignored while invulnerable, otherwise it makes the player invulnerable.</p>
     * <p>Healing is capped at stats[1].</p>
     * @param delta HP change, negative for damage
     */
    public final void changeHealth(int delta) {
        if (delta < 0) {
            // Integer division rounds toward zero: -7 becomes -3, and -1 becomes 0 yet still
            // counts as a hit.
            delta /= 2;
            // Hits during invulnerability are dropped with no effect and no notification.
            if (invulnTime > 0) {
                return;
            }
            GameCanvas.addScreenEffect(new int[]{6, 6, 6});
            stats[0] += delta;
            // delta is negative, so damageTaken grows by the damage taken.
            GameCanvas.damageTaken -= delta;
            if (stats[0] <= 0) {
                //游戏状态8和9中生命值不会低于1
                if (GameCanvas.gameState != 8 && GameCanvas.gameState != 9) {
                    stats[0] = 0;
                    // In state 1 update only runs updateDying and isActive returns false.
                    changeState((byte) 1);
                } else {
                    stats[0] = 1;
                }
            } else {
                // Invulnerability follows only a hit that leaves HP above zero.
                setInvulnerable(invulnDuration);
            }
        } else {
            stats[0] += delta;
            // Healing is capped at stats[1]; stats[0] is not re-capped when recalcStats lowers
            // stats[1].
            if (stats[0] > stats[1]) {
                stats[0] = stats[1];
            }
        }
        Stages.updateHud(this, (byte) 0);
    }

    /**
     * A hit on the player goes through its own health rules.
     */
    public final void adjust(int delta) {
        changeHealth(delta);
    }

    /**
     * enters the attack state unless in state 1 or 5.
     */
    public final void startAttack() {
        switch (state) {
            case 1:
            case 5:
                break;
            default:
                changeState((byte) 2);
                break;
        }
        // Runs even in states 1 and 5, so motion must already exist.
        motion.step = 0;

    }

    /**
     * leaves the attack state.
     */
    public final void finishAttack() {
        if (state == 2) {
            changeState((byte) 3);
        }
    }

    /**
     * <p>get table index and transforms state.</p>
     * <ul><li>set motion frame from the action code
     * <li>set state from the frame table</ul>
     */
    public final void applyAction() {
        // Codes 0 to 8 pick a motion frame and table column; codes 9 to 11 fall back to column 0,
        // so each frameTable row needs at least 9 entries.
        if (actionCode < 9) {
            motion.variant = (byte) actionCode;
            setFrame(FrameTables.frameTable[state][actionCode]);
            // Unlike refreshSprite, this assumes the section of animId is loaded.
            boxX = ResourceLoader.sections[animId].getBoxX(frame);
            boxY = ResourceLoader.sections[animId].getBoxY(frame);
        } else {
            setFrame(FrameTables.frameTable[state][0]);
        }
    }

    /**
     * <p>Advances the age counter and counts down the invulnerability.</p>
     */
    private final void tickTimers() {
        // age saturates at 32767 and never wraps.
        if (age < (1 << 15) - 1) {
            age++;
        }
        if (invulnTime > 0) {
            invulnTime--;
        }
    }

    /**
     * Reads the input and runs the current state.
     *
     * @return always true
     */
    public final boolean update() {
        actionCode = readInput();
        // In game state 9 the special action is suppressed, so updateFlying never sees code 9 there.
        if (actionCode == 9 && GameCanvas.gameState == 9) {
            actionCode = 0;
        }
        // Movement and timers run before the death check, so they still apply on the frame the
        // player dies.
        applyVelocity();
        tickTimers();
        if (checkDead()) {
            return true;
        }



        switch (state) {
            case 1:
                clampPosition();
                updateDying();
                break;

            case 2:
                clampPosition();
                updateAttack();
                break;

            case 3:
                // Holding key 16 retries useSkill every frame; it resets level to 0 once it takes
                // effect, which stops repeats.
                if (KeyState.isHeld(16)) {
                    useSkill();
                }
                follower.chase();
                clampPosition();
                updateFlying();
                break;

            case 4:
                clampPosition();
                updateSpecial();
                break;

            case 5:
                updateEntry();
                break;
            default:
                break;
        }

        // Stored after the state handlers so they compare against the previous frame; skipped when
        // checkDead returns early.
        lastActionCode = actionCode;
        return true;
    }

    /**
     * Draws the entity, its follower, its motion and the invulnerability effect.
     * @param g --
     * @param centerX drawing x position.
     * @param centerY drawing y position.
     */
    public final void draw(Graphics g, int centerX, int centerY) {
        super.draw(g, centerX, centerY);
        if (state == 1) {
            return;

        }
        follower.render(g);
        motion.draw(g, centerX, centerY);
        if (invulnTime > 0) {
            // setInvulnerable restarts blinkCursor, so the effect begins anew whenever
            // invulnerability is extended.
            ResourceLoader.sections[ResourceLoader.fourthIndex].drawSequence(g, (short) 0, blinkCursor, centerX, centerY, false);
        }
    }

    /**
     * 倒下: 序列播完后离开关卡．
     */
    public final void updateDying() {
        handleCollision();
        // When called from update, age was ticked first, so it reads 0 here only if it was -1
        // before the tick.
        if (age == 0) {
            setFlag(64);
            return;

        }
        if (age > 0 && isSequenceDone()) {
            clearFlag(16);
            clearFlag(64);
            clearFlag(8);
            GameEvents.notifyStatus((byte) 3);
        }
    }

    public final void applyVelocity() {
        posX += boxX;
        // boxX and boxY act as per-frame velocity; cameraDelta keeps the player moving with the
        // scrolling view.
        posY += boxY + GameCanvas.cameraDelta;
        syncBox();
    }

    private final void clampPosition() {
        // viewRect is read as left, top, right, bottom; with {0, 0, 240, 320} x stays within
        // 15..225 and y within 25..295.
        final short borderLeft = (short) (GameCanvas.viewRect[0] + 15);
        final short borderRight = (short) (GameCanvas.viewRect[2] - 15);
        final short borderUp = (short) (GameCanvas.viewRect[1] + 25);
        final short borderBottom = (short) (GameCanvas.viewRect[3] - 25);
        if (posX < borderLeft) {

            posX = borderLeft;
        } else if (posX > borderRight) {
            posX = borderRight;
        }
        if (posY < borderUp) {

            posY = borderUp;
            // Returning here skips the bottom check, so the top border wins when the view is under
            // 50 high.
            return;
        }
        if (posY > borderBottom) {

            posY = borderBottom;
        }
    }

    public final void updateAttack() {
        if (actionCode != lastActionCode) {
            applyAction();
        }
    }

    public final void updateFlying() {
        motion.update();
        switch (actionCode) {
            case 9:
                // The special needs stats[5] above zero; updateSpecial spends one when its sequence
                // ends.
                if (stats[5] > 0) {
                    GameCanvas.startSpecial();
                    setInvulnerable(invulnDuration);
                    changeState((byte) 4);
                    return;
                }
                break;
            case 10:
            case 11:
                return;
            default:
                if (actionCode != lastActionCode) {
                    applyAction();
                }
                break;
        }
    }

    public final void updateSpecial() {
        motion.step = 0;
        if (isSequenceDone()) {
            // The end of the sequence costs one stats[5] and returns to state 3 with fresh
            // invulnerability.
            stats[5]--;
            changeState((byte) 3);
            setInvulnerable(invulnDuration);

        }
        handleCollision();

        if (GameCanvas.battleMode) {
            return;

        }
        // Cancels the countdown in tickTimers and lifts 0 to 1, so outside battle mode
        // invulnerability holds for the whole state.
        invulnTime++;
        switch (actionCode) {
            case 9:
            case 10:
            case 11:
                return;

        }
        if (actionCode != lastActionCode) {
            // savedState is saved and restored so an action change in this state leaves it
            // untouched.
            byte savedTick = savedState[1];
            byte savedStep = savedState[0];
            applyAction();
            savedState[1] = savedTick;
            savedState[0] = savedStep;
        }
    }

    public final void updateEntry() {
        if (isSequenceDone()) {
            changeState((byte) 3);
        }
    }

    /**
     * <p>maps the held and pressed keys to an action code.</p>
     */
    public final byte readInput() {
        // Diagonal codes 5 to 8 win first; a key pair counts only when both keys are held or both
        // pressed. Codes 9 to 11 respond to held keys only.
        if (KeyState.isHeld(32) || KeyState.isPressed(32)
                || (KeyState.isHeld(1) && KeyState.isHeld(4))
                || (KeyState.isPressed(1) && KeyState.isPressed(4))) {
            return 5;
        } else if (KeyState.isHeld(64) || KeyState.isPressed(64)
                || (KeyState.isHeld(1) && KeyState.isHeld(8))
                || (KeyState.isPressed(1) && KeyState.isPressed(8))) {
            return 6;
        } else if (KeyState.isHeld(256) || KeyState.isPressed(256)
                || (KeyState.isHeld(2) && KeyState.isHeld(4))
                || (KeyState.isPressed(2) && KeyState.isPressed(4))) {
            return 7;
        } else if (KeyState.isHeld(512) || KeyState.isPressed(512)
                || (KeyState.isHeld(2) && KeyState.isHeld(8))
                || (KeyState.isPressed(2) && KeyState.isPressed(8))) {
            return 8;
        } else if (KeyState.isHeld(1) || KeyState.isPressed(1)) {
            return 1;
        } else if (KeyState.isHeld(2) || KeyState.isPressed(2)) {
            return 2;
        } else if (KeyState.isHeld(4) || KeyState.isPressed(4)) {
            return 3;
        } else if (KeyState.isHeld(8) || KeyState.isPressed(8)) {
            return 4;
        } else if (KeyState.isHeld(128)) {
            return 9;
        } else if (KeyState.isHeld(2048)) {
            return 10;
        } else if (KeyState.isHeld(1024)) {
            return 11;
        } else {
            return 0;
        }
    }

    /**
     * <p>true unless the player is in state 1.</p>
     */
    public final boolean isActive() {
        return state != 1;
    }

    /**
     * <p>recalculate the whole PLAYER's stats.</p>
     */
    public final void recalcStats() {
        short[] newStats = loadTemplate(templateId, stage);
        // Only indices 1 to 4 come from the template; stats[0] and stats[5] are kept. Example:
        // template value 100 plus cursor rows adding 10 and 5 gives 115.
        System.arraycopy(newStats, 1, stats, 1, 4);
        for (byte i = 0; i < cursors.length; i++) {
            short[] row = cursors[i].getRow();
            stats[1] += row[1];
            stats[2] += row[2];
            stats[3] += row[3];
            stats[4] += row[4];
        }

        // stats[2] selects the motion code; a new code loads its sprite section.
        setState(stats[2], (byte) 0);
        setState(stats[3], (byte) 1);
    }

    /**
     * <p>extends the invulnerable time and restarts its effect.</p>
     */
    public final void setInvulnerable(short time) {
        // Only ever extends the time, never shortens it; the effect cursor restarts only then.
        if (invulnTime < time) {
            invulnTime = time;
            blinkCursor[0] = 0;
            blinkCursor[1] = 0;
        }
    }

    /**
     * Adds experience; every 200 points raise the level, and past level 6 stats[5] grows.
     * @param exp -- experience gained.
     */
    public final void addExperience(int exp) {
        // The compound assignment narrows the sum to short.
        progress += exp;
        // At most one level per call, and exactly 200 does not level up. Example: 190 + 30 = 220
        // leaves 20 and one level more.
        if (progress > 200) {
            progress -= 200;
            level++;
            // Level wraps from 7 to 1, turning the overflow into one stats[5].
            if (level > 6) {
                stats[5]++;
                level -= 6;
            }
            GameEvents.notifyLevel(level);
        }

        Stages.updateHud(this, (byte) 1);
    }

    /**
     * return true when the indicated associated skill is upgradeable or gettable.
     * @return whether {@link #useSkill()} can take effect at the current level.
     */
    public final boolean canUseSkill() {
        // Level 0 and levels above 6 never allow a follower.
        switch (level) {
            case 1:
            case 6:
                return true;
            case 2:
                return !cursors[0].isAtEnd();
            case 3:
                return !cursors[1].isAtEnd();
            case 4:
                return follower.level < 2;
            case 5:
                return !cursors[2].isAtEnd();
            default:
                return false;
        }
    }

    /**
     * <p>Applies the reward of the current level and resets the level when it takes effect.</p>
     */
    public final void useSkill() {
        switch (level) {
            case 1:
                changeHealth(stats[1]);
                level = 0;
                setInvulnerable(invulnDuration);
                GameCanvas.overlay.add(ResourceLoader.fourthIndex, (short) 12, posX, posY, (short) 4);
                break;
            case 2:
                // When advance returns false the level is kept, so the reward can be tried again.
                if (cursors[0].advance()) {

                    recalcStats();
                    level = 0;
                    setInvulnerable(invulnDuration);
                    GameCanvas.overlay.add(ResourceLoader.fourthIndex, (short) 13, posX, posY, (short) 4);
                }
                break;
            case 3:
                if (cursors[1].advance()) {

                    recalcStats();
                    level = 0;
                    setInvulnerable(invulnDuration);
                    GameCanvas.overlay.add(ResourceLoader.fourthIndex, (short) 14, posX, posY, (short) 4);
                }
                break;
            case 4:
                if (follower.upgrade()) {
                    level = 0;
                    setInvulnerable(invulnDuration);
                    GameCanvas.overlay.add(ResourceLoader.fourthIndex, (short) 15, posX, posY, (short) 4);
                }
                break;
            case 5:
                if (cursors[2].advance()) {

                    recalcStats();
                    level = 0;
                    setInvulnerable(invulnDuration);
                    GameCanvas.overlay.add(ResourceLoader.fourthIndex, (short) 16, posX, posY, (short) 4);
                }
                break;
            case 6:
                stats[5]++;
                level = 0;
                setInvulnerable(invulnDuration);
                GameCanvas.overlay.add(ResourceLoader.fourthIndex, (short) 17, posX, posY, (short) 4);
                break;
        }


    }

    /**
     * <p>Writes the player to the data stream, in the order read by {@link #read(DataInputStream)}.</p>
     * @param who
     * @param stream
     * @throws java.lang.Exception
     */
    public final static void write(final Player who, DataOutputStream stream) throws Exception {
        // The field order must match read exactly; bodyW is written twice, and read assigns both
        // values to bodyW.
        stream.writeShort(who.progress);
        stream.writeByte(who.level);
        stream.writeInt(who.score);
        stream.writeShort(who.homeX);
        stream.writeShort(who.animId);
        stream.writeShort(who.bodyW);
        stream.writeShort(who.bodyH);
        stream.writeShort(who.boxX);
        stream.writeShort(who.boxY);
        stream.writeShort(who.templateId);
        stream.writeShort(who.bodyW);
        stream.writeShort(who.stage);

        MathUtil.writeShorts(stream, who.stats);

        // The cursor count is one byte, matching readByte in read.
        stream.writeByte(who.cursors.length);
        for (byte i = 0; i < who.cursors.length; i++) {
            CursorIO.write(who.cursors[i], stream);
        }
        // Read back through setSequence, setLevel and frameIndex, in this order.
        stream.writeShort(who.follower.seqIndex);
        stream.writeShort(who.follower.level);
        stream.writeShort(who.follower.frameIndex);

    }

    /**
     * <p>以指定顺序构造Player</p>
     * <li>prog
     * <li>level
     * <li>score
     * <li>homeX
     * <li>SpriteID
     * <li>SpriteW
     * <li>SpriteH
     * <li>boxX
     * <li>boxY
     * <li>template
     * <li>SpriteW
     * <li>stage
     * <li>stats
     * <li>cursors Amount
     * <li>cursors Content
     * <li>SKILL[]
     * @param stream 已经打开的文件输入流
     * @return instance object.
     * @throws java.lang.Exception
     */
    public final static Player read(DataInputStream stream) throws Exception {
        Player ret = new Player();
        ret.progress = stream.readShort();
        ret.level = stream.readByte();
        ret.score = stream.readInt();
        ret.homeX = stream.readShort();
        ret.animId = stream.readShort();
        ret.bodyW = stream.readShort();
        ret.bodyH = stream.readShort();
        ret.boxX = stream.readShort();
        ret.boxY = stream.readShort();
        ret.templateId = stream.readShort();
        ret.bodyW = stream.readShort();
        ret.stage = stream.readShort();

        // The stats length comes from the stream.
        ret.stats = MathUtil.readShorts(stream);

        byte len = stream.readByte();
        ret.cursors = new NodeCursor[len];
        for (int i = 0; i < len; i++) {
            ret.cursors[i] = CursorIO.read(stream);
        }
        ret.follower = new Follower(ret);
        ret.follower.setSequence(stream.readShort());
        ret.follower.setLevel(stream.readShort());
        ret.follower.frameIndex = stream.readShort();

        // Recomputes stats[1..4] from template and cursors, overwriting the saved values there,
        // and creates the motion.
        ret.recalcStats();
        return ret;
    }
}
