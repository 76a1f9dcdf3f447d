/*
 * Tests the stream wrappers by passing bytes through them and checking what comes out.
 * ThreadedOutputStream must deliver writes to its wrapped stream, time out a blocked write and
 * then refuse further writes, and hand the wrapped stream's IOException to the caller.
 * CRC32StreamListener must fold written and read bytes into one checksum. DebugOutputStream must
 * forward bytes while logging each call to System.out. BlockingFileChannel must forward positional
 * I/O, size, position, truncate and close to the FileChannel it wraps.
 */
package ca.syberia.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamsTest {

    @Test
    void threadedOutputStreamWritesThroughItsThread() throws IOException {
        final ByteArrayOutputStream sink = new ByteArrayOutputStream();
        // The second argument is the write timeout that the next test exercises; 5000 is far more
        // than an in-memory sink needs.
        final ThreadedOutputStream out = new ThreadedOutputStream(sink, 5000);
        out.write("hello threaded".getBytes(StandardCharsets.UTF_8));
        out.write('!');
        // The sink is read only after close, so the test expects close to have delivered every
        // byte written: the array and the single '!'.
        out.close();
        assertEquals("hello threaded!", sink.toString(StandardCharsets.UTF_8));
    }

    @Test
    void blockedWriteTimesOutAndClosesTheStream() throws IOException {
        // Each byte sleeps 5 s and restores the interrupt flag if woken, so a one-byte write
        // blocks far longer than the 200 timeout below.
        final OutputStream slow = new OutputStream() {
            public void write(int b) throws IOException {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        final ThreadedOutputStream out = new ThreadedOutputStream(slow, 200);
        final long start = System.nanoTime();
        assertThrows(InterruptedIOException.class, () -> out.write(1));
        // 3_000_000_000 ns is 3 s, well under the 5 s sleep, so the write must have given up on
        // its timeout rather than finished.
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
        // A timed-out write leaves the stream closed, so any later write fails with exactly this
        // message.
        final IOException closed = assertThrows(IOException.class, () -> out.write(2));
        assertEquals("stream is not open", closed.getMessage());
    }

    @Test
    void failureOfTheWrappedStreamReachesTheCaller() {
        final ThreadedOutputStream out = new ThreadedOutputStream(new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        // The wrapped stream's message arrives unchanged, so the exception raised on the stream's
        // own thread reaches the calling thread.
        assertEquals("disk full", assertThrows(IOException.class, () -> out.write(1)).getMessage());
    }

    @Test
    void crcListenerAndDebugStreamPassBytesOn() throws IOException {
        final CRC32StreamListener crc = new CRC32StreamListener();
        crc.bytesWrittenNotify("12345".getBytes(StandardCharsets.US_ASCII));
        crc.bytesReadNotify("6789".getBytes(StandardCharsets.US_ASCII));
        // 0xcbf43926 is the CRC-32 check value for ASCII "123456789", so written bytes and then
        // read bytes must feed one running checksum in that order.
        assertEquals(0xcbf43926L, crc.getValue());
        crc.reset();
        assertEquals(0, crc.getValue());

        final ByteArrayOutputStream sink = new ByteArrayOutputStream();
        final ByteArrayOutputStream console = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        // DebugOutputStream logs to System.out, so the console is swapped for a buffer with
        // autoflush on.
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            final DebugOutputStream out = new DebugOutputStream("dbg", sink);
            out.write('a');
            out.write(new byte[] {'b', 'c'});
            // Offset 1 and length 1 forward only 'd', giving "abcd" in the sink, while the log
            // records the offset and length.
            out.write(new byte[] {'x', 'd', 'y'}, 1, 1);
            out.flush();
            out.close();
        } finally {
            // Restoring in finally keeps a failed assertion from leaving later tests printing into
            // the buffer.
            System.setOut(stdout);
        }
        assertEquals("abcd", sink.toString(StandardCharsets.UTF_8));
        final String log = console.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("dbg: write(97)"));
        assertTrue(log.contains("dbg: write(byte[] b) 2"));
        assertTrue(log.contains("dbg: write(byte[] b, 1, 1)"));
        assertTrue(log.contains("dbg: close()"));
    }

    @Test
    void blockingFileChannelPassesCallsOn(@TempDir File dir) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(new File(dir, "chan"), "rw")) {
            final BlockingFileChannel channel = new BlockingFileChannel(file.getChannel());
            // Writing 4 bytes at position 10 of an empty file grows it to 10 + 4 = 14 bytes.
            assertEquals(4, channel.write(ByteBuffer.wrap("chan".getBytes(StandardCharsets.US_ASCII)), 10));
            assertEquals(14, channel.size());
            final ByteBuffer read = ByteBuffer.allocate(4);
            assertEquals(4, channel.read(read, 10));
            assertArrayEquals("chan".getBytes(StandardCharsets.US_ASCII), read.array());
            channel.position(10);
            assertEquals(10, channel.position());
            // Truncating to 12 cuts the written bytes; the result is checked through the
            // RandomAccessFile rather than the wrapper.
            channel.truncate(12);
            assertEquals(12, file.length());
            channel.close();
            // RandomAccessFile.getChannel returns its one channel, so this shows that closing the
            // wrapper closed the channel it wraps.
            assertFalse(file.getChannel().isOpen());
        }
    }
}
