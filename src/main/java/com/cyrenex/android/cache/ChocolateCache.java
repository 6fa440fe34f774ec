/*
 * Implements a disk-backed key/value cache as a circular log of 128-byte blocks: block 0 holds
 * file info, and 11-block index regions are each followed by the data they index. open shares one
 * file-locked instance per name and rebuilds a map from key hash and category to entry, using the
 * index chain plus a scan of unindexed blocks. write appends header, key, data and description and
 * queues an index entry, flushed once 63 are queued; at the end the round counter increments and
 * writing restarts at block 12. read checks the stored key and may copy a hot entry forward.
 */
package com.cyrenex.android.cache;

import android.os.Build;
import android.os.FileObserver;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ChocolateCache {
    private static final String LOG_TAG = "ChocolateCache";
    private static final boolean DEBUG = false;
    /**
     * Open instances keyed by the file name exactly as passed to open; open and close change it
     * only under the class lock.
     */
    public static Map<String, ChocolateCache> pool = new HashMap<String, ChocolateCache>();

    private static final int VERSION_2 = 1;

    /**
     * Marker stored first in the info block; loadFile treats a file without it as foreign and
     * starts the file over.
     */
    private static final int COSSCACHE_FLAG = 427951654;

    /**
     * Unit of every stored position: the info block, indexes and entries all hold block numbers,
     * which are multiplied by this to get byte offsets.
     */
    private static final int BLOCKSIZE = 128;

    /**
     * Blocks reserved for each index region: 11 * 128 = 1408 bytes, which is 64 slots of 22 bytes,
     * one for the index header and 63 for entries.
     */
    private static final int INDEX_BLOCKNUM = 11;

    /**
     * Block 0 holds the info, so the first index region starts at block 1 and the first data at
     * block 12.
     */
    private static final int FILEINFO_BLOCKNUM = 1;

    /**
     * Smallest size open accepts; init clamps larger requests to FILESIZE_MAX.
     */
    private static final int FILESIZE_MIN = 1024 * 1024;

    private static final int FILESIZE_MAX = 1024 * 1024 * 1024;

    /**
     * Upper bound on a key's encoded length, and also the capacity of each pooled buffer, which
     * read splits between the key at its head and the header at its tail.
     */
    public static final short MAX_KEY_LEN = 1024;

    /**
     * Upper bound on data plus description for write, and a sanity check on the lengths read back
     * from a stored header.
     */
    public static final int MAX_VALUE_LEN = 1024 * 1024 * 5;

    /**
     * Weighting in isHot: each heat step allows HOT_FACTOR times the average entry size, in bytes,
     * of distance between the write position and the entry.
     */
    private final int HOT_FACTOR = 50;

    /**
     * Reads per heat step: read persists the heat count to the header on each multiple of this,
     * and isHot divides the count by it.
     */
    private final int HEATED_STEP = 3;

    /**
     * Cap on heat steps: isHot counts at most 10 steps, and read stops persisting heat past 10 * 3
     * = 30.
     */
    private final int MAX_HEATED_STEP = 10;

    /**
     * Set by init to a quarter of mMaxBlockNum; isHot rejects any entry farther than this many
     * blocks from the write position.
     */
    private int MAX_BLOCK_INTERFAL = 0;

    /**
     * Running totals of entry lengths and counts added through addIndex2Map, whose ratio isHot
     * uses as the average entry size; nothing here decreases them.
     */
    private long mCacheSizeSum;

    private long mCacheNumSum;

    /**
     * Current positions, round and size in blocks, shared by loading, writing, flushing and the
     * overwrite checks.
     */
    CossCacheInfo mCossCacheInfo;

    private RandomAccessFile mFile;

    private FileChannel mFileChannel;

    /**
     * Lock on the whole file from tryLock; init fails when another process holds it.
     */
    private FileLock mProcessLock;

    private String mFileName;

    private File mCossCacheFile;

    /**
     * In-memory copy of the index region being filled: slot 0 is reserved for the header written
     * at flush, entries are appended from slot 1, and the position is the number of bytes in use.
     * loadFile also borrows it for raw reads.
     */
    private ByteBuffer mCossObjectBuffer;

    /**
     * Scratch for one 25-byte entry header, used by write and the load scan while the write lock
     * or init owns the instance.
     */
    private ByteBuffer mHeaderByteBuffer;

    /**
     * Guards the map, positions, buffers and file handles; most public methods take the write lock
     * even for lookups, since they prune the map.
     */
    private ReentrantReadWriteLock mLock;

    /**
     * When true, reads neither persist heat nor copy hot entries forward, so entries age purely in
     * write order.
     */
    private boolean mFIFO = false;

    /**
     * Entries by key hash, then by category; one entry per pair, and an add with isObjectAdd true
     * replaces the one already there.
     */
    private SparseArray<SparseArray<CossObject>> mCossObjectMap;

    private BufferPool mBufferPool;

    /**
     * Set by close; init and every public operation that checks it then refuse to act.
     */
    private boolean mIsClosed = false;

    private CacheStatistics mStatistics;

    private FileOperationObserver mFileStateObserver;

    /**
     * Returns the pooled instance for the same name without looking at maxSize, so a second open
     * with another size keeps the first one. Null for an empty name, a size under 1 MiB, or a
     * failed init such as a file locked by another process.
     */
    public static ChocolateCache open(String fileName, int maxSize) {
        synchronized (ChocolateCache.class) {
            if (TextUtils.isEmpty(fileName)) {
                Log.e(LOG_TAG, "fileName is null");
                return null;
            }

            if (maxSize < FILESIZE_MIN) {
                Log.e(LOG_TAG, "size must larger than" + FILESIZE_MIN);
                return null;
            }

            ChocolateCache instance = ChocolateCache.pool.get(fileName);
            if (instance != null) {
                return instance;
            }

            instance = new ChocolateCache();
            if (instance.init(fileName, maxSize)) {
                ChocolateCache.pool.put(fileName, instance);
                return instance;
            } else {
                return null;
            }
        }
    }

    /**
     * Buffers sized up front: the index buffer holds one full 1408-byte index region, the header
     * buffer one 25-byte fixed header.
     */
    protected ChocolateCache() {
        mLock = new ReentrantReadWriteLock();
        mCossObjectBuffer = ByteBuffer.allocate(BLOCKSIZE * INDEX_BLOCKNUM);
        mHeaderByteBuffer = ByteBuffer.allocate(CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
        mBufferPool = new BufferPool();
    }

    public void setStatistics(CacheStatistics statistics) {
        try {
            mLock.writeLock().lock();
            mStatistics = statistics;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Removes the instance from the pool first so open can no longer return it, then marks it
     * closed and writes any pending index entries. Positions are not saved here; the next loadFile
     * rebuilds them from the index chain and a scan of the data.
     */
    public void close() {
        synchronized (ChocolateCache.class) {
            ChocolateCache.pool.remove(mFileName);
            try {
                mLock.writeLock().lock();
                mIsClosed = true;
                flushCossIndex(false);
                try {
                    if (mProcessLock != null) {
                        mProcessLock.release();
                    }

                    if (mFile != null) {
                        mFile.close();
                    }

                    if (mFileChannel != null) {
                        mFileChannel.close();
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "close file failed : on close cosscache :" + e.getMessage());
                }
                mCossObjectMap.clear();
                mBufferPool.clear();
            } finally {
                mLock.writeLock().unlock();
            }
        }
    }

    /**
     * Watches the cache file's directory for deletions and closes the matching instance's file
     * handles; the next remove, write or clear then finds the file gone and rebuilds it through
     * recoverDeleteFile.
     */
    class FileOperationObserver extends FileObserver {

        private String mCossFileDir;

        public FileOperationObserver(String path, String cosFileName) {
            super(path, FileObserver.DELETE);
            mCossFileDir = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // Masking keeps only the event type bits, so the switch compares the event kind alone.
            switch (event & FileObserver.ALL_EVENTS) {
                case FileObserver.DELETE:
                    File file = new File(mCossFileDir, path);
                    ChocolateCache instance;
                    // open and close change the pool under the class lock; closeFile runs outside
                    // it, as recoverDeleteFile holds the write lock when it calls close.
                    synchronized (ChocolateCache.class) {
                        // The pool is keyed by the name as passed to open, so this lookup finds an
                        // instance only when that name equals the absolute path built here.
                        instance = ChocolateCache.pool.get(file.getAbsolutePath());
                    }
                    if (instance != null) {
                        instance.closeFile();
                    }
                    break;
            }
        }
    }

    /**
     * Releases the lock and closes the handles but leaves mIsClosed false and the pool entry in
     * place, so the instance can later be rebuilt by recoverDeleteFile.
     */
    private void closeFile() {
        try {
            mLock.writeLock().lock();
            Log.w(LOG_TAG, "CossCache: " + mCossCacheFile.toString()
                    + " has been delete & now close the handle");
            if (mProcessLock != null) {
                mProcessLock.release();
            }

            if (mFile != null) {
                mFile.close();
            }

            if (mFileChannel != null) {
                mFileChannel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Runs under the write lock at the start of remove, write and clear. If the file is gone,
     * closes the handles and reruns init with the current size, which creates an empty file and
     * reloads it; if that fails the instance is closed. If the file exists but the channel was
     * closed, only the handles are reopened.
     */
    private void recoverDeleteFile() {
        if (!mCossCacheFile.exists()) {
            Log.w(LOG_TAG, "CossCache: " + mFileName + " has been delete & recovering");
            try {
                if (mProcessLock != null) {
                    mProcessLock.release();
                }

                if (mFile != null) {
                    mFile.close();
                }

                if (mFileChannel != null) {
                    mFileChannel.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "close file failed : on delete event: " + e.getMessage());
            }
            // mMaxBlockNum * 128 reproduces the aligned byte size, e.g. 8193 blocks give 1048704
            // bytes.
            if (!init(mFileName, mCossCacheInfo.mMaxBlockNum * BLOCKSIZE)) {
                Log.w(LOG_TAG, "reinit failed : on delete event");
                close();
            }
        } else {
            if (!mFileChannel.isOpen())
                try {
                    mFile = new RandomAccessFile(mCossCacheFile.getAbsolutePath(), "rw");
                    mFileChannel = mFile.getChannel();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "reopen file failed: " + e.getMessage());
                }
        }
    }

    /**
     * Sets default positions, clamps and aligns the size, creates, opens and locks the file, then
     * loads it; the requested size is applied after loading, shrinking or growing the stored one.
     * Returns false when closed, when the file cannot be created, or when the lock is not
     * obtained.
     */
    private boolean init(String fileName, int size) {
        if (mIsClosed) {
            return false;
        }

        long start = System.nanoTime();
        mFileName = fileName;
        mCossCacheFile = new File(fileName);
        // Requires a name with a parent directory, since getParent returns null otherwise.
        new File(mCossCacheFile.getParent()).mkdirs();

        // Defaults for an empty file: first index at block 1, data from block 12, round 0;
        // loadFile replaces them when it finds a valid file.
        mCossCacheInfo = new CossCacheInfo();
        mCossCacheInfo.mFIndexPos = FILEINFO_BLOCKNUM;
        mCossCacheInfo.mPreIndexPos = 0;
        mCossCacheInfo.mFDataPos = FILEINFO_BLOCKNUM + INDEX_BLOCKNUM;
        mCossCacheInfo.mPharse = 0;
        mCossCacheInfo.mBlockSize = BLOCKSIZE;

        // Example: 1,048,600 bytes is under the 1 GiB cap, aligns up to 1,048,704 and gives 8193
        // blocks.
        size = size > FILESIZE_MAX ? FILESIZE_MAX : size;
        size = align(size, BLOCKSIZE);
        mCossCacheInfo.mMaxBlockNum = (size / BLOCKSIZE);

        if (!mCossCacheFile.exists()) {
            try {
                mCossCacheFile.createNewFile();
            } catch (IOException e) {
                Log.e(LOG_TAG, "create file failed: " + e.getMessage());
                return false;
            }
        }
        try {
            mFile = new RandomAccessFile(mCossCacheFile.getAbsolutePath(), "rw");
            mFileChannel = mFile.getChannel();
        } catch (Exception e) {
            Log.e(LOG_TAG, "open file failed: " + e.getMessage());
        }

        try {
            if (mFileChannel != null) {
                // tryLock returns null when another process holds a lock on the file, which makes
                // init fail below.
                mProcessLock = mFileChannel.tryLock();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "lock file failed: " + e.getMessage());
        }
        if (mProcessLock == null) {
            try {
                if (mFile != null) {
                    mFile.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "close file failed: on lock failed " + e.getMessage());
            }
            try {
                if (mFileChannel != null) {
                    mFileChannel.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "close file failed: on lock failed " + e.getMessage());
            }
            return false;
        } else {
            // Watching starts only once this instance owns the file.
            mFileStateObserver = new FileOperationObserver(
                    mCossCacheFile.getParent(), mCossCacheFile.getName());
            mFileStateObserver.startWatching();
        }
        Log.d(LOG_TAG, "lock success process is " + android.os.Process.myPid());

        mCossObjectMap = new SparseArray<SparseArray<CossObject>>(1024);
        // Fills the map from the stored indexes and returns the current-round entries found past
        // the last index, or null.
        Vector<CossObject> blockObjects = loadFile();
        // the first slot of the index buffer is reserved for the index header
        mCossObjectBuffer.position(CossObject.COSS_OBJECT_SIZE);
        if (blockObjects != null) {
            // Re-queues recovered entries in the index buffer so the next flush records them on
            // disk; a full buffer flushes here.
            for (CossObject blockObj : blockObjects) {
                writeCossIndex(blockObj);
            }
        }

        try {
            // A file stored larger than now requested is cut to the new size; entries past it were
            // already rejected by addIndex2Map, which checks against the smaller mMaxBlockNum.
            if (mFileChannel.size() > mCossCacheInfo.mMaxBlockNum * BLOCKSIZE) {
                Log.d(LOG_TAG, "file to be set smaller:to truncate file");
                mFileChannel.truncate(mCossCacheInfo.mMaxBlockNum * BLOCKSIZE);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "file to be set smaller:to truncate file failed: " + e.getMessage());
        }

        // A stored file smaller than requested keeps its stored mMaxBlockNum through loading and
        // is enlarged only now, e.g. 8192 stored blocks become 16384 when 2 MiB is requested.
        if ((size / BLOCKSIZE) > mCossCacheInfo.mMaxBlockNum) {
            Log.d(LOG_TAG, "file to be set larger");
            mCossCacheInfo.mMaxBlockNum = (size / BLOCKSIZE);
        }

        // e.g. 8192 blocks give an interval limit of 2048 blocks.
        MAX_BLOCK_INTERFAL = mCossCacheInfo.mMaxBlockNum / 4;
        Log.i(LOG_TAG, "chocloate cache item num : " + mCossObjectMap.size()
                + "init time cost: " + ((System.nanoTime() - start) / (1000 * 1000)));
        return true;
    }

    /**
     * Reads the info block and first index, follows the chain of index regions of the current
     * round forward to find where the next index and data go, then scans blocks between there and
     * an end position for entry headers no index recorded. Returns the scanned current-round
     * entries. Null means either nothing to scan, with map and positions kept, or a restart, which
     * resets the positions and writes a fresh info block and empty first index.
     */
    private Vector<CossObject> loadFile() {
        boolean isCleaned = false;
        try {
            if (mFileChannel.size() <= BLOCKSIZE * (FILEINFO_BLOCKNUM + INDEX_BLOCKNUM)) {
                mFileChannel.truncate(0);
                isCleaned = true;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "clean file failed: on load file " + e.getMessage());
        }

        // a file too small to hold the info and the first index is rebuilt from scratch
        if (!isCleaned) {
            boolean needBackward = false;
            try {
                // The info block is read into the last 128 bytes of the index buffer so the first
                // index can later go into its start; only its first 13 bytes are parsed.
                mCossObjectBuffer.position(mCossObjectBuffer.capacity() - BLOCKSIZE);
                long bytesRead = mFileChannel.read(mCossObjectBuffer, 0);
                if (bytesRead < BLOCKSIZE) {
                    Log.w(LOG_TAG, "load file failed: on read info");
                } else {
                    mCossObjectBuffer.position(mCossObjectBuffer.capacity() - BLOCKSIZE);
                    CossCacheInfo cossInfo = CossCacheInfo.readCossInfo(mCossObjectBuffer);
                    // Either failed check falls through to the restart at the end of the method.
                    if (cossInfo.mCossCacheFlag != COSSCACHE_FLAG) {
                        Log.w(LOG_TAG, "load file failed: not a cosscache file");
                    } else if (cossInfo.mBlockSize != BLOCKSIZE) {
                        Log.w(LOG_TAG, "load file failed: err file info");
                    } else {
                        // Never load more blocks than now requested; entries past the smaller size
                        // are then rejected by addIndex2Map.
                        if (cossInfo.mMaxBlockNum > mCossCacheInfo.mMaxBlockNum) {
                            Log.d(LOG_TAG, "file to be set smaller");
                            cossInfo.mMaxBlockNum = mCossCacheInfo.mMaxBlockNum;
                        }
                        CossCacheInfo.Copy(cossInfo, mCossCacheInfo);

                        // nextIndexPos seeds mPreIndexPos on the first pass; it becomes 1, the
                        // first index's own block, only when that index holds entries and its next
                        // pointer is not 11.
                        int nextIndexPos = 0;
                        mCossObjectBuffer.position(0);
                        bytesRead = mFileChannel.read(mCossObjectBuffer, BLOCKSIZE);
                        if (bytesRead < mCossObjectBuffer.capacity()) {
                            Log.w(LOG_TAG, "load file failed: on read first index");
                        } else {
                            mCossObjectBuffer.position(0);
                            // Entries of parsed indexes are added with isObjectAdd true, so a
                            // later index's entry for the same key and category replaces an
                            // earlier one.
                            CossObjectIndex objectIndex = parseIndex(mCossObjectBuffer, true);
                            if (objectIndex != null) {
                                if (objectIndex.mObjectNum != 0
                                        && objectIndex.mNextIndexPos != INDEX_BLOCKNUM) {
                                    nextIndexPos = 1;
                                }
                                int preIndexPos = objectIndex.mPreIndexPos;
                                // In the first index, a back pointer into the data area is the
                                // last index of the previous round, stored there by the wrap in
                                // flushCossIndex; that is when the previous round's indexes are
                                // walked.
                                if (preIndexPos >= FILEINFO_BLOCKNUM + INDEX_BLOCKNUM) {
                                    needBackward = true;
                                }
                                // follow the index chain of the current round forward
                                do {
                                    // Each pass records the index just parsed as the previous one
                                    // and moves the positions past it: the next index would go at
                                    // its next pointer and data 11 blocks later, capped at the
                                    // size of the stored file.
                                    mCossCacheInfo.mPreIndexPos = nextIndexPos;

                                    nextIndexPos = objectIndex.mNextIndexPos;
                                    mCossCacheInfo.mFIndexPos = nextIndexPos < FILEINFO_BLOCKNUM ? FILEINFO_BLOCKNUM
                                            : nextIndexPos;
                                    mCossCacheInfo.mFDataPos = nextIndexPos + INDEX_BLOCKNUM;
                                    mCossCacheInfo.mFDataPos = mCossCacheInfo.mFDataPos > cossInfo.mMaxBlockNum ?
                                            cossInfo.mMaxBlockNum : mCossCacheInfo.mFDataPos;
                                    // A next pointer of 0 or 1 marks an index that starts a round,
                                    // like the empty one written at a wrap, so nothing follows it.
                                    if (nextIndexPos <= 1) {
                                        break;
                                    }
                                    // The chain has reached the end of the block area, so the
                                    // backward walk is skipped.
                                    if (nextIndexPos >= cossInfo.mMaxBlockNum) {
                                        needBackward = false;
                                        break;
                                    }
                                    mCossObjectBuffer.position(0);
                                    bytesRead = mFileChannel.read(mCossObjectBuffer, nextIndexPos
                                            * BLOCKSIZE);
                                    // An index written last (e.g. only removals before close)
                                    // ends the file, so it reads short of the 11 blocks.
                                    if (bytesRead < CossObject.COSS_OBJECT_SIZE) {
                                        break;
                                    }
                                    mCossObjectBuffer.position(0);
                                    // Parsing here already adds this index's entries to the map,
                                    // even if the loop condition then rejects the index.
                                    objectIndex = parseIndex(mCossObjectBuffer, true);
                                } while (objectIndex != null && nextIndexPos < objectIndex.mNextIndexPos
                                        && objectIndex.mPreIndexPos == mCossCacheInfo.mPreIndexPos
                                        && nextIndexPos > 1);

                                if (needBackward) {
                                    // walk back through the previous round's indexes that lie behind the write position
                                    int successPre = mCossCacheInfo.mMaxBlockNum;
                                    // Each step reads the index at preIndexPos and follows its
                                    // back pointer, stopping below the current index position,
                                    // outside the block area, or at an index that cannot be read
                                    // or parsed. Entries of each parsed index are added too;
                                    // successPre keeps the last index that parsed, or mMaxBlockNum
                                    // if none did.
                                    while (preIndexPos > 1 && preIndexPos < cossInfo.mMaxBlockNum
                                            && preIndexPos >= mCossCacheInfo.mFIndexPos) {
                                        mCossObjectBuffer.position(0);
                                        bytesRead = mFileChannel.read(mCossObjectBuffer, preIndexPos * BLOCKSIZE);
                                        if (bytesRead < CossObject.COSS_OBJECT_SIZE) {
                                            break;
                                        }
                                        mCossObjectBuffer.position(0);
                                        objectIndex = parseIndex(mCossObjectBuffer, true);
                                        if (objectIndex == null) {
                                            break;
                                        }
                                        successPre = preIndexPos;
                                        preIndexPos = objectIndex.mPreIndexPos;
                                    }
                                    // The scan below stops at the lowest previous-round index
                                    // found.
                                    preIndexPos = successPre;
                                }

                                // With no back pointer, as in round 0, the scan runs to the end of
                                // the file, e.g. a 5000-byte file gives (5000 + 127) / 128 = 40
                                // blocks.
                                if (preIndexPos == 0) {
                                    preIndexPos = (int) ((mFileChannel.size() + BLOCKSIZE - 1) / BLOCKSIZE);
                                }

                                // Nothing lies past the last index, so the map and the positions
                                // from the walk are kept; unlike the failures below, the file is
                                // not restarted.
                                if (preIndexPos <= mCossCacheInfo.mFIndexPos) {
                                    return null;
                                }

                                Log.d(LOG_TAG, "recover data index: start: " + mCossCacheInfo.mFIndexPos
                                        + " end: " + preIndexPos);
                                ByteBuffer keyTmp = mBufferPool.obtainKeyBuffer();
                                Vector<CossObject> recoverCossObject = new Vector<CossObject>(63);
                                // The scan starts at the region reserved for the next index, which
                                // isOverWrited still treats as holding readable previous-round
                                // entries.
                                int next = mCossCacheInfo.mFIndexPos;

                                // scan the data blocks that no index has recorded yet
                                while (next < preIndexPos) {
                                    mHeaderByteBuffer.position(0);
                                    bytesRead = mFileChannel.read(mHeaderByteBuffer, next * BLOCKSIZE);

                                    mHeaderByteBuffer.position(0);
                                    CossObjectHeader cossObjectHeader = CossObjectHeader
                                            .readObjectHeaderFix(mHeaderByteBuffer);
                                    // A block without a valid header is skipped one block at a
                                    // time; entries always start on a block boundary, since write
                                    // places them at mFDataPos * 128.
                                    if (cossObjectHeader == null || cossObjectHeader.mKeyLen == 0
                                            || cossObjectHeader.mFlags != CossObjectHeader.COSS_OBJECT_HEADER_FLAG) {
                                        next += 1;
                                    } else {
                                        // The key is read through a view limited to mKeyLen bytes,
                                        // and readObjectHeaderKey decodes it from the start of the
                                        // same backing array.
                                        ByteBuffer keyBuffer = ByteBuffer.wrap(keyTmp.array(), 0,
                                                cossObjectHeader.mKeyLen);
                                        bytesRead = mFileChannel.read(keyBuffer, next * BLOCKSIZE
                                                + CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
                                        if (bytesRead == cossObjectHeader.mKeyLen) {
                                            keyBuffer.position(0);
                                            CossObjectHeader.readObjectHeaderKey(keyBuffer,
                                                    cossObjectHeader.mKeyLen, cossObjectHeader);
                                            CossObject cossObj = CossObjectHeader.toCossObject(cossObjectHeader, next);
                                            // Current-round entries are returned for re-indexing;
                                            // entries of other rounds join the map only where no
                                            // entry for their key and category exists yet.
                                            if (cossObjectHeader.mPharse == mCossCacheInfo.mPharse) {
                                                recoverCossObject.add(cossObj);
                                            } else {
                                                addIndex2Map(cossObj, false, null);
                                            }
                                        }
                                        // Skips the whole entry, even when its key could not be
                                        // read, e.g. 25 + key 10 + data 200 + description 0 = 235
                                        // bytes, (235 + 127) / 128 = 2 blocks.
                                        int totalAlign = CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE
                                                + cossObjectHeader.mKeyLen
                                                + cossObjectHeader.mDataLen
                                                + cossObjectHeader.mDescriptionLen;
                                        totalAlign = (totalAlign + BLOCKSIZE - 1) / BLOCKSIZE;
                                        next += totalAlign;
                                        // The data position moves past each current-round entry
                                        // found, so new writes go after it instead of over it.
                                        if (cossObjectHeader.mPharse == mCossCacheInfo.mPharse) {
                                            mCossCacheInfo.mFDataPos = next;
                                        }

                                    }
                                }
                                mBufferPool.recycleKeyBuffer(keyTmp);
                                return recoverCossObject;
                            } else {
                                Log.w(LOG_TAG, "load file failed: on parse first index");
                            }
                        }
                    }
                }

            } catch (IOException e) {
                Log.e(LOG_TAG, "load file failed: " + e.getMessage());
            }
        }

        // Reached after a failed check or read, or after a small file was cleaned, so the file is
        // started over, and so are the positions, which Copy may have set to the 0 of the info
        // block.
        mCossCacheInfo.mFIndexPos = FILEINFO_BLOCKNUM;
        mCossCacheInfo.mFDataPos = FILEINFO_BLOCKNUM + INDEX_BLOCKNUM;
        mCossCacheInfo.mPreIndexPos = 0;
        try {
            mFileChannel.truncate(0);
        } catch (IOException e) {
            Log.e(LOG_TAG, "clean file failed: on load file " + e.getMessage());
        }

        // Writes the info block and, at offset 128, an empty first index whose next pointer 1
        // marks a round start; the write covers 150 bytes. It happens only if the truncate above
        // left the file empty.
        try {
            if (mFileChannel.size() == 0) {
                mCossObjectBuffer.position(0);
                CossCacheInfo.writeCossInfo(mCossObjectBuffer, mCossCacheInfo);
                mCossObjectBuffer.position(BLOCKSIZE);
                CossObjectIndex objectIndex = new CossObjectIndex();
                objectIndex.mNextIndexPos = FILEINFO_BLOCKNUM;
                objectIndex.mObjectNum = 0;
                objectIndex.mPharse = 0;
                objectIndex.mPreIndexPos = 0;
                CossObjectIndex.writeCossIndex(mCossObjectBuffer, objectIndex);
                mFileChannel.write(ByteBuffer.wrap(mCossObjectBuffer.array(), 0,
                        mCossObjectBuffer.position()));
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "write coss header failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads an index header at the buffer position and, when its flag matches and its entry count
     * fits the 63 slots after the header, adds each entry to the map and returns the header;
     * otherwise returns null without adding any.
     */
    private CossObjectIndex parseIndex(ByteBuffer buffer, boolean isObjectAdd) {
        CossObjectIndex objectIndex = CossObjectIndex.readCossIndex(buffer);
        if (objectIndex != null
                && ((objectIndex.mObjectNum + 1) * CossObject.COSS_OBJECT_SIZE <= BLOCKSIZE
                * INDEX_BLOCKNUM)) {
            for (int i = 0; i < objectIndex.mObjectNum; i++) {
                CossObject object = CossObject.readOneObject(buffer);
                addIndex2Map(object, isObjectAdd, objectIndex);
            }
            return objectIndex;
        }
        return null;
    }

    /**
     * Rejects entries whose key hash is 0, whose block lies past mMaxBlockNum, or whose round
     * differs from their index's. isObjectAdd true replaces any entry for the same key hash and
     * category; false keeps an existing one.
     */
    private void addIndex2Map(CossObject obj, boolean isObjectAdd, CossObjectIndex objectIndex) {
        if (obj == null || obj.mKeyHash == 0) {
            Log.e(LOG_TAG, "err hashcode 0: on load file");
            return;
        } else if ((obj.mFpos >= mCossCacheInfo.mMaxBlockNum)
                || (objectIndex != null && obj.mPharse != objectIndex.mPharse)) {
            Log.e(LOG_TAG, "err object: on load file");
            return;
        }
        // Entries marked removed have length 0 and are not counted.
        if (obj.mDataLen != 0) {
            mCacheSizeSum += obj.mDataLen;
            mCacheNumSum++;
        }
        SparseArray<CossObject> categoryMap = mCossObjectMap.get(obj.mKeyHash);
        if (categoryMap == null) {
            categoryMap = new SparseArray<CossObject>(1);
            mCossObjectMap.put(obj.mKeyHash, categoryMap);
        }
        if (categoryMap.get(obj.mCategory) == null || isObjectAdd) {
            categoryMap.put(obj.mCategory, obj);
        }
    }

    /**
     * Rounds x up to a multiple of y, which must be a power of two: with 128 the mask clears the
     * low seven bits, e.g. 1000 + 127 = 1127 becomes 1024.
     */
    private int align(int x, int y) {
        return (x + (y - 1)) & (~(y - 1));
    }

    public CacheObject read(String key) {
        return read(key, 0);
    }

    /**
     * Looks up the key hash and category, prunes map entries that are empty or overwritten, then
     * reads header, key, data and description in the order write stored them, checking each
     * length. A different stored key, any short read or an I/O error yields null.
     */
    public CacheObject read(String key, int category) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        CossObject co = null;
        CacheObject ret = null;
        CossObjectHeader coh = null;
        long start = 0;
        try {
            mLock.writeLock().lock();

            if (mIsClosed || !mCossCacheFile.exists()) {
                return null;
            }
            start = System.nanoTime();
            // String.hashCode is the map key: keys with equal hashes share one map slot, the later
            // write replaces the earlier, and the stored-key check below rejects the mismatch.
            int hash = key.hashCode();

            SparseArray<CossObject> categoryMap = mCossObjectMap.get(hash);
            if (categoryMap == null) {
                return null;
            } else if (categoryMap.size() == 0) {
                // An empty category map is dropped from the outer map as soon as it is found.
                mCossObjectMap.remove(hash);
                return null;
            }

            co = categoryMap.get(category);
            if (co == null) {
                return null;
            } else if (isOverWrited(co)) {
                // The entry's blocks were reused or it was removed, so it is pruned from the map
                // here.
                categoryMap.remove(category);
                return null;
            }

            int pos = co.mFpos * BLOCKSIZE;
            ByteBuffer coBuffer = mBufferPool.obtainKeyBuffer();
            try {
                long bytesRead = 0;
                // the header is kept in the buffer's tail, the key is read into its head
                coBuffer.position(MAX_KEY_LEN - CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
                bytesRead = mFileChannel.read(coBuffer, pos);
                if (bytesRead != CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE) {
                    Log.w(LOG_TAG, "read cache header failed");
                    return null;
                } else {
                    coBuffer.position(MAX_KEY_LEN - CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
                    coh = CossObjectHeader.readObjectHeaderFix(coBuffer);
                    if (coh != null) {
                        // Rejects a header whose key length differs from this key's
                        // default-charset encoding or whose lengths exceed the limits, before any
                        // of them sizes a read.
                        if (coh.mKeyLen != CossObjectHeader.key2Byte(key).length
                                || coh.mDataLen + coh.mDescriptionLen > MAX_VALUE_LEN
                                || coh.mKeyLen > MAX_KEY_LEN) {
                            Log.w(LOG_TAG, "err cache data");
                            return null;
                        }
                    } else {
                        Log.w(LOG_TAG, "err cache data");
                        return null;
                    }
                }

                pos += CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE;
                long len = mFileChannel.read(ByteBuffer.wrap(coBuffer.array(), 0, coh.mKeyLen),
                        pos);
                if (coh.mKeyLen != len) {
                    Log.w(LOG_TAG, "read cache key err");
                    return null;
                } else {
                    CossObjectHeader.readObjectHeaderKey(coBuffer, coh.mKeyLen, coh);
                    if (!key.equals(coh.mKey)) {
                        Log.w(LOG_TAG, "hash Conflict");
                        return null;
                    }
                }

                // Allocated at the stored lengths, so the returned arrays are exactly the data and
                // the description.
                ByteBuffer dataBuffer = ByteBuffer.allocate(coh.mDataLen);
                pos += coh.mKeyLen;
                len = mFileChannel.read(dataBuffer, pos);
                if (len != coh.mDataLen) {
                    Log.w(LOG_TAG, "read data failed");
                    return null;
                }
                ByteBuffer description = ByteBuffer.allocate(coh.mDescriptionLen);

                pos += coh.mDataLen;
                len = mFileChannel.read(description, pos);
                if (len != coh.mDescriptionLen) {
                    Log.w(LOG_TAG, "read description failed");
                    return null;
                } else {
                    ret = new CacheObject();
                }
                ret.mData = dataBuffer.array();
                ret.mDescription = description.array();

                // Index entries always carry heat 0 on disk, so the first read after loading takes
                // the count from the entry header.
                if (co.mHeatedCount == 0) {
                    co.mHeatedCount = coh.mHeatedCount;
                }
                ret.mHeated = co.heatCossObject();

                // Persists heat on every third read up to 30 by rewriting only the header in
                // place, e.g. a count going from 5 to 6 is written, 7 is not.
                if (mFIFO == false && co.mHeatedCount % HEATED_STEP == 0
                        && co.mHeatedCount <= (MAX_HEATED_STEP * HEATED_STEP)) {
                    coh.mHeatedCount = co.mHeatedCount;
                    coBuffer.position(MAX_KEY_LEN - CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
                    CossObjectHeader.writeObjectHeaderFix(coBuffer, coh);
                    coBuffer.position(MAX_KEY_LEN - CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
                    // Writes from the header offset to the buffer limit, which is the capacity, so
                    // exactly the 25 header bytes.
                    mFileChannel.write(coBuffer, co.mFpos * BLOCKSIZE);
                }
                return ret;
            } catch (IOException e) {
                Log.e(LOG_TAG, "read cache failed: " + e.getMessage());
            } finally {
                mBufferPool.recycleKeyBuffer(coBuffer);
            }
        } finally {
            // A hot hit skips statistics here; they are recorded after the copy below, so the
            // copy's time counts toward the read.
            boolean isHot = false;
            if (co != null && isHot(co) && ret != null) {
                isHot = true;
            } else if (mStatistics != null) {
                if (ret != null) {
                    long cost = (System.nanoTime() - start) / (1000 * 1000);
                    mStatistics.readPerformace(cost);
                    mStatistics.hitProportion(true);
                } else {
                    mStatistics.hitProportion(false);
                }
            }

            // The write lock is held because a lookup also prunes the maps and heats the entry;
            // it is released before write() is called for a hot entry, which takes it again.
            mLock.writeLock().unlock();
            if (isHot == true) {
                // Writes the entry again at the current write position as a new entry, moving it
                // away from the front that is about to overwrite it; isForUpdate keeps this out of
                // the write statistics.
                write(key, category, ret.mData, ret.mDescription, true);
                try {
                    mLock.readLock().lock();
                    if (mStatistics != null && ret != null) {
                        long cost = (System.nanoTime() - start) / (1000 * 1000);
                        mStatistics.readPerformace(cost);
                        mStatistics.hitProportion(true);
                    }
                } finally {
                    mLock.readLock().unlock();
                }
            }
        }
        // Reached only after an I/O error in the inner try.
        return null;
    }

    public void set2FIFO(boolean isFifo) {
        mFIFO = isFifo;
    }

    /**
     * Decides whether an entry is about to be overwritten yet read often enough to copy forward.
     * intervel is how many blocks the writer still covers before reaching the entry: an entry of
     * this round lies behind the writer, so the distance wraps round the end; one of the previous
     * round lies ahead of it.
     */
    protected boolean isHot(CossObject obj) {
        if (mFIFO) {
            return false;
        }
        int intervel = 0;

        if (obj.mPharse == mCossCacheInfo.mPharse) {
            // e.g. 8192 blocks, write position 8000, entry of this round at block 100: 8192 - 8000
            // + 100 = 292 blocks.
            intervel = mCossCacheInfo.mMaxBlockNum - mCossCacheInfo.mFDataPos + obj.mFpos;
        } else {
            intervel = obj.mFpos - mCossCacheInfo.mFDataPos;
        }

        if (intervel > MAX_BLOCK_INTERFAL) {
            return false;
        }

        // Example: heat 6 gives 2 steps, times 50 = 100, times an average entry of 2000 bytes =
        // 200000; 292 blocks are 37376 bytes, under that, so the entry is hot.
        int heatedStep = obj.mHeatedCount / HEATED_STEP;
        heatedStep = heatedStep > MAX_HEATED_STEP ? MAX_HEATED_STEP : heatedStep;
        heatedStep *= HOT_FACTOR;
        // The product is computed in float and converted back to int; with no entries counted yet,
        // 0 / 0 gives NaN and the step becomes 0.
        heatedStep *= (float) mCacheSizeSum / mCacheNumSum;

        if ((intervel * BLOCKSIZE) < heatedStep) {
            return true;
        }

        return false;
    }

    /**
     * Data is not erased: the entry's length is set to 0 and the entry is queued in the index
     * buffer, so isOverWrited treats it as gone and, after a flush, reloading replaces the older
     * entry with this one. Returns true when there is nothing to remove; false for a null key, a
     * closed instance or a failed flush.
     */
    public boolean remove(String key, int category) {
        if (key == null) {
            return false;
        }

        try {
            mLock.writeLock().lock();

            if (mIsClosed) {
                return false;
            }
            recoverDeleteFile();

            long start = System.nanoTime();

            int hash = key.hashCode();
            SparseArray<CossObject> categoryMap = mCossObjectMap.get(hash);
            if (categoryMap == null) {
                return true;
            }
            CossObject cossObject = categoryMap.get(category);
            if (cossObject == null) {
                return true;
            } else {
                // The map's entry object is changed in place; taking the current round lets
                // addIndex2Map accept it when it is reloaded from a current-round index.
                cossObject.mDataLen = 0;
                cossObject.mPharse = mCossCacheInfo.mPharse;
            }

            boolean ret = writeCossIndex(cossObject);
            if (ret && mStatistics != null) {
                long cost = (System.nanoTime() - start) / (1000 * 1000);
                mStatistics.writePerformace(cost, cossObject.mDataLen);
            }

            return ret;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public boolean remove(String key) {
        return remove(key, 0);
    }

    /**
     * Returns the live categories stored for the key, in descending order because the SparseArray
     * is walked from its largest key, or null when none are live; overwritten or removed entries
     * met on the way are dropped from the map.
     */
    public int[] hasCategorys(String key) {
        try {
            mLock.writeLock().lock();
            if (mIsClosed) {
                return null;
            }

            int hash = key.hashCode();
            SparseArray<CossObject> categoryMap = mCossObjectMap.get(hash);
            if (categoryMap == null) {
                return null;
            } else if (categoryMap.size() == 0) {
                mCossObjectMap.remove(hash);
                return null;
            }

            int size = categoryMap.size();
            List<Integer> categoryList = new ArrayList<Integer>(5);
            List<Integer> invalicCategory = new ArrayList<Integer>();
            CossObject co = null;
            for (int i = 1; i <= size; i++) {
                co = categoryMap.valueAt(size - i);
                if (isOverWrited(co)) {
                    invalicCategory.add(co.mCategory);
                } else {
                    categoryList.add(co.mCategory);
                }
            }

            for (int category : invalicCategory) {
                categoryMap.remove(category);
            }
            if (categoryMap.size() == 0) {
                mCossObjectMap.remove(hash);
            }

            if (categoryList.size() == 0) {
                return null;
            } else {
                int[] categoryInts = new int[categoryList.size()];
                int i = 0;
                for (Integer integer : categoryList) {
                    categoryInts[i++] = integer;
                }
                return categoryInts;
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Checks only that a map entry exists for the key hash and category; unlike read and
     * hasCategorys it does not consult isOverWrited.
     */
    public boolean hasCache(String key, int category) {
        try {
            mLock.writeLock().lock();

            if (mIsClosed) {
                return false;
            }

            int hash = key.hashCode();
            SparseArray<CossObject> categoryMap = mCossObjectMap.get(hash);
            if (categoryMap == null) {
                return false;
            } else if (categoryMap.size() == 0) {
                mCossObjectMap.remove(hash);
                return false;
            } else if (categoryMap.get(category) == null) {
                return false;
            }

            return true;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Decides from positions alone whether an entry's blocks still hold it. This round's entries
     * are live below the write position; previous-round entries are live at or past it, or inside
     * the region reserved for the next index; older, removed or missing entries are gone. e.g.
     * write position 500: a current-round entry at block 400 is live, a previous-round one there
     * is not.
     */
    private boolean isOverWrited(CossObject co) {
        if (co == null) {
            return true;
        }

        if (co.mDataLen == 0) {
            return true;
        }

        if (co.mPharse == mCossCacheInfo.mPharse && co.mFpos < mCossCacheInfo.mFDataPos) {
            return false;
        } else if (co.mPharse + 1 == mCossCacheInfo.mPharse) {
            if (co.mFpos >= mCossCacheInfo.mFDataPos) {
                return false;
            }
            if (co.mFpos >= mCossCacheInfo.mFIndexPos
                    && co.mFpos < mCossCacheInfo.mFIndexPos + INDEX_BLOCKNUM) {
                return false;
            }
        }

        return true;
    }

    /**
     * Drops every entry isOverWrited rejects and every key left without categories; removals are
     * collected first and applied after each walk, so no SparseArray changes while it is walked by
     * index.
     */
    private void cleanOverWriteMap() {
        int size = mCossObjectMap.size();
        List<Integer> markForcleanObject = new ArrayList<Integer>(1024);
        List<Integer> markForcleanCategory = new ArrayList<Integer>(5);

        for (int i = 1; i <= size; i++) {
            SparseArray<CossObject> categoryMap = mCossObjectMap.valueAt(size - i);
            int keyHash = mCossObjectMap.keyAt(size - i);
            int smallSize = categoryMap.size();
            CossObject co = null;
            for (int j = 1; j <= smallSize; j++) {
                co = categoryMap.valueAt(smallSize - j);
                if (isOverWrited(co)) {
                    markForcleanCategory.add(co.mCategory);
                }
            }

            for (Integer smallCategory : markForcleanCategory) {
                categoryMap.remove(smallCategory);
            }
            markForcleanCategory.clear();

            if (categoryMap.size() == 0) {
                markForcleanObject.add(keyHash);
            }
        }

        for (Integer cossObjKey : markForcleanObject) {
            mCossObjectMap.remove(cossObjKey);
        }
    }

    /**
     * If the buffer holds at least one entry, writes it with its header at mFIndexPos; the next
     * index then goes at the data position and data 11 blocks later. Then, when the data position
     * has reached mMaxBlockNum or isEndFlush is set, starts a new round: prunes the map, resets
     * positions to blocks 1 and 12, increments the round and rewrites the info block. Returns
     * false only when the index write fails, with the buffer position restored.
     */
    private boolean flushCossIndex(boolean isEndFlush) {
        int objSize = mCossObjectBuffer.position();
        // only flush when at least one object follows the index header
        if (objSize >= 2 * CossObject.COSS_OBJECT_SIZE) {
            mCossObjectBuffer.position(0);
            CossObjectIndex objectIndex = new CossObjectIndex();
            // The next pointer is where the following index will be written, which is how loadFile
            // walks the chain.
            objectIndex.mNextIndexPos = mCossCacheInfo.mFDataPos;
            // e.g. a full buffer is 1408 bytes, 1408 / 22 = 64 slots, minus the header slot gives
            // 63 entries.
            objectIndex.mObjectNum = (byte) (objSize / CossObject.COSS_OBJECT_SIZE - 1);
            objectIndex.mPharse = mCossCacheInfo.mPharse;
            objectIndex.mPreIndexPos = mCossCacheInfo.mPreIndexPos;
            CossObjectIndex.writeCossIndex(mCossObjectBuffer, objectIndex);

            try {
                mFileChannel.write(ByteBuffer.wrap(mCossObjectBuffer.array(), 0, objSize),
                        mCossCacheInfo.mFIndexPos * BLOCKSIZE);
                mCossCacheInfo.mPreIndexPos = mCossCacheInfo.mFIndexPos;
                mCossCacheInfo.mFIndexPos = mCossCacheInfo.mFDataPos;
                mCossCacheInfo.mFDataPos = mCossCacheInfo.mFIndexPos + INDEX_BLOCKNUM;
                mCossObjectBuffer.position(CossObject.COSS_OBJECT_SIZE);
            } catch (IOException e) {
                Log.e(LOG_TAG, "write file info failed: " + e.getMessage());
                mCossObjectBuffer.position(objSize);
                return false;
            }
        }

        if (mCossCacheInfo.mFDataPos >= mCossCacheInfo.mMaxBlockNum || isEndFlush) {
            // Pruning runs before the positions reset and the round moves on, so entries are
            // judged against the end-of-round state.
            cleanOverWriteMap();
            ByteBuffer coiBuffer = mBufferPool.obtainKeyBuffer();
            mCossCacheInfo.mFIndexPos = FILEINFO_BLOCKNUM;
            mCossCacheInfo.mFDataPos = FILEINFO_BLOCKNUM + INDEX_BLOCKNUM;
            mCossCacheInfo.mPharse++;

            CossCacheInfo.writeCossInfo(coiBuffer, mCossCacheInfo);
            coiBuffer.position(BLOCKSIZE);

            CossObjectIndex objectIndex = new CossObjectIndex();
            objectIndex.mNextIndexPos = FILEINFO_BLOCKNUM;
            objectIndex.mObjectNum = 0;
            objectIndex.mPharse = mCossCacheInfo.mPharse;
            // The new round's first index points back to the last index of the finished round;
            // loadFile follows that pointer to find previous-round data still in the file.
            objectIndex.mPreIndexPos = mCossCacheInfo.mPreIndexPos;
            CossObjectIndex.writeCossIndex(coiBuffer, objectIndex);

            try {
                // The 13-byte info plus, from offset 128, the 22-byte index header: 150 bytes at
                // the start of the file.
                mFileChannel.write(ByteBuffer.wrap(coiBuffer.array(), 0, coiBuffer.position()), 0);
            } catch (IOException e) {
                Log.e(LOG_TAG, "write file info failed: " + e.getMessage());
            }
            mBufferPool.recycleKeyBuffer(coiBuffer);
        }
        return true;
    }

    /**
     * Queues an entry in the index buffer and flushes when no slot is left for another; a failed
     * flush takes the entry out again and returns false. Only after that is the entry put into the
     * map, replacing any entry for the same key and category.
     */
    private boolean writeCossIndex(CossObject obj) {
        int objSize = mCossObjectBuffer.position();
        CossObject.writeOneObject(mCossObjectBuffer, obj);
        // e.g. after the 63rd entry the position is 64 * 22 = 1408, and 1408 + 22 exceeds the
        // capacity, so the index is flushed.
        if ((mCossObjectBuffer.position() + CossObject.COSS_OBJECT_SIZE >
                mCossObjectBuffer.capacity()) && !flushCossIndex(false)) {
            mCossObjectBuffer.position(objSize);
            return false;
        }

        addIndex2Map(obj, true, null);
        return true;
    }

    /**
     * Validates sizes, then under the write lock stores header, key, data and description in one
     * gathering write at the data position, advances that position by the blocks used and queues
     * an index entry. If the entry would run past mMaxBlockNum, or the disk has less free space
     * than it needs, the round ends first and the entry goes to block 12.
     */
    private boolean write(String key, int category, byte[] data, byte[] description, boolean isForUpdate) {
        if (TextUtils.isEmpty(key) || data == null || data.length == 0) {
            return false;
        }

        short descriptionLen = 0;
        if (description != null) {
            descriptionLen = (short) description.length;
        }
        CossObjectHeader cossObjectHeader = new CossObjectHeader((byte) 0, data.length,
                descriptionLen, key, category);
        // The header holds the description length in a short, so a longer description is refused.
        if (cossObjectHeader.mKeyLen > MAX_KEY_LEN || (data.length + descriptionLen) > MAX_VALUE_LEN
                || data.length == 0 || (description != null && description.length > Short.MAX_VALUE)) {
            Log.w(LOG_TAG, "key need less than " + MAX_KEY_LEN + "byte; value need less than "
                    + MAX_VALUE_LEN + " byte;");
            Log.w(LOG_TAG, "key is " + key + "value length is " + data.length);
            return false;
        }

        try {
            mLock.writeLock().lock();

            if (mIsClosed) {
                return false;
            }
            recoverDeleteFile();

            long start = System.nanoTime();

            // Blocks used by the entry, rounded up: e.g. 25 + key 10 + data 1000 = 1035 bytes,
            // (1035 + 127) / 128 = 9 blocks.
            int containerBlockSum = CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE
                    + cossObjectHeader.mKeyLen + cossObjectHeader.mDataLen + descriptionLen;
            containerBlockSum = (containerBlockSum + BLOCKSIZE - 1) / BLOCKSIZE;
            long availableSpace = 0;
            if (!mCossCacheFile.exists()) {
                return false;
            }
            StatFs sfs = new StatFs(mCossCacheFile.getAbsolutePath());
            // getAvailableBytes exists from API 18; older releases multiply available blocks by
            // block size, in long so the product cannot overflow an int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                availableSpace = sfs.getAvailableBytes();
            } else {
                availableSpace = (long) sfs.getAvailableBlocks() * sfs.getBlockSize();
            }

            if ((mCossCacheInfo.mFDataPos + containerBlockSum > mCossCacheInfo.mMaxBlockNum || availableSpace < containerBlockSum
                    * BLOCKSIZE)
                    && !flushCossIndex(true)) {
                return false;
            }
            // Round and position are taken after any wrap above, so the index entry matches where
            // the bytes land.
            cossObjectHeader.mPharse = mCossCacheInfo.mPharse;
            CossObject cossObject = CossObjectHeader.toCossObject(cossObjectHeader, mCossCacheInfo.mFDataPos);

            ByteBuffer keyTmp = mBufferPool.obtainKeyBuffer();
            try {
                ByteBuffer dataBuffer = null;

                mHeaderByteBuffer.position(0);
                CossObjectHeader.writeObjectHeaderFix(mHeaderByteBuffer, cossObjectHeader);
                mHeaderByteBuffer.position(0);

                ByteBuffer keyBuffer = ByteBuffer.wrap(keyTmp.array(), 0, cossObjectHeader.mKeyLen);
                // The key is encoded with the default charset, matching the mKeyLen computed in
                // the constructor and the decoding in readObjectHeaderKey.
                CossObjectHeader.WriteObjectHeaderKey(keyBuffer, cossObjectHeader);
                keyBuffer.position(0);
                if (description != null) {
                    dataBuffer = ByteBuffer.wrap(data);
                    ByteBuffer[] dataStruct = new ByteBuffer[] {
                            mHeaderByteBuffer, keyBuffer, dataBuffer,
                            ByteBuffer.wrap(description)};
                    // A gathering write starts at the channel's position, so it is set first; the
                    // buffer order must match what read and the load scan expect.
                    mFileChannel.position(mCossCacheInfo.mFDataPos * BLOCKSIZE);
                    mFileChannel.write(dataStruct);
                } else {
                    dataBuffer = ByteBuffer.wrap(data);
                    ByteBuffer[] dataStruct = new ByteBuffer[] {
                            mHeaderByteBuffer, keyBuffer, dataBuffer};
                    mFileChannel.position(mCossCacheInfo.mFDataPos * BLOCKSIZE);
                    mFileChannel.write(dataStruct);
                }
                // Advanced before indexing so that a flush triggered by this entry places the next
                // index region after these blocks instead of on top of them.
                mCossCacheInfo.mFDataPos += containerBlockSum;

                if (writeCossIndex(cossObject)) {
                    if (mStatistics != null && !isForUpdate) {
                        long cost = (System.nanoTime() - start) / (1000 * 1000);
                        mStatistics.writePerformace(cost, cossObject.mDataLen);
                    }

                    return true;
                } else {
                    /* the index could not be written, so give the data blocks back */
                    mCossCacheInfo.mFDataPos -= containerBlockSum;
                }

            } catch (IOException e) {
                Log.e(LOG_TAG, "write data failed: " + e.getMessage());
            } finally {
                mBufferPool.recycleKeyBuffer(keyTmp);
            }
        } finally {
            mLock.writeLock().unlock();
        }
        return false;
    }

    public boolean write(String key, int category, byte[] data, byte[] description) {
        return write(key, category, data, description, false);
    }

    /**
     * The shorter overloads use category 0, the same default as read(key) and remove(key).
     */
    public boolean write(String key, byte[] data, byte[] description) {
        return write(key, 0, data, description, false);
    }

    public boolean write(String key, byte[] data) {
        return write(key, 0, data, null, false);
    }

    /**
     * Cuts the file down to the info block and forgets all entries and queued index slots; the
     * round counter is kept. If nothing is written before the next open, loadFile finds 12 blocks
     * or fewer and rebuilds the file.
     */
    public boolean clear() {
        try {
            mLock.writeLock().lock();
            if (mIsClosed) {
                return false;
            }
            recoverDeleteFile();
            try {
                mFileChannel.truncate(BLOCKSIZE);
            } catch (IOException e) {
                Log.e(LOG_TAG, "clear data failed: " + e.getMessage());
                return false;
            }

            mCossObjectBuffer.position(CossObject.COSS_OBJECT_SIZE);
            mCossObjectMap.clear();
            mCossCacheInfo.mFDataPos = FILEINFO_BLOCKNUM + INDEX_BLOCKNUM;
            mCossCacheInfo.mFIndexPos = FILEINFO_BLOCKNUM;
            mCossCacheInfo.mPreIndexPos = 0;

            return true;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Reports the current file length, not the configured maximum, and reads it without the lock;
     * 0 on an I/O error.
     */
    public long getCacheSize() {
        try {
            return mFileChannel.size();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Keeps up to 5 spare 1024-byte buffers as a stack: obtain pops the most recent or allocates a
     * new one, and recycle drops buffers beyond the limit. A buffer must not be used after it is
     * recycled, since the next obtain can hand it out.
     */
    static class BufferPool {

        private final int KEY_BUFFER_CAPACITY = 5;

        private List<ByteBuffer> mKeyBuffer = new ArrayList<ByteBuffer>();

        public ByteBuffer obtainKeyBuffer() {
            synchronized (mKeyBuffer) {
                int byteBufferIndex = mKeyBuffer.size();
                if (byteBufferIndex > 0) {
                    ByteBuffer tmp = mKeyBuffer.get(byteBufferIndex - 1);
                    mKeyBuffer.remove(byteBufferIndex - 1);
                    // Only the position is reset; the bytes stay as the last user left them.
                    tmp.position(0);
                    return tmp;
                } else {
                    return ByteBuffer.allocate(MAX_KEY_LEN);
                }
            }
        }

        public void recycleKeyBuffer(ByteBuffer byteBuffer) {
            if (byteBuffer == null) {
                return;
            }

            synchronized (mKeyBuffer) {
                if (mKeyBuffer.size() < KEY_BUFFER_CAPACITY) {
                    mKeyBuffer.add(byteBuffer);
                } else {
                    /* left up to GC */
                }
            }

        }

        public void clear() {
            synchronized (mKeyBuffer) {
                mKeyBuffer.clear();
            }
        }
    }

    /**
     * Holds positions and round in memory; only the marker, size in blocks, round and block size
     * go into the 13-byte info block, so the index and data positions are rebuilt on load.
     */
    static class CossCacheInfo {
        private int mCossCacheFlag = COSSCACHE_FLAG;

        /**
         * Block where the next index region will be written.
         */
        private int mFIndexPos;

        /**
         * Block of the last index written, stored as the back pointer of the next one.
         */
        private int mPreIndexPos;

        private int mMaxBlockNum;

        /**
         * Next free data block; reaching mMaxBlockNum ends the round.
         */
        private int mFDataPos;

        /**
         * Round counter, a byte incremented at each wrap and stored in every header and entry to
         * tell rounds apart.
         */
        private byte mPharse;

        private int mBlockSize;

        public static void writeCossInfo(ByteBuffer bufferOut, CossCacheInfo cossInfo) {
            if (cossInfo == null || bufferOut == null) {
                return;
            }
            bufferOut.putInt(cossInfo.mCossCacheFlag);
            bufferOut.putInt(cossInfo.mMaxBlockNum);
            bufferOut.put(cossInfo.mPharse);
            bufferOut.putInt(cossInfo.mBlockSize);
        }

        public static CossCacheInfo readCossInfo(ByteBuffer bufferIn) {
            if (bufferIn == null) {
                return null;
            }

            CossCacheInfo cossCacheInfo = new CossCacheInfo();

            cossCacheInfo.mCossCacheFlag = bufferIn.getInt();
            cossCacheInfo.mMaxBlockNum = bufferIn.getInt();
            cossCacheInfo.mPharse = bufferIn.get();
            cossCacheInfo.mBlockSize = bufferIn.getInt();

            return cossCacheInfo;
        }

        /**
         * Copies everything except the marker and mPreIndexPos.
         */
        public static void Copy(CossCacheInfo srcCossCacheInfo,
                CossCacheInfo dstCossCacheInfo) {
            dstCossCacheInfo.mFIndexPos = srcCossCacheInfo.mFIndexPos;
            dstCossCacheInfo.mMaxBlockNum = srcCossCacheInfo.mMaxBlockNum;
            dstCossCacheInfo.mFDataPos = srcCossCacheInfo.mFDataPos;
            dstCossCacheInfo.mPharse = srcCossCacheInfo.mPharse;
            dstCossCacheInfo.mBlockSize = srcCossCacheInfo.mBlockSize;
        }
    }

    /**
     * Header of one index region, 22 bytes so it fills exactly the first entry slot; the order of
     * the writes below is the on-disk order.
     */
    static class CossObjectIndex {
        public static final int COSS_OBJECT_INDEX_FLAG = 428216579;

        public int mFlags = COSS_OBJECT_INDEX_FLAG;

        public byte mPharse;

        public byte mObjectNum;

        public int mPreIndexPos;

        public int mNextIndexPos;

        public long m4Extends = 0;

        public static void writeCossIndex(ByteBuffer bufferOfObjectIndex,
                CossObjectIndex objectIndex) {
            if (objectIndex == null || bufferOfObjectIndex == null) {
                return;
            }

            bufferOfObjectIndex.putInt(objectIndex.mFlags);
            bufferOfObjectIndex.put(objectIndex.mPharse);
            bufferOfObjectIndex.put(objectIndex.mObjectNum);
            bufferOfObjectIndex.putInt(objectIndex.mPreIndexPos);
            bufferOfObjectIndex.putInt(objectIndex.mNextIndexPos);
            bufferOfObjectIndex.putLong(objectIndex.m4Extends);
        }

        public static CossObjectIndex readCossIndex(ByteBuffer bufferIn) {
            CossObjectIndex cossObjIndex = new CossObjectIndex();
            cossObjIndex.mFlags = bufferIn.getInt();
            if (cossObjIndex.mFlags != COSS_OBJECT_INDEX_FLAG) {
                return null;
            }

            cossObjIndex.mPharse = bufferIn.get();
            cossObjIndex.mObjectNum = bufferIn.get();
            cossObjIndex.mPreIndexPos = bufferIn.getInt();
            cossObjIndex.mNextIndexPos = bufferIn.getInt();
            cossObjIndex.m4Extends = bufferIn.getLong();
            return cossObjIndex;
        }
    }

    /**
     * One index entry: block, round, key hash, combined data-plus-description length and category,
     * 22 bytes on disk. mHeatedCount lives only in memory; the byte in its place is always written
     * as 0.
     */
    static class CossObject {
        public static final short COSS_OBJECT_SIZE = 22;

        public int m4Extends = 0;

        public int mFpos;

        public byte mPharse;

        public byte mHeatedCount;

        public int mKeyHash;

        public int mDataLen;

        public int mCategory;

        /**
         * Saturates at 127 so the byte never wraps negative.
         */
        public byte heatCossObject() {
            if (mHeatedCount < Byte.MAX_VALUE) {
                mHeatedCount++;
            }

            return mHeatedCount;
        }

        public static void writeOneObject(ByteBuffer buffer, CossObject obj) {
            if (obj == null || buffer == null) {
                return;
            }

            buffer.putInt(obj.mFpos);
            buffer.put(obj.mPharse);
            buffer.put((byte) 0);
            buffer.putInt(obj.mKeyHash);
            buffer.putInt(obj.mDataLen);
            buffer.putInt(obj.mCategory);
            buffer.putInt(obj.m4Extends);
        }

        public static CossObject readOneObject(ByteBuffer buffer) {
            if (buffer == null) {
                return null;
            }

            CossObject blockObject = new CossObject();

            blockObject.mFpos = buffer.getInt();
            blockObject.mPharse = buffer.get();
            blockObject.mHeatedCount = buffer.get();
            blockObject.mKeyHash = buffer.getInt();
            blockObject.mDataLen = buffer.getInt();
            blockObject.mCategory = buffer.getInt();
            blockObject.m4Extends = buffer.getInt();

            return blockObject;
        }
    }

    /**
     * Fixed 25-byte header written before each entry's key, data and description; it repeats
     * round, lengths and category so the load scan can rebuild entries no index recorded.
     */
    static class CossObjectHeader {

        public static final int COSS_OBJECT_HEADER_FLAG = 538052376;

        public static final short COSS_OBJECT_HEADER_FIXSIZE = 25;

        public int mFlags = COSS_OBJECT_HEADER_FLAG;

        public byte mPharse;

        public int mDataLen;

        public short mDescriptionLen;

        public short mKeyLen;

        public int mCategory;

        public byte mHeatedCount;

        public byte m4Extends1;

        public short m4Extends2;

        public int m4Extends3;

        public String mKey;

        public CossObjectHeader(byte phase, int dataLen, short descriptionLen, String key, int category) {
            mKey = key;
            if (mKey != null) {
                // The key length is the byte count in the platform default charset, the encoding
                // used everywhere keys are written and compared.
                mKeyLen = (short) key.getBytes().length;
            }
            mPharse = phase;
            mDataLen = dataLen;
            mDescriptionLen = descriptionLen;
            mCategory = category;
        }

        /**
         * Needs mKey set, since the hash comes from it; the entry's length is data plus
         * description.
         */
        public static CossObject toCossObject(CossObjectHeader header, int fpos) {
            if (header == null) {
                return null;
            }
            CossObject obj = new CossObject();
            obj.mDataLen = header.mDataLen + header.mDescriptionLen;
            obj.mPharse = header.mPharse;
            obj.mKeyHash = header.mKey.hashCode();
            obj.mHeatedCount = header.mHeatedCount;
            obj.mFpos = fpos;
            obj.mCategory = header.mCategory;

            return obj;
        }

        public static void writeObjectHeaderFix(ByteBuffer buffer, CossObjectHeader objectHeader) {
            if (objectHeader == null || buffer == null) {
                return;
            }

            buffer.putInt(objectHeader.mFlags);
            buffer.put(objectHeader.mPharse);
            buffer.putInt(objectHeader.mDataLen);
            buffer.putShort(objectHeader.mDescriptionLen);
            buffer.putInt(objectHeader.mCategory);
            buffer.putShort(objectHeader.mKeyLen);
            buffer.put(objectHeader.mHeatedCount);
            buffer.put(objectHeader.m4Extends1);
            buffer.putShort(objectHeader.m4Extends2);
            buffer.putInt(objectHeader.m4Extends3);
        }

        public static void WriteObjectHeaderKey(ByteBuffer buffer, CossObjectHeader objectHeader) {
            if (objectHeader == null || buffer == null) {
                return;
            }

            buffer.put(objectHeader.mKey.getBytes());
        }

        public static CossObjectHeader readObjectHeaderFix(ByteBuffer buffer) {
            if (buffer == null) {
                return null;
            }

            int flags = buffer.getInt();
            if (flags != COSS_OBJECT_HEADER_FLAG) {
                return null;
            }

            // Java evaluates arguments left to right, so these reads take round, data length,
            // description length and category in the order writeObjectHeaderFix wrote them.
            CossObjectHeader cossObjHeader = new CossObjectHeader(buffer.get(), buffer.getInt(),
                    buffer.getShort(), null, buffer.getInt());
            cossObjHeader.mKeyLen = buffer.getShort();
            cossObjHeader.mHeatedCount = buffer.get();
            cossObjHeader.m4Extends1 = buffer.get();
            cossObjHeader.m4Extends2 = buffer.getShort();
            cossObjHeader.m4Extends3 = buffer.getInt();

            return cossObjHeader;
        }

        public static void readObjectHeaderKey(ByteBuffer buffer, int keylen,
                CossObjectHeader out) {
            if (out == null) {
                return;
            }

            // Decodes from the start of the backing array, whatever the buffer's position.
            out.mKey = new String(buffer.array(), 0, keylen);
        }

        public static byte[] key2Byte(String key) {
            return key.getBytes();
        }
    }

    /**
     * Result of a read; mHeated is the entry's heat count after this read, capped at 127.
     */
    public static class CacheObject {
        public byte[] mData;
        public byte[] mDescription;
        public byte mHeated;
    }

}
