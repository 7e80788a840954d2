/*
 * Keeps an ordered list of overlays, dispatches touch and gesture events to them and collects
 * their items for drawing. The list starts with a hidden balloon overlay and a my-location
 * overlay. addOverlay re-sorts the list by the overlays' natural order. Each handle method walks a
 * snapshot of the list in order and stops at the first overlay that reports the event as handled.
 * getRenderMap gathers every item that the overlays prepare, keyed to the render object of its
 * overlay.
 */
package ru.yandex.yandexmapkit;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayManager {
    /**
     * The order of this list is the dispatch order. The two built-in overlays stay in insertion
     * order until the first addOverlay sorts the list.
     */
    private final List overlays = new ArrayList();
    private final BalloonOverlay balloon;
    private final MyLocationOverlay myLocation;

    public OverlayManager(final MapController mapController) {
        balloon = new BalloonOverlay(mapController);
        balloon.setVisible(false);
        // The balloon gets an initial item at fixed coordinates, so getBalloonItem is non-null
        // before any overlay item is shown.
        BalloonItem b = new BalloonItem(new GeoPoint(15.64,17.5),null);
        b.setText("sdfsdfsdfsda<br>fasdfasdfasdfa");
        balloon.setBalloonItem(b);
        overlays.add(balloon);

        myLocation = new MyLocationOverlay(mapController);
        overlays.add(myLocation);

    }

    public void addOverlay(Overlay overlay) {
        this.overlays.add(overlay);
        // Overlay elements must be mutually comparable, or the sort throws ClassCastException. The
        // sort is stable, so overlays that compare equal keep their insertion order.
        Collections.sort(overlays);
    }

    public void removeOverlay(Overlay overlay) {
        // Removes the first element equal to the argument; it does nothing if the overlay is
        // absent. A balloon of one of its items is hidden first.
        if (overlay.getOverlayItems().contains(balloon.getBalloonItem().getOverlayItem()))
            overlay.getMapController().hideBalloon();
        this.overlays.remove(overlay);
    }

    public List getOverlays() {
        // A copy is returned. Callers can't change the manager's list through it, and the dispatch
        // loops iterate a snapshot, so an overlay added or removed during dispatch causes no
        // ConcurrentModificationException.
        return new ArrayList(overlays);
    }

    /**
     * The first overlay that returns true consumes the event, and overlays after it never see it.
     * The other handle methods below follow the same rule.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        for (Overlay overlay : (List<Overlay>) this.getOverlays()) {
            if (overlay.onTouchEvent(event))
                return true;
        }
        return false;
    }

    public boolean handleSingleTapUp(float x, float y) {
        for (Overlay overlay : (List<Overlay>) this.getOverlays()) {
            if (overlay.onSingleTapUp(x, y))
                return true;
        }
        return false;
    }

    public boolean handleScroll(float x1, float y1, float x2, float y2) {
        for (Overlay overlay : (List<Overlay>) this.getOverlays()) {
            if (overlay.onScroll(x1, y1, x2, y2))
                return true;
        }
        return false;
    }

    public boolean handleLongPress(float x, float y) {
        for (Overlay overlay : (List<Overlay>) this.getOverlays()) {
            if (overlay.onLongPress(x, y))
                return true;
        }
        return false;
    }

    public boolean handleDown(float x, float y) {
        for (Overlay overlay : (List<Overlay>) this.getOverlays()) {
            if (overlay.onDown(x, y))
                return true;
        }
        return false;
    }

    public boolean handleUp(float x, float y) {
        for (Overlay overlay : (List<Overlay>) this.getOverlays()) {
            if (overlay.onUp(x, y))
                return true;
        }
        return false;
    }

    public boolean handleDoubleTap(float x, float y) {
        for (Overlay overlay : (List<Overlay>) this.getOverlays()) {
            if (overlay.onDoubleTap(x, y))
                return true;
        }
        return false;
    }

    public boolean handleTrackballEvent(MotionEvent event) {
        for (Overlay overlay : (List<Overlay>) this.getOverlays()) {
            if (overlay.onTrackballEvent(event))
                return true;
        }
        return false;
    }

    /**
     * The map is built from a HashMap, so draw order is not kept. If two overlays return the same
     * item from prepareDraw, the later overlay's render object replaces the earlier one.
     */
    public Map getRenderMap() {
        final Map result = new HashMap();
        for(Iterator iterator = getOverlays().iterator(); iterator.hasNext();) {

            final Overlay overlay = (Overlay)iterator.next();
            final List points = overlay.prepareDraw();
            for(final Iterator pointsIter = points.iterator(); pointsIter.hasNext(); )
                result.put((OverlayItem)pointsIter.next(), overlay.getIRender());

        }
        return result;
    }

    public BalloonOverlay getBalloon() {
        return balloon;
    }

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }
    /**
     * The my-location overlay is resumed or paused here. Its updates are controlled by these
     * calls, not by the list.
     */
    public void startMyLocation() {
        if(getMyLocation() != null)
            getMyLocation().resumeUpdates();
    }

    public void stopMyLocation() {
        if(getMyLocation() != null)
            getMyLocation().pauseUpdates();
    }

}
