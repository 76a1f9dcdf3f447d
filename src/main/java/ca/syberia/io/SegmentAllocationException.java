package ca.syberia.io;

/**
 * An exception when segments cannot be allocated.
 * 
 * @see Segment
 */
public class SegmentAllocationException extends Exception
{

	/**
	 * Create empty segment allocation exception.
	 */
	public SegmentAllocationException()
	{
		// No message or cause; used when the failure needs no explanation.
		super();
	}

	/**
	 * Create segment allocation exception.
	 * @param s Message
	 */
	public SegmentAllocationException(String s)
	{
		super(s);
	}

	/**
	 * Create segment allocation exception.
	 * @param message Message
	 * @param cause The cause
	 */
	public SegmentAllocationException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
