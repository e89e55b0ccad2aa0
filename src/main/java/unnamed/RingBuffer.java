package unnamed;

/**
 * A first-in first-out queue of objects: the script queue, battle logs and move scripts.
 * ScriptRunner walks a move script with pos without taking rows out of it.
 */
public final class RingBuffer {
    public Object[] commands;
    public int base;
    public int size;
    public int pos;

    public RingBuffer(int capacity) {
        commands = new Object[capacity];
    }

    public RingBuffer(Object[] rows) {
        commands = rows;
        size = rows.length;
    }

    public void add(Object o) {
        if (size == commands.length) {
            Object[] grown = new Object[commands.length * 2 + 1];
            for (int i = 0; i < size; i++) {
                grown[i] = get(i);
            }
            commands = grown;
            base = 0;
        }
        commands[(base + size++) % commands.length] = o;
    }

    public Object remove() {
        Object o = commands[base];
        commands[base] = null;
        base = (base + 1) % commands.length;
        size--;
        return o;
    }

    public Object get(int i) {
        return commands[(base + i) % commands.length];
    }

    public void clear() {
        for (int i = 0; i < commands.length; i++) {
            commands[i] = null;
        }
        base = size = pos = 0;
    }
}
