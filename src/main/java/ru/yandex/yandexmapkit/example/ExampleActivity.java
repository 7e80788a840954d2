package ru.yandex.yandexmapkit.example;

import android.app.Activity;
import android.os.Bundle;

import ru.yandex.yandexmapkit.MapView;

import unnamed.MapServerConfig;

/**
 * The kit's example host: one Activity with a MapView from its own layout. The map server comes
 * from the setting mapkit.server, by default the stand-in server on this machine.
 */
public class ExampleActivity extends Activity {
   public MapView mapView;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      MapServerConfig.baseUrl = System.getProperty("mapkit.server", "http://127.0.0.1:8089/mapkit");
      this.setContentView(this.getResources().getIdentifier("example", "layout", this.getPackageName()));
      this.mapView = (MapView) this.findViewById(this.getResources().getIdentifier("map", "id", this.getPackageName()));
      this.mapView.showBuiltInScreenButtons(true);
   }
}
