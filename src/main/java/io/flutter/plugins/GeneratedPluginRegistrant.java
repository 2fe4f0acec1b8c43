package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the Flutter plugins the app is built with on an engine.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new fenlalin.FenlalinPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin fenlalin, fenlalin.FenlalinPlugin", e);
    }
  }
}
