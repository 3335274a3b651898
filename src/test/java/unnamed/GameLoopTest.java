package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
}
