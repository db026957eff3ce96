import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void createWalkTalkBuyAndAct() throws Exception {
        Game.start();
        Game.toMainMenu(false);
        Game.press(Game.FIRE);
        Game.waitFor(11, 200);
        Game.frames(3);
        // Character creation: right on the first row changes the frame set, down then right on the
        // third option row changes a look.
        int frameSet = Game.player().stats[0];
        Game.press(Game.RIGHT);
        assertNotEquals(frameSet, Game.player().stats[0]);
        int look = Game.player().stats[4];
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.RIGHT);
        assertEquals(5, MainCanvas.subState);
        assertNotEquals(look, Game.player().stats[4]);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor(8, 50);
        Game.waitUntilPlay();
        assertEquals("a new game starts in location 1", 1, MainCanvas.currentLocation);
        Game.closeIntro();

        // Walking right moves the player along the map's x axis; the wall stops it.
        int x = Game.player().position[0];
        Game.hold(Game.RIGHT, 3);
        assertTrue(Game.player().position[0] > x);
        Game.hold(Game.RIGHT, 60);
        assertTrue("the wall at column 7 blocks", Game.player().position[0] >> 8 < 7);

        // Talking to the first character runs the story: the intro state goes, then step 1.
        Game.placePlayer(3, 3);
        assertEquals(GameState.slotIndex(Actor.slotIntro), (int) Game.between(() -> GameState.selectedSlot));
        Game.press(Game.FIRE);
        assertEquals(0, GameState.storyFlags[1]);
        Game.closeMessages();
        Game.press(Game.FIRE);
        assertEquals(1, GameState.storyFlags[0]);
        Game.closeMessages();

        // From then on the script keeps the first character at its point: moved a tile away, it
        // is put back, and the tile it left no longer blocks a walk.
        Actor friend = Game.character(Actor.slotIntro);
        int[] point = {friend.position[0], friend.position[1]};
        Game.between(() -> {
            friend.setTilePosition(point[0] + 256, point[1]);
            return null;
        });
        Game.frames(2);
        assertEquals(point[0], friend.position[0]);
        assertFalse("the tile it left is free", GameState.canMoveTo(point[0] + 256, point[1], 127));

        // The kitchen sells a drink for 3$: the menu, the price check, the item, its effects.
        Game.placePlayer(6, 1);
        Game.press(Game.FIRE);
        assertEquals(3, Game.commandCode());
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitStep(7);
        assertEquals(197, Game.player().stats[24]);
        assertEquals(10, Game.player().stats[21]);
        Game.press(Game.FIRE);
        assertEquals(0, Game.commandCode());
        assertEquals(-1, GameState.pendingRecord);

        // Without the money the same drink is refused and nothing is paid.
        Game.player().stats[24] = 2;
        Game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.frames(5);
        assertEquals(0, Game.commandCode());
        assertEquals(2, Game.player().stats[24]);

        // From story step 5 on, the action menu: Chat, then Wave, raises the character's liking.
        GameState.storyFlags[0] = 5;
        Game.placePlayer(3, 3);
        int liking = friend.stats[9];
        Game.press(Game.FIRE);
        assertEquals(4, Game.commandCode());
        Game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitStep(13);
        Game.press(Game.FIRE);
        Game.frames(3);
        assertEquals(liking + 2, friend.stats[9]);
        Game.press(Game.FIRE);
        Game.frames(3);
        assertEquals("the menu opens again for the next action", 4, Game.commandCode());
    }
}
