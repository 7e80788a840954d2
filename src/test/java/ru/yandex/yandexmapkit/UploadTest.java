/*
 * Tests how the kit uploads Wi-Fi and cell scans and GPS track points, both end to end and one
 * piece at a time, under Robolectric. The two map tests set up the device through Robolectric
 * shadows (permissions, telephony, Wi-Fi scan results, location fixes) and open the example
 * activity. They then compare the server's counters and decoded bodies from before and after a
 * fix. The other tests call single pieces directly: Downloader's multipart framer and XOR
 * checksum, the XML of one ScanChunk, ScanUploader's retry decision and TileRequest's Parcel round
 * trip.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.yandex.yandexmapkit.MapTestSupport.destroy;
import static ru.yandex.yandexmapkit.MapTestSupport.server;
import static ru.yandex.yandexmapkit.MapTestSupport.show;
import static ru.yandex.yandexmapkit.MapTestSupport.waitFor;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import ru.yandex.yandexmapkit.example.ExampleActivity;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.net.Downloader;

import unnamed.ScanChunk;
import unnamed.ScanUploader;
import unnamed.TileRequest;

/** Wi-Fi/cell scans and GPS track points uploaded; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

   /**
    * Fakes an EDGE network before the activity is shown and one scan result after it; a single fix
    * must then bring both a new Wi-Fi chunk and a new track point.
    */
   @Test
   public void scansAndTrackPointsReachTheServer() {
      Downloader.settings = null;
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
      TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
      shadowOf(telephony).setNetworkOperator("25001");
      shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
      ExampleActivity activity = show(256, 256);
      Context context = activity.mapView.getMapController().getContext();
      // The scan result is SSID "home", BSSID 00:1a:2b:3c:4d:5e, empty capabilities, level -60 at
      // 2412 MHz; the body must carry the BSSID upper-cased without colons, 001A2B3C4D5E, and the
      // level as sigstr="-60".
      shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(
            List.of(ShadowScanResult.newInstance("home", "00:1a:2b:3c:4d:5e", "", -60, 2412)));
      // Counts are read before the fix, so the wait checks for new uploads rather than any upload
      // seen earlier.
      int chunks = server().wifiChunks();
      int points = server().trackPoints();
      // Location speed is in metres per second: 10 m/s times 3.6 gives 36 km/h, written as
      // speed="36.0" in the chunk and avg_speed="36" in the point; coordinates carry six decimals.
      fix(context, 55.75, 37.62, 10f, System.currentTimeMillis());
      assertTrue(waitFor(() -> server().wifiChunks() > chunks && server().trackPoints() > points));
      assertTrue(server().lastWifiBody().contains("<gps lat=\"55.750000\" lon=\"37.620000\" speed=\"36.0\""));
      // An EDGE network is reported with radio_type GSM, and cellinfos follows the bssids element
      // directly.
      assertTrue(server().lastWifiBody().contains("sigstr=\"-60\" age=\"\">001A2B3C4D5E</bssid></bssids><cellinfos network_type=\"EDGE\" radio_type=\"GSM\">"));
      assertTrue(server().lastTrackBody().contains("<point lat=\"55.750000\" lon=\"37.620000\" avg_speed=\"36\""));
      destroy(activity);
   }

   /** The point's avg_speed averages the samples at most 20 s older than the newest one. */
   @Test
   public void averageSpeedCoversTheLastTwentySeconds() {
      Downloader.settings = null;
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      ExampleActivity activity = show(256, 256);
      Context context = activity.mapView.getMapController().getContext();
      long time = System.currentTimeMillis();
      float[] speeds = {10f, 20f, 5f};
      long[] times = {time, time + 10000, time + 30000};
      // Traced: the first point has only 10 m/s, so 36; the second averages 10 and 20, 15 m/s or
      // 54; at 30 s the 0 s sample is 30 s older and drops out, while the 10 s one, exactly 20 s
      // older, stays, so 20 and 5 give 12.5 m/s or 45.
      String[] averages = {"36", "54", "45"};
      for (int i = 0; i < 3; i++) {
         int points = server().trackPoints();
         // Each fix moves 0.001 degrees north, so the three points have distinct positions.
         fix(context, 55.75 + i * 0.001, 37.62, speeds[i], times[i]);
         assertTrue(waitFor(() -> server().trackPoints() > points));
         // The body is the failure message, so a wrong average shows the whole point.
         assertTrue(server().lastTrackBody(), server().lastTrackBody().contains("avg_speed=\"" + averages[i] + "\""));
      }
      destroy(activity);
   }

   /**
    * Each part opens with a --edge_here line and a Content-Disposition naming it; an empty content
    * type leaves out the Content-Type line, as the uuid part shows, and the body ends with
    * --edge_here-- and CRLF.
    */
   @Test
   public void multipartBodyFramesEachPartAndChecksumXorsInPlace() {
      byte[] body = Downloader.buildMultipartBody(new String[] {"data", "uuid"}, new String[] {"application/gzip", ""},
            new byte[][] {"ab".getBytes(), "u".getBytes()});
      assertEquals("--edge_here\r\nContent-Disposition: form-data; name=\"data\"\r\nContent-Type: application/gzip\r\n\r\nab\r\n"
            + "--edge_here\r\nContent-Disposition: form-data; name=\"uuid\"\r\n\r\nu\r\n--edge_here--\r\n", new String(body));
      // Null type and data arrays give null rather than an exception.
      assertNull(Downloader.buildMultipartBody(new String[] {"data"}, null, null));

      byte[] data = {1, 2, 3, 4, 5};
      // The key repeats from byte 0, so 1^1, 2^2, 3^1, 4^2, 5^1 give 0, 0, 2, 6, 4, written into
      // data itself; the result is the CRC32 of those XORed bytes.
      long checksum = Downloader.xorChecksum(data, new byte[] {1, 2});
      assertArrayEquals(new byte[] {0, 0, 2, 6, 4}, data);
      CRC32 crc = new CRC32();
      crc.update(data);
      assertEquals(crc.getValue(), checksum);
   }

   /**
    * The full chunk lists gps, bssids and cellinfos in that order; the bare one has no gps element
    * yet still writes empty bssids and a cellinfos with empty network attributes. Time prints as
    * day, month, year, colon, hours, minutes, seconds, so 0 ms and 1000 ms differ only in the last
    * digit.
    */
   @Test
   public void scanChunkWritesGpsOnlyWithALatitudeAndAlwaysItsCells() {
      ScanChunk chunk = new ScanChunk("normal", 0L);
      chunk.setGps("55.750000", "37.620000", "36.0", "");
      chunk.addBssid("001A2B3C4D5E", "aG9tZQ==", "", "-60", "");
      chunk.setNetworkInfo("EDGE", "GSM");
      // Argument order, read off the output: cellid, lac, operatorid, countrycode, sigstr, age.
      chunk.addCellInfo("10001", "7701", "01", "250", "-83", "");
      assertEquals("<chunk type=\"normal\" time=\"01011970:000000\" ><gps lat=\"55.750000\" lon=\"37.620000\" speed=\"36.0\" course=\"\" />"
            + "<bssids><bssid name=\"aG9tZQ==\" channel=\"\" sigstr=\"-60\" age=\"\">001A2B3C4D5E</bssid></bssids>"
            + "<cellinfos network_type=\"EDGE\" radio_type=\"GSM\"><cellinfo cellid=\"10001\" lac=\"7701\" operatorid=\"01\" "
            + "countrycode=\"250\" sigstr=\"-83\" age=\"\" /></cellinfos></chunk>", chunk.toXml());
      assertEquals("<chunk type=\"connected\" time=\"01011970:000001\" ><bssids></bssids><cellinfos network_type=\"\" radio_type=\"\"></cellinfos></chunk>",
            new ScanChunk("connected", 1000L).toXml());
   }

   /** A failed upload is retried while younger than its kind's error timeout; attempts never run out. */
   @Test
   public void failedUploadsAreRetriedUntilTheErrorTimeout() throws InterruptedException {
      MapController controller = Robolectric.buildActivity(ExampleActivity.class).setup().get().mapView.getMapController();
      ScanUploader uploader = new ScanUploader(controller);
      // The seventh and last numbers are the retry timeouts, 5 for Wi-Fi and 60 for traffic; the
      // jobs below pair kind 1 with the Wi-Fi URL and kind 2 with the traffic URL.
      uploader.startSending(new TileRequest("uuid-1", "-1", "http://w", true, 1, 2, 5, "http://t", true, 1, 2, 60));
      // Waits until the stopped sender has ended, so only the calls below decide these jobs.
      uploader.stopSending().join();
      long now = System.currentTimeMillis();
      // Created 4000 ms ago against the 5 s Wi-Fi timeout, a 500 result is retried: onJobResult
      // gives false and resets attempts from 3 to 0.
      DownloadJob young = new DownloadJob(1, "http://w", 1, null, uploader, now - 4000, 5000L);
      young.state = 500;
      young.attempts = 3;
      assertFalse(uploader.onJobResult(young, true));
      assertEquals(0, young.attempts);
      DownloadJob old = new DownloadJob(1, "http://w", 1, null, uploader, now - 6000, 5000L);
      old.state = 500;
      // At 6000 ms the same failure is past 5 s, so the job is given up with true.
      assertTrue(uploader.onJobResult(old, false));
      DownloadJob track = new DownloadJob(2, "http://t", 1, null, uploader, now - 6000, 5000L);
      track.state = 500;
      // A traffic job 6000 ms old is still inside its 60 s timeout and is retried; state 200 then
      // ends it with true.
      assertFalse(uploader.onJobResult(track, false));
      track.state = 200;
      assertTrue(uploader.onJobResult(track, false));
   }

   @Test
   public void tileRequestComesBackFromAParcelUnchanged() {
      // Every number is distinct and the two enabled flags differ, so a swapped or dropped field
      // changes the description.
      TileRequest request = new TileRequest("uuid-1", "7", "http://w", true, 11, 12, 13, "http://t", false, 21, 22, 23);
      Parcel parcel = Parcel.obtain();
      request.writeToParcel(parcel, 0);
      // Rewinds to the start, because reading would otherwise begin where writing stopped.
      parcel.setDataPosition(0);
      assertEquals(describe(request), describe((TileRequest) TileRequest.CREATOR.createFromParcel(parcel)));
      parcel.recycle();
   }

   /**
    * Compares a list of getter values rather than the objects, so every field is checked.
    */
   private static String describe(TileRequest r) {
      return List.of(r.getUuid(), r.getClid(), r.getWifiCollectUrl(), r.isWifiCollectEnabled(), r.getScanInterval(),
            r.getWifiSendInterval(), r.getWifiRetryTimeout(), r.getJamsCollectUrl(), r.isJamsCollectEnabled(),
            r.getPointInterval(), r.getJamsSendInterval(), r.getJamsRetryTimeout()).toString();
   }

   /**
    * Posts a GPS fix through Robolectric's location shadow with accuracy fixed at 10 m;
    * elapsed-realtime nanoseconds are the given milliseconds times 1,000,000.
    */
   private static void fix(Context context, double lat, double lon, float speed, long time) {
      Location location = new Location(LocationManager.GPS_PROVIDER);
      location.setLatitude(lat);
      location.setLongitude(lon);
      location.setSpeed(speed);
      location.setAccuracy(10f);
      location.setTime(time);
      location.setElapsedRealtimeNanos(time * 1000000L);
      shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
   }
}
