/*
 * Tests VolumeFileOutputStream, which splits one byte stream into volumes that each hold a header
 * of VolumeHeader.HEADER_LENGTH bytes followed by at most the given number of data bytes. It also
 * checks that VolumeFile reads such a volume back and rejects a file with no valid header. The
 * cases cover a single short volume, splitting one long write, the exact point where a new volume
 * starts, and a volume size above the int range.
 */
package ca.syberia.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VolumeFileOutputStreamTest {

    private static final int HEADER = VolumeHeader.HEADER_LENGTH;

    @Test
    void writtenVolumeReadsBackThroughVolumeFile(@TempDir File dir) throws IOException {
        final File file = new File(dir, "stream.vol");
        // The volume size is 100, but only 8 bytes are written.
        final VolumeFileOutputStream out = new VolumeFileOutputStream(new FileOutputStream(file), 100);
        out.write("payload".getBytes(StandardCharsets.UTF_8));
        out.write('!');
        out.close();

        final VolumeFile volume = new VolumeFile(file, true);
        // getDatalength reports the volume size of 100, not the 8 bytes actually written.
        assertEquals(100, volume.getDatalength());
        // The only volume starts at global position 0 and is also the last.
        assertEquals(0, volume.getGlobalStartPointer());
        assertTrue(volume.isLastFile());
        volume.seek(0);
        final byte[] read = new byte[8];
        volume.readFully(read);
        assertEquals("payload!", new String(read, StandardCharsets.UTF_8));
        volume.close();
    }

    @Test
    void refusesAFileWithoutAVolumeHeader(@TempDir File dir) throws IOException {
        final File file = new File(dir, "plain.vol");
        // All-zero bytes twice the header length, so the file is rejected for its content, not its
        // size.
        Files.write(file.toPath(), new byte[2 * HEADER]);
        assertThrows(IOException.class, () -> new VolumeFile(file, true));
    }

    @Test
    void splitsLongWritesSoNoVolumeHoldsMoreThanItsSize() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final VolumeFileOutputStream out = new VolumeFileOutputStream(bytes, 10);
        // 26 letters plus '!' make 27 bytes at 10 per volume: 10, 10 and 7, so 3 volumes and 3
        // headers.
        out.write("abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.US_ASCII));
        out.write('!');
        out.close();

        assertEquals(3, out.getNumFiles());
        final String all = bytes.toString(StandardCharsets.ISO_8859_1);
        assertEquals(3 * HEADER + 27, all.length());
        // Volume k's data starts after k + 1 headers and k × 10 earlier data bytes.
        assertEquals("abcdefghij", all.substring(HEADER, HEADER + 10));
        assertEquals("klmnopqrst", all.substring(2 * HEADER + 10, 2 * HEADER + 20));
        assertEquals("uvwxyz!", all.substring(3 * HEADER + 20));
    }

    @Test
    void startsTheNextVolumeOnlyWhenMoreDataComes() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final VolumeFileOutputStream out = new VolumeFileOutputStream(bytes, 4);
        for (int i = 0; i < 4; i++) {
            out.write('x');
        }
        // Exactly filling a volume does not open the next; the fifth byte does, giving 2 headers +
        // 5 bytes.
        assertEquals(1, out.getNumFiles());
        out.write('y');
        assertEquals(2, out.getNumFiles());
        assertEquals(2 * HEADER + 5, bytes.size());
    }

    @Test
    void startsTheNextVolumeOfAVolumeOverTwoGigabytes() throws IOException {
        // A size of 2^31 + 10 is beyond int range; nullOutputStream discards the bytes, so only
        // the volume count is tested.
        final VolumeFileOutputStream out = new VolumeFileOutputStream(OutputStream.nullOutputStream(), (1L << 31) + 10);
        final byte[] chunk = new byte[1 << 20];
        // 2048 × 1 MiB is 2^31 bytes, 10 short of full, so the 20 bytes that follow overflow into
        // a second volume.
        for (int i = 0; i < 2048; i++) {
            out.write(chunk);
        }
        out.write(new byte[20]);
        assertEquals(2, out.getNumFiles());
    }
}
