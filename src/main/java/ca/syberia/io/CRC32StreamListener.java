/*
 * Keeps one running CRC-32 over every byte array reported as written or read, so both directions
 * feed the same checksum until reset.
 */
package ca.syberia.io;

import java.util.zip.CRC32;

public class CRC32StreamListener implements StreamOutputListenerIF, StreamInputListenerIF {

	private final CRC32 m_crcValue = new CRC32();

	public long getValue() {
		return m_crcValue.getValue();
	}

	public void reset() {
		m_crcValue.reset();
	}

	public void bytesWrittenNotify(final byte[] b) {
		m_crcValue.update(b);
	}

	public void bytesReadNotify(final byte[] b) {
		m_crcValue.update(b);
	}

}
