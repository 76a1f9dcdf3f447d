package ca.syberia.io;

/**
 * Rudimentary way to check if a segment is valid.
 * Interface to plug in a real check.
 */
public interface SegmentValidator {
  
	/**
	 * Is this a segment inside the file or in free space. <br>
	 * This version reads data from the segment.<br>
	 * 
	 * @param  segment  the segment to check
	 * @return          true if a segment inside the file, otherwise a segment from free memory
	 */
	public boolean isUsedSegment(Segment segment);
}
