/*
 * Starts a new game before each test, keeps the player object in a field, and checks movement
 * limits, the follower, shots, hits, the special, levelling and death. It does this by reading and
 * writing the player's values through GameDriver. stat and setStat work on the player's stats
 * short array. Index 0 falls on hits and is healed up to index 1, and index 5 drops by one per
 * special. Each test that keeps playing ends with quitToMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    /**
     * Set afresh by play() before every test.
     */
    private Object player;

    @Before
    public void play() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        player = GameDriver.player();
    }

    private int stat(int i) throws Exception {
        return GameDriver.at(GameDriver.of(player, "stats"), i);
    }

    private void setStat(int i, int value) throws Exception {
        // Array.setShort stores into the array object that GameDriver.of returns, after casting
        // the value to short, so values outside the short range wrap.
        Array.setShort(GameDriver.of(player, "stats"), i, (short) value);
    }

    @Test
    public void playerMovesAndStaysInView() throws Exception {
        // after the entry sequence
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.of(player, "state")) == 3, 3000);
        // After LEFT is held for 50 frames, the player must sit at the left limit, 15 to the right
        // of viewRect element 0.
        GameDriver.down(GameDriver.LEFT);
        GameDriver.frames(50);
        GameDriver.up(GameDriver.LEFT);
        Object view = GameDriver.get("GameCanvas", "viewRect");
        assertEquals(GameDriver.at(view, 0) + 15, GameDriver.num(GameDriver.of(player, "posX")));
        // While DOWN is held, posY should settle 25 above viewRect element 3. The 3-pixel
        // tolerance allows for the scroll in the frame being read.
        GameDriver.down(GameDriver.DOWN);
        GameDriver.frames(50);
        // held at the bottom border, give or take the frame's scroll
        int below = GameDriver.num(GameDriver.of(player, "posY")) - (GameDriver.at(view, 3) - 25);
        GameDriver.up(GameDriver.DOWN);
        assertTrue(Math.abs(below) <= 3);
        GameDriver.quitToMenu();
    }

    @Test
    public void followerComesToRestOnThePlayer() throws Exception {
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.of(player, "state")) == 3, 3000);
        Object follower = GameDriver.of(player, "follower");
        // Waits until the follower's posX equals the player's, then checks that it stays equal
        // over ten single frames.
        GameDriver.waitFor(() -> GameDriver.of(follower, "posX").equals(GameDriver.of(player, "posX")), 3000);
        for (int i = 0; i < 10; i++) {
            GameDriver.frames(1);
            assertEquals(GameDriver.of(player, "posX"), GameDriver.of(follower, "posX"));
        }
        GameDriver.quitToMenu();
    }

    @Test
    public void playerShotKillsAnEnemyForExperienceAndScore() throws Exception {
        // a shot that hits plays its hit sequence before it goes
        Object[] effects = (Object[]) GameDriver.get("GameCanvas", "effects");
        // Scans every non-null effect slot for a shot in state 2 whose first two timer bytes, ORed
        // together, are non-zero.
        GameDriver.waitFor(() -> {
            for (Object shot : effects) {
                byte[] timers = shot == null ? null : (byte[]) GameDriver.of(shot, "timers");
                if (timers != null && GameDriver.num(GameDriver.of(shot, "state")) == 2 && (timers[0] | timers[1]) != 0) {
                    return true;
                }
            }
            return false;
        }, 5000);
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.get("GameCanvas", "killCount")) == 1, 5000);
        // After the first kill, progress and score must hold the same positive value.
        int gained = GameDriver.num(GameDriver.of(player, "progress"));
        assertTrue(gained > 0);
        assertEquals(gained, GameDriver.num(GameDriver.of(player, "score")));
        GameDriver.quitToMenu();
    }

    @Test
    public void enemyHitCostsHpAndStartsInvulnerability() throws Exception {
        GameDriver.waitFor(() -> stat(0) < 100, 10000);
        assertTrue(GameDriver.num(GameDriver.of(player, "invulnTime")) > 0);
        int hp = stat(0);
        // hits while invulnerable are dropped
        player.getClass().getMethod("changeHealth", int.class).invoke(player, -40);
        assertEquals(hp, stat(0));
        GameDriver.quitToMenu();
    }

    @Test
    public void specialClearsEnemyShotsAndSpendsOne() throws Exception {
        Object[] effects = (Object[]) GameDriver.get("GameCanvas", "effects");
        GameDriver.waitFor(() -> {
            // Waits until any of the first 70 effect slots is filled. Right after FIRE, all 70 of
            // those slots must be null.
            for (int i = 0; i < 70; i++) {
                if (effects[i] != null) {
                    return true;
                }
            }
            return false;
        }, 10000);
        int specials = stat(5);
        GameDriver.press(GameDriver.FIRE);
        // FIRE puts the player into state 4 at once, and stat 5 is one lower once the player is
        // back in state 3.
        assertEquals(4, GameDriver.num(GameDriver.of(player, "state")));
        for (int i = 0; i < 70; i++) {
            assertNull(effects[i]);
        }
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.of(player, "state")) == 3, 5000);
        assertEquals(specials - 1, stat(5));
        GameDriver.quitToMenu();
    }

    @Test
    public void experiencePastTwoHundredGivesALevelThatKeyZeroSpendsOnHealing() throws Exception {
        // Progress starts at 150, so one kill's gain takes it past 200. The level then becomes 1
        // and progress keeps the rest: a score of 60 leaves 150 + 60 - 200 = 10.
        GameDriver.put(player, "progress", (short) 150);
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.get("GameCanvas", "killCount")) == 1, 5000);
        // the kill gave as much experience as score
        assertEquals(1, GameDriver.num(GameDriver.of(player, "level")));
        assertEquals(150 + GameDriver.num(GameDriver.of(player, "score")) - 200, GameDriver.num(GameDriver.of(player, "progress")));
        // Setting health to 50, below the maximum, lets the ZERO press show healing up to stat 1
        // while the level drops back to 0.
        setStat(0, 50);
        GameDriver.press(GameDriver.ZERO);
        assertEquals(stat(1), stat(0));
        assertEquals(0, GameDriver.num(GameDriver.of(player, "level")));
        GameDriver.quitToMenu();
    }

    @Test
    public void deathLeavesTheLevelForTheMainMenu() throws Exception {
        // With health at 1, the next hit brings it to 0. Player state 1 follows, and after that
        // the game state returns to 1.
        setStat(0, 1);
        GameDriver.waitFor(() -> GameDriver.num(GameDriver.of(player, "state")) == 1, 10000);
        assertEquals(0, stat(0));
        GameDriver.waitState(1);
    }
}
