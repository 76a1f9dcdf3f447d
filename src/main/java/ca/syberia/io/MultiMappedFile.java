package ca.syberia.io;

import ca.syberia.util.Bytes;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.StringHelper;
import ca.syberia.util.datetime.ElapsedTimeFormat;
import ca.syberia.util.statistics.StatisticsHelper;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * Description: MultiMappedFile is a class that provides a simple
 * RandomAccessFile like access to a virtual file that is split across a number
 * of volume files.
 * </p>
 * 
 * @see java.io.RandomAccessFile
 * 
 *      this class implements the bulk of the read and write methods and simply
 *      translates these calls to the underlying VolumeFile instances
 */
public class MultiMappedFile implements LongRandomAccessFile
{
  public static final String DEFAULT_FILE_EXTENSION = ".nmx";
  public static final int CHARS_PER_FILENUM = 3;
  public static final int DEFAULT_WRITE_BUFFER_SIZE = 16384;
  public static final int DEFAULT_READ_CACHE_SIZE = 131072;
  
  private static final String STAT_MAX_SIZE = "max size";
  private static final String STAT_COUNT = " count";
  static final String STAT_BYTES = "bytes";
  static final String STAT_TIME = " time";
  static final String STAT_RATIO = "Hit Ratio";
  static final String STAT_AVG_SIZE = "Avg Size Per ";
  static final String STAT_RATE = "I/O Rate";
  static final String MBPS = " MBps";
  static final boolean DEFAULT_DO_FILE_SYNC = true;
  protected static final String EXTENSION_DELIMITER = ".";
  protected static final String FILENUMBER_DELIMITER = "_";
  
  private static final int ZERO_BUFFER_SIZE = 1024;
  private static final byte[] ZERO_BUFFER = new byte[ ZERO_BUFFER_SIZE ];

  private final File m_directory;
  private VolumeFile[] m_volumeFiles;
  private long m_creationTime;
  private long m_currentFilePointer = -1;
  private long m_fileSize = 0L;
  private int m_currentFileIndex = 0;
  private final boolean m_doFileSync;

  // The WriteBuffer, that may have pending data.
  private WriteBuffer m_writeBuffer;

  // The cache may be non-empty, but is inactive while there is pending data in
  // the WriteBuffer.
  private ReadCache m_readCache;
  
  // Scratch buffer for reading and writing primitive values
  private final byte[] m_buf = new byte[ 8 ];

  /**
   * Creates a new MultiMappedFile with the specified name in the specified
   * directory.
   * 
   * @param directory
   *          String The directory to create the file in.
   * @param fileId
   *          String The name (or the first part of the name) to use for the file
   * @param extension
   *          String file extension
   * @param multiFileSize
   *          long The total size the file should be - it will be distributed
   *          across multiple volume files
   * @param volumeSize
   *          long The maximum size of any one volume file in the multi file
   * @param writeBufferSize
   *          int Size of write buffer
   * @param readCacheSize
   *          int Size of read cache
   * @param doFileSync
   *          boolean Force writes to device
   * @exception IOException
   *              If the file cannot be created.
   */
  public MultiMappedFile(final String directory, final String fileId, final String extension,
                         final long multiFileSize, final long volumeSize, final int writeBufferSize,
                         final int readCacheSize, final boolean doFileSync) throws IOException
  {
    m_doFileSync = doFileSync;

    m_directory = directory == null ? new File(".") : new File(directory);
    if (!m_directory.exists())
    {
      throw new FileNotFoundException("Directory for files does not exist: "
                                      + directory);
    }
    createVolumeFiles(fileId, extension, multiFileSize, volumeSize);
    verifyVolumes();

    initBuffers(writeBufferSize, readCacheSize);
  }

  /**
   * Creates a new MultiMappedFile with the specified name in the specified
   * directory, using the default extension.
   * 
   * @param directory
   *          String The directory to create the file in.
   * @param fileId
   *          String The name (or the first part of the name) to use for the file
   * @param multiFileSize
   *          long The total size the file should be - it will be distributed
   *          across multiple volume files
   * @param volumeSize
   *          long The maximum size of any one volume file in the multi file
   * @param writeBufferSize
   *          int Size of write buffer
   * @param readCacheSize
   *          int Size of read cache
   * @exception IOException
   *              If the file cannot be created.
   */
  public MultiMappedFile(final String directory, final String fileId, final long multiFileSize,
                         final long volumeSize, final int writeBufferSize,
                         final int readCacheSize) throws IOException
  {
    this(directory, fileId, DEFAULT_FILE_EXTENSION, multiFileSize,
         volumeSize, writeBufferSize, readCacheSize, DEFAULT_DO_FILE_SYNC);
  }

  /**
   * Creates a new MultiMappedFile with the specified name in the specified
   * directory.
   * 
   * @param directory
   *          String The directory to create the file in.
   * @param fileId
   *          String The name (or the first part of the name) to use for the file
   * @param multiFileSize
   *          long The total size the file should be - it will be distributed
   *          across multiple volume files
   * @param volumeSize
   *          long The maximum size of any one volume file in the multi file
   * 
   * @exception IOException
   *              If the file cannot be created.
   */
  public MultiMappedFile(final String directory, final String fileId, final long multiFileSize,
                         final long volumeSize) throws IOException
  {
    this(directory, fileId, DEFAULT_FILE_EXTENSION, multiFileSize,
         volumeSize, DEFAULT_WRITE_BUFFER_SIZE, DEFAULT_READ_CACHE_SIZE, DEFAULT_DO_FILE_SYNC);
  }

  /**
   * Creates a new MultiMappedFile with the specified name in the specified
   * directory.
   * 
   * @param directory
   *          String The directory to create the file in.
   * @param fileId
   *          String The name (or the first part of the name) to use for the file
   * @param multiFileSize
   *          long The total size the file should be - it will be distributed
   *          across multiple volume files
   * @param volumeSize
   *          long The maximum size of any one volume file in the multi file
   * @param doFileSync
   *          boolean Force writes to device
   * 
   * @exception IOException
   *              If the file cannot be created.
   */
  public MultiMappedFile(final String directory, final String fileId, final long multiFileSize,
                         final long volumeSize, final boolean doFileSync) throws IOException
  {
    this(directory, fileId, DEFAULT_FILE_EXTENSION, multiFileSize,
         volumeSize, DEFAULT_WRITE_BUFFER_SIZE, DEFAULT_READ_CACHE_SIZE, doFileSync);
  }

  public MultiMappedFile(final String directory, final String[] filenames, int writeBufferSize,
                         int readCacheSize) throws IOException
  {
    this(directory, filenames, writeBufferSize, readCacheSize, false, DEFAULT_DO_FILE_SYNC);
  }

  public MultiMappedFile(final String dir, final String[] filenames, final int writeBufferSize,
                         final int readCacheSize, final boolean readOnly,
                         final boolean doFileSync) throws IOException
  {
    m_doFileSync = doFileSync;

    m_directory = dir == null ? new File(".") : new File(dir);
    // Volumes are ordered by the number parsed from each name, not alphabetically. For example,
    // "x_010.nmx" sorts after "x_002.nmx".
    Arrays.sort(filenames, new Comparator<String>()
    {
      public int compare(final String o1, final String o2)
      {
        final int index1=MultiMappedFile.getFileIndex(o1);
        final int index2=MultiMappedFile.getFileIndex(o2);

        if (index1 < index2)
          return -1;
        if (index1 > index2)
          return 1;

        return 0;
      }
    });
    m_volumeFiles = new VolumeFile[filenames.length];

    for (int i = 0; i < filenames.length; i++)
    {
      File file;
      if (dir == null)
      {
        file = new File(filenames[i]);
      }
      else
      {
        file = new File(m_directory, filenames[i]);
      }
      m_volumeFiles[i] = new VolumeFile(file, readOnly);
    }
    // The total length is the sum of the data lengths of the given volumes. verifyVolumes then
    // checks that they are contiguous and share one chain ID.
    m_fileSize = 0;
    for (int i = 0; i < m_volumeFiles.length; i++)
    {
      m_fileSize += getVolume(i).getDatalength();
    }

    verifyVolumes();

    initBuffers(writeBufferSize, readCacheSize);
  }

  public MultiMappedFile(String directory, String[] files) throws IOException
  {
    this(directory, files, DEFAULT_WRITE_BUFFER_SIZE, DEFAULT_READ_CACHE_SIZE, false, DEFAULT_DO_FILE_SYNC);
  }

  public MultiMappedFile(String directory, String[] files, boolean readOnly)
      throws IOException
  {
    this(directory, files, DEFAULT_WRITE_BUFFER_SIZE, DEFAULT_READ_CACHE_SIZE, readOnly, DEFAULT_DO_FILE_SYNC);
  }
  
  public long getCreationTime()
  {
    return m_creationTime;
  }


  public void setBufferSizes(final int writeBufferSize, final int readCacheSize) throws IOException
  {
    // Pending writes are flushed before their buffer is replaced.
    getWriteBuffer().checkFlush();
    initBuffers(writeBufferSize, readCacheSize);
  }
  
  public int getReadCacheSize()
  {
    return m_readCache.getMaxSize();
  }
  
  public int getWriteBufferSize()
  {
    return m_writeBuffer.getMaxSize();
  }
  
  private void initBuffers(int writeBufferSize, int readCacheSize) throws IOException
  {
    // Starting at -1 makes getPointer() differ from 0 once the new, empty buffers are in place, so
    // the seek(0) below is not skipped by its early return and really positions the first volume.
    m_currentFilePointer = -1;
    m_currentFileIndex = 0;

    // If exceptions are thrown while initializing the buffers, the user can
    // fix the problem and retry.
    m_writeBuffer = new WriteBuffer(writeBufferSize, getCurrentVolume().getDatalength());
    m_readCache = new ReadCache(readCacheSize);
    // Also sets the write buffer's usable size to the room left in the volume that holds position
    // 0.
    seek(0);
  }
  
  /**
   * createVolumeFiles
   * 
   * @param fileId
   *          String
   * @param multiFileSize
   *          long
   * @param maxVolumeSize
   *          long
   * @param extension
   *          String
   * @exception IOException
   */
  private void createVolumeFiles(final String fileId, final String extension,
                                 final long multiFileSize, final long maxVolumeSize) throws IOException
  {
    final int numVolumes = calculateNumberOfVolumes(multiFileSize, maxVolumeSize);
    m_volumeFiles = new VolumeFile[numVolumes];

    long startOffset = 0;
    m_creationTime=System.currentTimeMillis();
    for (int index = 0; index < numVolumes; index++)
    {
      long size = maxVolumeSize;
      if (index == (numVolumes - 1))
      {
        // The last volume takes the remainder. For example, 2500 bytes with a volume size of 1000
        // gives three volumes of 1000, 1000 and 500.
        size = multiFileSize - (maxVolumeSize * (numVolumes - 1));
      }

      final VolumeFile vFile = new VolumeFile(getFile(fileId, extension, index + 1), startOffset,
                                        size, index == (numVolumes - 1), m_creationTime);
      m_volumeFiles[index] = vFile;
      // Each volume starts where the previous one's data ends, so global offsets run on without
      // gaps.
      startOffset += vFile.getDatalength();
    }

    m_fileSize = startOffset;
  }

  /**
   * getFile
   * 
   * @param fileId
   *          String
   * @param index
   *          int
   * @return File
   */
  private File getFile(final String fileId, final String extension, final int index)
  {
    return new File(m_directory, getFileName(fileId, extension, index));
  }

  /**
   * Gets the name for a multi volume file
   * 
   * @param fileId
   *          name of file, without the sequence
   * @param extension
   *          file extension (with or without the leading '.')
   * @param index
   *          index of the file in sequence
   * 
   * @return name of the volume
   */
  public static String getFileName(final String fileId, final String extension, final int index)
  {
    // The extension is accepted with or without its leading dot. For example, "nmx" and ".nmx"
    // both give "id_001.nmx".
    if (extension.startsWith(EXTENSION_DELIMITER))
    {
      return fileId + FILENUMBER_DELIMITER + getFileNumberString(index) + extension;
    }
    else
    {
      return fileId + FILENUMBER_DELIMITER + getFileNumberString(index)
             + EXTENSION_DELIMITER + extension;
    }
  }

  /**
   * Gets the file id for this filename. This should be what was passed as the
   * fileId for the file
   * 
   * @param filename
   * @return the file id
   */
  public static String getFileId(final String filename)
  {
    // Strips the extension, then the numeric suffix. For example, "abc_def_003.nmx" gives
    // "abc_def", because only the last "_" is used.
    final String withNumber=filename.substring(0, filename.lastIndexOf(EXTENSION_DELIMITER));
    return withNumber.substring(0, withNumber.lastIndexOf(FILENUMBER_DELIMITER));
  }

  /**
   * Gets the index for this filename. The index is used to determine the order
   * of the files in the set.
   * 
   * @param filename
   * @return the file index
   */
  public static int getFileIndex(final String filename)
  {
    // Takes the text between the last "_" and the last ".". For example, "abc_012.nmx" gives 12. A
    // name without these delimiters, or one with a non-numeric suffix, throws.
    final String withNumber = filename.substring(filename.lastIndexOf(FILENUMBER_DELIMITER)+1, filename.lastIndexOf(EXTENSION_DELIMITER));
    return Integer.parseInt(withNumber);
  }

  private static FilenameFilter getFilenameFilter(final String fileId,
                                                  final String extension)
  {
    return new MultiMappedFilenameFilter(fileId, extension);
  }

  /**
   * Makes an allocation of disk space.
   * 
   * @param length
   *          long number of bytes to allocate
   * @throws IOException
   *           If the file was opened in read only mode, or some other IO
   *           exception occurs
   */
  public void allocateSpace( final long length ) throws IOException
  {
    allocateSpaceFrom( findEndData(), length );
  }

  /**
   * Makes an allocation of disk space at the specifed position, assuming that
   * all of the space before the allocation exists and has data
   * 
   * @param from
   *          the position in the file from where the space will be allocated
   * @param length
   *          long number of bytes to allocate
   * @throws IOException
   *           if the amount is not in the proper range, or the file was opened
   *           in read only mode, or some other IO exception occurs
   */
  public void allocateSpaceFrom( final long from, final long length )
                                                                     throws IOException
  {
    // The range checks run before anything is written, so a rejected request leaves the file
    // untouched.
    if ( length <= 0 )
    {
      throw new IOException( "Allocation size too small: " + length );
    }

    if ( from + length > getLength() )
    {
      throw new IOException( "Cannot allocate from beyond end of file: "
                             + from + " + " + length + " > " + getLength() );
    }
    final long endOfData = findEndData();
    // The allocation must begin at or before the current end of data. Otherwise a gap of unwritten
    // space would be left.
    if ( from > endOfData )
    {
      throw new IOException( "The space (from: " + from + ") should be " +
                             "allocated from where there is data or the existing data ends (" +
                             endOfData + ")" );
    }

    seek( from );
    // This saves the usable size of the volume holding "from". If the zero-fill fails, that size
    // is restored.
    final long savedLastVolumeFileSize = getCurrentVolume().getUsableSize();
    try
    {
      writeZeros( length );
      flush();
      if ( m_doFileSync )
      {
        getCurrentVolume().sync();
      }
    }
    catch ( final IOException e )
    {
      // we need to undo the allocation
      getCurrentVolume().setFileLength( savedLastVolumeFileSize );
      seek( from ); // re-seek so the buffers match the restored file length
      if ( m_doFileSync )
        getCurrentVolume().sync();

      throw e;
    }
  }

  /**
   * Writes all the zeros up to the allocation amount in fixed-size chunks
   * 
   * @param length
   *          amount of space to write
   */
  private void writeZeros( final long length ) throws IOException
  {
    final long spaceOnDisk = getLength() - m_currentFilePointer;
    if ( length > spaceOnDisk )
    {
      throw new IOException( "There is not enough space on the disk ("
                             + spaceOnDisk + " available)" );
    }

    // For example, 2500 bytes are written as two full 1024-byte runs followed by a leftover of 452
    // bytes.
    int runs = (int) ( length / ZERO_BUFFER.length );
    int leftover = (int) ( length % ZERO_BUFFER.length );

    for ( int i = 0; i < runs; i++ )
    {
      write( ZERO_BUFFER );
    }
    // Called even when the leftover is 0. That is a zero-length write.
    write( ZERO_BUFFER, 0, leftover );
  }

  /**
   * Returns the number of bytes allocated for this file. <B>Note:</B> the
   * amount is really the point at which data ends in the file.
   * 
   * @return number of bytes allocated
   * @throws IOException
   */
  public long getAllocatedSpace() throws IOException
  {
    return findEndData();
  }

  /**
   * findEndData
   * 
   * @return long The real size of the data in the file
   * @exception IOException
   */
  public long findEndData() throws IOException
  {
    // The end of data is the sum of every volume's usable size, not the allocated length.
    long endData = 0;
    for (final VolumeFile vf : m_volumeFiles)
    {
      endData += vf.getUsableSize();
    }
    return endData;
  }

  /**
   * Get an array of the existing file parts with the specified fileId
   * 
   * @param directory
   *          String
   * @param fileId
   *          String
   * @return File[] or null if the directory does not exist
   */
  public static File[] getExistingFiles(String directory, String fileId, String extension)
  {
    final File file = new File(directory);
    if (!file.exists())
    {
      return null;
    }
    return file.listFiles(getFilenameFilter(fileId, extension));
  }
  VolumeFile[] getVolumeFiles() // do not make public
  {
    return m_volumeFiles;
  }
  
  public static String[] getExistingFileNames(final String directory, final String fileId,
                                              final String extension)
  {
    final File[] files = getExistingFiles(directory, fileId, extension);

    if (files == null || files.length < 1)
    {
      return null;
    }
    else
    {
      final String[] filenames = new String[files.length];
      for (int i = 0; i < files.length; i++)
      {
        filenames[i] = files[i].getName();
      }
      return filenames;
    }
  }

  public static boolean fileExists(final String directory, final String fileId,
                                   final String extension)
  {
    final String[] fileNames = getExistingFileNames(directory, fileId, extension);

    return (fileNames != null && fileNames.length > 0);
  }

  /**
   * calculateNumberOfVolumes
   * 
   * @param multiFileSize
   *          long
   * @param volumeSize
   *          long
   * @return int
   */
  public int calculateNumberOfVolumes(final long multiFileSize, final long volumeSize)
  {
    if (volumeSize >= multiFileSize)
    {
      return 1;
    }
    else
    {
      // Rounds up. For example, 2500 / 1000 gives 2, and the remainder of 500 adds a third volume.
      int numberOfVolumes = (int) (multiFileSize / volumeSize);
      if (multiFileSize % volumeSize != 0)
      {
        numberOfVolumes++;
      }
      return numberOfVolumes;
    }
  }

  /**
   * getFileNumberString
   * 
   * @param i
   *          int
   * @return String
   */
  public static String getFileNumberString(final int i)
  {
    // The index is padded with leading zeros to three characters. For example, 7 becomes "007".
    return StringHelper.padStartToLength(Integer.toString(i), CHARS_PER_FILENUM, '0');
  }

  /**
   * Deletes all the volume files that belong to this MultiMappedFile.
   * 
   * @exception IOException
   *              If deletion could not be done.
   */
  public void delete() throws IOException
  {
    close();
    for (int i = 0; i < m_volumeFiles.length; i++)
    {
      final File file = new File(m_directory, getVolume(i).getName());
      file.delete();
    }
  }

  /**
   * delete
   * 
   * @param directory
   *          String
   * @param fileId
   *          String
   */
  public static void delete(final String directory, final String fileId,
                            final String extension)
  {
    final File[] files = getExistingFiles(directory, fileId, extension);

    if (files != null && files.length >= 1)
    {
      for (int i = 0; i < files.length; i++)
      {
        if (!files[i].delete())
        {
          files[i].deleteOnExit();
        }
      }
      final File dir = new File(directory);
      // The directory itself is removed only when the file set was its last content.
      if (dir.listFiles().length == 0)
      {
        if (!dir.delete())
        {
          dir.deleteOnExit();
        }
      }
    }
  }

  /**
   * Closes the current file.
   * @exception IOException
   *              If the file could not be closed.
   */
  public void close() throws IOException
  {
    try
    {
      getWriteBuffer().checkFlush();
    }
    finally
    {
      // Volumes are closed from last to first after any pending writes are flushed, even when
      // the flush fails.
      for (int i = m_volumeFiles.length - 1; i >= 0; i--)
      {
        getVolume(i).close();
      }
    }
  }
  
  /**
   * Flushes pending writes and recreates all volume files, logging and
   * throwing a flush failure
   */
  public void reopen() throws IOException
  {
    try
    {
      getWriteBuffer().checkFlush();
    }
    catch ( final IOException e )
    {
      Log.warning( this, 514, "Could not flush write buffer", e );
      throw e;
    }
    finally
    {
      for ( int i = m_volumeFiles.length - 1; i >= 0; i-- )
      {
        m_volumeFiles[i] = getVolume( i ).recreate( getDirectory() );
      }
    }
  }

  /**
   * Pushes any buffered writes to disk. As with RandomAccessFile, it does not
   * protect from system crash generally. It does though forces data out of
   * temporary internal buffers and to the operating system
   * 
   * @throws IOException
   *           if the device is in read only mode, or some other IO exception
   *           occurs
   */
  public void flush() throws IOException
  {
    getWriteBuffer().checkFlush();
  }

  /**
   * Writes pending data to the file. This <u>is </u>protection from system
   * crash.
   * 
   * @throws IOException
   *           if the device is in read only mode, or some other IO exception
   *           occurs
   */
  public void sync() throws IOException
  {
    flush();
    for (int i = m_volumeFiles.length - 1; i >= 0; i--)
    {
      getVolume(i).sync();
    }
  }

  /**
   * getFilePointer
   * 
   * @return long
   */
  public long getPointer()
  {
    // The logical position is the base pointer plus whatever has been consumed from the read cache
    // or added to the write buffer. Neither offset has been folded into m_currentFilePointer yet.
    // For example, a base of 4096 with 10 cached bytes read gives 4106.
    return m_currentFilePointer + getWriteBuffer().getOffset() +
           getReadCache().getOffset();
  }

  /**
   * Returns the number of bytes in this file.
   * @return long
   */
  public long getLength()
  {
    return m_fileSize;
  }
  
  /**
   * returns the size of the volume files
   * @return size of the first volume file, or -1 if it cannot be determined
   */
  public long getVolumeSize()
  {
    try
    {
      return getVolume( 0 ).getLength();
    }
    catch ( final IOException e )
    {
      return -1;
    }
  }

  /**
   * Sets the length of this file. This produces undefined results when called
   * while reading or writing the file because it clears out all internal
   * buffers.
   * 
   * @param newLength
   *          long
   * @throws IOException
   *           If file not opened for write permission or if it could not be set
   */
  public void setLength(final long newLength) throws IOException
  {
    setLength(newLength, getVolume(0).getDatalength());
  }
  
  public void setLength( final long newLength, final long volumeSize ) throws IOException
  {
    getReadCache().reset();
    // The cache is reset first so its offset is folded into the base pointer. Pending writes are
    // then flushed before the volumes are resized.
    getWriteBuffer().checkFlush();
    if (newLength == getLength())
    {
      return;
    }

    if (newLength < getLength())
    {
      shrinkFile(newLength);
    }
    else
    {
      growFile(newLength, volumeSize);
      // After growing, the write buffer's room is recomputed, because the current volume may now
      // extend further.
      getWriteBuffer().setSize(checkFilePtr().getGlobalEndPointer() -
                               m_currentFilePointer);
    }
  }

  /**
   * growFile
   * 
   * @param newLength
   *          long
   * @exception IOException
   */
  private void growFile(final long newLength, final long volumeSize) throws IOException
  {
    final int currentNumVolumes = m_volumeFiles.length;
    final VolumeFile currentLastFile = getVolume(currentNumVolumes - 1);
    if (!currentLastFile.isLastFile())
    {
      throw new IOException("Last volume file was not designated");
    }
    final String fileId = getFileId();
    final String extension = getExtension();

    addVolumes(newLength, volumeSize, fileId, extension, currentLastFile);
  }

  /**
   * addVolumes
   * 
   * @param newLength
   *          long
   * @param volumeSize
   *          long
   * @param fileId
   *          String
   * @param extension
   *          String
   * @param currentLastFile
   *          VolumeFile
   * @exception IOException
   */
  private void addVolumes(final long newLength, final long volumeSize, final String fileId,
                          final String extension, final VolumeFile currentLastFile)
                                                                                   throws IOException
  {
    final int currentNumVolumes = m_volumeFiles.length;
    final long oldSize = getLength();
    long lengthToAdd = newLength - oldSize;

    // The current last volume is first topped up to volumeSize. For example, a last volume of 500
    // with a volume size of 1000 and 2500 more bytes to add grows by 500, leaving 2000 for new
    // volumes.
    if (currentLastFile.getDatalength() < volumeSize)
    {
      final long sizeToAdd = Math.min(
                                      volumeSize - currentLastFile.getDatalength(),
                                      lengthToAdd);
      currentLastFile.setLength(currentLastFile.getDatalength() + sizeToAdd);
      lengthToAdd -= sizeToAdd;
    }
    // The old last volume loses its last-file mark and its header is written, before the new
    // volumes are created.
    currentLastFile.setLastFile(false);
    currentLastFile.writeHeader();
    currentLastFile.flush();
    long startOffset = currentLastFile.getGlobalEndPointer();
    long chainID = System.currentTimeMillis();
    int newNumVolumes = currentNumVolumes;
    long lengthAdded;
    // Counts how many volumes are needed to hold the remaining length, rounding up. For example,
    // 2000 with a volume size of 1000 needs 2 new volumes.
    for (lengthAdded = lengthToAdd; lengthAdded > 0; lengthAdded -= volumeSize)
    {
      newNumVolumes++;
    }
    lengthAdded = 0;
    VolumeFile vFile = currentLastFile;
    final VolumeFile[] newVolumeFiles = new VolumeFile[newNumVolumes];
    System.arraycopy(m_volumeFiles, 0, newVolumeFiles, 0, currentNumVolumes);
    for (int index = currentNumVolumes; index < newNumVolumes; index++)
    {
      long size = volumeSize;
      if (index == (newNumVolumes - 1))
      {
        // The final new volume takes whatever length is not yet assigned, so the volumes sum
        // exactly to newLength.
        size = lengthToAdd - lengthAdded;
      }
      vFile = new VolumeFile(getFile(fileId, extension, index + 1),
                             startOffset, size, index == (newNumVolumes - 1), chainID);
      newVolumeFiles[index] = vFile;
      startOffset += vFile.getDatalength();
      lengthAdded += vFile.getDatalength();
    }
    m_volumeFiles = newVolumeFiles;
    m_fileSize = startOffset;
    setLastVolume();
    // Existing volumes are re-stamped with the new chain ID. Otherwise verifyVolumes would reject
    // the set on the next open.
    for (int index = 0; index < currentNumVolumes; index++)
    {
      vFile = getVolume(index);
      vFile.setChainID(chainID);
      vFile.writeHeader();
    }
  }

  /**
   * setLastVolume
   * 
   * @exception IOException
   */
  private void setLastVolume() throws IOException
  {
    final VolumeFile vFile = getVolume(m_volumeFiles.length - 1);
    vFile.setLastFile(true);
    vFile.writeHeader();
  }
  
  /**
   * getDirectory
   * 
   * @return String
   */
  public String getDirectory()
  {
    return m_directory.getPath();
  }

  /**
   * getFileId
   * 
   * @return String
   */
  public String getFileId()
  {
    final String pathName = getVolume(0).getName();
    return getFileId(pathName);
  }

  /**
   * getExtension
   * 
   * @return String
   */
  public String getExtension()
  {
    final String pathName = getVolume(0).getName();
    final int lastDot = pathName.lastIndexOf(EXTENSION_DELIMITER);
    return pathName.substring(lastDot + 1, pathName.length());
  }

  /**
   * shrinkFile
   * 
   * @param newLength
   *          long
   * @exception IOException
   */
  private void shrinkFile(final long newLength) throws IOException
  {
    // A length that would remove every volume is refused before anything is deleted.
    if (newLength <= 0)
    {
      throw new IOException("Cannot shrink to " + newLength + " bytes: the first volume must stay");
    }
    long sizeLeftToShrink = getLength() - newLength;
    // Shrinking works from the last volume backwards. Whole volumes are removed until the
    // remaining amount fits inside a single volume.
    for (int index = m_volumeFiles.length - 1; index >= 0 && sizeLeftToShrink > 0; index--)
    {
      VolumeFile vFile = getVolume(index);
      if (sizeLeftToShrink < vFile.getDatalength())
      {
        shrinkVolumeBy(sizeLeftToShrink, vFile);
        sizeLeftToShrink = 0;
      }
      else
      {
        sizeLeftToShrink -= vFile.getDatalength();
        deleteVolume(index);
      }
    }
    // Whichever volume now ends the set is marked as last, and the length is taken from its end.
    VolumeFile lastFile = getVolume(m_volumeFiles.length - 1);
    lastFile.setLastFile(true);
    lastFile.writeHeader();
    m_fileSize = lastFile.getGlobalEndPointer();
    // The pointer and volume index are clamped so they do not refer past the shortened file.
    if (m_currentFilePointer > m_fileSize)
    {
      m_currentFilePointer = m_fileSize;
    }
    if (m_currentFileIndex >= m_volumeFiles.length)
    {
      m_currentFileIndex = m_volumeFiles.length - 1;
    }
  }

  /**
   * shrinkVolumeBy
   * 
   * @param sizeToShrinkBy
   *          long
   * @param vFile
   *          VolumeFile
   * @exception IOException
   */
  private void shrinkVolumeBy(final long sizeToShrinkBy, final VolumeFile vFile)
                                                                                throws IOException
  {
    vFile.setLength(vFile.getDatalength() - sizeToShrinkBy);
    vFile.setLastFile(true);
    vFile.writeHeader();
  }

  /**
   * Sets the offset, measured from the beginning of this file, at which the
   * next read or write occurs.
   * 
   * @param position
   *          long
   * @throws IOException
   *           when attempting to seek outside the MultiMappedFile
   */
  public void seek(final long position) throws IOException
  {
    // Comparing against the logical pointer, not the base pointer, lets repeated seeks to the
    // current position cost nothing.
    if (position == getPointer()) return;
    
    // Pending writes must reach disk before moving. Otherwise the write buffer's offset would be
    // applied at the new position.
    getWriteBuffer().checkFlush();
    // If the target lies inside the bytes already cached, only the cache offset moves and no
    // volume is touched.
    if (getReadCache().seek(position)) return;

    int first = 0;
    int last = m_volumeFiles.length;
    VolumeFile vFile = getVolume(m_currentFileIndex);

    // Use current volume file as left or right boundary, if possible.
    if (position < vFile.getGlobalStartPointer())
    {
      last = m_currentFileIndex;
    }
    else
    {
      if (position < vFile.getGlobalEndPointer())
      {
        // 'position' is in same file as current pointer
        vFile.seek(position);
        m_currentFilePointer = position;
        // Capping the write buffer to the bytes left in this volume keeps a flush from crossing a
        // volume boundary. For example, a volume ending at 1000 with the pointer at 990 allows
        // only 10 buffered bytes before a flush.
        getWriteBuffer().setSize(vFile.getGlobalEndPointer() -
                                 m_currentFilePointer);
      
        return;
      }
      first = m_currentFileIndex;
    }

    // Binary search on the boundary
    while (first != last)
    {
      // Binary search over [first, last) on each volume's global range. Volumes are contiguous, as
      // checked by verifyVolumes, so exactly one volume holds any valid position.
      int mid = (first + last) / 2; 
      vFile = getVolume(mid);
      if (position < vFile.getGlobalStartPointer()) 
      {
        last = mid;
      }
      else if (position >= vFile.getGlobalEndPointer())
      {
        first = mid+1;
      }
      else
      {  
        // The right file was found
        vFile.seek(position);
        m_currentFilePointer = position;
        m_currentFileIndex = mid;
        getWriteBuffer().setSize(vFile.getGlobalEndPointer() -
                                 m_currentFilePointer);
        return;
      }
    }
    // Reached when the position is negative or at or past getLength(). Seeking exactly to the end
    // is therefore rejected.
    throw new IOException("Seek to invalid position: "
                          + position + " (valid 0-"
                          + getLength() + ')');
  }

  /**
   * Attempts to move the file pointer forward by n bytes. The return value is
   * the actual number of bytes skipped.
   * 
   * @param n
   *          int
   * @return int
   */
  @Override
  public int skipBytes(int n) throws IOException
  {
    getWriteBuffer().checkFlush();
    if (!getReadCache().skip(n))
    {
      final long filePtr = m_currentFilePointer;
      changeFilePtr(n);
      checkFilePtr();
      // Skipping past the end throws from checkFilePtr rather than returning a short count.
      int bytesSkipped = (int) (m_currentFilePointer - filePtr);
      if (bytesSkipped > 0)
      {
        getVolume(m_currentFileIndex).seek(m_currentFilePointer);
        return bytesSkipped;
      }
      return 0;
    }
    else
    {
      // The whole skip stayed within the cached bytes.
      return n;
    }
  }

  /**
   * Reads up to len bytes of data from this file into an array of bytes. This
   * method reads repeatedly from the file until the requested number of bytes
   * are read.
   * 
   * @param b
   *          byte[]
   * @param off
   *          int
   * @param len
   *          int
   * @throws IOException
   *           If read fails
   * @throws EOFException
   *           If end-of-file occurs before all bytes are read
   */
  public int read(byte b[], int off, int len) throws IOException
  {
    // Reads larger than a tenth of the cache bypass it and go straight to the volumes. With the
    // default 131072-byte cache, that is anything over 13107 bytes.
    if (len > getReadCache().getMaxReadSize())
    {
      getWriteBuffer().checkFlush();
      // Folds any consumed cache bytes into the base pointer before reading directly from the
      // volume.
      getReadCache().reset();
      VolumeFile volumeFile = checkFilePtr();
      volumeFile.seek(m_currentFilePointer);
      int got = 0;
      while (got < len)
      {
        // Each chunk stops at the end of the current volume. checkFilePtr then moves on to the
        // next volume once the pointer reaches that boundary.
        final int left = (int) (volumeFile.getGlobalEndPointer() - m_currentFilePointer);
        final int chunk = len - got > left ? left : len - got;
        final int address = off + got;
        try
        {
          volumeFile.readFully(b, address, chunk);
          m_currentFilePointer += chunk;
          got += chunk;
          // The next volume is looked up only when more is to be read, so a read may end at the
          // last byte of the file.
          if (got < len)
          {
            volumeFile = checkFilePtr();
          }
        }
        catch (IOException e)
        {
          e.initCause(new IOException("Trying to read from " + volumeFile +
                                      " @" + address + " " + chunk + " B"));
          throw e;
        }
      }
      // The direct read moved the volume's own position. The next flush must first seek back to
      // the logical pointer before writing.
      getWriteBuffer().setNeedSeek(true);
    }
    else
    {
      getReadCache().read(b, off, len);      
    }
    return len;
  }

  /**
   * Reads bytes from this file starting at the current file pointer.
   * 
   * @param b
   *          byte[]
   * @param off
   *          int
   * @param len
   *          int
   * @throws IOException
   *           If read fails
   * @throws EOFException
   *           If end-of-file occurs before all bytes are read
   */
  public void readFully(final byte[] b, final int off, final int len) throws IOException
  {
    final int numBytesRead = read(b, off, len);
    if (numBytesRead == -1)
    {
      throw new EOFException();
    }
  }

  /**
   * Reads the next byte of data from this data input stream.
   * 
   * @return int 1 more byte was read as an int between 0 and 255 -1 no more
   *         bytes in stream
   */
  public int read() throws IOException
  {
    return getReadCache().read();
  }

  /**
   * Reads in a string from the data input stream. Just throws an exception - we
   * dont need this.
   * 
   * @return String
   */
  public String readLine() throws IOException
  {
    throw new IOException("Not implemented");
  }

  /**
   * Reads b.length bytes from this file into the byte array.
   * 
   * @param b
   *          byte[]
   */
  public void readFully(final byte[] b) throws IOException
  {
    readFully(b, 0, b.length);
  }

  /**
   * Reads a boolean value from the input stream.
   * 
   * @return boolean
   */
  public boolean readBoolean() throws IOException
  {
    final int b = read();
    if (b == -1)
      throw new EOFException("readBoolean: Unexpected end of stream");

    return (b != 0);
  }

  /**
   * Reads the next single byte from this file.
   * 
   * @return byte
   */
  public byte readByte() throws IOException
  {
    final int b = read();
    if (b == -1)
      throw new EOFException("readByte: Unexpected end of stream");

    return (byte) b;
  }

  /**
   * Reads an int value of 1 byte from this file.
   * 
   * @return int
   */
  public int readUnsignedByte() throws IOException
  {
    final int b = read();
    if (b == -1)
      throw new EOFException("readUnsignedByte: Unexpected end of stream");

    return b & 0xFF;
  }

  /**
   * Reads a short value of 2 bytes from this file.
   * 
   * @return short
   */
  public short readShort() throws IOException
  {
    readFully(m_buf, 0, 2);
    // Big-endian, matching java.io.DataInput. The high byte is sign-extended to give the signed
    // short.
    return (short) ((m_buf[ 0 ] << 8) | (m_buf[ 1 ] & 0xFF));
  }

  /**
   * Reads a short value of 2 bytes from this file.
   * 
   * @return int
   */
  public int readUnsignedShort() throws IOException
  {
    readFully(m_buf, 0, 2);
    return ((m_buf[ 0 ] & 0xFF) << 8) | (m_buf[ 1 ] & 0xFF);
  }

  /**
   * Reads a 2 bytes character.
   * 
   * @return char
   */
  public char readChar() throws IOException
  {
    readFully(m_buf, 0, 2);
    return (char) ((m_buf[ 0 ] << 8) | (m_buf[ 1 ] & 0xFF));
  }

  /**
   * Reads an int value of 4 bytes from this file.
   * 
   * @return int
   */
  public int readInt() throws IOException
  {
    readFully(m_buf, 0, 4);
    return ((m_buf[ 0 ] & 0xFF) << 24) | ((m_buf[ 1 ] & 0xFF) << 16) |
           ((m_buf[ 2 ] & 0xFF) << 8) | (m_buf[ 3 ] & 0xFF);
  }

  /**
   * Reads a long value of 8 bytes from this file.
   * 
   * @return long
   */
  public long readLong() throws IOException
  {
    readFully(m_buf, 0, 8);
    // Big-endian. Every byte is masked before shifting so sign bits do not spread.
    return (long) (m_buf[ 0 ] & 0xFF) << 56 |
           (long) (m_buf[ 1 ] & 0xFF) << 48 |
           (long) (m_buf[ 2 ] & 0xFF) << 40 |
           (long) (m_buf[ 3 ] & 0xFF) << 32 |
           (long) (m_buf[ 4 ] & 0xFF) << 24 |
           (long) (m_buf[ 5 ] & 0xFF) << 16 |
           (long) (m_buf[ 6 ] & 0xFF) << 8 |
           (long) m_buf[ 7 ] & 0xFF;
  }

  /**
   * Reads a float from the current position of this file input stream..
   * 
   * @return float
   */
  public float readFloat() throws IOException
  {
    return Float.intBitsToFloat(readInt());
  }

  /**
   * Reads a double from the current position of this file input stream..
   * 
   * @return double
   */
  public double readDouble() throws IOException
  {
    return Double.longBitsToDouble(readLong());
  }

  /**
   * Reads in a UTF-8 encoded string preceded by a two byte length.
   * 
   * @return String
   */
  public String readUTF() throws IOException
  {
    // The length is read unsigned, so stored lengths up to 65535 come back whole.
    final int len = readUnsignedShort();
    final byte[] buf = new byte[ len ];
    readFully(buf);
    return new String(buf, "UTF-8");
  }

  /**
   * Writes the specified byte (the low eight bits of the argument b) to the
   * file output stream. Implements the write method of OutputStream.
   * 
   * @param b
   *          int
   */
  public void write(final int b) throws IOException
  {
    getWriteBuffer().add(b);
  }

  /**
   * Writes b.length bytes from the specified byte array to this file output
   * stream.
   * 
   * @param b
   *          byte[]
   */
  public void write(final byte[] b) throws IOException
  {
    write(b, 0, b.length);
  }

  /**
   * Writes len bytes from the specified byte array starting at offset off to
   * this file output stream.
   * 
   * @param b
   *          byte[]
   * @param off
   *          int
   * @param len
   *          int
   */
  public void write(final byte[] b, final int off, final int len) throws IOException
  {
    getWriteBuffer().add(b, off, len);
  }

  /**
   * writeBoolean
   * 
   * @param v
   *          boolean
   */
  public void writeBoolean(final boolean v) throws IOException
  {
    write(v ? 1 : 0);
  }

  /**
   * writeByte
   * 
   * @param b
   *          int
   */
  public void writeByte(final int b) throws IOException
  {
    write(b);
  }

  /**
   * writeShort
   * 
   * @param v
   *          int
   */
  public void writeShort(final int v) throws IOException
  {
    m_buf[ 0 ] = (byte) ((v >>> 8) & 0xFF);
    m_buf[ 1 ] = (byte) (v & 0xFF);
    write(m_buf, 0, 2);
  }

  /**
   * writeChar
   * 
   * @param v
   *          int
   */
  public void writeChar(final int v) throws IOException
  {
    writeShort(v);
  }

  /**
   * writeInt
   * 
   * @param v
   *          int
   */
  public void writeInt(final int v) throws IOException
  {
    m_buf[ 0 ] = (byte) ((v >>> 24) & 0xFF);
    m_buf[ 1 ] = (byte) ((v >>> 16) & 0xFF);
    m_buf[ 2 ] = (byte) ((v >>> 8) & 0xFF);
    m_buf[ 3 ] = (byte) (v & 0xFF);
    write(m_buf, 0, 4);
  }

  /**
   * writeLong
   * 
   * @param v
   *          long
   */
  public void writeLong(final long v) throws IOException
  {
    m_buf[ 0 ] = (byte) ((v >>> 56) & 0xFF);
    m_buf[ 1 ] = (byte) ((v >>> 48) & 0xFF);
    m_buf[ 2 ] = (byte) ((v >>> 40) & 0xFF);
    m_buf[ 3 ] = (byte) ((v >>> 32) & 0xFF);
    m_buf[ 4 ] = (byte) ((v >>> 24) & 0xFF);
    m_buf[ 5 ] = (byte) ((v >>> 16) & 0xFF);
    m_buf[ 6 ] = (byte) ((v >>> 8) & 0xFF);
    m_buf[ 7 ] = (byte) (v & 0xFF);
    write(m_buf, 0, 8);
  }

  /**
   * writeFloat
   * 
   * @param v
   *          float
   */
  public void writeFloat(final float v) throws IOException
  {
    writeInt(Float.floatToIntBits(v));
  }

  /**
   * writeDouble
   * 
   * @param v
   *          double
   */
  public void writeDouble(final double v) throws IOException
  {
    writeLong(Double.doubleToLongBits(v));
  }

  /**
   * writeBytes
   * 
   * @param str
   *          String
   */
  public void writeBytes(final String str) throws IOException
  {
    write(str.getBytes());
  }

  /**
   * writeChars
   * 
   * @param str
   *          String
   */
  public void writeChars(final String str) throws IOException
  {
    final int len = str.length();
    if (len == 0)
    {
      return;
    }
    final byte[] b = new byte[len * 2];

    for (int i = 0; i < len; i++)
    {
      final char c = str.charAt(i);
      // High byte first, two bytes per char, as in DataOutput.writeChars.
      b[ i * 2 ] = (byte) ((c >>> 8) & 0xFF);
      b[ i * 2 + 1 ] = (byte) (c & 0xFF);
    }
    write(b, 0, b.length);
  }

  /**
   * writeUTF
   * 
   * @param str
   *          String
   */
  public void writeUTF(final String str) throws IOException
  {
    final byte buf[] = str.getBytes("UTF-8");
    // The length prefix is the byte count of the UTF-8 form, not the character count.
    writeShort(buf.length);
    write(buf);
  }
  
  /**
   * Returns the volume file names.
   * 
   * @return String[]
   */
  public String[] getVolumeFileNames()
  {
    final String[] names = new String[ m_volumeFiles.length ];
    for (int i = 0; i < m_volumeFiles.length; i++)
    {
      names[ i ] = m_volumeFiles[ i ].getName();
    }
    return names;
  }

  /**
   * Checks to ensure that all volume files are contigious and finish at the end
   * of the last volume file
   * 
   * @throws IOException if any inconsistencies are found
   */
  private void verifyVolumes() throws IOException
  {
    VolumeFile volume = getVolume( 0 );
    if ( volume.getGlobalStartPointer() != 0 )
    {
      throw new IOException(
          "First Volume ("
              + volume.getName()
              + ") does not start at beginning of file" );
    }
    // The first volume's chain ID serves as the creation time. Every other volume must carry the
    // same value.
    m_creationTime = volume.getChainID();

    for (int i = 1; i < m_volumeFiles.length; i++)
    {
      volume = getVolume(i);
      if (volume.getChainID() != m_creationTime)
      {
        throw new IOException("Volume file (" + volume.getName()
                              + ") is not part of the same MultiMappedFile");
      }
      if (volume.getGlobalStartPointer() != getVolume(i - 1).getGlobalEndPointer())
      {
        throw new IOException("Volume " + i + " ("
              + volume.getName()
              + ") does not start at end of previous volume ("
              + getVolume(i).getGlobalStartPointer() + ", "
              + getVolume(i - 1).getGlobalEndPointer() + ")" );
      }
    }

    // The set is valid only if the final volume carries the last-file mark.
    if (!getVolume(m_volumeFiles.length - 1).isLastFile())
    {
      throw new IOException("Last volume not properly designated");
    }
  }
  
  /**
   * Gets the channel of the current volume file.
   * 
   * @return FileChannel the channel of the current volume file.
   */
  public FileChannel getChannel()
  {
    return getCurrentVolume().getChannel();
  }
  
  /**
   * getVolume
   * 
   * @param i
   *          int
   * @return VolumeFile
   */
  private VolumeFile getVolume(int i)
  {
    return m_volumeFiles[ i ];
  }

  /**
   * deleteVolume - but does NOT modify the fileSize to reflect this change
   * 
   * @param i
   *          int
   * @exception IOException
   */
  private void deleteVolume(final int i) throws IOException
  {
    final VolumeFile volume = getVolume(i);
    final VolumeFile[] newVolumeFiles = new VolumeFile[m_volumeFiles.length-1];
    System.arraycopy(m_volumeFiles, 0, newVolumeFiles, 0, i);
    if (i < m_volumeFiles.length-1)
    {
      System.arraycopy(m_volumeFiles, i+1, newVolumeFiles, i-1,
                       m_volumeFiles.length-i-1);
    }
    m_volumeFiles = newVolumeFiles;
    flush();
    volume.close();
    final File file = new File(m_directory, volume.getName());
    if (!file.delete())
    {
      file.deleteOnExit();
    }
  }

  /**
   * getCurrentVolume
   * 
   * @return VolumeFile
   */
  VolumeFile getCurrentVolume() // do not make public
  {
    return m_volumeFiles[ m_currentFileIndex ];
  }

  /**
   * changeFilePtr
   * 
   * @param inc
   *          long
   */
  void changeFilePtr(final long inc)  // do not make public
  {
    m_currentFilePointer += inc;
  }
  
  /**
   * checkFilePtr
   * 
   * @exception IOException
   */
  VolumeFile checkFilePtr() throws IOException  // do not make public
  {
    boolean doesSeek = false;
    VolumeFile volumeFile = getCurrentVolume();
    // Advances across volumes until the pointer falls inside one. Reaching a pointer at or past
    // the end of the last volume throws EOFException.
    while ( m_currentFilePointer >= volumeFile.getGlobalEndPointer() )
    {
      if (m_currentFileIndex >= m_volumeFiles.length-1)
      {
        throw new EOFException("index of of range: " + m_currentFileIndex);
      }
      else
      {
        m_currentFileIndex++;
        volumeFile = getCurrentVolume();
        doesSeek = true;
      }
    }
    if (doesSeek)
    {
      // A seek is done only when the volume changed. The new volume's position is then set to the
      // global pointer.
      volumeFile.seek(m_currentFilePointer);
    }
    return volumeFile;
  }
  
  long getCurrentFilePointer() 
  {
    return m_currentFilePointer;
  }
  
  ReadCache getReadCache() // do not make public
  {
    return m_readCache;
  }
  
  WriteBuffer getWriteBuffer() // do not make public
  {
    return m_writeBuffer;
  }
  
  // do not make public
  abstract class IoStatisticsProvider
  {
    private long m_count = 0;
    private long m_bytes = 0;
    private long m_memoryDumpCount = 0;
    private long m_memoryDumpBytes;
    private long m_memoryDumpTimeMillis;
  
    abstract String getIoLabel();
    abstract String getMemoryDumpLabel();
    abstract String getMemoryLabel();
    abstract int getMaxSize();
  
    void callComplete(int bytes)
    {
      m_count++;
      m_bytes += bytes;
    }
     
    void memoryDumpComplete(long startDumpMark, int bytes)
    {
      m_memoryDumpBytes += bytes;
      m_memoryDumpTimeMillis += MonotonicTime.elapsedMillis(startDumpMark);
      m_memoryDumpCount++;
    }
    
    public long getMemoryDumpCount()
    {
      return m_memoryDumpCount;
    }
    
    public long getMemoryDumpTimeMillis()
    {
      return m_memoryDumpTimeMillis;
    }
    
    long getBytesPerSecond()
    {
      // This is the bytes per second spent on flushes or fills. It returns 0 before any timed
      // flush or fill, which avoids dividing by zero.
      return m_memoryDumpTimeMillis == 0 ? 0 : 1000L * m_memoryDumpBytes / m_memoryDumpTimeMillis;
    }
    
    public long getBytes()
    {
      return m_bytes;
    }
    
    public long getCount()
    {
      return m_count;
    }
  }
    
  /**
   * WriteBuffer buffers writes and batches it into block writes.
   * 
   * Control of the WriteBuffer logic lies with the enclosing
   * MultiMappedFile class.
   * 
   * The buffer never extends past the end of the current volume file.
   */
  private class WriteBuffer extends IoStatisticsProvider
  {
    private final byte[] m_array;
    private int m_offset = 0;
    private int m_size = 0;
    private boolean m_needSeek = false;
  
    public WriteBuffer(int maxSize, long currentSize)
    {
      m_array= new byte[ maxSize ];
      setSize(currentSize);
    }
  
    String getIoLabel()
    {
      return "Write";
    }
    String getMemoryLabel()
    {
      return "Buffer";
    }
    String getMemoryDumpLabel()
    {
      return "flush";
    }
    int getMaxSize()
    {
      return m_array.length;
    }
    
    public boolean isEmpty()
    {
      return getOffset() == 0;
    }
    
    public void setSize( long size )
    {
      // The usable size never exceeds the array. For example, with 100 bytes left in a volume and
      // a 16384-byte buffer, the size becomes 100.
      if ( size < m_array.length )
      {
        m_size = (int) size;
      }
      else
      {
        m_size = m_array.length;
      }
    }
    
    public void add( int aByte ) throws IOException
    {
      m_array[ getOffset() ] = (byte) aByte;
      setOffset(getOffset() + 1);
      checkWrite();
      callComplete(1);
    }
    
    public void add( byte[] data, int offset, int length )
                                                          throws IOException
    {
      int lengthAdded = length;

      while ( length > 0 )
      {
        // Data is copied only up to m_size, which is the room left in the current volume. A full
        // buffer is flushed by checkWrite before the next copy.
        int available = m_size - getOffset();
        int copy = length < available ? length : available;
        System.arraycopy( data, offset, m_array, getOffset(), copy );
        offset += copy;  
        setOffset(getOffset() + copy);
        length -= copy;
        checkWrite();
      }
      callComplete(lengthAdded);
    }
    
    public void checkWrite() throws IOException
    {
      // A size of 0 means the pointer is at the end of the file, so any write there fails with
      // EOFException.
      if ( m_size == 0 )
      {
        throw new EOFException( "Writing past end of file" );
      }
      if ( getOffset() == m_size )
      {
        forceFlush();
      }
    }
    
    public void checkFlush() throws IOException
    {
      if ( !isEmpty() )
      {
        forceFlush();
      }
    }
  
    protected void forceFlush() throws IOException
    {
      if ( m_array.length > 0 )
      {
        // A prior direct read or fill moved the volume position. The cache is reset and the volume
        // seeks back to the logical pointer before writing.
        if ( isNeedSeek() )
        {
          getReadCache().reset();
          getCurrentVolume().seek( getCurrentFilePointer() );
          setNeedSeek(false);
        }
        // If the pointer sits exactly on a volume boundary, this moves the write to the next
        // volume.
        VolumeFile volumeFile = checkFilePtr();
        long savedLength = volumeFile.getPointer();
        long startFlushMark = MonotonicTime.mark();
        int sizeToWrite = getOffset();
        try
        {
          volumeFile.write( m_array, 0, sizeToWrite );
        }
        finally
        {
          // The bytes actually written are counted from the volume's position change. This also
          // holds when the write throws part way.
          int wrote = (int) (volumeFile.getPointer() - savedLength);
          changeFilePtr( wrote );
          setOffset(0);
          // After the flush, the room left in the current volume sets the next capacity. At the
          // end of the file the capacity becomes 0.
          if ( getCurrentFilePointer() < getLength() )
          {
            volumeFile = checkFilePtr();
            setSize( volumeFile.getGlobalEndPointer() - getCurrentFilePointer() );
          }
          else
          {
            setSize(0);
          }
          memoryDumpComplete(startFlushMark, sizeToWrite);
        }
      }
    }
  
    public void setOffset(int offset) 
    {
      m_offset = offset;
    }
  
    public int getOffset()
    {
      return m_offset;
    }
  
    public void setNeedSeek(boolean needSeek) 
    {
      m_needSeek = needSeek;
    }
  
    public boolean isNeedSeek()
    {
      return m_needSeek;
    }
  }
  
  /**
   * ReadCache reads ahead in blocks in order to avoid many small reads.
   * 
   * Control of the ReadCache logic lies with the enclosing
   * MultiMappedFile class.
   * 
   * ReadCache depends on WriteBuffer to make pending writes visible.
   */
  class ReadCache extends IoStatisticsProvider
  {
    private final byte[] m_array;
    private int m_offset = 0;
    private int m_size = 0;

    public ReadCache( int maxSize )
    {
      m_array= new byte[ maxSize ];
    }
    
    String getIoLabel()
    {
      return "Read";
    }
    String getMemoryLabel()
    {
      return "Cache";
    }
    String getMemoryDumpLabel()
    {
      return "fill";
    }
    int getMaxSize()
    {
      return m_array.length;
    }
    
    public void setSize( long size )
    {
      if ( size < m_array.length )
      {
        m_size = (int) size;
      }
      else
      {
        m_size = m_array.length;
      }
    }
    
    public boolean isEmpty()
    {
      // For the cache, empty means every loaded byte has been consumed, not that nothing was
      // loaded.
      return getOffset() == m_size;
    }
    
    public int read() throws IOException
    {
      checkFill();
      if ( isEmpty() )
      {
        return -1;  // EOF: the fill found no data
      }
      int data = m_array[ getOffset() ] & 0xFF;
      setOffset(getOffset() + 1);
      callComplete(1);
      return data;
    }
    
    public void read( byte[] data, int offset, int length ) throws IOException
    {
      int lengthRead = length;
      while ( length > 0 )
      {
        checkFill();
        int available = m_size - getOffset();
        if ( available <= 0 )
        {
          throw new EOFException( "Reading past end of data" );
        }
        final int copy = length < available ? length : available;
        System.arraycopy( m_array, getOffset(), data, offset, copy );
        offset += copy;
        setOffset(getOffset() + copy);
        length -= copy;
      }
      callComplete(lengthRead);
    }
    
    public boolean skip( int count )
    {
      // Uses a strict less-than. A skip that lands exactly at the end of the cached bytes resets
      // the cache and falls back to moving the pointer.
      if ( getOffset() + count < m_size )
      {
        setOffset(getOffset() + count);
        return true;
      }
      else
      {
        reset();
        return false;
      }
    }
  
    public boolean seek( long pos )
    {
      long ptr = getCurrentFilePointer();
      // A seek is served from the cache only when the target lies within the currently loaded
      // window [ptr, ptr + m_size).
      if ( pos >= ptr && pos < ptr + m_size )
      {
        setOffset((int) (pos - ptr) );
        return true;
      }
      else
      {
        reset();
        return false;
      }
    }
  
    public void reset()
    {
      // Consumed bytes are folded into the base pointer, so getPointer() stays the same across a
      // reset.
      changeFilePtr(getOffset());
      setOffset(0);
      m_size = 0;
    }
  
    public void checkFill() throws IOException
    {
      if ( isEmpty() )
      {
        fill();
      }
    }
  
    public void fill() throws IOException
    {
      // Pending writes are flushed first so a fill reads back the newest data.
      getWriteBuffer().checkFlush();
      reset();
      VolumeFile volumeFile = checkFilePtr();
      final long end = findEndData();
      // A fill stops at the end of the current volume or at the end of data, whichever comes
      // first. For example, with the volume ending at 5000, data ending at 4200 and the pointer at
      // 4000, it loads 200 bytes.
      long fillSize =
        Math.min(volumeFile.getGlobalEndPointer(), end) - getCurrentFilePointer();
      setSize(fillSize);
      long startFillMark = MonotonicTime.mark();
      volumeFile.readFully( m_array, 0, m_size );
      // The fill moved the volume position past the logical pointer, so the next flush has to seek
      // back first.
      getWriteBuffer().setNeedSeek(true);
      memoryDumpComplete(startFillMark, m_size);
    }
    
    public int getMaxReadSize() 
    {
      // The cutoff for bypassing the cache is one tenth of its size, using integer division.
      return m_array.length/10;
    }
  
    public void setOffset(int offset) 
    {
      m_offset = offset;
    }
  
    public int getOffset()
    {
      return m_offset;
    }
  }
  
  /**
   * @param readOrWrite
   *          true for the read cache statistics, false for the write buffer
   *          statistics
   * @return the statistics by label
   */
  public Map<String,String> getStatistics(boolean readOrWrite)
  {
    if ( readOrWrite )
    {
      return getStatistics(getReadCache());
    }
    else
    {
      return getStatistics(getWriteBuffer());
    }
  }
  
  public Map<String,String> getStatistics(IoStatisticsProvider provider) 
  {
    Map<String,String> stats = new LinkedHashMap<String, String>();
    stats.put(STAT_MAX_SIZE, StatisticsHelper.NO_DECIMALS.format(provider.getMaxSize()));
    stats.put(provider.getIoLabel() + STAT_COUNT, StatisticsHelper.NO_DECIMALS.format(provider.getCount()));
    stats.put(STAT_BYTES, StatisticsHelper.NO_DECIMALS.format(provider.getBytes()));
    stats.put(provider.getMemoryDumpLabel() + STAT_COUNT, StatisticsHelper.NO_DECIMALS.format(provider.getMemoryDumpCount()));
    stats.put(provider.getIoLabel() + STAT_TIME, ElapsedTimeFormat.format(provider.getMemoryDumpTimeMillis()));
    if (provider.getMemoryDumpCount() > 0) 
    {
      // The average is the total bytes per flush or fill. It is computed only when at least one
      // occurred, which avoids dividing by zero.
      stats.put(STAT_AVG_SIZE + provider.getMemoryDumpLabel(), StatisticsHelper.NO_DECIMALS.format(provider.getBytes() / provider.getMemoryDumpCount()));
      stats.put(STAT_RATE, Bytes.bytesToMegabytes(provider.getBytesPerSecond()) + MBPS);
    }
    if (provider.getCount() > 0) 
    {
      stats.put(STAT_RATIO, getHitRatio(provider.getMemoryDumpCount(), provider.getCount()));
    }
    return stats;
  }
  
  private String getHitRatio( long ioCount, long calls )
  {
    // The hit ratio is the percentage of calls that needed no flush or fill. For example, 10 fills
    // over 200 reads gives 100 - 5 = 95%.
    return Long.toString( 100 - 100 * ioCount / calls ) + '%';
  }

  public void dumpStatistics()
  {
    System.out.println(getStatistics(true));
    System.out.println(getStatistics(false));
  }

  @Override
  public String toString()
  {
    return getDirectory() + ':' + getFileId() + '.' + getExtension();
  }
}
