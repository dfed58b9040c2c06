/*
 * An entity that trails its owner, closing about a quarter of the gap on each chase call, and
 * plays a sequence from section 8 with cellData as its cursor. When an entry with a link starts,
 * it spawns from a template. That template index is the link's low byte plus the level, cached in
 * frameIndex until the sequence or level changes.
 */
import javax.microedition.lcdui.Graphics;

public final class Follower extends Entity
{

    public short frameIndex;
    private Entity owner;

    public Follower(Entity owner)
    {
        // -1 marks frameIndex as not yet computed; setSequence, setLevel and upgrade reset it so
        // that the next link recomputes it.
        frameIndex = -1;
        stats = new short[12];
        cellData = new byte[2];
        this.owner = owner;
        level = 0;
        sectionIndex = 8;
    }

    public final void setSequence(short sequence)
    {
        seqIndex = sequence;
        frameIndex = -1;
    }

    public final void setLevel(short lvl)
    {
        level = lvl;
        frameIndex = -1;
    }

    public final boolean upgrade()
    {
        if (level >= 2)
        {
            return false;
        } else
        {
            level++;
            frameIndex = -1;
            return true;
        }
    }

    public final void chase()
    {
        // move a quarter of the remaining distance towards the owner
        int dx = owner.posX - posX;
        int dy = owner.posY - posY;
        // Rounds away from zero so any nonzero gap moves at least 1: dx 10 moves 3, dx -1 moves
        // -1, dx 0 stays.
        posX += dx >= 0 ? dx + 3 >> 2 : dx - 3 >> 2;
        posY += dy >= 0 ? dy + 3 >> 2 : dy - 3 >> 2;
        ResourceLoader.sections[sectionIndex].advanceCursor(seqIndex, cellData);
        // Only the first tick of an entry (cellData[1] equal to 0) can trigger, so each linked
        // entry spawns once per pass.
        if (cellData[1] == 0 && ResourceLoader.sections[sectionIndex].hasLink(seqIndex, cellData[0]))
        {
            if (frameIndex < 0)
            {
                frameIndex = (short)(ResourceLoader.sections[sectionIndex].getLink(seqIndex, cellData[0]) & 0xff);
                frameIndex = (short)(frameIndex + level);
            }
            Actor.spawnFromTemplate(this, frameIndex, true);
        }
    }

    public final void render(Graphics g)
    {
        ResourceLoader.sections[sectionIndex].drawFrame(g, seqIndex, cellData[0], posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, false);
    }
}
