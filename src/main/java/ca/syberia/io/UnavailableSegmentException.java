/*
 * A narrower SegmentAllocationException whose constructor passes the tag name straight to its
 * parent.
 */
package ca.syberia.io;

public class UnavailableSegmentException extends SegmentAllocationException {
    public UnavailableSegmentException(String tagname) {
        super(tagname);
    }
}
