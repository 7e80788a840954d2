/*
 * Keeps a grid of 128-pixel map tiles for the current view and draws it, while a worker thread
 * prepares tile bitmaps. updateTiles reads position and zoom from the shared map under its lock,
 * fetches tiles from TileCache into nextTiles, queues those needing work through processTile, then
 * swaps nextTiles into tiles for draw. The worker in run drains a lock-guarded ring buffer,
 * refreshing or rasterizing each tile and throttling repaints. Around a zoom, snapshotTiles keeps
 * the old grid in previousTiles, which draw scales and updateTiles fades out or drops as new tiles
 * cover it. setViewSize must run first because it sets ready.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapController$Map;
import ru.yandex.yandexmapkit.map.MapLayer;

public final class MapTileLayer implements Runnable {
	/**
	 * Copied from map.isZooming() in updateTiles; while set, draw fills the canvas with white (-1)
	 * instead of drawing the grid.
	 */
	private boolean zooming;
	/**
	 * Set by setViewSize; until then draw and updateTiles do nothing.
	 */
	private boolean ready;
	/**
	 * Set by stopWorker to end the worker loop; it also makes isTileVisible return false and skips
	 * the rotated-bounds path in updateTiles.
	 */
	private boolean stopped;

	// ring buffer of tiles waiting for the worker thread
	private Tile[] tileQueue = new Tile[50];
	/**
	 * queueHead is the next slot the worker reads and queueTail the next slot queueTile writes;
	 * equal indexes with a non-null slot at queueHead mean the ring is full.
	 */
	private int queueTail, queueHead;

	/**
	 * Guards tileQueue, queueHead and queueTail, and is the monitor the worker waits on while the
	 * queue is empty.
	 */
	private final Object queueLock;

	/**
	 * Grid read by draw, row-major and visibleCols wide.
	 */
	private Tile[] tiles;
	/**
	 * Filled by updateTiles and then swapped with tiles, so the two arrays trade places on each
	 * update.
	 */
	private Tile[] nextTiles;
	/**
	 * Copy of the grid at the old zoom level, laid out previousCols by previousRows and drawn
	 * scaled during a transition.
	 */
	private Tile[] previousTiles;
	/**
	 * Indexed like nextTiles; holds service-layer tiles that are WifiCellCollector instances.
	 */
	private WifiCellCollector[] overlayTiles;

	private int viewWidth, viewHeight;
	/**
	 * Rounded length of the view diagonal; it sizes the arrays.
	 */
	private int viewDiagonal;
	/**
	 * Tiles across the view: one per 128 px, one more for a partial tile and one more for an
	 * unaligned start.
	 */
	private int tilesAcross;
	private int tilesDown;
	/**
	 * Grid size in use; setViewSize gives a first value and updateTiles recomputes it from the
	 * rotation.
	 */
	private int visibleRows, visibleCols;
	/**
	 * Map position from map.getPosX/getPosY; shifting right by zoomShift gives pixels at the
	 * current zoom.
	 */
	private int mapPixelX, mapPixelY;

	private int originX, originY;
	/**
	 * Equals 23 minus zoomLevel: the bit distance between map coordinates and current-zoom pixels.
	 */
	private int zoomShift;
	private int zoomLevel;
	/**
	 * Zoom level of previousTiles; -1 until snapshotTiles runs.
	 */
	private int previousZoom = -1;

	/**
	 * Screen position of the grid's top-left tile; without rotation it lies between -127 and 0.
	 */
	private int tileOffsetPxX, tileOffsetPxY;

	public final MapController$Map map;
	private final TileCache tileCache;

	private Thread worker;
	private int layerId;

	private final Paint scalePaint;
	private final Matrix scaleMatrix;

	/**
	 * Start of the 200 ms alpha fade of previousTiles.
	 */
	private long fadeStartTime;
	/**
	 * Map coordinate of the top-left corner of previousTiles, in the same units as mapPixelX.
	 */
	private long pivotX;
	private long pivotY;
	/**
	 * Two to the power of the zoom delta; previousTiles are drawn scaled by this.
	 */
	private float mapScale;
	/**
	 * Drawn size of one previous tile, 128 times mapScale.
	 */
	private float tileDrawSize;
	/**
	 * Screen position of the first previous tile.
	 */
	private float tileDrawX;
	private float tileDrawY;
	private float currentZoom;
	private int previousCols;
	private int previousRows;
	private int mapX;
	private int mapY;

	/**
	 * The whole 128x128 tile bitmap, used as the source rectangle when previous tiles are drawn
	 * scaled.
	 */
	private Rect sourceRect;
	private RectF destRect;

	private MapController controller;

	private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private boolean fading;
	// 0: no transition, 1: old tiles stay until covered by new ones, 2: old tiles fade out
	private int fadeState;
	/**
	 * While set, the worker fills tiles with enlarged parts of their parent tiles and skips
	 * rasterizing them.
	 */
	private boolean showingPrevious;
	/**
	 * Copied from map.isIdle(); during a transition it drives the timed alpha fade.
	 */
	private boolean idleRepaint;
	/**
	 * Drawn for grid slots with no bitmap; loaded from resources by loadPlaceholders.
	 */
	public static Bitmap emptyImage;
	public static Bitmap noMapImage;
	public static final byte[] defaultColors = new byte[] {15, 15, 15};

	/**
	 * The last layer constructed, returned by getInstance.
	 */
	private static MapTileLayer instance;

	/**
	 * Sets up state only; setViewSize must run before the layer draws, and startWorker before
	 * queued tiles are processed.
	 */
	public MapTileLayer(MapController controller, MapController$Map map, TileCache tileCache) {
		this.scalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		this.scalePaint.setAntiAlias(false);
		this.controller = controller;
		this.fading = false;
		this.showingPrevious = false;
		this.fadeState = 0;
		// One-slot arrays until setViewSize gives the real sizes.
		this.tiles = new Tile[1];
		this.nextTiles = new Tile[1];
		this.previousTiles = null;
		this.overlayTiles = new WifiCellCollector[1];
		this.queueHead = this.queueTail = 0;
		this.queueLock = new Object();
		this.sourceRect = new Rect(0, 0, 128, 128);
		this.destRect = new RectF();
		this.tileCache = tileCache;
		this.map = map;
		// Uses the controller's context, so it runs after controller has been assigned.
		this.loadPlaceholders();
		this.scaleMatrix = new Matrix();

		synchronized(this.controller.layers) {
			// Takes the id of the first MapLayer in controller.layers, or 1 when that list is empty.
			this.layerId = this.controller.layers.size() > 0 ? ((MapLayer)this.controller.layers.get(0)).layerId : 1;
		}

		instance = this;
		this.ready = false;
	}

	/**
	 * Each call makes a new thread that runs run() until stopWorker sets stopped.
	 */
	public void startWorker() {
		this.stopped = false;
		this.worker = new Thread(this);
		this.worker.setName("ymm-img-creator");
		this.worker.start();
	}

	/**
	 * Decodes both placeholder drawables by resource name and hands the no-map image to
	 * TileCache.emptyTile when that tile exists.
	 */
	public synchronized void loadPlaceholders() {
		Resources res = this.controller.getContext().getResources();

		int emptyRes = res.getIdentifier("empty_image", "drawable", this.controller.getContext().getPackageName());
		emptyImage = BitmapFactory.decodeResource(res, emptyRes, Tile.decodeOptions);
		// A bitmap with a null config is replaced by an RGB_565 copy, so the placeholder has a
		// known format.
		if (emptyImage.getConfig() == null) {
			emptyImage = emptyImage.copy(Bitmap.Config.RGB_565, false);
		}

		int noMapRes = res.getIdentifier("no_map_image", "drawable", this.controller.getContext().getPackageName());
		noMapImage = BitmapFactory.decodeResource(res, noMapRes, Tile.decodeOptions);
		if (noMapImage.getConfig() == null) {
			noMapImage = noMapImage.copy(Bitmap.Config.RGB_565, false);
		}

		if (TileCache.emptyTile != null) {
			TileCache.emptyTile.bitmap = noMapImage;
		}
	}

	public synchronized void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		// For a 480x800 view the diagonal is 933.
		this.viewDiagonal = (int)Math.round(Math.sqrt(this.viewWidth * this.viewWidth + this.viewHeight * this.viewHeight));
		// For width 480: 480>>>7 is 3, plus 1, and 480&127 is 96, which adds one more, giving 5.
		this.tilesAcross = 1 + (width >>> 7);
		if ((width & 127) > 0) {
			++this.tilesAcross;
		}

		this.tilesDown = 1 + (height >>> 7);
		if ((height & 127) > 0) {
			++this.tilesDown;
		}

		// For a diagonal of 933: 933>>>7 is 7, plus 1, plus 1, and 933&127 is 37, which adds one
		// more, giving 10.
		this.visibleRows = 1 + (this.viewDiagonal >>> 7);
		++this.visibleRows;
		if ((this.viewDiagonal & 127) > 0) {
			++this.visibleRows;
		}

		// Only a starting value; updateTiles overwrites visibleCols and visibleRows each time it
		// runs.
		this.visibleCols = Math.max(this.tilesAcross, this.tilesDown);
		// tiles keeps its current array here; updateTiles reallocates it when its length differs
		// from nextTiles.
		if (this.tiles == null) {
			this.tiles = new Tile[this.visibleRows * this.visibleRows];
		}

		// nextTiles and overlayTiles get visibleRows squared slots, 100 for a 480x800 view.
		this.nextTiles = new Tile[this.visibleRows * this.visibleRows];
		this.overlayTiles = new WifiCellCollector[this.visibleRows * this.visibleRows];
		synchronized(this.queueLock) {
			// The ring holds four times the grid size; growing it drops anything queued. For 100
			// slots it grows from 50 to 400.
			if ((this.visibleRows * this.visibleRows << 2) > this.tileQueue.length) {
				this.tileQueue = new Tile[this.visibleRows * this.visibleRows << 2];
				this.queueTail = this.queueHead = 0;
			}
		}

		// ready is set before updateTiles, which does nothing while it is false.
		this.ready = true;
		this.updateTiles();
		this.controller.notifyRepaint();
	}

	/**
	 * Draws the grid at 128-pixel steps from tileOffsetPx, then, during a transition,
	 * previousTiles scaled to tileDrawSize over it.
	 */
	public synchronized void draw(Canvas canvas) {
		if (this.ready) {
			if (this.zooming) {
				canvas.drawColor(-1);
			} else {
				int drawX = this.tileOffsetPxX;
				int drawY = this.tileOffsetPxY;
				int cols = this.visibleCols;
				int rows = this.visibleRows;
				Tile[] grid = this.tiles;
				int i = 0;

				for(int y = 0; y < rows; ++y) {
					for(int x = 0; x < cols; ++x) {
						Tile tile = grid[i];
						// A tile is drawn only when all four of its corners pass isAboveHorizon.
						boolean isVisible = this.isAboveHorizon(drawX, drawY) && this.isAboveHorizon(drawX + 128.0F, drawY) && this.isAboveHorizon(drawX, drawY + 128.0F) && this.isAboveHorizon(drawX + 128.0F, drawY + 128.0F);
						if (isVisible) {
							if (tile != null && tile.bitmap != null) {
								// A tile that has a bitmap but has canRetry false is skipped, not
								// replaced by the placeholder.
								if (tile.canRetry) {
									canvas.drawBitmap(tile.bitmap, drawX, drawY, this.tilePaint);
								}
							} else {
								canvas.drawBitmap(emptyImage, drawX, drawY, this.tilePaint);
							}
						}

						++i;
						drawX += 128;
					}

					drawX = this.tileOffsetPxX;
					drawY += 128;
				}
			}

			if (this.fadeState != 0) {
				float left = this.tileDrawX;
				float top = this.tileDrawY;
				int i = 0;
				RectF dest = this.destRect;

				for(int y = 0; y < this.previousRows; ++y) {
					for(int x = 0; x < this.previousCols; ++x) {
						Tile tile;
						if ((tile = this.previousTiles[i]) != null && tile.bitmap != null) {
							dest.top = top;
							dest.left = left;
							dest.bottom = dest.top + this.tileDrawSize;
							dest.right = dest.left + this.tileDrawSize;
							// Each previous tile that is drawn gets canRetry set and is passed to
							// tileCache.touchTile.
							tile.canRetry = true;
							this.tileCache.touchTile(tile);
							boolean isVisible = this.isAboveHorizon(dest.left, dest.top) && this.isAboveHorizon(dest.right, dest.top) && this.isAboveHorizon(dest.left, dest.bottom) && this.isAboveHorizon(dest.right, dest.bottom);
							if (isVisible) {
								canvas.drawBitmap(tile.bitmap, this.sourceRect, dest, this.scalePaint);
							}
						}

						++i;
						left += this.tileDrawSize;
					}

					left = this.tileDrawX;
					top += this.tileDrawSize;
				}
			}

		}
	}

	private boolean isAboveHorizon(float x, float y) {
		// A point counts when the y returned by controller.getRotator().mapToScreen is at least -275.
		return this.controller.getRotator().mapToScreen(x, y).y >= -275.0F;
	}

	public int getViewHeight() {
		return this.viewHeight;
	}

	public int getViewWidth() {
		return this.viewWidth;
	}

	public int getOriginX() {
		return this.originX;
	}

	public int getOriginY() {
		return this.originY;
	}

	public int getZoomShift() {
		return this.zoomShift;
	}

	/**
	 * Reads map state, rebuilds the visible grid into nextTiles and swaps it into tiles; while
	 * zooming the grid is not rebuilt. Returns true when processTile reports that a visible tile
	 * lost its bitmap.
	 */
	public synchronized boolean updateTiles() {
		boolean result = false;
		if (this.ready) {
			float deltaZoom;
			// All map values are read under the map's lock so they come from one state.
			synchronized(this.map) {
				this.zoomLevel = this.map.getZoomLevel();
				this.mapPixelX = this.map.getPosX();
				this.mapPixelY = this.map.getPosY();
				this.zooming = this.map.isZooming();
				deltaZoom = this.map.getZoomDelta();
				this.idleRepaint = this.map.isIdle();
				this.currentZoom = this.map.getZoom();
			}

			// At zoomLevel 15 zoomShift is 8, so a mapPixelX of 2^30 gives an originX of 2^22.
			this.zoomShift = 23 - this.zoomLevel;
			this.originX = this.mapPixelX >> this.zoomShift;
			this.originY = this.mapPixelY >> this.zoomShift;
			this.mapX = this.mapPixelX;
			this.mapY = this.mapPixelY;
			// During a transition the old grid is placed from its pivot: the shift from pivot to
			// map position, in old-zoom pixels, is scaled by mapScale and measured from the view
			// centre. A delta of 1 gives mapScale 2 and tiles 256 px wide.
			if (this.fadeState != 0 || this.zooming) {
				this.mapScale = (float)Math.pow(2.0D, deltaZoom);
				this.tileDrawSize = 128.0F * this.mapScale;
				// The subtraction binds before the shift, so the map distance is converted to
				// pixels of previousZoom.
				int shiftX = (int)(this.mapX - this.pivotX >> 23 - this.previousZoom);
				int shiftY = (int)(this.mapY - this.pivotY >> 23 - this.previousZoom);
				this.tileDrawX = (this.viewWidth >> 1) - this.mapScale * shiftX;
				this.tileDrawY = (this.viewHeight >> 1) - this.mapScale * shiftY;
			}

			if (this.zooming) {
				this.scalePaint.setAlpha(255);
				this.scalePaint.setFilterBitmap(true);
				// A zoom delta above 0.1 selects the fade-out mode 2; anything else selects mode
				// 1.
				this.fadeState = deltaZoom > 0.1F ? 2 : 1;
				this.fading = true;
			} else {
				// This is the first update after zooming ends; mode 2 starts its fade clock here.
				if (this.fading) {
					this.fading = false;
					if (this.fadeState == 2) {
						this.showingPrevious = true;
						this.fadeStartTime = System.currentTimeMillis();
					} else {
						this.showingPrevious = false;
						// State 1 keeps the old tiles only while map.getZoomDelta() is at most -0.1.
						if (this.map.getZoomDelta() > -0.1F) {
							if (this.previousTiles != null) {
								for(int i = this.previousTiles.length - 1; i >= 0; --i) {
									Tile tile;
									if ((tile = this.previousTiles[i]) != null) {
										// Each old tile gets canRetry cleared as it leaves the
										// list, the same as tiles that leave the visible grid.
										tile.canRetry = false;
										this.previousTiles[i] = null;
									}
								}
							}

							this.fadeState = 0;
						}
					}
				} else if (this.fadeState != 0) {
					// Timed fade: alpha falls linearly from 255 to 0 over 200 ms, then the old
					// tiles are released and the map's idle flag is cleared. At 100 ms, alpha is
					// 255 - 127 = 128.
					if (this.idleRepaint) {
						long elapsed = System.currentTimeMillis() - this.fadeStartTime;
						if (elapsed > 200L) {
							this.map.clearIdle();
							this.fadeState = 0;
							this.showingPrevious = false;

							for(int i = this.previousTiles.length - 1; i >= 0; --i) {
								Tile tile;
								if ((tile = this.previousTiles[i]) != null) {
									tile.canRetry = false;
									this.previousTiles[i] = null;
								}
							}
						} else {
							int alpha = 255 - (int)(elapsed * 255L / 200L);
							this.scalePaint.setAlpha(alpha);
						}
					} else if (this.fadeState == 1) {
						// In mode 1 without idle, the old tiles are dropped once their whole block
						// lies outside the view.
						boolean isCompletelyHidden = this.tileDrawX > this.viewWidth || this.tileDrawX < -this.previousCols * this.tileDrawSize || this.tileDrawY < -this.previousRows * this.tileDrawSize || this.tileDrawY > this.viewHeight;
						if (isCompletelyHidden) {
							for(int i = this.previousTiles.length - 1; i >= 0; --i) {
								Tile tile;
								if ((tile = this.previousTiles[i]) != null) {
									tile.canRetry = false;
									this.previousTiles[i] = null;
								}
							}

							this.fadeState = 0;
							this.showingPrevious = false;
						}
					}
				}

				// Top-left of the view in current-zoom pixels.
				int left = this.originX - (this.viewWidth >> 1);
				int top = this.originY - (this.viewHeight >> 1);
				if (!this.stopped && this.controller.getRotator().getAngle() != 0.0F) {
					// rotated map: cover the bounding box of the rotated view
					int right = left + this.viewWidth;
					int bottom = top + this.viewHeight;
					float sx = left + this.controller.getRotator().getPivotX();
					float sy = top + this.controller.getRotator().getPivotY();
					PointF tl = this.controller.getRotator().rotatePoint(left, top, sx, sy);
					PointF tr = this.controller.getRotator().rotatePoint(right, top, sx, sy);
					PointF bl = this.controller.getRotator().rotatePoint(left, bottom, sx, sy);
					PointF br = this.controller.getRotator().rotatePoint(right, bottom, sx, sy);
					left = Math.round(Math.min(Math.min(tl.x, tr.x), Math.min(bl.x, br.x)));
					int maxX = Math.round(Math.max(Math.max(tl.x, tr.x), Math.max(bl.x, br.x)));
					top = Math.round(Math.min(Math.min(tl.y, tr.y), Math.min(bl.y, br.y)));
					int maxY = Math.round(Math.max(Math.max(tl.y, tr.y), Math.max(bl.y, br.y)));
					// The offsets and end points start from the tile boundaries around the rotated
					// box, and the column and row counts round the span up to whole tiles.
					this.tileOffsetPxX = (this.viewWidth >> 1) - (this.originX - left) - (left & 127);
					this.tileOffsetPxY = (this.viewHeight >> 1) - (this.originY - top) - (top & 127);
					int endX = (this.viewWidth >> 1) + (maxX - this.originX) + (maxX & 127);
					int endY = (this.viewHeight >> 1) + (maxY - this.originY) + (maxY & 127);
					this.visibleCols = (int)Math.ceil((endX - this.tileOffsetPxX) / 128.0F);
					this.visibleRows = (int)Math.ceil((endY - this.tileOffsetPxY) / 128.0F);
				} else {
					// Without rotation the grid starts at the tile boundary at or left of the
					// view; left 300 gives offset -44 and first column 2.
					this.tileOffsetPxX = -(left & 127);
					this.tileOffsetPxY = -(top & 127);
					this.visibleCols = this.tilesAcross;
					this.visibleRows = this.tilesDown;
				}

				// The arithmetic shift rounds toward negative infinity, so negative pixel
				// positions still map to the tile that holds them.
				int firstCol = left >> 7;
				int firstRow = top >> 7;
				int endCol = firstCol + this.visibleCols;
				int endRow = firstRow + this.visibleRows;
				// Without a cache no grid is built and tiles is left unchanged.
				if (this.tileCache == null) {
					return false;
				}

				int index = 0;
				// Fills nextTiles row-major from index 0; canRetry records whether the tile is on
				// screen at the current rotation.
				for(int iy = firstRow; iy < endRow; ++iy) {
					for(int ix = firstCol; ix < endCol; ++ix) {
						Tile t = this.tileCache.getTile(ix, iy, this.zoomLevel, this.layerId);
						t.canRetry = this.isTileVisible(ix, iy);
						this.nextTiles[index++] = t;
					}
				}

				Tile tile;
				boolean isAllTilesLoaded = true;
				JamTileLayer jamLayer = this.controller.getTrafficState();
				MapLayer serviceLayer = this.controller.findServiceLayer();
				int count = this.nextTiles.length;

				// Each visible tile is processed together with the service-layer tile at the same
				// position and zoom.
				for(int i = 0; i < count; ++i) {
					if ((tile = this.nextTiles[i]) != null && tile.canRetry) {
						// Stays true only while every visible tile is loaded (bit 1) or inherited
						// from a parent (bit 4).
						isAllTilesLoaded &= (tile.loadedState & 1) == 1 || (tile.loadedState & 4) == 4;
						result |= this.processTile(tile, jamLayer, false);
						Tile overlay = this.tileCache.getTile(tile.tileX, tile.tileY, this.zoomLevel, serviceLayer.layerId);
						overlay.canRetry = true;
						this.processTile(overlay, jamLayer, false);
						if (overlay instanceof WifiCellCollector) {
							this.overlayTiles[i] = (WifiCellCollector)overlay;
						}
					}
				}

				this.tileCache.stopLoading();
				// After zooming, and with no timed fade running, the new grid decides when the old
				// tiles go.
				if (this.fadeState != 0 && !this.idleRepaint && !this.zooming) {
					// With every visible tile ready, mode 1 hands over to the timed fade by
					// setting the map idle, and mode 2 ends at once.
					if (isAllTilesLoaded) {
						this.fadeStartTime = System.currentTimeMillis();
						this.showingPrevious = false;
						if (this.fadeState == 1) {
							this.map.setIdle();
						} else {
							this.fadeState = 0;
						}
					} else if (this.fadeState == 1) {
						// drop old tiles that lie entirely inside an already loaded new tile
						int cellIndex = 0;
						int cellX = this.tileOffsetPxX;
						int cellY = this.tileOffsetPxY;
						int lastCol = firstCol + this.visibleCols;
						int lastRow = firstRow + this.visibleRows;

						for(int yy = firstRow; yy < lastRow; ++yy) {
							for(int xx = firstCol; xx < lastCol; ++xx) {
								if ((this.nextTiles[cellIndex].loadedState & 1) == 1) {
									float prevX = this.tileDrawX;
									float prevY = this.tileDrawY;
									int prevIndex = 0;
									int cellBottom = cellY + 128;
									int cellRight = cellX + 128;
									if (this.previousTiles != null) {
										for(int prevRow = 0; prevRow < this.previousRows; ++prevRow) {
											for(int prevCol = 0; prevCol < this.previousCols; ++prevCol) {
												Tile tt;
												if ((tt = this.previousTiles[prevIndex]) != null && tt.bitmap != null) {
													int by1 = (int)(prevY + 2.0F);
													int bx1 = (int)(prevX + 2.0F);
													int by2 = (int)(by1 + this.tileDrawSize - 4.0F);
													int bx2 = (int)(bx1 + this.tileDrawSize - 4.0F);
													// An old tile counts as covered when its box, shrunk
													// by 2 px on each side, lies strictly inside the
													// loaded new cell; a 64 px tile at (130,130) spans
													// 132 to 192, inside cell 128 to 256.
													boolean isCovered = by1 > cellY && bx1 > cellX && by2 < cellBottom && bx2 < cellRight;
													if (isCovered) {
														tt.canRetry = false;
														this.previousTiles[prevIndex] = null;
													}
												}

												++prevIndex;
												prevX += this.tileDrawSize;
											}

											prevX = this.tileDrawX;
											prevY += this.tileDrawSize;
										}
									}
								}

								++cellIndex;
								cellX += 128;
							}

							cellX = this.tileOffsetPxX;
							cellY += 128;
						}

						// When no old tile with a bitmap is left, the transition ends.
						boolean allTransparent = true;
						if (this.previousTiles != null) {
							for(int i = this.previousTiles.length - 1; i >= 0; --i) {
								if ((tile = this.previousTiles[i]) != null && tile.bitmap != null) {
									allTransparent = false;
									break;
								}
							}
						}

						if (allTransparent) {
							this.fadeState = 0;
							this.showingPrevious = false;
						}
					}
				}

				// Tiles of the old grid that are not in the new one get canRetry cleared; they are
				// matched by position, zoom and type rather than by identity, and the shared empty
				// tile is left alone.
				for(int i = this.tiles.length - 1; i >= 0; --i) {
					if ((tile = this.tiles[i]) != null && tile.bitmap != null && tile != TileCache.emptyTile) {
						boolean unused = true;

						for(int j = count - 1; j >= 0; --j) {
							Tile other;
							if ((other = this.nextTiles[j]) != null && tile.tileX == other.tileX && tile.tileY == other.tileY && tile.zoom == other.zoom && tile.type == other.type) {
								unused = false;
								break;
							}
						}

						if (unused) {
							tile.canRetry = false;
						}
					}
				}

				// prefetch the ring of tiles around the visible area
				int leftCol = firstCol - 1;
				int rightCol = endCol;
				// The left and right columns include the corner tiles, and the top and bottom rows
				// then cover only the inner columns, so each ring tile is requested once.
				for(int iy = firstRow - 1; iy < endRow + 1; ++iy) {
					// With prefetch set, processTile sends only tiles with status 0 to decode, not
					// those with status 3, 4 or 5.
					this.processTile(this.tileCache.getTile(leftCol, iy, this.zoomLevel, this.layerId), jamLayer, true);
					this.processTile(this.tileCache.getTile(rightCol, iy, this.zoomLevel, this.layerId), jamLayer, true);
				}

				int topRow = firstRow - 1;
				int bottomRow = endRow;
				for(int ix = firstCol; ix < endCol; ++ix) {
					this.processTile(this.tileCache.getTile(ix, topRow, this.zoomLevel, this.layerId), jamLayer, true);
					this.processTile(this.tileCache.getTile(ix, bottomRow, this.zoomLevel, this.layerId), jamLayer, true);
				}

				this.tileCache.stopLoading();
				// tiles is cleared or resized to match, then the arrays swap, so draw sees the new
				// grid and the next update writes into the cleared one.
				if (this.tiles.length != this.nextTiles.length) {
					this.tiles = new Tile[this.nextTiles.length];
				} else {
					for(int i = this.tiles.length - 1; i >= 0; --i) {
						this.tiles[i] = null;
					}
				}

				Tile[] swap = this.tiles;
				this.tiles = this.nextTiles;
				this.nextTiles = swap;
			}
		}

		return result;
	}

	public synchronized void setLayerId(int layerId) {
		this.layerId = layerId;
	}

	public int getLayerId() {
		return this.layerId;
	}

	public void requestRepaint() {
		if (this.controller != null) {
			this.controller.notifyRepaint();
		}
	}

	public static MapTileLayer getInstance() {
		return instance;
	}

	/**
	 * Appends a tile unless it is already between head and tail or the ring is full, then wakes
	 * the worker.
	 */
	public void queueTile(Tile tile) {
		synchronized(this.queueLock) {
			int index = this.queueTail;
			Tile[] queue = this.tileQueue;
			int ql = this.tileQueue.length;
			
			// Scans from head to tail and wraps at the array end; setting i to -1 makes ++i land
			// on 0.
			for (int i = this.queueHead; i != index; ++i){
				if (i == ql) {
					i = -1;
					continue;
				}
				if (tile == queue[i]) {
					return;
				}
			}

			// A full ring takes no more; a tile left out is queued again by a later frame.
			if (queue[index] != null) {
				return;
			}

			queue[index++] = tile;
			// The tail wraps to 0; when it reaches a head slot that still holds a tile, the ring
			// is full.
			if (index == ql) {
				this.queueTail = 0;
			} else {
				this.queueTail = index;
			}

			this.queueLock.notifyAll();
		}
	}

	/**
	 * Equal head and tail mean an empty ring unless the head slot holds a tile, which marks a full
	 * one.
	 */
	private boolean hasQueuedTiles() {
		synchronized(this.queueLock) { return this.queueTail != this.queueHead || this.tileQueue[this.queueHead] != null; }
	}

	private Tile peekQueuedTile() {
		synchronized(this.queueLock) { return this.tileQueue[this.queueHead]; }
	}

	/**
	 * Worker loop: each tile stays in the head slot until it has been handled, so queueTile does
	 * not add it again meanwhile. When the ring is empty the worker sleeps on queueLock until a
	 * new tile arrives or stopWorker runs.
	 */
	public void run() {
		JamTileLayer jamLayer = this.controller.getTrafficState();
		TileRasterizer rasterizer = jamLayer.getRasterizer();
		boolean dirty = false;
		long lastRepaint = 0L;

		while(!this.stopped) {
			try {
				while(!this.stopped && this.hasQueuedTiles()) {
					Tile tile;
					if ((tile = this.peekQueuedTile()) != null) {
						boolean changed = false;
						byte loaded = tile.loadedState;
						byte target = tile.targetState;
						// The bitmap is refreshed when the tile holds inherited content but has
						// target 1, is not loaded but has a nonzero target, has bit 2 while the
						// traffic layer is off, or has bit 8.
						if ((loaded & 4) == 4 && target == 1 || (loaded & 1) != 1 && tile.targetState != 0 || (loaded & 2) == 2 && !jamLayer.isEnabled() || (loaded & 8) == 8) {
							changed |= Tile.refreshBitmap(tile);
							tile.processed = false;
						}

						// while zooming in, fill the tile with an enlarged part of its parent from the old zoom level
						Tile[] previous;
						inheritFromParent:
						if (this.showingPrevious && tile.targetState == 0 && (tile.loadedState & 4) != 4 && (previous = this.previousTiles) != null) {
							int dz;
							// Parents at most 7 levels up are used, so the cut-out is at least one
							// pixel wide: 128 >> 7 = 1.
							if ((dz = tile.zoom - this.previousZoom) >= 8) {
								break inheritFromParent;
							}

							// With dz 2, tile (13,6) has parent (3,1); its 32-pixel cut-out starts
							// at (32,64) in the parent and is scaled by 4 to 128.
							int px = tile.tileX >> dz;
							int py = tile.tileY >> dz;
							int n = previous.length;

							while(true) {
								--n;
								if (n < 0) {
									break inheritFromParent;
								}

								Tile parent;
								if ((parent = previous[n]) != null && parent.tileX == px && parent.tileY == py) {
									if ((parent.loadedState & 2) == 2 && parent.getPureData() != null) {
										Tile.refreshBitmap(parent);
									}

									Bitmap source;
									if ((source = parent.bitmap) != null && source != emptyImage) {
										int scale = 1 << dz;
										int tileSize = 128 >> dz;
										int tx = (tile.tileX & scale - 1) * tileSize;
										int ty = (tile.tileY & scale - 1) * tileSize;
										float scaleFactor = (float)Math.pow(2.0D, dz);
										this.scaleMatrix.setScale(scaleFactor, scaleFactor);
										Bitmap scaled = null;

										try {
											scaled = Bitmap.createBitmap(source, tx, ty, tileSize, tileSize, this.scaleMatrix, true);
											// The cut-out is copied to RGB_565; any failure leaves
											// scaled null and the tile unchanged.
											scaled = scaled.copy(Bitmap.Config.RGB_565, false);
										} catch (Exception ignored) {
										}

										if (scaled != null) {
											// A tile that gets its first bitmap is reported to the
											// cache's pool through bitmapAdded.
											if (tile.bitmap == null) {
												TileCache cacheInstance;
												if ((cacheInstance = TileCache.instance) != null) {
													TilePool pool;
													if ((pool = cacheInstance.getCache()) != null) {
														pool.bitmapAdded(tile);
													}
												}
											}

											tile.bitmap = scaled;
											// Sets bit 4 for inherited content, clears bits 1 and
											// 2 and keeps the parent's other bits.
											tile.loadedState = (byte)((parent.loadedState | 4) & ~3);
											tile.lastHit = parent.lastHit;
											tile.pendingSlot = parent.pendingSlot;
										}
									}
									break;
								}
							}
						}

						// While old tiles are shown, or while the map flag that updateTiles reads
						// into zooming is set, drawing is skipped and the tile is only marked as
						// changed.
						boolean isMapPreview = this.showingPrevious || this.map.isZooming();
						if (TileRasterizer.needsDraw(jamLayer, tile, false)) {
							if (isMapPreview) {
								changed = true;
							} else {
								changed |= rasterizer.drawTile(tile, false);
							}
						}

						// Repaints happen at most once per 250 ms; changes left over keep dirty
						// set until the queue runs dry.
						if (dirty |= changed) {
							if (System.currentTimeMillis() - 250L > lastRepaint) {
								lastRepaint = System.currentTimeMillis();
								if (this.map.isZooming() || this.map.isIdle()) {
									this.controller.notifyRepaint();
								} else {
									this.requestRepaint();
								}

								dirty = false;
							}
						}

						synchronized(this.queueLock) {
							this.tileQueue[this.queueHead++] = null;
							if (this.queueHead == this.tileQueue.length) {
								this.queueHead = 0;
							}
						}
					} else {
						synchronized(this.queueLock) {
							this.tileQueue[this.queueHead++] = null;
							if (this.queueHead == this.tileQueue.length) {
								this.queueHead = 0;
							}
						}
					}
				}
			} catch (Throwable ignored) {
				// The tile that failed leaves the queue, or it would be retried at once for ever.
				synchronized(this.queueLock) {
					if (this.tileQueue[this.queueHead] != null) {
						this.tileQueue[this.queueHead++] = null;
						if (this.queueHead == this.tileQueue.length) {
							this.queueHead = 0;
						}
					}
				}
			}

			synchronized(this.queueLock) {
				// The empty check and the wait use the same lock that queueTile notifies on, so a
				// tile queued in between still wakes the worker.
				if (!this.hasQueuedTiles() && !this.stopped) {
					if (dirty) {
						if (this.map.isZooming() || this.map.isIdle()) {
							this.controller.notifyRepaint();
						} else {
							this.requestRepaint();
						}

						dirty = false;
						lastRepaint = System.currentTimeMillis();
					}

					try {
						this.queueLock.wait();
					} catch (Exception ignored) {
					}
				}
			}
		}

		// After stopping, every grid and the queue are emptied so they hold no more tile
		// references.
		int i;
		if (this.previousTiles != null) {
			for(i = 0; i < this.previousTiles.length; ++i) {
				this.previousTiles[i] = null;
			}
		}

		for(i = 0; i < this.tiles.length; ++i) {
			this.tiles[i] = null;
		}

		for(i = 0; i < this.nextTiles.length; ++i) {
			this.nextTiles[i] = null;
		}

		for(i = 0; i < this.tileQueue.length; ++i) {
			this.tileQueue[i] = null;
		}

	}

	/**
	 * Sets stopped, wakes a waiting worker, clears the tile cache and returns the worker thread,
	 * which is null if startWorker never ran.
	 */
	public Thread stopWorker() {
		this.stopped = true;
		synchronized(this.queueLock) {
			this.queueLock.notifyAll();
		}

		this.tileCache.clearCache();
		return this.worker;
	}

	/**
	 * Ignores indices rejected by MapUtils.isValidTileIndex. Sends tiles to queueDecode when they
	 * are new, or, for visible tiles that are not prefetched and have target 0, when they have
	 * status 3, 4 or 5. Queues tiles for the worker when they are marked processed, lack a bitmap
	 * after status 3 or 5, need a parent image or need drawing. Returns true if the bitmap went
	 * from set to null meanwhile.
	 */
	private boolean processTile(Tile tile, JamTileLayer jamLayer, boolean prefetch) {
		if (!MapUtils.isValidTileIndex(tile.tileX, tile.tileY, tile.zoom)) {
			return false;
		} else {
			if (tile.status == 0 || (tile.status == 5 || tile.status == 3 || tile.status == 4) && tile.targetState == 0 && tile.canRetry && !prefetch) {
				this.tileCache.queueDecode(tile);
			}

			boolean hadBitmap = tile.bitmap != null;
			if (!tile.cancelled && (tile.processed || tile.bitmap == null && (tile.status == 3 || tile.status == 5) || this.showingPrevious && tile.targetState == 0 && (tile.loadedState & 4) != 4 || TileRasterizer.needsDraw(jamLayer, tile, true))) {
				this.queueTile(tile);
			}

			return hadBitmap && tile.bitmap == null;
		}
	}

	/**
	 * Refreshes the grid, clears canRetry on the previous snapshot, and records the current grid
	 * with its size and zoom level as previousTiles.
	 */
	public void snapshotTiles() {
		if (!this.map.isZooming()) {
			this.showingPrevious = false;
			this.updateTiles();
			// Only runs when map.isZooming() is false. The grid is copied, so the later swap of tiles and
			// nextTiles does not change previousTiles.
			Tile[] curr = this.tiles;
			if (this.previousTiles != null) {
				for(int i = 0; i < this.previousTiles.length; ++i) {
					Tile pt;
					if ((pt = this.previousTiles[i]) != null) {
						pt.canRetry = false;
					}
				}
			}

			this.previousTiles = new Tile[curr.length];
			System.arraycopy(curr, 0, this.previousTiles, 0, curr.length);
			this.previousCols = this.visibleCols;
			this.previousRows = this.visibleRows;
			this.previousZoom = this.zoomLevel;
			// The addition binds before the shift: origin 1000, width 480 and offset -120 at
			// zoomShift 8 give (1000 - 240 - 120) << 8, the tile-aligned 640 in map units.
			this.pivotX = this.originX - (this.viewWidth >> 1) + this.tileOffsetPxX << this.zoomShift;
			this.pivotY = this.originY - (this.viewHeight >> 1) + this.tileOffsetPxY << this.zoomShift;
			this.mapX = this.originX << this.zoomShift;
			this.mapY = this.originY << this.zoomShift;
		}
	}

	public float getCurrentZoom() {
		return this.currentZoom;
	}

	public int getMapPixelX() {
		return this.mapPixelX;
	}

	public int getMapPixelY() {
		return this.mapPixelY;
	}

	public boolean isZoomingNow() {
		return this.zooming;
	}

	/**
	 * Turns the tile's corners into view-relative pixels: tile x 3 with originX 500 on a 480-wide
	 * view gives 384 - (500 - 240) = 124.
	 */
	public boolean isTileVisible(int tileX, int tileY) {
		if (tileX >= 0 && tileY >= 0) {
			if (this.stopped) {
				return false;
			} else {
				int tileCorrectedX = tileX << 7;
				int tileCorrectedY = tileY << 7;
				int x = this.mapPixelX >> this.zoomShift;
				int y = this.mapPixelY >> this.zoomShift;
				tileCorrectedX -= x - (this.viewWidth >> 1);
				tileCorrectedY -= y - (this.viewHeight >> 1);

				for(int cx = 0; cx < 2; ++cx) {
					for(int cy = 0; cy < 2; ++cy) {
						if (this.stopped) {
							return false;
						}

						PointF p = this.controller.getRotator().mapToScreen(tileCorrectedX + (cx << 7), tileCorrectedY + (cy << 7));
						// True when any of the four tile corners, mapped by controller.getRotator().mapToScreen,
						// falls in a rectangle starting at -64,-64 and 128 px larger than the
						// view.
						if (MapUtils.rectIntersectsPoint(-64, -64, 128 + this.viewWidth, 128 + this.viewHeight, Math.round(p.x), Math.round(p.y))) {
							return true;
						}
					}
				}

				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Undoes the centre-relative mapping and reuses res when given: x 240 on a 480-wide view at
	 * origin 1000 and zoomShift 8 gives 1000 << 8 = 256000.
	 */
	public LongPoint screenToWorld(float x, float y, LongPoint res) {
		if (res == null) {
			res = new LongPoint();
		}

		res.x = (int)x - (this.viewWidth >> 1) + this.originX << this.zoomShift;
		res.y = (int)y - (this.viewHeight >> 1) + this.originY << this.zoomShift;
		return res;
	}
}
