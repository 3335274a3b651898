/*
 * Checks that GameCanvas key events reach scripts through GameState's switches, timers, events and
 * key table, and that a printed line is painted at the bottom. All tests share one emulated device
 * and canvas, made once before any test.
 */
package RapidM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ScriptObject.vars;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Emulator;
import unnamed.GameState;

public class CanvasTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void device() throws Exception {
        Emulator.up();
        canvas = new GameCanvas();
    }

    /** Held ticks in var0, releases in var1, presses in var2 for switch 53 (key 5). */
    private static final int[] WATCH = {
            0x0D,                  // label
            0x0F, 53, 15, 0,       // while switch 53 is on, call 15
            0x10, 53, 18, 0,       // when timer 53 is due, call 18
            0x11, 53, 21, 0,       // when event 53 is due, call 21
            0x02, 0x0E,            // yield, back to the label
            0x04, 0, 0x15, 0x04, 1, 0x15, 0x04, 2, 0x15};

    @Test
    public void keysReachScriptsThroughSwitchesTimersAndEvents() throws Exception {
        // vars and GameState's arrays are statics that outlive each test, so the counters start
        // from zero here.
        vars[0] = vars[1] = vars[2] = 0;
        Emulator.run(WATCH, 1);
        // KEY_NUM5 is code 53, below 60, so it is used as the key index itself; the default key
        // table maps it to switch 53.
        canvas.keyPressed(Canvas.KEY_NUM5);
        Emulator.tick(3);
        canvas.keyReleased(Canvas.KEY_NUM5);
        Emulator.tick(2);
        // Expects three held ticks, one release and one press to have been counted.
        assertEquals(3, vars[0]);
        assertEquals(1, vars[1]);
        assertEquals(1, vars[2]);
    }

    @Test
    public void keyTableLastKeyAndClearedTimers() throws Exception {
        // 2 bytes for the command, 60 key table entries, then the 7 bytes of rest.
        int[] code = new int[2 + 60 + 7];
        code[0] = 0x1F;
        code[1] = 31;                          // key table: every key is switch 40 + its index / 10
        for (int i = 0; i < 60; i++)
            code[2 + i] = 40 + i / 10;
        int[] rest = {0x02, 0x1F, 91, 3, 0x1F, 35, 0x00}; // yield; var3 = last key; clear timers
        System.arraycopy(rest, 0, code, 62, rest.length);
        Emulator.run(code, 1);
        // KEY_POUND is code 35, which the table maps to switch 40 + 35 / 10 = 43.
        canvas.keyPressed(Canvas.KEY_POUND);   // key 35
        canvas.keyReleased(Canvas.KEY_POUND);
        assertEquals(1, GameState.events[43]);
        Emulator.tick(1);
        assertEquals(43, vars[3]);
        // The release stamped timers[43], and extended command 35 then cleared it back to 0.
        assertEquals(0, GameState.timers[43]);
        // keyTable is static, so the identity mapping is restored for the other tests.
        for (int i = 0; i < 60; i++)
            GameState.storeValue(i, i);
    }

    @Test
    public void printedLineStaysAlongTheBottom() throws Exception {
        Emulator.run(new int[] {0x1F, 138, 'h', 'i', 0, 0x0D, 0x02, 0x0E}, 1);
        Emulator.tick(3);
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[canvas.getWidth() * 10];
        // Reads the bottom 10 rows, where the black band and its text lie.
        image.getRGB(rgb, 0, canvas.getWidth(), 0, canvas.getHeight() - 10, canvas.getWidth(), 10);
        int white = 0, black = 0;  // white text on a black band
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF)
                white++;
            if ((rgb[i] & 0xFFFFFF) == 0)
                black++;
        }
        assertTrue(white > 0 && black > 0);
    }
}
