package unnamed;

/**
 * A first-in first-out queue of objects: the script queue, battle logs and move scripts.
 * ScriptRunner walks a move script with pos without taking rows out of it.
 */
public final class RingBuffer {
    public Object[] elements;
    public int base;
    public int size;
    public int pos;

    public RingBuffer(int capacity) {
        elements = new Object[capacity];
    }

    /**
     * The given array is used as it is and counts as full, so the first add grows it.
     */
    public RingBuffer(Object[] rows) {
        elements = rows;
        size = rows.length;
    }

    public void add(Object o) {
        if (size == elements.length) {
            // Growing to 2n + 1 lets a zero capacity grow too. Copying through get unwraps the
            // rows so they start at base 0.
            Object[] grown = new Object[elements.length * 2 + 1];
            for (int i = 0; i < size; i++) {
                grown[i] = get(i);
            }
            elements = grown;
            base = 0;
        }
        elements[(base + size++) % elements.length] = o;
    }

    public Object remove() {
        Object o = elements[base];
        elements[base] = null;
        base = (base + 1) % elements.length;
        size--;
        return o;
    }

    public Object get(int i) {
        return elements[(base + i) % elements.length];
    }

    public void clear() {
        for (int i = 0; i < elements.length; i++) {
            elements[i] = null;
        }
        base = size = pos = 0;
    }
}
