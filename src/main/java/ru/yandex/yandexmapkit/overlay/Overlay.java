/*
 * Keeps a list of map markers. On each prepareDraw it projects the visible ones to screen
 * coordinates and keeps those whose bitmap rectangle overlaps the host view. findItemAt hit-tests
 * only that cached list, so taps resolve against the last prepared frame. A tap toggles the
 * balloon of the item hit, while removing items, clearing them or hiding the overlay closes a
 * balloon that belongs to one of its items. Overlays sort by descending priority.
 */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.MapUtils;

public class Overlay implements Comparable {
  private boolean visible = true;
  private byte priority;
  private IRender render;
  protected MapController mapController;
  protected List overlayItems = new ArrayList();
  protected List prepareDrawList = new ArrayList();

  public Overlay(final MapController mapController) {
    this.mapController = mapController;
    this.render = new OverlayIRender();
  }

  public MapController getMapController() {
    return this.mapController;
  }

  public byte getPriority() {
    return this.priority;
  }

  public void setPriority(final byte priority) {
    this.priority = priority;
  }

  public boolean isVisible() {
    return this.visible;
  }

  public void setVisible(final boolean visible) {
    this.visible = visible;
    if (!this.visible) {
      this.hideBalloonIfShowing();
    }
  }

  public IRender getIRender() {
    return this.render;
  }

  public void setIRender(final IRender render) {
    this.render = render;
  }

  /**
   * Returns a shallow copy, so callers cannot change which items the overlay holds.
   */
  public List getOverlayItems() {
    return new ArrayList(this.overlayItems);
  }

  public void addOverlayItem(final OverlayItem overlayItem) {
    this.overlayItems.add(overlayItem);
  }

  public void removeOverlayItem(final OverlayItem overlayItem) {
    if (this.mapController.getOverlayManager() != null) {
      final BalloonOverlay balloonOverlay = this.mapController.getOverlayManager().getBalloon();
      if (balloonOverlay != null && balloonOverlay.isVisible()) {
        final BalloonItem balloonItem = balloonOverlay.getBalloonItem();
        // Closes the balloon only when it is showing the item being removed, matched by equals on
        // the balloon's overlay item.
        if (balloonItem != null && balloonItem.isVisible() && balloonItem.getOverlayItem().equals(overlayItem)) {
          this.mapController.hideBalloon();
        }
      }
    }
    this.overlayItems.remove(overlayItem);
  }

  public void clearOverlayItems() {
    this.hideBalloonIfShowing();
    this.overlayItems.clear();
  }

  /**
   * Closes the balloon only if its overlay item is one of this overlay's items.
   */
  private void hideBalloonIfShowing() {
    if (this.mapController.getOverlayManager() != null) {
      final BalloonOverlay balloonOverlay = this.mapController.getOverlayManager().getBalloon();
      if (balloonOverlay != null && balloonOverlay.isVisible()) {
        final BalloonItem balloonItem = balloonOverlay.getBalloonItem();
        if (balloonItem != null && balloonItem.isVisible() && this.overlayItems.contains(balloonItem.getOverlayItem())) {
          this.mapController.hideBalloon();
        }
      }
    }
  }

  public List prepareDraw() {
    // Cleared first, so a hidden overlay yields an empty list and items from an earlier frame no
    // longer answer findItemAt.
    this.prepareDrawList.clear();
    if (this.isVisible()) {
      for (OverlayItem oi : (List<OverlayItem>)this.getOverlayItems()) {
        try {
          if (!oi.isVisible()) {
            continue;
          }
          // The screen point is cached on the item for the renderer and for hit testing in
          // findItemAt.
          final ScreenPoint sp = this.mapController.getScreenPoint(oi.getPoint());
          oi.setScreenPoint(sp);
          final int realOffsetX = oi.getOffsetCenterX() + oi.getOffsetX();
          final int realOffsetY = oi.getOffsetCenterY() + oi.getOffsetY();
          // Example: screen point (100,50), a 20x30 bitmap (centre offsets -10,-15) and no user
          // offset give a rectangle at (90,35) sized 20x30, tested against the host's 0,0 to
          // width,height.
          if (MapUtils.rectsIntersect((int) (sp.getX() + realOffsetX), (int) (sp.getY() + realOffsetY), oi.getBitmap().getWidth(), oi.getBitmap().getHeight(), 0, 0, this.mapController.getHost().getWidth(), this.mapController.getHost().getHeight())) {
            this.prepareDrawList.add(oi);
          }
        } catch (final Throwable e) {
        }
      }
    } else {
      return this.prepareDrawList;
    }
    return this.getPrepareDrawList();
  }

  public boolean onTouchEvent(final MotionEvent e) {
    return false;
  }

  public boolean onSingleTapUp(final float x, final float y) {
    final OverlayItem oi = this.findItemAt(x, y);
    if (oi != null) {
      if (oi.getBalloonItem() != null) {
        // Tapping the item whose balloon is already shown and visible hides it; otherwise its
        // balloon is shown.
        if (this.mapController.getOverlayManager().getBalloon().getBalloonItem().equals(oi.getBalloonItem()) && this.mapController.getOverlayManager().getBalloon().isVisible() && oi.getBalloonItem().isVisible()) {
          this.mapController.hideBalloon();
        } else {
          this.mapController.showBalloon(oi.getBalloonItem());
        }
      }
      // The tap is consumed whenever an item is hit, even if it has no balloon.
      return true;
    }
    return false;
  }

  public boolean onScroll(final float x, final float y, final float distanceX, final float distanceY) {
    return false;
  }

  public boolean onLongPress(final float x, final float y) {
    final OverlayItem oi = this.findItemAt(x, y);
    if (oi != null) {
      // A long press on an item is consumed with no further action.
      return true;
    }
    return false;
  }

  public boolean onDown(final float x, final float y) {
    return false;
  }

  public boolean onUp(final float x, final float y) {
    return false;
  }

  public boolean onDoubleTap(final float x, final float y) {
    return false;
  }

  public boolean onTrackballEvent(final MotionEvent e) {
    return false;
  }

  protected OverlayItem findItemAt(final float x, final float y) {
    // Returns the first match in prepare order, using the screen points cached by the last
    // prepareDraw.
    for (OverlayItem oi : (List<OverlayItem>)this.getPrepareDrawList()) {
      if (oi.getBitmap() != null && oi.getPoint() != null) {
        final ScreenPoint sp = oi.getScreenPoint();
        final Bitmap bitmap = oi.getBitmap();
        final int realOffsetX = oi.getOffsetCenterX() + oi.getOffsetX();
        final int realOffsetY = oi.getOffsetCenterY() + oi.getOffsetY();
        if (MapUtils.rectIntersectsPoint((int) (sp.getX() + realOffsetX), (int) (sp.getY() + realOffsetY), bitmap.getWidth(), bitmap.getHeight(), (int) x, (int) y)) {
          return oi;
        }
      }
    }
    return null;
  }

  public int compareTo(final Object o) {
    return this.comparePriority((Overlay) o);
  }

  /**
   * Higher priority sorts first: priority 5 against 2 returns -1.
   */
  public int comparePriority(final Overlay lo) {
    if (this.getPriority() > lo.getPriority()) {
      return -1;
    }
    if (this.getPriority() < lo.getPriority()) {
      return 1;
    }
    return 0;
  }

  protected List getPrepareDrawList() {
    return new ArrayList(this.prepareDrawList);
  }
}
