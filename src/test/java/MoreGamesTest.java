/*
 * Moves the cursor with two DOWN presses, waiting out the scroll after each, and checks that it
 * rests on item 2. FIRE there must then make running false within 3000 ms and leave
 * GameDriver.state() at -1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void moreGamesClosesTheMenuAndEndsTheGame() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.get("GameCanvas", "scrollDirection")) == 0, 3000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.get("GameCanvas", "scrollDirection")) == 0, 3000);
        assertEquals(2, GameDriver.num(GameDriver.get("GameCanvas", "selectedMenu")));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> !(Boolean) GameDriver.get("GameCanvas", "running"), 3000);
        assertEquals(-1, GameDriver.state());
    }
}
