/*
 * Contract for objects that read and write their own state through DataInput and DataOutput.
 */
package ca.syberia.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Storable {
	
	void read(DataInput input) throws IOException;

	void write(DataOutput output) throws IOException;

	int getSize();
	
}
