/*
 * Callback for a balloon click, given the up event and the item.
 */
package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.MotionEvent;

public interface OnBallonListener {
    public void onBallonClick(MotionEvent event, BalloonItem item); 
}
