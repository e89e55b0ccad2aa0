package unnamed;

/**
 * Wraps an int so it can be used as a hash key.
 */
public final class IntKey {
    /**
     * The value is mutable. Changing it on a key already stored in a Hashtable leaves the entry in
     * the wrong bucket.
     */
    public int value;

    public IntKey() {
    }

    public IntKey(int code) {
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
        IntKey key;

        // Null and other types are unequal; keys match only on identical int values.
        if (!(obj instanceof IntKey)) {
            return false;
        } else if ((key = (IntKey)obj).value == value) {
            return true;
        } else {
            return false;
        }
    }
}
