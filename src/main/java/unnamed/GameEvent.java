/*
 * Holds an event's fired and repeatable flags and its payload, with identity reduced to the
 * integer key given at construction: equals and hashCode read only that key, so two events with
 * the same key are equal whatever their flags or payload.
 */
package unnamed;

public final class GameEvent {
    private int hashKey;
    public boolean fired;
    public boolean repeatable;
    public Object[] payload;

    public GameEvent(int hashKey, boolean fired, boolean repeatable, Object[] payload) {
        this.hashKey = hashKey;
        this.fired = fired;
        this.repeatable = repeatable;
        this.payload = payload;
    }

    public final int hashCode() {
        return this.hashKey;
    }

    public final boolean equals(Object other) {
        if (!(other instanceof GameEvent)) return false;
        GameEvent that = (GameEvent) other;
        if ((that.hashKey == this.hashKey)) return true;
        return false;
    }

}
