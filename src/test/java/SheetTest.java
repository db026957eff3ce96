import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SheetTest {
    @Test
    public void sheetFromPackAnimatesAsItsDataSays() throws Exception {
        Game.start();
        // The UI sheet of pack /9, read through the pack reader (its entries are LZMA-packed) and
        // MainCanvas.loadLabel, with its images built.
        Label[] labels = new Label[1];
        GloftNYLF.openPack("/9");
        MainCanvas.loadLabel(1, labels, 0, true, true, 1, true);
        GloftNYLF.releaseResources();
        Label sheet = labels[0];
        assertEquals(70, sheet.animLengths.length);
        assertNotNull(sheet.images[0][0][0]);

        // Animation 2 has two frames of 3 ticks: the sprite finishes on the last tick of the
        // second frame, then starts again.
        Enemy sprite = new Enemy(sheet, 10, 20, null);
        assertEquals(10 << 8, sprite.x);
        sprite.setAnim(2);
        assertEquals(6, sprite.frameFor(2));
        for (int tick = 0; tick < 3; tick++) {
            assertEquals(0, sprite.frame);
            sprite.update();
        }
        assertEquals(1, sprite.frame);
        sprite.update();
        sprite.update();
        assertTrue(sprite.isFinished());
        sprite.update();
        assertEquals(0, sprite.frame);
        assertFalse(sprite.isFinished());

        // A marker of the creation frame: the 41st marker of animation 19 on sheet /9 entry 4.
        GloftNYLF.openPack("/9");
        MainCanvas.loadLabel(4, labels, 0, true, true, 1, true);
        GloftNYLF.releaseResources();
        Enemy frame = new Enemy(labels[0], 64, 64, null);
        frame.setAnim(19);
        int[] anchor = frame.getAnchor(40);
        assertEquals(84, anchor[0]);
        assertEquals(14, anchor[1]);
    }
}
