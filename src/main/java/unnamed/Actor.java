package unnamed;

/**
 * A map actor (the player, an NPC or an object) on the TileMap. Its MoveRules is shared by every
 * actor of the same kind, so all per-actor movement and animation state lives here.
 */
public final class Actor {
    public int typeId;
    public String name;
    public String spriteName;
    public int pixelX;
    public int pixelY;
    public short tileX;
    public short tileY;
    public short startTileX;
    public short startTileY;
    public short lastTileX;
    public short lastTileY;
    public short underTile;
    public byte[] mapCells;
    public int mapWidth;
    public int mapHeight;
    // 0 up, 1 right, 2 down, 3 left, 4 or more stands still.
    public byte facing;
    public int stepsLeft;
    public boolean moving;
    public short moveDelay;
    public short moveDx;
    public short moveDy;
    public int speed;
    public int frameDuration;
    public FrameTable frameTable;
    public IntKey animKey = new IntKey();
    public int frameTick;
    public byte frameIndex;
    public byte frameStep = 1;
    public short drawOffsetX;
    public short drawOffsetY;
    public boolean enabled = true;
    public boolean animated = true;
    public boolean noCollide;
    public boolean hasMenu;
    public MoveRules moveRules;
    public boolean turnPending;
    public byte pendingFacing;
    public byte queuedFacing = -1;
    public boolean inputReady;
    public boolean reversing;
    public boolean stopped;
    public byte queuedDir = -1;
    public Object[] links;
    public int enemyId;
    public RingBuffer script;
    public boolean done;
    public boolean auto;
    public byte endMode;
    public int limit;
    public int frameWidth;
    public int frameHeight;

    /**
     * x and y are tiles; limit is the wander radius of "auto" actors; speedIndex indexes
     * Config.speedSteps; frameDuration is ticks per frame (the 1-based frame for "1*1*1");
     * animIndex is not used; links is the action script; frameWidth/frameHeight are the sprite
     * cut, -1 for a single-frame sheet.
     */
    public Actor(int typeId, String name, int x, int y, byte facing, byte limit, byte speedIndex, byte frameDuration, FrameTable frames, String spriteName, MoveRules rules, RingBuffer script, byte animIndex, Object[] links, int frameWidth, int frameHeight) {
        this.typeId = typeId;
        this.name = name;
        // initSprite takes the tile from the pixel position, the top-left of the cell.
        this.pixelX = x << 4;
        this.pixelY = y << 4;
        this.limit = limit;
        // speedIndex must be a valid index into Config.speedSteps, or the constructor throws.
        this.speed = Config.speedSteps[speedIndex];
        this.frameDuration = frameDuration;
        this.frameTable = frames;
        this.spriteName = spriteName;
        this.moveRules = rules;
        this.script = script;
        this.links = links;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // This runs after frameTable is set, because setFacing can restart the animation through
        // setKey.
        this.setFacing(facing);
    }

    public final void attachTo(int mapWidth, int mapHeight, byte[] mapCells) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.mapCells = mapCells;
        // The map fields are filled before initSprite, so the rules see the actor already
        // attached.
        this.moveRules.initSprite(this);
    }

    public final void setFacing(int facing) {
        this.facing = (byte) facing;
        // The state part (value % 100) stays and the direction is replaced: facing 2 while walking
        // gives key 201.
        this.setKey(facing * 100 + this.animKey.value % 100);
    }

    /**
     * 0 stands, 1 walks; the direction part of the frame key stays, so waiting (facing 4) keeps
     * the last look.
     */
    public final void setState(byte state) {
        // For example, key 201 with state 0 becomes 200.
        this.setKey(this.animKey.value / 100 * 100 + state);
    }

    /**
     * Frame key is direction*100+state, as FrameTable registers it; a new key restarts the
     * animation.
     */
    private void setKey(int value) {
        if (this.animKey.value != value) {
            this.animKey.value = value;
            this.setFrames(this.frameTable);
        }
    }

    public final void setFrames(FrameTable frames) {
        this.frameTable = frames;
        this.frameIndex = 0;
        this.frameStep = 1;
        this.frameTick = 0;
    }

    public final void setController(MoveRules rules) {
        // The cell under the actor gets its value back before the new rules place it again.
        this.dispose();
        this.moveRules = rules;
        rules.initSprite(this);
    }

    public final void setQueue(RingBuffer script) {
        this.script = script;
        // A new script clears done, so the actor does not treat it as already finished.
        this.done = false;
    }

    public final void moveTo(int x, int y, byte facing) {
        // The old cell is restored before the actor is placed on the new tile.
        this.dispose();
        this.pixelX = x << 4;
        this.pixelY = y << 4;
        this.moveRules.initSprite(this);
        // The facing is set after initSprite, so the given facing is the one that stays.
        this.setFacing(facing);
    }

    /**
     * Gives the cell back its value from before the actor stood on it.
     */
    public final void dispose() {
        // Needs attachTo to have run. The grid is row-major, so tile (3,2) on a 20-wide map is
        // cell 2*20+3 = 43.
        this.mapCells[this.tileY * this.mapWidth + this.tileX] = (byte) this.underTile;
    }

    /**
     * Turns to the given direction and queues the action script.
     */
    public final void performAction(int facing) {
        this.setFacing(facing);
        this.moveRules.context.queueCommands(this.links, false);
    }
}
