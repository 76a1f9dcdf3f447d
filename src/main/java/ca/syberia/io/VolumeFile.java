package ca.syberia.io;

import ca.syberia.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Wrapper for RandomAccessFile with additional header information for
 * use in volumes.
 *
 */
public class VolumeFile implements LongRandomAccessFile, Comparable<VolumeFile> {

	private static final String READ_ONLY = "r";
	private static final String READ_WRITE = "rw";
	private final RandomAccessFile m_file;
	private final VolumeHeader		m_volumeHeader;
	private final String 			m_name;

	VolumeFile(File file) throws IOException {
		this(file, false);
	}

	/**
	 * Create a volumeFile for an existing file with a preexisting header.
	 */
	VolumeFile(File file, boolean readOnly) throws IOException {
		if(readOnly)
			m_file = new RandomAccessFile(file, READ_ONLY);
		else
			m_file = new RandomAccessFile(file, READ_WRITE);
		m_name = file.getName();
		// The header is read from the start of the file, so the pointer is placed there first;
		// afterwards it sits just past the header. The file is closed again if that fails.
		try {
			m_file.seek(0);
			m_volumeHeader = new VolumeHeader(m_file);
		} catch (IOException e) {
			m_file.close();
			throw e;
		}
	}

	/**
	 * Create a volumeFile for a new file. Writes a header.
	 */
	VolumeFile(File file, long startOffset, long volumeSize, boolean isLastFile, long chainId) throws IOException {
		m_file = new RandomAccessFile(file, READ_WRITE);
		m_name = file.getName();
		// The header stores the size including its own bytes, while callers pass the data size
		// only.
		long actualVolumeSize = volumeSize + VolumeHeader.HEADER_LENGTH;
		m_volumeHeader = new VolumeHeader(startOffset, actualVolumeSize, isLastFile, chainId);
		writeHeader();
	}

	public long getUsedLength() throws IOException {
		return m_file.length();
	}

	/**
	 * This limits the size of the file excluding the header size
	 */
	public void setLength(long size) throws IOException {
		setFileLength(size);
		// The header records the size including the header, so it stays consistent with the file
		// length set just above.
		m_volumeHeader.setVolumeSize(size + VolumeHeader.HEADER_LENGTH);
		// Rewritten at once so the new size is on disk; writeHeader restores the file pointer
		// afterwards.
		writeHeader();
	}
    
    /**
     * Updates actual size of the file, including header.
     */
	public void setFileLength(long size) throws IOException {
	    // Callers pass a data size; the header bytes are added here, so callers never include
	    // them.
	    long actualSize = size + VolumeHeader.HEADER_LENGTH;
	    try {
	        m_file.setLength(actualSize);
	    } catch (Exception e) {    // set length may not be supported so we need to write out the filler bytes
	        e.printStackTrace(System.err);
            
            // Filler is appended from the current file length up to the target size; the pointer
            // is moved to the end for it and put back afterwards.
            long currentSize = getLength();
            if (currentSize < 0) {
                currentSize = 0;
            }
            long filePointer = m_file.getFilePointer();
            m_file.seek(currentSize);
            
            // buffer of 0xff filler bytes
            byte[] buffer = new byte[1024 * 100];
            Arrays.fill(buffer, (byte)0xff);
            // The gap is split into whole 100 KiB buffers plus a remainder. Example: a gap of
            // 250000 bytes gives 2 runs of 102400 and a leftover of 45200.
            long runs = (actualSize - currentSize) / buffer.length;
            int leftover = (int) ((actualSize - currentSize) % buffer.length);
            
            // write full buffers of filler
            for (int i = 0; i < runs; i++) {
                write(buffer);
            }
            // write left over size of filler
            buffer = new byte[leftover];
            Arrays.fill(buffer, (byte)0xff);
            write(buffer);
            m_file.seek(filePointer);
	    }
	}

	/**
	 * @return String The name of this file.
	 */
	String getName() {
		return m_name;
	}

	/**
	 * @return long The chainID for this volume. All
	 * files in the same volume have the same chainID.
	 */
	long getChainID() {
		return m_volumeHeader.getChainID();
	}

	void setChainID(long id) {
		m_volumeHeader.setChainID(id);
	}

	long getGlobalStartPointer() {
		return m_volumeHeader.getStartOffset();
	}

	long getGlobalEndPointer() {
		// The stored volume size includes the header, so the header length is taken off to get the
		// end. Example: start 1000, stored size 1136, header 36, end 2100 (exclusive).
		return m_volumeHeader.getStartOffset() + m_volumeHeader.getVolumeSize() - m_volumeHeader.length();
	}

	boolean contains(long position) {
		// The start is inclusive and the end exclusive.
		return position >= getGlobalStartPointer() && position < getGlobalEndPointer();
	}

	boolean isLastFile() {
		return m_volumeHeader.isLastFile();
	}

	void setLastFile(boolean b) {
		m_volumeHeader.setLastFile(b);
    }

	public void seek(long globalPos) throws IOException {
		// this position is relative in the file, including the header
		m_file.seek(globalPos - getGlobalStartPointer() + m_volumeHeader.length());
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(VolumeFile otherFile) {
		// Files are ordered by their global start offset only; two files with the same start
		// compare equal.
		if(m_volumeHeader.getStartOffset() < otherFile.m_volumeHeader.getStartOffset())
			return -1;
		else if(m_volumeHeader.getStartOffset() == otherFile.m_volumeHeader.getStartOffset())
			return 0;
		else
			return 1;
	}

	long getDatalength() {
		// Data length is the stored volume size less the header.
		return m_volumeHeader.getVolumeSize() - m_volumeHeader.length();
	}

	/**
	 * Writes header at the start of the file, keeping the current file pointer.
	 */
	void writeHeader() throws IOException {
		// The pointer is saved and restored so that rewriting the header does not move the current
		// read or write position.
		long filePointer = m_file.getFilePointer();
		m_file.seek(0);
		m_volumeHeader.write(this);
		m_file.seek(filePointer);
	}

    public void flush() {
    }

    public void sync() throws IOException {
        m_file.getFD().sync();
    }
	
	public long getPointer() throws IOException {
		return m_file.getFilePointer();
	}

	public long getGlobalPointer() throws IOException {
		// Inverse of seek: the raw offset minus the header, plus the global start.
		return getGlobalStartPointer() + m_file.getFilePointer() - m_volumeHeader.length();
	}

	public long getLength() throws IOException {
		return m_file.length();
	}

	public long getUsableSize() throws IOException {
		// Usable size is the current file length less the header bytes.
		return getLength() - m_volumeHeader.length();
	}

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return getName();
    }
    
    /**
     * @see java.io.RandomAccessFile#close()
     */
	public void close() throws IOException {
		m_file.close();
	}
    
    public VolumeFile recreate(String directory) throws IOException {
        File file = new File(directory, getName());
        
        try {
            // A failed close is only logged so the file can still be reopened from the given
            // directory.
            close();
        } catch (IOException ioe) {
            Log.warning(this, 311, "Could not close " + file, ioe);
        }
        // Reopened read-write, and the header is read back from disk.
        return new VolumeFile(file);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return m_file.read(b, off, len);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        m_file.write(b, off, len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        m_file.write(b);
    }

    @Override
    public void write(int b) throws IOException {
        m_file.write(b);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        m_file.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
        m_file.writeByte(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        m_file.writeBytes(s);
    }

    @Override
    public void writeChar(int v) throws IOException {
        m_file.writeChar(v);
    }

    @Override
    public void writeChars(String s) throws IOException {
        m_file.writeChars(s);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        m_file.writeDouble(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        m_file.writeFloat(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
		m_file.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        m_file.writeLong(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        m_file.writeShort(v);
    }

    @Override
    public void writeUTF(String str) throws IOException {
        m_file.writeUTF(str);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return m_file.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return m_file.readByte();
    }

    @Override
    public char readChar() throws IOException {
        return m_file.readChar();
    }

    @Override
    public double readDouble() throws IOException {
        return m_file.readDouble();
    }

    @Override
    public float readFloat() throws IOException {
        return m_file.readFloat();
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        m_file.readFully(b,off,len);
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        m_file.readFully(b);
    }

    @Override
    public int readInt() throws IOException {
        return m_file.readInt();
    }

    @Override
    public String readLine() throws IOException {
        return m_file.readLine();
    }

    @Override
    public long readLong() throws IOException {
        return m_file.readLong();
    }

    @Override
    public short readShort() throws IOException {
        return m_file.readShort();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return m_file.readUnsignedByte();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return m_file.readUnsignedShort();
    }

    @Override
    public String readUTF() throws IOException {
        return m_file.readUTF();
    }

    @Override
    public int skipBytes(int n) throws IOException {
        return m_file.skipBytes(n);
    }

	public FileChannel getChannel() {
		return m_file.getChannel();
	}

}
