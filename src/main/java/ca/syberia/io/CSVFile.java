package ca.syberia.io;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * Reads comma-separated tokens from a character stream, treating commas and newlines as
 * separators.
 */
public class CSVFile {

	public static final char COLUMN_DELIMITER_CHARACTER = ',';

	public static final String COLUMN_DELIMITER = Character.toString(CSVFile.COLUMN_DELIMITER_CHARACTER);

	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	private StreamTokenizer m_stream = null;

	private BufferedReader m_reader = null;

	public CSVFile(final Reader reader) throws IOException {
		m_reader = new BufferedReader(reader);
		m_stream = new StreamTokenizer(m_reader);

		// Marks the start so that reset() can return there before any explicit setMark(); with a
		// limit of 1 this only holds until one character is read.
		m_reader.mark(1);

		// All characters 0-255 become word characters, and comma and newline are then set as
		// whitespace, so no quoting, comment or number parsing happens.
		m_stream.resetSyntax();
		m_stream.lowerCaseMode(false);
		m_stream.slashStarComments(false);
		m_stream.slashSlashComments(false);
		m_stream.eolIsSignificant(false);
		m_stream.wordChars(0, 255);
		m_stream.ordinaryChar(CSVFile.COLUMN_DELIMITER_CHARACTER);
		m_stream.ordinaryChar('\n');
		// Because separators are whitespace, consecutive commas yield no empty tokens; an empty
		// field is skipped rather than returned.
		m_stream.whitespaceChars(CSVFile.COLUMN_DELIMITER_CHARACTER,
				CSVFile.COLUMN_DELIMITER_CHARACTER);
		m_stream.whitespaceChars('\n', '\n');
	}

	public CSVFile(final String fileName) throws IOException {
		this(new FileReader(fileName));
	}

	public void close() {
		if (m_reader != null) {
			try {
				m_reader.close();
			} catch (final IOException ignore) {
				// do nothing
			}
			m_reader = null;
		}
	}

	public String getStringToken() throws IOException {
		return getNextToken();
	}

	public String getLineIgnoringCommas() throws IOException {
		// Turning the comma into a word character makes the whole rest of the line, commas
		// included, come back as a single token.
		m_stream.wordChars(CSVFile.COLUMN_DELIMITER_CHARACTER,
				CSVFile.COLUMN_DELIMITER_CHARACTER);
		try {
			return getNextToken();
		} finally {
			// return back to normal
			m_stream.ordinaryChar(CSVFile.COLUMN_DELIMITER_CHARACTER);
			m_stream.whitespaceChars(CSVFile.COLUMN_DELIMITER_CHARACTER,
					CSVFile.COLUMN_DELIMITER_CHARACTER);
		}
	}

	public double getDoubleToken() throws IOException, NumberFormatException {
		return Double.parseDouble(getNextToken());
	}

	public int getIntToken() throws IOException, NumberFormatException {
		// Throws NumberFormatException for non-integer text; EOFException when no token is left.
		return Integer.parseInt(getNextToken().trim());
	}

	public void skip(int numTokens) throws IOException {
		// Running out of input while skipping is not an error; it just stops early.
		try {
			while (numTokens-- > 0) {
				getNextToken();
			}
		} catch (final EOFException ignore) {
			// do nothing - EOF encountered
		}
	}

	public String getNextToken() throws IOException {
		switch (m_stream.nextToken()) {
			case StreamTokenizer.TT_EOF:
				throw new EOFException();

			// The value of a word token, if its ttype is TT_WORD. A word is a
			// string of characters. This field should be ignored if ttype is
			// any other value.
			default:
				// Non-word token types leave sval null, and that is reported as end of input.
				if (m_stream.sval == null) {
					throw new EOFException();
				}
				return m_stream.sval;
		}
	}

	/**
	 * set mark as 10000
	 */
	public void setMark() throws IOException {
		this.setMark(10000);
	}

	/**
	 * See the general contract of the <code>mark</code> method of
	 * <code>BufferedReader</code>.
	 * 
	 * @param readAheadLimit
	 *            -- int - Limit on the number of characters that may be read
	 *            while still preserving the mark. After reading this many
	 *            characters, attempting to reset the stream may fail.
	 * @exception IOException
	 *                If an I/O error occurs
	 */
	public void setMark(final int readAheadLimit) throws IOException {
		if (!m_reader.markSupported()) {
			throw new IOException("Mark not supported on stream!");
		}
		m_reader.mark(readAheadLimit);
	}

	/**
	 * See the general contract of the <code>reset</code> method of
	 * <code>Reader</code>.
	 * 
	 * @exception IOException
	 *                If the stream has not been marked or if the mark has been
	 *                invalidated
	 */
	public void reset() throws IOException {
		m_reader.reset();
	}

	public static String[] decodeCsvLine(final String line) {
		return decodeCsvLine(line, 0, 0);
	}

	/**
	 * Every comma counts as a separator here, so quoted fields holding commas split wrongly.
	 * Example: "a, b,,c" gives ["a","b","","c"] and with one leading skip gives ["b","","c"].
	 */
	public static String[] decodeCsvLine(final String line, final int leadingTokensToSkip, final int trailingTokensToSkip) {
		// count every comma so that the split limit keeps trailing empty
		// tokens, which String.split() would otherwise drop.
	    int numTokens = countInstances(line, ',') + 1;
	    String[] rawColumns = line.split(CSVFile.COLUMN_DELIMITER, numTokens + 1);

		// return just the tokens that we care about.
		int numUsefulValues = numTokens - leadingTokensToSkip - trailingTokensToSkip;
		// Returns an empty array when the skip counts use up all the tokens.
		if (numUsefulValues <= 0) {
			return EMPTY_STRING_ARRAY;
		}
		final String[] filteredColumns = new String[numUsefulValues];
		int dest = 0;
		int src = leadingTokensToSkip;
		while (dest < numUsefulValues) {
			String sourceString = rawColumns[src].trim();
			filteredColumns[dest] = sourceString;
			dest++;
			src++;
		}
		return filteredColumns;
	}

	public static int countInstances(String haystack, char needle) {
	    char[] chars = haystack.toCharArray();
	    int instances = 0;
	    for (char c : chars) {
	    	if (c == needle) {
	    		instances++;
	    	}
	    }
	    return instances;
	}
}
