/*
 * Checks under Robolectric that the example activity reaches the local MapServerStub at startup,
 * learns its layers and paints their tiles. It also checks that destroying the surface ends the
 * "ymm-" worker threads and keeps the UUID, and that startup replies, layer lists and config file
 * names parse as expected. The lifecycle tests clear the static Downloader.settings before
 * building the activity and end with destroy, so each starts from fresh settings and leaves no
 * render thread behind. Surface callbacks are made by hand, as a device would make them, and
 * waitFor keeps running the main looper while it polls for work done on other threads.
 */
package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.yandex.yandexmapkit.MapTestSupport.destroy;
import static ru.yandex.yandexmapkit.MapTestSupport.server;
import static ru.yandex.yandexmapkit.MapTestSupport.show;
import static ru.yandex.yandexmapkit.MapTestSupport.showsLayer;
import static ru.yandex.yandexmapkit.MapTestSupport.surface;
import static ru.yandex.yandexmapkit.MapTestSupport.waitFor;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.yandex.yandexmapkit.example.ExampleActivity;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.net.Downloader;

import unnamed.MapUtils;
import unnamed.MapsConfigHandler;
import unnamed.TileFileCache;
import unnamed.XmlReader;

/** Showing the map, map layers and the lifecycle, and the parsing of what they read. */
@RunWith(RobolectricTestRunner.class)
public class MapShowTest {

   @Test
   public void showsTheServersTilesAfterStartup() {
      // The field is static and outlives a test; nulling it keeps this activity from reusing what
      // an earlier one left.
      Downloader.settings = null;
      ExampleActivity activity = show(480, 640);
      MapController controller = activity.mapView.getMapController();
      // Availability is reached on another thread; waitFor polls every 50 ms for up to 30 s and
      // idles the main looper between checks so posted callbacks run.
      assertTrue(waitFor(Downloader::isAvailable));
      // The UUID the kit now holds must be the one the server saw in its most recent startup
      // request.
      assertTrue(waitFor(() -> Downloader.getUUID().equals(server().lastStartupUuid())));
      // Server 1 must point at the locally bound port, with the /mapkit path.
      assertEquals("http://127.0.0.1:" + server().port() + "/mapkit", Downloader.getServer(1));
      assertTrue(waitFor(() -> controller.findLayerById(2) != null));
      assertEquals("Satellite", controller.findLayerById(2).name);
      // Compares painted frames with the server's "map" tiles on a grid of pixels, retrying until
      // every probe matches.
      assertTrue(showsLayer(controller, "map"));
      destroy(activity);
   }

   @Test
   public void layersComeBundledThenFromTheServerAndKeepCustomOnes() throws Exception {
      // The server is started directly because this activity is built without show, which would
      // otherwise start it and set the mapkit.server property.
      server();
      Downloader.settings = null;
      // A layer list placed in the tile cache's config directory before startup is read as a
      // custom layer, here id 9 named Mine.
      File config = new File(new TileFileCache(RuntimeEnvironment.getApplication()).getCacheDirectory(), "config");
      config.mkdirs();
      try (FileWriter writer = new FileWriter(new File(config, "mine.xml"))) {
         writer.write("<map_layers><l request=\"mine\" id=\"9\" name=\"Mine\" service=\"0\"/></map_layers>");
      }
      ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
      MapController controller = activity.mapView.getMapController();
      // Right after setup, with no surface yet, the list holds only the bundled Map layer and the
      // custom one.
      assertEquals(List.of("Map", "Mine"), names(controller.getListMapLayer()));
      surface(activity).surfaceCreated(surface(activity).getHolder());
      // After the surface is created and sized, the server's Satellite layer goes in before the
      // custom one, and the list is written to system.xml.
      surface(activity).surfaceChanged(surface(activity).getHolder(), 0, 384, 384);
      assertTrue(waitFor(() -> controller.getListMapLayer().size() == 3));
      assertEquals(List.of("Map", "Satellite", "Mine"), names(controller.getListMapLayer()));
      assertTrue(new File(config, "system.xml").exists());

      // Switching to layer 2 changes the painted tiles from "map" to "sat".
      controller.setCurrentMapLayer(controller.findLayerById(2));
      assertEquals("Satellite", controller.getCurrentMapLayer().name);
      assertTrue(showsLayer(controller, "sat"));
      destroy(activity);

      // A new activity, still without a surface, already lists all three layers in the same order,
      // so the server's layer is kept across runs.
      ExampleActivity again = Robolectric.buildActivity(ExampleActivity.class).setup().get();
      assertEquals(List.of("Map", "Satellite", "Mine"), names(again.mapView.getMapController().getListMapLayer()));
   }

   @Test
   public void destroyStopsTheWorkersAndTheMapComesBackWithTheSavedUuid() {
      Downloader.settings = null;
      // Threads with the prefix that are already alive from earlier tests are left out, so only
      // this activity's workers are counted.
      List<Thread> before = threadsNamed("ymm-", List.of());
      ExampleActivity activity = show(256, 256);
      MapController controller = activity.mapView.getMapController();
      assertTrue(showsLayer(controller, "map"));
      destroy(activity);
      // The result is not asserted here; the assertion below names any thread still left.
      waitFor(() -> threadsNamed("ymm-", before).isEmpty());
      assertEquals(List.of(), threadsNamed("ymm-", before));
      // After destroy, the COMMON_PREFS preferences hold the kit's current UUID under pref.uuid.
      String saved = activity.getSharedPreferences("COMMON_PREFS", 0).getString("pref.uuid", null);
      assertEquals(Downloader.getUUID(), saved);

      // With the settings cleared again, the recreated surface repeats startup, and the server
      // must receive the saved UUID rather than a new one.
      Downloader.settings = null;
      surface(activity).surfaceCreated(surface(activity).getHolder());
      surface(activity).surfaceChanged(surface(activity).getHolder(), 0, 256, 256);
      assertTrue(waitFor(Downloader::isAvailable));
      assertEquals(saved, server().lastStartupUuid());
      assertTrue(showsLayer(controller, "map"));
      destroy(activity);
   }

   @Test
   public void startupRepliesAreReadPastADoctypeCharacterReferencesAndBadLayers() throws Exception {
      MapsConfigHandler config = new MapsConfigHandler();
      // The reply opens with a DOCTYPE and mixes a hex reference beyond the basic plane, a
      // malformed one and a decimal one: the first becomes a surrogate pair, &#xZZ; stays as
      // written and &#65; becomes A.
      XmlReader.parse(config, new StringReader("<!DOCTYPE startup><startup><uuid>u&#x1F600;&#xZZ;&#65;</uuid>"
         + "<maps><changes version=\"3\">new layers</changes></maps>"
         + "<map_layers><l request=\"map\" id=\"1\" name=\"Map\"/><l request=\"bad\" id=\"x\"/></map_layers></startup>"));
      assertEquals("u\uD83D\uDE00&#xZZ;A", config.uuid);
      assertEquals(List.of("new layers"), config.stringValues);
      assertEquals(List.of(3), config.intValues);
      assertEquals(List.of("Map"), names(config.mapLayers));

      String xml = "<map_layers><l request=\"bad\" id=\"x\"/><l request=\"map\" id=\"1\" name=\"Map\"/><l request=\"none\"/></map_layers>";
      // Parsing a layer file keeps the valid layer and drops both the one with a non-numeric id
      // and the one with neither id nor name.
      assertEquals(List.of("Map"), names(MapLayer.parseLayers(new ByteArrayInputStream(xml.getBytes()))));

      Context context = RuntimeEnvironment.getApplication();
      context.openFileOutput("mine.xml", 0).close();
      context.openFileOutput("notes.txt", 0).close();
      // Only the .xml file is listed, by its name without the extension.
      assertArrayEquals(new String[] {"mine"}, MapUtils.listFileNames("config", "xml", true, context));
   }

   private static List<String> names(List layers) {
      List<String> names = new ArrayList<>();
      for (Object layer : layers) {
         names.add(((MapLayer) layer).name);
      }
      return names;
   }

   /** The live threads of that prefix, other than those given. */
   private static List<Thread> threadsNamed(String prefix, List<Thread> others) {
      List<Thread> threads = new ArrayList<>();
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
         if (thread.getName().startsWith(prefix) && thread.isAlive() && !others.contains(thread)) {
            threads.add(thread);
         }
      }
      return threads;
   }
}
