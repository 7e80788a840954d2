package ru.yandex.yandexmapkit.map;

/**
 * Receives the result of a geocode request, null when nothing was found or the request failed.
 */
public interface GeoCodeListener {
   boolean onFinishGeoCode(GeoCode geoCode);
}
