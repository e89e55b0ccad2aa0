/*
 * Default movement policy that TileMap.update consults for each actor on a 16-pixel tile grid
 * whose cells record occupants as type id plus 10. canEnter checks bounds and occupancy and stores
 * the blocking occupant in blockedTile. onArrive, canTurn and onFinish are empty hooks here.
 * TileMap.update resets blockedTile before each step and turnQueued after onArrive, so overriding
 * classes see fresh values.
 */
package unnamed;

public class MoveRules
{
    public ScriptGame context;
    int blockedTile;
    boolean turnQueued;

    public MoveRules(final ScriptGame context) {
        this.context = context;
    }

    /**
     * Snaps the actor to the tile under its pixel position (pixel 40 gives tile 2) and saves that
     * cell's old value in underTile before marking the cell occupied. TileMap.update later writes
     * underTile back when the actor leaves.
     */
    public boolean initSprite(final Actor actor) {
        actor.startTileX = (short)(actor.pixelX / 16);
        actor.startTileY = (short)(actor.pixelY / 16);
        actor.tileX = actor.startTileX;
        actor.tileY = actor.startTileY;
        actor.lastTileX = actor.startTileX;
        actor.lastTileY = actor.startTileY;
        actor.moving = false;
        actor.queuedFacing = -1;
        actor.underTile = actor.mapCells[actor.tileY * actor.mapWidth + actor.tileX];
        actor.mapCells[actor.tileY * actor.mapWidth + actor.tileX] = (byte)(actor.typeId + 10);
        return false;
    }

    public final boolean canEnter(final Actor actor, final int x, final int y) {
        if (x < 0 || x >= actor.mapWidth || y < 0 || y >= actor.mapHeight) {
            return false;
        }
        // noCollide actors pass through occupied cells but still stay inside the map bounds.
        if (actor.noCollide) {
            return true;
        }
        final int index;
        // Cells of 7 and above are occupied; the occupant's type id is the cell value minus 10.
        if (actor.mapCells[index = y * actor.mapWidth + x] >= 7) {
            // Cell values 7 to 9 give blockedTile -3 to -1; an actor of type 0 gives 0.
            this.blockedTile = actor.mapCells[index] - 10;
            return false;
        }
        return true;
    }

    public void onArrive(final Actor actor) {
    }

    /**
     * Returning true for a blocked step keeps stepsLeft unchanged so the move is retried; this
     * default lets the blocked step be used up.
     */
    public boolean canTurn(final Actor actor, final int tile) {
        return false;
    }

    public void onFinish(final Actor actor) {
    }
}
