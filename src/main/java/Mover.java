/**
 * Kind 90: an enemy that moves by the velocity of its sequence.
 */
public final class Mover extends Entity
{

    public final boolean update()
    {
        if (super.update())
            return true;
        readVelocity();
        applyMovement();
        return false;
    }
}
