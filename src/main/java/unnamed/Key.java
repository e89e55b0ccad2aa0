package unnamed;

/**
 * Wraps an int so it can be used as a hash key.
 */
public final class Key {
    public int value;

    public Key() {
    }

    public Key(int code) {
        value = code;
    }

    /**
     * The wrapped int serves directly as the hash, so equal values always hash equally.
     */
    @Override
    public final int hashCode() {
        return value;
    }

    @Override
    public final boolean equals(Object obj) {
        Key key;

        // Null and other types are unequal; keys match only on identical int values.
        if (!(obj instanceof Key)) {
            return false;
        } else if ((key = (Key)obj).value == value) {
            return true;
        } else {
            return false;
        }
    }
}
