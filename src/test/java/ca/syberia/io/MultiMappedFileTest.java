/*
 * Tests MultiMappedFile through its stream-style API: a file pointer moved by seek, typed reads
 * and writes, and buffered writes flushed to volume files. create makes a 2500-byte file in
 * 1000-byte volumes, which is three volumes with a last one of 500 bytes; reopen rebuilds it from
 * the volume names on disk. The tests cover crossing volumes, resizing, changed buffer sizes,
 * end-of-data and range checks, long UTF strings, a missing volume, and the statistics counts.
 */
package ca.syberia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiMappedFileTest {

    @TempDir
    File m_dir;

    private MultiMappedFile create() throws IOException {
        return new MultiMappedFile(m_dir.getPath(), "mm", 2500, 1000);
    }

    private MultiMappedFile reopen() throws IOException {
        return new MultiMappedFile(m_dir.getPath(), MultiMappedFile.getExistingFileNames(m_dir.getPath(), "mm", ".nmx"));
    }

    /**
     * Neighbouring bytes differ (1, 8, 15, 22, ...), so a shifted or misplaced copy fails the
     * comparison.
     */
    static byte[] pattern(int length) {
        final byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 7 + 1);
        }
        return b;
    }

    @Test
    void writesAcrossVolumesAndReadsBackAfterReopen() throws IOException {
        MultiMappedFile file = create();
        assertArrayEquals(new String[] {"mm_001.nmx", "mm_002.nmx", "mm_003.nmx"}, file.getVolumeFileNames());
        // Allocates all 2500 bytes so the reads after reopening stay inside allocated space.
        file.allocateSpace(2500);
        assertEquals(2500, file.getAllocatedSpace());

        // The int at 990 to 993 and the long that follows cross the first volume boundary at 1000.
        file.seek(990);
        file.writeInt(42);
        file.writeLong(1234567890123L);
        file.writeUTF("across");
        file.writeDouble(2.5);
        // 30 bytes from 1985 cross the boundary at 2000 into the short last volume.
        file.seek(1985);
        file.write(pattern(30));
        file.close();

        file = reopen();
        // After reopening, the length is that of the whole volume set, 2500.
        assertEquals(2500, file.getLength());
        file.seek(990);
        assertEquals(42, file.readInt());
        assertEquals(1234567890123L, file.readLong());
        assertEquals("across", file.readUTF());
        assertEquals(2.5, file.readDouble());
        final byte[] read = new byte[30];
        file.seek(1985);
        file.readFully(read);
        assertArrayEquals(pattern(30), read);
        file.close();
    }

    @Test
    void growsAndShrinksTheVolumeSet() throws IOException {
        final MultiMappedFile file = create();
        file.allocateSpace(2500);
        file.seek(2400);
        file.writeInt(7);
        // 4200 needs five 1000-byte volumes, the last one 200 bytes long; the int written at 2400
        // must survive the growth.
        file.setLength(4200);
        assertArrayEquals(new String[] {"mm_001.nmx", "mm_002.nmx", "mm_003.nmx", "mm_004.nmx", "mm_005.nmx"},
                file.getVolumeFileNames());
        assertEquals(4200, file.getLength());
        file.seek(2400);
        assertEquals(7, file.readInt());

        // Shrinking to 1500 drops volumes 3 to 5, and the files are gone from disk too, as the
        // later getExistingFileNames check shows.
        file.setLength(1500);
        assertArrayEquals(new String[] {"mm_001.nmx", "mm_002.nmx"}, file.getVolumeFileNames());
        assertEquals(1500, file.getLength());
        assertThrows(IOException.class, () -> file.setLength(0));
        assertEquals(1500, file.getLength());
        file.close();
        assertEquals(2, MultiMappedFile.getExistingFileNames(m_dir.getPath(), "mm", ".nmx").length);
        assertEquals(1500, reopen().getLength());
    }

    @Test
    void keepsPendingWritesAcrossNewBufferSizesAndReadsToTheLastByte() throws IOException {
        final MultiMappedFile file = create();
        file.allocateSpace(2500);
        // 20 bytes from 2470 end at 2490. Changing the buffer sizes must not lose them while they
        // may still be unflushed.
        file.seek(2470);
        file.write(pattern(20));
        file.setBufferSizes(100, 100);
        file.seek(2470);
        final byte[] read = new byte[30];
        // 30 bytes from 2470 reach the last byte, 2499; the 10 bytes never written read as zero,
        // which matches the zero padding of copyOf.
        file.readFully(read);
        assertArrayEquals(Arrays.copyOf(pattern(20), 30), read);
        file.close();
    }

    @Test
    void refusesReadsPastTheEndOfData() throws IOException {
        final MultiMappedFile file = create();
        // With nothing allocated, the 10 written and flushed bytes are all the data, so position
        // 10 is at the end.
        file.write(pattern(10));
        file.flush();
        file.seek(10);
        assertThrows(EOFException.class, file::readByte);
        file.seek(5);
        // From 5 only five bytes remain, so a 10-byte readFully fails instead of returning a
        // partial read.
        assertThrows(EOFException.class, () -> file.readFully(new byte[10]));
        file.close();
    }

    @Test
    void readsBackALongUtfString() throws IOException {
        // The 40000 one-byte characters plus the two-byte length prefix of writeUTF span three
        // 20000-byte volumes.
        final MultiMappedFile file = new MultiMappedFile(m_dir.getPath(), "utf", 50000, 20000);
        file.allocateSpace(50000);
        final String text = "x".repeat(40000);
        file.seek(0);
        file.writeUTF(text);
        file.seek(0);
        assertEquals(text, file.readUTF());
        file.close();
    }

    @Test
    void refusesABrokenVolumeSet() throws IOException {
        create().close();
        // Deleting the middle volume leaves a gap in the numbering, and reopening must refuse it.
        new File(m_dir, "mm_002.nmx").delete();
        assertThrows(IOException.class, this::reopen);
    }

    @Test
    void refusesPositionsOutsideTheFile() throws IOException {
        final MultiMappedFile file = create();
        // 2500 is one past the last valid position, so seeking there must fail, as must a negative
        // position.
        assertThrows(IOException.class, () -> file.seek(2500));
        assertThrows(IOException.class, () -> file.seek(-1));
        // 2501 exceeds the file length. A range starting at 100 is refused too on this file, where
        // nothing is allocated yet.
        assertThrows(IOException.class, () -> file.allocateSpaceFrom(0, 2501));
        assertThrows(IOException.class, () -> file.allocateSpaceFrom(100, 10));
        file.close();
    }

    @Test
    void countsReadsAndWritesInItsStatistics() throws IOException {
        final MultiMappedFile file = create();
        file.seek(0);
        file.write(pattern(100));
        file.writeInt(1);
        file.flush();
        file.seek(0);
        file.readInt();
        // false selects the write figures and true the read figures. Two writes total 104 bytes
        // (100 plus 4) with one flush, and the single readInt counts 4 bytes at a 0% hit ratio.
        final Map<String, String> writes = file.getStatistics(false);
        final Map<String, String> reads = file.getStatistics(true);
        assertEquals("2", writes.get("Write count"));
        assertEquals("104", writes.get("bytes"));
        assertEquals("1", writes.get("flush count"));
        assertEquals("1", reads.get("Read count"));
        assertEquals("4", reads.get("bytes"));
        assertEquals("0%", reads.get("Hit Ratio"));
        file.close();
    }
}
