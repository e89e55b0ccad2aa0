package unnamed;

/**
 * A step-on trigger of the scene: keys are the tiles (short[2] {x, y}) and values the commands
 * (String[]) queued when the player finishes a step on one of them.
 */
public final class StepTrigger {
    public Object[] keys;
    public Object[] values;

    public StepTrigger(Object[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
    }
}
