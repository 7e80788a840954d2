package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Disk tile cache.
 * Runs its own background thread for batched reads and writes.
 */
public final class TileFileCache implements Runnable
{
    private static WeakReference contextRef;
    /**
     * Bytes 0 to 3 form the file magic; bytes 4 and 5 hold the version little-endian and are
     * rewritten by setVersion. The array is static, so every instance shares it.
     */
    private static final byte[] header = {89, 78, 68, 88, 1, 0 /*  version */};
    /**
     * Only bytes 0 to 3 feed this value, so later version changes never alter it.
     */
    private static final int expectedMagic = MapUtils.readIntLE(header, 0);
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    // Threading
    private volatile Thread worker;
    private final Object threadLock = new Object();
    private boolean wakeRequested;
    private boolean flushPending;
    private final Object listLock = new Object();
    private final ArrayList writeQueue = new ArrayList();
    private final ArrayList readQueue = new ArrayList();

    // Config
    private String rootPath = "";
    /**
     * Indexes into the batch for the tiles of the file being read. It doubles whenever it fills,
     * so it never needs to shrink.
     */
    private int[] tileIndexes = new int[600];
    private final int[] digitsPerZoom = new int[24];
    private byte[] readBuffer = new byte[6000];
    /**
     * A full tile path, root prefix included, must fit in 300 chars.
     */
    private final char[] pathBuffer = new char[300];
    /**
     * One prefix per zoom 0 to 23, built by run() before any file is read.
     */
    private final char[][] zoomPrefixes = new char[24][];
    private final char separator;
    private static int prefixLength;
    public static int pendingVersion = -1;
    private static int version = 1;
    public volatile boolean stopped;
    public volatile boolean cancelled;
    public volatile boolean enabled;

    private boolean dirty;
    private volatile int progress = 0;
    private boolean clearRequested = false;
    private boolean deleteFailed = false;
    private boolean cleanupPending;


    public native void readTilesAll(Tile[] tiles);
    public native void writeTile(int tileX, int tileY, int zoom, int type, byte[] data);
    public native void deleteCache();
    public native void createCache();

    static {
        System.loadLibrary("cache");
    }

    public TileFileCache(Context context)
    {
        this.separator = File.separatorChar;
        initialize(context);
    }

    public String getCacheDirectory()
        {
            if (rootPath == null || rootPath.equals("")) resolveRootPath();
            return rootPath + "data" + separator + "cache";
        }

    public char getSeparator() {
                return separator;
            }

    /**
     * Reset all state and configure for first use (or reuse).
     */
    public void initialize(Context context)
    {
        contextRef = new WeakReference(context);
        this.enabled = true;
        this.stopped = false;
        this.wakeRequested = false;
        this.flushPending = false;
        this.writeQueue.clear();
        this.readQueue.clear();

        for (int zoom = 0; zoom < 24; zoom++) {
            int count = 0;
            // Counts how many 8-bit steps fit below the tile count 4^(zoom+1), which is the number
            // of hex digits one axis needs for coordinates below 2^(zoom+1). Zoom 3 (16 per side)
            // gives 1, zoom 4 (32) gives 2, zoom 8 (512) gives 3, zoom 23 gives 6.
            for (long grid = 4L << (zoom << 1), span = 1L; span < grid; span <<= 8)
                count++;
            this.digitsPerZoom[zoom] = count;
        }

        this.worker = null;
        this.cancelled = false;
        this.dirty = false;

        // A version queued before this instance existed is applied now and marks the data dirty.
        if (pendingVersion > version) {
            setVersion(pendingVersion, true);
        }
    }

    public void setVersion(int newVersion, boolean markDirty) {
            version = newVersion;
            MapUtils.writeShortLE(newVersion, header, 4);
            // Only ever sets dirty, never clears it.
            this.dirty |= markDirty;
        }

    /**
     * Compute absolute root path, preferring external storage.
     */
    public synchronized void resolveRootPath()
    {
        String path = null;
        if (Environment.getExternalStorageState().equals("mounted"))
        {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else
        {
            Context ctx = (Context) contextRef.get();
            if (ctx != null)
                path = ctx.getDir("tilestore", 1).getAbsolutePath();
        }
        if (path == null) path = "./";
        
        String computedPath = appendAppDir(path);
        // Only the first resolved path is kept. Later calls never switch storage, even if the
        // mount state changed. For example "/sdcard" becomes "/sdcard/tilestore/".
        if (rootPath.equals("")) rootPath = computedPath;
    }

    /**
     * Stop or cancel the worker thread.
     * @param force true to mark the cache stopped; false to only cancel the worker
     * @return the current worker thread reference
     */
    public Thread detachWorker(boolean force)
    {
        Thread current;
        synchronized (this.threadLock)
        {
            current = this.worker;
            clearRequested = false;
            // A pending cleanup forces a full stop even when only a cancel was asked. Without
            // force the worker finishes its current write batch and leaves at the next cancelled
            // check. run() then resets cancelled.
            if (force || cleanupPending)
            {
                this.worker = null;
                this.stopped = true;
            } else
            {
                cancelled = true;
            }
            if (cleanupPending)
            {
                cleanupPending = false;
                // Makes deleteOldFiles return at once, so a cleanup that was never run is not
                // retried.
                deleteFailed = true;
            }
            // Wakes a worker blocked in the idle wait so it can see the new flags.
            this.threadLock.notifyAll();
        }
        // Returned so the caller can join the old worker after the reference is cleared.
        return current;
    }

    /**
     * Main worker loop. Initializes paths, then alternates between:
     * - Writing queued tiles to the cache file
     * - Reading requested tile data from the cache file
     * - Idling until new work arrives
     */
    public void run()
    {
        try
        {

            resolveRootPath();

            // Build the per-zoom path prefixes
            String basePath = rootPath + "cache" + separator;
            for (int z = 0; z < this.zoomPrefixes.length; z++)
                this.zoomPrefixes[z] = (basePath + z + separator).toCharArray();

            // zoomPrefixes[0] is basePath + "0" + separator, so this equals basePath's length.
            // Path comparisons in loadFromFiles skip everything up to this index.
            prefixLength = this.zoomPrefixes[0].length - 2;

            this.flushPending = false;
            this.enabled = true;
        } catch (Throwable error)
        {
            // Setup failed, so tear down as on a normal exit. Queued reads are still handed back
            // to the tile manager.
            if (writeQueue != null)
                writeQueue.clear();
            this.worker = null;
            contextRef = null;
            this.stopped = true;
            releaseReadQueue();
            return;
        }

        long lastWriteTime = System.currentTimeMillis();

        long now;
        Tile[] writeBatch;
        while (this.worker != null && !this.stopped)
        {
            writeBatch = null;
            Tile[] readRequests = null;

            // Swap out queues under lock to minimize contention
            synchronized (this.listLock)
            {
                boolean shouldFlush = false;
                // Writes take priority and reads are never taken in the same pass. With no reads
                // waiting, queued writes wait until 15 s have passed since the last batch. With
                // reads waiting, writes flush only once 10 or more are queued. requestFlush
                // overrides both.
                if (readQueue.isEmpty())
                {
                    if (writeQueue.size() > 0)
                    {
                        now = System.currentTimeMillis();
                        if (now - lastWriteTime > 15000L)
                        {
                            shouldFlush = true;
                        }
                    }
                } else if (writeQueue.size() >= 10)
                {
                    shouldFlush = true;
                }

                if (shouldFlush || flushPending)
                {
                    this.flushPending = false;
                    writeBatch = new Tile[writeQueue.size()];
                    writeQueue.toArray(writeBatch);
                    writeQueue.clear();
                } else if (!this.cancelled)
                {
                    int size = this.readQueue.size();
                    if (size > 0)
                    {
                        readRequests = new Tile[size];
                        readQueue.toArray(readRequests);
                        readQueue.clear();
                    }
                }
            }

            if (writeBatch != null && writeBatch.length > 0)
            {
                try
                {
                    // Write each queued tile to the cache file via JNI
                    for (int j = 0; j < writeBatch.length; j++)
                    {
                        writeTile(writeBatch[j].tileX, writeBatch[j].tileY,
                                writeBatch[j].zoom, writeBatch[j].type, writeBatch[j].getPureData());
                    }
                } catch (Exception e)
                {
                    // After any write failure enabled is false, and queueWrite drops every later
                    // tile.
                    this.enabled = false;
                } catch (Error e)
                {
                    this.enabled = false;
                }
                // Updated even when the batch failed, so a failing write is retried no sooner than
                // the normal interval.
                lastWriteTime = System.currentTimeMillis();
            }

            // A cancel ends the loop once a flush asked for before it is written.
            if (this.cancelled && !this.flushPending) break;

            if (readRequests != null)
            {
                try
                {
                    // Read all tile data from the cache file in one batch
                    readTilesAll(readRequests);
                    ArrayList fallbackRequests = new ArrayList(readRequests.length);
                    for (int j = 0; j < readRequests.length; j++)
                    {
                        if (readRequests[j].getPureData() != null && readRequests[j].getPureData().length != 0)
                        {
                            // Data found — store it on the tile
                            readRequests[j].notifyOnLoad = false;
                            // Tiles found by the native read are marked not to notify.
                            // WifiCellCollector instances never fall back to the per-file lookup.
                            readRequests[j].setPureData(readRequests[j].getPureData());
                        } else if (!(readRequests[j] instanceof WifiCellCollector))
                        // Not found — try the cache files directly (unless it's a WiFi collector)
                        {
                            readRequests[j].notifyOnLoad = true;
                            fallbackRequests.add(readRequests[j]);
                        }
                    }
                    if (fallbackRequests.size() > 0)
                    {
                        // Read cache-miss tiles from the cache files
                        loadFromFiles((Tile[]) fallbackRequests.toArray(new Tile[0]));
                    }
                } catch (Exception e)
                {
                    this.enabled = false;
                } catch (Error e)
                {
                }
                // Hand every tile in the batch back to the tile manager
                for (int j = readRequests.length - 1; j >= 0; j--)
                {
                    releaseTile(readRequests[j]);
                }
                // Trigger a repaint to show newly loaded tiles
                MapTileLayer.getInstance().requestRepaint();
            }

            // Delete old cache files if a clear was requested
            if (this.clearRequested && !this.cancelled)
            {
                // Order matters: the native cache is dropped, then old files are deleted, then the
                // native cache is recreated. deleteOldFiles also resets clearRequested.
                deleteCache();
                deleteOldFiles();
                createCache();
            }

            // Idle: wait for new work unless a wake-up or clear was requested
            if (!this.stopped && !this.cancelled)
            {
                synchronized (this.threadLock)
                {
                    // A pending wake or clear, a pass that wrote and left the reads for the next
                    // one, or a cancel or stop that came since the check above only yields, so the
                    // loop runs again at once (and a cancel or stop ends it).
                    // Otherwise the wait ends on notifyAll from wakeWorker, requestFlush or
                    // detachWorker, on an interrupt, or after a second, so queued writes are
                    // flushed on time and queued reads are taken even when nothing wakes the worker.
                    if (this.wakeRequested || this.clearRequested || writeBatch != null
                            || this.cancelled || this.stopped)
                    {
                        Thread.yield();
                    } else
                    {
                        try
                        {
                            this.threadLock.wait(1000L);
                        } catch (InterruptedException ignore)
                        {
                        }
                    }
                    this.wakeRequested = false;
                }
            }
        }

        if (writeQueue != null)
            writeQueue.clear();
        this.worker = null;
        contextRef = null;
        this.stopped = true;
        // Reset so a later startWorker gets a worker that is not already cancelled.
        this.cancelled = false;
        releaseReadQueue();

        Log.w("file cache", "DESTROYED!!!");
    }

    /**
     * Enqueue a tile for writing to the disk cache.
     * Filters out invalid coordinates, empty data, and disabled caching.
     */
    public void queueWrite(Tile tile)
    {
        // Only payloads of 8 to 65535 bytes are stored.
        if (tile.getPureData() == null || tile.getPureData().length < 8
                || tile.getPureData().length >= 65536)
            return;
        boolean rejected = false;
        int x = tile.tileX, y = tile.tileY, zoom = tile.zoom;
        // Coordinates must be below 2 << zoom on both axes. For example zoom 3 allows 0 to 15, and
        // zoom must be 0 to 23.
        if ((x < 0) || (y < 0) || (zoom < 0) || (zoom >= 24)
                || (x >= (2 << zoom)) || (y >= (2 << zoom)))
            rejected = true;
        else if (!this.enabled)
            rejected = true;
        if (rejected) return;

        // Skip tiles without a decoded bitmap unless they are flagged
        Bitmap bmp = null;
        try
        {
            // A getBitmap failure counts as no bitmap. Such tiles are queued only if
            // tile.cancelled is set.
            bmp = tile.getBitmap();
        } catch (Throwable t)
        {
        }
        boolean shouldQueue = (bmp != null) || tile.cancelled;
        if (!shouldQueue) return;

        synchronized (this.listLock)
        {
            this.writeQueue.add(tile);
        }
        startWorker();
    }

    /** Force the worker to flush pending writes immediately. */
    public void requestFlush()
    {
        synchronized (this.threadLock)
        {
            this.flushPending = true;
            this.wakeRequested = true;
            this.threadLock.notifyAll();
        }
    }

    /**
     * Enqueue a tile for reading from the disk cache.
     * Deduplicates against existing pending reads.
     */
    public void queueRead(Tile tile)
    {
        if (this.stopped)
        {
            // Once stopped, the tile goes straight back to the tile manager instead of being
            // queued.
            releaseTile(tile);
            return;
        }

        synchronized (this.listLock)
        {
            boolean isDuplicate = false;
            int x = tile.tileX, y = tile.tileY, zoom = tile.zoom, type = tile.type;
            for (int j = 0; j < this.readQueue.size(); j++)
            {
                Tile other = (Tile) this.readQueue.get(j);
                // A tile matching a queued one on x, y, zoom and type is not queued again.
                if ((other.tileX == x) && (other.tileY == y) && (other.zoom == zoom) && (other.type == type))
                {
                    isDuplicate = true;
                    break;
                }
            }
            if (isDuplicate) return;

            // Add to the read queue
            this.readQueue.add(tile);
        }
        startWorker();
    }

    /** Start the worker thread if it is not already running. */
    private void startWorker()
    {
        synchronized (this.threadLock)
        {
            if (this.worker == null)
            {
                this.worker = new Thread(this, "ymm-file-cache");
                // Lowest thread priority, so cache I/O yields to other work.
                this.worker.setPriority(1);
                this.worker.start();
            }
        }
    }

    /** Signal the worker thread to wake up. */
    public void wakeWorker()
    {
        synchronized (this.threadLock)
        {
            this.wakeRequested = true;
            this.threadLock.notifyAll();
        }
    }

    /**
     * Read tile data directly from the cache files.
     *
     * Tiles are sorted by file path, and tiles of one file by their index
     * position, so each file is opened once and read sequentially.
     *
     * @return the given tiles
     */
    private Tile[] loadFromFiles(Tile[] tiles) throws IOException
    {
        if ((tiles == null) || (tiles.length == 0) || this.stopped) return tiles;
        int count = tiles.length;

        // Resolve each tile to its cache file path and index position
        for (int h = 0; h < count; h++)
        {
            Tile t = tiles[h];
            // Copy zoom-level directory prefix into path buffer
            char[] prefix = this.zoomPrefixes[t.zoom];
            // Path is built as zoomPrefix, then one "hx hy" directory level per leading hex digit
            // pair, then the last pair and the type nibble as the file name.
            System.arraycopy(prefix, 0, this.pathBuffer, 0, prefix.length);
            int pos = prefix.length;
            int cumX = 0, cumY = 0;
            int digits = this.digitsPerZoom[t.zoom];

            // Iterate through the hex digits of the tile coordinate
            int place = 1 << 4 * (digits - 1);
            int digitX = 0, digitY = 0;
            for (int g = 0; g < digits - 2; g++)
            {
                digitX = (t.tileX - cumX) / place;
                digitY = (t.tileY - cumY) / place;
                cumX += place * digitX;
                cumY += place * digitY;
                place >>= 4;

                if (g < digits - 3)
                {
                    this.pathBuffer[(pos++)] = hexDigits[digitX];
                    this.pathBuffer[(pos++)] = hexDigits[digitY];
                }

                if (g < digits - 3)
                    this.pathBuffer[(pos++)] = this.separator;
            }
            this.pathBuffer[(pos++)] = hexDigits[digitX];
            this.pathBuffer[(pos++)] = hexDigits[digitY];

            // Interleave the remaining x/y bits (Morton order); each index entry takes 6 bytes
            int spreadX = t.tileX - cumX;
            // Spreads the low 16 bits of x into the even bit positions. y goes into the odd ones
            // below, so x=3, y=1 interleave to 7 and give index byte position 42.
            spreadX = (spreadX | spreadX << 8) & 0xFF00FF;
            spreadX = (spreadX | spreadX << 4) & 0xF0F0F0F;
            spreadX = (spreadX | spreadX << 2) & 0x33333333;
            spreadX = (spreadX | spreadX << 1) & 0x55555555;
            int spreadY = t.tileY - cumY;
            spreadY = (spreadY | spreadY << 8) & 0xFF00FF;
            spreadY = (spreadY | spreadY << 4) & 0xF0F0F0F;
            spreadY = (spreadY | spreadY << 2) & 0x33333333;
            spreadY = (spreadY | spreadY << 1) & 0x55555555;
            // Only the low 4 bits of type select the file, so types 16 apart share a file.
            this.pathBuffer[(pos++)] = hexDigits[t.type & 0xF];
            t.cachePath = String.valueOf(this.pathBuffer, 0, pos);
            // While a batch loads, cachePath holds the file path and indexPos the index entry
            // position. payloadOffset and payloadLength later hold the payload offset and length.
            t.indexPos = (spreadX | spreadY << 1) * 6;
        }

        // Insertion sort by path; tiles of the same file by index position
        for (int h = 0; h < count; h++)
        {
            for (int f = h; f > 0; f--)
            {
                String path1 = tiles[(f - 1)].cachePath;
                String path2 = tiles[f].cachePath;

                // Same file if equal beyond the common root prefix
                boolean sameFile = path1.length() == path2.length();
                if (sameFile)
                {
                    for (int j = path1.length() - 1; j > prefixLength; j--)
                    {
                        if (path1.charAt(j) != path2.charAt(j))
                        {
                            sameFile = false;
                            break;
                        }
                    }
                }
                // Same-file tiles are ordered by index position and others by path, so equal paths
                // end up next to each other.
                if (sameFile ? tiles[(f - 1)].indexPos <= tiles[f].indexPos : tiles[(f - 1)].cachePath.compareTo(tiles[f].cachePath) <= 0) break;
                Tile tmp = tiles[f];
                tiles[f] = tiles[(f - 1)];
                tiles[(f - 1)] = tmp;
            }
        }

        // Open each file and read the actual tile data
        String currentPath = null;
        for (int h = 0; h < count; h++)
        {
            String path = tiles[h].cachePath;
            if (!path.equals(currentPath))
            {
                // Set before the existence check, so a missing or rejected file is skipped only
                // once per batch.
                currentPath = path;
                RandomAccessFile file = null;
                try
                {
                    File cacheFile = new File(tiles[h].cachePath);
                    if (!cacheFile.exists()) continue;

                    // Read 10-byte header: 4-byte magic + 2-byte version + 4-byte data offset
                    file = new RandomAccessFile(cacheFile, "r");
                    file.readFully(this.readBuffer, 0, 10);
                    int magic = MapUtils.readIntLE(this.readBuffer, 0);
                    int fileVersion = MapUtils.readShortLE(this.readBuffer, 4);
                    if (magic != expectedMagic)
                    {
                        continue;
                    }
                    // Lower the global version if this file has an older one
                    if ((fileVersion != 1) && (fileVersion < version))
                    {
                        setVersion(fileVersion, true);
                    }
                    int dataOffset = MapUtils.readIntLE(this.readBuffer, 6);
                    if (dataOffset < 0)
                    {
                        continue;
                    }
                    int groupCount = 0;

                    // Group tiles belonging to this file into the tileIndexes array
                    for (int g = 0; g < tiles.length; g++)
                    {
                        // Tiles already holding data are skipped, so each tile is read at most
                        // once.
                        if ((tiles[g].cachePath.compareTo(currentPath) == 0) && (tiles[g].getPureData() == null))
                        {
                            this.tileIndexes[(groupCount++)] = g;
                            if (groupCount >= this.tileIndexes.length)
                            {
                                int[] grown = new int[this.tileIndexes.length << 1];
                                System.arraycopy(this.tileIndexes, 0, grown, 0, this.tileIndexes.length);
                                this.tileIndexes = grown;
                            }
                            // Seek to the tile's index entry and read offset+length
                            file.seek((long) dataOffset + tiles[g].indexPos);
                            try
                            {
                                file.readFully(this.readBuffer, 0, 6);
                            } catch (Exception e)
                            {
                                // A short index read abandons the whole batch. The finally block
                                // still closes the file.
                                return tiles;
                            }
                            int tileOffset = MapUtils.readIntLE(this.readBuffer, 0);
                            int tileLen = MapUtils.readShortLE(this.readBuffer, 4);
                            if (tileLen < 0)
                            {
                                // A negative length is treated as absent. Offset 0 makes the
                                // payload step skip the tile.
                                tileOffset = 0;
                                tileLen = 0;
                            }
                            tiles[g].payloadOffset = tileOffset;
                            tiles[g].payloadLength = tileLen;
                        }
                    }

                    // Sort by file offset so we can read sequentially within this file
                    for (int g = 0; g < groupCount; g++)
                    {
                        // Payloads are read in file-offset order so seeks only move forward.
                        for (int i = g; i > 0 && tiles[this.tileIndexes[(i - 1)]].payloadOffset > tiles[this.tileIndexes[i]].payloadOffset; i--)
                        {
                            int swap = this.tileIndexes[i];
                            this.tileIndexes[i] = this.tileIndexes[(i - 1)];
                            this.tileIndexes[(i - 1)] = swap;
                        }
                    }
                    for (int g = 0; g < groupCount; g++)
                    {
                        Tile t;
                        try
                        {
                            t = tiles[this.tileIndexes[g]];
                        } catch (Exception e)
                        {
                            try
                            {
                                Log.w("FCACHE", "j = " + g + " tilesInCurrentFile.len = " + this.tileIndexes.length
                                        + " tileRequests.len " + tiles.length);
                            } catch (Exception ex)
                            {
                            }
                            try
                            {
                                Log.w("FCACHE", " tilesInCurrentFile[j] = " + this.tileIndexes[g]);
                            } catch (Exception ex)
                            {
                            }
                            continue;
                        }
                        // Offset 0 lies inside the 10-byte file header, so it never marks a
                        // payload.
                        if (t.payloadOffset > 0)
                        {
                            // Read each tile's data payload behind a generated header
                            file.seek(t.payloadOffset);
                            byte[] blob;
                            try
                            {
                                // Buffer is the payload plus a 38-byte header. For example, 1000
                                // payload bytes need 1038. The retry is made once; a second
                                // OutOfMemoryError propagates to run().
                                blob = new byte[t.payloadLength + 38];
                            } catch (OutOfMemoryError noMem)
                            {
                                // OOM recovery: GC, sleep briefly, retry once
                                System.gc();
                                System.gc();
                                try
                                {
                                    Thread.sleep(250L);
                                } catch (Exception ex)
                                {
                                }
                                blob = new byte[t.payloadLength + 38];
                            }
                            // 38-byte header: magic, versions, zero padding, data version and payload length
                            int payloadLen = t.payloadLength;
                            // Layout: magic at 0, two shorts at 4 and 6, 16 zero bytes at 8,
                            // version at 24, ints at 26 and 30, payload length at 34, payload from
                            // 38.
                            MapUtils.writeIntLE(Tile.headerMagic, blob, 0);
                            MapUtils.writeShortLE(1, blob, 4);
                            MapUtils.writeShortLE(1, blob, 6);
                            System.arraycopy(new byte[]{0, 0, 0, 0, 0, 0, 0,
                                                   0, 0, 0, 0, 0, 0,
                                                   0, 0, 0},
                                           0, blob, 8, 16);
                            MapUtils.writeShortLE(version, blob, 24);
                            MapUtils.writeIntLE(0, blob, 26);
                            MapUtils.writeIntLE(1, blob, 30);
                            MapUtils.writeIntLE(payloadLen, blob, 34);

                            // Read the actual tile payload; stop everything at end of file
                            int totalRead = file.read(blob, 38, blob.length - 38);
                            while (totalRead + 38 < blob.length)
                            {
                                int remaining = blob.length - totalRead - 38;
                                int readResult = file.read(blob, totalRead + 38, remaining);
                                if (readResult == -1)
                                {
                                    // End of file abandons the batch. Tiles not yet read keep no
                                    // data.
                                    return tiles;
                                }
                                totalRead += readResult;
                            }
                            t.setPureData(blob);
                        }
                    }
                } finally
                {
                    if (file != null)
                    {
                        try
                        {
                            file.close();
                        } catch (Exception ex)
                        {
                        }
                    }
                }
            }
        }
        return tiles;
    }

    /**
     * Delete all old cache files from both external and internal storage.
     * Walks the directory tree recursively, then deletes each file individually.
     * Sets deleteFailed=true on any failure.
     */
    private void deleteOldFiles()
    {
        this.clearRequested = false;
        this.progress = 0;
        // A previous failure makes this and later calls do nothing but reset the flag and
        // progress.
        if (this.deleteFailed) return;
        try
        {
            // Recursively collect all files in the cache directories
            ArrayList files = new ArrayList();
            if (Environment.getExternalStorageState().equals("mounted"))
            {
                String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                collectFiles(appendAppDir(sdPath) + "cache" + separator, files, false);
                collectFiles(appendAppDir(sdPath) + "data" +  separator + "cache" + separator, files, false);
            }
            Context ctx = (Context) contextRef.get();
            if (ctx != null)
            {
                String internalPath = ctx.getDir("tilestore", 1).getAbsolutePath();
                collectFiles(appendAppDir(internalPath) + "cache" + separator, files, false);
                collectFiles(appendAppDir(internalPath) + "data" +  separator + "cache" + separator, files, false);
            }

            // Delete each collected file, updating progress (10% base + 90% for deletion)
            this.progress = 10;
            int count = files.size();
            for (int i = 0; i < count; i++)
            {
                CacheFileEntry entry = (CacheFileEntry) files.get(i);
                // A failed delete stops the loop at the next entry.
                if (this.deleteFailed) return;
                try
                {
                    File f = new File(entry.directory + separator + entry.fileName);
                    if (!f.delete())
                    {
                        this.progress = 100;
                        this.deleteFailed = true;
                    }
                } catch (Exception ex)
                {
                    this.progress = 100;
                    this.deleteFailed = true;
                }
                // Collecting counts as the first 10 %. For example, entry 100 of 200 gives 55.
                this.progress = (10 + i * 90 / count);
            }
            this.progress = 100;
            // Cleared only when every file was deleted.
            this.cleanupPending = false;
        } catch (Throwable t)
        {
            this.progress = 100;
            this.deleteFailed = true;
        }
    }

    /**
     * Recursively collect files with short names (at most 3 chars, not hidden)
     * under a directory into the given list.
     * @param ignoreAbort true to ignore the abort flag and query file size and time
     */
    private void collectFiles(String root, ArrayList result, boolean ignoreAbort)
    {
        File dir = new File(root);
        if (!dir.exists()) return;
        File[] children = dir.listFiles();
        int j = children.length;
        for (int i = 0; i < j; i++)
        {
            File file = children[i];
            // Without ignoreAbort, a recorded delete failure aborts the walk early.
            if ((!ignoreAbort) && (this.deleteFailed)) return;
            String name = file.getName();
            // Only names of 1 to 3 chars not starting with '.' are collected, files and
            // directories alike.
            if ((name.length() <= 3) && (name.charAt(0) != '.'))
            {
                if (file.isDirectory())
                {
                    collectFiles(file.getAbsolutePath(), result, ignoreAbort);
                } else
                {
                    if (ignoreAbort)
                        file.length();
                    if (ignoreAbort)
                        file.lastModified();
                    result.add(new CacheFileEntry(root, name));
                }
            }
        }
    }

    /**
     * Normalize a path by ensuring it starts and ends with the separator,
     * and append the app sub-directory.
     */
    private String appendAppDir(String path)
    {
        if ((path.length() <= 0) || (path.charAt(path.length() - 1) != separator))
            path = path + separator;
        // "./" becomes "/./" and then "/./tilestore/".
        if ((path.length() <= 0) || (path.charAt(0) != separator))
            path = separator + path;
        path = path + "tilestore" + separator;
        return path;
    }

    /** Hand all pending read-queue tiles back to the tile manager. */
    private synchronized void releaseReadQueue()
    {
        Object[] pending;
        synchronized (this.listLock)
        {
            pending = this.readQueue.toArray();
            this.readQueue.clear();
        }
        for (int i = 0; i < pending.length; i++)
        {
            releaseTile((Tile) pending[i]);
        }
    }

    private static void releaseTile(Tile tile)
    {
        TileCache tm = TileCache.instance;
        if (tm != null)
        {
            // The path stored during loading is dropped before the tile is handed back. Without a
            // TileCache instance the tile is not handed back at all.
            tile.cachePath = null;
            try
            {
                tm.requestTile(tile, true);
            } catch (Throwable t)
            {
            }
        }
    }
}
