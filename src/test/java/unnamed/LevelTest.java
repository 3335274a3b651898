/*
 * Loads a level through Emulator.level and checks what GameBase, TextTable, ScriptObject and
 * Dialogue hold afterwards. A second load with the same names must keep every loaded object, and
 * "*" names leave out the background and the tiles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;
import static unnamed.ScriptObject.vars;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelTest {
    private static final int[] IDLE = {0x0D, 0x02, 0x0E};

    @Test
    public void levelLoadsAndSameNamesReloadNothing() throws Exception {
        level("bg", "tl", new int[] {0x1F, 2, 1}, 1); // bank 1 loads the same level again
        Image tiles = GameBase.tileImage;
        Image background = GameBase.backgroundImage;
        byte[] collision = GameBase.collisionMap;
        String[] texts = TextTable.texts;
        byte[] code = ScriptObject.code;
        assertEquals(30, GameBase.mapWidth);
        assertEquals(600, GameBase.mapSize);
        // Index 10 + 12 * 30 is column 10, row 12 of the row-major collision map, which is 30 wide
        // and 600 / 30 = 20 rows high.
        assertEquals(64, collision[10 + 12 * 30]);
        assertEquals(4, GameBase.tileColumns);
        assertEquals(1, GameBase.backgroundFrames);
        assertEquals("Gr\u00fc\u00dfe|", texts[1]);
        assertEquals(3, code.length);
        // tiles above sprites: 64 x 32, sprite 4 is the first cell of the second row
        assertEquals(32, GameBase.spriteImage.getHeight());
        assertEquals(4, GameBase.spriteColumns);
        int[] rgb = new int[1];
        // Reads the one pixel at (0, 16), the top-left of sprite 4, into rgb[0].
        GameBase.spriteImage.getRGB(rgb, 0, 1, 0, 16, 1, 1);
        assertEquals(YELLOW, rgb[0]);
        assertEquals(GameBase.viewWidth, Dialogue.box.getWidth());

        tick(1);
        // assertSame, not assertEquals, shows that the reload done in this tick built no new code,
        // images, map or texts.
        assertSame(code, ScriptObject.code);
        assertSame(tiles, GameBase.tileImage);
        assertSame(background, GameBase.backgroundImage);
        assertSame(collision, GameBase.collisionMap);
        assertSame(texts, TextTable.texts);
    }

    @Test
    public void starNamesMeanNone() throws Exception {
        level("*", "*", IDLE, 1);
        assertEquals(0, GameBase.backgroundFrames);
        assertEquals(16, GameBase.spriteImage.getHeight());  // sprites alone, no tiles above
        assertEquals(30, GameBase.mapWidth);                 // map "*" is the level's map
    }
}
