package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Multi-level menu of the title, menu, shop and battle screens. lists[i] holds the rows of list i
 * (Item, IntKey of an Item, or Fighter) and layout[i] its box {width (0 = full-screen page painted
 * by the scene), visible rows, row indent, unused, centred, x, y} with -1 = automatic. List 0 is
 * the root. Confirming a row opens the list in its Item.nextList (Fighter.nextList), -1 opens nothing;
 * the new level and a back step take effect on the next getAction, so the screen still sees the
 * level the key was pressed in.
 */
public final class ListView {
    public Vector[] lists;
    private short[][] layout;
    // Per depth d: [d*4] list id, [d*4+1] cursor row, [d*4+2] first visible row.
    public int[] levelData;
    public int index;
    public boolean[] selectAll;
    // 1 steps back one level on the next getAction.
    public int backRequest;
    // Inset of the box frame around the rows.
    public int margin;
    // Width, row indent and top inset of the box being painted, for the screen's callbacks.
    public int width;
    public int rowIndent;
    public int topInset;
    // Top of the frame of boxes placed automatically and not centred.
    public int boxTop;
    // Left and right move the cursor too.
    public boolean horizontal;
    // The screen paints this level's box itself.
    public boolean frameless;
    // Set by the screens; nothing here reads them.
    public boolean mode, redraw;
    private boolean opening;
    private int hold;

    public ListView(Vector[] lists, short[][] layout) {
        this.lists = lists;
        this.layout = layout;
        // Four ints per depth for up to lists.length + 1 levels. A confirm writes d+4..d+6 for the
        // next level.
        levelData = new int[(lists.length + 1) << 2];
        selectAll = new boolean[lists.length + 1];
    }

    /**
     * Returns 0 idle, 1 cursor moved, 2 confirm, 3 back.
     */
    public int getAction() {
        // The level opened by the last confirm becomes current only here, one poll after the
        // confirm.
        if (opening) {
            opening = false;
            index++;
        }
        if (backRequest > 0) {
            backRequest = 0;
            // The index never goes below the root list.
            if (index > 0) {
                index--;
            }
            // The back step uses up this poll, and no keys are read.
            return 0;
        }
        int d = index << 2;
        int n = lists[levelData[d]].size();
        // The list may have shrunk since the cursor was set.
        if (levelData[d + 1] >= n) {
            // An empty list leaves the cursor at 0.
            levelData[d + 1] = Math.max(n - 1, 0);
        }
        int step = 0;
        // Key 2, or 4 when horizontal, steps back; key 3, or 5 when horizontal, steps forward.
        if (KeyState.isKeyDown(2) || horizontal && KeyState.isKeyDown(4)) {
            step = -1;
        } else if (KeyState.isKeyDown(3) || horizontal && KeyState.isKeyDown(5)) {
            step = 1;
        } else {
            // Releasing the keys resets the repeat count, so the next press moves at once.
            hold = 0;
        }
        // An empty list has nothing to confirm; a full-screen page (width 0) still takes OK to close.
        if ((n > 0 || layout[levelData[d]][0] == 0) && KeyState.isKeyDown(6)) {
            KeyState.clearKeys();
            Object row = getSelectedObject(index);
            // Rows of any other type open nothing.
            int child = row instanceof Item ? ((Item) row).nextList : row instanceof Fighter ? ((Fighter) row).nextList : -1;
            // The next level starts without the all-rows highlight, whether or not a list opens.
            selectAll[index + 1] = false;
            if (child >= 0) {
                // The next depth gets its list, with cursor 0 and first visible row 0.
                levelData[d + 4] = child;
                levelData[d + 5] = 0;
                levelData[d + 6] = 0;
                opening = true;
            }
            // Confirm is reported even when no list opens.
            return 2;
        }
        if (KeyState.isKeyDown(7)) {
            KeyState.clearKeys();
            // The level changes only on the next poll, so the caller handles back at the current
            // depth.
            backRequest = 1;
            return 3;
        }
        // A held key repeats every fourth poll; up and down are not cleared, as the text pages
        // scroll while they are held.
        if (step == 0 || n == 0 || hold++ % 4 != 0) {
            // A held key moves on hold counts 0, 4 and 8, that is every fourth poll.
            return 0;
        }
        // The cursor wraps at both ends.
        levelData[d + 1] = (levelData[d + 1] + step + n) % n;
        return 1;
    }

    public int getType(int depth) {
        return levelData[depth << 2];
    }

    public int getSelection(int depth) {
        return levelData[(depth << 2) + 1];
    }

    public Object getSelectedObject(int depth) {
        Vector rows = lists[levelData[depth << 2]];
        int row = levelData[(depth << 2) + 1];
        // A cursor past the end of a shrunk list gives null.
        return row < rows.size() ? rowAt(rows, row) : null;
    }

    /**
     * Sets the cursor row of list, if it is the level shown (or being opened).
     */
    public void select(int list, int row) {
        // While a level is opening, index has not moved yet, so the target depth is index + 1.
        int d = (opening ? index + 1 : index) << 2;
        if (levelData[d] == list) {
            levelData[d + 1] = row;
        }
    }

    public void reset() {
        index = 0;
        opening = false;
        backRequest = 0;
    }

    public void paint(Scene scene, Graphics g) {
        int rowHeight = Screen.rowHeight;
        // topInset is set before any box is drawn, so paintExtra and paintRow see it.
        topInset = margin + 2;
        for (int depth = 0; depth <= index; depth++) {
            // A skipped depth keeps its scroll position unchanged.
            if (!scene.showsDepth(depth)) {
                continue;
            }
            int d = depth << 2;
            short[] box = layout[levelData[d]];
            width = box[0];
            rowIndent = box[2];
            // A scene that paints the box itself, or a full-screen page, gets no rows from here.
            if (scene.paintExtra(g, depth) || width == 0) {
                continue;
            }
            int h = box[1] * rowHeight;
            // A non-negative x or y is used as given; otherwise box[4] == 1 centres the box. For
            // example, viewW 176 and width 120 give x 28.
            int x = box[5] >= 0 ? box[5] : box[4] == 1 ? (Screen.viewW - width) / 2 : margin + 4;
            int y = box[6] >= 0 ? box[6] : box[4] == 1 ? (Screen.viewH - h) / 2 : boxTop + topInset;
            if (!frameless) {
                GameUtils.drawHighlightBox(g, x, y, width, h, margin);
            }
            int row = levelData[d + 1];
            // Scrolls so the cursor row is visible: row 7 with 5 visible rows and first row 0
            // makes the first row 3.
            if (row < levelData[d + 2]) {
                levelData[d + 2] = row;
            } else if (row >= levelData[d + 2] + box[1]) {
                levelData[d + 2] = row - box[1] + 1;
            }
            Vector rows = lists[levelData[d]];
            for (int i = levelData[d + 2]; i < rows.size() && i < levelData[d + 2] + box[1]; i++) {
                Object o = rowAt(rows, i);
                int rowX = x + rowIndent;
                int rowY = y + (i - levelData[d + 2]) * rowHeight;
                // selectAll highlights every row of that depth.
                if (i == row || selectAll[depth]) {
                    GameUtils.drawMenuBar(g, x, rowY, width);
                }
                if (!scene.paintRow(g, depth, o, rowX, rowY)) {
                    // Any row that is not a Fighter is cast to Item here.
                    String name = o instanceof Fighter ? ((Fighter) o).name : ((Item) o).name;
                    if (o instanceof Item && ((Item) o).params != null) {
                        Sprite icon = GameDataStore.getNode("itemicon");
                        // params[0] is the frame of the item icon.
                        icon.drawFrame(g, ((Item) o).params[0], rowX - 1, rowY + 1);
                        // The name moves right past the icon and a 2-pixel gap.
                        rowX += icon.getWidth() + 2;
                    }
                    GameUtils.drawWrappedText(name, width, 0, 1, g, rowX, rowY);
                }
                // Called for every row, whether or not paintRow drew it, with the x before any
                // icon shift.
                scene.paintRowExtra(g, depth, o, i, x + rowIndent, rowY);
            }
            if (!frameless) {
                GameUtils.drawButtonFrame(g, x, y, width, h, margin, 0);
            }
        }
    }

    // An IntKey row stands for the item with that id.
    private static Object rowAt(Vector rows, int i) {
        Object o = rows.elementAt(i);
        return o instanceof IntKey ? GameDataStore.getItem(((IntKey) o).value) : o;
    }
}
