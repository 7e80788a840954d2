/*
 * Keeps at most one downloaded jam tile per zoom level and decides when the visible area needs a
 * new download. Nothing works until the styles job (type 1) has been parsed, because requestTile
 * returns while styles is null. refresh checks the current tile and calls requestTile, which
 * records one pending position and starts job type 2. onJobResult parses the response into a
 * JamTile and passes it to storeTile. storeTile installs it, drops tiles with older server time,
 * and calls updateCurrentTile, which picks the tile under the map center, selects the informer
 * nearest that center, and posts it to the map controller.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.PointF;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapController$Map;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Manages atlas for semaphores for certain map area.
 * Maintains several tiles with different zoom levels to provide layer state alived, if jams for certain zoom level can't be downloaded yet.
 */
public final class JamTileLayer implements DownloadHandler, JamSource {
  /**
   * Indexed by zoom level, with slots for zooms 0 to 22.
   */
  public final    JamTile[] tiles;
  private         StyleParser styles;
  private         boolean   enabled;
  private         TrafficScore    selectedInformer;
  public  static  int       minZoom = 4;
  
  private final MapController mapController;
  private final TileRasterizer rasterizer;
  /**
   * Holds the MapPosition of the area requested but not yet stored; requestTile keeps at most one
   * entry, and failures clear it so the area can be asked for again.
   */
  private final ArrayList pendingTiles;
  private final Paint paint;
  /**
   * Scratch point reused by refresh for the rotation pivot in world coordinates.
   */
  private LongPoint   point = new LongPoint();
  
  public JamTileLayer(MapController mapController) {
    this.mapController = mapController;
    this.tiles = new JamTile[23];
    pendingTiles = new ArrayList();
    rasterizer = new TileRasterizer(this);
    
    paint = new Paint(); paint.setAntiAlias(false);
  }
  
  public boolean isEnabled() {
    return enabled;
  }

  public synchronized void setEnabled(boolean enabled) {
    this.enabled = enabled;
    refresh(false);
    mapController.notifyRepaint();
  }
  
  public TileRasterizer getRasterizer() {
    return rasterizer; 
  }
  
  public void refresh(boolean force) {
    // The first call with the layer enabled only fetches styles; onJobResult then requests a tile
    // itself once parsing succeeds.
    if (styles == null && enabled) {
      mapController.getDownloader().downloadProccess(this, 1); return;
    }
    
    int x, y, zoom;

    MapController$Map map = mapController.getMap();
    synchronized(map) {
      x = map.getPosX();
      y = map.getPosY();
      zoom = map.getZoomLevel();
      RotationHandler rotator = mapController.getRotator();
      // On a rotated map, the center position is rotated about the pivot, so later checks use the
      // rotated point.
      if (rotator.isRotated()) {
        mapController.getLayerState().screenToWorld(rotator.getPivotX(), rotator.getPivotY(), point);
        PointF r = rotator.rotatePoint(x, y, point.x, point.y);
        x = Math.round(r.x); y = Math.round(r.y);
      }
    }
    
    //clear all tiles, which expired long enough ago
    JamTile tile = tiles[zoom];
    
    boolean expired = false;
    // Only the current zoom's tile triggers the check, but once it is stale every stale tile at
    // any zoom is dropped.
    if (tile != null && tile.isStale()) {
      expired = true;
      synchronized(this) {
        for (int i = 0; i < tiles.length; i++) {
          if (tiles[i] != null && tiles[i].isStale()) {
            tiles[i] = null;
          }
        }
      }
    }
    
    // Passing false after a purge lets updateCurrentTile clear the selected informer when no tile
    // covers the center.
    updateCurrentTile(!expired);
    
    if (expired) {
      mapController.notifyRepaint();
    }
    
    // A forced refresh skips the checks below and always calls requestTile, which still applies
    // its own filters.
    if (!force) {
      if (!enabled) return;
      else if (tile != null && !tile.isExpired()) {
        if (zoom < minZoom) return; //don't download this data at all

        int mapViewWidth = mapController.getMapViewWidth();
        int mapViewHeight = mapController.getMapViewHeight();
      
        //convert devicepixels to nativepixels
        int zoomDelta = 23 - zoom;
        // For example, at zoom 15 zoomDelta is 8, so a 480-pixel-wide view becomes 122880 native
        // units.
        mapViewWidth  <<= zoomDelta; mapViewHeight <<= zoomDelta;
        // A fresh tile that still overlaps the view rectangle centered on (x, y) needs no new
        // download.
        if (MapUtils.longRectsIntersect(x - (mapViewWidth >> 1), y - (mapViewHeight>>1), mapViewWidth, mapViewHeight, tile.tileX, tile.tileY, tile.width, tile.height))  return;
      }
    }
    
    requestTile(new MapPosition(x, y, zoom));
  }
  
  /**
   * Returns true when a pending request at the same zoom has its center strictly inside a box
   * reaching one full view size beyond the position on every side. This stops repeated downloads
   * while the map moves a little.
   */
  private boolean isCovered(MapPosition position) {
    int mapViewWidth = mapController.getMapViewWidth();
    int mapViewHeight = mapController.getMapViewHeight();
      
    //convert devicepixels to nativepixels
    int zoomDelta = 23 - position.zoom;
    mapViewWidth  <<= zoomDelta; mapViewHeight <<= zoomDelta;
    int x = position.x - mapViewWidth;
    int y = position.y - mapViewHeight;
    int xm = position.x + mapViewWidth;
    int ym = position.y + mapViewHeight;
  
    synchronized(this) {
      Iterator it = pendingTiles.iterator();
      while (it.hasNext()) {
        MapPosition p = (MapPosition) it.next();
        if (p.zoom == position.zoom && p.x > x && p.x < xm && p.y > y && p.y < ym) 
          return true; 
      }
    }
    return false;
  }
  
  private void requestTile(MapPosition position) {
    if (styles == null) return;
    if (position.zoom < minZoom) return; //don't download this data at all

    if (!isCovered(position)) {
      // Downloader.settings must list the "semaphores" source as available at this zoom, otherwise
      // nothing is requested.
      if (Downloader.settings != null && Downloader.settings.isInRange("semaphores", position.zoom)) {
        Downloader.settings.properties.get("semaphores");

        synchronized(this) {
          // The new position replaces any earlier pending one, so only the latest request is
          // tracked.
          pendingTiles.clear();
          pendingTiles.add(position);
        }
        // getJob(2) builds the request from the map's current center, not from position.
        mapController.getDownloader().downloadProccess(this, 2); 
      }
    }
  }
  
  private synchronized void storeTile(JamTile createdTile) {
    // A rejected tile clears the pending entry, so the area is asked for again.
    if (createdTile == null || createdTile.error != -1 || createdTile.meta == null) {
      pendingTiles.clear(); return;
    }
    //store created tile
    tiles[createdTile.zoom] = createdTile;
    
    synchronized(this) {
      Iterator it = pendingTiles.iterator();
      while (it.hasNext()) {
        MapPosition p = (MapPosition) it.next();
        // The pending entry whose center lies strictly inside the new tile's bounds is removed;
        // entries elsewhere stay pending.
        if (p.zoom == createdTile.zoom && p.x > createdTile.tileX && p.x < createdTile.tileX + createdTile.width && p.y > createdTile.tileY && p.y < createdTile.tileY + createdTile.height) {
           pendingTiles.remove(p); break;
        }
      }
    }
    
    //purge older tiles
    long retrieved = createdTile.meta.time;
    // Tiles at any zoom with an older server time are dropped. The new tile keeps its slot because
    // its own time is not older than itself.
    for (int i = 0; i < this.tiles.length; i++) {
      if (tiles[i] != null && tiles[i].meta.time < retrieved) tiles[i] = null;
    }
    
    //try restore current tile
    updateCurrentTile(true);

    mapController.notifyRepaint();
  }
  
  /**
   * Tries the exact zoom, then the nearest lower zoom down to minZoom, then the first higher zoom
   * up to 17. A higher tile wins only when strictly closer: for zoom 10 with tiles at 8 and 11 it
   * picks 11, while with tiles at 9 and 11 it keeps 9.
   */
  public synchronized JamTile findTile(Tile tile) {
    if (tile.zoom >= minZoom) {
      JamTile t = null; int i = tile.zoom;
      if ((t = tiles[tile.zoom]) == null) {
        for ( ; i >= minZoom; i--) {
          if (tiles[i] != null) {t = tiles[i]; break;} 
        }
        
        for (i = tile.zoom + 1; i <= 17; i++) {
          if (tiles[i] != null) {
            if (t == null || tile.zoom-t.zoom > tiles[i].zoom-tile.zoom) t = tiles[i];
            break;               
          }
        }
      }
      if (t != null) {
        //convert zoom
        int zd = 23  - tile.zoom;
        int maxzd = zd + 7;
        
        int x = tile.tileX << (maxzd);
        int y = tile.tileY << (maxzd);                          
        int width  = 128 << zd;
        int height = width;
        
        // The fallback tile is returned only if its area overlaps the requested map tile.
        if (MapUtils.rectsIntersect(x, y, width, height, t.tileX, t.tileY, t.width, t.height))   return t;
      }
    }
    return null;
  }
  
  public StyleParser getStyles() {
    return styles;
  }
  
  /**
   * Uses the same zoom fallback as findTile, but keeps the tile only if the map center lies within
   * its bounds, edges included. Any exception during the lookup is swallowed.
   */
  public void updateCurrentTile(boolean valid) {
    JamTile tile = null; int zoom = 0;
    try {
      int x = mapController.getMap().getPosX(),
          y = mapController.getMap().getPosY();

      if ((zoom = mapController.getMap().getZoomLevel()) >= minZoom) {
        if ((tile = tiles[zoom]) == null) {
          for (int i = zoom - 1; i >= minZoom; i--) {
            if (tiles[i] != null) {
              tile = tiles[i]; break;
            } 
          }
          for (int i = zoom + 1; i <= 17; i++) {
            if (tiles[i] != null) {
              if (tile == null || zoom-tile.zoom > tiles[i].zoom-zoom) tile = tiles[i];
              break;               
            }
          }
        }

        if (tile != null) 
          if (x < tile.tileX || x > tile.tileX + tile.width || y < tile.tileY || y > tile.tileY + tile.height)
            tile = null;
      }
    } catch(Throwable e) {
    }

    // Selects the informer closest to the map center, using CoordConversion.getDistance; null
    // entries are skipped, and if none remain the selection becomes null.
    if (tile != null) {
      if (tile.informerCount > 0) {
        selectedInformer = tile.informers[0];
        GeoPoint mapCenter = mapController.getMap().getState().getCenter();
        double dist, min = Double.MAX_VALUE;
        int nearest = -1;
        for (int i = 0; i < tile.informerCount; i++) {
          if (tile.informers[i] != null) 
            if ((dist = CoordConversion.getDistance(mapCenter.getLat(), mapCenter.getLon(), tile.informers[i].latitude, tile.informers[i].longitude)) < min) {
              min = dist; 
              nearest = i;
            }
        }
        if (nearest >= 0) {
          selectedInformer = tile.informers[nearest];
        } else {
          selectedInformer = null;
        }
      } else {
        selectedInformer = null;
      }
    } else if (!valid) {
      selectedInformer = null;
    }
    
    mapController.postJamsUpdate(selectedInformer);
    mapController.notifyRepaint();
  }

  public DownloadJob getJob(int type) {
    if (type == 1) {
      StringBuilder stringBuilder = new StringBuilder(Downloader.getServer(7));
      stringBuilder.append("/tjamstyles.gz");
      return new DownloadJob(1, stringBuilder.toString(), 0, null, this, null, 1000);
    } else  if (type == 2) {
      // The area comes from the map's current state, not from the pending position.
      MapPosition position = mapController.getMap().getState();
      // The tag carries zoom, left, top, width and height in native units; onJobResult passes
      // these to the JamTile constructor as the tile bounds.
      int[] tag = new int[6];
      tag[0] = position.zoom;
      int mapViewWidth  = mapController.getMapViewWidth();
      int mapViewHeight = mapController.getMapViewHeight();
      //convert devicepixels to nativepixels
      int zoomDelta = 23 - position.zoom;
      mapViewWidth  <<= zoomDelta;
      mapViewHeight <<= zoomDelta;

      final int x = (position.x - (mapViewWidth  >> 1)),
                y = (position.y - (mapViewHeight >> 1));

      // The request covers one view size beyond each edge, so it is three views wide. For example,
      // with a view 1000 wide centered at 10000, x is 9500, the left edge is 8500, the right edge
      // is 11500, and tag[3] is 3000.
      LongPoint lp = new LongPoint();
      lp.x = (x - mapViewWidth);
      lp.y = (y - mapViewHeight);
      tag[1] = (int) lp.x; tag[2] = (int) lp.y; //device
      GeoPoint topLeft = CoordConversion.toLL(lp);

      lp.x = (x + (mapViewWidth << 1));
      lp.y = (y + (mapViewHeight << 1));
      tag[3] = (int) lp.x - tag[1]; tag[4] = (int) lp.y - tag[2]; //device
      GeoPoint  bottomRight = CoordConversion.toLL(lp);

      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(Downloader.getServer(7));
      stringBuilder.append("/jamsvec?");
      stringBuilder.append("uuid=");     stringBuilder.append(Downloader.getUUID());
      stringBuilder.append("&zoom=");    stringBuilder.append(position.zoom);
      stringBuilder.append("&tl_lat=");  String tlLat = MapUtils.formatCoordinate(topLeft.getLat());
      stringBuilder.append(tlLat);
      stringBuilder.append("&tl_lon=");  String tlLon = MapUtils.formatCoordinate(topLeft.getLon());
      stringBuilder.append(tlLon);
      stringBuilder.append("&br_lat=");  String brLat = MapUtils.formatCoordinate(bottomRight.getLat());
      stringBuilder.append(brLat);
      stringBuilder.append("&br_lon=");  String brLon = MapUtils.formatCoordinate(bottomRight.getLon());
      stringBuilder.append(brLon);

      // The formatted corner coordinates and the zoom are combined with the UUID bytes by
      // Downloader.xorChecksum, and the result is sent as packetid.
      StringBuilder verificationString = new StringBuilder(50);
      verificationString.append(tlLat);  verificationString.append(tlLon);
      verificationString.append(brLat);  verificationString.append(brLon);
      verificationString.append(position.zoom);
      long checksum   = Downloader.xorChecksum(verificationString.toString().getBytes(), Downloader.getUUIDBytes());

      stringBuilder.append("&packetid="); stringBuilder.append(checksum);
      stringBuilder.append("&gzip");
      stringBuilder.append("&betajams");
      return new DownloadJob(2, stringBuilder.toString(), 0, null, this, tag, 5000);
    } else return null;
  }

  /**
   * Only a 200 state with a body is parsed; any other result clears pending requests and refreshes
   * the current tile selection. The return value reports whether parsing succeeded.
   */
  public boolean onJobResult(DownloadJob job, boolean completed) {
    boolean done = false;

    if (job.state == 200 && job.response != null) {
      InputStream inputStream = null;
      switch (job.type) {
        case 1 : try {
                   inputStream = new ByteArrayInputStream(job.response);
                   if (job.response != null) {
                     // The body may or may not be gzip-compressed, so it is checked before being
                     // unwrapped.
                     if (MapUtils.isGzipped(job.response)) {
                       inputStream = new GZIPInputStream(inputStream);
                     }
                     styles = new StyleParser();
                     XmlReader.parse(styles, new Cp1251Reader(inputStream)); done = true;

                     if (enabled) 
                       requestTile(mapController.getMap().getState());
                   }
                 } catch (Throwable e) {
                   // Resetting styles to null makes the next refresh download them again.
                   styles = null; done = false;
                 } finally {
                   if(inputStream!= null) {
                     try {
                       inputStream.close();
                     } catch(IOException e) {

                     }
                   }
                 }
                 break;
        case 2 : try {
                   inputStream = new ByteArrayInputStream(job.response);
                   if (job.response != null) {
                     if (MapUtils.isGzipped(job.response)) {
                       inputStream = new GZIPInputStream(inputStream);
                     }

                     int[] params = (int []) job.tag;
                     JamTile tile = new JamTile(params[0], params[1], params[2], params[3], params[4]);
                     XmlReader.parse(tile, new InputStreamReader(inputStream));
                     // storeTile decides whether the tile is kept, so done is true even when a
                     // tile with an error is rejected.
                     storeTile(tile); done = true;
                   }
                 } catch (Throwable e) {
                   synchronized(this) {
                     // A parse failure drops the pending entry so the same area is not treated as
                     // covered.
                     pendingTiles.clear();
                   }
                   done = false;
                 } finally {
                   if(inputStream!= null) {
                     try {
                       inputStream.close();
                     } catch(IOException e) {
                     }
                   }
                 }
                 break;
       }
      } else { //no response refresh tasks
        synchronized(this) {  
          pendingTiles.clear();
        }
        updateCurrentTile(true);
      }

      return done;
  }
}
