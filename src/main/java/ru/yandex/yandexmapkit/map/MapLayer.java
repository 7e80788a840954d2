/*
 * Describes one map layer and converts lists of layers to and from XML. parseLayers walks a pull
 * parser through a map_layers element and builds a layer from the attributes of each l tag. A
 * layer is added to the list only when that l tag closes. toXml writes the same attributes back,
 * skipping custom layers. Defaults and omitted attributes line up, so a written list parses back
 * to equal field values.
 */
package ru.yandex.yandexmapkit.map;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MapLayer {
    public String requestName;
    public int layerId;
    public String name;
    public int version;
    public boolean isService;
    public int sizeInPixels;
    public boolean isAllowNightMode;
    /**
     * The constructor always sets this to false, and toXml skips layers where it is true.
     */
    public boolean isCustom;

    public MapLayer(String requestName, int layerId, String name, int version, boolean isService,
                    int sizeInPixels, boolean isAllowNightMode) {
        this.requestName = requestName;
        this.layerId = layerId;
        this.name = name;
        this.version = version;
        this.isService = isService;
        this.sizeInPixels = sizeInPixels;
        this.isAllowNightMode = isAllowNightMode;
        this.isCustom = false;
    }

    /**
     * Returns the parsed layers, or null when the parser itself fails. A partial list is discarded
     * in that case. An l tag outside map_layers, or one opened while another is open, is ignored.
     * A bad id drops only its own layer.
     */
    public static List parseLayers(XmlPullParser parser) {
        try {
            int eventType = 0;
            boolean inMapLayers = false;
            boolean inLayer = false;
            MapLayer dstLayer = null;
            List mapLayersList = new ArrayList();
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = "";
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("map_layers".equals(tag)) {
                        inMapLayers = true;
                        inLayer = false;
                    } else if (inMapLayers && !inLayer && "l".equals(tag)) {
                        inLayer = true;
                        dstLayer = null;
                        try {
                            // The request attribute is optional and stays null when absent.
                            String requestName = parser.getAttributeValue(null,
                                    "request");
                            // The id is required. If it is missing or not numeric, an exception is
                            // thrown, the failure is logged below and this tag adds no layer.
                            int layerId = Integer.parseInt(parser
                                    .getAttributeValue(null, "id"));
                            String name = parser.getAttributeValue(null, "name");
                            int version = -1;
                            try {
                                // Integer.parseInt also throws NumberFormatException on null, so a
                                // missing or non-numeric ver leaves -1.
                                version = Integer.parseInt(parser.getAttributeValue(null, "ver"));
                            } catch (NumberFormatException nfe) {
                            }
                            boolean isService = false;
                            try {
                                int iService = Integer.parseInt(parser.getAttributeValue(null, "service"));
                                // Only the value 1 marks a service layer. For example, "2" or
                                // "yes" leaves it false.
                                isService = iService == 1;
                            } catch (NumberFormatException nfe) {
                            }
                            // The size defaults to 128 when the attribute is missing or not
                            // numeric.
                            int sizeInPixels = 128;
                            try {
                                sizeInPixels = Integer.parseInt(parser.getAttributeValue(null, "size_in_pixels"));
                            } catch (NumberFormatException nfe) {
                            }
                            boolean isAllowNightMode = true;
                            String nm = parser.getAttributeValue(null, "allows_night_mode");
                            if (nm != null) {
                                // Matching ignores case, so "NO" gives false. An unrecognised
                                // value such as "maybe" keeps the default of true.
                                if ("no".equals(nm.toLowerCase()) || "0".equals(nm.toLowerCase())) {
                                    isAllowNightMode = false;
                                } else if ("yes".equals(nm.toLowerCase()) || "1".equals(nm.toLowerCase())) {
                                    isAllowNightMode = true;
                                }
                            }
                            dstLayer = new MapLayer(requestName, layerId,
                                    name, version, isService, sizeInPixels,
                                    isAllowNightMode);
                        } catch (Exception e) {
                            Log.w("startup", "can't parse map layers tag layer"
                                    + e);
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tag = parser.getName();
                    if ("l".equals(tag)) {
                        // dstLayer is null here if id parsing failed or the tag was outside
                        // map_layers, so nothing is added.
                        if (dstLayer != null) {
                            mapLayersList.add(dstLayer);
                        }
                        inLayer = false;
                        dstLayer = null;
                    }
                }
                eventType = parser.next();

            }
            return mapLayersList;
        } catch (Exception e) {
            Log.w("maplayer", "Error while parse xml " + e);
        }
        return null;
    }

    /**
     * Namespace awareness is on, and the null encoding lets the parser detect the encoding from
     * the stream. Any setup failure is logged and returns null, as in the parser overload.
     */
    public static List parseLayers(InputStream inputStream) {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(inputStream, null);
            return parseLayers(parser);
        } catch (Exception e) {
            Log.w("maplayer", "Error while parse xml " + e);
        }
        return null;
    }


    public static String toXml(List layers) {

        // A null or empty list gives null rather than an empty map_layers document.
        if (layers == null || layers.size() == 0) return null;

        StringBuilder xml = new StringBuilder(100);
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<map_layers>");

        for (Object item : layers) {
            MapLayer layer = (MapLayer) item;
            if (!layer.isCustom) {
                xml.append("<l request=\"" + escapeXml(layer.requestName) + "\" ");
                xml.append("id=\"" + layer.layerId + "\" ");
                xml.append("name=\"" + escapeXml(layer.name) + "\" ");
                // A negative version is left out, and parsing a missing ver gives -1 again.
                if (layer.version >= 0) {
                    xml.append("ver=\"" + layer.version + "\" ");
                }
                xml.append("service=\""
                        + (layer.isService ? 1 : 0) + "\" ");
                xml.append("size_in_pixels=\"" + layer.sizeInPixels
                        + "\" ");
                // Writes 1 or 0, which parseLayers reads back to the same flag.
                xml.append("allows_night_mode=\""
                        + (layer.isAllowNightMode ? "1" : "0") + "\" ");
                xml.append("/> ");
            }

        }

        xml.append("</map_layers>");
        return xml.toString();
    }

    // Escapes characters that are not allowed literally in an XML attribute value
    private static String escapeXml(String value) {
        // A null value becomes the text "null". A layer with a null requestName is written as
        // request="null" and parses back as the string "null", not null.
        if (value == null) return String.valueOf(value);
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(ch);
            }
        }
        return escaped.toString();
    }

}
