package ca.syberia.io;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A threaded, multi-volume wrapper around a {@link MultiMappedFile}.
 * <p>
 * The life cycle of a <code>ThreadedMultiMappedFile</code>
 * is: 
 * <ul>
 * <li><code>ThreadedMultiMappedFile()</code></li>
 * <li>{@link #allocateSpace(long)} or {@link #allocateSpaceFrom(long, long)}</li>
 * <li>Random access writes and reads</li>
 * <li>{@link #close()}</li>
 * </ul>
 * 
 * Sync & flush semantics are same as {@link MultiMappedFile}.
 */
public class ThreadedMultiMappedFile implements ThreadedRandomAccessFile
{
	/** Section key representing write buffer statistics */
	static final String STATS_WRITE_BUFFER = "I/O Write buffer";
	
	/** Section key representing read cache statistics */
	static final String STATS_READ_CACHE = "I/O Read cache";

	/** Real backing file with synchronization policy */
	private final MultiMappedFile m_file;

	/**
	 * Initialize a multi-mapped volume-based mapped file.
	 * @param dir Directory where volumes are stored
	 * @param fileId Persistent ID used for all volumes made by this
	 *   instance
	 * @param extension A file extension to add to volumes (including
	 *   dot), can be null or zero length.
	 * @param multiFileSize Requested size of file (constant even if 
	 *   client wants to set length)
	 * @param volumeSize When the size of the file is set, the file
	 *   will be allocated this big (to reduce fragmentation)
	 * @param writeBufferSize Specifies the size of the write buffer
	 * @param readCacheSize Specifies the general read cache size
	 * @param doFileSync Whether underlying volumes should sync files
	 *    and parent directory upon mapped byte buffer sync. Turning this
	 *    off can result in better speed, at greater risk of corruption.
	 * @throws IOException on I/O failure creating or writing to file
	 */
	public ThreadedMultiMappedFile(String dir, String fileId, 
			String extension, long multiFileSize, long volumeSize, 
			int writeBufferSize, int readCacheSize, boolean doFileSync)
		throws IOException
	{
		m_file = new MultiMappedFile(dir, fileId, extension, 
			multiFileSize, volumeSize, writeBufferSize, readCacheSize,
			doFileSync);
	}	

	/**
	 * Initialize a multi-mapped volume-based mapped file.
	 * 
	 * @param dir Directory where volumes are stored
	 * @param fileId Persistent ID used for all volumes made by this
	 *   instance
	 * @param multiFileSize Requested size of file (constant even if 
	 *   client wants to set length)
	 * @param volumeSize When the size of the file is set, the file
	 *   will be allocated this big (to reduce fragmentation)
	 * @param writeBufferSize Specifies the size of the write buffer
	 * @param readCacheSize Specifies the general read cache size
	 * @throws IOException on I/O failure creating or writing to file
	 */
	public ThreadedMultiMappedFile(String dir, String fileId, 
			long multiFileSize, long volumeSize, 
			int writeBufferSize, int readCacheSize)
		throws IOException
	{
		m_file = new MultiMappedFile(dir, fileId, 
			multiFileSize, volumeSize, writeBufferSize, readCacheSize);
	}

	/**
	 * Initialize a multi-mapped volume-based mapped file
	 * (default write buffer and read cache).
	 * 
	 * @param dir Directory where volumes are stored
	 * @param fileId Persistent ID used for all volumes made by this
	 *   instance
	 * @param multiFileSize Requested size of file (constant even if 
	 *   client wants to set length)
	 * @param volumeSize When the size of the file is set, the file
	 *   will be allocated this big (to reduce fragmentation)
	 * @throws IOException on I/O failure creating or writing to file
	 */
	public ThreadedMultiMappedFile(String dir, String fileId, 
			long multiFileSize, long volumeSize)
		throws IOException
	{
		this(dir, fileId, multiFileSize, volumeSize,
				MultiMappedFile.DEFAULT_WRITE_BUFFER_SIZE, 
				MultiMappedFile.DEFAULT_READ_CACHE_SIZE);
	}

	/**
	 * Initialize a multi-mapped volume-based mapped file.
	 * 
	 * @param dir Directory where volumes are stored
	 * @param fileId Persistent ID used for all volumes made by this
	 *   instance
	 * @param extension A file extension to add to volumes (including
	 *   dot), can be null or zero length.
	 * @param multiFileSize Requested size of file (constant even if 
	 *   client wants to set length)
	 * @param volumeSize When the size of the file is set, the file
	 *   will be allocated this big (to reduce fragmentation)
	 * @throws IOException on I/O failure creating or writing to file
	 * @param doFileSync Whether underlying volumes should sync files
	 *    and parent directory upon mapped byte buffer sync. Turning this
	 *    off can result in better speed, at greater risk of corruption.
	 */
	public ThreadedMultiMappedFile(String dir, String fileId, 
			String extension, long multiFileSize, long volumeSize,
			boolean doFileSync)
		throws IOException
	{
		this(dir, fileId, extension, multiFileSize, volumeSize, 
			MultiMappedFile.DEFAULT_WRITE_BUFFER_SIZE, 
			MultiMappedFile.DEFAULT_READ_CACHE_SIZE,
			doFileSync);
	}	

	/**
	 * Open existing multi-mapped file (must exist and be in 
	 * correct format).
	 * 
	 * @param directory Directory where volumes are stored; cannot be null;
	 *   must be readable and if writable, writable
	 * @param filenames The volume filenames; each volume must exist
	 * @param writeBufferSize Specifies the size of the write buffer 
	 *   if applicable
	 * @param readCacheSize Specifies the general read cache size
	 * @throws IOException on I/O failure reading or, if writable, 
	 * 	 writing to file
	 */
	public ThreadedMultiMappedFile(String directory, String[] filenames,
		int writeBufferSize, int readCacheSize)
		throws IOException
	{
		m_file = new MultiMappedFile(directory, filenames, 
			writeBufferSize, readCacheSize);
	}

	/**
	 * Open existing multi-mapped file (must exist and be in 
	 * correct format).
	 * 
	 * @param directory Directory where volumes are stored; cannot be null;
	 *   must be readable and if writable, writable
	 * @param filenames The volume filenames; each volume must exist
	 * @param writeBufferSize Specifies the size of the write buffer 
	 *   if applicable
	 * @param readCacheSize Specifies the general read cache size
	 * @param readOnly Whether the file should be opened in read-only mode;
	 *   if this is true, then the write buffer size will be set
	 *   to zero.
	 * @param doFileSync Whether underlying volumes should sync files
	 *    and parent directory upon mapped byte buffer sync. Turning this
	 *    off can result in better speed, at greater risk of corruption.
	 * @throws IOException on I/O failure reading or, if writable, 
	 * 	 writing to file
	 */
	public ThreadedMultiMappedFile(String directory, String[] filenames,
		int writeBufferSize, int readCacheSize, boolean readOnly,
		boolean doFileSync)
		throws IOException
	{
		// Read-only mode forces the write buffer to zero, whatever size was requested.
		m_file = new MultiMappedFile(directory, filenames, 
			readOnly ? 0 : writeBufferSize, readCacheSize, readOnly,
			doFileSync);
	}
	
	/**
	 * Open existing multi-mapped file (must exist and be in 
	 * correct format) using the default buffer sizes.
	 * 
	 * @param directory Directory where volumes are stored; cannot be null;
	 *   must be readable and if writable, writable
	 * @param fileId Persistent ID used for all volumes made by this
	 *   instance
	 * @param extension A file extension to add to volumes (including
	 *   dot), can be null or zero length.
 	 * @param doFileSync Whether underlying volumes should sync files
	 *    and parent directory upon mapped byte buffer sync. Turning this
	 *    off can result in better speed, at greater risk of corruption.
	 * @throws IOException on I/O failure reading or, if writable, 
	 * 	 writing to file
	 */
	public ThreadedMultiMappedFile(String directory, String fileId,
			String extension, boolean doFileSync)
		throws IOException
	{
		// The boolean passed here is readOnly=false, so the file is opened writable with default
		// buffer sizes.
		this(directory, 
			MultiMappedFile.getExistingFileNames(directory, fileId, extension),
			false, doFileSync);
	}
	
	/**
	 * Open existing multi-mapped file (must exist and be in
	 * correct format) using the default buffer sizes.
	 * 
	 * @param directory Directory where volumes are stored; cannot be null;
	 *   must be readable and if writable, writable
	 * @param filenames The volume filenames; each volume must exist
	 * @param readOnly Whether the file should be opened in read-only mode;
	 *   if this is true, then the write buffer size will be set
	 *   to zero.
 	 * @param doFileSync Whether underlying volumes should sync files
	 *    and parent directory upon mapped byte buffer sync. Turning this
	 *    off can result in better speed, at greater risk of corruption.
	 * @throws IOException on I/O failure reading or, if writable, 
	 * 	 writing to file
	 */
	public ThreadedMultiMappedFile(String directory, String[] filenames, boolean readOnly,
			boolean doFileSync)
		throws IOException
	{
		this(directory, filenames, 
			readOnly ? 0 : MultiMappedFile.DEFAULT_WRITE_BUFFER_SIZE, 
			MultiMappedFile.DEFAULT_READ_CACHE_SIZE, readOnly,
			doFileSync);
	}
	
	/**
	 * Open existing multi-mapped file (must exist and be in
	 * correct format) using the default buffer sizes. Synchronization
	 * of the volume files will occur by default.
	 * 
	 * @param directory Directory where volumes are stored; cannot be null;
	 *   must be readable and if writable, writable
	 * @param filenames The volume filenames; each volume must exist
	 * @throws IOException on I/O failure reading or, if writable, 
	 * 	 writing to file
	 */
	public ThreadedMultiMappedFile(String directory, String[] filenames)
		throws IOException
	{
		// Writable, with file sync on and the default buffer sizes.
		this(directory, filenames, MultiMappedFile.DEFAULT_WRITE_BUFFER_SIZE, 
			MultiMappedFile.DEFAULT_READ_CACHE_SIZE, false,
			true);
	}

	public synchronized void setBufferSizes(int writeBufferSize, int readCacheSize)
			throws IOException
	{
		m_file.setBufferSizes(writeBufferSize, readCacheSize);
	}

	public int getReadCacheSize()
	{
		return m_file.getReadCacheSize();
	}

	public int getWriteBufferSize()
	{
		return m_file.getWriteBufferSize();
	}

	public long getCreationTime()
	{
		return m_file.getCreationTime();
	}

	/**
	 * Returns the inner file, so callers can bypass this wrapper's locking.
	 */
	public synchronized MultiMappedFile getMMFile()
	{
		return m_file;
	}

	public synchronized void allocateSpace(long length) throws IOException
	{
		m_file.allocateSpace(length);
	}

	public synchronized void allocateSpaceFrom(long from, long length)
		throws IOException
	{
		m_file.allocateSpaceFrom(from, length);
	}

	public synchronized void close() throws IOException
	{
		m_file.close();
	}

	public synchronized void reopen() throws IOException
	{
		m_file.reopen();
	}

	public synchronized void delete() throws IOException
	{
		m_file.delete();
	}

	public synchronized void flush() throws IOException
	{
		m_file.flush();
	}

	public synchronized void sync() throws IOException
	{
		m_file.sync();
	}

	public synchronized long getPointer()
	{
		return m_file.getPointer();
	}

	public synchronized long getVolumeSize()
	{
		return m_file.getVolumeSize();
	}

	public synchronized long getLength()
	{
		return m_file.getLength();
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public long getAllocatedSpace() throws IOException
    {
        return m_file.getAllocatedSpace();
    }
    
	public synchronized void setLength(long length) throws IOException
	{
		m_file.setLength(length);
	}

	public synchronized void setLength(long length, long volumeSize)
		throws IOException
	{
		m_file.setLength(length, volumeSize);
	}

	public synchronized void seek(long position) throws IOException
	{
		m_file.seek(position);
	}

	public synchronized int read(long address, byte[] b, int off, int len) throws IOException
	{
		// Seek and read run under a single lock, so another thread cannot move the shared pointer
		// between them; every address-based method here depends on this.
		seek(address);
		return m_file.read(b, off, len);
	}

	public synchronized void readFully(long address, byte[] b, int off, int len)
			throws IOException
	{
		seek(address);
		m_file.readFully(b, off, len);
	}

	public synchronized int read(long address) throws IOException
	{
		seek(address);
		return m_file.read();
	}

	public synchronized String readLine(long address) throws IOException
	{
		seek(address);
		return m_file.readLine();
	}

	public synchronized void readFully(long address, byte[] b) throws IOException
	{
		seek(address);
		m_file.readFully(b);
	}

	public synchronized boolean readBoolean(long address) throws IOException
	{
		seek(address);
		return m_file.readBoolean();
	}

	public synchronized byte readByte(long address) throws IOException
	{
		seek(address);
		return m_file.readByte();
	}

	public synchronized int readUnsignedByte(long address) throws IOException
	{
		seek(address);
		return m_file.readUnsignedByte();
	}

	public synchronized short readShort(long address) throws IOException
	{
		seek(address);
		return m_file.readShort();
	}

	public synchronized int readUnsignedShort(long address) throws IOException
	{
		seek(address);
		return m_file.readUnsignedShort();
	}

	public synchronized char readChar(long address) throws IOException
	{
		seek(address);
		return m_file.readChar();
	}

	public synchronized int readInt(long address) throws IOException
	{
		seek(address);
		return m_file.readInt();
	}

	public synchronized long readLong(long address) throws IOException
	{
		seek(address);
		return m_file.readLong();
	}

	public synchronized float readFloat(long address) throws IOException
	{
		seek(address);
		return m_file.readFloat();
	}

	public synchronized double readDouble(long address) throws IOException
	{
		seek(address);
		return m_file.readDouble();
	}

	public synchronized String readUTF(long address) throws IOException
	{
		seek(address);
		return m_file.readUTF();
	}

	public synchronized void write(long address, int b) throws IOException
	{
		seek(address);
		m_file.write(b);
	}

	public synchronized void write(long address, byte[] b) throws IOException
	{
		seek(address);
		m_file.write(b);
	}

	public synchronized void write(long address, byte[] b, int off, int len)
			throws IOException
	{
		seek(address);
		m_file.write(b, off, len);
	}

	public synchronized void writeBoolean(long address, boolean v) throws IOException
	{
		seek(address);
		m_file.writeBoolean(v);
	}

	public synchronized void writeByte(long address, int b) throws IOException
	{
		seek(address);
		m_file.writeByte(b);
	}

	public synchronized void writeShort(long address, int v) throws IOException
	{
		seek(address);
		m_file.writeShort(v);
	}

	public synchronized void writeChar(long address, int v) throws IOException
	{
		seek(address);
		m_file.writeChar(v);
	}

	public synchronized void writeInt(long address, int v) throws IOException
	{
		seek(address);
		m_file.writeInt(v);
	}

	public synchronized void writeLong(long address, long v) throws IOException
	{
		seek(address);
		m_file.writeLong(v);
	}

	public synchronized void writeFloat(long address, float v) throws IOException
	{
		seek(address);
		m_file.writeFloat(v);
	}

	public synchronized void writeDouble(long address, double v) throws IOException
	{
		seek(address);
		m_file.writeDouble(v);
	}

	public synchronized void writeBytes(long address, String str) throws IOException
	{
		seek(address);
		m_file.writeBytes(str);
	}

	public synchronized void writeChars(long address, String str) throws IOException
	{
		seek(address);
		m_file.writeChars(str);
	}

	public synchronized void writeUTF(long address, String str) throws IOException
	{
		seek(address);
		m_file.writeUTF(str);
	}

	public synchronized String[] getVolumeFileNames()
	{
		return m_file.getVolumeFileNames();
	}

	public String getDirectory()
	{
		return m_file.getDirectory();
	}

	public String getFileId()
	{
		return m_file.getFileId();
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public synchronized long transferFrom(ThreadedRandomAccessFile src,
			long srcPosition, long destPosition, long count)
		throws IOException
	{
		// Channel transfer needs both sides' volume files, so only the same implementation is
		// accepted.
		if (src instanceof ThreadedMultiMappedFile)
		{
			long numBytesCopied = 0;
			do
			{
				// Clears both read caches so the seeks and later reads see channel-written data
				// and do not serve stale cached bytes.
				src.resetReadCache();
				((ThreadedMultiMappedFile)src).seek(
					srcPosition + numBytesCopied);
				resetReadCache();
				// Each pass seeks to the next position so the current volume and its pointer
				// reflect the bytes already copied.
				seek(destPosition + numBytesCopied);
			
				// Copy volume by volume, since a channel transfer
				// cannot span volumes
				VolumeFile srcCurrentVolume = 
					((ThreadedMultiMappedFile)src).m_file.getCurrentVolume();
				VolumeFile destCurrentVolume = m_file.getCurrentVolume();
				long destVolumePointer = destCurrentVolume.getPointer();
				long srcVolumeLeft = srcCurrentVolume.getLength() - srcCurrentVolume.getPointer();
				// When the source has no data left in its volume, the copy stops early and returns
				// fewer bytes than count.
				if (srcVolumeLeft == 0)
				{
					return numBytesCopied;
				}
				long destVolumeLeft = destCurrentVolume.getLength() - destVolumePointer;
				long bytesToCopy = Math.min(srcVolumeLeft, destVolumeLeft);
				
				// Choose the smallest buffer if to be had
				long bytesLeft = count - numBytesCopied;
				// Each pass copies the smallest of the remaining count, source-volume space and
				// destination-volume space. With count 10, source left 4 and destination left 6,
				// it copies 4, then moves on to the next source volume.
				if (bytesLeft < srcVolumeLeft && bytesLeft < destVolumeLeft)
				{
					bytesToCopy = bytesLeft;
				}
				else
				{
					bytesToCopy = Math.min(bytesToCopy, bytesLeft);
				}
				// The returned byte count is ignored; numBytesCopied assumes the whole chunk was
				// transferred.
				destCurrentVolume.getChannel().transferFrom(
					srcCurrentVolume.getChannel(), destVolumePointer,
					bytesToCopy);
				numBytesCopied += bytesToCopy;
			} while (numBytesCopied < count);
			return numBytesCopied;
		}
		else
		{
			throw new IllegalArgumentException(
				"Can only transfer files in kind, not from " + src.getClass());
		}
	}

    /**
     * {@inheritDoc}
     */
	@Override
    public void resetReadCache()
	{
		// Not synchronized, so it can run while another thread holds this object in a read.
		m_file.getReadCache().reset();
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
    public synchronized Map<String, Map<String, String>> getStatistics()
	{
		final Map<String, Map<String, String>> result = 
			new LinkedHashMap<String, Map<String, String>>();
		// true selects read-cache statistics and false selects write-buffer statistics; the
		// LinkedHashMap keeps this insertion order.
		result.put(STATS_READ_CACHE, m_file.getStatistics(true));	
		result.put(STATS_WRITE_BUFFER, m_file.getStatistics(false));
		return result;
	}

    public String toString()
    {
        return m_file.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dumpPage(final long position) throws IOException
    {
    }
}
