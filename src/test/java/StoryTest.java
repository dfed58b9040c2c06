import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.Test;

public class StoryTest {

    private static void waitReady() throws Exception {
        GameDriver.waitFor(() -> (Boolean) GameDriver.get("GameCanvas", "dialogReady"), 5000);
    }

    @Test
    public void scriptsRunDialogsChoicesResultsTransitionAndGameClear() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        // two more signs for the first dialog, an icon and red, placed once its first page is cut
        short[][] signs = (short[][]) GameDriver.get("Story", "signs");
        int count = signs[0].length;
        signs[0] = Arrays.copyOf(signs[0], count + 6);
        System.arraycopy(new short[] { -1, 1, 2, -1, 2, 1 }, 0, signs[0], count, 6);
        // the trigger hands its script on: a dialog, typed out, ends back in the script
        GameDriver.waitFor(() -> GameDriver.state() == 9, 30000);
        assertEquals(0, GameDriver.num(GameDriver.get("GameCanvas", "dialogTextIndex")));
        // an icon at the cut no longer fits and ends the page there, and the red sign at the same index still applies
        int length = ((String) GameDriver.get("GameCanvas", "dialogText")).length();
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.get("GameCanvas", "dialogEnd")) < length, 10000);
        signs[0][count] = signs[0][count + 3] = (short) GameDriver.num(GameDriver.get("GameCanvas", "dialogEnd"));
        GameDriver.frames(3);
        assertEquals(0xff0000, GameDriver.num(GameDriver.get("GameCanvas", "lastColor")));
        GameDriver.waitState(13);
        assertNull(GameDriver.get("GameCanvas", "dialogSigns"));
        // the choice stores its result, and the script branches on it to the results
        waitReady();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, Array.getInt(GameDriver.get("Story", "choiceResults"), 0));
        GameDriver.waitState(4);
        Object panel = Array.get(GameDriver.get("Stages", "panels"), 9);
        GameDriver.waitFor(() -> (Boolean) GameDriver.of(panel, "visible")
                && GameDriver.num(GameDriver.get("GameCanvas", "killsShown")) == GameDriver.num(GameDriver.get("GameCanvas", "killCount"))
                && GameDriver.num(GameDriver.get("GameCanvas", "damageShown")) == GameDriver.num(GameDriver.get("GameCanvas", "damageTaken")), 5000);
        GameDriver.press(GameDriver.FIRE);
        // back in the script: the story counter, a second dialog, then the transition to level 1
        GameDriver.waitFor(() -> GameDriver.state() == 9, 5000);
        assertEquals(1, GameDriver.at(GameDriver.get("Story", "counters"), 0));
        GameDriver.waitState(12);
        GameDriver.waitState(3);
        assertEquals(1, GameDriver.num(GameDriver.get("GameCanvas", "levelIndex")));
        Object player = GameDriver.player();
        assertEquals(120, GameDriver.num(GameDriver.of(player, "posX")));
        // level 1's script ends in game clear, and a key leads to the main menu
        GameDriver.waitFor(() -> GameDriver.state() == 4, 20000);
        GameDriver.waitFor(() -> (Boolean) GameDriver.of(panel, "visible"), 5000);
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(1);
    }
}
