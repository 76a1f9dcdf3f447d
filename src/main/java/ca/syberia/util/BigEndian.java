/*
 * Encodes and decodes shorts, ints, longs, floats and doubles at an offset in a byte array, high
 * byte first. Longs are built from two ints, and floats and doubles from their raw IEEE bit
 * patterns, so every wider method rests on readInt and writeInt. Indexes are checked only by the
 * array itself.
 */
package ca.syberia.util;

/**
 * Reads and writes primitives in byte arrays, most significant byte first (the order of
 * java.io.DataOutput).
 */
public final class BigEndian {

    private BigEndian() {
    }

    public static short readShort(byte[] buffer, int offset) {
        // The first byte stays signed so its sign carries into the result, and the second is
        // masked to stop sign extension: {0xFF, 0x80} gives -128.
        return (short) ((buffer[offset] << 8) | (buffer[offset + 1] & 0xFF));
    }

    public static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] << 24) | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
    }

    public static long readLong(byte[] buffer, int offset) {
        // The low half is masked to 32 bits, because a negative low int would otherwise set every
        // high bit; a low half of -1 would wipe out the high half.
        return ((long) readInt(buffer, offset) << 32) | (readInt(buffer, offset + 4) & 0xFFFFFFFFL);
    }

    public static float readFloat(byte[] buffer, int offset) {
        return Float.intBitsToFloat(readInt(buffer, offset));
    }

    public static double readDouble(byte[] buffer, int offset) {
        return Double.longBitsToDouble(readLong(buffer, offset));
    }

    public static void writeShort(byte[] buffer, int offset, short value) {
        // Each cast to byte keeps only the low eight bits of the shifted value, so no mask is
        // needed when writing.
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }

    public static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static void writeLong(byte[] buffer, int offset, long value) {
        writeInt(buffer, offset, (int) (value >> 32));
        writeInt(buffer, offset + 4, (int) value);
    }

    public static void writeFloat(byte[] buffer, int offset, float value) {
        writeInt(buffer, offset, Float.floatToIntBits(value));
    }

    public static void writeDouble(byte[] buffer, int offset, double value) {
        writeLong(buffer, offset, Double.doubleToLongBits(value));
    }
}
