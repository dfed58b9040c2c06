/*
 * Covers starting a new game. FIRE on the menu reaches state 11, a choice in panel 1 sets
 * characterIndex, and the right soft key loads the level into state 3, with the player in actors
 * slot 2 and focused. The second test first makes sure a save exists, then checks that new game
 * shows a type 2 message. Its box height follows the wrapped text, one answer keeps the save, and
 * the other clears it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameLoadsTheLevelWithTheChosenFighter() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(11);
        GameDriver.panelOpen(1);
        // RIGHT then FIRE in panel 1 picks fighter index 1 and reaches state 16.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(16);
        assertEquals(1, GameDriver.num(GameDriver.get("GameCanvas", "characterIndex")));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(3);
        // loadProgress must read exactly 100 once state 3 has been entered.
        assertEquals(100, GameDriver.num(GameDriver.get("GameCanvas", "loadProgress")));
        Object player = GameDriver.player();
        Object[] actors = (Object[]) GameDriver.get("GameCanvas", "actors");
        assertSame(player, actors[2]);
        assertEquals(10, GameDriver.num(GameDriver.of(player, "sectionIndex")));
        assertSame(player, GameDriver.get("GameCanvas", "focusActor"));
        assertTrue(GameDriver.num(GameDriver.get("GameCanvas", "drawCount")) > 0);
        GameDriver.quitToMenu();
    }

    @Test
    public void newGameOverASaveAsksBeforeClearingIt() throws Exception {
        GameDriver.toMainMenu();
        // If there is no save, the test makes one by playing a new game and quitting.
        if (!(Boolean) GameDriver.get("SaveManager", "saved")) {
            GameDriver.newGame();
            GameDriver.quitToMenu();
        }
        assertTrue((Boolean) GameDriver.get("SaveManager", "saved"));
        // the cursor starts on continue; new game is one up
        GameDriver.press(GameDriver.UP);
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.get("GameCanvas", "scrollDirection")) == 0, 3000);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameDriver.num(GameDriver.get("GameCanvas", "messageType")));
        // the box holds the wrapped message and the answer line
        Object message = GameDriver.get("GameCanvas", "messageText");
        int width = GameDriver.num(Class.forName("Text", true, GameDriver.canvas().getClass().getClassLoader())
                .getMethod("measureText", String.class).invoke(null, message));
        // The expected height is lines of wrapped text plus four, times lineHeight; a message
        // measuring 500 gives 500 / 240 + 4 = 6 lines.
        assertEquals((width / 240 + 4) * GameDriver.num(GameDriver.get("Text", "lineHeight")),
                GameDriver.at(GameDriver.get("GameCanvas", "messageRect"), 3));
        // Answering with the right soft key returns to state 1 and keeps the save. After a second
        // FIRE, the left soft key goes on to state 11 and clears it.
        GameDriver.answer(GameDriver.SOFT_RIGHT);
        assertEquals(1, GameDriver.state());
        assertTrue((Boolean) GameDriver.get("SaveManager", "saved"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.answer(GameDriver.SOFT_LEFT);
        GameDriver.waitState(11);
        assertFalse((Boolean) GameDriver.get("SaveManager", "saved"));
    }
}
