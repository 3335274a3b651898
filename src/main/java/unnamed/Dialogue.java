package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The background buffer, an image of the view's size holding the map under the view, and the
 * camera step that moves the view each tick.
 */
public class Dialogue {
    public static Image box;
    /** Set when the level's images change; the next scroll redraws the box. */
    public static boolean levelChanged;
    /** 1 snaps the camera to its target; any other value follows a quarter of the way a tick. */
    public static int cameraMode;

    public static void create() {
        box = Image.createImage(GameBase.viewWidth, GameBase.viewHeight);
        levelChanged = true;
    }

    public static void restart() {
        levelChanged = true;
    }

    /**
     * Draws every map cell in view: the background image repeated behind, cell by cell, then map
     * tile t, cell t of the tile image counted row by row. Tile 0 draws no tile; with 16-pixel
     * tiles and tileColumns 4, tile 6 is the cell at (32, 16).
     */
    public static void redraw() {
        if (box == null)
            return;

        Graphics g = box.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameBase.viewWidth, GameBase.viewHeight);
        int tw = GameBase.tileWidth;
        int th = GameBase.tileHeight;
        int firstX = Math.max(0, GameBase.viewX / tw);
        int firstY = Math.max(0, GameBase.viewY / th);
        int lastX = Math.min(GameBase.mapWidth - 1, (GameBase.viewX + GameBase.viewWidth) / tw);
        int lastY = Math.min(GameBase.mapHeight - 1, (GameBase.viewY + GameBase.viewHeight) / th);

        int rows = GameBase.backgroundFrames > 0 ? GameBase.backgroundFrames / GameBase.backgroundColumns : 0;

        for (int my = firstY; my <= lastY; my++) {
            for (int mx = firstX; mx <= lastX; mx++) {
                int x = mx * tw - GameBase.viewX;
                int y = my * th - GameBase.viewY;
                if (rows > 0)
                    GameBase.drawCell(g, GameBase.backgroundImage, mx % GameBase.backgroundColumns * tw, my % rows * th, tw, th, x, y);
                int i = mx + my * GameBase.mapWidth;
                int t = GameBase.byteTileMap ? GameBase.tileBytes[i] & 0xff : GameBase.tileShorts[i];
                if (t != 0 && GameBase.tileImage != null)
                    GameBase.drawCell(g, GameBase.tileImage, t % GameBase.tileColumns * tw, t / GameBase.tileColumns * th, tw, th, x, y);
            }
        }
        levelChanged = false;
    }

    /**
     * Moves the camera toward its target, a quarter of the way a tick (the whole way in mode 1),
     * and the view origin with it; the box is redrawn when the origin moved or the level changed.
     */
    public static void scroll() {
        if (!GameBase.viewReady)
            return;

        GameBase.cameraDeltaX = GameBase.cameraTargetX - GameBase.cameraX;
        GameBase.cameraDeltaY = GameBase.cameraTargetY - GameBase.cameraY;
        if (cameraMode != 1) {
            GameBase.cameraDeltaX /= 4;
            GameBase.cameraDeltaY /= 4;
        }
        GameBase.cameraX += GameBase.cameraDeltaX;
        GameBase.cameraY += GameBase.cameraDeltaY;

        int x = GameBase.cameraX - GameBase.halfViewWidthPrecise >> 7;
        int y = GameBase.cameraY - GameBase.halfViewHeightPrecise >> 7;
        if (x != GameBase.viewX || y != GameBase.viewY || levelChanged) {
            GameBase.viewX = x;
            GameBase.viewY = y;
            redraw();
        }
    }
}
