package ca.syberia.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
The header contains 6 pieces of information
<pre>
StartID 4 bytes “NMXV”
Start pointer 8 bytes File pointer to start of volume (highest position possible on the last file)
Volume size 8 bytes size of the volume in bytes.
Last file 4 bytes boolean, indicating that this file is the last one in the volume
UniqueID 8 bytes Used to differentiate volumes
End ID 4 bytes “VOLF”
</pre>
 */
public class VolumeHeader {

	private static final byte[] START_ID = {'N','M','X','V'};
	private static final byte[] FOOTER_ID = {'V','O','L','F'};
	/**
	 * 4 + 8 + 8 + 4 + 8 + 4 = 36 bytes, matching the layout described above.
	 */
	public static final int HEADER_LENGTH = 4 + Long.SIZE / 8 + Long.SIZE / 8 + 4 + Long.SIZE / 8 + 4;
	
	private long m_startOffset = 0;
	private long m_volumeSize;
	private boolean m_isLastFile = false;
	private long m_chainID;

	VolumeHeader(long startOffset, long size, boolean isLastFile, long chainId) {
		setStartOffset(startOffset);
		setVolumeSize(size);
		setLastFile(isLastFile);
		setChainID(chainId);
	}

	public VolumeHeader(RandomAccessFile file) throws IOException {
        read(file);
	}

	public static int writeHeader(OutputStream stream, long volumeSize, boolean isLastFile, long chainId) throws IOException {
        // The stored volume size includes the header. Stream-written headers always use start
        // offset 0.
        VolumeHeader header = new VolumeHeader(0, volumeSize + HEADER_LENGTH, isLastFile, chainId);
        header.write(new DataOutputStream(stream));
        return HEADER_LENGTH;
	}
	
	/**
	 * The field order here must match read(), since both use the fixed layout above.
	 */
	public void write(DataOutput file) throws IOException {
		file.write(START_ID);
		file.writeLong(getStartOffset());
		file.writeLong(getVolumeSize());
		// The flag is written as a 4-byte int; read() treats any non-zero value as true.
		file.writeInt(isLastFile() ? 1 : 0);
		file.writeLong(getChainID());
		file.write(FOOTER_ID);
	}

	/**
	 * Reads from the current position of the file, so the caller must position it at the header
	 * first. Throws if either id does not match.
	 */
	private void read(RandomAccessFile file) throws IOException {
		if (!verifyID(file, START_ID)) {
			throw new IOException("No volume header start id");
		}
		setStartOffset(file.readLong());
		setVolumeSize(file.readLong());
		setLastFile(file.readInt() != 0);
		setChainID(file.readLong());
		if (!verifyID(file, FOOTER_ID)) {
			throw new IOException("No volume header end id");
		}
	}

	int length() {
		return HEADER_LENGTH;
	}

	long getVolumeSize() {
		return m_volumeSize;
	}

	void setVolumeSize(long volumeSize) {
		m_volumeSize = volumeSize;
	}

	void setStartOffset(long startOffset) {
		m_startOffset = startOffset;
	}

	long getStartOffset() {
		return m_startOffset;
	}

	public boolean isLastFile() {
		return m_isLastFile;
	}
	
	public void setLastFile(boolean b) {
		m_isLastFile = b;
	}

	void setChainID(long chainID) {
		m_chainID = chainID;
	}

	long getChainID() {
		return m_chainID;
	}

	/**
	 * Returns true only if every byte matches the expected id. Throws if fewer bytes remain than
	 * the id length.
	 */
	private boolean verifyID(DataInput file, byte[] expectedId) throws IOException {
		byte[] readBytes = new byte[expectedId.length];
		file.readFully(readBytes);
		for(int i=0; i<expectedId.length; i++)
			if(readBytes[i] != expectedId[i])
				return false;
		return true;
	}


}
