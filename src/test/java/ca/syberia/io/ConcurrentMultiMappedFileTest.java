/*
 * Tests ConcurrentMultiMappedFile, which spreads one byte address space over fixed-size volume
 * files. The tests cover reads and writes that straddle volume boundaries, reopening, growing and
 * shrinking the volume set, dumping a page, recovery after failed page operations, and copying
 * between two files. Each test runs in a fresh temporary directory. create makes a two-volume file
 * and allocates all of it before use.
 */
package ca.syberia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConcurrentMultiMappedFileTest {

    /**
     * Since dumpPage(4096) writes page_1.bin, pages are 4096 bytes, and each volume holds four of
     * them.
     */
    private static final int VOLUME = 4 * 4096;

    @TempDir
    File m_dir;

    private ConcurrentMultiMappedFile create(String fileId) throws IOException {
        final ConcurrentMultiMappedFile file = new ConcurrentMultiMappedFile(m_dir.getPath(), fileId, ".nmx", 2 * VOLUME, VOLUME);
        // The whole 2 * VOLUME is allocated so the tests can read anywhere in the file without
        // reaching the end of data.
        file.allocateSpaceFrom(0, 2 * VOLUME);
        return file;
    }

    private byte[] readInChunks(ConcurrentMultiMappedFile file, long address, int length) throws IOException {
        final byte[] read = new byte[length];
        // Reads in 1000-byte pieces, with the last piece cut to what remains; 10000 bytes take ten
        // reads.
        for (int off = 0; off < length; off += 1000) {
            file.readFully(address + off, read, off, Math.min(1000, length - off));
        }
        return read;
    }

    @Test
    void readsAndWritesThroughCacheAndVolumesAndReopens() throws IOException {
        ConcurrentMultiMappedFile file = create("cm");
        final byte[] data = MultiMappedFileTest.pattern(10000);
        // Starts 5000 bytes before the first volume boundary, so the 10000 bytes fall 5000 into
        // each volume.
        file.write(VOLUME - 5000, data, 0, data.length);
        file.writeInt(VOLUME + 6000, 0x01020304);
        file.writeDouble(30000, 1.25);
        assertArrayEquals(data, readInChunks(file, VOLUME - 5000, data.length));
        file.close();

        // Reopens by id and extension alone; the length is expected to be rebuilt from the volumes
        // on disk.
        file = new ConcurrentMultiMappedFile(m_dir.getPath(), "cm", ".nmx", false);
        assertEquals(2 * VOLUME, file.getLength());
        assertEquals(0x01020304, file.readInt(VOLUME + 6000));
        assertEquals(1.25, file.readDouble(30000));
        final byte[] direct = new byte[data.length];
        // One read of the whole range, unlike readInChunks, so both read paths are checked against
        // the same data.
        file.readFully(VOLUME - 5000, direct);
        assertArrayEquals(data, direct);
        file.close();
    }

    @Test
    void directReadSeesCachedWrites() throws IOException {
        final ConcurrentMultiMappedFile file = create("cm");
        final byte[] small = MultiMappedFileTest.pattern(1000);
        file.write(VOLUME + 500, small, 0, small.length);
        final byte[] direct = new byte[5000];
        // The direct read covers VOLUME to VOLUME + 5000 and takes in the 1000 bytes written at
        // VOLUME + 500, which must be visible to it.
        file.readFully(VOLUME, direct);
        assertArrayEquals(small, Arrays.copyOfRange(direct, 500, 1500));

        final Map<String, Map<String, String>> stats = file.getStatistics();
        // The test expects two writes and one read counted under "Read Skips 4096", out of one
        // read in all.
        assertEquals("2", stats.get("Multi-Mapped File Writes").get("Writes"));
        assertEquals("1 (100%)", stats.get("Multi-Mapped File Reads").get("Read Skips 4096"));
        file.close();
    }

    @Test
    void growsShrinksAndDumpsPages() throws IOException {
        final ConcurrentMultiMappedFile file = create("cm");
        file.writeInt(4096, 99);
        file.dumpPage(4096);
        // writeInt is big-endian, so 99 lands in the fourth byte of page 1, index 3.
        assertEquals(99, Files.readAllBytes(new File(m_dir, "page_1.bin").toPath())[3]);

        // 4 * VOLUME + 100 needs a fifth volume for its last 100 bytes; volume files are numbered
        // from 001 with three digits.
        file.setLength(4 * VOLUME + 100);
        assertArrayEquals(new String[] {"cm_001.nmx", "cm_002.nmx", "cm_003.nmx", "cm_004.nmx", "cm_005.nmx"},
                file.getVolumeFileNames());
        // Shrinking to VOLUME + 4096 keeps two volumes and the data below the new length, such as
        // the int at 4096.
        file.setLength(VOLUME + 4096);
        assertEquals(VOLUME + 4096, file.getLength());
        assertEquals(2, file.getVolumeFileNames().length);
        assertEquals(99, file.readInt(4096));
        file.delete();
        // delete is expected to remove the volume files from disk.
        assertTrue(!new File(m_dir, "cm_001.nmx").exists());
    }

    @Test
    void growsAShortLastVolumeToTheVolumeSize() throws IOException {
        // Starting at VOLUME + 8192 leaves a short second volume of 8192 bytes. Growing to 3 *
        // VOLUME has to fill it out to VOLUME before adding a third, which the write at VOLUME +
        // 9000, past the old short end, checks.
        final ConcurrentMultiMappedFile file = new ConcurrentMultiMappedFile(m_dir.getPath(), "cm", ".nmx", VOLUME + 8192, VOLUME);
        file.setLength(3 * VOLUME);
        assertEquals(3, file.getVolumeFileNames().length);
        file.writeInt(VOLUME + 9000, 5);
        file.writeInt(2 * VOLUME + 100, 6);
        assertEquals(5, file.readInt(VOLUME + 9000));
        assertEquals(6, file.readInt(2 * VOLUME + 100));
        // A length of 0 is refused, and the length is left as it was.
        assertThrows(IOException.class, () -> file.setLength(0));
        assertEquals(3 * VOLUME, file.getLength());
        file.close();
    }

    @Test
    void failedPageLoadOrDumpLeavesThePageUnlocked() throws IOException {
        final ConcurrentMultiMappedFile file = create("cm");
        file.writeInt(4096, 99);
        // A directory named page_1.bin makes writing the dump fail. The page must not stay locked,
        // or the read that follows would block, which the 5-second timeout catches.
        new File(m_dir, "page_1.bin").mkdir();
        assertThrows(IOException.class, () -> file.dumpPage(4096));
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(99, file.readInt(4096)));

        file.close();
        // After close, reads fail with IOException, and a second attempt must fail again rather
        // than hang.
        assertThrows(IOException.class, () -> file.readInt(0));
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(IOException.class, () -> file.readInt(0)));
    }

    @Test
    void transfersAcrossVolumes() throws IOException {
        final ConcurrentMultiMappedFile src = create("src");
        final ConcurrentMultiMappedFile dest = create("dest");
        final byte[] data = MultiMappedFileTest.pattern(20000);
        for (int off = 0; off < data.length; off += 1000) {
            // Fills source addresses 5000 to 25000 in 1000-byte pieces, crossing the boundary at
            // VOLUME = 16384.
            src.write(5000 + off, data, off, 1000);
        }

        // The test expects 20000 bytes to be copied from source address 5000 to destination
        // address 100, with the count returned; the destination range also crosses a volume
        // boundary.
        assertEquals(20000, dest.transferFrom(src, 5000, 100, 20000));
        assertArrayEquals(data, readInChunks(dest, 100, data.length));
        src.close();
        dest.close();
    }
}
