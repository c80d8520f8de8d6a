/*
 * Holds a long as a minimal-length big-endian byte array in the inherited buffer. writeLong
 * replaces the buffer and length, and readLong rebuilds the value from the buffer's bytes.
 */
package libs;

import java.nio.ByteBuffer;

public final class VarLongBuffer extends ByteBufferHolder {
    public VarLongBuffer(byte[] bytes) {
        super(bytes);
    }

    public final long readLong() {
        long value = 0;
        for (int i = 0; i < this.buffer.limit(); i++) {
            // The last byte goes to the lowest position. Shifting left by 56 then unsigned right
            // clears sign extension. For example, bytes {0x01, 0x02} give 0x0102.
            value |= ((long) this.buffer.get((this.buffer.limit() - 1) - i) << 56) >>> (56 - i * 8);
        }
        return value;
    }

    public final void writeLong(long value) {
        int length;
        // Zero still takes one byte. Otherwise leading zero bytes are dropped: 0x1234 has six, so
        // its length is 2. A negative value keeps all 8 bytes.
        if (value == 0) {
            length = 1;
        } else {
            int leadingZeroBytes = 0;
            while (((0xFF00000000000000L >>> (leadingZeroBytes * 8)) & value) == 0 && leadingZeroBytes < 8) {
                leadingZeroBytes++;
            }
            length = 8 - leadingZeroBytes;
        }
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            // Fills from the end, so index length-1 takes the low byte. For example, 0x1234 gives
            // {0x12, 0x34}.
            bytes[i] = (byte) (value >>> ((length - i) - 1) * 8);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        this.buffer = buffer;
        this.length = buffer.limit();
    }
}
