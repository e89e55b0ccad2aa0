package unnamed;

/**
 * count always starts at 0; only index and label come from the caller.
 */
public final class Mission extends Object {
    public int index;
    public int count;
    public String label;

    public Mission(int index, String label) {
        this.index = index;
        this.count = 0;
        this.label = label;
    }

}
