/*
 * Accepts names in an existing directory that end in the given extension and, when a file id is
 * set, start with that id and an underscore.
 */
package ca.syberia.io;

import java.io.File;
import java.io.FilenameFilter;

class MultiMappedFilenameFilter implements FilenameFilter {

	private String m_fileId;

	private String m_extension;

	MultiMappedFilenameFilter(final String fileId, final String extension) {
		m_fileId = fileId;
		m_extension = extension;
	}

	public boolean accept(final File dir, final String name) {
		return dir.exists() && doesMatchExtension(name) && doesMatchFileId(name);
	}

	private boolean doesMatchFileId(final String name) {
		// A null id accepts any name; otherwise id "a" accepts "a_1.x" but not "ba_1.x".
		return m_fileId == null || name.indexOf(m_fileId + "_") == 0;
	}

	/**
	 * check to see that the extension is valid
	 */
	private boolean doesMatchExtension(final String filename) {
		// The extension works with or without its dot: "dat" and ".dat" both require names ending
		// in ".dat".
		if (m_extension.startsWith(".")) {
			return filename.endsWith(m_extension);
		} else {
			return filename.endsWith("." + m_extension);
		}
	}
}
