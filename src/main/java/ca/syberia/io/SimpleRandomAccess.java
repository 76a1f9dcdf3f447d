/*
 * Lets a RandomAccessFile stand in as a RandomAccessIF: seek, read, write, close and setLength
 * come straight from RandomAccessFile, and getPointer and getSize forward to getFilePointer and
 * length.
 */
package ca.syberia.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  Adapts a java.io.RandomAccessFile to RandomAccessIF.
 *  sync and flush do nothing.
 */
public class SimpleRandomAccess extends RandomAccessFile  implements RandomAccessIF {



	/**
	 * The mode string, such as "r" or "rw", goes unchanged to RandomAccessFile.
	 */
	public SimpleRandomAccess(File file, String mode) throws FileNotFoundException {
		super(file,mode);
	}

	public SimpleRandomAccess(String fileName, String mode) throws FileNotFoundException {
		super(fileName,mode);
	}	
	
    public void sync() {
    }


    public void flush() {
    	
    }

    public long getPointer() throws IOException {
        return super.getFilePointer();
    }

    public long getSize() throws IOException {
        return super.length();
    }
	

}
