package ca.syberia.io;

import ca.syberia.util.BigEndian;
import ca.syberia.util.Log;
import ca.syberia.util.files.FileHelper;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * I keep track of the <code>Segment</code>s allocated within the file
 * (<code>ThreadedRandomAccessFile</code>) that is passed to me upon
 * construction.
 * <p>
 *
 * Allocators write their 12-byte headers (Segment Allocation Table),
 * which keep track of the number of allocated segments
 * (of the total sized space managed by this allocator) and the segment size.
 * then follows the 16-byte entries, each corresponding to one segment.
 * Followed at last by the allocated segments themselves.
 * <p>
 *
 * Allocation occurs sequentially, but segment deallocations
 * make holes available for recycling.
 * <p>
 *
 * The valid sizes that this allocator supports are:<br>
 *
 * <li> 128KiB
 * <li> 256KiB
 * <li> 512KiB
 * <li> 1MiB (1024KiB)
 * <li> 2MiB (2048KiB)
 * <li> 4MiB (4096KiB)
 * <li> (see <code>VALID_SEGMENT_SIZES</code>)
 *
 * <p>
 *
 * Thread Safety
 * <p>
 *
 * I am thread-safe; the allocation state is guarded by an internal lock.
 * Several life cycle problems may still occur among threads sharing the
 * same allocator, e.g. one thread deallocating a segment while another
 * is trying to read it.
 *
 * @see ca.syberia.io.Segment
 */
@ThreadSafe
public class SegmentAllocator {
    // ------------------------------------------------------------------
    // Field
    // ------------------------------------------------------------------

    private static final String COULD_NOT_DISCOVER_SEGMENT_SIZE_FROM_CORRUPT_ALLOCATION_TABLE = "Could not discover Segment Size from corrupt Allocation Table";

    private static final String COULD_NOT_CREATE_SEGMENT_ALLOCATOR = "Could not create SegmentAllocator";

    /**
     * For verification of our identity.
     */
    private static final byte[] START_ID_BYTES = {'A', 'L', 'O', 'C'};

    public static final byte[] FREE_SEGMENT_ID = {'F', 'R', 'E', 'E'};

    private static final int KB = 1024;

    private static final int[] VALID_SEGMENT_SIZES = {

        128 * KB, // 0

        256 * KB, // 1

        512 * KB, // 2

        1024 * KB, // 3

        2 * 1024 * KB, // 4

        4 * 1024 * KB // 5

    };

    private static final int SIZE_OF_ID = 4;
    private static final int SIZE_OF_NUM_ALLOCATED_SEGMENTS = 4;
    private static final int SIZE_OF_SEGMENT_SIZE = 4;

    private static final int OFFSET_ID = 0;
    /**
     * # of Used AllocationEntries
     */
    private static final int OFFSET_NUM_ALLOCATED_SEGMENTS = SIZE_OF_ID;
    private static final int OFFSET_SEGMENT_SIZE = OFFSET_NUM_ALLOCATED_SEGMENTS + SIZE_OF_SEGMENT_SIZE;

    /**
     * 4bytes id + 4bytes #allocated + 4 bytes Segment Size.
     * Header immediately followed by table entries.
     */
    static final int HEADER_SIZE = OFFSET_SEGMENT_SIZE + SIZE_OF_SEGMENT_SIZE;

    @GuardedBy("m_mutex")
    private final ThreadedRandomAccessFile m_file;

    // guards the allocation state
    private final Object m_mutex = new Object();

    /**
     * Number of entries in the table
     */
    @GuardedBy("m_mutex")
    private volatile int m_numAllocatedSegments = 0;

    /**
     * Number of segments holding the allocation table; computed lazily
     */
    @GuardedBy("m_mutex")
    private volatile int m_numTableSegments = -1;

    /*
     * file address of the first data segment; computed lazily
     */
    @GuardedBy("m_mutex")
    private volatile long m_firstSegmentAddress = -1;

    /**
     * Number of segments available for data; computed lazily from the file length
     */
    @GuardedBy("m_mutex")
    private volatile int m_numUsableSegments = -1;

    /*
     * number of usable segments that are not in use
     */
    @GuardedBy("m_mutex")
    private volatile int m_numFreeSegments = -1;

    /**
     * Read from the header, set by constructor for new
     */
    @GuardedBy("m_mutex")
    private volatile int m_singleSegmentSize = 0;

    /*
     * the entries to the allocated or deallocated segments
     */
    @GuardedBy("m_mutex")
    private volatile AllocationEntry[] m_entries;

    /*
     * weak cache of the segments handed out
     */
    @GuardedBy("m_mutex")
    private final WeakHashMap<Segment, WeakReference<Segment>> m_segments = new WeakHashMap<Segment, WeakReference<Segment>>(100);

    /*
     * for finding next free segment
     */
    @GuardedBy("m_mutex")
    private volatile int m_lastAllocated = -1;

    /*
     * preserve the status of the last attempt
     */
    @GuardedBy("m_mutex")
    private volatile boolean m_successful = true;

    /**
     * For testing whether a segment is in use for
     * rebuilding the allocation table.
     */
    private final SegmentValidator m_validator;

    // ------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------

    /**
     * Construct a allocator from the allocation table at position 0 of the underlying
     * file.
     * <p/>
     * If the allocation table is missing or corrupt, it is rebuilt.
     *
     * @throws SegmentAllocationException
     */
    public SegmentAllocator(ThreadedRandomAccessFile file, SegmentValidator validator) throws SegmentAllocationException {
        this(file, validator, new ProgressMonitor("Open Segment Allocator"));
    }

    /**
     * This is called upon existing allocations.
     * Read and validate the Allocation Table.
     */
    public SegmentAllocator(ThreadedRandomAccessFile file, SegmentValidator validator,
                            ProgressMonitor monitor) throws SegmentAllocationException {
        try {
            m_file = file;
            m_validator = validator;
            read(monitor);
        } catch (IOException e) {
            throw new SegmentAllocationException(COULD_NOT_CREATE_SEGMENT_ALLOCATOR, e);
        }
    }

    /**
     * This constructor is only for creating new allocations.
     *
     * @param file        handle
     * @param segmentSize one of the valid segment sizes
     * @throws SegmentAllocationException Invalid segment size or unable to create AllocationTable
     */
    public SegmentAllocator(ThreadedRandomAccessFile file, int segmentSize,
                            SegmentValidator validator)
                            throws SegmentAllocationException {
        try {
            m_file = file;
            m_validator = validator;
            if (!isValidSegmentSize(segmentSize)) {
                throw new SegmentAllocationException("Invalid segment size: " + segmentSize + "bytes");
            }
            createNewAllocationTable(segmentSize);
        } catch (IOException e) {
            throw new SegmentAllocationException(COULD_NOT_CREATE_SEGMENT_ALLOCATOR, e);
        }
    }

    /**
     * Initialize a new SegmentAllocator (new file)
     *
     * @param segmentSize
     * @throws IOException
     * @throws SegmentAllocationException
     */
    private void createNewAllocationTable(int segmentSize) throws IOException, SegmentAllocationException {
        setSingleSegmentSize(segmentSize);
        final int numUsableSegments = getNumUsableSegments();
        setEntriesSize(numUsableSegments);
        setNumFreeSegments(numUsableSegments);
        m_file.allocateSpaceFrom(0, getFirstSegmentAddress());
        flush();

    }

    /**
     * @return num segments used for holding Allocation Segment Table
     * given a segment size & number of segments
     */
    public static int getNumOverheadSegments(int segmentSize, int numSegments) {
        final int tableSize = HEADER_SIZE + (numSegments * AllocationEntry.ENTRY_SIZE);
        // Always adds one segment, so a table that exactly fills a segment still reserves an extra
        // one; this differs from calculateNumTableSegments, which rounds up exactly.
        return tableSize / segmentSize + 1;
    }

    /**
     * Flushes the table and reopens the underlying file.
     * Can be recalled as many times as needed.
     */
    public void reopen() throws IOException {
        try {
            close();
        } catch (SegmentAllocationException e) {
            Log.warning(this, 186, "Could not close SegmentAllocator", e);
        }
        m_file.reopen();
    }

    /**
     * (does NOT close the underlying file)
     */
    public void close() throws SegmentAllocationException {
        flush();
    }

    /**
     * Write header information to the allocation tables
     * (synchronized)
     */
    public void flush() throws SegmentAllocationException {
        try {
            synchronized (m_mutex) {
                justWriteHeader(m_file);

                m_file.flush();

            }
        } catch (IOException e) {
            throw new SegmentAllocationException("Could not flush Segment Allocation Table", e);
        }
    }

    // ------------------------------------------------------------------
    // Allocation and deallocating
    // ------------------------------------------------------------------

    /**
     * Allocate the next available space as a <code>Segment</code>.
     * (synchronized)
     *
     * @return a new Segment, or null if there is no free entry left
     * @throws SegmentAllocationException if there is an IOException attempting to allocate the new Segment
     *                                    or if the disk is too full for the new Segment.
     */
    public Segment allocate() throws SegmentAllocationException {
        synchronized (m_mutex) {
            AllocationEntry entry = createNextUnusedEntry();
            if (entry == null) {
                return null;
            }
            try {
                return allocateSegment(entry);
            } catch (IOException e) {
                // Restarts the search from the start after a failure; the entry picked by
                // createNextUnusedEntry was already marked used or added.
                resetNextAllocation();
                throw new SegmentAllocationException("Could not allocate a new Segment: " + entry, e);
            } catch (SegmentAllocationException e) {
                resetNextAllocation();
                throw e;
            }
        }
    }

    /**
     * This method is used for re-creating a table. It allocates
     * a segment of the size of the Allocator at the specified
     * segment id.
     * (synchronized)
     *
     * @param segmentId allocate a segment with this id.
     * @return allocate() and return the segment, or the segment if it was already allocated.
     * @throws SegmentAllocationException if the segmentId is out of range
     */
    public Segment allocate(int segmentId) throws SegmentAllocationException {
        synchronized (m_mutex) {
            AllocationEntry entry = getEntry(segmentId);
            if (entry == null) {
                // A null slot has no entry yet; createAndAddEntry marks it used and raises the
                // allocated-entry count.
                entry = createAndAddEntry(segmentId);
            } else if (entry.isUsed()) {
                // An allocated id returns its cached or newly built segment without writing
                // anything.
                return getSegment(entry.getSegmentId());
            }
            try {
                return allocateSegment(entry);
            } catch (IOException e) {
                throw new SegmentAllocationException("Could not allocate Segment " + entry, e);
            }
        }
    }


    /**
     * Free the given <code>Segment</code> in the
     * underlying file for subsequent allocation.
     * The FREE_SEGMENT_ID is written into the segment and its entry is marked as free.
     * (synchronized)
     *
     * @param segment a segment to deallocate from this allocation manager
     * @throws SegmentAllocationException IO exception
     *                                    occurs while writing the FREE_SEGMENT_ID into the allocated segment
     */
    public void deallocate(Segment segment) throws SegmentAllocationException {

        if (segment == null) return;

        synchronized (m_mutex) {
            synchronized (segment) {
                try {
                    // The FREE marker is written at offset 0 of the segment before the entry is
                    // updated, so a later table rebuild sees it as free even if the table write
                    // fails.
                    segment.seek(0);
                    segment.write(FREE_SEGMENT_ID);
                    segment.flush();

                    final int segmentId = segment.getSegmentId();
                    final AllocationEntry entry = getEntry(segmentId);

                    if (entry != null) {

                        // Only a used entry changes the free count, so deallocating the same
                        // segment twice leaves the count correct.
                        if (entry.isUsed()) {
                            incrementFreeSegments();
                            entry.setUsed(false);
                            writeHeaderAndEntry(segment.getSegmentId());
                        }

                        freeCachedSegment(segmentId);

                        // Sets the cursor so the freed slot is the first one tried by the next
                        // allocate().
                        setLastAllocated(segmentId - 1);

                    }

                } catch (IOException e) {
                    throw new SegmentAllocationException("Could not deallocate Segment #" + segment.getSegmentId(), e);
                }
            }
        }
    }

    /**
     * The first segment of this allocator; allocated or recovered
     * if it does not exist yet.
     * <p/>
     * (synchronized)
     *
     * @throws SegmentAllocationException if the first segment cannot be obtained
     */
    public Segment getFirstSegment() throws SegmentAllocationException {

        synchronized (m_mutex) {

            Segment firstSegment = getSegment(0);

            // Segment 0 must sit at id 0; any other id means the cache or table is inconsistent.
            if (firstSegment != null && firstSegment.getSegmentId() != 0) {
                throw new SegmentAllocationException("Retrieval of First Segment returned Segment #"
                        + firstSegment.getSegmentId());
            }

            if (firstSegment == null) {

                try {
                    firstSegment = allocate();
                } catch (SegmentAllocationException e) {
                    // fall back to recovering the first segment below

                }

                // allocate() may return another id when slot 0 is taken or holes exist; that
                // segment is given back before segment 0 is forced.
                if (firstSegment == null || firstSegment.getSegmentId() != 0) {

                    if (firstSegment != null) {
                        deallocate(firstSegment);
                    }

                    // Builds segment 0 directly without writing the table or touching the free
                    // count.
                    firstSegment = recoverFirstSegment();

                    if (firstSegment == null || firstSegment.getSegmentId() != 0) {
                        throw new SegmentAllocationException("First Allocation did not return First Segment! (Returned #"
                                + (firstSegment == null ? "null" : "" + firstSegment.getSegmentId())
                                + " SegmentSize=" + getSegmentSize()
                                + ')');

                    }
                }
            }
            return firstSegment;
        }
    }

    // ------------------------------------------------------------------
    // Access to Segments
    // ------------------------------------------------------------------

    /**
     * (synchronized)
     *
     * @param segmentId ID of segment to retrieve.
     * @return the segment, or null if it is not allocated
     */
    public Segment getSegment(int segmentId) {
        synchronized (m_mutex) {
            Segment segment = getCachedSegment(segmentId);
            if (segment == null) {
                final AllocationEntry entry = getEntry(segmentId);
                if (entry != null && entry.isUsed()) {
                    segment = new Segment(m_file,
                            entry.getSegmentAddress(),
                            entry.getSegmentSize(),
                            segmentId);
                    addCachedSegment(segment);
                }
            }
            return segment;
        }
    }

    /**
     * Just returns the first few bytes of a file segment,
     * e.g. for use of looking for signatures
     * <p/>
     * (synchronized)
     *
     * @param segmentId ID of segment to retrieve.
     * @return a Segment's header ids or null if not found.
     */
    public byte[] readSegmentHeader(int segmentId) throws IOException {

        Segment segment;
        synchronized (m_mutex) {
            // Only the cache lookup holds the allocator lock; the read below locks the segment
            // itself.
            segment = getCachedSegment(segmentId);
        }

        final byte[] buffer = new byte[SIZE_OF_ID];

        if (segment != null) {

            synchronized (segment) {
                // The caller's position in the segment is restored after reading the id bytes.
                int pointer = segment.getPointer();
                segment.seek(0);

                try {
                    segment.read(buffer, 0, SIZE_OF_ID);
                } catch (IndexOutOfBoundsException e) {
                    return null;

                } finally {
                    segment.seek(pointer);
                }

                return buffer;
            }

        } else {
            synchronized (m_mutex) {
                final AllocationEntry entry = getEntry(segmentId);
                if (entry != null && entry.isUsed()) {

                    try {
                        // Reads the first 4 bytes straight from the file without caching a segment
                        // object.
                        m_file.read(entry.getSegmentAddress(), buffer, 0, SIZE_OF_ID);
                        return buffer;

                    } catch (IndexOutOfBoundsException e) {
                        return null;

                    }

                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Retrieve a segment from this resource and if it is not available,
     * allocate it..
     * (synchronized)
     *
     * @param segmentId ID of segment to retrieve.
     * @throws SegmentAllocationException Segment requested does not exist in my address space
     */
    public Segment getSegmentForcibly(int segmentId) throws SegmentAllocationException {
        final Segment segment = getSegment(segmentId);
        if (segment != null) return segment;
        return allocate(segmentId);
    }

    // ------------------------------------------------------------------
    // Information
    // ------------------------------------------------------------------

    /**
     * @return true if the free segments do not form one contiguous run
     * (a single free segment must be the last one)
     */
    public boolean isFragmented() throws IOException {
        synchronized (m_mutex) {
            final int[] freeSegments = getFreeSegments();
            if (freeSegments.length == 0) return false;
            if (freeSegments.length == 1) {
                // A single free segment is unfragmented only when it is the last usable one.
                return freeSegments[0] != getNumSegments() - 1;
            }
            for (int i = 1; i < freeSegments.length; i++) {
                if (freeSegments[i - 1] + 1 != freeSegments[i]) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * (NOT synchronized)
     */
    public int getNumSegments() {
        return getNumUsableSegments();
    }

    public final int getNumFreeSegments() {
        synchronized (m_mutex) {
            return m_numFreeSegments;
        }
    }

    /**
     * (synchronized)
     */
    public final int getNumUsedSegments() {
        synchronized (m_mutex) {
            return getNumUsableSegments() - getNumFreeSegments();
        }
    }

    /**
     * Makes the search for the next free entry restart near the
     * beginning of the table, so that holes left by deallocations are reused.
     * (synchronized)
     */
    public final void resetNextAllocation() {
        synchronized (m_mutex) {
            m_lastAllocated = 0;
        }
    }

    /**
     * (NOT synchronized)
     * Returns true if there are free segments and the disk has room for them.
     */
    public boolean hasAvailableSegments() {
        return getNumFreeSegments() > 0 && hasFreeDiskSpace();
    }

    /**
     * Was the last allocate() successful?
     * (synchronized)
     */
    public boolean wasAbleToAllocate() {
        synchronized (m_mutex) {
            return m_successful;
        }
    }

    /**
     * (synchronized)
     */
    public long getSegmentSize() {
        synchronized (m_mutex) {
            return m_singleSegmentSize;
        }
    }

    /**
     * Note: not synchronized
     */
    private int getSingleSegmentSize() {
        return m_singleSegmentSize;
    }

    public long getUsedSpace() {
        synchronized (m_mutex) {
            final int numUsedSegments = getNumUsedSegments();
            long result = numUsedSegments * getSegmentSize();
            final int numTableSegments = calculateNumTableSegments(numUsedSegments);
            result += numTableSegments * getSegmentSize();
            return result;
        }
    }

    /**
     * (synchronized)
     * <p/>
     * Writes the table of used segments followed by the contents of every used segment.
     *
     * @param out the destination
     * @return number of bytes written
     * @throws IOException if the file is fragmented, or any io errors on reading or writing
     */
    public long writeUsedSegments(OutputStream out) throws IOException {
        synchronized (m_mutex) {
            // The export assumes the used segments form one contiguous run followed by free ones.
            if (isFragmented()) throw new IOException("File is fragmented!");
            int bytesSent = 0;
            bytesSent += writeUsedSegmentTable(out);

            // One segment-size buffer is reused for every segment copied.
            final byte[] buffer = new byte[getSingleSegmentSize()];
            for (AllocationEntry entry : m_entries) {
                if (entry != null && entry.isUsed()) {
                    Segment segment = getSegment(entry.getSegmentId());
                    segment.seek(0);
                    segment.readFully(buffer);
                    out.write(buffer);
                    bytesSent += buffer.length;
                }
            }

            return bytesSent;
        }
    }

    /**
     * Writes a header and the entries of the used segments.
     * Table is padded with zeros to the size of one segment.
     *
     * @param out the destination
     * @return number of bytes written
     * @throws IOException bad write or read cannot be done
     */
    private int writeUsedSegmentTable(OutputStream out) throws IOException {
        int bytesSent = 0;

        final int numUsedSegments = getNumUsedSegments();

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(getSingleSegmentSize());
        DataOutputStream stream = new DataOutputStream(byteStream);

        bytesSent += writeHeader(stream, numUsedSegments, getSingleSegmentSize());

        // Only the first numUsedSegments slots are scanned, which matches all used entries only
        // when the file is not fragmented.
        for (int i = 0; i < numUsedSegments; i++) {
            if (m_entries[i] != null && m_entries[i].isUsed()) {
                m_entries[i].write(stream);
                bytesSent += AllocationEntry.ENTRY_SIZE;
            }
        }
        byteStream.writeTo(out);

        // Pads the table to exactly one segment; this requires the header plus used entries to fit
        // in one segment.
        byte[] filler = new byte[getSingleSegmentSize() - bytesSent];
        out.write(filler);
        bytesSent += filler.length;
        return bytesSent;
    }

    /**
     * (synchronized)
     * Returns an array of all of the indices of segment currently marked
     * as free.
     *
     * @throws IOException Num Free Segments is Wrong!
     */
    public int[] getFreeSegments()
            throws IOException {
        synchronized (m_mutex) {
            final int[] result = new int[getNumFreeSegments()];
            int freeCount = 0;
            for (int i = 0; i < m_entries.length; i++) {
                final AllocationEntry entry = m_entries[i];
                // A null slot was never allocated and counts as free, matching how the free count
                // was initialised.
                if (entry == null || entry.isFree()) {
                    result[freeCount++] = i;
                }
            }
            // result was sized from the free count, so an entry count larger than expected fails
            // in the loop above, and a smaller one fails here.
            if (freeCount != getNumFreeSegments()) {
                throw new IOException("Num Free Segments is Wrong! (" + freeCount + ", expect "
                        + getNumFreeSegments() + ')');
            }
            return result;
        }
    }

    public void resetNumSegments() throws SegmentAllocationException {

        synchronized (m_mutex) {

            final int currentNumSegments = getNumSegments();
            // The table segment count stays fixed, so growth is limited by the spare entry room
            // checked in verifyWillFitInTable.
            final int newNumSegments = (int) ((m_file.getLength() - (getNumTableSegments() * getSegmentSize())) / getSegmentSize());

            if (newNumSegments > currentNumSegments) {
                verifyWillFitInTable(currentNumSegments, newNumSegments);
            }

            m_numUsableSegments = newNumSegments;

            setEntriesSize(newNumSegments);

            // The next-allocation cursor must stay inside the resized entry array, or
            // createNextUnusedEntry would index past its end.
            if (getLastAllocated() >= newNumSegments) {
                resetNextAllocation();
            }

            // Both counters are rebuilt from the entries, because resizing may have dropped or
            // added slots; null slots count as free.
            resetNumAllocatedSegments();
            setNumFreeSegments(0);
            for (AllocationEntry entry : m_entries) {
                if (entry != null) incrementNumAllocatedSegments();
                if (entry == null || entry.isFree()) incrementFreeSegments();
            }

            flush();

        }
    }

    /**
     * (synchronized)
     *
     * @return null if it is not yet valid
     */
    public List<AllocationEntry> getEntriesList() {
        synchronized (m_mutex) {
            if (m_entries == null || m_entries.length == 0) return null;
            return Arrays.asList(m_entries);
        }
    }

    // ------------------------------------------------------------------
    // Implementation
    // ------------------------------------------------------------------

    /**
     * (synchronized through callers)
     *
     * @return true if the table has space for another entry
     */
    private boolean willFit() {
        return (getNumAllocatedSegments() < m_entries.length);
    }

    /**
     * (synchronized through callers)
     */
    private Segment allocateSegment(AllocationEntry entry) throws IOException, SegmentAllocationException {

        try {
            m_file.allocateSpaceFrom(entry.getSegmentAddress(), entry.getSegmentSize());
            m_successful = true;
        } catch (IOException e) {
            m_successful = false;
            // The entry is marked unused again so a failed disk allocation does not leave it
            // claimed; the free count has not been decremented yet.
            entry.setUsed(false); // put back
            checkFreeDiskSpace();
            throw e;
        }

        final Segment segment = new Segment(m_file, entry.getSegmentAddress(), entry.getSegmentSize(),
                entry.getSegmentId());
        // State changes only after the file space is secured, so an IOException above leaves the
        // free count unchanged.
        entry.setUsed(true);
        decrementFreeSegments();
        addCachedSegment(segment);

        // The header and this entry are persisted immediately so a crash does not lose the
        // allocation.
        writeHeaderAndEntry(segment.getSegmentId());

        return segment;
    }

    private void checkFreeDiskSpace() throws UnavailableSegmentException {
        // check if disk is overflow
        final long freeSpace = FileHelper.getFreeSpace(m_file.getDirectory());
        if (freeSpace > -1) {
            final long freeSegmentSpace = getNumFreeSegments() * getSegmentSize();
            // The disk must hold the file length minus the space of segments still free.
            if (freeSpace < m_file.getLength() - freeSegmentSpace) {
                throw new UnavailableSegmentException("Disk is over-allocated and too full to fit " + freeSegmentSpace + "B (only" + freeSpace + "B free)");
            }
        }
    }

    private boolean hasFreeDiskSpace() {
        // check if disk is overflow
        final long freeSpace = FileHelper.getFreeSpace(m_file.getDirectory());
        if (freeSpace > -1) {
            final long freeSegmentSpace = getNumFreeSegments() * getSegmentSize();
            if (freeSpace < m_file.getLength() - freeSegmentSpace) {
                return false;
            }
            return true;
        }
        // An unknown free disk space (-1) counts as no space.
        return false;
    }


    /**
     * a new entry is made only if it will
     * fit within the allocator's addressing space.
     */
    private AllocationEntry createNextUnusedEntry() throws SegmentAllocationException {

        /*
         * search after the last allocation first, then wrap around to the start
         */
        for (int i = getLastAllocated() + 1; i < m_entries.length; i++) {
            AllocationEntry entry = checkForFreeEntry(m_entries[i], i);
            if (entry != null) return entry;
        }

        if (getLastAllocated() > -1) {
            for (int i = 0; i <= getLastAllocated(); i++) {
                AllocationEntry entry = checkForFreeEntry(m_entries[i], i);
                if (entry != null) return entry;
            }
        }

        return null;
    }

    private AllocationEntry checkForFreeEntry(AllocationEntry entry, int id) throws SegmentAllocationException {
        if (entry == null) {

            // A new entry is added only while the allocated-entry count is below the table length.
            if (!willFit()) return null;
            
            final AllocationEntry newEntry = createAndAddEntry(id);

            setLastAllocated(newEntry.getSegmentId());
            return newEntry;

        } else if (entry.isFree()) {
            // reuse a free entry
            entry.setUsed(true);
            setLastAllocated(entry.getSegmentId());
            return entry;
        } else {
            return null;
        }
    }

    /**
     * @return file address of the given segment
     */
    long getSegmentAddress(int segmentId) {
        // Segment ids are zero-based from the first data segment, e.g. id 2 at 128KiB with one
        // table segment is at 131072 * 3 = 393216.
        return (segmentId * getSegmentSize()) + getFirstSegmentAddress();
    }

    private void decrementFreeSegments() {
        m_numFreeSegments--;
    }

    private void incrementFreeSegments() {
        m_numFreeSegments++;
    }

    private void setNumFreeSegments(int numSegments) {
        m_numFreeSegments = numSegments;
    }

    /**
     * Computed from the file length when not yet known, then cached.
     */
    int getNumUsableSegments() {
        synchronized (m_mutex) {
            // A value of 0 or less is recomputed from the file length each time, so an empty file
            // triggers a fresh calculation on every call.
            if (m_numUsableSegments <= 0) {
                m_numUsableSegments = calculateNumUsableSegments(m_file.getLength(), getSingleSegmentSize());
            }

            return m_numUsableSegments;
        }
    }

    /**
     * The first section (anywhere from 1-* segments) of the file
     * must be enough to hold this allocator's HEADER and the
     * allocation ENTRIES for the segments managed by this allocator.
     * Returns the number of segments left for data.
     */
    public static int calculateNumUsableSegments(long fileSize, int segmentSize) {

        // One segment is kept back for the table in the simple case where it all fits in the first
        // segment.
        long numUsable = getNumTotalSegments(fileSize, segmentSize) - 1;

        int result;
        final int entriesPerFirstTable = (segmentSize - HEADER_SIZE) / AllocationEntry.ENTRY_SIZE;

        // Small files: with 128KiB segments, up to 8191 data segments fit their entries in the
        // single first table segment.
        if (numUsable <= entriesPerFirstTable) {
            result = (int) numUsable;
        } else {
            // the table needs more than one segment

            final int entriesPerTable = segmentSize / AllocationEntry.ENTRY_SIZE;
            final int numTotal = getNumTotalSegments(fileSize, segmentSize);
            // Solves numUsable + numUsable/entriesPerTable ≈ numTotal, i.e. roughly one table
            // segment per entriesPerTable data segments; for 128KiB that is 8192 entries per
            // segment, so 8193 segments give about 8192 usable.
            numUsable = ((long) numTotal * entriesPerTable) / (1 + entriesPerTable);
            final long numTables = numTotal - numUsable;
            // add in first
            numUsable = entriesPerFirstTable + (numTables - 1) * entriesPerTable;
            // usable and table segments must not exceed the total
            if (numUsable + numTables > numTotal) {
                numUsable -= (numUsable + numTables) - numTotal;
            }

            if (numUsable < 0) {
                result = 0;
            } else {
                result = (int) numUsable;
            }
        }

        return result;
    }

    /**
     * As this file grows over time, refresh its value.
     */
    private void resetNumUsableSegments() {
        m_numUsableSegments = -1;
    }

    private static int getNumTotalSegments(long fileSize, int segmentSize) {
        if (segmentSize <= 0) return 0;
        return (int) (fileSize / segmentSize);
    }

    /**
     * (synchronized through callers)
     */
    private int getNumTableSegments() {
        if (m_numTableSegments < 0) {
            // Table segments are whatever whole segments of the file are not usable for data.
            m_numTableSegments = getNumTotalSegments(m_file.getLength(), getSingleSegmentSize())
                    - getNumUsableSegments();
        }
        return m_numTableSegments;
    }

    /**
     * Static version for other allocators
     */
    protected static int getNumTableSegments(long fileSize, int segmentSize) {
        return getNumTotalSegments(fileSize, segmentSize) - calculateNumUsableSegments(fileSize, segmentSize);
    }

    /**
     * @return the number of segments needed to hold a table with the given number of entries
     */
    private int calculateNumTableSegments(int numSegments) {
        int numTableSegments = 1;
        // Rounds the table size up to whole segments: at 128KiB, 8191 entries take 12 + 131056
        // bytes and fit in one segment, while 8192 entries need two.
        while (HEADER_SIZE + (AllocationEntry.ENTRY_SIZE * numSegments)
                > (numTableSegments * getSegmentSize())) {
            numTableSegments++;
        }

        return numTableSegments;
    }

    /**
     * (synchronized through callers)
     *
     * @return file address of the first data segment
     */
    private long getFirstSegmentAddress() {
        if (m_firstSegmentAddress < 0) {
            m_firstSegmentAddress = getNumTableSegments() * getSegmentSize();
        }

        return m_firstSegmentAddress;
    }

    /**
     * (NOT synchronized)
     *
     * @return number of bytes written
     * @throws IOException
     */
    private int writeHeader(DataOutput out, int numAllocSegms, int segmSize) throws IOException {

        final byte[] buffer = getHeaderAsBytes(numAllocSegms, segmSize);
        out.write(buffer);

        return buffer.length;
    }

    private void justWriteHeader(ThreadedRandomAccessFile file) throws IOException {

        // The header is always rewritten at file offset 0, with a big-endian count and size after
        // the 4-byte id.
        file.write(0, getHeaderAsBytes(getNumAllocatedSegments(), getSingleSegmentSize()));

    }

    public static byte[] getHeaderAsBytes(int numAllocSegms, int segmSize) {
        final byte[] buffer = new byte[HEADER_SIZE];
        System.arraycopy(START_ID_BYTES, 0, buffer, OFFSET_ID, START_ID_BYTES.length);
        BigEndian.writeInt(buffer, OFFSET_NUM_ALLOCATED_SEGMENTS, numAllocSegms);
        BigEndian.writeInt(buffer, OFFSET_SEGMENT_SIZE, segmSize);
        return buffer;
    }

    /**
     * (synchronized)
     *
     * @param segmentId of AllocationEntry to write
     * @throws IOException Segment Allocation Table cannot be updated like this
     */
    private void writeHeaderAndEntry(int segmentId) throws IOException {
        synchronized (m_mutex) {
            justWriteHeader(m_file);
            final AllocationEntry entry = getEntry(segmentId);

            // Entry k is stored at 12 + 16k, e.g. entry 3 at offset 60.
            entry.write(m_file, segmentId);
            m_file.flush();

        }
    }

    /**
     * (locks m_mutex)
     * Reads the allocation table during construction,
     * rebuilding it if it is missing or corrupt.
     *
     * @throws IOException                file/OS failure
     * @throws SegmentAllocationException
     */
    private void read(ProgressMonitor monitor) throws IOException, SegmentAllocationException {
        synchronized (m_mutex) {

            final boolean isStartId = isAllocationTable(m_file);

            if (!isStartId) {
                // no table header: the segment size is recovered first; rebuilding depends on it
                rediscoverSegmentSize(new ProgressMonitor(monitor, 30f));
                rebuildAllocationTable(new ProgressMonitor(monitor, 70f));
                return;
            }

            final int numAllocatedEntries = m_file.readInt(OFFSET_NUM_ALLOCATED_SEGMENTS);
            final int segmentSize = m_file.readInt(OFFSET_SEGMENT_SIZE);

            if (!isValidSegmentSize(segmentSize)) {
                // The header's segment size is not in VALID_SEGMENT_SIZES, so the size is
                // recovered first; rebuilding depends on it.
                rediscoverSegmentSize(new ProgressMonitor(monitor, 30f));
                rebuildAllocationTable(new ProgressMonitor(monitor, 70f));
                return;
            }

            setSingleSegmentSize(segmentSize);
            // The entry array and free count must be sized before any processEntry call, which
            // decrements the free count for each used entry.
            setEntriesSize(getNumUsableSegments());
            setNumFreeSegments(getNumUsableSegments());

            // A header reporting no entries leaves every usable segment free without reading any
            // entry.
            if (numAllocatedEntries == 0) return;

            // an invalid first entry means the table is corrupt
            AllocationEntry entry = readFirstEntry(m_file);
            if (entry == null) {
                rediscoverSegmentSize(new ProgressMonitor(monitor, 30f));
                rebuildAllocationTable(new ProgressMonitor(monitor, 70f));
                return;
            }
            processEntry(entry);

            long endOfAllocatedSegments = 0;

            for (int id = 1; id < numAllocatedEntries; id++) {

                entry = new AllocationEntry(id, m_file);
                // A single bad entry is rebuilt from the segment contents rather than discarding
                // the whole table.
                if (!isValidEntry(entry, id)) {
                    final boolean used = isUsedSegment(id);
                    entry = new AllocationEntry(used, getSegmentAddress(id), getSingleSegmentSize(), id);
                }
                if (entry.isUsed()) {
                    endOfAllocatedSegments = Math.max(endOfAllocatedSegments,
                            (entry.getSegmentAddress() + getSegmentSize()));
                }
                processEntry(entry);

            }

            // The file's allocated space must cover every used segment; if used segments reach
            // beyond the file length, the table cannot be right.
            if (m_file.getAllocatedSpace() < endOfAllocatedSegments) {
                if (endOfAllocatedSegments > m_file.getLength()) {
                    throw new IOException("Segment Allocation Table corrupted");
                }
                Log.warning(this, 5, "File was not previously allocated to the number of open segments -- allocating space to " + endOfAllocatedSegments);
                m_file.allocateSpace(endOfAllocatedSegments - m_file.getAllocatedSpace());
            }
        }
    }

    /**
     * Tries to find the segment size from the table entries,
     * then from the segments themselves.
     */
    protected void rediscoverSegmentSize(ProgressMonitor monitor) throws SegmentAllocationException {

        if (!rediscoverSegmentSizeFromEntries(new ProgressMonitor(monitor, 20f))) {

            rediscoverSegmentSizeFromSegments(new ProgressMonitor(monitor, 80f, false));
        }

        monitor.setDone(this);

    }

    /**
     * @return true if found
     */
    protected boolean rediscoverSegmentSizeFromEntries(ProgressMonitor monitor) throws SegmentAllocationException {
        synchronized (m_mutex) {
            int discoveredSize = -1;
            final int maxNumEntries = getMaxNumSegments();
            final float percentPerEntry = 100f / maxNumEntries;
            for (int i = 0; i < maxNumEntries; i++) {
                final AllocationEntry entry = new AllocationEntry(i, m_file);
                // Each candidate entry sets the segment size as a side effect, so later addresses
                // are computed with that size.
                if (isValidEntryIfEntrySizeIsRight(entry, i)) {
                    if (discoveredSize == -1) {
                        discoveredSize = entry.getSegmentSize();
                    } else if (discoveredSize != entry.getSegmentSize()) {
                        // entries disagree on the segment size
                        monitor.setDone(this);
                        return false;
                    }
                }
                monitor.incrementPercentDone(this, percentPerEntry, false);
            }
            monitor.setDone(this);
            if (discoveredSize != -1) {
                setSingleSegmentSize(discoveredSize);
                return true;
            }
            return false;
        }
    }


    protected void rediscoverSegmentSizeFromSegments(ProgressMonitor monitor) throws SegmentAllocationException {
        synchronized (m_mutex) {
            final int readCacheSize = getReadCacheSize();
            try {
                // Shrinks the read cache while scanning, since each segment is only touched for
                // its first bytes; the old size is restored in the finally block.
                setBufferSizes(getWriteBufferSize(), 32);
            } catch (IOException e) {
                // ignored
            }
            resetCalculatedValues();
            final int numSegments = calculateNumUsableSegments(m_file.getLength(), VALID_SEGMENT_SIZES[0]);
            // Reads enough 128KiB slots to span four of the largest segments: 4MiB * 4 / 128KiB =
            // 128 slots per window.
            int numSegmentsToRead = VALID_SEGMENT_SIZES[VALID_SEGMENT_SIZES.length - 1] * 4 / VALID_SEGMENT_SIZES[0];

            // A quarter of the window (32 slots) is carried over between passes so a run of three
            // valid segments that straddles two windows is still seen.
            final int numValidFlagsToCopy = numSegmentsToRead / 4;
            if (numSegmentsToRead > numSegments) numSegmentsToRead = numSegments;
            int lastSegmentRead = -1;
            setSingleSegmentSize(VALID_SEGMENT_SIZES[0]);
            boolean[] valid = new boolean[numSegmentsToRead];
            final float percentPerSegment = 100f / numSegments;
            try {
                // stop once every segment has been read
                while (lastSegmentRead < numSegments - 1) {
                    int numValidSequential = 0;
                    // load valid array with segments
                    int segmentId = lastSegmentRead + 1;
                    // After the first pass, the first quarter of the window already holds the
                    // flags carried over by the arraycopy at the end of the loop, so filling
                    // starts after them.
                    int validIndex = lastSegmentRead > 0 ? numValidFlagsToCopy : 0;
                    while (validIndex < numSegmentsToRead && segmentId < numSegments) {
                        valid[validIndex] = wasSegmentEverUsed(segmentId);
                        lastSegmentRead = segmentId;
                        segmentId++;
                        validIndex++;
                        monitor.incrementPercentDone(this, 0);
                    }

                    // validate all segment sizes
                    numValidSequential = 0;
                    // Addresses are measured relative to where data starts under a 128KiB layout,
                    // because the valid flags are indexed by 128KiB slot from that point.
                    final long baseSegmentAddress = getNumTableSegments(m_file.getLength(), VALID_SEGMENT_SIZES[0]) * VALID_SEGMENT_SIZES[0]; // start at beginning
                    for (int segmentSize : VALID_SEGMENT_SIZES) {
                        final long firstSegmentAddress = getNumTableSegments(m_file.getLength(), segmentSize) * segmentSize;
                        // Converts the data start for this candidate size into a 128KiB slot
                        // index; larger sizes may need fewer table bytes, so a negative result is
                        // clamped to 0.
                        int startingSegment = (int) ((firstSegmentAddress - baseSegmentAddress) / VALID_SEGMENT_SIZES[0]);
                        if (startingSegment < 0) startingSegment = 0;
                        // A candidate size of, say, 512KiB checks every fourth 128KiB slot, since
                        // only those slots can start a segment of that size.
                        final int increment = segmentSize / VALID_SEGMENT_SIZES[0];
                        for (int i = startingSegment; i < valid.length; i += increment) {
                            if (valid[i]) {
                                numValidSequential++;
                            } else {
                                numValidSequential = 0;
                            }
                            // Three consecutive segments judged used at this size are taken as
                            // proof of the segment size; smaller sizes are tried first.
                            if (numValidSequential == 3) {
                                setSingleSegmentSize(segmentSize);
                                resetCalculatedValues();
                                return;
                            }
                        }
                    }

                    monitor.incrementPercentDone(this, percentPerSegment, false);

                    // copy remaining validations across
                    System.arraycopy(valid, numSegmentsToRead - numValidFlagsToCopy, valid, 0, numValidFlagsToCopy);

                }
            } catch (IOException e) {
                throw new SegmentAllocationException(COULD_NOT_DISCOVER_SEGMENT_SIZE_FROM_CORRUPT_ALLOCATION_TABLE, e);
            } finally {
                monitor.setDone(this);
                try {
                    setBufferSizes(getWriteBufferSize(), readCacheSize);
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        // Reached only when every window was scanned without finding three sequential used
        // segments at any valid size.
        throw new SegmentAllocationException(COULD_NOT_DISCOVER_SEGMENT_SIZE_FROM_CORRUPT_ALLOCATION_TABLE);
    }

    private void resetCalculatedValues() {
        m_numTableSegments = -1;
        m_firstSegmentAddress = -1;
        resetNumUsableSegments();
    }

    /**
     * @return the number of usable segments at the smallest valid segment size
     */
    private int getMaxNumSegments() {
        return calculateNumUsableSegments(m_file.getLength(), VALID_SEGMENT_SIZES[0]);
    }


    /**
     * (synchronized)
     * Increments a monitorProgress while rebuilding
     *
     * @throws SegmentAllocationException Could not rebuild Segment Allocation Table
     */
    protected void rebuildAllocationTable(ProgressMonitor monitor) throws SegmentAllocationException {
        synchronized (m_mutex) {
            // Every address depends on the segment size, so a zero size would put all segments at
            // the same place.
            if (getSingleSegmentSize() == 0) {
                throw new SegmentAllocationException("Unable to rebuild allocation table because segment size has not been set");
            }
            // Cached table counts and addresses depend on the segment size, which may have just
            // been rediscovered, so they are recomputed.
            resetCalculatedValues();
            clearAllEntries();
            resetNumAllocatedSegments();

            setEntriesSize(getNumUsableSegments());
            setNumFreeSegments(getNumUsableSegments());

            monitor.setPercentDone(this, 1);
            // One percent is reported before the loop and the remaining 99 percent is spread over
            // the segments.
            final float percentPerSegment = 99f / getNumUsableSegments();
            try {
                for (int id = 0; id < getNumUsableSegments(); id++) {
                    final long address = getSegmentAddress(id);
                    final Segment segment = new Segment(m_file, address, getSingleSegmentSize(), id);
                    AllocationEntry entry;
                    // The FREE marker is checked first, so a deallocated segment is restored as a
                    // free entry instead of a used one.
                    if (isKnownFreeSegment(segment)) {
                        entry = new AllocationEntry(false, address, getSingleSegmentSize(), id);
                    } else if (wasSegmentEverUsed(segment)) {
                        entry = new AllocationEntry(true, address, getSingleSegmentSize(), id);
                    } else {
                        // Segments with neither marker nor validator approval get no entry; they
                        // count as free and null slots are filled lazily.
                        entry = null;
                    }
                    if (entry != null) {
                        processEntry(entry);
                    }
                    monitor.incrementPercentDone(this, percentPerSegment, false);
                }
            } catch (IOException e) {
                throw new SegmentAllocationException("Could not rebuild Segment Allocation Table", e);
            } finally {
                monitor.setDone(this);
            }
        }
    }

    private void processEntry(AllocationEntry entry)
            throws SegmentAllocationException {
        // Each used entry takes one from the free count, which was first set to the number of
        // usable segments.
        if (entry.isUsed()) decrementFreeSegments();
        addEntry(entry);
    }

    // ------------------------------------------------------------------
    // Entry management
    // ------------------------------------------------------------------

    /**
     * @throws SegmentAllocationException failed to read Allocation Table Entry
     */
    private AllocationEntry readFirstEntry(ThreadedRandomAccessFile file) throws SegmentAllocationException {
        AllocationEntry entry = new AllocationEntry(0, file);

        if (!isValidEntry(entry, 0)) {
            return null;
        }

        return entry;
    }

    private boolean isValidEntry(AllocationEntry entry, int segmentId) {
        return entry.getSegmentAddress() == getSegmentAddress(segmentId) &&
                entry.getSegmentSize() == getSingleSegmentSize();
    }

    /**
     * side effect: sets singleSegmentSize
     */
    private boolean isValidEntryIfEntrySizeIsRight(AllocationEntry entry, int segmentId) {
        if (!isValidSegmentSize(entry.getSegmentSize())) {
            return false;
        }

        // The size is applied before the address check because getSegmentAddress depends on it.
        setSingleSegmentSize(entry.getSegmentSize());

        return entry.getSegmentAddress() == getSegmentAddress(segmentId);
    }

    /**
     * @return true if the file starts with the allocation table id
     */
    private boolean isAllocationTable(ThreadedRandomAccessFile file) throws IOException {
        final byte[] readBytes = new byte[START_ID_BYTES.length];
        file.readFully(0L, readBytes);

        return Arrays.equals(START_ID_BYTES, readBytes);
    }

    /**
     * (NOT synchronized)
     */
    private AllocationEntry getEntry(final int segmentId) {
        // An id at or past the usable segment count yields null rather than an index error.
        if (m_entries == null || segmentId >= getNumSegments()) return null;
        return m_entries[segmentId];
    }

    /**
     * (NOT synchronized)
     */
    private void setEntriesSize(int size) {
        if (m_entries == null) {
            m_entries = new AllocationEntry[size];
        } else {
            AllocationEntry[] newEntries = new AllocationEntry[size];
            // Existing entries are kept up to the smaller of the two lengths; entries past a
            // shrunk size are dropped.
            System.arraycopy(m_entries, 0, newEntries, 0, Math.min(m_entries.length, newEntries.length));
            m_entries = newEntries;
        }
    }

    private void clearAllEntries() {
        m_entries = null;
    }

    /**
     * (NOT synchronized through addEntry)
     */
    private void setEntry(final int segmentId, final AllocationEntry entry) {
        // A null entry never overwrites an existing slot.
        if (entry != null) m_entries[segmentId] = entry;
    }

    /**
     * (NOT synchronized)
     */
    private AllocationEntry createAndAddEntry(final int segmentId) throws SegmentAllocationException {
        final AllocationEntry entry = new AllocationEntry(true, getSegmentAddress(segmentId), getSingleSegmentSize(), segmentId);
        addEntry(entry);

        return entry;
    }

    /**
     * (NOT synchronized)
     */
    private void addEntry(AllocationEntry entry) throws SegmentAllocationException {

        if (m_entries == null) setEntriesSize(getNumUsableSegments());

        final int id = entry.getSegmentId();

        // Ids past the table length are rejected so the allocated-entry count is not raised for an
        // entry that was not stored.
        if (id < m_entries.length) {

            setEntry(id, entry);

            incrementNumAllocatedSegments();

        } else {
            throw new SegmentAllocationException("AllocationEntry Index " + id + " is out of bounds.");
        }
    }

    /**
     * the number of entries in the table
     * (synchronized)
     */
    int getNumAllocatedSegments() {
        synchronized (m_mutex) {
            return m_numAllocatedSegments;
        }
    }

    private void incrementNumAllocatedSegments() {
        m_numAllocatedSegments++;
    }

    private void resetNumAllocatedSegments() {
        m_numAllocatedSegments = 0;
    }

    private int getLastAllocated() {
        return m_lastAllocated;
    }

    private void setLastAllocated(int id) {
        m_lastAllocated = id;
    }

    /**
     * (NOT synchronized)
     */
    void setSingleSegmentSize(int segmentSize) {
        // A negative size is stored as 0, which rebuildAllocationTable treats as an unset size.
        if (segmentSize < 0) {
            m_singleSegmentSize = 0;
        } else {
            m_singleSegmentSize = segmentSize;
        }
    }

    // ------------------------------------------------------------------
    // Segment management
    // ------------------------------------------------------------------

    private Segment getCachedSegment(int segmentId) {
        WeakReference<Segment> ref = m_segments.get(getSegmentKey(segmentId));
        return ref == null ? null : ref.get();
    }

    private void freeCachedSegment(int segmentId) {
        m_segments.remove(getSegmentKey(segmentId));
    }

    private void addCachedSegment(Segment segment) {
        // The map holds keys and values weakly, so a segment drops out of the cache once callers
        // stop holding it.
        m_segments.put(segment, new WeakReference<Segment>(segment));
    }

    private Segment getSegmentKey(int segmentId) {
        // A lookup key built from the id alone; the cache relies on Segment equality by id to find
        // the stored segment.
        return new Segment(segmentId);
    }

    /**
     * Get the underlying file handle for this allocation manager.
     */
    public final ThreadedRandomAccessFile getFile() {
        return m_file;
    }

    /**
     * Checks that the table segments have room for the entries of the added segments
     */
    private void verifyWillFitInTable(int currentNumSegments, int newNumSegments)
            throws SegmentAllocationException {
        int numSegmentsToAdd = newNumSegments - currentNumSegments;
        // Bytes still unused in the already reserved table segments after the header and the
        // existing entries.
        int tableSizeLeft = (getNumTableSegments() * getSingleSegmentSize())
                - HEADER_SIZE - (currentNumSegments * AllocationEntry.ENTRY_SIZE);
        int tableSizeNeeded = (numSegmentsToAdd * AllocationEntry.ENTRY_SIZE);
        if (tableSizeLeft < tableSizeNeeded) {
            throw new SegmentAllocationException("Not enough space in Segment Allocation Table for " + numSegmentsToAdd + " more segments!");
        }
    }

    /**
     * (Synchronized)
     *
     * @return maximum size of file (in bytes) supported by the allocator
     */
    public long getMaximumSize() {
        synchronized (m_mutex) {
            // Reads the cached field directly, so this returns 0 or a negative value until
            // getNumTableSegments has been computed once.
            return ((long) m_numTableSegments * (getSingleSegmentSize() - HEADER_SIZE)
                    / AllocationEntry.ENTRY_SIZE) * getSingleSegmentSize();
        }
    }

    /**
     * (Synchronized)
     *
     * @return the usable size of the file (in bytes) accounting for segments being used for the allocation table
     */
    public long getUsableSize() {
        synchronized (m_mutex) {
            return getNumUsableSegments() * getSegmentSize();
        }
    }

    public long getTableSize() {
        synchronized (m_mutex) {
            return getNumTableSegments() * getSegmentSize();
        }
    }

    /**
     * Creates the entry and segment for segment 0 at the first segment address,
     * so that <code>getFirstSegment()</code> can always return a value.
     */
    private Segment recoverFirstSegment() throws SegmentAllocationException {
        final long firstSegmentAddress = getFirstSegmentAddress();

        final AllocationEntry entry = new AllocationEntry(true, firstSegmentAddress, getSingleSegmentSize(), 0);
        final Segment segment;
        synchronized (m_mutex) {
            segment = new Segment(m_file, entry.getSegmentAddress(), getSingleSegmentSize(), entry.getSegmentId());
            addEntry(entry);
            addCachedSegment(segment);
        }

        return segment;
    }

    /**
     * Uses the number of entries in the table.
     */
    @Override
    public int hashCode() {
        synchronized (m_mutex) {
            return m_entries.length;
        }
    }

    /**
     * Two allocators are the same if all of the correspondent entries are the same.
     *
     * @param obj has to be an allocator!
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SegmentAllocator)) {
            return false;
        }
        final SegmentAllocator that = (SegmentAllocator) obj;
        synchronized (m_mutex) {

            // Reads the other allocator's entry array without its lock.
            if (that.m_entries.length != m_entries.length) return false;

            if (that.getNumAllocatedSegments() != getNumAllocatedSegments()
                    || that.getSegmentSize() != getSegmentSize()) {
                return false;
            }
            // Compares only the first allocated-count slots; a null slot there would throw instead
            // of returning false.
            for (int i = 0; i < getNumAllocatedSegments(); i++) {
                if (!getEntry(i).equals(that.getEntry(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public String toString() {
        synchronized (m_mutex) {
            return "Segment size:" + getSegmentSize()
                    + " Allocated:" + getNumAllocatedSegments()
                    + " Free: " + getNumFreeSegments()
                    + " Total: " + getNumUsableSegments();
        }
    }

    /**
     * Holds information about the 'statuses' of the segments in the allocator
     * tables and where in the file to find them.
     */
    public static class AllocationEntry {

        /* # bytes */
        private static final int SIZE_OF_USED = 4;
        private static final int SIZE_OF_ADDRESS = 8;
        private static final int SIZE_OF_SIZE = 4;

        /* field offsets */
        private static final int OFFSET_USED = 0;
        private static final int OFFSET_ADDRESS = SIZE_OF_USED;
        private static final int OFFSET_SIZE = OFFSET_ADDRESS + SIZE_OF_ADDRESS;

        public static final int ENTRY_SIZE = SIZE_OF_USED + SIZE_OF_ADDRESS + SIZE_OF_SIZE;

        private static final int FALSE = 0;
        private static final int TRUE = 1;

        private final int m_segmentId;
        private final long m_segmentAddress;
        private final int m_segmentSize;
        private boolean m_used = false;

        AllocationEntry(boolean used, long segmentAddress, int segmentSize, int segmentId) {
            setUsed(used);
            m_segmentAddress = segmentAddress;
            m_segmentSize = segmentSize;
            m_segmentId = segmentId;
        }

        AllocationEntry(int id, ThreadedRandomAccessFile file) throws SegmentAllocationException {

            this(id, file, getEntryAddress(id));
        }

        AllocationEntry(int id, ThreadedRandomAccessFile file, long entryAddress) throws SegmentAllocationException {
            try {
                // addressable fields
                m_segmentId = id;
                // Any non-zero value in the used field counts as used.
                setUsed(file.readInt(entryAddress + OFFSET_USED) != FALSE);
                m_segmentAddress = file.readLong(entryAddress + OFFSET_ADDRESS);
                m_segmentSize = file.readInt(entryAddress + OFFSET_SIZE);
            } catch (IOException e) {
                throw new SegmentAllocationException("Could not read Allocation Entry @" + entryAddress, e);
            }
        }

        void write(DataOutput stream) throws IOException {
            stream.write(getEntryAsBytes());
        }

        void write(ThreadedRandomAccessFile file) throws IOException {
            write(file, getSegmentId());
        }

        /**
         * Writes this entry at the table position of the given segment id.
         */
        void write(ThreadedRandomAccessFile file, int segmentId) throws IOException {
            file.write(getEntryAddress(segmentId), getEntryAsBytes());
        }

        private static long getEntryAddress(int segmentId) {
            // Entries follow the 12-byte header at 16 bytes each: 4 bytes for the used flag, 8 for
            // the address and 4 for the size.
            return HEADER_SIZE + (segmentId * ENTRY_SIZE);
        }

        /**
         * (NOT synchronized)
         */
        private byte[] getEntryAsBytes() {

            return getEntryAsBytes(m_used, m_segmentAddress, m_segmentSize);
        }

        public static byte[] getEntryAsBytes(boolean used, long address, int segmentSize) {
            final byte[] buffer = new byte[ENTRY_SIZE];
            BigEndian.writeInt(buffer, OFFSET_USED, (used ? TRUE : FALSE));
            BigEndian.writeLong(buffer, OFFSET_ADDRESS, address);
            BigEndian.writeInt(buffer, OFFSET_SIZE, segmentSize);

            return buffer;
        }

        public boolean isUsed() {
            return m_used;
        }

        public boolean isFree() {
            return !m_used;
        }

        long getSegmentAddress() {
            return m_segmentAddress;
        }

        public int getSegmentId() {
            return m_segmentId;
        }

        int getSegmentSize() {
            return m_segmentSize;
        }

        /**
         * Set the 'used' state of this
         * allocation entry.
         * <p/>
         * Not synchronized!
         *
         * @param used state of 'used'
         */
        void setUsed(boolean used) {
            m_used = used;
        }

        /**
         * Equal if has same segment address and used status (
         * we do not need to check id since equal address means occupying
         * same position in table).
         *
         * @param obj another allocation entry that references a segment
         *            that starts at the same location
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof AllocationEntry)) {
                return false;
            }
            final AllocationEntry entry = (AllocationEntry) obj;
            return entry.getSegmentAddress() == this.getSegmentAddress()
                    && entry.isUsed() == isUsed();
        }

        @Override
        public int hashCode() {
            return getSegmentId();
        }

        @Override
        public String toString() {
            return "#" + getSegmentId() + " @" + getSegmentAddress()
                    + " (" + getSegmentSize() + "B) " + isUsed();
        }
    }

    /**
     * (NOT synchronized)
     *
     * @return number of segments in new size
     */
    public int calculateNumSegments(long newSize) {
        // Subtracts the table bytes before dividing, e.g. 10MiB with one 128KiB table segment
        // gives 79 segments.
        return (int) ((newSize - getTableSize()) / getSegmentSize());
    }

    /**
     * @return the validator used to detect used segments while recovering the table
     */
    private SegmentValidator getValidator() {
        return m_validator;
    }

    /**
     * Used while recovering the allocation table
     */
    private boolean isUsedSegment(int id) throws IOException {
        final Segment segment = new Segment(m_file, getSegmentAddress(id), getSingleSegmentSize(), id);
        return isUsedSegment(segment);
    }

    /**
     * Used while recovering the allocation table
     */
    private boolean isUsedSegment(Segment segment) throws IOException {
        segment.seek(0);
        if (isKnownFreeSegment(segment)) return false;
        return getValidator().isUsedSegment(segment);
    }

    /**
     * Used while recovering the allocation table
     */
    private boolean isKnownFreeSegment(Segment segment) throws IOException {
        try {
            final byte[] readBytes = new byte[SegmentAllocator.FREE_SEGMENT_ID.length];
            segment.readFully(readBytes);
            return Arrays.equals(FREE_SEGMENT_ID, readBytes);
        } catch (IndexOutOfBoundsException | EOFException e) {
            return false;
        }
    }

    /**
     * Used while recovering the allocation table
     */
    private boolean wasSegmentEverUsed(int id) throws IOException {
        final Segment segment = new Segment(m_file, getSegmentAddress(id), getSingleSegmentSize(), id);
        return wasSegmentEverUsed(segment);
    }

    /**
     * Used while recovering the allocation table
     */
    private boolean wasSegmentEverUsed(Segment segment) throws IOException {
        // check contents

        if (isKnownFreeSegment(segment)) return true;

        // check external constraints
        if (getValidator().isUsedSegment(segment)) return true;

        // unknown
        return false;
    }

    /**
     * @param writeBufferSize size of write buffer on the file
     * @param readCacheSize   size of read cache on the file
     * @see ThreadedRandomAccessFile#setBufferSizes(int, int)
     */
    public void setBufferSizes(int writeBufferSize, int readCacheSize) throws IOException {
        synchronized (m_mutex) {
            m_file.setBufferSizes(writeBufferSize, readCacheSize);
        }
    }

    /**
     * @return the size of the read cache
     * @see ThreadedRandomAccessFile#getReadCacheSize()
     */
    public int getReadCacheSize() {
        return m_file.getReadCacheSize();
    }

    /**
     * @return the size of the write buffer
     * @see ThreadedRandomAccessFile#getWriteBufferSize()
     */
    public int getWriteBufferSize() {
        return m_file.getWriteBufferSize();
    }

    public static int[] getValidSegmentSizes() {
        return VALID_SEGMENT_SIZES;
    }

    public static boolean isValidSegmentSize(int size) {
        for (int validSize : VALID_SEGMENT_SIZES) {
            if (validSize == size) return true;
        }
        return false;
    }

}
