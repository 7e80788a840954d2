/*
 * Turns the style XML into arrays of JamStyle indexed by zoom (24 entries), one array for each
 * style id. A style element sets the id and speed band, and a zoom element with its children fills
 * working fields. Closing the zoom element copies those fields into a new JamStyle for every zoom
 * from fromZoom to toZoom. findStyles looks up by speed band first and falls back to the style id.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class StyleParser extends XmlHandler {
  /**
   * Ids 0 to 19 go here; larger ids go to extraStyles.
   */
  public final JamStyle[][] tileStyles = new JamStyle[20][];
  /**
   * Keys are the autoboxed style ids, so findStyles scans extra styles in ascending id order.
   */
  public final TreeMap         extraStyles = new TreeMap();
  
  private int     pendingTag;
  private float   speedFrom, speedTo;
  private boolean arrows;
  private int     fromZoom, toZoom, lineColor, color;
  private float   lineWidth, widthModifier, dash, space, thickness, arrowHeight, arrowLength;
  private int     mode;
  private int     styleId;

  @Override
  public void startTag(String tag, AttributeMap attributes) {
    pendingTag = 0;

    if (tag.equals("style")) {
      pendingTag = 1;
      try {
        styleId = Integer.parseInt(attributes.get("id"));
      } catch(Exception e) {
        
      }
      try {
        String t = attributes.get("speed_from");
        if (t == null || t.equals("")) {
          // -2 marks a missing bound; with speedTo at -2, every positive speed fails the band test
          // in findStyles, so such a style is found only by id.
          speedFrom = -2;
        } else {
          speedFrom = Float.parseFloat(t);
        }
      } catch(NumberFormatException e) {
        speedFrom = -2; 
      }
      try {
        String t = attributes.get("speed_to");
        if (t == null || t.equals("")) {
          speedTo   = -2;
        } else {
          speedTo   = Float.parseFloat(t);
        }
      } catch(NumberFormatException e) { 
        speedTo   = -2; 
      }
    } else if (tag.equals("zoom")) {
      // Only arrows and widthModifier reset per zoom element; line and arrow values not given
      // again carry over from the previous zoom element.
      arrows = false; widthModifier = 0.0f; mode = 2;
      pendingTag = 2;
      
      // Missing values fall back to 0 to 23. If "from" parses but "to" fails, toZoom stays 23, and
      // the clamping keeps both ends inside the 24-slot arrays.
      fromZoom = 0; toZoom = 23;

      try {
        fromZoom = Integer.parseInt(attributes.get("from"));
        toZoom   = Integer.parseInt(attributes.get("to"));
        if (fromZoom < 0)  fromZoom = 0;
        if (toZoom   > 23) toZoom = 23;
      } catch(Exception e) {
      }
    } else if (mode == 2) {
      if (tag.equals("line_color")) {
        pendingTag = 3;
      } else if (tag.equals("line_width")) {
        pendingTag = 4;
      } else if (tag.equals("line_width_street_modifier")) {
        pendingTag = 12;
      } else if (tag.equals("arrows")) {
        // The arrows element switches to mode 5 for its children, and its end tag returns mode to
        // 0, so line tags placed after arrows in the same zoom are not read.
        mode = 5; pendingTag = 5; arrows = true;
      }
    } else if (mode == 5) {
      if (tag.equals("color")) {
        pendingTag = 6;
      } else if (tag.equals("dash")) {
        pendingTag = 7;
      } else if (tag.equals("space")) {
        pendingTag = 8;
      } else if (tag.equals("thickness")) {
        pendingTag = 9;
      } else if (tag.equals("arrow_height")) {
        pendingTag = 10;
      } else if (tag.equals("arrow_length")) {
        pendingTag = 11;
      }
    } 
  }

  @Override
  public void endTag(String tag) {
    if (tag.equals("arrows")) { 
      mode = 0;
    } else if (tag.equals("zoom")) {
      mode = 0;

      JamStyle[] zoomStyles = null;
      if (styleId >= tileStyles.length) {
        zoomStyles = (JamStyle[]) extraStyles.get(styleId);
        if (zoomStyles == null) { 
          zoomStyles = new JamStyle[24]; 
          extraStyles.put(styleId, zoomStyles);
        }
      } else {
        if (tileStyles[styleId] == null) 
          tileStyles[styleId] = new JamStyle[24];
        zoomStyles = tileStyles[styleId];
      }

      // Each zoom gets its own JamStyle, and a later zoom element overwrites overlapping zooms;
      // for example, from 5 to 7 fills three slots.
      for (int zoom = fromZoom; zoom <= toZoom; zoom++) {
        zoomStyles[zoom] = new JamStyle(speedFrom, speedTo, lineColor, lineWidth, widthModifier, arrows, color, dash, space, thickness, arrowHeight, arrowLength); 
      }
    }
  }

  @Override
  public void characters(char[] ch, int length) {
    switch (pendingTag) {
      // Parsing as a long lets eight-digit hex colors above 7fffffff be read, and the cast keeps
      // their 32 bits.
      case 3  : lineColor     = (int) Long.parseLong(new String(ch, 0, length), 16); break;
      case 6  : color         = (int) Long.parseLong(new String(ch, 0, length), 16); break;
      case 4  : lineWidth     = MapUtils.parseDecimal(ch, 0, length); break;
      case 7  : dash          = MapUtils.parseDecimal(ch, 0, length); break;
      case 8  : space         = MapUtils.parseDecimal(ch, 0, length); break;
      case 9  : thickness     = MapUtils.parseDecimal(ch, 0, length); break;
      case 10 : arrowHeight   = MapUtils.parseDecimal(ch, 0, length); break;
      case 11 : arrowLength   = MapUtils.parseDecimal(ch, 0, length); break;
      case 12 : widthModifier = MapUtils.parseDecimal(ch, 0, length); break;
    }
    pendingTag = 0; 
  }

  /**
   * For a positive speed, returns the first array, tileStyles by index and then extraStyles by id,
   * whose style at this zoom satisfies speedFrom ≤ speed < speedTo. For example, a speed of 30
   * matches a band from 20 to 40. Otherwise it returns the array for the given style id, which is
   * null if that id was never defined.
   */
  JamStyle[] findStyles(int style, int zoom, float speed) {
    if (speed > 0) {
      JamStyle[] zoomStyles = null;
      for (int i = 0; i < tileStyles.length; i++) {
        JamStyle s;
        if (tileStyles[i] != null && (s = tileStyles[i][zoom]) != null) {
          if (speed < s.speedFrom || speed >= s.speedTo) continue;
          zoomStyles = tileStyles[i];
          break;
        }
      }
      if (zoomStyles != null) return zoomStyles;

      Iterator it = extraStyles.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        JamStyle[] sl = (JamStyle[])  entry.getValue();
        JamStyle s;
        if (sl != null && (s = sl[zoom]) != null) {
          if (speed < s.speedFrom || speed >= s.speedTo) continue;
          zoomStyles = sl;
          break;
        }
      }
      if (zoomStyles != null) return zoomStyles;
    }

    if (style >= tileStyles.length) {
      return (JamStyle[]) extraStyles.get(style);
    } else {
      return tileStyles[style];
    }
  } 
}
