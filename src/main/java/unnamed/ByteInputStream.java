package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Adds nothing over ByteArrayInputStream beyond the constructor.
 */
public final class ByteInputStream extends ByteArrayInputStream {

    public ByteInputStream(byte[] buffer) {
        super(buffer);
    }

}
