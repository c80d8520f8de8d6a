package libs;

import java.nio.ByteBuffer;

public final class VarLongBuffer extends ByteBufferHolder {
    public VarLongBuffer(byte[] bArr) {
        super(bArr);
    }

    /**
     * Reads the buffer as a big-endian unsigned number; bytes 01 02 give 258.
     */
    public final long readLong() {
        long j = 0;
        for (int i = 0; i < this.buffer.limit(); i++) {
            j |= ((long) this.buffer.get((this.buffer.limit() - 1) - i) << 56) >>> (56 - i * 8);
        }
        return j;
    }

    /**
     * Writes the shortest big-endian form, at least one byte: 258 becomes 01 02, and 0 becomes a
     * single 00.
     */
    public final void writeLong(long j) {
        int i;
        if (j == 0) {
            i = 1;
        } else {
            int i2 = 0;
            while ((((-72057594037927936L) >>> (i2 * 8)) & j) == 0 && i2 < 8) {
                i2++;
            }
            i = 8 - i2;
        }
        byte[] bArr = new byte[i];
        for (int i3 = i - 1; i3 >= 0; i3--) {
            bArr[i3] = (byte) (j >>> ((i - i3) - 1) * 8);
        }
        ByteBuffer original = ByteBuffer.wrap(bArr);
        this.buffer = original;
        this.length = original.limit();
    }
}
