package unnamed;

/**
 * A growable list of ints: the separator positions of GameUtils.splitTable, the battle drops,
 * and the value and operator stacks of the condition parser (push, pop, peek).
 */
public final class IntList {
    public int size;
    private int[] data;

    public IntList(int capacity) {
        data = new int[capacity];
    }

    public void add(int value) {
        if (size == data.length) {
            // Doubling plus one lets a capacity of 0 grow as well: 0 becomes 1, and 20 becomes 41.
            int[] grown = new int[data.length * 2 + 1];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = value;
    }

    public int get(int i) {
        return data[i];
    }

    public void push(int value) {
        add(value);
    }

    public int pop() {
        // There is no empty check, so pop or peek on an empty list throws.
        return data[--size];
    }

    public int peek() {
        return data[size - 1];
    }
}
