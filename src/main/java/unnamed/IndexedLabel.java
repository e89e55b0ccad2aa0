package unnamed;

/**
 * count always starts at 0; only index and label come from the caller.
 */
public final class IndexedLabel extends Object {
    public int index;
    public int count;
    public String label;

    public IndexedLabel(int index, String label) {
        this.index = index;
        this.count = 0;
        this.label = label;
    }

}
