/*
 * Drives CGame's game loop through Emulator and checks, by CGame.running and object slot 0, that
 * the loop stops after a quit and after a script that reads past the end of its code.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import RapidM.CGame;

public class GameLoopTest {
    @BeforeClass
    public static void device() throws Exception {
        Emulator.up();
    }

    @Test
    public void midletRunsObjectZeroEveryTickUntilQuit() {
        assertEquals(3, Emulator.startCount);
        assertEquals(3, Emulator.startTicks);
        assertFalse(CGame.running);
    }

    @Test
    public void quitAndCrashStopTheLoop() throws Exception {
        CGame.running = true;
        Emulator.run(new int[] {0x1F, 5}, 1);
        assertFalse(CGame.running);
        assertNull(ScriptObject.objects[0]);

        // running is set true again before each run so that a false value afterwards can only come
        // from that run.
        CGame.running = true;
        Emulator.run(new int[] {0x1F, 15, 0, 0xFF, 0x7F, 0}, 1); // reads past the code
        assertFalse(CGame.running);
        assertNull(ScriptObject.objects[0]);
    }
}
