package libs;

import java.nio.ByteBuffer;

/**
 * Holds bytes as a ByteBuffer and their length; subclasses read and replace both.
 */
public class ByteBufferHolder {
    public ByteBuffer buffer;
    public int length;

    public ByteBufferHolder(byte[] bArr) {
        this.buffer = ByteBuffer.wrap(bArr);
        this.length = bArr.length;
    }
}
