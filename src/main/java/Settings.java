/**
 * Settings in PRMS_CFG record 1: flags and the volume.
 */
public final class Settings {
    public static byte flags;

    public static final void load() {
        SaveManager.load("PRMS_CFG", 1);
    }

    // with continue enabled, a new game over a save goes on with the save
    public static final boolean loadContinue() {
        if (!SaveManager.saved) {
            return false;
        }
        GameCanvas.setLevelAndLoad(GameCanvas.levelIndex);
        return true;
    }
}
