/*
 * Random access with long positions, where pointer, seek and length operations may throw
 * IOException.
 */
package ca.syberia.io;

import java.io.IOException;

public interface LongRandomAccessFile extends RandomAccess {
	public long getPointer() throws IOException;

	public void seek(long pos) throws IOException;

	public void setLength(long length) throws IOException;

	public long getLength() throws IOException;
}
