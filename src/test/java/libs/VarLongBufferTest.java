/*
 * Checks that VarLongBuffer writes a long as its shortest big-endian bytes and reads it back.
 */
package libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VarLongBufferTest {
    @Test
    public void writesShortestBigEndianAndReadsItBack() {
        VarLongBuffer buffer = new VarLongBuffer(new byte[0]);
        buffer.writeLong(258);
        // 258 = 0x0102, so the bytes are {1, 2}; the backing array must be exactly that long, with
        // no leading zeros or spare capacity.
        assertArrayEquals(new byte[]{1, 2}, buffer.buffer.array());
        assertEquals(2, buffer.length);
        assertEquals(258, new VarLongBuffer(new byte[]{1, 2}).readLong());
        // Writing 0 must replace the content with the single byte {0}, not with an empty array.
        buffer.writeLong(0);
        assertArrayEquals(new byte[]{0}, buffer.buffer.array());
        assertEquals(0, buffer.readLong());
    }
}
