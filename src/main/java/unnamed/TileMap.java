/*
 * Runs one map scene: it reads tile layers and tile animations from a stream and keeps the actors
 * on the map. Each update advances tile animation, view scrolling or focus following, grid
 * movement through each actor's MoveRules, and actor frame animation. render draws the base layer
 * through two buffers that reuse the last frame and repaint only exposed edges, or draws
 * game.imageMap instead. After that it draws marks, depth-sorted actors, the overlay layer, upper
 * marks and interface icons. offsetX and offsetY are shared by both paths, and render flips
 * bufferIndex at its end so the buffers alternate.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends Scene {
    public int sceneId;
    public String imageName = "";
    public String battleImageName = null;
    /**
     * Map size in tiles; each tile is 16 pixels, hence the shifts by 4 when converting to pixels.
     */
    public int width;
    public int height;
    private int version;
    /**
     * Layers are width*height bytes in row-major order, cell y*width+x; only values above 0 are
     * drawn.
     */
    public byte[] baseLayer;
    public byte[] overlayLayer;
    public byte[] topLayer;
    /**
     * Each entry holds a tick divisor in element 0 followed by the tile values it cycles through.
     */
    Vector animFrames = new Vector();
    /**
     * Element i+1 holds the current tile of animFrames entry i, refreshed by update; element 0 is
     * left unused.
     */
    private byte[] frameCells;
    Object[] stepTriggers;
    public short[] encounterTable;
    byte[][] enemyWeights;
    public int idleDelay;
    public boolean saveAllowed;
    public short[] spriteTiles;
    public Object[] entryScript;
    /**
     * Names of sprite nodes already loaded by setSpriteName, so each name is loaded once.
     */
    public Vector loadedSprites = new Vector();
    public Vector sprites = new Vector();
    /**
     * Screen position of the map's top-left pixel: between viewW minus the map's pixel width and 0
     * for a wide map, or a centring margin for a narrow one.
     */
    public int offsetX;
    public int offsetY;
    Actor focus;
    boolean scrolling;
    /**
     * Pixels per update along the dominant axis while scrolling; 0 or less jumps to the target at
     * once.
     */
    int scrollSpeed;
    private Vector visibleSprites = new Vector();
    int frameCounter;
    /**
     * Map pixel that scrolling brings to the view centre.
     */
    int targetX;
    int targetY;
    /**
     * Distance to the target on the previous scroll step; an unchanged distance means the view is
     * pinned at a map edge.
     */
    private int lastDeltaX;
    private int lastDeltaY;
    /**
     * Visible tile range set by render, with exclusive ends; drawLayer and drawLayerSlice use the
     * bounds from the latest buffered render.
     */
    private int firstCol;
    private int endCol;
    private int firstRow;
    private int endRow;
    /**
     * Offset before the latest move or render; render compares it with the current offset to
     * decide how far to shift the previous frame.
     */
    private int lastOffsetX;
    private int lastOffsetY;
    /**
     * Forces a full base-layer repaint on the next buffered render.
     */
    public boolean needsRedraw = true;
    /**
     * Selects which of GameUtils.images and bufferGraphics receives this frame; the other still
     * holds the previous frame.
     */
    int bufferIndex = 0;

    public TileMap(ScriptGame game) {
        super(game);
    }

    /**
     * Activation resets the buffer index and animation counter and forces a full repaint;
     * deactivation clears held keys so none stays pressed.
     */
    public final void onActivate(boolean activate) {
        if (activate) {
            this.bufferIndex = 0;
            this.frameCounter = 0;
            this.needsRedraw = true;
            return;
        }
        KeyState.clearKeys();
    }

    /**
     * Reads width and height as ints, a version byte, then the layers; any exception ends loading
     * quietly and keeps the fields already set.
     */
    void load(DataInputStream stream) {
        try {
            this.width = stream.readInt();
            this.height = stream.readInt();
            this.version = stream.readByte();
            int size = this.width * this.height;
            this.baseLayer = new byte[size];
            stream.readFully(this.baseLayer, 0, size);
            // Files above version 2 carry an overlay layer between the base and top layers;
            // otherwise overlayLayer keeps its previous value.
            if (this.version > 2) {
                this.overlayLayer = new byte[size];
                stream.readFully(this.overlayLayer, 0, size);
            }
            this.topLayer = new byte[size];
            stream.readFully(this.topLayer, 0, size);
            byte count;
            // With no animation entries, the previous animFrames and frameCells are kept.
            if ((count = stream.readByte()) > 0) {
                this.animFrames.removeAllElements();
                this.frameCells = new byte[count + 1];
                for (int frameIndex = 0; frameIndex < count; ++frameIndex) {
                    // The length byte counts tile values; one extra element holds the tick
                    // divisor, which is read from the stream first.
                    byte[] frame = new byte[stream.readByte() + 1];
                    for (int cellIndex = 0; cellIndex < frame.length; ++cellIndex) {
                        frame[cellIndex] = stream.readByte();
                    }
                    this.animFrames.addElement(frame);
                }
            }
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Builds StepTrigger objects from one string, or returns null for a missing or empty string. A
     * section such as "1,2/3,4#a b;c" yields points {1,2} and {3,4} and commands ["a","b"] and
     * ["c"]. Malformed numbers throw NumberFormatException out of this method, and values are cast
     * to short.
     */
    static Object[] readStepTriggers(DataInputStream stream) {
        String text;
        if ((text = GameUtils.readString(stream)) != null && text.length() > 0) {
            Object[] sections;
            // Sections are split on '$' then '#': field 0 holds the point list, field 1 the command
            // list.
            int length = (sections = GameUtils.splitTable(text, '$', '#')).length;
            Object[] result = new Object[length];
            for (int i = 0; i < length; ++i) {
                Object[] pairs;
                Object[] points = new Object[(pairs = GameUtils.splitTable(((String[]) sections[i])[0], '/', ',')).length];
                for (int pairIndex = 0; pairIndex < pairs.length; ++pairIndex) {
                    String[] fields = (String[]) pairs[pairIndex];
                    short[] pos = new short[2];
                    pos[0] = (short) Integer.parseInt(fields[0]);
                    pos[1] = (short) Integer.parseInt(fields[1]);
                    points[pairIndex] = pos;
                }
                // Commands are ';'-separated groups of space-separated words.
                Object[] commands = GameUtils.splitTable(((String[]) sections[i])[1], ';', ' ');
                result[i] = new StepTrigger(points, commands);
            }
            return result;
        }
        return null;
    }

    /**
     * Applies only to the actor with type id 0; with none present nothing happens.
     */
    public final void setSpriteName(String name) {
        Actor actor;
        if ((actor = this.findSprite(0)) != null) {
            actor.spriteName = name;
            if (this.loadedSprites.indexOf(name) == -1) {
                // Loaded at size 18 by 32 before first use, then remembered in loadedSprites.
                GameDataStore.loadNodeSized("/sprite.bin", name, 18, 32);
                this.loadedSprites.addElement(name);
            }
        }
    }

    public final void resetIdleDelay() {
        this.idleDelay = GameUtils.randomInt(6) + 13;
    }

    public final void addSprite(Actor actor) {
        // Adding an actor already in the list is ignored; list order is the update order.
        if (this.sprites.indexOf(actor) < 0) {
            this.sprites.addElement(actor);
        }
    }

    /**
     * Returns the first actor with that type id in list order, or null.
     */
    public final Actor findSprite(int typeId) {
        for (int index = 0; index < this.sprites.size(); ++index) {
            Actor actor;
            if ((actor = (Actor) this.sprites.elementAt(index)).typeId == typeId) {
                return actor;
            }
        }
        return null;
    }

    public final void setSpritesEnabled(boolean enabled) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            ((Actor) this.sprites.elementAt(i)).enabled = enabled;
        }
    }

    // Scrolls the view, centring maps smaller than the screen and clamping to the map edges.
    private void moveView(int dx, int dy) {
        int viewW   = Screen.viewW;
        int viewH   = Screen.viewH;
        // Saved before changing so render can measure this move.
        this.lastOffsetX = this.offsetX;
        this.lastOffsetY = this.offsetY;
        int mapPxW;
        // Example: width 10 gives 160 px; with viewW 176 the map is centred at offsetX 8 and dx is
        // ignored.
        if ((mapPxW = this.width << 4) <= viewW) {
            this.offsetX = (viewW - mapPxW) / 2;
        } else {
            this.offsetX += dx;
            if (this.offsetX > 0) {
                this.offsetX = 0;
            }
            // For a 320 px map and viewW 176, offsetX is clamped to the range -144 to 0.
            if (this.offsetX + mapPxW < viewW) {
                this.offsetX = viewW - mapPxW;
            }
        }
        int mapPxH;
        if ((mapPxH = this.height << 4) <= viewH) {
            this.offsetY = (viewH - mapPxH) / 2;
            return;
        }
        this.offsetY += dy;
        if (this.offsetY > 0) {
            this.offsetY = 0;
        }
        if (this.offsetY + mapPxH < viewH) {
            this.offsetY = viewH - mapPxH;
        }
    }

    void centerOnFocus() {
        // Puts the focus pixel, shifted by 9 and 16, at the view centre: with viewW 176, offsetX
        // -20 and pixelX 100, dx = 88 + 20 - 100 - 9 = -1.
        int dx = Screen.viewW / 2 - this.offsetX - this.focus.pixelX - 9;
        int dy = Screen.viewH / 2 - this.offsetY - this.focus.pixelY - 16;
        if (dx != 0 || dy != 0) {
            this.moveView(dx, dy);
        }
    }

    // Draws one row (vertical == true) or one column of base-layer tiles.
    private void drawLayerSlice(Graphics graphics, Sprite sprite, boolean vertical, int from, int to, int fixed) {
        // Draws only baseLayer tiles; fixed is the row for vertical slices and the column
        // otherwise, and from..to is the range along it.
        int basePx = fixed << 4;
        for (int idx = from; idx < to; ++idx) {
            int cell;
            int px;
            int py;
            if (vertical) {
                cell = fixed * this.width + idx;
                px = this.offsetX + (idx << 4);
                py = this.offsetY + basePx;
            } else {
                cell = idx * this.width + fixed;
                px = this.offsetX + basePx;
                py = this.offsetY + (idx << 4);
            }
            byte tile;
            if ((tile = this.baseLayer[cell]) > 0) {
                sprite.drawFrame(graphics, tile, px, py);
            }
        }
    }

    /**
     * Draws layer over the visible window, relying on the tile bounds last set by render.
     */
    private void drawLayer(Graphics graphics, Sprite sprite, byte[] layer) {
        int baseX = this.firstCol << 4;
        int baseY = this.offsetY + (this.firstRow << 4);
        for (int row = this.firstRow; row < this.endRow; ++row) {
            int px = this.offsetX + baseX;
            int rowIndex = row * this.width;
            for (int col = this.firstCol; col < this.endCol; ++col) {
                byte tile;
                if ((tile = layer[rowIndex + col]) > 0) {
                    sprite.drawFrame(graphics, tile, px, baseY);
                }
                px += 16;
            }
            baseY += 16;
        }
    }

    public final void update() {
        if (this.frameCells != null) {
            for (int index = 0; index < this.animFrames.size(); ++index) {
                byte[] frame = (byte[]) this.animFrames.elementAt(index);
                // Example: frame {4, 10, 11, 12} at frameCounter 9 gives 9/4 = 2 and 2 % 3 = 2, so
                // it reads element 3, tile 12; element 0 must be non-zero.
                this.frameCells[index + 1] = frame[this.frameCounter / frame[0] % (frame.length - 1) + 1];
            }
        }
        ++this.frameCounter;
        if (this.scrolling) {
            final int dx = Screen.viewW / 2 - this.offsetX - this.targetX;
            final int dy = Screen.viewH / 2 - this.offsetY - this.targetY;
            final boolean done;
            if (this.scrollSpeed > 0) {
                // Stops when the target is reached or the distance did not change since the last
                // step, which happens when moveView clamps at a map edge; without this check the
                // scroll would not end.
                if (this.lastDeltaX == dx && this.lastDeltaY == dy || dx == 0 && dy == 0) {
                    done = true;
                } else {
                    int stepX;
                    int stepY;
                    // Moves up to scrollSpeed on the longer axis and a proportional share on the
                    // other: dx -30, dy 10 and speed 4 give stepX -4 and stepY 10*-4/-30 = 1 by
                    // integer division.
                    if (Math.abs(dx) >= Math.abs(dy)) {
                        stepX = (Math.abs(dx) > this.scrollSpeed ? (GameUtils.sign(dx) * this.scrollSpeed) : dx);
                        stepY = dy * stepX / dx;
                    } else {
                        stepY = (Math.abs(dy) > this.scrollSpeed ? (GameUtils.sign(dy) * this.scrollSpeed) : dy);
                        stepX = dx * stepY / dy;
                    }
                    this.moveView(stepX, stepY);
                    this.lastDeltaX = dx;
                    this.lastDeltaY = dy;
                    done = false;
                }
            } else {
                // Speed 0 or less jumps straight to the target and finishes in this tick.
                this.moveView(dx, dy);
                done = true;
            }
            if (done) {
                this.scrolling = false;
                // Each finished scroll releases one count of game.pendingSteps.
                this.game.pendingSteps--;
            }
        } else if (this.focus != null) {
            // With no scroll in progress, the view follows the focus actor if one is set.
            this.centerOnFocus();
        }
        for (int index = 0; index < this.sprites.size(); ++index) {
            Actor actor;
            moveBlock: {
                // Movement runs only for enabled actors with MoveRules; break moveBlock skips to
                // frame animation, which runs for every actor.
                if ((actor = (Actor) this.sprites.elementAt(index)).enabled && actor.moveRules != null) {
                    MoveRules rules = actor.moveRules;
                    // moveDelay counts the ticks of the current step; when it drops below 0 the
                    // step ends and onFinish runs.
                    if (actor.moving && --actor.moveDelay < 0) {
                        actor.moving = false;
                        rules.onFinish(actor);
                    }
                    if (!actor.moving) {
                        // A pending turn saves the current facing in queuedFacing, shows
                        // pendingFacing, clears context.busy and skips movement for this tick; the
                        // next idle tick restores the saved facing.
                        if (actor.turnPending) {
                            actor.queuedFacing = actor.facing;
                            actor.setFacing(actor.pendingFacing);
                            rules.context.busy = false;
                            actor.turnPending = false;
                            break moveBlock;
                        }
                        if (actor.queuedFacing != -1) {
                            actor.setFacing(actor.queuedFacing);
                            actor.queuedFacing = -1;
                        }
                        // Reset so that a blocked or finished step does not keep sliding the
                        // actor.
                        actor.moveDy = 0;
                        actor.moveDx = 0;
                        rules.blockedTile = -1;
                        // onArrive may give the actor new steps, so stepsLeft is tested again
                        // below.
                        if (actor.stepsLeft <= 0) {
                            rules.onArrive(actor);
                            rules.turnQueued = false;
                        }
                        if (actor.stepsLeft > 0) {
                            actor.moving = true;
                            // One step covers 16 pixels: speed 4 gives moveDelay 3, and the actor
                            // moves 4 pixels in each of 4 ticks before the step ends; speed should
                            // divide 16 and must not be 0.
                            actor.moveDelay = (short) (16 / actor.speed - 1);
                            // Facing 0 is up, 1 right, 2 down and 3 left; other values do not
                            // move.
                            switch (actor.facing) {
                                case 0: {
                                    if (rules.canEnter(actor, actor.tileX, actor.tileY - 1)) {
                                        --actor.tileY;
                                        actor.moveDy = (short) -actor.speed;
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (rules.canEnter(actor, actor.tileX + 1, actor.tileY)) {
                                        ++actor.tileX;
                                        actor.moveDx = (short) actor.speed;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (rules.canEnter(actor, actor.tileX, actor.tileY + 1)) {
                                        ++actor.tileY;
                                        actor.moveDy = (short) actor.speed;
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    if (rules.canEnter(actor, actor.tileX - 1, actor.tileY)) {
                                        --actor.tileX;
                                        actor.moveDx = (short) -actor.speed;
                                        break;
                                    }
                                    break;
                                }
                            }
                            if (actor.moveDx == 0 && actor.moveDy == 0) {
                                // A blocked step, or one with facing 4 or above, uses up a step
                                // unless canTurn accepts the blocking type id, in which case the
                                // step is tried again next tick.
                                if (actor.facing >= 4 || !rules.canTurn(actor, rules.blockedTile)) {
                                    --actor.stepsLeft;
                                }
                            } else {
                                // Restore the tile left behind and mark the new cell as occupied.
                                actor.mapCells[actor.lastTileY * actor.mapWidth + actor.lastTileX] = (byte) actor.underTile;
                                // The tile position changes at the start of the step, so the
                                // target cell is reserved while the pixels are still sliding.
                                actor.underTile = actor.mapCells[actor.tileY * actor.mapWidth + actor.tileX];
                                actor.mapCells[actor.tileY * actor.mapWidth + actor.tileX] = (byte) (actor.typeId + 10);
                                actor.lastTileX = actor.tileX;
                                actor.lastTileY = actor.tileY;
                                --actor.stepsLeft;
                            }
                        }
                    }
                    // After arrival, turnQueued waits for every key to be released; then a press
                    // of the key matching the facing (up 2, right 5, down 3, left 4) sets
                    // inputReady, so a key held through arrival does not count.
                    if (rules.turnQueued) {
                        if (!actor.inputReady) {
                            byte key = KeyState.firstDownKey();
                            switch (actor.facing) {
                                case 0: {
                                    if (key == 2) {
                                        actor.inputReady = true;
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (key == 5) {
                                        actor.inputReady = true;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (key == 3) {
                                        actor.inputReady = true;
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    if (key == 4) {
                                        actor.inputReady = true;
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        rules.turnQueued = (KeyState.firstDownKey() < 0);
                    }
                    // moveDx and moveDy stay set for every tick of a step and are cleared once the
                    // actor is idle.
                    if (actor.moveDx != 0 || actor.moveDy != 0) {
                        actor.pixelX += actor.moveDx;
                        actor.pixelY += actor.moveDy;
                    }
                }
            }
            // spec[2] is the frame count; the frame advances by frameStep once frameTick reaches
            // frameDuration.
            if (actor.frameTable != null) {
                FrameTable table;
                short[] spec;
                if ((spec = (short[]) (table = actor.frameTable).table.get(actor.animKey)) != null) {
                    if (spec[2] > 1 && ++actor.frameTick >= actor.frameDuration) {
                        actor.frameTick = 0;
                        actor.frameIndex += actor.frameStep;
                        // spec[4] != 0: ping-pong animation, otherwise looping
                        if (spec[4] != 0) {
                            if (actor.frameIndex >= spec[2] - 1) {
                                actor.frameIndex = (byte) (spec[2] - 1);
                                actor.frameStep = -1;
                            }
                            if (actor.frameIndex > 0) {
                                // Ping-pong with 3 frames runs 0, 1, 2, 1, 0, 1 and so on: the top
                                // clamps and reverses, and continue keeps the current direction
                                // and ends this actor's work.
                                continue;
                            }
                            actor.frameIndex = 0;
                        } else if (actor.frameIndex >= spec[2]) {
                            // A looping animation wraps to frame 0.
                            actor.frameIndex = 0;
                        }
                        actor.frameStep = 1;
                    }
                }
            }
        }
    }

    /**
     * Draws one frame: the background goes to the off-screen buffer chosen by bufferIndex and is
     * then copied to graphics, while everything else draws straight to graphics.
     */
    public final void render(Graphics graphics) {
        int viewW   = Screen.viewW;
        int viewH   = Screen.viewH;
        Sprite sprite = GameDataStore.getNode(this.imageName);
        // The other buffer, which holds the previous frame's background.
        int nextIndex = (this.bufferIndex + 1) % 2;
        if (this.game.imageMap == null) {
            // Double-buffered background: reuse the previous frame and redraw only the exposed edges.
            if (GameUtils.images[0] != null && GameUtils.images[1] != null) {
                Graphics buffer = GameUtils.bufferGraphics[this.bufferIndex];
                buffer.setClip(0, 0, viewW, viewH);
                buffer.setColor(0);
                buffer.fillRect(0, 0, viewW, viewH);
                if (sprite != null) {
                    // firstCol is the tile column at the view's left edge, clamped to 0.
                    this.firstCol = (0 - this.offsetX) / 16;
                    if (this.firstCol < 0) {
                        this.firstCol = 0;
                    }
                    // Example: width 20, firstCol 3, viewW 176 give (17*16 - 176)/16 = 6, so
                    // endCol = 20 - 6 + 1 = 15 and columns 3 to 14 are drawn; narrower maps give a
                    // value above width, which is clamped.
                    this.endCol = this.width - ((this.width - this.firstCol << 4) - viewW) / 16 + 1;
                    if (this.endCol > this.width) {
                        this.endCol = this.width;
                    }
                    this.firstRow = (0 - this.offsetY) / 16;
                    if (this.firstRow < 0) {
                        this.firstRow = 0;
                    }
                    this.endRow = this.height - ((this.height - this.firstRow << 4) - viewH) / 16 + 1;
                    if (this.endRow > this.height) {
                        this.endRow = this.height;
                    }
                    // A jump of more than one tile cannot be patched from two edge strips, so it
                    // forces a full repaint.
                    if (Math.abs(this.lastOffsetX - this.offsetX) > 16 || Math.abs(this.lastOffsetY - this.offsetY) > 16) {
                        this.needsRedraw = true;
                    }
                    if (this.needsRedraw) {
                        this.drawLayer(buffer, sprite, this.baseLayer);
                        this.needsRedraw = false;
                    } else {
                        int dx = this.offsetX - this.lastOffsetX;
                        int dy = this.offsetY - this.lastOffsetY;
                        // Copies the previous frame shifted by the scroll distance, then repaints
                        // two tile rows or columns on each exposed side, since a shift of up to 16
                        // pixels can straddle two tiles.
                        buffer.drawImage(GameUtils.images[nextIndex], dx, dy, 0);
                        if (dx < 0) {
                            // A negative dx moves the map left and exposes the right edge; the
                            // other cases mirror this.
                            this.drawLayerSlice(buffer, sprite, false, this.firstRow, this.endRow, this.endCol - 1);
                            this.drawLayerSlice(buffer, sprite, false, this.firstRow, this.endRow, this.endCol - 2);
                        }
                        if (dx > 0) {
                            this.drawLayerSlice(buffer, sprite, false, this.firstRow, this.endRow, this.firstCol);
                            this.drawLayerSlice(buffer, sprite, false, this.firstRow, this.endRow, this.firstCol + 1);
                        }
                        if (dy < 0) {
                            this.drawLayerSlice(buffer, sprite, true, this.firstCol, this.endCol, this.endRow - 1);
                            this.drawLayerSlice(buffer, sprite, true, this.firstCol, this.endCol, this.endRow - 2);
                        }
                        if (dy > 0) {
                            this.drawLayerSlice(buffer, sprite, true, this.firstCol, this.endCol, this.firstRow);
                            this.drawLayerSlice(buffer, sprite, true, this.firstCol, this.endCol, this.firstRow + 1);
                        }
                    }
                    this.lastOffsetX = this.offsetX;
                    this.lastOffsetY = this.offsetY;
                }
                graphics.drawImage(GameUtils.images[this.bufferIndex], 0, 0, 0);
            }
        } else {
            // With an imageMap set, it draws the background itself, and the buffers and tile
            // bounds are left untouched.
            this.game.imageMap.draw(graphics, this.offsetX, this.offsetY);
        }
        // Entries come in groups of four: code, face id, cell x, cell y. Codes above 50 are drawn on top.
        Vector entries = this.game.marks;
        // Marks cycle through frames 0, 1 and 2, changing every 3 updates.
        int frameNo = this.frameCounter / 3 % 3;
        for (int idx = 0; idx < entries.size(); idx += 4) {
            int code;
            if ((code = ((Integer) entries.elementAt(idx)).intValue()) <= 50) {
                int spriteId = ((Integer) entries.elementAt(idx + 1)).intValue();
                int cellX = ((Integer) entries.elementAt(idx + 2)).intValue();
                int cellY = ((Integer) entries.elementAt(idx + 3)).intValue();
                Sprite face = FaceCache.getFace(spriteId);
                // The face is centred horizontally on the cell with its bottom on the cell's
                // bottom: a 24x32 face at cellX 2 draws at x offsetX + 32 - 4.
                face.drawFrame(graphics, frameNo, this.offsetX + (cellX << 4) - (face.getWidth() - 16) / 2, this.offsetY + (cellY << 4) + 16 - face.getHeight());
            }
        }
        this.visibleSprites.removeAllElements();
        for (int idx = 0; idx < this.sprites.size(); ++idx) {
            Actor actor;
            Sprite sp;
            // Actors whose sprite box lies wholly outside the view are skipped.
            int sw = (sp = GameDataStore.getNode((actor = (Actor) this.sprites.elementAt(idx)).spriteName)).getWidth();
            int sh = sp.getHeight();
            int sx = this.offsetX + actor.pixelX + actor.drawOffsetX - (sw - 16) / 2;
            int sy = this.offsetY + actor.pixelY + actor.drawOffsetY - sh + 16;
            if (sx > -sw && sx < viewW && sy > -sh && sy < viewH) {
                int j = 0;
                Actor other;
                // Insertion sort: actors with noCollide false come first, ordered by pixelY, and
                // noCollide actors follow ordered by pixelX; equal keys keep list order.
                while (j < this.visibleSprites.size() && ((other = (Actor) this.visibleSprites.elementAt(j)).noCollide || actor.noCollide || other.pixelY <= actor.pixelY) && (!other.noCollide || !actor.noCollide || other.pixelX <= actor.pixelX) && (!other.noCollide || actor.noCollide)) {
                    ++j;
                }
                this.visibleSprites.insertElementAt(actor, j);
            }
        }
        for (int idx = 0; idx < this.visibleSprites.size(); ++idx) {
            Actor actor = (Actor) this.visibleSprites.elementAt(idx);
            int offX = this.offsetX;
            int offY = this.offsetY;
            // Only animated actors with a frame table are drawn, though the sort above includes
            // the others.
            if (actor.animated && actor.frameTable != null) {
                FrameTable table = actor.frameTable;
                int px = offX + actor.pixelX + actor.drawOffsetX;
                int py = offY + actor.pixelY + actor.drawOffsetY;
                short[] spec = (short[]) table.table.get(actor.animKey);
                Sprite sp = GameDataStore.getNode(actor.spriteName);
                if (spec != null && sp != null) {
                    // Pattern "1*1*1" draws frame frameDuration - 1; others draw spec[3] plus
                    // frameIndex, so spec[3] is the animation's first sprite frame.
                    sp.drawFrame(graphics, table.pattern.equals("1*1*1") ? (actor.frameDuration - 1) : (spec[3] + actor.frameIndex), px - (sp.getWidth() - 16) / 2, py - sp.getHeight() + 16);
                }
            }
        }
        // The overlay layer is drawn over the actors, straight to graphics, using the tile bounds
        // from the buffered pass.
        if (this.overlayLayer != null) {
            this.drawLayer(graphics, sprite, this.overlayLayer);
        }
        // Marks with codes above 50 are drawn over the overlay layer.
        for (int idx = 0; idx < entries.size(); idx += 4) {
            int code;
            if ((code = ((Integer) entries.elementAt(idx)).intValue()) > 50) {
                int spriteId = ((Integer) entries.elementAt(idx + 1)).intValue();
                int cellX = ((Integer) entries.elementAt(idx + 2)).intValue();
                int cellY = ((Integer) entries.elementAt(idx + 3)).intValue();
                Sprite sp = FaceCache.getFace(spriteId);
                sp.drawFrame(graphics, frameNo, this.offsetX + (cellX << 4) - (sp.getWidth() - 16) / 2, this.offsetY + (cellY << 4) + 16 - sp.getHeight());
            }
        }
        // Both game flags must be set for the fixed no-encounter status text to appear at the
        // top-left.
        if (this.game.nfPending && this.game.nfOpened) {
            graphics.setClip(0, 0, Screen.viewW, Screen.viewH);
            graphics.setColor(16773250);
            GameUtils.drawWrappedText("不遇敌状态中", 0, 0, 1, graphics, 1, 1);
            graphics.setClip(0, 0, Screen.viewW, Screen.viewH);
        }
        Actor hero;
        // Menu icons appear only while the type 0 actor exists, is enabled and has hasMenu set.
        if ((hero = this.findSprite(0)) != null && hero.enabled && hero.hasMenu) {
            Sprite icon = GameDataStore.getNode("menuicon");
            // With feature 5, frames 0 and 1 go in the two bottom corners, swapped by
            // Screen.softKeysSwapped; otherwise a single icon sits bottom-right when swapped and
            // bottom-left when not.
            if (FeatureTriggers.isEnabled((byte) 5)) {
                if (Screen.softKeysSwapped) {
                    icon.drawFrame(graphics, 0, 0, Screen.viewH - icon.getHeight());
                    icon.drawFrame(graphics, 1, Screen.viewW - icon.getWidth(), Screen.viewH - icon.getHeight());
                } else {
                    icon.drawFrame(graphics, 1, 0, Screen.viewH - icon.getHeight());
                    icon.drawFrame(graphics, 0, Screen.viewW - icon.getWidth(), Screen.viewH - icon.getHeight());
                }
            } else if (Screen.softKeysSwapped) {
                icon.draw(graphics, Screen.viewW - icon.getWidth(), Screen.viewH - icon.getHeight());
            } else {
                icon.draw(graphics, 0, Screen.viewH - icon.getHeight());
            }
        }
        graphics.setClip(0, 0, viewW, viewH);
        // Flipping here makes this frame's buffer the source that the next render shifts.
        this.bufferIndex = nextIndex;
    }
}
