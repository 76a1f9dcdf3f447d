/*
 * Random access with int positions, where seeking may throw EOFException.
 */
package ca.syberia.io;

import java.io.EOFException;

public interface IntRandomAccessFile extends RandomAccess {
	public int getPointer();

	public void seek(final int pos) throws EOFException;

	public int getLength();
}
