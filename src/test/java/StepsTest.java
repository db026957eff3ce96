import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StepsTest {
    @Test
    public void placesGiftsAndTheNewDay() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        Game.newGame();
        Game.closeIntro();
        GameState.storyFlags[0] = 5;
        GameState.storyFlags[1] = 0;

        // A place with nothing to use: the player's animation plays out at step 85.
        Game.placePlayer(1, 1);
        Game.press(Game.FIRE);
        Game.waitStep(0);

        // The diary is a save point: its question at step 35 saves the game.
        Game.placePlayer(1, 3);
        Game.press(Game.FIRE);
        assertEquals(35, Game.commandCode());
        // This question starts on its first answer.
        Game.press(Game.SOFT_LEFT);
        Game.waitStep(32);
        assertEquals(1, MainCanvas.levelData[0]);
        Game.press(Game.FIRE);
        Game.waitStep(0);

        // The gift menu (step 16) lists only the gifts the player can pay for.
        Game.player().stats[24] = 20;
        Game.placePlayer(3, 3);
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(16, Game.commandCode());
        assertEquals(48, MainCanvas.menuIds[1]);
        assertEquals(2, ((int[]) Game.get(MainCanvas.class, "menuIndices"))[1]);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitStep(13);
        Game.press(Game.FIRE);
        Game.waitStep(7);
        assertEquals("the chocolate's price", 5, Game.player().stats[24]);
        Game.press(Game.FIRE);
        Game.waitStep(4);
        Game.press(Game.SOFT_RIGHT);
        Game.waitStep(0);

        // Sleeping takes the clock on 240 minutes, then a new day builds the location again
        // (steps 18, 20 and 87) with the player at home.
        long clock = GameState.clock;
        Game.placePlayer(6, 3);
        Game.press(Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitStep(7);
        assertEquals(GameState.clockLimit, GameState.clock);
        assertTrue(GameState.clock - clock >= 240000 && GameState.clock - clock < 245000);
        Game.press(Game.FIRE);
        Game.waitStep(18);
        Game.waitStep(87);
        Game.waitStep(0);
        assertEquals(2 << 8 | 128, Game.player().position[0]);
    }
}
