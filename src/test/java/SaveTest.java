/*
 * Checks saving in two tests. In the first, a new game sets SaveManager.saved, and continue from
 * the menu builds a new player from the save. That player has score 0, health equal to its maximum
 * and levelIndex 0, so nothing that happened after the save is kept. The second test swaps the
 * emulator's record store manager for one that reports no free space and checks that no save is
 * made. The old manager is put back in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class SaveTest {

    @Test
    public void enteringAFlaggedSceneSavesAndContinueLoadsIt() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        assertTrue((Boolean) GameDriver.get("SaveManager", "saved"));
        Object played = GameDriver.player();
        int maxHp = GameDriver.at(GameDriver.of(played, "stats"), 1);
        // what happens after the save is not kept
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.of(played, "score")) > 0, 10000);
        // Health set to 7 after the save must not come back; the loaded player has full health
        // instead.
        Array.setShort(GameDriver.of(played, "stats"), 0, (short) 7);
        GameDriver.quitToMenu();
        // the cursor starts on continue
        assertEquals(1, GameDriver.num(GameDriver.get("GameCanvas", "selectedMenu")));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(3);
        Object loaded = GameDriver.player();
        assertNotSame(played, loaded);
        assertEquals(0, GameDriver.num(GameDriver.of(loaded, "score")));
        assertEquals(maxHp, GameDriver.at(GameDriver.of(loaded, "stats"), 1));
        assertEquals(maxHp, GameDriver.at(GameDriver.of(loaded, "stats"), 0));
        assertEquals(0, GameDriver.num(GameDriver.get("GameCanvas", "levelIndex")));
        GameDriver.quitToMenu();
    }

    @Test
    public void aFullStoreLeavesNoSave() throws Exception {
        GameDriver.toMainMenu();
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager kept = emulator.getRecordStoreManager();
        // Returning 0 from getSizeAvailable makes every store report that it has no room.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        try {
            GameDriver.newGame();
            assertFalse((Boolean) GameDriver.get("SaveManager", "saved"));
        } finally {
            // Restoring the manager in finally keeps later tests on the kept store even when the
            // assertion fails.
            emulator.setRecordStoreManager(kept);
        }
        GameDriver.quitToMenu();
    }
}
