package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A stage of the game (title, menu, shop, battle, map). ScriptGame keeps one of each in its
 * handlers and switches between them; ListView calls the callbacks below while it paints.
 */
public abstract class Scene {
    public ScriptGame game;
    public boolean active;
    // Whether entering this stage shows the loading screen.
    public boolean showsLoading = true;
    public int mode;

    public Scene(ScriptGame game) {
        this.game = game;
    }

    /**
     * mode and active are set before onActivate, so the callback sees the new values.
     */
    public void setState(boolean on, int mode) {
        this.mode = mode;
        active = on;
        onActivate(on);
    }

    public abstract void onActivate(boolean on);

    public abstract void update();

    public abstract void render(Graphics g);

    // True skips ListView's own drawing of this depth.
    public boolean paintExtra(Graphics g, int depth) {
        // These defaults leave all drawing to ListView. A stage overrides only what it draws
        // itself.
        return false;
    }

    // Called after a row is drawn, to add its numbers or captions.
    public void paintRowExtra(Graphics g, int depth, Object row, int rowIndex, int x, int y) {
    }

    // Draws a row itself; true skips ListView's default row.
    public boolean paintRow(Graphics g, int depth, Object row, int x, int y) {
        return false;
    }

    // Whether ListView draws this depth.
    public boolean showsDepth(int depth) {
        return true;
    }
}
