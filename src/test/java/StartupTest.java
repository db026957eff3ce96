/*
 * Drives one start-up from the sound prompt through the logo to the main menu and checks the rows
 * a game without a save offers. It then confirms Exit and expects screenState -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startReachesMainMenuThenExitEndsTheLoop() throws Exception {
        Game.start();
        Game.waitFor(3, 200);
        assertEquals(3, MainCanvas.screenState);
        Game.frames(3);
        Game.press(Game.UP, Game.SOFT_LEFT);
        assertTrue("the prompt's yes turns sound on", GloftNYLF.isAltMode);
        Game.waitFor(5, 50);
        assertEquals(5, MainCanvas.screenState);
        Game.press(Game.FIRE);
        Game.waitFor(6, 50);
        Game.frames(3);
        assertEquals(6, MainCanvas.screenState);
        // No save and no promotion: New game, Options and Exit.
        assertEquals(211, MainCanvas.menuIds[0]);
        assertEquals(190, MainCanvas.menuIds[1]);
        assertEquals(218, MainCanvas.menuIds[2]);
        assertEquals("New game", GloftNYLF.getText(211));

        // Two downs from New game reach Exit; screen 16 is its question, where up then the left
        // soft key answer yes.
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor(16, 20);
        assertEquals(16, MainCanvas.screenState);
        Game.press(Game.UP, Game.SOFT_LEFT);
        Game.frames(3);
        assertEquals(-1, MainCanvas.screenState);
    }
}
