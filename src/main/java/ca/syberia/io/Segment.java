package ca.syberia.io;

import java.io.EOFException;
import java.io.IOException;

/**
 * A <code>Segment</code> is responsible for storing data
 * in a fixed length region of an indexed file (uniquely
 * identified by an index number). The length of the 
 * segment is constant.
 * <p>
 * Clients that access segments should not exceed the correct
 * length of the segment. Note that subclasses such as 
 * {@link IndexedFile} may associate extra headers with a 
 * particular segment which is has a fixed length.
 * <b>Clients should not exceed the length of the segment</b>, 
 * ie. into the range addressed by the <code>IndexedFile</code> 
 * sub-segment headers
 * 
 * @see IndexedFile
 */
public class Segment implements IntRandomAccessFile
{
	/** Reference to the file system */
	private final ThreadedRandomAccessFile m_file;

	/** Byte offset of segment in file */
	private final long m_address; 

	/** Fixed size of a segment in bytes */
	private final int m_segmentLength; 

	/** Index of segment */
	private final int m_segmentId; 

	/** 
	 * Current offset of read/write pointer in
	 * segment, 0 <= m_pointer < m_segmentLength
	 */
	private volatile int m_pointer; 

	/**
	 * Create a segment.
	 * @param file The file that segment is in
	 * @param segmentFileOffset The number of bytes from the beginning
	 *        of the file to the beginning of the segment
	 *        of segment is in the file (must be valid, not checked)
	 * @param segmentId The index of the segment
	 * @param segmentSize Size of the segment
	 */
	public Segment(ThreadedRandomAccessFile file, long segmentFileOffset, 
		int segmentSize, int segmentId)
	{
		m_segmentId = segmentId;
		m_file = file;
		m_address = segmentFileOffset;
		m_segmentLength = segmentSize;
		m_pointer = 0;
	}

	/**
	 * Create an empty segment.
	 */
	Segment(int segmentId)
	{
		// The file is null here, so any I/O method on this segment throws NullPointerException;
		// such a segment serves only as an ID holder for equals and hashCode.
		m_segmentId = segmentId;
		m_file = null;
		m_address = 0;
		m_segmentLength = 0;
	}

	/**
	 * Check whether this is valid within a given segment.
	 * @param offset A zero based offset into the segment 
	 * @return Whether this is a valid offset.
	 */
	private boolean isValidOffset(int offset)
	{
		// Valid offsets run from 0 to length - 1, so a segment built with the single-argument
		// constructor (length 0) rejects every offset.
		return offset >= 0 && offset < getLength();
	}

	/**
	 * Check whether this is valid within a given segment.
	 * @param position A zero based offset into the segment 
	 * @throws EOFException if not a valid offset
	 */
	private void checkValidOffset(int position) throws EOFException
	{
		if (!isValidOffset(position))
		{
			throw new EOFException(getOutOfBoundsMessage(position));
		}
	}

	/**
	 * Get a log error message.
	 */
	private String getOutOfBoundsMessage(int position)
	{
		return this + ": Position " + position + " is outside of segment.";
	}

	/**
	 * Throw an exception if we cannot write a given number of bytes.
	 * @param len Number of bytes to write
	 * @exception EOFException if not a valid length
	 */
	private void canWrite(int len) throws EOFException
	{
		// Checks the last byte the operation would touch, not the first: with length 100 and
		// pointer 96, writing 4 bytes checks offset 99 and passes, while 5 bytes checks 100 and
		// throws EOFException. A len of 0 touches nothing and is not checked.
		if (len != 0) {
			checkValidOffset(getPointer() + len - 1);
		}
	}
	
	/**
	 * Method to close the segment; with clients of the segment
	 * must adhere to. Do not call after another client may call
	 * another method.
	 */
	public synchronized void close() throws IOException
	{
		m_file.close();
	}

	/**
	 * Method to flush the segment; with clients of the segment
	 * must adhere to. Do not call after another client may call
	 * another method.
	 */
	public synchronized void flush() throws IOException
	{
		m_file.flush();
	}

	/**
	 * Method to sync the segment; with clients of the segment
	 * must adhere to. Do not call after another client may call
	 * another method.
	 */
	public synchronized void sync() throws IOException
	{
		m_file.sync();
	}

	public int getPointer()
	{
		return m_pointer;
	}

	public int getLength()
	{
		return m_segmentLength;
	}

	public void seek(int position) throws EOFException
	{
		checkValidOffset(position);
		setPointer(position);
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException
	{
		// The same end-of-range check guards reads, so a read may never run past the segment end
		// even if the file has more data.
		canWrite(len);
		// The segment pointer is relative; adding the segment's file offset gives the absolute
		// position passed to the shared file.
		long address = getAddress() + getPointer();
		int i = m_file.read(address, b, off, len);
		// Advances by the count actually returned rather than len, so a short read leaves the
		// pointer at the true end of the data; -1 (no data) leaves it where it is.
		incrementPointer(Math.max(i, 0));
		return i;
	}

	public synchronized void write(byte[] buf, int offset, int len) throws IOException
	{
		canWrite(len);
		long address = getAddress() + getPointer();
		m_file.write(address, buf, offset, len);
		incrementPointer(len);
	}

	public synchronized void write(byte[] buf) throws IOException
	{
		canWrite(buf.length);
		long address = getAddress() + getPointer();
		m_file.write(address, buf);
		incrementPointer(buf.length);
	}

	public synchronized void write(int value) throws IOException
	{
		writeByte(value);
	}

	public synchronized void writeBoolean(boolean value) throws IOException
	{
		canWrite(1);
		long address = getAddress() + getPointer();
		m_file.writeBoolean(address, value);
		incrementPointer(1);
	}

	public synchronized void writeByte(int value) throws IOException
	{
		canWrite(1);
		long address = getAddress() + getPointer();
		m_file.writeByte(address, value);
		incrementPointer(1);
	}

	public synchronized void writeBytes(String value) throws IOException
	{
		canWrite(value.length());
		long address = getAddress() + getPointer();
		m_file.writeBytes(address, value);
		incrementPointer(value.length());
	}

	public synchronized void writeChar(int value) throws IOException
	{
		canWrite(2);
		long address = getAddress() + getPointer();
		m_file.writeChar(address, value);
		incrementPointer(2);
	}

	public synchronized void writeChars(String value) throws IOException
	{
		canWrite(value.length() * 2);
		long address = getAddress() + getPointer();
		m_file.writeChars(address, value);
		incrementPointer(value.length() * 2);
	}

	public synchronized void writeDouble(double value) throws IOException
	{
		canWrite(8);
		long address = getAddress() + getPointer();
		m_file.writeDouble(address, value);
		incrementPointer(8);
	}

	public synchronized void writeFloat(float value) throws IOException
	{
		canWrite(4);
		long address = getAddress() + getPointer();
		m_file.writeFloat(address, value);
		incrementPointer(4);
	}

	public synchronized void writeInt(int value) throws IOException
	{
		canWrite(4);
		long address = getAddress() + getPointer();
		m_file.writeInt(address, value);
		incrementPointer(4);
	}

	public synchronized void writeLong(long value) throws IOException
	{
		canWrite(8);
		long address = getAddress() + getPointer();
		m_file.writeLong(address, value);
		incrementPointer(8);
	}

	public synchronized void writeShort(int value) throws IOException
	{
		canWrite(2);
		long address = getAddress() + getPointer();
		m_file.writeShort(address, value);
		incrementPointer(2);
	}

	public synchronized void writeUTF(String value) throws IOException
	{
		// Reserves the UTF-8 byte count plus the 2-byte length prefix, the bytes the file writes.
		final int length = value.getBytes("UTF-8").length + 2;
		canWrite(length);
		long address = getAddress() + getPointer();
		m_file.writeUTF(address, value);
		incrementPointer(length);
	}

	public synchronized boolean readBoolean() throws IOException
	{
		canWrite(1);
		long address = getAddress() + getPointer();
		boolean result = m_file.readBoolean(address);
		incrementPointer(1);
		return result;
	}

	public synchronized byte readByte() throws IOException
	{
		canWrite(1);
		long address = getAddress() + getPointer();
		byte result = m_file.readByte(address);
		incrementPointer(1);
		return result;
	}

	public synchronized char readChar() throws IOException
	{
		canWrite(2);
		long address = getAddress() + getPointer();
		char result = m_file.readChar(address);
		incrementPointer(2);
		return result;
	}

	public synchronized double readDouble() throws IOException
	{
		canWrite(8);
		long address = getAddress() + getPointer();
		double result = m_file.readDouble(address);
		incrementPointer(8);
		return result;
	}

	public synchronized float readFloat() throws IOException
	{
		canWrite(4);
		long address = getAddress() + getPointer();
		float result = m_file.readFloat(address);
		incrementPointer(4);
		return result;
	}

	public synchronized void readFully(byte[] buf, int offset, int len) throws IOException
	{
		canWrite(len);
		long address = getAddress() + getPointer();
		m_file.readFully(address, buf, offset, len);
		incrementPointer(len);
	}

	public synchronized void readFully(byte[] buf) throws IOException
	{
		canWrite(buf.length);
		long address = getAddress() + getPointer();
		m_file.readFully(address, buf);
		incrementPointer(buf.length);
	}

	public synchronized int readInt() throws IOException
	{
		canWrite(4);
		long address = getAddress() + getPointer();
		int result = m_file.readInt(address);
		incrementPointer(4);
		return result;
	}

	public synchronized String readLine() throws IOException
	{
		// Only one byte is checked up front because the line length is unknown until it is read.
		canWrite(1);
		long address = getAddress() + getPointer();
		String result = m_file.readLine(address);
		// Advances by the returned string length; any line terminator consumed by the file is not
		// counted.
		incrementPointer(result.length());
		return result;
	}

	public synchronized long readLong() throws IOException
	{
		canWrite(8);
		long address = getAddress() + getPointer();
		long result = m_file.readLong(address);
		incrementPointer(8);
		return result;
	}

	public synchronized short readShort() throws IOException
	{
		canWrite(2);
		long address = getAddress() + getPointer();
		short result = m_file.readShort(address);
		incrementPointer(2);
		return result;
	}

	public synchronized int readUnsignedByte() throws IOException
	{
		canWrite(1);
		long address = getAddress() + getPointer();
		int result = m_file.readUnsignedByte(address);
		incrementPointer(1);
		return result;
	}

	public synchronized int readUnsignedShort() throws IOException
	{
		canWrite(2);
		long address = getAddress() + getPointer();
		int result = m_file.readUnsignedShort(address);
		incrementPointer(2);
		return result;
	}

	public synchronized String readUTF() throws IOException
	{
		canWrite(2);
		long address = getAddress() + getPointer();
		String result = m_file.readUTF(address);
		// Advances by the UTF-8 byte count plus the 2-byte prefix, mirroring writeUTF's accounting.
		incrementPointer(result.getBytes("UTF-8").length + 2);
		return result;
	}

	public int skipBytes(int numBytes) throws EOFException
	{
        // Zero or negative counts are ignored and report 0 bytes skipped.
        if (numBytes <= 0)
        {
        	return 0;
        }
        synchronized (this)
        {
        	// Unlike canWrite, checks the new pointer itself, so skipping exactly to the end
        	// (pointer == length) throws.
        	checkValidOffset(m_pointer + numBytes);
        	m_pointer += numBytes;
        }
        return numBytes;
	}

	private synchronized void setPointer(int curPointer)
	{
		m_pointer = curPointer;
	}

	private synchronized void incrementPointer(int inc)
	{
		m_pointer += inc;
	}

	public final long getAddress()
	{
		return m_address;
	}

	/**
	 * Return the index of this segment within the 
	 * <code>IndexedFile</code>.
	 * @return Segment ID
	 */
	public int getSegmentId()
	{
		return m_segmentId;
	}

	/**
	 * Copy data from one segment to another. Do this even if the
	 * segments are very large. Note; not in-place capable, segments
	 * must not overlap. 
	 * <b>Note: writes the entire segments, even if not used</b>.
	 * @param that Source segment to copy from
	 * @throws IOException on I/O failure
	 */
	public synchronized void copyFrom(Segment that) throws IOException
	{
		if (that.getLength() != getLength())
		{
			throw new IOException(this + ": Segments not same size! (" +
				that.getLength() + " vs. " + getLength() + ")");
		}
		
		// Identity comparison: segments in the same file take the buffered path, because the
		// channel transfer is only for distinct files.
		if (that.m_file == this.m_file)
		{
			// Same file, just do buffer move; not very efficient
			byte[] buffer = new byte[that.getLength()];
			// Both segment pointers are moved by the copy and end at the segment end.
			that.seek(0);
			that.readFully(buffer);
			seek(0);
			write(buffer);
		} 
		else
		{
			// Use efficient NIO channel transfer
			m_file.transferFrom(that.m_file, that.getAddress(), 
					getAddress(), that.getLength());
		}
	}

	public String toString()
	{
		return "Segment #" + getSegmentId() + " " + getLength() + 
			" bytes @" + getAddress();
	}

	public int hashCode()
	{
		// Hash and equality use only the segment ID, so segments with the same ID in different
		// files compare equal.
		return getSegmentId();
	}

	public boolean equals(Object obj)
	{
		return (this == obj) || (obj != null && obj instanceof Segment &&
			(getSegmentId() == ((Segment)obj).getSegmentId()));  
	}

    /**
     * Dump the page of the underlying file at the current position.
     * @throws IOException on I/O failure
     */
    public void dumpPage() throws IOException
    {
		// Uses the current pointer, so the dumped page depends on the last seek or I/O operation.
		long address = getAddress() + getPointer();
		m_file.dumpPage(address);
    }
}
