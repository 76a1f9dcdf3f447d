package ca.syberia.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An implementation of an <code>LongRandomAccessFile</code> interface
 * that implements {@link RandomAccessFile} without performing any
 * additional handling, synchronization or buffering. This class is
 * needed because an {@link IndexedFile} and its {@link Segment}s are
 * designed on a page/cache model that sits on top of a random access
 * file.
 * <p> 
 * Also, this delegating class is useful when testing as one can assume
 * that no other synchronization is taking place, unless this class
 * is extended.
 */
public class SimpleLongRandomAccessFile extends RandomAccessFile implements LongRandomAccessFile
{

	/**
	 * Instantiate a new instance of an <code>SimpleLongRandomAccessFile</code> with
	 * the given {@link File} & access mode.
	 * 
	 * @param file The {@link File} to be represented.
	 * @param mode The access mode for the current file, as explained in
	 *         {@link RandomAccessFile}.
	 * @throws FileNotFoundException If the access mode is invalid or the
	 *          file cannot be found.
	 */
	public SimpleLongRandomAccessFile(File file, String mode)
			throws FileNotFoundException
	{
		super(file, mode);
	}

	/**
	 * Instantiate a new instance of an <code>SimpleLongRandomAccessFile</code> with
	 * the given file name & access mode.
	 * 
	 * @param fileName The name of the file to be represented.
	 * @param mode The access mode for the current file, as explained in
	 *         {@link RandomAccessFile}.
	 * @throws FileNotFoundException If the access mode is invalid or the
	 *          file cannot be found.
	 */
    public SimpleLongRandomAccessFile(String fileName, String mode)
			throws FileNotFoundException
	{
		super(fileName, mode);
	}

    /**
     * {@inheritDoc}
     * <br> Does nothing.
     */
	@Override
    public void sync()
	{
		// Does nothing
	}

    /**
     * {@inheritDoc}
     * <br> Does nothing.
     */
	@Override
    public void flush()
	{
		// Does nothing
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns the current file pointer (as a 64-bit file pointer). This
	 * simply delegates the call to the underlying {@link RandomAccessFile}
	 * method {@link RandomAccessFile#getFilePointer()}.
	 */
	@Override
    public long getPointer() throws IOException
	{
		// Full 64-bit position, with no truncation unlike the int variant.
		return super.getFilePointer();
	}

    /**
     * {@inheritDoc}
     * <p>
     * Returns the length of the underlying file. This simply
     * delegates this call to the underlying {@link RandomAccessFile}
     * method {@link RandomAccessFile#length()}.
     */
	@Override
    public long getLength() throws IOException
	{
		return super.length();
	}

    /**
     * {@inheritDoc}
     * <p>
     * Sets the the current length of the underlying file. This simply
     * delegates this call to the underlying {@link RandomAccessFile}
     * method {@link RandomAccessFile#setLength(long)}.
     * 
     * @param length The new length of the underlying file.
     * 
     * @throws IOException If an IO error occurs.
     */
	@Override
    public void setLength(long length) throws IOException
	{
		// Shrinking cuts off data past the new length; growing leaves the contents of the extended
		// region undefined.
		super.setLength(length);
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * Simply delegates to {@link RandomAccessFile#seek(long)}
	 * 
	 * @throws IOException If an exception occurs in positioning.
	 */
	@Override
    public void seek(long position) throws IOException
	{
		// Positions past the end are allowed; the file grows only when a write happens there.
		super.seek(position);
	}
}
