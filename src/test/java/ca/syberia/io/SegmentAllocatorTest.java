/*
 * Tests SegmentAllocator over threaded multi-mapped files, plain or concurrent. The tests cover
 * allocating, freeing and reusing fixed-size segments, reading the allocation table back after
 * reopening, exporting used segments, fragmentation, running out of segments, bounds inside a
 * segment, and rebuilding a damaged or wiped table with the validator. Each stored segment begins
 * with the ID from Header.writeID followed by an int; store writes that pair and valueOf checks
 * it. The last test exercises Header's ID matching and HeaderSegmentValidator directly.
 */
package ca.syberia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ca.syberia.util.progress.ProgressMonitor;

class SegmentAllocatorTest {

    private static final int KB = 1024;
    private static final int SEGMENT = 128 * KB;
    private static final String ID = "DATA";
    /**
     * Segments that begin with the bytes of ID count as used, as the last test shows by contrast
     * with another ID.
     */
    private static final HeaderSegmentValidator VALIDATOR =
            new HeaderSegmentValidator(new byte[][] {ID.getBytes(StandardCharsets.UTF_8)});

    @TempDir
    File m_dir;

    /** 1 MiB in 512 KiB volumes: one table segment and seven data segments of 128 KiB. */
    private ThreadedRandomAccessFile create(boolean concurrent, long size, long volumeSize) throws IOException {
        // Both kinds use the prefix seg and the .nmx extension, so getExistingFileNames(dir,
        // "seg", ".nmx") finds either set of volumes again.
        return concurrent
                ? new ConcurrentMultiMappedFile(m_dir.getPath(), "seg", ".nmx", size, volumeSize)
                : new ThreadedMultiMappedFile(m_dir.getPath(), "seg", size, volumeSize);
    }

    private static Segment store(SegmentAllocator allocator, int value) throws Exception {
        final Segment segment = allocator.allocate();
        Header.writeID(segment, ID);
        segment.writeInt(value);
        // Flushed so the data is in the file before a reopen, or before a raw write over the
        // table.
        segment.flush();
        return segment;
    }

    private static int valueOf(Segment segment) throws IOException {
        // Rewinds first, because the ID is checked from the start of the segment.
        segment.seek(0);
        assertTrue(Header.verifyID(segment, ID));
        return segment.readInt();
    }

    @Test
    void allocatesReusesAndReadsTheTableBack() throws Exception {
        ThreadedRandomAccessFile file = create(false, 1024 * KB, 512 * KB);
        SegmentAllocator allocator = new SegmentAllocator(file, SEGMENT, VALIDATOR);
        // 1024 KiB / 128 KiB = 8 segments, one of which holds the table, leaving 7.
        assertEquals(7, allocator.getNumSegments());
        // getFirstSegment gives id 0, so the next two allocations get 1 and 2.
        final Segment first = allocator.getFirstSegment();
        assertEquals(0, first.getSegmentId());
        Header.writeID(first, ID);
        first.writeInt(0);
        assertEquals(1, store(allocator, 11).getSegmentId());
        final Segment third = store(allocator, 22);
        assertEquals(2, third.getSegmentId());

        // A freed segment reads back as null, and its id 1 is handed out again by the next
        // allocation.
        allocator.deallocate(allocator.getSegment(1));
        assertNull(allocator.getSegment(1));
        assertEquals(1, store(allocator, 33).getSegmentId());
        allocator.close();
        file.close();

        // Reopened without a segment size; the allocator is expected to read it back from the
        // table.
        file = new ThreadedMultiMappedFile(m_dir.getPath(), MultiMappedFile.getExistingFileNames(m_dir.getPath(), "seg", ".nmx"));
        allocator = new SegmentAllocator(file, VALIDATOR);
        assertEquals(SEGMENT, allocator.getSegmentSize());
        assertEquals(3, allocator.getNumUsedSegments());
        assertEquals(0, valueOf(allocator.getFirstSegment()));
        assertEquals(33, valueOf(allocator.getSegment(1)));
        assertEquals(22, valueOf(allocator.getSegment(2)));

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Three used segments plus the table make 4 * SEGMENT bytes. The export opens with ALOC,
        // the used count and the segment size (12 bytes). The skip then passes the rest of that
        // first segment (SEGMENT - 12), all of segment 0 (SEGMENT) and segment 1's ID, reaching
        // 33.
        assertEquals(4L * SEGMENT, allocator.writeUsedSegments(out));
        final DataInputStream exported = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(Header.verifyID(exported, "ALOC"));
        assertEquals(3, exported.readInt());
        assertEquals(SEGMENT, exported.readInt());
        exported.skipBytes(2 * SEGMENT - 12 + ID.length());
        assertEquals(33, exported.readInt());
        file.close();
    }

    @Test
    void reportsFragmentationAndRunsOutOfSegments() throws Exception {
        final ThreadedRandomAccessFile file = create(false, 1024 * KB, 512 * KB);
        final SegmentAllocator allocator = new SegmentAllocator(file, SEGMENT, VALIDATOR);
        // Allocations 0, 1 and 2 in a row leave no hole. Freeing 1 leaves a gap below the used
        // segment 2, and that counts as fragmented.
        assertFalse(allocator.isFragmented());
        for (int i = 0; i < 3; i++) {
            store(allocator, i);
        }
        assertFalse(allocator.isFragmented());
        allocator.deallocate(allocator.getSegment(1));
        assertTrue(allocator.isFragmented());
        assertArrayEquals(new int[] {1, 3, 4, 5, 6}, allocator.getFreeSegments());
        // Export is refused while the segments are fragmented.
        assertThrows(IOException.class, () -> allocator.writeUsedSegments(new ByteArrayOutputStream()));

        // Five more allocations fill 1, 3, 4, 5 and 6, leaving none free, so the next allocate
        // returns null instead of throwing.
        for (int i = 0; i < 5; i++) {
            store(allocator, i);
        }
        assertEquals(0, allocator.getNumFreeSegments());
        assertNull(allocator.allocate());
        file.close();
    }

    @Test
    void segmentRefusesAccessPastItsEnd() throws Exception {
        final ThreadedRandomAccessFile file = create(false, 1024 * KB, 512 * KB);
        final Segment segment = new SegmentAllocator(file, SEGMENT, VALIDATOR).allocate();
        // At SEGMENT - 2 only two bytes remain, so a 4-byte write or read fails. Seeking to
        // SEGMENT, one past the end, fails too.
        segment.seek(SEGMENT - 2);
        assertThrows(EOFException.class, () -> segment.writeInt(1));
        assertThrows(EOFException.class, segment::readInt);
        assertThrows(EOFException.class, () -> segment.seek(SEGMENT));
        file.close();
    }

    @Test
    void segmentCountsUtfStringsInBytes() throws Exception {
        final ThreadedRandomAccessFile file = create(false, 1024 * KB, 512 * KB);
        final Segment segment = new SegmentAllocator(file, SEGMENT, VALIDATOR).allocate();
        // é and à take two bytes each in writeUTF's encoding, so the string is 9 bytes for 7
        // chars; the int after it must be found at the right byte position.
        segment.writeUTF("d\u00e9j\u00e0 vu");
        segment.writeInt(7);
        segment.seek(0);
        assertEquals("d\u00e9j\u00e0 vu", segment.readUTF());
        assertEquals(7, segment.readInt());
        file.close();
    }

    @Test
    void allocatesAfterTheFileShrinksBelowTheLastAllocatedSegment() throws Exception {
        final ThreadedRandomAccessFile file = create(false, 1024 * KB, 512 * KB);
        final SegmentAllocator allocator = new SegmentAllocator(file, SEGMENT, VALIDATOR);
        // Segment 0 plus four stores use ids 0 to 4.
        allocator.getFirstSegment();
        for (int i = 1; i <= 4; i++) {
            store(allocator, i);
        }
        // 5 * SEGMENT holds only the table and ids 0 to 3, leaving id 4 past the end. After
        // resetNumSegments the count is 4 with none free, so allocate returns null.
        file.setLength(5L * SEGMENT);
        allocator.resetNumSegments();
        assertEquals(4, allocator.getNumSegments());
        assertNull(allocator.allocate());
        file.close();
    }

    @Test
    void refusesAnInvalidSegmentSize() throws Exception {
        final ThreadedRandomAccessFile file = create(false, 1024 * KB, 512 * KB);
        // 100 KiB is expected to be rejected as a segment size with SegmentAllocationException.
        assertThrows(SegmentAllocationException.class, () -> new SegmentAllocator(file, 100 * KB, VALIDATOR));
        file.close();
    }

    private void damageAndRecover(boolean concurrent, int offset, byte[] damage) throws Exception {
        final ThreadedRandomAccessFile file = create(concurrent, 1024 * KB, 512 * KB);
        final SegmentAllocator allocator = new SegmentAllocator(file, SEGMENT, VALIDATOR);
        for (int i = 0; i < 4; i++) {
            store(allocator, i * 11);
        }
        allocator.close();
        // The damage goes into the first segment, where the table lives, after the allocator has
        // closed and written it.
        file.write(offset, damage);
        file.flush();

        final ProgressMonitor monitor = new ProgressMonitor("recover");
        // Opening with a monitor is expected to rebuild the table, report 100 percent, and find
        // the four stored segments, ids 0 to 3, with their values intact.
        final SegmentAllocator recovered = new SegmentAllocator(file, VALIDATOR, monitor);
        assertEquals(100f, monitor.getPercentDone());
        assertEquals(SEGMENT, recovered.getSegmentSize());
        assertEquals(4, recovered.getNumUsedSegments());
        for (int i = 0; i < 4; i++) {
            assertEquals(i * 11, valueOf(recovered.getSegment(i)));
        }
        file.close();
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void rebuildsATableWhoseIdIsOverwritten(boolean concurrent) throws Exception {
        // Overwrites the table's four-byte ID at offset 0.
        damageAndRecover(concurrent, 0, "XXXX".getBytes(StandardCharsets.UTF_8));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void rebuildsATableWithAnInvalidSegmentSize(boolean concurrent) throws Exception {
        // Writes 7 as a big-endian int at offset 8, the field the test name calls the table's
        // segment size.
        damageAndRecover(concurrent, 8, new byte[] {0, 0, 0, 7});
    }

    @ParameterizedTest
    @ValueSource(ints = {128, 256, 512})
    void rediscoversTheSegmentSizeOfAWipedTable(int segmentKb) throws Exception {
        for (boolean concurrent : new boolean[] {false, true}) {
            // 8 MiB in 1 MiB volumes leaves room for five segments at the largest size tried, 512
            // KiB.
            final ThreadedRandomAccessFile file = create(concurrent, 8192 * KB, 1024 * KB);
            final SegmentAllocator allocator = new SegmentAllocator(file, segmentKb * KB, VALIDATOR);
            for (int i = 0; i < 5; i++) {
                store(allocator, i * 11);
            }
            allocator.close();
            // Zeroes the whole first segment, the table, so the segment size has to be found again
            // from the data.
            file.write(0, new byte[segmentKb * KB]);
            file.flush();

            final SegmentAllocator recovered = new SegmentAllocator(file, VALIDATOR);
            assertEquals(segmentKb * KB, recovered.getSegmentSize());
            for (int i = 0; i < 5; i++) {
                assertEquals(i * 11, valueOf(recovered.getSegment(i)));
            }
            file.delete();
        }
    }

    @Test
    void headerChecksTellIdsApart() throws Exception {
        final byte[][] ids = {{'A', 'B'}, {'C', 'D'}, {'E', 'F'}};
        // whichID gives the index of the matching ID, or -1 when none matches, as for "CE".
        assertEquals(1, Header.whichID(new DataInputStream(new ByteArrayInputStream(new byte[] {'C', 'D'})), ids));
        assertEquals(-1, Header.whichID(new DataInputStream(new ByteArrayInputStream(new byte[] {'C', 'E'})), ids));
        assertEquals(2, Header.whichID(new DataInputStream(new ByteArrayInputStream(new byte[] {'E', 'F'})),
                new String[] {"AB", "CD", "EF"}));
        assertEquals("AB12", Header.makeString(new byte[] {'A', 'B', '1', '2'}));
        // This input comes back as 0x followed by two lowercase hex digits per byte: 'A', -1 and
        // 10 give 41, ff and 0a.
        assertEquals("0x41ff0a", Header.makeString(new byte[] {'A', -1, 10}));
        assertTrue(Header.verifyID(new DataInputStream(new ByteArrayInputStream("ID-1 v2".getBytes(StandardCharsets.UTF_8))), "ID-1 v2"));
        assertEquals(1, Header.whichID(new DataInputStream(new ByteArrayInputStream("B_2".getBytes(StandardCharsets.UTF_8))),
                new String[] {"A_1", "B_2"}));

        final HeaderSegmentValidator mixed = new HeaderSegmentValidator(new byte[][] {{'A', 'B', 'C'}, {'D', 'E'}});
        final ThreadedRandomAccessFile file = create(false, 1024 * KB, 512 * KB);
        final SegmentAllocator allocator = new SegmentAllocator(file, SEGMENT, mixed);
        final Segment segment = allocator.allocate();
        // A fresh segment holds no ID, so it is not used. After "DE" it is, although "DE" is
        // shorter than the validator's other ID "ABC", while the DATA validator still says no.
        assertFalse(mixed.isUsedSegment(segment));
        segment.seek(0);
        Header.writeID(segment, "DE");
        assertTrue(mixed.isUsedSegment(segment));
        assertFalse(VALIDATOR.isUsedSegment(segment));
        file.close();
    }
}
