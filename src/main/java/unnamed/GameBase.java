package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Engine statics and loaders shared by every script object: the view, the tile map, the camera,
 * the images and the resource cache. Resources lie at the class path root.
 */
public class GameBase {
    public static int tileWidth = 16;
    public static int tileHeight = 16;

    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int halfViewWidth;
    public static int halfViewHeight;
    public static int halfViewWidthPrecise;   // in 1/128 pixel
    public static int halfViewHeightPrecise;

    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static byte[] collisionMap;
    public static boolean byteTileMap;
    public static byte[] tileBytes;
    public static short[] tileShorts;

    public static boolean viewReady;
    public static boolean layerChanged;
    public static boolean spritesEnabled;
    public static boolean tilesEnabled;
    public static int scriptSetting;

    public static Image tileImage;
    public static Image spriteImage;
    public static Image backgroundImage;
    public static int tileColumns;
    public static int spriteColumns;
    public static int backgroundColumns;
    public static int backgroundFrames;

    // Camera position, target and last step, all in 1/128 pixel.
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    /** The camera move in pixels that still scrolls instead of jumping (command 82). */
    public static int scrollRangeX = tileWidth;
    public static int scrollRangeY = tileHeight;

    /** Whole files read once from the class path; resourceNames holds their names. */
    public static byte[][] resources = new byte[0][];
    static Vector resourceNames = new Vector();

    /** Data slot 0 holds the map, slot 1 the sprite table. */
    public static byte[][] dataSlots = new byte[2][];

    private static byte[] imageBytes;     // the PNG last given to loadImageFile
    private static Image currentImage;    // what storeImage stores
    private static boolean imageDecoded;  // currentImage is made from imageBytes

    /**
     * Index in resources of the file name, e.g. "/allscripts1.bin", read on the first call and
     * kept; -1 when the class path has no such file.
     */
    public static int findResource(String name) {
        int index = resourceNames.indexOf(name);
        if (index >= 0)
            return index;

        try {
            InputStream in = GameBase.class.getResourceAsStream(name);
            if (in == null)
                return -1;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; )
                data.write(buf, 0, n);
            in.close();
            return keep(name, data.toByteArray());
        } catch (Exception e) {
            System.err.println("Can't read " + name + ": " + e);
            return -1;
        }
    }

    /** Adds a file to the resources under its name; returns its index. */
    static int keep(String name, byte[] data) {
        byte[][] all = new byte[resources.length + 1][];
        System.arraycopy(resources, 0, all, 0, resources.length);
        all[resources.length] = data;
        resources = all;
        resourceNames.addElement(name);
        return resources.length - 1;
    }

    /**
     * Copies "/" + name + ".dat" from offset on into data slot 0 (map) or 1 (sprite table).
     * False when the file is missing.
     */
    public static boolean loadData(String name, int slot, int offset) {
        int index = findResource("/" + name + ".dat");
        if (index < 0)
            return false;

        byte[] data = new byte[resources[index].length - offset];
        System.arraycopy(resources[index], offset, data, 0, data.length);
        dataSlots[slot] = data;
        return true;
    }

    /**
     * Parses the map in slot 0: width byte, height byte, bytes per tile number (1, or 2 for
     * little-endian shorts), the tile numbers row by row, then one collision byte a cell. A 2 x 1
     * map of one-byte tiles 5 and 6 with collision 0 and 64 is 2,1,1, 5,6, 0,64.
     */
    public static void initLevelData() {
        byte[] data = dataSlots[0];
        mapWidth = data[0] & 0xff;
        mapHeight = data[1] & 0xff;
        mapSize = mapWidth * mapHeight;
        byteTileMap = data[2] == 1;
        int pos = 3;

        if (byteTileMap) {
            tileBytes = new byte[mapSize];
            System.arraycopy(data, pos, tileBytes, 0, mapSize);
            pos += mapSize;
        } else {
            tileShorts = new short[mapSize];
            for (int i = 0; i < mapSize; i++, pos += 2)
                tileShorts[i] = (short) (data[pos] & 0xff | data[pos + 1] << 8);
        }

        collisionMap = new byte[mapSize];
        System.arraycopy(data, pos, collisionMap, 0, mapSize);
    }

    /** Takes the bytes of "/" + name + ".png"; decodeImage or storeImage makes the image. */
    public static void loadImageFile(String name) {
        int index = findResource("/" + name + ".png");
        if (index < 0)
            System.err.println("Missing image /" + name + ".png");
        imageBytes = resources[index];
        imageDecoded = false;
    }

    public static void decodeImage() {
        currentImage = Image.createImage(imageBytes, 0, imageBytes.length);
        imageDecoded = true;
    }

    /**
     * Stacks the decoded image above the one just loaded, keeping transparency: a 64 x 16 tile
     * strip over a 32 x 48 sprite sheet gives a 64 x 64 image with the sprites from row 16 on.
     */
    public static void mergeImages() {
        Image top = currentImage;
        decodeImage();
        Image bottom = currentImage;

        int w = Math.max(top.getWidth(), bottom.getWidth());
        int h = top.getHeight() + bottom.getHeight();
        int[] rgb = new int[w * h];
        top.getRGB(rgb, 0, w, 0, 0, top.getWidth(), top.getHeight());
        bottom.getRGB(rgb, top.getHeight() * w, w, 0, 0, bottom.getWidth(), bottom.getHeight());
        currentImage = Image.createRGBImage(rgb, w, h, true);
    }

    /** Puts the current image in slot 0 (background), 1 (tiles) or 2 (sprites). */
    public static void storeImage(int slot, int hashA, int hashB) {
        if (!imageDecoded)
            decodeImage();

        if (slot == 0)
            backgroundImage = currentImage;
        else if (slot == 1)
            tileImage = currentImage;
        else
            spriteImage = currentImage;
    }

    /** An image from a class path file such as "/title.png"; null when it can't be made. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.err.println("Can't load image " + path + ": " + e);
            return null;
        }
    }

    /**
     * Keeps the camera target where the view stays inside the map; a map narrower than the view
     * is centred. A 30-tile map of 16 pixels in a 176 view keeps X between 88 and 392 pixels.
     */
    public static void clampCamera() {
        cameraTargetX = clamp(cameraTargetX, halfViewWidthPrecise, mapWidth * tileWidth << 7);
        cameraTargetY = clamp(cameraTargetY, halfViewHeightPrecise, mapHeight * tileHeight << 7);
    }

    private static int clamp(int value, int half, int size) {
        if (size <= half * 2)
            return size >> 1;
        if (value < half)
            return half;
        if (value > size - half)
            return size - half;
        return value;
    }

    /** Draws the w x h cell at (sx, sy) of image at (x, y). */
    static void drawCell(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }
}
