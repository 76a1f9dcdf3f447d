/*
 * Tests ThreadedMultiMappedFile, which reads and writes typed values by absolute address, and
 * ThreadedRandomAccessFileStats, which logs each call before passing it on. Addresses are chosen
 * to straddle multiples of the 10000 passed to the constructor, and data must survive reopen,
 * closing and opening again, and transfers between two such files. The stats test captures that
 * class's logger records in a list and restores the logger afterwards.
 */
package ca.syberia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThreadedMultiMappedFileTest {

    @TempDir
    File m_dir;

    /**
     * Each file lives in the temp directory with 30000 bytes allocated up front, so every address
     * used lies inside it.
     */
    private ThreadedMultiMappedFile create(String fileId) throws IOException {
        final ThreadedMultiMappedFile file = new ThreadedMultiMappedFile(m_dir.getPath(), fileId, 30000, 10000);
        file.allocateSpace(30000);
        return file;
    }

    @Test
    void readsAndWritesByAddressAndReopens() throws IOException {
        ThreadedMultiMappedFile file = create("tm");
        // The int at 9998 spans bytes 9998–10001 and the long at 19996 spans 19996–20003, each
        // crossing a multiple of 10000; the boolean at 29999 is the last allocated byte.
        file.writeInt(9998, 123456);
        file.writeLong(19996, -5L);
        file.writeShort(300, 4321);
        file.writeBoolean(29999, true);
        file.reopen();
        assertEquals(123456, file.readInt(9998));
        file.close();

        // A second instance, opened after the first was closed, must read back every value the
        // first one wrote.
        file = new ThreadedMultiMappedFile(m_dir.getPath(), "tm", ".nmx", false);
        assertEquals(123456, file.readInt(9998));
        assertEquals(-5L, file.readLong(19996));
        assertEquals(4321, file.readShort(300));
        assertTrue(file.readBoolean(29999));
        assertEquals(2, file.getStatistics().size());
        file.delete();
        // delete must remove every file the instance created, leaving the temp directory empty.
        assertEquals(0, m_dir.list().length);
    }

    @Test
    void transfersAcrossVolumes() throws IOException {
        final ThreadedMultiMappedFile src = create("src");
        final ThreadedMultiMappedFile dest = create("dest");
        final byte[] data = MultiMappedFileTest.pattern(20000);
        src.write(5000, data);
        src.flush();

        // Copies source bytes 5000–24999, crossing the 10000 and 20000 marks, to destination
        // address 100; the return is the byte count.
        assertEquals(20000, dest.transferFrom(src, 5000, 100, 20000));
        final byte[] read = new byte[20000];
        dest.readFully(100, read);
        assertArrayEquals(data, read);
        src.close();
        dest.close();
    }

    @Test
    void refusesTransfersFromAnotherKindOfFile() throws IOException {
        final ThreadedMultiMappedFile dest = create("dest");
        final ConcurrentMultiMappedFile src = new ConcurrentMultiMappedFile(m_dir.getPath(), "src", ".nmx", 8192, 4096);
        // The source is a different file class, so transferFrom rejects it with
        // IllegalArgumentException even for 10 bytes.
        assertThrows(IllegalArgumentException.class, () -> dest.transferFrom(src, 0, 0, 10));
        src.close();
        dest.close();
    }

    @Test
    void statsWrapperLogsEachCallAndPassesItOn() throws IOException {
        final Logger logger = Logger.getLogger(ThreadedRandomAccessFileStats.class.getName());
        final List<LogRecord> records = new ArrayList<>();
        final Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        // FINE lets FINE records through, which the default INFO level would filter out.
        logger.setLevel(Level.FINE);
        try {
            final ThreadedRandomAccessFileStats file = new ThreadedRandomAccessFileStats(create("st"));
            file.writeInt(10, 77);
            assertEquals(77, file.readInt(10));
            file.close();
        } finally {
            logger.removeHandler(handler);
            // A null level makes the logger inherit its parent's level again, and removing the
            // handler keeps other tests' records out of the list.
            logger.setLevel(null);
        }
        // One record for writeInt and one for readInt; close adds none at FINE or above.
        assertEquals(2, records.size());
        assertEquals(Level.FINE, records.get(0).getLevel());
        assertTrue(records.get(0).getMessage().contains("writeInt"));
        assertTrue(records.get(1).getMessage().contains("readInt"));
    }
}
