package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Asks the geocode server what is at one point and hands the answer to the listener once: a
 * GeoCode, or null when nothing is there or the request failed on its last try (also before
 * startup, when the downloader gives the result at once as completed).
 */
public class GeoCodeJobHandler implements DownloadHandler {
   private final GeoCodeListener listener;
   private final GeoPoint point;

   public GeoCodeJobHandler(GeoCodeListener listener, GeoPoint point) {
      this.listener = listener;
      this.point = point;
   }

   public DownloadJob getJob(int type) {
      String url = Downloader.getServer(17) + "/geocode/?lat="
         + MapUtils.formatCoordinate(this.point.getLat()) + "&lon="
         + MapUtils.formatCoordinate(this.point.getLon());
      return new DownloadJob(type, url, 0, null, this, null, 1000L);
   }

   public boolean onJobResult(DownloadJob job, boolean completed) {
      if (job.state == HttpURLConnection.HTTP_OK && job.response != null) {
         this.listener.onFinishGeoCode(parse(job.response));
         return true;
      }
      if (completed) {
         this.listener.onFinishGeoCode(null);
         return true;
      }
      return false;
   }

   /**
    * Reads the first {@code <object kind title subtitle zoom_id lat lon/>} of the reply; null
    * when there is none or it lacks a number.
    */
   private static GeoCode parse(byte[] reply) {
      final GeoCode[] result = new GeoCode[1];
      try {
         XmlReader.parse(new XmlHandler() {
            public void startTag(String name, AttributeMap attrs) {
               if (result[0] == null && name.equals("object")) {
                  GeoPoint geo = new GeoPoint(Double.parseDouble(attrs.get("lat")),
                     Double.parseDouble(attrs.get("lon")));
                  GeoCode geoCode = new GeoCode();
                  geoCode.setKind(attrs.get("kind"));
                  geoCode.setTitle(attrs.get("title"));
                  geoCode.setSubtitle(attrs.get("subtitle"));
                  geoCode.setZoomId(Integer.parseInt(attrs.get("zoom_id")));
                  geoCode.setGeoPoint(geo);
                  geoCode.setPoint(CoordConversion.toXY(geo, null));
                  result[0] = geoCode;
               }
            }

            public void endTag(String name) {
            }

            public void characters(char[] chars, int length) {
            }
         }, new InputStreamReader(new ByteArrayInputStream(reply), "UTF-8"));
      } catch (Exception e) {
         return null;
      }
      return result[0];
   }
}
