package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One frame's draw list in screen pixels, painted in the order it was filled. Each entry is a
 * short[]: {SPRITE, id, x, y}, {IMAGE, num, x, y} or {RECT, col, x, y, w, h, sx, sy}.
 */
public class ObjectLayer {
    private static final short SPRITE = 0;
    private static final short IMAGE = 1;
    private static final short RECT = 2;
    /** w and h of a rect entry that draws a text (extended commands 20 and 21). */
    private static final short NONE = -9999;

    private Vector entries = new Vector();

    public void clear() {
        entries.removeAllElements();
    }

    public void addSprite(int id, int x, int y) {
        entries.addElement(new short[] {SPRITE, (short) id, (short) x, (short) y});
    }

    public void addImage(int x, int y, int num) {
        entries.addElement(new short[] {IMAGE, (short) num, (short) x, (short) y});
    }

    public void addRect(int sx, int sy, int col, int x, int y, int w, int h) {
        entries.addElement(new short[] {RECT, (short) col, (short) x, (short) y, (short) w, (short) h, (short) sx, (short) sy});
    }

    /**
     * Sprite id is cell id of the sprite image, counted row by row, its size and offset from the
     * level's sprite table. A rect entry with h -9999 draws text y anchored at its position by x
     * (0 left, 1 centred, 2 right), clipped to w pixels unless w is -9999; otherwise it is a
     * w x h rectangle, filled for style y 0. The colour byte is rrrgggbb.
     */
    public void paint(Graphics g, LevelData level) {
        for (int i = 0; i < entries.size(); i++) {
            short[] e = (short[]) entries.elementAt(i);
            if (e[0] == SPRITE) {
                if (GameBase.spriteImage == null)
                    continue;
                int id = e[1];
                GameBase.drawCell(g, GameBase.spriteImage,
                        id % GameBase.spriteColumns * GameBase.tileWidth, id / GameBase.spriteColumns * GameBase.tileHeight,
                        level.getWidth(id), level.getHeight(id), e[2] + level.getOffsetX(id), e[3] + level.getOffsetY(id));
            } else if (e[0] == IMAGE) {
                g.drawImage(ScriptObject.images[e[1]], e[2], e[3], Graphics.TOP | Graphics.LEFT);
            } else {
                int col = e[1] & 255;
                g.setColor((col >> 5) * 255 / 7, (col >> 2 & 7) * 255 / 7, (col & 3) * 255 / 3);
                int sx = e[6], sy = e[7];
                if (e[5] != NONE) {
                    if (e[3] == 0)
                        g.fillRect(sx, sy, e[4], e[5]);
                    else
                        g.drawRect(sx, sy, e[4], e[5]);
                    continue;
                }
                String text = TextTable.texts[e[3]];
                if (text.indexOf('|') >= 0)
                    text = text.substring(0, text.indexOf('|'));
                int left = sx - TextTable.textWidths[e[3]] * e[2] / 2;
                int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
                if (e[4] != NONE)
                    g.clipRect(left, sy, e[4], Font.getDefaultFont().getHeight());
                g.drawString(text, left, sy, Graphics.TOP | Graphics.LEFT);
                g.setClip(cx, cy, cw, ch);
            }
        }
    }
}
