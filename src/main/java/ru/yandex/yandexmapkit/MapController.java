/*
 * Connects the map surface to the camera state, tile layers, disk cache, downloader, gesture
 * detection, overlays and on-screen buttons. Touch callbacks go to the overlay manager first, and
 * only the ones it does not consume move or zoom the map through MapController$Map, whose mover
 * thread and event queue handle the timing. The layer list is read at construction from a cached
 * system.xml or a bundled resource, merged with custom config files, and rewritten when the
 * server's settings reply arrives in onJobResult. onStart starts the workers; onDestroy saves the
 * UUID, stops every worker thread and joins each one before clearing the disk cache.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.TileCache;
import unnamed.TileFileCache;
import unnamed.MapTileLayer;
import unnamed.TileRequest;
import unnamed.JamTileLayer;
import unnamed.TrafficScore;
import unnamed.ScanUploader;
import unnamed.MapsConfigHandler;
import unnamed.TileManager;
import unnamed.MapUtils;
import unnamed.MapServerConfig;
import unnamed.LongPoint;
import unnamed.XmlReader;
import unnamed.MapControlsClickListener;
import unnamed.JamsLevelUpdater;
import unnamed.MapSurfaceView;
import unnamed.MapGestureListener;
import unnamed.BaseGestureListener;
import unnamed.GestureCallback;
import unnamed.MapActionEvent;
import unnamed.RotationHandler;
import unnamed.Tile;

public class MapController implements GestureCallback, DownloadHandler {
   private final TileFileCache diskCache;
   /**
    * Tile layer that draws the map and converts between screen and world coordinates; its origin
    * and zoom shift feed the coordinate methods below.
    */
   final MapTileLayer mapState;
   private final JamTileLayer trafficLayer;
   private final TileCache dataLoader;
   final MapController$Map map;
   private final Context context;
   private final Downloader downloader;
   private final TileManager tileManager;
   private final BaseGestureListener gestureHandler;
   private ScanUploader scanUploader = null;
   MapSurfaceView host;
   private MapView mapView;
   public View zoomInButton;
   public View zoomOutButton;
   public View findMeButton;
   public Button semaphoreButton;
   /**
    * Five traffic-light icons loaded together with the buttons; semaphoreIndex selects one and
    * starts at the last.
    */
   public Drawable[] semaphoreIcons;
   public int semaphoreIndex;
   /**
    * Replaced as a whole by the constructor and saveLayers; readers lock on the list object
    * itself.
    */
   public List layers;
   public int pendingLayer;
   public OverlayManager overlayManager;
   /**
    * True from a drag past the jitter threshold until onUp; onScroll flings only while it is set.
    */
   private boolean scrolling;
   final RotationHandler rotator;
   View buttonsLayout;
   private OnClickListener clickListener;

   /**
    * Order matters here. The map must exist before MapTileLayer, and the disk cache before
    * TileCache, because each is passed to the next constructor. Layers come from the cached
    * config if it is present, otherwise from the bundled resource, and custom config files are
    * merged in before the list is published.
    */
   public MapController(MapSurfaceView host, MapView mapView) {
      this.clickListener = new MapControlsClickListener(this);
      this.mapView = mapView;
      this.host = host;
      this.context = this.host.getContext();
      this.layers = new ArrayList();
      this.map = new MapController$Map(this);
      this.downloader = new Downloader(this.mapView.getApiKey());
      this.tileManager = new TileManager(this, this.mapView.getApiKey());
      this.diskCache = new TileFileCache(this.context);
      this.dataLoader = new TileCache(this.diskCache, this);
      this.mapState = new MapTileLayer(this, this.map, this.dataLoader);
      this.trafficLayer = new JamTileLayer(this);
      this.trafficLayer.updateCurrentTile(true);
      this.pendingLayer = -1;
      this.rotator = new RotationHandler(this.host);
      this.rotator.setAngle(0.0F);
      // Custom layers are merged into the loaded list before it is published as a new ArrayList.
      synchronized (this.layers) {
         List loaded = this.loadLayers();
         if (loaded != null) {
            this.loadCustomLayers(loaded);
            this.layers = new ArrayList(loaded);
         }
      }

      this.overlayManager = new OverlayManager(this);
      // Build.VERSION.SDK is the API level as a string; level 5 or above gets the multi-touch
      // gesture listener, and older levels get the base one.
      boolean multiTouch = Build.VERSION.SDK != null && Integer.parseInt(Build.VERSION.SDK) >= 5;

      if (multiTouch) {
         this.gestureHandler = new MapGestureListener(this.context, this);
      } else {
         this.gestureHandler = new BaseGestureListener(this.context, this);
      }

      // Restores the UUID that onDestroy saves under the same preference key; it is null on the
      // first run.
      Downloader.setUUID(this.context.getSharedPreferences("COMMON_PREFS", 0).getString("pref.uuid", null));
      this.scanUploader = new ScanUploader(this);
   }

   /**
    * Inflates the buttons once and returns the same view afterwards. The layout, ids and drawables
    * are looked up by name in the host app's package, and each button is optional, so every one is
    * null-checked.
    */
   public synchronized View getButtonsView() {
      if (this.buttonsLayout == null) {
         Resources resources = this.context.getResources();
         this.buttonsLayout = LayoutInflater.from(this.context).inflate(resources.getIdentifier("screen_buttons_layout", "layout", this.context.getPackageName()), this.mapView, false);
         this.mapView.addView(this.buttonsLayout);
         this.zoomInButton = this.buttonsLayout.findViewById(resources.getIdentifier("zoom_in", "id", this.context.getPackageName()));
         if (this.zoomInButton != null) {
            this.zoomInButton.setOnClickListener(this.clickListener);
         }

         this.zoomOutButton = this.buttonsLayout.findViewById(resources.getIdentifier("zoom_out", "id", this.context.getPackageName()));
         if (this.zoomOutButton != null) {
            this.zoomOutButton.setOnClickListener(this.clickListener);
         }

         this.findMeButton = this.buttonsLayout.findViewById(resources.getIdentifier("find_me", "id", this.context.getPackageName()));
         if (this.findMeButton != null) {
            this.findMeButton.setOnClickListener(this.clickListener);
         }

         this.semaphoreButton = (Button) this.buttonsLayout.findViewById(resources.getIdentifier("semaphore", "id", this.context.getPackageName()));
         if (this.semaphoreButton != null) {
            this.semaphoreButton.setOnClickListener(this.clickListener);
         }

         // The semaphore icons are indexed by semaphoreIndex, which starts at 4, the last icon.
         this.semaphoreIcons = new Drawable[5];
         this.semaphoreIcons[0] = resources.getDrawable(resources.getIdentifier("sgrayvga", "drawable", this.context.getPackageName()));
         this.semaphoreIcons[1] = resources.getDrawable(resources.getIdentifier("sredvga", "drawable", this.context.getPackageName()));
         this.semaphoreIcons[2] = resources.getDrawable(resources.getIdentifier("syellowvga", "drawable", this.context.getPackageName()));
         this.semaphoreIcons[3] = resources.getDrawable(resources.getIdentifier("sgreenvga", "drawable", this.context.getPackageName()));
         this.semaphoreIcons[4] = resources.getDrawable(resources.getIdentifier("stricolorvga", "drawable", this.context.getPackageName()));
         this.semaphoreIndex = 4;
      }

      return this.buttonsLayout;
   }

   /**
    * Restarts what onDestroy stops. The disk cache is reinitialised only if it was stopped, and
    * the uploader request is sent here only when settings are already known; otherwise onJobResult
    * sends it once the settings reply arrives.
    */
   public void onStart() {
      this.map.start();
      this.mapState.startWorker();
      this.downloader.cancelAll();
      this.tileManager.start();
      if (this.diskCache != null && !this.diskCache.enabled) {
         this.diskCache.detachWorker(true);
      }

      if (this.diskCache != null && this.diskCache.stopped) {
         this.diskCache.initialize(this.host.getContext());
      }

      this.trafficLayer.refresh(false);
      this.mapState.requestRepaint();
      if (Downloader.isAvailable()) {
         this.enqueueRequest(Downloader.getUUID(), Downloader.settings);
      }

   }

   /**
    * Every worker is told to stop before any is joined, so they wind down together; the joins then
    * wait for each one in turn and ignore interruption. The cache is deleted and recreated only
    * after its worker thread has ended.
    */
   public void onDestroy() {
      SharedPreferences.Editor editor = this.context.getSharedPreferences("COMMON_PREFS", 0).edit();
      editor.putString("pref.uuid", Downloader.getUUID());
      editor.commit();
      this.diskCache.requestFlush();
      this.downloader.startQueue();
      this.tileManager.stop();
      Thread mapThread = this.map.stopThread();
      Thread rotatorThread = this.rotator.stop();
      Thread layerThread = this.mapState.stopWorker();
      Thread cacheThread = this.diskCache.detachWorker(false);
      if (mapThread != null && mapThread.isAlive()) {
         try {
            mapThread.join();
         } catch (InterruptedException ignored) {
         }
      }

      if (rotatorThread != null && rotatorThread.isAlive()) {
         try {
            rotatorThread.join();
         } catch (InterruptedException ignored) {
         }
      }

      if (layerThread != null && layerThread.isAlive()) {
         try {
            layerThread.join();
         } catch (InterruptedException ignored) {
         }
      }

      if (cacheThread != null && cacheThread.isAlive()) {
         try {
            cacheThread.join();
         } catch (InterruptedException ignored) {
         }
      }

      this.diskCache.deleteCache();
      this.diskCache.createCache();
      if (this.scanUploader != null) {
         Thread uploaderThread = this.scanUploader.stopSending();
         if (uploaderThread != null && uploaderThread.isAlive()) {
            try {
               uploaderThread.join();
            } catch (InterruptedException ignored) {
            }
         }
      }

   }

   public Context getContext() {
      return this.context;
   }

   public MapController$Map getMap() {
      return this.map;
   }

   public RotationHandler getRotator() {
      return this.rotator;
   }

   public JamTileLayer getTrafficState() {
      return this.trafficLayer;
   }

   public MapTileLayer getLayerState() {
      return this.mapState;
   }

   public Downloader getDownloader() {
      return this.downloader;
   }

   public TileManager getTileManager() {
      return this.tileManager;
   }

   public boolean isJamsVisible() {
      return this.trafficLayer.isEnabled();
   }

   /**
    * Does nothing if the state is unchanged; turning traffic on first updates the current traffic
    * tile so the first draw has data.
    */
   public void setJamsVisible(boolean visible) {
      if (this.trafficLayer.isEnabled() != visible) {
         if (visible) {
            this.trafficLayer.updateCurrentTile(false);
         }

         this.trafficLayer.setEnabled(visible);
         this.notifyRepaint();
      }

   }

   /**
    * Posted to the semaphore button's UI thread; dropped when traffic is hidden or the buttons
    * were never created.
    */
   public void postJamsUpdate(TrafficScore score) {
      if (this.isJamsVisible() && this.semaphoreButton != null) {
         this.semaphoreButton.post(new JamsLevelUpdater(this, score));
      }

   }

   /**
    * Called from the mover thread as well as the UI; it only flags the surface and schedules a
    * draw.
    */
   public void notifyRepaint() {
      this.host.setRedrawPending(true);
      this.host.scheduleDraw();
   }

   public void pauseOverlays() {
      this.overlayManager.startMyLocation();
   }

   /**
    * Until settings are available, every size change sends another startup request with the new
    * size.
    */
   public void updateViewport(int width, int height) {
      this.mapState.setViewSize(width, height);
      if (!Downloader.isAvailable()) {
         this.downloader.requestStartup(this, MapServerConfig.getVersion(), width, height);
      }

   }

   public void resumeOverlays() {
      this.overlayManager.stopMyLocation();
   }

   /**
    * Zooms around the centre of the host view; zoomOut does the same downward.
    */
   public void zoomIn() {
      this.zoomInAt((float) (this.host.getWidth() / 2), (float) (this.host.getHeight() / 2));
   }

   public void zoomInAt(float x, float y) {
      this.map.zoomIn(x, y);
   }

   public void zoomOut() {
      this.zoomOutAt((float) (this.host.getWidth() / 2), (float) (this.host.getHeight() / 2));
   }

   public void zoomOutAt(float x, float y) {
      this.map.zoomOut(x, y);
   }

   public void setFindMeVisible(boolean visible) {
      int visibility = View.GONE;
      if (this.findMeButton != null) {
         if (visible) {
            visibility = View.VISIBLE;
         }

         this.findMeButton.setVisibility(visibility);
      }

   }

   public void setSemaphoreVisible(boolean visible) {
      int visibility = View.GONE;
      if (this.semaphoreButton != null) {
         if (visible) {
            visibility = View.VISIBLE;
         }

         this.semaphoreButton.setVisibility(visibility);
      }

   }

   public void setZoomButtonsVisible(boolean visible) {
      int zoomInVisibility = View.GONE;
      if (this.zoomInButton != null) {
         if (visible) {
            zoomInVisibility = View.VISIBLE;
         }

         this.zoomInButton.setVisibility(zoomInVisibility);
      }

      int zoomOutVisibility = View.GONE;
      if (this.zoomOutButton != null) {
         if (visible) {
            zoomOutVisibility = View.VISIBLE;
         }

         this.zoomOutButton.setVisibility(zoomOutVisibility);
      }

   }

   /**
    * Always reports the event as handled, whether an overlay or the gesture listener took it.
    */
   public boolean onTouchEvent(MotionEvent event) {
      if (!this.overlayManager.handleTouchEvent(event)) {
         this.gestureHandler.onTouchEvent(event);
      }

      return true;
   }

   public boolean onOverlayTouch(MotionEvent event) {
      return this.overlayManager.handleTrackballEvent(event);
   }

   /**
    * Converts the point through the rotator so the zoom centre is in unrotated map pixels, then
    * zooms out around it; onTap does the same but zooms in.
    */
   public void onDoubleTap(float x, float y) {
      PointF point = this.rotator.screenToMap(x, y);
      this.zoomOutAt(point.x, point.y);
   }

   /**
    * Flings only after an accepted drag. The sign is flipped to match onDrag's negated deltas, and
    * the value is divided by 1000 because the mover multiplies velocity by elapsed milliseconds.
    */
   public void onScroll(float velocityX, float velocityY) {
      if (this.scrolling) {
         this.map.fling(-velocityX / 1000.0F, -velocityY / 1000.0F);
      }

   }

   /**
    * Prepares a pinch much as startZoomAt does, but sets zooming without notifying the mover and
    * clears both pivot flags, so the zoom loop in run does not move the centre; scaleAround pans
    * by the anchor instead.
    */
   public void onScaleBegin(float x, float y) {
      MapController$Map map = this.map;
      map.postEvent(new MapActionEvent(7));
      map.stopAnimation();
      // Both zoom fields start at the current whole level, so getZoomDelta starts at 0.
      map.zoom = map.startZoom = map.getZoomLevel();
      // Tiles are snapshotted before the scale changes, as in zoomIn and zoomOut.
      this.mapState.snapshotTiles();
      map.pivot = this.mapState.screenToWorld(x, y, map.pivot);
      // At start zoom 12 the scale is 2048, so a touch point 204800 units from the centre gives
      // pivotDx 100 pixels.
      double scale = Math.pow(2.0D, 23 - map.startZoom);
      map.startX = map.posX;
      map.startY = map.posY;
      map.anchorX = x;
      map.anchorY = y;
      // offset of the map position from the touched point, in units of the start zoom
      map.pivotDx = (float) ((map.startX - map.pivot.x) / scale);
      map.pivotDy = (float) ((map.startY - map.pivot.y) / scale);
      map.pivotActive = false;
      map.pivotRecorded = false;
      map.zooming = true;
   }

   /**
    * Settles on the nearest whole level: zoom 12.6 becomes 13. scaleAround keeps zoom within
    * 1..17, so updateZoomButtons accepts the rounded level.
    */
   public void onScaleEnd() {
      MapController$Map map = this.map;
      map.updateZoomButtons(Math.round(map.zoom));
      map.zoom = map.getZoomLevel();
      map.zooming = false;
      this.notifyRepaint();
      map.postEvent(new MapActionEvent(9));
   }

   public void onScale(float x, float y, float scale) {
      this.map.scaleAround(x, y, scale);
   }

   /**
    * A tap that no overlay takes closes any open balloon.
    */
   public void onSingleTap(float x, float y) {
      if (!this.overlayManager.handleSingleTapUp(x, y)) {
         this.hideBalloon();
      }

   }

   /**
    * Moves of one pixel or less on both axes are treated as jitter and ignored. The first move
    * past that threshold posts event 1, and later moves post event 2. Traffic is refreshed after
    * every accepted move. dx and dy are the negated finger movement; overlays get the movement.
    */
   public void onDrag(float dx, float dy, float x, float y) {
      if (!this.overlayManager.handleScroll(x, y, -dx, -dy)) {
         if (dx > 1.0F || dy > 1.0F || dx < -1.0F || dy < -1.0F) {
            if (!this.scrolling) {
               this.map.postEvent(new MapActionEvent(1));
            } else {
               this.map.postEvent(new MapActionEvent(2));
            }

            this.scrolling = true;
            // scrollBy turns these pixel deltas into world units at the current zoom and rotation.
            this.map.scrollBy(dx, dy);
            this.trafficLayer.refresh(false);
         }

      }
   }

   /**
    * Event 10 is the only event posted here with the touch coordinates.
    */
   public void onLongTap(float x, float y) {
      if (!this.overlayManager.handleLongPress(x, y)) {
         this.getMap().postEvent(new MapActionEvent(10, x, y));
      }

   }

   /**
    * Unless an overlay claims it, this ends the drag, so a later onScroll does not fling, and cuts
    * short any running fling or move.
    */
   public void onUp(float x, float y) {
      if (!this.overlayManager.handleDown(x, y)) {
         this.scrolling = false;
         this.map.stopAnimation();
      }

   }

   public void onOverlayScroll(float x, float y) {
      this.overlayManager.handleUp(x, y);
   }

   public void onTap(float x, float y) {
      if (!this.overlayManager.handleDoubleTap(x, y)) {
         PointF point = this.rotator.screenToMap(x, y);
         this.zoomInAt(point.x, point.y);
      }

   }

   public OverlayManager getOverlayManager() {
      return this.overlayManager;
   }

   public MapSurfaceView getHost() {
      return this.host;
   }

   public void showBalloon(BalloonItem item) {
      this.overlayManager.getBalloon().setVisible(true);
      this.overlayManager.getBalloon().setBalloonItem(item);
      this.notifyRepaint();
   }

   /**
    * Repaints only if the balloon was actually shown.
    */
   public void hideBalloon() {
      if (this.overlayManager.getBalloon().isVisible()) {
         this.overlayManager.getBalloon().setVisible(false);
         this.notifyRepaint();
      }

   }

   /**
    * Prefers the cached system.xml that saveLayers writes. A missing, unreadable or empty file, or
    * one that parses to null, falls back to the bundled map_layers XML resource.
    */
   private List loadLayers() {
      List loaded = null;
      String cacheDir = this.diskCache.getCacheDirectory();
      File systemFile = new File(cacheDir + this.diskCache.getSeparator() + "config" + this.diskCache.getSeparator() + "system.xml");
      if (systemFile.exists() && systemFile.canRead()) {
         try {
            loaded = MapLayer.parseLayers(new FileInputStream(systemFile));
         } catch (FileNotFoundException ignored) {
         }
      }

      if (loaded == null || loaded.size() == 0) {
         loaded = MapLayer.parseLayers(this.host.getResources().getXml(this.host.getResources().getIdentifier("map_layers", "xml", this.host.getContext().getPackageName())));
      }

      return loaded;
   }

   /**
    * Adds layers from every other .xml file in the config folder. A layer is skipped if its id is
    * already known or it is a service layer, and added layers join knownLayers, so the first file
    * to define an id wins: with ids 1 and 2 known and a file defining 2 and 7, only 7 is added.
    */
   private void loadCustomLayers(List knownLayers) {
      String configDir = this.diskCache.getCacheDirectory() + this.diskCache.getSeparator() + "config";
      File configFolder = new File(configDir);
      if (configFolder.exists()) {
         String[] names = configFolder.list();
         if (names != null && names.length > 0) {
            for (int index = 0; index < names.length; index++) {
               // system.xml is skipped because loadLayers has already read it.
               if (names[index].endsWith(".xml") && !"system.xml".equals(names[index])) {
                  File file = new File(configDir + this.diskCache.getSeparator() + names[index]);
                  if (file.exists() && file.canRead()) {
                     try {
                        List customLayers = MapLayer.parseLayers(new FileInputStream(file));
                        if (customLayers != null && customLayers.size() > 0) {
                           Iterator customIterator = customLayers.iterator();

                           while (customIterator.hasNext()) {
                              MapLayer layer = (MapLayer) customIterator.next();
                              boolean found = false;
                              Iterator knownIterator = knownLayers.iterator();

                              while (knownIterator.hasNext()) {
                                 MapLayer known = (MapLayer) knownIterator.next();
                                 if (known.layerId == layer.layerId) {
                                    found = true;
                                    break;
                                 }
                              }

                              if (!found && !layer.isService) {
                                 layer.isCustom = true;
                                 knownLayers.add(layer);
                              }
                           }
                        }
                     } catch (FileNotFoundException ignored) {
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Linear scan that returns null when the list is empty or no id matches.
    */
   public MapLayer findLayerById(int layerId) {
      synchronized (this.layers) {
         if (this.layers != null && this.layers.size() > 0) {
            Iterator iterator = this.layers.iterator();

            while (iterator.hasNext()) {
               MapLayer layer = (MapLayer) iterator.next();
               if (layer.layerId == layerId) {
                  return layer;
               }
            }

            return null;
         }

         return null;
      }
   }

   /**
    * Returns the first service layer in list order; getListMapLayer hides these layers from
    * callers.
    */
   public MapLayer findServiceLayer() {
      synchronized (this.layers) {
         if (this.layers != null && this.layers.size() > 0) {
            Iterator iterator = this.layers.iterator();

            while (iterator.hasNext()) {
               MapLayer layer = (MapLayer) iterator.next();
               if (layer.isService) {
                  return layer;
               }
            }

            return null;
         }

         return null;
      }
   }

   /**
    * An empty server list leaves memory and disk unchanged. Otherwise the server layers come
    * first, custom layers from the old list are appended, and the result replaces the list and is
    * written to system.xml for the next construction. Write errors are ignored, so the list in
    * memory can be newer than the file.
    */
   private void saveLayers(MapsConfigHandler config) {
      synchronized (this.layers) {
         ArrayList updated = new ArrayList(config.mapLayers);
         if (updated.size() > 0) {
            Iterator iterator = this.layers.iterator();

            while (iterator.hasNext()) {
               MapLayer layer = (MapLayer) iterator.next();
               if (layer.isCustom) {
                  updated.add(layer);
               }
            }

            this.layers = updated;
            String cacheDir = this.diskCache.getCacheDirectory();
            FileOutputStream stream = null;

            try {
               File configFolder = new File(cacheDir + this.diskCache.getSeparator() + "config");
               if (!configFolder.exists()) {
                  configFolder.mkdirs();
               }

               File systemFile = new File(cacheDir + this.diskCache.getSeparator() + "config" + this.diskCache.getSeparator() + "system.xml");
               if (systemFile.exists()) {
                  systemFile.delete();
               }

               stream = new FileOutputStream(systemFile);
               stream.write(MapLayer.toXml(this.layers).getBytes());
               stream.flush();
            } catch (Exception ignored) {
            } finally {
               if (stream != null) {
                  try {
                     stream.close();
                  } catch (Exception ignored) {
                  }
               }

            }
         }
      }

   }

   /**
    * Repaints only when the layer actually changes.
    */
   void setCurrentLayer(int layerId) {
      if (this.mapState.getLayerId() != layerId) {
         this.mapState.setLayerId(layerId);
         this.notifyRepaint();
      }

   }

   /**
    * Builds a new list on each call, leaving out service layers.
    */
   public List getListMapLayer() {
      ArrayList result = new ArrayList();
      Iterator iterator = this.layers.iterator();

      while (iterator.hasNext()) {
         MapLayer layer = (MapLayer) iterator.next();
         if (!layer.isService) {
            result.add(layer);
         }
      }

      return result;
   }

   public MapLayer getCurrentMapLayer() {
      return this.findLayerById(this.mapState.getLayerId());
   }

   public void setCurrentMapLayer(MapLayer layer) {
      this.setCurrentLayer(layer.layerId);
   }

   /**
    * The rotator advances first, then the canvas is turned by the opposite of its angle around the
    * pivot; save and restore keep that rotation from affecting later drawing.
    */
   public void draw(Canvas canvas) {
      this.rotator.update();
      canvas.save();
      if (this.rotator.isRotated()) {
         canvas.rotate(-this.rotator.getAngle(), this.rotator.getPivotX(), this.rotator.getPivotY());
      }

      this.mapState.draw(canvas);
      canvas.restore();
   }

   public ScreenPoint getScreenPoint(GeoPoint point) {
      if (point == null) {
         return null;
      }

      return this.getScreenPoint(CoordConversion.toXY(point, null));
   }

   /**
    * Measures the point's offset from the map centre. Outside a zoom, world units are shifted down
    * by the zoom shift: with width 480, originX 5000 and point.x >> shift equal to 5010, x is 240
    * + 10 = 250. During a zoom it divides by 2^(23 - zoom) instead. The rounded result is passed
    * through the rotator, and any exception gives null.
    */
   public ScreenPoint getScreenPoint(LongPoint point) {
      if (point == null) {
         return null;
      }

      try {
         float screenX;
         float screenY;
         if (this.mapState.isZoomingNow()) {
            float scale = (float) Math.pow(2.0D, 23.0F - this.mapState.getCurrentZoom());
            screenX = (float) (this.host.width >> 1) - (float) ((int) (this.mapState.getMapPixelX() - point.x)) / scale;
            screenY = (float) (this.host.height >> 1) - (float) ((int) (this.mapState.getMapPixelY() - point.y)) / scale;
         } else {
            int shift = this.mapState.getZoomShift();
            screenX = (this.host.width >> 1) - (this.mapState.getOriginX() - (point.x >> shift));
            screenY = (this.host.height >> 1) - (this.mapState.getOriginY() - (point.y >> shift));
         }

         float roundedX = (float) Math.round(screenX);
         float roundedY = (float) Math.round(screenY);
         PointF rotated = this.rotator.mapToScreen(roundedX, roundedY);
         return new ScreenPoint((long) rotated.x, (long) rotated.y);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Reverses the non-zooming branch of getScreenPoint before rotation: screen x 250 with width
    * 480 and originX 5000 gives (250 - 240 + 5000) << shift. The shift applies to the whole sum
    * because + binds tighter than <<.
    */
   public LongPoint get23Point(ScreenPoint screenPoint) {
      MapTileLayer layer = this.getLayerState();
      LongPoint point = new LongPoint();
      point.x = (int) screenPoint.getX() - (layer.getViewWidth() >> 1) + layer.getOriginX() << layer.getZoomShift();
      point.y = (int) screenPoint.getY() - (layer.getViewHeight() >> 1) + layer.getOriginY() << layer.getZoomShift();
      return point;
   }

   public GeoPoint getGeoPoint(ScreenPoint point) {
      return CoordConversion.toLL(this.get23Point(point));
   }

   /**
    * A tile counts when it belongs to the current layer, or is flagged cancelled, and its tile
    * coordinates are in view.
    */
   public boolean isTileVisible(Tile tile) {
      return (tile.type == this.mapState.getLayerId() || tile.cancelled) && this.mapState.isTileVisible(tile.tileX, tile.tileY);
   }

   public int getMapViewWidth() {
      return this.host.width;
   }

   public int getMapViewHeight() {
      return this.host.height;
   }

   public void setPositionAnimationTo(GeoPoint point) {
      this.animateTo(CoordConversion.toXY(point, null));
   }

   /**
    * Animated moves centre the target in the view (keepPivot false) and run even when the map is
    * rotated.
    */
   public void animateTo(LongPoint point) {
      this.map.moveToPosition(point.x, point.y, this.map.getZoomLevel(), true, false, false);
   }

   public void setPositionAnimationTo(GeoPoint point, int zoom) {
      this.animateToZoom(CoordConversion.toXY(point, null), zoom);
   }

   public void animateToZoom(LongPoint point, int zoom) {
      this.map.moveToPosition(point.x, point.y, zoom, true, false, false);
   }

   public void setPositionNoAnimationTo(GeoPoint point) {
      this.moveTo(CoordConversion.toXY(point, null));
   }

   public void moveTo(LongPoint point) {
      this.map.moveToPosition(point.x, point.y, this.map.getZoomLevel(), false, false, false);
   }

   public void setPositionNoAnimationTo(GeoPoint point, int zoom) {
      this.moveToZoom(CoordConversion.toXY(point, null), zoom);
   }

   /**
    * Unlike the other move methods, this also asks the layer to update its tiles right away.
    */
   public void moveToZoom(LongPoint point, int zoom) {
      this.map.moveToPosition(point.x, point.y, zoom, false, false, false);
      this.getLayerState().updateTiles();
   }

   public float getZoomCurrent() {
      return this.map.getZoom();
   }

   /**
    * Values outside 1..17 are ignored. The integer part becomes the level and the fraction stays
    * in zoom: 12.7 sets level 12 and zoom 12.7.
    */
   public void setZoomCurrent(float zoom) {
      MapController$Map map = this.map;
      if (zoom >= 1.0F && zoom <= 17.0F) {
         map.updateZoomButtons((int) zoom);
         map.zoom = zoom;
         this.notifyRepaint();
      }

   }

   public void addMapListener(OnMapListener listener) {
      this.map.addListener(listener);
   }

   public void removeMapListener(OnMapListener listener) {
      this.map.removeListener(listener);
   }

   /**
    * Copies the scan and traffic timeouts from the settings into one request and hands it to the
    * uploader.
    */
   void enqueueRequest(String uuid, MapsConfigHandler config) {
      TileRequest request = new TileRequest(uuid, "-1", Downloader.getServer(22), config.scanEnabled, config.scanTimeout, config.sendTimeout, config.errorTimeout, Downloader.getServer(21), config.trafficEnabled, config.trafficScanTimeout, config.trafficSendTimeout, config.trafficErrorTimeout);
      this.scanUploader.startSending(request);
   }

   /**
    * Supplies no jobs.
    */
   public DownloadJob getJob(int type) {
      return null;
   }

   /**
    * Only settings replies, job type Integer.MIN_VALUE, are handled; a null job or any other type
    * returns true.
    */
   public boolean onJobResult(DownloadJob job, boolean notifyFailure) {
      if (job != null) {
         boolean success = false;
         switch (job.type) {
         case Integer.MIN_VALUE:
            // A reply that comes after onDestroy stopped the map starts nothing; settings stay
            // missing, so the next start asks again.
            if (this.map.stopped) {
               return false;
            }

            // A non-200 status or an empty body leaves success false.
            if (job.state == 200 && job.response != null) {
               InputStream stream = null;

               try {
                  InputStream raw = new ByteArrayInputStream(job.response);
                  // The body may or may not be gzip-compressed; MapUtils checks before it is
                  // wrapped.
                  if (MapUtils.isGzipped(job.response)) {
                     stream = new GZIPInputStream(raw);
                  } else {
                     stream = raw;
                  }

                  MapsConfigHandler config = new MapsConfigHandler();
                  XmlReader.parse(config, new InputStreamReader(stream, "UTF-8"));
                  if (!config.hasError) {
                     // Having no UUID before the settings are stored marks a first start, which
                     // sends one more startup request with the view size.
                     boolean firstStart = Downloader.getUUID() == null;
                     Downloader.setSettings(config);
                     if (firstStart) {
                        this.downloader.requestStartup(this, MapServerConfig.getVersion(), this.host.width, this.host.height);
                     }

                     this.enqueueRequest(Downloader.getUUID(), Downloader.settings);
                     success = true;
                     // Mode 2 once a UUID is known, otherwise mode 1.
                     this.downloader.setMode(Downloader.getUUID() == null ? 1 : 2);
                     this.saveLayers(config);
                     this.trafficLayer.refresh(false);
                  }
               } catch (Throwable error) {
                  // Any failure while parsing or applying the settings counts as no success.
                  success = false;
               } finally {
                  if (stream != null) {
                     try {
                        stream.close();
                     } catch (IOException ignored) {
                     }
                  }
               }
            }

            // The caller decides whether a failure drops the downloader back to mode 1.
            if (!success && notifyFailure) {
               this.downloader.setMode(1);
            }

            return success;
         }
      }

      return true;
   }
}
