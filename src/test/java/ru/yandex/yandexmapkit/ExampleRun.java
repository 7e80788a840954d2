package ru.yandex.yandexmapkit;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.yandex.yandexmapkit.example.ExampleActivity;

import unnamed.MapSurfaceView;

/**
 * Runs the example Activity under Robolectric, playing the system's surface callbacks, against
 * the map server that -Dmapkit.server names (the stand-in, started by hand). Once the visible
 * tiles are in, it writes what MapSurfaceView.drawFrame paints to target/example.png. It is not
 * part of the test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

   @Test
   public void run() throws Exception {
      ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
      MapSurfaceView surface = (MapSurfaceView) activity.mapView.getChildAt(0);
      surface.surfaceCreated(surface.getHolder());
      surface.surfaceChanged(surface.getHolder(), 0, 480, 640);
      MapController controller = activity.mapView.getMapController();
      assertTrue("the visible tiles did not come", MapTestSupport.showsLayer(controller, "map"));
      try (FileOutputStream out = new FileOutputStream("target/example.png")) {
         MapTestSupport.paint(controller).compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      surface.surfaceDestroyed(surface.getHolder());
   }
}
