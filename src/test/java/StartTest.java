/*
 * Starts the game and expects state 20. After FIRE and five frames, it expects state 1 with
 * menuState -1 and item 0 selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstScreenThenMainMenu() throws Exception {
        GameDriver.start();
        assertEquals(20, GameDriver.state());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(1);
        GameDriver.frames(5);
        assertEquals(-1, GameDriver.num(GameDriver.get("GameCanvas", "menuState")));
        assertEquals(0, GameDriver.num(GameDriver.get("GameCanvas", "selectedMenu")));
    }
}
