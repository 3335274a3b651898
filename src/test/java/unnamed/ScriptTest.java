package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ScriptObject.vars;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptTest {
    @BeforeClass
    public static void device() throws Exception {
        Emulator.up();
    }

    @Test
    public void arithmeticAndComparisons() throws Exception {
        Emulator.run(new int[] {
                0x1E, 0, 100, 0,       // var0 = 100
                0x19, 0, 5,            // += 5
                0x1A, 0, 3,            // -= 3
                0x1F, 42, 0, 3,        // *= 3
                0x1F, 43, 0, 4,        // /= 4: 76
                0x1F, 105, 0, 7,       // %= 7: 6
                0x18, 1, -10,          // var1 = -10
                0x1F, 83, 1,           // abs: 10
                0x1F, 72, 1, 12,       // &= 12: 8
                0x1F, 73, 1, 3,        // |= 3: 11
                0x1F, 74, 1, 2,        // <<= 2: 44
                0x1F, 75, 1, 1,        // >>>= 1: 22
                0x1F, 77, 1, 6,        // &= ~6: 16
                0x04, 60, 0x04, 60, 0x17, 60, // local 0: 1, 2, 1
                0x1F, 17, 2,           // var2 = result
                0x1B, 1, 17, 0x1F, 17, 3,  // var3 = var1 < 17
                0x1C, 1, 17, 0x1F, 17, 4,  // var4 = var1 > 17
                0x1D, 1, 16, 0x1F, 17, 5,  // var5 = var1 == 16
                0x1F, 43, 0, 0,        // division by 0 leaves var0
                0x1F, 23, 6, 5,        // var6 = random 0..4
                0x39, 0, 1,            // indirect: var0 += var1
                0x00}, 1);
        assertArrayEquals(new int[] {22, 16, 1, 1, 0, 1}, new int[] {vars[0], vars[1], vars[2], vars[3], vars[4], vars[5]});
        assertTrue(vars[6] >= 0 && vars[6] < 5);
        assertEquals(null, ScriptObject.objects[0]);
    }

    @Test
    public void globalsLocalsAndTheOtherObject() throws Exception {
        Emulator.run(new int[] {
                0x1F, 1, 29, 0,        // spawn object 1 at 29; it becomes "other"
                0x18, 0x80, 9,         // other's local 0 = 9
                0x18, 120, 5,          // var 120 is global 60
                0x18, 61, 4,           // local 1 = 4
                0x38, 7, 61,           // var7 = local 1
                0x18, 119, 6,          // local 59, the last = 6
                0x38, 10, 119,         // var10 = local 59
                0x1F, 32, 8,           // var8 = other index
                0x02, 0x0A, 25, 0,     // 25: yield, jump 25
                0x0D, 0x02, 0x38, 9, 60, 0x0E}, 2); // 29: label, yield, var9 = own local 0
        assertArrayEquals(new int[] {9, 5, 4, 1, 6}, new int[] {vars[9], vars[60], vars[7], vars[8], vars[10]});
    }

    @Test
    public void conditionsJumpsAndCalls() throws Exception {
        for (int i = 5; i <= 7; i++)
            vars[i] = 0;
        Emulator.run(new int[] {
                0x16, 0,               // result = 0
                0x96, 5,               // if set: result = 5 (skipped)
                0x93, 4, 2, 1, 3, 0x15, // if set: animation (skipped with its mask)
                0x1F, 17, 0,
                0xD6, 7,               // if not set: result = 7
                0x1F, 17, 1,
                0x56, 7, 0, 2,         // if result == 7: result = 2
                0x1F, 17, 2,
                0x56, 7, 0x40, 9,      // if result != 7: result = 9
                0x1F, 17, 3,
                0x56, 3, 0x80, 11,     // if result == var3: result = 11
                0x1F, 17, 4,
                0x14, 45, 0,           // call 45
                0x0A, 50, 0,           // jump 50
                0x04, 5, 0x15,         // 45: var5++, return
                0x04, 6,               // never run
                0x0D, 0x04, 7, 0x02, 0x0E}, 3); // 50: label, var7++, yield, back to label
        assertArrayEquals(new int[] {0, 7, 2, 9, 11, 1, 0, 3},
                new int[] {vars[0], vars[1], vars[2], vars[3], vars[4], vars[5], vars[6], vars[7]});
    }

    @Test
    public void tablesInCode() throws Exception {
        Emulator.run(new int[] {
                0x1F, 15, 0, 37, 0, 1, // var0 = byte 1 of the table at 37
                0x18, 1, 42,
                0x1F, 16, 1, 37, 0, 2, // byte 2 of the table = var1
                0x1F, 15, 2, 37, 0, 2,
                0x18, 3, 1,
                0x1F, 69, 4, 37, 0, 3, // var4 = word var3 of the table
                0x1F, 70, 5, 37, 0, 3, // var5 = int var3
                0x00,
                0x05, 0xFB, 0x00, 0xFF, 0x78, 0x56, 0x34, 0x12}, 1);
        assertArrayEquals(new int[] {-5, 42, 42 - 256, 0x12345678}, new int[] {vars[0], vars[2], vars[4], vars[5]});
    }

    @Test
    public void debugOutputGoesToTheConsole() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Emulator.run(new int[] {0x18, 0, 7, 0x1F, 34, 'h', 'i', 0, 0x3F, 37, 0, 0x00}, 1);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().startsWith("hi" + System.getProperty("line.separator") + "ObjID: 0   Break 7"));
    }

    @Test
    public void bankOffsetsPast32KiB() throws Exception {
        Emulator.up();
        Emulator.put("/allscripts1.bin", Emulator.bank(new byte[33000], new byte[] {0x0D, 0x02, 0x0E}));
        ScriptObject.loadScriptBank(1, 0);
        assertArrayEquals(new byte[] {0x0D, 0x02, 0x0E}, ScriptObject.code);
    }
}
