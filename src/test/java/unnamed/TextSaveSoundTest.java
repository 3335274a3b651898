/*
 * Runs script code through Emulator to check text editing, measuring and drawing, saving and
 * loading, and the sound and vibration switches, reading results from vars, TextTable, CGame and
 * screen pixels. count tallies the pixels of one colour in a strip one default-font line high.
 * Each drawing check uses it to require red text on one side of x 88 and none beyond it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;
import static unnamed.ScriptObject.vars;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.Test;

import RapidM.CGame;

public class TextSaveSoundTest {
    private static int count(int[] screen, int x0, int x1, int y, int colour) {
        int n = 0;
        // x0 is clamped at 0 because 88 - width goes negative when the text is wider than 88
        // pixels.
        for (int x = Math.max(0, x0); x < x1; x++)
            for (int row = y; row < y + Font.getDefaultFont().getHeight(); row++)
                if (pixel(screen, x, row) == colour)
                    n++;
        return n;
    }

    @Test
    public void textsAreEditedMeasuredAndDrawn() throws Exception {
        level("bg", "tl", new int[] {
                0x1F, 65, 0, 0,
                0x1F, 56, 0, 2, 1,     // var0 = character 1 of text 0 (script number 2)
                0x1F, 56, 1, 2, 5,     // var1 = character 5: the closing '|' reads 0
                0x1F, 57, 'J', 2, 0,   // "Jello|"
                0x1F, 57, '!', 2, 7,   // "Jello  !|"
                0x1F, 57, 0, 2, 1,     // "Jllo  !|"
                0x1F, 87, 3, 2,        // text 1 = text 0
                0x1F, 86, 2,           // text 0 = "|"
                0x1F, 88, 2, 3,        // var2 = width of text 1
                0x05, 5, 0, 3, 0, 0x1F, 20, 3, 0xE0, 2,      // text 1 in red, right of it at (88, 56)
                0x05, 5, 0, 5, 0, 0x1F, 20, 3, 0xE0, 0,      // left at (88, 88)
                0x05, 5, 0, 7, 0, 0x1F, 21, 3, 3, 0xE0, 1,   // centred at (88, 120), 3 pixels of it
                0x1F, 36, 32, 0,
                0x0D, 0x02, 0x0E}, 2);
        // The text is measured without its closing '|', and the script reports the same width
        // scaled by 4 in var2.
        int width = Font.getDefaultFont().stringWidth("Jllo  !");
        assertArrayEquals(new String[] {"|", "Jllo  !|"}, TextTable.texts);
        // var0 is 'e', character 1 of "Hello|" before the edits, and var1 is 0 for the closing
        // '|'.
        assertArrayEquals(new int[] {'e', 0, width * 4}, new int[] {vars[0], vars[1], vars[2]});
        assertEquals(32, TextTable.firstChar);

        int[] screen = screen();
        assertTrue(count(screen, 88 - width, 88, 56, RED) > 0);
        assertEquals(0, count(screen, 0, 88 - width, 56, RED) + count(screen, 88, 176, 56, RED));
        assertTrue(count(screen, 88, 88 + width, 88, RED) > 0);
        assertEquals(0, count(screen, 0, 88, 88, RED) + count(screen, 88 + width, 176, 88, RED));
        // The centred line starts at 88 - width / 2 and only 3 pixels of it are drawn; with a
        // width of 40, red may only appear at x 68 to 70.
        int left = 88 - width / 2;
        assertEquals(0, count(screen, 0, left, 120, RED) + count(screen, left + 3, 176, 120, RED));
    }

    @Test
    public void savedDataAndTextsComeBack() throws Exception {
        level("bg", "tl", new int[] {
                0x1F, 54, 2, 2,        // save texts 0 and 1
                0x1E, 0, 0x34, 0x12, 0x1F, 41, 0, 3, 0x1F, 40, 1, 3, // slot 3 = var0; var1 = slot 3
                0x18, 2, -1, 0x1F, 41, 2, 4, 0x1F, 40, 3, 4,         // slot 4 = -1; var3 = slot 4
                0x1F, 38,              // save
                0x1F, 57, 'J', 2, 0, 0x1F, 57, '!', 2, 7, 0x1E, 0, 0, 0, 0x1F, 41, 0, 3, // change text 0 and slot 3
                0x1F, 39,              // load
                0x1F, 40, 4, 3,
                0x1F, 56, 5, 3, 2,     // var5 = character 2 of text 1
                0x1F, 88, 6, 2,        // var6 = width of text 0
                0x0D, 0x02, 0x0E}, 2);
        // Slot 3 holds 0x1234 again after the load although it was zeroed before it, and 0xFC is
        // the 'ü' at index 2 of text 1, "Grüße|".
        assertArrayEquals(new int[] {0x1234, -1, 0x1234, 0xFC, Font.getDefaultFont().stringWidth("Hello") * 4},
                new int[] {vars[1], vars[3], vars[4], vars[5], vars[6]});
        assertEquals("Hello|", TextTable.texts[0]);
    }

    @Test
    public void soundPlaysAndTurnsOffAndVibrationFollowsItsSwitch() throws Exception {
        Emulator.run(new int[] {
                0x1F, 48, 0x1F, 17, 0, // var0 = vibration supported
                0x1F, 46, 0, 0x1F, 47, 1, 0xE8, 3, // off, then a vibration that does nothing
                0x1F, 0, 7, 0x02,      // play 7.mid
                0x1F, 45, 0, 0x1F, 0, 7, 0x02, // sound off, and no track
                0x1F, 45, 1, 0x1F, 46, 1, 0x0D, 0x02, 0x0E}, 1);
        // vibrationSupported decides the expected var0, 1 or 0, so the check holds whether or not
        // the device can vibrate.
        assertEquals(CGame.vibrationSupported ? 1 : 0, vars[0]);
        assertFalse(CGame.vibrationEnabled);
        assertEquals(Player.STARTED, CGame.player.player.getState());
        // The second tick turns sound off and drops the player; the third turns sound and
        // vibration back on.
        tick(1);
        assertFalse(CGame.soundEnabled);
        assertNull(CGame.player.player);
        tick(1);
        assertTrue(CGame.soundEnabled);
        assertTrue(CGame.vibrationEnabled);
    }
}
