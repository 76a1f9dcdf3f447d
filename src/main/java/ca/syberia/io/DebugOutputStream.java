/*
 * Passes every close, flush and write straight to the wrapped stream, first printing the given
 * name, the call, and its offset, length or byte value to standard output.
 */
package ca.syberia.io;

import java.io.IOException;
import java.io.OutputStream;

public class DebugOutputStream extends OutputStream {

	private final OutputStream m_out;

	private final String m_name;

	public DebugOutputStream(final String name, final OutputStream out) {
		m_name = name;
		m_out = out;
	}

	@Override
	public void close() throws IOException {
		System.out.println(m_name + ": close()");
		m_out.close();
	}

	@Override
	public void flush() throws IOException {
		System.out.println(m_name + ": flush()");
		m_out.flush();
	}

	/**
	 * Prints only the array length, then hands the whole array to the wrapped stream, so no second
	 * line is logged for it.
	 */
	@Override
	public void write(final byte[] b) throws IOException {
		System.out.println(m_name + ": write(byte[] b) " + b.length);
		m_out.write(b);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		System.out.println(m_name + ": write(byte[] b, " + off + ", " + len + ')');
		m_out.write(b, off, len);
	}

	@Override
	public void write(final int b) throws IOException {
		System.out.println(m_name + ": write(" + b + ')');
		m_out.write(b);
	}
}
