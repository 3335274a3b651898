package unnamed;

import java.util.Vector;

/**
 * The current level's texts and sprite table. Texts come from "/" + name + ".txt", Latin-1, one
 * text a line, each ending with '|' as the engine keeps them. The sprite table is data slot 1:
 * 4 signed bytes a sprite, offsetX, offsetY, width and height, so sprite 2 is bytes 8 to 11.
 */
public class LevelData {
    public String[] texts;

    public LevelData(String name) {
        Vector lines = new Vector();
        int index = GameBase.findResource("/" + name + ".txt");
        if (index < 0) {
            System.err.println("No texts for level " + name);
        } else {
            byte[] data = GameBase.resources[index];
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                char c = (char) (data[i] & 0xff);
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append(c);
                }
            }
            if (line.length() > 0)
                lines.addElement(line.toString());
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public int getOffsetX(int id) {
        return GameBase.dataSlots[1][id * 4];
    }

    public int getOffsetY(int id) {
        return GameBase.dataSlots[1][id * 4 + 1];
    }

    public int getWidth(int id) {
        return GameBase.dataSlots[1][id * 4 + 2];
    }

    public int getHeight(int id) {
        return GameBase.dataSlots[1][id * 4 + 3];
    }
}
