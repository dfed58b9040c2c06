import javax.microedition.lcdui.Graphics;

/**
 * Base of every scene actor. The record layout (rec[...]) is the scene record: 0 entry id, 1 kind
 * of player, 2 create flags, 3 and 4 position, 5 stats template, 6 section, 7 start sequence,
 * 8 sort key, 9 release mode (modes[1]), 10 direction, 11 runtime flags, 12 the actor's own slot,
 * 15 on params.
 * The animation plays sequence frame of section animId with the cursor savedState.
 * Runtime flags: 1 hit by the player's shots, 4 drawn and let go out of view, 8 updated,
 * 16 drawn in sort order, 128 retired, 1024 Hero's combo, 4096 let go (active).
 */
public class Entity
{

    public short index;
    public short sortKey;
    public short x, y;
    public short posX, posY;
    public short originX, originY;
    public short[] bounds = new short[4];
    public short[] rect = new short[4];
    public byte[] modes = new byte[2];
    public short[] params = new short[5];
    public short[] stats;
    public short kind;
    public short type;
    public short level;
    public short sectionIndex;
    public short seqIndex;
    public byte[] cellData;
    public short frame;
    public short soundIndex;
    public short stepX, stepY;
    public short cooldown;
    public byte attackState;
    public byte direction;
    public short animId;
    public short boxX, boxY;
    public short age;
    public short stage;
    public short templateId;
    public short homeX;
    public short bodyW, bodyH;
    public byte playerKind;
    public byte phase;
    public byte state;
    public byte[] savedState = new byte[2];
    public short[] pathBuf;
    public int flags;
    public short entryId;

    public static final Entity fromTemplate(Entity template, short x, short y, byte dir)
    {
        Entity e = GameCanvas.createActor(template.entryId);
        e.entryId = template.entryId;
        e.kind = template.kind;
        e.type = template.type;
        e.sectionIndex = e.animId = template.animId;
        e.frame = template.frame;
        e.params = new short[template.params.length];
        e.stats = template.stats.clone();
        e.direction = dir;
        e.moveTo(x, y);
        return e;
    }

    public void init(short[] rec)
    {
        setup(rec);
        syncBox();
    }

    public void setup(short[] rec)
    {
        entryId = rec[0];
        type = ResourceLoader.entryOffsets[entryId];
        kind = ResourceLoader.entryKinds[entryId];
        x = posX = rec[3];
        y = posY = rec[4];
        templateId = rec[5];
        sectionIndex = animId = rec[6];
        frame = rec[7];
        sortKey = rec[8];
        modes[1] = (byte) rec[9];
        direction = (byte) rec[10];
        flags = rec[11];
        index = rec[12];
        if (rec.length > 15)
        {
            params = new short[Math.max(5, rec.length - 15)];
            System.arraycopy(rec, 15, params, 0, rec.length - 15);
        }
        // Stats are made once: a player set up again keeps its own.
        if (stats == null)
            initialize();
    }

    public void initialize()
    {
        stats = loadTemplate(templateId, stage);
    }

    // stats row templateId + stage of Level.sequences, two bytes per short
    public short[] loadTemplate(short id, short stage)
    {
        byte[] blob = Level.sequences[id + stage];
        short[] result = new short[blob.length >> 1];
        for (int i = 0; i < result.length; i++)
            result[i] = (short) ((blob[i << 1] << 8) | (blob[(i << 1) + 1] & 0xff));
        return result;
    }

    /**
     * Runs once a frame for actors with flag 8. Returns true when the actor is done for this
     * frame: retired or killed.
     */
    public boolean update()
    {
        age++;
        if (cooldown > 0)
            cooldown--;
        if (attackState != 0)
            attack();
        if (stats[0] <= 0 && !hasFlag(128))
        {
            // killed: experience for the player, and a counted kill for flag 1 entries
            setFlag(128);
            GameCanvas.player.addExperience(stats[11]);
            if (ResourceLoader.hasFlag(entryId, 1))
                GameCanvas.killCount++;
        }
        if (checkDead())
            return true;
        // a linked step fires the template in the link's low byte (type 0) or ends the actor (type 1)
        Animation a = ResourceLoader.sections[animId];
        if (savedState[1] == 0 && a.hasLink(frame, savedState[0]))
        {
            if (a.getLinkType(frame, savedState[0]) == 1)
                setFlag(128);
            else
                Actor.spawnFromTemplate(this, (short) (a.getLink(frame, savedState[0]) & 0xff), false);
        }
        return false;
    }

    // advances the animation and the boxes
    public void step()
    {
        tick();
        syncBox();
    }

    public void tick()
    {
        ResourceLoader.sections[animId].advanceCursor(frame, savedState);
    }

    public void draw(Graphics g, int x, int y)
    {
        ResourceLoader.sections[animId].drawFrame(g, frame, savedState[0], x, y, direction != 0);
    }

    // lets an actor waiting out of view act
    public void release()
    {
        activate();
    }

    public void activate()
    {
        setFlag(4096 | 8 | 16);
    }

    public final boolean hasFlag(int flag)
    {
        return (flags & flag) != 0;
    }

    public final void setFlag(int flag)
    {
        flags |= flag;
    }

    public final void clearFlag(int flag)
    {
        flags &= ~flag;
    }

    public final void setFrame(short seq)
    {
        frame = seq;
        savedState[0] = 0;
        savedState[1] = 0;
        age = 0;
    }

    public final void changeState(byte s)
    {
        state = s;
        setFrame(FrameTables.frameTable[s][0]);
    }

    // a hit: delta is the change of HP
    public void adjust(int delta)
    {
        stats[0] += delta;
        cooldown = 2;
        attackState = 1;
    }

    // rewards a lethal hit
    public void attack()
    {
        attackState = 0;
        if (cooldown > 0 && canAttack())
        {
            GameCanvas.scoreGained += stats[11];
            GameCanvas.player.score += stats[11];
            resetState();
        }
    }

    public final boolean canAttack()
    {
        return stats[0] <= 0;
    }

    public final boolean checkDead()
    {
        return hasFlag(128);
    }

    // hurts the hittable actors that touch this one
    public final void handleCollision()
    {
        for (int i = GameCanvas.drawCount - 1; i >= 0; i--)
        {
            Entity target = GameCanvas.actors[GameCanvas.sortedActors[i]];
            if (target != this && target.hasFlag(1) && isInRange(target))
                target.adjust(-stats[4]);
        }
    }

    public final boolean isInRange(Entity target)
    {
        return bounds[0] <= target.bounds[2] && target.bounds[0] <= bounds[2]
            && bounds[1] <= target.bounds[3] && target.bounds[1] <= bounds[3];
    }

    // true once the current sequence has played through
    public final boolean isSequenceDone()
    {
        return age > 0 && savedState[0] == 0 && savedState[1] == 0;
    }

    public final boolean tryAction(boolean restart)
    {
        if (!isSequenceDone())
            return false;
        if (restart)
            age = 0;
        return true;
    }

    public final void syncBox()
    {
        x = originX = posX;
        y = originY = posY;
        Animation a = ResourceLoader.sections[animId];
        a.saveBoxesInfo((byte) 1, frame, savedState[0], bounds);
        a.saveBoxesInfo((byte) 2, frame, savedState[0], rect);
        for (int i = 0; i < 4; i += 2)
        {
            bounds[i] += x;
            bounds[i + 1] += y;
            rect[i] += x;
            rect[i + 1] += y;
        }
    }

    public final void moveTo(short x, short y)
    {
        posX = x;
        posY = y;
        syncBox();
    }

    // the player during the results screen
    public final void updateResult()
    {
        step();
    }

    // velocity from the box info of the current sequence
    public final void readVelocity()
    {
        boxX = ResourceLoader.sections[animId].getBoxX(frame);
        boxY = ResourceLoader.sections[animId].getBoxY(frame);
    }

    public final void applyMovement()
    {
        posX += boxX;
        posY += boxY;
        syncBox();
    }

    public final boolean isNotInAction(int action)
    {
        return state != action;
    }

    public final void setAction(byte action)
    {
        state = action;
    }

    public final void resetState()
    {
        state = 0;
        cooldown = 0;
    }

    // a trigger waits until the player reaches its area, then hands its script (params[0]) on once
    public final boolean isBlocked()
    {
        if (!isInRange(GameCanvas.player))
            return true;
        clearFlag(8);
        Story.pending = Story.scripts[params[0]];
        GameCanvas.changeState((byte) 8);
        return false;
    }
}
