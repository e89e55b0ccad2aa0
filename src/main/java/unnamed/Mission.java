package unnamed;

/**
 * state always starts at 0; only index and label come from the caller.
 */
public final class Mission {
    public int index;
    public int state;
    public String label;

    public Mission(int index, String label) {
        this.index = index;
        this.state = 0;
        this.label = label;
    }

}
