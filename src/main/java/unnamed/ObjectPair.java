package unnamed;

/**
 * A step-on trigger of the scene: keys are the tiles (short[2] {x, y}) and values the commands
 * (String[]) queued when the player finishes a step on one of them.
 */
public final class ObjectPair {
    public Object[] keys;
    public Object[] values;

    public ObjectPair(Object[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }
}
