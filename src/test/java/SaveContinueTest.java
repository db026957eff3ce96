import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveContinueTest {
    @Test
    public void pauseMenuSavesAndContinueRestoresTheGame() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        Game.newGame();
        // The player and the first character are each drawn in the looks their stats give.
        Actor friend = Game.character(Actor.slotIntro);
        String playerLooks = looks(Game.player()), friendLooks = looks(friend);
        assertNotEquals(playerLooks, friendLooks);
        Game.closeIntro();
        // Past the first story step, where the game skips saves.
        GameState.storyFlags[0] = 1;
        GameState.storyFlags[1] = 0;

        // The pause menu: resume closes it, the sound row flips its label.
        Game.openPause();
        assertEquals(32, Game.commandCode());
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(191, MainCanvas.menuIds[2]);
        Game.press(Game.UP, Game.UP);
        assertEquals(0, ((int[]) Game.get(MainCanvas.class, "menuIndices"))[0]);
        Game.press(Game.FIRE);
        assertEquals(0, Game.commandCode());

        Game.placePlayer(4, 5);
        Actor player = Game.player();
        player.stats[24] = 345;
        player.stats[21] = 33;
        GameState.clock = 540500;
        friend.stats[9] = 17;
        MainCanvas.characterName = "Kim";

        // Save and main menu: the question, the save, the start-up again.
        Game.openPause();
        assertEquals(32, Game.commandCode());
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(74, Game.commandCode());
        Game.press(Game.UP, Game.SOFT_LEFT);
        Game.waitFor(6, 100);
        Game.frames(3);
        assertEquals(210, MainCanvas.menuIds[0]);

        // What the game holds now is changed, so that only the record can bring it back.
        player.stats[24] = 1;
        player.stats[21] = 0;
        GameState.clock = 0;
        friend.stats[9] = 0;
        MainCanvas.characterName = "x";
        GameState.storyFlags[0] = 0;

        Game.press(Game.FIRE);
        Game.waitFor(8, 100);
        Game.waitUntilPlay();
        player = Game.player();
        assertEquals(1, MainCanvas.currentLocation);
        assertEquals(4 << 8 | 128, player.position[0]);
        assertEquals(5 << 8 | 128, player.position[1]);
        assertEquals(345, player.stats[24]);
        assertEquals(33, player.stats[21]);
        assertEquals(540500, GameState.clock);
        assertEquals("Kim", MainCanvas.characterName);
        assertEquals(1, GameState.storyFlags[0]);
        assertEquals(17, Game.character(Actor.slotIntro).stats[9]);
        assertEquals(playerLooks, looks(player));
        assertEquals(friendLooks, looks(Game.character(Actor.slotIntro)));
    }

    /** The top left pixel of each image the actor's sprite draws from its image slot. */
    private static String looks(Actor actor) {
        StringBuilder colours = new StringBuilder();
        int[] pixel = new int[1];
        for (javax.microedition.lcdui.Image[] image : MainCanvas.actorSprites[actor.state[5]].label.images[actor.state[15]]) {
            if (image != null && image[0] != null) {
                image[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
                colours.append(Integer.toHexString(pixel[0]));
            }
            colours.append(' ');
        }
        return colours.toString();
    }
}
