/*
 * Drives the game through GameDriver to check two kinds of pause. In the first test, the right
 * soft key during play reaches state 11, and cameraY stays still while panel 0 is open. FIRE then
 * returns to state 3, where the camera moves again. In the second test, calling hideNotify sets
 * paused and freezes stateTimer until the right soft key clears it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {

    @Test
    public void inGameMenuPausesPlayAndReturnsToIt() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(11);
        int camera = GameDriver.num(GameDriver.get("GameCanvas", "cameraY"));
        GameDriver.panelOpen(0);
        // An unchanged cameraY across panelOpen shows that scrolling is held while the panel is
        // up.
        assertEquals(camera, GameDriver.num(GameDriver.get("GameCanvas", "cameraY")));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(3);
        GameDriver.frames(5);
        // Five frames after state 3 returns, cameraY must be smaller than before, so the view is
        // moving again towards lower y.
        assertTrue(GameDriver.num(GameDriver.get("GameCanvas", "cameraY")) < camera);
        GameDriver.quitToMenu();
    }

    @Test
    public void hiddenGamePausesUntilTheSoftKey() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        // hideNotify is looked up by name on the canvas's own class and invoked with no arguments.
        GameDriver.canvas().getClass().getMethod("hideNotify").invoke(GameDriver.canvas());
        assertTrue((Boolean) GameDriver.get("GameCanvas", "paused"));
        int timer = GameDriver.num(GameDriver.get("GameCanvas", "stateTimer"));
        GameDriver.frames(5);
        // If stateTimer has not changed after five frames, the update loop is not advancing it
        // while paused.
        assertEquals(timer, GameDriver.num(GameDriver.get("GameCanvas", "stateTimer")));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse((Boolean) GameDriver.get("GameCanvas", "paused"));
        assertEquals(3, GameDriver.state());
    }
}
