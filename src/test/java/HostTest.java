import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostTest {
    @Test
    public void hostPauseAndResumeThenSaveAndExit() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        Game.newGame();
        Game.closeIntro();
        // Past the first story step, where the game skips saves.
        GameState.storyFlags[0] = 1;
        GameState.storyFlags[1] = 0;

        // The host pauses the MIDlet: the canvas stops painting until it is resumed.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Game.frames(0);
        assertTrue((Boolean) Game.get(MainCanvas.class, "paused"));
        long frames = Game.frameCount();
        Thread.sleep(600);
        assertEquals(frames, Game.frameCount());
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Game.frames(3);
        assertFalse((Boolean) Game.get(MainCanvas.class, "paused"));
        assertEquals(8, MainCanvas.screenState);
        assertEquals("play comes back in its pause menu", 32, Game.commandCode());

        // Save and exit, from the pause menu: the game is saved, the loop ends once.
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(74, Game.commandCode());
        Game.press(Game.UP, Game.SOFT_LEFT);
        for (int i = 0; i < 50 && MainCanvas.screenState >= 0; i++) {
            Thread.sleep(150);
        }
        assertEquals(-1, MainCanvas.screenState);
        assertEquals(1, MainCanvas.levelData[0]);
    }
}
