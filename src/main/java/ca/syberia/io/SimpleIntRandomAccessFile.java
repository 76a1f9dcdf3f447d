package ca.syberia.io;

import ca.syberia.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An implementation of an <code>IntRandomAccessFile</code> which simply
 * extends {@link RandomAccessFile} and performs no syncing. This 
 * implementation is generally not useful except for code that
 * requires one, such as {@link MarkerFile}.
 */
public class SimpleIntRandomAccessFile extends RandomAccessFile implements IntRandomAccessFile
{
	/**
	 * Instantiate a new instance of an <code>SimpleIntRandomAccessFile</code> with
	 * the given {@link File} & access mode.
	 * 
	 * @param file The {@link File} to be represented.
	 * @param mode The access mode for the current file, as explained in
	 *        {@link RandomAccessFile}.
	 * @throws FileNotFoundException If the access mode is invalid or the
	 *         file cannot be found.
	 */
	public SimpleIntRandomAccessFile(File file, String mode) throws FileNotFoundException {
		super(file, mode);
	}

	/**
	 * Instantiate a new instance of an <code>SimpleIntRandomAccessFile</code> with
	 * the given file name & access mode.
	 * 
	 * @param fileName The name of the file to be represented.
	 * @param mode The access mode for the current file, as explained in
	 *        {@link RandomAccessFile}.
	 * @throws FileNotFoundException If the access mode is invalid or the
	 *         file cannot be found.
	 */
	public SimpleIntRandomAccessFile(String fileName, String mode) throws FileNotFoundException {
		super(fileName, mode);
	}

	/**
	 * {@inheritDoc} <br>
	 * Does nothing.
	 */
	@Override
    public void sync()
	{
		// Does nothing
	}

	/**
	 * {@inheritDoc} <br>
	 * Does nothing.
	 */
	@Override
    public void flush()
	{
		// Does nothing
	}

	/**
	 * {@inheritDoc} <br>
	 * Returns the current file pointer (as a 32-bit file pointer).
	 */
	@Override
    public int getPointer()
	{
		try
		{
			// The cast truncates to 32 bits, so positions at or beyond 2^31 wrap to wrong or
			// negative values.
			return (int) super.getFilePointer();
		}
		catch (IOException ioe)
		{
			// Really is a runtime i/o problem
			String message = "Could not determine file pointer";
			Log.warning(this, 1, message, ioe);
			// The checked IOException becomes unchecked because the interface method does not
			// declare it; the cause is logged but not attached.
			throw new IllegalStateException(message);
		}
	}

	/**
	 * {@inheritDoc} <br>
	 * Returns the length of the file.
	 */
	@Override
    public int getLength()
	{
		try
		{
			// Files of 2^31 bytes or more give a truncated length.
			return (int) super.length();
		}
		catch (IOException ioe)
		{
			// Really is a runtime i/o problem
			String message = "Could not determine length of file";
			Log.warning(this, 1, message, ioe);
			throw new IllegalStateException(message);
		}
	}

	/**
	 * {@inheritDoc} <br>
	 * Seeks to the given position.
	 * 
	 * @throws EOFException If the position is not within a valid range or if an error occurs in
	 *         seeking to the position is an EOFException.
	 * 
	 * @throws IllegalStateException If the position cannot be sought to.
	 */
	@Override
    public void seek(int position) throws EOFException
	{
		try
		{
			// RandomAccessFile itself allows seeking past the end, so seeking beyond the length
			// does not throw here.
			super.seek(position);
		}
		catch (EOFException eofe)
		{
			// Order is important...
			throw eofe;
		}
		catch (IOException ioe)
		{
			// Really is a runtime i/o problem
			String message = "Could not seek to " + position;
			Log.warning(this, 1, message, ioe);
			throw new IllegalStateException(message);
		}
	}

	/**
	 * {@inheritDoc} <br>
	 * Skips the specified number of bytes.
	 * 
	 * @throws EOFException If the requested number of bytes cannot be skipped or if an error occurs in
	 *         seeking to the position is an EOFException.
	 * 
	 * @throws IllegalStateException If the position cannot be sought to.
	 */
	@Override
    public int skipBytes(int numBytes) throws EOFException
	{
		try
		{
			// May skip fewer bytes than requested at end of file; callers must use the returned
			// count.
			return super.skipBytes(numBytes);
		}
		catch (EOFException eofe)
		{
			// Order is important...
			throw eofe;
		}
		catch (IOException ioe)
		{
			// Really is a runtime i/o problem
			String message = "Could not skip to " + numBytes + " bytes";
			Log.warning(this, 1, message, ioe);
			throw new IllegalStateException(message);
		}
	}
}
