/**
 * An enemy configured from twelve record values starting at rec[15]. It either steps toward the
 * player on each update, or scrolls with the camera while running a chain of up to three action
 * frames. It hurts the player on contact. When defeated, it adds stats[11] to the score and may
 * spawn an effect actor.
 */
public final class Hero extends Entity
{

    private byte comboIndex;

    public final void setup(short[] rec)
    {
        super.setup(rec);
        params = new short[12];
        System.arraycopy(rec, 15, params, 0, 12);
        // A params[3] of 0 selects chain mode: frames come from params[6..8], and params[9] counts
        // the remaining restarts.
        if (params[3] == 0)
        {
            comboIndex = 0;
            frame = params[6];
            setFlag(1024);
        }
        level = params[10];
        soundIndex = params[11];
        stepX = ResourceLoader.sections[sectionIndex].getBoxX(0);
        stepY = ResourceLoader.sections[sectionIndex].getBoxY(0);
    }

    public final boolean update()
    {
        readVelocity();
        if (super.update())
        {
            applyMovement();
            return true;
        }
        if (params[3] != 0)
        {
            // Moves one step per axis towards the player, so it can overshoot when closer
            // than a step.
            int dx = GameCanvas.player.posX - posX;
            int dy = GameCanvas.player.posY - posY;
            if (dx != 0)
                posX += dx > 0 ? stepX : -stepX;
            if (dy != 0)
                posY += dy > 0 ? stepY : -stepY;
        } else
        {
            if (params[4] == 0)
                posY += GameCanvas.cameraDelta;
            if (hasFlag(1024) && tryAction(true))
            {
                // skip to the next non-negative combo frame
                while (comboIndex < 3 && params[6 + ++comboIndex] < 0) ;
                // Example: with frames 5, -1, 7 and index 0, the step skips the -1 and picks 7.
                // The following step reaches index 3, so the chain restarts from params[6] while
                // params[9] is nonzero; otherwise the flag is cleared.
                if (comboIndex < 3)
                    frame = params[6 + comboIndex];
                else
                if (params[9] != 0)
                {
                    params[9]--;
                    comboIndex = 0;
                    frame = params[6];
                    tryAction(true);
                } else
                {
                    clearFlag(1024);
                    resetState();
                }
            }
        }
        applyMovement();
        // Contact costs the player twice stats[4] (10 for a value of 5), and is not applied again
        // while action 1 lasts.
        if (isNotInAction(1) && isInRange(GameCanvas.player))
        {
            setAction((byte)1);
            GameCanvas.player.changeHealth(-(stats[4] << 1));
        }
        return true;
    }

    public final void activate()
    {
        if (params[2] >= 0)
            GameCanvas.actors[params[2]].activate();
        setFlag(4096);
    }

    public final void playDirection()
    {
        setFrame(FrameTables.flipTable[direction][0]);
    }

    public final void attack()
    {
        attackState = 0;
        if (cooldown > 0 && canAttack())
        {
            GameCanvas.scoreGained += stats[11];
            GameCanvas.player.score += stats[11];
            spawnEffect();
            resetState();
        }
    }

    public final void spawnEffect()
    {
        if (params[5] > 0)
        {
            Entity effect;
            if ((effect = GameCanvas.spawnActor(GameCanvas.scene.leadActor, posX, posY, (byte)0)) == null)
                return;
            effect.setFlag(16);
            effect.setFlag(8);
            effect.params[0] = params[5];
            // Values of 50 and above pick frame 0; lower positive values pick frame 1.
            effect.setFrame(params[5] >= 50 ? (short)0 : (short)1);
        }
    }
}
