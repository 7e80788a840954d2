package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.nio.ShortBuffer;

public class Tile {
	public static BitmapFactory.Options decodeOptions;
	
	/**
	 * Reads the four magic bytes the same way as the first int of a tile blob, so data that starts
	 * with them compares equal.
	 */
	public final static int headerMagic = MapUtils.readIntLE(new byte[] {'Y','T','L','D'}, 0); // Magic
	
	public Tile parentTile, fallbackTile; // Related tiles

	public final int tileX, tileY, zoom, type; // Tile information
	public byte[] pureData; // data as is
	public Bitmap bitmap; // image
	
	/**
	 * Bitmap state
	 * 
	 * loadedState - state of the decoded bitmap, 0 - not loaded
	 * 
	 * targetState - state of the loaded data
	 * 0 - no data
	 * 1 - normal tile
	 * 16 - service tile
	 */
	public byte status, loadedState, targetState, pendingSlot;
	
	/**
	 * Current status
	 * 
	 * 0 - new tile 
	 * 1 - data load from cache
	 * 2 - data load from remote server
	 * 3 - tile is actual
	 * 4 - can't load
	 * 5 - reload requested
	 */
	
	public int loadCount; // Count of tile load
	public int lastHit; // Cached tiles tracking
	public boolean canRetry, custom, forceRetry, loading, outdated, notifyOnLoad, cancelled, processed; // Tile status

	public String requestName; // Request string for tile from tiles server
	String cachePath;
	private TileHeader header; 
	private long key; // cache key
	
	int payloadOffset, indexPos, payloadLength;
	
	/**
	 * One options object is shared by all decodes. It is created lazily, and so is the 80 KB temp
	 * buffer. Reusing them is only serial because every static synchronized method here locks
	 * Tile.class.
	 */
	public static synchronized BitmapFactory.Options getDecodeOptions(Context ctx)
	{
		// Fetch decode options
		if (decodeOptions == null) {
			decodeOptions = new BitmapFactory.Options();
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			decodeOptions.inDither = false;
			decodeOptions.outWidth = 128;
			decodeOptions.outHeight = 128;

			decodeOptions.inDensity = MapUtils.getDensityDpi(ctx);
			
			decodeOptions.inTempStorage = new byte[80*1024];
		}
		return decodeOptions;
	}
	

	public Tile(Context ctx, long key, int tileX, int tileY, int zoom, int type, String request, boolean cancelled) {
	
		// decodeBitmap reads the static field directly, so it must exist before any tile can be
		// decoded.
		getDecodeOptions(ctx);
		
		this.key = key;
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoom = zoom;
		this.type = type;
		this.requestName = request;
		this.cancelled = cancelled;
		this.custom = false;
		this.status = 0;
		this.loading = false;
		this.outdated = false;
		this.notifyOnLoad = false;
		this.forceRetry = false;
		this.loadCount = 0;
		this.pendingSlot = -1;
		this.lastHit = -1;
		this.processed = false;
	}	

	/**
	 * Returns true only when loadedState changed. bitmapAdded and bitmapRemoved fire only when the
	 * bitmap goes between null and non-null, so the pool's count stays balanced. Any failure,
	 * including out of memory, drops the bitmap and resets loadedState to 0.
	 */
	public static synchronized boolean refreshBitmap(Tile tile)
	{
		if (tile.cancelled) {
			return false;
		}
		
		byte oldState = tile.loadedState;
		
		TileCache tileCache = TileCache.instance;
		if (tileCache == null) { 
			return false; 
		}
		
		// Load image data to memory
		TilePool cache = tileCache.getCache();
		// targetState 0 means there is no data, so the current bitmap is kept as is.
		if (cache == null || tile.targetState == 0) { return false; }
		
		try
		{
			// Read tile image from pureData and pass state change to cache
			Bitmap bmp = decodeBitmap(tile);
	
			if (bmp == null)
			{
				if (tile.bitmap != null) {
					cache.bitmapRemoved(tile);
				}
				tile.bitmap = null;
				tile.loadedState = 0;
			}
			else
			{
				if (tile.bitmap == null) {
					cache.bitmapAdded(tile);
				}
	
				tile.bitmap = bmp;
				tile.loadedState = tile.targetState;
			}
		}
		catch (Throwable e)
		{
			cache.releaseMemory();
			
			if (tile.bitmap != null) {
				cache.bitmapRemoved(tile);
			}
			
			tile.bitmap = null;
			tile.loadedState = 0;
		}

		// Cleared on every outcome after a decode attempt.
		tile.pendingSlot = -1;
		tile.lastHit = -1;
		
		if (oldState != tile.loadedState) { return true; }
		
		return false;
	}

	public void setPureData(byte[] data)
	{
		// Parse header if data starts with magic; other data has none.
		this.header = null;
		if (data != null && data.length >= 30 && MapUtils.readIntLE(data, 0) == headerMagic) {
			this.pureData = data; 
			
			try {
				this.header = new TileHeader(pureData);
				return;
			} catch (Exception err) {}
			
		}
		
		this.pureData = data;
	}

	public byte[] getPureData()
	{
		return pureData;
	}

	public int getVersion()
	{
		return (this.header != null ? this.header.version : 0);
	}
	
	public void setVersion(int ver)
	{
		if (this.header != null) {
			this.header.version = ver;
		}
	}

	public String getKeyHash()
	{
		return (this.header != null ? this.header.keyHash : "");
	}

	public synchronized static Bitmap decodeBitmap(Tile tile)
	{
		// Return null if there is no data to decode
		if (tile.targetState == 0) { return null; }
		if (tile.cancelled) return null;
		
		// This is an identity check against the placeholder array: it yields the shared no-map
		// image without decoding.
		if (tile.getPureData() == MapTileLayer.defaultColors) { return MapTileLayer.noMapImage; }
		
		Bitmap bmp = null;

		// Decode bitmap data
		try
		{
			if (tile.getPureData() != null) {
				
				// Skips the header and index entries so that only image bytes reach the decoder.
				int offset = tile.header != null ? tile.header.dataOffset : 0;
				bmp = BitmapFactory.decodeByteArray(tile.getPureData(), offset, tile.getPureData().length - offset, decodeOptions);
			} else {
				Log.i("ymm_fc", "bitmap data is null");
			}
		}
		catch (OutOfMemoryError e)
		{
			TileCache.instance.getCache().releaseMemory();
		}
		catch (Exception ex)
		{
		}

		// Ensure bitmap is in current configuration if BitmapFactory didn't do so for us
		if (bmp != null && (bmp.getConfig() == null || bmp.getConfig() != Bitmap.Config.RGB_565)) {
			bmp = bmp.copy(Bitmap.Config.RGB_565, false);
		}

		return bmp;
	}

	
	public Bitmap getBitmap() {
		if (bitmap == null && !cancelled) {
			refreshBitmap(this);
		}
		
		return bitmap;
	}
	
	/**
	 * glBuf must hold a full 128x128 RGB_565 image, 2 bytes per pixel. A reused bmp is not
	 * reported to the pool. bufStatus bits are OR-ed into loadedState.
	 */
	public synchronized static void fillBitmap(Tile tile, Bitmap bmp, ShortBuffer glBuf, byte bufStatus)
	{
		try
		{
			if (bmp != null)
			{
				// Re-use existing bmp
				bmp.copyPixelsFromBuffer(glBuf);
			}
			else
			{
				// Create new bmp
				bmp = Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565);
				bmp.copyPixelsFromBuffer(glBuf);

				if (tile.bitmap == null && bmp != null)
				{
					// Presume this is new tile
					TileCache.instance.getCache().bitmapAdded(tile);
				}
			}
		}
		catch (Throwable e)
		{
			try
			{
				TileCache.instance.getCache().releaseMemory();
			}
			catch (Throwable e1)
			{
				Log.w("setBuffer", "" + e);
			}
		}
		
		if (bmp != null)
		{
			tile.bitmap = bmp;
			tile.loadedState |= bufStatus;
		}
	}
	
	/**
	 * y takes bits 0-23, x bits 24-47, zoom bits 48-52 and type bits 53 and up. For example,
	 * makeKey(1, 2, 3, 0) = 844424946909186.
	 */
	public static long makeKey(int x, int y, int z, int type) {
		return ((long)type << 53) | ((long)z << 48) | ((long)x << 24) | y;
	}
	
	public long getKey() {
		return this.key;
	}
}
