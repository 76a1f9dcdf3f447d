/*
 * Writes two segments through a SegmentAllocator over a ThreadedMultiMappedFile in the given
 * directory, or the current one when no argument is given. It closes both, reopens the file from
 * the volume names found on disk, and prints the int stored after each segment's ID. The same
 * validator is used for writing and for reading, so segments tagged with ID are found again when
 * the allocator is rebuilt. Each time, the allocator is closed before its file.
 */
import ca.syberia.io.Header;
import ca.syberia.io.HeaderSegmentValidator;
import ca.syberia.io.MultiMappedFile;
import ca.syberia.io.Segment;
import ca.syberia.io.SegmentAllocator;
import ca.syberia.io.ThreadedMultiMappedFile;

/**
 * Keeps two segments in a file of two volumes, then opens it again and prints what they hold.
 * Run after the build: java -cp target/classes examples/SegmentFileExample.java DIR
 */
public class SegmentFileExample {

    private static final String ID = "DATA";

    public static void main(String[] args) throws Exception {
        final String dir = args.length > 0 ? args[0] : ".";
        final int segmentSize = 128 * 1024;
        final HeaderSegmentValidator validator = new HeaderSegmentValidator(new byte[][] {ID.getBytes("UTF-8")});

        // A 1 MiB file in 512 KiB volumes makes the two volume files named in the class comment.
        ThreadedMultiMappedFile file = new ThreadedMultiMappedFile(dir, "example", 1024 * 1024, 512 * 1024);
        SegmentAllocator allocator = new SegmentAllocator(file, segmentSize, validator);
        for (int value = 1; value <= 2; value++) {
            final Segment segment = allocator.allocate();
            Header.writeID(segment, ID);
            segment.writeInt(value * 100);
        }
        allocator.close();
        file.close();

        file = new ThreadedMultiMappedFile(dir, MultiMappedFile.getExistingFileNames(dir, "example", MultiMappedFile.DEFAULT_FILE_EXTENSION));
        // No segment size is given here, because the allocator reads it back from the existing
        // file.
        allocator = new SegmentAllocator(file, validator);
        // The loop takes used segments to be numbered from 0 with no gaps.
        for (int id = 0; id < allocator.getNumUsedSegments(); id++) {
            final Segment segment = allocator.getSegment(id);
            // The read starts at ID.length(), where the int written just after the ID begins:
            // position 4 for "DATA".
            segment.seek(ID.length());
            System.out.println("segment " + id + ": " + segment.readInt());
        }
        allocator.close();
        file.close();
    }
}
