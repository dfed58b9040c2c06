/*
 * Checks main menu browsing and its sub-screens by pressing keys through GameDriver and reading
 * GameCanvas values. Before each test, the menu is reopened and the test waits up to 3000 ms for
 * menuState to reach -1. move presses one key and then waits until scrollDirection is 0 again, so
 * the next press never lands mid-scroll. select repeats DOWN through move until selectedMenu
 * equals the wanted item, relying on the cursor wrapping to reach it from anywhere.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {

    @Before
    public void menu() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.get("GameCanvas", "menuState")) == -1, 3000);
    }

    private static int selected() throws Exception {
        return GameDriver.num(GameDriver.get("GameCanvas", "selectedMenu"));
    }

    private static void move(int key) throws Exception {
        GameDriver.press(key);
        // Without this wait, select could read selectedMenu while the item animation is still
        // running and press again too early.
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.get("GameCanvas", "scrollDirection")) == 0, 3000);
    }

    private static void select(int item) throws Exception {
        while (selected() != item) {
            move(GameDriver.DOWN);
        }
    }

    @Test
    public void browsingSkipsEmptyItemsAndWraps() throws Exception {
        select(0);
        // UP from item 0 wraps round to 8, the last index used.
        move(GameDriver.UP);
        assertEquals(8, selected());
        move(GameDriver.DOWN);
        assertEquals(0, selected());
        // Three DOWN presses take the cursor from 0 to 6, so some indices between 1 and 5 are
        // passed over.
        move(GameDriver.DOWN);
        move(GameDriver.DOWN);
        move(GameDriver.DOWN);
        assertEquals(6, selected());
        // LEFT from 6 lands on 2, so the horizontal keys also move the cursor.
        move(GameDriver.LEFT);
        assertEquals(2, selected());
    }

    @Test
    public void helpTurnsPagesAndReturns() throws Exception {
        select(6);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameDriver.num(GameDriver.get("GameCanvas", "menuState")));
        // The help pages are read from MathUtil, and the paging checks below need more than one
        // page.
        Object[] pages = (Object[]) GameDriver.get("MathUtil", "pages");
        assertTrue(pages.length > 1);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.num(GameDriver.get("MathUtil", "pageIndex")));
        // Two LEFT presses from page 1 end on 0, which shows that paging left stops at the first
        // page instead of wrapping to the last.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.num(GameDriver.get("MathUtil", "pageIndex")));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(-1, GameDriver.num(GameDriver.get("GameCanvas", "menuState")));
    }

    @Test
    public void aboutShowsItsBoxAndReturns() throws Exception {
        select(7);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(7, GameDriver.num(GameDriver.get("GameCanvas", "menuState")));
        // Element 2 of dialogRect is pinned at 180 while the about screen is shown.
        assertEquals(180, GameDriver.at(GameDriver.get("GameCanvas", "dialogRect"), 2));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(-1, GameDriver.num(GameDriver.get("GameCanvas", "menuState")));
    }

    @Test
    public void exitScreenGoesBack() throws Exception {
        select(8);
        GameDriver.press(GameDriver.FIRE);
        // FIRE on item 8 leads to state 22, and the right soft key there returns to state 1 with
        // running still true.
        GameDriver.waitState(22);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(1);
        assertTrue((Boolean) GameDriver.get("GameCanvas", "running"));
    }

    @Test
    public void continueWithoutSaveShowsMessage() throws Exception {
        select(1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, GameDriver.num(GameDriver.get("GameCanvas", "messageType")));
        // The text on show must equal the messages entry at index 2.
        assertEquals(GameDriver.get("GameCanvas", "messageText"), ((Object[]) GameDriver.get("GameCanvas", "messages"))[2]);
        // UP closes the message, which resets messageType to -1 and leaves the game state at 1.
        GameDriver.press(GameDriver.UP);
        assertEquals(-1, GameDriver.num(GameDriver.get("GameCanvas", "messageType")));
        assertEquals(1, GameDriver.state());
    }
}
