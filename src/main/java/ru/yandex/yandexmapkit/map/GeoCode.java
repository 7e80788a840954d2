/*
 * Holds one geocoding result: a title, a subtitle, a kind, a zoom id and a position. The position
 * is held in two forms, a LongPoint and a GeoPoint, each with its own setter. The setters do not
 * keep the two in sync. The OBJECT_KIND constants are string values for kind, but setKind accepts
 * any string.
 */
package ru.yandex.yandexmapkit.map;

import ru.yandex.yandexmapkit.utils.GeoPoint;

import unnamed.LongPoint;

public class GeoCode {
    public static final String OBJECT_KIND_HOUSE = "house";
    public static final String OBJECT_KIND_STREET = "street";
    public static final String OBJECT_KIND_METRO = "metro";
    public static final String OBJECT_KIND_DISTRICT = "district";
    public static final String OBJECT_KIND_LOCALITY = "locality";
    public static final String OBJECT_KIND_AREA = "area";
    public static final String OBJECT_KIND_PROVINCE = "province";
    public static final String OBJECT_KIND_COUNTRY = "country";
    public static final String OBJECT_KIND_HYDRO = "hydro";
    public static final String OBJECT_KIND_RAILWAY = "railway";
    public static final String OBJECT_KIND_ROUTE = "route";
    public static final String OBJECT_KIND_VEGETATION = "vegetation";
    public static final String OBJECT_KIND_CEMETERY = "cemetery";
    public static final String OBJECT_KIND_BRIDGE = "bridge";
    public static final String OBJECT_KIND_KM = "km";
    public static final String OBJECT_KIND_OTHER = "other";


    private LongPoint point;
    private GeoPoint geoPoint;
    private int zoomId;
    private String title;
    private String subtitle;
    private String kind;

    /**
     * The subtitle is prepended only when it is non-empty and differs from the title. For subtitle
     * "Moscow" and title "Tverskaya" the result is "Moscow, Tverskaya". When both are "Moscow",
     * the result is just "Moscow". A null title is appended as the text "null".
     */
    public String getDisplayName() {
        StringBuffer res = new StringBuffer();
        if (subtitle != null && !subtitle.equals("") && !subtitle.equals(title)) {
            res.append(subtitle).append(", ");
        }
        res.append(title);
        return res.toString();
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String v) {
        kind = v;
    }

    public int getZoomid() {
        return zoomId;
    }

    public void setZoomId(int v) {
        zoomId = v;
    }

    public LongPoint getPoint() {
        return point;
    }

    public void setTitle(String v) {
        title = v;
    }

    public void setSubtitle(String v) {
        subtitle = v;
    }

    public void setPoint(LongPoint v) {
        point = v;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }
}
