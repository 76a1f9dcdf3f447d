package ca.syberia.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Static helpers for reading, checking and formatting identifying byte sequences at the start of a
 * file.
 */
public class Header {

	protected static final String ID_CHARSET = "UTF-8";

	private Header() {
		// do nothing
	}

	public static void writeID(final DataOutput file, final String idString) throws IOException {
		file.write(idString.getBytes(Header.ID_CHARSET));
	}

	public static String readString(final DataInput file, final int stringLength) throws IOException {
		final byte[] readBytes = new byte[stringLength];
		file.readFully(readBytes);
		return new String(readBytes, Header.ID_CHARSET);
	}

	public static boolean verifyID(final DataInput file, final String idString) throws IOException {
		// Reads idString.length() bytes, so this is only correct for IDs whose UTF-8 encoding has
		// one byte per character.
		final String readString = Header.readString(file, idString.length());

		if (!readString.equals(idString)) {
			return false;
		}
		return true;
	}

	public static boolean verifyID(final DataInput file, final byte[] id) throws IOException {
		final byte[] buffer = new byte[id.length];

		file.readFully(buffer);

		if (!Arrays.equals(buffer, id)) {
			return false;
		}
		return true;
	}

	/**
	 * Checks which of the IDs in <code>ids</code> is found in the file.
	 * 
	 * @param file
	 *            the file to read from
	 * @param ids
	 *            the possible IDs to check against
	 * @return <code>-1</code> if no IDs were found to match, otherwise the index
	 *         of the found ID
	 * @throws IOException
	 *             if the read fails
	 */
	public static int whichID(final DataInput file, final byte[][] ids) throws IOException {
		if (ids.length < 1) {
			return -1;
		} else if (ids.length == 1) {
			if (verifyID(file, ids[0])) {
				return 0;
			} else {
				return -1;
			}
		} else {
			// Reads only ids[0].length bytes, so an ID of a different length can never match.
			final byte[] buffer = new byte[ids[0].length];

			file.readFully(buffer);

			// search through the other possible IDs
			return Header.whichID(buffer, ids);
		}
	}

	/**
	 * Checks which of the IDs in <code>ids</code> matches the
	 * <code>buffer</code> array.
	 * 
	 * @param buffer
	 *            the data to check
	 * @param ids
	 *            the possible IDs to check against
	 * @return <code>-1</code> if no IDs were found to match, otherwise the index
	 *         of the found ID
	 */
	public static int whichID(final byte[] buffer, final byte[][] ids) {
		for (int i = 0; i < ids.length; i++) {
			if (Arrays.equals(buffer, ids[i])) {
				return i;
			}
		}

		return -1;
	}

	public static int whichID(final DataInput file, final String[] idStrings) throws IOException {
		if (idStrings.length < 1) {
			return -1;
		} else if (idStrings.length == 1) {
			if (verifyID(file, idStrings[0])) {
				return 0;
			} else {
				return -1;
			}
		} else {
			// Reads only idStrings[0].length() bytes; a longer or shorter ID can never match.
			final String readString = Header.readString(file, idStrings[0].length());

			for (int i = 0; i < idStrings.length; i++) {
				if (readString.equals(idStrings[i])) {
					return i;
				}
			}

			return -1;
		}
	}

	public static String makeString(final byte[] bytes) {
		return makeString(bytes, 0, bytes.length);
	}

	public static String makeString(final byte[] bytes, final int offset, final int length) {
		final StringBuilder s = new StringBuilder(length);

		for (int i = offset; i < offset + length; i++) {
			// Any byte that is not a letter or digit switches the whole result to hex. Bytes are
			// widened as signed values, so bytes of 0x80 and above are never treated as letters.
			if (!Character.isLetterOrDigit(bytes[i])) {
				return makeHexString(bytes, offset, length);
			}
			s.append((char) bytes[i]);
		}

		return s.toString();
	}

	public static String makeHexString(final byte[] bytes, final int offset, final int length) {
		final StringBuilder s = new StringBuilder(2 + length * 2);

		s.append("0x");
		for (int i = offset; i < offset + length; i++) {
			// Negative bytes widen to eight hex digits, so only the last two are kept. For
			// example, -1 gives "ffffffff", of which "ff" is appended.
			final String hex = Integer.toHexString(bytes[i]);

			if (hex.length() == 1) {
				s.append('0');
				s.append(hex.substring(hex.length() - 1, hex.length()));
			} else {
				s.append(hex.substring(hex.length() - 2, hex.length()));
			}
		}

		return s.toString();
	}
}
