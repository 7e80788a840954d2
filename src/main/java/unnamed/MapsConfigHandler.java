/*
 * Collects settings from a configuration XML document through the startTag, characters and endTag
 * callbacks it overrides. startTag uses the tag name, and for child tags the currently open
 * section, to read attributes straight into fields, open a section, or choose where the next text
 * goes. characters then stores that text and clears the choice, while endTag closes sections and
 * commits a parsed layer. Results build up in the public lists, maps and fields, which callers
 * read once parsing is done; isInRange answers zoom checks from the collected intervals.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import ru.yandex.yandexmapkit.map.MapLayer;

public final class MapsConfigHandler extends XmlHandler {
    /**
     * Text of each changes tag inside maps, in document order; intValues holds the matching
     * version at the same index.
     */
    public final ArrayList stringValues;

    public final ArrayList intValues;
    /**
     * Layers are appended at each closing l tag, so their order follows the document.
     */
    public final List mapLayers;
    /**
     * Maps an interval's object name to its ZoomRange; a later interval for the same name replaces
     * the earlier one.
     */
    public final Map zoomRanges;
    /**
     * Host type attribute mapped to the host tag's text; a repeated type keeps the last text.
     */
    public final Hashtable properties;

    /**
     * Text of the last uuid tag read, or null if none.
     */
    public String uuid;

    /**
     * Set by an error tag anywhere in the document and never cleared here.
     */
    public boolean hasError;
    /**
     * These defaults stay in force when a network_scanner attribute is missing or not an integer.
     */
    public boolean scanEnabled = true;
    public int scanTimeout = 30;
    public int sendTimeout = 120;
    public int errorTimeout = 600;

    /**
     * Same defaults rule, driven by the traffic_collect tag.
     */
    public boolean trafficEnabled = true;
    public int trafficScanTimeout = 5;
    public int trafficSendTimeout = 120;
    public int trafficErrorTimeout = 600;

    /**
     * Holds the one section tag that is open, 0 for none; it is not a stack, so opening a section
     * inside another replaces it.
     */
    private int section;
    /**
     * Chooses what the next characters call stores; it is reset at every start tag and after each
     * characters call.
     */
    private int textTarget;
    /**
     * Type attribute of the latest host tag, used as the key when its text arrives.
     */
    private String hostType;
    /**
     * Version of the latest changes tag; if a tag's version fails to parse, the previous value, or
     * 0 at first, is kept and paired with the new text.
     */
    private int changesVersion;

    public static final String[] endpointNames = new String[] {
            "default",
            "tiles",
            "search",
            "userpoicats",
            "userpoiget",
            "userpoiiconget",
            "userpoisend",
            "trafficget",
            "trafficsend",
            "userreport",
            "auth",
            "clublist",
            "clubusers",
            "userprefs",
            "cellid",
            "gpsstat",
            "sessionlogs",
            "geocode",
            "userpoivote",
            "megafon",
            "mts",
            "trafficcollect",
            "wifipool",
            "tinyurl"
    };

    /**
     * Layer built by the latest l tag, or null if that tag failed to parse; endTag adds it to
     * mapLayers and it stays set afterwards.
     */
    public MapLayer currentLayer;

    /**
     * Collections start empty; fields not set here keep their declared defaults until tags
     * overwrite them.
     */
    public MapsConfigHandler() {
        stringValues = new ArrayList();
        intValues = new ArrayList();
        mapLayers = new ArrayList();
        zoomRanges = new HashMap();
        properties = new Hashtable();
        hasError = false;
    }

    /**
     * Hashtable refuses null keys and values, so a host tag with no type attribute makes this
     * throw NullPointerException.
     */
    void putProperty(final String name, final String value) {
        properties.put(name, value);
    }

    /**
     * Appending to both lists together keeps them the same length, with index i pairing text and
     * version.
     */
    void addValue(final int version, final String value) {
        stringValues.add(value);
        intValues.add(Integer.valueOf(version));
    }

    /**
     * An interval with a null object name is kept under the null key, which HashMap allows.
     */
    void putZoomRange(final String name, final int minZoom, final int maxZoom) {
        zoomRanges.put(name, new ZoomRange(minZoom, maxZoom));
    }

    @Override
    public void startTag(final String name, final AttributeMap attrs) {
        // Clearing the target first stops text meant for an earlier tag from being stored under
        // this one.
        textTarget = TEXT_TARGET_NONE;

        // Checked before any section test, so an error tag counts wherever it appears.
        if (name.equals("error")) {
            hasError = true;
        }else
            if (name.equals("app")) {
                final String curVersion = attrs.get("cur_app_version");
                final String minVersion = attrs.get("min_app_version");
                try {
                    @SuppressWarnings("unused") final int current = Integer.parseInt(curVersion);
                    @SuppressWarnings("unused") final int minimum = Integer.parseInt(minVersion);
                }catch(final Exception e){
                }
            }else
                if (name.equals("changelog")) {
                    textTarget = TEXT_TARGET_CHANGELOG;
                }else
                    if (name.equals("news")) {
                        textTarget = TEXT_TARGET_NEWS;
                        try{
                            Integer.parseInt(attrs.get("id"));
                        }catch(final Exception e){}
                        attrs.get("url");
                    }else
                        if (name.equals("ui_actions_log")) {
                            attrs.get("events");
                        }else
                            if (name.equals("uuid")) {
                                textTarget = TEXT_TARGET_UUID;
                            }else
                                if (name.equals("operator")) {
                                    textTarget = TEXT_TARGET_OPERATOR;
                                    attrs.get("msisdn");
                                }else
                                    if (name.equals("features")) {
                                        // Child tags below are only recognized while section
                                        // matches, so the same tag name outside its section falls
                                        // through unhandled.
                                        section = section_FEATURES;
                                    }else
                                        if (section == section_FEATURES && name.equals("operator_branding")) {
                                            try{
                                                @SuppressWarnings("unused") final int timeout = Integer.parseInt(attrs.get("timeout"));
                                            }catch(final Exception e){}
                                        }else
                                            if (section == section_FEATURES && name.equals("operator_lbs")) {
                                                // recognized, no settings are read from it
                                            }else
                                                if (section == section_FEATURES && name.equals("network_scanner")) {
                                                    // Each attribute is parsed on its own, so one bad
                                                    // value keeps only its own default. enabled="2"
                                                    // gives false, while enabled="yes" fails to parse
                                                    // and leaves the default true.
                                                    try{ scanEnabled = Integer.parseInt(attrs.get("enabled")) == 1; }catch(final Exception e){}
                                                    try{ scanTimeout = Integer.parseInt(attrs.get("scan_timeout")); }catch(final Exception e){}
                                                    try{ sendTimeout = Integer.parseInt(attrs.get("send_timeout")); }catch(final Exception e){}
                                                    try{ errorTimeout = Integer.parseInt(attrs.get("error_timeout")); }catch(final Exception e){}
                                                }else
                                                    if (section == section_FEATURES && name.equals("traffic_collect")) {
                                                        // Same per-attribute rule as network_scanner,
                                                        // writing the traffic fields instead.
                                                        try{ trafficEnabled = Integer.parseInt(attrs.get("enabled")) == 1; }catch(final Exception e){}
                                                        try{ trafficScanTimeout = Integer.parseInt(attrs.get("scan_timeout")); }catch(final Exception e){}
                                                        try{ trafficSendTimeout = Integer.parseInt(attrs.get("send_timeout")); }catch(final Exception e){}
                                                        try{ trafficErrorTimeout = Integer.parseInt(attrs.get("error_timeout")); }catch(final Exception e){}
                                                    }else
                                                        if (section == section_Maps && name.equals("changes")) {
                                                            textTarget = TEXT_TARGET_CHANGES;
                                                            try{
                                                                changesVersion = Integer.parseInt(attrs.get("version"));
                                                            }catch(final Exception e){}
                                                        }else
                                                            if (name.equals("openpos")) {
                                                                try{
                                                                    Double.parseDouble(attrs.get("lat"));
                                                                    Double.parseDouble(attrs.get("lon"));
                                                                    Integer.parseInt(attrs.get("zoomid"));
                                                                }catch(final Exception e){}
                                                                try{
                                                                    Integer.parseInt(attrs.get("success"));
                                                                }catch(final Exception e){}
                                                            }else
                                                                if (name.equals("query_hosts")) {
                                                                    // Opens the section whose host children fill
                                                                    // properties.
                                                                    section = section_QueryHosts;
                                                                }else
                                                                    if (section == section_QueryHosts && name.equals("host")) {
                                                                        textTarget = TEXT_TARGET_HOST;
                                                                        hostType = attrs.get("type");
                                                                    }else
                                                                        if (name.equals("objectshowintervals")) {
                                                                            // Opens the section whose interval children fill
                                                                            // zoomRanges.
                                                                            section = section_ZoomIntervals;
                                                                        }else
                                                                            if (section == section_ZoomIntervals && name.equals("interval")) {
                                                                                final String object = attrs.get("object");
                                                                                try{
                                                                                    putZoomRange(object, Integer.parseInt(attrs.get("min_zoom")), Integer.parseInt(attrs.get("max_zoom")));
                                                                                }catch(final Exception e){}
                                                                            }else
                                                                                if (name.equals("map_layers")) {
                                                                                    // Opens the section whose l children become entries
                                                                                    // in mapLayers.
                                                                                    section = section_MAP_LAYERS;
                                                                                }else
                                                                                    if (section == section_MAP_LAYERS && name.equals("l")) {
                                                                                        // Cleared first so a tag that fails to parse adds
                                                                                        // nothing at its end tag instead of the previous
                                                                                        // layer again.
                                                                                        currentLayer = null;
                                                                                        try{
                                                                                            // The id is required: a missing or bad id throws,
                                                                                            // and the tag is logged and adds no layer.
                                                                                            final String request = attrs.get("request");
                                                                                            final int id = Integer.parseInt(attrs.get("id"));
                                                                                            final String localizedName = attrs.get("name");

                                                                                            int ver = -1;
                                                                                            try{
                                                                                                // parseInt throws NumberFormatException on a missing
                                                                                                // attribute too, so an absent ver keeps -1.
                                                                                                ver = Integer.parseInt(attrs.get("ver"));
                                                                                            }catch (final NumberFormatException e) {}

                                                                                            boolean isService = false;
                                                                                            try{
                                                                                                // Only a value that parses to 1 marks a service
                                                                                                // layer; anything else, or no attribute, gives
                                                                                                // false.
                                                                                                isService = Integer.parseInt(attrs.get("service")) == 1;
                                                                                            }catch (final NumberFormatException e) {}

                                                                                            int sizeInPixels = 0;
                                                                                            try{
                                                                                                // A missing or non-integer size leaves 0.
                                                                                                sizeInPixels = Integer.parseInt(attrs.get("size_in_pixels"));
                                                                                            }catch (final NumberFormatException e) {}

                                                                                            boolean allowsNightMode = true;
                                                                                            final String nightModeValue = attrs.get("allows_night_mode");
                                                                                            if (nightModeValue != null) {
                                                                                                // Case is ignored: NO or 0 gives false, YES or 1
                                                                                                // gives true, and any other value keeps the default
                                                                                                // true.
                                                                                                if ("no".equals(nightModeValue.toLowerCase()) || "0".equals(nightModeValue.toLowerCase())) {
                                                                                                    allowsNightMode = false;
                                                                                                }else
                                                                                                    if ("yes".equals(nightModeValue.toLowerCase()) || "1".equals(nightModeValue.toLowerCase())) {
                                                                                                        allowsNightMode = true;
                                                                                                    }
                                                                                            }

                                                                                            currentLayer =
                                                                                                    new MapLayer(request, id, localizedName, ver, isService, sizeInPixels, allowsNightMode);
                                                                                        }catch (final Exception e) {
                                                                                            // Logs and swallows the failure so parsing carries
                                                                                            // on with the next tag.
                                                                                            Log.w("startup", "can't parse map layers tag layer" + e);
                                                                                        }
                                                                                    }else
                                                                                        if (name.equals("maps")) {
                                                                                            // Opens the section whose children are changes.
                                                                                            section = section_Maps;
                                                                                        }
    }

    @Override
    public void endTag(final String name) {
        // map_layers is not in this list, so the layer section stays in force until another
        // section tag opens.
        if (name.equals("maps") ||
                name.equals("query_hosts") ||
                name.equals("objectshowintervals") ||
                name.equals("features")) {
            section = 0;
        }

        // The layer is committed only on a closing l while the layer section is open.
        if (section == section_MAP_LAYERS && name.equals("l")) {
            if (currentLayer != null) {
                mapLayers.add(currentLayer);
            }
        }
    }

    @Override
    public void characters(final char[] data, final int len) {
        // Resetting the target afterwards means only the first characters call after a start tag
        // is stored.
        final String s = new String(data, 0, len);
        switch (textTarget) {
            case TEXT_TARGET_UUID:
                uuid = s;
                break;

            case TEXT_TARGET_CHANGES:
                // Pairs the text with the version read from the same changes tag's start.
                addValue(changesVersion, s);
                break;

            case TEXT_TARGET_HOST:
                putProperty(hostType, s);
                break;
        }
        textTarget = TEXT_TARGET_NONE;
    }

    /**
     * Zoom bounds are inclusive and a name with no interval is always in range; with min 10 and
     * max 15, zoom 15 passes and 16 fails.
     */
    public boolean isInRange(final String layer, final int zoom) {
        final ZoomRange r = (ZoomRange)zoomRanges.get(layer);
        return
                null == r || (zoom >= r.minZoom && zoom <= r.maxZoom);
    }
    /**
     * Section codes; 0, set by endTag, means no section.
     */
    final static private int section_FEATURES = 10;

    final static private int section_Maps = 4;
    final static private int section_QueryHosts = 6;
    final static private int section_ZoomIntervals = 8;

    final static private int section_MAP_LAYERS = 11;

    /**
     * Only UUID, CHANGES and HOST text is kept by characters; NONE, the reset value, stores
     * nothing.
     */
    final static private int TEXT_TARGET_NEWS = 2;
    final static private int TEXT_TARGET_UUID = 3;
    final static private int TEXT_TARGET_CHANGELOG = 1;
    final static private int TEXT_TARGET_NONE = 0;
    final static private int TEXT_TARGET_HOST = 7;
    final static private int TEXT_TARGET_OPERATOR = 9;
    final static private int TEXT_TARGET_CHANGES = 5;
}
