/*
 * Lets the user move map items by touch. A long press on a draggable, idle item stores it as
 * dragItem, sets dragging, gives it state 1 and lifts its image. Scroll events then move its geo
 * point under the finger, and a release ends the drag through onUp, which stores the final point
 * and clears the lift. A tap on an item toggles its balloon, and a tap on empty map moves the last
 * dragged item there. Scroll and release do nothing unless a long press started the drag first.
 */
package ru.yandex.yandexmapkit.overlay.drag;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBallonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import unnamed.MapUtils;

/**
 * Overlay with support drag&drop items.<br>
 * A long press on a draggable item starts dragging it; scrolling moves it and
 * releasing the touch drops it. A tap on the map moves the last dragged item
 * to the tapped point.
 */
public class DragAndDropOverlay extends Overlay implements OnBallonListener {
	/**
	 * Last item passed to startDrag. It stays set after the drop, so a later tap on empty map can
	 * still move it, and it is cleared when that item is removed or all items are cleared.
	 */
	private DragAndDropItem dragItem;
	private boolean dragOnTap = true;
	private boolean dragging = false;

	public DragAndDropOverlay(MapController mapController) {
		super(mapController);
	}

	/** {@inheritDoc} */
	@Override
	public void clearOverlayItems() {
		super.clearOverlayItems();
		dragItem = null;
	}

	/** {@inheritDoc} */
	@Override
	public void onBallonClick(MotionEvent event, BalloonItem item) {
	}

	/**
	 * Activate the dragging on the item under the press point.
	 */
	@Override
	public boolean onLongPress(float screenX, float screenY) {
		OverlayItem item = findItemAt(screenX, screenY);
		if (item != null) {
			// Every item in this overlay must be a DragAndDropItem, or this cast throws
			// ClassCastException.
			DragAndDropItem dragItem = (DragAndDropItem) item;
			if (dragItem.isDragable() && dragItem.getDragState() == 0) {
				startDrag(dragItem);
				dragging = true;
				int imageHeight = item.getBitmap().getHeight();
				// For a 40 px tall image the lift is 60 px: dragOffsetY becomes +60 and offsetY
				// −60, which cancel in findItemAt, so the hit area stays at the unlifted spot.
				int offset = (int) (imageHeight * 1.5);
				dragItem.setDragState(1);
				dragItem.setDragOffsetY(offset);
				dragItem.setOffsetY(-offset);
				getMapController().notifyRepaint();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onScroll(float x1, float y1, float x2, float y2) {
		// The item goes to the sum of each coordinate pair: (100, 200) with (5, −10) gives screen
		// point (105, 190).
		y2 += y1;
		x2 += x1;
		if (dragging) {
			DragAndDropItem dragItem = this.dragItem;
			if (dragItem != null && dragItem.isDragable()
				&& dragItem.getDragState() == 1) {
				dragItem.setGeoPoint(getMapController().getGeoPoint(
					new ScreenPoint(x2, y2)));
				getMapController().notifyRepaint();
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected OverlayItem findItemAt(float screenX, float screenY) {
		// Only items prepared for drawing can be hit, and the first match in list order wins.
		for (OverlayItem item : (List<OverlayItem>) prepareDrawList) {
			if (item.getBitmap() != null && item.getPoint() != null) {
				ScreenPoint point = item.getScreenPoint();
				Bitmap bitmap = item.getBitmap();
				DragAndDropItem dragItem = (DragAndDropItem) item;
				// offsets of the left-top corner
				int offsetX = item.getOffsetCenterX() + item.getOffsetX() + dragItem.getDragOffsetX();
				int offsetY = item.getOffsetCenterY() + item.getOffsetY() + dragItem.getDragOffsetY();
				if (MapUtils.rectIntersectsPoint((int) (point.getX() + offsetX), (int) (point.getY() + offsetY),
					bitmap.getWidth(), bitmap.getHeight(), (int) screenX, (int) screenY)) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Default tap action for draggable items, which subclasses can override; this version toggles
	 * the balloon.
	 */
	protected void onClickDragableItem(final DragAndDropItem dragItem) {
		toggleBalloon(dragItem);
	}

	private void toggleBalloon(final DragAndDropItem item) {
		if (null != item && null != item.getBalloonItem()) {
			// Hides the balloon only when it already shows this item's balloon item and both are
			// visible; in every other case the item's balloon is shown.
			if ((mapController.getOverlayManager().getBalloon().getBalloonItem()
					.equals(item.getBalloonItem()))
					&& (mapController.getOverlayManager().getBalloon().isVisible())
					&& (item.getBalloonItem().isVisible())) {
				mapController.hideBalloon();
			} else {
				mapController.showBalloon(item.getBalloonItem());
			}
		}
	}

	/**
	 * Toggles the balloon of the tapped item, or moves the dragged item to the
	 * tapped point.
	 */
	@Override
	public boolean onSingleTapUp(float screenX, float screenY) {
		OverlayItem selectedItem = findItemAt(screenX, screenY);
		if (selectedItem != null) {
			DragAndDropItem tappedItem = (DragAndDropItem) selectedItem;
			if (tappedItem != null && tappedItem.isDragable()) {
				onClickDragableItem(tappedItem);
			} else {
				toggleBalloon(tappedItem);
			}
			return true;
		} else if (dragOnTap) {
			if (dragItem != null) {
				GeoPoint geoPoint = getMapController().getGeoPoint(
					new ScreenPoint(screenX, screenY));
				dragItem.setGeoPoint(geoPoint);
				getMapController().notifyRepaint();
				return true;
			}
		}
		return false;
	}

	/**
	 * Methods bind drag of item
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only an ACTION_UP that the base class did not consume and that arrives during a drag
		// ends the drag here.
		if (!super.onTouchEvent(event) && dragging && event.getAction() == MotionEvent.ACTION_UP) {
			onUp(event.getX(), event.getY());
			return true;
		}
		return false;
	}

	/**
	 * Drag finish.
	 */
	@Override
	public boolean onUp(float x, float y) {
		DragAndDropItem dragItem = this.dragItem;
		if (dragging && dragItem != null && dragItem.isDragable()
			&& dragItem.getDragState() == 1) {
			// getOffsetY still holds the negative lift, so the stored point is where the lifted
			// image is drawn: a release at y 500 with a 60 px lift converts y 440.
			GeoPoint geoPoint = getMapController().getGeoPoint(
				new ScreenPoint(x, y + dragItem.getOffsetY()));
			dragItem.setGeoPoint(geoPoint);
			// Resetting the state and both offsets lets the next long press pass its state check
			// and draws the item unlifted again.
			dragItem.setDragState(0);
			dragItem.setDragOffsetY(0);
			dragItem.setOffsetY(0);
			dragging = false;
			getMapController().notifyRepaint();
			return true;
		}
		return false;
	}

	/**
	 * Removing single item from Overlayout.
	 */
	@Override
	public void removeOverlayItem(OverlayItem delItem) {
		super.removeOverlayItem(delItem);
		if (delItem == dragItem) {
			dragItem = null;
		}
	}

	/**
	 * Starts the drag of selected item.
	 *
	 * @param item
	 */
	protected void startDrag(DragAndDropItem item) {
		this.dragItem = item;
		this.dragItem.setDragable(true);
		this.dragItem.setPriority((byte) 126);
	}
}
