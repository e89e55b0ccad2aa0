/*
 * Loads a PNG from a stream and draws one frame of it at a time. Frame n is the cell at column n %
 * columns and row n / columns, so a strip is a single row of cells.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A PNG image cut into frames: whole, a grid of tileW x tileH cells (row by row), or a
 * horizontal strip of n frames.
 */
public final class Sprite {
    public Image image;
    private int frameW;
    private int frameH;
    private int columns;

    public Sprite(DataInputStream in, int cursor) {
        // With one frame, the frame is the whole image.
        this(in, cursor, 1);
    }

    public Sprite(DataInputStream in, int cursor, int tileW, int tileH) {
        image = load(in);
        frameW = tileW;
        frameH = tileH;
        // A partial column at the right edge is dropped: an image 50 wide with tileW 16 gives 3
        // columns.
        columns = image.getWidth() / tileW;
    }

    public Sprite(DataInputStream in, int cursor, int frameCount) {
        image = load(in);
        frameW = image.getWidth() / frameCount;
        frameH = image.getHeight();
        columns = frameCount;
    }

    private static Image load(DataInputStream in) {
        try {
            return Image.createImage(in);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public int getWidth() {
        return frameW;
    }

    public int getHeight() {
        return frameH;
    }

    public void draw(Graphics g, int x, int y) {
        drawFrame(g, 0, x, y);
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, frameW, frameH);
        // The clip shows only the wanted cell; for example, with 4 columns of 16x16 cells, frame 6
        // draws the image at x-32, y-16.
        g.drawImage(image, x - frame % columns * frameW, y - frame / columns * frameH, Graphics.TOP | Graphics.LEFT);
        // clipRect only narrows the clip, so the caller's clip is put back for later draws.
        g.setClip(cx, cy, cw, ch);
    }
}
