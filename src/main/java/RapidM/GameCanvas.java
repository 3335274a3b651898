package RapidM;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Dialogue;
import unnamed.GameBase;
import unnamed.GameState;
import unnamed.ScriptObject;
import unnamed.TextTable;

/**
 * The full-screen view: the map buffer, the objects of the last tick and the printed line.
 * Key codes 0..59 (digits, '*', '#') are key indices as they are; other keys give their game
 * action, UP 1 to GAME_D 12.
 */
public class GameCanvas extends Canvas {
    private int paintedTick = -1;

    public GameCanvas() {
        setFullScreenMode(true);
        GameBase.viewWidth = getWidth();
        GameBase.viewHeight = getHeight();
    }

    protected void paint(Graphics g) {
        if (!GameState.ready)
            return;

        if (Dialogue.box != null)
            g.drawImage(Dialogue.box, 0, 0, Graphics.TOP | Graphics.LEFT);
        // ScriptObject.paint hands over the next finished layer, so it runs once a tick.
        if (paintedTick != GameState.tick) {
            paintedTick = GameState.tick;
            ScriptObject.paint(g);
        }

        String line = TextTable.printedLine;
        if (line != null) {
            Font font = Font.getDefaultFont();
            int top = getHeight() - font.getHeight() - 2;
            g.setColor(0);
            g.fillRect(0, top, getWidth(), font.getHeight() + 2);
            g.setColor(0xffffff);
            g.drawString(line, 2, top + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    private int keyIndex(int keyCode) {
        if (keyCode >= 0 && keyCode < 60)
            return keyCode;
        return getGameAction(keyCode);
    }

    protected void keyPressed(int keyCode) {
        GameState.keyPressed(keyIndex(keyCode));
    }

    protected void keyReleased(int keyCode) {
        GameState.keyReleased(keyIndex(keyCode));
    }
}
