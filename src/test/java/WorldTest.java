import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
    @Test
    public void phoneLocationsAndTheEnding() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        Game.newGame();
        Game.closeIntro();

        // The left soft key in play opens the phone pages; right turns the page, back returns.
        Game.press(Game.SOFT_LEFT);
        assertEquals(10, MainCanvas.screenState);
        assertEquals(24, Game.commandCode());
        Game.press(Game.RIGHT);
        assertEquals(25, Game.commandCode());
        Game.press(Game.SOFT_RIGHT);
        Game.frames(3);
        assertEquals(8, MainCanvas.screenState);
        assertEquals(0, Game.commandCode());

        // The exit leads to the places; a locked one is refused, an unlocked one is entered.
        Game.placePlayer(6, 6);
        // Play picks the target anew in each frame, so it is read between two frames.
        assertEquals(11, (int) Game.between(() -> GameState.objects[GameState.chosenSlot][0]));
        Game.press(Game.FIRE);
        Game.waitFor(9, 20);
        assertEquals(9, MainCanvas.screenState);
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals("location 4 is locked", 9, MainCanvas.screenState);
        Actor.pendingFlags[3] = 1;
        Game.press(Game.FIRE);
        Game.waitFor(8, 20);
        Game.waitUntilPlay();
        assertEquals(3, MainCanvas.currentLocation);
        assertEquals(Actor.slotMonk, GameState.cellAt(MainCanvas.actorArray[GameState.slotIndex(Actor.slotMonk)].state[13]));
        assertTrue("the monk lives here", Game.character(Actor.slotMonk).position[0] > 0);
        assertTrue("the first character does not", Game.character(Actor.slotIntro).position[0] < 0);

        // The last story steps of location 4 lead to the ending picture, then the about pages.
        GameState.storyFlags[0] = 50;
        Game.waitFor(18, 60);
        assertEquals(18, MainCanvas.screenState);
        assertEquals(57, GameState.storyFlags[0]);
        Game.frames(3);
        assertNotNull(GameState.bufferImage);
        Game.waitFor(14, 60);
        assertEquals(14, MainCanvas.screenState);
        assertEquals("the ending ends the saved game", 0, MainCanvas.levelData[0]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(6, MainCanvas.screenState);
        assertFalse(GameState.isNewGame);
    }
}
