/*
 * Manages one volume file of a larger address space. The file begins with a volume header,
 * followed by payload for global addresses from the header's start offset up to its exclusive end
 * pointer. Addresses are mapped to file offsets past the header, and reads, writes and header
 * updates use positional channel calls that leave the channel position untouched; transferFrom
 * alone sets a position. Volumes order by start offset, so a sorted list follows the address
 * space.
 */
package ca.syberia.io;

import ca.syberia.util.FastUnsafeByteArrayOutputStream;
import ca.syberia.util.Log;
import ca.syberia.util.PlatformHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class ConcurrentVolumeFile implements Comparable<ConcurrentVolumeFile> {

	private static final String READ_ONLY = "r";

	private static final String READ_WRITE = "rw";

	private final RandomAccessFile m_file;

	private final FileChannel m_channel;

	private final VolumeHeader m_volumeHeader;

	private final String m_name;

	ConcurrentVolumeFile(final File file) throws IOException {
		this(file, false);
	}

	ConcurrentVolumeFile(final File file, final boolean isReadOnly) throws IOException {
		if (isReadOnly) {
			m_file = new RandomAccessFile(file, READ_ONLY);
		} else {
			m_file = new RandomAccessFile(file, READ_WRITE);
		}
		m_channel = getChannel(m_file);
		m_name = file.getName();

		// read header from existing file; the file is closed again if that fails
		try {
			m_file.seek(0);
			m_volumeHeader = new VolumeHeader(m_file);
		} catch (final IOException e) {
			m_file.close();
			throw e;
		}
	}

	ConcurrentVolumeFile(final File file, final long startOffset, final long volumeSize, final boolean isLastFile, final long chainId) throws IOException {
		m_file = new RandomAccessFile(file, READ_WRITE);
		m_channel = getChannel(m_file);
		m_name = file.getName();

		// create a new volume header with the full size of the volume payload
		// plus the volume header
		m_volumeHeader = new VolumeHeader(startOffset, volumeSize + VolumeHeader.HEADER_LENGTH, isLastFile, chainId);
		writeHeader();
	}

	private static FileChannel getChannel(final RandomAccessFile file) {
		// On GCJ, all channel access is serialized through BlockingFileChannel.
		return PlatformHelper.isGcj() ? new BlockingFileChannel(file.getChannel()) : file.getChannel();
	}

	public long getVolumeSize() {
		return m_volumeHeader.getVolumeSize();
	}

	String getName() {
		return m_name;
	}

	long getChainId() {
		return m_volumeHeader.getChainID();
	}

	void setChainId(final long chainId) {
		m_volumeHeader.setChainID(chainId);
	}

	long getGlobalStartPointer() {
		return m_volumeHeader.getStartOffset();
	}

	long getGlobalEndPointer() {
		// This is an exclusive end, and the recorded size includes the header, so the header is
		// subtracted; for instance, a start of 1000, a recorded size of 1100 and a 100-byte header
		// give 2000.
		return m_volumeHeader.getStartOffset() + m_volumeHeader.getVolumeSize() - m_volumeHeader.length();
	}

	boolean contains(final long position) {
		return position >= getGlobalStartPointer() && position < getGlobalEndPointer();
	}

	boolean isLastFile() {
		return m_volumeHeader.isLastFile();
	}

	void setLastFile(final boolean isLastFile) {
		m_volumeHeader.setLastFile(isLastFile);
	}

	/**
	 * Compares start offsets alone, so two volumes with the same start compare as equal whatever
	 * their other fields.
	 */
	public int compareTo(final ConcurrentVolumeFile otherFile) {
		if (m_volumeHeader.getStartOffset() < otherFile.m_volumeHeader.getStartOffset()) {
			return -1;
		} else if (m_volumeHeader.getStartOffset() == otherFile.m_volumeHeader.getStartOffset()) {
			return 0;
		} else {
			return 1;
		}
	}

	long getFullSize() {
		return m_volumeHeader.getVolumeSize();
	}

	/**
	 * This is the payload capacity taken from the recorded size, whereas getUsedDataLength uses
	 * the file's actual length.
	 */
	long getDataSize() {
		return m_volumeHeader.getVolumeSize() - m_volumeHeader.length();
	}

	/**
	 * Serializes the header into memory first, then writes it with a positional write at offset 0,
	 * so the channel position is unchanged.
	 */
	void writeHeader() throws IOException {
		final FastUnsafeByteArrayOutputStream out = new FastUnsafeByteArrayOutputStream(m_volumeHeader.length());
		m_volumeHeader.write(new DataOutputStream(out));
		final byte[] b = out.toByteArray();
		m_channel.write(ByteBuffer.wrap(b, 0, b.length), 0);
	}

	public void sync() throws IOException {
		m_channel.force(true);
	}

	public long getUsedDataLength() throws IOException {
		return this.getLength() - m_volumeHeader.length();
	}

	public long getLength() throws IOException {
		return m_channel.size();
	}

	/**
	 * Only shrinks the file; a length at or above the current size is ignored, so the file is
	 * never grown here.
	 */
	public void setLength(final long length) throws IOException {
		if (getLength() > length) {
			m_file.setLength(length);
		}
	}

	public void setVolumeSize(final long size) throws IOException {
		// The argument is the payload size; the header length is added, consistent with the
		// creating constructor.
		setLength(size + VolumeHeader.HEADER_LENGTH);
		m_volumeHeader.setVolumeSize(size + VolumeHeader.HEADER_LENGTH);
		writeHeader();
	}

	@Override
	public String toString() {
		return getName();
	}

	public void close() throws IOException {
		m_file.close();
	}

	/**
	 * Closes this file, logging rather than throwing if that fails, then opens the same-named file
	 * in the given directory read-write and reads its header from there.
	 */
	public ConcurrentVolumeFile recreate(final String directory) throws IOException {
		final File file = new File(directory, getName());
		// ensure the current one is closed.
		try {
			close();
		} catch (final IOException logIt) {
			Log.warning(this, 221, "Could not close " + file, logIt);
		}
		return new ConcurrentVolumeFile(file);
	}

	private long mapAddress(final long address) {
		if (contains(address)) {
			// For instance, with a start of 1000 and a 100-byte header, address 1500 maps to file
			// offset 600.
			return address - getGlobalStartPointer() + m_volumeHeader.length();
		} else {
			throw new IllegalArgumentException("Address " + address + " is not in this volume.");
		}
	}

	public void write(final long address, final byte[] b, final int off, final int len) throws IOException {
		m_channel.write(ByteBuffer.wrap(b, off, len), mapAddress(address));
	}

	public void write(final long address, final byte[] b) throws IOException {
		write(address, b, 0, b.length);
	}

	public void read(final long address, final byte[] b, final int off, final int len) throws IOException {
		// Reads until len bytes are in or the volume file ends. Bytes past its end were never
		// written and read as zeros, as in a cached page.
		final ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
		// Subtracting off makes position plus buffer.position() the file offset of the next byte:
		// with off 4 and a mapped offset of 200, the first read is at 200, and after 10 bytes the
		// next is at 210.
		final long position = mapAddress(address) - off;
		// Ends once the buffer is full or a read returns 0, or -1 at end of file.
		while (buffer.hasRemaining() && m_channel.read(buffer, position + buffer.position()) > 0) {
		}
		Arrays.fill(b, buffer.position(), off + len, (byte) 0);
	}

	public void read(final long address, final byte[] b) throws IOException {
		read(address, b, 0, b.length);
	}

	public long transferFrom(final ConcurrentVolumeFile src, final long srcPosition, final long destPosition, final long count) throws IOException {
		// Moves the source channel's position, which transferFrom reads from. The source is locked
		// so no other transfer moves that position before this one has read.
		synchronized (src) {
			src.m_channel.position(src.mapAddress(srcPosition));
			// Copies count bytes from the source's set position into this file at the mapped
			// destination; mapping only checks that each start address lies in its own volume.
			return m_channel.transferFrom(src.m_channel, mapAddress(destPosition), count);
		}
	}
}
