package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text and the text boxes: characters in the current font and colour, or from the "ascii"
 * sheet (/other/40.png, 9x18 cells in ASCII order from '0'), and the box fill and its
 * "textborder" frame. The boolean flag is the device's text flag: it adds a black shadow.
 */
public final class UiPainter {

    public static void drawChar(Graphics g, char c, int x, int y, boolean shadow) {
        if (shadow) {
            // The shadow goes first, one pixel down and right in black, so the text covers it in
            // the caller's colour.
            int color = g.getColor();
            g.setColor(0);
            g.drawChar(c, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        }
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Letters and digits come from the ascii sheet; false for every other character.
    public static boolean drawCharIfPrintable(char c, Graphics g, int x, int y) {
        // The range test comes first, so characters above 255 never index the table.
        if (c > 255 || !GameUtils.alphanumeric[c]) {
            return false;
        }
        // Sheet frames start at '0', so 'A' (65) is frame 17.
        GameDataStore.getNode("ascii").drawFrame(g, c - '0', x, y);
        return true;
    }

    public static void drawString(Graphics g, String s, int x, int y, boolean shadow) {
        if (shadow) {
            int color = g.getColor();
            g.setColor(0);
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        }
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // The inside of a text box; the caller's colour is kept for the text drawn on it.
    public static void fillTable(Graphics g, int x, int y, int w, int h) {
        int color = g.getColor();
        g.setColor(0x2E1A0E);
        g.fillRect(x, y, w, h);
        g.setColor(color);
    }

    // The frame of a text box, margin pixels outside the rectangle: a line and the four
    // "textborder" corners (frames 0-3: top left, top right, bottom left, bottom right).
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int margin) {
        Sprite border = GameDataStore.getNode("textborder");
        // The margin widens each side: x 10, w 100 and margin 4 give x 6 and w 108.
        x -= margin;
        y -= margin;
        w += margin << 1;
        h += margin << 1;
        // Unlike fillTable, this leaves the colour set to the frame colour afterwards.
        g.setColor(0xD9922E);
        g.drawRect(x + 4, y + 3, w - 9, h - 7);
        // The corners are drawn after the line, so they cover its ends.
        border.drawFrame(g, 0, x, y);
        border.drawFrame(g, 1, x + w - border.getWidth(), y);
        border.drawFrame(g, 2, x, y + h - border.getHeight());
        border.drawFrame(g, 3, x + w - border.getWidth(), y + h - border.getHeight());
    }
}
