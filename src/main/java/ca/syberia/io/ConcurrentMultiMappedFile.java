/*
 * Presents one logical random-access file spread over a numbered series of volume files, with a
 * bounded least-recently-used cache of fixed-size pages in front of them. Reads and writes no
 * longer than a threshold are copied through pages keyed by global address divided by PAGE_SIZE.
 * Longer ones first flush and evict the overlapping pages, then go straight to the volumes, split
 * at volume ends. The monitor of the cache map guards page lookup, creation, flushing and
 * eviction, while each Page's own lock guards its buffer: getLockedPage hands back a locked page,
 * and the matching readAndUnlock or writeAndUnlock releases it. The volume array, the chain id and
 * the logical length are shared state; setLength rebuilds them by growing or shrinking volumes and
 * rewriting their headers, and verifyVolumes checks them whenever existing volumes are opened or
 * new ones are created.
 */
package ca.syberia.io;

import ca.syberia.util.BigEndian;
import ca.syberia.util.Log;
import ca.syberia.util.PlatformHelper;
import ca.syberia.util.PropertyHelper;
import ca.syberia.util.StringHelper;
import ca.syberia.util.statistics.StatisticsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ConcurrentMultiMappedFile
    implements ThreadedRandomAccessFile
{
    /**
     * Width of the zero-padded volume number in file names, so volume 7 is written as "007" by
     * getFileNumberString.
     */
    private static final int CHARS_PER_FILENUM = 3;

    private static final String EXTENSION_DELIMITER = ".";

    /**
     * Volume names have the form fileId + "_" + number + extension. getFileId and getFileIndex
     * split on the last "_" and the last ".", so "data_002.idx" gives id "data" and index 2.
     */
    private static final String FILENUMBER_DELIMITER = "_";

    /**
     * Load factor passed with NUM_CACHE_PAGES as the initial capacity of the access-ordered cache
     * map.
     */
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    private static final int MINIMUM_CACHE_PAGES = 10;

    private static final int DEFAULT_CACHE_PAGES = 1000;

    private static final int MAXIMUM_CACHE_PAGES = 1000000;

    /**
     * Size of the all-zero buffer that writeZeros writes repeatedly. With the default write
     * threshold of 4096, each full-buffer write skips the page cache.
     */
    private static final int ZERO_BUFFER_SIZE = 131072;

    /**
     * Byte values stored for booleans. readBoolean treats any non-zero byte as true, not only this
     * value.
     */
    private static final int TRUE = 1;
    
    private static final int FALSE = 0;

    private static final byte[] ZERO_BUFFER = new byte[ZERO_BUFFER_SIZE];

    /**
     * Read once, when the class loads, from the CMMF_CACHE_PAGES property with default 1000 and
     * bounds 10 and 1000000, and shared by every instance. removeEldestEntry evicts once the cache
     * holds more than this many pages.
     */
    final static int NUM_CACHE_PAGES =
        PropertyHelper.getIntegerProperty("CMMF_CACHE_PAGES",
                                          DEFAULT_CACHE_PAGES,
                                          MINIMUM_CACHE_PAGES,
                                          MAXIMUM_CACHE_PAGES);

    private final static int MINIMUM_PAGE_SIZE = 1024;

    private final static int DEFAULT_PAGE_SIZE = 4096;

    private final static int MAXIMUM_PAGE_SIZE = 1024 * 1024;

    /**
     * Read once from CMMF_PAGE_SIZE. Pages are aligned to global addresses, not to volume starts,
     * because a page index is address / PAGE_SIZE.
     */
    final static int PAGE_SIZE =
        PropertyHelper.getIntegerProperty("CMMF_PAGE_SIZE",
                                          DEFAULT_PAGE_SIZE,
                                          MINIMUM_PAGE_SIZE,
                                          MAXIMUM_PAGE_SIZE);

    /**
     * Writes whose length is strictly greater than this bypass the cache. The bounds are 0 and
     * PAGE_SIZE and the default is PAGE_SIZE, so by default only writes longer than one page
     * bypass it, while a value of 0 sends every non-empty write directly.
     */
    final static int THRESHOLD_WRITE_SKIP =
        PropertyHelper.getIntegerProperty("CMMF_WRITE_THRESHOLD",
                                          PAGE_SIZE, 0,
                                          PAGE_SIZE);

    /**
     * Same rule for reads: lengths strictly greater than this value are read directly from the
     * volumes.
     */
    final static int THRESHOLD_READ_SKIP =
        PropertyHelper.getIntegerProperty("CMMF_READ_THRESHOLD",
                                          PAGE_SIZE, 0,
                                          PAGE_SIZE);

    /**
     * Base directory for volume files. It is "." when the constructors receive a null dir.
     */
    private final File m_directory;

    /**
     * Volumes ordered by global start address. addVolumes and deleteVolume swap in a new array;
     * reopen replaces elements in place.
     */
    private ConcurrentVolumeFile[] m_volumeFiles;

    /**
     * Chain id shared by the volumes. verifyVolumes reloads it from volume 0, so after
     * construction it always equals that volume's stored id.
     */
    private long m_creationTimeMs;

    /**
     * Logical length in bytes. It is the sum of the volume data sizes, or the end pointer of the
     * last volume after a resize.
     */
    private long m_fileSize;

    /**
     * Access-ordered map from page index to Page, so even a get reorders entries. Every use is
     * made under synchronized(m_cache). Eviction runs inside put while that monitor is held, and
     * the eldest page's flush may wait for a page lock held by another thread.
     */
    private final Map<Long, Page> m_cache =
        new LinkedHashMap<Long, Page>(NUM_CACHE_PAGES,
                                      DEFAULT_LOAD_FACTOR,
                                      true)
        {
            // With access order on, the eldest entry is the least recently used page. It is
            // flushed before removal so dirty data reaches the volume; a page whose flush fails
            // stays cached, so its data is not lost.
            protected boolean removeEldestEntry(Map.Entry<Long, Page> eldest)
            {
                if (size() > NUM_CACHE_PAGES)
                {
                    try
                    {
                        eldest.getValue().flush();
                    }
                    catch (IOException e)
                    {
                        return false;
                    }
                    return true;
                }
                else
                {
                    return false;
                }
            }
        };

    /**
     * Counters for cache and I/O activity. They are synchronized on the Statistics object, not on
     * the cache monitor.
     */
    private final Statistics m_statistics = new Statistics();


    /**
     * Creates a new set of volumes of the given total size. Every volume takes volumeSize bytes
     * except the last, which takes the remainder.
     */
    public ConcurrentMultiMappedFile(String dir,
                 String fileId,
                 String extension,
                 long totalFileSize,
                 long volumeSize)
        throws IOException
    {
        m_directory = (dir == null) ? new File(".") : new File(dir);

        if (!m_directory.exists())
        {
            throw new FileNotFoundException(
                "Directory for files does not exist: " + dir);
        }

        // createVolumeFiles also sets m_creationTimeMs and m_fileSize as side effects.
        m_volumeFiles =
            createVolumeFiles(fileId, extension, totalFileSize, volumeSize);

        // Confirms the new chain is contiguous, shares one chain id and has its last volume
        // flagged.
        verifyVolumes();
    }


    /**
     * Opens existing volumes found in dir whose names match filePrefix and extension through
     * buildFileNames.
     */
    public ConcurrentMultiMappedFile(String dir,
                 String filePrefix,
                 String extension,
                 boolean isReadOnly)
        throws IOException
    {
        this(dir, buildFileNames(dir, filePrefix, extension), isReadOnly);
    }


    /**
     * Opens the named existing volumes. Each volume's data size is summed into the logical length,
     * and the whole chain is then verified.
     */
    public ConcurrentMultiMappedFile(String dir,
                 String[] filenames,
                 boolean isReadOnly)
        throws IOException
    {
        m_directory = (dir == null) ? new File(".") : new File(dir);

        // Sorts the caller's array in place by the numeric suffix, not by string order. For
        // example, "f_1000.x" comes after "f_999.x", although a plain string comparison would put
        // it first.
        Arrays.sort(filenames, new Comparator<String>()
        {
            public int compare(String o1, String o2)
            {
            	int index1 = getFileIndex(o1);
            	int index2 = getFileIndex(o2);

                if (index1 < index2)
                    return -1;
                else if (index1 > index2)
                    return 1;
                else
                    return 0;
            }
        });

        m_volumeFiles = new ConcurrentVolumeFile[filenames.length];

        for (int i = 0; i < filenames.length; i += 1)
        {
            File file;
            // With a null dir the names are used as given, relative to the working directory.
            // Otherwise they are resolved against m_directory.
            if (dir == null)
            {
                file = new File(filenames[i]);
            }
            else
            {
                file = new File(m_directory, filenames[i]);
            }

            m_volumeFiles[i] = new ConcurrentVolumeFile(file, isReadOnly);
        }

        // The logical length is rebuilt as the sum of each opened volume's data size.
        m_fileSize = 0;

        for (int i = 0; i < m_volumeFiles.length; i += 1)
        {
            m_fileSize += getVolume(i).getDataSize();
        }

        verifyVolumes();
    }


    /**
     * Lists the directory through MultiMappedFilenameFilter and returns bare file names without
     * paths. It returns null when the directory does not exist or nothing matches.
     */
    private static String[] buildFileNames(String directory,
                                           String fileId,
                                           String extension)
    {
        File file = new File(directory);

        if (!file.exists())
        {
            return null;
        }

        File[] files =
            file.listFiles(new MultiMappedFilenameFilter(fileId, extension));

        if (files == null || files.length < 1)
        {
            return null;
        }

        String[] filenames = new String[files.length];

        for (int i = 0; i < files.length; i += 1)
        {
            filenames[i] = files[i].getName();
        }

        return filenames;
    }


	/**
	 * @return CreationTime	creation time of the multi-mapped file
	 */   
	public long getCreationTime()
	{
		// After construction this holds the chain id that verifyVolumes read from volume 0.
		return m_creationTimeMs;
	}
	
	
    /**
     * Builds the volumes in index order, each starting where the previous one ended. For example,
     * a total of 2500 with volume size 1000 gives volumes of 1000, 1000 and 500 bytes starting at
     * 0, 1000 and 2000.
     */
    private ConcurrentVolumeFile[] createVolumeFiles(String fileId,
                                            String extension,
                                            long multiFileSize,
                                            long maxVolumeSize)
        throws IOException
    {
        int numVolumes =
                calculateNumberOfVolumes(multiFileSize, maxVolumeSize);

        ConcurrentVolumeFile[] volumeFiles =
            new ConcurrentVolumeFile[numVolumes];

        long startOffset = 0;

        // All volumes have the same chain id.
        m_creationTimeMs = System.currentTimeMillis();

        for (int index = 0; index < numVolumes; index += 1)
        {
            long size = maxVolumeSize;

            if (index == numVolumes - 1)
            {
                // Last volume. Calculate exact size.
                size = multiFileSize - (maxVolumeSize * (numVolumes - 1));
            }

            // Volume numbers in file names start at 1, and only the final volume gets the
            // last-file flag.
            ConcurrentVolumeFile volumeFile =
                new ConcurrentVolumeFile(makeFile(fileId, extension, index + 1),
                                startOffset, size, index == numVolumes - 1,
                                m_creationTimeMs);

            volumeFiles[index] = volumeFile;

            // Advancing by the data size keeps start pointers contiguous, which verifyVolumes
            // requires.
            startOffset += volumeFile.getDataSize();
        }
        
        // The final start offset equals the total size, which becomes the logical length.
        m_fileSize = startOffset;

        return volumeFiles;
    }


    /**
     * Resolves the generated name against m_directory.
     */
    private File makeFile(String fileId, String extension, int index)
    {
        return new File(m_directory, makeFileName(fileId, extension, index));
    }


    /**
     * Adds the "." only if the extension lacks one. Both ("data", ".idx", 2) and ("data", "idx",
     * 2) give "data_002.idx".
     */
    private static String makeFileName(String fileId,
                                 String extension,
                                 int index)
    {
        String filename;
        if (extension.startsWith(EXTENSION_DELIMITER))
        {
           filename = fileId + FILENUMBER_DELIMITER +
                getFileNumberString(index) + extension;
        }   
        else
        {   
           filename = fileId + FILENUMBER_DELIMITER +
                getFileNumberString(index) + EXTENSION_DELIMITER + extension;
        }
        
        return filename;
    }


    /**
     * Drops the extension and then the "_number" part, so "data_002.idx" gives "data_002" and then
     * "data". A name with no "." makes substring throw StringIndexOutOfBoundsException.
     */
    private static String getFileId(String filename)
    {
        String withNumber = filename.substring(0, filename.lastIndexOf(
            EXTENSION_DELIMITER));
    
        return withNumber.substring(0, withNumber.lastIndexOf(
            FILENUMBER_DELIMITER));
    }

    
    /**
     * Takes the text between the last "_" and the last ".", so "data_002.idx" gives "002", which
     * parses to 2. The sort comparator in the filename constructor uses it.
     */
    static int getFileIndex(String filename)
    {
        String withNumber = filename.substring(filename.lastIndexOf(
            FILENUMBER_DELIMITER) + FILENUMBER_DELIMITER.length(),
            filename.lastIndexOf(EXTENSION_DELIMITER));
    
        return Integer.parseInt(withNumber);
    }
    

    /**
     * Ceiling division of the total size by the volume size. For 2500 and 1000, 2500 / 1000 is 2,
     * the remainder of 500 adds one, and the result is 3. A volume size at least as large as the
     * total gives a single volume.
     */
    private int calculateNumberOfVolumes(long multiFileSize,
                                         long volumeSize)
    {
        if (volumeSize >= multiFileSize)
        {
            return 1;
        }

        int numberOfVolumes = (int)(multiFileSize / volumeSize);

        if ((multiFileSize % volumeSize) != 0)
        {
            numberOfVolumes += 1;
        }

        return numberOfVolumes;
    }


    /**
     * Zero-pads the index on the left to CHARS_PER_FILENUM characters, so 12 becomes "012".
     */
    private static String getFileNumberString(int i)
    {
        return StringHelper.padStartToLength(Integer.toString(i),
                                             CHARS_PER_FILENUM, '0');
    }

    
    /** 
     * 
	 * @see ca.syberia.io.ThreadedRandomAccessFile#delete()
	 */
	public void delete() throws IOException
	{
        // Closing first flushes dirty pages and releases volume handles before the files are
        // removed.
        close();

        for (int i = 0; i < m_volumeFiles.length; i += 1)
        {
            File file = new File(m_directory, getVolume(i).getName());

            file.delete();
        }
	}

    /**
     * Invalidating first writes dirty pages and empties the cache, so no cached page refers to a
     * closed volume. Volumes are then closed from the last to the first.
     */
    public void close() throws IOException
    {
        invalidate();

        for (int i = m_volumeFiles.length - 1; i >= 0; i -= 1)
        {
            getVolume(i).close();
        }
    }
	
	public void reopen() throws IOException
	{
	    // Holds the cache monitor while volumes are replaced so no page can be created against a
	    // volume that is being recreated. A failed flush is logged and thrown, and the volumes and
	    // cached pages are kept.
	    synchronized(m_cache)
	    {
    		try
            {
    		    invalidate();
            }
            catch (IOException e)
            {
                Log.warning(this,285,"Could not flush page cache",e);
                throw e;
            }
            
    		// Walks from the last volume to the first, replacing each element in place with the
    		// volume that recreate returns for the current directory.
    		for (int i = m_volumeFiles.length - 1; i >= 0; i -= 1)
    		{
    		    m_volumeFiles[i] = getVolume(i).recreate(getDirectory());
    		}
	    }
	}


    /**
     * Drops all cached pages after writing the dirty ones. If a flush throws, clear is not reached
     * and the cache is kept whole.
     */
    public void invalidate()
        throws IOException
    {
        synchronized (m_cache)
        {
            flush();
            m_cache.clear();
        }
    }


    /**
     * Holds the cache monitor so no page can be added or evicted during the walk. Each Page.flush
     * takes that page's lock, so it waits for any copy in progress, and the walk stops at the
     * first failing page.
     */
    public void flush()
        throws IOException
    {
        synchronized (m_cache)
        {
            for(Page page : m_cache.values())
            {
                page.flush();
            }
        }
    }


	/**
	 * Pushes dirty pages into the volumes first, then asks each volume, last to first, to sync.
	 */
	public void sync() throws IOException
    {
        flush();

        for (int i = m_volumeFiles.length - 1; i >= 0; i -= 1)
        {
            getVolume(i).sync();
        }
	}


	public long getLength()
    {
        return m_fileSize;
	}


	/**
	 * Volume 0's data size is the nominal volume size. mapToVolumeFile divides by it and
	 * addVolumes sizes new volumes by it.
	 */
	public long getVolumeSize()
	{
		return getVolume(0).getDataSize();
	}
	

	/**
	 * An unchanged length returns without touching the cache. Otherwise the whole cache is
	 * invalidated first, so no cached page refers to a volume that is about to be resized or
	 * deleted.
	 */
	public void setLength(long length)
        throws IOException
    {
        if (length == getLength())
        {
            return;
        }

        invalidate();

        if (length < getLength())
        {
            shrinkFile(length);
        }
        else
        {
            growFile(length);
        }
    }


    /**
     * Tops the last volume up to the volume size, then adds whole volumes past it. A length that
     * still fits inside the last volume's range returns with m_fileSize unchanged.
     */
    private void growFile(long newLength)
        throws IOException
    {
        // Only the last volume may grow, so the chain must end in a volume flagged as last.
        int currentNumVolumes = m_volumeFiles.length;

        ConcurrentVolumeFile currentLastFile = getVolume(currentNumVolumes - 1);

        if (!currentLastFile.isLastFile())
        {
            throw new IOException("Last volume file was not designated");
        }

        if (currentLastFile.getGlobalEndPointer() < newLength)
        {
            // We're adding volumes
            String fileId = getFileId();
            String extension = getExtension();

            addVolumes(newLength, fileId, extension, currentLastFile);
        }
    }


    /**
     * Grows the chain to newLength. The old last volume is topped up, new volumes are appended,
     * and every old volume's header is rewritten with a fresh chain id.
     */
    private void addVolumes(long newLength,
                            String fileId,
                            String extension,
                            ConcurrentVolumeFile currentLastVolume)
        throws IOException
    {
        int currentNumVolumes = m_volumeFiles.length;

        long oldSize = getLength();

        // New volumes all take volume 0's data size, and the final one takes the remainder.
        // Example: volume size 1000, adding 2500 gives three new volumes of 1000, 1000 and 500.
        long lengthToAdd = newLength - oldSize;

        // The current last volume is first topped up to volume 0's size, since addresses map to
        // volumes by that size. Example: a last volume of 500 with volume size 1000 and 2500 to
        // add grows by 500, leaving 2000 for two new volumes.
        long volumeSize = getVolumeSize();

        if (currentLastVolume.getDataSize() < volumeSize)
        {
            long sizeToAdd = Math.min(volumeSize - currentLastVolume.getDataSize(), lengthToAdd);
            currentLastVolume.setVolumeSize(currentLastVolume.getDataSize() + sizeToAdd);
            lengthToAdd -= sizeToAdd;
        }

        // The former last volume loses its last-file flag on disk before any new volume is
        // created.
        currentLastVolume.setLastFile(false);
        currentLastVolume.writeHeader();

        long startOffset = currentLastVolume.getGlobalEndPointer();
        // A fresh timestamp becomes the chain id for both the new and the existing volumes.
        long chainID = System.currentTimeMillis();

        int newNumVolumes = currentNumVolumes;

        // Counts the new volumes by ceiling division through repeated subtraction. With 2000 left
        // to add and volume size 1000, two volumes are added. If the top-up used up all of
        // lengthToAdd, none are added and setLastVolume flags the topped-up volume again.
        long lengthAdded = lengthToAdd;

        while(lengthAdded > 0)
        {
            newNumVolumes += 1;
            lengthAdded -= volumeSize;
        }

        lengthAdded = 0;

        ConcurrentVolumeFile volumeFile = currentLastVolume;
        ConcurrentVolumeFile[] newVolumeFiles =
            new ConcurrentVolumeFile[newNumVolumes];

        System.arraycopy(m_volumeFiles, 0,
                         newVolumeFiles, 0, currentNumVolumes);

        // Every new volume takes the full volume size except the final one, which takes what is
        // left. With 2000 to add, the second new volume gets 2000 - 1000 = 1000.
        for (int index = currentNumVolumes; index < newNumVolumes; index += 1)
        {
            long size = volumeSize;

            if (index == newNumVolumes - 1)
            {
                size = lengthToAdd - lengthAdded;
            }

            volumeFile =
                new ConcurrentVolumeFile(makeFile(fileId, extension, index + 1),
                                startOffset, size, index == newNumVolumes - 1,
                                chainID);

            newVolumeFiles[index] = volumeFile;
            startOffset += volumeFile.getDataSize();
            lengthAdded += volumeFile.getDataSize();
        }

        // The new array and length are installed before the headers are updated. The logical
        // length becomes the end offset of the final new volume.
        m_volumeFiles = newVolumeFiles;
        m_fileSize = startOffset;

        setLastVolume();

        // Update the files so that they know they are part of the chain.
        for (int index = 0; index < currentNumVolumes; index += 1)
        {
            volumeFile = getVolume(index);

            volumeFile.setChainId(chainID);
            volumeFile.writeHeader();
        }
    }


    /**
     * Flags the final volume in the array as last and writes its header.
     */
    private void setLastVolume() throws IOException
    {
        ConcurrentVolumeFile volumeFile = getVolume(m_volumeFiles.length - 1);

        volumeFile.setLastFile(true);
        volumeFile.writeHeader();
    }


    /**
     * @return directory name; if null, then the current directory
     */
    public String getDirectory()
    {
		// m_directory is "." when it was built from a null dir, so this returns "." in that case.
		return  m_directory.getPath();
	}


	/**
	 * @return file name without a directory and without any suffixes
	 */
	public String getFileId()
    {
        // Derived from volume 0's file name, so it matches the names that makeFileName produced.
        String pathName = getVolume(0).getName();

		return getFileId(pathName);
	}


    /**
     * Returns the text after the last "." without the dot, so "data_002.idx" gives "idx".
     * makeFileName adds the dot back when addVolumes builds new names.
     */
    public String getExtension()
    {
        String pathName = getVolume(0).getName();

        int lastDot = pathName.lastIndexOf(EXTENSION_DELIMITER);

        return pathName.substring(lastDot + 1, pathName.length());
    }


    /**
     * Works from the last volume backwards, deleting whole volumes that lie entirely in the
     * removed range and trimming the first one that does not. The new last volume is then flagged
     * on disk and the length is taken from its end pointer. A length that would remove every
     * volume is refused before anything is deleted.
     */
    private void shrinkFile(long newLength)
        throws IOException
    {
        if (newLength <= 0)
        {
            throw new IOException("Cannot shrink to " + newLength + " bytes: the first volume must stay");
        }

        // Example with volumes of 1000, 1000 and 500 shrinking from 2500 to 1200: 1300 must go.
        // The 500-byte volume is deleted, leaving 800. The middle volume is larger than 800, so it
        // is trimmed to 200 and the new length is 1200.
        long sizeLeftToShrink = getLength() - newLength;

        for (int index = m_volumeFiles.length - 1;
                index >= 0 && sizeLeftToShrink > 0;
                index -= 1)
        {
            ConcurrentVolumeFile volumeFile = getVolume(index);

            // A volume whose size exactly equals the remaining amount is deleted whole rather than
            // trimmed to zero.
            if (sizeLeftToShrink < volumeFile.getDataSize())
            {
                shrinkVolumeBy(sizeLeftToShrink, volumeFile);

                sizeLeftToShrink = 0;
            }
            else
            {
                sizeLeftToShrink -= volumeFile.getDataSize();

                deleteVolume(index);
            }
        }

        ConcurrentVolumeFile newLastVolume =
            getVolume(m_volumeFiles.length - 1);

        newLastVolume.setLastFile(true);
        newLastVolume.writeHeader();

        m_fileSize = newLastVolume.getGlobalEndPointer();
    }


    /**
     * Trims one volume and flags it as last on disk. shrinkFile then flags the final volume in the
     * array again.
     */
    private void shrinkVolumeBy(long sizeToShrinkBy,
                                ConcurrentVolumeFile volumeFile)
        throws IOException
    {
        volumeFile.setVolumeSize(volumeFile.getDataSize() - sizeToShrinkBy);

        volumeFile.setLastFile(true);
        volumeFile.writeHeader();
    }


	public void readFully(long address, byte[] b, int off, int len)
		throws IOException
	{
	    // Every request is counted, including those that are later split or skip the cache.
	    m_statistics.readRequest(len);
	    
	    // Requests larger than the threshold skip the cache. Cached pages in the range are flushed
	    // and dropped first, so the direct read sees pending writes and no stale copy remains. The
	    // request is split at volume ends, since each volume holds only its own range.
	    if (len > THRESHOLD_READ_SKIP)  // read large chunks directly
	    {
            invalidate(address, len);

            m_statistics.readSkip(len);

            while (len > 0)
            {
                ConcurrentVolumeFile volume = mapToVolumeFile(address);
                // Copies only up to the end of the current volume. With a volume ending at 1000,
                // address 900 and len 5000, the first part is 100 bytes and the loop continues in
                // the next volume.
                int part = (int)Math.min(len, volume.getGlobalEndPointer() - address);
                volume.read(address, b, off, part);

                address += part;
                off += part;
                len -= part;
            }
	    }
	    else
	    {
    		// A request within the threshold touches one page or a run of adjacent pages, found by
    		// dividing its first and last byte addresses by PAGE_SIZE.
    		long firstPageIndex = Page.getIndex(address);
    		long lastPageIndex = Page.getIndex(address + len - 1);
    
            if (firstPageIndex == lastPageIndex)
            {
                // getLockedPage returns the page locked, and readAndUnlock releases that lock
                // after copying.
                Page page = getLockedPage(address);
                page.readAndUnlock(address, b, off, len);
            }
            else
            {
                m_statistics.pageReadSplit(len);
                
                // Each page is locked and unlocked in turn, so a split read is not atomic across
                // pages.
                for (long i = firstPageIndex; i <= lastPageIndex; i += 1)
                {
                    Page page = getLockedPage(address);
                    // Bytes from address to the end of its page, capped by what remains. With
                    // PAGE_SIZE 4096, address 4000 and len 200, the parts are 96 and then 104.
                    int partial = Math.min(
                        (int)(((address / PAGE_SIZE) + 1) * PAGE_SIZE - address), len);
                    page.readAndUnlock(address, b, off, partial);

                    address += partial;
                    off += partial;
                    len -= partial;
                }
            }
	    }
	}


	public void write(long address, byte[] b, int off, int len)
		throws IOException
	{
        // Every write request is counted before the path is chosen.
        m_statistics.writeRequest(len);
	    
	    // Large writes go straight to the volumes, split at volume ends. The overlapping cached
	    // pages are flushed and evicted before the write so a later flush of an old page cannot
	    // overwrite the new data.
	    if (len > THRESHOLD_WRITE_SKIP) // write large chunks directly
	    {
            invalidate(address, len);

            m_statistics.writeSkip(len);

            while (len > 0)
            {
                ConcurrentVolumeFile volume = mapToVolumeFile(address);
                // Same volume-boundary split as the direct read path.
                int part = (int)Math.min(len, volume.getGlobalEndPointer() - address);
                volume.write(address, b, off, part);

                address += part;
                off += part;
                len -= part;
            }
	    }
	    else
	    {
    		// Writes within the threshold copy into cached pages and mark them dirty. The data
    		// reaches the volumes later, through flush or eviction.
    		long firstPage = Page.getIndex(address);
    		long lastPage = Page.getIndex(address + len - 1);

            if (firstPage == lastPage)
            {
                Page page = getLockedPage(address);
                page.writeAndUnlock(address, b, off, len);
            }
            else
            {
                m_statistics.pageWriteSplit(len);
                
                for (long i = firstPage; i <= lastPage; i += 1)
                {
                    Page page = getLockedPage(address);
                    // Bytes to the end of the current page. For example, address 8000 and len 300
                    // with PAGE_SIZE 4096 write 192 bytes, then 108.
                    int partial = Math.min(
                        (int)(((address / PAGE_SIZE) + 1) * PAGE_SIZE - address),len);
                    page.writeAndUnlock(address, b, off, partial);

                    address += partial;
                    off += partial;
                    len -= partial;
                }
            }
	    }
	}


    /**
     * Flushes and removes only the pages overlapping [address, address + len). With PAGE_SIZE
     * 4096, address 4000 and len 5000, pages 0 through 2 are checked.
     */
    private void invalidate(long address, int len)
        throws IOException
    {
        synchronized (m_cache)
        {
            long firstPage = Page.getIndex(address);
            long lastPage = Page.getIndex(address + len - 1);
            
            for (long i = firstPage; i <= lastPage; i += 1)
            {
                Page page = m_cache.get(i);
                if (page != null)
                {
                    page.flush();
                    m_cache.remove(i);
                }
            }
        }
    }

    
    /**
     * Reads b.length bytes starting at address.
     */
    public void readFully(long address, byte[] b)
        throws IOException
    {
        readFully(address, b, 0, b.length);
    }


    /**
     * Reads a single byte through the same path as a bulk read.
     */
    public byte readByte(long address)
        throws IOException
    {
        byte[] data = new byte[1];
    
        readFully(address, data);
    
        return data[0];
    }
    

	public boolean readBoolean(long address)
		throws IOException
	{
		return (readByte(address) != FALSE);
	}


    /**
     * The typed readers fetch the value's bytes through readFully, so a value that crosses a page
     * or volume boundary is put together from both sides. BigEndian then decodes the bytes most
     * significant first.
     */
    public short readShort(long address)
        throws IOException
    {
        byte[] data = new byte[2];
    
        readFully(address, data);
    
        return BigEndian.readShort(data, 0);
    }

    
    public int readInt(long address)
        throws IOException
    {
        byte[] data = new byte[4];
    
        readFully(address, data);
    
        return BigEndian.readInt(data, 0);
    }

    
    public long readLong(long address)
        throws IOException
    {
        byte[] data = new byte[8];
    
        readFully(address, data);
    
        return BigEndian.readLong(data, 0);
    }

    
    public float readFloat(long address)
        throws IOException
    {
        byte[] data = new byte[4];
    
        readFully(address, data);
    
        return BigEndian.readFloat(data, 0);
    }

    
    public double readDouble(long address)
        throws IOException
    {
        byte[] data = new byte[8];
    
        readFully(address, data);
    
        return BigEndian.readDouble(data, 0);
    }

    
    public void write(long address, byte[] b)
        throws IOException
    {
        write(address, b, 0, b.length);
    }


    public void writeBoolean(long address, boolean v)
        throws IOException
    {
        // Stores TRUE or FALSE as a single byte.
        writeByte(address, v ? TRUE : FALSE);
    }


	/**
	 * Only the low 8 bits of b are kept by the cast.
	 */
	public void writeByte(long address, int b)
		throws IOException
	{
		byte[] data = new byte[1];
		data[0] = (byte)b;
		write(address, data);				
	}


    /**
     * The typed writers encode the value big-endian into a new array and send it through write, so
     * the bytes match what the typed readers decode.
     */
    public void writeShort(long address, int v)
        throws IOException
    {
        byte[] data = new byte[2];
    
        BigEndian.writeShort(data, 0, (short)v);
    
        write(address, data);
    }

    
    public void writeInt(long address, int v)
        throws IOException
    {
        byte[] data = new byte[4];
    
        BigEndian.writeInt(data, 0, v);
    
        write(address, data);
    }

    
    public void writeLong(long address, long v)
        throws IOException
    {
        byte[] data = new byte[8];
    
        BigEndian.writeLong(data, 0, v);
    
        write(address, data);
    }

    
    public void writeFloat(long address, float v)
        throws IOException
    {
        byte[] data = new byte[4];
    
        BigEndian.writeFloat(data, 0, v);
    
        write(address, data);
    }

    
    public void writeDouble(long address, double v)
        throws IOException
    {
        byte[] data = new byte[8];
    
        BigEndian.writeDouble(data, 0, v);
    
        write(address, data);
    }


    /**
     * Determine which volume file has the passed offset.
     * 
     * @param address byte offset within this multi volume file
     * 
     * @return the volume file that includes this offset
     */
    private ConcurrentVolumeFile mapToVolumeFile(long address)
    {
        // Assumes every volume but the last has volume 0's size. With volume size 1000, address
        // 2500 gives index 2.
        ConcurrentVolumeFile volume = getVolume(0);

        int index = (int)(address / volume.getDataSize());

        volume = getVolume(index);

        // contains guards against an address that the division maps to the wrong volume, for
        // example after the sizes diverged.
        if (!volume.contains(address))
        {
            throw new IllegalStateException("Position " + address +
                                            " is not within the volume.");
        }

        return volume;
    }


	/**
	 * Names are returned in chain order.
	 */
	public String[] getVolumeFileNames()
	{
		String[] names = new String[m_volumeFiles.length];

		for(int i = 0; i < m_volumeFiles.length; i += 1)
		{
            names[i] = m_volumeFiles[i].getName();
		}

		return names;
	}
	

    /**
     * Checks four rules: volume 0 starts at address 0, every volume carries volume 0's chain id,
     * each volume starts at the previous one's end, and the last volume is flagged. The first rule
     * that fails throws an IOException naming the volume.
     */
    private void verifyVolumes()
        throws IOException
    {
        ConcurrentVolumeFile volume = getVolume(0);

        if (volume.getGlobalStartPointer() != 0)
        {
            throw new IOException("First Volume (" + volume.getName() +
                ") does not start at beginning of file");
        }

        // The chain id of volume 0 becomes this object's creation time.
        m_creationTimeMs = volume.getChainId();

        for (int i = 1; i < m_volumeFiles.length; i += 1)
        {
            volume = getVolume(i);

            if (volume.getChainId() != m_creationTimeMs)
            {
                throw new IOException("Volume file (" + volume.getName() +
                    ") is not part of the same MultiMappedFile");
            }

            if (volume.getGlobalStartPointer() != getVolume(i - 1).getGlobalEndPointer())
            {
                throw new IOException("Volume " + i + " (" + volume.getName() +
                    ") does not start at end of previous volume (" +
                    getVolume(i).getGlobalStartPointer() + ", " +
                    getVolume(i - 1).getGlobalEndPointer() + ")");
            }
        }

        if (!getVolume(m_volumeFiles.length - 1).isLastFile())
        {
            throw new IOException("Last volume not properly designated");
        }
    }
    

    private ConcurrentVolumeFile getVolume(int i)
    {
        return m_volumeFiles[i];
    }


    /**
     * Removes the volume from the array, closes it and deletes its file.
     */
    private void deleteVolume(int i)
        throws IOException
    {
        ConcurrentVolumeFile volume = getVolume(i);

        ConcurrentVolumeFile[] newVolumeFiles =
            new ConcurrentVolumeFile[m_volumeFiles.length - 1];

        System.arraycopy(m_volumeFiles, 0, newVolumeFiles, 0, i);

        if (i < m_volumeFiles.length - 1)
        {
            System.arraycopy(m_volumeFiles, i + 1,
                             newVolumeFiles, i - 1,
                             m_volumeFiles.length - i - 1);
        }

        m_volumeFiles = newVolumeFiles;

        // Cached pages are flushed before the volume is closed.
        flush();
        volume.close();

        File file = new File(m_directory, volume.getName());

        // If the file cannot be deleted now, it is scheduled for deletion when the JVM exits.
        if (!file.delete())
        {
            file.deleteOnExit();
        }
    }
    
    

    /**
     * Returns the grouped counters that Statistics.get builds.
     */
    public Map<String, Map<String, String>> getStatistics()
    {
        return m_statistics.get();
    }


    /**
     * Formats as directory, ":", file id, "." and extension, for example ".:data.idx".
     */
    public String toString()
    {
        return getDirectory() + ':' + getFileId() + '.' + getExtension();
    }


    /**
     * Loads the page through the cache, which may evict another page, then writes its buffer to a
     * file and releases the lock.
     */
    public void dumpPage(long address)
        throws IOException
    {
        Page page = getLockedPage(address);
        page.dumpAndUnlock(m_directory);
    }


    /**
     * Get the cached page holding the address, loading it on a cache miss.
     * The returned page is locked.
     */
    private Page getLockedPage(long address)
        throws IOException
    {
        Page page;

        synchronized (m_cache)
        {
            // The lookup, the creation of a missing page and the acquisition of its lock all
            // happen under the cache monitor, so two threads cannot create two Page objects for
            // one index.
            long index = Page.getIndex(address);
            page = m_cache.get(index);
            m_statistics.cacheRequest();

            if (page == null)
            {
                // A new page is bound to the volume that holds the requested address.
                ConcurrentVolumeFile volume = mapToVolumeFile(address);
                page = new Page(volume, index);
                // The page enters the cache before it is loaded. Other threads that find it block
                // on its lock until the loader finishes.
                m_cache.put(index, page);
                m_statistics.cacheMiss();
                m_statistics.cacheSize(m_cache.size());
            }

            // The lock is taken while the monitor is held, so if another thread holds this page's
            // lock, this thread waits with the monitor held.
            page.lock();
        }

        // load outside the cache lock; the page lock keeps others out. A page whose load failed
        // is unlocked and stays unloaded, so the next thread to lock it loads it again.
        if (!page.m_isLoaded)
        {
            try
            {
                page.loadWhileLocked();
            }
            catch (IOException e)
            {
                page.unlock();
                throw e;
            }
        }

        return page;
    }


    /**
     * One PAGE_SIZE buffer mirroring global addresses index * PAGE_SIZE up to the next page
     * boundary in a single volume. m_isDirty and m_isLoaded are read and changed only with m_lock
     * held, and that lock also makes them visible between threads.
     */
    static class Page
    {
        private final ReentrantLock m_lock = new ReentrantLock();

        private final ByteBuffer m_buffer;

        private final ConcurrentVolumeFile m_volume;

        private final long m_index;

        /**
         * Set by writeAndUnlock and cleared by a successful flush.
         */
        private boolean m_isDirty;

        /**
         * False until loadWhileLocked finishes. getLockedPage tests it after locking to decide
         * whether to load.
         */
        private boolean m_isLoaded;
        

        Page(ConcurrentVolumeFile volume, long index)
        {
            m_volume = volume;
            m_index = index;
            m_isDirty = false;

            // A new buffer is zero-filled, so bytes beyond the volume's used data read as zeros.
            byte[] data = new byte[ConcurrentMultiMappedFile.PAGE_SIZE];
            m_buffer = ByteBuffer.wrap(data);
        }
        
        
        void lock()
        {
            m_lock.lock();
        }
       
        
        private void unlock()
        {
            m_lock.unlock();
        }


        /**
         * Caller must hold the page lock; getLockedPage calls this until a load succeeds.
         */
        final void loadWhileLocked()
            throws IOException
        {
            // Bytes of used data from this page's start to the end of the volume's used region,
            // capped at PAGE_SIZE. For a volume starting at 0 with 5000 bytes used, page 1 starts
            // at 4096 and gets 904 bytes. A result of zero or less reads nothing but still marks
            // the page loaded.
            int available = Math.min((int)(m_volume.getUsedDataLength() -
                (m_index * ConcurrentMultiMappedFile.PAGE_SIZE - m_volume.getGlobalStartPointer())),
                ConcurrentMultiMappedFile.PAGE_SIZE);
            if (available > 0)
            {
                m_volume.read(m_index * ConcurrentMultiMappedFile.PAGE_SIZE,
                              m_buffer.array(), 0, available);
            }
            m_isLoaded = true;
        }


        /**
         * Global page index. With PAGE_SIZE 4096, address 10000 is in page 2.
         */
        static long getIndex(long address)
        {
            return address / ConcurrentMultiMappedFile.PAGE_SIZE;
        }


        /**
         * Position inside this page's buffer. Address 10000 in page 2 gives 10000 - 8192 = 1808.
         */
        private int getOffset(long address)
        {
            return (int)(address - (m_index * ConcurrentMultiMappedFile.PAGE_SIZE));
        }


        /**
         * The caller must already hold the lock from getLockedPage. It is released in finally,
         * even if the copy throws.
         */
        void readAndUnlock(long address, byte[] data, int offset, int length)
        {
            try
            {
                System.arraycopy(m_buffer.array(), getOffset(address),
                                 data, offset, length);
            }
            finally
            {
                unlock();
            }
        }


        /**
         * Marks the page dirty only after the copy succeeds, and always releases the caller's
         * lock.
         */
        void writeAndUnlock(long address, byte[] data, int offset, int length)
        {
            try
            {
                System.arraycopy(data, offset,
                                 m_buffer.array(), getOffset(address),
                                 length);
                m_isDirty = true;
            }
            finally
            {
                unlock();
            }
        }


        /**
         * Takes the page lock so the write-back cannot interleave with a copy. It writes the whole
         * buffer at the page's global address, however few bytes changed.
         */
        void flush()
            throws IOException
        {
            lock();
            try
            {
                if (m_isDirty)
                {
                    m_volume.write(m_index * ConcurrentMultiMappedFile.PAGE_SIZE, m_buffer.array());
                    m_isDirty = false;
                }
            }
            finally
            {
                unlock();
            }
        }

        
        /**
         * Dump the contents of the Page into the supplied directory.
         * 
         * @param directory the directory to dump the Page contents into.
         * 
         * @throws IOException
         */
        public void dumpAndUnlock(File directory) throws IOException
        {
            // Writes the whole page buffer to "page_<index>.bin" and unlocks in finally even if
            // the file cannot be opened or the write fails.
            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(new File(directory, "page_" + m_index + ".bin"));
                out.write(m_buffer.array());
            }
            finally
            {
                unlock();
                if (out != null)
                {
                    out.close();
                }
            }
        }
    }


    static class Statistics
    {
        private final static String STAT_CACHE_MAX_SIZE = "Cache Max Size";
        private final static String STAT_CACHE_REQUESTS = "Cache Requests";
        private final static String STAT_CACHE_MISSES = "Cache Misses";
        private final static String STAT_CACHE_HITS = "Cache Hits";
        private final static String STAT_READ_SPLITS = "Read Splits";
        private final static String STAT_WRITE_SPLITS = "Write Splits";
        /**
         * The skip labels end in a space because get appends the threshold, giving keys such as
         * "Read Skips 4096".
         */
        private final static String STAT_READ_SKIPS = "Read Skips ";
        private final static String STAT_WRITE_SKIPS = "Write Skips ";
        private final static String STAT_READS = "Reads";
        private final static String STAT_WRITES = "Writes";
        private final static String STAT_AVG_READ_SIZE = "Avg Read Size";
        private final static String STAT_AVG_WRITE_SIZE = "Avg Write Size";
        private final static String STAT_AVG_READ_SPLIT_SIZE = "Avg Read Split Size";
        private final static String STAT_AVG_READ_SKIP_SIZE = "Avg Read Skip Size";
        private final static String STAT_AVG_WRITE_SPLIT_SIZE = "Avg Write Split Size";
        private final static String STAT_AVG_WRITE_SKIP_SIZE = "Avg Write Skip Size";
        private long m_cacheMaxSize;
        private long m_cacheRequests;
        private long m_cacheMisses;
        private long m_readSkips;
        private long m_writeSkips;
        private long m_pageWriteSplits;
        private long m_pageReadSplits;
        private long m_writeRequests;
        private long m_readRequests;
        private long m_readSize;
        private long m_writeSize;
        private long m_writeSkipSize;
        private long m_readSkipSize;
        private long m_pageReadSplitSize;
        private long m_pageWriteSplitSize;


        synchronized void pageWriteSplit(int len)
        {   
            m_pageWriteSplits += 1;
            m_pageWriteSplitSize += len;
        }
        

        synchronized void writeRequest(int len)
        {
            m_writeRequests += 1;
            m_writeSize += len;
        }


        synchronized void readRequest(int len)
        {
            m_readRequests += 1;
            m_readSize += len;
        }


        synchronized void pageReadSplit(int len)
        {
            m_pageReadSplits += 1;
            m_pageReadSplitSize += len;
        }


        synchronized void readSkip(int len)
        {
            m_readSkips += 1;
            m_readSkipSize += len;
        }


        synchronized void writeSkip(int len)
        {
            m_writeSkips += 1;
            m_writeSkipSize += len;
        }
        
        
        synchronized void cacheRequest()
        {
            m_cacheRequests += 1;
        }


        synchronized void cacheMiss()
        {
            m_cacheMisses += 1;
        }


        synchronized void cacheSize(int size)
        {
            m_cacheMaxSize = Math.max(size, m_cacheMaxSize);
        }


        /**
         * Integer division, so 10000 bytes over 3 requests shows as 3333. A zero count gives "N/A"
         * instead of dividing.
         */
        private static String makeAverage(long size, long count)
        {
            if (count == 0)
            {   
                return "N/A";
            }
            else
            {
                return StatisticsHelper.NO_DECIMALS.format(size / count);
            }
        }


        /**
         * Builds a snapshot under the Statistics lock as three ordered groups: cache, reads and
         * writes.
         */
        synchronized Map<String, Map<String, String>> get()
        {
            Map<String, String> cacheStats = new LinkedHashMap<String, String>();
            cacheStats.put(STAT_CACHE_MAX_SIZE, StatisticsHelper.NO_DECIMALS.format(m_cacheMaxSize));
            cacheStats.put(STAT_CACHE_REQUESTS, StatisticsHelper.NO_DECIMALS.format(m_cacheRequests));
            cacheStats.put(STAT_CACHE_MISSES, StatisticsHelper.getIsOf(m_cacheMisses, m_cacheRequests));
            cacheStats.put(STAT_CACHE_HITS, StatisticsHelper.getIsOf(m_cacheRequests - m_cacheMisses, m_cacheRequests));
            
            Map<String, String> readStats = new LinkedHashMap<String, String>();
            readStats.put(STAT_READS, StatisticsHelper.NO_DECIMALS.format(m_readRequests));
            readStats.put(STAT_AVG_READ_SIZE, makeAverage(m_readSize, m_readRequests));
            readStats.put(STAT_READ_SPLITS, StatisticsHelper.getIsOf(m_pageReadSplits, m_readRequests));
            readStats.put(STAT_AVG_READ_SPLIT_SIZE, makeAverage(m_pageReadSplitSize, m_pageReadSplits));
            readStats.put(STAT_READ_SKIPS + THRESHOLD_READ_SKIP, StatisticsHelper.getIsOf(m_readSkips, m_readRequests));
            readStats.put(STAT_AVG_READ_SKIP_SIZE, makeAverage(m_readSkipSize, m_readSkips));
            
            Map<String, String> writeStats = new LinkedHashMap<String, String>();
            writeStats.put(STAT_WRITES, StatisticsHelper.NO_DECIMALS.format(m_writeRequests));
            writeStats.put(STAT_AVG_WRITE_SIZE, makeAverage(m_writeSize, m_writeRequests));
            writeStats.put(STAT_WRITE_SPLITS, StatisticsHelper.getIsOf(m_pageWriteSplits, m_writeRequests));
            writeStats.put(STAT_AVG_WRITE_SPLIT_SIZE, makeAverage(m_pageWriteSplitSize, m_pageWriteSplits));
            writeStats.put(STAT_WRITE_SKIPS + THRESHOLD_WRITE_SKIP, StatisticsHelper.getIsOf(m_writeSkips, m_writeRequests));
            writeStats.put(STAT_AVG_WRITE_SKIP_SIZE, makeAverage(m_writeSkipSize, m_writeSkips));
            
            Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
            result.put("Multi-Mapped File Cache", cacheStats);
            result.put("Multi-Mapped File Reads", readStats);
            result.put("Multi-Mapped File Writes", writeStats);
            
            return result;
        }
    }


    public MultiMappedFile getMMFile()
    {
        throw new UnsupportedOperationException();
    }


    public void allocateSpace(long length)
        throws IOException
    {
        throw new UnsupportedOperationException();
    }


	/**
	 * The range must be non-empty and lie within the current length. The file is not grown here;
	 * the range is only overwritten with zeros and flushed to the volumes.
	 */
	public void allocateSpaceFrom(long from, long length)
		throws IOException
	{
		if (length <= 0)
		{
			throw new IOException("Allocation size too small: " + length);
		}

		if (from + length > getLength())
		{
			throw new IOException("Cannot allocate from beyond end of file: " +
            from + " + " + length + " > " + getLength());
		}

		writeZeros(from, length);

		flush();

		// Sync explicitly when running under GCJ.
		if (PlatformHelper.isGcj())
		{
			sync();
		}
	}


    /**
     * Writes whole ZERO_BUFFER copies, then the remainder. For 300000 bytes that is two writes of
     * 131072 and one of 37856.
     */
    private void writeZeros(long address, long length)
        throws IOException
    {
        if (address + length > getLength())
        {
            throw new IOException("There is not enough space on the disk.");
        }

        int runs = (int)(length / ZERO_BUFFER.length);
        int leftover = (int)(length % ZERO_BUFFER.length);

        for (int i = 0; i < runs; i += 1)
        {
            write(address, ZERO_BUFFER);
            address += ZERO_BUFFER.length;
        }

        write(address, ZERO_BUFFER, 0, leftover);
    }


    public long getPointer()
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Return total allocated space in the file.
     */
    public long getAllocatedSpace()
        throws IOException
    {
        long endData = 0;

        // get used data size of all volumes
        for (ConcurrentVolumeFile vf : m_volumeFiles)
        {
            endData += vf.getUsedDataLength();
        }

        return endData;
    }


    public void setLength(long length, long volumeSize)
        throws IOException
    {
        // the volume size is ignored
        setLength(length);
    }


	/**
	 * Reads the full length or throws, so the return value is always len.
	 */
	public int read(long address, byte[] b, int off, int len)
		throws IOException
	{
        readFully(address, b, off, len);

        return len;
	}


    /**
     * Single-byte and text reads are not implemented here and throw UnsupportedOperationException.
     */
    public int read(long address)
            throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public String readLine(long address)
        throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public int readUnsignedByte(long address)
        throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public int readUnsignedShort(long address)
        throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public char readChar(long address)
        throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public String readUTF(long address)
        throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public void write(long address, int b)
        throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public void writeChar(long address, int v)
        throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public void writeBytes(long address, String str)
        throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public void writeChars(long address, String str)
        throws IOException
    {
        throw new UnsupportedOperationException();
    }


    public void writeUTF(long address, String str)
        throws IOException
    {
        throw new UnsupportedOperationException();
    }


    /**
     * There is no separate read cache to reset; the page cache serves both reads and writes.
     */
    public void resetReadCache()
    {
        // do nothing.
    }


    /**
     * Set read and write buffer sizes (ignored for MultiMappedFile)
     *
     * @param writeBufferSize size of a single write request (ignored)
     * @param readCacheSize   size of a single read request (ignored)
     */
    public void setBufferSizes(int writeBufferSize, int readCacheSize)
        throws IOException
    {
    }


    /**
     * Cache capacity in bytes: 4096 times 1000, or 4096000, with the default properties.
     */
    public int getReadCacheSize()
    {
        return PAGE_SIZE * NUM_CACHE_PAGES;
    }


    public int getWriteBufferSize()
    {
        return PAGE_SIZE * NUM_CACHE_PAGES;
    }


    /**
     * Copies between two instances of this class at volume level, bypassing the page caches. Each
     * step copies the smallest of three amounts: the source volume's used data left, the
     * destination volume's used data left, and the bytes still requested.
     */
    public long transferFrom(ThreadedRandomAccessFile srcFile,
                             long srcPosition,
                             long destPosition,
                             long count)
        throws IOException
    {
        if (srcFile instanceof ConcurrentMultiMappedFile)
        {
            ConcurrentMultiMappedFile src = (ConcurrentMultiMappedFile) srcFile;

            // Both caches are flushed and emptied so the volumes hold all pending data and no
            // cached page is left stale by the copy.
            src.invalidate();
            invalidate();

            ConcurrentVolumeFile srcVolume;
            ConcurrentVolumeFile destVolume;
            long numBytesCopied = 0;

            while (true)
            {
                srcVolume = src.mapToVolumeFile(srcPosition + numBytesCopied);
                destVolume = mapToVolumeFile(destPosition + numBytesCopied);

                long srcLeft = srcVolume.getUsedDataLength() -
                               (srcPosition + numBytesCopied -
                                srcVolume.getGlobalStartPointer());
                
                // there is nothing to read in source file
                if (srcLeft == 0)
                {
                    return numBytesCopied;
                }

                long destLeft = destVolume.getUsedDataLength() - (destPosition + numBytesCopied - destVolume.getGlobalStartPointer());
                long bytesToCopy = Math.min(srcLeft, destLeft);
                long bytesLeft = count - numBytesCopied;

                // Both branches give the smallest of srcLeft, destLeft and bytesLeft. For example,
                // 200 left in the source volume, 500 of room in the destination and 1000 requested
                // copy 200, then move on to the next source volume.
                if (bytesLeft < srcLeft && bytesLeft < destLeft)
                {
                    bytesToCopy = bytesLeft;
                }
                else
                {
                    bytesToCopy = Math.min(bytesToCopy, bytesLeft);
                }

                destVolume.transferFrom(srcVolume, srcPosition + numBytesCopied, destPosition + numBytesCopied, bytesToCopy);
                numBytesCopied += bytesToCopy;

                if (numBytesCopied >= count)
                {
                    break;
                }
            }

            return numBytesCopied;
        }
        else
        {
            throw new IllegalArgumentException("Can only transfer files in kind, not from " + srcFile.getClass());
        }
    }
}
