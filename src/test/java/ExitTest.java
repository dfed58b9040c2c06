/*
 * Drives the emulated game from the main menu to the exit entry, confirms it, and checks that the
 * game loop stops and ResourceLoader's second section is cleared.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

    @Test
    public void confirmingExitEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.UP);
        // FIRE waits until the menu scroll ends, when scrollDirection is back to 0, so it acts on
        // the newly selected entry.
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.get("GameCanvas", "scrollDirection")) == 0, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(22);
        // SOFT_LEFT confirms in state 22, as newGame answers its confirm message with SOFT_LEFT.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor(() -> !(Boolean) GameDriver.get("GameCanvas", "running"), 3000);
        // run() purges the sections and ends the MIDlet
        GameDriver.waitFor(() -> GameDriver.get("ResourceLoader", "sections") != null
                && ((Object[]) GameDriver.get("ResourceLoader", "sections"))[1] == null, 3000);
        assertFalse((Boolean) GameDriver.get("GameCanvas", "running"));
    }
}
