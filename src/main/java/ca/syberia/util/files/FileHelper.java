package ca.syberia.util.files;

import java.io.File;

/**
 * File system utilities.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * @return the usable bytes on the directory's file system, or -1 when that cannot be told
     */
    public static long getFreeSpace(String directory) {
        final File dir = new File(directory);
        // A missing path or a plain file gives -1, so it is never mistaken for a full disk (0).
        return dir.isDirectory() ? dir.getUsableSpace() : -1;
    }
}
