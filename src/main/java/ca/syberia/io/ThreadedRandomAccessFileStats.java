/*
 * Wraps another ThreadedRandomAccessFile and forwards each call to it unchanged, adding a debug
 * log entry before each read, write and transferFrom. Lifecycle, sizing, buffer and statistics
 * calls pass straight through with no logging, and dumpPage is not forwarded. The wrapper holds no
 * state of its own beyond the wrapped reference, so results, exceptions and ordering rules are
 * those of the wrapped file.
 */
package ca.syberia.io;

import ca.syberia.util.Log;

import java.io.IOException;
import java.util.Map;

/**
 * Pass-through ThreadedRandomAccessFile that logs the read and write calls
 * at debug level before delegating them to the wrapped file.
 */
public class ThreadedRandomAccessFileStats implements ThreadedRandomAccessFile {
    /**
     * Every forwarded call goes to this one object. It is not checked for null, so a null file
     * fails with NullPointerException on the first call rather than at construction.
     */
    private final ThreadedRandomAccessFile m_file;

    /**
     * Only the reference is stored, so the caller and this wrapper share one file, and closing
     * either closes the same underlying file.
     */
    public ThreadedRandomAccessFileStats(final ThreadedRandomAccessFile file) {
        m_file = file;
    }

    @Override
    public long getCreationTime() {
        return m_file.getCreationTime();
    }

    @Override
    public MultiMappedFile getMMFile() {
        return m_file.getMMFile();
    }

    /**
     * Allocation calls are forwarded without a log entry, so space growth does not show in the
     * debug trace.
     */
    public void allocateSpace(final long amount) throws IOException {
        m_file.allocateSpace(amount);
    }

    public void allocateSpaceFrom(final long offset, final long amount) throws IOException {
        m_file.allocateSpaceFrom(offset, amount);
    }

    /**
     * close, reopen and delete go straight to the wrapped file; the wrapper has nothing of its own
     * to release.
     */
    @Override
    public void close() throws IOException {
        m_file.close();
    }

    @Override
    public void reopen() throws IOException {
        m_file.reopen();
    }

    @Override
    public void delete() throws IOException {
        m_file.delete();
    }

    @Override
    public void flush() throws IOException {
        m_file.flush();
    }

    @Override
    public void sync() throws IOException {
        m_file.sync();
    }

    @Override
    public long getPointer() {
        return m_file.getPointer();
    }

    /**
     * Pointer, volume size and length getters are forwarded without logging.
     */
    @Override
    public long getVolumeSize() {
        return m_file.getVolumeSize();
    }

    @Override
    public long getLength() {
        return m_file.getLength();
    }

    public long getAllocatedSpace() throws IOException {
        return m_file.getAllocatedSpace();
    }

    /**
     * Both setLength overloads forward their arguments unchanged, so any checks on length or
     * volume size happen in the wrapped file.
     */
    @Override
    public void setLength(final long length) throws IOException {
        m_file.setLength(length);
    }

    @Override
    public void setLength(final long length, final long volumeSize) throws IOException {
        m_file.setLength(length, volumeSize);
    }

    public int read(final long address, final byte b[], final int off, final int len) throws IOException {
        // Logs the requested len before delegating, so the entry shows what was asked for, not
        // what read returns. Every entry uses code 999.
        Log.debug(this, 999, "read(long,byte[],off,len): " + len);
        // The return value, including -1 at end of file, is passed back untouched and is not
        // logged.
        return m_file.read(address, b, off, len);
    }

    public void readFully(final long address, final byte b[], final int off, final int len) throws IOException {
        Log.debug(this, 999, "readFully(long,byte[],off,len): " + len);
        m_file.readFully(address, b, off, len);
    }

    public int read(final long address) throws IOException {
        // The single-value reads log only the method name, not the address, so entries cannot tell
        // which location was read.
        Log.debug(this, 999, "read(long)");
        return m_file.read(address);
    }

    public String readLine(final long address) throws IOException {
        Log.debug(this, 999, "readLine(long)");
        return m_file.readLine(address);
    }

    public void readFully(final long address, final byte[] b) throws IOException {
        // b.length is read for the message before delegating, so a null array throws
        // NullPointerException here without reaching the wrapped file.
        Log.debug(this, 999, "readFully(long,byte[]): " + b.length);
        m_file.readFully(address, b);
    }

    public boolean readBoolean(final long address) throws IOException {
        Log.debug(this, 999, "readBoolean");
        return m_file.readBoolean(address);
    }

    public byte readByte(final long address) throws IOException {
        Log.debug(this, 999, "readByte");
        return m_file.readByte(address);
    }

    public int readUnsignedByte(final long address) throws IOException {
        Log.debug(this, 999, "readUnsignedByte");
        return m_file.readUnsignedByte(address);
    }

    public short readShort(final long address) throws IOException {
        Log.debug(this, 999, "readShort");
        return m_file.readShort(address);
    }

    public int readUnsignedShort(final long address) throws IOException {
        Log.debug(this, 999, "readUnsignedShort");
        return m_file.readUnsignedShort(address);
    }

    public char readChar(final long address) throws IOException {
        Log.debug(this, 999, "readChar");
        return m_file.readChar(address);
    }

    public int readInt(final long address) throws IOException {
        Log.debug(this, 999, "readInt");
        return m_file.readInt(address);
    }

    public long readLong(final long address) throws IOException {
        Log.debug(this, 999, "readLong");
        return m_file.readLong(address);
    }

    public float readFloat(final long address) throws IOException {
        Log.debug(this, 999, "readFloat");
        return m_file.readFloat(address);
    }

    public double readDouble(final long address) throws IOException {
        Log.debug(this, 999, "readDouble");
        return m_file.readDouble(address);
    }

    public String readUTF(final long address) throws IOException {
        Log.debug(this, 999, "readUTF");
        return m_file.readUTF(address);
    }

    public void write(final long address, final int b) throws IOException {
        Log.debug(this, 999, "write(address,int)");
        m_file.write(address, b);
    }

    public void write(final long address, final byte[] b) throws IOException {
        // As in readFully, a null array fails in the log line before the wrapped write runs.
        Log.debug(this, 999, "write(address,byte[]): " + b.length);
        m_file.write(address, b);
    }

    public void write(final long address, final byte[] b, final int off, final int len) throws IOException {
        // Only len is logged, with address and offset left out; for example, write(4096, b, 10,
        // 20) is logged as a length of 20.
        Log.debug(this, 999, "write(address,byte[],int,len): " + len);
        m_file.write(address, b, off, len);
    }

    public void writeBoolean(final long address, final boolean v) throws IOException {
        Log.debug(this, 999, "writeBoolean");
        m_file.writeBoolean(address, v);
    }

    public void writeByte(final long address, final int b) throws IOException {
        Log.debug(this, 999, "writeByte");
        m_file.writeByte(address, b);
    }

    public void writeShort(final long address, final int v) throws IOException {
        Log.debug(this, 999, "writeShort");
        m_file.writeShort(address, v);
    }

    public void writeChar(final long address, final int v) throws IOException {
        Log.debug(this, 999, "writeChar");
        m_file.writeChar(address, v);
    }

    public void writeInt(final long address, final int v) throws IOException {
        Log.debug(this, 999, "writeInt");
        m_file.writeInt(address, v);
    }

    public void writeLong(final long address, final long v) throws IOException {
        Log.debug(this, 999, "writeLong");
        m_file.writeLong(address, v);
    }

    public void writeFloat(final long address, final float v) throws IOException {
        Log.debug(this, 999, "writeFloat");
        m_file.writeFloat(address, v);
    }

    public void writeDouble(final long address, final double v) throws IOException {
        Log.debug(this, 999, "writeDouble");
        m_file.writeDouble(address, v);
    }

    public void writeBytes(final long address, final String str) throws IOException {
        // The logged number is str.length(), the count of chars. A null string makes this call
        // throw NullPointerException before delegation.
        Log.debug(this, 999, "writeBytes(long,String):" + str.length());
        m_file.writeBytes(address, str);
    }

    public void writeChars(final long address, final String str) throws IOException {
        Log.debug(this, 999, "writeChars(long,str): " + str.length());
        m_file.writeChars(address, str);
    }

    public void writeUTF(final long address, final String str) throws IOException {
        // For writeUTF the logged char count can differ from the bytes written: in modified UTF-8
        // a one-char string such as "é" encodes to two bytes.
        Log.debug(this, 999, "writeUTF(long,str): " + str.length());
        m_file.writeUTF(address, str);
    }

    /**
     * Name and location queries are forwarded without logging.
     */
    public String[] getVolumeFileNames() {
        return m_file.getVolumeFileNames();
    }

    public String getDirectory() {
        return m_file.getDirectory();
    }

    public String getFileId() {
        return m_file.getFileId();
    }

    public long transferFrom(final ThreadedRandomAccessFile src, final long srcPosition, final long destPosition,
                             final long count) throws IOException {
        // The requested count is logged, not the number of bytes the wrapped transferFrom returns.
        Log.debug(this, 999, "transferFrom: " + count);
        return m_file.transferFrom(src, srcPosition, destPosition, count);
    }

    public Map<String, Map<String, String>> getStatistics() {
        // This wrapper keeps no counters; the statistics map is the wrapped file's own.
        return m_file.getStatistics();
    }


    public void resetReadCache() {
        m_file.resetReadCache();
    }


    public void setBufferSizes(final int writeBufferSize, final int readCacheSize) throws IOException {
        // The arguments keep the interface's order: write buffer size first, read cache size
        // second.
        m_file.setBufferSizes(writeBufferSize, readCacheSize);
    }


    public int getReadCacheSize() {
        return m_file.getReadCacheSize();
    }


    public int getWriteBufferSize() {
        return m_file.getWriteBufferSize();
    }


    public void dumpPage(final long address) throws IOException {
        // not passed through; does nothing
    }
}
