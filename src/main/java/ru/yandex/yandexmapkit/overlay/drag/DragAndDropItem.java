package ru.yandex.yandexmapkit.overlay.drag;

import android.graphics.Bitmap;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Container to show graphical item on map. Alternative version with drag behavior.
 */
public class DragAndDropItem extends OverlayItem {
	/**
	 * Drag state is 0 when idle and 1 while dragging. The overlay starts a drag only from 0, and
	 * moves or drops the item only from 1.
	 */
	private int dragState = 0;
	private boolean dragable = false;
	/**
	 * Nothing in this class changes dragOffsetX from 0. It is only read, in the overlay's hit
	 * test.
	 */
	private int dragOffsetX = 0;
	private int dragOffsetY = 0;

	/**
	 * Generate a new item with point and image.
	 * 
	 * @param point
	 *            item location point.
	 * @param bitmap
	 *            image icon.
	 */
	public DragAndDropItem(GeoPoint point, Bitmap bitmap) {
		super(point, bitmap);
	}

	/**
	 * @return item drag offset X relative to screen point.
	 */
	public int getDragOffsetX() {
		return dragOffsetX;
	}

	/**
	 * @return item drag offset Y relative to screen point. Nonzero only while
	 *         dragging.
	 */
	public int getDragOffsetY() {
		return dragOffsetY;
	}

	/**
	 * @return item dragging state: 0 when idle, 1 while dragging.
	 */
	public int getDragState() {
		return dragState;
	}

	/**
	 * @return true if can be moved by user
	 */
	public boolean isDragable() {
		return dragable;
	}

	/**
	 * Set item drag state: 0 when idle, 1 while dragging.
	 * 
	 * @param dragState
	 */
	public void setDragState(int dragState) {
		this.dragState = dragState;
	}

	/**
	 * Set draggability of item
	 * 
	 * @param dragable
	 */
	public void setDragable(boolean dragable) {
		this.dragable = dragable;
	}

	/**
	 * Set dragging vertical offset
	 * 
	 * @param dragOffsetY
	 */
	public void setDragOffsetY(int dragOffsetY) {
		// Added to the vertical hit-test offset. A long press sets it to 1.5 times the icon
		// height, and a drop resets it to 0.
		this.dragOffsetY = dragOffsetY;
	}

}
