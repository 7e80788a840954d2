/*
 * Tests the my-location overlay against the local MapServerStub, whose grid of numbered streets
 * and avenues gives every position an expected map point. Location fixes go through Robolectric's
 * shadow LocationManager, the serving cell through the shadow TelephonyManager, and geocode
 * requests through the kit's Downloader. start grants the location and phone permissions, forces a
 * fresh startup and waits for it. simulate moves the main looper a second ahead before each fix,
 * so fixes arrive spaced apart. The last tests check CellInfo parsing and equality on their own.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.yandex.yandexmapkit.MapTestSupport.destroy;
import static ru.yandex.yandexmapkit.MapTestSupport.paint;
import static ru.yandex.yandexmapkit.MapTestSupport.server;
import static ru.yandex.yandexmapkit.MapTestSupport.show;
import static ru.yandex.yandexmapkit.MapTestSupport.surface;
import static ru.yandex.yandexmapkit.MapTestSupport.waitFor;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.yandexmapkit.example.ExampleActivity;
import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import stub.MapServerStub;
import unnamed.CellInfo;
import unnamed.MapPosition;

/** My location and reverse geocoding, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {
   private static final String GPS = LocationManager.GPS_PROVIDER;
   private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
   /**
    * The x distance between street 0 and street 1; point places positions a third of it past an
    * avenue.
    */
   private static final long STEP = MapServerStub.streetX(1) - MapServerStub.streetX(0);

   @Test
   public void aGpsFixShowsTheGpsItemCentresOncePansWithItAndFindMeComesBack() {
      ExampleActivity activity = start();
      MapController controller = activity.mapView.getMapController();
      MyLocationOverlay overlay = controller.getOverlayManager().getMyLocation();
      // A one-element array, so the listener lambda can store the message of the last map event.
      int[] lastEvent = new int[1];
      controller.addMapListener(event -> lastEvent[0] = event.getMsg());
      // The stats count before the fix; the first fix must add exactly one request and the second
      // fix none.
      int stats = server().count("stats");
      simulate(fix(GPS, 120, 120, 10));
      MyLocationItem item = overlay.getMyLocationItem();
      assertEquals(MyLocationItem.GPS, item.getType());
      // The map must centre exactly on the GPS item, and the last map event must carry message 3.
      assertTrue(waitFor(() -> centredOn(controller, item) && lastEvent[0] == 3));
      // With alpha masked off, the pixel at the surface centre must equal the fixed colour checked
      // here, so the item is painted where the map centres.
      assertEquals(0x1E5ADC, paint(controller).getPixel(surface(activity).getWidth() / 2, surface(activity).getHeight() / 2) & 0xFFFFFF);
      assertTrue(waitFor(() -> server().count("stats") == stats + 1));

      simulate(fix(GPS, 121, 121, 10));
      MapPosition moved = controller.getMap().getState();
      // A fix one street and one avenue further moves the map along, leaving its centre within
      // 2048 units of the item on each axis.
      assertTrue(Math.abs(moved.x - item.getPoint().x) < 2048 && Math.abs(moved.y - item.getPoint().y) < 2048);
      assertEquals(stats + 1, server().count("stats"));

      // Moving the map away and then clicking find_me must bring the centre back onto the item.
      controller.setPositionNoAnimationTo(new GeoPoint(55.7, 37.5));
      activity.findViewById(activity.getResources().getIdentifier("find_me", "id", activity.getPackageName())).performClick();
      assertTrue(waitFor(() -> centredOn(controller, item)));
      destroy(activity);
   }

   @Test
   public void geocodeGivesTheStandInsNameAndATapPutsItInTheBalloon() {
      ExampleActivity activity = start();
      MapController controller = activity.mapView.getMapController();
      // A CopyOnWriteArrayList lets the callback add results while waitFor reads the list,
      // whichever thread the callback runs on.
      List<GeoCode> results = new CopyOnWriteArrayList<>();
      // A point on street 128, a third of a block past avenue 130.
      controller.getDownloader().requestGeoCode(results::add, point(128, 130));
      assertTrue(waitFor(() -> results.size() == 1));
      GeoCode geoCode = results.get(0);
      assertEquals("Street 128", geoCode.getTitle());
      assertEquals("District C3, Grid City", geoCode.getSubtitle());
      assertEquals("street", geoCode.getKind());
      assertEquals(16, geoCode.getZoomid());
      // The display name joins the subtitle and the title with a comma.
      assertEquals("District C3, Grid City, Street 128", geoCode.getDisplayName());
      assertEquals(MapServerStub.streetX(128), geoCode.getPoint().x, 10);
      controller.getDownloader().requestGeoCode(results::add, new GeoPoint(50.0, 30.0));
      assertTrue(waitFor(() -> results.size() == 2));
      // A point off the grid still gets a callback, with null.
      assertNull(results.get(1));

      MyLocationOverlay overlay = controller.getOverlayManager().getMyLocation();
      simulate(fix(GPS, 120, 120, 10));
      assertTrue(waitFor(() -> centredOn(controller, overlay.getMyLocationItem())));
      // The frame is painted so the item's screen point reflects the centred map before it is
      // read.
      paint(controller);
      float x = overlay.getMyLocationItem().getScreenPoint().getX(), y = overlay.getMyLocationItem().getScreenPoint().getY();
      long time = SystemClock.uptimeMillis();
      surface(activity).onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
      // A down and an up 50 ms apart on the item make a tap; the balloon then gets the geocode of
      // street 120 at avenue 120.
      surface(activity).onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
      assertTrue(waitFor(() -> "District B2, Grid City, Street 120".equals(overlay.getMyLocationItem().getBalloonItem().getText())));
      assertTrue(controller.getOverlayManager().getBalloon().isVisible());
      destroy(activity);
   }

   @Test
   public void aKnownCellPlacesTheLbsItemAndCircleAndAnUnknownCellFallsBackToTheNetwork() {
      // The cell is set before start so the overlay finds it from the beginning.
      setCell(10001);
      ExampleActivity activity = start();
      MapController controller = activity.mapView.getMapController();
      MyLocationOverlay overlay = controller.getOverlayManager().getMyLocation();
      // Ten seconds of looper time run any delayed work posted to the main thread.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
      // For a known cell, no network location listener stays registered, and the map centres on
      // the LBS item.
      assertTrue(waitFor(() -> networkListeners().isEmpty() && centredOn(controller, overlay.lbsItem)));
      assertEquals(MyLocationItem.LBS, overlay.getMyLocationItem().getType());
      // The LBS item lies on street 128 and the heading item on avenue 128, each within 16 units.
      assertEquals(MapServerStub.streetX(128), overlay.lbsItem.getPoint().x, 16);
      assertEquals(MapServerStub.avenueY(128), overlay.headingItem.getPoint().y, 16);
      assertEquals(0x14AAAA, paint(controller).getPixel(surface(activity).getWidth() / 2, surface(activity).getHeight() / 2) & 0xFFFFFF);
      assertEquals(37, overlay.headingItem.getRadius(), 1);

      // With an unknown cell, ten more seconds later exactly one network listener is registered,
      // and a network fix at 500 m accuracy then places the LBS item on street 60.
      setCell(99998);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
      assertTrue(waitFor(() -> networkListeners().size() == 1));
      simulate(fix(NETWORK, 60, 50, 500));
      assertEquals(MapServerStub.streetX(60), overlay.lbsItem.getPoint().x, 1);
      destroy(activity);
   }

   @Test
   public void fixesCountFromGpsOrUnder100Metres() {
      ExampleActivity activity = start();
      MyLocationOverlay overlay = activity.mapView.getMapController().getOverlayManager().getMyLocation();
      // The listener is called directly, without simulate. A network fix at 150 m and one with no
      // accuracy are both ignored, so no item exists yet.
      overlay.onLocationChanged(fix(NETWORK, 110, 110, 150));
      Location unknownAccuracy = fix(NETWORK, 110, 110, 10);
      unknownAccuracy.removeAccuracy();
      overlay.onLocationChanged(unknownAccuracy);
      assertNull(overlay.getMyLocationItem());
      // At 50 m the network fix is taken.
      overlay.onLocationChanged(fix(NETWORK, 111, 110, 50));
      assertEquals(MapServerStub.streetX(111), overlay.getMyLocationItem().getPoint().x, 1);
      // A GPS fix is taken even at 500 m.
      overlay.onLocationChanged(fix(GPS, 112, 110, 500));
      assertEquals(MapServerStub.streetX(112), overlay.getMyLocationItem().getPoint().x, 1);
      // A network fix at exactly 100 m is refused, so the item stays on street 112: the bound is
      // strict.
      overlay.onLocationChanged(fix(NETWORK, 113, 110, 100));
      assertEquals(MapServerStub.streetX(112), overlay.getMyLocationItem().getPoint().x, 1);
      destroy(activity);
   }

   @Test
   public void theBearingTurnsAtMost60DegreesASecondTheShortWay() throws Exception {
      ExampleActivity activity = start();
      MyLocationOverlay overlay = activity.mapView.getMapController().getOverlayManager().getMyLocation();
      // The first bearing is taken as it is.
      assertEquals(340, bearingAfter(overlay, 100, 340), 0);
      // From 340 to 150 the short way is 170 degrees clockwise through 0, and the turn stops short
      // of the target, so the result lies past 0 and below 150.
      float second = bearingAfter(overlay, 101, 150);
      assertTrue(second > 0 && second < 150);
      float third = bearingAfter(overlay, 102, (second + 190) % 360);
      // Maps the change into -180..180; for second 50 and third 10, (10 - 50 + 540) % 360 - 180 =
      // -40.
      float turned = (third - second + 540) % 360 - 180;
      // A target 190 degrees clockwise is 170 degrees the other way, so the item turns
      // counter-clockwise and not all the way.
      assertTrue(turned < 0 && turned > -170);
      // A 10-degree change is reached within a single fix.
      assertEquals((third + 10) % 360, bearingAfter(overlay, 103, (third + 10) % 360), 0.01);
      destroy(activity);
   }

   @Test
   public void cellInfoParseReadsALocationAndRefusesAnError() throws Exception {
      CellInfo info = new CellInfo();
      assertTrue(info.parse("<location lat=\"55.75\" lon=\"37.62\" precision=\"800\"/>".getBytes("UTF-8")));
      assertFalse(info.parse("<error code=\"404\">unknown cell</error>".getBytes("UTF-8")));
      // These checks come after the failed parse, so the error reply leaves the fields from the
      // location reply as they were.
      assertEquals(55.75, info.latitude, 0);
      // x and y are the server's map coordinates for the parsed longitude and latitude, within 1
      // unit.
      assertEquals(MapServerStub.toX(37.62), info.x, 1);
      assertEquals(MapServerStub.toY(55.75), info.y, 1);
      assertEquals(76100, info.radius, 800);
   }

   @Test
   public void cellsAreEqualByLacCellOperatorAndCountry() {
      CellInfo cell = cell(7701, 10001, "1", "250");
      CellInfo same = cell(7701, 10001, "1", "250");
      // The signal strength differs, yet the cells stay equal with equal hash codes, so it is not
      // part of equality.
      same.signalStrength = -60;
      assertTrue(cell.equals(same) && cell.hashCode() == same.hashCode());
      // Changing any one of LAC, cell id, operator or country breaks equality.
      assertFalse(cell.equals(cell(7702, 10001, "1", "250")));
      assertFalse(cell.equals(cell(7701, 10002, "1", "250")));
      assertFalse(cell.equals(cell(7701, 10001, "2", "250")));
      assertFalse(cell.equals(cell(7701, 10001, "1", "251")));
      assertFalse(cell.equals(null));
   }

   /** The example after startup, with location permissions and a surface of its view's size as on a device. */
   private static ExampleActivity start() {
      // Permissions are granted on the application before the activity exists, so the overlay can
      // use location and phone state from the start.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
         Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
      Downloader.settings = null;
      ExampleActivity activity = show(480, 640);
      // show sized the surface 480 by 640; it is now resized to the view's laid-out size, as a
      // device would report it.
      surface(activity).surfaceChanged(surface(activity).getHolder(), 0, surface(activity).getWidth(), surface(activity).getHeight());
      // Startup counts as done once the Downloader is available and in mode 2.
      assertTrue(waitFor(() -> Downloader.isAvailable() && Downloader.getMode() == 2));
      return activity;
   }

   /** The serving cell: MCC 250, operator 1, LAC 7701 and the given cell id. */
   private static void setCell(int cellId) {
      TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
      GsmCellLocation location = new GsmCellLocation();
      location.setLacAndCid(7701, cellId);
      shadowOf(telephony).setCellLocation(location);
      // 25001 is MCC 250 followed by operator 01.
      shadowOf(telephony).setNetworkOperator("25001");
   }

   private static LocationManager locationManager() {
      return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
   }

   private static List<?> networkListeners() {
      return shadowOf(locationManager()).getLocationUpdateListeners(NETWORK);
   }

   /** Gives the fix to the LocationManager a second after the last one, past its 500 ms filter. */
   private static void simulate(Location fix) {
      // A second of looper time passes before each fix, and the fix is stamped with the current
      // elapsed realtime so it is not older than the last one.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      shadowOf(locationManager()).simulateLocation(fix);
      // Idling delivers the simulated fix to the listeners.
      shadowOf(Looper.getMainLooper()).idle();
   }

   private static GeoPoint point(int street, int avenue) {
      // The latitude comes from a third of a block past the avenue's y and the longitude from the
      // street's x, both converted by the server's own projection.
      return new GeoPoint(MapServerStub.toLat(MapServerStub.avenueY(avenue) + STEP / 3), MapServerStub.toLon(MapServerStub.streetX(street)));
   }

   /** A fix on the street, a third of a block past the avenue, moving at 18 km/h. */
   private static Location fix(String provider, int street, int avenue, float accuracy) {
      Location fix = new Location(provider);
      fix.setLatitude(point(street, avenue).getLat());
      fix.setLongitude(point(street, avenue).getLon());
      fix.setAccuracy(accuracy);
      fix.setSpeed(5);
      return fix;
   }

   /** The GPS item's bearing after a GPS fix with this bearing, 0.6 s after the last one. */
   private static float bearingAfter(MyLocationOverlay overlay, int street, float bearing) throws InterruptedException {
      // A real 0.6 s pause, on top of the second of looper time that simulate adds.
      Thread.sleep(600);
      // Each call uses a new street on avenue 100, so the position changes as well.
      Location fix = fix(GPS, street, 100, 10);
      fix.setBearing(bearing);
      simulate(fix);
      return overlay.getMyLocationItem().getBearing();
   }

   private static boolean centredOn(MapController controller, MyLocationItem item) {
      MapPosition centre = controller.getMap().getState();
      // Exact equality: the centre must be the item's point, not merely near it.
      return centre.x == item.getPoint().x && centre.y == item.getPoint().y;
   }

   private static CellInfo cell(int lac, int cellId, String operatorId, String countryCode) {
      CellInfo cell = new CellInfo();
      cell.lac = lac;
      cell.cellId = cellId;
      cell.operatorId = operatorId;
      cell.countryCode = countryCode;
      return cell;
   }
}
