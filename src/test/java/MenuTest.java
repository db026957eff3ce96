import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void optionsHelpAboutResetAndCheatKeys() throws Exception {
        Game.start();
        Game.toMainMenu(true);
        // The keys 0, # and * in turn on the main menu turn the cheat mode on (the first key
        // pressed there only starts the sequence).
        Game.press(48, 48, 35, 42);
        assertTrue((Boolean) Game.get(MainCanvas.class, "keysLocked"));

        Game.press(Game.DOWN, Game.FIRE);
        assertTrue("options panel", (Boolean) Game.get(MainCanvas.class, "active"));
        Game.press(Game.FIRE);
        assertFalse("sound toggled off", GloftNYLF.isAltMode);
        Game.press(Game.FIRE);
        assertTrue(GloftNYLF.isAltMode);

        // Help: three pages that wrap, back to the panel.
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(15, MainCanvas.screenState);
        Game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(2, MainCanvas.subState);
        Game.press(Game.RIGHT);
        assertEquals(0, MainCanvas.subState);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(6, MainCanvas.screenState);

        // About: two pages.
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(14, MainCanvas.screenState);
        Game.press(Game.RIGHT);
        assertEquals(1, ((Integer) Game.get(MainCanvas.class, "helpPage")).intValue());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(6, MainCanvas.screenState);

        // Reset progress asks first and blanks the saved game, back on the panel.
        MainCanvas.levelData = new byte[2375];
        MainCanvas.levelData[0] = 1;
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(17, MainCanvas.screenState);
        Game.press(Game.UP, Game.SOFT_LEFT);
        Game.frames(3);
        assertEquals(6, MainCanvas.screenState);
        assertEquals(0, MainCanvas.levelData[0]);
        assertTrue((Boolean) Game.get(MainCanvas.class, "active"));
    }
}
