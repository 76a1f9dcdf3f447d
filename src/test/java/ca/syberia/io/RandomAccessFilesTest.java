/*
 * Tests RandomAccess2InputStreamAdapter over SimpleRandomAccess, and the plain
 * SimpleIntRandomAccessFile and SimpleLongRandomAccessFile, each on a file in a temporary
 * directory.
 */
package ca.syberia.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomAccessFilesTest {

    @TempDir
    File m_dir;

    @Test
    void adapterReadsMarksResetsAndSkips() throws IOException {
        final File file = new File(m_dir, "digits");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        final RandomAccess2InputStreamAdapter in = new RandomAccess2InputStreamAdapter(new SimpleRandomAccess(file, "r"));
        assertTrue(in.markSupported());
        assertEquals('0', in.read());
        // The mark is taken after '0' is read, at position 1, so reset returns to '1'.
        in.mark(0);
        final byte[] b = new byte[3];
        assertEquals(3, in.read(b, 0, 3));
        assertEquals("123", new String(b, StandardCharsets.US_ASCII));
        in.reset();
        assertEquals('1', in.read());
        // skip(2) passes '2' and '3', so '4' comes next.
        assertEquals(2, in.skip(2));
        assertEquals('4', in.read());
        // reset uses up the mark, so a second reset without a new mark fails with this message.
        assertEquals("Mark not called!", assertThrows(IOException.class, in::reset).getMessage());
        // After '4' five bytes remain; skipping four leaves '9', and then -1 marks the end.
        assertEquals(4, in.skip(4));
        assertEquals('9', in.read());
        assertEquals(-1, in.read());
        in.close();
    }

    @Test
    void plainFilesWriteAndReadBack() throws IOException {
        final SimpleIntRandomAccessFile ints = new SimpleIntRandomAccessFile(new File(m_dir, "int"), "rw");
        ints.writeInt(5);
        ints.writeShort(6);
        // An int and a short make 6 bytes, so the pointer and the length are both 6.
        assertEquals(6, ints.getPointer());
        assertEquals(6, ints.getLength());
        ints.seek(4);
        assertEquals(6, ints.readShort());
        // At position 6, the end, nothing is skipped and 0 is returned.
        assertEquals(0, ints.skipBytes(10));
        ints.close();

        final SimpleLongRandomAccessFile longs = new SimpleLongRandomAccessFile(new File(m_dir, "long"), "rw");
        // The length is set to 16 first, so the long written at 8 ends exactly at the end of the
        // file.
        longs.setLength(16);
        longs.seek(8);
        longs.writeLong(1L << 40);
        assertEquals(16, longs.getPointer());
        assertEquals(16, longs.getLength());
        longs.seek(8);
        assertEquals(1L << 40, longs.readLong());
        longs.close();
    }
}
