package ca.syberia.io;

import java.io.IOException;
import java.util.Map;

/**
 * Random access file whose reads and writes each name the address they work on.
 */
public interface ThreadedRandomAccessFile {
    /**
     * Returns the time that the file was created.
     * @return long time that the file was created
     */
    long getCreationTime();

    MultiMappedFile getMMFile();

    /**
     * Explicitly allocate space in the file
     */
    void allocateSpace(final long amount) throws IOException;

    /**
     * Explicitly allocate space in the file from the given offset
     */
    void allocateSpaceFrom(final long offset, final long amount) throws IOException;

    void close() throws IOException;

    /**
     * close and reopen the file
     */
    void reopen() throws IOException;

    void delete() throws IOException;

    void flush() throws IOException;

    void sync() throws IOException;


    long getPointer();

    long getVolumeSize();


    long getLength();

    /**
     * Unlike getLength, this can throw IOException.
     */
    long getAllocatedSpace() throws IOException;

    void setLength(final long newLength) throws IOException;


    void setLength(long logicalLength, long volumeSize) throws IOException;

    /**
     * Reads up to <code>len</code> bytes of data from this file into an
     * array of bytes.
     *
     * @param address the absolute address of the first byte to read
     * @param b  the buffer into which the data is read.
     * @param off the start offset of the data.
     * @param len the maximum number of bytes read.
     * @return the total number of bytes read into the buffer, or
     *         <code>-1</code> if there is no more data because the end of
     *         the file has been reached.
     */
    int read(final long address, byte b[], int off, int len) throws IOException;

    /**
     * Reads <code>len</code> bytes from this file into the byte
     * array, starting at the given address.
     *
     * @param address the address of the first byte to read
     * @param b   the buffer into which the data is read.
     * @param off the start offset of the data.
     * @param len the number of bytes to read.
     */
    void readFully(final long address, byte b[], int off, int len) throws IOException;

    /**
     * Reads a byte of data from this file. The byte is returned as an
     * integer in the range 0 to 255 (<code>0x00-0x0ff</code>).
     *
     * @param address the address of the byte to read
     * @return the byte of data, or <code>-1</code> if the end of the
     *         file has been reached.
     */
    int read(final long address) throws IOException;

    /**
     * Reads a line of text from this file, starting at the given address.
     *
     * @param address the address of the first byte of the line
     * @return the line of text, or null if end of file is encountered
     * before even one byte is read.
     */
    String readLine(final long address) throws IOException;

    /**
     * Reads <code>b.length</code> bytes from this file into the buffer
     * array <code>b</code>, starting at the given address.
     *
     * @param address the address of the first byte to read.
     * @param b the buffer into which the data is read.
     */
    void readFully(final long address, byte[] b) throws IOException;

    /**
     * Counterpart of writeBoolean, which stores a boolean as a one-byte value.
     */
    boolean readBoolean(final long address) throws IOException;

    /**
     * Reads a signed 8-bit value from the file.
     *
     * @param address the address of the byte to read
     * @return the byte as a signed eight-bit <code>byte</code>.
     */
    byte readByte(final long address) throws IOException;

    /**
     * Reads an unsigned 8-bit number from this file.
     *
     * @param address the address of the byte to read
     * @return the byte, interpreted as an unsigned eight-bit number.
     */
    int readUnsignedByte(final long address) throws IOException;

    /**
     * Reads a signed 16-bit number from this file.
     *
     * @param address the address of the first byte to read
     * @return the two bytes, interpreted as a signed 16-bit number.
     */
    short readShort(final long address) throws IOException;

    /**
     * Reads an unsigned 16-bit number from this file.
     *
     * @param address the address of the bytes to read
     * @return the two bytes, interpreted as an unsigned 16-bit integer.
     */
    int readUnsignedShort(final long address) throws IOException;

    /**
     * Reads a Unicode character from this file.
     *
     * @param address the address of the character to read
     * @return the two bytes, as a Unicode character.
     */
    char readChar(final long address) throws IOException;

    /**
     * Reads a signed 32-bit integer from this file.
     *
     * @param address the address of the int to read
     * @return the four bytes, interpreted as an <code>int</code>.
     */
    int readInt(final long address) throws IOException;

    /**
     * Reads a signed 64-bit integer from this file.
     *
     * @param address the address of the long to read
     * @return the eight bytes, interpreted as a <code>long</code>.
     */
    long readLong(final long address) throws IOException;

    /**
     * Reads a <code>float</code> from this file.
     *
     * @param address the address of the <code>float</code> to read
     * @return the four bytes, interpreted as a <code>float</code>.
     */
    float readFloat(final long address) throws IOException;

    /**
     * Reads a <code>double</code> from this file.
     *
     * @param address the address of the <code>double</code> to read
     * @return the eight bytes, interpreted as a <code>double</code>.
     */
    double readDouble(final long address) throws IOException;

    /**
     * Reads a string from this file. The string has been encoded
     * using a modified UTF-8 format.
     *
     * @param address the address of the string to read
     * @return a Unicode string.
     */
    String readUTF(final long address) throws IOException;

    /**
     * Writes the specified byte to this file at the given address.
     *
     * @param address the address of the byte to write
     * @param b       the <code>byte</code> to be written.
     */
    void write(final long address, int b) throws IOException;

    /**
     * Writes <code>b.length</code> bytes from the specified byte array
     * to this file, starting at the given address.
     *
     * @param address the address of the bytes to write
     * @param b the data.
     */
    void write(final long address, byte b[]) throws IOException;

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this file.
     *
     * @param address the address of the bytes to write
     * @param b   the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     */
    void write(final long address, byte b[], int off, int len) throws IOException;

    /**
     * Writes a <code>boolean</code> to the file as a one-byte value.
     *
     * @param address the address of the <code>boolean</code> to write
     * @param v   a <code>boolean</code> value to be written.
     */
    void writeBoolean(final long address, boolean v) throws IOException;

    /**
     * Writes a <code>byte</code> to the file as a one-byte value.
     *
     * @param address the address of the byte to write
     * @param v   a <code>byte</code> value to be written.
     */
    void writeByte(final long address, int v) throws IOException;

    /**
     * Writes a <code>short</code> to the file as two bytes.
     *
     * @param address the address of the <code>short</code> to write
     * @param v   a <code>short</code> to be written.
     */
    void writeShort(final long address, int v) throws IOException;

    /**
     * Writes a <code>char</code> to the file as a two-byte value.
     *
     * @param address the address of the char to write
     * @param v   a <code>char</code> value to be written.
     */
    void writeChar(final long address, int v) throws IOException;

    /**
     * Writes an <code>int</code> to the file as four bytes.
     *
     * @param address the address of the int to write
     * @param v   an <code>int</code> to be written.
     */
    void writeInt(final long address, int v) throws IOException;

    /**
     * Writes a <code>long</code> to the file as eight bytes.
     *
     * @param address the address of the long to write
     * @param v   a <code>long</code> to be written.
     */
    void writeLong(final long address, long v) throws IOException;

    /**
     * Writes a <code>float</code> to the file as a four-byte quantity.
     *
     * @param address the address of the float to write
     * @param v   a <code>float</code> value to be written.
     */
    void writeFloat(final long address, float v) throws IOException;

    /**
     * Writes a <code>double</code> to the file as an eight-byte quantity.
     *
     * @param address the address of the double to write
     * @param v   a <code>double</code> value to be written.
     */
    void writeDouble(final long address, double v) throws IOException;

    /**
     * Writes the string to the file as a sequence of bytes.
     *
     * @param address the address of the String to write
     * @param s   a <code>String</code> to be written.
     */
    void writeBytes(final long address, String s) throws IOException;

    /**
     * Writes a string to the file as a sequence of characters.
     *
     * @param address the address of the chars to write
     * @param s   a <code>String</code> value to be written.
     */
    void writeChars(final long address, String s) throws IOException;

    /**
     * Writes a string to the file using modified UTF-8 encoding.
     *
     * @param address the address of the UTF to write
     * @param str the string to be written in modified UTF-8 format.
     */
    void writeUTF(final long address, String str) throws IOException;

    /**
     * Returns an array, one name for each volume file.
     */
    String[] getVolumeFileNames();

    String getDirectory();

    String getFileId();

    /**
     * Copies count bytes from src at srcPosition into this file at destPosition, and returns a
     * long count.
     */
    long transferFrom(ThreadedRandomAccessFile src, long srcPosition, long destPosition, long count) throws IOException;


    /**
     * Nested map whose values are all strings, so callers parse any numbers themselves.
     */
    Map<String, Map<String, String>> getStatistics();

    void resetReadCache();

    /**
     * sets the write buffer size and read cache size
     * @param writeBufferLen
     * @param readPageLen
     */
    void setBufferSizes(int writeBufferLen, int readPageLen) throws IOException;


    /**
     * Reports the read cache size last set by setBufferSizes.
     */
    int getReadCacheSize();

    /**
     * Reports the write buffer size last set by setBufferSizes.
     */
    int getWriteBufferSize();

    /**
     * dumps a page of logical data to the log
     * @param address the address of a location in the page you want logged
     */
    void dumpPage(final long address) throws IOException;
}
