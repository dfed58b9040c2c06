/**
 * An entity whose update depends on its kind. Kind 100 reports whether it is unblocked, and kind
 * 103 always succeeds. Kind 104 eases GameCanvas.cameraDelta toward params[0], which is copied
 * from rec[15] at setup. Other kinds return true.
 */
public final class ScriptedActor extends Entity
{

    public final void setup(short[] rec)
    {
        super.setup(rec);
        switch (kind)
        {
        case 100:
            break;

        case 103:
            break;

        case 104:
            params = new short[2];
            System.arraycopy(rec, 15, params, 0, 2);
            break;
        }
    }

    public final boolean update()
    {
        switch (kind)
        {
        case 100:
            return canMove();

        case 103:
            return isActive();

        case 104:
            return approachTarget();

        default:
            return true;
        }
    }

    public final boolean canMove()
    {
        if (!isBlocked())
            return true;
        else
            return false;
    }

    public final boolean isActive()
    {
        return true;
    }

    // steps the camera delta by one towards params[0]
    public final boolean approachTarget()
    {
        // Going from 3 toward 5, the delta becomes 4 and then 5, and the next call resets state.
        if (GameCanvas.cameraDelta == params[0])
            resetState();
        else
        if (GameCanvas.cameraDelta < params[0])
            GameCanvas.cameraDelta++;
        else
            GameCanvas.cameraDelta--;
        return true;
    }
}
