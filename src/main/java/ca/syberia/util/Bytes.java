/*
 * Converts byte counts to whole mebibytes, truncating: 1572864 bytes gives 1.
 */
package ca.syberia.util;

/**
 * Byte count conversions.
 */
public final class Bytes {

    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;

    private Bytes() {
    }

    public static long bytesToMegabytes(long bytes) {
        return bytes / BYTES_PER_MEGABYTE;
    }
}
