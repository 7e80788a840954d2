/*
 * Android layout that reads an apiKey attribute from its XML attributes, creates a MapSurfaceView
 * child and adds it to itself. Controller access and button visibility calls are forwarded to that
 * child's MapController. The buttons view is fetched from the controller on the first show call
 * and cached in screenButtons.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import unnamed.MapSurfaceView;

public class MapView extends RelativeLayout {
    private final String apiKey;
    private final MapSurfaceView mapContainer;
    private View screenButtons;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The key is read from the Android namespace. It is null when the attribute is absent, and
        // attrs itself must not be null.
        apiKey = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "apiKey");
        Log.d("mw", "apiKey=" + apiKey);

        // The child gets this layout as an argument and is added right away, so getMapController
        // works as soon as construction returns.
        mapContainer = new MapSurfaceView(context, attrs, this);
        this.addView(mapContainer);
    }

    /**
     * INVISIBLE rather than GONE is used, so the hidden buttons keep their layout space.
     */
    public void showBuiltInScreenButtons(boolean visible) {
        if (screenButtons == null) {
            screenButtons = mapContainer.getMapController().getButtonsView();
        }
        if (visible) {
            screenButtons.setVisibility(VISIBLE);
        } else {
            screenButtons.setVisibility(INVISIBLE);
        }
    }

    public void showJamsButton(boolean visible) {
        // This fills the same cache as the other show methods, but the visibility change itself
        // goes through the controller.
        if (screenButtons == null) {
            screenButtons = mapContainer.getMapController().getButtonsView();
        }
        mapContainer.getMapController().setSemaphoreVisible(visible);
    }

    public void showFindMeButton(boolean visible) {
        if (screenButtons == null) {
            screenButtons = mapContainer.getMapController().getButtonsView();
        }
        mapContainer.getMapController().setFindMeVisible(visible);
    }

    public void showZoomButtons(boolean visible) {
        if (screenButtons == null) {
            screenButtons = mapContainer.getMapController().getButtonsView();
        }
        mapContainer.getMapController().setZoomButtonsVisible(visible);
    }

    public MapController getMapController() {
        return mapContainer.getMapController();
    }

    public String getApiKey() {
        return apiKey;
    }


}
