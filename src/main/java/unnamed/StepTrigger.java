package unnamed;

/**
 * A step-on trigger of the scene: tiles are short[2] {x, y} and commands are String[] commands,
 * queued when the player finishes a step on one of the tiles.
 */
public final class StepTrigger {
    public Object[] tiles;
    public Object[] commands;

    /**
     * Both arrays are held as given.
     */
    public StepTrigger(Object[] tiles, Object[] commands) {
        this.tiles = tiles;
        this.commands = commands;
    }
}
