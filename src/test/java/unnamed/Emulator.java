package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import RapidM.CGame;

/**
 * Test helper: brings MicroEmulator's device up once with the MIDlet, whose first game counts
 * three ticks and quits; then runs script banks built in the tests the way CGame's loop does.
 */
public class Emulator {
    /** Global 0 and the tick count when the MIDlet's own game loop had ended. */
    public static int startCount = -1;
    public static int startTicks = -1;

    /** label; var0++; if result == 3 jump to 10; yield; jump to label; 10: quit. */
    private static final byte[] FIRST_GAME = {0x0D, 0x04, 0, 0x4A, 3, 0, 10, 0, 0x02, 0x0E, 0x1F, 5};

    public static synchronized void up() throws Exception {
        if (startTicks >= 0)
            return;
        put("/allscripts1.bin", bank(FIRST_GAME));
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "RapidM.CGame"});
            }
        };
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 200 && !(GameState.ready && !CGame.running); i++)
            Thread.sleep(50);
        Thread.sleep(200);
        startCount = ScriptObject.vars[0];
        startTicks = GameState.tick;
    }

    /** Replaces or adds a class path resource as findResource keeps it. */
    public static void put(String name, byte[] data) {
        int index = GameBase.resourceNames.indexOf(name);
        if (index < 0) {
            GameBase.resourceNames.addElement(name);
            byte[][] all = new byte[GameBase.resources.length + 1][];
            System.arraycopy(GameBase.resources, 0, all, 0, GameBase.resources.length);
            GameBase.resources = all;
            index = all.length - 1;
        }
        GameBase.resources[index] = data;
    }

    /** A bank file holding one script, as loadScriptBank reads it. */
    public static byte[] bank(byte[] code) {
        byte[] file = new byte[8 + code.length];
        file[0] = 1;
        file[2] = 3;
        file[5] = (byte) code.length;
        file[6] = (byte) (code.length >> 8);
        System.arraycopy(code, 0, file, 8, code.length);
        return file;
    }

    /** Bytes from ints, so that code can be written as 0x80, 0xFF. */
    public static byte[] code(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    /** Starts a game running code as bank 0 (its first tick), then runs ticks in all as CGame does. */
    public static void run(int[] code, int ticks) throws Exception {
        run(code(code), ticks);
    }

    public static void run(byte[] code, int ticks) throws Exception {
        up();
        put("/allscripts1.bin", bank(code));
        GameState.tick = 0;
        ScriptObject.startGame(null);
        tick(ticks - 1);
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            ScriptObject.updateWorld();
            Dialogue.scroll();
        }
    }

    /** A w x h PNG whose pixel (x, y) is pixels[x + y * w] (ARGB). */
    public static byte[] png(int w, int h, int[] pixels) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
