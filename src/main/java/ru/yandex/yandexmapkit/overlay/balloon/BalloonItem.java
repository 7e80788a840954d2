/*
 * Holds the content and layout state of one map balloon: text, an optional image, alignment flags
 * and a click listener. Setting the text, image or alignment marks the item dirty, and
 * BalloonOverlay.prepareDraw checks that flag to lay the balloon out and place it again. The
 * package-level size, line and tail fields are filled there and read by BalloonRender when
 * drawing.
 */
package ru.yandex.yandexmapkit.overlay.balloon;

import android.graphics.Bitmap;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public final class BalloonItem extends OverlayItem {
	private String text;
	private boolean dirty = false;
	private OnBallonListener listener;
	private int align = BalloonRender.ALIGN_TOP | BalloonRender.ALIGN_CENTER;
	private int baseTextSize = 18;
	private OverlayItem overlayItem;
	
	float textSize = 18;
	int width;
	int height;
	int lineCount;
	int lineSpacing;
	ArrayList lines;
	boolean highlighted = false;
	boolean pressed = false; 
	public boolean animating = false;
	/**
	 * Percentage of full size: drawBalloon multiplies width, height and tailX by scale/100, so 100
	 * draws the body unscaled.
	 */
	public float scale = 100f;
	int tailX;
	
	public BalloonItem(GeoPoint geopoint, Bitmap bitmap) {
		super(geopoint, null);
		setBitmap(bitmap);
		setPriority((byte)127);
	}

	@Override
	public void setBitmap(Bitmap bitmap) {
		super.setBitmap(bitmap);
		setDirty(true);
	}
	
	public void setText(String text) {
		this.text = text;
		setDirty(true);
	}
	
	public String getText() {
		return text;
	}
	
	public int getAlign() {
		return align;
	}
	
	public void setAlign(int align) {
		this.align = align;
		setDirty(true);
	}
	
	public int getBaseTextSize() {
		return baseTextSize;
	}
	
	boolean isDirty() {
		return dirty;
	}
	
	void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public OverlayItem getOverlayItem() {
		return overlayItem;
	}

	public void setOverlayItem(OverlayItem overlayItem) {
		this.overlayItem = overlayItem;
	}
	
	public OnBallonListener getOnBallonListener() {
        return listener;
    }

    public void setOnBallonListener(OnBallonListener l) {
    	listener = l;
    }
}
