/**
 * Scenery (kinds -10, 60, 109): animates and can be hit, but neither fires nor dies.
 */
public final class Prop extends Entity
{

    public final boolean update()
    {
        age++;
        return checkDead();
    }
}
