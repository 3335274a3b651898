package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The level's texts with their widths in pixels, and the font metrics they are measured with:
 * the width of character c is charWidths[charIndex[c] - firstChar]. Texts end with '|', which
 * counts no width: "AB|" is as wide as "A" and "B" together.
 */
public class TextTable {
    public static String[] texts;
    public static int[] textWidths;
    public static int[] textFonts;
    public static int currentFont;
    public static byte[] charWidths = new byte[256];
    public static int[] charIndex = new int[256];
    public static int firstChar;
    /** The line last printed; GameCanvas shows it along the bottom edge. */
    public static String printedLine;

    public TextTable() {
        Font font = Font.getDefaultFont();
        for (int k = 0; k < 256; k++) {
            charIndex[k] = k;
            charWidths[k] = (byte) font.charWidth((char) k);
        }
        firstChar = 0;
        currentFont = 0;
    }

    public void setLevel(LevelData level) {
        texts = level.texts;
        textWidths = new int[texts.length];
        textFonts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            textWidths[i] = measure(texts[i]);
            textFonts[i] = currentFont;
        }
    }

    /** The width in pixels of text up to its '|'. */
    public static int measure(String text) {
        int width = 0;
        for (int k = 0; k < text.length() && text.charAt(k) != '|'; k++)
            width += charWidths[charIndex[text.charAt(k)] - firstChar];
        return width;
    }

    public void print(String text) {
        printedLine = text;
    }
}
