/*
 * Receives one downloaded jams response as XML handler callbacks and fills the public fields with
 * the result. startTag sets parseMode to the section being read (1 meta, 8 informers, 2 tracks)
 * and parseState to the kind of text expected next. characters then consumes that text and resets
 * the state, and endTag closes the meta and informer sections. The result is an error code,
 * informer points, point buffers for each track, a TileMeta carrying server time, and two
 * freshness windows measured from the construction timestamp.
 */
package unnamed;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 Represents a single jams tile, filled by the xml parser into public fields.
 */
public final class JamTile extends XmlHandler  {
  public byte zoom;

  public final int  tileX;
  public final int  tileY;
  public final int  width;
  public final int  height;
  public final int  serialNumber;

  public TileMeta meta;
  public long     timestamp;
  public int      error = -1;

  public TrafficScore[]    informers;
  public int               informerCount;

  public GeoPointBuffer[]  jams;
  public int               jamCount;

  public int staleMs;
  private int expireMs;  //how long this tile considered fresh. after that, it can be updated

  private int parseState, parseMode, styleId, streetCategory; 
  private float avgSpeed; 
  private long metaTime; 

  /**
   * Static counter, so each tile built gets the next serialNumber in creation order.
   */
  private static int nextSerial = 0;

  public JamTile(int zoom, int tileX, int tileY, int width, int height) {
    this.zoom     = (byte) zoom;
    this.tileX    = tileX;
    this.tileY    = tileY;
    this.width    = width;
    this.height   = height;
    serialNumber = nextSerial++;
    // These are starting capacities: the jams and informers arrays double when full, and jamCount
    // and informerCount mark how many slots are used.
    jams = new GeoPointBuffer[50];
    informers = new TrafficScore[20];
    timestamp = metaTime = System.currentTimeMillis(); 
  }

  @Override
  public void startTag(String tag, AttributeMap attributes) {
    // Resetting here means text after any unrecognized tag is ignored by characters.
    parseState = 0;
    // Inside the tracks section only track tags are handled; endTag never clears mode 2, so later
    // meta or informer tags are not read.
    if (parseMode == 2) {
      if (tag.equals("track")) {
        parseState = 9; 
        try {
          // If style_id is missing or unparsable, the previous track's styleId is kept.
          styleId = Integer.parseInt(attributes.get("style_id"));
        } catch(Exception e) {
          
        }

        String speed = attributes.get("avg_speed");

        if (speed == null || speed.equals("")) {
          // -1 marks an unknown average speed; StyleParser.findStyles then matches by style id
          // only, since it needs a positive speed.
          avgSpeed = -1;
        } else {
          try {
            avgSpeed = Float.parseFloat(speed);
          } catch(NumberFormatException e) {
            avgSpeed = -1;
          }
        }
        String category = attributes.get("street_category");
        if (category == null || category.equals("")) {
          streetCategory = 1;
        } else {
          try {
            streetCategory = Integer.parseInt(category);
          } catch(NumberFormatException e) { //category unknown
            streetCategory = 1;
          }
        }
      }
    } else if (tag.equals("tracks")) {
      parseMode = 2;
      parseState = 2; 
    } else if (tag.equals("tjam_tracks")) {
      try {
        String t = attributes.get("error");
        // A missing or blank attribute leaves error at -1, which is the only value
        // JamTileLayer.storeTile accepts.
        if (t == null || t.trim().length() <= 0) error = -1;
        else error = Integer.parseInt(t);
      } catch(Exception e) {
      }
    } else if (tag.equals("meta")) {
      parseMode = 1;
      parseState = 1;
    } else if (parseMode == 1) {
      if (tag.equals("time")) {
        parseState = 3;
      } else if (tag.equals("next_update")) {
        parseState = 4;
      } else if (tag.equals("informer_expire_in")) {
        parseState = 5;
      } else if (tag.equals("jams_expire_in")) {
        parseState = 6;
      } else if (tag.equals("retry_timeout")) {
        parseState = 7;
      } else if (tag.equals("jam_informers")) {
        // Entering jam_informers switches to mode 8 so informer tags are read; endTag restores
        // mode 0.
        parseMode  = 8;
        parseState = 8;
      }
    } else if (parseMode == 8) {
      if (tag.equals("informer")) {
        // An informer whose lat, lon or value is missing or malformed throws and is skipped.
        try {
          TrafficScore score = new TrafficScore(
            Double.parseDouble(attributes.get("lat")),
            Double.parseDouble(attributes.get("lon")),
            Integer.parseInt(attributes.get("value")),
            attributes.get("color")
          );

          if (informerCount >= informers.length) {
            TrafficScore[] grown = new TrafficScore[informers.length << 1];
            System.arraycopy(informers, 0, grown, 0, informers.length);
            informers = grown;
          }
          informers[informerCount++] = score;
        } catch(Exception e) {
        }
      }
    }
  }

  @Override
  public void endTag(String tag) {
    if (tag.equals("meta")) {
      parseMode = 0;
      // metaTime holds the server time text if a time element appeared, otherwise the construction
      // time.
      meta = new TileMeta(metaTime);
    } else if (tag.equals("jam_informers")) {
      parseMode = 0;
    }
  }

  @Override
  public void characters(char[] ch, int length) {
    String str = null;

    // Track text is parsed straight from the char array, so no String is built for it.
    if (parseState != 9) str = new String(ch, 0, length);

    switch(parseState) {
      case 3: 
        metaTime = Long.parseLong(str);   
      break;
      case 4:
        try {
          // The value arrives in seconds; for example "120" gives 120000 ms. If next_update never
          // appears, expireMs stays 0 and the tile counts as expired at once.
          expireMs = Integer.parseInt(str) * 1000;
        } catch(Exception e) {
          expireMs = 120000; //default value
        }
      break;
      case 6:
        try {
          staleMs = Integer.parseInt(str) * 1000;
        } catch(Exception e) {
          staleMs = 600000;  //default value
        }
      break;
      case 5: 
        try {
          Integer.parseInt(str);
        } catch(Exception e) {
        }
      break;
      case 7: 
        try {
          Integer.parseInt(str); 
        } catch(Exception e) {
        }
      break;
      case 9:
        try {
        Thread.yield();
        GeoPointBuffer buffer = new GeoPointBuffer(styleId, avgSpeed, streetCategory, length/7);
          int prev = 0; int latCount = 0;
          GeoPoint point = new GeoPoint();
          // The text is a space-separated run of numbers alternating latitude and longitude, and
          // each space ends one number. For example, "55.7 37.6 " yields one point with lat 55.7
          // and lon 37.6, while a last number with no trailing space is not read.
          for (int i = 0; i < length; i++) {
            if (ch[i] == ' ') {
              double res = MapUtils.parseDecimal(ch, prev, i);
              if (latCount != 0) { 
                point.setLon(res); 
                buffer.addPoint(point); latCount = 0; 
              } else { 
                point.setLat(res); latCount = 1; 
              }
              prev = i + 1;
            }
          }

          if (jamCount >= jams.length) {
            GeoPointBuffer[] grown = new GeoPointBuffer[jams.length << 1];
            System.arraycopy(jams, 0, grown, 0, jams.length);
            jams = grown;
          }
          buffer.spt = null;
          jams[jamCount++] = buffer;            
        } catch(Throwable e) {
        }
      break;
    }

    // Cleared so that a second characters call without a new start tag is ignored.
    parseState = 0;
  }

  boolean isExpired() { 
    // Measured from local construction time, not from the server time in meta.
    return (System.currentTimeMillis() > timestamp + expireMs);
  }

  boolean isStale() {
    // Staleness is checked separately from expiry; JamTileLayer.refresh drops stale tiles but only
    // re-downloads expired ones.
    return (System.currentTimeMillis() > timestamp + staleMs);
  }
}
