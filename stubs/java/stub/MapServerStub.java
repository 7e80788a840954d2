/*
 * A stand-in for the map server, written for the tests and the example. The real server cannot be
 * had here, so this one computes every reply from the request, out of one made-up world: a city
 * ("Grid City") near Moscow laid out as a grid of streets in level-23 map units (Mercator on
 * WGS84, the world 2^31 units wide). The tiles draw it, the jams lie on its streets, geocode names
 * them, and a small table of cells stands on its crossings. Formats follow the kit's parsers. It
 * listens on 127.0.0.1 only.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public final class MapServerStub {
   /** Must equal ScanUploader's signing key: the Wi-Fi pool data is XORed with it. */
   private static final byte[] SIGNING_KEY = "SIGNING_KEY_PLACEHOLDER".getBytes();

   // ---- the world: Mercator on WGS84 in level-23 units ----
   private static final double WORLD = 2147483648.0;
   private static final double E = 0.0818191908426;

   /** Grid City: a square of 2^22 units (4 x 4 districts of 2^20) around central Moscow. */
   public static final long CITY_X0 = ((1298148171L >> 20) << 20) - (1L << 21);
   public static final long CITY_Y0 = ((673221848L >> 20) << 20) - (1L << 21);
   public static final long CITY_SIZE = 1L << 22;
   /** Streets run north-south at x = streetX(i), avenues east-west at y = avenueY(j), i, j in 0..255. */
   public static final int STREETS = 256;
   private static final long STEP = 1L << 14;

   /** Layers: request, id, name, service, city background, street colour, outside colour. */
   private static final Object[][] LAYERS = {
      {"map", 1, "Map", 0, 0xFFFFFF, 0x000000, 0x00FFFF},
      {"sat", 2, "Satellite", 0, 0x00FF00, 0xFFFF00, 0x0000FF},
      {"trf", 3, "Traffic", 1, 0xFF00FF, 0xFF0000, 0x000000},
   };
   private static final int LAYER_VERSION = 1;

   /** Cells: mcc, mnc, lac, cellid, street, avenue, precision in metres. */
   private static final int[][] CELLS = {
      {250, 1, 7701, 10001, 128, 128, 800},
      {250, 2, 7702, 20002, 100, 140, 1500},
      {250, 99, 7703, 30003, 200, 60, 300},
   };

   private final HttpServer server;
   private final ExecutorService executor;
   private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
   private final AtomicInteger wifiChunks = new AtomicInteger();
   private final AtomicInteger trackPoints = new AtomicInteger();
   private volatile String lastStartupUuid;
   private volatile String lastWifiBody;
   private volatile String lastTrackBody;

   private MapServerStub(int port) throws IOException {
      this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      this.executor = Executors.newCachedThreadPool(r -> {
         Thread t = new Thread(r, "map-server-stub");
         t.setDaemon(true);
         return t;
      });
      this.server.setExecutor(this.executor);
      this.server.createContext("/", this::handle);
   }

   public static MapServerStub start(int port) {
      try {
         MapServerStub stub = new MapServerStub(port);
         stub.server.start();
         return stub;
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   public static void main(String[] args) {
      MapServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
      System.out.println(stub.baseUrl());
   }

   public int port() {
      return this.server.getAddress().getPort();
   }

   public String baseUrl() {
      return "http://127.0.0.1:" + port() + "/mapkit";
   }

   public void stop() {
      this.server.stop(0);
      this.executor.shutdownNow();
   }

   /** Requests seen of one kind: startup, tiles, jamstyles, jams, geocode, cellid, stats, wifipool, ymm_collect. */
   public int count(String kind) {
      AtomicInteger n = this.counts.get(kind);
      return n == null ? 0 : n.get();
   }

   /** The uuid query parameter of the last startup request, null when it had none. */
   public String lastStartupUuid() {
      return this.lastStartupUuid;
   }

   /** Scan chunks received in all Wi-Fi pool uploads. */
   public int wifiChunks() {
      return this.wifiChunks.get();
   }

   /** Track points received in all traffic uploads. */
   public int trackPoints() {
      return this.trackPoints.get();
   }

   /** The last Wi-Fi pool upload's XML, decoded (un-XORed, gunzipped). */
   public String lastWifiBody() {
      return this.lastWifiBody;
   }

   /** The last traffic upload's XML, gunzipped. */
   public String lastTrackBody() {
      return this.lastTrackBody;
   }

   // ---- HTTP ----

   private void handle(HttpExchange ex) throws IOException {
      int code = 200;
      byte[] body = new byte[0];
      try {
         String path = ex.getRequestURI().getPath();
         if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
         }
         Map<String, String> q = query(ex.getRequestURI().getRawQuery());
         byte[] in = ex.getRequestBody().readAllBytes();
         String kind = kindOf(path);
         if (kind == null) {
            code = 404;
         } else {
            this.counts.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet();
            switch (kind) {
               case "startup": body = startup(q); break;
               case "tiles": body = tile(q); break;
               case "jamstyles": body = gzip(jamStyles().getBytes(Charset.forName("windows-1251"))); break;
               case "jams": body = jams(q); break;
               case "geocode": body = geocode(q).getBytes(StandardCharsets.UTF_8); break;
               case "cellid": body = cell(q).getBytes(StandardCharsets.UTF_8); break;
               case "stats": body = "<ok/>".getBytes(); break;
               case "wifipool": body = wifipool(ex, in); break;
               default: body = trackUpload(ex, q, in); break;
            }
            if (body == null) {
               code = 404;
            }
         }
      } catch (IllegalArgumentException e) {
         code = 400;
      } catch (Exception e) {
         code = 500;
      }
      if (code != 200) {
         body = new byte[0];
      }
      ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
      if (body.length > 0) {
         ex.getResponseBody().write(body);
      }
      ex.close();
   }

   private static String kindOf(String path) {
      switch (path) {
         case "/mapkit/startup": return "startup";
         case "/mapkit/tiles": return "tiles";
         case "/mapkit/tjamstyles.gz": return "jamstyles";
         case "/mapkit/jamsvec": return "jams";
         case "/mapkit/geocode": return "geocode";
         case "/mapkit/cellid_location": return "cellid";
         case "/mapkit/stats": return "stats";
         case "/mapkit/wifipool": return "wifipool";
         case "/mapkit/ymm_collect/2.x": return "ymm_collect";
         default: return null;
      }
   }

   /** Query parameters; a bare name ("&gzip") maps to "". */
   private static Map<String, String> query(String raw) {
      Map<String, String> q = new HashMap<>();
      if (raw != null) {
         for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            String k = eq < 0 ? p : p.substring(0, eq);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
               eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
         }
      }
      return q;
   }

   private static String need(Map<String, String> q, String name) {
      String v = q.get(name);
      if (v == null) {
         throw new IllegalArgumentException("missing " + name);
      }
      return v;
   }

   // ---- startup ----

   private byte[] startup(Map<String, String> q) {
      String given = q.get("uuid");
      this.lastStartupUuid = given;
      String uuid = given != null && given.trim().length() > 4 ? given.trim()
         : UUID.randomUUID().toString().replace("-", "");
      String host = "http://127.0.0.1:" + port();
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><startup>");
      sb.append("<uuid>").append(uuid).append("</uuid><query_hosts>");
      for (String type : new String[] {"tiles", "trafficget", "cellid", "gpsstat", "geocode", "trafficcollect", "wifipool"}) {
         sb.append("<host type=\"").append(type).append("\">").append(host).append("</host>");
      }
      sb.append("</query_hosts><map_layers>");
      for (Object[] l : LAYERS) {
         sb.append("<l request=\"").append(l[0]).append("\" id=\"").append(l[1]).append("\" name=\"").append(l[2])
            .append("\" ver=\"").append(LAYER_VERSION).append("\" service=\"").append(l[3]).append("\" size_in_pixels=\"128\"/>");
      }
      sb.append("</map_layers><features>");
      // Seconds, as the kit multiplies them by 1000.
      sb.append("<network_scanner enabled=\"1\" scan_timeout=\"1\" send_timeout=\"2\" error_timeout=\"5\"/>");
      sb.append("<traffic_collect enabled=\"1\" scan_timeout=\"1\" send_timeout=\"2\" error_timeout=\"5\"/>");
      sb.append("</features></startup>");
      return sb.toString().getBytes(StandardCharsets.UTF_8);
   }

   // ---- tiles ----

   private static Object[] layer(String request) {
      for (Object[] l : LAYERS) {
         if (l[0].equals(request)) {
            return l;
         }
      }
      return null;
   }

   /** The YTLD header (one 8-byte index entry: image offset and length) and a 128 x 128 RGB PNG. */
   private static byte[] tile(Map<String, String> q) throws Exception {
      String l = need(q, "l");
      int x = Integer.parseInt(need(q, "x")), y = Integer.parseInt(need(q, "y")), z = Integer.parseInt(need(q, "z"));
      if (layer(l) == null || z < 0 || z > 22 || x < 0 || y < 0 || x >= (2 << z) || y >= (2 << z)) {
         return null;
      }
      BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
      for (int py = 0; py < 128; py++) {
         for (int px = 0; px < 128; px++) {
            img.setRGB(px, py, tilePixel(l, x, y, z, px, py));
         }
      }
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(img, "png", png);
      byte[] image = png.toByteArray();
      byte[] out = new byte[38 + image.length];
      System.arraycopy(new byte[] {'Y', 'T', 'L', 'D'}, 0, out, 0, 4);
      putLE(out, 4, 1, 2);
      System.arraycopy(MessageDigest.getInstance("MD5").digest(image), 0, out, 8, 16);
      putLE(out, 24, LAYER_VERSION, 2);
      putLE(out, 30, 38, 4);
      putLE(out, 34, image.length, 4);
      System.arraycopy(image, 0, out, 38, image.length);
      return out;
   }

   private static void putLE(byte[] b, int off, int v, int n) {
      for (int i = 0; i < n; i++) {
         b[off + i] = (byte) (v >> (8 * i));
      }
   }

   /**
    * The RGB of pixel (px, py) of tile (x, y) at zoom (2 << zoom tiles a side) of a layer. The
    * pixel covers level-23 units from ((x * 128 + px) << (23 - zoom)). Colours use only channel
    * values 00 and FF, so they pass RGB_565 unchanged.
    */
   public static int tilePixel(String layer, int x, int y, int zoom, int px, int py) {
      Object[] l = layer(layer);
      if (l == null) {
         throw new IllegalArgumentException("unknown layer " + layer);
      }
      int shift = 23 - zoom;
      long gx = (long) x * 128 + px, gy = (long) y * 128 + py;
      long wx = gx << shift, wy = gy << shift;
      if (!inCity(wx, wy)) {
         return (Integer) l[6];
      }
      boolean street = onLine(gx, shift, zoom, CITY_X0) || onLine(gy, shift, zoom, CITY_Y0);
      return (Integer) (street ? l[5] : l[4]);
   }

   /**
    * Whether pixel column (or row) g lies on a drawn grid line: every 8th line (major) from zoom
    * 9, all from zoom 12; half width 1 more from zoom 15 and 1 more for majors.
    */
   private static boolean onLine(long g, int shift, int zoom, long origin) {
      if (zoom < 9) {
         return false;
      }
      long lo = (g - 2) << shift, hi = ((g + 3) << shift) - 1;
      long first = Math.max(0, Math.floorDiv(lo - origin - STEP / 2 + STEP - 1, STEP));
      long last = Math.min(STREETS - 1, Math.floorDiv(hi - origin - STEP / 2, STEP));
      for (long i = first; i <= last; i++) {
         boolean major = i % 8 == 0;
         int half = (zoom >= 15 ? 1 : 0) + (major ? 1 : 0);
         if ((major || zoom >= 12) && Math.abs(g - ((origin + i * STEP + STEP / 2) >> shift)) <= half) {
            return true;
         }
      }
      return false;
   }

   private static boolean inCity(long x, long y) {
      return x >= CITY_X0 && x < CITY_X0 + CITY_SIZE && y >= CITY_Y0 && y < CITY_Y0 + CITY_SIZE;
   }

   public static long streetX(int i) {
      return CITY_X0 + i * STEP + STEP / 2;
   }

   public static long avenueY(int j) {
      return CITY_Y0 + j * STEP + STEP / 2;
   }

   // ---- Mercator on WGS84, level-23 units (as the kit's CoordConversion) ----

   public static long toX(double lon) {
      return Math.round((lon + 180) / 360 * WORLD);
   }

   public static long toY(double lat) {
      double phi = Math.toRadians(lat), es = E * Math.sin(phi);
      double m = Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - es) / (1 + es), E / 2));
      return Math.round((1 - m / Math.PI) / 2 * WORLD);
   }

   public static double toLon(long x) {
      return x / WORLD * 360 - 180;
   }

   public static double toLat(long y) {
      double t = Math.exp(-(1 - 2 * y / WORLD) * Math.PI), phi = Math.PI / 2 - 2 * Math.atan(t);
      for (int i = 0; i < 10; i++) {
         double es = E * Math.sin(phi);
         phi = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), E / 2));
      }
      return Math.toDegrees(phi);
   }

   private static String fmt(double v) {
      return String.format(Locale.ROOT, "%.6f", v);
   }

   // ---- jams ----

   /** Styles 1 red (below 20 km/h), 2 yellow (20..40), 3 green (40 and up); wide with arrows near, thin far. */
   private static String jamStyles() {
      String[][] styles = {{"1", "0", "20", "FFFF0000"}, {"2", "20", "40", "FFFFFF00"}, {"3", "40", "1000", "FF00FF00"}};
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?><styles>");
      for (String[] s : styles) {
         sb.append("<style id=\"").append(s[0]).append("\" speed_from=\"").append(s[1]).append("\" speed_to=\"").append(s[2]).append("\">");
         sb.append("<zoom from=\"0\" to=\"7\"><line_color>").append(s[3]).append("</line_color><line_width>6</line_width>")
            .append("<line_width_street_modifier>1</line_width_street_modifier><arrows><color>FF000000</color><dash>8</dash>")
            .append("<space>16</space><thickness>1</thickness><arrow_height>3</arrow_height><arrow_length>4</arrow_length></arrows></zoom>");
         sb.append("<zoom from=\"8\" to=\"23\"><line_color>").append(s[3]).append("</line_color><line_width>3</line_width>")
            .append("<line_width_street_modifier>0</line_width_street_modifier></zoom></style>");
      }
      return sb.append("</styles>").toString();
   }

   private static int hash(int a, int b, int c) {
      int h = a * 73856093 ^ b * 19349663 ^ c * 83492791;
      h ^= h >>> 13;
      h *= 0x5bd1e995;
      return (h ^ (h >>> 15)) & 0x7fffffff;
   }

   /** Jam level of block k (between major crossings 8k and 8k+8) of line i: 0 green, 1 yellow, 2 red. */
   public static int jamLevel(boolean avenue, int i, int k) {
      return hash(avenue ? 1 : 0, i, k) % 3;
   }

   /** The jams score (1..10) of district dx, dy, told at its centre: green up to 3, yellow up to 6, red above. */
   public static int informerValue(int dx, int dy) {
      return 1 + hash(2, dx, dy) % 10;
   }

   /**
    * Tracks on the blocks of the streets and avenues inside the asked box (majors only when it
    * spans more than 64 lines; at most 2000), informers for the districts it touches.
    */
   private static byte[] jams(Map<String, String> q) throws IOException {
      String tlLat = need(q, "tl_lat"), tlLon = need(q, "tl_lon"), brLat = need(q, "br_lat"), brLon = need(q, "br_lon");
      String zoom = need(q, "zoom"), uuid = need(q, "uuid");
      if (Long.parseLong(need(q, "packetid")) != xorCrc((tlLat + tlLon + brLat + brLon + zoom).getBytes(), uuid.getBytes())) {
         throw new IllegalArgumentException("bad packetid");
      }
      long x0 = toX(Double.parseDouble(tlLon)), x1 = toX(Double.parseDouble(brLon));
      long y0 = toY(Double.parseDouble(tlLat)), y1 = toY(Double.parseDouble(brLat));
      long[] box = {Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1)};
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tjam_tracks><meta><time>");
      sb.append(System.currentTimeMillis()).append("</time><next_update>60</next_update><jams_expire_in>600</jams_expire_in><jam_informers>");
      for (int dx = 0; dx < 4; dx++) {
         for (int dy = 0; dy < 4; dy++) {
            long ax = CITY_X0 + ((long) dx << 20), ay = CITY_Y0 + ((long) dy << 20);
            if (ax <= box[2] && ax + (1L << 20) >= box[0] && ay <= box[3] && ay + (1L << 20) >= box[1]) {
               int value = informerValue(dx, dy);
               sb.append("<informer lat=\"").append(fmt(toLat(ay + (1L << 19)))).append("\" lon=\"").append(fmt(toLon(ax + (1L << 19))))
                  .append("\" value=\"").append(value).append("\" color=\"").append(value <= 3 ? "green" : value <= 6 ? "yellow" : "red").append("\"/>");
            }
         }
      }
      sb.append("</jam_informers></meta><tracks>");
      boolean majorsOnly = box[2] - box[0] > 64 * STEP || box[3] - box[1] > 64 * STEP;
      int left = 2000;
      for (int a = 0; a < 2; a++) {
         boolean avenue = a == 1;
         long lo = avenue ? box[1] : box[0], hi = avenue ? box[3] : box[2];
         long alo = avenue ? box[0] : box[1], ahi = avenue ? box[2] : box[3];
         for (int i = 0; i < STREETS; i++) {
            long at = avenue ? avenueY(i) : streetX(i);
            if (at < lo || at > hi || (majorsOnly && i % 8 != 0)) {
               continue;
            }
            for (int k = 0; k < STREETS / 8 - 1 && left > 0; k++) {
               long from = avenue ? streetX(8 * k) : avenueY(8 * k), to = avenue ? streetX(8 * k + 8) : avenueY(8 * k + 8);
               if (to < alo || from > ahi) {
                  continue;
               }
               int level = jamLevel(avenue, i, k);
               sb.append("<track style_id=\"").append(3 - level).append("\" avg_speed=\"").append(level == 0 ? 50 : level == 1 ? 30 : 10)
                  .append("\" street_category=\"").append(i % 8 == 0 ? 1 : 2).append("\">");
               for (long p : new long[] {from, to}) {
                  sb.append(fmt(toLat(avenue ? at : p))).append(' ').append(fmt(toLon(avenue ? p : at))).append(' ');
               }
               sb.append("</track>");
               left--;
            }
         }
      }
      sb.append("</tracks></tjam_tracks>");
      return gzip(sb.toString().getBytes(StandardCharsets.UTF_8));
   }

   // ---- geocode and cells ----

   /** The nearest street or avenue of the city, or nothing outside it. */
   private static String geocode(Map<String, String> q) {
      double lat = Double.parseDouble(need(q, "lat")), lon = Double.parseDouble(need(q, "lon"));
      long x = toX(lon), y = toY(lat);
      if (!inCity(x, y)) {
         return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><geocode/>";
      }
      int i = (int) Math.min(STREETS - 1, Math.max(0, Math.round((x - streetX(0)) / (double) STEP)));
      int j = (int) Math.min(STREETS - 1, Math.max(0, Math.round((y - avenueY(0)) / (double) STEP)));
      String title = Math.abs(x - streetX(i)) <= Math.abs(y - avenueY(j)) ? "Street " + i : "Avenue " + j;
      String district = "District " + (char) ('A' + ((x - CITY_X0) >> 20)) + (1 + ((y - CITY_Y0) >> 20)) + ", Grid City";
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><geocode><object kind=\"street\" title=\"" + title + "\" subtitle=\""
         + district + "\" zoom_id=\"16\" lat=\"" + fmt(lat) + "\" lon=\"" + fmt(lon) + "\"/></geocode>";
   }

   private static String cell(Map<String, String> q) {
      int mcc = Integer.parseInt(need(q, "countrycode")), mnc = Integer.parseInt(need(q, "operatorid"));
      int lac = Integer.parseInt(need(q, "lac")), cid = Integer.parseInt(need(q, "cellid"));
      for (int[] c : CELLS) {
         if (c[0] == mcc && c[1] == mnc && c[2] == lac && c[3] == cid) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><location lat=\"" + fmt(toLat(avenueY(c[5]))) + "\" lon=\""
               + fmt(toLon(streetX(c[4]))) + "\" precision=\"" + c[6] + "\"/>";
         }
      }
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error code=\"404\">unknown cell</error>";
   }

   // ---- uploads ----

   private byte[] wifipool(HttpExchange ex, byte[] in) throws IOException {
      Map<String, byte[]> parts = multipart(ex, in);
      byte[] data = parts.get("data").clone();
      for (int i = 0; i < data.length; i++) {
         data[i] ^= SIGNING_KEY[i % SIGNING_KEY.length];
      }
      String xml = new String(gunzip(data), Charset.forName("windows-1251"));
      this.lastWifiBody = xml;
      this.wifiChunks.addAndGet(occurrences(xml, "<chunk "));
      return "<ok/>".getBytes();
   }

   private byte[] trackUpload(HttpExchange ex, Map<String, String> q, byte[] in) throws IOException {
      Map<String, byte[]> parts = multipart(ex, in);
      byte[] data = parts.get("data");
      long packetId = xorCrc(data.clone(), parts.get("uuid"));
      if (packetId != Long.parseLong(need(q, "packetid")) || !Long.toString(packetId).equals(new String(parts.get("packetid")))) {
         throw new IllegalArgumentException("bad packetid");
      }
      String xml = new String(gunzip(data), StandardCharsets.UTF_8);
      this.lastTrackBody = xml;
      this.trackPoints.addAndGet(occurrences(xml, "<point "));
      return "<ok/>".getBytes();
   }

   /** Parts of a multipart/form-data body with boundary edge_here, by name. */
   private static Map<String, byte[]> multipart(HttpExchange ex, byte[] in) {
      String type = ex.getRequestHeaders().getFirst("Content-Type");
      if (type == null || !type.contains("boundary=edge_here")) {
         throw new IllegalArgumentException("not multipart");
      }
      byte[] delim = "--edge_here".getBytes();
      Map<String, byte[]> parts = new HashMap<>();
      int pos = indexOf(in, delim, 0) + delim.length;
      while (in[pos] != '-' || in[pos + 1] != '-') {
         int dataStart = indexOf(in, "\r\n\r\n".getBytes(), pos) + 4;
         String headers = new String(in, pos, dataStart - pos, StandardCharsets.ISO_8859_1);
         int n = headers.indexOf("name=\"") + 6;
         int next = indexOf(in, "\r\n--edge_here".getBytes(), dataStart);
         parts.put(headers.substring(n, headers.indexOf('"', n)), Arrays.copyOfRange(in, dataStart, next));
         pos = next + 2 + delim.length;
      }
      if (!parts.containsKey("data") || !parts.containsKey("uuid")) {
         throw new IllegalArgumentException("parts missing");
      }
      return parts;
   }

   private static int indexOf(byte[] b, byte[] what, int from) {
      outer:
      for (int i = from; i <= b.length - what.length; i++) {
         for (int j = 0; j < what.length; j++) {
            if (b[i + j] != what[j]) {
               continue outer;
            }
         }
         return i;
      }
      throw new IllegalArgumentException("bad multipart body");
   }

   private static int occurrences(String s, String what) {
      int n = 0;
      for (int i = s.indexOf(what); i >= 0; i = s.indexOf(what, i + 1)) {
         n++;
      }
      return n;
   }

   /** CRC32 of data XORed (in place) with the key repeating from byte 0, as the kit signs packets. */
   private static long xorCrc(byte[] data, byte[] key) {
      for (int i = 0; i < data.length; i++) {
         data[i] ^= key[i % key.length];
      }
      CRC32 crc = new CRC32();
      crc.update(data);
      return crc.getValue();
   }

   private static byte[] gzip(byte[] data) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (GZIPOutputStream z = new GZIPOutputStream(out)) {
         z.write(data);
      }
      return out.toByteArray();
   }

   private static byte[] gunzip(byte[] data) throws IOException {
      try (GZIPInputStream z = new GZIPInputStream(new ByteArrayInputStream(data))) {
         return z.readAllBytes();
      }
   }
}
