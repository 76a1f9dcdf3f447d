/*
 * Combines DataInput and DataOutput with close, flush, sync and a bulk read into part of an array.
 */
package ca.syberia.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface RandomAccess extends DataInput, DataOutput {
	public void close() throws IOException;

	public void flush() throws IOException;

	public void sync() throws IOException;

	public int read(final byte[] b, final int off, final int len) throws IOException;
}
