/*
 * Keeps the tiles created so far in a TilePool keyed by Tile.makeKey and publishes itself through
 * the static instance, which Tile.refreshBitmap and Tile.decodeBitmap read. getTile looks up a
 * tile, or creates and caches one for a known layer; queueDecode hands new tiles to the file
 * loader; requestTile runs once data has arrived from disk or network and sets status, targetState
 * and the follow-up work (remote request, repaint, disk write).
 */
package unnamed;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.map.MapLayer;

public final class TileCache {
	public static Tile emptyTile;
	public static TileCache instance;

	private final TilePool cache = new TilePool(150, 400);

	private final TileFileCache loader;
	private final MapController mapController;

	public TileCache(TileFileCache tileLoader, MapController controller) {
		this.mapController = controller;
		this.loader = tileLoader;
		
		TileCache.instance = this;
		
		// Shared placeholder tile returned for invalid indices
		synchronized (TileCache.class) {
			// The placeholder is built once per process and shared by every instance: status 4
			// marks it as not loadable, and loadedState equal to targetState (1) with a bitmap
			// already set means nothing will decode it.
			if (emptyTile == null) {
				emptyTile = new Tile(controller.getContext(), -1, -1, -1, -1, -1, "", false);

				emptyTile.status = 0x4;
				emptyTile.setPureData(MapTileLayer.defaultColors);				
				emptyTile.bitmap = MapTileLayer.noMapImage;
				
				emptyTile.loadedState = emptyTile.targetState = 1;
			}
		}
	}

	Tile getTile(int x, int y, int zoom, int type) {
		Tile tile = null;

		if (MapUtils.isValidTileIndex(x, y, zoom)) { 
		
			long key = Tile.makeKey(x, y, zoom, type);
			tile = cache.get(key);
			
			if (tile == null) {
				MapLayer layer = mapController.findLayerById(type);
			
				if (layer != null) {
					if (layer.isService) {
						// Service layers get a collector tile created already cancelled, so
						// requestTile gives it targetState 0x10 and refreshBitmap never decodes
						// it.
						tile = new WifiCellCollector(mapController.getContext(), key, x, y, zoom, type, layer.requestName, true);
					}
					else
						tile = new Tile(mapController.getContext(), key, x, y, zoom, type, layer.requestName, false);
					
					tile.custom = layer.isCustom;
					cache.put(key, tile);
				}
			}
		}
		else
		{
 			// Off-grid indices get the shared placeholder, while a valid index whose layer is
 			// unknown returns null and caches nothing.
 			return TileCache.emptyTile;
		}

		return tile;
	}

	void touchTile(Tile tile) {
		cache.touch(tile);
	}
	
	

	public void requestTile(Tile tile, boolean fromDisk) {

		if ( (tile.getPureData() != null) && (tile.getPureData().length > 0) )
		{
			// Проверяем отменена ли уже загрузка.
			if (tile.cancelled) {
				tile.targetState = 0x10;
			} else
				tile.targetState = 0x1;
			
			// Проверяем актуальна ли версия
			MapLayer layer = mapController.findLayerById(tile.type);
			boolean needsUpdate = false;
			
			// With no forced update, a missing layer or a version at least the layer's counts as
			// actual; an outdated tile is accepted and stamped with the layer version; otherwise
			// the tile needs an update, and only a disk tile in online mode is sent to the server
			// with status 5.
			if (!MapSettings.forceUpdate && (layer == null || tile.getVersion() >= layer.version)) {
				tile.status = 0x3;
			} else if (tile.outdated) {
				tile.status = 0x3;
				if (layer != null) tile.setVersion(layer.version);
			} else {
				if (!MapSettings.offlineMode && fromDisk) {
					mapController.getTileManager().requestTile(tile);
					tile.status = 0x5;
				}
				needsUpdate = true;
			}
			
			tile.processed = true;

			// Network data is written to disk only when no update is pending; disk data is written
			// back only when notifyOnLoad is set.
			if (!fromDisk) {
				try {
					MapTileLayer.getInstance().requestRepaint();
					if (tile.status != 0x5 && !needsUpdate) {
						loader.queueWrite(tile);
					} 
					return;
				} catch (Exception e) {				
					return;
				}
			}

			if (tile.notifyOnLoad && tile.status != 0x5 && !needsUpdate) {
				loader.queueWrite(tile);
			}
			
			return;
		}

		if (fromDisk) {
			try {
				// Without data, a disk miss goes to the server only when online, not custom, and
				// retry is forced or allowed while visible; otherwise it ends as actual with no
				// data.
				if (!MapSettings.offlineMode && !tile.custom && (tile.forceRetry || (tile.canRetry && mapController.isTileVisible(tile)))) {
					tile.status = 0x2;
					mapController.getTileManager().requestTile(tile);
					return;
				}
				tile.status = 0x3;
				return;
			} catch (Exception e) {
				tile.status = 0x4;
				return;
			}
		}
			
		tile.status = 0x4;
	}
	
	void queueDecode(Tile tile) {
		// Status 1 is set before queueing, so a tile leaves the new state as soon as its read is
		// queued.
		if (tile.status == 0 || tile.targetState == 0) {
			tile.status = 1;
			loader.queueRead(tile);
		}
	}
	
	public TilePool getCache()
	{
		return cache;
	}

	void stopLoading() {
		loader.wakeWorker();
	}

	void clearCache() {
		cache.clear();
	}
}
