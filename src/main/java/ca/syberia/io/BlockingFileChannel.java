/*
 * Wraps a FileChannel so that each forwarded call, including positional reads and writes, mapping,
 * locking and closing, runs while holding one private monitor, so calls from different threads on
 * the same wrapper never overlap. File state such as position and size lives in the wrapped
 * channel; the wrapper forwards each call and returns its result. Hash code, equality and string
 * form are those of the wrapped channel.
 */
package ca.syberia.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class BlockingFileChannel extends FileChannel {

	/**
	 * Guards every forwarded call; because it is private, no outside code can hold it and stall
	 * the channel.
	 */
	private final Object m_mutex = new Object();

	/**
	 * Holds all file state; calls made on it directly, rather than through this wrapper, are not
	 * serialized.
	 */
	private final FileChannel m_channel;

	public BlockingFileChannel(FileChannel channel) {
		m_channel = channel;
	}

	public int read(final ByteBuffer dst) throws IOException {
		synchronized (m_mutex) {
			return m_channel.read(dst);
		}
	}

	public long read(final ByteBuffer[] dsts, final int offset, final int length) throws IOException {
		synchronized (m_mutex) {
			return m_channel.read(dsts, offset, length);
		}
	}

	public int write(final ByteBuffer src) throws IOException {
		synchronized (m_mutex) {
			return m_channel.write(src);
		}
	}

	public long write(final ByteBuffer[] srcs, final int offset, final int length) throws IOException {
		synchronized (m_mutex) {
			return m_channel.write(srcs, offset, length);
		}
	}

	public long position() throws IOException {
		synchronized (m_mutex) {
			return m_channel.position();
		}
	}

	/**
	 * Returns the wrapped channel, not this wrapper, so calls chained on the result bypass the
	 * monitor; truncate does the same.
	 */
	public FileChannel position(final long newPosition) throws IOException {
		synchronized (m_mutex) {
			return m_channel.position(newPosition);
		}
	}

	public long size() throws IOException {
		synchronized (m_mutex) {
			return m_channel.size();
		}
	}

	public FileChannel truncate(final long size) throws IOException {
		synchronized (m_mutex) {
			return m_channel.truncate(size);
		}
	}

	public void force(final boolean metaData) throws IOException {
		synchronized (m_mutex) {
			m_channel.force(metaData);
		}
	}

	public long transferTo(final long position, final long count, final WritableByteChannel target) throws IOException {
		synchronized (m_mutex) {
			return m_channel.transferTo(position, count, target);
		}
	}

	public long transferFrom(final ReadableByteChannel src, final long position, final long count) throws IOException {
		synchronized (m_mutex) {
			return m_channel.transferFrom(src, position, count);
		}
	}

	public int read(final ByteBuffer dst, final long position) throws IOException {
		synchronized (m_mutex) {
			return m_channel.read(dst, position);
		}
	}

	public int write(final ByteBuffer src, final long position) throws IOException {
		synchronized (m_mutex) {
			return m_channel.write(src, position);
		}
	}

	public MappedByteBuffer map(final FileChannel.MapMode mode, final long position, final long size) throws IOException {
		synchronized (m_mutex) {
			return m_channel.map(mode, position, size);
		}
	}

	/**
	 * The blocking lock is requested while the monitor is held, so other calls on this wrapper
	 * wait until the lock is granted.
	 */
	public FileLock lock(final long position, final long size, final boolean shared) throws IOException {
		synchronized (m_mutex) {
			return m_channel.lock(position, size, shared);
		}
	}

	public FileLock tryLock(final long position, final long size, final boolean shared) throws IOException {
		synchronized (m_mutex) {
			return m_channel.tryLock(position, size, shared);
		}
	}

	/**
	 * Called once by the inherited close(); it takes the monitor so the wrapped channel is not
	 * closed during a forwarded call.
	 */
	@Override
	protected void implCloseChannel() throws IOException {
		synchronized (m_mutex) {
			m_channel.close();
		}
	}

	@Override
	public int hashCode() {
		return m_channel.hashCode();
	}

	@SuppressWarnings("PMD.LooseCoupling")
	@Override
	public boolean equals(final Object obj) {
		return m_channel.equals(obj);
	}

	@Override
	public String toString() {
		return m_channel.toString();
	}
}
