/*
 * Callback interface with one method that receives a MapActionEvent.
 */
package ru.yandex.yandexmapkit.map;

import unnamed.MapActionEvent;

public interface OnMapListener {
    void onMapActionEvent(final MapActionEvent mapActionEvent);
}
