package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Emulator.*;
import static unnamed.ScriptObject.vars;

import org.junit.Test;

/** Level scripts (bank 1) run over the level that Emulator.level loads. */
public class WorldTest {
    @Test
    public void mapShowsBehindSpritesThatMoveAndAnimate() throws Exception {
        vars[1] = -1;
        level("bg", "tl", new int[] {
                0x1F, 65, 0, 0,        // camera on tile (0, 0): view at (0, 0)
                0x05, 3, 0, 3, 0,      // centre of tile (3, 3): (56, 56)
                0x1F, 135, 4, 1, 1, 1, 1, 0x02, // draw sprite 4 as a one-frame animation; yield
                0x1F, 81, 0x1F, 17, 1, // var1 = drawn on screen
                0x06, 64, 0,           // move 16 pixels right
                0x13, 4, 2, 1, 2, 1,   // 25: animate sprites 4, 5: two ticks a frame; yield
                0x1F, 71, 4, 2, 1, 0,  // result = the coming frame
                0x1F, 17, 0,
                0x0A, 25, 0}, 2);
        int[] screen = screen();
        assertEquals(YELLOW, pixel(screen, 50, 45)); // sprite 4 at (56 - 8, 56 - 16)
        assertEquals(RED, pixel(screen, 20, 20));    // tile 1 at (1, 1)
        assertEquals(GREY, pixel(screen, 100, 45));  // the background
        tick(1);
        screen = screen();
        assertEquals(YELLOW, pixel(screen, 66, 45));
        assertEquals(GREY, pixel(screen, 50, 45));
        assertEquals(1, vars[1]);
        tick(1);
        assertEquals(1, vars[0]);
        tick(1);
        assertEquals(0, vars[0]);
        assertEquals(CYAN, pixel(screen(), 66, 45));
    }

    @Test
    public void sevenModesPlaceOnTheirOwnGrid() throws Exception {
        int[] x = new int[7], y = new int[7];
        Emulator.run(new int[] {
                0x18, 0, 0,
                0x0D, 0x3F, 19, 0,     // label; mode = var0
                0x1F, 104, 88, 110, 0, // put at (88, 110) from the top left
                0x1F, 11, 1, 0x1F, 12, 2, 0x1F, 25, 3, 0x1F, 26, 4,
                0x02, 0x04, 0, 0x0E}, 1);
        assertEquals(5, vars[3]);
        assertEquals(6, vars[4]);
        for (int m = 0; m < 7; m++) {
            x[m] = vars[1];
            y[m] = vars[2];
            tick(1);
        }
        assertArrayEquals(new int[] {352, 256, 512, 482, 32, 32, 32}, x);
        assertArrayEquals(new int[] {440, 256, 512, 480, 472, 32, -408}, y);

        Emulator.run(new int[] {
                0x1F, 89, 0x7C, 2, 0xA0, 3, // at (636, 928) in 1/64 tile: (159, 232)
                0x1F, 11, 1, 0x1F, 12, 2,
                0x1F, 58, 0x1F, 11, 3, 0x00}, 1); // to the middle of the tile: x 152
        assertEquals(636, vars[1]);
        assertEquals(928, vars[2]);
        assertEquals(608, vars[3]);
    }

    @Test
    public void objectsOutOfViewAreCulledByCullRangeOrBox() throws Exception {
        level("bg", "tl", new int[] {
                0x1F, 1, 19, 0, 0x1F, 1, 31, 0, 0x1F, 1, 46, 0, 0x1F, 1, 61, 0,
                0x0D, 0x02, 0x0E,
                0x05, 12, 0, 2, 0, 0x03, 4, 0x0D, 0x04, 1, 0x02, 0x0E,                      // 19: x 200, cull range 0
                0x05, 12, 0, 2, 0, 0x1F, 18, 2, 0x03, 4, 0x0D, 0x04, 2, 0x02, 0x0E,         // 31: cull range 2 tiles
                0x05, 25, 0, 2, 0, 0x1F, 18, -1, 0x03, 4, 0x0D, 0x04, 3, 0x02, 0x0E,        // 46: x 408, never
                0x05, 25, 0, 2, 0, 0x1F, 18, -2, 0x1F, 80, 0, 1, 0, 1, 0x03, 4,             // 61: box in view
                0x0D, 0x04, 4, 0x02, 0x0E}, 1);
        for (int i = 1; i <= 4; i++)
            vars[i] = 0;
        tick(3);
        assertArrayEquals(new int[] {1, 3, 3, 3}, new int[] {vars[1], vars[2], vars[3], vars[4]});
    }

    @Test
    public void depthOrdersTheDrawList() throws Exception {
        level("bg", "tl", new int[] {
                0x1F, 6, 1, 17, 0,     // spawn object 1 at depth 1
                0x1F, 1, 20, 0,        // spawn object 2 at depth 0
                0x02, 0x02, 0x1F, 79, 1, // two ticks later: one more sort pass
                0x0D, 0x02, 0x0E,
                0x0D, 0x02, 0x0E,      // 17: object 1
                0x02, 0x05, 0, 0, 70, 0, 0x0D, 0x02, 0x0E}, 2); // 20: object 2 goes down to y 1128
        assertEquals(1, ScriptObject.objectOrder[2]);
        tick(1);
        assertEquals(1, ScriptObject.objectOrder[2]);
        tick(1);
        assertEquals(2, ScriptObject.objectOrder[2]);
    }

    @Test
    public void spawnedObjectsKnowTheirOwnerAndEffectsStay() throws Exception {
        level("bg", "tl", new int[] {
                0x1F, 65, 0, 0,
                0x05, 3, 0, 3, 0,      // (56, 56)
                0x1F, 1, 26, 0,        // spawn object 1
                0x1F, 32, 0,           // var0 = other
                0x1F, 139, 6, 0,       // leave sprite 6 here
                0x06, 0, 64,           // and go 16 pixels down
                0x0D, 0x02, 0x0E,
                0x05, 3, 0, 4, 0,      // 26: object 1 at (56, 72)
                0x1F, 145, 1,          // var1 = owner
                0x1F, 97, 2,           // var2 = own index
                0x1F, 68, 5, 0x1F, 17, 3, // var3 = overlaps the owner with sprite 5; owner becomes other
                0x1F, 95, 4, 0x1F, 96, 5, // other's position in 1/64 tile
                0x18, 6, 9, 0x1F, 76, 6, 0x1F, 145, 7, // owner = var6 = 9
                0x18, 8, 1, 0x1F, 33, 8, 0x1F, 32, 9,  // other = var8 = 1
                0x0D, 0x02, 0x0E}, 2);
        assertArrayEquals(new int[] {1, 0, 1, 1, 224, 288, 9, 1},
                new int[] {vars[0], vars[1], vars[2], vars[3], vars[4], vars[5], vars[7], vars[9]});
        assertEquals(1, ScriptObject.effectCount);
        assertEquals(0xFFFF00FF, pixel(screen(), 50, 45));
    }

    @Test
    public void tilesBlockProbesMovesAndSight() throws Exception {
        level("bg", "tl", new int[] {
                0x1F, 65, 0, 0,
                0x05, 2, 0, 2, 0, 0x1F, 85, 3, // draw tile 3 under the object
                0x05, 8, 0, 14, 0,     // (136, 232), next to the wall's column 10
                0x07, 32, 0, -1, 5, 0x1F, 17, 0,  // var0 = collision 8 pixels right
                0x07, 96, 0, -1, 5, 0x1F, 17, 1,  // var1 = collision 24 pixels right
                0x03, 4,
                0x0C, 4, 32, 0x0C, 4, 32, 0x1F, 17, 2, 0x1F, 11, 3, // walk 8 pixels twice: the wall stops the second
                0x1F, 93, 4, 5,        // map size
                0x1F, 7, 0x1F, 12, 6,  // onto the tile's bottom row: y 239
                0x1F, 9, 0, 0x1F, 17, 7, // blocked below
                0x1F, 94, 8, 14, 2,    // collision of (8, 14) = 2, a slope
                0x05, 8, 0, 14, 0, 0x1F, 100, 0, 0x1F, 12, 8, // onto the slope: y 228
                0x0D, 0x02, 0x0E}, 2);
        assertArrayEquals(new int[] {0, 64, 64, 576, 30, 20, 956, 1, 912},
                new int[] {vars[0], vars[1], vars[2], vars[3], vars[4], vars[5], vars[6], vars[7], vars[8]});
        assertEquals(BLUE, pixel(screen(), 40, 40));

        level("bg", "tl", new int[] {
                0x1F, 89, 0x7C, 2, 0xA0, 3, // (159, 232)
                0x1F, 1, 50, 0, 0x1F, 1, 63, 0, 0x02, // spawn 1 beyond the wall and 2 before it
                0x1F, 98, 0, -32, 1, 127, 0x1F, 17, 0,  // var0 = nearest to the right
                0x1F, 98, 0, -32, -1, 127, 0x1F, 17, 1, // var1 = nearest to the left
                0x1F, 99, 1, 2, 0x1F, 17, 2, // var2 = sight to 1
                0x1F, 99, 2, 1, 0x1F, 17, 3, // var3 = sight to 2
                0x0D, 0x02, 0x0E,
                0x05, 11, 0, 14, 0, 0x18, 60, 7, 0x03, 4, 0x0D, 0x02, 0x0E, // 50 (x 184)
                0x05, 8, 0, 14, 0, 0x18, 60, 7, 0x03, 4, 0x0D, 0x02, 0x0E}, 3); // 63 (x 136)
        assertArrayEquals(new int[] {-1, 2, -1, 2}, new int[] {vars[0], vars[1], vars[2], vars[3]});
    }

    @Test
    public void cameraFollowsSmoothlyOrSnapsInsideTheMap() throws Exception {
        level("bg", "tl", new int[] {
                0x1F, 13, 0, 0x1F, 65, 0, 0,
                0x05, 20, 0, 10, 0, 0x02, // (328, 168)
                0x1F, 82, 0x02,        // follow: a quarter of the way a tick
                0x1F, 13, 1, 0x05, 29, 0, 19, 0, 0x1F, 82, // snap to the far corner
                0x1F, 51, 0, 1, 0x1F, 50, 2, 3,
                0x0D, 0x02, 0x0E}, 3);
        assertEquals(60, GameBase.viewX);
        assertEquals(6, GameBase.viewY);
        tick(1);
        assertEquals(304, GameBase.viewX);
        assertEquals(100, GameBase.viewY);
        assertArrayEquals(new int[] {18, 31, 5, 21}, new int[] {vars[0], vars[1], vars[2], vars[3]});
    }

    @Test
    public void imagesAndRectangles() throws Exception {
        level("bg", "tl", new int[] {
                0x1F, 65, 0, 0,
                0x1F, 148, 2, 0x1F, 154, 1, 0x1F, 150, 'i', 'm', 'g', '.', 'p', 'n', 'g', 0,
                0x05, 3, 0, 3, 0, 0x1F, 153, // a 32 x 16 image centred on (56, 56)
                0x05, 3, 0, 6, 0, 0x1F, 22, 0, 10, 6, 0xE0, 0, // a red 10 x 6 box at (56, 104)
                0x02, 0x1F, 149, 0x0D, 0x02, 0x0E}, 2);
        int[] screen = screen();
        assertEquals(CYAN, pixel(screen, 42, 50));
        assertEquals(RED, pixel(screen, 60, 106));
        assertEquals(GREY, pixel(screen, 60, 112));
        tick(1);
        assertNull(ScriptObject.images);
    }
}
