/*
 * Wraps a byte array without copying it, so changes to the array show through the buffer; length
 * starts as the array's length.
 */
package libs;

import java.nio.ByteBuffer;

/**
 * Holds bytes as a ByteBuffer and their length; subclasses read and replace both.
 */
public class ByteBufferHolder {
    public ByteBuffer buffer;
    public int length;

    public ByteBufferHolder(byte[] bytes) {
        this.buffer = ByteBuffer.wrap(bytes);
        this.length = bytes.length;
    }
}
