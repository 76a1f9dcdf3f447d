package ca.syberia.io;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Segment validator that looks for any of the given headers at the beginning of
 * the segment.
 */
public class HeaderSegmentValidator implements SegmentValidator {

	private final byte[][] m_headers;

	private boolean m_allSameLength;

	/**
	 * Constructs a <code>HeaderSegmentValidator</code> that looks for a segment
	 * that starts with any of the given headers.
	 * 
	 * @param validHeaders
	 *            the valid headers to look for at the beginning of a segment.
	 */
	public HeaderSegmentValidator(byte[][] validHeaders) {
		m_headers = validHeaders;

		// see if all the headers are the same length
		m_allSameLength = true;
		// Throws when given an empty array.
		final int length = validHeaders[0].length;
		for (int i = 1; i < m_headers.length; i++) {
			if (m_headers[i].length != length) {
				m_allSameLength = false;
				break;
			}
		}
	}

	public boolean isUsedSegment(final Segment segment) {
		try {
			// With mixed lengths each header is read fresh from offset 0, under the same lock as
			// below. A header longer than the segment cannot match; the others are still checked.
			if (!isAllSameLength()) {
				synchronized (segment) {
					for (int i = 0; i < m_headers.length; i++) {
						final byte[] buffer = new byte[m_headers[i].length];
						segment.seek(0);
						try {
							segment.readFully(buffer);
						} catch (final EOFException tooLong) {
							continue;
						}
						if (Arrays.equals(m_headers[i], buffer)) {
							return true;
						}
					}
				}
				return false;
			} else {
				// synchronized so that other threads cannot move the
				// segment's file pointer between the seek and the read.
				synchronized (segment) {
					segment.seek(0);
					// whichID reads ids[0].length bytes once and compares them against every
					// header.
					final int id = Header.whichID(segment, m_headers);
					return id != -1;
				}
			}
		} catch (final IOException ignore) {
			// do nothing
			return false;
		} catch (final IndexOutOfBoundsException ignore) {
			return false;
		}
	}

	private boolean isAllSameLength() {
		return m_allSameLength;
	}

}
