/*
 * Holds the map's camera state and moves it over time: the centre in world units at the level-23
 * scale, an integer zoom level, and a fractional zoom used during transitions. Callers start a
 * fling, an animated move or a zoom step under this object's monitor. Each one sets a flag and
 * then either starts the single mover thread or wakes it with notifyAll. The mover thread runs
 * run(), which advances whichever motion is flagged in 40–45 ms ticks, asks the controller to
 * repaint, and sleeps when nothing is active. Progress is reported as numbered MapActionEvent
 * objects, queued under queueLock and drained by a dispatcher thread that postEvent starts when
 * needed.
 */
package ru.yandex.yandexmapkit;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.yandex.yandexmapkit.map.OnMapListener;

import unnamed.MapActionEvent;
import unnamed.LongPoint;
import unnamed.MapEventDispatcher;
import unnamed.MapPosition;
import unnamed.MapUtils;
import unnamed.ZoomInLimitReached;
import unnamed.ZoomOutLimitReached;

public final class MapController$Map implements Runnable {
   private int moveStartX;
   private int moveStartY;
   /**
    * Read by the mover loop and by the controller's job handler on other threads; set by
    * stopThread and cleared by start.
    */
   public volatile boolean stopped;
   /**
    * pow2Table[n] is 2^n for n from 0 to 23, so pow2Table[23 - zoomLevel] is the number of world
    * units per screen pixel, for example 2048 at level 12.
    */
   public final long[] pow2Table;
   private Thread moverThread;
   /**
    * Map centre in world units; every write in this class clamps it to 0..Integer.MAX_VALUE.
    */
   public int posX;
   public int posY;
   /**
    * Written only through updateZoomButtons, which accepts just MIN_ZOOM..MAX_ZOOM.
    */
   private int zoomLevel;
   /**
    * pivot is the world point under the zoom centre, and pivotDx/pivotDy is the start position's
    * offset from it in pixels at startZoom; the zoom loop in run uses them only while pivotActive
    * or pivotRecorded is set.
    */
   boolean pivotActive;
   float pivotDx;
   float pivotDy;
   boolean pivotRecorded;
   /**
    * Position and level captured when a zoom gesture or zoom step begins; getZoomDelta measures
    * from startZoom.
    */
   int startX;
   int startY;
   int startZoom;
   /**
    * While true, pixel offsets are converted with the fractional zoom instead of the table, and
    * animateTo jumps to its target instead of animating.
    */
   boolean zooming;
   LongPoint pivot;
   /**
    * Fractional zoom that is actually shown; it equals zoomLevel whenever no zoom transition is
    * running.
    */
   float zoom;
   /**
    * Last screen point of a pinch, so scaleAround can pan the map by how far the fingers moved
    * between steps.
    */
   float anchorX;
   float anchorY;
   public static final int MAX_ZOOM = 17;
   public static final int MIN_ZOOM = 1;
   /**
    * State of a linear move for animateTo: an integer step per millisecond from moveStartX/Y to
    * targetX/Y over animDuration milliseconds.
    */
   private long animStart;
   private int animDuration;
   private int targetX;
   private int targetY;
   private int targetZoom;
   private int stepX;
   private int stepY;
   /**
    * Fling velocity in pixels per millisecond, decayed on each tick; flingTime is the time of the
    * last tick.
    */
   private boolean flinging;
   private long flingTime;
   private float flingVelocityX;
   private float flingVelocityY;
   private boolean animating;
   /**
    * Set by setIdle so the mover repaints every 45 ms until clearIdle or stopAnimation clears it.
    */
   private boolean repainting;
   private long zoomTime;
   /**
    * listeners is guarded by listenersLock; eventQueue is guarded by queueLock and drained by the
    * dispatcher thread.
    */
   public List listeners;
   public Object listenersLock;
   final MapController controller;
   public final LinkedList eventQueue;
   private Thread eventThread;
   public Object queueLock;

   public MapController$Map(MapController controller) {
      this.controller = controller;
      this.pow2Table = new long[24];
      this.listeners = new ArrayList();
      this.eventThread = null;
      this.eventQueue = new LinkedList();
      this.listenersLock = new Object();
      this.queueLock = new Object();
      this.posX = 1298148171;
      this.posY = 673221848;
      // The controller has no buttons layout yet at this point, so this call only sets the level
      // to 12.
      this.updateZoomButtons(12);
      this.zoom = this.getZoomLevel();
      this.stopped = false;
      this.flinging = false;
      this.repainting = false;
      this.animating = false;

      for (int level = 0; level <= 23; ++level) {
         this.pow2Table[level] = 1L << level;
      }

   }

   /**
    * Only clears the stop flag; the next fling, move or zoom step creates the mover thread if none
    * exists.
    */
   public void start() {
      this.stopped = false;
   }

   /**
    * A pinch step that acts only after onScaleBegin has set zooming.
    */
   public void scaleAround(float x, float y, float scale) {
      if (this.zooming) {
         // Dividing the natural log by 0.69314 (ln 2) gives the base-2 log, so a scale of 2 adds
         // one level and 0.5 removes one: startZoom 12 with scale 2 gives 13.
         float zoomDelta = (float) Math.log(scale) / 0.69314F;
         float newZoom = this.startZoom + zoomDelta;
         // An out-of-range step is dropped whole, so the anchor is not updated and the next step
         // pans from the older anchor.
         if (newZoom > MAX_ZOOM || newZoom < MIN_ZOOM) {
            return;
         }

         this.zoom = newZoom;
         // The fingers' movement since the last step pans the map, so a two-finger drag also
         // scrolls it.
         float dx = this.anchorX - x;
         float dy = this.anchorY - y;
         this.anchorX = x;
         this.anchorY = y;
         this.scrollByPixels(dx, dy, true);
         this.postEvent(new MapActionEvent(8));
      }

   }

   /**
    * Built under the monitor so position and level are read together, not halfway through a tick.
    */
   public synchronized MapPosition getState() {
      return new MapPosition(this.posX, this.posY, this.getZoomLevel());
   }

   /**
    * The long coordinates are clamped to 0..Integer.MAX_VALUE before use.
    */
   public synchronized void animateTo(long x, long y, int level, int duration) {
      int clampedX;
      if (x > Integer.MAX_VALUE) {
         clampedX = Integer.MAX_VALUE;
      } else if (x < 0L) {
         clampedX = 0;
      } else {
         clampedX = (int) x;
      }

      int clampedY;
      if (y > Integer.MAX_VALUE) {
         clampedY = Integer.MAX_VALUE;
      } else if (y < 0L) {
         clampedY = 0;
      } else {
         clampedY = (int) y;
      }

      // When the map is already there at that level and no zoom is running, the only effect is the
      // repaint at the end.
      if (clampedX != this.posX || clampedY != this.posY || this.zooming || level != this.getZoomLevel()) {
         // Only a move at the same level, with a positive duration and no running zoom, is
         // animated; a level change, a running zoom or duration 0 jumps straight there. The mover
         // calls this with duration 0 on every tick.
         if (duration > 0 && !this.zooming && level == this.getZoomLevel()) {
            this.targetX = clampedX;
            this.targetY = clampedY;
            this.targetZoom = level;
            if (level > this.getZoomLevel()) {
               this.updateZoomButtons(level);
            }

            this.animDuration = duration;
            this.animStart = System.currentTimeMillis();
            this.moveStartX = this.posX;
            this.moveStartY = this.posY;
            // Integer steps per millisecond: moving 7000 units in 700 ms gives 10, and the mover
            // computes moveStart + step * elapsed. Any remainder lost in the division is covered
            // by the final jump to the target.
            this.stepX = (this.targetX - this.moveStartX) / this.animDuration;
            this.stepY = (this.targetY - this.moveStartY) / this.animDuration;
            this.animating = true;
            this.postEvent(new MapActionEvent(1));
            // Either creates the mover thread or wakes it from its wait.
            if (this.moverThread == null) {
               this.moverThread = new Thread(this);
               this.moverThread.setName("ymm-map-mover");
               this.moverThread.start();
            } else {
               this.notifyAll();
            }
         } else {
            this.posX = clampedX;
            this.posY = clampedY;
            this.updateZoomButtons(level);
            this.zoom = this.getZoomLevel();
            // During a zoom the start position stays as it was captured when the zoom began.
            if (!this.zooming) {
               this.startX = this.posX;
               this.startY = this.posY;
            }
         }
      }

      this.controller.notifyRepaint();
   }

   /**
    * Screen-pixel pan with rotation applied and a repaint.
    */
   synchronized void scrollBy(float dx, float dy) {
      this.scrollByPixels(dx, dy, true);
   }

   private synchronized void scrollByPixels(float dx, float dy, boolean repaint) {
      this.scrollByPixels(dx, dy, true, repaint);
   }

   /**
    * Converts pixels to world units. At level 12 the table gives 2048, so dx 3 moves 6144 units;
    * during a zoom the fractional zoom is used instead, for example 2^(23 - 12.5) ≈ 1448 per
    * pixel.
    */
   private synchronized void scrollByPixels(float dx, float dy, boolean rotate, boolean repaint) {
      long offsetX;
      long offsetY;
      if (!this.zooming) {
         long factor = this.pow2Table[23 - this.getZoomLevel()];
         offsetX = (long) (dx * factor);
         offsetY = (long) (dy * factor);
      } else {
         double factor = Math.pow(2.0D, 23.0F - this.zoom);
         offsetX = (long) (dx * factor);
         offsetY = (long) (dy * factor);
      }

      // Rotation turns a screen-direction offset into map axes; moveToPosition passes false when
      // it wants to shift along unrotated axes.
      if (rotate) {
         PointF rotated = this.controller.rotator.rotateOffset(offsetX, offsetY);
         offsetX = Math.round(rotated.x);
         offsetY = Math.round(rotated.y);
      }

      this.shiftPosition(offsetX, offsetY, repaint);
   }

   /**
    * The sum is done in long arithmetic, so a result past the int range clamps to
    * Integer.MAX_VALUE instead of wrapping, and anything below zero clamps to 0.
    */
   private synchronized void shiftPosition(long dx, long dy, boolean repaint) {
      long newX = this.posX + dx;
      if (newX > Integer.MAX_VALUE) {
         this.posX = Integer.MAX_VALUE;
      } else if (newX < 0L) {
         this.posX = 0;
      } else {
         this.posX = (int) newX;
      }

      long newY = this.posY + dy;
      if (newY > Integer.MAX_VALUE) {
         this.posY = Integer.MAX_VALUE;
      } else if (newY < 0L) {
         this.posY = 0;
      } else {
         this.posY = (int) newY;
      }

      if (repaint) {
         this.controller.notifyRepaint();
      }

   }

   /**
    * Snapshots the current tiles outside this monitor, then starts the transition and raises the
    * level by one. Unlike zoomOut, it also passes the new level to the tile manager.
    */
   void zoomIn(float x, float y) {
      if (this.getZoomLevel() < MAX_ZOOM) {
         this.controller.mapState.snapshotTiles();
         synchronized (this) {
            this.startZoomAt(x, y);
            this.updateZoomButtons(this.getZoomLevel() + 1);
            this.controller.getTileManager().setZoom(this.getZoomLevel());
            this.controller.notifyRepaint();
         }
      }

   }

   /**
    * Same as zoomIn but one level down; at MIN_ZOOM nothing happens.
    */
   void zoomOut(float x, float y) {
      if (this.getZoomLevel() > MIN_ZOOM) {
         this.controller.mapState.snapshotTiles();
         synchronized (this) {
            this.startZoomAt(x, y);
            this.updateZoomButtons(this.getZoomLevel() - 1);
            this.controller.notifyRepaint();
         }
      }

   }

   /**
    * Ends a fling and idle repainting immediately; a running move animation jumps to its target
    * instead of stopping partway.
    */
   void stopAnimation() {
      this.flinging = false;
      this.repainting = false;
      if (this.animating) {
         this.animating = false;
         this.posX = this.targetX;
         this.posY = this.targetY;
         this.updateZoomButtons(this.targetZoom);
         this.controller.notifyRepaint();
      }

   }

   /**
    * Ignored while a move animation runs. Both components are scaled by the same factor so the
    * larger one is at most 3 px/ms and the direction is kept: (9, 3) becomes (3, 1).
    */
   synchronized void fling(float velocityX, float velocityY) {
      if (!this.animating) {
         float limit = MapUtils.maxFloat(Math.abs(velocityX / 3.0F), Math.abs(velocityY / 3.0F));
         if (limit > 1.0F) {
            velocityX /= limit;
            velocityY /= limit;
         }

         this.flingVelocityX = velocityX;
         this.flingVelocityY = velocityY;
         this.flingTime = System.currentTimeMillis();
         this.flinging = true;
         if (this.moverThread == null) {
            this.moverThread = new Thread(this);
            this.moverThread.setName("ymm-map-mover");
            this.moverThread.start();
         } else {
            this.notifyAll();
         }
      }

   }

   /**
    * Starts a zoom transition or extends a running one. Pivot, start position and start zoom are
    * captured only when no zoom was running, so repeated taps during a transition keep the first
    * centre.
    */
   private synchronized void startZoomAt(float x, float y) {
      this.stopAnimation();
      // negative coordinates mean no zoom centre was given
      // The pivot is missing only when both coordinates are below -0.1.
      boolean hasPivot = x >= -0.1F || y >= -0.1F;

      if (!this.zooming) {
         this.zoom = this.getZoomLevel();
         this.startZoom = (int) this.zoom;
         this.startX = this.posX;
         this.startY = this.posY;
         if (hasPivot) {
            this.pivot = this.controller.mapState.screenToWorld(x, y, this.pivot);
            double scale = Math.pow(2.0D, 23 - this.startZoom);
            this.pivotDx = (float) ((this.startX - this.pivot.x) / scale);
            this.pivotDy = (float) ((this.startY - this.pivot.y) / scale);
            this.pivotRecorded = true;
         } else {
            this.pivotRecorded = false;
         }
      }

      // zoomTime is the base from which the first zoom tick measures its elapsed time.
      this.zoomTime = System.currentTimeMillis();
      this.zooming = true;
      this.postEvent(new MapActionEvent(4));
      if (this.moverThread == null) {
         this.moverThread = new Thread(this);
         this.moverThread.setName("ymm-map-mover");
         this.moverThread.start();
      } else {
         this.notifyAll();
      }

   }

   /**
    * Holds the monitor except inside wait, so callers' synchronized methods run only between
    * ticks. Each pass handles the fling, then the move animation, then the zoom, then idle
    * repainting, and blocks in wait() when none is active until one of them calls notifyAll.
    */
   public synchronized void run() {
      try {
         while (!this.stopped) {
            while (this.flinging && !this.stopped) {
               try {
                  this.wait(40L);
               } catch (Exception ignored) {
               }

               if (this.flinging) {
                  this.postEvent(new MapActionEvent(2));
                  long now = System.currentTimeMillis();
                  long elapsed = now - this.flingTime;
                  this.flingTime = now;
                  // Velocity decays by 0.79 per tick, and the move is velocity times elapsed
                  // milliseconds: 3 px/ms over 40 ms moves 2.37 * 40 = 94.8 px.
                  this.flingVelocityX *= 0.79F;
                  this.flingVelocityY *= 0.79F;
                  float dx = this.flingVelocityX * elapsed;
                  float dy = this.flingVelocityY * elapsed;
                  // The fling ends once a tick would move one pixel or less on both axes; an
                  // elapsed time of 0 gives no movement but does not end it.
                  if (!(dx > 1.0F) && !(dx < -1.0F) && !(dy > 1.0F) && !(dy < -1.0F)) {
                     if (elapsed > 0L) {
                        this.flinging = false;
                        this.postEvent(new MapActionEvent(3));
                     }
                     continue;
                  }

                  this.scrollBy(dx, dy);
                  continue;
               }

               // If another thread cleared the flag during the wait, the end event 3 is posted
               // here instead.
               this.postEvent(new MapActionEvent(3));
            }

            while (this.animating && !this.stopped) {
               try {
                  this.wait(40L);
               } catch (Exception ignored) {
               }

               if (this.animating) {
                  this.postEvent(new MapActionEvent(2));
                  // The position grows linearly with elapsed time from the captured start; with
                  // duration 0, animateTo applies it directly.
                  long elapsed = System.currentTimeMillis() - this.animStart;
                  long x = this.stepX * elapsed + this.moveStartX;
                  long y = this.stepY * elapsed + this.moveStartY;
                  if (this.animating && elapsed < this.animDuration) {
                     this.animateTo(x, y, this.getZoomLevel(), 0);
                     continue;
                  }

                  // At or past the duration the exact target is applied, so the rounded
                  // per-millisecond step leaves no error behind.
                  if (this.animating) {
                     this.animateTo(this.targetX, this.targetY, this.targetZoom, 0);
                     this.posX = this.targetX;
                     this.posY = this.targetY;
                  }

                  this.animating = false;
                  this.postEvent(new MapActionEvent(3));
                  continue;
               }

               this.postEvent(new MapActionEvent(3));
            }

            while (this.zooming && !this.stopped) {
               try {
                  this.wait(45L);
               } catch (Exception ignored) {
               }

               if (this.zooming) {
                  this.postEvent(new MapActionEvent(5));
                  long now = System.currentTimeMillis();
                  float elapsed = now - this.zoomTime;
                  this.zoomTime = now;
                  // One zoom level takes 300 ms. A 45 ms tick moves zoom 0.15 toward zoomLevel,
                  // and when it passes zoomLevel it snaps to it and the transition ends with event
                  // 6.
                  float step = elapsed / 300.0F;
                  if (this.zoom > this.getZoomLevel()) {
                     this.zoom -= step;
                     if (this.zoom < this.getZoomLevel()) {
                        this.zoom = this.getZoomLevel();
                        this.zooming = false;
                        this.controller.notifyRepaint();
                        this.postEvent(new MapActionEvent(6));
                     }
                  } else {
                     this.zoom += step;
                     if (this.zoom > this.getZoomLevel()) {
                        this.zoom = this.getZoomLevel();
                        this.zooming = false;
                        this.controller.notifyRepaint();
                        this.postEvent(new MapActionEvent(6));
                     }
                  }

                  // keep the zoom centre under the same screen point
                  if (this.pivotActive || this.pivotRecorded) {
                     // The posX terms cancel, so the new centre is pivot + pivotDx * scale. With
                     // pivotDx 100 px at zoom 12.5 (scale ≈ 1448), the centre sits about 144800
                     // units from the pivot, and the pivot keeps its spot on screen while the
                     // scale changes.
                     float scale = (float) Math.pow(2.0D, 23.0F - this.zoom);
                     LongPoint pivotPoint = this.pivot;
                     long offsetX = pivotPoint.x - this.posX;
                     long offsetY = pivotPoint.y - this.posY;
                     long newX = (long) (this.posX + this.pivotDx * scale + offsetX);
                     long newY = (long) (this.posY + this.pivotDy * scale + offsetY);
                     if (newX > Integer.MAX_VALUE) {
                        this.posX = Integer.MAX_VALUE;
                     } else if (newX < 0L) {
                        this.posX = 0;
                     } else {
                        this.posX = (int) newX;
                     }

                     if (newY > Integer.MAX_VALUE) {
                        this.posY = Integer.MAX_VALUE;
                     } else if (newY < 0L) {
                        this.posY = 0;
                     } else {
                        this.posY = (int) newY;
                     }
                  }

                  this.controller.notifyRepaint();
                  continue;
               }

               this.controller.notifyRepaint();
            }

            while (this.repainting && !this.stopped) {
               try {
                  this.wait(45L);
               } catch (Exception ignored) {
               }

               if (this.repainting) {
                  this.controller.notifyRepaint();
               }
            }

            // Repaints once more, then waits with no timeout until a fling, move, zoom, setIdle or
            // stopThread wakes it.
            if (!this.stopped && !this.zooming && !this.repainting && !this.flinging && !this.animating) {
               try {
                  this.controller.notifyRepaint();
                  this.wait();
               } catch (Exception ignored) {
               }
            }
         }
      } catch (Throwable ignored) {
      }

      // Cleared on exit, including after a Throwable, so the next fling, move or zoom creates a
      // new thread.
      this.moverThread = null;
   }

   /**
    * Wakes both the dispatcher waiting on queueLock and the mover, and returns the mover so the
    * caller can join it; it is null if no mover was started.
    */
   synchronized Thread stopThread() {
      this.stopped = true;
      synchronized (this.queueLock) {
         this.queueLock.notify();
      }

      this.notifyAll();
      return this.moverThread;
   }

   public boolean isZooming() {
      return this.zooming;
   }

   /**
    * Fractional levels since the zoom began: zoom 12.4 from start 12 gives about 0.4.
    */
   public float getZoomDelta() {
      return this.zoom - this.startZoom;
   }

   /**
    * Ignored during a zoom, because the zoom loop already repaints on every tick.
    */
   public synchronized void setIdle() {
      if (!this.zooming) {
         this.repainting = true;
         this.notifyAll();
      }

   }

   public synchronized void clearIdle() {
      if (!this.zooming) {
         this.repainting = false;
      }

   }

   public boolean isIdle() {
      return this.repainting;
   }

   public float getZoom() {
      return this.zoom;
   }

   /**
    * A level outside 1..17 is ignored, but the button state is still refreshed. At a limit the
    * change is posted to the button's UI thread through View.post; between the limits both buttons
    * are enabled directly.
    */
   void updateZoomButtons(int level) {
      if (level >= MIN_ZOOM && level <= MAX_ZOOM) {
         this.zoomLevel = level;
      }

      MapController controller = this.controller;
      if (controller.buttonsLayout != null) {
         if (this.getZoomLevel() == MAX_ZOOM) {
            if (controller.zoomInButton.isEnabled()) {
               controller.zoomInButton.post(new ZoomInLimitReached(controller));
            }
         } else if (this.getZoomLevel() == MIN_ZOOM) {
            if (controller.zoomOutButton.isEnabled()) {
               controller.zoomOutButton.post(new ZoomOutLimitReached(controller));
            }
         } else {
            if (!controller.zoomOutButton.isEnabled()) {
               controller.zoomOutButton.setEnabled(true);
            }

            if (!controller.zoomInButton.isEnabled()) {
               controller.zoomInButton.setEnabled(true);
            }
         }
      }

   }

   public int getZoomLevel() {
      return this.zoomLevel;
   }

   /**
    * Does nothing when skipIfRotated is set and the map is rotated. centerX/centerY is the screen
    * point that should end up over the target: the view centre, or the rotator's centre when
    * keepPivot is set.
    */
   final void moveToPosition(long x, long y, int level, boolean animate, boolean keepPivot, boolean skipIfRotated) {
      if (skipIfRotated && this.controller.rotator.isRotated()) {
         return;
      }

      int width = this.controller.host.width;
      int height = this.controller.host.height;
      float centerX = keepPivot ? this.controller.rotator.getCenterX(width) : width / 2;
      float centerY = keepPivot ? this.controller.rotator.getCenterY(width, height) : height / 2;
      // When the rotation pivot has drifted from the rotator's centre, the position is shifted one
      // way along screen axes and back along rotated axes, without a repaint, and then the pivot
      // is reset, so the visible map stays put while the pivot moves.
      if (this.controller.rotator.isRotated() && (this.controller.rotator.getPivotX() != this.controller.rotator.getCenterX(width) || this.controller.rotator.getPivotY() != this.controller.rotator.getCenterY(width, height))) {
         this.scrollByPixels(-this.controller.rotator.getCenterX(width) + this.controller.rotator.getPivotX(), -this.controller.rotator.getCenterY(width, height) + this.controller.rotator.getPivotY(), false, false);
         this.scrollByPixels(this.controller.rotator.getCenterX(width) - this.controller.rotator.getPivotX(), this.controller.rotator.getCenterY(width, height) - this.controller.rotator.getPivotY(), false);
         this.controller.rotator.setPivot(this.controller.rotator.getCenterX(width), this.controller.rotator.getCenterY(width, height));
      }

      // The same pivot move as above, but toward the view centre, done when the pivot is not kept.
      if (!keepPivot) {
         this.scrollByPixels(-centerX + this.controller.rotator.getPivotX(), -centerY + this.controller.rotator.getPivotY(), false, false);
         this.scrollByPixels(centerX - this.controller.rotator.getPivotX(), centerY - this.controller.rotator.getPivotY(), false);
         this.controller.rotator.setPivot(centerX, centerY);
      }

      // The y target is offset by the distance of centerY from mid-height, turned into world units
      // by the zoom shift. Animated moves take 700 ms, or 200 ms when a rotated pivot is kept.
      this.animateTo(x, y + (height / 2 - Math.round(centerY) << this.controller.mapState.getZoomShift()), level, animate ? (keepPivot && this.controller.rotator.isRotated() ? 200 : 700) : 0);
   }

   public int getPosX() {
      return this.posX;
   }

   public int getPosY() {
      return this.posY;
   }

   void addListener(OnMapListener listener) {
      synchronized (this.listenersLock) {
         this.listeners.add(listener);
      }

   }

   void removeListener(OnMapListener listener) {
      synchronized (this.listenersLock) {
         this.listeners.remove(listener);
      }

   }

   /**
    * Adding the event and starting the dispatcher both happen under queueLock; a new dispatcher
    * thread is created whenever none is alive.
    */
   void postEvent(MapActionEvent event) {
      synchronized (this.queueLock) {
         this.queueLock.notify();
         this.eventQueue.add(event);
         if (this.eventThread == null || !this.eventThread.isAlive()) {
            this.eventThread = new Thread(new MapEventDispatcher(this));
            this.eventThread.start();
         }
      }

   }
}
