/**
 * What the player reports beside HP and experience (those go to Stages.updateHud).
 */
public final class GameEvents {

    // status 3: the player's death has played out, so the level is left for the main menu
    public static final void notifyStatus(byte status) {
        if (status == 3) {
            GameCanvas.changeState((byte) 1);
        }
    }

    // a new experience level flashes the screen
    public static final void notifyLevel(byte level) {
        GameCanvas.addScreenEffect(new int[] { 2, 4, 0xffffff });
    }
}
