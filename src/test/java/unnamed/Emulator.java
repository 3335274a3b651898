package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    private static final int[] FIRST_GAME = {0x0D, 0x04, 0, 0x4A, 3, 0, 10, 0, 0x02, 0x0E, 0x1F, 5};

    public static synchronized void up() throws Exception {
        if (startTicks >= 0)
            return;
        put("/allscripts1.bin", bank(code(FIRST_GAME)));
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
        if (index < 0)
            GameBase.keep(name, data);
        else
            GameBase.resources[index] = data;
    }

    /** A bank file holding the scripts of banks 0, 1, ..., as loadScriptBank reads it. */
    public static byte[] bank(byte[]... scripts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(0);
        int offset = scripts.length * 3;
        for (int i = 0; i < scripts.length; i++) {
            out.write(offset);
            out.write(offset >> 8);
            out.write(offset >> 16);
            offset += 3 + scripts[i].length;
        }
        for (int i = 0; i < scripts.length; i++) {
            out.write(scripts[i].length);
            out.write(scripts[i].length >> 8);
            out.write(0);
            out.write(scripts[i], 0, scripts[i].length);
        }
        return out.toByteArray();
    }

    /** The bytes of an extended command that takes one string, such as 4 "lv". */
    private static void command(ByteArrayOutputStream out, int command, String name) {
        out.write(0x1F);
        out.write(command);
        out.write(name.getBytes(), 0, name.length());
        out.write(0);
    }

    public static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, GREY = 0xFF808080;
    public static final int ORANGE = 0xFFFF8000, YELLOW = 0xFFFFFF00, CYAN = 0xFF00FFFF;

    /**
     * Starts a game whose bank 0 loads level "lv" with bank 1, levelScript, and runs ticks in all.
     * The map is 30 x 20: tile 1 (red) at (1, 1), a wall of tile 2 (green, collision 64) at column
     * 10 rows 10 to 14, floor tile 3 (blue, 64) from row 15; other cells are 0, showing the grey
     * background. Sprites 0 and 1 are the orange and purple cells of "tl", sprites 4 to 7 the
     * yellow, cyan, magenta and white cells of "sp"; each sprite has offset (-8, -16), 16 x 16.
     */
    public static void level(String bg, String tiles, int[] levelScript, int ticks) throws Exception {
        up();
        int[] cell = new int[64 * 16];
        int[][] colours = {{0xFF000000, RED, GREEN, BLUE}, {ORANGE, 0xFF8000FF, 0, 0}, {YELLOW, CYAN, 0xFFFF00FF, 0xFFFFFFFF}};
        String[] names = {"/lv.png", "/tl.png", "/sp.png"};
        for (int i = 0; i < 3; i++) {
            for (int p = 0; p < cell.length; p++)
                cell[p] = colours[i][p % 64 / 16];
            put(names[i], png(64, 16, cell));
        }
        for (int p = 0; p < 256; p++)
            cell[p] = GREY;
        put("/bg.png", png(16, 16, cell));

        byte[] map = new byte[3 + 2 * 600];
        map[0] = 30;
        map[1] = 20;
        map[2] = 1;
        map[3 + 31] = 1;
        for (int i = 0; i < 600; i++) {
            int x = i % 30, y = i / 30;
            int t = y >= 15 ? 3 : x == 10 && y >= 10 ? 2 : map[3 + i];
            map[3 + i] = (byte) t;
            map[603 + i] = (byte) (t >= 2 ? 64 : 0);
        }
        put("/lv.dat", map);
        byte[] sprites = new byte[32];
        for (int i = 0; i < 32; i += 4) {
            sprites[i] = -8;
            sprites[i + 1] = -16;
            sprites[i + 2] = sprites[i + 3] = 16;
        }
        put("/sp.dat", sprites);
        put("/lv.txt", "Hello|\nGr\u00fc\u00dfe|\n".getBytes("ISO-8859-1"));

        ByteArrayOutputStream boot = new ByteArrayOutputStream();
        command(boot, 3, bg);
        command(boot, 4, "lv");
        command(boot, 8, "lv");
        command(boot, 63, tiles);
        command(boot, 64, "sp");
        command(boot, 78, "*");
        command(boot, 90, "sp");
        boot.write(0x1F);
        boot.write(2);
        boot.write(1);
        put("/allscripts1.bin", bank(boot.toByteArray(), code(levelScript)));
        GameState.tick = 0;
        ScriptObject.startGame(null);
        tick(ticks - 1);
    }

    /** The view as GameCanvas paints it: the map buffer, then the last tick's objects. */
    public static int[] screen() {
        Image image = Image.createImage(GameBase.viewWidth, GameBase.viewHeight);
        Graphics g = image.getGraphics();
        g.drawImage(Dialogue.box, 0, 0, Graphics.TOP | Graphics.LEFT);
        ScriptObject.paint(g);
        int[] rgb = new int[GameBase.viewWidth * GameBase.viewHeight];
        image.getRGB(rgb, 0, GameBase.viewWidth, 0, 0, GameBase.viewWidth, GameBase.viewHeight);
        return rgb;
    }

    public static int pixel(int[] screen, int x, int y) {
        return screen[x + y * GameBase.viewWidth] | 0xFF000000;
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
